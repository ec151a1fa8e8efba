/*
 * Provides a Swing panel for choosing MapInfo Interchange Format files and turning each one into a
 * map layer. The constructor builds the controls. getUserSelection packs their state into
 * Properties keyed by ident_ and the dataset name. loadDataSet reads those keys back, parses the
 * file with MIFLine.read, and builds either a polyline layer or a labelled point layer with
 * per-feature colours and symbols, then stores the layer in trackMap_. Selecting a table row fires
 * that layer's key to data listeners such as the MIFLine.Display from getDisplay. main opens a
 * standalone Mercator map window with a coastline for trying the loader.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.app.ui.symbols.TextSymbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * colourButton_, datasetTable_, trackMap_, ident_, colour_ and the load and remove buttons are
 * inherited from AbstractDataLoader and are filled in by the constructor.
 */
public class MIFLoader
  extends AbstractDataLoader
{
  /**
   * Holds the path of the file to load, and browsePressed also uses it to pick the chooser's
   * starting directory.
   */
  protected JTextField fileName_;
  protected JComboBox symbols_;
  protected JSpinner symbolSize_;
  protected JCheckBox showLabels_;
  protected JSpinner field_;
  protected JCheckBox colourByField_;
  protected JSpinner colourField_;
  /**
   * Labelled "Use"; when selected, the colour button's colour replaces any colours read from the
   * file, and it is stored under the "usecolour" key.
   */
  protected JCheckBox ignoreFileColours_;

  public MIFLoader()
  {
    tabName_ = "MIFs";
    tabTooltip_ = "MapInfo Interchange Format (MIF) files";

    fileName_ = new JTextField("");
    fileName_.setToolTipText("Name of MIF file");
    Dimension fndim = fileName_.getPreferredSize();
    // An unbounded maximum width lets the field stretch across the vertical Box while keeping its
    // preferred height.
    fndim.width = Integer.MAX_VALUE;
    fileName_.setMaximumSize(fndim);

    JButton browseButton = new JButton("Browse");
    browseButton.setToolTipText("Select MIF file");
    browseButton.setMnemonic('B');
    browseButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        browsePressed();
      }
    });

    JComponent filePane = new Box(BoxLayout.Y_AXIS);
    filePane.setBorder(new TitledBorder("File name"));
    filePane.add(fileName_);
    filePane.add(browseButton);
    browseButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

    symbols_ = new JComboBox<Object>(SampleSymbols.SYMBOLS);
    symbols_.setToolTipText("Select a symbol to use to display this attribute");
    symbols_.setRenderer(new SymbolRenderer());
    // Range 1 to 100 with default 10, the same default loadDataSet uses when the "size" key is
    // absent.
    symbolSize_ = new JSpinner(new SpinnerNumberModel(10, 1, 100, 1));
    symbolSize_.setPreferredSize(new Dimension(30, 10));
    JLabel symbolLabel = new JLabel("Symbol:");
    symbolLabel.setLabelFor(symbols_);
    symbolLabel.setDisplayedMnemonic('Y');

    colourButton_ = initColourButton();

    ignoreFileColours_ = new JCheckBox("Use");
    ignoreFileColours_.setToolTipText("Use this colour in preference to colours specified in the MIF file");

    showLabels_ = new JCheckBox("Show values of field:");
    showLabels_.setToolTipText("Display the value of the specified column of the MID file");
    showLabels_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        field_.setEnabled(showLabels_.isSelected());
      }
    });
    // Column index range 0 to 100 with default 2, matching the default for "field" in loadDataSet;
    // only the showLabels_ listener changes its enabled state.
    field_ = new JSpinner(new SpinnerNumberModel(2, 0, 100, 1));
    field_.setToolTipText("Column number of data to display in MID file.");

    JComponent colourPane = initColourPane();

    colourByField_ = new JCheckBox("Colour by numeric field:");
    colourByField_.setToolTipText("Use the values of the specified column of the MID file to colour symbols");
    colourByField_.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        colourField_.setEnabled(colourByField_.isSelected());
      }
    });
    colourField_ = new JSpinner(new SpinnerNumberModel(2, 0, 100, 1));
    colourField_.setToolTipText("Column number of data in MID file to base colour on.");

    datasetTable_ = initDatasetTable(new TrackMapTableModel("Layer", true, true, true));
    datasetTable_.setToolTipText("Select layer to view");
    datasetTable_.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent lse)
      {
        // The row index is turned into a key by position in trackMap_'s key set, so this works
        // only while table rows follow the map's iteration order.
        int first = datasetTable_.getSelectedRow();
        if (first >= 0)
        {
          fireData(trackMap_.keySet().toArray()[first]);
        }
      }
    });

    loadButton_ = initLoadButton();
    removeDatasetButton_ = initRemoveDatasetButton();
    removeAllButton_ = initRemoveAllButton();
    cancelButton_ = initCancelButton();

