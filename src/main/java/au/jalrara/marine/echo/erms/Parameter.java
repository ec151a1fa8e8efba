/*
 * Models one named processing setting attached to a run, holding either a number or a piece of
 * text. Instances come from rows of the parameters table (getParameters feeds each row to
 * getParameter), from a name and string value pair (getParam), or from the public constructor, and
 * save writes one back as a new row. NaN marks "no numeric value" throughout: reading a row can
 * turn a zero into NaN, save leaves the value column out for NaN, and equals skips the numeric
 * comparison when either side is NaN.
 */
package au.jalrara.marine.echo.erms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

public class Parameter {
	/**
	 * Each row begins with the short code; every entry in the row, code or label, is accepted by
	 * the constructor and mapped back to that code. Rows hold two or three entries.
	 */
	public static final String[][] PARAMETER = {
		{"BGNL", "BG Noise Level"},
		{"BGND", "BG Noise Depth"},
		{"BGNA", "BG Noise Algorithm"},
		{"SPNL", "Spike Noise Level"},
		{"SPND", "Spike Noise Depth"},
		{"GI", "Gain Intercept"},
		{"GG", "Gain Gradient"},
		{"GTBD", "Gain/TB Depth"},
		{"AbsS", "Absorption Set"},
		{"AbsR", "Absorption Real"},
		{"DZ", "Adjust for Dead Zone"},
		{"EXAS", "Exclude above Surface"},
		{"EXBB", "Exclude below Bottom"},
		{"EXTB", "Eclude below True Bottom", "Exclude below True Bottom"},
		{"EXAA", "Exclude above Abs. Depth"},
		{"EXAD", "Exclude above Depth"},
		{"EXBA", "Exclude below Abs. Depth"},
		{"EXBD", "Exclude below Depth"},
		{"BAD", "Exclude Bad Data"},
		{"ICO", "Include Classifications Only"},
		{"Mode", "Integ. Mode"},
		{"Int", "Integ. Interval"}
	};

	// Basic data fields
	protected int run_id_ = -1;
	protected String parameter_;
	protected double value_ = Double.NaN;
	protected String text_;

	// Internal admin fields
	protected Connection conn_;
	protected Run run_;

	// ----------------------------------------------------------------------
	// Static creator methods
	// ----------------------------------------------------------------------
	protected static Parameter getParameter(Connection conn, Run run,
			ResultSet rs) throws SQLException {
		// Reads the row the cursor is on without moving it; the caller advances the ResultSet.
		Parameter parameter = new Parameter();
		parameter.run_id_ = rs.getInt("run_id");
		parameter.parameter_ = rs.getString("parameter");
		parameter.text_ = rs.getString("text");
		parameter.value_ = rs.getDouble("value");
		// getDouble returns 0 for an SQL NULL, so a text row with no stored number would read as
		// 0. Any row that has text and a 0 value gets NaN instead; for example text "abc" with
		// value NULL gives value_ NaN.
		if (parameter.text_ != null && parameter.value_ == 0) {
			parameter.value_ = Double.NaN;
		}

		if (conn != null) {
			parameter.conn_ = conn;
		}
		if (run != null) {
			parameter.run_ = run;
		}

		// A mismatch is only reported; the parameter keeps the run ID read from the row.
		if (run != null && parameter.run_id_ != run.getID()) {
			System.err.println("Internal error - Run ID inconsistant: "
					+ parameter.run_id_ + " " + run.getID());
		}

		return parameter;
	}

	/**
	 * "Y" gives 1 and "N" gives 0 (case-sensitive, so "y" ends up as text); a numeric string gives
	 * its number, for example "2.5" gives 2.5 with no text; anything else becomes text with a NaN
	 * value. Returns null for a null name, null value or empty value.
	 */
	public static Parameter getParam(String parameter, String value) {
		if (parameter == null || value == null || value.equals("")) {
			return null;
		}

		double val = Double.NaN;
		String v = null;
		if (value.equals("Y")) {
			val = 1;
		} else if (value.equals("N")) {
			val = 0;
		} else {
			try {
				val = Double.valueOf(value).doubleValue();
			} catch (NumberFormatException nfe) {
				v = value;
			} catch (Exception e) {
				v = value;
			}
		}

		return new Parameter(parameter, val, v);
	}

