/*
 * Estimates where a towed body can be, and tracks it, by combining ship position, beacon fixes,
 * wire-out and depth readings, and a bathymetry grid. Each incoming stream (gps, fix, tow, ev)
 * writes into the shared field_ array through setField, which also queues a spinner update. recalc
 * then wakes a background thread whose calculate() marks the grid cells inside an astern range
 * sector whose depth matches depth plus altitude. The result is drawn as a translucent raster and
 * stored in valid_, which fix() uses to drop beacon positions that fall on impossible cells. The
 * bathymetry grid is read through NetCDF and cached in 16-cell blocks, and numeric, schematic and
 * scaled views all share the same spinner models.
 */
package au.jalrara.marine.echo.live;

import au.jalrara.app.ui.GUIUtilities;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.layers.RasterDataLayer;
import au.jalrara.dmpl.plot.layers.RasterImage;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.Ellipsoid;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.proj.ScaleProjection;
import au.jalrara.dmpl.proj.UTM;
import au.jalrara.dmpl.ui.FootprintSymbol;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.DataLogger;
import au.jalrara.marine.util.JTextLine;
import au.jalrara.marine.util.RemovablePane;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.logging.Level;

import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedImageAdapter;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayInt;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Show geographic position and certainty of equipment towed behind ship.
 * Use Sonardyne signals to filter possibilities to approximate position using rules about
 * speed, range and approximated bathymetry (depth contour).
 */
public class WireLoader extends AbstractDataLoader implements MouseListener
{
    /**
     * Cell states written by calculate into the raster and into valid_; the values double as pixel
     * indices into calculate's three-entry colour map, and fix() treats a cell value of 0 as a
     * rejection.
     */
    public static final int IMPOSSIBLE = 0;
    public static final int POSSIBLE = 1;
    public static final int OUT_OF_GRID = 2;
    public static final int NO_DEPTH = 2;
    
    /**
     * Grid layout tags set by loadData: GMT4_0 when the file has a "side" dimension, GMT4_1 when
     * it has x/y or lon/lat dimensions; getBathy uses the flat north-first index only for GMT4_0
     * and the [y][x] index for anything else.
     */
    public static final int FORMAT_UNKNOWN = 0;
    public static final int GMT4_0 = 40;
    public static final int GMT4_1 = 41;

    /**
     * PIx2 is used in calculate's sector-extent tests, where sector angles can run past one full
     * turn.
     */
    public static final double PI_2 = Math.PI / 2;
    public static final double PIx2 = 2 * Math.PI;
    /**
     * Factor that tow() multiplies raw pressure columns by to get a depth for the DEPTH field.
     */
    public static final double PRESSURE_TO_DEPTH = 0.9954765545361874;
    /**
     * Used for time-of-day arithmetic in tow() and, divided by 288, as the 300000 ms (five minute)
     * layback window.
     */
    public static final long MILLIS_PER_DAY = 86400000;

    /** Indices into field_, FIELD, TOOLTIP, SNM, CALC and DISPLAY_SIZE */
    protected static final int
            LATITUDE = 0, LONGITUDE = 1, HEADING = 2, SPEED = 3, WIRE = 4, DEPTH = 5, SONAR_DEPTH = 6, ALTITUDE = 7,
            EST_ALTITUDE = 8, RANGE = 9, SD_RANGE = 10, PORT_SECTOR = 11, STBD_SECTOR = 12, MINRANGE = 13, MAXRANGE = 14, TOLERANCE = 15,
            WIRE_DEPTH = 16, ADJUST_WD = 17, SMOOTH = 18, MAX_SPEED = 19, BATH_OFFSET = 20, WINCH = 21, CURRENT_SPEED = 22,
            CURRENT_DIR = 23, ALPHA = 24, TOTAL_DEPTH = 25, BATHY = 26, SHIP_BATHY = 27,
            SD_LON=28, SD_LAT=29, BEARING=30, REL_BEARING=31, SHIP_BEARING=32, ACROSSTRACK=33, ALONGTRACK=34;
    /**
     * Fields shown in the numeric display, in display order
     */
    protected static final int[] DISPLAY_FIELDS = {
        TOTAL_DEPTH, ALTITUDE, RANGE, SD_RANGE, REL_BEARING, SONAR_DEPTH, ACROSSTRACK, ALONGTRACK, BEARING, BATHY
    };
    /**
     * Labels of every field in index order; they are also the property keys initialise and save
     * use for parameter fields, so renaming one breaks reading older configuration files.
     */
    protected static final String[] FIELD = {
        "Latitude (deg)",
        "Longitude (deg)",
        "Heading (deg)",
        "Speed (knots)",
        "Wire out (m)",
        "Depth (m)",
        "SD depth (m)",
        "Height (m)",
        "Est. height (m)",
        "Range (m)",
        "SD range (m)",
        "Port Sector (deg)",
        "Starboard Sector (deg)",
        "Exclude lower range (%)",
        "Exclude larger range (%)",
        "Total depth error (m)",
        "Wire:depth ratio",
        "Auto-adjust wire:depth",
        "Smooth heading (fixes)",
        "Max beacon speed (kn)",
        "Bathymetry offset (m)",
        "Winch (m)",
        "Current speed (m/s)",
        "Current direction (deg)",
        "Transparency (0-1)",
        "Water depth (m)",
        "Bathymetry (m)",
        "Bathymetry at ship (m)",
        "Beacon longitude",
        "Beacon latitude",
        "Bearing (deg T)",
        "Bearing (deg stbd)",
        "Ship's bearing (deg T)",
        "Acrosstrack (m)",
        "Alongtrack(m)",
    };
    /**
     * One tooltip per field, in the same index order as FIELD; the constructor compares this
     * length with FIELD, SNM and CALC and only prints a message when they differ.
     */
    protected static final String[] TOOLTIP = {
        "Ship's latitude",
        "Ship's longitude",
        "Ship's heading - COG (degrees true)",
        "Ship's speed - SOG (knots)",
        "Wire out at winch (m)",
        "Towed body depth below surface (m)",
        "Towed body depth reported by SonarDyne beacon (m)",
        "Towed body height above bottom (m)",
        "Sonardyne height above bathymetry (m)",
        "Maximum range of towed body from ship",
        "Range from ship reported by SonarDyne beacon",
        "Maximum angle port of heading (degrees)",
        "Maximum angle starboard of heading (degrees)",
        "Minimum fraction of range (%)",
        "Maximum fraction of range (%)",
        "Maximum vertical error bathymetry + depth + altitude (including swell, tide, etc) (m)",
        "Force wire out to be (at least) this times depth",
        "Amount to change the wire:depth each time the range to midpoint of possibles is more than 1% different",
        "Number of GPS fixes to calculate heading over (GPS fixes)",
        "Maximum speed from last good beacon fix (knots)",
        "Offset to add to bathymetry before comparison with bottom calculation (m)",
        "Distance from ship's MRU to towed body at wire out 0 (m)",
        "Speed of water current (m/s)",
        "Direction of water current (degrees true)",
        "Transparence of overlay (0=transparent, 1=opaque)",
        "Water depth - sum of towed body depth and height (m)",
        "Water depth according to bathymetry grid at beacon position (m)",
        "Water depth according to bathymetry grid at ship's position (m)",
        "Longitude of sonardyne beacon",
        "Latitude of sonardyne beancon",
        "Bearing from ship to beacon relative to true north (degrees)",
        "Bearing from ship to beacon relative to astern (0 astern, positive to starboard) (degrees)",
        "Direction the bow of the ship is pointing relative to true north (degrees)",
        "Acrosstrack distance (m)",
        "Alongtrack distance (m)",
    };
    /**
     * Spinner Number Model default, min, max and step size for each field in FIELD
     */
    protected static final double[][] SNM = {
        {0, -90.0, 90.0, 0.001},
        {0, -180.0, 180.0, 0.001},
        {0, 0, 360, 1},
        {0, 0, 50, 0.1},
        {0, 0, 30000, 1},
        {0, 0, 2000, 1},
        {0, 0, 2000, 1},
        {0, 0, 30000, 1},
        {0, 0, 10000, 1},
        {0, 0, 10000, 1},
        {0, 0, 10000, 1},
        {30, -180, 180, 1},
        {30, -180, 180, 1},
        {0, 0, 200, 1},
        {100, 0, 200, 1},
        {5, 0, 2000, 1},
        {0, 0, 10000, 0.01},
        {0, 0, 0.1, 0.001},
        {300, 0, 10000, 1},
        {0, 0, 1000, 1},
        {0, -1000, 1000, 1},
        {10, 0, 200, 1},
        {0, 0, 10, 0.1},
        {0, 0, 360, 1},
        {0.5, 0, 1, 0.1},
        {0, 0, 10000, 1},
        {0, 0, 10000, 1},
        {0, 0, 10000, 1},
        {0, -180, 180, 0.001},
        {0, -90, 90, 0.001},
        {0, 0, 360, 1},
        {0, -180, 180, 1},
        {0, 0, 360, 1},
        {0, -20000, 20000, 1},
        {0, -20000, 20000, 1},
    };
    /**
     * Fields which trigger a recalculation of possible positions when changed
     */
    protected static final boolean[] CALC = {
        true, true, true, false, true, true, true, true, false, true,              // 0...9
        false, true, true, true, true, true, false, false, false, false,           // 10...19
        true, true, false, false, true, false, false, false, false, false,         // 20...29
        false, false, false, false, false                                          // 30...34
    };
    /** Font size of each field in the numeric display */
    protected static final float[] DISPLAY_SIZE = {
        15, 15, 15, 15, 15, 15, 15, 40, 15, 15,      // 0...9
        15, 24, 24, 24, 24, 24, 24, 24, 24, 24,        // 10...19
        24, 24, 24, 24, 24, 40, 40, 40, 40, 40,       // 20...29
        40, 40, 40, 40, 40                               // 30...34
    };
    /** Column names used by Echoview in export *.csv files, per channel, indexed by field */
    protected static final String[][] ECHOVIEW = {
        {"Latitude", "Longitude", "Heading", "Speed", "Wire out", "Depth", "SD depth",},
        {null, null, null, null, null, null, null, "Depth", null, null,           // 0...9
         null, null, null, null, null, null, null, null, null, null,              // 10...19
         null, null, null, null, null, null, null, null, "Longitude", "Latitude"}, // 20...29
    };
    /**
     * Index bands: 0 to 10 are incoming data shown with a manual-override box, 11 to 24 are user
     * parameters that are saved and restored, and 25 to 34 are derived values only shown in the
     * display panes.
     */
    protected static final int FIELD_COUNT = FIELD.length;
    protected static final int DATA_FIELDS = 11;
    protected static final int PARAM_FIELDS = 25;
    public static final double D2R = Math.PI/180;
    
    /**
     * Ship position source; its listener is swapped with the beacon position listener by the
     * Position radio buttons.
     */
    protected GPSLoader gps_;
    protected SonarDyneLoader sonardyne_;
    /**
     * Both towed-body streams feed tow(), which tells the line types apart by content rather than
     * by stream; the two export streams feed ev() as channel 0 and 1.
     */
    protected NetStreamLoader towedBody_, towedBody2_, echoview_, echoview2_; // height, wire & depth, ev depth of, ev depth below
    /**
     * track_ holds beacon fixes that pass the valid_ mask and speed test (plus manual fixes),
     * midPoints_ the centre of each calculated area, and layback_ the points made by layback().
     */
    protected TrackLayerLoader track_, midPoints_, layback_;
    /**
     * Receives a CSV form of every point added to track_, through the listener registered in the
     * constructor.
     */
    protected DataLogger gpsCsv_;
    protected File file_;
    /**
     * Grid state written by loadData: data_ is the whole z array, index_ a single shared Index
     * that getBathy repositions on every grid read, and width_/height_ the cell counts.
     */
    protected int fileFormat_;
    protected Array data_;
    protected Index index_;
    protected int width_, height_;
    /**
     * bounds_ and the cell sizes xcell_/ycell_ are in degrees; gridNaN_ is the grid's fill value,
     * turned into NaN on read.
     */
    protected GeoBounds bounds_;
    /**
     * Current PlanarImage shown by the raster layer; calculate replaces it and disposes the
     * previous one only after the new one is in place.
     */
    protected Object image_;
    protected double xcell_, ycell_, gridNaN_=Double.NaN;
    /**
     * field_ holds the live value of every field and is also the lock that groups several related
     * setField calls into one update.
     */
    protected FootprintSymbol footprint_;
    protected GeogPointDataLayer rangeLayer_;
    protected DataLayer rasterLayer_;
    protected double[] field_;
    /** manual_[i] True if field_[i] is manually overridden */
    protected boolean[] manual_;
    /**
     * Which field calculate reads as depth (DEPTH or SONAR_DEPTH) and as heading (HEADING or
     * SHIP_BEARING); set by the radio buttons and by the usehead property.
     */
    protected int useDepth_ = DEPTH, useHeading_=HEADING;
    /**
     * Mask from the last calculate, one int per cell row-major, vWidth_ cells wide, with its
     * top-left corner at vWest_/vNorth_ in degrees; guarded by validMonitor_.
     */
    protected int[] valid_;
    protected double vWest_, vNorth_;
    protected int vWidth_;
    protected Object validMonitor_;
    /**
     * Last accepted beacon fix, used as the start point for the MAX_SPEED test in fix().
     */
    protected TrackPoint lastFix_;
    /**
     * Set by recalc and cleared by calculate inside the field_ lock, so requests made while a
     * calculation runs trigger another pass.
     */
    protected boolean needsCalc_;
    /**
     * adding_ is armed by the Add fix button and consumed by the next mouse release on the plot;
     * sectorChanging_ stops the port-sector listener re-entering itself while it copies the value
     * to starboard.
     */
    protected boolean  adding_ = false, sectorChanging_;
    /**
     * Ring buffer of recent GPS fixes for heading smoothing; posStart_ is the oldest and posEnd_
     * the newest slot.
     */
    protected TrackPoint[] positions_;
    protected int posStart_, posEnd_;
    /**
     * Latest GPS time; the spinner model is read by layback, calculate and the ctd line parser to
     * date their points.
     */
    protected SpinnerDateModel gpsTime_;
    /**
     * Rings of the last 120 depth and bottom values, written at historian_ and sdhistorian_ and
     * drawn newest first by ScaledDisplay.
     */
    protected double[] depthHistory_, bottomHistory_;
    protected int historian_;
    protected double[] sddepthHistory_, sdbottomHistory_;
    protected int sdhistorian_;
    protected Thread calcThread_;
    protected SpinnerNumberModel[] spinner_;
    protected Action centerAction_;
    /**
     * Created from the first ctd line that carries beacon data; its zone then stays fixed for the
     * rest of the session.
     */
    protected UTM utm_;
    protected DateFormat timeFormat_;
    /**
     * Per export channel, maps each data column to a field index, or -1 when the column is not
     * used.
     */
    protected int[][] evindex_ ;
    /**
     * lastLayback_ is the previous layback point; lastBelow_ the time of the last channel 1 export
     * line that carried an altitude, in ms.
     */
    protected TrackPoint lastLayback_;
    protected long lastBelow_;
    
    protected JCheckBox display_, displayRange_;
    protected JTextField fileName_;
    protected JCheckBox[] override_;
    protected JButton colourButton_;
    protected JCheckBox linkSectors_, minWire_;

