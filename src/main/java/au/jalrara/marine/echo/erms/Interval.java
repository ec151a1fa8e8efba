/*
 * Maps rows of the intervals table to objects and back, and shows one of them in a Swing panel.
 * getIntervals runs a query ordered by interval_id, builds each object from the current row with
 * getInterval, and links each to the one after it, so an interval's end values come from its
 * successor. save writes through one prepared insert shared by all instances and re-prepared when
 * a different connection is passed; saveInsert builds a literal SQL insert instead, and both write
 * NaN doubles as NULL. Display builds label and value columns chosen by a detail level and fills
 * them from an interval, its successor and its run's worksheet, survey and cruise.
 */
package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.esms.ClassWorksheet;
import au.jalrara.marine.echo.esms.Cruise;
import au.jalrara.marine.echo.esms.Survey;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Each instance holds one row; intervalEnd_ points at the next interval of the sequence, whose
 * start values Display shows as this interval's end values.
 */
public class Interval {
    /**
     * The cached connection and its prepared insert are static, so every instance shares them;
     * getInsert replaces both together.
     */
    protected static Connection conn__ = null;
    protected static PreparedStatement ins__ = null;

    /**
     * Kept in step with run_ by setRun and save; -1 means no run.
     */
    protected int run_id_;
    protected int interval_id_;
    protected java.util.Date time_;
    protected double latitude_, longitude_;
    protected double vessel_log_, gps_log_;
    protected double depth_, mean_depth_, tb_depth_;
    protected int quality_;
    protected Run run_;
    /**
     * Set by getIntervals or setNext; stays null for the last interval loaded, so Display leaves
     * the end fields blank.
     */
    protected Interval intervalEnd_;

    /**
     * Run, interval id and quality stay at their defaults (0, 0, 0, no run) until setRun and setID
     * are called; abd goes to depth_, mabd to mean_depth_ and mtbd to tb_depth_.
     */
    public Interval(java.util.Date time, double vlog, double gpslog, double lat, double lon, double abd, double mabd,
	    double mtbd) {
	time_ = time;
	vessel_log_ = vlog;
	gps_log_ = gpslog;
	latitude_ = lat;
	longitude_ = lon;
	depth_ = abd;
	mean_depth_ = mabd;
	tb_depth_ = mtbd;
    }

    /**
     * Used by getInterval, which fills every field directly from a result row.
     */
    protected Interval() {
    }

