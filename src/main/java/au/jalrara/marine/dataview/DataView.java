/*
 * Builds a Swing component that shows geographic datasets on a projected map, with side tabs for
 * loading data and for details of clicked points, and also drives the application from main.
 * Pluggable DataLoader objects are registered through addDataLoader, which wires each one into the
 * load tabs, detail tabs, footer, Load menu and tool bar; later clicks, drags, zooms, symbol sizes
 * and scene saves are passed to every registered loader in order. The mouse handlers share the
 * drag fields and draw rubber bands in XOR mode, and a region listener feeds the zoom history that
 * unzoom walks back through. Scenes are Properties files that restore the layout, the map region
 * and the loaders, and they may start script threads that play interprets. getMenuBar must run
 * after construction, because it reads the unzoom action and coastline layer that init creates and
 * it creates the load option items that load() and saveScene read.
 */
package au.jalrara.marine.dataview;

import au.jalrara.app.ui.GUIUtilities;
import au.jalrara.app.ui.symbols.DoubleSymbol;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeometryUtilities;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.AxisExtent;
import au.jalrara.dmpl.plot.primitives.DataSelectionEvent;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.PlotRegionEvent;
import au.jalrara.dmpl.plot.primitives.PlotRegionListener;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.loaders.AnnotationLoader;
import au.jalrara.marine.dataview.loaders.CSVLoader;
import au.jalrara.marine.dataview.loaders.DatabaseLoader;
import au.jalrara.marine.dataview.loaders.ImageLoader;
import au.jalrara.marine.dataview.loaders.MIFLoader;
import au.jalrara.marine.dataview.loaders.NetCDFLoader;
import au.jalrara.marine.dataview.loaders.RasterLoader;
import au.jalrara.marine.dataview.loaders.ScaleBarLoader;
import au.jalrara.marine.dataview.loaders.ShapeLoader;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.NightTheme;
import au.jalrara.marine.util.NightViewable;
import au.jalrara.marine.util.RemovablePane;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Presentation of a set of geographic spatial datasets.
 *
 * This class provides a flexible Java component for displaying and accessing
 * a number of different data sets geographically (as per GIS).<p>
 *
 * Data sets are added through DataLoaders, each of which provides a load
 * pane and optionally a details pane, a mouse display, a load wizard and
 * tool bar buttons.
 */
