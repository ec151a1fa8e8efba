package au.jalrara.marine.echo.esms;

import au.jalrara.marine.echo.util.Identifiable;
import au.jalrara.marine.echo.util.IdentifiableCollator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

/**
 * Represents a single ClassWorksheet entry.
 */
public class ClassWorksheet implements ClassWorksheetTable, Identifiable {

	/**
	 * One insert statement is cached across all instances for the most recent connection, so it is
	 * shared static state.
	 */
	protected static Connection conn__;
	protected static PreparedStatement ins__;

	public static final int CW_ID_NONE = -1;
	protected int cw_id_ = CW_ID_NONE;
	protected String cw_label_;
	protected String cw_description_;
	protected Date cw_start_;
	protected Date cw_end_;
	protected int survey_id_;
	protected String cw_file_name_;
	protected int cw_type_;
	protected int cw_inst_id_;
	protected int cw_data_channel_;

	protected Connection conn_;
	protected Survey survey_;

	protected static ClassWorksheet getClassWorksheet(final Connection conn,
			final Survey survey, final ResultSet rs) throws SQLException {
		final ClassWorksheet cw = new ClassWorksheet();
		cw.cw_id_ = rs.getInt("cw_id");
		cw.survey_id_ = rs.getInt("survey_id");
		cw.cw_label_ = rs.getString("cw_label");
		cw.cw_description_ = rs.getString("cw_description");
		cw.cw_start_ = rs.getTimestamp("cw_start");
		cw.cw_end_ = rs.getTimestamp("cw_end");
		cw.cw_file_name_ = rs.getString("cw_file_name");
		cw.cw_type_ = rs.getInt("cw_type");
		cw.cw_inst_id_ = rs.getInt("cw_inst_id");
		cw.cw_data_channel_ = rs.getInt("cw_data_channel");
		cw.conn_ = conn;
		cw.survey_ = survey;
		// This only reports the mismatch; the worksheet is still returned with both values as
		// read.
		if (survey != null && cw.survey_id_ != survey.getID()) {
			System.err
					.println(new StringBuilder("Internal error - surveyID ")
							.append("inconsistant: ").append(cw.survey_id_)
							.append(" ").append(survey.getID()).toString());
		}
		return cw;
	}