	/**
	 * Without a run every row in the table is read; with a run only that run's rows. Returns null
	 * when conn is null or the query fails, and an empty array when no rows match.
	 */
	public static Parameter[] getParameters(Connection conn, Run run) {
		if (conn == null) {
			return null;
		}

		String q = "select * from parameters";

		if (run != null) {
			q = q + " where run_id = " + run.getID();
		}

		try {
			Statement query = conn.createStatement();
			ResultSet rs = query.executeQuery(q);

			Collection<Parameter> parameters = new ArrayList<Parameter>();

			while (rs.next()) {
				Parameter parameter = getParameter(conn, run, rs);
				parameters.add(parameter);
			}

			rs.close();
			query.close();

			return parameters.toArray(new Parameter[0]);
		} catch (SQLException e) {
			// Prints every exception in the chain, not just the first.
			for (SQLException sqle = e; sqle != null; sqle = sqle
					.getNextException()) {
				sqle.printStackTrace();
			}
			System.err.println(q);
		}
		return null;
	}

	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------
	public Parameter(String parameter, double value, String text) {
		// The name must not be null, since equals is called on it. A match against any entry of
		// any row replaces the name with that row's code, for example "Gain Gradient" becomes
		// "GG"; an unmatched name is kept as given. The scan does not stop at a match, so a later
		// row holding the same string would win.
		parameter_ = parameter;
		for (int i = 0; i < PARAMETER.length; ++i) {
			for (int j = 0; j < PARAMETER[i].length; ++j) {
				if (parameter.equals(PARAMETER[i][j])) {
					parameter_ = PARAMETER[i][0];
				}
			}
		}
		value_ = value;
		text_ = text;

		// These checks only print warnings; the object is built either way.
		if (parameter.trim().equals("")) {
			System.err.println("Warning: Null parameter name");
		}
		if (Double.isNaN(value) && (text == null || text.equals(""))) {
			System.err.println("Warning: Null parameter value");
		}
		if (!Double.isNaN(value) && text != null) {
			System.err.println("Warning: Parameter with two values: " + value
					+ " '" + text + "'");
		}
	}

	public Parameter(Connection conn, int runID, String parameter)
			throws SQLException {
		throw new RuntimeException("Method not yet implemented");
	}

	protected Parameter() {
	}

	// ----------------------------------------------------------------------
	// Saving methods
	// ----------------------------------------------------------------------
	public void save(Connection conn, Run run) throws SQLException {
		// A run passed in replaces the stored one, but run_id_ is only taken from it when no ID
		// (negative) is set yet. Without any ID the method throws before touching the database.
		if (run != null) {
			run_ = run;
		}

		if (run_id_ < 0 && run_ != null) {
			run_id_ = run_.getID();
		}

		if (run_id_ < 0) {
			throw new SQLException("Run ID out of range for Parameter: "
					+ run_id_);
		}

		// Columns and placeholders are built in step, so value and text appear only when present;
		// a NaN value with text gives columns "run_id,parameter,text" and three placeholders.
		StringBuffer column = new StringBuffer("");
		StringBuffer values = new StringBuffer("");

		column.append("run_id");
		values.append("?");

		column.append(",parameter");
		values.append(",?");

		if (!Double.isNaN(value_)) {
			column.append(",value");
			values.append(",?");
		}
		if (text_ != null) {
			column.append(",text");
			values.append(",?");
		}

		String insert = "insert into parameters (" + column + ") values ("
				+ values + ")";

		PreparedStatement ins = null;
		try {
			ins = conn.prepareStatement(insert);
			// Bind values in the same order as the columns above
			int index = 1;
			ins.setInt(index++, run_id_);
			ins.setString(index++, parameter_);
			if (!Double.isNaN(value_)) {
				ins.setDouble(index++, value_);
			}
			if (text_ != null) {
				ins.setString(index++, text_);
			}
			ins.executeUpdate();
			ins.close();
			ins = null;
		} catch (SQLException e) {
			System.err.println(insert);
			for (SQLException sqle = e; sqle != null; sqle = sqle
					.getNextException()) {
				sqle.printStackTrace();
			}
			if (ins != null) {
				try {
					ins.close();
					ins = null;
				} catch (SQLException sqle) {
					for (; sqle != null; sqle = sqle.getNextException()) {
						sqle.printStackTrace();
					}
				}
			}
			throw e;
		}
	}

	// ----------------------------------------------------------------------
	// Compare methods
	// ----------------------------------------------------------------------
	public boolean equals(Object o) {
		// When this name is null, the result depends only on whether the other name is also null;
		// value and text are ignored. Numbers are compared only when both are set, so NaN matches
		// any number: ("GG", NaN, null) equals ("GG", 3.0, null). Text must be null on both sides
		// or equal.
		if (o == null) {
			return false;
		}
		if (!(o instanceof Parameter)) {
			return false;
		}
		Parameter p = (Parameter) o;

		if (parameter_ == null) {
			if (p.parameter_ == null) {
				return true;
			} else {
				return false;
			}
		}
		if (!parameter_.equals(p.parameter_)) {
			return false;
		}

		if (!Double.isNaN(value_) && !Double.isNaN(p.value_)) {
			if (value_ != p.value_) {
				return false;
			}
		}

		if (text_ == null) {
			if (p.text_ == null) {
				return true;
			} else {
				return false;
			}
		}
		return text_.equals(p.text_);
	}

	// ----------------------------------------------------------------------
	// Display methods
	// ----------------------------------------------------------------------
	public String toString() {
		// With no text the value is printed even when it is NaN; when both are set the value is
		// followed directly by the text with no separator.
		if (text_ == null) {
			return parameter_ + ": " + value_;
		} else if (Double.isNaN(value_)) {
			return parameter_ + ": " + text_;
		} else {
			return parameter_ + ": " + value_ + text_;
		}
	}
}
