package au.jalrara.marine.echo.casino;

import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.TrackPoint;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

///////////////////////////////////////////////////////////////////////////////
/// CruiseEvent
///////////////////////////////////////////////////////////////////////////////

/** Annotates a point on a cruise telling what happened */
public class CruiseEvent extends TrackPoint
{
	/** query column names */
	public static final String[] COLUMNS
	 = { "CruiseEventId", 
	     "CruiseFullName", 
	     "Date", 
	     "Latitude",
	     "Longitude", 
	     "PhaseFullName",
	     "PhaseType",
	     "Type",
	     "DeviceFullName",
	     "DeviceCode",
	     "ActionFullName",
	     "ActionCode",
	     "OperationId",
	     "Observation",
	     "Field1",
	     "Field2",
	     "ActionLevel" };
	/*
	COLUMNS[ 0] CruiseEventId          cruise event id
	COLUMNS[ 1] CruiseFullName         cruise name
	COLUMNS[ 2] Date                   date of event
	COLUMNS[ 3] Latitude               latitude of event
	COLUMNS[ 4] Longitude              longitude of event
	COLUMNS[ 5] PhaseFullName          full name of the phase, e.g. << Deck Testing >>
	COLUMNS[ 6] PhaseType              type of the phase, values not known
	COLUMNS[ 7] Type                   event type, e.g. ENVIRONMENTAL
	COLUMNS[ 8] DeviceFullName         full name of device  or not, e.g. << CTD >>
	COLUMNS[ 9] DeviceCode             device code or not, e.g. CTD
	COLUMNS[10] ActionFullName         action, probably empty for env. type entries
	COLUMNS[11] ActionCode             "   ", e.g. EVENT-IN, CTDRECOVER, CTDDEPLOY, null
	COLUMNS[12] OperationId            Operation id, e.g. 0042; only non-zero values returned
	COLUMNS[13] Obervation             e.g. 'EVENT - IN', 'EVENT - STOPPED SCOUTING'
	COLUMNS[14] Field1                 probably null always
	COLUMNS[15] Field2                 non-zero values are water sample for >>TAS << for isotopes
	COLUMNS[16] ActionLevel            level of action; e.g.  SYSTEM, probably shows in rendering
	*/

	/** Column indices */
	public static final int CRUISE_EVENT_ID  =  0; // cruise event id
	public static final int CRUISE_FULL_NAME =  1; // cruise name
	public static final int ACTION_FULL_NAME = 10; // full name of the action, typically UWEVENT-ROUTINE, UWPAR-AUTOMATIC 
	public static final int OPERATION_ID     = 12; // Operation id, e.g. 0042; only non-zero values returned
	
	
	/** Get an array of this event between supplied bounds and 
	    times. Any bound or time may be null which is then ignored
	    @param conn JDBC connection to database
	    @param cruise cruise suffix of the event table
	    @param bounds geo bounding box around all returned events 
	    @param start start date/time
	    @param end end date/time
	    @return an array of cruise events */
	public static CruiseEvent[] getEvents
	( Connection conn, 
	  String     cruise, 
	  GeoBounds  bounds, 
	  Date       start, 
	  Date       end )
	throws InterruptedException
	{
		CruiseEvent[] retval = null;
		if (conn != null)
		{
			// The cruise suffix, bounds and dates are pasted into the SQL text as they are, so
			// they must already be valid SQL fragments.
			String query = "select * from t_cruiseevent"+cruise;
			query += " where type != 'ACQAUTO' ";
			// Bounds are applied only when south is below north; a box whose west exceeds east
			// matches nothing here, since both longitude tests must hold.
			if ((bounds != null) && (bounds.getSouth() < bounds.getNorth()))
			{
				query += " and latitude  >= "+bounds.getSouth();
				query += " and latitude  <= "+bounds.getNorth();
				query += " and longitude >= "+bounds.getWest();
				query += " and longitude <= "+bounds.getEast();
			}
			if (start != null)
			{
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				query += " and date >= '"+df.format(start)+"' ";
			}
			if (end != null)
			{
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				query += " and date <= '"+df.format(end)+"' ";
			}
			Collection<CruiseEvent> events = new ArrayList<CruiseEvent>();
			Statement statement = null;
			ResultSet rs = null;
			try
			{
				statement = conn.createStatement();
				rs = statement.executeQuery(query);
				while (rs.next())
				{
					// Thread.interrupted clears the flag, so the interruption surfaces only
					// through this exception; rows already read are dropped.
					if (Thread.interrupted()) throw new InterruptedException();
					CruiseEvent event = getCruiseEvent(rs);
					// The connection is kept so the display can later fetch the matching parameter
					// record.
					event.conn_ = conn;
					events.add(event);
				}
			}
			catch (SQLException sqle)
			{ sqle.printStackTrace(); }
			finally
			{
				try
				{
					if (rs != null) rs.close();
					if (statement != null) statement.close();
				}
				catch (SQLException sqle)
				{ /* Give up... */ }
			}
			// On SQLException the rows read so far are still returned.
			retval = events.toArray(new CruiseEvent[events.size()]);
		}
		return retval;
	}