public class DataView
    extends JComponent
    implements MouseListener, MouseMotionListener, LoadListener, Printable
{

    /**
     * The five LOAD_ values index LOAD_OPTIONS, LOAD_TOOLTIPS and the loadOption_ items, and they
     * are the cases handled by showLoadPane(int). A scene stores the option text rather than the
     * number, so "Left" written by saveScene maps back to LOAD_LEFT in load().
     */
    public static final int LOAD_NONE = 0;

    public static final int LOAD_LEFT = 1;

    public static final int LOAD_CENTER = 2;

    public static final int LOAD_RIGHT = 3;

    public static final int LOAD_FRAME = 4;

    /**
     * Menu labels for the load pane positions. The same text is the value of the load.pane scene
     * key, so renaming an entry stops older scene files from matching it.
     */
    static final String [] LOAD_OPTIONS =
    {
        "None", "Left", "Center", "Right", "Window"
    };

    /**
     * Tooltips for the matching radio items, in the same order as LOAD_OPTIONS, so both arrays
     * must keep the same length.
     */
    static final String [] LOAD_TOOLTIPS =
    {
        "Don't display load pane",
        "Display load pane on left (default)",
        "Display load pane in center (left of right screen in two screen display)",
        "Display load pane on right", "Put load pane in a separate window"
    };

    /**
     * Dark replacement for white used by setNightMode(Container). Day mode restores white only
     * where a component holds this exact instance, because that check compares references rather
     * than colour values.
     */
    public static final ColorUIResource nightWhite = new ColorUIResource(24, 24, 24);

    /**
     * Dark replacement for a cyan background in night mode. It is restored to cyan by the same
     * reference comparison.
     */
    public static final ColorUIResource nightCyan = new ColorUIResource(48, 48, 48);

    /**
     * Log levels ordered from quietest to noisiest. setDefaults starts at index 3, which is INFO,
     * and each -v or -q argument moves one step, clamped to 0 and to the last index; for example,
     * two -v arguments give index 5, which is FINE.
     */
    public static final Level [] LOG_LEVEL =
    {
        Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG,
        Level.FINE, Level.FINER, Level.FINEST, Level.ALL
    };

    /** The primary map region. */
    protected ProjectionPlotRegion region_;

    /** Geographic point clicked. */
    protected GeogPointDataLayer clickLayer_;

    /** Text shown by the About dialog and the start up window. */
    protected static String aboutMessage__ = "DataView application.\n" +
        "\nThis application allows you to view a number of different" +
        " datasets in a spacial manner,\nsimilar to special purpose" +
        " GIS.\n" +
        "\nTo view data you must first load datasets by selecting the" +
        " type of data from the\n\"Available datasets\" panel, select the" +
        " data and possibly format, then press the\n\"Load\" button for" +
        " that panel. Some datasets may take some time to load.\n" +
        "If the \"Cancel\" button is enabled it indicates that data is" +
        " still loading,\nyou can abort the load by pressing \"Cancel\"." +
        "\n" +
        "\nTo view details on particular data points, click on the point" +
        " and check the\ncorresponding tab on the \"Data point details\"" +
        " panel." +
        "\n" +
        "\n$Id: DataView.java 813 2015-04-24 04:40:58Z  $" +
        "\n" +
        "\nCopyright 2001 - " +
        "2008 Example Ocean Institute" +
        "\n" +
        "\nAuthor: Alex Sample" +
        "\n\n";

    /** Coastline layer. */
    protected CoastlineDataLayer coastLayer_;

    /**
     * Title used for the main window, both start windows, the About dialog and the header line
     * that Properties.store writes into saved scene files.
     */
    protected static String title__ = "DataView";

    /** Class loader for reading resources. */
    protected static ClassLoader cl__ = DataView.class.getClassLoader();

    /**
     * Number formats are created lazily by the display methods on first use and then shared
     * through static fields by every instance; degrees get exactly six decimals.
     */
    protected static NumberFormat degFormat__;

    protected static NumberFormat minFormat__;

    protected static NumberFormat secFormat__;

    /**
     * Three-decimal format for the nautical mile figure returned by display(GeoPoint, GeoPoint).
     */
    protected static NumberFormat nmFormat__;

    /**
     * Class logger. setDefaults changes the level of the root logger and of its handlers, not the
     * level of this logger.
     */
    protected static Logger log__ = Logger.getLogger(DataView.class.getName());

    /** Known data loaders. */
    protected Vector<DataLoader> loaders_ = new Vector<DataLoader>();

    /** Rectangle or line drag start. */
    protected Point dragStart_;

    /** Rectangle or line drag end. */
    protected Point dragLast_;

    protected long lastMiddleClick_;

    /** True when the loader bounds have been cleared by a shift click. */
    protected boolean middleZeroed_ = false;

    /** Model of the night mode menu item. */
    protected ButtonModel nightView_;

    /** Previous zoom levels. */
    protected Stack<GeoExtent> extentHistory_;

    /** Group holding the plot panel and its tool bar. */
    protected PlotPanelGroup plotGroup_;

    /**
     * Panel whose drawing component receives this object's mouse listeners and which holds
     * region_.
     */
    protected PlotPanel plotPanel_;

    /** Component displaying the primary maps. */
    protected Container plotPane_;

    /** Action restoring the previous zoom. */
    protected Action unzoom_;

    /** File chooser for saving images. */
    protected JFileChooser imageChooser_;

    /** PNG filter for saving images. */
    protected FileFilter pngFilter_;

    /** TIFF filter for saving images. */
    protected FileFilter tifFilter_;

    /** Tabs holding the load pane of each loader. */
    protected JTabbedPane loadPane_;

    /** Tabs showing details of the data nearest to a mouse click. */
    protected JTabbedPane detailPane_;

    /** Split pane holding the map and the side panes. */
    protected JSplitPane centrePane_;

    /** Where to display useful things. */
    protected JComponent footPane_;

    /** Menu for loading data sets. */
    protected JMenu loadMenu_;

    /**
     * Radio items for the load pane positions, indexed by the LOAD_ constants and created by
     * getMenuBar. The field is null until the menu bar is built, and load() checks for that before
     * selecting an item.
     */
    protected JRadioButtonMenuItem [] loadOption_;

    /** Label showing the mouse position. */
    protected JLabel mouseData_;

    /**
     * Read-only fields holding the last clicked latitude and longitude as text. getMouseDisplay
     * shares their documents, so any copy it returns shows the same values.
     */
    protected JTextField clickLat_;

    protected JTextField clickLon_;

    /** Label showing whether data is loading in the background. */
    protected JLabel loadLabel_;

    /** Optional frame for the load pane */
    protected JFrame loadFrame_;

    /** Sources of the data sets currently loading. */
    protected Vector<Object> loading_;

    /** Number of loads in progress. */
    protected int loadCount_;

    /**
     * Wraps an existing plot panel, group and container. The region is kept only when it is a
     * ProjectionPlotRegion; otherwise region_ stays null and init creates the default Mercator
     * region. plotGroup must be non-null because init adds the unzoom button to its tool bar.
     */
    public DataView(
        PlotPanel plotPanel,
        PlotPanelGroup plotGroup,
        PlotRegion region,
        Container plotPane)
    {
        plotPanel_ = plotPanel;
        plotPane_ = plotPane;
        plotGroup_ = plotGroup;
        if (region instanceof ProjectionPlotRegion) {
            region_ = (ProjectionPlotRegion) region;
            try {
                // Throwable is caught because a plot library without setStableLevel fails at link
                // time with an Error rather than an exception; the view then carries on without a
                // stable level.
                region_.setStableLevel(0);
            }
            catch (Throwable t) {
                log__.log(Level.WARNING, "Wrong DMPL version");
            }
        }
        init();
    }

    /**
     * Builds its own panel and group. Creating a PlotPanel fails when no display is available, so
     * any Error or exception here ends the process with status 1 instead of leaving a half-built
     * view.
     */
    public DataView() {
        try {
            plotPanel_ = new PlotPanel();
        }
        catch (NoClassDefFoundError ncdfe) {
            log__.log(Level.SEVERE, "Check DISPLAY environment");
            System.exit(1);
        }
        catch (Throwable t) {
            log__.log(Level.SEVERE, "Check DISPLAY environment", t);
            System.exit(1);
        }
        // The group serves both as the group and as the container placed in the split pane, so the
        // tool bar moves with the map whenever showLoadPane rearranges the splits.
        this.plotPane_ = plotGroup_ = new PlotPanelGroup(plotPanel_);
        init();
    }

    /** Initialisation done by all constructors. */
    protected void init() {
        // The loading list is created first because loadChange synchronises on it, and loaders can
        // report loads as soon as they are added.
        loading_ = new Vector<Object>();
        // Mouse events come from the drawing component, so their points are in that component's
        // coordinates, which the handlers convert with Screen.toLogical before calling
        // region_.geogFromScreen.
        plotPanel_.getDrawingComponent().addMouseListener(this);
        plotPanel_.getDrawingComponent().addMouseMotionListener(this);


        // Add a region if needed
        if (region_ == null) {
            // Only reached when the constructor did not supply a projection region; the
            // projection, origin and width given here set the view shown at start up.
            MapProjection proj = new Mercator(150);
            region_ = new ProjectionPlotRegion(
                plotPanel_,
                proj,
                new EastNorth(-1100000, -4500000),
                15000000,
                true, false);

            // Set the stable rendering level
            try {
              region_.setStableLevel(0);
            }
            catch (Throwable t) {
                log__.log(Level.WARNING, "Wrong DMPL version", t);
            }
        }
        // A PlotException here is only logged. Construction continues, and later code still uses
        // region_.
        try {
          plotPanel_.addPlotRegion(region_);
        }
        catch (PlotException pe) {
            log__.log(Level.WARNING, "Unexpected problem ",pe);
        }

        // mountpoint is the install root set by setDefaults. When it is unset, new File(null,
        // coast) treats coast as a plain path, so the second lookup repeats the first.
        String mountpoint = System.getProperty("mountpoint");

        MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
        try {
            // The coast file comes from the echo.coast property. It is tried first as given,
            // relative to the working directory, and then under the mountpoint; for the default
            // value these are coast/world.cst and then mountpoint/coast/world.cst.
            String coast = System.getProperty("echo.coast", "coast/world.cst");
            File coastfile = new File(coast);
            if (!coastfile.isFile()) {
                coastfile = new File(mountpoint, coast);
            }

            reader.open(coastfile.getAbsolutePath());
            coastLayer_ = new CoastlineDataLayer(reader);
            region_.addDataLayer(coastLayer_, -1);
        }
        catch (IOException ioe) {
            // A missing or unreadable coast file leaves coastLayer_ null. The Coastline menu item
            // then starts unchecked, and toggling it asks the user for a file.
            log__.log(Level.INFO, "Coast file not available", ioe);
        }
        catch (PlotException pe) {
            log__.log(Level.WARNING, "Unexpected problem ", pe);
        }

        // Created before the listener below, whose extentChanged method pushes onto this stack.
        extentHistory_ = new Stack<GeoExtent>();

        region_.addPlotRegionListener(new RegionListener());


        // A button to zoom back through areas
        ImageIcon image = GUIUtilities.getImageIcon("zoom_back.png","Previous zoom");
        // Shared by the tool bar button and the View menu item, so both restore the previous view
        // through unzoom.
        unzoom_ = new AbstractAction("Previous Zoom", image) {
                public void actionPerformed(ActionEvent ae) {
                    unzoom();
                }
            };

        unzoom_.putValue(
            Action.SHORT_DESCRIPTION, "Restore the previous view");
        JButton unzoom = new JButton(unzoom_);
        unzoom.setMargin(new Insets(0, 0, 0, 0));
        // The button text is removed only when the icon was found, so the button never ends up
        // blank.
        if (unzoom.getIcon() != null) {
            unzoom.setText("");
        }

        plotGroup_.getToolBar().add(unzoom);

        // Add layer to highlight user click
        clickLayer_ = new GeogPointDataLayer();
        // Layer that draws the crosshair and the nearest-point symbols set by mouseClicked;
        // SymbolSizer changes its symbol size.
        clickLayer_.setColours(new Color[] {
                Color.black
                });

        try {
            region_.addDataLayer(clickLayer_, 1);
        }
        catch (PlotException pe) {
            log__.log(Level.WARNING, "Unexpected problem ", pe);
        }

        // Add Load menu
        loadMenu_ = new JMenu("Load");
        loadMenu_.getAccessibleContext().setAccessibleDescription(
            "Menu to allow loading of data sets");
        loadMenu_.setMnemonic(KeyEvent.VK_L);

        // Where the loaders go
        loadPane_ = new JTabbedPane(JTabbedPane.TOP);
        loadPane_.setBorder(new TitledBorder("Available datasets"));
        // Selecting a load tab also selects the detail tab with the same title; addDataLoader
        // gives both tabs of a loader the same name.
        loadPane_.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce) {
                    tabSelected(ce);
                }
            });

        // The foot for mouse position
        mouseData_ = new JLabel(" ");
        // Right side of the footer. loadChange writes the background loading notice here, in red.
        loadLabel_ = new JLabel(" ");
        loadLabel_.setForeground(Color.RED);
        JPanel foot1Pane = new JPanel();
        foot1Pane.setLayout(new BorderLayout());
        foot1Pane.add(mouseData_, BorderLayout.WEST);
        foot1Pane.add(loadLabel_, BorderLayout.EAST);

        // The foot for mouse position
        footPane_ = new JPanel();
        ((JPanel) footPane_).setLayout(
            new BoxLayout(((JPanel) footPane_), BoxLayout.Y_AXIS));
        ((JPanel) footPane_).add(foot1Pane);


        // clickLat_ and clickLon_ must exist before the first click, because mouseClicked writes
        // to them without checking. getMouseDisplay returns extra fields that share their
        // documents.
        JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
        JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
        dataLabelPane.add(new JLabel("Latitude: "));
        clickLat_ = new JTextField(10);
        clickLat_.setEditable(false);
        clickLat_.setToolTipText("Latitude of last mouse click");
        dataValuePane.add(clickLat_);
        dataLabelPane.add(new JLabel("Longitude: "));
        clickLon_ = new JTextField(10);
        clickLon_.setEditable(false);
        clickLon_.setToolTipText("Longitude of last mouse click");
        dataValuePane.add(clickLon_);
        Box dataBox = new Box(BoxLayout.X_AXIS);
        dataBox.add(dataLabelPane);
        dataBox.add(dataValuePane);
        Box dBox = new Box(BoxLayout.Y_AXIS);
        dBox.add(dataBox);

        // Where the tabs go for clicked data
        detailPane_ = new JTabbedPane(JTabbedPane.TOP);
        detailPane_.setBorder(new TitledBorder("Data point details"));
        // A zero minimum size lets the outer split divider collapse the detail pane completely.
        detailPane_.setMinimumSize(new Dimension(0, 0));


        // Add a split to display both
        JSplitPane leftPane = new JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT, loadPane_, plotPane_);

        // The outer split holds the load pane and map on the left and the details on the right. A
        // resize weight of 1.0 gives all extra width to the left side, and the one-touch arrows
        // can hide either side.
        centrePane_ = new JSplitPane(
            JSplitPane.HORIZONTAL_SPLIT, leftPane, detailPane_);
        centrePane_.setResizeWeight(1.0);
        centrePane_.setOneTouchExpandable(true);

        setLayout(new BorderLayout());
        add(footPane_, BorderLayout.SOUTH);
        add(centrePane_, BorderLayout.CENTER);

        // Initial positions in pixels. showLoadPane and load() later replace or move these splits,
        // and saveScene records whatever positions they have at save time.
        centrePane_.setDividerLocation(750);
        leftPane.setDividerLocation(250);
    }

    /** Build the application menu bar. */
    public JMenuBar getMenuBar() {

        // Builds fresh menus on every call and replaces loadOption_ and nightView_, so call it
        // once per view. The Load menu added here is the same loadMenu_ that addDataLoader fills
        // with wizards.
        JMenuItem clear = new JMenuItem("Clear", KeyEvent.VK_C);
        clear.getAccessibleContext().setAccessibleDescription(
            "Remove all currently loaded data sets.");
        clear.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    clear();
                }
            });

        JMenuItem save = new JMenuItem("Save scene", KeyEvent.VK_S);
        save.getAccessibleContext().setAccessibleDescription(
            "Record which data sets are currently loaded.");
        save.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    saveScene();
                }
            });

        JMenuItem load = new JMenuItem("Load scene", KeyEvent.VK_L);
        load.getAccessibleContext().setAccessibleDescription(
            "Load data sets recording in scene.");
        load.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    loadScene();
                }
            });

        JMenuItem addLoader = new JMenuItem("Add Loader", KeyEvent.VK_A);
        addLoader.getAccessibleContext().setAccessibleDescription(
            "Add a new DataLoader (expert use only).");
        addLoader.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    addLoader();
                }
            });

        JMenuItem print = new JMenuItem("Print", KeyEvent.VK_P);
        print.getAccessibleContext().setAccessibleDescription(
            "Print the current screen");
        print.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    print();
                }
            });

        JMenuItem saveImage = new JMenuItem("Save image", KeyEvent.VK_I);
        saveImage.getAccessibleContext().setAccessibleDescription(
            "Save the current map to a TIFF image");
        saveImage.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    saveImage();
                }
            });

        JMenuItem exit = new JMenuItem("Exit", KeyEvent.VK_X);
        exit.getAccessibleContext().setAccessibleDescription(
            "Quit the Data View application");
        exit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Exit first offers to save the scene. Cancelling the save dialog still exits,
                    // because saveScene simply returns when it is not approved.
                    saveScene();
                    System.exit(0);
                }
            });

        // File menu includes printing screen, etc

        JMenu fileMenu = new JMenu("File");
        fileMenu.getAccessibleContext().setAccessibleDescription("File menu");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        fileMenu.add(clear);
        fileMenu.add(load);
        fileMenu.add(save);
        fileMenu.add(addLoader);
        fileMenu.add(print);
        fileMenu.add(saveImage);
        fileMenu.add(exit);

        // Add a view menu
        JCheckBoxMenuItem viewLoadPane = new JCheckBoxMenuItem("Load Panel", true);
        viewLoadPane.setToolTipText("Display left hand panel for loading data sets.");
        viewLoadPane.setMnemonic(KeyEvent.VK_L);
        viewLoadPane.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    showLoadPane(
                        e.getItemSelectable().getSelectedObjects() != null);
                }
            });

        // Add a view menu
        JMenu viewLoadMenu = new JMenu("Load Panel");
        viewLoadMenu.setToolTipText(
            "Display left hand panel for loading data sets.");
        viewLoadMenu.setMnemonic(KeyEvent.VK_L);
        ButtonGroup viewLoadGroup = new ButtonGroup();
        // One radio item is created per LOAD_OPTIONS entry. The loop index is copied to a final
        // local so each listener calls showLoadPane with its own position.
        loadOption_ = new JRadioButtonMenuItem[LOAD_OPTIONS.length];
        for (int i = 0; i < LOAD_OPTIONS.length; i++) {
            final int x = i;
            JRadioButtonMenuItem loadOption = new JRadioButtonMenuItem(
                LOAD_OPTIONS[i]);
            loadOption_[i] = loadOption;
            loadOption.setToolTipText(LOAD_TOOLTIPS[i]);
            loadOption.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        showLoadPane(x);
                    }
                });
            viewLoadGroup.add(loadOption);
            viewLoadMenu.add(loadOption);
            // LOAD_LEFT is preselected to match the layout that init builds.
            if (i == LOAD_LEFT) {
                loadOption.setSelected(true);
            }
        }

        JCheckBoxMenuItem nightMode = new JCheckBoxMenuItem("Night mode", false);
        nightMode.setToolTipText("Change colours for night operations");
        nightMode.setMnemonic(KeyEvent.VK_N);
        nightMode.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    setNightMode(
                        e.getItemSelectable().getSelectedObjects() != null);
                }
            });
        // The model is kept so saveScene can read the night setting and load() can set it. Setting
        // it fires the item listener above, which calls setNightMode.
        nightView_ = nightMode.getModel();

        // Starts checked only when init managed to read a coast file.
        JCheckBoxMenuItem coast =
            new JCheckBoxMenuItem("Coastline", coastLayer_ != null);
        coast.setToolTipText("Show the land as an opaque area");
        coast.setMnemonic(KeyEvent.VK_C);
        coast.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // When there is no coastline yet, toggling opens a chooser and adds the chosen
                    // coast file to the region. When a coastline exists, the check state switches
                    // land filling on or off.
                    if (coastLayer_ == null) {
                        JFileChooser chooser =
                            new JFileChooser("Please select coast file");
                        if (chooser.showDialog(DataView.this, "OK") ==
                            JFileChooser.APPROVE_OPTION ) {

                            MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
                            try {
                                reader.open(chooser.getSelectedFile().getAbsolutePath());
                                coastLayer_ = new CoastlineDataLayer(reader);
                                region_.addDataLayer(coastLayer_, -1);
                            }
                            catch (PlotException pe) {
                                log__.log(Level.WARNING, "Can't add coastline", pe);
                            }
                            catch (IOException ioe) {
                                log__.log(Level.WARNING, "Can't read coastline", ioe);
                            }
                        }
                    }
                    else {
                        coastLayer_.setDrawLand(
                            e.getItemSelectable().getSelectedObjects() != null);
	            }
                }
            });

        JMenu lookAndFeelMenu = new JMenu("Look and feel");
        lookAndFeelMenu.getAccessibleContext().setAccessibleDescription(
            "Select Look & Feel for display");
        lookAndFeelMenu.setMnemonic(KeyEvent.VK_F);
        UIManager.LookAndFeelInfo [] laf = UIManager.getInstalledLookAndFeels();
        for (int j = 0; j < laf.length; j++) {
            JMenuItem lookAndFeelItem = new JMenuItem(laf[j].getName());
            final UIManager.LookAndFeelInfo lafi = laf[j];
            lookAndFeelItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        try {
                            // Applies the chosen installed look and feel, then revalidates and
                            // repaints this view. Failures, such as an unsupported look and feel,
                            // are logged.
                            UIManager.setLookAndFeel(lafi.getClassName());
                            revalidate();
                            repaint();
                        }
                        catch (Exception e) {
                            log__.log(Level.WARNING,
                                "Unexpected problem getting Look and Feel",e);
                        }
		    }
                });

            lookAndFeelMenu.add(lookAndFeelItem);
        }

        JMenu symSizeMenu = new JMenu("Symbol size");
        symSizeMenu.getAccessibleContext().setAccessibleDescription(
            "Select size of symbols used to display points");
        symSizeMenu.setMnemonic(KeyEvent.VK_Z);
        // Items built without a name show the float value, so this one reads 6.0. Each item
        // applies its size to the click layer and to every loader.
        symSizeMenu.add(new SymbolSizer(6));
        symSizeMenu.add(new SymbolSizer("Small", 8));
        symSizeMenu.add(new SymbolSizer(10));
        symSizeMenu.add(new SymbolSizer("Medium", 12));
        symSizeMenu.add(new SymbolSizer(14));
        symSizeMenu.add(new SymbolSizer(16));
        symSizeMenu.add(new SymbolSizer(18));
        symSizeMenu.add(new SymbolSizer("Large", 20));
        symSizeMenu.add(new SymbolSizer(24));
        symSizeMenu.add(new SymbolSizer(30));
        symSizeMenu.add(new SymbolSizer(36));
        symSizeMenu.add(new SymbolSizer(50));
        symSizeMenu.add(new SymbolSizer(100));
        symSizeMenu.add(new SymbolSizer(200));

        JMenuItem viewUnzoom = new JMenuItem(unzoom_);

        JMenuItem viewLoading = new JMenuItem("Loading data", KeyEvent.VK_D);
        viewLoading.getAccessibleContext().setAccessibleDescription(
            "List of DataLoader loading data (primarily for debugging)");
        viewLoading.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    showLoading();
                }
            });

        JMenu viewMenu = new JMenu("View");
        viewMenu.getAccessibleContext().setAccessibleDescription(
            "Menu to allow control of how to view the application");
        viewMenu.setMnemonic(KeyEvent.VK_V);
        viewMenu.add(viewLoadMenu);
        viewMenu.add(symSizeMenu);
        viewMenu.add(nightMode);
        viewMenu.add(coast);
        viewMenu.add(lookAndFeelMenu);
        viewMenu.add(viewUnzoom);
        viewMenu.add(viewLoading);

        // Create a menu for any metadata stored
        JMenu metaMenu = null;
        // A MetaData menu appears only when mountpoint/metadata is a directory. Each regular file
        // in it becomes an item, except backup names ending in ~.
        File metaDir = new File(System.getProperty("mountpoint"), "metadata");
        if (metaDir.isDirectory()) {

            metaMenu = new JMenu("MetaData");
            metaMenu.getAccessibleContext().setAccessibleDescription(
                "Metadata menu");
            metaMenu.setMnemonic(KeyEvent.VK_M);

            File [] files = metaDir.listFiles();
            for (int j = 0; j < files.length; j++) {
                if (!files[j].isFile() || files[j].getName().endsWith("~")) {
                    continue;
                }
                JMenuItem infoItem = new InfoItem(files[j]);
                metaMenu.add(infoItem);
            }
        }

        // Add help menu
        JMenuItem helpAbout = new JMenuItem("About");
        helpAbout.setToolTipText("About this program");
        helpAbout.setMnemonic(KeyEvent.VK_A);
        helpAbout.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    helpAbout();
                }
            });

        // Each of these is null when getItem finds no matching file or resource, and a null item
        // is left out of the Help menu.
        JMenuItem helpInstructions = getItem("Instructions");
        JMenuItem helpReadme = getItem("Readme");
        JMenuItem helpLicense = getItem("License");

        JMenu helpMenu = new JMenu("Help");
        helpMenu.getAccessibleContext().setAccessibleDescription("Help menu");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(helpAbout);

        if (helpInstructions != null) {
            helpMenu.add(helpInstructions);
        }
        if (helpReadme != null) {
            helpMenu.add(helpReadme);
        }

        if (helpLicense != null) {
            helpMenu.add(helpLicense);
        }

        // Build the menu bar
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(loadMenu_);
        menuBar.add(viewMenu);
        if (metaMenu != null) {
            menuBar.add(metaMenu);
        }
        // If setHelpMenu throws, the help menu is appended like the other menus instead.
        try {
            menuBar.setHelpMenu(helpMenu);
        }
        catch (Throwable t) {
            menuBar.add(helpMenu);
        }

        return menuBar;
    }

    /**
     * Adds a detail tab that belongs to no loader. tabSelected selects it only when a load tab has
     * exactly the same title.
     */
    public void addDetailTab(
        String name, Icon icon, Component pane, String tooltip)
    {
        detailPane_.addTab(name, icon, pane, tooltip);
    }

    /** Add a data loader onto the set managed by this application. */
    public void addDataLoader(DataLoader loader) {

        // The region is set before any pane is requested from the loader. Each optional pane,
        // action or button is added only when the loader returns one, and the loader joins
        // loaders_ last, so events sent to loaders_ reach it only after its panes exist.
        loader.setRegion(region_);

        // Add tab for loader
        loadPane_.addTab(
            loader.getTabName(), null, loader.getLoadPane(),
            "Load " + loader.getTabTooltip());

        // Listen to any load events from loader
        loader.addLoadListener(this);

        // Add any display pane to record info clicks on
        Component loaderPane = loader.getDisplayPane();
        if (loaderPane != null) {
            // The detail tab reuses the loader's tab name, which lets tabSelected pair it with the
            // load tab. The pane is wrapped in a RemovablePane.
            detailPane_.addTab(
                loader.getTabName(), loader.getTabIcon(),
                new RemovablePane(loaderPane),
                "Details of " + loader.getTabTooltip() +
                " nearest to mouse click");
        }

        // Add any display of data at the bottom
        Component mouseDisplay = loader.getMouseDisplay();
        if (mouseDisplay != null) {
            // Mouse displays stack under the position line because footPane_ lays out its children
            // vertically.
            footPane_.add(mouseDisplay);
        }

        // Add any load facility to the load menu
        Action item = loader.getLoadWizard();
        if (item != null) {
            loadMenu_.add(new JMenuItem(item));
        }

        // Add any tool bar buttons to the tool bar
        JComponent tool = loader.getToolBarButton();
        if (tool != null) {
            plotGroup_.getToolBar().add(tool);
        }

        loaders_.add(loader);
    }

    /** Return approximate distance between two latitude and longitudes. */
    protected String display(GeoPoint p, GeoPoint q) {

        // Uses a flat-earth estimate. term1 scales the absolute latitude difference, term2 is the
        // cosine of a latitude between the two points, and dividing by cos(atan(term2 * term3))
        // stretches the north-south distance along the bearing. delta keeps term3 finite when both
        // points share a latitude.
        final double pi_180 = Math.PI / 180;
        final double delta = (double) 1.E-10;

        double dL = p.y - q.y; // Delta Latitude
        double dG = p.x - q.x; // Delta Longitude

        // Only magnitudes matter, so both differences are made non-negative and the direction of a
        // drag doesn't change the result.
        if (dL < 0) {
            dL *= -1.;
        }
        if (dG < 0) {
            dG *= -1.;
        }

        // For p at latitude 1 and q at latitude 0 with the same longitude: dL is 1 and dG is 0, so
        // term3 is about 1e-10 and the divisor is about 1. dist is then about 111089.56, which is
        // returned as "59.984 Nm   111089 m", since the metre figure is truncated by the int cast.
        final double term1 = (double) 111089.56 * (dL + delta);
        double term2 = Math.cos((p.y + dL / (double) 2) * pi_180);
        double term3 = (dG + delta) / (dL + delta);
        double dist = term1 / Math.cos(Math.atan(term2 * term3));

        // The distance is only approximate

        if (nmFormat__ == null) {
            nmFormat__ = NumberFormat.getInstance();
            nmFormat__.setMaximumFractionDigits(3);
            nmFormat__.setMinimumFractionDigits(3);
        }

        return nmFormat__.format(dist / 1852.0)+ " Nm   " +
            (int) dist + " m";
    }

    /** Display latitude and longitude in degrees, and degrees, minutes,
     *  and seconds. */
    protected String display(GeoPoint p) {
        // Whole degrees are cut toward zero, so the sign stays with the degrees while minutes and
        // seconds are taken as magnitudes. The hemisphere letter comes from the sign of the full
        // value, so -0.5 prints 0 degrees and still gets S.
        double lat = p.getY();
        double lon = p.getX();
        int latd = (int) lat; // latitude degrees
        int lond = (int) lon; // longitude degrees
        // For latitude -33.5: latd is -33, latm is 30.0, lat_m is 30 and lats is 0.0. This gives
        // 33  30.0000S in the minutes form and 33  30  00.00S in the seconds form.
        double latm = Math.abs(((lat - latd) * 60)); // latitude minutes
        double lonm = Math.abs(((lon - lond) * 60)); // longitude minutes
        int lat_m = (int) latm; // latitude minutes as integer
        int lon_m = (int) lonm; // longitude minutes as integer
        double lats = ((latm - lat_m) * 60); // fractional latitude seconds
        double lons = ((lonm - lon_m) * 60); // fractional longitude seconds


        // The formats are created once and kept in static fields. Minutes and seconds are padded
        // to two integer digits, so 5 minutes prints as 05.0000.
        if (degFormat__ == null) {
            degFormat__ = NumberFormat.getInstance();
            degFormat__.setMaximumFractionDigits(6);
            degFormat__.setMinimumFractionDigits(6);
        }

        if (minFormat__ == null) {
            minFormat__ = NumberFormat.getInstance();
            minFormat__.setMaximumFractionDigits(4);
            minFormat__.setMinimumFractionDigits(4);
            minFormat__.setMinimumIntegerDigits(2);
        }

        if (secFormat__ == null) {
            secFormat__ = NumberFormat.getInstance();
            secFormat__.setMaximumFractionDigits(2);
            secFormat__.setMinimumFractionDigits(2);
            secFormat__.setMinimumIntegerDigits(2);
        }

        StringBuffer retval = new StringBuffer();
        retval.append(degFormat__.format(lat));
        retval.append("   ");
        retval.append(degFormat__.format(lon));
        retval.append(";        ");
        retval.append(latd < 0 ? -latd : latd);
        retval.append("  ");
        retval.append(minFormat__.format(latm));
        retval.append(lat < 0 ? "S   " : "N   ");
        retval.append(lond < 0 ? -lond : lond);
        retval.append("  ");
        retval.append(minFormat__.format(lonm));
        retval.append(lon < 0 ? "W;     " : "E;     ");
        retval.append(latd < 0 ? -latd : latd);
        retval.append("  ");
        if (lat_m < 10) {
            retval.append("  ");
        }
        retval.append(lat_m);
        retval.append("  ");
        retval.append(secFormat__.format(lats));
        retval.append(lat < 0 ? "S   " : "N   ");
        retval.append(lond < 0 ? -lond : lond);
        retval.append("  ");
        if (lon_m < 10) {
            retval.append('0');
        }
        retval.append(lon_m);
        retval.append("  ");
        retval.append(secFormat__.format(lons));
        retval.append(lon < 0 ? 'W' : 'E');
        return retval.toString();
    }

    /**
     * Used by the View checkbox form. true rebuilds the split of load pane and map at 40 percent,
     * and false puts the map alone on the left. The outer divider location is read first and set
     * again at the end, so it keeps its position.
     */
    protected void showLoadPane(boolean show) {

        // Retain center pane position centrePane_
        int divider = centrePane_.getDividerLocation();

        if (show) {

            // A new split is built on each call because a Swing component has only one parent;
            // adding loadPane_ and plotPane_ here removes them from wherever they were.
            JSplitPane leftPane = new JSplitPane(
                JSplitPane.HORIZONTAL_SPLIT, loadPane_, plotPane_);

            centrePane_.setLeftComponent(leftPane);
            centrePane_.setDividerLocation(divider);
            leftPane.setDividerLocation(0.40);
        }
        else {

            centrePane_.setLeftComponent(plotPane_);
        }
        centrePane_.setDividerLocation(divider);
    }

    /**
     * Lists the sources of the loads still in progress, shown through each source's toString.
     */
    protected void showLoading() {
        JList list = new JList(loading_);

        JOptionPane.showMessageDialog(
            this, list, "Currently loading DataLayers",
            JOptionPane.INFORMATION_MESSAGE);
    }


    /**
     * Rebuilds the outer split for one of the LOAD_ positions. Any open loader window is hidden
     * first. A value outside 0 to 4 only hides that window and changes nothing else.
     */
    protected void showLoadPane(int show) {

        // Retain center pane position centrePane_
        int divider = centrePane_.getDividerLocation();

        if (loadFrame_ != null) {
            loadFrame_.setVisible(false);
        }

        switch (show) {
            // The load pane is placed in no visible container, so its tabs are kept but hidden
            // until another option is chosen.
            case LOAD_NONE: {
                centrePane_.setLeftComponent(plotPane_);
                centrePane_.setRightComponent(detailPane_);
                centrePane_.setDividerLocation(divider);
                break;
            }
            case LOAD_LEFT: {
                JSplitPane leftPane = new JSplitPane(
                    JSplitPane.HORIZONTAL_SPLIT, loadPane_,
                    plotPane_);

                centrePane_.setLeftComponent(leftPane);
                centrePane_.setRightComponent(detailPane_);
                centrePane_.setDividerLocation(divider);
                centrePane_.setDividerLocation(divider);
                leftPane.setDividerLocation(0.40);
                break;
        }
            // The map takes the left side, and a new split of load pane and details takes the
            // right, with the load pane at 40 percent of that split.
            case LOAD_CENTER: {
                JSplitPane centerPane = new JSplitPane(
                    JSplitPane.HORIZONTAL_SPLIT, loadPane_,
                    detailPane_);
                centrePane_.setLeftComponent(plotPane_);
                centrePane_.setRightComponent(centerPane);
                centrePane_.setDividerLocation(divider);
                centrePane_.setDividerLocation(divider);
                centerPane.setDividerLocation(0.40);
                break;
            }
            case LOAD_RIGHT: {
                // The details come first and the load pane sits at the far right, starting at 60
                // percent of the right split.
                JSplitPane rightPane = new JSplitPane(
                    JSplitPane.HORIZONTAL_SPLIT, detailPane_,
                    loadPane_);
                centrePane_.setLeftComponent(plotPane_);
                centrePane_.setRightComponent(rightPane);
                centrePane_.setDividerLocation(divider);
                centrePane_.setDividerLocation(divider);
                rightPane.setDividerLocation(0.60);
                break;
            }
            // The map and details fill the main window, and the loaders move into a separate frame
            // that is reused across calls. Closing that frame only hides it, and choosing any
            // other option hides it and takes the pane back into the main window.
            case LOAD_FRAME: {
                centrePane_.setLeftComponent(plotPane_);
                centrePane_.setRightComponent(detailPane_);
                centrePane_.setDividerLocation(divider);
                if (loadFrame_ == null) {
                    loadFrame_ = new JFrame("DataView Loaders");
                }
                loadFrame_.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                loadFrame_.setContentPane(loadPane_);
                loadFrame_.pack();
                loadFrame_.setVisible(true);
                break;
            }
        }
    }

    /**
     * Keeps the detail tabs in step with the load tabs by title. When no detail tab has the
     * selected title, the detail selection is left as it is.
     */
    protected void tabSelected(ChangeEvent ce) {
        String tab = loadPane_.getTitleAt(loadPane_.getSelectedIndex());
        for (int i = 0; i < detailPane_.getTabCount(); i++) {
            if (detailPane_.getTitleAt(i).equals(tab)) {
                detailPane_.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Looks for a help file in three letter cases, with extensions in the order .html, .rtf, .txt
     * and none. Files under the mountpoint are checked before those under its doc folder, and both
     * before class-path resources. The first match wins, and null means no menu item.
     */
    protected JMenuItem getItem(String name) {
        // For "Readme" the probes run mountpoint/Readme.html, then mountpoint/doc/Readme.html,
        // then .rtf, .txt and no extension in the same pairs, then class-path Readme.html and
        // doc/Readme.html and so on. Only after that are the README and readme spellings tried.
        // The menu label is always the name as passed.
        String [] filenames = new String[3];
        filenames[0] = name;
        filenames[1] = name.toUpperCase();
        filenames[2] = name.toLowerCase();

        String [] ext = new String[4];
        ext[0] = ".html";
        ext[1] = ".rtf";
        ext[2] = ".txt";
        ext[3] = "";

        String mountpoint = System.getProperty("mountpoint");
        File doc = new File(mountpoint, "doc");

        for (int c = 0; c < filenames.length; c++) {
            for (int i = 0; i < ext.length; i++) {
                File file = new File(mountpoint, filenames[c] + ext[i]);
                if (file.isFile()) {
                    JMenuItem item = new InfoItem(name, file);
                    return item;
                }
                file = new File(doc, filenames[c] + ext[i]);
                if (file.isFile()) {
                    JMenuItem item = new InfoItem(name, file);
                    return item;
                }
            }
            for (int i = 0; i < ext.length; i++) {
                URL url = cl__.getResource(filenames[c] + ext[i]);
                if (url != null) {
                    JMenuItem item = new InfoItem(name, url);
                    return item;
                }
                url = cl__.getResource("doc/" + filenames[c] + ext[i]);
                if (url != null) {
                    JMenuItem item = new InfoItem(name, url);
                    return item;
                }
            }
        }
        return null;
     }

    /** Display program description. */
    protected void helpAbout() {

        // The logo is looked up under image_path, then under images/, then at the class-path root.
        // With no logo, the dialog shows the standard information icon.
        String imagePath = System.getProperty("image_path", "images");
        URL icon = cl__.getResource(imagePath+"/logo.png");
        if (icon == null) {
            icon = cl__.getResource("images/logo.png");
        }
        if (icon == null) {
            icon = cl__.getResource("logo.png");
        }

        Icon image = null;
        if (icon != null) {
            image = new ImageIcon(icon);
        }

        JOptionPane.showMessageDialog(
            this, aboutMessage__, title__, JOptionPane.INFORMATION_MESSAGE,
            image);
    }

    /** Get a geographic extent of the geographic area between two points
     *  on a view. */
    protected GeoBounds getBounds(Point point1, Point point2) {

        // Screen points are converted to logical coordinates and then to longitude and latitude.
        // Longitudes above 180 are reduced by 360 until they are at most 180.
        GeoPoint start = region_.geogFromScreen(Screen.toLogical(point1));
        while (start.x > 180) {
            start.x -= 360;
        }
        GeoPoint end = region_.geogFromScreen(Screen.toLogical(point2));
        while (end.x > 180) {
            end.x -= 360;
        }

        double south, north;
        if (start.y < end.y) {
            south = start.y;
            north = end.y;
        }
        else {
            south = end.y;
            north = start.y;
        }

        double west, east;
        // West and east follow the left-to-right order on screen, not the numeric order of the
        // longitudes, so a box dragged across 180 keeps west greater than east. A left end at 179
        // and a right end at 181, wrapped to -179, give west 179 and east -179.
        if (point1.x < point2.x) {
            west = start.x;
            east = end.x;
        }
        else {
            west = end.x;
            east = start.x;
        }

        return new GeoBounds(west, east, south, north);
    }

    /** Remove all loaded data sets. */
    public void clear() {
        // Each loader drops its own datasets. The loaders, their tabs and the map view stay in
        // place.
        DataLoader dl;
        Enumeration<DataLoader> e = loaders_.elements();
        while (e.hasMoreElements()) {
            dl = e.nextElement();
            dl.removeAllDatasets();
        }
    }

    /** Save currently loaded datasets in a scene. */
    public void saveScene() {

        // Set default directory for loading
        File sceneDir = new File(System.getProperty("mountpoint"),
            System.getProperty("scene.dir", "scene"));
        // The chooser opens in the scene.dir folder under the mountpoint, then in the mountpoint
        // itself, and otherwise in the chooser's default directory when neither is a directory.
        if (!sceneDir.isDirectory()) {
            sceneDir = new File(System.getProperty("mountpoint"));
        }
        if (! sceneDir.isDirectory()) {
            sceneDir = null;
        }

        JFileChooser chooser = new JFileChooser(sceneDir);
        chooser.setDialogTitle("Save scene");
        chooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Scenes *.scene";
            }
            public boolean accept(File f) {
                if (f.isDirectory()) return true;
                if (!f.getName().toLowerCase().endsWith(".scene")) {
                    return false;
                }
                return true;
            }
        });

        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            // A name without a dot gets .scene appended, so "harbour" is saved as harbour.scene
            // while "harbour.v2" is kept as typed.
            File saveTo = chooser.getSelectedFile();
            if (saveTo.getName().indexOf(".") < 0) {
                saveTo = new File(saveTo.getAbsolutePath() + ".scene");
            }

            // Night mode is written only when it is on, and load() leaves the setting alone when
            // the key is absent.
            Properties state = new Properties();
            if (nightView_.isSelected()) {
                state.setProperty("nightview", "true");
            }

            Frame frame = JOptionPane.getFrameForComponent(this);
            // Frame bounds are written only for a normal window. A maximised window saves no frame
            // keys, and load() then keeps the current frame size.
            if (frame.getExtendedState() == Frame.NORMAL) {
                Rectangle dim = frame.getBounds();
                state.setProperty("frame.left", dim.x + "");
                state.setProperty("frame.top", dim.y + "");
                state.setProperty("frame.width", dim.width + "");
                state.setProperty("frame.height", dim.height + "");
            }

            // The text of the selected load pane option is stored, for example Left.
            for (int i = 0; i < loadOption_.length; i++) {
                if (loadOption_[i].isSelected()) {
                    state.setProperty("load.pane", LOAD_OPTIONS[i]);
                }
            }

            state.setProperty(
                "divider.location", centrePane_.getDividerLocation() + "");

            // Inner split positions are saved only when that side of the outer split is itself a
            // split, which depends on the load pane option.
            Component left = centrePane_.getLeftComponent();
            if (left instanceof JSplitPane) {
                state.setProperty(
                    "left.divider.location",
                    ((JSplitPane) left).getDividerLocation() + "");
            }

            Component right = centrePane_.getRightComponent();
            if (right instanceof JSplitPane) {
                state.setProperty(
                    "right.divider.location",
                    ((JSplitPane) right).getDividerLocation() + "");
            }

            // The region is recorded as justification, scale factor and origin, the same three
            // values that load() passes to setExtent.
            state.setProperty(
                "region.justification", region_.getJustification() + "");
            state.setProperty(
                "region.scalefactor", region_.getScaleFactor() + "");
            GeoPoint origin = region_.getOrigin();
            state.setProperty("region.origin.x", origin.x + "");
            state.setProperty("region.origin.y", origin.y + "");

            // Each loader adds its own keys to the same Properties, so loaders need distinct key
            // names; a later loader that writes an existing key replaces the earlier value.
            DataLoader dl;
            Enumeration<DataLoader> e = loaders_.elements();
            while (e.hasMoreElements()) {
                dl = e.nextElement();
                dl.save(state);
            }

            try {
                // A write failure is only logged.
                FileOutputStream out = new FileOutputStream(saveTo);
                state.store(out, title__ + " DataView scene");
                out.close();
            }
            catch (IOException ioe) {
                log__.log(Level.WARNING, "Unable to save scene ", ioe);
            }
        }
    }

    /**
     * Uses the same starting directory and filter as saveScene. Once the chooser is approved,
     * load() always runs, even with an empty Properties when the file couldn't be read, so the
     * loaders still get their load call.
     */
    public void loadScene() {

        // Set default directory for loading
        File sceneDir = new File(System.getProperty("mountpoint"),
            System.getProperty("scene.dir", "scene"));
        if (!sceneDir.isDirectory()) {
            sceneDir = new File(System.getProperty("mountpoint"));
        }
        if (! sceneDir.isDirectory()) {
            sceneDir = null;
        }

        JFileChooser chooser = new JFileChooser(sceneDir);
        chooser.setDialogTitle("Load scene");
        chooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Scenes *.scene";
            }
            public boolean accept(File f) {
                if (f.isDirectory()) return true;
                if (!f.getName().toLowerCase().endsWith(".scene")) {
                    return false;
                }
                return true;
            }
        });

        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            File scene = chooser.getSelectedFile();

            Properties state = new Properties();

            // The .scene extension is tried only when the chosen name neither exists nor contains
            // a dot, matching how saveScene names files.
            if (!scene.isFile() && scene.getName().indexOf(".") < 0) {
                scene = new File(scene.getAbsolutePath() + ".scene");
            }

            try {
                FileInputStream in = new FileInputStream(scene);
                state.load(in);
                in.close();
            }
            catch (IOException ioe) {
                log__.log(Level.WARNING, "Unable to load scene ", ioe);
            }
            load(state);
        }
    }

    /** Load a scene.  Restores the window layout and map region, builds
     *  any loaders listed, asks each loader to load its data sets and
     *  runs any scripts listed in the scene. */
    public void load(Properties scene) {
        // Only an explicit true or false changes night mode; any other value, or no key, leaves it
        // unchanged. When the key is present, getMenuBar must already have run, since nightView_
        // is set there.
        String night = scene.getProperty("nightview");
        if ("true".equalsIgnoreCase(night)) {
            nightView_.setSelected(true);
        }
        else if ("false".equalsIgnoreCase(night)) {
            nightView_.setSelected(false);
        }

        String frameLeft = scene.getProperty("frame.left");
        String frameTop = scene.getProperty("frame.top");
        String frameWidth = scene.getProperty("frame.width");
        String frameHeight = scene.getProperty("frame.height");
        // Any frame key that is present triggers a resize, and absent keys keep their current
        // values. All four are parsed in one try, so a bad value stops the rest: with
        // frame.left=abc, left, top, width and height all stay as they were.
        if (frameLeft != null || frameTop != null ||
            frameWidth != null || frameHeight != null)
        {
            Frame frame = JOptionPane.getFrameForComponent(this);
            Rectangle size = frame.getBounds();
            int left = (int) size.x;
            int top = (int) size.y;
            int width = (int) size.width;
            int height = (int) size.height;
            try {
                if (frameLeft != null) {
                    left = Integer.parseInt(frameLeft);
                }
                if (frameTop != null) {
                    top = Integer.parseInt(frameTop);
                }
                if (frameWidth != null) {
                    width = Integer.parseInt(frameWidth);
                }
                if (frameHeight != null) {
                    height = Integer.parseInt(frameHeight);
                }
            }
            catch (Exception e) {
                log__.log(Level.INFO, "Trouble parsing frame size ", e);
            }
            frame.setBounds(left, top, width, height);
            frame.validate();
        }

        String loadPane = scene.getProperty("load.pane");
        // The matching option is selected and applied. A value that matches no option, or a scene
        // loaded before getMenuBar, leaves the layout unchanged.
        for (int i = 0; i < LOAD_OPTIONS.length; i++) {
            if (LOAD_OPTIONS[i].equals(loadPane) && loadOption_ != null) {
                loadOption_[i].setSelected(true);
                showLoadPane(i);
            }
        }

        String divider = scene.getProperty("divider.location");
        if (divider != null) {
            try {
                centrePane_.setDividerLocation(Integer.parseInt(divider));
                validate();
            }
            catch (Exception e) {
                log__.log(Level.INFO, "Trouble parsing divider ", e);
            }
        }

        // Inner divider keys are applied only when the current layout has a split on that side,
        // which is why load.pane is restored before them.
        String leftDivider = scene.getProperty("left.divider.location");
        if (leftDivider != null) {
            Component left = centrePane_.getLeftComponent();
            if (left instanceof JSplitPane) {
               ((JSplitPane) left).setDividerLocation(
                   Integer.parseInt(leftDivider));
               validate();
            }
        }

        String rightDivider = scene.getProperty("right.divider.location");
        if (rightDivider != null) {
            Component right = centrePane_.getRightComponent();
            if (right instanceof JSplitPane) {
               ((JSplitPane) right).setDividerLocation(
                   Integer.parseInt(rightDivider));
               validate();
            }
        }

        // Do this before loading data sets as otherwise the scene may be
        // too big geographically
        String just = scene.getProperty("region.justification");
        String scale = scene.getProperty("region.scalefactor");
        String x = scene.getProperty("region.origin.x");
        String y = scene.getProperty("region.origin.y");
        // The region is set only when the scale and both origin values exist, with justification
        // defaulting to 0. Any parse error leaves the region unchanged.
        if (scale != null && x != null && y != null) {
            try {
                int justification = 0;
                if (just != null) {
                    justification = Integer.parseInt(just);
                }
                double scalefactor = Double.valueOf(scale).doubleValue();
                double ox = Double.valueOf(x).doubleValue();
                double oy = Double.valueOf(y).doubleValue();
                GeoPoint origin = new GeoPoint(ox, oy);

                // Finally set the region location
                region_.setExtent(justification, origin, scalefactor);
            }
            catch (Exception e) {
                log__.log(Level.INFO, "Trouble parsing region ", e);
            }
        }

        // Create any loaders and scenes listed in the scene
        build(scene, null);

        // Ask all the loaders to load, which may take some time
        DataLoader dl;
        // This includes the loaders just built from this same scene, so every loader, old or new,
        // reads its keys from it.
        Enumeration<DataLoader> e = loaders_.elements();
        while (e.hasMoreElements()) {
            dl = e.nextElement();
            dl.load(scene);
        }


        // Run any scripts listed in the scene, each in its own thread
        String scripts = scene.getProperty("scripts");
        // scripts is a comma-separated list. Each name is tried as a class-path resource, then as
        // a file relative to the working directory, then under the mountpoint. Each script found
        // runs play on its own thread, so several scripts run at once and their sleeps don't block
        // the caller.
        if (scripts != null) {
            String name = null;
            StringTokenizer script = new StringTokenizer(scripts, ",");
            while (script.hasMoreTokens()) {
                try {
                    name = script.nextToken();
                    InputStream stream = cl__.getResourceAsStream(name);
                    if (stream == null) {
                        File file = new File(name);
                        if (!file.isFile()) {
                            file = new File(System.getProperty("mountpoint"),
                                name);
                        }
                        if (file.isFile()) {
                            stream = new FileInputStream(file);
                        }
                        else {
                            log__.log(Level.WARNING,
                                "Can't locate script: " + name);
                        }
                    }
                    if (stream != null) {
                        final InputStream scriptStream = stream;
                        new Thread(new Runnable() {
                            public void run() {
                                play(scriptStream, scene);
                            }
                        }).start();
                     }
                }
                catch (Exception e1) {
                    log__.log(Level.WARNING, "Script: " + name, e1);
                }
            }
        }
    }

    /** Create and add a new data loader chosen by class name. */
    public void addLoader() {

        // Get name of loader class
        String loaderClass = JOptionPane.showInputDialog(
            this, "DataLoader class",
            "au.jalrara.marine.echo.visualise.");

        // Cancelling either of the first two prompts, or giving a class that can't be created,
        // leaves the view unchanged. The class needs an accessible no-argument constructor and
        // must implement DataLoader; a failed cast is reported like the other exceptions.
        if (loaderClass == null) {
            return;
        }

        DataLoader dataLoader = null;
        try {
            dataLoader = (DataLoader) cl__.loadClass(loaderClass).newInstance();
        }
        catch (NoClassDefFoundError ncfe) {
            JOptionPane.showMessageDialog(
                this, ncfe, "Unable to find DataLoader",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(
                this, e, "Unable to load DataLoader",
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Get name for loader
        String name = JOptionPane.showInputDialog(
            this, "Name", dataLoader.getTabName());

        // The name entered becomes the tab title in both the load pane and the detail pane.
        if (name == null) {
            return;
        }
        else {
            dataLoader.setTabName(name);
        }

        // Load properties and initialise
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Loader configuration");
        chooser.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return "Properties *.properties";
            }

            public boolean accept(File f) {
                if (f.isDirectory()) return true;
                if (!f.getName().toLowerCase().endsWith(".properties")) {
                    return false;
                }
                return true;
            }
        });

        int returnVal = chooser.showOpenDialog(this);
        // With a properties file, the loader is initialised from it; without one, a database
        // connection is asked for instead. If reading the file fails, the loader is still added
        // without being initialised.
        if (returnVal == JFileChooser.APPROVE_OPTION) {

            File propfile = chooser.getSelectedFile();
            Properties props = new Properties();
            try {
                FileInputStream in = new FileInputStream(propfile);
                props.load(in);
                in.close();
                dataLoader.initialise(props, name);
            }
            catch (IOException ioe) {
                log__.log(
                    Level.WARNING, "Problem loading properties ", ioe);
            }
        }
        else {
            // If properties not given choose connection
            Connection conn = SelectConnection.getConnection(name, true);
            if (conn != null) {
                dataLoader.setConnection(conn);
            }
        }

        addDataLoader(dataLoader);
    }

    /** Build scene. */
    public void build(Properties props, JProgressBar progress) {

        // connections is passed to SelectConnection before any loader below is created.
        String connections = props.getProperty("connections");
        if (connections != null) {
            SelectConnection.readDefaults(connections);
        }

        String loaders = props.getProperty("loaders");
        if (loaders != null) {
            String name = null;
            StringTokenizer loader = new StringTokenizer(loaders, ",");

            // The bar's maximum is the number of names, and it advances only for loaders actually
            // added, so skipped or failed names leave it short of full.
            if (progress != null) {
                progress.setMaximum(loader.countTokens());
                progress.setValue(0);
                progress.setIndeterminate(false);
                progress.setStringPainted(true);
            }

            while (loader.hasMoreTokens()) {
                try {
                    name = loader.nextToken();

                    if (progress != null) {
                        progress.setString(name);
                    }

                    boolean loaded = false;
                    // A name already used as a load tab title is skipped, so a loader listed in
                    // several scenes is created once; loaders=Raster,Raster adds a single Raster
                    // tab.
                    for (int i = 0; i < loadPane_.getTabCount(); i++) {
                        if (loadPane_.getTitleAt(i).equals(name)) {
                            loaded = true;
                        }
                    }
                    if (loaded) {
                        continue;
                    }

                    // Each loader needs a name.class key, for example Raster.class. Names without
                    // one are skipped without any log message.
                    String loaderClass = props.getProperty(
                        name + ".class");
                    if (loaderClass == null) {
                        continue;
                    }

                    // initialise receives the whole Properties together with the name, so one file
                    // can configure several loaders.
                    DataLoader dataLoader = (DataLoader)
                        cl__.loadClass(loaderClass).newInstance();
                    dataLoader.initialise(props, name);
                    addDataLoader(dataLoader);

                    if (progress != null) {
                        progress.setValue(progress.getValue() + 1);
                    }

                }
                catch (Exception e) {
                    // Exceptions and NoClassDefFoundError are logged for each name separately, so
                    // one bad loader doesn't stop the others from being built.
                    log__.log(Level.WARNING, "Problem building " + name, e);
                }
                catch (NoClassDefFoundError ncfe) {
                    log__.log(Level.WARNING,
                        "Unable to create DataLoader " + name, ncfe);
                }
            }
        }

        // Load any scenes listed
        String scenes = props.getProperty("scenes");
        // scenes lists class-path resources only. Each is passed to load(), which calls build
        // again, so nested scenes are expanded depth first.
        if (scenes != null) {
            String name = null;
            StringTokenizer scene = new StringTokenizer(scenes, ",");
            while (scene.hasMoreTokens()) {
                try {
                    name = scene.nextToken();
                    Properties sceneProps = new Properties();
                    InputStream propStream = cl__.getResourceAsStream(name);
                    if (propStream != null) {
                        sceneProps.load(propStream);
                        load(sceneProps);
                    }
                }
                catch (Exception e) {
                    log__.log(Level.WARNING,
                        "Problem loading scene " + name, e);
                }
            }
        }
    }

    /** Execute script.
     * Each line is [+]&lt;time_in_seconds&gt; &lt;command&gt; [arguments].
     * Times are counted from the start of the script, or from the previous
     * command when preceded by +.  Commands:
     * wait, wait for all loading to terminate
     * message [&lt;title&gt;] &lt;text&gt; [&lt;icon&gt;], display a message,
     *   cancel stops the script
     * load &lt;loader&gt; [&lt;dataset&gt;], ask the named loader to load
     * tab &lt;tab&gt;, select a load tab
     * detail &lt;tab&gt;, select a detail tab
     * scene &lt;filename&gt;, load a scene file
     * click &lt;lat&gt; &lt;lon&gt;, simulate a mouse click
     * region [&lt;justification&gt; &lt;scale&gt; &lt;x&gt; &lt;y&gt;], set the map region
     * zoom &lt;north&gt; &lt;south&gt; &lt;west&gt; &lt;east&gt;, zoom to an area
     */
    public void play(InputStream stream, Properties props) {

        // Schedule events recording current time
        long startTime = System.currentTimeMillis();

        try {
            StreamTokenizer in = new StreamTokenizer(
                new BufferedReader(new InputStreamReader(stream)));

            // Every printable character becomes a word character, # starts a comment, single or
            // double quotes group text, and line ends are returned as tokens. parseNumbers then
            // makes digits, '.' and '-' start numbers, so 12.5 is read as a number while +5 stays
            // a word.
            in.resetSyntax();
            in.whitespaceChars(0x00, 0x20);
            in.wordChars('!', 0xff);
            in.commentChar('#');
            in.quoteChar('\'');
            in.quoteChar('"');
            in.eolIsSignificant(true);
            in.lowerCaseMode(false);
            in.parseNumbers();

            // Process input until encounter error
            int token = in.nextToken();

            // Each pass handles one line: an optional + marking a relative time, then a time in
            // seconds, then a command and its arguments. Every branch ends by skipping to the end
            // of the line, so extra words are ignored.
            while (token != StreamTokenizer.TT_EOF) {

                // Blank lines
                if (token == StreamTokenizer.TT_EOL) {
                    token = in.nextToken();
                    continue;
                }

                long time = 0;
                boolean relative = false;
                if (token == '+') {
                    relative = true;
                    token = in.nextToken();
                }

                // Get action time - either a number in seconds or string
                if (token == StreamTokenizer.TT_NUMBER) {
                    // Times are converted to milliseconds and truncated, so 2.5 gives 2500 and
                    // 0.0004 gives 0.
                    time = (int) ((double) 1000 * in.nval);
                }
                else if (token == StreamTokenizer.TT_WORD) {
                    // A word starting with + is either a lone + followed by a number, or text like
                    // +3 whose remainder is parsed directly. A word that isn't a number, such as
                    // 10s, throws NumberFormatException out of play, since that exception is not
                    // caught here.
                    if ('+' == in.sval.charAt(0)) {
                        relative = true;
                        if ("+".equals(in.sval)) {
                            token = in.nextToken();
                            if (token != StreamTokenizer.TT_NUMBER) {
                                log__.log(Level.WARNING,
                                    "Expecting time, encountered: " + in);
                                while (token != StreamTokenizer.TT_EOL &&
                                       token != StreamTokenizer.TT_EOF)
                                {
                                    token = in.nextToken();
                                }
                                continue;
                            }
                            time = (int) ((double) 1000 * in.nval);
                        }
                        else {
                            time = (int) (1000 *
                                 Double.parseDouble(in.sval.substring(1)));
                        }
                    }
                    else {
                        time = (int) (1000 * Double.parseDouble(in.sval));
                    }
                }
                else {
                    log__.log(Level.WARNING, "Expecting time, encountered: " +
                        in);
                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }

                // Absolute times count from the start of the script: a line at 5 seconds reached
                // after 3 seconds sleeps 2000 ms, and one already past doesn't sleep at all.
                // Relative times sleep their full value after the previous command has finished.
                if (!relative) {
                    time += startTime - System.currentTimeMillis();
                }

                if (time > 0) {
                    Thread.sleep(time);
                }

                // The command can be a plain word or a quoted string, and command names match
                // regardless of case.
                token = in.nextToken();
                if (token != StreamTokenizer.TT_WORD &&
                    token != '\'' && token != '"')
                {
                    log__.log(Level.WARNING, "Expecting command, encountered" +
                        in);
                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }

                if ("wait".equalsIgnoreCase(in.sval)) {
                    try {
                        // wait polls loadCount_ every 100 ms until no loads are in progress; if no
                        // load has started yet, it returns at once.
                        while (loadCount_ > 0) {
                            Thread.sleep(100);
                        }
                    }
                    catch (InterruptedException ie) {
                    }
                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }
                else if ("message".equalsIgnoreCase(in.sval)) {
                    // With one text, that text is the message and the title stays null; with two,
                    // the first is the title. A further word names an icon resource. For message
                    // Tide 'High water' the title is Tide and the text is High water, while a bare
                    // message shows Press OK to continue.
                    String title = null;
                    String message = "Press OK to continue";
                    Icon icon = null;

                    // Get title or message or icon
                    token = in.nextToken();
                    if (token == StreamTokenizer.TT_WORD ||
                        token == '\'' || token == '"')
                    {
                        title = in.sval;
                        // Get optional message or icon
                        token = in.nextToken();
                        if (token == StreamTokenizer.TT_WORD ||
                            token == '\'' || token == '"')
                        {
                            message = in.sval;
                        }
                        else {
                            message = title;
                            title = null;
                        }
                    }

                    if (token != StreamTokenizer.TT_EOL) {
                        token = in.nextToken();
                        if (token == StreamTokenizer.TT_WORD ||
                            token == '\'' || token == '"')
                        {
                           URL iconUrl = cl__.getResource(in.sval);
                           if (iconUrl != null) {
                               icon = new ImageIcon(iconUrl);
                           }
                        }
                    }

                    // The dialog blocks this script thread until it is answered. Cancel ends play
                    // and so the script, while OK or closing the dialog lets the script continue.
                    int ret = JOptionPane.showConfirmDialog(
                        this, message, title, JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE, icon);

                    // Exit thread on cancellation
                    if (JOptionPane.CANCEL_OPTION == ret) {
                        return;
                    }

                    // Skip the rest of the line
                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }
                else if ("load".equalsIgnoreCase(in.sval)) {
                    // load picks a loader by its tab name, ignoring case, with an optional dataset
                    // name. Only the first matching loader is asked to load, and an unknown name
                    // does nothing.
                    token = in.nextToken();
                    if (token == StreamTokenizer.TT_WORD ||
                        token == '\'' || token == '"')
                    {
                        String loader = in.sval;
                        String dataset = null;
                        token = in.nextToken();
                        if (token == StreamTokenizer.TT_WORD ||
                            token == '\'' || token == '"')
                        {
                            dataset = in.sval;
                        }

                        // Find the named loader
                        DataLoader dl;
                        Enumeration<DataLoader> e = loaders_.elements();
                        while (e.hasMoreElements()) {
                            dl = e.nextElement();
                            if (dl.getTabName().equalsIgnoreCase(loader)) {
                                dl.load(props, dataset);
                                break;
                            }
                        }
                    }
                    else {
                        log__.log(Level.WARNING, "Loader missing: " + in);
                    }
                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }
                else if ("tab".equalsIgnoreCase(in.sval)) {
                    token = in.nextToken();
                    if (token == StreamTokenizer.TT_WORD ||
                        token == '\'' || token == '"')
                    {
                        // Immediately go to the tab
                        final String tab = in.sval;
                        // Tab selection is posted to the Swing event thread because play runs on
                        // its own thread. The title must match exactly; on a miss, every available
                        // title is logged at INFO.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                for (int i = 0; i < loadPane_.getTabCount();
                                     i++) {
                                    if (loadPane_.getTitleAt(i).equals(tab)) {
                                        loadPane_.setSelectedIndex(i);
                                        return;
                                    }
                                }
                                log__.log(Level.WARNING,
                                    "Tab not found: '" + tab + "'");
                                for (int i = 0; i < loadPane_.getTabCount();
                                     i++)
                                {
                                    log__.log(Level.INFO,
                                        loadPane_.getTitleAt(i));
                                }
                            }
                        });
                    }
                    else {
                        log__.log(Level.WARNING, "Expected Tab got: " + in);
                    }

                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }
                else if ("detail".equalsIgnoreCase(in.sval)) {
                    token = in.nextToken();
                    if (token == StreamTokenizer.TT_WORD ||
                        token == '\'' || token == '"')
                    {
                        // Immediately go to the tab
                        final String tab = in.sval;
                        // Same as tab but for the detail pane, without listing the titles on a
                        // miss.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                for (int i = 0; i < detailPane_.getTabCount();
                                     i++) {
                                    if (detailPane_.getTitleAt(i).equals(tab))
                                    {
                                        detailPane_.setSelectedIndex(i);
                                        return;
                                    }
                                }
                                log__.log(Level.WARNING,
                                    "Tab not found: '" + tab + "'");
                            }
                        });
                    }
                    else {
                        log__.log(Level.WARNING, "Expected Tab got: " + in);
                    }

                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }
                else if ("scene".equalsIgnoreCase(in.sval)) {
                    token = in.nextToken();
                    if (token == StreamTokenizer.TT_WORD ||
                        token == '\'' || token == '"')
                    {
                        try {
                            Properties sceneProps = new Properties();
                            InputStream propStream =
                                cl__.getResourceAsStream(in.sval);
                            // The scene is looked for as a class-path resource, then as a file
                            // relative to the working directory, then under the mountpoint. It is
                            // loaded through load() on this script thread.
                            if (propStream == null) {
                                File file = new File(in.sval);
                                if (!file.isFile()) {
                                    file = new File(System.getProperty("mountpoint"), in.sval);
                                }
                                if (file.isFile()) {
                                    propStream =
                                        new FileInputStream(file);
                                }
                                else {
                                    log__.log(Level.WARNING,
                                        "Can't locate scene: " + in.sval);
                                }
                            }
                            if (propStream != null) {
                                sceneProps.load(propStream);
                                load(sceneProps);
                            }
                        }
                        catch (Exception e) {
                            log__.log(Level.WARNING,
                                "Problem playing scene " + in.sval, e);
                        }
                    }
                    else {
                        log__.log(Level.WARNING, "Expected scene got: " + in);
                    }
                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }
                else if ("click".equalsIgnoreCase(in.sval)) {

                    // click takes latitude then longitude, while GeoPoint takes x then y, so lon
                    // comes first in the constructor.
                    token = in.nextToken();
                    if (token == StreamTokenizer.TT_NUMBER) {
                        double lat = in.nval;
                        token = in.nextToken();
                        if (token == StreamTokenizer.TT_NUMBER) {
                            double lon = in.nval;
                            GeoPoint gp = new GeoPoint(lon, lat);
                            Point p = Screen.toDevice(region_.geogToScreen(gp));

                            // A synthetic click at the screen position of that point is run
                            // through mouseClicked on the event thread, and every loader also
                            // receives a selection event that names the click layer.
                            final MouseEvent me = new MouseEvent(
                                this, MouseEvent.MOUSE_CLICKED,
                                System.currentTimeMillis(),
                                InputEvent.BUTTON1_MASK,
                                p.x,p.y, 1, false);
                            final DataSelectionEvent dse = new DataSelectionEvent(
                                clickLayer_, me, false);

                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    mouseClicked(me);
                                    Enumeration<DataLoader> e =
                                        loaders_.elements();
                                    while (e.hasMoreElements()) {
                                        e.nextElement().dataSelected(dse);
                                    }
                                }
                            });
                        }
                        else {
                            log__.log(Level.WARNING,
                                "Expected " + "lon got: " + in);
                        }
                    }
                    else {
                        log__.log(Level.WARNING,
                            "Expected " + "lat got: " + in);
                    }
                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }
                else if ("region".equalsIgnoreCase(in.sval)) {
                    // Each missing number keeps the region's current value, and reading stops at
                    // the end of the line; region 0 2.5 changes the justification and scale but
                    // keeps the origin.
                    int just = region_.getJustification();
                    double scale = region_.getScaleFactor();
                    double ox = region_.getOrigin().x;
                    double oy = region_.getOrigin().y;

                    token = in.nextToken();
                    if (token == StreamTokenizer.TT_NUMBER) {
                        just = (int) in.nval;
                    }

                    if (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) {
                        token = in.nextToken();
                    }
                    if (token == StreamTokenizer.TT_NUMBER) {
                        scale = in.nval;
                    }
                    if (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) {
                        token = in.nextToken();
                    }
                    if (token == StreamTokenizer.TT_NUMBER) {
                        ox = in.nval;
                    }
                    if (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) {
                        token = in.nextToken();
                    }
                    if (token == StreamTokenizer.TT_NUMBER) {
                        oy = in.nval;
                    }

                    region_.setExtent(just, new GeoPoint(ox, oy), scale);

                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }
                else if ("zoom".equalsIgnoreCase(in.sval)) {
                    // Missing numbers default to 0 rather than to the current view. The arguments
                    // are north, south, west, east in that order, so zoom -30 -40 140 150 fits the
                    // view to 30 to 40 south and 140 to 150 east.
                    double north = 0;
                    double south = 0;
                    double west = 0;
                    double east = 0;

                    token = in.nextToken();
                    if (token == StreamTokenizer.TT_NUMBER) {
                        north = in.nval;
                    }
                    if (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) {
                        token = in.nextToken();
                    }
                    if (token == StreamTokenizer.TT_NUMBER) {
                        south = in.nval;
                    }
                    if (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) {
                        token = in.nextToken();
                    }
                    if (token == StreamTokenizer.TT_NUMBER) {
                        west = in.nval;
                    }
                    if (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) {
                        token = in.nextToken();
                    }
                    if (token == StreamTokenizer.TT_NUMBER) {
                        east = in.nval;
                    }

                    GeoBounds bounds =
                        new GeoBounds(west, east, south, north);

                    // The geographic box is converted to a projected extent, and auto-scaling is
                    // turned off before fitting, as unzoom and mouseReleased also do.
                    GeoExtent extent =
                        GeometryUtilities.getProjExtent(
                            bounds, region_.getProjection());
                    try {
                        region_.getXPlotAxis().setAutoScaling(false);
                        region_.getYPlotAxis().setAutoScaling(false);
                    }
                    catch (PropertyVetoException pve) {
                    }
                    region_.fitToExtents(
                        new AxisExtent(extent.x, extent.x + extent.width),
                        new AxisExtent(extent.y, extent.y + extent.height));

                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                    continue;
                }
                else {
                    // An unknown command is logged and the rest of its line is skipped.
                    log__.log(Level.INFO, "Command not understood: " + in.sval);
                    while (token != StreamTokenizer.TT_EOL &&
                           token != StreamTokenizer.TT_EOF)
                    {
                        token = in.nextToken();
                    }
                }
            }
        }
        catch (IOException ioe) {
            log__.log(Level.WARNING, "Unexpected problem ", ioe);
        }
        catch (InterruptedException ie) {
        }
    }

    /**
     * Returns a new latitude and longitude panel on each call. Its fields share the documents of
     * clickLat_ and clickLon_, so each update made by mouseClicked shows in every copy.
     */
    public JComponent getMouseDisplay() {
        JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
        JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
        dataLabelPane.add(new JLabel("Latitude: "));
        JTextField clickLat = new JTextField(10);
        clickLat.setEditable(false);
        clickLat.setToolTipText("Latitude of last mouse click");
        dataValuePane.add(clickLat);
        dataLabelPane.add(new JLabel("Longitude: "));
        JTextField clickLon = new JTextField(10);
        clickLon.setEditable(false);
        clickLon.setToolTipText("Longitude of last mouse click");
        dataValuePane.add(clickLon);

        clickLat.setDocument(clickLat_.getDocument());
        clickLon.setDocument(clickLon_.getDocument());

        Box dataBox = new Box(BoxLayout.X_AXIS);
        dataBox.add(dataLabelPane);
        dataBox.add(dataValuePane);

        return dataBox;
    }

    /** Print the current image. */
    public void print() {
        // Prints through the Printable callback below, using the default page. Nothing is printed
        // if the user cancels the print dialog.
        PrinterJob printJob = PrinterJob.getPrinterJob();

        PageFormat pf = printJob.defaultPage();
        printJob.setPrintable(this, pf);
        printJob.setJobName(getClass().getName());

        if (printJob.printDialog()) {
            try {
                printJob.print();
            }
            catch (Exception ex) {
               log__.log(Level.WARNING, "Problem printing ", ex);
            }
        }
    }

    /** Save the current map to a TIFF or PNG image. */
    public void saveImage() {

        // The chooser and its two filters are created once and reused, so the last folder and
        // filter stay selected between saves. The all-files filter is removed, so one of the two
        // filters always decides the format.
        if (region_ == null) {
            return;
        }

        // Set default directory for loading
        File sceneDir = new File(System.getProperty("mountpoint"),
            System.getProperty("scene.dir", "scene"));
        if (!sceneDir.isDirectory()) {
            sceneDir = new File(System.getProperty("mountpoint"));
        }
        if (! sceneDir.isDirectory()) {
            sceneDir = null;
        }

        if (imageChooser_ == null) {
            imageChooser_ = new JFileChooser(sceneDir);
            imageChooser_.setDialogTitle("Save image");

            tifFilter_ = new FileFilter() {
                public String getDescription() {
                    return "TIFF  files *.tif";
                }
                public boolean accept(File f) {
                    if (f.isDirectory()) return true;
                    if (!f.getName().toLowerCase().endsWith(".tif")) {
                        return false;
                    }
                    return true;
                }
            };

            pngFilter_ = new FileFilter() {
                public String getDescription() {
                    return "PNG - Portable Network Graphics files *.png";
                }
                public boolean accept(File f) {
                    if (f.isDirectory()) return true;
                    if (!f.getName().toLowerCase().endsWith(".png")) {
                        return false;
                    }
                    return true;
                }
            };
            imageChooser_.addChoosableFileFilter(pngFilter_);
            imageChooser_.addChoosableFileFilter(tifFilter_);
            imageChooser_.setAcceptAllFileFilterUsed(false);
        }

        int returnVal = imageChooser_.showSaveDialog(this);
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // Any filter other than the PNG one means TIFF.
        FileFilter fileFormat = imageChooser_.getFileFilter();
        String format = "TIFF";
        if (fileFormat == pngFilter_) {
            format = "PNG";
        }

        File saveTo = imageChooser_.getSelectedFile();
        String save = saveTo.getAbsolutePath();
        // The extension follows the chosen filter only when the name has no dot, so map.tif chosen
        // under the PNG filter is written as PNG data to map.tif and gets no world file.
        if (saveTo.getName().indexOf(".") < 0) {
            if (fileFormat == pngFilter_) {
                save = save + ".png";
            }
            else {
                save = save + ".tif";
            }
            saveTo = new File(save);
        }

        if (saveTo.isFile()) {
            if (JOptionPane.showConfirmDialog(this,
                    "File " + save + "\nalready exists.\n\nOverwrite?",
                    "File Exists",
                    JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            {
                return;
            }
        }

        // The drawing component is painted into an off-screen image of its on-screen size.
        Component draw = region_.getDrawingComponent();
        Dimension size = draw.getSize();
        BufferedImage image = new BufferedImage(
            size.width, size.height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics g = image.createGraphics();
        draw.paint(g);

        // Give up quietly if JAI is not available
        try {
            JAI.create("filestore", image, save, format, null);
        }
        catch (NoClassDefFoundError ncdfe) {
            return;
        }

        // For TIFF, a world file is written next to the image: the x size of a pixel, two zero
        // rotation terms, the y size of a pixel, then the longitude and latitude of the upper left
        // corner. With upper left 140,-30, lower right 150,-40 and a 1000 by 500 image, the lines
        // are 0.01, 0, 0, -0.02, 140 and -30.
        if ("TIFF".equals(format)) {
            // Write a TIFF world file
            try {
                String tfw;
                // The name swaps tif for tfw and keeps the case, so chart.TIFF gives chart.TFW;
                // any other ending gets .tfw appended.
                int len = save.length();
                if (save.endsWith(".tif")) {
                    tfw = save.substring(0, len-3)+"tfw";
                }
                else if (save.endsWith(".TIF")) {
                    tfw = save.substring(0, len-3)+"TFW";
                }
                else if (save.endsWith(".tiff")) {
                    tfw = save.substring(0, len-4)+"tfw";
                }
                else if (save.endsWith(".TIFF")) {
                    tfw = save.substring(0, len-4)+"TFW";
                }
                else {
                    tfw = save+".tfw";
                }

                GeoPoint ul =
                    region_.geogFromScreen(Screen.toLogical(new Point(0, 0)));
                GeoPoint lr =
                    region_.geogFromScreen(Screen.toLogical(
                        new Point(size.width, size.height)));

                PrintWriter out = new PrintWriter(tfw);
                out.println((lr.x - ul.x) / size.width);
                out.println(0);
                out.println(0);
                out.println((lr.y - ul.y) / size.height);
                out.println(ul.x);
                out.println(ul.y);
                out.close();
            }
            catch (IOException ioe) {
                log__.log(Level.WARNING, "Problem writing TIFF " + save, ioe);
            }
        }
    }

    /** Switch between normal and night mode. */
    public void setNightMode(boolean night) {

        // Themes apply only to Metal, so a different look and feel is first replaced by the
        // installed one named Metal. The cast below needs Metal to be current, and a
        // ClassCastException is logged like any other failure. Setting the look and feel again
        // after changing the theme makes the new colours take effect.
        try {
            if (!UIManager.getLookAndFeel().getID().equals("Metal")) {
                UIManager.LookAndFeelInfo [] laf =
                    UIManager.getInstalledLookAndFeels();
                for (int i = 0; i < laf.length; i++) {
                    if ("Metal".equals(laf[i].getName())) {
                        UIManager.setLookAndFeel(laf[i].getClassName());
                    }
                }
            }
            MetalLookAndFeel mlaf =
                (MetalLookAndFeel) UIManager.getLookAndFeel();
            if (night) {
                MetalLookAndFeel.setCurrentTheme(new NightTheme());
            }
            else {
                // Ensure that Metal theme is correctly set
                MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
            }
            UIManager.setLookAndFeel(mlaf);

            // Update every open frame
            Frame[] frames = Frame.getFrames();
            for (Frame f: frames) {
                SwingUtilities.updateComponentTreeUI(f);
                // Some components may not respond to updateUI
                setNightMode(f, night);
            }

            // loadPane_ is updated separately because, under the None option, it is not inside any
            // frame.
            SwingUtilities.updateComponentTreeUI(loadPane_);
            revalidate();
        }
        catch (Exception e) {
            log__.log(Level.WARNING, "Unexpected problem ", e);
        }

        // The coastline colours are set outside the try, so they change even when the look and
        // feel step fails.
        if (coastLayer_ != null) {
            if (night) {
                coastLayer_.setLandColor(new Color(0x04, 0x37, 0x04));
                coastLayer_.setLakeColor(new Color(0x04, 0x04, 0x37));
            }
            else {
                coastLayer_.setLandColor(new Color(0xcc, 0xff, 0xcc));
                coastLayer_.setLakeColor(Color.CYAN);
            }
        }
    }

    /** Update the colours of components that don't follow the look and
     *  feel.
     */
    public void setNightMode(Container con, boolean night) {

        // Walks the whole component tree. A NightViewable that returns true has handled itself,
        // and its children are not visited. Otherwise white and cyan are swapped for the dark
        // constants, and day mode swaps back only those exact instances, so other dark colours are
        // left alone.
        Component [] comp = con.getComponents();

        for (int i = 0; i < comp.length; i++) {
            if (comp[i] instanceof NightViewable &&
                    ((NightViewable) comp[i]).setNightMode(night))
            {
                continue;
            }

            if (night) {
                if (comp[i].getForeground().equals(Color.WHITE)) {
                    comp[i].setForeground(nightWhite);
                }
                if (comp[i].getBackground().equals(Color.WHITE)) {
                    comp[i].setBackground(nightWhite);
                }
                if (comp[i].getBackground().equals(Color.CYAN)) {
                    comp[i].setBackground(nightCyan);
                }
            }
            else {
                if (comp[i].getForeground() == nightWhite) {
                    comp[i].setForeground(Color.WHITE);
                }
                if (comp[i].getBackground() == nightWhite) {
                    comp[i].setBackground(Color.WHITE);
                }
                if (comp[i].getBackground() == nightCyan) {
                    comp[i].setBackground(Color.CYAN);
                }
            }

            if (comp[i] instanceof Container) {
                setNightMode((Container) comp[i], night);
            }
        }
    }

    /** Zoom back to the previous selected area. */
    public void unzoom() {
        // With an empty history, the view is left as it is.
        if (extentHistory_.empty()) {
            return;
        }

        // The top entry is usually the current view, pushed by RegionListener, so an entry equal
        // to the current extent is skipped by popping again. With history A, B, C and C shown,
        // unzoom drops C and shows B, and if the region reports that change, the listener pushes B
        // back, leaving A, B.
        GeoExtent extent = extentHistory_.pop();

        // Don't unzoom into identical position
        if (extent.equals(region_.getExtent())) {
            unzoom();
            return;
        }

        try {
            region_.getXPlotAxis().setAutoScaling(false);
            region_.getYPlotAxis().setAutoScaling(false);
        }
        catch (PropertyVetoException pve) {
            log__.log(Level.WARNING, "Unexpected problem scaling map", pve);
        }
        AxisExtent x = new AxisExtent(extent.x, extent.x + extent.width);
        AxisExtent y = new AxisExtent(extent.y, extent.y + extent.height);
        region_.fitToExtents(x, y);
    }


    /** Indicate if data set starting or ending loading. */
    public void loadChange(LoadEvent le) {
        // Runs on whichever thread the loader reports from. The count and the list change under
        // the loading_ lock, while the cursor and label are set on the event thread. A positive
        // change adds the source and a negative one removes it, and the hand cursor and notice
        // stay while the count is above zero.
        synchronized (loading_) {
            int change = le.countChange();
            loadCount_ += change;

            final Cursor cursor;
            final String label;
            if (loadCount_ > 0) {
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                label = "Loading data in background";
            }
            else {
                cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                label = " ";
            }
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setCursor(cursor);
                        loadLabel_.setText(label);
                    }
            });

            if (change > 0) {
                loading_.add(le.getSource());
            }
            if (change < 0) {
                loading_.remove(le.getSource());
            }
        }
    }

    public void mouseClicked(MouseEvent me) {
        // Every click updates the footer and the click fields. The shift-click bounds toggle comes
        // next, and the markers are drawn only in input mode 1.
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(6);

        Point mpoint = me.getPoint();
        // Longitudes past 180 are reduced by 360 before display, so 190 shows as -170.
        GeoPoint p = region_.geogFromScreen(Screen.toLogical(mpoint));
        while (p.x > 180) {
            p.x -= 360;
        }

        mouseData_.setText("Mouse click:  " + display(p));
        clickLat_.setText(format.format(p.getY()));
        clickLon_.setText(format.format(p.getX()));

        // Shift with the left button alternates the loader bounds: the first such click gives
        // every loader a box of all zeros, the next gives the visible map from upper left to lower
        // right, and so on. Dragging a shift rectangle resets the cycle, so the next shift-click
        // starts with zeros again.
        if (me.getButton() == MouseEvent.BUTTON1 &&
            (me.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK)
                    == InputEvent.SHIFT_DOWN_MASK)
        {
            GeoBounds bounds = new GeoBounds(0, 0, 0, 0);
            if (middleZeroed_) {
                Dimension d = region_.getPlotPanel().
                    getDrawingComponent().getSize();
                GeoPoint ul = region_.geogFromScreen(
                    Screen.toLogical(new Point(0, 0)));
                while (ul.x > 180) {
                    ul.x -= 360;
                }
                GeoPoint lr = region_.geogFromScreen(
                    Screen.toLogical(new Point(d.width, d.height)));
                while (lr.x > 180) {
                    lr.x -= 360;
                }
                bounds = new GeoBounds(ul.x, lr.x, lr.y, ul.y);
            }
            middleZeroed_ = !middleZeroed_;

            // Apply the bounds to every loader
            DataLoader dl;
            Enumeration<DataLoader> e = loaders_.elements();
            while (e.hasMoreElements()) {
                dl = (DataLoader) e.nextElement();
                dl.setBounds(bounds);
            }
        }

        // Only add points for click selection
        if (plotGroup_.getInputMode() != 1) {
            return;
        }

        // points and symbols stay parallel by index. Entry 0 is the crosshair at the click, and a
        // loader's symbol is added only after its point, so a loader whose nearest object is
        // neither a GeoPoint nor a GeoPolyline adds neither.
        Vector<GeoPointSet<GeoPoint>> points =
            new Vector<GeoPointSet<GeoPoint>>();
        Vector<Symbol> symbols = new Vector<Symbol>();

        points.add(new GeoPointSet<GeoPoint>(p));
        symbols.add(
            new DoubleSymbol(SampleSymbols.CROSSHAIR, Color.black, 2f));

        Object o;
        Symbol s;
        DataLoader dl;
        Enumeration<DataLoader> e = loaders_.elements();
        while (e.hasMoreElements()) {
            dl = (DataLoader) e.nextElement();
            o = dl.getNearest(mpoint);
            s = dl.getNearestSymbol(mpoint);

            // A loader counts only when it returns a nearest symbol, and a polyline is marked at
            // its first vertex.
            if (s != null) {
                if (o instanceof GeoPoint) {
                    points.add(new GeoPointSet<GeoPoint>((GeoPoint) o));
                }
                else if (o instanceof GeoPolyline) {
                    points.add(new GeoPointSet<GeoPoint>(
                               ((GeoPolyline) o).getVertex(0)));
                }
                else {
                    continue;
                }
                symbols.add(new DoubleSymbol(s,dl.getNearestColour(mpoint),2f));
            }
        }

        // The arrays replace whatever the layer showed for the previous click.
        clickLayer_.setPointSets(points.toArray(new GeoPointSet[0]));
        clickLayer_.setSymbols(symbols.toArray(new Symbol[0]));
    }

    public void mousePressed(MouseEvent me) {

        // In input mode 1, a press starts a rubber band at the press point. Start and end are
        // equal, so the first XOR line is a single point, which the next drag event erases by
        // drawing it again.
        if (plotGroup_.getInputMode() != 1) {
            return;
        }

        Point p = me.getPoint();
        if (dragStart_ == null) {
            dragStart_ = p;
            dragLast_ = p;
            Component c = region_.getPlotPanel().getDrawingComponent();
            Graphics g = c.getGraphics();
            g.setXORMode(c.getBackground());
            g.drawLine(
                dragStart_.x, dragStart_.y,dragLast_.x,dragLast_.y);
            g.setPaintMode();
        }
    }

    public void mouseReleased(MouseEvent me) {

        if (plotGroup_.getInputMode() != 1) {
            return;
        }

        if (dragStart_ != null) {
            if (me.getButton() == MouseEvent.BUTTON1 &&
                plotGroup_.getInputMode() == 1)
            {
                Component c = region_.getPlotPanel().getDrawingComponent();
                Graphics g = c.getGraphics();
                g.setXORMode(c.getBackground());
                // The last band drawn is erased by drawing it once more in XOR mode, as a
                // rectangle when shift is held at release and as a line otherwise.
                if ((me.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK)
                    == InputEvent.SHIFT_DOWN_MASK)
                {
                    drawRect(g, dragStart_.x, dragStart_.y,
                        dragLast_.x - dragStart_.x, dragLast_.y - dragStart_.y);
                }
                else {
                    g.drawLine(
                        dragStart_.x, dragStart_.y,dragLast_.x,dragLast_.y);
                }
                g.setPaintMode();
	    }

            // Middle button: shift zooms into the dragged box, ctrl zooms out so the whole current
            // view shrinks into the box, and no modifier pans.
            if (me.getButton() == MouseEvent.BUTTON2) {
                Component c = region_.getPlotPanel().getDrawingComponent();
                Graphics g = c.getGraphics();
                g.setXORMode(c.getBackground());
                drawRect(g, dragStart_.x, dragStart_.y,
                    dragLast_.x - dragStart_.x, dragLast_.y - dragStart_.y);
                g.setPaintMode();

                if ((me.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK)
                        == InputEvent.SHIFT_DOWN_MASK ||
                    (me.getModifiersEx() & InputEvent.CTRL_DOWN_MASK)
                        == InputEvent.CTRL_DOWN_MASK)
                {
                    // Middle to extent is zoom
                    GeoBounds bounds = getBounds(dragStart_, dragLast_);
                    GeoExtent extent =
                    GeometryUtilities.getProjExtent(
                        bounds, region_.getProjection());
                    try {
                        region_.getXPlotAxis().setAutoScaling(false);
                        region_.getYPlotAxis().setAutoScaling(false);
                    }
                    catch (PropertyVetoException pve) {
                        log__.log(Level.WARNING,
                            "Unexpected problem scaling map", pve);
                    }

                    if ((me.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK)
                            == InputEvent.SHIFT_DOWN_MASK)
                    {
                        region_.fitToExtents(
                            new AxisExtent(extent.x,
                                extent.x + extent.width),
                            new AxisExtent(extent.y,
                                extent.y + extent.height));
                    }
                    else {
                        // Zoom out so the current view fits the dragged area
                        GeoExtent oldExtent = region_.getExtent();
                        // Minimum extent is 10
                        if (10.0 > extent.width) {
                            // The 10-unit floor keeps a tiny or zero-sized drag from dividing by
                            // zero or giving an enormous zoom.
                            extent.width = 10.0;
                        }
                        if (10.0 > extent.height) {
                            extent.height = 10.0;
                        }
                        // With an old extent at x 0 and width 1000 and a dragged box at x 400 and
                        // width 200, xscale is 5, so the new x is 0 - 400 * 5 = -2000 and the new
                        // width is 5000. The old view then sits 40 percent across and 20 percent
                        // wide, as the box did.
                        double xscale = oldExtent.width/extent.width;
                        double yscale = oldExtent.height/extent.height;
                        double x = oldExtent.x -
                            (extent.x - oldExtent.x) * xscale;
                        double y = oldExtent.y -
                            (extent.y - oldExtent.y) * yscale;
                        double width = oldExtent.width*xscale;
                        double height = oldExtent.height*yscale;
                        try {
                        region_.fitToExtents(
                            new AxisExtent(x,
                            x + width),
                            new AxisExtent(y,
                            y + height));
                        }
                        catch (IllegalArgumentException iae) {
                            log__.log(Level.WARNING, "Bad extents ", iae);
                        }
                    }
                }

                if ((me.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK |
                    InputEvent.CTRL_DOWN_MASK)) == 0)
                {
                    // Middle is pan
                    GeoPoint start =
                        region_.fromScreen(Screen.toLogical(dragStart_));
                    GeoPoint end =
                            region_.fromScreen(Screen.toLogical(dragLast_));
                    GeoExtent oldExtent = region_.getExtent();
                    // Pan moves the extent opposite to the drag in projected units, so the point
                    // under the press ends up under the release. Dragging 500 units east turns
                    // minX 0 and maxX 1000 into -500 and 500.
                    double dx = end.x - start.x;
                    double dy = end.y - start.y;
                    AxisExtent xAxis = new AxisExtent(
                        oldExtent.getMinX()-dx, oldExtent.getMaxX()-dx);
                    AxisExtent yAxis = new AxisExtent(
                        oldExtent.getMinY()-dy, oldExtent.getMaxY()-dy);
                    try {
                        region_.fitToExtents(xAxis, yAxis);
                    }
                    catch (IllegalArgumentException iae) {
                        log__.log(Level.WARNING, "Bad extents ", iae);
                    }
                }
            }

            // Clear the drag start once no mouse button is held
            if ((me.getModifiersEx() & (InputEvent.BUTTON1_DOWN_MASK |
                    InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) == 0)
            {
                dragStart_ = null;
            }
        }

        // Both drag ends are cleared after every release, so each press starts a new band.
        dragLast_ = null;
        dragStart_ = null;
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mouseMoved(MouseEvent me) {
        // Motion with no button held means any drag has ended, so a leftover start point is
        // dropped. The footer then shows the pointer position in the formats of display(GeoPoint).
        dragStart_ = null;
        Point mpoint = me.getPoint();
        mouseData_.setText(
            "Mouse: " +
            display(region_.geogFromScreen(Screen.toLogical(mpoint))));
    }

    public void mouseDragged(MouseEvent me) {
        Point p = me.getPoint();

        // Outside locate mode just record the drag
        if (plotGroup_.getInputMode() != 1) {
            if (dragStart_ == null) {
                dragStart_ = p;
            }
            dragLast_ = p;
            return;
        }

        // The first drag event only records the start. Later events erase the previous band by
        // redrawing it in XOR mode and then draw the new one.
        if (dragStart_ == null) {
           dragStart_ = p;
           dragLast_ = p;
        }
        else {
            Point mpoint;
            GeoPoint end, start;

            // With the left button, the footer shows the pointer position and the approximate
            // distance from the drag start, computed by display(start, end).
            if ((me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) ==
                InputEvent.BUTTON1_DOWN_MASK)
            {
                mpoint = me.getPoint();
                end = region_.geogFromScreen(Screen.toLogical(mpoint));
                while (end.x > 180) {
                    end.x -= 360;
                }
                start =
                    region_.geogFromScreen(Screen.toLogical(dragStart_));
                while (start.x > 180) {
                    start.x -= 360;
                }

                mouseData_.setText("Mouse: " + display(end) +
                    "   " + display(start, end));

                // Shift turns the line into a box and sends its bounds to every loader on each
                // move, so the loaders follow the box as it grows.
                if ((me.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK)
                    == InputEvent.SHIFT_DOWN_MASK)
                {
                    // Set the default bounds for the the rectangle drawn
                    GeoBounds bounds = getBounds(dragStart_, me.getPoint());
                    middleZeroed_ = false;
                    DataLoader dl;
                    Enumeration<DataLoader> e = loaders_.elements();
                    while (e.hasMoreElements()) {
                        dl = (DataLoader) e.nextElement();
                        dl.setBounds(bounds);
                    }

                    Component c = region_.getPlotPanel().getDrawingComponent();
                    Graphics g = c.getGraphics();
                    g.setXORMode(c.getBackground());
                    drawRect(g, dragStart_.x, dragStart_.y,
                        dragLast_.x - dragStart_.x, dragLast_.y - dragStart_.y);
                    dragLast_ = p;
                    drawRect(g, dragStart_.x, dragStart_.y,
                        dragLast_.x - dragStart_.x, dragLast_.y - dragStart_.y);
                    g.setPaintMode();
                }
                else {
                    Component c = region_.getPlotPanel().getDrawingComponent();
                    Graphics g = c.getGraphics();
                    g.setXORMode(c.getBackground());
                    g.drawLine(
                        dragStart_.x, dragStart_.y,dragLast_.x,dragLast_.y);
                    dragLast_ = p;
                    g.drawLine(
                        dragStart_.x, dragStart_.y,dragLast_.x,dragLast_.y);
                    g.setPaintMode();
                }
            }
            else if ((me.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) ==
                InputEvent.BUTTON2_DOWN_MASK)
            {
                // Middle button drags only draw the box; the zoom or pan happens in mouseReleased.
                Component c = region_.getPlotPanel().getDrawingComponent();
                Graphics g = c.getGraphics();
                g.setXORMode(c.getBackground());
                drawRect(g, dragStart_.x, dragStart_.y,
                    dragLast_.x - dragStart_.x, dragLast_.y - dragStart_.y);
                dragLast_ = p;
                drawRect(g, dragStart_.x, dragStart_.y,
                    dragLast_.x - dragStart_.x, dragLast_.y - dragStart_.y);
                g.setPaintMode();
            }
        }
    }

    /** Draw a rectangle, allowing negative width and height. */
    protected void drawRect(
        Graphics g, int x, int y, int width, int height)
    {
        // Graphics.drawRect draws nothing for negative sizes, so a box dragged up or left is
        // normalised: x 100, y 50, width -30, height 20 becomes x 70, width 30.
        if (width < 0) {
            x += width;
            width = -width;
        }
        if (height < 0) {
            y += height;
            height = -height;
        }
        g.drawRect(x, y, width, height);
    }

    /** Print callback. */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {

        // Only page 0 exists, so the whole view prints on one page.
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }

        // Record current state so that the view can be restored after
        // printing.
        Dimension size = getSize();
        int justification = region_.getJustification();
        GeoPoint origin = region_.getOrigin();
        double scalefactor = region_.getScaleFactor();
        // With Graphics2D, the component is laid out at twice the imageable size and drawn at half
        // scale, giving twice the detail on paper. Other graphics print at the imageable size.
        double gscale = 1;

        // Move to the imageable area of the page
        if (graphics instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) graphics;
            // Print at twice the screen resolution
            gscale = 2.0;
            g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            g2.scale(1.0 / gscale, 1.0 / gscale);
        }
        else {
            graphics.translate(
                (int) pageFormat.getImageableX(),
                (int) pageFormat.getImageableY());
        }

        setSize(
            (int)(pageFormat.getImageableWidth()*gscale),
            (int)(pageFormat.getImageableHeight()*gscale));
        validate();

        // Scale the map to the printed size
        Dimension newSize = region_.getDrawingComponent().getSize();
        // The scale factor is divided by the larger of the two size ratios, so scale 4.0 with a
        // width ratio of 1.2 and a height ratio of 1.5 becomes 4.0 / 1.5.
        double wScale = (double) newSize.width / size.width;
        double hScale = (double) newSize.height / size.height;
        region_.setScaleFactor(scalefactor / (wScale > hScale ? wScale : hScale));

        // Do the actual printing
        print(graphics);

        // Restore the original size and view
        setSize(size);
        // The size, justification, origin and scale read at the start are restored, so the window
        // looks as it did before printing.
        region_.setExtent(justification, origin, scalefactor);
        revalidate();

        return PAGE_EXISTS;
    }

    protected static void setDefaults(String [] args) {

        // Switches are read in order and each applies at once to the root logger and all its
        // handlers, so -v -v -q ends one step above INFO.
        Config.loadDefaults();

        // Verbosity index of INFO
        int verbosity = 3;
        for (int i = 0; i < args.length; i++) {
            if ("-v".equalsIgnoreCase(args[i])) {
                verbosity++;
                if (verbosity >= LOG_LEVEL.length) {
                    verbosity = LOG_LEVEL.length-1;
                }
                java.util.logging.Logger.getLogger("").setLevel(
                    LOG_LEVEL[verbosity]);
                Handler [] handlers =
                    java.util.logging.Logger.getLogger("").getHandlers();
                for (Handler handler: handlers) {
                    handler.setLevel(LOG_LEVEL[verbosity]);
                }
            }
            if ("-q".equalsIgnoreCase(args[i])) {
                verbosity--;
                if (verbosity < 0) {
                    verbosity = 0;
                }
                java.util.logging.Logger.getLogger("").setLevel(
                    LOG_LEVEL[verbosity]);
                Handler [] handlers =
                    java.util.logging.Logger.getLogger("").getHandlers();
                for (Handler handler: handlers) {
                    handler.setLevel(LOG_LEVEL[verbosity]);
                }
            }
            // -es60, -olive and -sef set DataView_ flags to the string true; launchDataView reads
            // DataView_olive with Boolean.getBoolean.
            if ("-es60".equalsIgnoreCase(args[i])) {
                System.setProperty("DataView_es60", "true");
            }
            if ("-olive".equalsIgnoreCase(args[i])) {
                System.setProperty("DataView_olive", "true");
            }
            if ("-sef".equalsIgnoreCase(args[i])) {
                System.setProperty("DataView_sef", "true");
            }
            // -Dname=value becomes the system property DataView_name, so
            // -Dprogram=scene.properties sets DataView_program, which launchDataView reads. An
            // argument such as -D=x, with nothing before the equals sign, is ignored.
            if (args[i].startsWith("-D")) {
                int eq = args[i].indexOf('=');
                if (eq > 2) {
                    String prop = args[i].substring(2, eq);
                    String val = args[i].substring(eq+1);
                    System.setProperty("DataView_" + prop, val);
                }
            }
        }

        // The default time zone is set on this thread and again on the event thread through
        // invokeLater.
        TimeZone.setDefault(new SimpleTimeZone(0, "GMT"));
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    TimeZone.setDefault(new SimpleTimeZone(0, "GMT"));
                }
            });

        // Set default mountpoint for data
        // and directories for files used by defaults in schema
        String mountpoint = System.getProperty("mountpoint");
        // When no mountpoint is given, it is found by locating the echo.properties resource and
        // walking up its folders until one holds a file named dataview or dataview.jar. If none
        // does, the working directory "." is used.
        if (mountpoint == null || "".equals(mountpoint)) {

            try {
                // Locate echo.properties, or the file named by -Decho.properties as Config reads it
                URL ep = cl__.getResource(System.getProperty("echo.properties", "echo.properties"));

                File path = null;
                if (ep == null) {
                    path = new File("");
                }
                else {
                    // Strip the jar: prefix
                    if ("jar".equals(ep.getProtocol())) {
                        // For a jar URL such as jar:file:/app/lib/x.jar!/echo.properties, the path
                        // part is itself a file URL whose path, /app/lib/x.jar!/echo.properties,
                        // is then walked upward; /app/lib is taken if it holds dataview.jar.
                        ep = new URL(ep.getPath());
                    }
                     if ("file".equals(ep.getProtocol())) {
                        path = new File(ep.toURI().getPath());
                    }
                }
	        log__.config("resource path="+path);

                // Strip back to where there is a known directory, to
                // determine runtime path.
                while (path != null && !(new File(path, "dataview").isFile()) &&
                       !(new File(path, "dataview.jar").isFile())) {
                    path = path.getParentFile();
                }

                if (path != null) {
                    mountpoint = path.getAbsolutePath();
                }
                else {
                    mountpoint = ".";
                }
                System.setProperty("mountpoint", mountpoint);

                GUIUtilities.addImagePath("images", true);
                GUIUtilities.addImagePath(mountpoint, true);
                GUIUtilities.addImagePath(mountpoint + "/lib", true);
                GUIUtilities.addImagePath(mountpoint + "/lib/images", true);
                log__.config("mountpoint="+mountpoint);
            }
            catch (MalformedURLException murle) {
            }
            catch (URISyntaxException urise) {
            }
        }

        // Every prefix property points at the mountpoint, and image_path defaults to
        // mountpoint/lib/images/ with a trailing separator.
        if (mountpoint != null && !"".equals(mountpoint)) {
            System.setProperty("cache_prefix", mountpoint);
            System.setProperty("image_prefix", mountpoint);
            System.setProperty("images_prefix", mountpoint);
            System.setProperty("clip_prefix", mountpoint);

            if (System.getProperty("image_path") == null) {
                String fs = System.getProperty("file.separator");
                System.setProperty(
                    "image_path",
                    mountpoint + fs + "lib" + fs + "images" + fs);
            }
        }
    }

    /** Launch the application with sufficient memory. */
    public static void launch(String[] args) {
        // Starts a second JVM with larger heap settings and the same class path and arguments,
        // then exits this one; the child's output is not read here.
        log__.log(Level.INFO, "Insufficient memory - trying with -Xms200m -Xmx800m");
        // Six fixed entries come before the original arguments: the java executable, two heap
        // options, -cp, the class path and this class's name.
        String [] cmd = new String[6 + args.length];

        String sep = System.getProperty("file.separator");
        cmd[0] = System.getProperty("java.home") + sep + "bin" + sep + "java";
        cmd[1] = "-Xms200m";
        cmd[2] = "-Xmx800m";
        cmd[3] = "-cp";
        cmd[4] = System.getProperty("java.class.path");
        cmd[5] = DataView.class.getName();
        System.arraycopy(args, 0, cmd, 6, args.length);

        try {
            Runtime.getRuntime().exec(cmd);
        }
        catch (IOException ioe) {
            log__.log(Level.WARNING, "Unexpected problem launching DataView", ioe);
        }

        System.exit(0);
    }

    /**
     * A bare window shown at once while start up continues. launchDataView disposes it as soon as
     * the progress window is up, and closing it exits the application.
     */
    public static JFrame splash() {

        final JFrame init = new JFrame(title__ + " - Starting");

        init.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        init.getContentPane().add(new JLabel("Please wait ..."),
            BorderLayout.CENTER);
        init.setVisible(true);
        init.pack();

        return init;
    }

    /**
     * Shows the about text and an optional logo above an indeterminate bar; build later switches
     * that bar to counting loaders.
     */
    public static JProgressBar start(URL icon, URL smallIcon) {

        final JFrame starting = new JFrame(title__ + " - DataView Starting");

        starting.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        if (smallIcon != null) {
            starting.setIconImage(Toolkit.getDefaultToolkit().createImage(smallIcon));
        }

        JTextArea startLabel = new JTextArea("Starting " + aboutMessage__);
        startLabel.setEditable(false);
        startLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        startLabel.setOpaque(false);

        Container startCont = starting.getContentPane();
        startCont.add(startLabel, BorderLayout.CENTER);
        if (icon != null) {
            startCont.add(new JLabel(new ImageIcon(icon)), BorderLayout.WEST);
        }

        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        startCont.add(progress, BorderLayout.SOUTH);

        starting.pack();
        starting.setVisible(true);

        return progress;
    }

    /** Main method. */
    public static void main(final String[] args) {

        // Below 200,000,000 bytes of maximum heap the application relaunches itself. launch ends
        // with System.exit, so the code after it runs only with enough memory.
        if (200000000L > Runtime.getRuntime().maxMemory()) {
            launch(args);
        }

        // All window work runs on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                launchDataView(args);
            }
        });
    }

    public static void launchDataView(String[] args) {

        // Put the splash up as quickly as possible
        JFrame init = splash();

        // image_path is read before setDefaults runs, so only a value already set when the JVM
        // started applies here.
        String imagePath = System.getProperty("image_path", "images");

        URL smallIcon = cl__.getResource(imagePath+"logo_small.png");
        if (smallIcon == null) {
            smallIcon = cl__.getResource("images/logo_small.png");
        }
        if (smallIcon == null) {
            smallIcon = cl__.getResource("logo_small.png");
        }

        URL icon = cl__.getResource(imagePath+"logo.png");
        if (icon == null) {
            icon = cl__.getResource("images/logo.png");
        }
        if (icon == null) {
            icon = cl__.getResource("logo.png");
        }

        // Put up a starting progress bar
        JProgressBar progress = start(icon, smallIcon);
        // The progress window's frame is kept so it can be closed once the main window is visible.
        Frame starting = JOptionPane.getFrameForComponent(progress);

        // Starting progress bar is enough
        init.setVisible(false);
        init.dispose();

        // Set up default properties and some options
        setDefaults(args);

        DataView dataView = null;
        JFrame frame = new JFrame(title__);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        if (smallIcon != null) {
            frame.setIconImage(Toolkit.getDefaultToolkit().createImage(smallIcon));
        }
        else {
            log__.log(Level.INFO,"icon "+imagePath+"logo_small.png not found: logo_small.png");
        }

        // With -olive, the view comes from a class loaded by name whose getView(JFrame) must
        // return a DataView. A NullPointerException is only logged and falls back to a plain
        // DataView, while other failures exit with status 1.
        if (Boolean.getBoolean("DataView_olive")) {
            try {
                Class<?> oliveClass = Class.forName(
                    "au.jalrara.marine.echo.visualise.OliveView");
                Object ov = oliveClass.newInstance();

                Method getView = oliveClass.getMethod(
                    "getView", new Class[] {JFrame.class});

                if (getView != null) {
                    Object retval = getView.invoke(ov, new Object[] {frame});
	            dataView = (DataView) retval;
                }
            }
            catch (NullPointerException npe) {
                log__.log(Level.SEVERE, "Unexpected problem running Olive ",
                                        npe);
            }
            catch (Exception e) {
                log__.log(Level.SEVERE, "Unexpected problem running Olive ",
                                        e);
                System.exit(1);
            }
            catch (NoClassDefFoundError ncdfe) {
                log__.log(Level.SEVERE, "Unexpected problem running Olive ",
                                        ncdfe);
                System.exit(1);
            }
        }

        if (dataView == null) {
            dataView = new DataView();
        }

        frame.setContentPane(dataView);
        frame.setJMenuBar(dataView.getMenuBar());
        frame.pack();
        // The size is set and the window is maximised both before and after it is shown.
        frame.setSize(1000, 700);
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

        // A program file named by DataView_program replaces the basic loaders. It is looked for on
        // the class path, then as a file; if neither exists, the view starts with no loaders at
        // all, and a read error exits with status 1.
        String programResource = System.getProperty("DataView_program");
        Properties program = null;
        if (programResource != null) {
            try {
                InputStream propStream =
                    cl__.getResourceAsStream(programResource);
                if (propStream == null) {
                    File file = new File(programResource);
                    if (file.isFile()) {
                        propStream = new FileInputStream(file);
                    }
                }
                if (propStream != null) {
                    program = new Properties();
                    program.load(propStream);
                    dataView.build(program, progress);
                }
            }
            catch (IOException ioe) {
                log__.log(Level.SEVERE, "Unable to read program ", ioe);
                System.exit(1);
            }
        }
        else {
            basic(dataView);
        }

        // Extras are built on top of whatever loaders already exist, from the class path only, and
        // a read error exits.
        String extrasResource = System.getProperty("DataView_extras");
        Properties extras = null;
        if (extrasResource != null) {
            try {
                InputStream propStream =
                    cl__.getResourceAsStream(extrasResource);
                if (propStream != null) {
                    extras = new Properties();
                    extras.load(propStream);
                    dataView.build(extras, progress);
                }
            }
            catch (IOException ioe) {
                log__.log(Level.SEVERE, "Unable to read extras ", ioe);
                System.exit(1);
            }
        }

        // Show the main window before closing progress bar so that starting
        // doesn't simply disappear.
        frame.setVisible(true);
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

        starting.setVisible(false);
        starting.dispose();

        // Process any remaining arguments as saved scene files
        for (int i = 0; i < args.length; i++) {
            // Arguments not starting with - are scene files loaded in order once the window is
            // visible. The scene chooser is then offered, so the user can pick one more or cancel.
            if (!args[i].startsWith("-")) {
                Properties state = new Properties();
                try {
                    state.load(new FileInputStream(args[i]));
                    dataView.load(state);
                }
                catch (IOException ioe) {
                    log__.log(Level.WARNING, "Problems loading " + args[i],
                        ioe);
                }
            }
        }
        dataView.loadScene();
    }

    /** The most basic set of loaders. */
    protected static void basic(DataView dataView) {

        // The default data loaders
        dataView.addDataLoader(new DatabaseLoader());
        // Loaders are added in tab order. RasterLoader falls back to ImageLoader when its classes
        // are missing, and NetCDF is optional.
        try {
            dataView.addDataLoader(new RasterLoader());
        }
        catch (NoClassDefFoundError ncdfe) {
            dataView.addDataLoader(new ImageLoader());
        }
        dataView.addDataLoader(new CSVLoader());
        try {
            dataView.addDataLoader(new NetCDFLoader());
        }
        catch (NoClassDefFoundError ncdfe) {
            log__.log(Level.WARNING, "NetCDF libraries not found");
        }
        dataView.addDataLoader(new MIFLoader());
        dataView.addDataLoader(new ShapeLoader());
        dataView.addDataLoader(new AnnotationLoader());
        dataView.addDataLoader(new ScaleBarLoader());
    }

    /**
     * Only extent changes matter here; all other layer events are ignored.
     */
    public class RegionListener implements PlotRegionListener {

        public void dataLayerAdded(PlotRegionEvent pre) {
        }

        public void dataLayerEvent(PlotRegionEvent pre) {
        }

        public void dataLayerLowered(PlotRegionEvent pre) {
        }

        public void dataLayerRaised(PlotRegionEvent pre) {
        }

        public void dataLayerRemoved(PlotRegionEvent pre) {
        }

        public void extentChanged(PlotRegionEvent pre) {
            GeoExtent newExtent = region_.getExtent();

            // Only record extents that differ noticeably from the last one
            if (extentHistory_.empty()) {
                extentHistory_.push(newExtent);
            }
            else {
                GeoExtent curExtent = extentHistory_.peek();

                // An extent is pushed only when it differs by at least one percent of the new
                // size. With a new width of 1000, deltax is 10, so shifts of 5 in x and 8 in
                // width, with similar y values, count as the same view and are not pushed.
                double deltax = newExtent.width/100;
                double deltay = newExtent.height/100;
                boolean equiv =
                        Math.abs(newExtent.x - curExtent.x) < deltax &&
                        Math.abs(newExtent.width - curExtent.width) < deltax &&
                        Math.abs(newExtent.y - curExtent.y) < deltay &&
                        Math.abs(newExtent.height - curExtent.height) < deltay;

                if (!equiv) {
                    extentHistory_.push(newExtent);
                }
            }
        }

        public void plotRegionEditable(PlotRegionEvent pre) {
        }
    }

    /** Convenience class for setting size of clicked points. */
    protected class SymbolSizer extends JMenuItem implements ActionListener {
        /**
         * Size passed unchanged to the click layer and to each loader.
         */
        protected float size_;
        public SymbolSizer(float size) {
            // The numeric label is the float's string form, so 6 shows as 6.0.
            this("" + size, size);
        }

        public SymbolSizer(String title, float size) {
            super(title);
            size_ = size;
            addActionListener(this);
        }

        /**
         * Applies the size to the click marker layer and to every loader at once; loaders added
         * later keep their own size.
         */
        public void actionPerformed(ActionEvent ae) {
            clickLayer_.setSymbolSize(size_);

            Enumeration<DataLoader> e = loaders_.elements();
            while (e.hasMoreElements()) {
                e.nextElement().setSymbolSize(size_);
            }
        }
    }

    /**
     * Holder with a single public Connection field.
     */
    protected static class ConnPointer {
        public Connection conn;
    }
}
