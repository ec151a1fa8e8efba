/*
 * Loads survey records from the surveys table over JDBC and wraps each row in a Survey identified
 * by its survey_id. Each public lookup builds a query, runs it, and passes every matching row to
 * the protected row mapper, which copies the columns and keeps the connection and any known
 * cruise. A null connection or an SQLException gives null; the exception and every exception
 * chained to it are printed. If no cruise was supplied, getCruise loads it later through the
 * stored connection.
 */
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

public class Survey implements Identifiable {

	static public Survey[] getSurveys(Connection conn, Cruise cruise) {
		try {
			if (conn == null) return null;
			Statement query = conn.createStatement();
			String q = "select * from surveys";
			if (cruise != null)
				q += " where cruise_id = "+cruise.getID();

			ResultSet rs = query.executeQuery(q);
			// The collator fixes the order of the result, and rows it rates equal are kept only
			// once, because TreeSet drops duplicates.
			Collection<Survey> surveys = new TreeSet<Survey>(new IdentifiableCollator());
			while (rs.next()) {
				Survey s = getSurvey(conn, cruise, rs);
				surveys.add(s);
			}
			rs.close();
			query.close();
			// If no rows match, an empty array is returned; null means a null connection or a
			// failed query.
			return surveys.toArray(new Survey[0]);
		} catch (SQLException e) {
			// Walks the getNextException chain so that every linked error is printed, not just the
			// first.
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
				sqle.printStackTrace();
		}
		return null;
	}

	static public Survey getSurvey(Connection conn, int id) {
		try {
			if (conn == null) return null;
			Statement query = conn.createStatement();
			String q = "select * from surveys where survey_id = "+id;
			ResultSet rs = query.executeQuery(q);
			Survey s = null;
			// Only the first row is used. The cruise is passed as null, so getCruise fetches it
			// later.
			if (rs.next()) s = getSurvey(conn, null, rs);
			rs.close();
			query.close();
			return s;
		} catch (SQLException e) {
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
				sqle.printStackTrace();
		}
		return null;
	}

	static public Survey getSurvey(Connection conn, String cruise, 
				       String survey) {
		try {
			if (conn == null) return null;
			
			// The cruise label is resolved first; an unknown cruise returns null without querying
			// surveys.
			Cruise cru = Cruise.getCruise(conn, cruise);
			if (cru == null) return null;
			
			String q = "select * from surveys where cruise_id = "+cru.getID()+
				   " and survey_label = ?";
			PreparedStatement query = conn.prepareStatement(q);
			// The survey label is bound as a parameter, while the cruise id is written into the
			// text.
			query.setString(1, survey);
			
			ResultSet rs = query.executeQuery();
			Survey s = null;
			if (rs.next()) s = getSurvey(conn, cru, rs);
			
			rs.close();
			query.close();
			return s;
		} catch (SQLException e) {
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
				sqle.printStackTrace();
		}
		return null;
	}

	static public Survey getSurvey(Connection conn, Cruise cruise, 
				       			   String survey) {
		try {
			if (conn == null) return null;
			
			if (cruise == null) return null;
			
			String q = "select * from surveys where cruise_id = "+cruise.getID()+
				   " and survey_label = ?";
			PreparedStatement query = conn.prepareStatement(q);
			query.setString(1, survey);
			
			ResultSet rs = query.executeQuery();
			Survey s = null;
			if (rs.next()) s = getSurvey(conn, cruise, rs);
			
			rs.close();
			query.close();
			return s;
		} catch (SQLException e) {
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
				sqle.printStackTrace();
		}
		return null;
	}


	/**
	 * The caller must have already moved rs onto a row. This method neither advances nor closes
	 * it.
	 */
	static protected Survey getSurvey(Connection conn, Cruise cruise, 
					  ResultSet rs) throws SQLException {

		Survey s = new Survey();
		s.survey_id_ = rs.getInt("survey_id");
		s.cruise_id_ = rs.getInt("cruise_id");
		s.survey_label_  = rs.getString("survey_label");
		s.survey_start_  = rs.getTimestamp("survey_start");
		s.survey_end_ = rs.getTimestamp("survey_end");
		s.survey_timezone_ = rs.getTimestamp("survey_timezone");
		s.cruise_ = cruise;
		s.db_con_ = conn;
		// A mismatch is only reported. The survey still keeps the passed cruise object alongside
		// the row's cruise_id.
		if (cruise != null && s.cruise_id_ != cruise.getID()) {
			System.err.println("Internal error: cruise id is not consistant"+
				s.cruise_id_+" "+cruise.getID());
		}
		return s;
	}
	protected int cruise_id_;

	protected int survey_id_;

	protected String survey_label_;
	protected Date survey_start_;
	protected Date survey_end_;

	protected Date survey_timezone_;

	protected Cruise cruise_;
	protected Connection db_con_;

	private Survey() {
	}

	public int getID() {
		return survey_id_;
	}

	public String toString() {
		return survey_label_;
	}

	public Cruise getCruise() {
		// Loads the cruise once and caches it. It stays null when no connection is held.
		if (cruise_ == null && db_con_ != null) {
			cruise_ = Cruise.getCruise(db_con_, cruise_id_);
		}
		return cruise_;
	}

	/**
	 * Two surveys are equal exactly when their survey_id values match; the other fields are
	 * ignored.
	 */
	public boolean equals(Object o) {
		if (o instanceof Survey) {
			if (this.survey_id_ == ((Survey) o).survey_id_) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

}