// Lay-out components
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(filePane);

    JComponent symbolPane = new Box(BoxLayout.X_AXIS);
    symbolPane.add(symbolLabel);
    symbolPane.add(symbols_);
    symbolPane.add(symbolSize_);
    add(symbolPane);

    JComponent cbPane = new JPanel(new FlowLayout());
    cbPane.add(colourButton_);
    cbPane.add(ignoreFileColours_);
    add(cbPane);

    JComponent fieldPane = new Box(BoxLayout.X_AXIS);
    fieldPane.add(showLabels_);
    fieldPane.add(field_);
    add(fieldPane);

    JComponent colourFieldPane = new Box(BoxLayout.X_AXIS);
    colourFieldPane.add(colourByField_);
    colourFieldPane.add(colourField_);
    add(colourFieldPane);

    add(colourPane);

    JComponent tablePane = new JScrollPane(datasetTable_);
    tablePane.setPreferredSize(new Dimension(300, 1000));
    add(tablePane);

    add(new CenteredBox(loadButton_));
    add(new CenteredBox(removeDatasetButton_));
    add(new CenteredBox(removeAllButton_));

    // After layout the preferred width is fixed at 200 while the height is kept, so the field does
    // not drive the panel's width.
    Dimension p = fileName_.getPreferredSize();
    p.setSize(200, p.getHeight());
    fileName_.setPreferredSize(p);
  }

  protected void browsePressed()
  {
    // An empty field starts the chooser at the "mountpoint" system property; if that is unset,
    // JFileChooser falls back to the user's default directory. A path naming a file starts at its
    // parent directory.
    String dir = fileName_.getText();
    if ("".equals(dir))
    {
      dir = System.getProperty("mountpoint");
    }
    else
    {
      File d = new File(dir);
      if (!d.isDirectory())
      {
        dir = d.getParent();
      }
    }

    JFileChooser chooser = new JFileChooser(dir);
    // With multi-selection, each chosen file is put into the field and loaded in turn, so the
    // field ends up showing the last file.
    chooser.setMultiSelectionEnabled(true);
    chooser.setDialogTitle("Select MIF file");
    chooser.addChoosableFileFilter(new FileFilter()
    {
      public String getDescription()
      {
        return "MIF file *.MIF";
      }

      public boolean accept(File f)
      {
        // Matching is case-insensitive, and directories are accepted so the user can navigate into
        // them.
        if (f.isDirectory() || (f.getName().toLowerCase().endsWith(".mif")))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    });
    chooser.setApproveButtonText("Load");
    chooser.setApproveButtonToolTipText("Load selected file");
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      for (File file : chooser.getSelectedFiles())
      {
        fileName_.setText(file.getPath());
        loadPressed();
      }
    }
  }

  protected Properties getUserSelection()
  {
    File file = new File(fileName_.getText());
    // If the field does not name an existing file, the chooser is shown and the field is re-read
    // afterwards; the chooser may itself have loaded files by then.
    if (!file.isFile())
    {
      browsePressed();
      file = new File(fileName_.getText());
    }

    Properties retval = new Properties();

    // The dataset key is the bare file name, prefixed with "labels." when labels are on, so one
    // file can be loaded as lines and as labels under distinct keys.
    String dataset = file.getName();
    if (showLabels_.isSelected())
    {
      dataset = "labels." + dataset;
    }
    String symbol = String.valueOf(symbols_.getSelectedItem());

    // For example, with ident_ equal to mif and file roads.mif, the path is stored as
    // "mif.roads.mif.path".
    String prefix = ident_ + "." + dataset + ".";
    retval.setProperty(ident_ + ".datasets", dataset);
    retval.setProperty(prefix + "path", file.getAbsolutePath());
    retval.setProperty(prefix + "symbol", symbol);
    // The mask drops the alpha byte and stores RGB as hex, so opaque red 0xFFFF0000 becomes
    // "ff0000".
    retval.setProperty(prefix + "colour", Integer.toString(colourButton_.getForeground().getRGB() & 0xffffff, 16));
    retval.setProperty(prefix + "usecolour", "" + ignoreFileColours_.isSelected());
    retval.setProperty(prefix + "labels", "" + showLabels_.isSelected());
    retval.setProperty(prefix + "field", field_.getValue().toString());
    retval.setProperty(prefix + "colourbyfield", "" + colourByField_.isSelected());
    retval.setProperty(prefix + "colourfield", colourField_.getValue().toString());
    retval.setProperty(prefix + "size", symbolSize_.getValue().toString());
    // Colour-table settings go under the same prefix, and getColourTable reads them back in
    // loadDataSet.
    getColourTableSelection(retval, prefix);
    return retval;
  }

  /**
   * Returns null when no path is stored or MIFLine.read yields null; otherwise it replaces any
   * earlier layer with the same dataset name.
   */
  protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException
  {
    String prefix = ident_ + "." + dataset + ".";
    String path = getPath(selection, prefix + "path");
    // Each default matches the initial value of the corresponding control, so properties lacking a
    // key behave like an untouched panel.
    Color colour = getColor(selection, prefix + "colour", colour_);
    int field = getInt(selection, prefix + "field", 2);
    int colourField = getInt(selection, prefix + "colourfield", 2);
    int symSize = getInt(selection, prefix + "size", 10);
    boolean labels = getBoolean(selection, prefix + "labels", false);
    boolean ignoreFileColours = getBoolean(selection, prefix + "usecolour", false);
    boolean colourByField = getBoolean(selection, prefix + "colourbyfield", false);
    ScaledColourTable colourTable = getColourTable(selection, prefix);

    if (path == null)
    {
      return null;
    }

    MIFLine[] lines = MIFLine.read(new File(path));
    if (lines == null)
    {
      return null;
    }

    // Removing before adding makes a reload of the same dataset replace the old layer rather than
    // duplicate it.
    removeDataSet(dataset);

    addDataSet(dataset);
    Symbol symbol = getSymbol(selection, prefix + "symbol", null);

    Symbol[] symbols = new Symbol[lines.length];

    Color[] colours;

    // Each line's chosen column is parsed as a number; a missing or non-numeric value becomes NaN,
    // and the colour table maps the whole array to per-line colours.
    if (colourByField)
    {
      double[] data = new double[lines.length];
      for (int i = 0; i < lines.length; i++)
      {
        try
        {
          data[i] = Double.parseDouble(lines[i].getData(colourField));
        }
        catch (Exception e)
        {
          data[i] = Double.NaN;
        }
      }
      colours = colourTable.getColourArray(data);
    }
    else
    {
      if (!ignoreFileColours)
      {
        // Lines without a file colour get the chosen colour. If no line had one, the array
        // collapses to a single element: three uncoloured lines give an array of length 1, not 3.
        boolean hasColour = false;
        colours = new Color[lines.length];
        for (int i = 0; i < lines.length; i++)
        {
          colours[i] = lines[i].getColour();
          if (colours[i] == null)
          {
            colours[i] = colour;
          }
          else
          {
            hasColour = true;
          }
        }
        if (!hasColour)
        {
          colours = new Color[]
          {
            colour
          };
        }
      }
      else
      {
        colours = new Color[]
        {
          colour
        };
      }
    }

    DataLayer dataLayer;

    if (!labels)
    {
      // In line mode each MIFLine becomes a polyline set, and symbols follow the same rule as
      // colours: per-line file symbols are used, with gaps filled by the chosen symbol, or one
      // shared symbol if none had its own.
      GeoPolylineSet[] polylines = new GeoPolylineSet[lines.length];
      boolean useSymbols = false;
      for (int i = 0; i < lines.length; i++)
      {
        polylines[i] = new GeoPolylineSet(lines[i]);
        symbols[i] = lines[i].getSymbol();
        if (symbols[i] == null)
        {
          symbols[i] = symbol;
        }
        else
        {
          useSymbols = true;
        }
      }

      if (!useSymbols)
      {
        symbols = new Symbol[]
        {
          symbol
        };
      }
      dataLayer = new GeogPolylineDataLayer(polylines, colours, null, symbols);
      ((GeogPolylineDataLayer) dataLayer).setSymbolSize(symSize);
    }
    else
    {
      // In label mode each line is reduced to a single point. Its symbol is a TextSymbol of the
      // chosen column's value, or the chosen symbol when that value is null, so the symbols array
      // always stays full length here.
      GeoPointSet[] points = new GeoPointSet[lines.length];
      for (int i = 0; i < lines.length; i++)
      {
        points[i] = new GeoPointSet(lines[i].getPoint());
        String val = lines[i].getData(field);
        if (val == null)
        {
          symbols[i] = symbol;
        }
        else
        {
          symbols[i] = new TextSymbol(val);
        }
      }
      dataLayer = new GeogPointDataLayer(points, colours, null, symbols);
      ((GeogPointDataLayer) dataLayer).setSymbolSize(symSize);
    }

    // The put is made while holding trackMap_'s lock, so other code that synchronizes on the map
    // never sees it half-done.
    synchronized (trackMap_)
    {
      trackMap_.put(dataset, dataLayer);
    }
    return dataLayer;
  }

  /**
   * Each call creates a new Display and registers it as a data listener, so it receives the
   * dataset keys fired on row selection.
   */
  public JComponent getDisplay()
  {
    MIFLine.Display retval = new MIFLine.Display();
    addDataListener(retval);
    return retval;
  }

  public static void main(String[] args)
  {
    PlotPanel pp = null;

    // If the plot panel cannot be created, usually because there is no display, the program prints
    // a hint and exits with status 1.
    try
    {
      pp = new PlotPanel();
    }
    catch (NoClassDefFoundError ncdfe)
    {
      System.out.println("Check DISPLAY environment");
      System.exit(1);
    }
    catch (Throwable t)
    {
      System.out.println("Check DISPLAY environment");
      t.printStackTrace();
      System.exit(1);
    }
    pp.setTitle("Cruise track");
    MapProjection proj = new Mercator(150);
    final ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj, new EastNorth(0, -3000 * 1000), 45 * 1000 * 1000, true, false);
    try
    {
      pp.addPlotRegion(region);
    }
    catch (PlotException pe)
    {
      pe.printStackTrace();
    }

    MultiTileCoastlineReader reader = new MultiTileCoastlineReader();

    try
    {
      // The coastline path comes from the echo.coast system property, with a fixed fallback. If
      // opening fails, the error is printed and the map still opens without a coast.
      reader.open(System.getProperty("echo.coast", "/home/software/coast/2.01/world.cst"));

      region.addDataLayer(new CoastlineDataLayer(reader));
    }
    catch (IOException ioe)
    {
      System.err.println("Coast file not available");
      ioe.printStackTrace();
    }
    catch (PlotException pe)
    {
      pe.printStackTrace();
    }

    final JLabel mouse = new JLabel(" ");
    final JLabel nearest = new JLabel(" ");

    final MIFLoader sv = new MIFLoader();
    // This Display is not registered as a data listener; it changes only through the click handler
    // below.
    final MIFLine.Display display = new MIFLine.Display();
    sv.setRegion(region);
    JFrame frame = new JFrame("MIF");

    Container pane = frame.getContentPane();
    pane.add(sv, BorderLayout.WEST);
    pane.add(display, BorderLayout.EAST);
    pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
    pane.add(mouse, BorderLayout.NORTH);
    pane.add(nearest, BorderLayout.SOUTH);

    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    pp.getDrawingComponent().addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        Point p = e.getPoint();
        // Clicking shows the nearest plotted object in the side display.
        MIFLine s = (MIFLine) sv.getNearest(p);
        display.display(s);
      }
    });

    pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e)
      {
        Point p = e.getPoint();
        // The screen point is converted to logical coordinates before the region maps it to a
        // geographic position.
        mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
        Object near = sv.getNearest(p);
        // The nearest label is updated only when a MIFLine is near; otherwise it keeps its
        // previous text.
        if ((near != null) && (near instanceof MIFLine))
        {
          nearest.setText("Nearest: " + near);
        }
      }
    });

    // pack lays out the components first, then setSize replaces the packed size with 1000 by 700.
    frame.pack();
    frame.setSize(1000, 700);
    frame.setVisible(true);
  }
}
