package au.jalrara.marine.echo.casino;

import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.marine.util.TrackPoint;

import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

///////////////////////////////////////////////////////////////////////////////
/// Parameter
///////////////////////////////////////////////////////////////////////////////

/** Record from underway gps record. */
public class Parameter extends TrackPoint
{
	/** Get the columns of the parameter table of a cruise,
	    looked up for the connection's user first, then for any schema
	    @param conn JDBC connection to database
	    @param cruise cruise suffix of the parameter table
	    @return the columns of the table */
	public static Column[] getColumns(Connection conn, String cruise)
	throws SQLException
	{
		ArrayList<Column> retval = new ArrayList<Column>();
		DatabaseMetaData meta = conn.getMetaData();
		ResultSet columnResults = meta.getColumns
			(null, meta.getUserName(), "t_parameter"+cruise, null);
		// isBeforeFirst is false for an empty result, so when the user's schema has no such table
		// the lookup is repeated across all schemas.
		if (! columnResults.isBeforeFirst())
			columnResults = meta.getColumns
				(null, null, "t_parameter"+cruise, null);
		while (columnResults.next())
		{
			retval.add(new Column
				(columnResults.getString("COLUMN_NAME"), 
				 columnResults.getInt("DATA_TYPE")));
		}
		return retval.toArray(new Column[retval.size()]);
	}
		
	
	/** Get a set of parameters corresponding to t_parameter 
	    records, optionally restricted by a lat-lon bounding box
	    or date range. */
	public static Parameter[] getParameters
	( Connection conn,
	  String     cruise,
	  String     latitude, 
	  String     longitude, 
	  String     timestamp, 
	  String     data, 
	  String[]   columns,
	  GeoBounds bounds,
	  Date start, Date end )
	throws SQLException, InterruptedException
	{
		ArrayList<Parameter> retval = new ArrayList<Parameter>();
		ArrayList<String> cols = new ArrayList<String>();
		cols.add(latitude);
		cols.add(longitude);
		if (timestamp != null) cols.add(timestamp);
		if (data != null) cols.add(data);
		// Fixed columns come first (latitude, longitude, then timestamp and data when given), then
		// the extra columns; e.g. two extras with a timestamp and no data give [lat, lon, time, x,
		// y].
		String[] resultColumns = cols.toArray
			(new String[cols.size()+(columns == null ? 0 : columns.length)]);
		if (columns != null)
			System.arraycopy(columns, 0, resultColumns, cols.size(), columns.length);
		String query= "SELECT ";
		// Without extra columns the query selects every column, and each record's values hold them
		// all.
		if (columns != null)
		{
			for (int i = 0; i < resultColumns.length; ++i)
			{
				if (i > 0) query += ", ";
				query += resultColumns[i];
			}
		}
		else
			query += "*";
		query += " FROM t_parameter"+cruise;
		boolean where = false;
		if ((bounds != null) && (bounds.getSouth() < bounds.getNorth()))
		{
			where = true;
			query += " WHERE "+latitude+" >= "+bounds.getSouth();
			query += " AND   "+latitude+" <= "+bounds.getNorth();
			// West above east means the box crosses the antimeridian, so longitude must be on
			// either side rather than between.
			if (bounds.getWest() <= bounds.getEast())
			{
				query += " AND   "+longitude+" >= "+bounds.getWest();
				query += " AND   "+longitude+" <= "+bounds.getEast();
			}
			else
			{
				query += " AND ( "+longitude+" >= "+bounds.getWest();
				query += " OR   "+longitude+" <= "+bounds.getEast()+" ) ";
			}
		}
		if (start != null)
		{
			query += where ? " AND " : " WHERE ";
			where = true;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// Requires a timestamp column name whenever start or end is given, otherwise the SQL
			// reads "null >= ...".
			query += timestamp+" >= '"+df.format(start)+"' ";
		}
		if (end != null)
		{
			query += where ? " AND " : " WHERE ";
			where = true;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			query += timestamp+" <= '"+df.format(end)+"' ";
		}
		Statement state = null;
		ResultSet rs = null;
		try
		{
			state = conn.createStatement();
			rs = state.executeQuery(query);
			if (columns == null)
			{
				ResultSetMetaData meta = rs.getMetaData();
				int count = meta.getColumnCount();
				resultColumns = new String[count];
				for (int i = 0; i < count; ++i)
					resultColumns[i] = meta.getColumnName(i+1);
			}
			while (rs.next())
			{
				// Checked per row so a long query can be cancelled; the statement is still closed
				// by the finally block.
				if (Thread.interrupted()) throw new InterruptedException();
				double lat = rs.getDouble(latitude);
				double lon = rs.getDouble(longitude);
				// Rows at exactly 0,0 are skipped as unset positions.
				if ((lat == 0) && (lon == 0)) continue;
				Date time = (timestamp == null ? null : rs.getTimestamp(timestamp));
				Parameter param = new Parameter(lon, lat, time);
				param.cruise_ = cruise;
				retval.add(param);
				if (data != null) param.data_ = rs.getDouble(data);
				// All records from one call share the same column name array.
				param.columns_ = resultColumns;
				param.values_ = new String[resultColumns.length];
				for (int i = 0; i < resultColumns.length; ++i)
					param.values_[i] = rs.getString(resultColumns[i]);
			}
		}
		finally
		{
			try
			{
				if (rs != null) rs.close();
				if (state != null) state.close();
			}
			catch (SQLException sqle) {}
		}
		return retval.toArray(new Parameter[retval.size()]);
	}
				