    /**
     * The cache test compares connection references, so only the very same object reuses the
     * statement; any other connection closes the old statement and prepares a new one. The
     * placeholder order here must match the parameter indices 1 to 11 set in save.
     */
    protected static PreparedStatement getInsert(Connection conn) throws SQLException {
	if (conn == conn__)
	    return ins__;
	if (ins__ != null)
	    ins__.close();
	ins__ = conn.prepareStatement(
		"insert into intervals (run_id, interval_id, time, latitude, longitude, vessel_log, gps_log, depth, mean_depth, tb_depth, quality) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	conn__ = conn;
	return ins__;
    }

    /**
     * Returns null when conn is null or any SQLException occurs, otherwise an array that is empty
     * when no rows match. With a null run every row is loaded and chained in interval_id order
     * regardless of run_id.
     */
    public static Interval[] getIntervals(Connection conn, Run run) {
	try {
	    if (conn == null)
		return null;
	    Statement query = conn.createStatement();
	    String q = "select * from intervals";
	    if (run != null)
		q += " where run_id = " + run.getID();
	    // The ordering is what lets the loop below pair each interval with the one after it.
	    q += " order by interval_id ";
	    ResultSet rs = query.executeQuery(q);
	    Collection<Interval> intervals = new Vector<Interval>();
	    // For rows with ids 1, 2, 3 the loop sets 1's next to 2 and 2's next to 3, and 3 keeps a
	    // null next.
	    Interval prev = null;
	    while (rs.next()) {
		Interval interval = getInterval(conn, run, rs);
		intervals.add(interval);
		if (prev != null)
		    prev.intervalEnd_ = interval;
		prev = interval;
	    }
	    rs.close();
	    query.close();
	    return intervals.toArray(new Interval[0]);
	} catch (SQLException sqle) {
	    // Walks the chain of linked exceptions so each one is printed, not just the first.
	    for (; sqle != null; sqle = sqle.getNextException())
		sqle.printStackTrace();
	    return null;
	}
    }

    /**
     * Reads the row the cursor is on and does not advance it, so the caller must have called
     * next(). By JDBC rules getDouble and getInt return 0 for SQL NULL, so a NULL written by save
     * comes back as 0 rather than NaN. A run_id that differs from the given run is only reported;
     * the row's run_id is kept while run_ is still set to run.
     */
    public static Interval getInterval(Connection conn, Run run, ResultSet rs) throws SQLException {
	Interval retval = new Interval();
	retval.run_id_ = rs.getInt("run_id");
	retval.interval_id_ = rs.getInt("interval_id");
	// Timestamp is a subclass of java.util.Date, and a NULL column yields null here.
	retval.time_ = rs.getTimestamp("time");
	retval.latitude_ = rs.getDouble("latitude");
	retval.longitude_ = rs.getDouble("longitude");
	retval.vessel_log_ = rs.getDouble("vessel_log");
	retval.gps_log_ = rs.getDouble("gps_log");
	retval.depth_ = rs.getDouble("depth");
	retval.mean_depth_ = rs.getDouble("mean_depth");
	retval.tb_depth_ = rs.getDouble("tb_depth");
	retval.quality_ = rs.getInt("quality");
	if (run != null && retval.run_id_ != run.getID())
	    System.err.println("Interval has inconsistant run_id: " + retval.run_id_ + " != " + run.getID());
	retval.run_ = run;
	return retval;
    }

    /**
     * A null run sets run_id_ to -1.
     */
    public void setRun(Run run) {
	run_ = run;
	if (run == null)
	    run_id_ = -1;
	else
	    run_id_ = run.getID();
    }

    public void setID(int sequenceNo) {
	interval_id_ = sequenceNo;
    }

    public int getID() {
	return interval_id_;
    }

    public double getLat() {
	return latitude_;
    }

    public double getLon() {
	return longitude_;
    }

    /**
     * Returns the mean depth, not the absolute bottom depth held in depth_.
     */
    public double getDepth() {
	return mean_depth_;
    }

    public Interval getNext() {
	return intervalEnd_;
    }

    /**
     * Accepts only an interval of the same run whose id is exactly one more, for example 7
     * accepting 8; anything else is logged and the current link is left unchanged.
     */
    public void setNext(Interval next) {
	if (run_id_ == next.run_id_ && interval_id_ == next.interval_id_ - 1)
	    intervalEnd_ = next;
	else
	    System.err.println("Interval.setNext - incompatible next");
    }

    /**
     * A non-null run replaces run_, then run_id_ is refreshed from run_ if one is set.
     * SQLExceptions raised inside are printed and swallowed, so callers do not see them. time_
     * must be set, since its millisecond value is read directly.
     */
    public void save(Connection conn, Run run) throws SQLException {
	if (run != null)
	    run_ = run;
	if (run_ != null)
	    run_id_ = run_.getID();
	try {
	    PreparedStatement ins = getInsert(conn);
	    ins.setInt(1, run_id_);
	    ins.setInt(2, interval_id_);
	    ins.setTimestamp(3, new Timestamp(time_.getTime()));
	    // Each double column from 4 to 10 follows the same rule: NaN is stored as a NUMERIC NULL,
	    // any other value as a double.
	    if (Double.isNaN(latitude_))
		ins.setNull(4, java.sql.Types.NUMERIC);
	    else
		ins.setDouble(4, latitude_);
	    if (Double.isNaN(longitude_))
		ins.setNull(5, java.sql.Types.NUMERIC);
	    else
		ins.setDouble(5, longitude_);
	    if (Double.isNaN(vessel_log_))
		ins.setNull(6, java.sql.Types.NUMERIC);
	    else
		ins.setDouble(6, vessel_log_);
	    if (Double.isNaN(gps_log_))
		ins.setNull(7, java.sql.Types.NUMERIC);
	    else
		ins.setDouble(7, gps_log_);
	    if (Double.isNaN(depth_))
		ins.setNull(8, java.sql.Types.NUMERIC);
	    else
		ins.setDouble(8, depth_);
	    if (Double.isNaN(mean_depth_))
		ins.setNull(9, java.sql.Types.NUMERIC);
	    else
		ins.setDouble(9, mean_depth_);
	    if (Double.isNaN(tb_depth_))
		ins.setNull(10, java.sql.Types.NUMERIC);
	    else
		ins.setDouble(10, tb_depth_);
	    ins.setInt(11, quality_);
	    // Exactly one row is expected; any other count is only logged.
	    if (ins.executeUpdate() != 1)
		System.err.println("Interval.save executeUpdate did not return 1");
	} catch (SQLException sqle) {
	    for (; sqle != null; sqle = sqle.getNextException())
		sqle.printStackTrace();
	    return;
	}
    }

    /**
     * NaN becomes the SQL keyword NULL; any other value uses Java's string form, so 12.5 becomes
     * "12.5".
     */
    private static String sqlValue(double value) {
	return Double.isNaN(value) ? "NULL" : "" + value;
    }

    /**
     * Builds a literal insert instead of using the shared prepared statement. NaN values are
     * written as NULL.
     */
    public void saveInsert(Connection conn, Run run) throws SQLException {
	if (run != null)
	    run_ = run;
	if (run_ != null)
	    run_id_ = run_.getID();

	// The pattern here and the to_date mask below both describe a 24-hour date and time to the
	// second, so they must change together; milliseconds are dropped, unlike in save.
	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	String date = format.format(time_);

	StringBuffer column = new StringBuffer("");
	StringBuffer values = new StringBuffer("");

	column.append("run_id");
	values.append(run_id_);
	column.append(", interval_id");
	values.append(", " + interval_id_);
	column.append(", time");
	values.append(", to_date('" + date + "','YYYY/MM/DD hh24:mi:ss')");
	column.append(", latitude");
	values.append(", " + sqlValue(latitude_));
	column.append(", longitude");
	values.append(", " + sqlValue(longitude_));
	column.append(", vessel_log");
	values.append(", " + sqlValue(vessel_log_));
	column.append(", gps_log");
	values.append(", " + sqlValue(gps_log_));
	column.append(", depth");
	values.append(", " + sqlValue(depth_));
	column.append(", mean_depth");
	values.append(", " + sqlValue(mean_depth_));
	column.append(", tb_depth");
	values.append(", " + sqlValue(tb_depth_));
	column.append(", quality");
	values.append(", " + quality_);
	// For run 3 and interval 12 the text reads "insert into intervals (run_id, interval_id, time,
	// ...) values (3, 12, to_date('...','YYYY/MM/DD hh24:mi:ss'), ...)", with NULL for any NaN
	// value.
	String insert = "insert into intervals (" + column + ") values (" + values + ")";

	Statement ins = null;
	try {
	    ins = conn.createStatement();
	    ins.executeUpdate(insert);
	    ins.close();
	    return;
	} catch (SQLException sqle) {
	    // The full SQL text is printed before the exceptions, so a failing row can be read from
	    // the log.
	    System.err.println(insert);
	    for (; sqle != null; sqle = sqle.getNextException())
		sqle.printStackTrace();
	    if (ins != null)
		try {
		    ins.close();
		} catch (SQLException closeError) {
		    for (; closeError != null; closeError = closeError.getNextException())
			closeError.printStackTrace();
		}
	}
    }

    /**
     * The detail constants act as bit flags. The INTERVAL bit (2) hides cruise, survey and
     * worksheet; the SUMMARY bit (1) hides the interval id, mean depth, towed body depth and
     * quality; FULL (0) alone adds the run row and the "to" rows showing end values. For example
     * INTERVAL_SUMMARY (3) sets both bits, leaving only time, latitude, longitude, log, GPS log
     * and depth.
     */
    public static class Display extends JComponent {
	public final static int FULL = 0;
	public final static int SUMMARY = 1;
	public final static int INTERVAL = 2;
	public final static int INTERVAL_SUMMARY = 3;

	protected int detail_ = SUMMARY;

	protected Interval displayed_;

	/**
	 * Latitude and longitude share the six-decimal format; both logs use the three-decimal format.
	 */
	protected NumberFormat latFormat_;
	protected NumberFormat logFormat_;
	protected SimpleDateFormat dateFormat_;

	protected JTextField cruiseField_;
	protected JTextField surveyField_;
	protected JTextField worksheetField_;
	protected JTextField runField_;
	protected JTextField runIdField_;
	protected JTextField intervalIdField_;
	protected JTextField timeField_;
	protected JTextField endTimeField_;
	protected JTextField latField_;
	protected JTextField endLatField_;
	protected JTextField lonField_;
	protected JTextField endLonField_;
	protected JTextField vesselLogField_;
	protected JTextField endVesselLogField_;
	protected JTextField gpsLogField_;
	protected JTextField endGpsLogField_;
	protected JTextField depthField_;
	protected JTextField meanDepthField_, tbDepthField_;
	protected JTextField qualityField_;

	public Display() {
	    this(SUMMARY);
	}

	/**
	 * Every field is created whether or not the detail level shows it, so display can always fill
	 * all of them; build decides which ones are added.
	 */
	public Display(int detail) {
	    detail_ = detail;
	    latFormat_ = NumberFormat.getInstance();
	    latFormat_.setMaximumFractionDigits(6);
	    logFormat_ = NumberFormat.getInstance();
	    logFormat_.setMaximumFractionDigits(3);
	    dateFormat_ = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    // One shared listener makes a click on either run field open the run details window.
	    MouseAdapter displayRun = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
		    runDetails();
		}
	    };

	    cruiseField_ = new JTextField(" ");
	    cruiseField_.setEditable(false);
	    cruiseField_.setToolTipText("Cruise");
	    surveyField_ = new JTextField(" ");
	    surveyField_.setEditable(false);
	    surveyField_.setToolTipText("Survey");
	    worksheetField_ = new JTextField(" ");
	    worksheetField_.setEditable(false);
	    worksheetField_.setToolTipText("Worksheet");
	    runField_ = new JTextField(" ");
	    runField_.setEditable(false);
	    runField_.setToolTipText("Run ID");
	    runField_.addMouseListener(displayRun);
	    intervalIdField_ = new JTextField(" ");
	    intervalIdField_.setEditable(false);
	    intervalIdField_.setToolTipText("Interval ID");
	    runIdField_ = new JTextField(" ");
	    runIdField_.setEditable(false);
	    runIdField_.setToolTipText("Run ID");
	    runIdField_.addMouseListener(displayRun);
	    timeField_ = new JTextField(" ");
	    timeField_.setEditable(false);
	    timeField_.setToolTipText("Time of interval start");
	    endTimeField_ = new JTextField(" ");
	    endTimeField_.setEditable(false);
	    endTimeField_.setToolTipText("Time of interval end");
	    // Latitude and longitude fields are sized to 10 columns; the other fields take their width
	    // from the initial " " text.
	    latField_ = new JTextField(10);
	    latField_.setEditable(false);
	    latField_.setToolTipText("Latitude of interval start");
	    endLatField_ = new JTextField(10);
	    endLatField_.setEditable(false);
	    endLatField_.setToolTipText("Latitude of interval end");
	    lonField_ = new JTextField(10);
	    lonField_.setEditable(false);
	    lonField_.setToolTipText("Longitude of interval start");
	    endLonField_ = new JTextField(10);
	    endLonField_.setEditable(false);
	    endLonField_.setToolTipText("Longitude of interval end");
	    vesselLogField_ = new JTextField(" ");
	    vesselLogField_.setEditable(false);
	    vesselLogField_.setToolTipText("Vessel log of start of interval");
	    endVesselLogField_ = new JTextField(" ");
	    endVesselLogField_.setEditable(false);
	    endVesselLogField_.setToolTipText("Vessel log of end of interval");
	    gpsLogField_ = new JTextField(" ");
	    gpsLogField_.setEditable(false);
	    gpsLogField_.setToolTipText("Log of start of interval as calculated from GPS positions");
	    endGpsLogField_ = new JTextField(" ");
	    endGpsLogField_.setEditable(false);
	    endGpsLogField_.setToolTipText("Log of end of interval as calculated from GPS positions");
	    depthField_ = new JTextField(" ");
	    depthField_.setEditable(false);
	    depthField_.setToolTipText("Abs. Bottom Depth (m)");
	    meanDepthField_ = new JTextField(" ");
	    meanDepthField_.setEditable(false);
	    meanDepthField_.setToolTipText("Mean Abs. Btm. Depth");
	    tbDepthField_ = new JTextField(" ");
	    tbDepthField_.setEditable(false);
	    tbDepthField_.setToolTipText("Towed body depth");
	    qualityField_ = new JTextField(" ");
	    qualityField_.setEditable(false);
	    qualityField_.setToolTipText("Quality flag");

	    build();
	}