	protected static PreparedStatement getInsert(final Connection conn)
			throws SQLException {
		// A new connection closes the old prepared insert and prepares a new one, because a
		// statement belongs to the connection that made it.
		if (conn != conn__) {
			if (ins__ != null) {
				ins__.close();
			}
			ins__ = conn
					.prepareStatement("insert into "
							+ "class_worksheets (cw_id, survey_id, "
							+ "cw_label, cw_description,  cw_start, cw_end, "
							+ "cw_file_name, cw_type, cw_inst_id, "
							+ "cw_data_channel ) values "
							+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			conn__ = conn;
		}
		return ins__;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ClassWorksheet[] getClassWorksheets(final Connection conn,
			final Survey survey) {
		try {
			if (conn == null) {
				return null;
			}
			final Statement query = conn.createStatement();
			String q = "select * from class_worksheets";
			if (survey != null) {
				q = new StringBuilder(q).append(" where survey_id = ")
						.append(survey.getID()).toString();
			}
			final ResultSet rs = query.executeQuery(q);
			// Ordered and de-duplicated by IdentifiableCollator, so any rows it ranks equal appear
			// only once in the result.
			final Collection<ClassWorksheet> worksheets = new TreeSet(
					new IdentifiableCollator());
			while (rs.next()) {
				final ClassWorksheet cw = getClassWorksheet(conn, survey, rs);
				worksheets.add(cw);
			}
			rs.close();
			query.close();
			return worksheets.toArray(new ClassWorksheet[0]);
		} catch (final SQLException e) {
			for (SQLException sqle = e; sqle != null; sqle = sqle
					.getNextException()) {
				sqle.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Get a list of worksheet names for specified survey entry.
	 * 
	 * @param conn
	 *            Database connection
	 * @param survey
	 *            Survey to get worksheets for.
	 * @exception SQLException
	 *                Some problem..
	 */
	public static String[] getWorksheetNames(final Connection conn,
			final Survey survey) throws SQLException {
		if (conn == null) {
			return null;
		}
		final Statement query = conn.createStatement();
		final ResultSet rs = query.executeQuery(new StringBuilder(
				"select cw_label from class_worksheets where survey_id = ")
				.append(survey.getID()).toString());
		final Collection<String> names = new TreeSet<String>();
		while (rs.next()) {
			names.add(rs.getString(1));
		}
		rs.close();
		query.close();
		return names.toArray(new String[0]);
	}

	/**
	 * Get worksheet entry for a specified class worksheet entry.
	 * 
	 * @param conn
	 *            Database connection
	 * @param cruise
	 *            Cruise name to which this worksheet belongs.
	 * @param survey
	 *            Survey name to which this worksheet belongs.
	 * @param worksheet
	 *            Worksheet entry to retrieve (i.e., worksheet label)
	 * @return A ClassWorksheet entry containing the given input parameters or
	 *         null
	 * @exception SQLException
	 *                Some problem..
	 */
	public static ClassWorksheet getWorksheet(final Connection conn,
			final String cruise, final String survey, final String worksheet)
			throws SQLException {
		final Survey surv = Survey.getSurvey(conn, cruise, survey);
		if (surv == null) {
			return null;
		}
		return getWorksheet(conn, surv.getID(), worksheet);
	}

	/**
	 * Get worksheet entry for a specified class worksheet entry.
	 * 
	 * @param conn
	 *            Database connection
	 * @param survey
	 *            Survey ID to which this worksheet belongs.
	 * @param name
	 *            Worksheet entry to retrieve (i.e., worksheet label)
	 * @return A ClassWorksheet entry containing the given input parameters or
	 *         null
	 * @exception SQLException
	 *                Some problem..
	 */
	public static ClassWorksheet getWorksheet(final Connection conn,
			final int survey, final String name) throws SQLException {
		if (conn == null) {
			return null;
		}
		ClassWorksheet retval = null;
		final PreparedStatement query = conn
				.prepareStatement("select * from class_worksheets where "
						+ "survey_id = ? and cw_label = ?");
		query.setInt(1, survey);
		query.setString(2, name);
		final ResultSet rs = query.executeQuery();
		if (rs.next()) {
			// The survey is passed as null, so getSurvey later loads it lazily by survey_id_.
			retval = getClassWorksheet(conn, null, rs);
		}
		rs.close();
		query.close();
		return retval;
	}

	/**
	 * Get worksheet entry for a specified class worksheet entry.
	 * 
	 * @param conn
	 *            Database connection
	 * @param id
	 *            ID of the worksheet entry to retrieve
	 * @return A ClassWorksheet entry containing the given input parameters or
	 *         null
	 * @exception SQLException
	 *                Some problem..
	 */
	public static ClassWorksheet getWorksheet(final Connection conn,
			final int id) throws SQLException {
		if (conn == null) {
			return null;
		}
		ClassWorksheet retval = null;
		final Statement query = conn.createStatement();
		final ResultSet rs = query
				.executeQuery("select * from class_worksheets where cw_id = "
						+ id);
		if (rs.next()) {
			retval = getClassWorksheet(conn, null, rs);
		}
		rs.close();
		query.close();
		return retval;
	}

	/**
	 * Get the worksheet label as the string representing this worksheet.
	 * 
	 * @return The label of this worksheet
	 */
	@Override
	public String toString() {
		if (cw_label_ == null && cw_id_ != CW_ID_NONE) {
		}
		return cw_label_;
	}

	/**
	 * Get the ID for this object.
	 * 
	 * @return The ID for this object.
	 */
	@Override
	public int getID() {
		if (cw_id_ == CW_ID_NONE) {
		}
		return cw_id_;
	}

	/**
	 * Get the survey object associated with this worksheet.
	 * 
	 * @return The survey that this worksheet belongs to, or null if none set.
	 */
	public Survey getSurvey() {
		// Loaded on first call and kept. With no connection, as for a worksheet not read from a
		// database, this stays null.
		if (survey_ == null && conn_ != null) {
			survey_ = Survey.getSurvey(conn_, survey_id_);
		}
		return survey_;
	}

	/**
	 * Get the cruise object associated with this worksheet.
	 * 
	 * @return The cruise that this worksheet belongs to, or null if none set.
	 */
	public Cruise getCruise() {
		if (getSurvey() == null) {
			return null;
		}
		// survey_ has been set by the getSurvey call above.
		return survey_.getCruise();
	}

	/**
	 * Method equals, for ClassWorksheet objects, uses cw_id_.
	 * 
	 * @param o
	 *            Object that may be a ClassWorksheet instance
	 * @return true only if o is a ClassWorksheet and has the same cw_id_ value.
	 */
	@Override
	public boolean equals(final Object o) {
		// Equality uses only cw_id_, so two unsaved worksheets that both hold CW_ID_NONE count as
		// equal. hashCode is not overridden to match.
		if (o instanceof ClassWorksheet) {
			if (cw_id_ == ((ClassWorksheet) o).cw_id_) {
				return true;
			}
			return false;
		}
		return false;
	}
}
