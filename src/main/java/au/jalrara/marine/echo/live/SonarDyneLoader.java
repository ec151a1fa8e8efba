/*
 * Reads SonarDyne acoustic positioning lines from a network stream and turns them into beacon and
 * ship positions that are plotted, logged and sent to listeners. Each incoming line goes through
 * handle, which picks a parser by the first comma-separated token and fills a fix. It then updates
 * the readout labels and the beacon or ship track, and passes the result to data or position
 * listeners. Beacon offsets are added to a ship position taken either from the latest GPS point
 * fed in through setGPSsource or from the latest type 2 ship record, chosen by the radio buttons.
 * Column numbers for each record type live in field_, which the configuration spinners,
 * "*selected" header lines and stored properties all write, and which initialise and save persist.
 */
package au.jalrara.marine.echo.live;

import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.Ellipsoid;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.proj.UTM;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.NMEA;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class SonarDyneLoader extends NetStreamLoader {
  /**
   * Indexes into field_, FIELD, TOOLTIP and SNM, which all run in parallel, so a new field needs
   * an entry at the same position in each; ZONE holds a UTM zone number rather than a column.
   */
  protected static final int ZONE = 0;
  protected static int FLAG = 1;
  protected static int FILT_E = 2;
  protected static int FILT_N = 3;
  protected static int FILT_D = 4;
  protected static int RAW_X = 5;
  protected static int RAW_Y = 6;
  protected static int TIME = 7;
  protected static int FLAG2 = 8;
  protected static int FILT_E2 = 9;
  protected static int FILT_N2 = 10;
  protected static int BEARING2 = 11;
  protected static int TIME2 = 12;
  /**
   * Labels shown in the configuration dialog; the type 1 and type 2 entries also serve as the
   * column names matched against "*selected" header lines, so "flag" and "time" occur in both
   * record types and are told apart only by the record type in SNM.
   */
  protected static final String[] FIELD = {"UTM zone", "flag", "filt_e",
      "filt_n", "filt_d", "raw_x", "raw_y", "time", "flag", "filt_e", "filt_n",
      "bearing", "time"};
  /**
   * Tooltips for the dialog spinners. Column numbers in SNM and field_ count from 1 at the first
   * field after the record type token, so a flag column of 3 means the third field following "1".
   */
  protected static final String[] TOOLTIP = {
      "UTM zone SonarDyne is using for vessel positions",
      "Field number of flag (0 = bad data) in SonarDyne type 1 record",
      "Field number of filt_e (filtered easting) in SonarDyne type 1 record",
      "Field number of filt_n (filtered northing) in SonarDyne type 1 record",
      "Field number of filt_d (filtered depth) in SonarDyne type 1 record",
      "Field number of raw_x (acrosstrack) in SonarDyne type 1 record",
      "Field number of raw_y (alongtrack) in SonarDyne type 1 record",
      "Field number of time (timestamp) in SonarDyne type 1 record",
      "Field number of flag (0 = bad data) in SonarDyne type 2 record",
      "Field number of filt_e (filtered easting) in SonarDyne type 2 record",
      "Field number of filt_n (filtered northing) in SonarDyne type 2 record",
      "Field number of bearing in SonarDyne type 2 record",
      "Field number of time (timestamp) in SonarDyne type 2 record"};

  // Default, minimum, maximum, increment, record type
  protected static final int[][] SNM = {{55, 0, 60, 1, 0}, // UTM zone
      {3, 0, 60, 1, 1}, // flag
      {13, 0, 60, 1, 1}, // filt_e
      {14, 0, 60, 1, 1}, // filt_n
      {15, 0, 60, 1, 1}, // filt_d
      {6, 0, 60, 1, 1}, // raw_x
      {7, 0, 60, 1, 1}, // raw_y
      {5, 0, 60, 1, 1}, // time
      {3, 0, 60, 1, 2}, // flag
      {15, 0, 60, 1, 2}, // filt_e
      {16, 0, 60, 1, 2}, // filt_n
      {10, 0, 60, 1, 2}, // bearing2
      {4, 0, 60, 1, 2}}; // time
  protected static final int FIELD_COUNT = FIELD.length;

  protected static final int DEFAULT_PORT = 5052;
  /**
   * Projection for the GPS-based path, created once in handle from the first GPS point and never
   * rebuilt, so its zone stays that of the first fix seen.
   */
  protected UTM utm_;
  /**
   * Built lazily in handle, or from the zone spinner or the stored zone property; it converts
   * SonarDyne eastings and northings, and is always built with the hemisphere flag true.
   */
  protected UTM utmSd_; // UTM zone used by SonarDyne
  /**
   * Latest GPS point, x longitude and y latitude, as set by gps; null until a GPS source delivers
   * a TrackPoint.
   */
  protected GeoPoint lastLoc_;
  /**
   * Latest type 2 ship position in grid metres, not latitude and longitude; beacon offsets are
   * added to it before inverse projection.
   */
  protected GeoPoint lastSdShip_;
  protected Symbol beaconSymbol_;
  protected Color shipColour_;
  /**
   * Last raw line of each kind, shown in the data area: type 1 or GPGGA, type 2 or PSONALL, any
   * other line, and the last parse error with its line.
   */
  protected String sd1_ = "";
  protected String sd2_ = "";
  protected String sdx_ = "";
  protected String sde_ = "";
  /**
   * True when beacon offsets are added to the GPS position rather than the SonarDyne ship
   * position; only the radio buttons change it after construction.
   */
  protected boolean useGPS_;
  /**
   * Current column number per field, indexed like FIELD, and read on every line by handle.
   */
  protected int[] field_;
  /**
   * Parses whole-second timestamps in GMT; parseTime splits off any fractional second and adds it
   * separately.
   */
  protected transient SimpleDateFormat timeFormat_;
  /**
   * Kept apart from the data listeners used by fireData, so ship positions from type 2 records
   * reach only listeners added through addPositionListener.
   */
  protected EventListenerList posListenerList_;
  protected TrackLayerLoader shipTrack_;
  protected TrackLayerLoader beaconTrack_;
  protected JTextArea sonardyneData_;
  protected JLabel range_;
  protected JLabel bearing_;
  protected JLabel depth_;
  protected JLabel acrossTrack_;
  protected JLabel alongTrack_;
  protected JDialog config_;
  protected JSpinner[] spinner_;

  /**
   * Builds the tracks, the radio buttons and the panel layout. field_ must be filled from the SNM
   * defaults before initConfig runs, because the spinners take their starting values from it.
   */
  public SonarDyneLoader() {
    tabName_ = "SonarDyne";
    tabTooltip_ = "SonarDyne location";
    colour_ = Color.ORANGE;
    shipColour_ = Color.CYAN;
    beaconSymbol_ = SampleSymbols.SOLID_CIRCLE;

    useGPS_ = true;
    in_.setPorts(DEFAULT_PORT);
    posListenerList_ = new EventListenerList();

    // A mismatch only prints a warning and construction goes on; a shorter TOOLTIP or SNM would
    // then throw in the loops that index up to FIELD_COUNT.
    if (FIELD.length != TOOLTIP.length || FIELD.length != SNM.length) {
      System.err.println(
          "Programming error SonardyneLoader constant lengths don't match"
              + FIELD.length + " " + TOOLTIP.length + " " + SNM.length);
    }
    field_ = new int[FIELD_COUNT];
    for (int i = 0; i < FIELD_COUNT; i += 1) {
      field_[i] = SNM[i][0];
    }
    // The locale is fixed to English so month abbreviations parse whatever the platform locale is.
    timeFormat_ = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
    timeFormat_.setTimeZone(new SimpleTimeZone(0, "GMT"));
    initConfig();

    beaconTrack_ = new TrackLayerLoader();
    beaconTrack_.setSymbol(beaconSymbol_);
    beaconTrack_.setColour(colour_);
    // Log path prefix under the mountpoint system property, defaulting to the working directory.
    beaconTrack_.setLogFile(
        System.getProperty("mountpoint", ".") + "/log/sd_beacon_");
    beaconTrack_.setLogging(true);

    shipTrack_ = new TrackLayerLoader();
    shipTrack_.setSymbolSize(20f);
    shipTrack_.setColour(shipColour_);
    shipTrack_.setBorder(new TitledBorder("Ship"));
    shipTrack_
        .setLogFile(System.getProperty("mountpoint", ".") + "/log/sd_ship_");
    shipTrack_.setLogging(true);


    JRadioButton useGPS = new JRadioButton("GPS");
    useGPS.setToolTipText("Determine beacon position relative to GPS");
    // Preselected to agree with useGPS_ starting true.
    useGPS.setSelected(true);
    JRadioButton useSD = new JRadioButton("SonarDyne");
    useSD
        .setToolTipText("Determine beacon position relative to Sonardyne ship's position");

    ButtonGroup positioning = new ButtonGroup();
    positioning.add(useGPS);
    positioning.add(useSD);
    // The choice takes effect on the next beacon line, since handle reads useGPS_ each time.
    useGPS.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        useGPS_ = true;
      }
    });
    useSD.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        useGPS_ = false;
      }
    });
    range_ = new JLabel(" ");
    bearing_ = new JLabel(" ");
    depth_ = new JLabel(" ");
    acrossTrack_ = new JLabel(" ");
    alongTrack_ = new JLabel(" ");

    JButton configButton = new JButton("Configure SonarDyne");
    configButton.setToolTipText("Show dialog to configure sonardyne fields");
    configButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // config_ is already built in the constructor, so this rebuild runs only if it has been
        // cleared; a rebuild also replaces spinner_.
        if (config_ == null) {
          initConfig();
        }
        config_.setVisible(true);
      }
    });
    showData_.setText("Show data");

    JComponent posPane = new Box(BoxLayout.LINE_AXIS);
    posPane.add(new JLabel("Position from "));
    posPane.add(useGPS);
    posPane.add(useSD);
    posPane.add(Box.createHorizontalGlue());
    JComponent buttonPane = new JPanel(new FlowLayout());
    buttonPane.add(configButton);
    buttonPane.add(startButton_);
    buttonPane.add(showData_);
    JComponent beaconPane = new Box(BoxLayout.PAGE_AXIS);
    beaconPane.add(posPane);
    beaconPane.add(beaconTrack_);
    beaconPane.setBorder(new TitledBorder("Beacon"));
    beaconPane.setOpaque(true);

    JComponent sdLabels = new JPanel(new GridLayout(0, 1));
    JComponent sdFields = new JPanel(new GridLayout(0, 1));
    sdLabels.add(new JLabel(""));
    sdFields.add(new JLabel("Data"));
    sdLabels.add(new JLabel("Range"));
    sdFields.add(range_);
    sdLabels.add(new JLabel("Bearing"));
    sdFields.add(bearing_);
    sdLabels.add(new JLabel("Depth"));
    sdFields.add(depth_);
    sdLabels.add(new JLabel("Acrosstrack"));
    sdFields.add(acrossTrack_);
    sdLabels.add(new JLabel("Alongtrack"));
    sdFields.add(alongTrack_);
    Box sdPanel = new Box(BoxLayout.X_AXIS);
    sdPanel.add(sdLabels);
    sdPanel.add(sdFields);

    // Shows the last stored lines, rewritten by handle only while showData_ is selected.
    sonardyneData_ = new JTextArea("", 3, 3);
    sonardyneData_.setEditable(false);
    sonardyneData_.setMinimumSize(new Dimension(0, 0));
    JComponent northPane = new Box(BoxLayout.PAGE_AXIS);
    northPane.add(in_);
    northPane.add(buttonPane);
    northPane.add(message_);
    northPane.add(beaconPane);
    northPane.add(shipTrack_);
    northPane.add(sdPanel);
    setLayout(new BorderLayout());
    add(northPane, BorderLayout.NORTH);
    // The superclass display and the raw-data area below both scroll horizontally only.
    add(new JScrollPane(getDisplay(), ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.CENTER);
    add(new JScrollPane(sonardyneData_, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.SOUTH);
  }

  /**
   * Builds a modeless dialog with one spinner per field, each bounded and stepped by its SNM row
   * and started at the current field_ value. Each spinner writes into field_ as soon as it
   * changes, so handle sees new column numbers on the next line without OK being pressed.
   */
  protected void initConfig() {
    JComponent sdLabels = new JPanel(new GridLayout(0, 1));
    JComponent sdFields = new JPanel(new GridLayout(0, 1));
    int header = 0;
    String[] headers = {"Type 1 (beacon) fields", "Type 2 (ship) fields"};
    spinner_ = new JSpinner[FIELD_COUNT];
    for (int i = 0; i < FIELD_COUNT; i += 1) {
      spinner_[i] = new JSpinner(new SpinnerNumberModel(field_[i], SNM[i][1],
          SNM[i][2], SNM[i][3]));
      spinner_[i].setToolTipText(TOOLTIP[i]);
      // Copies the loop index into a final local so each listener updates its own slot.
      final int x = i;
      spinner_[i].addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent ce) {
          field_[x] = ((Number) spinner_[x].getValue()).intValue();
        }
      });
      // Record types in SNM rise 0, 1, 2, so a header row is added when the type first rises: none
      // before the zone, "Type 1" before the first beacon field and "Type 2" before the first ship
      // field.
      if (SNM[i][4] > header) {
        sdLabels.add(new JLabel(""));
        sdFields.add(new JLabel(headers[header++]));
      }
      sdLabels.add(new JLabel(FIELD[i]));
      sdFields.add(spinner_[i]);
    }
    // A second listener on the zone spinner rebuilds utmSd_, so a new zone applies at once instead
    // of waiting for handle.
    spinner_[0].addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ce) {
        utmSd_ = new UTM(((Number) spinner_[0].getValue()).intValue(), true);
        utmSd_.setEllipsoid(new Ellipsoid());
      }
    });
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        config_.setVisible(false);
      }
    });
    Box sdPanel = new Box(BoxLayout.X_AXIS);
    sdPanel.add(sdLabels);
    sdPanel.add(sdFields);
    JComponent configPane = new Box(BoxLayout.PAGE_AXIS);
    configPane.add(new CenteredBox(new JLabel("SonarDyne Configuration")));
    configPane.add(sdPanel);
    configPane.add(new CenteredBox(ok));
    // Parent frame is found from this panel's window ancestors; the dialog is modeless, so data
    // keeps flowing while it is open.
    config_ = new JDialog(JOptionPane.getFrameForComponent(this),
        "Configure SonarDyne");
    config_.setContentPane(configPane);
    config_.pack();
  }

  /**
   * Changes a column number from code, as header parsing and initialise do. It stores the value at
   * once and pushes it to the spinner later on the Swing event thread, whose listener then writes
   * the same value back. An unchanged value returns early, so no spinner event is queued.
   */
  protected void setField(int field, final int val) {
    if (Double.isNaN(val)) {
      return;
    }
    if (field_[field] == val) {
      return;
    }
    field_[field] = val;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        spinner_[field].setValue(new Integer(val));
      }
    });
  }

  /**
   * Dispatches on the first comma-separated token: "1" beacon, "2" ship, "*selected" column
   * headers, "$GPGGA", "$PSONALL", a line with no comma, a longer token read as an easting, or
   * anything else just stored. A NumberFormatException is caught, kept in sde_, and the data area
   * is still refreshed; other exceptions escape.
   */
  @Override
  protected void handle(String line) {
    // The zone comes from field_ only if no spinner change or stored property has built utmSd_
    // first.
    if (utmSd_ == null) {
      utmSd_ = new UTM(field_[ZONE], true);
      utmSd_.setEllipsoid(new Ellipsoid());
    }
    // The zone is taken from longitude in 6-degree bands: 147.3 / 6 + 31 = 55.55, truncated to 55,
    // with the second argument true for southern latitudes.
    if (utm_ == null && lastLoc_ != null) {
      // set UTM zone from the GPS position
      utm_ = new UTM((int) (lastLoc_.x / 6 + 31), lastLoc_.y < 0);
      utm_.setEllipsoid(new Ellipsoid());
    }
    try {
      // StringTokenizer drops empty tokens, so adjacent commas would shift every later column; the
      // "." placeholder checked below keeps type 1 column counts aligned.
      StringTokenizer tokens = new StringTokenizer(line, ",");
      String token1 = tokens.nextToken();
      if ("1".equals(token1)) {
        // type 1 (beacon) record
        sd1_ = line;
        double easting = Double.NaN;
        double northing = Double.NaN;
        double depth = Double.NaN;
        double rawX = Double.NaN; // acrosstrack
        double rawY = Double.NaN; // alongtrack
        Date time = null;
        String token;
        // i counts fields after the record type; a "." still advances i through the loop
        // increment, so its column is counted while its value stays NaN.
        for (int i = 1; tokens.hasMoreTokens(); i += 1) {
          token = tokens.nextToken();
          if (".".equals(token)) {
            // empty field
            continue;
          }
          // The flag is tested as each token arrives, so a bad record stops as soon as its flag
          // column is reached; returning here also skips the raw-data refresh at the end.
          if (field_[FLAG] == i && "0".equals(token)) {
            // flag indicates bad data
            return;
          }
          // Only the first matching column in this chain is taken, so when two fields share a
          // column number the later ones stay NaN.
          if (field_[FILT_E] == i) {
            easting = Double.parseDouble(token);
          } else if (field_[FILT_N] == i) {
            northing = Double.parseDouble(token);
          } else if (field_[FILT_D] == i) {
            depth = Double.parseDouble(token);
          } else if (field_[RAW_X] == i) {
            rawX = Double.parseDouble(token);
          } else if (field_[RAW_Y] == i) {
            rawY = Double.parseDouble(token);
          } else if (field_[TIME] == i) {
            time = parseTime(token);
          }
        }
        if (time == null) {
          time = new Date(); // time not supplied in record - use system time
        }
        LatLong ll = new LatLong();
        // Read as (!useGPS_ && lastSdShip_ != null) || lastLoc_ == null: the SonarDyne ship is
        // used when chosen and known, and also whenever no GPS point has arrived. The else branch
        // needs lastLoc_ set, so utm_ was built at the top.
        if (!useGPS_ && lastSdShip_ != null || lastLoc_ == null) {
          // use SonarDyne position for the ship
          if (lastSdShip_ != null) {
            // if ship position known
            GeoPoint up = new GeoPoint(lastSdShip_.x + easting, lastSdShip_.y
                + northing);
            // Offsets are added in grid metres before inverse projection: a ship at easting 500000
            // with filt_e 120 gives 500120.
            utmSd_.inverse(up, ll);
          } else {
            // With no ship position known the fix still goes out with NaN coordinates, so the
            // readouts and listeners update anyway.
            ll = new LatLong(Double.NaN, Double.NaN);
          }
        } else {
          // use GPS position for the ship
          GeoPoint pos = new GeoPoint();
          // The GPS point is projected into utm_, offset, then projected back through the same
          // zone.
          utm_.forward(lastLoc_, pos);
          GeoPoint up =
              new GeoPoint(pos.x + easting, pos.y + northing);
          utm_.inverse(up, ll);
        }
        SonarDyneFix sdf = new SonarDyneFix(ll, time);
        sdf.easting = easting;
        sdf.northing = northing;
        sdf.depth = depth;
        sdf.rawX = rawX;
        sdf.rawY = rawY;
        // Bearing and range are truncated toward zero for display, while depth and offsets show
        // full precision.
        bearing_.setText("" + (int) sdf.getBearing());
        range_.setText("" + (int) sdf.getRange());
        depth_.setText("" + sdf.depth);
        acrossTrack_.setText("" + sdf.rawX);
        alongTrack_.setText("" + sdf.rawY);
        beaconTrack_.addPoint(sdf);
        fireData(sdf);
      } else if ("2".equals(token1)) {
        // type 2 (ship) record
        sd2_ = line;
        double easting = Double.NaN;
        double northing = Double.NaN;
        double bearing = Double.NaN;
        Date time = null;
        String token;
        for (int i = 1; tokens.hasMoreTokens(); i += 1) {
          token = tokens.nextToken();
          // Here "." is not skipped, so a "." in a mapped numeric column throws
          // NumberFormatException and the line ends up in sde_.
          if (field_[FLAG2] == i && "0".equals(token)) {
            // flag indicates bad data
            return;
          } else if (field_[FILT_E2] == i) {
            easting = Double.parseDouble(token);
          } else if (field_[FILT_N2] == i) {
            northing = Double.parseDouble(token);
          } else if (field_[BEARING2] == i) {
            bearing = Double.parseDouble(token);
          } else if (field_[TIME2] == i) {
            time = parseTime(token);
          }
        }
        if (time == null) {
          time = new Date(); // time not supplied in record - use system time
        }
        GeoPoint ship = new GeoPoint(easting, northing);
        // Stored before the range check, so later beacon fixes use it whichever way the check
        // goes.
        lastSdShip_ = ship;
        LatLong ll = new LatLong();
        utmSd_.inverse(ship, ll);
        // Only points inside these open longitude and latitude bounds are plotted and sent to
        // position listeners; the rest are reported on standard error.
        if (-180 < ll.x && ll.x < 180 && -90 < ll.y && ll.y < 90) {
          TrackPoint tp = new TrackPoint(ll, time, bearing);
          // The bearing goes to the ship track alongside the point as well as inside it.
          shipTrack_.addPoint(tp, bearing);
          firePositionData(tp);
        } else {
          System.err
              .println("Check sonardyne configuration - bad easting/northing"
                  + ll);
        }
      } else if ("*selected".equals(token1)) {
        // A header line naming the columns of one record type: "*selected,1,x,flag,time" gives
        // flag column 2 and time column 3, as counting starts at 1 after the type token.
        String token = tokens.nextToken();
        if ("1".equals(token)) {
          int i = 1;
          while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            // "tick" maps to the time column only while that column is 0; an explicit "time"
            // column still matches in the loop below.
            if ("tick".equals(token) && field_[TIME] < 1) {
              setField(TIME, i);
            }
            for (int j = 0; j < FIELD_COUNT; j += 1) {
              // The record type test keeps "flag" and "time" from setting both record types; the
              // zone has type 0 and so never matches.
              if (SNM[j][4] == 1 && FIELD[j].equals(token)) {
                setField(j, i);
              }
            }
            i += 1;
          }
        } else if ("2".equals(token)) {
          int i = 1;
          while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            if ("tick".equals(token) && field_[TIME2] < 1) {
              setField(TIME2, i);
            }
            for (int j = 0; j < FIELD_COUNT; j += 1) {
              if (SNM[j][4] == 2 && FIELD[j].equals(token)) {
                setField(j, i);
              }
            }
            i += 1;
          }
        }
      } else if ("$GPGGA".equals(token1)) {
        // A GPGGA line is used as a ready beacon position, parsed by NMEA and plotted without
        // offsets.
        sd1_ = line;
        NMEA nmea = new NMEA(line);
        TrackPoint tp = new TrackPoint(nmea);
        beaconTrack_.addPoint(tp);
        fireData(tp);
      } else if ("$PSONALL".equals(token1)) {
        sd2_ = line;
        double easting = Double.NaN;
        double northing = Double.NaN;
        double depth = Double.NaN;
        Date time = null;
        // After the type token, two fields are skipped, then time, easting, northing and depth
        // follow in fixed order; the column configuration does not apply.
        tokens.nextToken(); // skipped field
        tokens.nextToken(); // skipped field
        // Time of day is packed as hhmmss.sss and split by division and remainder: 123456.5 gives
        // hh 12, mm 34, ss 56, sss 500.
        double timed = Double.parseDouble(tokens.nextToken()); // hhmmss.sss
        int hh = (int) (timed / 10000);
        int mm = (int) (timed / 100) % 100;
        int ss = (int) timed % 100;
        int sss = (int) (timed * 1000) % 1000;
        // Only the time of day is set, counted from the epoch start, so the Date carries no
        // calendar date from the record.
        time = new Date(hh * 3600 * 1000L + mm * 60 * 1000 + ss * 1000 + sss);
        easting = Double.parseDouble(tokens.nextToken());
        northing = Double.parseDouble(tokens.nextToken());
        depth = Double.parseDouble(tokens.nextToken());
        // Easting and northing are taken as absolute grid coordinates in the SonarDyne zone, not
        // ship offsets, so no ship position is needed.
        GeoPoint up = new GeoPoint(easting, northing);
        LatLong ll = new LatLong();
        utmSd_.inverse(up, ll);
        SonarDyneFix sdf = new SonarDyneFix(ll, time);
        sdf.easting = easting;
        sdf.northing = northing;
        sdf.depth = depth;
        sdf.rawX = Double.NaN;
        sdf.rawY = Double.NaN;
        // Only depth is refreshed; the other labels keep values from earlier fixes.
        depth_.setText("" + sdf.depth);
        beaconTrack_.addPoint(sdf);
        fireData(sdf);
      } else if (token1.equals(line)) {
        // A line with no commas is a fixed-width record only when it is longer than 52 characters
        // and has ':' at index 4. Anything else falls through to whitespace tokenising, so a short
        // fixed-width line is never parsed by column.
        if (line.length() > 52 && line.charAt(4) == ':') { // fixed-width record
          sdx_ = line;
          double easting = Double.NaN;
          double northing = Double.NaN;
          double depth = Double.NaN;
          double rawX = Double.NaN; // acrosstrack
          double rawY = Double.NaN; // alongtrack
          // This form carries no timestamp, so the system time is used.
          Date time = new Date();
          // Fields are fixed character ranges: course in degrees at 11 to 14, acrosstrack at 28 to
          // 35, alongtrack at 37 to 44 with its sign flipped, depth at 46 to 52; the length test
          // above makes the last range exist.
          double course = Double.parseDouble(line.substring(11, 15))*Math.PI/180;
          rawX = Double.parseDouble(line.substring(28, 36).trim());
          rawY = -Double.parseDouble(line.substring(37, 45).trim());
          depth = Double.parseDouble(line.substring(46, 53).trim());
          // Calculate easting and northing relative to the ship
          northing = -rawX*Math.sin(course) + rawY*Math.cos(course);
          // Rotates the vessel-frame offsets by course: at 90 degrees, sine 1 and cosine 0, an
          // acrosstrack of 5 and alongtrack of 10 give easting 10 and northing -5.
          easting = rawX*Math.cos(course) + rawY*Math.sin(course); 
          LatLong ll = new LatLong();
          // Same choice as for type 1 records, with a null utm_ also sending the fix down the
          // SonarDyne path.
          if (!useGPS_ && lastSdShip_ != null || lastLoc_ == null || utm_ == null) {
            // use SonarDyne position for the ship
            if (lastSdShip_ != null) {
              // if ship position known
              GeoPoint up = new GeoPoint(lastSdShip_.x + easting, lastSdShip_.y
                  + northing);
              utmSd_.inverse(up, ll);
            } else {
              ll = new LatLong(Double.NaN, Double.NaN);
            }
          } else {
            // use GPS position for the ship
            GeoPoint pos = new GeoPoint();
            utm_.forward(lastLoc_, pos);
            GeoPoint up =
                new GeoPoint(pos.x + easting, pos.y + northing);
            utm_.inverse(up, ll);
          }
          SonarDyneFix sdf = new SonarDyneFix(ll, time);
          sdf.easting = easting;
          sdf.northing = northing;
          sdf.depth = depth;
          sdf.rawX = rawX;
          sdf.rawY = rawY;
          bearing_.setText("" + (int) sdf.getBearing());
          range_.setText("" + (int) sdf.getRange());
          depth_.setText("" + sdf.depth);
          acrossTrack_.setText("" + sdf.rawX);
          alongTrack_.setText("" + sdf.rawY);
          beaconTrack_.addPoint(sdf);
          fireData(sdf);
        } else {
          sdx_ = line;
          // whitespace-separated record
          tokens = new StringTokenizer(line);
          // More than eight tokens are required: three skipped, a status, then course,
          // acrosstrack, alongtrack and depth; shorter lines are only stored for display.
          if (tokens.countTokens()>8) {
            // skip leading fields
            tokens.nextToken();
            tokens.nextToken();
            tokens.nextToken();
            // Only a fourth token of exactly "OK" is used; other lines stay in sdx_ unplotted.
            if ("OK".equals(tokens.nextToken())) { // fix valid flag
              double easting = Double.NaN;
              double northing = Double.NaN;
              double depth = Double.NaN;
              double rawX = Double.NaN; // acrosstrack
              double rawY = Double.NaN; // alongtrack
              Date time = new Date();
              double course = Double.parseDouble(tokens.nextToken())*Math.PI/180;
              rawX = Double.parseDouble(tokens.nextToken());
              // Alongtrack keeps the sign as read, then both offsets are rotated by course as in
              // the fixed-width form.
              rawY = Double.parseDouble(tokens.nextToken());
              depth = Double.parseDouble(tokens.nextToken());
              // Calculate easting and northing relative to the ship
              northing = -rawX*Math.sin(course) + rawY*Math.cos(course);
              easting = rawX*Math.cos(course) + rawY*Math.sin(course); 
              LatLong ll = new LatLong();
              // The else branch runs only with lastLoc_ set, and utm_ was then built at the top of
              // handle.
              if (!useGPS_ && lastSdShip_ != null || lastLoc_ == null) {
                // use SonarDyne position for the ship
                if (lastSdShip_ != null) {
                  // if ship position known
                  GeoPoint up = new GeoPoint(lastSdShip_.x + easting, lastSdShip_.y
                      + northing);
                  utmSd_.inverse(up, ll);
                } else {
                  ll = new LatLong(Double.NaN, Double.NaN);
                }
              } else {
                // use GPS position for the ship
                GeoPoint pos = new GeoPoint();
                utm_.forward(lastLoc_, pos);
                GeoPoint up =
                    new GeoPoint(pos.x + easting, pos.y + northing);
                utm_.inverse(up, ll);
              }
              SonarDyneFix sdf = new SonarDyneFix(ll, time);
              sdf.easting = easting;
              sdf.northing = northing;
              sdf.depth = depth;
              sdf.rawX = rawX;
              sdf.rawY = rawY;
              bearing_.setText("" + (int) sdf.getBearing());
              range_.setText("" + (int) sdf.getRange());
              depth_.setText("" + sdf.depth);
              acrossTrack_.setText("" + sdf.rawX);
              alongTrack_.setText("" + sdf.rawY);
              beaconTrack_.addPoint(sdf);
              fireData(sdf);
            }
          }
        }
      } else if (token1.length() > 3) {
        sdx_ = line;
        // easting followed by northing
        double easting = Double.parseDouble(token1);
        double northing = Double.parseDouble(tokens.nextToken());
        GeoPoint up = new GeoPoint(easting, northing);
        LatLong ll = new LatLong();
        utmSd_.inverse(up, ll);
        // The bare LatLong goes to the track and listeners with no depth, time or offsets.
        beaconTrack_.addPoint(ll);
        fireData(ll);
      } else {
        // Short unrecognised first tokens are kept for display only.
        sdx_ = line;
      }
    } catch (NumberFormatException nfe) {
      // The exception text is placed directly before the line, with no separator.
      sde_ = nfe + line;
    }
    // Lines that returned early on a zero flag never reach this refresh.
    if (showData_.isSelected()) {
      sonardyneData_.setText(sd1_ + "\n" + sd2_ + "\n" + sdx_ + "\n" + sde_);
    }
  }

  /**
   * Only records the point; handle derives utm_ from it on the next line if utm_ is still null.
   */
  protected void gps(TrackPoint point) {
    lastLoc_ = point;
  }

  /**
   * For callers that need a time: with allownull false, a missing or unparsable token gives the
   * current system time instead of null.
   */
  protected Date parseTime(String token, boolean allownull) {
    Date retval = parseTime(token);
    if (retval == null && !allownull) {
      return new Date();
    }
    return retval;
  }

  /**
   * Parses the whole-second part with timeFormat_ and adds the fraction as milliseconds, scaled by
   * digit count: ".5" adds 500, ".34" adds 340, ".123456" is cut to "123" and adds 123. A date
   * parse failure prints and returns null; a non-numeric or empty fraction throws
   * NumberFormatException to the caller.
   */
  protected Date parseTime(String token) {
    if (token == null) {
      return null;
    }
    int dot = token.indexOf('.');
    try {
      if (dot < 0) {
        // no fractional second
        return timeFormat_.parse(token);
      }
      Date time = timeFormat_.parse(token.substring(0, dot));
      String subsec = token.substring(dot + 1);
      int len = subsec.length();
      if (len > 3) {
        subsec = subsec.substring(0, 3);
      }
      int ss = Integer.parseInt(subsec);
      if (len == 1) {
        ss *= 100;
      }
      if (len == 2) {
        ss *= 10;
      }
      return new Date(time.getTime() + ss);
    } catch (ParseException pe) {
      System.err.println(token);
      pe.printStackTrace();
      return null;
    }
  }

  /**
   * Walks the listener array backwards in class and listener pairs, the usual EventListenerList
   * pattern, so the most recently added listener is called first; null data is dropped.
   */
  protected void firePositionData(TrackPoint data) {
    if (data == null) {
      return;
    }
    Object[] listeners = posListenerList_.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == DataListener.class) {
        ((DataListener) listeners[i + 1]).receive(data);
      }
    }
  }

  /**
   * Only TrackPoint objects update the GPS base position; anything else from the source is
   * ignored. Each call adds another listener.
   */
  public void setGPSsource(AbstractDataLoader source) {
    source.addDataListener(new DataListener() {
      public void receive(Object o) {
        if (o instanceof TrackPoint) {
          gps((TrackPoint) o);
        }
      }
    });
  }

  /**
   * Position listeners receive TrackPoints from type 2 ship records that pass the range check.
   */
  public void addPositionListener(DataListener dl) {
    posListenerList_.add(DataListener.class, dl);
  }

  public void removePositionListener(DataListener dl) {
    posListenerList_.remove(DataListener.class, dl);
  }

  public TrackLayerLoader getShipTrack() {
    return shipTrack_;
  }

  public TrackLayerLoader getBeaconTrack() {
    return beaconTrack_;
  }

  /**
   * Both tracks get the same region, so ship and beacon layers draw on the plot of this loader.
   */
  @Override
  public void setRegion(ProjectionPlotRegion region) {
    super.setRegion(region);
    shipTrack_.setRegion(region);
    beaconTrack_.setRegion(region);
  }

  /**
   * Order matters: config lines go through handle first so "*selected" headers can set columns,
   * then a stored zone rebuilds utmSd_, then stored field values override. Track identifiers are
   * written into the properties before each track's initialise reads them.
   */
  @Override
  public void initialise(Properties prop, String name) {
    super.initialise(prop, name);

    // Stored config1 and config2 lines are handled as if received from the stream.
    String config = prop.getProperty(name + ".config1");
    if (config != null) {
      handle(config);
    }
    config = prop.getProperty(name + ".config2");
    if (config != null) {
      handle(config);
    }
    
    String zone = prop.getProperty(name+".field."+ZONE);
    if (zone != null) {
      // Rebuilt here directly because setField below updates the spinner, and so the zone
      // listener, only later on the event thread.
      utmSd_ = new UTM(Integer.parseInt(zone), true);
      utmSd_.setEllipsoid(new Ellipsoid());
    }
    for (int i = 0; i < FIELD_COUNT; i += 1) {
      // getInt is given the current value as its default, so absent keys leave columns from header
      // lines or defaults in place.
      setField(i, getInt(prop, name + ".field." + i, field_[i]));
    }

    prop.setProperty(name + ".shiptrack.identifier", ident_ + ".shiptrack");
    prop.setProperty(name + ".beacontrack.identifier", ident_ + ".beacontrack");
    shipTrack_.initialise(prop, name + ".shiptrack");
    beaconTrack_.initialise(prop, name + ".beacontrack");
  }

  /**
   * Saves each column number under the loader identifier, then lets each track save its own
   * settings.
   */
  @Override
  public void save(Properties saveto) {
    super.save(saveto);
    for (int i = 0; i < FIELD_COUNT; i += 1) {
      saveto.setProperty(ident_ + ".field." + i, "" + field_[i]);
    }
    shipTrack_.save(saveto);
    beaconTrack_.save(saveto);
  }
}
