/*
 * Builds a Swing panel that gathers the choices for loading an ADCP file (file, depth,
 * nearest-depth flag, geographic bounds, time window and colour) and turns the file's profiles
 * into a plotted point layer. getUserSelection writes these choices into a Properties object under
 * keys built from ident_ and a dataset name, and loadDataSet reads the same keys back, so both
 * must build the prefix the same way. Each loaded layer is stored in trackMap_ and its colour in
 * colourMap_ under that dataset name. main wires the loader into a standalone window with a
 * Mercator map, a coastline and mouse handlers that show the nearest profile.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.LocatorSymbol;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolIcon;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.adcp.AdcpBin;
import au.jalrara.marine.echo.adcp.AdcpFile;
import au.jalrara.marine.echo.adcp.AdcpProfile;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.DataListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Fields such as ident_, trackMap_, tabName_ and the buttons come from AbstractDataLoader; this
 * class adds the ADCP-specific inputs and the colour map.
 */
public class AdcpLoader extends AbstractDataLoader {

  /**
   * Maps each dataset name to the colour of its layer; loadDataSet writes it together with
   * trackMap_ while holding the trackMap_ lock.
   */
  protected TreeMap<Object, Color> colourMap_;
  protected JTextField  name_;
  protected JTextField  fileName_;
  protected DoubleSpinner depth_;
  protected JCheckBox near_;
  protected TimestampSpinner start_;
  protected TimestampSpinner end_;
  protected JTable adcps_;

