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
 * Represents a single Cruise entry.
 */
public class Cruise implements CruiseTable, Identifiable {

	protected int cruise_id_;
	protected String cruise_label_;
	protected int vessel_id_;
	protected String cruise_description_;
	protected Date cruise_start_;
	protected Date cruise_end_;

	/**
	 * Gather list of cruise names from specified ESMS database connection.
	 * 
	 * @param conn
	 *            ESMS database connection.
	 * @return An array of strings, being the labels of all cruises in
	 *         specified database.
	 */
	public static String[] getCruiseNames(final Connection conn) {
		try {
			if (conn == null) {
				return null;
			}
			final Statement query = conn.createStatement();
			final ResultSet rs = query
					.executeQuery("select cruise_label from cruises");
			// The TreeSet sorts the labels and drops duplicates.
			final Collection<String> names = new TreeSet<String>();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
			rs.close();
			query.close();
			return names.toArray(new String[0]);
		} catch (final SQLException e) {
			for (SQLException sqle = e; sqle != null; sqle = sqle
					.getNextException()) {
				sqle.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Gather list of cruises from specified ESMS database connection.
	 * 
	 * @param conn
	 *            ESMS database connection.
	 * @return An array of Cruise objects, being al the cruises in the specified
	 *         ESMS database connection.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Cruise[] getCruises(final Connection conn) {
		try {
			if (conn == null) {
				return null;
			}
			final Statement query = conn.createStatement();
			final ResultSet rs = query.executeQuery("select * from cruises");
			// Sorted by IdentifiableCollator; any cruises it ranks equal are collapsed to one.
			final Collection<Cruise> cruises = new TreeSet(
					new IdentifiableCollator());
			while (rs.next()) {
				final Cruise c = new Cruise();
				c.cruise_id_ = rs.getInt("cruise_id");
				c.cruise_label_ = rs.getString("cruise_label");
				c.vessel_id_ = rs.getInt("vessel_id");
				c.cruise_description_ = rs.getString("cruise_description");
				c.cruise_start_ = rs.getTimestamp("cruise_start");
				c.cruise_end_ = rs.getTimestamp("cruise_end");
				cruises.add(c);
			}
			rs.close();
			query.close();
			return cruises.toArray(new Cruise[0]);
		} catch (final SQLException e) {
			for (SQLException sqle = e; sqle != null; sqle = sqle
					.getNextException()) {
				sqle.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Get a named Cruise object from the specified ESMS database connection.
	 * 
	 * @param conn
	 *            ESMS connection
	 * @param name
	 *            Name of cruise to get.
	 * @return A Cruise object that exactly matches with the specified name, or
	 *         null
	 */
	public static Cruise getCruise(final Connection conn, final String name) {
		try {
			if (conn == null) {
				return null;
			}
			Cruise c = null;
			// A bound parameter, so the name is matched exactly. If labels repeat, only the first
			// row returned is used.
			final PreparedStatement query = conn
					.prepareStatement("select * from cruises where cruise_label = ?");
			query.setString(1, name);
			final ResultSet rs = query.executeQuery();
			if (rs.next()) {
				c = new Cruise();
				c.cruise_id_ = rs.getInt("cruise_id");
				c.cruise_label_ = rs.getString("cruise_label");
				c.vessel_id_ = rs.getInt("vessel_id");
				c.cruise_description_ = rs.getString("cruise_description");
				c.cruise_start_ = rs.getTimestamp("cruise_start");
				c.cruise_end_ = rs.getTimestamp("cruise_end");
			}
			rs.close();
			query.close();
			return c;
		} catch (final SQLException e) {
			for (SQLException sqle = e; sqle != null; sqle = sqle
					.getNextException()) {
				sqle.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Get a Cruise object by ID from the specified ESMS database connection.
	 * 
	 * @param conn
	 *            ESMS connection
	 * @param id
	 *            ID of cruise to get.
	 * @return A Cruise object that exactly matches with the specified ID, or
	 *         null
	 */
	public static Cruise getCruise(final Connection conn, final int id) {
		try {
			if (conn == null) {
				return null;
			}
			final Statement query = conn.createStatement();
			// The id is an int, so it goes straight into the SQL text.
			final String q = new StringBuilder(
					"select * from cruises where cruise_id = ").append(id)
					.toString();
			final ResultSet rs = query.executeQuery(q);

			Cruise c = null;
			if (rs.next()) {
				c = new Cruise();
				c.cruise_id_ = rs.getInt("cruise_id");
				c.cruise_label_ = rs.getString("cruise_label");
				c.vessel_id_ = rs.getInt("vessel_id");
				c.cruise_description_ = rs.getString("cruise_description");
				c.cruise_start_ = rs.getTimestamp("cruise_start");
				c.cruise_end_ = rs.getTimestamp("cruise_end");
			}
			rs.close();
			query.close();
			return c;
		} catch (final SQLException e) {
			// Every exception in the chain is printed, and the lookup then returns null, the same
			// as when no cruise is found.
			for (SQLException sqle = e; sqle != null; sqle = sqle
					.getNextException()) {
				sqle.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Constructor. Don't allow access to this, as you should only create these
	 * objects through a select of the database.
	 */
	private Cruise() {
	}

	/**
	 * Get the cruise name as the string representing this cruise.
	 * 
	 * @return The name of this cruise
	 */
	@Override
	public String toString() {
		return cruise_label_;
	}

	/**
	 * Get the cruise ID.
	 * 
	 * @return ID of cuise
	 */
	@Override
	public int getID() {
		return cruise_id_;
	}

}
