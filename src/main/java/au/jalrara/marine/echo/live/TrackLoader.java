/*
 * Plots a vessel's live position on a ProjectionPlotRegion from two text streams, each read on its
 * own thread from a source chosen with an InputSelecter: NMEA GPS sentences and comma-separated
 * Sonardyne lines. readGPS merges linked sentences into one NMEA record and fires a TrackPoint
 * once the next sentence no longer links to it. readSd turns offset lines and grid-position lines
 * into latitude and longitude and fires those, using the latest GPS point (lastLoc_) or the last
 * type 2 ship position as origin. receive queues each fired GeoPoint onto the Swing event thread,
 * where display either replaces the single point in a data layer or XOR-draws a symbol and a
 * joining line straight onto the plot component, and appends to a track polyline while tracking is
 * on. Each Start button reads Stop while its reader runs, and the reader sets it back when its
 * loop ends.
 */
package au.jalrara.marine.echo.live;

import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.ShipSymbol;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegionEvent;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.Ellipsoid;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.proj.UTM;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.InputSelecter;
import au.jalrara.marine.util.NMEA;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A PlotRegion data loader which displays points being received via a socket.
 */
public class TrackLoader extends AbstractDataLoader
    implements DataListener {

    /** Ship symbol. */
    protected ShipSymbol symbol_;

    /** Socket reader thread */
    protected Thread listener_;

    /** Sonardyne socket reader thread */
    protected Thread listenerSd_;

    /** Projection used for converting Sonardyne fix to geographics. */
    protected UTM utm_;

    /** Projection used for converting Sonardyne fix to geographics. */
    protected UTM utmSd_;

    /** Ship track */
    protected GeoPolyline shipTrack_;

    /** Sonardyne track */
    protected GeoPolyline sdTrack_;

    /** Layer for ship track */
    protected GeogPolylineDataLayer shipLayer_;

    /** Layer for sonardyne track */
    protected GeogPolylineDataLayer sdLayer_;

    /** Last point drawn on the current layer */
    protected Point lastDrawn_;

    /** Last geographic location drawn on the current layer */
    protected GeoPoint lastLoc_;

    /** Last heading */
    protected double lastHeading_;

    /** Last point drawn on the current layer */
    protected Point lastDrawnSd_;

    /** Last geographic location drawn on the current layer */
    protected GeoPoint lastLocSd_;

    /** Last calculated ship location from Sonardyne */
    protected GeoPoint lastSdShip_;

    /** Sonar symbol. */
    protected Symbol symbolSd_;

    /** Colour */
    protected Color colourSd_;

    /** Last raw type1 data */
    protected String sd1_ = "";

    /** Last raw type2 data */
    protected String sd2_ = "";

    /** Last raw x type data */
    protected String sdx_ = "";

    /** Parameters for type 1 messages */
    protected int filt_e_;
    /**
     * Column of the northing within type 1 lines, counted from 1 after the type field, as set by
     * its spinner or a *selected line; 0 matches no column and leaves the northing NaN.
     */
    protected int filt_n_;
    /**
     * Column of the flag within type 1 lines, counted like filt_n_; a line whose flag column holds
     * "0" is skipped entirely.
     */
    protected int flag_;

    /** Whether to use data layers */
    protected boolean useLayers_;

    /** Layer for GPS point locations */
    protected GeogPointDataLayer posLayer_;

    /** Layer for sonardyne beacon locations */
    protected GeogPointDataLayer beaconLayer_;

    /** Input selecter */
    protected InputSelecter gpsIn_;

    /** Sonardyne input selecter */
    protected InputSelecter sdIn_;

    /** Start button */
    protected JButton startButton_;

    /** Message to user */
    protected JLabel message_;

    /** NMEA display */
    protected JTextArea nmea_;

    /** Start button */
    protected JButton startButtonSd_;

    /** Message to user */
    protected JLabel messageSd_;

    /** Sonardyne display */
    protected JTextArea sonardyneData_;

    /** Calculated range */
    protected JLabel range_;

    /** Calculated bearing */
    protected JLabel bearing_;

    /** Easting column spinner */
    protected JSpinner eastingField_;

    /** Northing column spinner */
    protected JSpinner northingField_;

    /** Flag column spinner */
    protected JSpinner flagField_;

    /**
     * Constructs a TrackLoader for the given plotregion.
     */
    public TrackLoader(ProjectionPlotRegion region) {
       // All widgets and layers are built by the no-argument constructor before setRegion is
       // called.
       this();
       setRegion(region);
    }

    /**
     * Constructs a new TrackLoader for later installation into a
     * PlotRegion.
     */
    public TrackLoader() {
        // Registers this loader with addDataListener so that its receive method, as a
        // DataListener, can take the points readGPS and readSd pass to fireData.
        addDataListener(this);

        tabName_ = "Track";
        tabTooltip_ = "vessel track";
        colour_ = Color.yellow;

        // One ShipSymbol serves both drawing modes; display sets its heading before drawing, so
        // heading state carries from one point to the next.
        symbol_ = new ShipSymbol();

        colourSd_ = Color.CYAN;
        symbolSd_ = SampleSymbols.XPLUS;

        // Default type 1 columns: flag first, easting third, northing fourth after the type field;
        // the spinners below start from these values.
        filt_e_ = 3;
        filt_n_ = 4;
        flag_ = 1;

        // Each point layer holds only the latest position; the layers are in the region only while
        // Use layers is ticked, and display replaces their single point on every update.
        posLayer_ =
            new GeogPointDataLayer(
                null,
                new Color[] { colour_ },
                null,
                new Symbol[] { symbol_ });

        beaconLayer_ =
            new GeogPointDataLayer(
                null,
                new Color[] { colourSd_ },
                null,
                new Symbol[] { symbolSd_ });

        posLayer_.setSymbolSize(50.0f);
        beaconLayer_.setSymbolSize(50.0f);

        final JCheckBox useLayer = new JCheckBox("Use layers");
        useLayer.setToolTipText(
            "Using layers may produce cleaner results " + "but be more processor intensive");

        useLayer.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    // Ticking before a region is installed does nothing and useLayers_ keeps its
                    // old value, so display still XOR-draws.
                    if (region_ == null)
                        return;

                    useLayers_ = useLayer.isSelected();
                    if (useLayers_) {
                        try {
                            region_.addDataLayer(posLayer_);
                            region_.addDataLayer(beaconLayer_);
                        }
                        catch (PlotException pe) {
                            pe.printStackTrace();
                        }
                    }
                    else {
                        region_.removeDataLayer(posLayer_);
                        region_.removeDataLayer(beaconLayer_);
                    }
                }
            });

        // The GPS source starts with a fixed default host and port, which initialise can override
        // from properties.
        gpsIn_ = new InputSelecter("203.0.113.10", 3001, "203.0.113.10", 3001, null);

        startButton_ = new JButton("Start");
        startButton_.setToolTipText("Click to start/stop receiving data");

        startButton_.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    startPressed();
                }
            });

        final JCheckBox track = new JCheckBox("Plot track");
        track.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    if (track.isSelected()) {
                        // The polyline and its layer are made only on the first tick and then
                        // reused, so unticking just removes the layer; because shipTrack_ stays
                        // non-null, display keeps appending points while the track is hidden.
                        if (shipTrack_ == null) {
                            shipTrack_ = new GeoPolyline();
                            shipLayer_ =
                                new GeogPolylineDataLayer(
                                    new GeoPolylineSet[] { new GeoPolylineSet(shipTrack_) },
                                    new Color[] { colour_ },
                                    null,
                                    null);
                        }

                        if (region_ != null) {
                            try {
                                region_.addDataLayer(shipLayer_);
                            }
                            catch (PlotException pe) { }
                        }
                    }
                    else {
                        region_.removeDataLayer(shipLayer_);
                    }
                }
            });

        final JButton resetTrack = new JButton("Reset");
        resetTrack.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ie) {
                    // Reset swaps in an empty polyline and rebinds the layer to it, since display
                    // appends to whatever shipTrack_ refers to; before the first tick there is
                    // nothing to reset.
                    if (shipTrack_ != null) {
                        shipTrack_ = new GeoPolyline();
                        shipLayer_.setPolylineSets(
                            new GeoPolylineSet[] { new GeoPolylineSet(shipTrack_) });
                    }
                }
            });

        final JComponent trackPane = new Box(BoxLayout.LINE_AXIS);
        trackPane.add(Box.createHorizontalGlue());
        trackPane.add(track);
        trackPane.add(resetTrack);

        message_ = new JLabel(" ");
        nmea_ = new JTextArea("", 5, 5);
        nmea_.setEditable(false);
        // A zero minimum size lets the enclosing box shrink this area rather than be held open by
        // its text.
        nmea_.setMinimumSize(new Dimension(0, 0));

        final Box gpsPanel = new Box(BoxLayout.Y_AXIS);
        gpsPanel.setBorder(new TitledBorder("GPS source"));
        gpsPanel.add(gpsIn_);
        gpsPanel.add(startButton_);
        gpsPanel.add(trackPane);
        gpsPanel.add(message_);
        gpsPanel.add(new JScrollPane(
            nmea_,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));

        sdIn_ = new InputSelecter("203.0.113.11", 7014, "203.0.113.11", 7014, null);

        startButtonSd_ = new JButton("Start");
        startButtonSd_.setToolTipText("Click to start/stop receiving data");

        startButtonSd_.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    startSdPressed();
                }
            });

        // Each column spinner allows 0 to 50 and writes its value straight into the field readSd
        // reads; readSd also sets these spinners when a *selected line arrives, which runs the
        // same listeners.
        eastingField_ = new JSpinner(new SpinnerNumberModel(filt_e_, 0, 50, 1));
        eastingField_.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    filt_e_ = ((Number)eastingField_.getValue()).intValue();
                }
            });

        northingField_ = new JSpinner(new SpinnerNumberModel(filt_n_, 0, 50, 1));
        northingField_.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    filt_n_ = ((Number)northingField_.getValue()).intValue();
                }
            });

        flagField_ = new JSpinner(new SpinnerNumberModel(flag_, 0, 50, 1));
        flagField_.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    flag_ = ((Number)flagField_.getValue()).intValue();
                }
            });

        final JCheckBox sdtrack = new JCheckBox("Plot track");
        sdtrack.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    if (sdtrack.isSelected()) {
                        // Same create-once-and-reuse handling as the ship track, in the Sonardyne
                        // colour.
                        if (sdTrack_ == null) {
                            sdTrack_ = new GeoPolyline();
                            sdLayer_ =
                                new GeogPolylineDataLayer(
                                    new GeoPolylineSet[] { new GeoPolylineSet(sdTrack_) },
                                    new Color[] { colourSd_ },
                                    null,
                                    null);
                        }

                        if (region_ != null) {
                            try {
                                region_.addDataLayer(sdLayer_);
                            }
                            catch (PlotException pe) { }
                        }
                    }
                    else {
                        region_.removeDataLayer(sdLayer_);
                    }
                }
            });

        final JButton resetSdTrack = new JButton("Reset");
        resetSdTrack.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ie) {
                    if (sdTrack_ != null) {
                        sdTrack_ = new GeoPolyline();
                        sdLayer_.setPolylineSets(
                            new GeoPolylineSet[] { new GeoPolylineSet(sdTrack_) });
                    }
                }
            });

        final JComponent sdTrackPane = new Box(BoxLayout.LINE_AXIS);
        sdTrackPane.add(Box.createHorizontalGlue());
        sdTrackPane.add(sdtrack);
        sdTrackPane.add(resetSdTrack);

        messageSd_ = new JLabel(" ");

        range_ = new JLabel(" ");
        bearing_ = new JLabel(" ");
        // Two single-column grids side by side keep each caption aligned with its value label.
        final JComponent sdLabels = new JPanel(new GridLayout(0, 1));
        final JComponent sdFields = new JPanel(new GridLayout(0, 1));
        sdLabels.add(new JLabel("Range"));
        sdFields.add(range_);
        sdLabels.add(new JLabel("Bearing"));
        sdFields.add(bearing_);

        final Box sdPanel = new Box(BoxLayout.X_AXIS);
        sdPanel.add(sdLabels);
        sdPanel.add(sdFields);

        sonardyneData_ = new JTextArea("", 3, 3);
        sonardyneData_.setEditable(false);
        sonardyneData_.setMinimumSize(new Dimension(0, 0));

        final Box fieldPanel = new Box(BoxLayout.X_AXIS);
        fieldPanel.add(new JLabel("Type 1 fields: filt_n"));
        fieldPanel.add(northingField_);
        fieldPanel.add(new JLabel(" filt_e"));
        fieldPanel.add(eastingField_);
        fieldPanel.add(new JLabel(" flag"));
        fieldPanel.add(flagField_);

        final Box sonardynePanel = new Box(BoxLayout.Y_AXIS);
        sonardynePanel.setBorder(new TitledBorder("SONARDYNE source"));
        sonardynePanel.add(sdIn_);
        sonardynePanel.add(startButtonSd_);
        sonardynePanel.add(sdTrackPane);
        sonardynePanel.add(sdPanel);
        sonardynePanel.add(fieldPanel);
        sonardynePanel.add(messageSd_);
        sonardynePanel.add(new JScrollPane(
            sonardyneData_,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));

        // Stacks the GPS box, the Sonardyne box and the layer checkbox vertically in the loader
        // panel.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.add(gpsPanel);
        this.add(sonardynePanel);
        this.add(useLayer);
    }

    /**
     * To handle the start button press
     */
    protected void startPressed() {
        // The button text holds the run state: Start means no GPS reader is running. readGPS sets
        // it back to Start when its loop ends, so the Stop branch only interrupts the thread.
        if (startButton_.getText().equals("Start")) {
            try {
                // If the source cannot be opened, the error is shown in the message label and the
                // button stays on Start.
                final BufferedReader in = gpsIn_.getReader();

                final Thread listener = new Thread(new Runnable() {
                        public void run() {
                            readGPS(in);
                        }
                    });

                listener.start();
                // listener_ is the thread the Stop branch interrupts and readGPS clears on exit.
                listener_ = listener;
                startButton_.setText("Stop");
            }
            catch (Exception e) {
                message_.setText(e.toString());
            }
        }
        else { // stop button
            final Thread listener = listener_;
            if (listener != null) {
                // The reader notices the interrupt only after its current readLine returns or
                // times out.
                listener.interrupt();
            }
            else
                System.err.println("Attempt to stop null listener");
        }
    }

    /**
     * Reads the port for NMEA GPS records, builds a list of returned
     * data and sends data to external class when updated.
     */
    protected void readGPS(BufferedReader in) {
        // head is the record built from linked sentences; it is fired when a sentence arrives that
        // does not link to it, or when the loop ends.
        boolean running = true;
        NMEA head = null;
        boolean sent = false; // is head position sent

        while (running) {
            try {
                final String data = in.readLine();

                // Null from readLine means the stream ended; the loop ends through its condition,
                // so the final head is still fired below.
                if (data == null) { // end of input
                    running = false;
                    continue;
                }

                // Blank lines are skipped without touching head.
                if ("".equals(data.trim()))
                    continue;

                final NMEA nmea = new NMEA(data);

                if (head == null)
                    head = nmea;
                else {
                    // The new sentence becomes head when it adds what head lacks: a position
                    // counts first, then, with equal position status, a time or date head lacks.
                    // Example: head has a time but no position and the new sentence has a
                    // position, so prefer is true.
                    final boolean prefer =
                        (nmea.hasPos() && !head.hasPos()) ||
                            (nmea.hasPos() == head.hasPos() &&
                                ((nmea.hasTime() && !head.hasTime()) || (nmea.hasDate() && !head.hasDate())));

                    // When link accepts the sentence it joins the current record and its text is
                    // appended to the display; a refusal starts a new record, so the finished head
                    // is fired if it has a position and the display restarts with the new
                    // sentence.
                    if (nmea.link(head, prefer)) {
                        nmea_.setText(nmea_.getText() + "\n" + data);
                        if (prefer)
                            head = nmea;
                    }
                    else {
                        nmea_.setText(data);

                        if (!sent && head.hasPos())
                            fireData(new TrackPoint(head, null));

                        head = nmea;
                        sent = false;
                    }
                }
            }
            catch (SocketTimeoutException ste) { /*keep looping*/ }
            catch (IOException ioe) {
                // An I/O error other than a timeout ends the loop; timeouts fall through to the
                // interrupt check, so Stop still acts while no data arrives.
                ioe.printStackTrace();
                message_.setText(ioe.toString());
                running = false;
            }

            // Thread.interrupted also clears the flag; this check after each line or timeout is
            // how Stop ends the loop.
            if (Thread.interrupted())
                running = false;
        }

        // Flushes the last record on every exit, including Stop, so a position received just
        // before stopping is still plotted.
        if (!sent && head != null && head.hasPos())
            fireData(new TrackPoint(head, null));

        try {
            in.close();
        }
        catch (IOException ioe) { }

        // Clearing listener_ and resetting the button text on the event thread return the GPS
        // controls to idle.
        listener_ = null;
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    startButton_.setText("Start");
                }
            });
    }

    /**
     * To handle the start button press
     */
    protected void startSdPressed() {
        // Mirrors startPressed for the Sonardyne source, using listenerSd_, messageSd_ and readSd.
        if (startButtonSd_.getText().equals("Start")) {
            try {
                final BufferedReader in = sdIn_.getReader();

                final Thread listener = new Thread(new Runnable() {
                        public void run() {
                            readSd(in);
                        }
                    });

                listener.start();
                listenerSd_ = listener;
                startButtonSd_.setText("Stop");
            }
            catch (Exception e) {
                messageSd_.setText(e.toString());
            }
        }
        else { // stop button
            final Thread listener = listenerSd_;
            if (listener != null) {
                listener.interrupt();
            }
        }
    }

    /**
     * Reads SONARDYNE data, builds a list of returned data and sends data
     * to external class when updated.
     */
    protected void readSd(BufferedReader in) {
        // ok records whether the last line parsed: a parse error after good data sets it false and
        // reading resumes after a one-second pause, while a second error before any good line
        // stops the reader.
        boolean running = true;
        boolean ok = true;

        while (running) {
            try {
                // ok is false at the start of every outer pass except the first, so this pause
                // runs before each retry, whether after end of input, a timeout or a parse error.
                if (!ok)
                    Thread.sleep(1000); // wait a sec

                String line;

                // The label lets a zero flag in a type 1 line abandon the whole line from inside
                // the column loop. When readLine returns null the inner loop ends and the outer
                // loop pauses and polls the reader again instead of stopping.
                lines: while (running && (line = in.readLine()) != null) {
                    // An interrupt stops the loop only after the current line has been handled.
                    if (Thread.interrupted())
                        running = false;

                    if ("".equals(line.trim()))
                        continue;

                    // The Sonardyne grid projection is built once with a fixed zone; type 2
                    // positions and coordinate lines are inverted through it.
                    if (utmSd_ == null) {
                        utmSd_ = new UTM(55, true);
                        utmSd_.setEllipsoid(new Ellipsoid());
                    }

                    // The ship projection is built once, from the first GPS location, with the
                    // six-wide band formula: an x of 10 gives 10 / 6 + 31 = 32.67, truncated to
                    // zone 32, and a y below 0 selects the southern flag. Later GPS points reuse
                    // it.
                    if (utm_ == null && lastLoc_ != null) {
                        utm_ =
                            new UTM(
                                (int)((lastLoc_.x / 6) + 31),
                                lastLoc_.y < 0);
                        utm_.setEllipsoid(new Ellipsoid());
                    }

                    // The first field picks the line kind: 1, 2, *selected, anything longer than
                    // three characters as a raw easting, or any other short code, which is only
                    // shown. A line of only commas has no first token and throws
                    // NoSuchElementException, handled like a parse error.
                    final StringTokenizer tokens = new StringTokenizer(line, ",");
                    final String token1 = tokens.nextToken();

                    if ("1".equals(token1)) {
                        sd1_ = line;

                        double easting = Double.NaN;
                        double northing = Double.NaN;
                        // Only as many fields as the highest configured column are read. With the
                        // defaults filt_e_ 3, filt_n_ 4 and flag_ 1, x is 4: field 1 is the flag,
                        // field 3 the easting and field 4 the northing. When two settings share a
                        // column, the else-if order gives easting priority over northing and
                        // northing over flag; a column beyond a short line leaves its value NaN.
                        int x = filt_e_ > filt_n_ ? filt_e_ : filt_n_;
                        if (x < flag_)
                            x = flag_;
                        for (int i = 1; i <= x && tokens.hasMoreTokens(); i++) {
                            String token = tokens.nextToken();
                            if (filt_e_ == i)
                                easting = Double.parseDouble(token);
                            else if (filt_n_ == i)
                                northing = Double.parseDouble(token);
                            else if (flag_ == i) {
                                // a zero flag skips the whole line
                                if ("0".equals(token))
                                    continue lines;
                            }
                        }

                        // The int casts truncate range and bearing to whole units. Example easting
                        // 100, northing -100: range sqrt(20000) = 141.42 becomes 141.0; atan(-1)
                        // gives -45, and the negative northing adds 180, giving 135.
                        final double range = (int)Math.sqrt(easting * easting + northing * northing);
                        double bearing;

                        // A zero northing is settled before the division: -90 for a negative
                        // easting, otherwise 90.
                        if (northing == 0d)
                            bearing = (easting < 0d ? -90 : 90);
                        else {
                            bearing = (int)(Math.atan(easting / northing) * 180 / Math.PI);
                            // atan only covers -90 to 90, so a negative northing moves the angle
                            // into the opposite half and a still-negative angle is wrapped into 0
                            // to 360; easting -100, northing 100 gives -45, then 315.
                            if (northing < 0)
                                bearing += 180;
                            if (bearing < 0)
                                bearing += 360;
                        }

                        // Both values are doubles, so the labels show a trailing .0, such as
                        // 135.0.
                        bearing_.setText(bearing + "");
                        range_.setText(range + "");

                        final LatLong ll = new LatLong();
                        // The offsets are added in grid units to the ship's projected position:
                        // the GPS point through utm_ when one exists, otherwise the last type 2
                        // ship position, which is already in utmSd_ grid units. With neither, the
                        // line is dropped and the text display is not refreshed.
                        if (lastLoc_ != null) {
                            final GeoPoint pos = new GeoPoint();
                            utm_.forward(lastLoc_, pos);
                            final GeoPoint up = new GeoPoint(pos.x + easting, pos.y + northing);
                            utm_.inverse(up, ll);
                        }
                        else if (lastSdShip_ != null) {
                            final GeoPoint up = new GeoPoint(lastSdShip_.x + easting, lastSdShip_.y + northing);
                            utmSd_.inverse(up, ll);
                        }
                        else
                            continue;

                        // display sends any point that is not a TrackPoint to its beacon branch.
                        fireData(ll);
                    }
                    else if ("2".equals(token1)) {
                        sd2_ = line;

                        // Type 2 lines are fixed-layout: the flag is the third field after the
                        // type and easting and northing are the 15th and 16th. Too few fields
                        // throws NoSuchElementException, which is handled like a bad number.
                        tokens.nextToken();
                        tokens.nextToken();
                        final int flag = Integer.parseInt(tokens.nextToken());
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        final double easting = Double.parseDouble(tokens.nextToken());
                        final double northing = Double.parseDouble(tokens.nextToken());

                        // A zero flag keeps the previous ship position; only a nonzero flag
                        // replaces lastSdShip_, which type 1 lines use as origin while no GPS
                        // point exists.
                        if (flag != 0) {
                            lastSdShip_ = new GeoPoint(easting, northing);
                        }
                    }
                    else if ("*selected".equals(token1)) {
                        // Only a *selected line whose second field is 1 reassigns columns; each
                        // following name is numbered from 1 in order, matching how type 1 fields
                        // are counted. Example: *selected,1,flag,x,filt_e,filt_n sets flag 1,
                        // filt_e 3 and filt_n 4. Names not listed keep their old columns.
                        if ("1".equals(tokens.nextToken())) {
                            int i = 1;
                            while (tokens.hasMoreTokens()) {
                                String token = tokens.nextToken();
                                if ("filt_e".equals(token)) {
                                    filt_e_ = i;
                                    eastingField_.setValue(new Integer(i));
                                }
                                else if ("filt_n".equals(token)) {
                                    filt_n_ = i;
                                    northingField_.setValue(new Integer(i));
                                }
                                else if ("flag".equals(token)) {
                                    flag_ = i;
                                    flagField_.setValue(new Integer(i));
                                }
                                i++;
                            }
                        }
                    }
                    else if (token1.length() > 3) {
                        // A first field longer than three characters is read as an easting with
                        // the northing after it, both in utmSd_ grid units, and converted
                        // directly; non-numeric text raises NumberFormatException.
                        sdx_ = line;

                        final double easting = Double.parseDouble(token1);
                        final double northing = Double.parseDouble(tokens.nextToken());
                        final GeoPoint up = new GeoPoint(easting, northing);
                        final LatLong ll = new LatLong();
                        utmSd_.inverse(up, ll);
                        fireData(ll);
                    }
                    else {
                        // Other short type codes are only kept for the text display.
                        sdx_ = line;
                    }

                    // The text area shows the latest line of each kind, one per row; getting here
                    // marks the line as parsed and clears the error state.
                    sonardyneData_.setText(sd1_ + "\n" + sd2_ + "\n" + sdx_);
                    ok = true;
                }
            }
            catch (SocketTimeoutException ste) { /*keep looping*/ }
            catch (IOException ioe) {
                // An I/O error stops the reader at once, unlike timeouts and parse errors.
                ioe.printStackTrace();
                messageSd_.setText(ioe.toString());
                running = false;
            }
            catch (NumberFormatException | NoSuchElementException nfe) {
                // The error goes to standard output and the message label; whether reading
                // continues depends on ok.
                System.out.println(nfe.toString());
                messageSd_.setText(nfe.toString());
                if (ok)
                    ok = false;
                else
                    running = false;
            }
            catch (InterruptedException ie) { running = false; }

            // Every exit from the inner loop, normal or by exception, leaves ok false, so the next
            // pass waits a second first and a parse error before any good line stops the reader.
            ok = false; // default to not so good at start of next loop
        }

        // Cleanup mirrors readGPS: close the reader, clear listenerSd_ and reset the button on the
        // event thread.
        try {
            in.close();
        }
        catch (IOException ioe) { ioe.printStackTrace();}

        listenerSd_ = null;
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    startButtonSd_.setText("Start");
                }
            });
    }

    // event handler methods --------------------------------------
    public void dataLayerAdded(PlotRegionEvent e) { lastDrawn_ = null;}
    /**
     * Any change to the region's layers or extent moves where points fall on screen, so clearing
     * lastDrawn_ stops display from XOR-erasing at a pixel where the ship symbol no longer is.
     */
    public void dataLayerEvent(PlotRegionEvent e) { lastDrawn_ = null;}
    public void dataLayerLowered(PlotRegionEvent e) { lastDrawn_ = null;}
    public void dataLayerRaised(PlotRegionEvent e) { lastDrawn_ = null;}
    public void dataLayerRemoved(PlotRegionEvent e) { lastDrawn_ = null;}
    public void extentChanged(PlotRegionEvent e) { lastDrawn_ = null;}
    public void plotRegionEditable(PlotRegionEvent e) { }

    /**
     * Methods to handle data received.
     */
    public void receive(final Object o) {
        // Only GeoPoints are handled, and drawing is queued on the Swing event thread, so receive
        // may be called from any thread, such as the reader threads.
        if (o instanceof GeoPoint) {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        display((GeoPoint)o);
                    }
                });
        }
    }

    /**
     * Plots the given point.
     */
    public void display(GeoPoint gpoint) {
        // p is the device pixel of the new point; lp becomes the pixel of the previous point of
        // the same kind, recomputed under the current projection.
        final Point p = Screen.toDevice(region_.geogToScreen(gpoint));
        Point lp = null;

        if (gpoint instanceof TrackPoint) {
            final TrackPoint track = (TrackPoint)gpoint;
            double heading = track.getHeading();

            // A TrackPoint without a heading keeps the last one, so the ship symbol does not turn.
            if (Double.isNaN(heading))
                heading = lastHeading_;

            if (lastLoc_ != null)
              lp = Screen.toDevice(region_.geogToScreen(lastLoc_));
            // Nothing is redrawn when heading, pixel and location are all unchanged; such a repeat
            // point is not added to the track either.
            if (heading == lastHeading_ && p.equals(lp) && gpoint.equals(lastLoc_))
                return;

            // In layer mode the shared symbol's heading is set and the point layer is given the
            // single new point.
            if (useLayers_) {
                symbol_.setHeading(heading);
                posLayer_.setPointSets(new GeoPointSet[] { new GeoPointSet(gpoint) });
            }
            else {
                final Component c = region_.getPlotPanel().getDrawingComponent();
                final Graphics g = c.getGraphics();
                // In XOR mode drawing the symbol a second time at the same place erases it, which
                // is how the previous ship symbol is removed without repainting the plot.
                g.setXORMode(colour_);

                // blank last location
                if (lastLoc_ != null) {
                    // The old symbol is erased only if the previous location still maps to the
                    // pixel where it was drawn; after a region change lastDrawn_ is null and no
                    // erase is tried, since drawing there would add a stray symbol instead.
                    if (lp.equals(lastDrawn_)) {
                        symbol_.draw(g, lastDrawn_.x, lastDrawn_.y, 50);
                    }
                }

                // The heading changes only after the erase, so the old symbol is redrawn with the
                // heading it was drawn with and cancels exactly.
                if (heading != lastHeading_) {
                    symbol_.setHeading(heading);
                    lastHeading_ = heading;
                }

                lastDrawn_ = p;
                symbol_.draw(g, p.x, p.y, 50);
                g.setPaintMode();
                // The joining line is drawn in paint mode, so track lines stay on screen while the
                // symbols are XORed.
                if (lp != null) {
                    g.setColor(colour_);
                    g.drawLine(lp.x, lp.y, p.x, p.y);
                }
            }

            // lastLoc_ is updated in both modes; readSd uses it as the origin for type 1 offsets.
            lastLoc_ = gpoint;
            if (shipTrack_ != null)
                shipTrack_.addPoint(gpoint);
        }
        else { // sonardyne
            // Beacon points follow the same pattern with the Sonardyne symbol, drawn at size 20
            // and with no heading.
            if (lastLocSd_ != null)
                lp = Screen.toDevice(region_.geogToScreen(lastLocSd_));
            if (p.equals(lp) && gpoint.equals(lastLocSd_))
                return;

            if (useLayers_)
                beaconLayer_.setPointSets(new GeoPointSet[] { new GeoPointSet(gpoint) });
            else {
                final Component c = region_.getPlotPanel().getDrawingComponent();
                final Graphics g = c.getGraphics();
                g.setXORMode(colourSd_);

                if (lastLocSd_ != null) {
                    if (lp.equals(lastDrawnSd_))
                        symbolSd_.draw(g, lastDrawnSd_.x, lastDrawnSd_.y, 20);
                }

                // lastDrawnSd_ is set before drawing because the new symbol is drawn at its
                // coordinates.
                lastLocSd_ = gpoint;
                lastDrawnSd_ = p;
                symbolSd_.draw(g, lastDrawnSd_.x, lastDrawnSd_.y, 20);
                g.setPaintMode();
                if (lp != null) {
                    g.setColor(colourSd_);
                    g.drawLine(lp.x, lp.y, p.x, p.y);
                }
            }

            if (sdTrack_ != null)
                sdTrack_.addPoint(gpoint);
        }
    }

    /**
     * Initialises the object from the given properties with keys beginning
     * with the given prefix.
     */
    public void initialise(Properties prop, String name) {
        // Keys are the name plus a suffix, such as name.host or name.sonardyne.port; absent keys
        // leave the defaults set in the constructor.
        super.initialise(prop, name);
        try {
            final String host = prop.getProperty(name + ".host");
            if (host != null)
                gpsIn_.setHosts(host);

            final String sdhost = prop.getProperty(name + ".sonardyne.host");
            if (sdhost != null)
                sdIn_.setHosts(sdhost);

            // One try covers all keys, so a non-numeric port prints a trace and skips every key
            // after it; a bad name.port leaves the Sonardyne port and both methods unchanged.
            final String port = prop.getProperty(name + ".port");
            if (port != null)
                gpsIn_.setPorts(Integer.valueOf(port).intValue());

            final String sdport = prop.getProperty(name + ".sonardyne.port");
            if (sdport != null)
                sdIn_.setPorts(Integer.valueOf(sdport).intValue());

            // Method names match ignoring case: tcp selects input 1, udp 0 and file 3; any other
            // value leaves the selection as it was.
            final String input = prop.getProperty(name + ".method");
            if ("tcp".equalsIgnoreCase(input))
                gpsIn_.setInput(1);
            if ("udp".equalsIgnoreCase(input))
                gpsIn_.setInput(0);
            if ("file".equalsIgnoreCase(input))
                gpsIn_.setInput(3);

            final String sdinput = prop.getProperty(name + ".sonardyne.method");
            if ("tcp".equalsIgnoreCase(sdinput))
                sdIn_.setInput(1);
            if ("udp".equalsIgnoreCase(sdinput))
                sdIn_.setInput(0);
            if ("file".equalsIgnoreCase(sdinput))
                sdIn_.setInput(3);

        }
        catch (NumberFormatException nfe) { nfe.printStackTrace();}
    }

    /**
     * Application entry.
     */
    public static void main(String[] args) {
      // If a PlotPanel cannot be created, for example with no graphics display available, the
      // program exits with status 1.
      PlotPanel pp = null;
      try {
          pp = new PlotPanel();
      } catch ( NoClassDefFoundError ncdfe) {
          System.out.println("Check DISPLAY environment");
          System.exit(1);
      } catch ( Throwable t ) {
          System.out.println("Check DISPLAY environment");
          t.printStackTrace();
          System.exit(1);
      }

      pp.setTitle("Cruise track");
      // The map region is built and added before the coastline and the loader; a missing coastline
      // file is only logged, leaving the plot without coasts.
      final MapProjection proj = new Mercator(150.0);
      final ProjectionPlotRegion region =
          new ProjectionPlotRegion(pp, proj, new EastNorth(0,-3000000), 45000000, true, false);

      try { pp.addPlotRegion(region);
      } catch ( PlotException pe ) { pe.printStackTrace(); }

      final MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
      try {
          reader.open("/home/software/coast/2.01/world.cst");
          region.addDataLayer(new CoastlineDataLayer(reader));
      }  catch ( IOException ioe) {
          System.err.println("Coast file not available");
          ioe.printStackTrace();
      } catch ( PlotException pe ) { pe.printStackTrace(); }

      // The loader gets the region at construction, so its layer and track checkboxes work from
      // the start.
      final TrackLoader sv = new TrackLoader(region);

      // Create display
      final JLabel mouse = new JLabel(" ");
      // Presets the file used when the GPS input is set to read from a file.
      sv.gpsIn_.setFile("/home/raid1/rawVoyageData/ss200407/ss_user/cpio_1/archive/nav/ss04218v00.gpd");

      final JFrame frame = new JFrame("Track");
      final Container pane = frame.getContentPane();
      pane.add(sv, BorderLayout.WEST);
      pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
      pane.add(mouse, BorderLayout.NORTH);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      // Moving the mouse over the plot shows the geographic position under the cursor, converting
      // the device point back through the region.
      pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                final Point p = e.getPoint();
                mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
            }
        });

      // The fixed size set after pack replaces the packed size.
      frame.pack();
      frame.setSize( 1000, 700 );
      frame.setVisible(true);
    }
}