    /**
     * Builds every input loader, the parameter spinners and the tabbed control panel, and starts
     * the calculation thread; the thread only calls calculate once needsCalc_ is set, so it can
     * start before the field arrays exist.
     */
    public WireLoader()
    {
        tabName_ = "Towed Body";
        tabTooltip_ = "Location of towed system";
        colour_ = Color.BLUE;
        valid_ = new int[0];
        validMonitor_ = new Object();
        evindex_ = new int[0][0];
        
        // All four histories start as NaN, and ScaledDisplay draws no segment with a NaN end, so
        // unfilled slots stay invisible.
        depthHistory_ = new double[120];
        sddepthHistory_ = new double[depthHistory_.length];
        bottomHistory_ = new double[depthHistory_.length];
        sdbottomHistory_ = new double[depthHistory_.length];
        for (int i = 0; i < depthHistory_.length; i++)
        {
            sdbottomHistory_[i] = sddepthHistory_[i] = bottomHistory_[i] = depthHistory_[i] = Double.NaN;
        }
        
        // Lower priority keeps the grid scan behind the Swing and data threads; the thread runs
        // forever, looping in calculating().
        calcThread_ = new Thread(new Runnable() { public void run() { calculating(); } }, "WireLoader.calculating");
        calcThread_.setPriority(Thread.NORM_PRIORITY - 2);
        calcThread_.start();
        // Adds the folders searched for the centre-on-ship icon; the action still works with a
        // text label if the icon is not found.
        GUIUtilities.addImagePath("images", true);
        GUIUtilities.addImagePath("lib/images", true);
        ImageIcon image = GUIUtilities.getImageIcon("centership.png", "Center on ship");
        centerAction_ = new AbstractAction( "Center on ship", image)
        {
            public void actionPerformed( ActionEvent ae ) { center(); }
        };
        centerAction_.putValue(Action.SHORT_DESCRIPTION, "Move the display to put the ship at the center");

        // Only a console message: mismatched table lengths are reported but construction
        // continues.
        if( FIELD.length != TOOLTIP.length || FIELD.length != SNM.length || FIELD.length != CALC.length )
        {
            System.err.println( "Programming error WireLoader constant lengths don't match"+FIELD.length+" "+TOOLTIP.length+" "+SNM.length+" "+CALC.length );
        }

        // Layer that draws the ship with a footprint of the maximum range; calculate sets its
        // point and symbol.
        rangeLayer_ = new GeogPointDataLayer();
        rangeLayer_.setColours( new Color[] {colour_ } );

        // Creating the raster layer needs the Java Advanced Imaging classes; when they are absent
        // rasterLayer_ stays null, the user is told, and every later use of it checks for null
        // first.
        try
        {
            rasterLayer_ = new RasterDataLayer("tow locations", null, null);
        }
        catch( NoClassDefFoundError ncdfe )
        {
            System.err.println( "Please install Java Advanced Imaging http://java.sun.com/products/java-media/jai/"  );
            JOptionPane.showMessageDialog( this, "Can't create image - possible area will not be shown\n\nPlease install Java Advanced Imaging\nhttp://java.sun.com/products/java-media/jai/", "JAI not found", JOptionPane.ERROR_MESSAGE );
        }

        // All per-field arrays are sized from FIELD, so adding a field means extending FIELD,
        // TOOLTIP, SNM, CALC and DISPLAY_SIZE together.
        field_ = new double[FIELD_COUNT];
        spinner_ = new SpinnerNumberModel[FIELD_COUNT];
        manual_ = new boolean[FIELD_COUNT];
        override_ = new JCheckBox[FIELD_COUNT];
        /** Listen for position changes from either GPS or SonarDyne */
        final DataListener position = new DataListener() { public void receive( Object o ) { gps( o ); } };

        gps_ = new GPSLoader();
        gps_.addDataListener( position );
        // Log prefixes sit under the mountpoint system property, defaulting to the current
        // directory.
        gps_.setLogFile(System.getProperty("mountpoint", ".")+"/log/gps_");
        gps_.setLogging( true );

        sonardyne_ = new SonarDyneLoader();
        sonardyne_.setGPSsource(gps_);
        // Beacon fixes and positions go to fix(), which filters them against the valid_ mask.
        sonardyne_.addDataListener( new DataListener() { public void receive(Object o) { fix(o); } });
        sonardyne_.setLogFile(System.getProperty("mountpoint", ".")+"/log/sonardyne_");
        sonardyne_.setLogging( true );
        // The beacon loader's ship positions only supply the ship's bearing here; they drive gps()
        // only after the SonarDyne radio button swaps the shared listener.
        sonardyne_.addPositionListener(new DataListener() { public void receive(Object o)
        {
            if (o instanceof TrackPoint)
            {
                setField(SHIP_BEARING, ((TrackPoint) o).getHeading());
            }
        } });

        towedBody_ = new NetStreamLoader();
        // Both towed-body loaders hand every line to tow(), so either stream may carry any of the
        // sentence types tow() understands.
        towedBody_.addDataListener( new DataListener() { public void receive( Object o ) { tow( o ); } } );
        towedBody_.setLogFile(System.getProperty("mountpoint", ".")+"/log/height_");
        towedBody_.setLogging( true );

        towedBody2_ = new NetStreamLoader();
        towedBody2_.addDataListener( new DataListener() { public void receive( Object o ) { tow( o ); } } );
        towedBody2_.setLogFile(System.getProperty("mountpoint", ".")+"/log/wire_depth_");
        towedBody2_.setLogging( true );

        echoview_ = new NetStreamLoader();
        echoview_.addDataListener( new DataListener() { public void receive( Object o ) { ev( 0,o ); } } );
        echoview_.getSelecter().setInput( 3 );
        // Export lines begin with this date and time, which ev() parses again from the raw line.
        echoview_.setTimeFormat("yyyy-MM-dd, HH:mm:ss");
        echoview_.setLogFile(System.getProperty("mountpoint", ".")+"/log/echoview_");
        echoview_.setLogging( false );

        echoview2_ = new NetStreamLoader();
        echoview2_.addDataListener( new DataListener() { public void receive( Object o ) { ev( 1, o ); } } );
        echoview2_.getSelecter().setInput( 3 );
        echoview2_.setTimeFormat("yyyy-MM-dd, HH:mm:ss");
        echoview2_.setLogFile(System.getProperty("mountpoint", ".")+"/log/echoview2_");
        echoview2_.setLogging( false );

        track_ = new TrackLayerLoader();
        track_.setSymbol( SampleSymbols.BLOCK5 );
        track_.setColour( Color.GREEN );
        track_.setLogFile(System.getProperty("mountpoint", ".")+"/log/track_");
        track_.setLogging( true );
        
        gpsCsv_ = new DataLogger();
        gpsCsv_.setPrefix(System.getProperty("mountpoint", ".")+ "/log/track_GPS_CSV_");
        gpsCsv_.setLogging( true );

        // Every point added to track_ is also written in the CSV form produced by
        // TrackPoint.toGpsCsvString.
        track_.addDataListener(new DataListener(){ public void receive( Object o )
        {
            if (o instanceof TrackPoint)
            {
                TrackPoint tp = (TrackPoint) o; gpsCsv_.receive(tp.toGpsCsvString());
            }
        }});

        midPoints_ = new TrackLayerLoader();
        midPoints_.setSymbol( SampleSymbols.BLOCK5 );
        midPoints_.setColour( Color.BLUE );
        midPoints_.setLogFile(System.getProperty("mountpoint", ".")+"/log/midpoint_");
        midPoints_.setLogging( true );
        midPoints_.setBorder( new TitledBorder( "Midpoints" ) );
        midPoints_.setToolTipText( "Average point of possible values (may not be possible)" );

        layback_ = new TrackLayerLoader();
        layback_.setSymbol( SampleSymbols.XPLUS );
        layback_.setColour( Color.GREEN );
        layback_.setLogFile(System.getProperty("mountpoint", ".")+"/log/layback_");
        layback_.setLogging( true );
        layback_.setBorder( new TitledBorder( "Layback" ) );
        layback_.setToolTipText( "Maximum possible distance on averaged heading" );

        JRadioButton useGPS = new JRadioButton( "GPS" );
        useGPS.setSelected( true );
        JRadioButton useSD = new JRadioButton( "SonarDyne" );

        ButtonGroup positioning = new ButtonGroup();
        positioning.add( useGPS );
        positioning.add( useSD );

        // Removing from both sources before adding keeps the listener registered exactly once,
        // even when the selected button is clicked again.
        useGPS.addActionListener(new ActionListener() { public void actionPerformed( ActionEvent ae )
        {
            gps_.removeDataListener(position);
            sonardyne_.removePositionListener(position);
            gps_.addDataListener(position);
        }});
        useSD.addActionListener(new ActionListener() { public void actionPerformed( ActionEvent ae )
        {
            gps_.removeDataListener( position );
            sonardyne_.removePositionListener( position );
            sonardyne_.addPositionListener( position );
        }});

        JComponent posPane = new Box(BoxLayout.X_AXIS);
        posPane.add( new JLabel("Position from "));
        posPane.add( useGPS );
        posPane.add( useSD );
        posPane.add( Box.createHorizontalGlue());

        JRadioButton depthTowed = new JRadioButton( "Towed" );
        depthTowed.setSelected( true );
        JRadioButton depthSD = new JRadioButton( "SonarDyne" );

        ButtonGroup depthGroup = new ButtonGroup();
        depthGroup.add( depthTowed );
        depthGroup.add( depthSD );

        // Changes which depth setDepth ties to the wire rule and which depth calculate uses; no
        // recalculation is requested here, so it takes effect with the next data.
        depthTowed.addActionListener(new ActionListener() { public void actionPerformed( ActionEvent ae )
        {
            useDepth_ = DEPTH;
        }});
        depthSD.addActionListener(new ActionListener() { public void actionPerformed( ActionEvent ae )
        {
            useDepth_ = SONAR_DEPTH;
        }});

        JRadioButton headHeading = new JRadioButton( "COG" );
        headHeading.setToolTipText("Determine sectors from smoothed course over ground");
        headHeading.setSelected( true );
        JRadioButton headBearing = new JRadioButton( "Bearing" );
        headBearing.setToolTipText("Determine sectors from ship's bearing");

        ButtonGroup headGroup = new ButtonGroup();
        headGroup.add( headHeading );
        headGroup.add( headBearing );

        // Changes the heading calculate uses for the sector; like the depth choice, it waits for
        // the next recalculation.
        headHeading.addActionListener(new ActionListener() { public void actionPerformed( ActionEvent ae )
        {
            useHeading_ = HEADING;
        }});
        headBearing.addActionListener(new ActionListener() { public void actionPerformed( ActionEvent ae )
        {
            useHeading_ = SHIP_BEARING;
        }});

        linkSectors_ = new JCheckBox( "Link sectors" );
        linkSectors_.setToolTipText("Force port and starboard sectors to be equal");
        linkSectors_.setSelected(true);
        // When selected, WIRE must be at least depth times the wire:depth ratio; when cleared,
        // setDepth ignores measured wire and sets WIRE to exactly depth times the ratio.
        minWire_ = new JCheckBox( "Minimum" );
        minWire_.setToolTipText("if set wire > depth * wire:depth else wire = depth * wire:depth");
        minWire_.setSelected(true);
        
        JComponent dpthPane = new Box(BoxLayout.X_AXIS);
        dpthPane.add( new JLabel("Depth from "));
        dpthPane.add( depthTowed );
        dpthPane.add( depthSD );
        dpthPane.add( Box.createHorizontalGlue());

        JComponent headPane = new Box(BoxLayout.X_AXIS);
        headPane.add( new JLabel("Heading from "));
        headPane.add( headHeading );
        headPane.add( headBearing );
        headPane.add( Box.createHorizontalGlue());

        JComponent datalables = new JPanel( new GridLayout( 0, 1 ));
        JComponent datafields = new JPanel( new GridLayout( 0, 1 ));
        JComponent lables = new JPanel( new GridLayout( 0, 1 ));
        JComponent fields = new JPanel( new GridLayout( 0, 1 ));

        TimestampSpinner dateSpinner = new TimestampSpinner(319);
        // The date spinner's model is kept so data handlers can set and read the latest GPS time.
        gpsTime_ = dateSpinner.getModel();
        
        datalables.add(new JLabel("GPS time")); 
        datafields.add(dateSpinner); 
        
        // Fields below DATA_FIELDS get a spinner with an override box in the incoming-data pane,
        // fields up to PARAM_FIELDS go to the parameter pane, and the rest get a model but no
        // widget here.
        for (int fieldIndex = 0; fieldIndex < FIELD_COUNT; fieldIndex++)
        {
            field_[fieldIndex] = SNM[fieldIndex][0];
            spinner_[fieldIndex] = new SpinnerNumberModel(SNM[fieldIndex][0], SNM[fieldIndex][1], SNM[fieldIndex][2], SNM[fieldIndex][3]);
            override_[fieldIndex] = new JCheckBox("Manual override");
            override_[fieldIndex].setToolTipText("Manual override of " + FIELD[fieldIndex]);
            final int x = fieldIndex;
            // The value is compared before writing because setField has already stored it and then
            // updates the spinner later; for example setField(LATITUDE, -42.9) stores -42.9, the
            // spinner echo then matches field_, and no second recalc is requested.
            spinner_[fieldIndex].addChangeListener( new ChangeListener()
            {
                public void stateChanged( ChangeEvent ce )
                {
                    final double val = ((Number) spinner_[x].getValue()).doubleValue();
                    synchronized (field_)
                    {
                        if (val != field_[x])
                        {
                            field_[x] = val;
                            if( CALC[x] )
                            {
                                recalc();
                            }
                        }
                    }
                }
            } );
            
            // Manual override only blocks setField; values typed into the spinner still reach
            // field_ through the change listener.
            override_[fieldIndex].addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    manual_[x]  = override_[x].isSelected();
                } 
            });
            
            final JSpinner spinner = new JSpinner(spinner_[fieldIndex]);
            spinner.setToolTipText(TOOLTIP[fieldIndex]);
            // Build input tables
            if (fieldIndex < DATA_FIELDS)
            {
                Box fbox = new Box(BoxLayout.X_AXIS);
                fbox.add(spinner); 
                fbox.add(override_[fieldIndex]);
                datafields.add(fbox); 
                datalables.add(new JLabel(FIELD[fieldIndex])); 
            }
            else
            if (fieldIndex < PARAM_FIELDS)
            {
                // Parameter fields
                if( fieldIndex == STBD_SECTOR )
                {
                    final JComponent stbdPane = new JPanel(new GridLayout(1, 0));
                    stbdPane.add(new JLabel(FIELD[fieldIndex]));
                    stbdPane.add(linkSectors_);
                    lables.add(stbdPane);
                }
                else if( fieldIndex == WIRE_DEPTH )
                {
                    final JComponent wdPane = new JPanel(new GridLayout(1, 0));
                    wdPane.add(new JLabel(FIELD[fieldIndex]));
                    wdPane.add(minWire_);
                    lables.add(wdPane);
                }
                else
                {
                    lables.add(new JLabel(FIELD[fieldIndex]));
                }
                fields.add(spinner);
            }
        }
        // Copies port to starboard when the sectors are linked; the starboard echo then calls
        // setField(PORT_SECTOR) with an equal value, which returns without change, so the two
        // listeners stop after one round.
        spinner_[PORT_SECTOR].addChangeListener( new ChangeListener()
        {
            public void stateChanged( ChangeEvent ce )
            {
                if (linkSectors_.isSelected() && !sectorChanging_)
                {
                    sectorChanging_ = true;
                    final Number val = (Number) spinner_[PORT_SECTOR].getValue();
                    setField(STBD_SECTOR, val.doubleValue());
                    sectorChanging_ = false;
                }
            }
        });
        spinner_[STBD_SECTOR].addChangeListener( new ChangeListener()
        {
            public void stateChanged( ChangeEvent ce )
            {
                if (linkSectors_.isSelected())
                {
                    final Number val = (Number) spinner_[STBD_SECTOR].getValue();
                    setField(PORT_SECTOR, val.doubleValue());
                }
            }
        });
        
        // A smoothing count of 0 drops the ring buffer, so smoothing starts from a fresh buffer if
        // it is turned on again.
        spinner_[SMOOTH].addChangeListener( new ChangeListener()
        {
            public void stateChanged( ChangeEvent ce )
            {
                if( ((Number)spinner_[SMOOTH].getValue()).intValue() == 0)
                {
                    positions_ = null;
                }
            }
        });
        display_ = new JCheckBox( "Display possible locations" );
        display_.setToolTipText( "Should the possible instrument locations be shown?" );
        display_.setSelected( true );
        // Adds the raster as layer 1 after requesting a recalculation, or removes it; nothing
        // happens until a plot region has been set.
        display_.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent ce )
            {
                if (region_ == null)
                {
                    return;
                }
                if( display_.isSelected() )
                {
                    try
                    {
                        recalc();
                        if( rasterLayer_ != null )
                        {
                            region_.addDataLayer( rasterLayer_, 1);
                        }
                    }
                    catch( PlotException pe )
                    {
                        pe.printStackTrace();
                    }
                }
                else
                {
                    if( rasterLayer_ != null )
                    {
                        region_.removeDataLayer( rasterLayer_ );
                    }
                }
            }
        } );
        displayRange_ = new JCheckBox( "Display maximum range" );
        displayRange_.setToolTipText( "Should the maximum range circle be shown?" );
        displayRange_.setSelected( true );
        // Same pattern for the range footprint layer, which needs no JAI and so is never null.
        displayRange_.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent ce )
            {
                if (region_ == null)
                {
                    return;
                }
                if( displayRange_.isSelected() )
                {
                    try
                    {
                        recalc();
                        region_.addDataLayer( rangeLayer_, 1);
                    }
                    catch( PlotException pe )
                    {
                        pe.printStackTrace();
                    }
                }
                else
                {
                    region_.removeDataLayer( rangeLayer_ );
                }
            }
        } );
        fileName_ = new JTextLine( "" );
        fileName_.setToolTipText( "Name of file containing bathymetry grid" );
        // Pressing Enter in the file name loads it, and if the name is not an existing file
        // getUserSelection opens the file browser first.
        fileName_.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { load( getUserSelection() ); } } );

        final JButton browseButton = new JButton( "Browse");
        browseButton.setToolTipText( "Select image file" );
        browseButton.setMnemonic( 'B' );
        browseButton.addActionListener(new ActionListener()
        {
                public void actionPerformed( ActionEvent e )
                {
                    browsePressed();
                }
        });
        JComponent wirePane = new JPanel(new BorderLayout());
        wirePane.add( towedBody2_, BorderLayout.NORTH );
        wirePane.add( new JScrollPane( towedBody2_.getDisplay() ), BorderLayout.CENTER );
        wirePane.setBorder( new TitledBorder( "Wire out & Towed body depth" ));
        
        JComponent heightPane = new JPanel(new BorderLayout());
        heightPane.add( towedBody_, BorderLayout.NORTH );
        heightPane.add( new JScrollPane( towedBody_.getDisplay() ), BorderLayout.CENTER );
        heightPane.setBorder( new TitledBorder( "Height above seafloor" ));

        JComponent evPane = new JPanel(new BorderLayout());
        evPane.add( echoview_, BorderLayout.NORTH );
        evPane.add( new JScrollPane( echoview_.getDisplay() ), BorderLayout.CENTER );
        evPane.setBorder( new TitledBorder( "EchoView depth of AOS .csv file" ));

        JComponent ev2Pane = new JPanel(new BorderLayout());
        ev2Pane.add( echoview2_, BorderLayout.NORTH );
        ev2Pane.add( new JScrollPane( echoview2_.getDisplay() ), BorderLayout.CENTER );
        ev2Pane.setBorder( new TitledBorder( "EchoView depth below AOS .csv file" ));

        JComponent towedPane = new JPanel( new GridLayout( 0, 1 ) );
        towedPane.add( wirePane );
        towedPane.add( heightPane );

        JComponent echoviewPane = new JPanel( new GridLayout( 0, 1 ) );
        echoviewPane.add( evPane );
        echoviewPane.add( ev2Pane );

        // calculate reads this button's foreground as the raster colour, so the colour chosen here
        // reaches the next calculated image.
        colourButton_ = initColourButton();
        colourButton_.setForeground(colour_);
        colourButton_.setMinimumSize( new Dimension( 0, 0 ) );
        final JButton addButton = new JButton( "Add fix");
        addButton.setToolTipText( "Manually add a beacon location" );
        addButton.addActionListener(new ActionListener()
        {
                public void actionPerformed( ActionEvent ae )
                {
                    // Only arms placement; the fix is created by mouseReleased on the plot.
                    adding_ = true;
                }
        });
        addButton.setMinimumSize( new Dimension( 0, 0 ) );

        final JButton centerButton = new JButton( centerAction_ );
        centerButton.setToolTipText( "Center display on ship" );
        centerButton.setMinimumSize( new Dimension( 0, 0 ) );

        JComponent displayPane = new Box(BoxLayout.X_AXIS);
        displayPane.add(display_);
        displayPane.add(displayRange_);
        displayPane.add(Box.createGlue());
        
        JComponent browsePane = new Box(BoxLayout.X_AXIS);
        browsePane.add(Box.createGlue());
        browsePane.add(browseButton);

        JComponent filePane = new Box(BoxLayout.Y_AXIS);

        filePane.add(fileName_);
        filePane.add(browsePane);
        filePane.setBorder( new TitledBorder( "Bathymetry Grid" ) );
        JComponent settingPane = new JPanel();
        settingPane.setLayout(new BoxLayout(settingPane, BoxLayout.Y_AXIS));
        settingPane.add(displayPane);
        settingPane.add(filePane);
        settingPane.add(posPane);
        settingPane.add(dpthPane);
        settingPane.add(headPane);
        
        JComponent cPane = new JPanel( new FlowLayout() );
        cPane.add( centerButton );
        lables.add( new JLabel("Colour"));
        fields.add( colourButton_ );
        lables.add( cPane );
        fields.add( addButton );
       
        // Build input tables
        JComponent dataPane = new Box(BoxLayout.X_AXIS);
        dataPane.add(datalables);
        dataPane.add(datafields);
        dataPane.setBorder(new TitledBorder("Incoming data"));

        JComponent fieldPane = new Box(BoxLayout.X_AXIS);
        fieldPane.add(lables);
        fieldPane.add(fields);
        fieldPane.setBorder(new TitledBorder("User parameters for filtered SonarDyne track"));
        fieldPane.add(Box.createGlue());

        settingPane.setMinimumSize( new Dimension( 0, 0 ) );
        dataPane.setMinimumSize( new Dimension( 0, 0 ) );
        fieldPane.setMinimumSize( new Dimension( 0, 0 ) );

        // Dividers start at each top pane's preferred height so the settings and incoming data are
        // fully shown.
        JSplitPane dataSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, dataPane, fieldPane);
        dataSplit.setDividerLocation( dataPane.getPreferredSize().height );
        
        JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, settingPane, dataSplit);
        pane.setDividerLocation( settingPane.getPreferredSize().height );

        JComponent rawPane = new Box( BoxLayout.Y_AXIS );
        rawPane.setBorder( new TitledBorder( "Incoming raw data" ) );

        JComponent comp = gps_.getLogControl();
        comp.setBorder( new TitledBorder( "GPS" ) );
        rawPane.add( comp );

        comp = sonardyne_.getLogControl();
        comp.setBorder( new TitledBorder( "SonarDyne" ) );
        rawPane.add( comp );


        comp = towedBody2_.getLogControl();
        comp.setBorder( new TitledBorder( "Wire out & towed body depth" ) );
        rawPane.add( comp );

        comp = towedBody_.getLogControl();
        comp.setBorder( new TitledBorder( "Height above seafloor" ) );
        rawPane.add( comp );

        comp = echoview_.getLogControl();
        comp.setBorder( new TitledBorder( "EchoView depth of platform .csv file" ) );
        rawPane.add( comp );

        comp = echoview2_.getLogControl();
        comp.setBorder( new TitledBorder( "EchoView depth below platform .csv file" ) );
        rawPane.add( comp );

        TrackLayerLoader track;
        JComponent trackPanel = new Box( BoxLayout.Y_AXIS );
        JComponent trackPane = new Box( BoxLayout.Y_AXIS );
        trackPane.setBorder( new TitledBorder( "Tracks" ) );

        track = gps_.getTrack();
        comp = track.getLogControl();
        track.setBorder( new TitledBorder( "Ship's position from GPS" ) );
        comp.setBorder( new TitledBorder( "Ship's position from GPS" ) );
        trackPanel.add( track );
        trackPane.add( comp );

        track = sonardyne_.getShipTrack();
        comp = track.getLogControl();
        track.setBorder( new TitledBorder( "Ship's position via SonarDyne" ) );
        comp.setBorder( new TitledBorder( "Ship's position via SonarDyne" ) );
        trackPanel.add( track );
        trackPane.add( comp );

        track = sonardyne_.getBeaconTrack();
        comp = track.getLogControl();
        track.setBorder( new TitledBorder( "Beacon position from SonarDyne" ) );
        comp.setBorder( new TitledBorder( "Beacon position from SonarDyne" ) );
        trackPanel.add( track );
        trackPane.add( comp );

        track = track_;
        comp = track.getLogControl();
        track.setBorder( new TitledBorder( "Beacon position filtered by bathymetry" ) );
        comp.setBorder( new TitledBorder( "Beacon position filtered by bathymetry" ) );
        trackPanel.add( track );
        trackPane.add( comp );
        comp = gpsCsv_.getSmallControl();
        comp.setBorder( new TitledBorder( "Beacon position filtered in EchoView .gps.csv format"));
        trackPane.add(comp);
        track = midPoints_;
        comp = track.getLogControl();
        track.setBorder( new TitledBorder( "Midpoint of possible positions" ) );
        comp.setBorder( new TitledBorder( "Midpoint of possible positions" ) );
        trackPanel.add( track );
        trackPane.add( comp );

        track = layback_;
        comp = track.getLogControl();
        track.setBorder( new TitledBorder( "Maximum range behind vessel" ) );
        comp.setBorder( new TitledBorder( "Maximum range behind vessel" ) );
        trackPanel.add( track );
        trackPane.add( comp );

        JButton reset = new JButton( "Reset all tracks" );
        reset.setToolTipText( "Reset all tracks back to nothing (clears the display)" );
        reset.setMnemonic( 'R' );
        // Clears all six track displays after confirmation; histories, field values and the valid_
        // mask are left as they are.
        reset.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae )
        {
            if( JOptionPane.showConfirmDialog( WireLoader.this, "Confirm reset of all track lines" )
            != JOptionPane.OK_OPTION )
            {
                return;
            }
            gps_.getTrack().resetPressed( false );
            sonardyne_.getShipTrack().resetPressed( false );
            sonardyne_.getBeaconTrack().resetPressed( false );
            track_.resetPressed( false );
            midPoints_.resetPressed( false );
            layback_.resetPressed( false );
        } } );
        trackPanel.add( new CenteredBox(reset) );

        JButton next = new JButton( "New log files" );
        next.setToolTipText( "Start a new log file for all the above loggers (multiple Next)" );
        next.setMnemonic( 'N' );
        // Rolls every raw and track logger, and the CSV logger, to a new file at the same moment
        // so their files line up.
        next.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae )
        {
            gps_.nextLog();
            sonardyne_.nextLog();
            towedBody_.nextLog();
            towedBody2_.nextLog();
            echoview_.nextLog();
            echoview2_.nextLog();
            gps_.getTrack().nextLog();
            sonardyne_.getShipTrack().nextLog();
            sonardyne_.getBeaconTrack().nextLog();
            track_.nextLog();
            gpsCsv_.next();
            midPoints_.nextLog();
            layback_.nextLog();
        } } );
        JComponent logPane = new Box( BoxLayout.Y_AXIS );
        logPane.add( rawPane );
        logPane.add( Box.createVerticalStrut( 10 ) );
        logPane.add( trackPane );
        logPane.add( Box.createVerticalStrut( 10 ) );
        logPane.add( new CenteredBox( next ) );

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab( "Filter SD", pane );
        tabs.addTab( "GPS", gps_ );
        tabs.addTab( "Sonardyne", sonardyne_ );
        tabs.addTab( "Towed Info", towedPane );
        tabs.addTab( "EchoView", echoviewPane );
        tabs.addTab( "Tracks", new JScrollPane( trackPanel ) );
        tabs.addTab( "Log files", new JScrollPane( logPane ) );

        setLayout(new GridLayout(0, 1));
        add(tabs);
    }
    
   /**
    * Starting folder: the mountpoint property when the name is empty, the parent folder when it
    * names a file, or the name itself when it is a folder; cancelling changes nothing, approving
    * stores the file and loads it.
    */
   protected void browsePressed()
   {
       String dir = fileName_.getText();
       File old = new File( dir );
       if( "".equals(dir))
       {
           dir = System.getProperty( "mountpoint" );
       }
       else
       if( !old.isDirectory() )
       {
           dir = old.getParent();
       }
       JFileChooser chooser = new JFileChooser(dir);
       if( old.isFile() )
       {
           chooser.setSelectedFile( old );
       }
       chooser.setDialogTitle( "Select bathymetry grid" );
       chooser.addChoosableFileFilter( new FileFilter() {
       
           public String getDescription() { return "GMT grid *.grd"; }

           // Folders must pass the filter so the user can move through them; everything else must
           // end in .grd, in any letter case.
           public boolean accept( File f )
           {
               if( f.isDirectory() || f.getName().toLowerCase().endsWith(".grd") )
               {
                   return true;
               }
               return false;
           }
       });
       chooser.setApproveButtonText("Load");
       chooser.setApproveButtonToolTipText("Load bathymetry data from this file.");

       int returnVal = chooser.showOpenDialog( this );
       if( returnVal != JFileChooser.APPROVE_OPTION )
       {
           return;
       }
       file_ = chooser.getSelectedFile();
       fileName_.setText( file_.getPath() );
       load( getUserSelection() );
   }

   /** set field and its spinner unless manually overridden
    *
    * @param field which field to set
    * @param val numeric value to set it to
    * @return true if the field changed and needs a recalculation of gridding
    */
   protected boolean setField(final int field, final double val)
   {
       if (manual_[field])
       {
           return false;
       }
       // NaN means no reading, so the old value stays; parsers and initialise rely on this to pass
       // missing values straight in.
       if (Double.isNaN(val))
       {
           return false;
       }
       if( field_[field] == val)
       {
           return false;
       }
       field_[field] = val;
       SwingUtilities.invokeLater(new Runnable()
       {
           public void run()
           {
               spinner_[field].setValue(new Double(val));
           }
       });
       return CALC[field];
   }
   
   /** set a depth or wire field, keeping wire out consistent with the wire:depth ratio
    *
    * @param field which field to set
    * @param val numeric value to set it to
    * @return true if the field changed and needs a recalculation of gridding
    */
   protected boolean setDepth(final int field, final double val)
   {
       if( field == useDepth_ )
       {
           final double minWire = field_[field] * field_[WIRE_DEPTH  ];
           if( field_[WIRE] < minWire || !minWire_.isSelected())
           {
               setField( WIRE, minWire );
           }
       }
       // A measured wire below depth times ratio is discarded: with depth 500 and ratio 2, a
       // reading of 900 returns false and WIRE keeps its value. With Minimum cleared every
       // measured wire is discarded.
       if( field == WIRE )
       {
           final double minWire = field_[useDepth_] * field_[WIRE_DEPTH];
           if( val < minWire || !minWire_.isSelected())
           {
               return false;
           }
       }
       return setField( field, val );
   }

    /**
     * Takes a ship fix, optionally replaces its heading with a bearing smoothed over the last
     * SMOOTH fixes, and stores position, heading, speed and the bathymetry under the ship.
     */
    protected void gps(final Object o)
    {
        if( o instanceof TrackPoint )
        {
            final TrackPoint data = (TrackPoint) o;        // GPS position
            final int smooth;
            boolean recalc = false;
            final double lat = data.getLatitude();
            final double lon = data.getLongitude();
            double head = data.getHeading();
            final double sog = data.getSOG();
            
            gpsTime_.setValue(data.getTime());
            smooth = (int)field_[SMOOTH];
            if(smooth > 0)
            {
                if( positions_ != null )
                {
                    TrackPoint[] positions = positions_;
                    int len = positions.length;
                    // Growing the window: an unwrapped ring is copied as is; a wrapped ring is
                    // copied whole to the end of the larger array and its newest part again to the
                    // front, and posStart_ shifts so the older run stays contiguous up to the end.
                    if(len < smooth)
                    {
                        positions = new TrackPoint[smooth];
                        if( posStart_ <= posEnd_)
                        {
                            System.arraycopy( positions_, 0, positions, 0, len);
                        }
                        else                        // Wrapped, stretch smoothing buffer
                        {
                            System.arraycopy( positions_, 0, positions, smooth - len, len);
                            System.arraycopy( positions_, 0, positions, 0, posEnd_+1);
                            posStart_ += smooth - len;
                        }
                        positions_ = positions;
                        len = smooth;
                    }
                    // size is the number of stored fixes minus one; once the window is full,
                    // posStart_ moves so that after posEnd_ advances exactly smooth fixes remain.
                    // Example smooth 5, slots 0 to 4 full: posStart_ becomes 1, the new fix goes
                    // in slot 0.
                    int size = (len + posEnd_ - posStart_) % len;
                    if( size >= smooth - 1 )
                    {
                        posStart_ = (len + posEnd_ - smooth + 2) % len;
                    }
                    posEnd_ = (posEnd_ + 1) % len;
                    positions[posEnd_] = data;
                    final int posStart = posStart_;
                    final int posEnd = posEnd_;
                    TrackPoint start = positions[posStart];
                    TrackPoint end = positions[posEnd];
                    // samples is the number of fixes averaged at each end: the fix count divided
                    // by the number of 10-second intervals when there are more than ten, else by
                    // 10. Example: 300 fixes one second apart give 29 intervals and averages of 10
                    // fixes at each end.
                    final long period = end.getTime().getTime() - start.getTime().getTime();
                    final int intervals = (int) (period / 10000);
                    final int posno = (posEnd + len - posStart) % len;
                    final int samples = intervals > 10 ? posno / intervals : posno / 10;
                    double x0, x1, y0, y1; x0 = start.x; x1 = end.x; y0 = start.y; y1 = end.y;
                    for(int i = 1; i < samples; i++)
                    {
                        start = positions[(posStart + i) % len];
                        end = positions[(posEnd + len - i) % len];
                        x0 += start.x; x1 += end.x; y0 += start.y; y1 += end.y;
                    }
                    start = new TrackPoint(x0 / samples, y0 / samples, null);
                    end = new TrackPoint(x1 / samples, y1 / samples, null);
                    // The heading is the bearing from the average of the oldest fixes to the
                    // average of the newest, which removes the jitter of single GPS fixes.
                    head = Coordinate.bearing(start, end);
                }
                else
                {
                    // The first fix after smoothing is enabled only seeds the buffer; its own
                    // reported heading is used this time.
                    positions_ = new TrackPoint[smooth];
                    positions_[0] = data;
                    posStart_ = 0; posEnd_ = 0;
                }
            }
            else positions_ = null;     //Clear
            // The three setField results are OR-ed so one fix that moves latitude, longitude and
            // heading causes a single recalculation, requested after the lock is released.
            synchronized (field_)               // Do once on lock
            {
                final double bath = getBathy( lon, lat );
                setField( SHIP_BATHY, bath );
                recalc = setField(LATITUDE, lat);
                recalc |= setField(LONGITUDE, lon);
                recalc |= setField( HEADING, head );
            }
            // Speed has CALC false, so its result is ignored.
            setField(SPEED, sog);
            if (recalc) { recalc(); }       // recalc once outside lock
        }
    }
    
    /**
     * Takes either a decoded beacon fix, which updates the beacon-derived fields, or a beacon
     * position, which is kept only if it lies on a non-zero valid_ cell and passes the speed test;
     * an object of both types is handled by both blocks.
     */
    protected void fix(final Object o)
    {
        double depth, bath;
        if (o instanceof SonarDyneFix)
        {
            final SonarDyneFix tp = (SonarDyneFix) o;        // SonarDyne beacon fix
            depth = tp.depth;
            bath = getBathy(tp.x, tp.y);       // Calculate bathymetry at beacon fix
            synchronized (field_)               // Do once on lock
            {
                // The history slot and index are advanced under the same lock the ScaledDisplay
                // readings race against, so each depth stays paired with its bathymetry.
                sddepthHistory_[sdhistorian_] = depth;
                sdbottomHistory_[sdhistorian_] = bath;
                sdhistorian_ = (sdhistorian_ + 1) % sddepthHistory_.length;
                setField(EST_ALTITUDE, bath - depth);
                setField(BATHY, bath);
                setField(SD_LON, tp.x);
                setField(SD_LAT, tp.y);
                // Range and bearing are truncated to whole units before storing.
                setField(SD_RANGE, (int)tp.getRange());
                setField(BEARING, (int)tp.getBearing());    //Rel to north
                // Converts the beacon's starboard (rawX) and forward (rawY) offsets to degrees
                // from astern: rawX 0, rawY -100 gives 90 - 90 = 0 (astern); rawX 100, rawY 0
                // gives 90 - 0 = 90 (starboard).
                setField(REL_BEARING, 90 - (int) (Math.atan2(-tp.rawY, tp.rawX) * 180.0 / Math.PI));  //Stbd of ship
                setField(ACROSSTRACK, tp.rawX);
                setField(ALONGTRACK, -tp.rawY);
                // The sonar depth always feeds the wire rule via setDepth, but a recalculation is
                // requested only when it is the selected depth source.
                if (setDepth(SONAR_DEPTH, depth) && useDepth_ == SONAR_DEPTH) { recalc(); }
            }
        }
        if (o instanceof LatLong)
        {
            final LatLong ll = (LatLong) o;        // SonarDyne Beacon position
            // Converts the position to a column from vWest_ and a row down from vNorth_ in the
            // last mask; until calculate has stored a mask vWidth_ is 0, so every position is
            // dropped.
            synchronized (validMonitor_)
            {
                final int x = (int) ((ll.getLongitude() - vWest_) / xcell_);
                if (x < 0 || x >= vWidth_)
                {
                    return;
                }
                final int y = (int) ((vNorth_ - ll.getLatitude()) / ycell_);
                if (y < 0 || y >= valid_.length / vWidth_)
                {
                    return;
                }
                // A 0 cell (IMPOSSIBLE) rejects the position; POSSIBLE and OUT_OF_GRID cells both
                // let it through.
                if (valid_[y * vWidth_ + x] == 0)
                {
                    return;
                }
            }
            if( ll instanceof TrackPoint )
            {
                if( lastFix_ != null )
                {
                    // Converts MAX_SPEED from knots by 1852/3600 before comparing with the speed
                    // between fixes. Example: 10 gives about 5.14. Zero disables the check.
                    double maxspeed = field_[MAX_SPEED] * 1852 / 3600;
                    if( 0.0 < maxspeed && maxspeed < lastFix_.speedFrom((TrackPoint)ll) )
                    {
                        return;
                    }
                }
                // lastFix_ only advances past the speed test, so a rejected outlier never becomes
                // the reference for the next fix.
                lastFix_ = (TrackPoint) ll;
                final String nmea = ((TrackPoint) ll).getNMEAString();
                if( nmea != null )
                {
                    // For GGA sentences field 9 is the altitude, negated here to give the beacon
                    // depth; it then updates the same fields as a decoded fix except range and
                    // bearing.
                    if( nmea.startsWith("$GPGGA") )
                    {
                        final String[] field = nmea.split(",");
                        if( field.length > 10 )
                        {
                            depth = - Double.parseDouble(field[9]);
                            bath = getBathy(ll.x, ll.y);       // Calculate bathymetry at beacon fix
                            synchronized (field_)               // Do once on lock
                            {
                                sddepthHistory_[sdhistorian_] = depth;
                                sdbottomHistory_[sdhistorian_] = bath;
                                sdhistorian_ = (sdhistorian_ + 1) % sddepthHistory_.length;
                                setField(EST_ALTITUDE, bath - depth);
                                setField(BATHY, bath);
                                setField(SD_LON, ll.x);
                                setField(SD_LAT, ll.y);
                                if (setDepth(SONAR_DEPTH, depth) && useDepth_ == SONAR_DEPTH) { recalc(); }
                            }
                        }
                    }
                }
            }
            // Accepted positions go to the filtered track (and so to the CSV log) and to this
            // loader's own data listeners.
            track_.addPoint( ll );
            fireData(ll);
        }
    }
    
    /**
     * Parse a line from the towed body streams (NMEA like sentences, wire and depth entries, ctd depth matrix files).
     */
    protected void tow(final Object o)
    {
        double depth, wire, altitude;
        if (o == null)
        {
            return;
        }
        String line = o.toString();
        // Removing the five-character prefix leaves the line starting with "$" so it is parsed
        // like a bare sentence.
        if (line.startsWith("NME0,$"))       // Strip prefix on raw data
        {
            line = line.substring(5);
        }
        String[] field = line.split(",");
        try
        {
            if( '$' == line.charAt(0) && field.length > 1 )  // NMEA like prefixes
            {
                // Any six-character tag ending in DPT carries the altitude in field 1; total depth
                // is that altitude plus the stored towed-body depth.
                if( field[0].length() == 6 && field[0].toUpperCase().endsWith("DPT"))
                {
                    depth = Double.parseDouble(field[1].trim());              //Only altitude field
                    synchronized (field_)
                    {
                        setField(TOTAL_DEPTH, depth + field_[DEPTH]);
                        setField(ALTITUDE, depth);
                    }
                }
                // Depth sentences push depth and depth plus stored altitude into the history ring,
                // then update total depth, the depth and wire rule, and the layback track.
                if ("$PATBD".equalsIgnoreCase(field[0]))
                {
                    depth = Double.parseDouble(field[1].trim());
                    synchronized (field_)
                    {
                        depthHistory_[historian_] = depth;
                        bottomHistory_[historian_] = depth + field_[ALTITUDE];
                        historian_ = (historian_ + 1) % depthHistory_.length;
                        setField(TOTAL_DEPTH, depth + field_[ALTITUDE]);
                        if (setDepth(DEPTH, depth) && useDepth_ == DEPTH) { recalc(); }
                        layback();
                    }
                }
                // Same handling as the previous sentence, but the depth is in field 2.
                if ("$XYYDR".equalsIgnoreCase(field[0]) && field.length > 2)
                {
                    depth = Double.parseDouble(field[2].trim());
                    synchronized (field_)
                    {
                        depthHistory_[historian_] = depth;
                        bottomHistory_[historian_] = depth + field_[ALTITUDE];
                        historian_ = (historian_ + 1) % depthHistory_.length;
                        setField(TOTAL_DEPTH, depth + field_[ALTITUDE]);
                        if (setDepth(DEPTH, depth) && useDepth_ == DEPTH) { recalc(); }
                        layback();
                    }
                }
                // Wire readings go through setDepth, so a value below depth times ratio is dropped
                // there.
                if ("$PAWIR".equalsIgnoreCase(field[0]))
                {
                    wire = Double.parseDouble(field[1].trim());
                    synchronized (field_)
                    {
                        if (setDepth(WIRE, wire)) { recalc(); }
                    }
                }
                if ("$PIFM".equalsIgnoreCase(field[0]) && field.length > 13)
                {
                    wire = Double.parseDouble(field[13].trim());
                    synchronized (field_)
                    {
                        if (setDepth(WIRE, wire)) { recalc(); }
                    }
                }
            }
            else                   //Unprefixed entries
            {
                // A 13-field line carries wire in column 12 and pressure in column 2; the single |
                // makes both setDepth calls run even when the first returns true.
                if(field.length == 13)                      // Wire and pressure comma separated entry
                {
                    wire = Double.parseDouble(field[12]);
                    depth = Double.parseDouble(field[2]) * PRESSURE_TO_DEPTH;
                    // Both the wire and the depth in this line are applied, because | evaluates
                    // both conditions.
                    if( setDepth( WIRE, wire ) | (setDepth( DEPTH, depth ) && useDepth_ == DEPTH)
                    ) { recalc(); }
                    layback();
                }
                else
                if( ( ':' == line.charAt(2) || '-' == line.charAt(4) ) && field.length > 23)    // ctd depth matrix file
                {
                    depth = Double.parseDouble(field[1]) * PRESSURE_TO_DEPTH;
                    // An empty altitude column becomes NaN, which setField ignores, so the
                    // previous altitude stays.
                    altitude = "".equals( field[19] ) ? Double.NaN : Double.parseDouble( field[19] );
                    wire = Double.parseDouble(field[20]);
                    String ctdDepth = field[23].trim();
                    if( ctdDepth.startsWith("+") )
                    {
                        ctdDepth = ctdDepth.substring(1);
                    }
                    // A non-empty column 23 (with any leading '+' removed) takes precedence over
                    // column 1 as the pressure source.
                    if( ! "".equals( ctdDepth ) )
                    {
                        depth = Double.parseDouble( ctdDepth ) * PRESSURE_TO_DEPTH;
                    }
                    setDepth( DEPTH, depth );
                    setField(ALTITUDE, altitude );
                    // Without altitude, total depth falls back to the depth alone.
                    setField(TOTAL_DEPTH, Double.isNaN(altitude)? depth : depth + altitude );
                    setDepth( WIRE, wire);
                    
                    final double lat = Double.parseDouble(field[12]);
                    final double lon = Double.parseDouble(field[13]);
                    final double heading = Double.parseDouble(field[17]);
                    // Set Date to GPS entry date with UTC time of the record
                    final Date gpsTime = (Date) gpsTime_.getValue();
                    Date time = null;
                    try
                    {
                        if (timeFormat_ == null)
                        {
                            timeFormat_ = new SimpleDateFormat("HH:mm:ss.SSS");
                            timeFormat_.setTimeZone( new SimpleTimeZone(0, "GMT"));
                        }
                        // A "0" is appended before parsing with three fraction digits, so for
                        // instance ".78" is read as 780 ms; a parse failure leaves time null.
                        time = timeFormat_.parse(field[11]+"0");

                        long date = gpsTime.getTime();
                        final long gtime = date % MILLIS_PER_DAY;     // Time of day from GPS
                        final long ttime = time.getTime() % MILLIS_PER_DAY;     // Time of day of the record
                        date += ttime - gtime;
                        if(gtime - ttime > MILLIS_PER_DAY/2)
                        {
                            date += MILLIS_PER_DAY;
                        }
                        time = new Date(date);
                    }
                    catch (ParseException e) { }
                    
                    // The line's own position is added to the GPS track and passed through gps(),
                    // so ctd lines drive the ship position like a GPS fix.
                    TrackPoint tp = new TrackPoint( new LatLong( lon, lat ), time, heading );
                    gps_.getTrack().addPoint( tp, heading );
                    gps( tp );
                    recalc();
                    layback();
                    // Columns 26 and 27 flag a beacon block; the first flagged one is the base,
                    // with forward offsets at +6 and +7, bearing at +11, easting and northing at
                    // +13 and +14, and depth at +15.
                    if(field.length > 41
                        && ("1".equals(field[26]) || "1".equals(field[27]) ) )
                    {
                        final int sd = "1".equals(field[26]) ? 26 : 27;
                        final double easting = Double.parseDouble(field[sd+13]);
                        final double northing = Double.parseDouble(field[sd+14]);

                        final double sdDepth = Double.parseDouble(field[sd+15]);
                        final double bearing = Double.parseDouble(field[sd+11]); // absolute from North 0
                        final double rawX = Double.parseDouble(field[sd+6]);      // stbd of beacon
                        final double rawY = Double.parseDouble(field[sd+7]);      // fwd of beacon

                        final LatLong ll = new LatLong(lon, lat);
                        // Zone from longitude: 147 gives 147/6 + 31 = 55.5, truncated to 55; the
                        // south flag is set for negative latitude.
                        if (utm_ == null)
                        {
                            utm_ = new UTM((int) (lon / 6.0 + 31.0), lat < 0.0);
                            utm_.setEllipsoid(new Ellipsoid());
                        }
                        GeoPoint pos = new GeoPoint();
                        utm_.forward(ll, pos);          // gps postion
                        // The beacon's easting and northing offsets are added to the ship's
                        // projected position and projected back into ll, which is reused as the
                        // output.
                        GeoPoint up = new GeoPoint( pos.x + easting, pos.y + northing );
                        utm_.inverse( up, ll );         // new position
                        setField(SHIP_BEARING, bearing);
                        // The built fix is logged in the beacon track and then handled by fix()
                        // exactly like a fix decoded from the beacon stream.
                        final SonarDyneFix sd2 = new SonarDyneFix( ll, null );
                        sd2.easting = easting;
                        sd2.northing = northing;
                        sd2.depth = sdDepth;
                        sd2.rawX = rawX;
                        sd2.rawY = rawY;
                        sonardyne_.getBeaconTrack().addPoint(sd2);
                        fix( sd2 );
                    }
                }
            }
        }
        catch( NumberFormatException nfe )
        {
            nfe.printStackTrace();
        }
    }
    
    /**
     * Handle a line of an Echoview export: header lines map columns to fields, data lines set those fields.
     */
    protected void ev(final int channel, final Object o)
    {
        String line;

        if (o == null)
        {
            return;
        }
        boolean hasDepth = false;
        line = o.toString(); double val;
        final String[] fields = line.split( "," );

        // Header lines begin with a letter; data lines begin with a digit of their date.
        if( line.charAt(0) >= 'A')             // Header starter
        {
            // Growing evindex_ copies the existing channel maps; new slots stay null until that
            // channel's header arrives.
            synchronized( this )                        // Lock everything because expansion of evindex_ array needs it
            {
                if( evindex_.length <= channel )
                {
                    final int[][] index = new int[channel + 1][];
                    System.arraycopy( evindex_, 0, index, 0, evindex_.length );
                    evindex_ = index;
                }
            }
            
            // When the first header column ends in "_time" it is left out of the map, so column i
            // of a data line is matched to header column i + 1.
            final int offset = fields[0].endsWith("_time") ? 1 : 0;
            evindex_[channel] = new int[fields.length - offset];
            for( int i = 0; i < evindex_[channel].length; i++ )
            {
                evindex_[channel][i] = -1;
                // ECHOVIEW rows are indexed by field, so the matched position j is the field index
                // itself; for channel 1, "Depth" maps to ALTITUDE and "Longitude"/"Latitude" to
                // SD_LON/SD_LAT.
                for( int j=0; j<ECHOVIEW[channel].length; j++ )
                {
                    if( fields[i+offset].trim().equals( ECHOVIEW[channel][j] ) )
                    {
                        evindex_[channel][i] = j;
                    }
                }
            }
            return;
        }
        // Data before any header, or with a column count different from the map, is logged and
        // dropped.
        if( evindex_.length <= channel || evindex_[channel]==null || evindex_[channel].length != fields.length)
        {
            log_.log( Level.WARNING, "Header mismatch for echoview file:\n"+line);
            return;
        }
        for( int i = 0; i < fields.length; i++ )
        {
            // Fields whose text starts with "-9" are skipped, as are unparsable ones, leaving
            // those fields unchanged.
            if( evindex_[channel][i] >= 0 && ! fields[i].startsWith("-9") )
            {
                try
                {
                    val = Double.parseDouble(fields[i].trim());
                    // setDepth is used for every mapped field: it applies the wire rule to depth
                    // and wire columns and acts as setField for the rest.
                    setDepth( evindex_[channel][i], val );
                    if( evindex_[channel][i] == ALTITUDE )
                    {
                        hasDepth = true;
                    }
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
        setField(TOTAL_DEPTH, field_[DEPTH] + field_[ALTITUDE] );
        Date time = new Date();
        try
        {
            // The timestamp is parsed from the start of the line; on failure the receipt time is
            // used and the line is logged.
            SimpleDateFormat echo = new SimpleDateFormat( "yyyy-MM-dd, HH:mm:ss, SSS" );
            time = echo.parse( line );
        }
        catch( Exception e )
        {
            log_.log( Level.WARNING, line, e );
        }
        // Channel 0 supplies the ship: its position fields form a fix passed to gps() and added to
        // the GPS track with the stored heading.
        if( channel == 0 )
        {
            final TrackPoint point = new TrackPoint(field_[LONGITUDE], field_[LATITUDE], time );
            gps( point );
            gps_.getTrack().addPoint( point, field_[HEADING] );
            layback();
            return;
        }
        // For channel 1, a gap of more than 300000 ms since the last line with altitude, or a step
        // back of more than 5 s, resets the wire:depth ratio to 2.
        if( hasDepth )
        {
            final long timeout = time.getTime() - lastBelow_;
            if( timeout > 300000 || timeout < -5000 )
            {
                setField( WIRE_DEPTH, 2.0 );
            }
            lastBelow_ = time.getTime();
            final TrackPoint point = new TrackPoint(field_[SD_LON], field_[SD_LAT], time );
            sonardyne_.getShipTrack().addPoint( point, field_[HEADING] );
        }
    }
    /**
     * Adds a layback point on the line from the ship towards the previous layback point, no
     * further than RANGE from the ship, and starts over at the ship when the last point is more
     * than five minutes old or more than five seconds ahead.
     */
    protected void layback()
    {
        final double lat, lon;
        double distance, ratio, lb_lat, lb_lon, lastLat, lastLon;
        final Date gpsTime = gpsTime_.getDate();
        lon = field_[LONGITUDE]; lat = field_[LATITUDE];
        double ranged = field_[RANGE];
        final TrackPoint ll = new TrackPoint(lon, lat, gpsTime);
        
        final long deltaTime;
        deltaTime =  lastLayback_ == null ? 0 : (gpsTime.getTime() - lastLayback_.getTime().getTime());
        if (lastLayback_ != null
                &&
                deltaTime <= MILLIS_PER_DAY/288     //5 minutes
                && deltaTime >= - 5000
            )
        {
            lastLon = lastLayback_.getLongitude(); lastLat = lastLayback_.getLatitude();
            final double current = field_[CURRENT_SPEED];  //Current in m/s
            // The previous point first drifts with the current: 0.5 m/s for 60 s toward 90 degrees
            // moves it 30 m east.
            final double drift = deltaTime < 0 ? 0 : deltaTime / 1000.0;
            if( current > 0 )
            {
                final double dir = field_[CURRENT_DIR];
                lastLon += current * drift * Coordinate.m2deglongitude( lat ) * Math.sin( D2R * dir );
                lastLat += current * drift * Coordinate.m2deglatitude( lat ) * Math.cos( D2R * dir );
            }
            distance = Coordinate.distance(lon, lat, lastLon, lastLat);
            ratio = ranged / distance;
            // The inverted test also catches NaN: a zero distance gives 0/0 or infinity, and
            // either case sets the ratio to 1, keeping the previous point.
            if (!(ratio <= 1))
            {
                ratio = 1;
            }
            final double max_speed = field_[MAX_SPEED];
            // Limits the step to MAX_SPEED times the elapsed seconds: 2 for 10 s allows 20 m, so
            // with a distance of 1500 m and range 1000 m the ratio rises from 0.667 to 1 - 20/1500
            // = 0.987.
            if( max_speed > 0 )
            {
                final double maxMove = max_speed * 1 * drift;       //meters
                final double minRatio = 1 - maxMove / distance;
                if( ratio < minRatio )
                {
                    ratio = minRatio;
                }
            }
            lb_lat = lat + ratio * (lastLat - lat);
            lb_lon = lon + ratio * (lastLon - lon);
            final TrackPoint lb = new TrackPoint( lb_lon, lb_lat, gpsTime );
            layback_.addPoint( lb );
            lastLayback_ = lb;
        }
        else
        {
            lastLayback_ = ll;
        }
    }

    /**
     * Converts a projected point back to latitude and longitude and grows the extent to include
     * it; an extent with x and y both 0 is treated as empty and set to the single point.
     */
    protected void extend(GeoExtent extent, UTM utm, double easting, double northing)
    {
        final GeoPoint en = new GeoPoint(easting, northing);
        final LatLong ll = new LatLong();
        utm.inverse(en, ll);
        if (extent.x == 0 && extent.y == 0)
        {
            extent.setExtent(ll, ll);
            return;
        }
        extent.add(ll);
    }
    
    /**
     * Inform calculating thread we need to make new calculation
     */
    protected void recalc()
    {
        // Requests are coalesced: while one is pending further calls do nothing, and the interrupt
        // cuts the worker's 300 ms sleep short.
        if( needsCalc_ )
        {
            return;
        }
        needsCalc_ = true;
        calcThread_.interrupt();
    }
    
    /**
     * Thread which sleeps then calculates possible positions when within 300 milliseconds of requesting.
     */
    protected void  calculating()
    {
        // A RuntimeException from calculate is shown in a dialog on the Swing thread and the loop
        // keeps running; between passes the thread sleeps up to 300 ms.
        while (true)
        {
            if (needsCalc_)
            {
                try
                {
                    calculate();
                }
                catch (RuntimeException re)
                {
                    final String message = re.toString();
                    re.printStackTrace();
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            JOptionPane.showMessageDialog(WireLoader.this, message, "Calculate error",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    });
                }
            }
            try
            {
                Thread.sleep( 300 );
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    
    /**
     * Main calculation which finds possible locations within observational constraints.
     */
    synchronized protected void calculate()
    {
        // The method is synchronized, so a second pass waits; if the first already took the
        // pending request this returns at once.
        if( ! needsCalc_ )
        {
            return;
        }
        // ALPHA from 0 to 1 becomes a byte: 0.5 gives 127; values above 0.5 wrap negative but are
        // read as unsigned by the colour model.
        byte alpha = (byte) (field_[ALPHA] * 255);
        final double lat, lon, wire, depth, altitude, tol, winch;
        double heading, pSector, sSector,  minrange, maxrange, range;
        double offset, wireDepth, adjust;
        
        synchronized (field_)
        {
            // All inputs are copied under the field_ lock, and needsCalc_ is cleared there, so a
            // change arriving during the scan triggers another pass.
            colour_ = colourButton_.getForeground();
            lat = field_[LATITUDE];
            lon = field_[LONGITUDE];
            wire = field_[WIRE];
            depth = field_[useDepth_];
            altitude = field_[ALTITUDE];
            tol = field_[TOLERANCE];
            winch = field_[WINCH];
            // Converts a compass heading to a maths angle counterclockwise from east: heading 0
            // gives 90 degrees (pi/2), heading 90 gives 0.
            heading = ( 450 - field_[useHeading_] ) % 360 *  Math.PI / 180;
            pSector = field_[PORT_SECTOR] * Math.PI / 180;
            sSector = field_[STBD_SECTOR] * Math.PI / 180;
            minrange = field_[MINRANGE] / 100.0;
            maxrange = field_[MAXRANGE] / 100.0;
            range = field_[RANGE];
            offset = field_[BATH_OFFSET];
            wireDepth = field_[WIRE_DEPTH];
            adjust = field_[ADJUST_WD];
            alpha = (byte) (field_[ALPHA] * 255);
            needsCalc_ = false;
        }
        // Latitude and longitude both 0 means no position yet, so nothing is drawn.
        if (lat == 0 && lon == 0)
        {
            return;
        }
        final LatLong ship = new LatLong(lon, lat);
        // Horizontal range is the winch offset plus the horizontal leg of the wire: wire 1000,
        // depth 600 and winch 10 give 10 + 800 = 810 m.
        if (!manual_[RANGE])
        {
            range = winch + Math.sqrt( wire * wire  - depth * depth );
            setField(RANGE, range);
        }
        final double mnrange = minrange * range, mxrange = maxrange * range;
        // The range footprint is updated even when no grid is loaded.
        if (region_ != null)
        {
            rangeLayer_.setPointSets(new GeoPointSet[]
            { new GeoPointSet(ship) });
            rangeLayer_.setSymbols(new Symbol[]
            { new FootprintSymbol(region_, range) });
        }
        if (data_ == null)
        {
            return;
        }
        
        final UTM utm = new UTM((int) (lon / 6.0 + 31.0), lat < 0.0);
        utm.setEllipsoid(new Ellipsoid());
        final GeoPoint pos = new GeoPoint();
        utm.forward(ship, pos);
        
        final GeoExtent extent = new GeoExtent();
        // Points are placed at pos minus r times (cos a, sin a), so sector angles point astern;
        // the four corners of the annular sector are added first.
        final double mnsector = heading - pSector, mxsector = heading + sSector;
        extend(extent, utm, pos.x - mxrange * Math.cos(mnsector), pos.y - mxrange * Math.sin(mnsector));
        extend(extent, utm, pos.x - mxrange * Math.cos(mxsector), pos.y - mxrange * Math.sin(mxsector));
        extend(extent, utm, pos.x - mnrange * Math.cos(mnsector), pos.y - mnrange * Math.sin(mnsector));
        extend(extent, utm, pos.x - mnrange * Math.cos(mxsector), pos.y - mnrange * Math.sin(mxsector));
        // When the arc passes an axis its outermost point lies beyond the corners, so that point
        // is added: angle 0 or 2 pi gives the westmost, pi/2 the southmost, pi the eastmost and 3
        // pi/2 the northmost.
        if (mnsector < 0 || 2 * Math.PI < mxsector)
        {
            extend(extent, utm, pos.x - mxrange, pos.y);
        }
        if ((mnsector < Math.PI / 2 && Math.PI / 2 < mxsector) || (PIx2 + Math.PI / 2 < mxsector))
        {
            extend(extent, utm, pos.x, pos.y - mxrange);
        }
        if (mnsector < Math.PI && Math.PI < mxsector)
        {
            extend(extent, utm, pos.x + mxrange, pos.y);
        }
        if ((mnsector < Math.PI * 3 / 2 && Math.PI * 3 / 2 < mxsector) || (mnsector < -Math.PI / 2))
        {
            extend(extent, utm, pos.x, pos.y + mxrange);
        }
        // Window of grid cells covering the extent; east and north are one past the last cell, so
        // width and height include both edges.
        final int west = (int) ((extent.getMinX() - bounds_.getWest()) / xcell_);
        final int east = (int) ((extent.getMaxX() - bounds_.getWest()) / xcell_) + 1;
        final int south = (int) ((extent.getMinY() - bounds_.getSouth()) / ycell_);
        final int north = (int) ((extent.getMaxY() - bounds_.getSouth()) / ycell_) + 1;
        // Ship cell relative to the window; rows count downward from north, so shipy grows to the
        // south like the raster rows.
        final int shipx = (int) ((ship.getX() - bounds_.getWest()) / xcell_) - west;
        final int shipy = north - (int) ((ship.getY() - bounds_.getSouth()) / ycell_);
        final int width = east - west;
        final int height = north - south;
        
        // The image is tied to the world by a half-cell offset from the window's south-west
        // corner.
        final GeoExtent worldBounds = new GeoExtent(bounds_.getWest() + (west + 0.5) * xcell_, bounds_.getSouth() + (south + 0.5) * ycell_,
                width * xcell_, height * ycell_);
        final GeoExtent imageBounds = new GeoExtent(0.0, 0.0, width, height);
        final ScaleProjection proj = new ScaleProjection(worldBounds, imageBounds, true);
        
        // Depth window for grid values: altitude 50, depth 500, offset 0 and tolerance 5 give 545
        // to 555; grid values are compared with these numbers directly.
        final double mind = altitude + depth + offset - tol;
        final double maxd = altitude + depth + offset + tol;
        final double range2 = range * range;
        // Squared limits in square metres: range 1000 with 10% and 110% gives 100 m and 1100 m,
        // squared.
        final double minrange2 = range2 * minrange * minrange;
        final double maxrange2 = range2 * maxrange * maxrange;
        // Cell sizes in metres use 60 minutes per degree and 1852 m per minute: 0.001 degrees is
        // 111.12 m north-south, and at latitude 60 about 55.56 m east-west.
        double ycellm2 = ycell_ * 1852.0 * 60.0;
        ycellm2 *= ycellm2;
        double xcellm2 = xcell_ * 1852.0 * 60.0 * Math.cos(Math.PI * lat / 180.0);
        xcellm2 *= xcellm2;
        
        final int[] data = new int[width * height];
        // nth and sth carry the right-hand corner values of one cell over as the left-hand values
        // of the next; prev records the column they belong to.
        double nth = Double.NaN, sth = Double.NaN;
        double minDist2 = Double.NaN, maxDist2 = Double.NaN;    // NaN until first possible cell
        int sumLat = 0, sumLon = 0, count = 0;
        
        for (int i = 0; i < height; i++)
        {
            int prev = -1;
            for (int j = 0; j < width; j++)
            {
                final double distx = j - shipx;
                final double disty = i - shipy;
                final double dist2 = distx * distx * xcellm2 + disty * disty * ycellm2;
                if (dist2 < maxrange2 && dist2 > minrange2)
                {
                    // Angle of the cell from the ship relative to astern, wrapped to plus or minus
                    // pi: with heading north a cell due south gives 0 and a cell due east gives
                    // -pi/2, inside the starboard limit.
                    double angle = Math.atan2(distx, disty) + Math.PI / 2.0;
                    angle = heading - angle;
                    if (angle < -Math.PI)
                    {
                        angle += 2.0 * Math.PI;
                    }
                    if (angle > Math.PI)
                    {
                        angle -= 2.0 * Math.PI;
                    }
                    if (-sSector < angle && angle < pSector)
                    {
                        // A NaN in altitude, depth or offset makes the whole window NaN, so every
                        // in-sector cell is marked out of grid.
                        if (Double.isNaN(maxd))
                        {
                            data[i * width + j] = OUT_OF_GRID;
                        }
                        else
                        {
                            boolean d, u, n;
                            d = u = n = false;
                            // The cell's four corners are read: the row north - i and the row
                            // below it, at column j and j + 1.
                            if( prev != j )
                            {
                                nth = getBathy(west + j, north - i);
                                sth = getBathy(west + j, north - i - 1);
                            }
                            if (Double.isNaN(nth) || Double.isNaN(sth))
                            {
                                n = true;
                            }
                            if (nth < maxd || sth < maxd)
                            {
                                u = true;
                            }
                            if (nth > mind || sth > mind)
                            {
                                d = true;
                            }
                            nth = getBathy(west + j + 1, north - i);
                            sth = getBathy(west + j + 1, north - i - 1);
                            prev = j + 1;
                            if (nth < maxd || sth < maxd)
                            {
                                u = true;
                            }
                            if (nth > mind || sth > mind)
                            {
                                d = true;
                            }
                            // A cell is possible when some corner is shallower than maxd and some
                            // corner deeper than mind, so the window falls within the cell's depth
                            // span: corners 540, 548, 552 and 560 with 545 to 555 pass; corners
                            // all 600 do not.
                            if(d && u )
                            {
                                data[i * width + j] = POSSIBLE;
                                // Row and column sums give the midpoint; the inverted comparisons
                                // set the min and max distances on the first possible cell, when
                                // they are still NaN.
                                sumLat += i; sumLon += j; count++;
                                if( ! (minDist2 <= dist2) ) { minDist2 = dist2; }
                                if( ! (maxDist2 >= dist2) ) { maxDist2 = dist2; }
                            }
                            else if( n || Double.isNaN(nth) || Double.isNaN(sth))
                            {
                                data[i * width + j] = OUT_OF_GRID;
                            }
                        }
                    }
                    else
                    {
                        data[i * width + j] = IMPOSSIBLE;
                    }
                }
                else
                {
                    data[i * width + j] = IMPOSSIBLE;
                }
            }
        }
        
        // Colour map: impossible transparent, possible and out of grid in the layer colour
        final byte[][] colorVals = new byte[4][];
        // Three-entry colour map: index 0 (impossible) fully transparent, 1 (possible) in the
        // layer colour at ALPHA, 2 (out of grid) in the same colour at half that alpha, for
        // example 127 and 63.
        colorVals[0] = new byte[] {(byte) 0, (byte) colour_.getRed(), (byte) colour_.getRed()};
        colorVals[1] = new byte[] {(byte) 0, (byte) colour_.getGreen(), (byte) colour_.getGreen()};
        colorVals[2] = new byte[] {(byte) 0, (byte) colour_.getBlue(), (byte) colour_.getBlue()};
        colorVals[3] = new byte[] {(byte) 0, alpha, (byte) (alpha / 2)};
        if (count > 0)
        {
            // Midpoint from the mean row and column: a mean row of 10.5 in a window whose north
            // edge is row 400 gives south + 389.5 cells.
            final double midLat = bounds_.getSouth() + ycell_ * ( north - (double) sumLat / count);
            final double midLon = bounds_.getWest() + xcell_ * ( west + (double) sumLon / count );
            final Date gpsTime = (Date) gpsTime_.getValue();
            
            final LatLong midPoint = new TrackPoint( midLon, midLat, gpsTime);
            midPoints_.addPoint( midPoint );
            // Auto-adjust runs when ADJUST_WD is above 0 and the range falls outside the span of
            // possible distances or that span is under a quarter of the range; the ratio then
            // moves one step toward the midpoint, within 1.4 to 3.
            if( adjust > 0 )
            {
                final double midRange = Coordinate.distance( lon, lat, midLon, midLat );
                final double minRange = Math.sqrt( minDist2 ), maxRange = Math.sqrt( maxDist2 );
                if( range < minRange || range > maxRange || maxRange - minRange < range/4 )
                {
                    // Example: range 800 and a midpoint 850 m away exceed 808, so a ratio of 2.0
                    // rises by ADJUST_WD; setField leaves it alone when WIRE_DEPTH is overridden.
                    if( range * 1.01 < midRange && wireDepth < 3.0 )
                    {
                        setField( WIRE_DEPTH,  wireDepth+adjust );
                    }
                    else if( range * 0.99 > midRange && wireDepth > 1.4 )
                    {
                        setField( WIRE_DEPTH,  wireDepth-adjust );
                    }
                }
            }
        }
        
        // Two bits per pixel hold the three states; the int cell states are written straight in as
        // palette indices.
        final IndexColorModel icm = new IndexColorModel(2, 3, colorVals[0], colorVals[1], colorVals[2], colorVals[3]);
        final BufferedImage bImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, icm);
        final WritableRaster wr = bImage.getRaster();
        wr.setPixels(0, 0, width, height, data);
        
        try
        {
            // The old image is disposed only after image_ points at the new one, and the
            // RasterImage reads image_ each time it creates its image.
            final PlanarImage old = (PlanarImage) image_;       // Defer disposal till display has new
            image_ = new RenderedImageAdapter(bImage);
            if( old != null ) { old.dispose(); }
            final RasterImage ri = new RasterImage()
            { public PlanarImage createImage() { return (PlanarImage) WireLoader.this.image_; } };
            ri.getImage();
            ((RasterDataLayer) rasterLayer_).setImage(ri, proj);
            // Axis autoscaling is turned off once the raster is in place.
            region_.getXPlotAxis().setAutoScaling( false );
            region_.getYPlotAxis().setAutoScaling( false );
        }
        catch (PropertyVetoException e)
        {
        }
        catch (InterruptedException e)
        {
        }
        catch (NoClassDefFoundError e)
        {
        }
        // The mask and its origin are published together under validMonitor_, so fix() never pairs
        // a new mask with an old origin.
        synchronized( validMonitor_ )
        {
            valid_ = data;
            vWest_ = bounds_.getWest() + west * xcell_;
            vNorth_ = bounds_.getSouth() + north * ycell_;
            vWidth_ = width;
        }
    }
    
    /**
     * Get bathymetry at grid cell x, y directly from the grid data<ul>
     * <li>GMT4_0 rows are stored starting at the north
     * <li>GMT4_1 indexed by [y][x]</ul> */
    protected final double getUnbufferedBathy(final int x, final int y)
    {
        if( index_ == null )
        {
            return Double.NaN;
        }
        if( x<0 || x >= width_)
        {
            return Double.NaN;
        }
        if( y<0 || y >= height_)
        {
            return Double.NaN;
        }
        // GMT4_0 data is flat with rows stored from the north, so y counted from the south is
        // flipped: height 100, width 200, y 0, x 5 gives index 99 * 200 + 5 = 19805.
        if( fileFormat_ == GMT4_0 )
        {
            index_.set((height_ - 1 - y) * width_ + x);
        }
        else
        {
            index_.set(y, x);
        }
        
        final double retval = data_.getDouble(index_);
        if( retval == gridNaN_ )
        {
            return Double.NaN;
        }
        return retval;

    }
    protected Object bufMonitor_ = new Object();
    /**
     * The cache works in aligned blocks of 16 cells; MASK is -16, so y & MASK rounds down to a
     * block start: 37 & -16 = 32.
     */
    protected static final int BUFBITS = 4;
    protected static final int BUFSTEP = 1 << BUFBITS;
    protected static final int BUFMASK = BUFSTEP - 1;
    protected static final int MASK = - BUFSTEP;
    /**
     * Marks a cached slot not yet read; a cell whose real value equals it is reread on every
     * access.
     */
    protected static final float NOVALUE = 99999;

    /**
     * Cache rows indexed by y - yoffset_; each row has its own start column in xoffset_ and its
     * own length, and rows stay null until first used.
     */
    protected float[][] buffer_;
    protected int[] xoffset_;
    protected int yoffset_;
    
    /**
     * Get bathymetry at grid cell x, y, cached locally in blocks of BUFSTEP cells<ul>
     * <li>GMT4_0 rows are stored starting at the north
     * <li>GMT4_1 indexed by [y][x]</ul> */
    protected final double getBathy(final int x, final int y)
    {
        if( index_ == null )
        {
            return Double.NaN;
        }
        if( x < 0 || x >= width_ )
        {
            return Double.NaN;
        }
        if( y<0 || y >= height_ )
        {
            return Double.NaN;
        }
        if (buffer_ == null)
        {
            buffer_ = new float[BUFSTEP][];
            xoffset_ = new int[BUFSTEP];
            yoffset_ = y & MASK;
        }
        synchronized( bufMonitor_ )
        {
            // A row below the cache start prepends rows: yoffset_ 32 with 16 rows and y 20 gives a
            // new start of 16 and 32 rows, old rows moved to 16 to 31.
            if( y < yoffset_ )
            {
                final int newoffset = y & MASK;
                final int newlen = yoffset_ + buffer_.length - newoffset;
                final float[][] newbuf = new float[newlen][];
                System.arraycopy( buffer_, 0, newbuf, newlen - buffer_.length, buffer_.length);
                final int[] newx = new int[newlen];
                System.arraycopy( xoffset_, 0, newx, newlen - buffer_.length, buffer_.length);
                yoffset_ = newoffset;
                xoffset_ = newx;
                buffer_ = newbuf;
            }
            else
            if( y >= yoffset_ + buffer_.length )
            {
                // A row past the end extends the cache to a length rounded up from y itself, which
                // is always at least y - yoffset_ + 1.
                final int newlen = (y + BUFSTEP) & MASK;
                final float [][] newbuf = new float[newlen][];
                System.arraycopy( buffer_, 0, newbuf, 0, buffer_.length);
                final int[] newx = new int[newlen];
                System.arraycopy( xoffset_, 0, newx, 0, buffer_.length);
                xoffset_ = newx;
                buffer_ = newbuf;
            }
        }
        final float retval;
        synchronized( bufMonitor_ )
        {
            final int row = y - yoffset_;
            // A new row starts as one block of NOVALUE beginning at the column's block start.
            if( buffer_[row] == null )
            {
                final float[] newbuf = new float[BUFSTEP];
                for( int i=0; i< newbuf.length; i++ )
                {
                    newbuf[i] = NOVALUE;
                }
                xoffset_[row] = x & MASK;
                buffer_[row] = newbuf;
            }
            // A column left of the row grows it leftward: start 48, length 16 and x 10 give start
            // 0 and length 64, the first 48 slots filled with NOVALUE.
            if( x < xoffset_[row] )
            {
                final int newoffset = x & MASK;
                final int newlen = xoffset_[row] + buffer_[row].length - newoffset;
                final float[] newbuf = new float[newlen];
                for( int i=0; i<newlen - buffer_[row].length; i++ )
                {
                    newbuf[i] = NOVALUE;
                }
                System.arraycopy( buffer_[row], 0, newbuf, newlen - buffer_[row].length, buffer_[row].length);
                xoffset_[row] = newoffset;
                buffer_[row] = newbuf;
            }
            else
            if( x >= xoffset_[row] + buffer_[row].length )
            {
                // A column right of the row grows it to a length rounded up from x, with the new
                // slots set to NOVALUE.
                final int newlen = (x + BUFSTEP) & MASK;
                final float[] newbuf = new float[newlen];
                for( int i=buffer_[row].length; i<newlen; i++ )
                {
                    newbuf[i] = NOVALUE;
                }
                System.arraycopy( buffer_[row], 0, newbuf, 0, buffer_[row].length);
                buffer_[row] = newbuf;
            }
            retval =  buffer_[row][x-xoffset_[row]];
        }
        if( retval != NOVALUE )
        {
            return retval;
        }
        // On a cache miss the same index rules as getUnbufferedBathy are applied.
        if( fileFormat_ == GMT4_0 )
        {
            index_.set((height_ - 1 - y) * width_ + x);
        }
        else
        {
            index_.set(y, x);
        }
        
        final float retval2 = data_.getFloat(index_);
        double test = retval2;
        // A fill value is cached as NaN, which differs from NOVALUE, so later lookups return NaN
        // without reading the grid again.
        if( retval2 == gridNaN_ )
        {
            test = Float.NaN;
        }
        synchronized( bufMonitor_ )
        {
            buffer_[ y - yoffset_ ][x - xoffset_[y - yoffset_]] = (float) test;
        }
        return (double) test;

    }
    /**
     * Bathymetry from the local cache only, without reading the grid
     * @param lon longitude
     * @param lat latitude
     * @return cached bathymetry or NaN if not cached
     */
    protected double getQuickBathy( double lon, double lat)
    {
        if (bounds_ == null || buffer_ == null)      //No bathy loaded or no bathy access
        {
            return Double.NaN;
        }
        // Adding 0.5 rounds to the nearest cell: 2.6 cells east of the west edge gives 3. Only
        // cached cells are returned, so the result depends on which cells getBathy has already
        // read.
        final int grdx = (int) ((lon - bounds_.getWest())/xcell_ + .5);  // Map centred
        final int grdy = (int) ((lat - bounds_.getSouth())/ycell_ + .5); //GMT for y
        if( grdy < yoffset_ || grdy >= yoffset_ + buffer_.length )
        {
            return Double.NaN;
        }
        final float retval;
        synchronized( bufMonitor_ )
        {
            final int row = grdy - yoffset_;
            if( buffer_[row] == null )
            {
                return Double.NaN;
            }
            if( grdx < xoffset_[row] || grdx >= xoffset_[row] + buffer_[row].length )
            {
                return Double.NaN;
            }
            retval =  buffer_[row][grdx - xoffset_[row]];
        }
        if( retval==NOVALUE )
        {
            return Double.NaN;
        }
        else
        {
            return retval;
        }
    }
    
    /**
     * Converts degrees to the nearest grid cell the same way and reads through the cache; without
     * a grid the result is NaN.
     */
    protected double getBathy( double lon, double lat)
    {
        if (bounds_ == null)      //No bathy loaded
        {
            return Double.NaN;
        }

        final int grdx = (int) ((lon - bounds_.getWest())/xcell_ + .5);  // Map centred
        final int grdy = (int) ((lat - bounds_.getSouth())/ycell_ + .5); //GMT for y
        
        return getBathy( grdx, grdy );
    }
        
    /**
     * Bathymetry grid file selection; asks the user to browse if the named file doesn't exist.
     * @return properties holding the grid path
     */
    protected Properties getUserSelection()
    {
        File file = new File( fileName_.getText() );
        // When the name is not an existing file the browser opens; the text in the field
        // afterwards is returned even if it still names no file.
        if( ! file.isFile() )
        {
            browsePressed();
            file = new File( fileName_.getText() );
        }
        final Properties retval = new Properties();
        retval.setProperty(ident_ + ".path", file.getAbsolutePath());
        return retval;
    }

    /**
     * Load the bathymetry grid.
     * @param selection properties holding the grid path
     */
    protected void loadData(Properties selection)
    {
        final String name = getPath(selection, ident_+".path");
        // With no path, the base class is still told loading finished, with empty properties.
        if (name == null || "".equals(name))
        {
            super.loadData(new Properties());
            return;
        }
        fileName_.setText( name );
        fileFormat_ = FORMAT_UNKNOWN;
        try
        {
            final NetcdfFile nc = NetcdfFile.open(name);
            
            // Files with a "side" dimension keep ranges, spacing and cell counts in separate
            // variables.
            if ( nc.findDimension("side") != null)    //Old grd files are identified by this dimension
            {
                fileFormat_ = GMT4_0;
                final Variable x_range = nc.findVariable("x_range");
                final ArrayDouble.D1 xArray = (ArrayDouble.D1)x_range.read();
                final Variable y_range = nc.findVariable("y_range");
                final ArrayDouble.D1 yArray = (ArrayDouble.D1)y_range.read();
                final Variable spacing = nc.findVariable("spacing");
                final ArrayDouble.D1 cArray = (ArrayDouble.D1) spacing.read();
                xcell_ = cArray.get(0);
                ycell_ = cArray.get(1);
                final double x0, x1, y0, y1;
                x0 = xArray.get(0);
                x1 = xArray.get(1);
                y0 = yArray.get(0);
                y1 = yArray.get(1);
                bounds_ = new GeoBounds(x0, x1, y0, y1);
                final Variable dimension = nc.findVariable("dimension");
                final ArrayInt.D1 dimArray = (ArrayInt.D1) dimension.read();
                width_ = dimArray.get(0);
                height_ = dimArray.get(1);
            }
            else
            { // New netcdf format
                ucar.nc2.Dimension xdim = nc.findDimension("x");
                ucar.nc2.Dimension ydim = nc.findDimension("y");
                // The lon/lat dimension names are tried only when both x and y are absent.
                if (xdim == null && ydim == null)
                {
                    xdim = nc.findDimension("lon");
                    ydim = nc.findDimension("lat");
                }
                if (xdim != null && ydim != null)
                {
                    fileFormat_ = GMT4_1;
                    width_ = xdim.getLength();
                    height_ = ydim.getLength();
                    Variable latitudes = nc.findVariable("y");
                    if (latitudes == null)
                    {
                        latitudes = nc.findVariable("lat");
                    }
                    final Array lats = latitudes.read();
                    final Index latIndex = lats.getIndex();
                    final double y0, y1;
                    y0 = lats.getDouble(latIndex.set(0));
                    y1 = lats.getDouble( latIndex.set( height_ - 1 ) );
                    Variable longitudes = nc.findVariable("x");
                    if (longitudes == null)
                    {
                        longitudes = nc.findVariable("lon");
                    }
                    final Array lons = longitudes.read();
                    final Index lonIndex = lons.getIndex();
                    final double x0, x1;
                    x0 = lons.getDouble( lonIndex.set( 0 ) );
                    x1 = lons.getDouble( lonIndex.set( width_ - 1 ) );
                    // Cell size is the coordinate span divided by the count: from 140 to 150 over
                    // 1001 cells gives 10/1001 degrees.
                    xcell_ = ( x1 - x0 ) / width_ ;
                    ycell_ = ( y1 - y0 ) / height_ ;
                    bounds_ = new GeoBounds( x0, x1, y0, y1 );
                }
            }
            // The whole z variable is read into memory; all later lookups go through data_ and
            // index_.
            final Variable variable = nc.findVariable("z");
            final Array data = variable.read();
            index_ = data.getIndex();
            gridNaN_ = Double.NaN;
            // The cache is discarded because its cells refer to the previous grid.
            synchronized( bufMonitor_ )
            {
                buffer_ = null;
            }
            final Attribute fill = variable.findAttribute("_FillValue");
            if( fill != null )
            {
                gridNaN_ = fill.getNumericValue().doubleValue();
            }
            // data_ is set last, after bounds, size, index and fill value, since calculate returns
            // early while it is still null.
            data_ = data;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            JOptionPane.showMessageDialog( this, ioe.toString(),
                    "Unable to open Grid", JOptionPane.ERROR_MESSAGE );
        }
        // A recalculation and the loaded notice follow even when opening failed, in which case the
        // previous grid stays in use.
        recalc();
        super.loadData(new Properties());       //Send dataLoaded message
    }
    /**
     * Move the display to put the ship at the center
     */
    public void center()
    {

        // A longitude of exactly 0 is taken as no position yet.
        if (region_ == null || field_[LONGITUDE] == 0)
        {
            return;
        }
        final GeoPoint c = new GeoPoint( field_[LONGITUDE], field_[LATITUDE] );
        final GeoPoint origin = region_.geogToScreen( c );
        region_.setOrigin( region_.fromScreen( origin ) );
    }
    
    /**
     * Passes the region to the child loaders, listens for mouse releases for manual fixes, and
     * adds the range and raster layers as layer 1 when their boxes are ticked.
     */
    public void setRegion(ProjectionPlotRegion region)
    {
        super.setRegion(region);
        gps_.setRegion(region);
        sonardyne_.setRegion(region);
        towedBody_.setRegion(region);
        towedBody2_.setRegion(region);
        echoview_.setRegion(region);
        track_.setRegion(region);
        midPoints_.setRegion(region);
        layback_.setRegion(region);
        if (region == null)
        {
            return;
        }
        region.getPlotPanel().getDrawingComponent().addMouseListener( this );
        try
        {
            if (displayRange_.isSelected())
            {
                region.addDataLayer(rangeLayer_, 1);
            }
            if (display_.isSelected() && rasterLayer_ != null)
            {
                region.addDataLayer(rasterLayer_, 1);
            }
        }
        catch( PlotException pe )
        {
            pe.printStackTrace();
        }
    }
    
    /**
     * Restores display flags, parameter fields, heading source, grid path and the Minimum flag,
     * then gives each child loader its own property prefix under this loader's name.
     */
    public void initialise(final Properties prop, final String name)
    {
        super.initialise(prop, name);
        double prpd;
        String display = prop.getProperty(name + ".display");
        if ("true".equalsIgnoreCase(display) && !display_.isSelected())
        {
            display_.setSelected(true);
        }
        if ("false".equalsIgnoreCase(display) && display_.isSelected())
        {
            display_.setSelected(false);
        }
        String displayRange = prop.getProperty(name + ".display_range");
        if ("true".equalsIgnoreCase(displayRange) && !displayRange_.isSelected())
        {
            displayRange_.setSelected(true);
        }
        if ("false".equalsIgnoreCase(displayRange) && displayRange_.isSelected())
        {
            displayRange_.setSelected(false);
        }
        // Parameters are read under their FIELD label, for example name + ".Port Sector (deg)";
        // missing keys give NaN, which setField ignores, and overridden fields are skipped.
        for (int i = DATA_FIELDS; i < PARAM_FIELDS; i++)
        {
            prpd = getDouble( prop, name + "." + FIELD[i], Double.NaN );
            setField(i, prpd);
        }
        // Compares the stored values because setField has already written them; differing sectors
        // can only be kept with the link turned off.
        if( field_[PORT_SECTOR] != field_[STBD_SECTOR])
        {
            linkSectors_.setSelected(false);
        }
        // Any positive number is taken as the heading field index, for example 32 for
        // SHIP_BEARING.
        final int head = getInt( prop, name+"."+"usehead", -1);
        if( head > 0 )
        {
            useHeading_ = head;
        }
        String path = getPath( prop, name + ".path" );
        if (path != null)
        {
            fileName_.setText(path);
            load(getUserSelection());
        }
        String minWire = prop.getProperty(name + ".minimum_wire_depth");
        if ("true".equalsIgnoreCase(minWire) && !minWire_.isSelected())
        {
            minWire_.setSelected(true);
        }
        if ("false".equalsIgnoreCase(minWire) && minWire_.isSelected())
        {
            minWire_.setSelected(false);
        }
        // Each child's identifier is written into the properties before its initialise call, so
        // the children save under keys derived from this loader's ident_.
        prop.setProperty(name + ".gps.identifier", ident_ + ".gps");
        prop.setProperty(name + ".sonardyne.identifier", ident_ + ".sonardyne");
        prop.setProperty(name + ".tow.identifier", ident_ + ".tow");
        prop.setProperty(name + ".tow2.identifier", ident_ + ".tow2");
        prop.setProperty(name + ".echoview.identifier", ident_ + ".echoview");
        prop.setProperty(name + ".echoview_below.identifier", ident_ + ".echoview_below");
        prop.setProperty(name + ".track.identifier", ident_ + ".track");
        prop.setProperty(name + ".midpoints.identifier", ident_ + ".midpoints");
        prop.setProperty(name + ".layback.identifier", ident_ + ".layback");
        gps_.initialise(prop, name + ".gps");
        sonardyne_.initialise(prop, name + ".sonardyne");
        towedBody_.initialise(prop, name + ".tow");
        towedBody2_.initialise(prop, name + ".tow2");
        echoview_.initialise(prop, name + ".echoview");
        echoview2_.initialise(prop, name + ".echoview_below");
        track_.initialise(prop, name + ".track");
        midPoints_.initialise(prop, name + ".midpoints");
        layback_.initialise(prop, name + ".layback");
        
        String logname = prop.getProperty(name + ".gpscsv.logname");
        if( logname != null )
        {
            gpsCsv_.setPrefix(logname);
            gpsCsv_.next();
        }
        String local = prop.getProperty(name + ".gpscsv.local");
        if( local != null )
        {
            gpsCsv_.setUseLocal("true".equals(local));
        }
        String timestamp = prop.getProperty(name + ".gpscsv.timestamp");
        if( timestamp != null )
        {
            gpsCsv_.setTimestamping("true".equals(timestamp));
        }
        String log = prop.getProperty(name + ".gpscsv.log");
        if( log != null )
        {
            gpsCsv_.setLogging("true".equals(log));
        }
    }
    
    /**
     * Save the configuration parameters.
     * @param saveto properties file to save configuation into
     */
    public void save(Properties saveto)
    {
        super.save(saveto);
        gps_.save(saveto);
        sonardyne_.save(saveto);
        towedBody_.save(saveto);
        towedBody2_.save(saveto);
        echoview_.save(saveto);
        echoview2_.save(saveto);
        track_.save(saveto);
        midPoints_.save(saveto);
        layback_.save(saveto);

        String path = fileName_.getText();
        String mountpoint = System.getProperty("mountpoint", ".");
        if( path.startsWith(mountpoint) )
        {
            path = "${mountpoint}" + path.substring( mountpoint.length() );
        }
        saveto.setProperty(ident_ + ".path", fileName_.getText());
        // Parameters are saved as decimal text under the same FIELD-label keys that initialise
        // reads.
        for (int i = DATA_FIELDS; i < PARAM_FIELDS; i++)
        {
            saveto.setProperty(ident_ + "." + FIELD[i], field_[i]+"");
        }
        saveto.setProperty(ident_+"."+"usehead", useHeading_+"");
        saveto.setProperty(ident_+".minimum_wire_depth", minWire_.isSelected()+"");
        saveto.setProperty(ident_+".gpscsv.logname", gpsCsv_.getPrefix());
        saveto.setProperty(ident_+".gpscsv.log", gpsCsv_.isLogging()+"");
        saveto.setProperty(ident_+".gpscsv.local", gpsCsv_.getUseLocal()+"");
        saveto.setProperty(ident_+".gpscsv.timestamp", gpsCsv_.isTimestamping()+"");
    }
    
    public JComponent getDisplayPane()
    {
        return getDisplay();
    }
    
   /**
    * Builds a large-type panel whose spinners share the models in spinner_, so they follow every
    * setField; the check boxes share models with the main ones, so ticking either changes both.
    */
   public JComponent getNumberDisplay()
    {
        final JComponent retval = new Box(BoxLayout.Y_AXIS);
        JComponent datalables = new JPanel(new GridLayout(0, 1));
        JComponent datafields = new JPanel(new GridLayout(0, 1));
        
        for (int i = 0; i < DISPLAY_FIELDS.length; i++)
        {
            JSpinner spinner = new JSpinner(spinner_[DISPLAY_FIELDS[i]]);
            spinner.setFont(getFont().deriveFont(DISPLAY_SIZE[DISPLAY_FIELDS[i]]));
            spinner.setToolTipText(TOOLTIP[DISPLAY_FIELDS[i]]);
            spinner.setMinimumSize(new Dimension(50, 10));
            // Build input tables
            datalables.add(new JLabel(FIELD[DISPLAY_FIELDS[i]]));
            datafields.add(spinner);
        }
        datalables.setMinimumSize( new Dimension( 0, 0 ) );
        JComponent dataPane = new Box(BoxLayout.X_AXIS);
        // Build input tables
        dataPane.add(datalables);
        dataPane.add(datafields);
        dataPane.setBorder(new TitledBorder("Towed body data"));

        retval.add( dataPane );
        
        JComponent lables = new JPanel(new GridLayout(0, 1));
        JComponent fields = new JPanel(new GridLayout(0, 1));
        // Only fields 11 to 17 (up to PARAM_FIELDS - 7) are shown as parameters here.
        for (int fieldIndex = DATA_FIELDS; fieldIndex < PARAM_FIELDS-7; fieldIndex++)
        {
            final JSpinner spinner = new JSpinner(spinner_[fieldIndex]);
            spinner.setToolTipText(TOOLTIP[fieldIndex]);
            spinner.setFont(getFont().deriveFont(DISPLAY_SIZE[fieldIndex]));
            spinner.setMinimumSize(new Dimension(50, 10));
            // Parameter fields
            if( fieldIndex == STBD_SECTOR )
            {
                final JComponent stbdPane = new JPanel(new GridLayout(1, 0));
                stbdPane.add(new JLabel(FIELD[fieldIndex]));
                final JCheckBox link = new JCheckBox(linkSectors_.getText());
                link.setModel(linkSectors_.getModel());
                stbdPane.add(link);
                lables.add(stbdPane);
            }
            else if( fieldIndex == WIRE_DEPTH )
            {
                final JComponent wdPane = new JPanel(new GridLayout(1, 0));
                wdPane.add(new JLabel(FIELD[fieldIndex]));
                final JCheckBox min = new JCheckBox(minWire_.getText());
                min.setModel(minWire_.getModel());
                wdPane.add(min);
                lables.add(wdPane);
            }
            else
            {
                lables.add(new JLabel(FIELD[fieldIndex]));
            }
            fields.add(spinner);
        }
        lables.setMinimumSize(new Dimension(0,0));
        JComponent fieldPane = new Box(BoxLayout.X_AXIS);
        fieldPane.add(lables);
        fieldPane.add(fields);
        fieldPane.setBorder(new TitledBorder("User parameters for filtered SonarDyne track"));
        retval.add( fieldPane );
        
        final JSpinner fontSize = new JSpinner(new SpinnerNumberModel(getFont().getSize(), 1, 100,1));
        // Changes the font of the returned panel only; spinners created with their own font keep
        // it.
        fontSize.addChangeListener(new ChangeListener(){
        public void stateChanged( ChangeEvent ce )
        {
            final float size = ((Number)fontSize.getValue()).floatValue();
            final Font font = retval.getFont().deriveFont(size);
            retval.setFont( font );
        }});
        JComponent fontPane = new Box(BoxLayout.X_AXIS);
        fontPane.add(new JLabel("Font size"));
        fontPane.add(fontSize);
        fontPane.add(Box.createGlue());
       
        return retval;
    }
    
    /**
     * Each check box adds its view as a removable tab once and is then disabled, so each view
     * exists at most once per display pane.
     */
    public JComponent getDisplay()
    {
        final JTabbedPane tabs = new JTabbedPane();
        final JCheckBox numbers = new JCheckBox( "Show numeric display" ) ;
        numbers.setSelected(false);
        numbers.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                tabs.add( new RemovablePane( getNumberDisplay() ), "Numbers" );
                numbers.setEnabled( false );
            }
        } );
        final JCheckBox graphic = new JCheckBox( "Show graphic display" ) ;
        graphic.setSelected(false);
        graphic.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                tabs.add( new RemovablePane( new GraphicDisplay() ), "Graphic" );
                graphic.setEnabled( false );
            }
        } );
        final JCheckBox scaled = new JCheckBox( "Show scaled graphic display" ) ;
        scaled.setSelected(false);
        scaled.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                tabs.add( new RemovablePane( new ScaledDisplay() ), "Scaled" );
                scaled.setEnabled( false );
            }
        } );
        JComponent buttonPane = new Box( BoxLayout.Y_AXIS );
        buttonPane.add( numbers );
        buttonPane.add( graphic );
        buttonPane.add( scaled );
        JComponent selectTab = new JPanel( new BorderLayout() );
        selectTab.add( buttonPane, BorderLayout.NORTH );
        tabs.add( new RemovablePane( selectTab ), "Displays" );
        return tabs;
    }
    /**
     * Schematic side and stern view: spinners for GRAPHIC_FIELDS are placed by BOUNDS in units of
     * 1/1024 of the size, and arcs, bars and lines are drawn from field_ at each paint.
     */
    public class GraphicDisplay extends JComponent
    {
        public final Color WIRE_COLOUR = new Color( 0, 128, 255);
        public final Color SD_COLOUR = Color.ORANGE;
        public final int[] GRAPHIC_FIELDS =
        {
            TOTAL_DEPTH, ALTITUDE, RANGE, DEPTH, SD_RANGE, REL_BEARING, SONAR_DEPTH,
            ACROSSTRACK, ALONGTRACK, BEARING, SHIP_BEARING, BATHY, SHIP_BATHY,
            WIRE, EST_ALTITUDE, PORT_SECTOR, STBD_SECTOR, MINRANGE, MAXRANGE,
            WIRE_DEPTH, TOLERANCE
        };
        /** control spinner x, y, width, height and font size <ol>
         * <li>TOTAL_DEPTH</li><li>ALTITUDE</li><li>RANGE</li><li>DEPTH</li><li>SD_RANGE</li><li>REL_BEARING</li><li>SONAR_DEPTH</li><li>ACROSSTRACK</li><li>ALONGTRACK</li><li>BEARING</li><li>SHIP_BEARING</li><li>BATHY</li><li>SHIP_BATHY</li><li>WIRE</li><li>EST_ALTITUDE</li><li>PORT_SECTOR</li><li>STBD_SECTOR</li><li>MINRANGE</li><li>MAXRANGE</li><li>WIRE_DEPTH</li><li>TOLERANCE</li></ol>
         */
        public final int[][] BOUNDS =
        {
            { 900, 250, 120, 70, 40 },  //TOTAL_DEPTH
            { 700, 460, 120, 70, 40 },  //ALTITUDE
            { 320,  60,  95, 40, 30 },  //RANGE
            { 700, 130, 100, 40, 30 },  //DEPTH
            { 580,  60,  95, 40, 30 },  //SD_RANGE
            { 880, 770, 100, 40, 30 },  //REL_BEARING
            { 700, 200, 100, 40, 30 },  //SONAR_DEPTH
            { 500, 970, 100, 40, 30 },  //ACROSSTRACK
            { 110, 700, 100, 40, 30 },  //ALONGTRACK
            { 880, 720, 100, 40, 30 },  //BEARING
            { 880, 820, 100, 40, 30 },  //SHIP_BEARING
            { 900, 410, 100, 40, 30 },  //BATHY
            {  80, 410, 100, 40, 30 },  //SHIP_BATHY
            { 420, 200, 100, 40, 30 },  //WIRE
            { 700, 550, 100, 40, 30 },  //EST_ALTITUDE
            { 280, 930,  80, 40, 30 },  //PORT_SECTOR
            { 720, 930,  80, 40, 30 },  //STBD_SECTOR
            {  80,   0,  80, 40, 30 },  //MINRANGE
            { 700,   0,  80, 40, 30 },  //MAXRANGE
            { 500, 130, 100, 40, 30 },  //WIRE_DEPTH
            { 800, 600,  60, 40, 30 },  //TOLERANCE
        };
        
        /**
         * Text colour per entry of GRAPHIC_FIELDS, matched by position like BOUNDS.
         */
        public final Color[] COLOURS =
        {
            WIRE_COLOUR, WIRE_COLOUR, WIRE_COLOUR, WIRE_COLOUR, SD_COLOUR,
            SD_COLOUR, SD_COLOUR, SD_COLOUR, SD_COLOUR, SD_COLOUR, SD_COLOUR,
            SD_COLOUR, SD_COLOUR, WIRE_COLOUR, SD_COLOUR, Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK
        };
        
        protected int width_, height_;
        protected Dimension lastSize_;
        protected JSpinner[] widget_;
        protected JCheckBoxMenuItem[] showWidget_;
        protected JCheckBox linkBox_;
        protected JPopupMenu popup;
        /**
         * The popup menu shows or hides each spinner; hidden spinners are removed from the
         * component and added back when shown.
         */
        public GraphicDisplay()
        {
            setPreferredSize( new Dimension( 600, 800 ) );
            setBackground( Color.CYAN );
            setForeground( Color.DARK_GRAY );
            lastSize_ = new Dimension( 0, 0 );
            widget_ = new JSpinner[GRAPHIC_FIELDS.length];
            popup = new JPopupMenu("Show data fields");
            popup.addPopupMenuListener(new PopupMenuListener()
            {
                public void popupMenuCanceled( PopupMenuEvent e )
                {
                }
                public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
                {
                    repaint();
                }
                public void popupMenuWillBecomeVisible( PopupMenuEvent e )
                {
                }
            });
            
            JMenuItem showAll = new JMenuItem( "Show all" );
            showAll.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent ae )
                {
                    for( int i=0; i<GRAPHIC_FIELDS.length; i++ )
                    {
                        showWidget_[i].setSelected( true );
                    }
                }
            });
            popup.add(showAll);
            JMenuItem hideAll = new JMenuItem( "Hide all" );
            hideAll.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent ae )
                {
                    for( int i=0; i<GRAPHIC_FIELDS.length; i++ )
                    {
                        showWidget_[i].setSelected( false );
                    }
                }
            });
            popup.add(hideAll);
            popup.addSeparator();
            
            showWidget_ = new JCheckBoxMenuItem[GRAPHIC_FIELDS.length];
            for (int i = 0; i < GRAPHIC_FIELDS.length; i++)
            {
                widget_[i] = new JSpinner(spinner_[GRAPHIC_FIELDS[i]]);
                widget_[i].setToolTipText(TOOLTIP[GRAPHIC_FIELDS[i]]);
                widget_[i].setEditor(new WarningEditor(widget_[i]));
                ((JSpinner.DefaultEditor) widget_[i].getEditor()).getTextField().setForeground(COLOURS[i]);
                add(widget_[i]);
                showWidget_[i] = new JCheckBoxMenuItem( FIELD[GRAPHIC_FIELDS[i]], true );
                showWidget_[i].setToolTipText( "Show "+TOOLTIP[GRAPHIC_FIELDS[i]] );
                final int x=i;
                showWidget_[i].addItemListener( new ItemListener()
                {
                    public void itemStateChanged( ItemEvent e)
                    {
                        if( e.getStateChange() == ItemEvent.DESELECTED )
                        {
                            remove( widget_[x] );
                        }
                        else
                        {
                            add( widget_[x] );
                        }
                    }
                } );
                popup.add(showWidget_[i]);
            }
            // Each listener repaints only the strip holding the drawing that depends on those
            // fields.
            final ChangeListener repaintRange = new ChangeListener()
                { public void stateChanged( ChangeEvent ce )
                {
                    repaint( 0, 0, width_, h( 80 ) );
                }};
            final ChangeListener repaintSDRange = new ChangeListener()
                { public void stateChanged( ChangeEvent ce )
                {
                    repaint( 0, h(50)-w(40), width_, w(40) );
                }};
            final ChangeListener repaintSDSector = new ChangeListener()
                { public void stateChanged( ChangeEvent ce )
                {
                    repaint( w(230), h(700)-w(270), w(540), w(540) );
                }};
            final ChangeListener repaintSectors = new ChangeListener()
                { public void stateChanged( ChangeEvent ce )
                {
                    repaint( w(200), h(700)-w(300), w(600), w(600) );
                }};
            spinner_[PORT_SECTOR].addChangeListener( repaintSectors );
            spinner_[STBD_SECTOR].addChangeListener( repaintSectors );
            spinner_[MINRANGE].addChangeListener( repaintRange );
            spinner_[MAXRANGE].addChangeListener( repaintRange );
            spinner_[RANGE].addChangeListener( repaintSDRange );
            spinner_[SD_RANGE].addChangeListener( repaintSDRange );
            spinner_[ACROSSTRACK].addChangeListener( repaintSDSector );
            spinner_[ALONGTRACK].addChangeListener( repaintSDSector );
            linkBox_ = new JCheckBox("");
            linkBox_.setModel( linkSectors_.getModel() );
            add(linkBox_);
            addMouseListener( new MouseAdapter()
            {
                public void mousePressed( MouseEvent me )
                {
                    GraphicDisplay.this.popup(me);
                }
                public void mouseReleased( MouseEvent me )
                {
                    GraphicDisplay.this.popup(me);
                }
            });
        }
        /**
         * Scales units of 1/1024 to pixels: a width of 600 gives w(500) = 500 * 600 >> 10 = 292.
         */
        private int w( final int perMill )
        {
            return perMill * width_ >> 10;
        }
        private int h( final int perMill )
        {
            return perMill * height_ >> 10;
        }
        /**
         * Checked on both press and release because Swing reports the popup trigger on either,
         * depending on the platform.
         */
        protected void popup( MouseEvent me )
        {
            if( me.isPopupTrigger() )
            {
                popup.show( this, me.getX(), me.getY() );
                repaint();
            }
        }
        public void paint( Graphics g )
        {
            final Dimension size = getSize();
            int gfport;
            // Finds PORT_SECTOR in GRAPHIC_FIELDS; the starboard entry must directly follow it,
            // because the next row is used for the starboard spinner.
            for (gfport = 0; GRAPHIC_FIELDS[gfport] != PORT_SECTOR; gfport++ )
            {
            }
            int px = w( BOUNDS[gfport][0] );
            int py = h( BOUNDS[gfport][1]+BOUNDS[gfport][3]/2 );
            int sx = w( BOUNDS[gfport+1][0] );
            int sy = h( BOUNDS[gfport+1][1]+BOUNDS[gfport+1][3]/2 );
            // Spinner bounds and fonts are recomputed only when the size changes; widths and
            // heights both scale with the height.
            if( ! size.equals( lastSize_) )
            {
                width_ = size.width;
                height_ = size.height;
                lastSize_ = size;
                for (int i = 0; i < GRAPHIC_FIELDS.length; i++)
                {
                    widget_[i].setBounds( w(BOUNDS[i][0])-h(BOUNDS[i][2])/2, h(BOUNDS[i][1]),
                        h(BOUNDS[i][2]), h(BOUNDS[i][3]));
                    ((JSpinner.DefaultEditor) widget_[i].getEditor()).getTextField().setFont( widget_[i].getFont().deriveFont((float)h(BOUNDS[i][4]) ));
                }
                px = w( BOUNDS[15][0] );
                py = h( BOUNDS[15][1]+BOUNDS[15][3]/2 );
                sx = w( BOUNDS[16][0] );
                sy = h( BOUNDS[16][1]+BOUNDS[16][3]/2 );
                final Dimension checkSize = linkBox_.getPreferredSize();
                linkBox_.setBounds( (sx+px-checkSize.width)/2, (sy+py-checkSize.height)/2,
                    checkSize.width, checkSize.height );
                validate();		// Perform resize
            }

            final int sternx = w( 500 );
            final int sterny = h( 700 );

            g.setColor( getBackground());
            g.fillRect( 0, 0, width_, height_ );		// Clear display
            g.setColor( colour_ );
            final int port = (int) field_[PORT_SECTOR];
            final int stbd = (int) field_[STBD_SECTOR];
            // Java arcs count counterclockwise from three o'clock, so 270 is straight down: port
            // 30 and starboard 30 draw from 240 to 300 degrees, centred astern.
            g.fillArc( sternx-w(300), sterny-w(300), w( 600 ), w( 600 ), 270-port, port+stbd);	// Sector
            final double minr = field_[MINRANGE];
            final double maxr = field_[MAXRANGE];
            // The range band maps 100% to 620 units: MINRANGE 0 and MAXRANGE 100 at width 600 give
            // a bar from 0 to about 363 pixels past w(80).
            final int min = w( (int) (minr * 620.0) ) / 100;
            final int max = w( (int) (maxr * 620.0)) / 100;
            g.fillRect( w(80)+min, 0, max-min, h( 80 ));		// Min max exclusions
            g.setColor( Color.BLACK);
            g.drawLine( w(150), h(80), w( 700 ), h(80));	// Surface
            g.drawLine( w(700), h(80), w(700), h( 600 ));			// Vertical sonar
            g.drawLine( w( 80 ), h(100),  w( 80 ), h( 600 ));		// Vertical wire
            g.drawLine( w(900), h( 80 ), w(900), h(600) );		// Vertical depth
            
            g.drawLine( px, py, sx, sy );                   // Stbd <--> port links
            g.drawLine( px, py+1, sx, sy+1 );

            g.setColor(Color.BLUE);
            g.drawLine( w(10), h(80), w( 150 ), h(80));	// Surface
            g.drawLine( w(150), h(80), w( 150 ), h( 100 ));
            g.drawLine( w( 50 ), h(100), w( 150 ), h( 100 ));
            g.drawLine( w( 10 ), h(80), w( 50 ), h( 100 ));
            g.drawLine( sternx, sterny-w(100), sternx+w(20), sterny-w(70) );			// stern
            g.drawLine( sternx, sterny-w(100), sternx-w(20), sterny-w(70) );
            g.drawLine( sternx-w(20), sterny-w(70), sternx-w(20), sterny );
            g.drawLine( sternx+w(20), sterny-w(70), sternx+w(20), sterny );
            g.drawLine( sternx-w(20), sterny, sternx+w(20), sterny );
            
            g.setColor( WIRE_COLOUR);
            g.drawLine( w(150), h( 80 ), w( 700 ), h( 400 ));	// Wire slant
            g.drawLine( w(150), h( 80 )+1, w( 700 ), h( 400 )+1);	// Wire slant bolder

            g.setColor( Color.YELLOW);
            g.fillOval( w( 670 ), h( 390 ), w( 60 ), h( 20 ));	// Sonar

            g.setColor( SD_COLOUR );
            final double range = field_[RANGE];
            final double sdrange = field_[SD_RANGE];
            final double rawX = field_[ACROSSTRACK];	// stbd of beacon
            final double rawY = field_[ALONGTRACK];	// fwd of beacon
            final int dist;
            // The beacon range dot sits at 620 units times SD range over calculated range, so
            // equal ranges put it at the end of the 100% bar.
            dist = w( (int) (620.0 * sdrange / range) );
            g.fillOval( dist+w( 80 ), h( 50 )-w(40), w( 40 ), w( 40 ));    // SD range

            // The offsets are scaled so the full beacon range spans w(250): rawX 100 with range
            // 200 and w(250) 146 puts the dot 73 pixels to the right of the stern.
            final int across = sternx + (int) (rawX * w( 250 ) / sdrange);
            final int along = sterny + (int) (rawY * w( 250 ) / sdrange);
            g.drawLine( sternx, sterny, across, along );		// Range
            g.fillOval( across-w(20), along-w(20), w( 40 ), w( 40 ));		// SD Range

            g.setFont( getFont().deriveFont( (float)w(30) ));
            g.setColor( WIRE_COLOUR);
            g.drawString( "Towed body information", w( 10 ), h( 530 ) );	// Labels
            g.setColor( SD_COLOUR );
            g.drawString( "SonarDyne derived", w( 10 ), h( 560 ) );	// Labels
            g.setColor( Color.BLACK);
            g.drawString( "Control parameters", w( 10 ), h( 590 ) );	// Labels
        
            g.drawString( "Legend:", w( 10 ), h( 500 ) );	// Labels
            g.drawLine( w( 10 ), h( 500 )+w(15), w( 150 ), h( 500 )+w(15) );
            paintChildren( g );
        }
    }
    
    /**
     * Range and depth view drawn to chosen scales: the ship and wire at the top, a bathymetry
     * profile toward the beacon, and a lower panel of depth and bottom histories around the
     * deepest value.
     */
    public class ScaledDisplay extends JComponent
    {
        public final Color WIRE_COLOUR = new Color( 0, 128, 255);
        public final Color SD_COLOUR = Color.ORANGE;
        /**
         * Range scales in metres; multiples of 1852 are labelled in nautical miles.
         */
        public final int[] XSCALES =
        {
            0, 100, 500, 926, 1852, 3704, 9260, 18520, 185200
        };
        /**
         * Depth scales in metres, used both for the upper depth panel and the lower panel.
         */
        public final int[] YSCALES =
        {
            0, 20, 50, 100, 200, 500, 800, 1000, 1200, 1500, 2000, 10000, 100000
        };
        
        protected int width_, height_;
        protected double xscale_, yscale_, bscale_, boffset_;
        protected int lastXScale_, lastYScale_;
        public ScaledDisplay()
        {
            setPreferredSize( new Dimension( 600, 800 ) );
            setBackground( Color.CYAN );
            setForeground( Color.DARK_GRAY );
            final ChangeListener repaint = new ChangeListener()
                { public void stateChanged( ChangeEvent ce )
                {
                    repaint();
                }};
            spinner_[PORT_SECTOR].addChangeListener( repaint );
            spinner_[STBD_SECTOR].addChangeListener( repaint );
            spinner_[MINRANGE].addChangeListener( repaint );
            spinner_[MAXRANGE].addChangeListener( repaint );
            spinner_[RANGE].addChangeListener( repaint );
            spinner_[SD_RANGE].addChangeListener( repaint );
            spinner_[ACROSSTRACK].addChangeListener( repaint );
            spinner_[ALONGTRACK].addChangeListener( repaint );
        }
        private int w( final int perMill )
        {
            return perMill * width_ >> 10;
        }
        private int h( final int perMill )
        {
            return perMill * height_ >> 10;
        }
        /**
         * Range x maps onto 800/1024 of the width starting at 100/1024, with the chosen scale at
         * the right end.
         */
        private int ws(final double x)
        {
            return (int) ( (100.0 + 800.0 * x*xscale_) * width_ ) >> 10;
        }
        private int hs(final double y)
        {
            // Depth y maps onto 400/1024 of the height starting at the surface line at 80/1024.
            return (int) ( (80.0 + 400.0 * y*yscale_) * height_ ) >> 10;
        }
        /**
         * Values in the lower panel are measured from boffset_ and start 520/1024 down the height.
         */
        private int bs(final double y)
        {
            return (int) ( (520.0 + 400.0 *( y - boffset_)*bscale_) * height_ ) >> 10;
        }
        public void paint( Graphics g )
        {
            final Dimension size = getSize();			// Resize?
            width_ = size.width;
            height_ = size.height;

            final double range = field_[RANGE];
            double sdrange = field_[SD_RANGE];
            final double depth = field_[DEPTH];
            final double sddepth = field_[SONAR_DEPTH];
            final double bottom = field_[TOTAL_DEPTH];
            final double bathy = field_[BATHY];
            
            final double rawX = field_[ACROSSTRACK];	// stbd of beacon
            final double rawY = field_[ALONGTRACK];	// fwd of beacon
            final double minr = field_[MINRANGE];
            final double maxr = field_[MAXRANGE];
            final double lon = field_[LONGITUDE];
            final double lat = field_[LATITUDE];
            final double sdlon = field_[SD_LON];
            final double sdlat = field_[SD_LAT];
            final int port = (int) field_[PORT_SECTOR];
            final int stbd = (int) field_[STBD_SECTOR];
            // A beacon forward of the ship (negative rawY) is drawn on the other side by negating
            // its range.
            if (rawY < 0)
            {
                sdrange = -sdrange;
            }
            double height = bottom - depth;
            double sd_height = bathy - sddepth;
            
            final int sternx = w( 400 );
            final int sterny = h( 700 );
            
            double bigrange = range > sdrange ? range : sdrange;
            int xscale;
            // Picks the first scale at or above the larger range, from index 1 and limited to the
            // last: 1500 m picks 1852, shown as "1 Nm".
            for ( xscale = 1; xscale < XSCALES.length && XSCALES[xscale] < bigrange; xscale++ )
                ;
            if( xscale >= XSCALES.length )
            {
                xscale = XSCALES.length-1;
            }
            xscale_ = 1.0 / (double)XSCALES[xscale];
            
            double bigdepth = (bottom>bathy)?bottom:bathy; 
            bigdepth = (bigdepth>depth)?bigdepth:depth;
            bigdepth = (bigdepth>sddepth)?bigdepth:sddepth;
            int yscale;
            for ( yscale = 1; yscale < YSCALES.length && YSCALES[yscale] < bigdepth; yscale++ )
                ;
            if( yscale >= YSCALES.length )
            {
                yscale = YSCALES.length-1;
            }
            yscale_ = 1.0 / (double)YSCALES[yscale];
            
            int bscale;
            double bigheight = height > sd_height ? height : sd_height;
            for ( bscale = 1; bscale < YSCALES.length && YSCALES[bscale] < bigheight; bscale++ )
                ;
            if( bscale >= YSCALES.length )
            {
                bscale = YSCALES.length-1;
            }
            bscale_ = 1.0 / (double)YSCALES[bscale];
            // Offset of the lower panel: bigdepth 1234 with a 100 m scale gives 1234 - 34 - 50 =
            // 1150, so the panel spans 1150 to 1250 m.
            boffset_ = bigdepth - (bigdepth % (YSCALES[bscale]/2)) - YSCALES[bscale]/2;
            
            final int ws0 = ws(0);
            final int hs0 = hs(0);
            final int bs0 = bs(boffset_);

            final int w20 = w(20), w40 = w(40), w70 = w(70);
            final int min = ws(minr*range*0.01);
            final int max = ws(maxr*range*0.01);
            final int sdr = ws(sdrange);
            final int sdr0 = sdr - ws0;
            final int wsr = ws(range);
            
            // Degrees of latitude and longitude per pixel along the line from the ship to the
            // beacon, used to sample a bathymetry profile at every pixel column.
            final double lats = (sdlat - lat)/sdr0;
            final double lons = (sdlon - lon)/sdr0;
            
            g.setColor( getBackground());
            g.fillRect( 0, 0, width_, height_ );		// Clear display
            g.setFont( g.getFont().deriveFont( (float)h(20) ));
            g.setColor( colour_ );
            g.fillArc( sternx-w(300), sterny-w(300), w( 600 ), w( 600 ), 270-port, port+stbd);	// Sector
            g.fillRect( min, 0, max-min, h( 80 ));		// Min max range included
            g.setColor( Color.BLACK);
            g.drawRect( w(100), h(50), w(800), h(10) );              // Standard range scale
            g.drawRect(w(900), hs0, w(10), h(400) );        // Standard depth scale
            g.drawRect(w(900), bs0, w(10), h(400) );        // Standard bathy scale
            for(int i=0; i<5; i++ )
            {
                g.fillRect(w(100)+i*w(160), h(50), w(80), h(10)); // Dashes
                g.fillRect(w(900), hs0 + i*h(80), w(10), h(40) );        // Standard depth scale
                g.fillRect(w(900), bs0 + i*h(80), w(10), h(40) );        // Standard bathy scale
            }
            if( (XSCALES[xscale] % 1852) == 0 )
            {
                g.drawString( "" + (XSCALES[xscale] / 1852) + " Nm", w(400), h(20) ); // Set range scale
            }
            else
            {
                g.drawString( "" + (XSCALES[xscale]) + " m", w(400), h(20) ); // Set range scale
            }
            g.drawString( "" + YSCALES[yscale] + " m", w(910), h(240) ); // Set depth scale
                g.drawString( "" + boffset_ + " m", w(910), bs0 ); // Set bathy scale
                g.drawString( "" + (boffset_ + YSCALES[bscale]) + " m", w(910), bs(boffset_+YSCALES[bscale]) ); // Set bathy scale
            
            g.drawLine( ws0, hs0, wsr, hs0 );			    // Surface
            g.drawLine( wsr, hs0, wsr, hs( bottom ) );        // Wire or altitude
            
            g.setColor(Color.BLUE);
            g.drawLine( ws0-w70, hs0, ws0+w70, hs0 );			// Surface
            g.drawLine( ws0+w70, hs0, ws0+w70, hs0+h(20) );				// Stern
            g.drawLine( ws0-w20, hs0+h(20), ws0+w70, hs0+h(20) );
            g.drawLine( ws0-w70, hs0, ws0-w20, hs0+h(20) );
            g.drawLine( sternx, sterny-w(100), sternx+w20, sterny-w70 );			// stern
            g.drawLine( sternx, sterny-w(100), sternx-w20, sterny-w70 );
            g.drawLine( sternx-w20, sterny-w70, sternx-w20, sterny );
            g.drawLine( sternx+w20, sterny-w70, sternx+w20, sterny );
            g.drawLine( sternx-w20, sterny, sternx+w20, sterny );

            g.setColor( SD_COLOUR );
            g.fillOval( sdr-w20, hs(sddepth)-w20, w40, w40 ); // SD range
            g.fillOval( w(680), bs(sddepth)-w(10), w20, w20 );

            g.drawLine( w(650), bs(bathy), w(750), bs(bathy) );
            double bath, lastbath = Double.NaN;
            // Profile points come only from the cache, and a segment is drawn only between two
            // neighbouring samples that both have values.
            for (int i = 0; i < width_; i++)
            {
                bath = getQuickBathy( lon + (i-ws0) * lons, lat + (i-ws0) * lats );
                if (!Double.isNaN(bath) && !Double.isNaN(lastbath))
                {
                    g.drawLine( i-1, hs(lastbath), i, hs(bath) );
                }
                lastbath = bath;
            }
            
            double oldd, oldb, lastd, lastb;
            int sdhist = sdhistorian_;
            int sdhlen = sddepthHistory_.length;
            lastd = sddepth;
            lastb = bathy;
            // The beacon histories are walked newest first, two units further right per step,
            // joining consecutive non-NaN pairs.
            for (int i = 0; i < sdhlen; i++)
            {
                oldd = sddepthHistory_[(sdhist + sdhlen - i) % sdhlen];
                oldb = sdbottomHistory_[(sdhist + sdhlen - i) % sdhlen];
                if (!Double.isNaN(lastd) && !Double.isNaN(oldd))
                {
                    g.drawLine( w(700 + i*2), bs(lastd), w(702 + i*2), bs(oldd) );
                }
                if (!Double.isNaN(lastb) && !Double.isNaN(oldb))
                {
                    g.drawLine( w(700 + i*2), bs(lastb), w(702 + i*2), bs(oldb) );
                }
                lastd = oldd;
                lastb = oldb;
            }

            final int across = sternx + (int) (rawX * w( 250 ) / sdrange);
            final int along = sterny + (int) (rawY * w( 250 ) / sdrange);
            g.drawLine( sternx, sterny, across, along );		// Range
            g.fillOval( across-w20, along-w20, w40, w40 );		// SD Range
            
            g.drawString( "" + (int) bathy + " m", w( 800 ), h(400) ); // State bathymetry
            g.drawString( "" + (int) sd_height + " m", w( 800 ), h(800) ); // Stated SD alt.

            g.setColor( WIRE_COLOUR);
            g.drawLine( ws0+w70, hs0, wsr, hs( depth ) );	// Wire slant
            g.drawLine( ws0+w70, hs0+1, wsr, hs( depth )+1 );	// Wire slant bolder
            g.drawLine( wsr-w20, hs( bottom ), wsr+w20, hs( bottom ) );
            
            int hist = historian_;
            int hlen = depthHistory_.length;
            lastd = depth;
            lastb = bottom;
            // The towed-body histories are drawn twice: beside the wire end one pixel per entry,
            // and in the lower panel two units per entry.
            for (int i = 0; i < hlen; i++)
            {
                oldd = depthHistory_[(hist + hlen - i) % hlen];
                oldb = bottomHistory_[(hist + hlen - i) % hlen];
                if (!Double.isNaN(lastd) && !Double.isNaN(oldd))
                {
                    g.drawLine( wsr+w20+i, hs(lastd), wsr+w20+i+1, hs(oldd) );
                    g.drawLine( w(700 + i*2), bs(lastd), w(702 + i*2), bs(oldd) );
                }
                if (!Double.isNaN(lastb) && !Double.isNaN(oldb))
                {
                    g.drawLine( wsr+w20+i, hs(lastb), wsr+w20+i+1, hs(oldb) );
                    g.drawLine( w(700 + i*2), bs(lastb), w(702 + i*2), bs(oldb) );
                }
                lastd = oldd;
                lastb = oldb;
            }
            g.drawString( "" + (int) bottom + " m", w( 800 ), h(300) ); // State bottom
            g.drawString( "" + (int) height + " m", w( 800 ), h(700) ); // Stated height
        
            g.setColor( Color.YELLOW);
            g.fillOval(wsr - w(30), hs(depth), w(60), h( 20 ));	// Sonar
            g.fillOval(w(670), bs(depth), w(30), h( 10 ));	// Sonar
            paintChildren( g );
        }
    }
    
    /**
     * Number editor that can colour its background by value; right-clicking opens a dialog for the
     * two limits and three colours, and colouring starts only after that dialog has run once.
     */
    public class WarningEditor extends JSpinner.NumberEditor
    {
        protected double low_ = 0;
        protected double high_ = 1000;
        protected Color lowColour_, midColour_, highColour_;
        public WarningEditor(JSpinner spinner)
        {
            super(spinner);
            getTextField().addMouseListener( new MouseAdapter() {
                public void mouseReleased( MouseEvent me )
                {
                    release( me );
                }} );
        }
        protected void release( MouseEvent me )
        {
            if( me.getButton() == MouseEvent.BUTTON3 )
            {
                showConfig();
            }
        }
        protected void showConfig()
        {
            final JDialog dialog = new JDialog( JOptionPane.getFrameForComponent( this ), "Select background colours" );
            if( midColour_ == null )
            {
                // All three colours start as the current background, so opening the dialog alone
                // changes nothing visible.
                lowColour_ = midColour_ = highColour_ = getTextField().getBackground();
            }
            final JSpinner low = new JSpinner( new SpinnerNumberModel( low_, -10000.0, 10000.0, 1.0 ) );
            low.addChangeListener( new ChangeListener() {
                public void stateChanged( ChangeEvent e)
                {
                    low_ = ((Number) low.getValue() ).doubleValue();
                }} );
            final JSpinner high = new JSpinner( new SpinnerNumberModel( high_, -10000.0, 10000.0, 1.0 ) );
            high.addChangeListener( new ChangeListener() {
                public void stateChanged( ChangeEvent e)
                {
                    high_ = ((Number) high.getValue() ).doubleValue();
                }} );
            final JColorChooser lowColour = new JColorChooser( lowColour_ );
            lowColour.getSelectionModel().addChangeListener( new ChangeListener()
            { public void stateChanged( ChangeEvent ce )
            {
                lowColour_ = lowColour.getColor();
            }} );
            final JColorChooser midColour = new JColorChooser( midColour_ );
            midColour.getSelectionModel().addChangeListener( new ChangeListener()
            { public void stateChanged( ChangeEvent ce )
            {
                midColour_ = midColour.getColor();
            }} );
            final JColorChooser highColour = new JColorChooser( highColour_ );
            highColour.getSelectionModel().addChangeListener( new ChangeListener()
            { public void stateChanged( ChangeEvent ce )
            {
                highColour_ = highColour.getColor();
            }} );
            final JButton done = new JButton("OK");
            done.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent ae )
            {
                dialog.setVisible( false );
                dialog.dispose();
            }} );
            final JComponent panel = new JPanel( new GridLayout( 1, 0 ) );
            JComponent top = new Box( BoxLayout.X_AXIS );
            top.add( new JLabel( "Below :" ) );
            top.add( low );
            JComponent col = new Box( BoxLayout.Y_AXIS );
            col.add( top );
            col.add( lowColour );
            panel.add( col );
            
            top = new JPanel( new FlowLayout() );
            top.add( new JLabel( "Between" ) );
            col = new Box( BoxLayout.Y_AXIS );
            col.add( top );
            col.add( midColour );
            panel.add( col );
            
            top = new Box( BoxLayout.X_AXIS );
            top.add( new JLabel( "Above :" ) );
            top.add( high );
            col = new Box( BoxLayout.Y_AXIS );
            col.add( top );
            col.add( highColour );
            panel.add( col );
            top = new JPanel( new FlowLayout() );
            top.add( done );
            final Container pane = dialog.getContentPane();
            pane.add( panel, BorderLayout.NORTH );
            pane.add( top, BorderLayout.SOUTH );
            dialog.pack();
            dialog.setVisible( true );
        }

        public void stateChanged(ChangeEvent e)
        {
            if( midColour_ != null && e.getSource() instanceof JSpinner )
            {
                final JSpinner spinner = (JSpinner) e.getSource();
                final double val = ((Number) spinner.getValue()).doubleValue();
                final Color colour;
                // Values equal to a limit count as between; the background is only set when the
                // colour differs.
                if (val < low_)
                {
                    colour = lowColour_;
                }
                else
                if (val > high_)
                {
                    colour = highColour_;
                }
                else
                {
                    colour =  midColour_;
                }
                if( ! getTextField().getBackground().equals( colour ))
                {
                   getTextField().setBackground( colour );
                }
            }
            super.stateChanged( e );
        }
    }

    /**
     * @return the action which moves the display to put the ship at the center
     */
    public Action getLoadWizard()
    {
        return centerAction_;
    }
    
    /**
     * The toolbar button shows only its icon when one was found, otherwise the action's text.
     */
    public JButton getToolBarButton()
    {
        final JButton retval = new JButton( centerAction_ );
        retval.setMargin(new Insets(0, 0, 0, 0));
        if( retval.getIcon() != null )
        {
            retval.setText("");
        }
        return retval;
    }
    public void mouseClicked(MouseEvent me) {}
    public void mousePressed(MouseEvent me) {}

    /**
     * Places a manual beacon fix where the mouse is released, stamped with the current time and
     * heading -1; it skips the valid_ mask and the speed test and goes straight to track_ and to
     * listeners.
     */
    public void mouseReleased(MouseEvent me)
    {
        if( ! adding_ )
        {
            return;
        }
        adding_ = false;
        final Point mpoint = me.getPoint();
        final GeoPoint gpoint = region_.geogFromScreen(Screen.toLogical(mpoint)); 
        final TrackPoint tpoint = new TrackPoint(new LatLong(gpoint), new Date(), -1);
        track_.addPoint(tpoint);
        fireData(tpoint);
    }
    public void mouseEntered(MouseEvent me) {}
    public void mouseExited(MouseEvent me) {}
    
    /**
     * Stand-alone run: a Mercator plot with a coastline layer, the loader on the left, the plot in
     * the centre, its display pane on the right, and a label showing the mouse position.
     */
    public static void main(String[] args)
    {
        final PlotPanel pp;
        try
        {
            pp = new PlotPanel();
        }
        catch( NoClassDefFoundError ncdfe )
        {
            System.out.println( "Check DISPLAY environment" );
            System.exit( 1 );
            return;			// for compiler's benefit
        }
        catch( Throwable t )
        {
            System.out.println( "Check DISPLAY environment" );
            t.printStackTrace();
            System.exit( 1 );
            return;			// for compiler's benefit
        }
        pp.setTitle( "Cruise track");
        final MapProjection proj = new Mercator(150.0);
        // A failure to add the region is only printed, so the window still opens.
        final ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj, new EastNorth(0.0, -3.0e6), 45.0e6, true, false);
        try
        {
            pp.addPlotRegion(region);
        }
        catch( PlotException pe )
        {
            pe.printStackTrace();
        }
        final MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
        try
        {
            reader.open("/home/software/coast/2.01/world.cst");
            region.addDataLayer( new CoastlineDataLayer( reader ));
        }
        catch( java.io.IOException ioe )
        {
            System.err.println( "Coast file not available" );
            ioe.printStackTrace();
        }
        catch( PlotException pe )
        {
            pe.printStackTrace();
        }
        
        final WireLoader sv = new WireLoader();
        
        sv.setRegion(region);
       final JLabel mouse = new JLabel(" ");
        final JFrame frame = new JFrame( "Track" );
        final Container pane = frame.getContentPane();
        pane.add( sv, BorderLayout.WEST );
        pane.add( new PlotPanelGroup(pp), BorderLayout.CENTER );
        pane.add( sv.getDisplayPane(), BorderLayout.EAST );
        pane.add( mouse, BorderLayout.NORTH );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved( MouseEvent e )
            {
                final Point p = e.getPoint();
                mouse.setText("Mouse: "+region.geogFromScreen(Screen.toLogical( p )));
            }
        });
        
        frame.pack();
        frame.setSize(1000,700);
        frame.setVisible( true );
    }
}