	/** extract a result set row to a cruise event
	    @param rs         jdbc result set
	    @return the cruise event of the current row 
	            throws sql exception if row cannot be understood */
	public static CruiseEvent getCruiseEvent(ResultSet rs)
	throws SQLException
	{
		CruiseEvent retval = null;
		double lat = rs.getDouble("Latitude");
		double lon = rs.getDouble("Longitude");
		Date timestamp = rs.getTimestamp("Date");
		// TrackPoint takes longitude before latitude. SQL NULL coordinates read as 0.
		retval = new CruiseEvent(lon, lat, timestamp);
		// Every COLUMNS name is read by name, so the table must have all seventeen columns or this
		// throws SQLException.
		for (int i = 0; i < retval.values_.length; ++i)
		{
			retval.values_[i] = rs.getString(COLUMNS[i]);
		}
		return retval;
	}	
		
		

	/** Constructor
	    @param lon longitude
	    @param lat latitude
	    @param time date/time */
	private CruiseEvent(double lon, double lat, Date time)
	{
		super(lon, lat, time);
	}
	
	/** Get an identification of the operation on which
	    the event occurred.
	    @return the operation id **/
	public String getOperation() { return values_[12]; }
	
	/** Get the value in a particular column.
	    @param i column index
	    @return the value in column i - see static data index */
	public String getValue(int i)
	{ if ((i >= 0) && (i < values_.length)) return values_[i]; else return null; }

	/** Get string representation
	    @return a string representation */
	public String toString()
	{ 
		String retval = values_[CRUISE_FULL_NAME]+" "+values_[CRUISE_EVENT_ID];
		if (values_[OPERATION_ID] != null)
		{
			retval += " "+values_[OPERATION_ID];
			if (values_[ACTION_FULL_NAME] != null)
				retval += " "+values_[ACTION_FULL_NAME];
		}
		return retval; 
	}

	/** comparator
	    @param o another object
	    @return -1 if this is less than o; 0 if this equals o;
	            1 if this is greater than o; throws class cast
	            exception if o is not a CruiseEvent */
	public int compareTo(Object o)
	{
		if (this == o) return 0;
		int retval = super.compareTo(o);
		// Ties on the TrackPoint ordering are broken by name, id, operation and action text, so
		// distinct events at the same place and time differ.
		if (retval == 0) { retval = toString().compareTo(o.toString()); }
		return retval;
	}
	
	////////////////////////////////////////////////////////////
	/// Display
	////////////////////////////////////////////////////////////
	
	/** Display a single cruise event in a suitable GUI. */
	public static class Display extends JPanel
	{
		/** constructor */
		public Display()
		{
			JComponent labelPane = new JPanel(new GridLayout(0, 1));
			JComponent valuePane = new JPanel(new GridLayout(0, 1));
			fields_ = new JTextField[CruiseEvent.COLUMNS.length];
			for (int i = 0; i < CruiseEvent.COLUMNS.length; ++i)
			{
				labelPane.add(new JLabel(CruiseEvent.COLUMNS[i]));
				JTextField field = new JTextField(" ");
				field.setEditable(false);
				valuePane.add(field);
				fields_[i] = field;
			}
			JButton details = new JButton("Show underway parameters");
			details.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e) { showDetails(); } });
			Box display = new Box(BoxLayout.LINE_AXIS);
			display.add(labelPane);
			display.add(valuePane);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(display);
			add(new CenteredBox(details));
		}
		
		/** Display a cruise
		    @param ce a cruise event
		    if cre is null, clear description */
		public void display(CruiseEvent ce)
		{
			// Clears with a single space rather than empty text.
			if (ce == null)	
				for (int i = 0; i < CruiseEvent.COLUMNS.length; ++i)
					fields_[i].setText(" ");
			else
				for (int i = 0; i < CruiseEvent.COLUMNS.length; ++i)
					fields_[i].setText(ce.values_[i]);
			displayed_ = ce;
		}
		
		/** show detailed parameters for this record onscreen */
		public void showDetails()
		{
			if ((displayed_ != null) && (displayed_.conn_ != null))
			{
				// Parameters are looked up by the cruise full name and the event time; the lookup
				// matches to the whole second.
				Parameter param = Parameter.getParameter
					(displayed_.conn_, 
					 displayed_.values_[CruiseEvent.CRUISE_FULL_NAME], 
					 displayed_.getTime());
				if (param == null) return;
				JFrame frame = new JFrame(displayed_+" underway details");
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				Parameter.Display display = new Parameter.Display();
				display.display(param);
				frame.setContentPane(new JScrollPane(display));
				frame.pack();
				frame.setVisible(true);
			}
		}

		/** Displayed cruise */
		CruiseEvent displayed_;
		/** text fields dispaying cruise record */
		JTextField[] fields_;
	}
	
	/** Connection from which this record is extracted -
	    transient */
	protected Connection conn_;
	/** Values of cruise */
	protected String[] values_ = new String[CruiseEvent.COLUMNS.length];

}
