/*
 * Builds a Swing panel that loads ES60 files, or CSV files saved earlier, on background threads,
 * turns each file into a polyline layer on a map plot region, and exports tracks as CSV, .gps.csv
 * or .fnv text with optional .inf summary files. Parsed lines are cached in dataMap_, keyed by
 * ES60File, while the inherited trackMap_ holds the plot layer for the same key; addLine and the
 * removal methods keep the two maps in step. Four date spinner models hold the overall data span
 * and the chosen display window. Any change to them runs showRange, which adds, trims or removes
 * layers so only points inside the window are plotted, and repaints the TimeLine strip. Mouse
 * tracking finds the nearest point by scanning every track layer currently in the region.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.GUIUtilities;
import au.jalrara.app.ui.IntegerSpinner;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegionEvent;
import au.jalrara.dmpl.plot.primitives.PlotRegionListener;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.dataview.LoadEvent;
import au.jalrara.marine.echo.data.SwathInfo;
import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.ES60Line;
import au.jalrara.marine.echo.data.es60.ES60NMEA;
import au.jalrara.marine.echo.data.es60.ES60Point;
import au.jalrara.marine.echo.data.es60.ES60Record;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.LeftBox;
import au.jalrara.marine.util.RemovablePane;
import au.jalrara.marine.util.TimeRangeModel;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

/**
 * Implementation of a LayerLoader to load ES60 survey data
 */
public class ES60SurveyLoader extends AbstractDataLoader {
    
    /** The first instance created, used as the default
     */
    public static ES60SurveyLoader defaultES60SurveyLoader = null;
    /** Get the instance of the default ES60SurveyLoader
     */
    static public ES60SurveyLoader getInstance() {
        // The first call builds a whole framed loader. The ES60SurveyLoader constructed inside
        // getFramedLoader registers itself as the default, so the static field is set by the time
        // it is returned. Closing that window does nothing, so the shared instance stays usable.
        if (defaultES60SurveyLoader == null) {
            JFrame frame = getFramedLoader();
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setVisible(true);
        }
        return defaultES60SurveyLoader;
    }
    /** Map from ES60 File to its parsed line to prevent repeatedly parsing each file.
     */
    protected java.util.Map<ES60File, ES60Line> dataMap_ = null;
    /** An array of the files in this session (ES60 files actaully read, not just selected)
     */
    protected ES60File[] currFiles_ = null;
    protected int[] lastNearestIndex_;
    /** Last path used to load files from
     */
    protected java.io.File lastPath_ = null;
    /** Text field selecting the cruise identifier 
     */
    protected javax.swing.JTextField cruise_;
    /** Text field selecting the data resolution 
     */
    protected au.jalrara.app.ui.IntegerSpinner resolution_;
    /** button to resolve based on record time
     */
    protected JRadioButton resolveRecord_;
    /** button to resolve based on GPS time
     */
    protected JRadioButton resolveGPS_;
    /** button indicating all NMEA sentences should be loaded
     */
    protected JRadioButton allNmea_;
    /** button indicating only GGA sentences should be loaded
     */
    protected JRadioButton ggaOnly_;
    /** button indicating only GLL sentences should be loaded
     */
    protected JRadioButton gllOnly_;
    /** button indicating only RMC sentences should be loaded
     */
    protected JRadioButton rmcOnly_;
    /** Spinner selecting the start of loaded data
     */
    protected SpinnerDateModel startOfData_;
    /** Spinner selecting the end of loaded data
     */
    protected SpinnerDateModel endOfData_;
    /** Spinner selecting start of display window
     */
    protected SpinnerDateModel startOfDisplay_;
    /** Spinner selecting end of display window
     */
    protected SpinnerDateModel endOfDisplay_;
    /** Spinner selecting time zone of spinners
     */
    protected au.jalrara.app.ui.TimestampSpinner timeZone_;
    /** TimeScroller
     */
    protected JScrollBar dateRange_;
    /** TimeLine
     */
    protected TimeLine timeline_;
    /** Load file chooser. Null till needed
     */
    protected JFileChooser loadChooser_;
    /** Load CSV file chooser. Null till needed
     */
    protected JFileChooser csvChooser_;
    /** save chooser. Null till needed
     */
    protected JFileChooser saveChooser_;
    /** Text field giving CSV delimiter
     */
    protected javax.swing.JTextField delim_;
    /** Comma delimit CSV Files
     */
    protected javax.swing.JCheckBox commaDelim_;
    /** tab delimit CSV Files
     */
    protected javax.swing.JCheckBox tabDelim_;
    /** Print Speed in CSV Files
     */
    protected javax.swing.JCheckBox speed_;
    /** Append to existing save files
     */
    protected javax.swing.JCheckBox append_;
    /** output an .inf file
     */
    protected javax.swing.JCheckBox info_;
    /** Save selected tracks button
     */
    protected JButton saveButton_;
    /** File filter for selecting save file formats
     */
    protected javax.swing.filechooser.FileFilter[] saveFilters_;
    /** Extensions of the save formats
     */
    static public final String[] SAVE_EXT = { ".csv", ".gps.csv", ".fnv" };
    /** Milliseconds in a day
     */
    static public final long MILLIS_PER_DAY = 86400000;

    /** Constructor
     */
    public ES60SurveyLoader(ProjectionPlotRegion region) {
        // this() must run first so the default-instance registration and every widget, including
        // timeline_, exist before setRegion registers timeline_ as a plot region listener.
        this();
        setRegion(region);
    }