  /**
   * Components are added to a vertical BoxLayout, so the order of the add calls below is the order
   * they appear on screen.
   */
  public AdcpLoader() {
    
    tabName_ = "ADCP";
    tabTooltip_ = "adcp files";
    tabIcon_ = new SymbolIcon(new LocatorSymbol.ArrowSymbol(0.0,1.0), Color.BLACK);

    colourMap_ = new TreeMap<Object,Color>();

    name_ = new JTextField("");
    name_.setToolTipText("Distinguish name (optional - allows repeated files)");
    Box namePane = new Box(BoxLayout.X_AXIS);
    namePane.add(new JLabel("Name: "));
    namePane.add(name_);
    Dimension npdim = namePane.getPreferredSize();
    // An unbounded maximum width lets the box stretch sideways, while the preferred height stops
    // it growing vertically in the BoxLayout.
    npdim.width = Integer.MAX_VALUE;
    namePane.setMaximumSize(npdim);

    fileName_ = new JTextField("");
    fileName_.setToolTipText("Name of file containing ADCP data");
    Dimension fndim = fileName_.getPreferredSize();
    fndim.width = Integer.MAX_VALUE;
    fileName_.setMaximumSize(fndim);

    JButton browseButton = new JButton("Browse");
    browseButton.setToolTipText("Select ADCP file");
    browseButton.setMnemonic('B');
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browsePressed();
      }
    });

    JComponent filePane = new Box(BoxLayout.Y_AXIS);
    filePane.setBorder(new TitledBorder("File name"));
    filePane.add(fileName_);
    filePane.add(browseButton);
    browseButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

    depth_ = new DoubleSpinner(0, 3, "Depth of current to plot");
    depth_.setMaximumSize(depth_.getPreferredSize());
    JLabel depthLabel = new JLabel("Depth: ");
    depthLabel.setDisplayedMnemonic('D');
    depthLabel.setLabelFor(depth_);
    Box depthPane = new Box(BoxLayout.X_AXIS);
    depthPane.add(depthLabel);
    depthPane.add(depth_);
    
    near_ = new JCheckBox("Use Nearest");
    near_.setToolTipText(
        "If there is no data for this depth use the nearest available depth");
    near_.setMnemonic('N');

    JComponent boundPane = initBoundsPane();
    boundPane.setBorder(new TitledBorder("Geographic bounds"));

    // Integer division drops the time of day, so this is midnight UTC of today; for example 1.5
    // days in milliseconds becomes exactly 86,400,000.
    long today = 24 * 3600 * 1000 * (System.currentTimeMillis() / (24 * 3600 * 1000));
    // Both spinners start on the same instant, so no time window is saved until the user moves
    // start before end.
    end_ = new TimestampSpinner(new Date(today), 0.0, "End of data to load");
    start_ = new TimestampSpinner(new Date(today), 0.0, "Start of data to load");

    colourButton_ = initColourButton();

    adcps_ = super.initDatasetTable(new TrackMapTableModel("Layers", false, true, true, true));
    
    loadButton_ = initLoadButton();
    removeButton_ = initRemoveButton();
    removeAllButton_ = initRemoveAllButton();
    cancelButton_ = initCancelButton();
  
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.add(namePane);
    this.add(filePane);

    this.add(depthPane);
    this.add(near_);
    this.add(boundPane);
    this.add(start_);
    this.add(end_);

    this.add(colourButton_);
    this.add(new JPanel(new BorderLayout()));
    this.add(new JScrollPane(adcps_));
    this.add(new CenteredBox(loadButton_));
    this.add(new CenteredBox(cancelButton_));
    this.add(new CenteredBox(removeButton_));
    this.add(new CenteredBox(removeAllButton_));
    // Sets a preferred width of 200 and keeps the height, while the maximum width set earlier
    // stays unbounded.
    Dimension p = fileName_.getPreferredSize();
    p.setSize(200, p.getHeight());
    fileName_.setPreferredSize(p);
  }

  /**
   * Popup JFileChooser starting at value of file name field
   */
  protected void browsePressed() {
    // An empty field opens the chooser in the "mountpoint" system property directory; a path that
    // is not a directory is replaced by its parent.
    String dir = fileName_.getText();
    if ("".equals(dir)) {
      dir = System.getProperty("mountpoint");
    }
    else {
      File d = new File(dir);
      if (!d.isDirectory())
        dir = d.getParent();
    }
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setDialogTitle("Select ADCP file");
    chooser.addChoosableFileFilter(new FileFilter() {
      public String getDescription() {
        return "NetCDF file";
      }

      public boolean accept(File f) {
        if (f.isDirectory())
          return true;
        // The name is lowercased first, so ".NC" also matches.
        return f.getName().toLowerCase().endsWith(".nc");
      }
    });
    chooser.addChoosableFileFilter(new FileFilter() {
      public String getDescription() {
        return "ADCP file";
      }

      public boolean accept(File f) {
        if (f.isDirectory())
          return true;
        String name = f.getName().toLowerCase();
        int len = name.length();
        // Requires at least one character before a four-character suffix: ".any" alone (length 4)
        // is rejected, while "a.any" is accepted.
        if (len < 5)
          return false;
        String suffix = name.substring(len - 4, len);
        if (!(".any".equals(suffix) ||
            ".agp".equals(suffix) ||
            ".abt".equals(suffix) ||
            ".atr".equals(suffix) ||
            ".ash".equals(suffix)))
          return false;

        return true;
      }
    });
    chooser.setApproveButtonText("Load");
    chooser.setApproveButtonToolTipText("Load ADCP data from selected file");
    // On approval the chosen path fills the field and loadPressed is called at once, so picking a
    // file also starts the load.
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      fileName_.setText(chooser.getSelectedFile().getPath());
      loadPressed();
    }
  }
  
  protected Properties getUserSelection() {
    File file = new File(fileName_.getText());
    // When the field does not name an existing file, the chooser is shown and the field is read
    // again afterwards, because the chooser may have changed it.
    if (!file.isFile()) {
      browsePressed();
      file = new File(fileName_.getText());
    }

    Properties retval = new Properties();
    String name = name_.getText();
    // The dataset key is the optional name, a colon and the file name, so name "run2" with file
    // "a.nc" gives "run2:a.nc". An empty name gives just "a.nc", so a different name is what lets
    // the same file load twice.
    String dataset = name+("".equals(name)? "" : ":")+file.getName();
    String prefix = ident_+"."+dataset+".";

    // Only this one dataset is listed, so each selection describes exactly one file.
    retval.setProperty(ident_+".datasets", dataset);
    retval.setProperty(prefix+"name", name);
    retval.setProperty(prefix+"path", file.getAbsolutePath());

    retval.setProperty(prefix+"depth", ""+depth_.getValue());
    retval.setProperty(prefix+"near", ""+near_.isSelected());
    // Masking drops the alpha byte before writing hex. Opaque red (0xFFFF0000) becomes "ff0000";
    // leading zeros are not written, so blue becomes "ff".
    retval.setProperty(prefix+"colour", Integer.toString(colourButton_.getForeground().getRGB() & 0xFFFFFF, 16));
    getBoundsSelection(retval, prefix);

    Date end = end_.getDate();
    Date start = start_.getDate();
    // Start and end are saved only when both are set and start is strictly earlier. Otherwise
    // neither key exists and loadDataSet applies no time filter.
    if (start != null && end != null && start.before(end)) {
      // The pattern keeps whole seconds only and uses the default time zone, the same as the parse
      // in loadDataSet, so a value survives the round trip to the second.
      SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      retval.setProperty(prefix+"start", timeFormat.format(start));
      retval.setProperty(prefix+"end", timeFormat.format(end));
    }
    
    return retval;
  }

  /**
   * Reads the profiles one by one, filters them, and builds a layer with one symbol per kept
   * profile. It returns null when interrupted, on an I/O error, or when no profile passes the
   * filters.
   */
  protected DataLayer loadDataSet(Properties selection, final String dataset) throws InterruptedException {
    String prefix = ident_+"."+dataset+".";

    String path = getPath(selection, prefix+"path");
    double depth = getDouble(selection, prefix+"depth", 0.0);
    boolean near = getBoolean(selection, prefix+"near", false);
    final Color colour = getColor(selection, prefix+"colour", 0x0);
    GeoBounds bounds = getBounds(selection, prefix);
    Date start = null;
    Date end = null;
    // A parse failure leaves the date that failed, and any not yet parsed, as null, so that side
    // of the time window is not filtered.
    try {
      SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String startP = getString(selection, prefix+"start");
      if (startP != null)
        start = timeFormat.parse(startP);
      String endP = getString(selection, prefix+"end");
      if (endP != null)
        end = timeFormat.parse(endP);
    }
    catch (ParseException e1) {}  // TODO deal with this

    // load from file
    Vector<GeoPointSet<AdcpProfile>> profiles = new Vector<GeoPointSet<AdcpProfile>>();
    Vector<Symbol> symbols = new Vector<Symbol>();
    try {
      AdcpFile file = new AdcpFile(path);
      file.open();
      while (true) {
        // Interruption is checked before each read, so a cancel stops within one profile and
        // discards everything read so far.
        if (Thread.interrupted())
          return null;
        AdcpProfile profile = file.read();
        if (profile == null) {
          file.close();
          break;
        }
        // Skips profiles at exactly 0,0 and those outside the bounds. The time tests are strict at
        // both ends: a profile stamped exactly at start or exactly at end is dropped.
        if ((0. == profile.getLatitude() && 0. == profile.getLongitude()) ||
            (bounds != null && !bounds.includes(profile.getLongitude(), profile.getLatitude())) ||
            (start != null && !start.before(profile.getTime())) ||
            (end != null && !end.after(profile.getTime())))
          continue;
        profiles.add(new GeoPointSet<AdcpProfile>(profile));
        // Each kept profile adds exactly one symbol, either an arrow or a dot, so the points and
        // symbols arrays stay index-aligned. The arrow uses the bin's easting and northing scaled
        // by 10.
        AdcpBin bin = profile.getBin(depth, near);
        if (bin != null && bin.isValid())
          symbols.add(new LocatorSymbol.ArrowSymbol(10*bin.getEasting(), 10*bin.getNorthing()));
        else
          symbols.add(SampleSymbols.DOT);
      }
    }
    catch (FileNotFoundException fnfe) {
      // The dialog is shown, and then execution falls through with no profiles, so the method
      // returns null below.
      JOptionPane.showMessageDialog(this, fnfe, "File not found", JOptionPane.ERROR_MESSAGE);
    }
    catch (EOFException eofe) {  // not an error, just a prematurely ended file
    }
    catch (IOException ioe) {  // all other errors should be reported
      ioe.printStackTrace();
      return null;
    }

    // Returning here, before removeDataSet, leaves any earlier layer with the same name in place.
    if (profiles.size() == 0)
      return null;

    // do fairly complicated partly synched cleanup in case of reload
    removeDataSet(dataset);
    addDataSet(dataset);

    // create and add data layer
    GeoPointSet[] points = profiles.toArray(new GeoPointSet[0]);
    Symbol[] symbls = symbols.toArray(new Symbol[0]);
    // A single colour entry is shared by every point in the layer.
    Color[] colours = new Color[] { colour };
    GeogPointDataLayer dataLayer = new GeogPointDataLayer(points, colours, null, symbls);
    // Both maps are updated under one lock, so code that synchronizes on trackMap_ never sees a
    // layer without its colour.
    synchronized (trackMap_) {
      trackMap_.put(dataset, dataLayer);
      colourMap_.put(dataset, colour);
    }
    // The colour button is a Swing component, so advancing its colour is queued onto the event
    // dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        advanceColour(colourButton_, colour);
      }
    });
    return dataLayer;
  }

  public JComponent getDisplay() {
    // Each call makes a new display and registers another listener. Objects that are not
    // AdcpProfile instances are ignored.
    final AdcpProfile.Display display = new AdcpProfile.Display();
    this.addDataListener(new DataListener() {
      public void receive(Object o) {
        if (o instanceof AdcpProfile)
          display.display((AdcpProfile)o);
      }
    });
    return display;
  }

  public JComponent getDisplayPane() {
    return getDisplay();
  }

  public static void main(String[] args) {
    Config.loadDefaults();
    PlotPanel pp = null;
    try {
      pp = new PlotPanel();
    }
    catch (NoClassDefFoundError ncdfe) {  // no X
      System.out.println("Check DISPLAY environment");
      System.exit(1);
    }
    catch (Throwable t) {  // no X
      System.out.println("Check DISPLAY environment");
      t.printStackTrace();
      System.exit(1);
    }
    pp.setTitle("Cruise track");

    MapProjection proj = new Mercator(150.);
    final ProjectionPlotRegion region = new ProjectionPlotRegion(pp,
                                                                 proj,
                                                                 new EastNorth(0., -3000000.),
                                                                 45000000,
                                                                 true,
                                                                 false);
    try {
      pp.addPlotRegion(region);
    }
    catch (PlotException pe) {
      pe.printStackTrace();
    }

    MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
    try {
      // The coastline path comes from the "echo.coast" system property, with a fixed default. A
      // failure only prints a message, and the map runs without a coast.
      reader.open(System.getProperty("echo.coast", "/home/software/coast/2.01/world.cst"));
      region.addDataLayer(new CoastlineDataLayer(reader));
    }
    catch (IOException ioe) {
      System.err.println("Coast file not available");
      ioe.printStackTrace();
    }
    catch (PlotException pe) {
      pe.printStackTrace();
    }

    final JLabel mouse = new JLabel(" ");
    final JLabel nearest = new JLabel(" ");

    final AdcpLoader sv = new AdcpLoader();
    final AdcpProfile.Display display = new AdcpProfile.Display();
    sv.setRegion(region);

    JFrame frame = new JFrame("OperationOperations");
    Container pane = frame.getContentPane();
    pane.add(sv, BorderLayout.WEST);
    pane.add(display, BorderLayout.EAST);

    pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
    pane.add(mouse, BorderLayout.NORTH);
    pane.add(nearest, BorderLayout.SOUTH);

    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    pp.getDrawingComponent().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        Point p = e.getPoint();
        // A click shows the profile nearest the clicked screen point in the side display.
        AdcpProfile s = (AdcpProfile)sv.getNearest(p);
        display.display(s);
      }
    });

    pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        // Converts the screen point to logical coordinates before turning it into a geographic
        // position for the label.
        mouse.setText("Mouse: "+region.geogFromScreen(Screen.toLogical(p)));
        AdcpProfile s = (AdcpProfile)sv.getNearest(p);
        // The nearest label changes only when a profile is found, so it keeps its last text over
        // empty areas.
        if (s != null)
          nearest.setText("Nearest: "+s);
      }
    });

    frame.pack();
    // Setting the size after pack overrides the packed size with a fixed 1000 by 700 window.
    frame.setSize(1000, 700);
    frame.setVisible(true);
  }
  

  // renders file names in their layer colour to identify loaded files
    public class ColourListRenderer extends DefaultListCellRenderer {

        /**
         * Holds the same map object it was given, so colours added to that map later also appear.
         */
        protected TreeMap<Object,Color> colourMap_;

        public ColourListRenderer(TreeMap<Object,Color> colourMap) {
          colourMap_ = colourMap;
        }

        /**
         * Looks up the row text as a key and, when a Color is stored for it, uses that as the
         * foreground; other rows keep the foreground already set. The null check is needed because
         * TreeMap.get(null) throws.
         */
        public void setText(String text) {
          super.setText(text);
          if (text == null || colourMap_ == null)
            return;
          Object c = colourMap_.get(text);
          if (c != null && c instanceof Color) 
            setForeground((Color)c);
        }
    }
}