	/**
	 * Does nothing when no interval or no run is shown; otherwise each click opens a new window
	 * that is disposed when closed.
	 */
	protected void runDetails() {
	    if (displayed_ == null || displayed_.run_ == null)
		return;
	    Run.Display display = new Run.Display(0);
	    display.display(displayed_.run_);
	    JFrame frame = new JFrame("Run details " + displayed_.run_.getID());
	    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    frame.getContentPane().add(display);
	    frame.pack();
	    frame.setVisible(true);
	}

	/**
	 * removeAll lets build be called again without duplicating rows. Each GridLayout(0, 1) gives
	 * one column with as many rows as needed, and labels and values are added in pairs so that row
	 * n of one pane lines up with row n of the other; adding to only one pane would shift every
	 * row after it.
	 */
	public void build() {
	    removeAll();

	    JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
	    JPanel dataValuePane = new JPanel(new GridLayout(0, 1));

	    if ((detail_ & INTERVAL) == 0) {
		dataLabelPane.add(new JLabel("Cruise: "));
		dataValuePane.add(cruiseField_);
		dataLabelPane.add(new JLabel("Survey: "));
		dataValuePane.add(surveyField_);
		dataLabelPane.add(new JLabel("Worksheet: "));
		dataValuePane.add(worksheetField_);
		if (detail_ == FULL) {
		    dataLabelPane.add(new JLabel("Run: "));
		    dataValuePane.add(runField_);
		}
	    }
	    if ((detail_ & SUMMARY) == 0) {
		dataLabelPane.add(new JLabel("Interval: "));
		dataValuePane.add(intervalIdField_);
	    }
	    dataLabelPane.add(new JLabel("Time: "));
	    dataValuePane.add(timeField_);
	    // The "to" rows below show the successor interval's values and appear only at FULL detail.
	    if (detail_ == FULL) {
		dataLabelPane.add(new JLabel("   to: "));
		dataValuePane.add(endTimeField_);
	    }
	    dataLabelPane.add(new JLabel("Latitude: "));
	    dataValuePane.add(latField_);
	    if (detail_ == FULL) {
		dataLabelPane.add(new JLabel("   to: "));
		dataValuePane.add(endLatField_);
	    }
	    dataLabelPane.add(new JLabel("Longitude: "));
	    dataValuePane.add(lonField_);
	    if (detail_ == FULL) {
		dataLabelPane.add(new JLabel("   to: "));
		dataValuePane.add(endLonField_);
	    }
	    dataLabelPane.add(new JLabel("Log: "));
	    dataValuePane.add(vesselLogField_);
	    if (detail_ == FULL) {
		dataLabelPane.add(new JLabel("   to: "));
		dataValuePane.add(endVesselLogField_);
	    }
	    dataLabelPane.add(new JLabel("GPS log: "));
	    dataValuePane.add(gpsLogField_);
	    if (detail_ == FULL) {
		dataLabelPane.add(new JLabel("   to: "));
		dataValuePane.add(endGpsLogField_);
	    }
	    dataLabelPane.add(new JLabel("Depth: "));
	    dataValuePane.add(depthField_);
	    if ((detail_ & SUMMARY) == 0) {
		dataLabelPane.add(new JLabel("Mean depth: "));
		dataValuePane.add(meanDepthField_);
		dataLabelPane.add(new JLabel("TB depth: "));
		dataValuePane.add(tbDepthField_);
		dataLabelPane.add(new JLabel("quality: "));
		dataValuePane.add(qualityField_);
	    }

	    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	    add(dataLabelPane);
	    add(dataValuePane);
	}

