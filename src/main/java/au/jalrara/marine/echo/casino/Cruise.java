package au.jalrara.marine.echo.casino;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

///////////////////////////////////////////////////////////////////////////////
/// Cruise
///////////////////////////////////////////////////////////////////////////////

/** Represents a cruise */
public class Cruise implements Comparable<Cruise>
{
	/** Gets an array of the cruises in a database ordered
	    by descending departure and arrival date
	    @param conn JDBC connection to database
	    @return an array of the cruises in the database */
	public static Cruise[] getCruises(Connection conn)
	{
		Cruise[] retval = null;
		if (conn != null)
		{
			String query = "select * from t_cruise order by departuredate desc";
			// Rows that compare equal (same departure, arrival and full name) are kept only once.
			TreeSet<Cruise> cruises = new TreeSet<Cruise>();
			Statement statement;
			try
			{
				statement = conn.createStatement();
				ResultSet rs = statement.executeQuery(query);
				while (rs.next())
					cruises.add(getCruise(rs));
				rs.close();
				statement.close();
			}
			catch (SQLException sqle)
			{
				sqle.printStackTrace();
			}
			// The TreeSet orders by compareTo (earliest departure first, undated last), so
			// descendingSet puts the latest departures first and undated cruises at the front; the
			// SQL order by is not what decides the result. A failed query still yields whatever
			// rows were read, possibly an empty array, never null.
			retval = cruises.descendingSet().toArray(new Cruise[0]);
		}
		return retval;
	}

	/** Create a cruise defined by the current row of the
	    supplied result set
	    @param rs result set
	    @return a cruise defined by the current row of 
	            the supplied result set */
	public static Cruise getCruise(ResultSet rs)
	throws SQLException
	{
		// Dates are read as two-digit-year strings; the pattern maps a two-digit year into a
		// century around the present, so "03/07/95" parses to 3 July 1995.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");
		Cruise retval = new Cruise();
		retval.fullName_ = rs.getString("FullName");
		String depart = rs.getString("DepartureDate");
		if (depart != null)
		{
			// A date that does not parse leaves the field null, which sorts the cruise as undated
			// rather than failing the whole list.
			try { retval.depart_ = format.parse(depart); } 
			catch (ParseException pe) {}
		}
		String arrive = rs.getString("ArrivalDate");
		if (arrive != null)
		{
			try { retval.arrive_ = format.parse(arrive); } 
			catch (ParseException pe) {}
		}
		return retval;
	}

	/** Constructor */
	private Cruise ()
	{
	}

	/** compare This and supplied cruise; Compare cruises with
	    earlier departure dates as less than proceeding ones;
	    cruise without departure date as after cruises with
	    departure dates; cruises with earlier arrival date
	    as less than later arrival dates; cruises without
	    arrival dates are after those with arrival dates; 
	    cruises with alphabetically before full names are
	    less than those with full names alphabetically after 
	    other cruises
	    parameter cruise another cruise
	    return less than zero if this cruise is less than the 
	           supplied cruise, zero if they are equal, greater
	           than zero if this cruise is greater than the 
	           supplied cruise */
	public int compareTo(Cruise cruise)
	{
		if (this == cruise) return 0;
		int retval = 0;
		if (depart_ == null)
		{ if (cruise.depart_ != null) retval = 1; }
		else if (cruise.depart_ == null)
		{ retval = -1; }
		else { retval = depart_.compareTo(cruise.depart_); }
		if (retval == 0) 
		{
			if (arrive_ == null)
			{ if (cruise.arrive_ != null) retval = 1; }
			else if (cruise.arrive_ == null)
			{ retval = -1; }
			else { retval = arrive_.compareTo(cruise.arrive_); }
		}
		// Reached only when both dates tie, including both missing; a null full name here throws
		// NullPointerException.
		if (retval == 0) { retval = fullName_.compareTo(cruise.fullName_); }
		return retval;
	}

	/** Determine if this cruise is 'current'
	    return true if this cruise is 'current' */
	public boolean isCurrent()
	{
		boolean retval = true;
		Date now = new Date();
		// A cruise with no departure is never current; one with a departure but no arrival stays
		// current from departure onward.
		if (depart_ == null) { retval = false; }
		else { retval = now.after(depart_); }
		if (retval && (arrive_ != null)) { retval = now.before(arrive_); }
		return retval;
	}

	/** Determine if this cruise is the same as the supplied object
	    @return true if this cruise is the same as the supplied object
	**/
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null) return false;
		if (o instanceof Cruise)
		{
			Cruise cruise = (Cruise)o;
			// A null full name on this cruise throws NullPointerException.
			if (!fullName_.equals(cruise.fullName_)) return false;
			if (depart_ == null)
			{ if (cruise.depart_ != null) return false; }
			else if (!depart_.equals(cruise.depart_)) return false;
			if (arrive_ == null)
			{ if (cruise.arrive_ != null) return false; }
			else if (!arrive_.equals(cruise.arrive_)) return false;

		}
		else return false;

		return true;
	}

	/** Get string representation
	    @return a string representation of this cruise,
	            the full name */
	public String toString() { return fullName_; }

	/** Name of << knitted >> cruise - voy # and vessel */
	protected String fullName_;
	/** Date of departure */
	protected Date depart_;
	/** Date of arrival */
	protected Date arrive_;

		

}