    /** Constructor
     */
    public ES60SurveyLoader() {
        // Only the first instance ever constructed becomes the default; later instances leave the
        // field alone, so getInstance keeps returning that first one.
        if (defaultES60SurveyLoader == null) {
            defaultES60SurveyLoader = this;
        }
        tabName_       = "ES60";
        tabTooltip_    = "ES60 files to view tracks of";
        dataMap_       = new java.util.TreeMap<ES60File, ES60Line>();

        // The "mountpoint" system property seeds the starting directory for every file chooser.
        // When it is unset, lastPath_ stays null and the choosers open in their own default
        // directory until a load sets it.
        String mountpoint                                 = System.getProperty("mountpoint");
        if (mountpoint != null) {
            lastPath_                                     = new File(mountpoint);
        }

        // Initialise the main component
        datasetTable_                                     = initDatasetTable(new TrackMapTableModel("Layer", false, false, true));
        // The table's model is a TrackMapTableModel; showRange casts it to AbstractTableModel to
        // fire a full refresh after layers change.
        datasetTable_.setPreferredScrollableViewportSize(new Dimension(50, 200));

        // Initialise Time selector
        timeZone_                                         = new TimestampSpinner(128);
        // Each of the four date spinners listens for the "TimeZone" property of timeZone_, so all
        // of them display dates in the same zone. The numeric constructor arguments are passed
        // through unchanged.
        TimestampSpinner startOfData                      = new TimestampSpinner(63);
        startOfData.setToolTipText("Start of first file loaded");
        timeZone_.addPropertyChangeListener("TimeZone", startOfData);
        startOfData_                                      = startOfData.getModel();
        // Every change to any of the four date models runs showRange. The setValue calls made by
        // addLine and removeDataSet therefore also re-filter the plotted layers.
        startOfData_.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    showRange();
                }
            });

        TimestampSpinner endOfData                        = new TimestampSpinner(63);
        endOfData.setToolTipText("End of last file loaded");
        timeZone_.addPropertyChangeListener("TimeZone", endOfData);
        endOfData_                                        = endOfData.getModel();
        endOfData_.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    showRange();
                }
            });

        TimestampSpinner startOfDisplay                   = new TimestampSpinner(159);
        startOfDisplay.setToolTipText("Ignore data before this time");
        timeZone_.addPropertyChangeListener("TimeZone", startOfDisplay);
        startOfDisplay_                                   = startOfDisplay.getModel();
        startOfDisplay_.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    showRange();
                }
            });
        startOfDisplay.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        TimestampSpinner endOfDisplay                        = new TimestampSpinner(31);
        endOfDisplay.setToolTipText("Ignore data after this time");
        timeZone_.addPropertyChangeListener("TimeZone", endOfDisplay);
        endOfDisplay_                                        = endOfDisplay.getModel();
        endOfDisplay_.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    showRange();
                }
            });
        // endOfDisplay also follows the "TimeZone" property of the start-of-display spinner, in
        // addition to timeZone_.
        startOfDisplay.addPropertyChangeListener("TimeZone", endOfDisplay);
        endOfDisplay.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        // The scrollbar and both sliders are driven by TimeRangeModel instances over the same date
        // models. The scrollbar gets both display ends, and each slider gets one display end, all
        // bounded by the data start and end.
        dateRange_                                        = new JScrollBar(JScrollBar.HORIZONTAL);
        dateRange_.setModel(new TimeRangeModel(startOfData_, endOfData_, startOfDisplay_, endOfDisplay_));

        javax.swing.JSlider startSlider                   = new javax.swing.JSlider(new TimeRangeModel(startOfData_, endOfData_, startOfDisplay_));

        javax.swing.JSlider endSlider                     = new javax.swing.JSlider(new TimeRangeModel(startOfData_, endOfData_, endOfDisplay_));

        // timeline_ listens to all four date models, so its strip repaints whenever the data span
        // or the display window moves. setRegion also attaches it to the plot region.
        timeline_                                         = new TimeLine();
        startOfData_.addChangeListener(timeline_);
        endOfData_.addChangeListener(timeline_);
        startOfDisplay_.addChangeListener(timeline_);
        endOfDisplay_.addChangeListener(timeline_);

        JPanel timePane                                   = new JPanel(new GridLayout(1, 1));
        timePane.add(timeline_);
        timePane.setBorder(new javax.swing.border.EmptyBorder(0, 7, 0, 7));

        // Create Load...
        cruise_                                           = new javax.swing.JTextField("", 10);
        cruise_.setToolTipText("Name to give to cruises when loading");
        nostretch(cruise_);
        JLabel cruise                                     = new JLabel("Cruise:");
        cruise.setLabelFor(cruise_);
        cruise.setDisplayedMnemonic('C');

        // The four sentence buttons share one ButtonGroup, so only one is selected at a time. load
        // and convertPressed test GGA, then GLL, then RMC, and fall back to the all-sentences code
        // 0.
        allNmea_                                          = new JRadioButton("All NMEA", true);
        allNmea_.setToolTipText("Load information on all NMEA sentences");
        allNmea_.setMnemonic('N');

        ggaOnly_                                          = new JRadioButton("GGA only", false);
        ggaOnly_.setToolTipText("Load information from NMEA GGA sentences only");
        ggaOnly_.setMnemonic('G');

        gllOnly_                                          = new JRadioButton("GLL only", false);
        gllOnly_.setToolTipText("Load information from NMEA GLL sentences only");

        rmcOnly_                                          = new JRadioButton("RMC only", false);
        rmcOnly_.setToolTipText("Load information from NMEA RMC sentences only");

        ButtonGroup sentences                             = new javax.swing.ButtonGroup();
        sentences.add(allNmea_);
        sentences.add(ggaOnly_);
        sentences.add(gllOnly_);
        sentences.add(rmcOnly_);

        // The resolution is in whole seconds and defaults to 60. load passes it on as a decimal
        // string property, and convertPressed multiplies it by 1000L to get milliseconds for
        // include.
        resolution_                                       = new IntegerSpinner(60, 6, "Enter the time resolution of data to read, in seconds");
        resolution_.setMaximumSize(resolution_.getPreferredSize());
        JLabel resLabel                                   = new JLabel("Resolution");
        resLabel.setLabelFor(resolution_);
        resLabel.setDisplayedMnemonic('R');

        // load turns the Telegram/GPS choice into the strings "PC" or "GPS", and loadDataSet turns
        // it back into a boolean by comparing with "GPS". include then compares either logged
        // record times or NMEA times.
        resolveRecord_                                    = new JRadioButton("Telegram", true);
        resolveRecord_.setToolTipText("Determine resolution from logged timestamp (logging PC)");

        resolveGPS_                                       = new JRadioButton("GPS", false);
        resolveGPS_.setToolTipText("Determine resolution from GPS timestamps if available");

        ButtonGroup resolveGroup                          = new ButtonGroup();
        resolveGroup.add(resolveGPS_);
        resolveGroup.add(resolveRecord_);

        Box resPane                                       = new Box(BoxLayout.X_AXIS);
        resPane.add(resLabel);
        resPane.add(resolution_);
        resPane.add(resolveRecord_);
        resPane.add(resolveGPS_);
        resPane.add(Box.createHorizontalGlue());

        // Create Save
        commaDelim_                                       = new javax.swing.JCheckBox("Comma delimited");
        // The delimiter used when saving is built from the comma box, then the tab box, then the
        // text field. With the defaults (comma ticked, tab unticked, field empty) it is ",". With
        // both boxes ticked and "|" typed it becomes ",\t|".
        commaDelim_.setToolTipText("Saved CSV files should be comma delimited");
        commaDelim_.setMnemonic('M');
        commaDelim_.setSelected(true);

        tabDelim_                                         = new javax.swing.JCheckBox("Tab delimited");
        tabDelim_.setToolTipText("Saved CSV files should be tab delimited");
        tabDelim_.setMnemonic('T');

        delim_                                            = new javax.swing.JTextField(10);
        delim_.setToolTipText("Delimiter string to use when saving CSV files");
        delim_.setMaximumSize(delim_.getPreferredSize());
        JLabel delim                                      = new javax.swing.JLabel("Delimiter:");
        delim.setLabelFor(delim_);
        delim.setDisplayedMnemonic('D');

        Box delimPane                                     = new Box(BoxLayout.X_AXIS);
        delimPane.add(delim);
        delimPane.add(delim_);

        speed_                                            = new javax.swing.JCheckBox("Print speed");
        speed_.setToolTipText("Calculate and print approximate speed in CSV files");
        speed_.setMnemonic('P');
        speed_.setSelected(true);

        append_                                           = new javax.swing.JCheckBox("Append");
        append_.setToolTipText("Append rather than overwriting when saving to CSV file");
        append_.setMnemonic('A');

        info_                                             = new javax.swing.JCheckBox("Create .inf");
        info_.setToolTipText("Also generate MBSystem format info files .inf");
        info_.setMnemonic('I');
        info_.setSelected(true);

        // The button starts disabled; armDatasetButtons enables it together with the inherited
        // dataset buttons once datasets exist.
        saveButton_                                       = new JButton("Save as CSV");
        saveButton_.setToolTipText("Save tracks for selected files to a CSV file");
        saveButton_.setMnemonic('S');
        saveButton_.setEnabled(false);
        saveButton_.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    savePressed();
                }
            });

        JButton saveAllButton                             = new JButton("Save All as CSV");
        saveAllButton.setToolTipText("Save all loaded tracks to a CSV file");
        saveAllButton.setMnemonic('V');
        saveAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    saveAllPressed();
                }
            });

        // Conversion reads the ES60 files straight to an output file without adding them to
        // dataMap_ or trackMap_.
        JButton convertButton                             = new JButton("Convert to CSV");
        convertButton.setToolTipText("Convert ES60 tracks to CSV without loading");
        convertButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    convertPressed();
                }
            });

        // This reads back files written by the save paths in comma-separated format, rebuilding
        // one track per file name found in the rows.
        JButton loadCSVButton                             = new JButton("Load from CSV");
        loadCSVButton.setToolTipText("Load ES60 tracks from prevoiusly saved CSV file");
        loadCSVButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadCSVPressed();
                }
            });

        JButton registerButton                            = new JButton("Register");
        registerButton.setToolTipText("Run the ES60 registration program");
        registerButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A new registration dialog is built on each press; nothing from it is kept by
                    // this loader.
                    new ES60LineInfoUI().showDialog();
                }
            });

        // Initialise the bottom pannel
        loadButton_                                       = initLoadButton();
        // These inherited factory methods supply the load, remove, remove-all, cancel and colour
        // buttons; only load and cancel sit in the top pane, and remove and remove-all sit in the
        // layer pane.
        removeDatasetButton_                              = initRemoveDatasetButton();
        removeAllButton_                                  = initRemoveAllButton();
        cancelButton_                                     = initCancelButton();
        colourButton_                                     = initColourButton();

        // Gather top tpanel together
        JComponent loadPane                               = new javax.swing.Box(BoxLayout.Y_AXIS);
        loadPane.add(resPane);
        loadPane.add(new LeftBox(cruise));
        loadPane.add(cruise_);

        JComponent nmeaPane                               = new javax.swing.Box(BoxLayout.LINE_AXIS);
        nmeaPane.add(allNmea_);
        nmeaPane.add(ggaOnly_);
        nmeaPane.add(gllOnly_);
        nmeaPane.add(rmcOnly_);

        loadPane.add(nmeaPane);
        loadPane.add(new CenteredBox(loadButton_));
        loadPane.add(new CenteredBox(cancelButton_));
        nostretch(loadPane);

        // Gather middle panel together
        JComponent layerPane                              = new javax.swing.Box(BoxLayout.Y_AXIS);
        layerPane.add(dateRange_);
        layerPane.add(startOfDisplay);
        layerPane.add(endOfDisplay);
        layerPane.add(startSlider);
        layerPane.add(timePane);
        layerPane.add(endSlider);
        layerPane.add(new CenteredBox(removeDatasetButton_));
        layerPane.add(new CenteredBox(removeAllButton_));
        nostretch(layerPane);

        JComponent exportPane                             = new javax.swing.Box(BoxLayout.Y_AXIS);
        exportPane.add(new LeftBox(speed_));
        exportPane.add(new LeftBox(commaDelim_));
        exportPane.add(new LeftBox(tabDelim_));
        exportPane.add(new LeftBox(delimPane));
        exportPane.add(new LeftBox(append_));
        exportPane.add(new LeftBox(info_));
        exportPane.add(new CenteredBox(saveButton_));
        exportPane.add(new CenteredBox(saveAllButton));
        exportPane.add(new CenteredBox(convertButton));
        exportPane.add(new CenteredBox(loadCSVButton));
        exportPane.setBorder(new TitledBorder("Export to CSV"));
        nostretch(exportPane);

        JComponent regPane                                = new CenteredBox(registerButton);
        nostretch(regPane);

        // Create main pane
        JComponent mainPane                               = new javax.swing.Box(BoxLayout.Y_AXIS);
        // The panes are stacked top to bottom: load options, dataset table, time window controls,
        // export options, then the register button.
        mainPane.add(loadPane);
        mainPane.add(new JScrollPane(datasetTable_));
        mainPane.add(layerPane);
        mainPane.add(exportPane);
        mainPane.add(regPane);

        JScrollPane scrollpane                       = new JScrollPane(mainPane);
        // GridLayout(1,1) makes the single scroll pane fill the whole loader panel.
        setLayout(new GridLayout(1, 1));
        add(scrollpane);

    }

    /** Enable the dataset buttons, including save, when datasets are present
     */
    protected void armDatasetButtons(boolean enable) {
        // The save-selected button follows the same enabled state as the inherited dataset
        // buttons. The save-all, convert and load-CSV buttons stay enabled at all times.
        super.armDatasetButtons(enable);
        saveButton_.setEnabled(enable);
    }

    /** Show tracks for this time range
     */
    protected void showRange() {

        // The keys are copied under the trackMap_ lock so loader threads adding lines do not
        // disturb the loop, but each get runs outside the lock. Example with a window of
        // 10:00–12:00: a file spanning 08:00–09:30 is removed from the region, one spanning
        // 10:30–11:30 shows all its points, and one spanning 09:00–11:00 is trimmed.
        Object[] keyArray;
        synchronized (trackMap_) {
            keyArray        = trackMap_.keySet().toArray();
        }
        for(Object key : keyArray) {
            ES60File file = (ES60File)key;
            DataLayer layer = trackMap_.get(file);
            // The comparisons are strict, so a file ending exactly at the window start is not
            // removed. It falls into the trimming branch instead.
            if (file.getEnd().before(startOfDisplay_.getDate())
                || file.getStart().after(endOfDisplay_.getDate())) {
                // not in range
                if ((region_ != null) && region_.contains(layer)) {
                    // Taking the layer out of the region also unsubscribes this loader from its
                    // selection events. Putting it back later goes through addDataLayer.
                    region_.removeDataLayer(layer);
                    layer.removeDataSelectionListener(this);
                }
            } else {
                PolylineDataLayer dataLayer = (PolylineDataLayer)layer;
                ES60Line data               = dataMap_.get(key);
                // For a file wholly inside the window, the full line is only swapped back in when
                // the plotted polyline's point count differs from the cached line, which happens
                // after an earlier trim.
                if (file.getStart().after(startOfDisplay_.getDate())
                    && file.getEnd().before(endOfDisplay_.getDate())) {
                    // entirely between start and end ... use entire data set
                    GeoPolyline line = dataLayer.getPolylineByIndex(new int[2]);
                    if (line.npoints != data.npoints) {
                        dataLayer.setPolylineSet(0, new GeoPolylineSet(data));
                    }
                } else {
                    // For a partly visible file, find gives the point indices for each window
                    // edge, and the inclusive slice between them becomes a new ES60Line of the
                    // same file. For example, indices 5 and 12 copy 8 points into polyline set 0.
                    int start             = data.find(startOfDisplay_.getDate());
                    int end               = data.find(endOfDisplay_.getDate());
                    ES60Point[] visible   = new ES60Point[end - start + 1];
                    System.arraycopy(data.getData(), start, visible, 0, end - start + 1);
                    dataLayer.setPolylineSet(0, new GeoPolylineSet(new ES60Line(data.getFile(), visible)));
                }
                // A layer is only put into the region when a region is attached; without one,
                // showRange just updates the layer contents and the table.
                if (region_ != null) {
                    if (!region_.contains(layer)) {
                        addDataLayer(layer);
                    } // else already in region
                }
            }

        }
        ((AbstractTableModel)datasetTable_.getModel()).fireTableDataChanged();

    }

    /** Get the file chooser for the load button
     */
    protected JFileChooser getLoadChooser() {
        // The chooser and its three filters are built once and reused. Directories are always
        // accepted so the user can navigate, and the .raw filter starts selected. The directory is
        // reset on every call, so the chooser follows lastPath_.
        if (loadChooser_ == null) {
            FileFilter rawoutFilter = new FileFilter() {
                public boolean accept(File f) {
                    if (f.isDirectory() || f.getName().endsWith(".out") || f.getName().endsWith(".raw")) {
                        return true;
                    } else {
                        return false;
                    }
                }

                public String getDescription() {
                    return "*.out and *.raw files";
                }
            };
            FileFilter outFilter = new FileFilter() {
                public boolean accept(File f) {
                    if (f.isDirectory() || f.getName().endsWith(".out")) {
                        return true;
                    } else {
                        return false;
                    }
                }

                public String getDescription() {
                    return "*.out files";
                }
            };
            FileFilter rawFilter = new FileFilter() {
                public boolean accept(File f) {
                    if (f.isDirectory() || f.getName().endsWith(".raw")) {
                        return true;
                    } else {
                        return false;
                    }
                }

                public String getDescription() {
                    return "*.raw files";
                }
            };

            loadChooser_ = new JFileChooser();
            loadChooser_.setMultiSelectionEnabled(true);
            loadChooser_.addChoosableFileFilter(rawoutFilter);
            loadChooser_.addChoosableFileFilter(outFilter);
            loadChooser_.addChoosableFileFilter(rawFilter);
            loadChooser_.setFileFilter(rawFilter);
        }
        if (lastPath_ != null) {
            loadChooser_.setCurrentDirectory(lastPath_);
        }
        return loadChooser_;
    }


    /** Load button has been pressed.
     * Bring up load file chooser
     */
    protected void loadPressed() {
        // Cancelling the dialog returns without changing lastPath_ or starting any thread.
        JFileChooser chooser    = getLoadChooser();

        int returnVal           = chooser.showOpenDialog(this);
        if(returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        load(chooser.getSelectedFiles());
    }

    /** load files - provided by loadPressed() or by ButtonManager
     */
    public void load(final java.io.File[] files) {

        // Gather properties
        final String resolution         = "" + resolution_.getValue();
        // These are only the string values stored in the selection; loadDataSet parses them back
        // with getInt and string comparison.
        final String resolve            = resolveGPS_.isSelected() ? "GPS" : "PC";

        final String cruise             = cruise_.getText();

        // sentence identifiers as ASCII bytes: "GGA", "GLL", "RMC"
        int sentences;
        // The chosen sentence code is stored as a decimal string under each dataset's "sentences"
        // key. loadDataSet reads it with getInt and a default of 0, which stands for all
        // sentences.
        if (ggaOnly_.isSelected()) {
            sentences                   = 4671297;
        } else if (gllOnly_.isSelected()) {
            sentences                   = 4672588;
        } else if (rmcOnly_.isSelected()) {
            sentences                   = 5393731;
        } else {
            sentences                   = 0;
        }
        final String sent               = sentences + "";

        // Create properties needed to load files
        final java.util.Properties selection    = new Properties();
        String datasets                 = null;

        // Each file gets keys of the form ident_ + "." + file name + "." + field. For example,
        // with ident_ "X" and file "a.raw" the keys are "X.a.raw.path", "X.a.raw.cruise" and so
        // on, and "X.datasets" lists the names comma-joined, such as "a.raw,b.raw".
        for (int i = 0; i < files.length; i++) {
            String dataset              = files[i].getName();
            String prefix               = ident_ + "." + dataset + ".";

            selection.setProperty(prefix + "path", files[i].getAbsolutePath());
            selection.setProperty(prefix + "cruise", cruise);
            selection.setProperty(prefix + "resolution", resolution);
            selection.setProperty(prefix + "resolve", resolve);
            selection.setProperty(prefix + "sentences", sent);

            // The "show" flag is set only when exactly one file is loaded. loadDataSet then sends
            // that file's first point to the data listeners.
            if (files.length == 1) {
                selection.setProperty(prefix + "echogram", "show");
            }
            if (datasets == null) {
                datasets                = dataset;
            } else {
                datasets                += "," + dataset;
            }
        }
        // When files is empty, no datasets key is written, but the load thread is still started
        // with the empty selection.
        if (datasets != null) {
            selection.setProperty(ident_ + ".datasets", datasets);
        }

        // Now do the load
        Thread t                        = new Thread(new Runnable() {
                public void run() {
                    loadData(selection);
                }
            }, "ES60SurveyLoader.load");

        // The thread is added to loadThreads_ and the event with code 1 is fired before start, so
        // the cancel button and listeners already know about the load when the worker begins.
        loadThreads_.add(t);
        fireLoadEvent(new LoadEvent(this, 1));

        cancelButton_.setEnabled(true);
        // The worker runs one priority step below the creating thread, which keeps the user
        // interface responsive during long parses.
        t.setPriority(t.getPriority() - 1);
        t.start();

        // lastPath_ becomes the parent directory of the first selected file, so the next chooser
        // opens there.
        if (files.length > 0) {
            lastPath_                   = files[0].getParentFile();
        }
    }




    /** Get the chooser for the load csv button
     */
    protected JFileChooser getLoadCSVChooser() {
        // This chooser is also built once, with .txt and .csv filters; CSV starts selected.
        // Multi-selection lets several saved files load in one thread.
        if (csvChooser_ == null) {
            FileFilter txtFilter        = new FileFilter() {
                public boolean accept(File f) {
                    if (f.isDirectory() || f.getName().endsWith(".txt")) {
                        return true;
                    } else {
                        return false;
                    }
                }

                public String getDescription() {
                    return "Text files";
                }
            };

            FileFilter csvFilter        = new javax.swing.filechooser.FileFilter() {
                public boolean accept(File f) {
                    if (f.isDirectory() || f.getName().endsWith(".csv")) {
                        return true;
                    } else {
                        return false;
                    }
                }

                public String getDescription() {
                    return "CSV files";
                }
            };
            csvChooser_                 = new JFileChooser();
            csvChooser_.setMultiSelectionEnabled(true);
            csvChooser_.addChoosableFileFilter(txtFilter);
            csvChooser_.addChoosableFileFilter(csvFilter);
            csvChooser_.setFileFilter(csvFilter);
        }
        if (lastPath_ != null) {
            csvChooser_.setCurrentDirectory(lastPath_);
        }
        return csvChooser_;
    }

    /** Load CSV button pressed
     */
    protected void loadCSVPressed() {
        // This follows the same pattern as loadPressed: it registers the thread and fires the
        // event with code 1 before start, and lowers the thread's priority by one step.
        JFileChooser chooser    = getLoadCSVChooser();

        int returnVal           = chooser.showOpenDialog(this);
        if(returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        final java.io.File[] files   = chooser.getSelectedFiles();

        // Now do the load
        Thread t                = new Thread(new Runnable() {
                public void run() {
                    loadCSVData(files);
                }
            }, "ES60SureveyLoader.loadCSVData");

        loadThreads_.add(t);

        fireLoadEvent(new LoadEvent(this, 1));

        cancelButton_.setEnabled(true);

        t.setPriority(t.getPriority() - 1);
        t.start();

        if (files.length > 0) {
            lastPath_           = files[0].getParentFile();
        }

    }

    /** Load data from saved CSV file
     */
    protected void loadCSVData(java.io.File[] files) {
        // The outer try ends the whole batch on interruption, which is checked only before each
        // file is opened. The inner catch skips a file with an IOException silently and moves on
        // to the next one.
        try {
            for(java.io.File file : files) {
                try {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    BufferedReader in         = new BufferedReader(new FileReader(file));
                    String delim              = ",";
                    String line               = in.readLine();
                    if (line != null) {
                        // A header line starts with "Cruise", and whatever lies between index 6
                        // (just after "Cruise") and "Filename" is taken as the delimiter. For
                        // example, "Cruise\tFilename..." gives "\t". If "Filename" is missing or
                        // directly follows, "," is kept.
                        if (line.startsWith("Cruise")) {
                            int filepos       = line.indexOf("Filename");
                            if (filepos > 6) {
                                delim         = line.substring(6, filepos);
                            }
                            line              = in.readLine();
                        }
                        // A delimiter is accepted once the first data row splits into at least 4
                        // fields. The header delimiter is tried first, then tab, then the text
                        // field. String.split treats each candidate as a regular expression.
                        String[] fields               = line.split(delim);
                        if (fields.length < 4) {
                            // ok, maybe a tab delim file?
                            delim             ="\t";
                            fields            = line.split(delim);
                            if (fields.length < 4) {
                                // try the last known delimiter
                                delim         = delim_.getText();
                                fields        = line.split(delim);
                                if (fields.length < 4) {
                                    JOptionPane.showMessageDialog(this, "Could not identify delimiter for " + file,
                                                                  "Can't read file", JOptionPane.ERROR_MESSAGE, null);
                                    // A file whose delimiter cannot be identified is reported in a
                                    // dialog and skipped; the remaining files are still processed.
                                    continue;
                                }
                            }
                        }

                        // Consecutive rows with the same second field form one track. When that
                        // field changes, the gathered points are flushed to addLine, with start
                        // and end taken from the first and last point times. The first field is
                        // used both as the file's parent directory and as its cruise name.
                        String filename                     = "";
                        java.util.Vector<ES60Point> points  = new java.util.Vector<ES60Point>();
                        ES60File esfile                     = null;
                        while(line != null) {
                            fields                          = line.split(delim);
                            if (!filename.equals(fields[1])) {
                                ES60Point[] pnts            = points.toArray(new ES60Point[0]);
                                if (pnts.length > 0) {
                                    esfile.setStart(pnts[0].getTime());
                                    esfile.setEnd(pnts[pnts.length - 1].getTime());
                                    addLine(esfile, pnts);
                                }
                                filename                    = fields[1];
                                esfile                      = new ES60File(new java.io.File(fields[0], fields[1]), fields[0]);
                                points.clear();
                            }
                            // Rows that fromCSV cannot turn into a point return null and are
                            // dropped without ending the track.
                            ES60Point point                 = ES60Point.fromCSV(esfile, fields);
                            if (point != null) {
                                points.add(point);
                            }
                            line                            = in.readLine();
                        }
                        // The last group has no following name change to trigger its flush, so it
                        // is flushed here after end of file.
                        ES60Point[] pnts            = points.toArray(new ES60Point[0]);
                        if (pnts.length > 0) {
                            esfile.setStart(pnts[0].getTime());
                            esfile.setEnd(pnts[pnts.length - 1].getTime());
                            addLine(esfile, pnts);
                        }
                        in.close();
                    }
                } catch (IOException ioe) {}
            }
        } catch (InterruptedException ie) {
            // all over ...
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e, "Problem loading data", JOptionPane.ERROR_MESSAGE, null);
        } catch (OutOfMemoryError oome) {
            System.gc();
            System.err.println("Out of Memory Error loading data");
            JOptionPane.showMessageDialog(this, "Out of Memory Error loading data", 
                                          "Out of memory", 
                                          JOptionPane.ERROR_MESSAGE, null);
        }
        // This cleanup runs however the loop ended. It removes this thread, fires the event with
        // code 2, and on the event thread disables cancel only if no other load thread remains.
        loadThreads_.remove(Thread.currentThread());
        fireLoadEvent(new LoadEvent(this, 2));
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (loadThreads_.size() == 0) {
                        cancelButton_.setEnabled(false);
                    }
                }
            });

    }

    /**
     * This wraps the points in an ES60Line for the same file and hands over to the line-based
     * addLine.
     */
    protected void addLine(ES60File surv, ES60Point[] points) {
        addLine(surv, new ES60Line(surv, points));
    }

    /**
     * The new layer takes the loader's current colour_. Loader threads call this method, so the
     * four dates are read on the event thread via invokeAndWait, and one-element arrays carry the
     * values out of the Runnable. On interruption or failure they stay null.
     */
    protected void addLine(ES60File surv, ES60Line line) {
        DataLayer retval        = new GeogPolylineDataLayer(new GeoPolylineSet[] { new GeoPolylineSet(line) }, 
                                                            new java.awt.Color[] { colour_ }, null, null);

        Date start              = surv.getStart();
        Date end                = surv.getEnd();

        final Date[] soda       = new Date[1];
        final Date[] eoda       = new Date[1];
        final Date[] sdia       = new Date[1];
        final Date[] edia       = new Date[1];

        try {
            javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        soda[0]     = startOfData_.getDate();
                        eoda[0]     = endOfData_.getDate();
                        sdia[0]     = startOfDisplay_.getDate();
                        edia[0]     = endOfDisplay_.getDate();
                    }
                });
        } catch (InterruptedException ie) {
        } catch (java.lang.reflect.InvocationTargetException ite) {
        }

        Date sod                = soda[0];
        Date eod                = eoda[0];
        Date sdi                = sdia[0];
        Date edi                = edia[0];

        // The first track snaps both the data span and the window to its own range. After that the
        // span only widens, and a window edge that sat on the data edge moves with it. Example:
        // data 10:00–12:00, window 10:00–11:00, new file 09:00–09:30 gives data 09:00–12:00 and
        // window 09:00–11:00.
        if (trackMap_.isEmpty()) {
            sdi                 = start;
            sod                 = start;
            edi                 = end;
            eod                 = end;
        }

        if (start != null) {
            if (start.before(sod)) {
                if (sod.equals(sdi)) {
                    sdi         = start;
                }
                sod             = start;
            }
        }

        if (end != null) {
            if (end.after(eod)) {
                if (eod.equals(edi)) {
                    edi         = end;
                }
                eod             = end;
            }
        }

        // The line is cached before the layer is stored. Reusing an existing key replaces its
        // layer, and the old layer is taken off the region.
        synchronized(dataMap_) {
            dataMap_.put(surv, line);
        }
        synchronized(trackMap_) {
            DataLayer old       = trackMap_.put(surv, retval);
            if (old != null) {
                region_.removeDataLayer(old);
            }
        }
        final Date sodf         = sod;
        final Date eodf         = eod;
        final Date sdif         = sdi;
        final Date edif         = edi;

        // Model updates run on the event thread, and each setValue also triggers showRange. The
        // data bounds are set before and after the window values, so the computed bounds are what
        // remain. A window meant to sit on a data edge that now differs pulls that data edge to
        // its value.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    timeline_.repaint();

                    startOfData_.setValue(sodf);
                    endOfData_.setValue(eodf);
                    startOfDisplay_.setValue(sdif);
                    endOfDisplay_.setValue(edif);

                    startOfData_.setValue(sodf);
                    endOfData_.setValue(eodf);
                    if (sodf.equals(sdif) && !startOfData_.getDate().equals(startOfDisplay_.getDate())) {
                        startOfData_.setValue(startOfDisplay_.getDate());
                    }
                    if (eodf.equals(edif) && !endOfData_.getDate().equals(endOfDisplay_.getDate())) {
                        endOfData_.setValue(endOfDisplay_.getDate());
                    }
                }
            });
    }

    /** Convert the ES60 .out/.raw offfline to a CSV file
     */
    protected void convertPressed() {
        // The same chooser as loading is reused, so lastPath_ and the selected filter carry over
        // between loading and conversion.
        JFileChooser chooser    = getLoadChooser();

        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        java.io.File[] files                    = chooser.getSelectedFiles();
        if (files.length > 0) {
            lastPath_                           = files[0].getParentFile();
        }

        // The resolution is converted to milliseconds here because convert passes it straight to
        // include, whereas load passes seconds as a string.
        final long resolution                   = resolution_.getValue() * 1000L;
        final boolean resolve                   = resolveGPS_.isSelected();
        final String cruise                     = cruise_.getText();
        // sentence identifiers as ASCII bytes: "GGA", "GLL", "RMC"
        int temp;
        if (ggaOnly_.isSelected()) {
            temp                                = 4671297;
        } else if (gllOnly_.isSelected()) {
            temp                                = 4672588;
        } else if (rmcOnly_.isSelected()) {
            temp                                = 5393731;
        } else {
            temp                                = 0;
        }
        final int sentences                     = temp;

        // Now Save things ...
        chooser                                 = getSaveChooser();
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // The format is the index of the chosen filter in saveFilters_: 0 for CSV, 1 for .gps.csv
        // and 2 for .fnv. Any other filter, such as the chooser's all-files one, leaves 0.
        // saveFilters_ exists here because getSaveChooser has just been called.
        int fmt                                 = 0;

        FileFilter filter                       = chooser.getFileFilter();
        for(int i = 0; i < saveFilters_.length; i++) {
            if (saveFilters_[i] == filter) {
                fmt                             = i;
                break;
            }
        }

        java.io.File save                       = chooser.getSelectedFile();
        // The format's extension is added only when the name has no dot. For example, "track" with
        // format 1 becomes "track.gps.csv", while "track.txt" is kept as typed.
        if (save.getName().indexOf('.') < 0) {
            save                                = new java.io.File(save.getParentFile(), save.getName() + SAVE_EXT[fmt]);
        }

        String temps                            = "";
        if (commaDelim_.isSelected()) {
            temps                               += ",";
        }
        if (tabDelim_.isSelected()) {
            temps                               += "\t";
        }
        temps                                   += delim_.getText();
        final String delim                      = temps;

        final java.io.File out                  = save;
        final boolean append                    = append_.isSelected();
        final int frmt                          = fmt;
        final boolean speed                     = speed_.isSelected();
        final boolean info                      = info_.isSelected();

        // This worker is not added to loadThreads_ and fires no load events, so the cancel button
        // and load listeners do not track it.
        Thread t                                = new Thread(new Runnable() {
                public void run() {
                    convert(files, cruise, resolution, resolve, sentences, out, append, frmt, delim, speed, info);
                }
            }, "ES60SurveyLoader.convert");

        t.start();
    }

    protected void convert(java.io.File[] files, String cruise, long resolution, boolean resolve, int sentences, 
                           java.io.File outFile, boolean append, int format, String delim, boolean speed, boolean inf) {

        String errMessage               = null;

        try {
            // can't append to what isn't a file.
            append                      &= outFile.isFile();
            java.io.PrintStream out     = new PrintStream(new BufferedOutputStream(new java.io.FileOutputStream(
                                                                                       outFile.getCanonicalPath(), append)));
            // The bounds array holds four points: [0] is the first point written, [1] the running
            // minimum x/y, [2] the running maximum x/y, and [3] the previous point for track
            // length. [1] and [2] are separate points built from the same record, so changing them
            // leaves [0] as it was.
            TrackPoint[]    bounds      = new TrackPoint[4];
            double tracklength          = 0;

            // A file that fails to open is reported in a dialog and skipped, and the next file is
            // processed. The header test below keys on j == 0, the first file in the list.
            for(int j = 0; j < files.length; j++) {
                ES60File      surv      = new ES60File(files[j], cruise);
                ES60NMEA      dr;
                try {
                    surv.open();
                } catch (java.io.IOException ioe) {
                    javax.swing.JOptionPane.showMessageDialog(this, surv + ": " + ioe,
                                                              "File Problem", JOptionPane.ERROR_MESSAGE);
                    continue;
                }

                ES60NMEA    last        = null;
                // readPoint returns records of the chosen sentence type until null at end of file.
                // last holds the previous accepted record and is reset for each file, so the first
                // positioned record of every file is always kept.
                while((dr = surv.readPoint(sentences)) != null) {
                    // ensure someone else gets in sometime ...
                    Thread.yield();
                    if (include(last, dr, resolution, resolve) && dr.hasPos()) {
                        ES60Point point         = new ES60Point(dr);
                        if (last == null) {
                            if (bounds[0] == null) {
                                bounds[0]       = point;
                                bounds[1]       = new ES60Point(dr);
                                bounds[2]       = new ES60Point(dr);
                            }
                            // bounds[3] is reset to the first point of each file, so the distance
                            // between the end of one file and the start of the next is not added
                            // to the track length.
                            bounds[3]           = point;
                            if ((j == 0) && !append) {
                                if (format == 0) {
                                    out.println(point.getCSVHeader(delim, false, speed));
                                } else {
                                    out.println(point.getHeader(format));
                                }
                            }
                        }
                        if (inf) {
                            tracklength                 += au.jalrara.marine.util.Coordinate.distance(bounds[3], point);
                            double x                    = point.x;
                            double y                    = point.y;
                            // This keeps the bounds continuous across the ±180 longitude seam. For
                            // example, with a maximum of 179.5 and a new point at -179.8, x
                            // becomes 180.2 and extends the maximum instead of dropping the
                            // minimum to -179.8. The point itself is written unshifted.
                            if (bounds[2].x - x > 180.0) {
                                x                       += 360.0;
                            }
                            if (x - bounds[1].x > 180.0) {
                                bounds[1].x             += 360.0;
                            }
                            if (bounds[1].x > x) {
                                bounds[1].x             = x;
                            }
                            if (bounds[1].y > y) {
                                bounds[1].y             = y;
                            }
                            if (bounds[2].x < x) {
                                bounds[2].x             = x;
                            }
                            if (bounds[2].y < y) {
                                bounds[2].y             = y;
                            }
                            bounds[3]                   = point;
                        }
                        // Format 0 writes delimited CSV. The other formats use the point's own
                        // fixed layout and ignore the delimiter, matching the header choice above.
                        if (format == 0) {
                            out.println(point.toCSVString(delim, false, speed));
                        } else {
                            out.println(point.toString(format));
                        }
                        last            = dr;
                    }
                }
                surv.close();
            }
            out.close();
            // The .inf name appends ".inf" to the full output name, so "track.gps.csv" gives
            // "track.gps.csv.inf". The save path, by contrast, strips known extensions first.
            if (inf) {
                au.jalrara.marine.echo.data.SwathInfo info        = new au.jalrara.marine.echo.data.SwathInfo(bounds, null, null);
                info.setTrackLength(tracklength);
                info.write(new File(outFile.getAbsoluteFile() + ".inf"), null);
            }

        } catch (Exception e) {
            // Any exception becomes the message, and saveFinished always runs on the event thread,
            // either reporting success with a null message or showing this failure text.
            errMessage                  = "Save failed: " + e;
            e.printStackTrace();
        }

        final String err                = errMessage;
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    saveFinished(outFile, err);
                }
            });
    }

    /** Save selected data to CSV
     */
    protected void savePressed() {
        // Row i of the table selection is taken as the i-th key in trackMap_'s key order. The keys
        // are then passed to save, which looks up the cached lines in dataMap_.
        int[] rows                              = datasetTable_.getSelectedRows();
        Object[] files                          = new Object[rows.length];

        Object[] keys                           = trackMap_.keySet().toArray();
        for(int i = 0; i < rows.length; i++) {
            files[i]                            = keys[rows[i]];
        }

        save(files);
    }
    /** Save all data to CSV
     */
    protected void saveAllPressed() {
        // Save-all takes every cached line in dataMap_, including files whose layers are currently
        // outside the display window. The whole line is saved, not a trimmed slice.
        Object[] files                          = dataMap_.keySet().toArray();
        save(files);
    }

    /** Get the save chooser
     */
    protected JFileChooser getSaveChooser() {
        // The filters and the chooser are created together on first use; callers read saveFilters_
        // only after this call. Each filter matches the lower-cased name ending, so ".gps.csv"
        // files also pass the ".csv" filter. lastPath_ is applied only when the chooser is
        // created.
        if (saveChooser_ == null) {
            saveFilters_        = new FileFilter[SAVE_EXT.length];
            saveFilters_[0]     = new javax.swing.filechooser.FileFilter() {
                    public boolean accept(java.io.File file) {
                        if (!file.isDirectory() && !file.getName().toLowerCase().endsWith(SAVE_EXT[0])) {
                            return false;
                        } else {
                            return true;
                        }
                    }

                    public String getDescription() {
                        return "*" + SAVE_EXT[0] + ", comma separated files";
                    }
                };
            saveFilters_[1]     = new javax.swing.filechooser.FileFilter() {
                    public boolean accept(java.io.File file) {
                        if (!file.isDirectory() && !file.getName().toLowerCase().endsWith(SAVE_EXT[1])) {
                            return false;
                        } else {
                            return true;
                        }
                    }

                    public String getDescription() {
                        return "*" + SAVE_EXT[1] + ", Echoview .gps.csv";
                    }
                };
            saveFilters_[2]     = new javax.swing.filechooser.FileFilter() {
                    public boolean accept(java.io.File file) {
                        if (!file.isDirectory() && !file.getName().toLowerCase().endsWith(SAVE_EXT[2])) {
                            return false;
                        } else {
                            return true;
                        }
                    }

                    public String getDescription() {
                        return "*" + SAVE_EXT[2] + ", MB-System mb166";
                    }
                };
            saveChooser_        = new JFileChooser();
            saveChooser_.addChoosableFileFilter(saveFilters_[0]);
            saveChooser_.addChoosableFileFilter(saveFilters_[1]);
            saveChooser_.addChoosableFileFilter(saveFilters_[2]);
            saveChooser_.setFileFilter(saveFilters_[1]);
            if (lastPath_ != null) {
                saveChooser_.setCurrentDirectory(lastPath_);
            }
        }
        return saveChooser_;
    }
    /**
     * The dialog, format and extension rules match convertPressed. Lines are looked up on the
     * event thread so the worker holds direct references. Keys with no cached line give null,
     * which the worker skips.
     */
    protected void save(Object[] files) {
        // Now Save things ...
        saveChooser_                            = getSaveChooser();

        int returnVal                           = saveChooser_.showSaveDialog(this);
        if(returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        int fmt                                 = 0;

        FileFilter filter                       = saveChooser_.getFileFilter();
        for(int i = 0; i < saveFilters_.length; i++) {
            if (saveFilters_[i] == filter) {
                fmt                             = i;
                break;
            }
        }

        java.io.File save                       = saveChooser_.getSelectedFile();
        if (save.getName().indexOf('.') < 0) {
            save                                = new java.io.File(save.getParentFile(), save.getName() + SAVE_EXT[fmt]);
        }

        String temps                            = "";
        if (commaDelim_.isSelected()) {
            temps                               += ",";
        }
        if (tabDelim_.isSelected()) {
            temps                               += "\t";
        }
        temps                                   += delim_.getText();
        final String delim                      = temps;

        final java.io.File out                  = save;
        final int format                        = fmt;
        final Object[] data                     = new Object[files.length];
        final boolean append                    = append_.isSelected();
        final boolean speed                     = speed_.isSelected();
        final boolean info                      = info_.isSelected();

        synchronized(dataMap_) {
            for(int k = 0; k < files.length; k++) {
                data[k]                         = dataMap_.get(files[k]);
            }
        }

        Thread t                                = new Thread(new Runnable() {
                public void run() {
                    save(out, append, format, delim, data, speed, info);
                }
            }, "ES60SurveyLoader.save");

        t.start();
    }
    /**
     * A header is written only when the target is new or being overwritten, and only before the
     * first line; later lines reuse it. With inf set, each line's SwathInfo is merged into one
     * summary for the whole file.
     */
    protected void save(java.io.File outFile, boolean append, int format, String delim, Object[] data, boolean speed, boolean inf) {
        String errMessage                       = null;

        try {
            // can't append to what isn't a file, so it needs a header
            boolean header                      = !outFile.isFile() || !append;
            java.io.PrintStream out             = new PrintStream(new BufferedOutputStream(new java.io.FileOutputStream(
                                                                                               outFile.getCanonicalPath(), append)));
            SwathInfo info                      = null;
            for(int i = 0; i < data.length; i++) {
                if (data[i] instanceof ES60Line) {
                    ES60Line line               = (ES60Line)data[i];
                    line.save(out, format, delim, speed, header);
                    header                      = false;
                    if (inf) {
                        SwathInfo sinfo         = new SwathInfo(line.getData(), null, null);
                        if (info == null) {
                            info                = sinfo;
                        } else {
                            info                = SwathInfo.merge(info, sinfo);
                        }
                    }

                }
            }
            out.close();
            if (inf) {
                // A blank cruise field gives no voyage label; otherwise the label reads " Voyage:
                // " followed by the trimmed name.
                String cruise                   = cruise_.getText().trim();
                if ("".equals(cruise)) {
                    cruise                      = null;
                } else {
                    cruise                      = " Voyage: " + cruise;
                }
                // The .fnv or .gps.csv suffix is stripped before adding ".inf", so "track.gps.csv"
                // gives "track.inf". A plain "track.csv" keeps its suffix and gives
                // "track.csv.inf".
                String filename                 = outFile.getName();
                if (filename.endsWith(".fnv")) {
                    filename                    = filename.substring(0, filename.length() - 4);
                }
                if (filename.endsWith(".gps.csv")) {
                    filename                    = filename.substring(0, filename.length() - 8);
                }
                info.write(new File(outFile.getParentFile(), filename + ".inf"), cruise);
            }

        } catch (Exception e) {
            errMessage                  = "Save failed: " + e;
            e.printStackTrace();
        }

        final String err                = errMessage;
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    saveFinished(outFile, err);
                }
            });
    }

    /**
     * This runs on the event thread through invokeLater, so the dialog is shown safely after a
     * worker finishes. A null message means success.
     */
    protected void saveFinished(java.io.File out, String err) {
        if (err == null) {
            javax.swing.JOptionPane.showMessageDialog(this, out + " saved",
                                                      "Save complete", JOptionPane.INFORMATION_MESSAGE);
        } else {
            javax.swing.JOptionPane.showMessageDialog(this, out + " could not be saved " + err,
                                                      "Save failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Initialise this loader
     */
    public void initialise(Properties prop, String name) {
        // The ".path" value and any numbered ".path0", ".path1", … values are tried in that order,
        // stopping at the first missing number. A file is replaced by its parent, and a
        // non-directory is retried under the mountpoint. The last one that resolves to a directory
        // becomes lastPath_.
        super.initialise(prop, name);

        String path                                         = prop.getProperty(name + ".path");
        if (path != null) {
            java.io.File lastPath                           = new java.io.File(path);
            if (lastPath.isFile()) {
                lastPath                                    = lastPath.getParentFile();
            }
            if (!lastPath.isDirectory()) {
                // When the "mountpoint" property is unset, the null parent makes java.io.File
                // treat path on its own, so the retry checks the same relative path again.
                lastPath                                    = new java.io.File(System.getProperty("mountpoint"), path);
            }
            if (lastPath.isDirectory()) {
                lastPath_                                   = lastPath;
            }
        }
        for(int i = 0; (path = prop.getProperty(name + ".path" + i)) != null; i++) {
            java.io.File lastPath                           = new java.io.File(path);
            if (lastPath.isFile()) {
                lastPath                                    = lastPath.getParentFile();
            }
            if (!lastPath.isDirectory()) {
                lastPath                                    = new java.io.File(System.getProperty("mountpoint"), path);
            }
            if (lastPath.isDirectory()) {
                lastPath_                                   = lastPath;
            }
        }
    }


    /** Remove the specific data set.
     */
    protected void removeDataSet(Object dataset) {
        // After the superclass removes the dataset, the cached line goes too. The data span is
        // then recomputed from the remaining track keys. With none left, start stays null and the
        // spinners are not touched, and the display window is never changed here.
        super.removeDataSet(dataset);
        synchronized(dataMap_) {
            dataMap_.remove(dataset);
        }

        // update the data availability map after removal of the data set
        Date start              = null;
        Date end                = null;
        Object[] keys;
        synchronized(trackMap_) {
            keys                = trackMap_.keySet().toArray();
        }
        for(Object key : keys) {
            ES60File file             = (ES60File)key;
            if ((start == null) || file.getStart().before(start)) {
                start           = file.getStart();
            }
            if ((end == null) || file.getEnd().after(end)) {
                end             = file.getEnd();
            }
        }
        if (start != null) {
            final Date startf   = start;
            final Date endf     = end;
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        startOfData_.setValue(startf);
                        endOfData_.setValue(endf);
                    }
                });
        }
    }

    /** Remove all data sets
     */
    public void removeAllDatasets() {
        // The inherited removal is followed by clearing the parse cache, so reloading any file
        // parses it again.
        super.removeAllDatasets();
        synchronized(dataMap_) {
            dataMap_.clear();
        }
    }


    /** Initialise a single loaded data set
     */
    protected DataLayer loadDataSet(java.util.Properties selection, String dataset) throws InterruptedException {
        // This is the main initialiser
        String prefix             = ident_ + "." + dataset + ".";
        // Missing properties default to 60 seconds and code 0. A file already in dataMap_ is not
        // parsed again, which depends on ES60File ordering in the TreeMap to find equal keys.
        // Parse failures are shown in a dialog and the method carries on.
        addDataSet(dataset);

        String path               = getString(selection, prefix + "path");
        java.io.File  file        = new java.io.File(path);
        String cruise             = getString(selection, prefix + "cruise");
        long resolution           = getInt(selection, prefix + "resolution", 60) * 1000L;
        boolean resolve           = "GPS".equals(getString(selection, prefix + "resolve"));
        long sentences            = getInt(selection, prefix + "sentences", 0);
        boolean echogram          = "show".equals(getString(selection, prefix + "echogram"));

        ES60File  surv            = new ES60File(file, cruise);
        if (dataMap_.get(surv) == null) {
            ES60Line line         = null;

            try {
                line              = new ES60Line(surv, sentences, resolution, resolve);
                addLine(surv, line);
                if (echogram) {
                    // The first point goes to the data listeners; the listener added in getDisplay
                    // shows its NMEA details and, when enabled, its echogram.
                    fireData(line.getPoint(0));
                }
            } catch (java.io.IOException ioe) {
                javax.swing.JOptionPane.showMessageDialog(this, surv + ": " + ioe,
                                                          "File Problem", JOptionPane.ERROR_MESSAGE);
            }
        }

        DataLayer retval          = null;
        // The layer is returned only when the file overlaps the current window under strict
        // comparisons; otherwise null is returned and showRange places the layer later, once the
        // window covers it.
        if (startOfDisplay_.getDate().before(surv.getEnd())
              && endOfDisplay_.getDate().after(surv.getStart())) {
            retval                = (DataLayer)trackMap_.get(surv);
        }

        return retval;
    }

    // determine whether to include a point or not
    protected final boolean include(ES60NMEA last, ES60NMEA dr, long resolution, boolean gps) {
        // Points are kept when they fall in a new resolution slot. With record times and 60000 ms,
        // 10:00:59.9 then 10:01:00.1 fall in different minutes and both are kept. With GPS times
        // only the time of day counts: the slot difference is taken modulo 1440 slots per day, so
        // the same minute on the next day is dropped. A missing NMEA time counts as 0.
        if (!dr.hasPos()) {
            // we need a position
            return false;
        } else if ((resolution == 0) || (last == null)) {
            // same if there's nothing to que us
            return true;
        } else if (gps) {
            // calculate GPS time
            Date hd                                         = last.getNmeaTime();
            long hdt                                        = (hd == null) ? 0 : hd.getTime();
            Date drd                                        = dr.getNmeaTime();
            long drt                                        = (drd == null) ? 0 : drd.getTime();
            if (((hdt / resolution) - (drt / resolution)) % (MILLIS_PER_DAY / resolution) != 0) {
                // in a different time slot, comparing time of day only
                return true;
            } else {
                return false;
            }
        } else if ((last.getTime().getTime() / resolution) != (dr.getTime().getTime() / resolution)) {
            // simple
            return true;
        } else {
            return false;
        }
    }

    /** Set the plot region.
     * Overrides parent so we can put the TimeLIne on it.
     * @param region The PlotRegion the data layer is added to.
     */
    public void setRegion(ProjectionPlotRegion region) {
        // The timeline is attached after the superclass stores the region, so it repaints on layer
        // events from that region.
        super.setRegion(region);
        region.addPlotRegionListener(timeline_);
    }

    /** Get a display for this loader
     */
    public JComponent getDisplay() {
        // A new display and echogram loader are built, and a new data listener is added, on every
        // call. Echograms are only drawn while the checkbox is ticked; NMEA details are shown for
        // every point received.
        final ES60Record.Display retval                  = new ES60Record.Display();

        final JCheckBox show                             = new JCheckBox("Show echogram");
        show.setToolTipText("Enable/Disable view of echograms for performance reasons");
        show.setSelected(false);

        final ES60EchogramLoader echogram = new ES60EchogramLoader(region_, false);

        addDataListener(new DataListener() {
                public void receive(Object o) {                
                    if (o instanceof ES60Point) {
                        ES60Point p                               = (ES60Point)o;
                        retval.display(p.getNmea());
                        if (show.isSelected()) {
                            echogram.show(p.getFile(), p.getFilePointer());
                        }
                    }
                }
            });

        JComponent showPane                              = new javax.swing.Box(BoxLayout.LINE_AXIS);
        showPane.add(show);
        showPane.add(javax.swing.Box.createGlue());

        JComponent pane                                  = new Box(BoxLayout.PAGE_AXIS);
        pane.add(retval);
        pane.add(showPane);
        pane.add(new RemovablePane(echogram));

        return pane;
    }

    /** Get a component to put in the mouse display to reflect ES60 info
     */
    public JComponent getMouseDisplay() {
        // Each call adds another motion listener to the region's drawing component. The label
        // shows the nearest point's NMEA data, or a single space when nothing is near.
        if (region_ == null) {
            // no region, no nearest
            return null;
        }
        final JLabel retval                                 = new JLabel(" ");
        region_.getPlotPanel().getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent me) {
                    ES60Point n                             = (ES60Point)getNearest(me.getPoint());
                    if (n == null) {
                        retval.setText(" ");
                    } else {
                        retval.setText("ES60: " + n.getNmea().toCSVString(", ", true));
                    }
                }
            });
        return retval;
    }  

    /** The nearest ES60NMEA value on the nearest ES60 cruise.
     */
    public Object getNearest(java.awt.Point point) {
        // A repeat of the same screen point returns the cached result. Each layer in the region
        // gives its nearest screen point within 500, where which[0] is the set and which[2] the
        // point index. The geographic distance then picks the closest across all layers. The cache
        // changes only on a hit, and null is returned when nothing is near.
        if (point.equals(lastPoint_)) {
            return lastNearest_;
        }
        double min                              = Double.MAX_VALUE;

        Object near                             = null;
        int set                                 = -1;
        DataLayer layer                         = null;

        // ok, expensive...
        GeoPoint gpoint                         = region_.geogFromScreen(Screen.toLogical(point));

        synchronized(trackMap_) {
            for(Object op : trackMap_.keySet()) {
                DataLayer dlayer                = (DataLayer)trackMap_.get(op);
                if ((dlayer != null) && region_.contains(dlayer) && dlayer instanceof PolylineDataLayer) {
                    // we have data in this region ...
                    PolylineDataLayer pdlayer   = (PolylineDataLayer)dlayer;
                    int[] which                 = pdlayer.findNearestPoint(point, 500.0f, 0);
                    if (which == null) {
                        continue;
                    }
                    ES60Line line               = (ES60Line)pdlayer.getPolylineByIndex(which);
                    if (line == null) {
                        continue;
                    }

                    ES60Point spoint            = line.getPoint(which[2]);
                    double dist                 = spoint.distance(gpoint);

                    if (dist < min) {
                        min                     = dist;
                        near                    = spoint;
                        set                     = which[0];
                        layer                   = dlayer;
                    }
                }
            }
        }
        if (near == null) {
            return null;
        }
        lastPoint_                              = point;
        lastNearest_                            = near;
        lastSet_                                = set;
        lastLayer_                              = layer;
        return near;
    }

    /**
     * The strip is fixed at 10 pixels high and draws one outline per file across the current data
     * span.
     */
    public class TimeLine extends JPanel implements javax.swing.event.ChangeListener, PlotRegionListener {
        public final static int HEIGHT          = 10;

        public Dimension getMaximumSize() {
            Dimension retval                    = super.getMaximumSize();
            if (retval == null) {
                retval                          = new Dimension(Integer.MAX_VALUE, HEIGHT);
            } else {
                retval.height                   = HEIGHT;
            }
            return retval;
        }

        public Dimension getMinimumSize() {
            Dimension retval                    = super.getMinimumSize();
            if (retval == null) {
                retval                          = new Dimension(0, HEIGHT);
            } else {
                retval.height                   = HEIGHT;
            }
            return retval;
        }

        /**
         * Times map linearly onto the width. For example, at 200 pixels wide over 10:00–12:00, a
         * file spanning 10:30–11:00 is drawn from x 50 to 100. Layers outside the region are
         * lightened by halving each channel and adding 128, so 0 becomes 128 and 255 stays 255.
         */
        public void paint(java.awt.Graphics g) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            long start                          = startOfData_.getDate().getTime();
            long end                            = endOfData_.getDate().getTime();
            double scale                        = (double)getWidth() / (double)(end - start);

            int height                          = getHeight() - 1;

            for(Object key : trackMap_.keySet()) {
                ES60File file                   = (ES60File)key;
                DataLayer dl                    = (DataLayer)trackMap_.get(file);
                PolylineDataLayer layer         = (PolylineDataLayer)dl;
                Color colour                    = layer.getColour(0);
                if (region_ == null || region_.contains(layer)) {
                    // use the colour we've been given
                } else {
                    // lighten the colour ...
                    colour                      = new Color(128 + (colour.getRed() / 2),
                                                            128 + (colour.getGreen() / 2),
                                                            128 + (colour.getBlue() / 2));
                }
                g.setColor(colour);

                int left                        = (int)((file.getStart().getTime() - start) * scale);
                int right                       = (int)((file.getEnd().getTime() - start) * scale);
                g.drawRect(left, 0, right - left, height);
            }
        }

        public void stateChanged(ChangeEvent e) {
            repaint();
        }

        /**
         * Only events about this loader's own track layers cause a repaint; events for other
         * layers, such as the coastline, are ignored.
         */
        public void dataLayerEvent(PlotRegionEvent e) {
            if (trackMap_.containsValue(e.getDataLayer())) {
                repaint();
            }
        }

        public void extentChanged(PlotRegionEvent e) {}
        public void plotRegionEditable(PlotRegionEvent e) {}
        public void dataLayerAdded(PlotRegionEvent e) {}
        public void dataLayerRemoved(PlotRegionEvent e) {}
        public void dataLayerRaised(PlotRegionEvent e) {}
        public void dataLayerLowered(PlotRegionEvent e) {}
    }


    // ************************** Test Code here *******************************/

    public static void main(String[] args) {
        // Standalone use exits the process when the window closes, unlike getInstance, where
        // closing does nothing.
        JFrame frame        = getFramedLoader();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    /** Instantiate a framed ES60SurveyLoader for use in application
     * @return A JFrame containing an ES60SurveyLoader. Set visibility true to display.
     */
    public static JFrame getFramedLoader() {
        // Here's the parent component
        PlotPanel pp;
        // Any failure to construct the PlotPanel prints a hint about the display environment and
        // exits the process. The return statements after System.exit only satisfy the compiler.
        GUIUtilities.addImagePath("au/jalrara/dmpl/images/icons/small", true);

        try {
            pp              = new PlotPanel();
        } catch (java.lang.NoClassDefFoundError ncdfe) {
            System.out.println("Check DISPLAY environment");
            System.exit(1);
            return null;
        } catch (Throwable t) {
            System.out.println("Check DISPLAY environment");
            t.printStackTrace();
            System.exit(1);
            return null;
        }

        pp.setTitle("Cruise track");

        // make a map region to plot in:
        MapProjection proj                      = new Mercator(150.0);
        // The region uses a Mercator projection with the given origin and extent; the plot and
        // coastline layer share this region with the loader.
        ProjectionPlotRegion region             = new ProjectionPlotRegion(pp, proj, new EastNorth(0, -3000000),
                                                                           45000000.0, true, false);

        try {
            pp.addPlotRegion(region);
        } catch (PlotException pe) {
            pe.printStackTrace();
        }

        // add coastline data to region
        // Assume a directory structure for coast files
        MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
        try {
            try {
                // The coast file comes from the "echo.coast" property, or a relative default, and
                // then two fixed fallback locations. If all fail, a message and the first
                // failure's stack trace are printed, and the frame is built without a coastline.
                reader.open(System.getProperty("echo.coast", "coast/world.cst"));
                region.addDataLayer(new CoastlineDataLayer(reader));
            } catch (IOException ioe) {
                try {
                    reader.open("/home/software/coast/2.01/world.cst");
                    region.addDataLayer(new CoastlineDataLayer(reader));
                } catch (IOException ioe1) {
                    try {
                        reader.open("//fileserver.example/Groups/Acoustics/software/dataview/coast/2.01/world.cst");
                        region.addDataLayer(new CoastlineDataLayer(reader));
                    } catch (IOException ioe2) {
                        System.err.println("Coast file not available");
                        ioe.printStackTrace();
                    }
                }
            }
        } catch (PlotException pe) {
            pe.printStackTrace();
        }

        final JLabel mouse                       = new JLabel(" ");
        final JLabel nearest                     = new JLabel(" ");

        // Building the loader here is what sets defaultES60SurveyLoader when it is the first
        // instance; passing the region also hooks up the timeline.
        final ES60SurveyLoader sv                = new ES60SurveyLoader(region);
        JComponent display                       = sv.getDisplay();

        JComponent leftPane                      = new javax.swing.JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                                                              sv, new PlotPanelGroup(pp));
        JFrame frame                             = new JFrame("CSIRO Marine Research ES60Files");
        Container pane                           = frame.getContentPane();
        pane.setLayout(new BorderLayout());

        JSplitPane split                         = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, display);
        pane.add(split, BorderLayout.CENTER);
        pane.add(mouse, BorderLayout.NORTH);
        pane.add(nearest, BorderLayout.SOUTH);
        // The mouse label shows the geographic position under the cursor. The nearest label is
        // only updated on a hit, so it keeps the last point found when the cursor moves away.
        pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent e) {
                    java.awt.Point p             = e.getPoint();
                    GeoPoint gp                  = region.geogFromScreen(Screen.toLogical(p));
                    LatLong ll                   = new LatLong(gp);
                    mouse.setText("Mouse: " + ll);
                    ES60Point n                  = (ES60Point)sv.getNearest(p);
                    if (n != null) {
                        nearest.setText("Nearest: " + n.toCSVString(", ", true, false));
                    }
                }
            });

        frame.pack();
        // The fixed size set after pack overrides the packed size, and the divider is placed at
        // 70% once the split has that size.
        frame.setSize(1200, 700);
        split.setDividerLocation(0.7);
        return frame;
    }

}