	/**
	 * Every field is reset first so values from the previously shown interval never remain when
	 * the new one lacks them; a null interval leaves all fields blank.
	 */
	public void display(Interval interval) {
	    displayed_ = interval;
	    cruiseField_.setText(" ");
	    surveyField_.setText(" ");
	    worksheetField_.setText(" ");
	    runField_.setText(" ");
	    intervalIdField_.setText(" ");
	    timeField_.setText(" ");
	    endTimeField_.setText(" ");
	    latField_.setText(" ");
	    endLatField_.setText(" ");
	    lonField_.setText(" ");
	    endLonField_.setText(" ");
	    vesselLogField_.setText(" ");
	    endVesselLogField_.setText(" ");
	    gpsLogField_.setText(" ");
	    endGpsLogField_.setText(" ");
	    depthField_.setText(" ");
	    meanDepthField_.setText(" ");
	    tbDepthField_.setText(" ");
	    qualityField_.setText(" ");

	    if (interval != null) {
		intervalIdField_.setText("" + interval.interval_id_);
		runIdField_.setText("" + interval.run_id_);
		if (interval.time_ != null)
		    timeField_.setText(dateFormat_.format(interval.time_));
		vesselLogField_.setText(logFormat_.format(interval.vessel_log_));
		gpsLogField_.setText(logFormat_.format(interval.gps_log_));
		// Depths go through string concatenation, so they show Java's full double form instead of
		// a fixed number of decimals.
		depthField_.setText("" + interval.depth_);
		meanDepthField_.setText("" + interval.mean_depth_);
		tbDepthField_.setText("" + interval.tb_depth_);
		qualityField_.setText("" + interval.quality_);
		latField_.setText(latFormat_.format(interval.getLat()));
		lonField_.setText(latFormat_.format(interval.getLon()));
		// End values come only from the linked successor, so they stay blank for the last interval
		// or for one built without links.
		if (interval.intervalEnd_ != null) {
		    if (interval.intervalEnd_.time_ != null)
			endTimeField_.setText(dateFormat_.format(interval.intervalEnd_.time_));
		    endLatField_.setText(latFormat_.format(interval.intervalEnd_.getLat()));
		    endLonField_.setText(latFormat_.format(interval.intervalEnd_.getLon()));
		    endVesselLogField_.setText(logFormat_.format(interval.intervalEnd_.vessel_log_));
		    endGpsLogField_.setText(logFormat_.format(interval.intervalEnd_.gps_log_));
		}

		// The run, worksheet, survey and cruise chain is followed until the first null, and every
		// field from that point up stays blank.
		if (interval.run_ != null) {
		    runField_.setText("" + interval.run_.getID());
		    ClassWorksheet worksheet = interval.run_.getWorksheet();
		    if (worksheet != null) {
			worksheetField_.setText(worksheet.toString());
			Survey survey = worksheet.getSurvey();
			if (survey != null) {
			    surveyField_.setText(survey.toString());
			    Cruise cruise = survey.getCruise();
			    if (cruise != null)
				cruiseField_.setText(cruise.toString());
			}
		    }
		}
	    }
	}
    }
}