	/** Get an entire parameter record 
	    @param conn JDBC connection to database
	    @param timestamp record timestamp */
	public static Parameter getParameter(Connection conn, String cruise, Date timestamp)
	{
		SimpleDateFormat format = 
		  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String query = "select * from t_parameter"+cruise
		             +" where CreatedDateTime = '"
		             +format.format(timestamp)+"'";
		Parameter retval = null;
		Statement state = null;
		ResultSet rs = null;
		try
		{
			state = conn.createStatement();
			rs = state.executeQuery(query);
			if (rs.next())
			{
				// The position is left at 0,0; only the time and column values are filled.
				retval = new Parameter(0, 0, timestamp);
				retval.cruise_ = cruise;
				ResultSetMetaData meta = rs.getMetaData();
				int count = meta.getColumnCount();
				retval.columns_ = new String[count];
				retval.values_ = new String[count];
				for (int i = 0; i < count; ++i)
				{
					retval.columns_[i] = meta.getColumnName(i+1);
					retval.values_[i] = rs.getString(i+1);
				}
			}
		}
		catch (SQLException sqle)
		{ sqle.printStackTrace(); }
		finally
		{
			try
			{
				if (rs != null) rs.close();
				if (state != null) state.close();
			}
			catch (SQLException sqle)
			{ /* Give up... */ }
		}
		return retval;
	}
				
				
					
	/** Constructor
	    @param lon longitude
	    @param lat latitude
	    @param time date/time */
	public Parameter(double lon, double lat, Date time)
	{ super(lon, lat, time); }

	/** Get voyage number
	    @return the voyage number */
	public String getVoyage() { return cruise_; }
	
	/** get the trackpoint data value
	    return the data value */
	public double getData() { return data_; }

	/** record of a column in a parameter record */
	public static class Column
	{
		/** Constructor
		    @param name column sql name
		    @param type column sql type */
		public Column(String name, int type)
		{ this.name = name; this.type = type; }
		
		/** get string representation (the nam of the column)
		    @return the name of the column */
		public String toString() { return name; }
		
		/** Determine if this column is float or double
		    @return true if this column is float or double 
		            otherwise */
		public boolean isFloat()
		{
			boolean retval = false;
			switch (type)
			{
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.REAL:
				case Types.FLOAT:
				case Types.DOUBLE:
				{
					retval = true;
					break;
				}
			}
			return retval;
		}
		
		/** Determine if this column is decimal */
		public boolean isNumber()
		{
			boolean retval = false;
			switch (type)
			{
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT:
				// NUMERIC and DECIMAL count as both float and number, while integer types are
				// numbers only.
				case Types.NUMERIC: 
				case Types.DECIMAL:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
				{
					retval = true;
					break;
				}
			}
			return retval;
		}
		
		/** Determine if this column is a timestamp */
		public boolean isTimestamp()
		{
			boolean retval = false;
			switch (type)
			{
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
				{
					retval = true;
					break;
				}
			}
			return retval;
		}
		/** name of column */
		public String name;
		
		/** type of column, see java.sql.Types */
		public int type;
	}

		
		
	/** A stack of textfields which can be made to show the 
	    columns of a supplied parameter record */
	public static class Display extends JPanel
	{
		public Display()
		{
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			add(labelPane_);
			add(valuePane_);
		}
		/** Display a parameter record
		    @param param a parameter record or NULL to blank display */
		public void display(Parameter param)
		{
			if ((param == null) || (param.columns_ == null))
			{
				for (int i = 0; i < valueFields_.length; ++i)
					valueFields_[i].setText(" ");
			}
			else
			{
				int len = param.columns_.length;
				// Labels are rebuilt only when the column count changes; same count reuses the
				// fields and relabels them.
				if (len == columnFields_.length)
				{
					for (int i = 0; i < len; ++i)
					{
						columnFields_[i].setText(param.columns_[i]);
						valueFields_[i].setText(param.values_[i]);
					}
				}
				else
				{
					columnFields_ = new JLabel[len];
					valueFields_  = new JTextField[len];
					// Panes are repopulated, then laid out and painted again so the new fields show.
					labelPane_.removeAll();
					valuePane_.removeAll();
					for (int i = 0; i < len; ++i)
					{
						columnFields_[i] = new JLabel(param.columns_[i]);
						labelPane_.add(columnFields_[i]);
						valueFields_[i] = new JTextField(param.values_[i]);
						valuePane_.add(valueFields_[i]);
					}
					revalidate();
					repaint();
				}
			}
		}
		
		/** text fields dispaying cruise record */
		JLabel[] columnFields_ = new JLabel[0];
		JTextField[] valueFields_ = new JTextField[0];
		JComponent labelPane_ = new JPanel(new GridLayout(0, 1));
		JComponent valuePane_ = new JPanel(new GridLayout(0, 1));
	}
				
	/** nominal cruise of record (cached) */
	protected String cruise_;
	
	/** data value */
	protected double data_;
	
	/** column names of param */
	protected String[] columns_ = new String[0];
	/** column value of param */
	protected String[] values_ = new String[0];
}
