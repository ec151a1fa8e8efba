/*
 * Keeps a set of map annotations, each a named polyline with a symbol, colour and comments. It
 * shows each one as a polyline layer on a projected plot region and lists them in a table.
 * Annotations arrive in several ways: file readers turn other formats into a Properties map that
 * loadDataSet consumes, or they come from a database connection, mouse clicks on the map, a
 * coordinate entry form, merging, or a UDP listener thread that accepts serialised Annotation
 * objects. Each of these paths ends in addAnnotation(Annotation), which stores the note's layer in
 * trackMap_, the map shared by the table, the buttons and the display panel. Selected annotations
 * can be written to several route and plan formats, a properties file or the database, and the
 * nested Display panel edits, shifts, duplicates and sends the annotation it last received.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.geom.GeometryUtilities;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.AxisExtent;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.DataLayerEvent;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.LeftBox;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;


/**
 * setRegion registers the loader as a MouseListener on the plot's drawing component. This lets
 * mouseReleased collect points for the annotation being drawn; the other mouse callbacks do
 * nothing.
 */
public class AnnotationLoader
extends AbstractDataLoader
implements MouseListener
{
  /**
   * Default UDP port for both the listener thread and send(). initialise replaces it from the
   * '.port' property and restarts the listener on the new value.
   */
  public static final int PORT = 11073;
  
  public static final String[] ASCIIPLAN_FORMAT = {"DEG", "MIN", "SEC", "PROJECTION"};
  /**
   * An asciiplan comment is cut to this many characters, after its newlines have been turned into
   * spaces.
   */
  public static final int MAX_COMMENT = 100;
  
  protected static String asciiplan3__ = "0 0 0 0";
  
  /**
   * The annotation being drawn with the mouse. It is non-null only from addAnnotation() until the
   * finishing plain click in mouseReleased, and while it is set the fireData override drops every
   * event.
   */
  protected Annotation adding_;
  /**
   * Temporary layer that shows adding_ while it is being drawn. It is built once, reused by later
   * drawings, and taken off the region when a drawing ends or is replaced.
   */
  protected GeogPolylineDataLayer addingDataLayer_;
  
  protected int port_ = PORT;
  /**
   * Thread running listen(). initialise interrupts it and starts a new one when the port changes.
   */
  protected Thread listener_;
  
  /**
   * Database table used by recordPressed and setConnection. It defaults to "notes" and can be
   * overridden by the '.table' property.
   */
  protected String table_;
  /**
   * Passed to Annotation.create together with sqlDetails_ when the table has to be created.
   */
  protected String tableFile_;
  /**
   * Names of the detail columns as three arrays: strings, numbers, dates, in the order initialise
   * parses them. They are fired to listeners and handed to the display editor.
   */
  protected String[][] details_;
  /**
   * The raw '.details' property text, kept so the table can be created with the same columns.
   */
  protected String sqlDetails_;
  
  /**
   * Symbol for new annotations. It may be null until initialise or EnterUI sets it.
   */
  protected Symbol symbol_;

  /**
   * Folder of the last opened file. It starts at the "mountpoint" system property, or the working
   * folder, and is only used when the open chooser is first built.
   */
  protected File dir_;
  
  protected JLabel addMessage_;
  protected JButton recordButton_;
  /**
   * Built lazily by getEnterUI. It is hidden rather than disposed on close, so the fields keep
   * their text between uses.
   */
  protected JFrame enterUI_;
  /**
   * Kept between calls so the chosen filter and current folder persist from one dialog to the
   * next.
   */
  protected JFileChooser chooser_, saveChooser_;

  /**
   * Builds the panel first, then attaches the region, so the mouse listener and any loaded layers
   * are hooked up to it.
   */
  public AnnotationLoader(ProjectionPlotRegion region) {
    this();
    setRegion(region);
  }
  
  /**
   * Builds the table, buttons and layout. It then starts the UDP listener thread on port_ straight
   * away, so every instance tries to bind that port as soon as it is constructed.
   */
  public AnnotationLoader()
  {
    tabName_ = "Annotations";
    tabTooltip_ = "Annotations";
    colour_ = Color.BLUE;
    
    table_ = "notes";
    
    // Set up annotation table
    TrackMapTableModel model = new TrackMapTableModel("Annotation", true, true, true)
    {
      // Column 0 holds the Annotation object itself, so the Annotation renderer registered below
      // draws that cell.
      public Class<?> getColumnClass(int columnIndex)
      {
        if (columnIndex == 0)
          return Annotation.class;
        return super.getColumnClass(columnIndex);
      }
    };

    datasetTable_ = initDatasetTable(model);
    datasetTable_.setDefaultRenderer(Annotation.class, new Annotation.AnnotationRenderer());
    datasetTable_.setToolTipText("Select Annotation to view");
    datasetTable_.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent lse) {
        // Only the lead selected row is fired. The row number is used as a position in trackMap_'s
        // key set, so the table rows have to follow that set's iteration order.
        int first = datasetTable_.getSelectedRow();
        if (first >= 0) fireData(trackMap_.keySet().toArray()[first]);
      }
    });
    
    // Show and Hide both call showAll. That method acts on the selected rows, or on every
    // annotation when nothing is selected.
    JButton showAllButton = new JButton("Show");
    showAllButton.setToolTipText("Show selected annotations in map");
    showAllButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showAll(true);
      }
    });
    
    JButton hideAllButton = new JButton("Hide");
    hideAllButton.setToolTipText("Show selected annotations on map");
    hideAllButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showAll(false);
      }
    });
    
    JButton addButton = new JButton("Add");
    addButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // Starts interactive drawing: later points come from mouse releases on the map (see
        // mouseReleased).
        addAnnotation();
      }
    });
    addButton.setToolTipText("Create a new annotation (Add then multiple shift-click then click on map)");
    addMessage_ = new JLabel(" ");
    
    JButton mergeButton = new JButton("Merge");
    mergeButton.setToolTipText("Merge selected notes into a new note");
    mergeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        mergePressed();
      }
    });

    JButton saveButton = new JButton("Save");
    saveButton.setToolTipText("Save selected notes to a file");
    saveButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        savePressed();
      }
    });

    recordButton_ = new JButton("Record");
    recordButton_.setToolTipText("Save selected notes to the database");
    recordButton_.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        recordPressed();
      }
    });
    // Stays disabled until setConnection receives a non-null connection.
    recordButton_.setEnabled(false);

    // The load, remove, remove-all and cancel buttons come from helpers in the base class.
    loadButton_ = initLoadButton();
    
    removeDatasetButton_ = initRemoveDatasetButton();
    removeAllButton_ = initRemoveAllButton();
    cancelButton_ = initCancelButton();
    
    // Add components
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    JComponent tablePane = new JScrollPane(datasetTable_);
    // The large preferred height lets the table take the spare vertical room in the Y-axis box,
    // above the row of buttons.
    tablePane.setPreferredSize(new Dimension(300, 1000));
    add(tablePane);

    JComponent showAllPane = new Box(BoxLayout.X_AXIS);
    showAllPane.add(Box.createGlue());
    showAllPane.add(showAllButton);
    showAllPane.add(hideAllButton);
    showAllPane.add(Box.createGlue());
    add(new CenteredBox(showAllPane));
    
    add(new CenteredBox(addMessage_));
    add(new CenteredBox(addButton));
    add(new CenteredBox(mergeButton));
    add(new CenteredBox(saveButton));
    add(new CenteredBox(loadButton_));
    add(new CenteredBox(recordButton_));
    add(new CenteredBox(cancelButton_));
    add(new CenteredBox(removeDatasetButton_));
    add(new CenteredBox(removeAllButton_));
    
    // The thread keeps receiving until it is interrupted or its socket fails; see listen.
    listener_ = new Thread(new Runnable() {
      @Override
      public void run () { listen(); }
    });
    listener_.setName("Annotation listener [" + port_ + "]");
    listener_.start();
  }

  @Override
  protected DataLayer loadDataSet(Properties selection, String dataset)
  throws InterruptedException
  {
    // A dataset that is already loaded is skipped, not replaced, and null tells the caller nothing
    // was added.
    if (hasDataSet(dataset)) return null;
    // Keys are read under ident_.dataset, the same prefix the file readers and savePressed write.
    // For example, dataset "box1" reads keys such as ident_.box1.points and ident_.box1.lon.0.
    String prefix = ident_ + "." + dataset;
    Annotation note = Annotation.getAnnotation(selection, prefix, dataset);
    // Null means Annotation.getAnnotation could not build a note from these keys, so nothing is
    // registered.
    if (note == null) return null;
    return addAnnotation(note);
  }
  
  /**
   * Common end point for every new annotation. The note's ID becomes the dataset name, and its
   * state is written into loaded_ under the same prefix the readers use. A layer holding one
   * polyline set is built from the note's colour, symbol and label. The layer is returned but not
   * added to the region, so callers choose whether to add it at once (addDataLayer) or leave it
   * hidden.
   */
  protected DataLayer addAnnotation(Annotation note)
  {
    String dataset = note.getID();
    addDataSet(dataset);
    note.save(loaded_, ident_ + "." + dataset);
    
    // Single-element arrays, because the layer takes one colour, symbol and label per polyline set
    // and this layer has exactly one set.
    Color[] colours = {note.getColour()};
    Symbol[] symbols = {note.getSymbol()};
    String[] labels = {note.getLabel()};
    GeoPolylineSet[] ops = {new GeoPolylineSet(note)};

    GeogPolylineDataLayer dataLayer = new GeogPolylineDataLayer(ops, colours, labels, symbols);
    // The note keeps a link to its own layer.
    note.setDataLayer(dataLayer);
    dataLayer.setSymbolSize(note.getSize());
    
    DataLayer old;
    // trackMap_ is written both from the listener thread and from the Swing thread, so the put is
    // done under its lock.
    synchronized (trackMap_)
    {
      old = trackMap_.put(note, dataLayer);
    }
    // put returns the layer already stored under an equal key. That older layer is removed from
    // the region so only the new one is drawn.
    if (region_ != null) region_.removeDataLayer(old);

    return dataLayer;
  }

  /**
   * Shows a multi-select open dialog and turns every chosen file into annotation properties. The
   * filter active in the dialog decides the reader, not the file's own extension. All files feed
   * one Properties object, and each reader appends its dataset names to the existing
   * ident_.datasets list, so several files can load together. If the dialog is cancelled, an empty
   * Properties is returned.
   */
  @Override
  protected Properties getUserSelection()
  {
    Properties retval = new Properties();
    
    // The chooser is built once; later calls reuse it along with its current folder and filter.
    if (dir_ == null) dir_ = new File(System.getProperty("mountpoint", "."));
    if (chooser_ == null)
    {
      // Create a new file chooser
      chooser_ = new JFileChooser(dir_);
      chooser_.setMultiSelectionEnabled(true);
      chooser_.setDialogTitle("Select annotations file");
      
      // Region file
      FileFilter regionFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Regions file";
        }
        
        @Override
        public boolean accept(File f)
        {
          // Accepts every file and folder, so a regions list can have any file name.
          return true;
        }
        
        @Override
        public String toString()
        {
          // This string, not the description, is what getUserSelection compares to pick the
          // reader.
          return "region";
        }
      };


      // SIMRAD asciiplan file
      FileFilter asciiplanFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "SIMRAD job file *.asciiplan";
        }
        
        @Override
        public boolean accept(File f)
        {
          // Folders stay listed so the user can browse into them. Other files must end with the
          // extension, compared in lower case, so ".ASCIIPLAN" matches too.
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".asciiplan"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "asciiplan";
        }
      };

      // Kongsberg sisplan file
      FileFilter sisplanFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Kongsberg job file *.sisplan";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".sisplan"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "sisplan";
        }
      };

      // Kongsberg backup file
      FileFilter ktxtFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Kongsberg bridge backup text file *.txt";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".txt"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "KTXT";
        }
      };


      // MapInfo file
      FileFilter mifFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "MapInfo Interchange Format *.MIF";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".mif"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "MIF";
        }
      };

      // Text coordinate file
      FileFilter csvFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Text .csv or .gmt files";
        }
        
        @Override
        public boolean accept(File f)
        {
          // Accepts every file; readCSV simply skips lines that do not start with two numbers.
          return true;
        }
        
        @Override
        public String toString()
        {
          return "CSV";
        }
      };

      
      
      
      // Properties file
      FileFilter filter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Properties file *.properties";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".properties"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "properties";
        }
      };
      // Filters appear in the dialog in the order they are added. The notes filter, added last,
      // also becomes the starting choice.
      chooser_.addChoosableFileFilter(filter);
      
      chooser_.addChoosableFileFilter(regionFilter);
      chooser_.addChoosableFileFilter(asciiplanFilter);
      chooser_.addChoosableFileFilter(sisplanFilter);
      chooser_.addChoosableFileFilter(ktxtFilter);
      chooser_.addChoosableFileFilter(mifFilter);
      chooser_.addChoosableFileFilter(csvFilter);
      
      // Scene file
      filter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Scene file *.scene";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".scene"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "scene";
        }
      };
      chooser_.addChoosableFileFilter(filter);
      
      // Annotation file
      filter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Annotations file *.notes";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".notes"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "notes";
        }
      };
      // filter now refers to the notes filter, which setFileFilter below makes the default.
      chooser_.addChoosableFileFilter(filter);
      
      // Default notes file
      chooser_.setFileFilter(filter);
    }
    
    int returnVal = chooser_.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      FileFilter filter = chooser_.getFileFilter();
      File[] selections = chooser_.getSelectedFiles();
      // toString of the active filter gives the key that picks the reader for every selected file.
      String type = filter.toString();

      for (File selection : selections)
      {
        // dir_ records the folder of the last file in the loop.
        dir_ = selection.getParentFile();
        
        // Each reader appends its datasets to retval, so the keys from several files add up.
        if ("region".equals(type)) readRegions(selection, retval);
        else if ("asciiplan".equals(type)) readAsciiPlan(selection, retval);
        else if ("sisplan".equals(type)) readSisPlan(selection, retval);
        else if ("KTXT".equals(type)) readKTxt(selection, retval);
        else if ("MIF".equals(type)) readMIF(selection, retval);
        else if ("CSV".equals(type)) readCSV(selection, retval);
        else try
        {
          // Properties, scene and notes files are loaded straight into retval. A later file
          // overwrites equal keys from an earlier one, including the ident_.datasets list.
          retval.load(new FileInputStream(selection));
        } 
        catch (IOException ioe)
        {
          log_.log(Level.WARNING, "Problem reading annotaton file " + selection.getName(), ioe);
        }
      }
      
      return retval;
    }
    
    return retval;
  }
  
  protected void addAnnotation()
  {
    // A drawing still in progress is committed as it stands before the new one starts, and its
    // temporary layer is taken off the map.
    if (adding_ != null)
    {
      DataLayer dataLayer = addAnnotation(adding_);
      addDataLayer(dataLayer);
      if (region_ != null) region_.removeDataLayer(addingDataLayer_);
    }

    adding_ = new Annotation();
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
    // The default name is the local time to the second, in the yyyyMMdd_HHmmss pattern.
    adding_.setName(format.format(new Date()));
    adding_.setSymbol(symbol_);
    adding_.setColour(colour_);
    addMessage_.setText("Click on display region to locate annotation");
    
    // The temporary layer is built on first use; after that only its polyline set is swapped for
    // the new note's.
    if (addingDataLayer_ == null)
    {
      GeoPolylineSet[] ops = {new GeoPolylineSet(adding_)};
      addingDataLayer_ = new GeogPolylineDataLayer(ops, new Color[]{colour_}, null, new Symbol[]{symbol_});
    }
    else
      addingDataLayer_.setPolylineSet(0, new GeoPolylineSet(adding_));
    adding_.setDataLayer(addingDataLayer_);
    
    if (region_ != null) 
      try
      {
        // If adding the layer fails, the error is only logged. Drawing still goes on, because
        // adding_ is already set and mouseReleased will take points.
        region_.addDataLayer(addingDataLayer_, region_.getStableLevel() + 1);
      } 
      catch (PlotException pe)
      {
        log_.log(Level.WARNING, "Problem adding DataLayer ", pe);
      }
  }
  
  protected void enterAnnotation()
  {
    // Shows the coordinate entry window, building it on first use.
    JFrame enter = getEnterUI();
    enter.setVisible(true);
  }
  
  /**
   * Form for typing a name, symbol, colour and two corner points. coord_ holds four fields:
   * indexes 0 and 1 are longitudes, 2 and 3 latitudes. The grid places them so the first row is
   * corner (0, 2) and the second row is corner (1, 3).
   */
  @SuppressWarnings("serial")
  protected class EnterUI
  extends JPanel
  {
    protected JTextField nameField_;
    protected JButton colourButton_;
    protected JComboBox<Symbol> symbolBox_;
    protected JTextField[] coord_;
    protected JCheckBox bound_;
    
    public EnterUI()
    {
      setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
      
      // The field starts with a single space. enter trims it, so an untouched field falls back to
      // the time-based name.
      nameField_ = new JTextField(" ");
      nameField_.setToolTipText("Annotation name");
      
      colourButton_ = new JButton("Colour");
      colourButton_.setToolTipText("Click to select colour");
      // The chosen colour is held only as the button's background, and enter reads it back from
      // there.
      colourButton_.setBackground(colour_);
      colourButton_.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          Color newColour = JColorChooser.showDialog(
              EnterUI.this,
              "Annotation colour",
              colourButton_.getBackground());
          // A cancelled chooser returns null, which keeps the previous colour.
          if (newColour != null) colourButton_.setBackground(newColour);
        }
      });
      
      // This sets the loader's symbol_ as well, so the default also applies to notes drawn later
      // with the mouse.
      if (symbol_ == null) symbol_ = SampleSymbols.X;
      symbolBox_ = new JComboBox<Symbol>(SampleSymbols.ALL_SYMBOLS);
      symbolBox_.setSelectedItem(symbol_);
      symbolBox_.setToolTipText("Symbol to use to display this annotation");
      symbolBox_.setRenderer(new SymbolRenderer());

      coord_ = new JTextField[4];
      for (int i = 0; i < coord_.length; i++)
      {
        coord_[i] = new JTextField("", 12);
      }


      bound_ = new JCheckBox("Rectangle bounds");
      // Ticked by default, so two corners give a rectangle rather than a single line.
      bound_.setSelected(true);
      
      JButton addButton = new JButton("Add");
      addButton.setToolTipText("Add a new annotation with the above coordinates");
      addButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          enter();
        }
      });
      
      JButton clearButton = new JButton("Clear");
      clearButton.setToolTipText("Clear fields");
      clearButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          clear();
        }
      });
      
      JComponent colourPane = new JPanel(new GridLayout(1, 1));
      colourPane.add(colourButton_);
      
      JComponent coordPane = new JPanel(new GridLayout(0, 2));
      coordPane.add(new JLabel("Longitude"));
      coordPane.add(new JLabel("Latitude"));
      coordPane.add(coord_[0]);
      coordPane.add(coord_[2]);
      coordPane.add(coord_[1]);
      coordPane.add(coord_[3]);

      JComponent buttonPane = new Box(BoxLayout.LINE_AXIS);
      buttonPane.add(Box.createGlue());
      buttonPane.add(addButton);
      buttonPane.add(Box.createGlue());
      buttonPane.add(clearButton);
      buttonPane.add(Box.createGlue());
      
      add(nameField_);
      add(symbolBox_);
      add(colourPane);
      add(coordPane);
      add(new LeftBox(bound_));
      add(buttonPane);
    }
    
    public void clear()
    {
      nameField_.setText("");
      for (int i = 0; i < coord_.length; i++)
        coord_[i].setText("");
    }
    
    /**
     * Builds an annotation from the form. If a field contains a slash, the part after the first
     * slash replaces the next field's text (in index order 0, 1, 2, 3), and the last field just
     * drops it. So "150/151/-30/-29" typed into field 0 ends up as 150, 151, -30 and -29 in the
     * four fields. Coordinate.parse turns each field into a number, and NaN marks a field it could
     * not read. Fields that parse are rewritten with at most six fraction digits.
     */
    public void enter()
    {
      Annotation addee = new Annotation();
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
      addee.setName(format.format(new Date()));
      String name = nameField_.getText().trim();
      // A blank name keeps the time-based default set just above.
      if (name.length() > 0) addee.setName(name);
      addee.setSymbol((Symbol)symbolBox_.getSelectedItem());
      addee.setColour(colourButton_.getBackground());
      NumberFormat dformat = NumberFormat.getInstance();
      dformat.setMaximumFractionDigits(6);
      
      double[] coords = new double[coord_.length];
      for (int i = 0; i < coord_.length; i++)
      {
        String coord = coord_[i].getText().trim();
        int slash = coord.indexOf("/");
        if (slash >= 0) 
        {
          // The next field is split in its own turn, which is how a single field can fill all
          // four.
          if (i + 1 < coord_.length) coord_[i + 1].setText(coord.substring(slash + 1));
          coord = coord.substring(0, slash);
          coord_[i].setText(coord);
        }
        coords[i] = Coordinate.parse(coord);
        if (!Double.isNaN(coords[i])) coord_[i].setText(dformat.format(coords[i]));
      }
      // The first corner (longitude coords[0], latitude coords[2]) is required. Without it nothing
      // is added and a warning dialog is shown.
      if (!Double.isNaN(coords[0]) && !Double.isNaN(coords[2]))
      {
        addee.addPoint(coords[0], coords[2]);
        // With both corners and the box ticked, a closed ring of five points is traced: (c0,c2),
        // (c1,c2), (c1,c3), (c0,c3), then back to (c0,c2). Otherwise the two corners are joined by
        // one line. With only the first corner, the note has one point.
        if (!Double.isNaN(coords[1]) && !Double.isNaN(coords[3]))
        {
          if (bound_.isSelected())
          {
            addee.addPoint(coords[1], coords[2]);
            addee.addPoint(coords[1], coords[3]);
            addee.addPoint(coords[0], coords[3]);
            addee.addPoint(coords[0], coords[2]);
          }
          else
            addee.addPoint(coords[1], coords[3]);
        }
        
        // Unlike mouse drawing, the new layer goes onto the map at once, and the note is fired to
        // listeners so the display shows it.
        DataLayer dataLayer = addAnnotation(addee);
        addDataLayer(dataLayer);
        fireData(addee);
      }
      else
      {
        JOptionPane.showMessageDialog(
            this,
            "Couldn't understand coordinates",
            "Unable to add annotation",
            JOptionPane.WARNING_MESSAGE);
      }
    }
  }
  
  /**
   * Creates the window only once and returns the same frame on later calls.
   */
  protected JFrame getEnterUI()
  {
    if (enterUI_ == null)
    {
      JFrame frame = new JFrame("Enter annotation");
      frame.setContentPane(new EnterUI());
      frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      frame.pack();
      enterUI_ = frame;
    }
    
    return enterUI_;
  }
  
  /**
   * Merges the selected annotations, or all of them when nothing is selected, into one new
   * annotation, in an order the user can change. The first note in the final order becomes the
   * base via new Annotation(note), and the points of each later note are appended to it. Waypoint
   * names are copied at the offset where each note's points start: if the base has 4 points, the
   * second note's waypoint 0 becomes waypoint 4. The source notes stay loaded.
   */
  protected void mergePressed()
  {
    int[] rows = datasetTable_.getSelectedRows();
    Object[] keys = trackMap_.keySet().toArray();
    Object[] notes;
    if (rows.length != 0)
    {
      notes = new Object[rows.length];
      for (int i = 0; i < rows.length; i++)
      {
        // Row i of the table is taken as the i-th key of trackMap_, the same position rule used by
        // the selection listener.
        notes[i] = keys[rows[i]];
      }
    }
    else
      notes = keys;
    
    // With no annotations at all, no dialog is shown.
    if (notes.length == 0) return;
    
    JTextField name = new JTextField("");
    JComponent namePane = new Box(BoxLayout.LINE_AXIS);
    namePane.add(new JLabel("Name:"));
    namePane.add(name);
    
    // OrderTableModel reorders the notes array in place, so the merge loop below sees the order
    // the user chose.
    JTable order = new JTable(new OrderTableModel(notes));
    JComponent message = new Box(BoxLayout.PAGE_AXIS);
    message.add(namePane);
    message.add(new JScrollPane(order));
    
    
    int option = JOptionPane.showConfirmDialog(
        this,
        message,
        "Please order notes",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE);

    if (option == JOptionPane.OK_OPTION)
    {
      Annotation retval = null;
      for (Object element : notes)
      {
        Annotation note = (Annotation)element;
        
        if (retval == null) retval = new Annotation(note);
        else
        {
          // np is the base's point count before appending, so note point j lands at index np + j.
          int np = retval.npoints;
          retval.addPoints(note.xpoints, note.ypoints, 0, note.npoints, true);
          if (note.waypoint_ != null)
          {
            for (int j = 0; j < note.npoints; j++)
              if (note.waypoint_[j] != null) retval.setWaypoint(np + j, note.waypoint_[j]);
          }
        }
      }
      
      // The typed name is used even when it is empty.
      retval.setName(name.getText());
      
      DataLayer layer = addAnnotation(retval);
      // The merged note's layer is added to the map at once. A PlotException here is ignored.
      if (region_ != null) try { region_.addDataLayer(layer); } catch (PlotException pe) { }
      fireData(retval);
    }
  }
  
  /**
   * Writes the selected annotations, or all when nothing is selected, to a file whose format is
   * chosen by the save dialog's filter. The properties form is built first in saveto: each note
   * goes under ident_.ID, plus an ident_.datasets list, so notes with IDs A and B give "A,B". Only
   * the properties, scene and notes filters write saveto; the other formats are written from the
   * notes array by their own writers.
   */
  protected void savePressed()
  {
    Properties saveto = new Properties();
    
    int[] rows = datasetTable_.getSelectedRows();
    Object[] keys = trackMap_.keySet().toArray();
    Object[] notes;
    if (rows.length != 0)
    {
      notes = new Object[rows.length];
      for (int i = 0; i < rows.length; i++)
      {
        notes[i] = keys[rows[i]];
      }
    }
    else
      notes = keys;
    
    String datasets = null;
    for (int i = 0; i < notes.length; i++)
    {
      Annotation note = (Annotation)notes[i];
      String dataset = note.getID();
      note.save(saveto, ident_ + "." + dataset);

      if (datasets == null) datasets = dataset;
      else datasets += "," + dataset;
    }
    // With no notes, the datasets key is left out.
    if (datasets != null) saveto.setProperty(ident_ + ".datasets", datasets);

    // The save chooser is separate from the open chooser, so each keeps its own folder and filter.
    JFileChooser chooser = saveChooser_;
    if (chooser == null)
    {
      chooser = new JFileChooser();
      saveChooser_ = chooser;
      chooser.setDialogTitle("Select annotations file");
      
      // Annotation file
      FileFilter notesFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Annotations file *.notes";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".notes"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "notes";
        }
      };
      chooser.addChoosableFileFilter(notesFilter);
      
      // MIF file
      FileFilter mifFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "MapInfo Interchange Format *.MIF";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".mif"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "MIF";
        }
      };
      chooser.addChoosableFileFilter(mifFilter);
      
      // KML file
      FileFilter kmlFilter = new FileFilter() 
      {
        @Override
        public String getDescription()
        {
          return "KML (googleearth) export *.kml";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".kml"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "KML";
        }
      };
      chooser.addChoosableFileFilter(kmlFilter);
      
      // RUX file
      FileFilter ruxFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "RUX Kongsberg bridge *.rux";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".rux"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "RUX";
        }
      };
      chooser.addChoosableFileFilter(ruxFilter);
      
      // KTXT file
      FileFilter ktxtFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Kongsberg bridge backup txt *.txt";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".txt"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "KTXT";
        }
      };
      chooser.addChoosableFileFilter(ktxtFilter);
      
      // EXP file
      FileFilter endeavourFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Endeavour export *.exp";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".exp"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "EXP";
        }
      };
      chooser.addChoosableFileFilter(endeavourFilter);

      // SIMRAD asciiplan file
      FileFilter asciiplanFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "SIMRAD job file *.asciiplan";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".asciiplan"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "asciiplan";
        }
      };
      chooser.addChoosableFileFilter(asciiplanFilter);
      
      // SISPLAN file
      FileFilter sisplanFilter = new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Kongsberg job file *.sisplan";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".sisplan"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "sisplan";
        }
      };
      chooser.addChoosableFileFilter(sisplanFilter);

      // GPX file
      FileFilter gpxFilter = new FileFilter() 
      {
        @Override
        public String getDescription()
        {
          return "GPX export *.gpx";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".gpx"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "GPX";
        }
      };
      chooser.addChoosableFileFilter(gpxFilter);
      
      // Properties file
      chooser.addChoosableFileFilter(new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Properties file *.properties";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".properties"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "properties";
        }
      });
      
      // Scene file
      chooser.addChoosableFileFilter(new FileFilter()
      {
        @Override
        public String getDescription()
        {
          return "Scene file *.scene";
        }
        
        @Override
        public boolean accept(File f)
        {
          if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".scene"))
            return false;
          return true;
        }
        
        @Override
        public String toString()
        {
          return "scene";
        }
      });
      
      // Default notes file
      chooser.setFileFilter(notesFilter);
    }
    
    int returnVal = chooser.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      File selection = chooser.getSelectedFile();
      String name = selection.getName();
      // As when opening, the active filter's toString picks the writer, whatever extension the
      // user typed.
      String format = chooser.getFileFilter().toString();
      
      if (format.equals("asciiplan")) writeAsciiPlan(selection, notes);
      else if (format.equals("sisplan")) writeSisPlan(selection, notes);
      else if (format.equals("KML")) writeKML(selection, notes);
      else if (format.equals("KTXT")) writeKTxt(selection, notes);
      else if (format.equals("RUX")) writeRUX(selection, notes);
      else if (format.equals("GPX")) writeGPX(selection, notes);
      else if (format.equals("EXP")) writeEndeavour(selection, notes);
      else if (format.equals("MIF")) writeMIF(selection, notes);
      else
      {
        // Properties-based output gets ".notes" added only when the name has no dot at all, so
        // "route" becomes "route.notes" but "route.v2" is kept as it is.
        if (name.indexOf(".") == -1) selection = new File(selection.getParentFile(), name + ".notes");
        try
        {
          // The header comment records the save time. Properties.store escapes the keys and
          // values.
          saveto.store(new FileOutputStream(selection), "Saved at " + new Date());
        }
        catch (IOException ioe)
        {
          log_.log(Level.WARNING, "Problem saving annotations ", ioe);
        }
      }
    }
  }
  
  /**
   * Writes a pair of files named after output without its ".mif" suffix, placed in the same
   * folder: for example "survey.mif" gives survey.MIF and survey.MID. The .MIF holds the header,
   * the column list and one Pline per note; the .MID holds one comma-separated row per note, in
   * the same order. The first note's detail columns decide the extra columns for every note, and a
   * note with fewer detail values writes empty fields.
   */
  protected void writeMIF(File output, Object[] notes)
  {
    String name = output.getName();
    if (name.toLowerCase().endsWith(".mif")) name = name.substring(0, name.length() - 4);
    // With no detail columns, the three groups (strings, numbers, dates) are empty and only the
    // nine fixed columns are written.
    String[][] columns = {new String[0], new String[0], new String[0]};
    if (notes.length > 0 && ((Annotation)notes[0]).detailColumns_ != null) 
      columns = ((Annotation)notes[0]).detailColumns_;
    
    SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
    // Dates are written in GMT to the millisecond, for example "yyyyMMdd HH:mm:ss.SSS", which fits
    // the Char(21) columns.
    date.setTimeZone(new SimpleTimeZone(0, "GMT"));

    // Skip a leading blank string column
    int adj = (columns[0].length > 0 && "".equals(columns[0][0].trim()) ? 1 : 0);
    
    try
    {
      PrintWriter mif = new PrintWriter(new FileWriter(new File(output.getParentFile(), name + ".MIF")));
      PrintWriter mid = new PrintWriter(new FileWriter(new File(output.getParentFile(), name + ".MID")));

      mif.println("Version 300");
      mif.println("Charset \"WindowsLatin1\"");
      mif.println("Delimiter \",\"");
      mif.println("CoordSys Earth Projection 1, 104");
      // Nine fixed columns plus the detail columns. For example, 2 string columns (none blank), 1
      // number and 1 date give 9 + 2 + 1 + 1 = 13.
      mif.println(
          "Columns " +
              (9 + columns[0].length - adj + columns[2].length + columns[1].length));
      mif.println("  ID Char(100)");
      mif.println("  Name Char(100)");
      mif.println("  Label Char(100)");
      mif.println("  Start Char(21)");
      mif.println("  End Char(21)");
      mif.println("  Comments Char(250)");
      mif.println("  Symbol Char(100)");
      mif.println("  SymbolSize Decimal(5,2)");
      mif.println("  Colour Char(8)");
      // The header lists strings, then dates, then numbers. The data row below keeps this same
      // order, which differs from the strings/numbers/dates order of the details arrays.
      for (int i = adj; i < columns[0].length; i++)
      {
        mif.println("  " + columns[0][i] + " Char(100)");
      }
      for (int i = 0; i < columns[2].length; i++)
      {
        mif.println("  " + columns[2][i] + " Char(21)");
      }
      for (int i = 0; i < columns[1].length; i++)
      {
        mif.println("  " + columns[1][i] + " Decimal (10,5)");
      }
      mif.println("Data");
      
      for (Object element : notes)
      {
        Annotation note = (Annotation)element;
        mif.println("Pline " + note.numberPoints());
        for (GeoPoint point : note.toArray())
        {
          // Each vertex is written as "x y", which the readers in this class treat as longitude
          // then latitude.
          mif.println(point.x + " " + point.y);
        }

        // The fixed fields are quoted strings, except SymbolSize, which is written bare between
        // commas. The colour is the ARGB int in hex: opaque blue gives "ff0000ff", eight digits
        // for the Char(8) column. The string is left open so the loops below can keep adding
        // quoted fields.
        String data = 
            "\"" + note.id_ + "\",\"" + 
            note.name_ + "\",\"" + 
            (note.label_ == null ? "" : note.label_) + "\",\"" + 
            (note.start_ == null ? "" : date.format(note.start_)) + "\",\"" + 
            (note.end_ == null ? "" : date.format(note.end_)) + "\",\"" +
            note.comments_ + "\",\"" + 
            note.symbol_ + "\"," + 
            note.symbolSize_ + ",\"" +
            Integer.toHexString(note.colour_.getRGB());

        for (int j = adj; j < columns[0].length; j++)
        {
          // Each string or date field starts with "\",\"", which closes the previous quoted field
          // and opens the next one.
          data += "\",\"";
          // Detail values are indexed like the columns, so with adj = 1, value 0 is skipped as
          // well.
          if (note.detailStrings_ != null && note.detailStrings_.length > j) data += note.detailStrings_[j];
        }

        for (int j = 0; j < columns[2].length; j++)
        {
          data += "\",\"";
          if (note.detailDates_ != null && note.detailDates_.length > j && note.detailDates_[j] != null)
            data += date.format(note.detailDates_[j]);
        }

        // Closes the last quoted field, so the number columns that follow are written unquoted.
        data += "\"";

        for (int j = 0; j < columns[1].length; j++)
        {
          data += ",";
          if (note.detailNumbers_ != null && note.detailNumbers_.length > j) data += note.detailNumbers_[j];
        }

        mid.println(data);
      }
      
      mif.close();
      mid.close();
    } 
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem writing MIF file " + output.getName(), ioe);
    }
  }

  /**
   * Writes a KML document with one Placemark per note. A note with exactly one vertex becomes a
   * Point, any other becomes a LineString. Coordinates are "lon,lat,0" triples separated by
   * spaces. Names are written as they are, and non-empty comments go inside CDATA.
   */
  protected void writeKML(File output, Object[] notes)
  {
    // ".kml" is added only when the chosen name has no dot.
    if (output.getName().indexOf(".") == -1)
      output = new File(output.getParentFile(), output.getName() + ".kml");

    try
    {
      FileWriter out = new FileWriter(output);
      out.write("<?xml version=\"1.0\"?>\n");
      out.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
      out.write("<Document>\n");
      out.write("\t<name>" + output.getName() + "</name>\n");

      for (Object element : notes)
      {
        Annotation note = (Annotation)element;
        boolean point = note.npoints == 1;

        String name = note.getName().trim();
        out.write("\t<Placemark>\n");
        out.write("\t\t<name>" + name + "</name>\n");
        if (note.comments_ != null && !"".equals(note.comments_))
          out.write("\t\t<description><![CDATA[" + note.comments_ + "]]></description>\n");

        out.write("\t\t<" + (point ? "Point" : "LineString") + ">\n");
        out.write("\t\t\t<coordinates>\n");
        for (int j = 0; j < note.npoints; j++)
        {
          out.write(
              note.xpoints[j] + "," + 
                  note.ypoints[j] + ",0 ");
        }
        out.write("\n\t\t\t</coordinates>\n");
        out.write("\t\t</" + (point ? "Point" : "LineString") + ">\n");
        out.write("\t</Placemark>\n");
      }

      out.write("</Document>\n");
      out.write("</kml>\n");
      out.close();
    } catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem saving .kml file " + output.getName(), ioe);
    }

  }

  /**
   * Writes a GPX 1.1 document with one trk per note, each holding a single trkseg. Every vertex
   * becomes a trkpt whose lat comes from ypoints and lon from xpoints; no elevation or time is
   * written.
   */
  protected void writeGPX(File output, Object[] notes)
  {
    if (output.getName().indexOf(".") == -1)
      output = new File(output.getParentFile(), output.getName() + ".gpx");

    try
    {
      FileWriter out = new FileWriter(output);
      out.write("<?xml version=\"1.0\"?>\n");
      out.write("<gpx version=\"1.1\" creator=\"Created by DataView\"\n");
      out.write("xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
      out.write("xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"\n");
      out.write("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
      out.write("xsi:schemaLocation=\"");
      out.write("http://www.topografix.com/GPX/1/1");
      out.write(" http://www.topografix.com/GPX/1/1/gpx.xsd");
      out.write(" http://www.topografix.com/GPX/Private/TopoGrafix/0/1");
      out.write(" http://www.topografix.com/GPX/Private/Topografix/0/1/topografix.xsd\">\n");
      out.write("<metadata>\n");
      out.write("\t<name>" + output.getName() + "</name>\n");
      out.write("</metadata>\n");

      for (Object element : notes)
      {
        Annotation note = (Annotation)element;

        String name = note.getName().trim();
        out.write("\t<trk>\n");
        out.write("\t\t<name>" + name + "</name>\n");
        if (note.comments_ != null && !"".equals(note.comments_))
          out.write("\t\t<desc><![CDATA[" + note.comments_ + "]]></desc>\n");

        out.write("\t<trkseg>\n");
        for (int j = 0; j < note.npoints; j++)
        {
          out.write("\t\t<trkpt lat=\"" + note.ypoints[j] + "\" lon=\"" + note.xpoints[j] + "\">\n");
          out.write("\t\t</trkpt>\n");
        }
        out.write("\t</trkseg>\n");
        out.write("\t</trk>\n");
      }

      out.write("</gpx>\n");
      out.close();
    } catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem saving .gpx file " + output.getName(), ioe);
    }

  }

  /**
   * Writes a route file in which every note becomes its own WayPoints block with its point count.
   * Waypoint ids run on across notes: notes of 3 and 2 points get ids 1 to 3 and 4 to 5. Lat and
   * Lon are written with exactly eight fraction digits.
   */
  protected void writeRUX(File output, Object[] notes)
  {
    NumberFormat format = NumberFormat.getInstance();
    format.setMinimumFractionDigits(8);
    format.setMaximumFractionDigits(8);

    // ".rux" is added only when the chosen name has no dot.
    if (output.getName().indexOf(".") == -1)
      output = new File(output.getParentFile(), output.getName() + ".rux");

    // <?xml version="1.0" encoding="ISO-8859-1"?>
    // 
    // <KM_Route xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" 
    // version="1.1" RtName="SISJob">
    // 
    // <WayPoints WpCount="87">
    // <WayPoint Id="1" Lat="53.28155183" Lon="-4.66744569"/>
    // <WayPoint Id="2" Lat="53.23879798" Lon="-5.87863850"/>
    // </WayPoints>
    // </KM_Route>
    try
    {
      FileWriter out = new FileWriter(output);
      out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n\n");
      out.write(
          "<KM_Route " +
              "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
              "version=\"1.1\" RtName=\"SISJob\">\n");

      int id = 1;
      for (Object element : notes)
      {
        Annotation note = (Annotation)element;
        out.write("\t<WayPoints WpCount=\"" + note.npoints + "\">\n");
        for (int j = 0; j < note.npoints; j++)
        {
          out.write(
              "\t\t<WayPoint Id=\"" + (id++) + "\" " +
                  "Lat=\"" + format.format(note.ypoints[j]) + "\" " +
                  "Lon=\"" + format.format(note.xpoints[j]) + "\"/>\n");
        }

        out.write("\t</WayPoints>\n");
      }

      out.write("</KM_Route>\n");
      out.close();
    } catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem saving .gpx file " + output.getName(), ioe);
    }
  }

  /**
   * Writes one text file per note, in the folder of the chosen file; the chosen name itself is
   * only used for its folder. Each file is named after its note with "/", ";" and "\" removed, so
   * "A/B;1" becomes AB1.txt. Each file holds a RouteName/LastUpdate line in UTC, a column header,
   * then "n;waypoint;lat;lon;" rows numbered from 1, with six fraction digits and CRLF line ends.
   */
  protected void writeKTxt(File output, Object[] notes)
  {
    // GPS_ROUTES.txt
    // RouteName:TestRoute;LastUpdate:20090923 16:26:32
    // No.;Name;Lat;Lon
    // 1;_Waypoint_1;69.701640;-107.862001;
    // 2;_Waypoint_2;71.489998;-106.419998;

    NumberFormat format = NumberFormat.getInstance();
    format.setMinimumFractionDigits(6);
    format.setMaximumFractionDigits(6);

    SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    dformat.setTimeZone(TimeZone.getTimeZone("UTC"));

    String clean = "/;\\";

    for (Object element : notes)
    {
      Annotation note = (Annotation)element;
      String name = note.getName();
      // Removes each listed character wherever it appears, so the name cannot add folder levels or
      // extra ";" fields to the header.
      for (int j = 0; j < clean.length(); j++)
        while (name.indexOf(clean.charAt(j)) >= 0)
        {
          int c = name.indexOf(clean.charAt(j));
          name = name.substring(0, c) + name.substring(c + 1);
        }

      File outfile = new File(output.getParentFile(),
          name + ".txt");

      try
      {
        // writeBytes keeps only the low byte of each char, so the file is written one byte per
        // character.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(outfile));
        out.writeBytes(
            "RouteName:" + name + ";" +
                "LastUpdate:" + dformat.format(new Date()) + "\r\n");
        out.writeBytes("No.;Name;Lat;Lon\r\n");

        for (int j = 0; j < note.npoints; j++)
        {
          out.writeBytes(
              (j + 1) + ";" +
                  note.getWaypoint(j) + ";" +
                  format.format(note.ypoints[j]) + ";" +
                  format.format(note.xpoints[j]) + ";\r\n");
        }

        out.close();
      } catch (IOException ioe)
      {
        log_.log(Level.WARNING, "Problem saving .txt file " + output.getName(), ioe);
      }
    }
  }

  /**
   * Write Endeavour export
   * 
   * @param output file to write
   * @param notes annotations to write
   */
  protected void writeEndeavour(File output, Object[] notes)
  {
    // <?xml version="1.0"?>
    // <Export>
    // <Route>
    // <Version>1.0000000</Version>
    // <Name>TestRoute From DataView</Name>
    // <LastModified>1309368501</LastModified>
    // <Object>
    // <ClassName>waypnt</ClassName>
    // <Attr>rtenamTestRoute From
    // DataView^legnum0^OBJNAMTestRoute0^select1^trnrad50^</Attr>
    // <LegAttr></LegAttr>
    // <NumberOfVertexs>1</NumberOfVertexs>
    // <Latitude>33.12345678</Latitude>
    // <Longitude>-123.1234567890</Longitude>
    // </Object>
    // <Object>
    // <ClassName>waypnt</ClassName>
    // <Attr>rtenamTestRoute From
    // DataView^legnum1^OBJNAMTestRoute1^select1^trnrad50^</Attr>
    // <LegAttr>rtenamTestRoute From DataView^legnum0^select1^crstrk50^</LegAttr>
    // <NumberOfVertexs>1</NumberOfVertexs>
    // <Latitude>40.112345678</Latitude>
    // <Longitude>-123.1234567890</Longitude>
    // </Object>
    // </Route>
    // </Export>
    if (output.getName().indexOf(".") == -1)
      output = new File(output.getParentFile(), output.getName() + ".exp");

    // Each note becomes a Route, and each vertex an Object whose Attr and LegAttr fields are
    // joined by the character in sep. Every vertex except the first also gets a LegAttr naming the
    // previous leg number, j - 1. Latitude and longitude are written with Java's default double
    // text, not a fixed number of digits.
    try
    {
      FileWriter out = new FileWriter(output);
      out.write("<?xml version=\"1.0\"?>\r\n");
      out.write("<Export>\r\n");

      for (Object element : notes)
      {
        Annotation note = (Annotation)element;

        String name = note.getName().trim();
        String sep = "\037";

        out.write("\t<Route>\r\n");
        out.write("\t\t<Version>1.0000000</Version>\r\n");
        out.write("\t\t<Name>" + name + "</Name>\r\n");
        // LastModified is the write time in whole seconds since the epoch.
        out.write("\t\t<LastModified>" + (System.currentTimeMillis() / 1000) + "</LastModified>\r\n");

        for (int j = 0; j < note.npoints; j++)
        {
          String wp = note.getWaypoint(j).trim();
          if (wp.length() == 0) wp = name + j;

          out.write("\t\t<Object>\r\n");
          out.write("\t\t\t<ClassName>waypnt</ClassName>\r\n");
          out.write("\t\t\t<Attr>");
          out.write("rtenam" + name + sep);
          out.write("legnum" + j + sep);
          // Objects are named WP0, WP1 and so on, by vertex index.
          out.write("OBJNAMWP" + j + sep);
          out.write("select1" + sep);
          out.write("trnrad50" + sep);

          wp = note.getWaypoint(j).trim();
          // usrmrk is only added when the vertex has a non-blank waypoint name.
          if (wp.length() > 0) out.write("usrmrk" + wp + sep);

          out.write("</Attr>\r\n");

          out.write("\t\t\t<LegAttr>");
          if (j != 0)
          {
            out.write("rtenam" + name + sep);
            out.write("legnum" + (j - 1) + sep);
            out.write("select1" + sep);
            out.write("crstrk50" + sep);
          }
          out.write("</LegAttr>\r\n");

          out.write("\t\t\t<NumberOfVertexs>1</NumberOfVertexs>\r\n");
          out.write("\t\t\t<Latitude>" + note.ypoints[j] + "</Latitude>\r\n");
          out.write("\t\t\t<Longitude>" + note.xpoints[j] + "</Longitude>\r\n");

          out.write("\t\t</Object>\r\n");
        }

        out.write("\t</Route>\r\n");
      }

      out.write("</Export>\r\n");
      out.write("\r\n");
      out.close();
    } catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem saving .exp file " + output.getName(), ioe);
    }
  }

  /**
   * Packs decimal degrees into the number forms used by asciiplan. Format 1 gives degrees×100 plus
   * minutes: 33.5 becomes 3330.0. Format 2 gives degrees×10000 plus whole minutes×100 plus
   * seconds: 33.5125 becomes 330000 + 3000 + 45 = 333045.0. Any other format returns deg
   * unchanged. Negative input gives every part the sign, so -33.5 becomes -3330.0. readAsciiPlan
   * undoes both forms.
   */
  protected double degFormat(double deg, int format)
  {
    double retval = deg;

    if (format == 1)
      retval = ((int)deg) * 100 + (deg % 1.) * 60;
    else if (format == 2)
    {
      retval = ((int)deg) * 10000;
      deg = (deg % 1.) * 60;
      retval += ((int)deg) * 100 + (deg % 1.) * 60;
    }

    return retval;
  }

  /**
   * Write SIMRAD asciiplan
   * 
   * @param output file to write
   * @param notes annotations to write
   */
  @SuppressWarnings("unused")
  protected void writeAsciiPlan(File output, Object[] notes)
  {
    // SIMRAD job file format
    //
    // DEG
    // 0 0 0 0
    // _LINE _1_2_L0000_01_01 0 20110110171600 0 116 28 57.806 38 10 55.799 "zzz"
    // _LINE _1_2_L0001_01_02 0 20110110174100 0 116 24 24.642 28 10 55.766 "zzz"
    // _LINE _1_2_L0001_01_03 0 20110110175302 0 116 30 59.568 28 12 55.799 "zzz"
    // _LINE _1_2_L0001_01_04 0 20110110180507 0 116 37 31.342 28 14 59.249 "zzz"
    // _LINE _1_2_L0001_01_05 0 20110110181715 0 116 44 0.000 28 16 59.228 "zzz"
    
    SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
    NumberFormat format = NumberFormat.getInstance();
    format.setMaximumFractionDigits(8);
    format.setMinimumFractionDigits(8);
    // Grouping is off so no thousands separators appear. The minutes and seconds styles below also
    // pad the integer part.
    format.setGroupingUsed(false);
    Date timestamp = new Date();
    
    if (output.getName().indexOf(".") == -1) 
      output = new File(output.getParentFile(), output.getName() + ".asciiplan");

    ButtonGroup formatGroup = new ButtonGroup();
    JRadioButton degButton = new JRadioButton(ASCIIPLAN_FORMAT[0] + " - decimal degrees");
    degButton.setToolTipText("Write coordinates in decimal degrees");
    formatGroup.add(degButton);
    JRadioButton minButton = new JRadioButton(ASCIIPLAN_FORMAT[1] + " - decimal minutes");
    minButton.setToolTipText("Write coordinates in decimal minutes");
    formatGroup.add(minButton);
    JRadioButton secButton = new JRadioButton(ASCIIPLAN_FORMAT[2] + " - decimal seconds");
    secButton.setToolTipText("Write coordinates in decimal seconds");
    formatGroup.add(secButton);
    minButton.setSelected(true);
    
    ButtonGroup splitGroup = new ButtonGroup();
    JRadioButton dontSplit = new JRadioButton("Keep multisegment lines intact");
    dontSplit.setToolTipText("Write a multisegment annotation as a single multisegment line");
    splitGroup.add(dontSplit);
    JRadioButton doSplit = new JRadioButton("Split multisegment lines");
    doSplit.setToolTipText("Write a multisegment annotation as a number of single segment lines");
    splitGroup.add(doSplit);
    dontSplit.setSelected(true);

    ButtonGroup commentGroup = new ButtonGroup();
    JRadioButton keepComments = new JRadioButton("Keep comments");
    keepComments.setToolTipText("Write the annotation comments to the job");
    commentGroup.add(keepComments);
    JRadioButton dropComments = new JRadioButton("Ignore comments");
    dropComments.setToolTipText("Don't put comment in the plan");
    commentGroup.add(dropComments);
    dropComments.setSelected(true);

    ButtonGroup line3Group = new ButtonGroup();
    JRadioButton line3zeros = new JRadioButton("0 0 0 0");
    line3zeros.setToolTipText("Put four zeros in line 3 of the asciiplan");
    line3Group.add(line3zeros);
    JRadioButton line3other = new JRadioButton("");
    line3other.setToolTipText("Put the text shown in line 3, must be four integers");
    line3Group.add(line3other);
    line3zeros.setSelected(true);
    JTextField line3text = new JTextField(asciiplan3__);
    
    JComponent formatPane = new JPanel(new GridLayout(0,1));
    formatPane.add(degButton);
    formatPane.add(minButton);
    formatPane.add(secButton);
    formatPane.setBorder(new TitledBorder("Degree format"));

    JComponent splitPane = new JPanel(new GridLayout(0,1));
    splitPane.add(dontSplit);
    splitPane.add(doSplit);
    splitPane.setBorder(new TitledBorder("Multisegment annotations"));
    
    JComponent commentPane = new JPanel(new GridLayout(0,1));
    commentPane.add(keepComments);
    commentPane.add(dropComments);
    commentPane.setBorder(new TitledBorder("Comment text"));

    JComponent line3TextPane = new Box(BoxLayout.LINE_AXIS);
    line3TextPane.add(line3other);
    line3TextPane.add(line3text);

    JComponent line3Pane = new JPanel(new GridLayout(0,1));
    line3Pane.add(add(line3zeros));
    line3Pane.add(line3TextPane);
    line3Pane.setBorder(new TitledBorder("Line 3 of asciiplan"));
    
    JComponent messagePane = new Box(BoxLayout.PAGE_AXIS);
    messagePane.add(formatPane);
    messagePane.add(splitPane);
    messagePane.add(commentPane);
    messagePane.add(line3Pane);

    // A plain message dialog has no cancel choice, so however it is closed, the file is written
    // with the options set at that moment.
    JOptionPane.showMessageDialog(
        this, messagePane,
        "Job file format", JOptionPane.QUESTION_MESSAGE);

    // Minutes pad to 4 integer digits with 6 decimals: 33.5 packs to 3330, written as
    // "3330.000000". Seconds pad to 6 integer digits with 4 decimals: 5.5125 packs to 53045,
    // written as "053045.0000". Degrees keep 8 decimals.
    int dformat = 0;
    if (minButton.isSelected())
    {
      dformat = 1;
      format.setMaximumFractionDigits(6);
      format.setMinimumFractionDigits(6);
      format.setMinimumIntegerDigits(4);
    }
    if (secButton.isSelected())
    {
      dformat = 2;
      format.setMaximumFractionDigits(4);
      format.setMinimumFractionDigits(4);
      format.setMinimumIntegerDigits(6);
    }
    boolean split = doSplit.isSelected();
    boolean commnt = keepComments.isSelected();
    String line3 = "0 0 0 0";
    if (line3other.isSelected())
    {
      try
      {
        String l3 = line3text.getText();
        if (!"".equals(l3.trim()))
        {
          StringTokenizer test = new StringTokenizer(l3);
          for (int i = 0; i < 4; i++)
            Long.parseLong(test.nextToken());
          line3 = l3;
          asciiplan3__ = l3;
        }
      }
      catch (Exception e) { }
    }
    
    try
    {
      FileWriter out = new FileWriter(output);
      // The style word written here is what readAsciiPlan compares to "MIN" and "SEC" when the
      // file is read back.
      out.write(ASCIIPLAN_FORMAT[dformat]);
      out.write("\n\n");
      out.write(line3);
      out.write("\n");

      for (Object element : notes)
      {
        Annotation note = (Annotation)element;
        String name = note.getName().trim();

        // SIMRAD doesn't like spaces in the name - replace by underscore:
        while(name.indexOf(' ') > 0)
        {
          // name was trimmed above, so no space can sit at index 0, and the "> 0" test reaches
          // every space.
          int space = name.indexOf(' ');
          name = name.substring(0, space) + "_" + name.substring(space+1);
        }

        // Split mode writes one record for each segment, from point j - 1 to point j. With more
        // than two points the segment number is appended, so a 4-point note "L1" gives L1_1, L1_2
        // and L1_3, while a 2-point note keeps its plain name.
        if (split)
        {
          for (int j = 1; j < note.npoints; j++)
          {
            out.write("_LINE ");
            out.write(name);
            if (note.npoints > 2) out.write("_" + j);
            out.write(" 0 ");
            out.write(time.format(timestamp));
            timestamp.setTime(timestamp.getTime()+1000);
            out.write(" 0 ");
            for (int k = j - 1; k <= j; k++)
            {
              // In the minutes and seconds styles a value that is not negative gets two spaces in
              // front instead of one; the extra space stands where a minus sign would go. Each
              // vertex is written latitude first, as readAsciiPlan expects.
              out.write(note.ypoints[k] >= 0 && dformat > 0 ? "  " : " ");
              out.write(format.format(degFormat(note.ypoints[k], dformat)));
              out.write(note.xpoints[k] >= 0 && dformat > 0 ? "  " : " ");
              out.write(format.format(degFormat(note.xpoints[k], dformat)));
            }
            out.write(" \"");
            // Comments go after an opening quote, made one line by turning newlines into spaces,
            // and capped at MAX_COMMENT characters.
            if (commnt && note.comments_ != null) 
            {
              String comment = note.comments_;
              while (comment.indexOf('\n') > 0)
              {
                int space = comment.indexOf('\n');
                comment = comment.substring(0, space) + " " + comment.substring(space+1);
              }
              if (comment.length() > MAX_COMMENT) comment = comment.substring(0, MAX_COMMENT);
              out.write(comment);
            }
            out.write("\n");
          }
        }
        else
        {
          // Whole-line mode writes every point of the note into a single record.
          out.write("_LINE ");
          out.write(name);
          out.write(" 0 ");
          out.write(time.format(timestamp));
          timestamp.setTime(timestamp.getTime()+1000);
          out.write(" 0 ");
          for (int j = 0; j < note.npoints; j++)
          {
            out.write(note.ypoints[j] >= 0 && dformat > 0 ? "  " : " ");
            out.write(format.format(degFormat(note.ypoints[j], dformat)));
            out.write(note.xpoints[j] >= 0 && dformat > 0 ? "  " : " ");
            out.write(format.format(degFormat(note.xpoints[j], dformat)));
          }
          out.write(" \"");
          if (commnt && note.comments_ != null)
          {
            String comment = note.comments_;
            while (comment.indexOf('\n') > 0)
            {
              int space = comment.indexOf('\n');
              comment = comment.substring(0, space) + " " + comment.substring(space+1);
            }
            if (comment.length() > MAX_COMMENT) comment = comment.substring(0, MAX_COMMENT);
            out.write(comment);
          }
          out.write("\n");
        }
      }

      out.close();
    } catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem saving asciiplan " + output.getName(), ioe);
    }
  }

  /**
   * Write Kongsberg sisplan
   * 
   * @param output file to write
   * @param notes annotations to write
   */
  protected void writeSisPlan(File output, Object[] notes)
  {
    // -0x16 0x3 0x0 0x0
    // SIZE:(4) Length of plan name
    // PLANNAME (SIZE:PLAN)
    // 1 (as 32 bit integer)
    // 0 (but maybe length of description?)
    // SIZE:(4) Total number of lines
    
    // 0 (line type)
    // SIZE:(4) Length of line name
    // SIZE:LINE
    // SIZE:(4) Line number
    // unix timestamp
    // 0
    // SIZE:(4) Number of points
    // SIZE:VERTICES (64 bit floats, longitude then latitude)
    // All integers and floats are written little-endian
    
    // Bit of bit set that we don't (yet) understand
    byte[] headerBytes = new byte[4];
    headerBytes[0] = -0x16;
    headerBytes[1] = 0x3;
    // Only the first two header bytes are set; the other two stay zero.
    byte[] header = headerBytes;
    
    // Fixed timestamp written for every line
    int timestamp = 1416980473;
    
    if (output.getName().indexOf(".") == -1) 
      output = new File(output.getParentFile(), output.getName() + ".sisplan");
    
    // The plan name is the file name up to its first dot. The extension check above makes sure a
    // dot exists, so "survey.sisplan" gives "survey".
    String planName = output.getName();
    planName = planName.substring(0, planName.indexOf('.'));
    
    try
    {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(output));

      out.write(header);
      // DataOutputStream writes big-endian, so each int and long is byte-reversed first to produce
      // the little-endian layout listed above.
      out.writeInt(Integer.reverseBytes(planName.length()));
      out.writeBytes(planName);
      out.writeInt(Integer.reverseBytes(1));
      // Description length (zero for now)
      out.writeInt(Integer.reverseBytes(0));
      // One line is written per note, so the count equals notes.length.
      out.writeInt(Integer.reverseBytes(notes.length));
      
      for (int i = 0; i < notes.length; i++)
      {
        Annotation note = (Annotation)notes[i];

        out.writeInt(Integer.reverseBytes(0));        
        String name = note.getName().trim();
        
        // Replace spaces in the name by underscores
        while(name.indexOf(' ') > 0)
        {
          int space = name.indexOf(' ');
          name = name.substring(0, space) + "_" + name.substring(space+1);
        }
        out.writeInt(Integer.reverseBytes(name.length()));
        // writeBytes keeps the low byte of each char, so the length written above matches the
        // number of bytes only when every char of the name fits in one byte.
        out.writeBytes(name);
        
        // Line number
        out.writeInt(Integer.reverseBytes(i + 1));
        
        out.writeInt(Integer.reverseBytes(timestamp));
        out.writeInt(Integer.reverseBytes(0));

        out.writeInt(Integer.reverseBytes(note.npoints));
        for (int j = 0; j < note.npoints; j++)
        {
          // Each vertex is written longitude then latitude, as IEEE double bits; readSisPlan reads
          // them back in the same order.
          out.writeLong(Long.reverseBytes(Double.doubleToLongBits(note.xpoints[j])));          
          out.writeLong(Long.reverseBytes(Double.doubleToLongBits(note.ypoints[j])));          
        }
      }

      out.close();
    } catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem saving sisplan " + output.getName(), ioe);
    }
}

  /**
   * Writes the selected notes, or all of them, to table_, first asking for a connection if none is
   * set. If no connection can be found, an error dialog is shown and nothing is written.
   */
  protected void recordPressed()
  {
    if (conn_ == null) setConnection(SelectConnection.getConnection("notes", true));
    if (conn_ == null)
    {
      JOptionPane.showMessageDialog(this, 
          "No database connection",
          "Can not find database",
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    int[] rows = datasetTable_.getSelectedRows();
    Object[] keys = trackMap_.keySet().toArray();
    Object[] notes;
    if (rows.length != 0)
    {
      notes = new Object[rows.length];
      for (int i = 0; i < rows.length; i++)
      {
        notes[i] = keys[rows[i]];
      }
    }
    else
      notes = keys;

    for (int i = 0; i < notes.length; i++)
    {
      try
      {
        ((Annotation)notes[i]).update(conn_, table_);
      } catch (SQLException sqle)
      {
        // When an update fails because the table does not exist, the table is created from
        // tableFile_ and sqlDetails_, and that note's update is tried once more. Other SQL errors
        // are only logged, and the loop goes on to the next note.
        if (sqle.getMessage().startsWith("Table not found"))
        {
          try
          {
            Annotation.create(conn_, table_, tableFile_, sqlDetails_);
            ((Annotation)notes[i]).update(conn_, table_);
          } catch (SQLException sqle2)
          { 
            log_.log(Level.WARNING, "Problem creating annotation table", sqle2);
          }
        }
        else
          log_.log(Level.WARNING, "Problem updating annotations", sqle);
      }
    }
  }
  
  /**
   * Read regions file. Lines should look like the following:<p>
   * <tt>-70/-64/40/45 Comment</tt><br>
   * i.e. minLongitude/maxLongitude/minLatitude/maxLatitude comment
   * 
   * @param inFile
   * @param props
   */
  protected void readRegions(File inFile, Properties props)
  {
    // Each line "a/b/c/d name" becomes a closed rectangle of five points with the "." symbol. The
    // name is the text after the first space or tab; without it the name is the file name plus a
    // counter. A part may use colons for minutes and seconds: "45:30:36" is read right to left as
    // 36, then 36/60 + 30 = 30.6, then 30.6/60 + 45 = 45.51.
    String datasets = props.getProperty(ident_ + ".datasets", "");
    String fileName = inFile.getName();
    int count = 0;
    
    try
    {
      BufferedReader in = new BufferedReader(new FileReader(inFile));
      String line;
      while ((line = in.readLine()) != null) 
      try 
      {
        line = line.trim();
        int space = line.indexOf(' ');
        int tab = line.indexOf('\t');
        // A tab is used as the split point when there is no space, or when the tab comes before
        // the first space.
        if (space < 0 || (tab > 0 && tab < space)) space = tab;
        String dataset;
        if (space > 0) 
        {
          dataset = line.substring(space).trim();
          line = line.substring(0, space);
        }
        else
          dataset = fileName + (count++);

        // Extract long and lat for the four corners
        String[] coords = line.split("/");
        // Lines without exactly four slash-separated parts are skipped silently. A number that
        // fails to parse throws, is logged by the catch below, and skips only that line.
        if (coords.length != 4) continue;
        
        double[] coord = new double[4];
        for (int i = 0; i < 4; i++)
        {
          String[] ref = coords[i].split(":");
          for (int j = ref.length - 1; j >= 0; j--)
            coord[i] = coord[i] / 60 + Double.parseDouble(ref[j]);
        }
        
        // Finally put in the properties
        String prefix = ident_ + "." + dataset + ".";
        // The ring runs (c0,c2), (c1,c2), (c1,c3), (c0,c3), back to (c0,c2), where c0/c1 are the
        // longitudes and c2/c3 the latitudes.
        props.setProperty(prefix + "symbol", ".");
        props.setProperty(prefix + "points", "5");
        props.setProperty(prefix + "lon.0", "" + coord[0]);
        props.setProperty(prefix + "lon.1", "" + coord[1]);
        props.setProperty(prefix + "lon.2", "" + coord[1]);
        props.setProperty(prefix + "lon.3", "" + coord[0]);
        props.setProperty(prefix + "lon.4", "" + coord[0]);
        props.setProperty(prefix + "lat.0", "" + coord[2]);
        props.setProperty(prefix + "lat.1", "" + coord[2]);
        props.setProperty(prefix + "lat.2", "" + coord[3]);
        props.setProperty(prefix + "lat.3", "" + coord[3]);
        props.setProperty(prefix + "lat.4", "" + coord[2]);
        if ("".equals(datasets)) datasets = dataset;
        else datasets += "," + dataset;
      } 
      catch (RuntimeException rte)
      {
        log_.log(Level.WARNING, "Problem parsing regions", rte);
      }
      
      in.close();
    }
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem reading regions", ioe);
    }

    // Written even when the file could not be read, so the list kept from earlier files survives.
    props.setProperty(ident_ + ".datasets", datasets);
  }
  
  /**
   * Reads the lines of a MIF file through MIFLine.read and turns each into one dataset. Field
   * names from the first line are matched, ignoring case, against the known attribute names:
   * index[c] holds the field position of attribute c (or -1), and use[] marks the fields so
   * matched. Every other field is stored as a numbered extra string, "string.k.name" and
   * "string.k.value". An empty or missing file adds nothing.
   */
  protected void readMIF(File inFile, Properties props)
  {
    String datasets = props.getProperty(ident_ + ".datasets", "");
    MIFLine[] mifs = MIFLine.read(inFile);
    if (mifs == null || mifs.length == 0) return;
    
    String[] fields = mifs[0].getFields();
    if (fields == null) fields = new String[0];
    String[] columns = { 
        "id", "name", "label", "comments", "symbol", "symbolsize", "colour", "start", "end" 
    };
    boolean[] use = new boolean[fields.length];
    int[] index = new int[columns.length];
    for (int i = 0; i < index.length; i++)
      index[i] = -1;
    
    // Figure out which fields to use
    for (int i = 0; i < fields.length; i++)
    {
      String lower = fields[i].toLowerCase();
      for (int c = 0; c < columns.length; c++)
        if (lower.equals(columns[c]))
        {
          index[c] = i;
          use[i] = true;
          break;
        }
    }
    // cnt is the number of unmatched fields, written as each note's "strings" count.
    int cnt = 0;
    for (boolean u : use)
      if (!u) cnt++;
    
    for (int line = 0; line < mifs.length; line++)
    {
      // Find the name of the annotation
      String dataset = mifs[line].getData(index[0]);
      // Without an id value, the name is the file name, "-", and the line index, e.g. "a.mif-3".
      if (dataset == null) dataset = inFile.getName() + "-" + line;
      
      String prefix = ident_ + "." + dataset + ".";
      // The id key is always set to the dataset name, so a later id column value still overrides
      // it in the loop below.
      props.setProperty(prefix + columns[0], dataset);
      
      // Set up points
      int npoints = mifs[line].numberPoints();
      GeoPoint[] point = mifs[line].toArray();
      props.setProperty(prefix + "points", "" + npoints);
      for (int i = 0; i < npoints; i++)
      {
        props.setProperty(prefix + "lat." + i, "" + point[i].y);
        props.setProperty(prefix + "lon." + i, "" + point[i].x);
      }

      // Set up known string attributes
      for (int i = 0; i < columns.length; i++)
      {
        if (index[i] >= 0)
        {
          String datum = mifs[line].getData(index[i]);
          // Empty values are not written, so the note keeps its defaults for them.
          if (datum != null && datum.length() > 0)
            props.setProperty(prefix + columns[i], datum);
        }
      }
      
      // Set up the remaining fields as extra strings
      props.setProperty(prefix + "strings", "" + cnt);
      int stringIndex = 0;
      for (int i = 0; i < fields.length; i++)
      {
        if (!use[i])
        {
          props.setProperty(prefix + "string." + stringIndex + ".name", fields[i]);
          props.setProperty(prefix + "string." + stringIndex + ".value", mifs[line].getData(i));
          stringIndex++;
        }
      }
      
      // Finish off
      if ("".equals(datasets)) datasets = dataset;
      else datasets += "," + dataset;
    }
    
    props.setProperty(ident_ + ".datasets", datasets);
  }

  /**
   * Splits a text file into notes. A data line starts with two numbers, lon then lat, separated by
   * spaces, commas or tabs. Any other line ends the current note if it has points, and becomes the
   * comments of the next note; such lines before the first point are ignored. Notes are named
   * "file:0", "file:1" and so on, and notes with more than 10 points get the "." symbol. For
   * example, lines "150 -30", "151 -31 WP2", "# leg", "152 -32" give file:0 with 2 points and
   * file:1 with one point and comments "# leg".
   */
  protected void readCSV(File inFile, Properties props)
  {
    String datasets = props.getProperty(ident_ + ".datasets", "");
    String name = inFile.getName();
    
    try
    {
      BufferedReader in = new BufferedReader(new FileReader(inFile));
      int noteNumber = 0, point = 0;
      String dataset = name + ":" + noteNumber;
      String prefix = ident_ + "." + dataset + ".";
      
      String line;
      while ((line = in.readLine()) != null)
      {
        boolean read = false;
        try
        {
          StringTokenizer tokens = new StringTokenizer(line, " ,\t");
          if (tokens.countTokens() > 1) 
          {
            String slon = tokens.nextToken();
            String slat = tokens.nextToken();
            double lon = Double.parseDouble(slon);
            double lat = Double.parseDouble(slat);
            props.setProperty(prefix + "lon." + point, "" + lon);
            props.setProperty(prefix + "lat." + point, "" + lat);
            
            // See if there is a waypoint name beyond the lat & lon
            int c = line.indexOf(slon) + slon.length();
            c = line.indexOf(slat, c) + slat.length();
            String comment = line.substring(c).trim();
            if (comment.startsWith(",")) comment = comment.substring(1);
            if (comment.length() > 0)
              props.setProperty(prefix + "waypoint." + point, "" + comment);

            point++;
            read = true;
          }
        }
        catch (NumberFormatException nfe)
        { }
        // A line with fewer than two tokens, or whose first two tokens are not numbers, closes the
        // note being read.
        if (!read && point > 0) 
        {
          datasets = ("".equals(datasets) ? dataset : datasets + "," + dataset);
          props.setProperty(prefix + "points", "" + point);
          if (point > 10) props.setProperty(prefix + "symbol", ".");
          point = 0;
          noteNumber++;
          dataset = name + ":" + noteNumber;
          prefix = ident_ + "." + dataset + ".";
          props.setProperty(prefix + "comments", line);
        }
      }
      // The last note has no closing line after it, so it is finished here.
      if (point > 0)
      {
        datasets = ("".equals(datasets) ? dataset : datasets + "," + dataset);
        props.setProperty(prefix + "points", "" + point);
        if (point > 10) props.setProperty(prefix + "symbol", ".");
      }
      
      in.close();
    }
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem reading file " + inFile.getName(), ioe);
    }
    
    props.setProperty(ident_ + ".datasets", datasets);
  }
  
  /**
   * Reads a route text file. The first line, split on ':' and ';', must give at least four fields
   * starting with "RouteName", and the second field names the single dataset. Otherwise a warning
   * is logged and nothing is added. The second line is skipped as a column header. Each following
   * "n;name;lat;lon;" line adds one point with its waypoint name.
   */
  protected void readKTxt(File inFile, Properties props)
  {
    String datasets = props.getProperty(ident_ + ".datasets", "");
    String name;
    String dataset;
    
    try
    {
      BufferedReader in = new BufferedReader(new FileReader(inFile));
      
      // Get the first line, it should be of the format 
      // RouteName:Route Name;LastUpdate:20081212 16:32:47
      String line = in.readLine();
      String[] fields = line == null ? new String[0] : line.split("[:;]");
      if (fields.length < 4 || !"RouteName".equals(fields[0]))
      {
        log_.log(Level.WARNING, "Unable to parse " + inFile.getName());
        in.close();
        return;
      }
      
      name = fields[1];
      dataset = name;
      String prefix = ident_ + "." + dataset + ".";
      int point = 0;
      
      // Skip the field names
      line = in.readLine();
      
      while ((line = in.readLine()) != null)
      {
        // No. ;Name ;Lat ;Lon
        // 1; Test ;-33.341556;136.486154;

        fields = line.split(";");
        props.setProperty(prefix + "lon." + point, fields[3]);
        props.setProperty(prefix + "lat." + point, fields[2]);
        props.setProperty(prefix + "waypoint." + point, fields[1]);
        point++;
        datasets = ("".equals(datasets) ? dataset : datasets + "," + dataset);
        // Rewritten on every row, so the final value is the total number of points.
        props.setProperty(prefix + "points", "" + point);
        if (point > 10) props.setProperty(prefix + "symbol", ".");
      }
      
      in.close();
    }
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem reading file " + inFile.getName(), ioe);
    }
    
    props.setProperty(ident_ + ".datasets", datasets);
  }
  
  /**
   * Reads the binary layout that writeSisPlan writes. Lengths and counts are stored little-endian,
   * so each int read by DataInputStream is byte-reversed. Differences in the fixed fields are only
   * logged at FINE, and reading goes on. Each line becomes a dataset "planname:i", with i from 0,
   * holding its name, an optional comment and its lon/lat points.
   */
  protected void readSisPlan(File inFile, Properties props)
  {
    String datasets = props.getProperty(ident_ + ".datasets", "");
    
    try
    {
      DataInputStream in = new DataInputStream(new FileInputStream(inFile));

      if (in.readInt() != 0xea030000)
        log_.log(Level.FINE, "Unexpected start of SIS file" + inFile.getName());
      
      // Jobname length
      int plen = Integer.reverseBytes(in.readInt());
      byte[] pname = new byte[plen];
      in.readFully(pname);
      
      // Possibly 1?
      if (Integer.reverseBytes(in.readInt()) != 1)
        log_.log(Level.FINE, "Unexpected f1 in SIS file" + inFile.getName());
      
      // Description, unlikely to be longer than file...
      int dlen = Integer.reverseBytes(in.readInt());
      // A description or comment is only read when its length is positive and smaller than the
      // whole file.
      if (dlen > 0 && dlen < inFile.length())
      {
        byte[] description = new byte[dlen];
        in.readFully(description);
      }
      
      // Number of lines
      int nlines = Integer.reverseBytes(in.readInt());
      for (int i = 0; i < nlines; i++)
      {
        // Possible type of line - 0 for all known
        if (Integer.reverseBytes(in.readInt()) != 0)
          log_.log(Level.FINE, "Unexpected type in SIS file" + inFile.getName());
        
        // Line name
        int nlen = Integer.reverseBytes(in.readInt());
        byte[] name = new byte[nlen];
        in.readFully(name);
        // The dataset name comes from the plan name plus the line index, not from the line's own
        // name, which goes in "name" instead.
        String dataset = new String(pname) + ":" + i;
        String prefix = ident_ + "." + dataset + ".";
        props.setProperty(prefix + "name", "" + new String(name));
        
        // Line number
        if (Integer.reverseBytes(in.readInt()) != i + 1)
          log_.log(Level.FINE, "Unexpected seq in SIS file" + inFile.getName());

        // Timestamp (skipped)
        in.readInt();
        
        // Possible comment length (so far zero length).  May be written comment.
        int clen = Integer.reverseBytes(in.readInt());
        if (clen > 0 && clen < inFile.length())
        {
          byte[] comment = new byte[clen];
          in.readFully(comment);
          props.setProperty(prefix + "comment", "" + new String(comment));
        }
        
        // Number of points
        int np = Integer.reverseBytes(in.readInt());
        props.setProperty(prefix + "points", "" + np);
        for (int j = 0; j < np; j++)
        {
          // Read longitude then latitude, matching the order writeSisPlan uses.
          props.setProperty(prefix + "lon." + j, "" + Double.longBitsToDouble(Long.reverseBytes(in.readLong())));
          props.setProperty(prefix + "lat." + j, "" + Double.longBitsToDouble(Long.reverseBytes(in.readLong())));
        }

        if ("".equals(datasets)) datasets = dataset;
        else datasets += "," + dataset;
      }
      
      in.close();
    }
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem reading file " + inFile.getName(), ioe);
    }
    
    props.setProperty(ident_ + ".datasets", datasets);
  }

  protected void readAsciiPlan(File inFile, Properties props)
  {
    String datasets = props.getProperty(ident_ + ".datasets", "");
    
    // SIMRAD job file format
    //
    // DEG
    // 0 0 0 0
    // _LINE _1_2_L0000_01_01 0 20110110171600 0 116 28 57.806 38 10 55.799 "zzz"
    // _LINE _1_2_L0001_01_02 0 20110110174100 0 116 24 24.642 28 10 55.766 "zzz"
    // _LINE _1_2_L0001_01_03 0 20110110175302 0 116 30 59.568 28 12 55.799 "zzz"
    // _LINE _1_2_L0001_01_04 0 20110110180507 0 116 37 31.342 28 14 59.249 "zzz"
    // _LINE _1_2_L0001_01_05 0 20110110181715 0 116 44 0.000 28 16 59.228 "zzz"
    
    SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
    
    try
    {
      BufferedReader in = new BufferedReader(new FileReader(inFile));
      String llformat = in.readLine();
      String line = in.readLine();
      asciiplan3__ = in.readLine();

      // A malformed record is logged and skipped, and the records after it still load.
      while ((line = in.readLine()) != null) try
      {
        if (line.startsWith("_LINE") || line.startsWith("_POLYGON"))
        {
          int quote = line.indexOf('\"');
          String comment = line.substring(quote + 1);
          if (quote < 0) quote = line.length();
          // _LINE _xxxxxx 0 datetime 0 lat lon ... "comments"
          StringTokenizer tokens = new StringTokenizer(line.substring(0, quote));
          tokens.nextToken();
          String dataset = tokens.nextToken();

          String prefix = ident_ + "." + dataset + ".";
          props.setProperty(prefix + "symbol", ".");
          props.setProperty(prefix + "comments", comment);
          tokens.nextToken();
          
          try
          {
            // A start time that cannot be parsed is only logged; the record's points are still
            // read.
            props.setProperty(prefix + "start", "" + time.parse(tokens.nextToken()).getTime());
          }
          catch (ParseException pe)
          {
            log_.log(Level.WARNING, "Problem parsing asciiplan " + inFile.getName(), pe);
          }
          tokens.nextToken();
          
          int point = 0;
          // Pairs are read while at least two tokens remain, so a single leftover token is
          // ignored.
          while (tokens.countTokens() >= 2)
          {
            double lat = Double.parseDouble(tokens.nextToken());
            double lon = Double.parseDouble(tokens.nextToken());
            
            if ("MIN".equals(llformat))
            {
              // Undoes degFormat. In MIN style, 3330 becomes 33 + 30/60 = 33.5. In SEC style,
              // 333045 becomes 33 + 30/60 + 45/3600 = 33.5125. DEG values are used as they are.
              lat = ((int)(lat / 100.)) + (lat % 100.) / 60.;
              lon = ((int)(lon / 100.)) + (lon % 100.) / 60.;
            }
            else if ("SEC".equals(llformat))
            {
              lat = ((int)(lat / 10000.)) + ((int)(lat / 100.) % 100) / 60. + (lat % 100.) / 3600.;
              lon = ((int)(lon / 10000.)) + ((int)(lon / 100.) % 100) / 60. + (lon % 100.) / 3600.;
            }

            props.setProperty(prefix + "lon." + point, "" + lon);
            props.setProperty(prefix + "lat." + point, "" + lat);
            point++;
          }
          props.setProperty(prefix + "points", "" + point);
          
          if ("".equals(datasets)) datasets = dataset;
          else datasets += "," + dataset;
        }
      }
      catch (RuntimeException rte)
      {
        log_.log(Level.WARNING, "Problem parsing asciiplan " + inFile.getName(), rte);
      }
      
      in.close();
    }
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem reading asciiplan " + inFile.getName(), ioe);
    }
    
    props.setProperty(ident_ + ".datasets", datasets);
  }

  /**
   * Receives UDP packets on port_ until the thread is interrupted or the socket fails. Each packet
   * is deserialised by a stream that only resolves class names accepted by isAnnotationClass and
   * refuses proxy classes. An Annotation that arrives is registered, put on the map and fired,
   * just like one drawn here; other objects are dropped.
   */
  protected void listen()
  {
    // Socket based listener.  This listens for UDP datagrams containing at most
    // a single serialised Annotation.
    DatagramSocket socket = null;
    
    try
    {
      // If the port cannot be bound, the constructor throws. The error is logged below and this
      // thread ends.
      socket = new DatagramSocket(port_);
      // The receive timeout wakes the loop every 1.5 s to check for an interrupt. That is how
      // initialise stops an old listener once the port changes.
      socket.setSoTimeout(1500);
      // Each datagram is received into this 16 KB buffer; the serialised note and its fields must
      // fit in it.
      byte[] buffer = new byte[16384];
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

      while (true)
      try
      {
        if (Thread.interrupted()) throw new InterruptedException();
        socket.receive(packet);
        buffer = packet.getData();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer))
        {
          @Override
          protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException
          {
            // Rejecting the name before super.resolveClass means no class outside the accepted set
            // is loaded from the stream.
            if (!isAnnotationClass(desc.getName())) throw new ClassNotFoundException(desc.getName());
            return super.resolveClass(desc);
          }

          @Override
          protected Class<?> resolveProxyClass(String[] interfaces)
          throws IOException, ClassNotFoundException
          {
            throw new ClassNotFoundException("Proxy classes are not accepted in an Annotation");
          }
        };
        Object o = in.readObject();
        if (o instanceof Annotation)
        {
          Annotation adding = (Annotation)o;
          
          DataLayer dataLayer = addAnnotation(adding);
          addDataLayer(dataLayer);
          fireData(adding);
        }
      } 
      catch (SocketTimeoutException ste)
      { }
      catch (ClassNotFoundException cnfe)
      {
        log_.log(Level.WARNING, "Problem receiving Annotation on network ", cnfe);
      }
      catch (IOException ioe)
      {
        // A closed socket ends the loop through the outer catch. Other I/O errors skip this packet
        // only.
        if (socket.isClosed()) throw ioe;
        log_.log(Level.WARNING, "Problem receiving Annotation on network ", ioe);
      }
    } 
    catch (IOException ioe)
    {
      // A socket closed from elsewhere ends the thread without a warning.
      if (!"Socket closed".equals(ioe.getMessage())) 
        log_.log(Level.WARNING, "Problem listening to socket", ioe);
    } 
    catch (InterruptedException ie)
    { }
    
    if (socket != null) socket.close();
  }

  /**
   * Decides which class names the listener may resolve. Array names are unwrapped first:
   * "[[Ljava.awt.Point;" becomes "java.awt.Point", and any primitive array such as "[D" passes.
   * Top-level java.lang classes pass (java.lang.String does, java.lang.reflect.Method does not).
   * So do classes under the au.jalrara package tree, the java.awt tree and java.util.Date.
   */
  private static boolean isAnnotationClass(String name)
  {
    String n = name;
    if (n.startsWith("["))
    {
      while (n.startsWith("[")) n = n.substring(1);
      if (n.length() == 1) return true;
      if (n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
    }
    if (n.startsWith("java.lang.")) return n.indexOf('.', "java.lang.".length()) < 0;
    return n.startsWith("au.jalrara.") || n.startsWith("java.awt.") || n.equals("java.util.Date");
  }
  
  /**
   * Serialises note into bytes and sends them as one datagram to host "to" on port_. When to is
   * null, the packet goes to the limited broadcast address. Send errors are logged and also shown
   * to the user in a dialog.
   */
  protected void send(Annotation note, String to)
  {
    if (note == null) return;
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
    {
      ObjectOutputStream out = new ObjectOutputStream(baos);
      out.writeObject(note);
    } 
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem writing note to buffer " + note, ioe);
    }
    
    byte[] data = baos.toByteArray();
    try
    {
      if (to == null) to = "255.255.255.255";
      InetSocketAddress addr = new InetSocketAddress(to, port_);
      DatagramPacket packet = new DatagramPacket(data, data.length, addr);
      DatagramSocket socket = new DatagramSocket();
      socket.send(packet);
      socket.close();
    }
    catch (IOException ioe)
    {
      log_.log(Level.WARNING, "Problem sending annotation " + note, ioe);
      JOptionPane.showMessageDialog(this,
          ioe,
          "Unable to send Annotation",
          JOptionPane.ERROR_MESSAGE);
    }
  }
  
  @Override
  protected void fireData(Object data)
  {
    // All events are dropped while a drawing is in progress. mouseReleased reaches listeners
    // during that time by calling super.fireData directly.
    if (adding_ != null) return;
    super.fireData(data);
    
    if (data instanceof Annotation)
    {
      // For an Annotation, a second event follows: the index of its vertex nearest the last mouse
      // point, converted to geographic coordinates. Listeners thus receive the note first, then an
      // int. No index is sent before the mouse has been seen on the map.
      if (adding_ != null || lastPoint_ == null) return;
      GeoPoint p = region_.geogFromScreen(Screen.toLogical(lastPoint_));
      int v = ((Annotation)data).getNearestVertex(p);
      
      super.fireData(v);
    }
  }
  
  /**
   * Adds or removes the layers of the selected rows, or of every row when none is selected. Rows
   * map to trackMap_.values() by position. Layers already in the wanted state are left alone.
   * Hiding also removes this loader as a selection listener of the layer. The table is repainted
   * so its shown/hidden state updates.
   */
  public void showAll(boolean show)
  {
    int[] rows = datasetTable_.getSelectedRows();
    DataLayer[] allnotes = trackMap_.values().toArray(new DataLayer[0]);
    DataLayer[] notes;
    if (rows.length != 0)
    {
      notes = new DataLayer[rows.length];
      for (int i = 0; i < rows.length; i++)
      {
        notes[i] = allnotes[rows[i]];
      }
    }
    else
      notes = allnotes;

    for (DataLayer layer : notes)
    {
      boolean showing = region_.contains(layer);
      if (show && !showing) addDataLayer(layer);
      else if (!show && showing) 
      {
        region_.removeDataLayer(layer);
        layer.removeDataSelectionListener(this);
      }
    }
    
    datasetTable_.repaint();
  }
  
  /**
   * Sets the size on the layer, when the note has one, and on the note itself. The region is told
   * through a DataLayerEvent so the map redraws with the new symbol size.
   */
  public void setSize(Annotation note, float size)
  {
    GeogPolylineDataLayer dataLayer = (GeogPolylineDataLayer)trackMap_.get(note);
    if (dataLayer != null) {
      dataLayer.setSymbolSize(size);
      DataLayerEvent dve = new DataLayerEvent(dataLayer, 33554440);
      region_.dataLayerChanged(dve);
      datasetTable_.repaint();
    }
    if (note != null) note.setSize(size);
  }
  
  /**
   * The layer's size is used first, then the note's, and 10 when neither exists.
   */
  public float getSymbolSize(Annotation note)
  {
    GeogPolylineDataLayer dataLayer = (GeogPolylineDataLayer)trackMap_.get(note);
    if (dataLayer != null) return dataLayer.getSymbolSize();
    if (note != null) return note.getSize();
    return 10;
  }
  
  /**
   * Moves the plot origin to the projected centre of the note's geographic extent; the scale is
   * unchanged.
   */
  public void center(Annotation note)
  {
    if (region_ == null || note == null) return;
    
    GeoExtent extent = note.getExtent();
    GeoPoint c = new GeoPoint(extent.getCenterX(), extent.getCenterY());
    EastNorth en = new EastNorth();
    region_.getProjection().forward(c, en);
    region_.setOrigin(en);
  }
  
  /**
   * Projects the note's extent and turns off auto-scaling on both axes (a veto is ignored). It
   * then fits the axes to the projected box, from x to x + width and from y to y + height.
   */
  public void zoom(Annotation note)
  {
    if (region_ == null || note == null) return;
    
    GeoExtent bounds = note.getExtent();
    GeoExtent extent = GeometryUtilities.getProjExtent(bounds, region_.getProjection());
    try
    {
      region_.getXPlotAxis().setAutoScaling(false);
      region_.getYPlotAxis().setAutoScaling(false);
    } catch (PropertyVetoException pve)
    { }
    region_.fitToExtents(
        new AxisExtent(extent.x, extent.x + extent.width),
        new AxisExtent(extent.y, extent.y + extent.height));
  }
  
  @Override
  public JComponent getDisplay()
  {
    // Each call builds a new Display and registers it as a data listener, so every panel follows
    // table selections and the fired vertex indexes.
    Display retval = new Display();
    addDataListener(retval);
    return retval;
  }
  
  /**
   * Stores the port and every annotation under ident_.ID, with a comma-separated ident_.datasets
   * list such as "A,B". With no annotations, the list key is not written.
   */
  @Override
  public void save(Properties saveto)
  {
    String datasets = null;
    saveto.setProperty(ident_ + ".port", "" + port_);
    Annotation[] notes = trackMap_.keySet().toArray(new Annotation[0]);
    for (int i = 0; i < notes.length; i++)
    {
      notes[i].save(saveto, ident_ + "." + notes[i].getID());
      if (datasets == null) datasets = notes[i].getID();
      else datasets += "," + notes[i].getID();
    }
    if (datasets != null) saveto.setProperty(ident_ + ".datasets", datasets);
  }
  
  @Override
  public void setRegion(ProjectionPlotRegion region)
  {
    super.setRegion(region);
    // Nothing more is done when the base class leaves no region set.
    if (region_ == null) return;
    
    region.getPlotPanel().getDrawingComponent().addMouseListener(this);
    // On the event thread, each loaded layer is passed through addDataLayer and then removed from
    // the region. This leaves them off the map until Show is pressed.
    final DataLayer[] notes = trackMap_.values().toArray(new DataLayer[0]);
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        for (int i = 0; i < notes.length; i++)
        {
          addDataLayer(notes[i]);
          region_.removeDataLayer(notes[i]);
        }
      }
    });
  }
  
  /**
   * Reads the detail-column structure of table_. When that structure is missing and sqlDetails_ is
   * known, the table is created first. It then fires the structure, enables Record and loads every
   * stored annotation. Loaded layers are added and then removed on the event thread, as in
   * setRegion, so they start hidden.
   */
  @Override
  public void setConnection(Connection conn)
  {
    super.setConnection(conn);
    if (conn == null) return;
    
    try
    {
      details_ = Annotation.getDetailStructure(conn, table_);
      if (details_ == null && sqlDetails_ != null)
      {
        Annotation.create(conn_, table_, tableFile_, sqlDetails_);
        details_ = Annotation.getDetailStructure(conn, table_);
      }
    }
    catch (SQLException sqle)
    {
      log_.log(Level.WARNING, "Unable to create annotation table ", sqle);
    }
    fireData(details_);
    recordButton_.setEnabled(true);
    
    Annotation[] notes = Annotation.getAnnotations(conn, table_);
    if (notes != null)
    {
      for (int i = 0; i < notes.length; i++)
      {
        final DataLayer newDataLayer = addAnnotation(notes[i]);
        if (region_ != null) SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            addDataLayer(newDataLayer);
            region_.removeDataLayer(newDataLayer);
          }
        });
      }
    }
  }
  
  @Override
  public void initialise(Properties prop, String name)
  {
    // Properties are read under the given name: ".table", ".file", ".symbol", ".details" and
    // ".port". The base class initialise runs last.
    String prp = prop.getProperty(name + ".table");
    if (prp != null) table_ = prp;
    prp = prop.getProperty(name + ".file");
    if (prp != null) tableFile_ = prp;
    symbol_ = getSymbol(prop, name + ".symbol", symbol_);
    
    // Detail columns: strings;numbers;dates, each a comma separated list
    prp = prop.getProperty(name + ".details");
    // The ".details" text has three groups split by ';' (strings, numbers, dates), each a comma
    // list. For example, "a, b;depth;when" gives {a, b}, {depth} and {when}. Missing groups become
    // empty arrays.
    if (prp != null)
    {
      sqlDetails_ = prp;
      details_ = new String[3][];
      StringTokenizer details = new StringTokenizer(prp, ";");
      for (int i = 0; i < 3; i++)
      {
        if (details.hasMoreTokens())
        {
          List<String> columns = new ArrayList<>();
          StringTokenizer tokens = new StringTokenizer(details.nextToken(), ",");
          while (tokens.hasMoreTokens())
            columns.add(tokens.nextToken().trim());
          details_[i] = columns.toArray(new String[0]);
        }
        else
          details_[i] = new String[0];
      }
      fireData(details_);
    }
    
    // Restart the listener if the port has changed
    int port = getInt(prop, name + ".port", port_);
    // The old listener is interrupted and stops at its next receive timeout. A new thread is then
    // started on the new port.
    if (port != port_)
    {
      listener_.interrupt();
      port_ = port;
      listener_ = new Thread(new Runnable() {
        @Override
        public void run () { listen(); }
      });
      listener_.start();
    }
    
    super.initialise(prop, name);
  }
  
  @Override
  public void mouseClicked(MouseEvent me) { }
  
  @Override
  public void mousePressed(MouseEvent me) { }
  
  /**
   * Acts only while a drawing is in progress. Each release adds the clicked point. A plain left
   * release finishes the note. A shift release or another button keeps drawing and fires the
   * partial note and -1 to listeners.
   */
  @Override
  public void mouseReleased(MouseEvent me)
  {
    if (adding_ == null) return;
    
    Point mpoint = me.getPoint();
    GeoPoint gpoint = region_.geogFromScreen(Screen.toLogical(mpoint));
    adding_.addPoint(gpoint);
    // The temporary layer gets a fresh polyline set so the point just added shows straight away.
    addingDataLayer_.setPolylineSet(0, new GeoPolylineSet(adding_));
    
    // A plain left click finishes the annotation, a shift-click adds another point
    if (me.getButton() == MouseEvent.BUTTON1 && (me.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == 0)
    {
      Annotation adding = adding_;
      // adding_ is cleared before addAnnotation and fireData, so the override's guard lets the
      // finished note through.
      adding_ = null;
      if (region_ != null) region_.removeDataLayer(addingDataLayer_);
      
      // Give a single point annotation a second, almost identical, point
      GeoPoint[] points = adding.toArray();
      if (points.length == 1)
      {
        // For example, a click at (150, -30) gets the extra point (150.000001, -29.999999).
        GeoPoint extra = new GeoPoint(points[0].x + 1e-6, points[0].y + 1e-6);
        adding.addPoint(extra);
      }
      
      DataLayer dataLayer = addAnnotation(adding);
      addDataLayer(dataLayer);
      fireData(adding);
      // The -1 goes straight to the base class and follows the note, so the vertex index listeners
      // hold is reset.
      super.fireData(-1);
      addMessage_.setText(" ");
    }
    else
    {
      // super.fireData is called directly, because this class's fireData ignores every event while
      // adding_ is set.
      super.fireData(adding_);
      super.fireData(-1);
    }
  }
  
  @Override
  public void mouseEntered(MouseEvent me) { }
  
  @Override
  public void mouseExited(MouseEvent me) { }
  
  /**
   * Side panel for the annotation it last received: the Annotation.Display editor sits in the
   * centre with buttons below. receive passes every object to the editor and remembers Annotation
   * values in displayed_, which the buttons act on.
   */
  @SuppressWarnings("serial")
  public class Display
  extends JPanel
  implements DataListener
  {
    protected Annotation.Display display_;
    protected Annotation displayed_;
    /**
     * Geographic point where the current drag began. It is reset by every mouse move without a
     * button held.
     */
    protected LatLong dragStart_;
    protected JRadioButton to_;
    protected JTextField sendTo_;
    protected JSpinner shiftEast_, shiftNorth_, dist_, direct_;
    
    public Display()
    {
      setLayout(new BorderLayout());
      display_ = new Annotation.Display(AnnotationLoader.this);
      // Record stores the shown annotation's edits too, as Send does (Swing calls this listener
      // before the loader's own)
      recordButton_.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          if (displayed_ != null) display_.receive(displayed_);
        }
      });
      
      // Make display update trackMap changes
      display_.addDataListener(new DataListener()
      {
        @Override
        public void receive(Object o)
        {
          datasetTable_.repaint();
          DataLayer dl = (DataLayer)trackMap_.get(o);
          if (dl != null) dl.markAsDirty();
        }
      });
      display_.setRegion(region_);
      // The editor gets the current detail structure at once, since the structure may have been
      // fired before this panel existed.
      display_.receive(details_);
      
      JButton addButton = new JButton("Add new annotation");
      addButton.setToolTipText("Create a new annotation (Add then multiple shift-click then click on map)");
      addButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          addAnnotation();
        }
      });
      
      JButton enterButton = new JButton("Enter new annotation");
      enterButton.setToolTipText("Create a new annotation (Add then multiple shift-click then click on map)");
      enterButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          enterAnnotation();
        }
      });
      
      JButton dupButton = new JButton("Duplicate");
      dupButton.setToolTipText("Duplicate the above annotation");
      dupButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          if (displayed_ == null) return;
          // As in the Record listener, receive(displayed_) runs first so the copy includes the
          // editor's pending edits.
          display_.receive(displayed_);
          Annotation dup = new Annotation(displayed_);
          
          addDataLayer(addAnnotation(dup));
          fireData(dup);
          datasetTable_.repaint();
        }
      });
      
      JButton reverseButton = new JButton("Reverse");
      reverseButton.setToolTipText("Reverse the order of this annotation");
      reverseButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          if (displayed_ != null)
          {
            displayed_.reverse();
            display_.update();
          }
        }
      });
      
      JButton shiftButton = new JButton("Shift");
      shiftButton.setToolTipText("Move the annotation to the north and east by the amount given.");
      shiftButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          shift();
        }
      });
      
      JButton centerButton = new JButton("Center");
      centerButton.setToolTipText("Center the display on this annotation");
      centerButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          center(displayed_);
        }
      });
      JButton zoomButton = new JButton("Zoom");
      zoomButton.setToolTipText("Zoom the display to this annotation");
      zoomButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          zoom(displayed_);
        }
      });
      JButton printButton = new JButton("Print");
      printButton.setToolTipText("Print the waypoints");
      printButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          display_.printPoints();
        }
      });
      
      // The shift spinners range over ±3e7 m in 1 m steps.
      shiftEast_ = new JSpinner(new SpinnerNumberModel(0d, -3e7, 3e7, 1d));
      shiftEast_.setToolTipText("Distance in meters to shift above annotation to the east");
      shiftEast_.setMinimumSize(new Dimension(30, 0));
      // Changing either spinner recomputes the distance and bearing readouts. Those readouts are
      // disabled, so they only display the result.
      shiftEast_.getModel().addChangeListener(new ChangeListener() { 
        @Override
        public void stateChanged(ChangeEvent ce) { dd(); } } );
      shiftNorth_ = new JSpinner(new SpinnerNumberModel(0d, -3e7, 3e7, 1d));
      shiftNorth_.setToolTipText("Distance in meters to shift above annotation to the north");
      shiftNorth_.setMinimumSize(new Dimension(30, 0));
      shiftNorth_.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent ce) { dd(); } } );
      dist_ = new JSpinner(new SpinnerNumberModel(0d, 0d, 3e7d, 1d));
      dist_.setToolTipText("Distance in meters to shift above annotation");
      dist_.setMinimumSize(new Dimension(0, 0));
      dist_.setEnabled(false);
      direct_ = new JSpinner(new SpinnerNumberModel(0d, 0d, 360d, 1d));
      direct_.setToolTipText("Direction in degrees to shift above annotation");
      direct_.setMinimumSize(new Dimension(0, 0));
      direct_.setEnabled(false);
      
      JComponent shiftPane = new Box(BoxLayout.LINE_AXIS);
      shiftPane.add(shiftButton);
      shiftPane.add(new JLabel(" East: "));
      shiftPane.add(shiftEast_);
      shiftPane.add(new JLabel("m  North: "));
      shiftPane.add(shiftNorth_);
      shiftPane.add(new JLabel("m  ( "));
      shiftPane.add(dist_);
      shiftPane.add(new JLabel("m  to"));
      shiftPane.add(direct_);
      shiftPane.add(new JLabel("deg )"));
      
      // A drag sets the shift spinners to the east and north distances from the drag start to the
      // current point, cut to whole metres. Each is measured along one axis, and it is negative
      // when the pointer is west or south of the start.
      if (region_ != null) region_.getDrawingComponent().addMouseMotionListener(new MouseMotionListener()
      {
        @Override
        public void mouseMoved(MouseEvent me)
        {
          dragStart_ = null;
        }
        
        @Override
        public void mouseDragged(MouseEvent me)
        {
          Point p = me.getPoint();
          LatLong start = new LatLong(region_.geogFromScreen(Screen.toLogical(p)));
          if (dragStart_ == null) dragStart_ = start;
          else
          {
            LatLong north = new LatLong(dragStart_.x, start.y);
            LatLong east = new LatLong(start.x, dragStart_.y);
            double easting = Coordinate.distance(start, north); 
            if (dragStart_.x > start.x) easting *= -1;
            double northing = Coordinate.distance(start, east);
            if (dragStart_.y > start.y) northing *= -1;
            shiftEast_.setValue(new Double((int)easting));
            shiftNorth_.setValue(new Double((int)northing));
          }
        }
      });
      
      JButton sendButton = new JButton("Send");
      sendButton.setToolTipText("Send the above annotation across the network");
      sendButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          // Edits in the editor are flushed into displayed_ first, so the sent copy includes them.
          display_.receive(displayed_);
          send(displayed_, to_.isSelected() ? sendTo_.getText().trim() : null);
        }
      });
      
      ButtonGroup sendGroup = new ButtonGroup();
      JRadioButton broadcast = new JRadioButton("Broadcast");
      broadcast.setToolTipText("Send to all computers on local network");
      to_ = new JRadioButton("To: ");
      to_.setToolTipText("send only to the IP address or TCP/IP host name specified");
      sendTo_ = new JTextField(" ", 16);
      sendTo_.setToolTipText("IP address or host name of computer to send to");
      sendTo_.setMaximumSize(sendTo_.getPreferredSize());
      to_.addItemListener(new ItemListener()
      {
        @Override
        public void itemStateChanged(ItemEvent ie)
        {
          sendTo_.setEnabled(to_.isSelected());
        }
      });
      
      sendGroup.add(broadcast);
      sendGroup.add(to_);
      // Broadcast is the default, so the address field starts disabled.
      broadcast.setSelected(true);
      sendTo_.setEnabled(false);
      
      JComponent sendPane = new Box(BoxLayout.LINE_AXIS);
      sendPane.add(sendButton);
      sendPane.add(broadcast);
      sendPane.add(to_);
      sendPane.add(sendTo_);

      JComponent movePane = new Box(BoxLayout.LINE_AXIS);
      movePane.add(Box.createGlue());
      movePane.add(centerButton);
      movePane.add(Box.createGlue());
      movePane.add(printButton);
      movePane.add(Box.createGlue());
      movePane.add(zoomButton);
      movePane.add(Box.createGlue());
      
      JComponent editPane = new Box(BoxLayout.LINE_AXIS);
      editPane.add(Box.createGlue());
      editPane.add(reverseButton);
      editPane.add(Box.createGlue());
      editPane.add(dupButton);
      editPane.add(Box.createGlue());
      
      JComponent addPane = new Box(BoxLayout.LINE_AXIS);
      addPane.add(Box.createGlue());
      addPane.add(addButton);
      addPane.add(Box.createGlue());
      addPane.add(enterButton);
      addPane.add(Box.createGlue());
      
      JComponent buttonPane = new Box(BoxLayout.PAGE_AXIS);
      buttonPane.add(movePane);
      buttonPane.add(editPane);
      buttonPane.add(new CenteredBox(shiftPane));
      buttonPane.add(new CenteredBox(sendPane));
      buttonPane.add(addPane);
      
      add(display_, BorderLayout.CENTER);
      add(buttonPane, BorderLayout.SOUTH);
    }

    @Override
    public void receive(Object o)
    {
      display_.receive(o);
      // Non-annotation objects, such as the detail structure or a vertex index, go only to the
      // editor and leave displayed_ unchanged.
      if (o instanceof Annotation) displayed_ = (Annotation)o;
    }
    
    protected void shift()
    {
      if (displayed_ == null) return;
      // Moves the displayed note by the spinner values, east then north, and then refreshes the
      // editor.
      displayed_.shift(
          ((Number)shiftEast_.getValue()).doubleValue(),
          ((Number)shiftNorth_.getValue()).doubleValue());
      display_.update();
    }
    
    /**
     * Shifts the note's first point, or (0, 0) when no note is shown, by the spinner values. The
     * resulting distance and bearing are shown as whole numbers.
     */
    protected void dd()
    {
      double x = 0, y = 0;
      if (displayed_ != null)
      {
        x = displayed_.xpoints[0];
        y = displayed_.ypoints[0];
      }
      LatLong start = new LatLong(x, y);
      LatLong end = 
          Coordinate.shift(start, 
              ((Number)shiftEast_.getValue()).doubleValue(),
              ((Number)shiftNorth_.getValue()).doubleValue());
      dist_.setValue(new Double((int)Coordinate.distance(start, end)));
      direct_.setValue(new Double((int)Coordinate.bearing(start, end)));
    }
  }
  
  /**
   * Two-column table over the items array, which it reorders in place. Typing a new position in
   * the Order column moves that row there and slides the rows in between. Positions are 1-based
   * and clamped to the list: with [A, B, C, D], typing 4 on the first row gives [B, C, D, A].
   */
  @SuppressWarnings("serial")
  public class OrderTableModel
  extends AbstractTableModel
  {
    protected Object[] items_;

    public OrderTableModel(Object[] items)
    {
      items_ = items;
    }

    @Override
    public int getRowCount()
    {
      return items_.length;
    }

    @Override
    public int getColumnCount()
    {
      return 2;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
      // The Order column always shows row + 1, so after a move it renumbers from 1 again.
      if (column == 0) return new Integer(row + 1);
      return items_[row];
    }
    
    @Override
    public void setValueAt(Object o, int row, int column)
    {
      if (o instanceof Integer)
      {
        int to = ((Integer)o).intValue() - 1;
        if (to < 0) to = 0;
        // A value beyond either end is clamped: 0 or less moves the row to the top, too large
        // moves it to the bottom.
        if (to >= items_.length) to = items_.length - 1;
        Object move = items_[row];
        if (to < row) for (int i = row; i > to; i--) items_[i] = items_[i-1];
        else for (int i = row; i < to; i++) items_[i] = items_[i+1];
        items_[to] = move;
        fireTableDataChanged();
      }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      if (columnIndex == 0) return true;
      return false;
    }

    @Override
    public String getColumnName(int columnIndex)
    {
      return (columnIndex == 0 ? "Order" : "Note");
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
      return (columnIndex == 0 ? Integer.class : Object.class);
    }
  }

  /**
   * Holder that lets the connection thread started in main hand its result back to the main
   * thread.
   */
  protected static class ConnPointer { public Connection conn; }
  
  /**
   * Stand-alone viewer. It asks for a database connection on a separate thread while the plot,
   * coastline and panels are built. It then waits for that thread, sets the connection, and shows
   * the frame.
   */
  public static void main(String[] args)
  {
    Config.loadDefaults();
    
    final ConnPointer cp = new ConnPointer();
    Thread sc = new Thread(new Runnable() { @Override
      public void run() { cp.conn = SelectConnection.getConnection("notes"); } });
    sc.start();

    PlotPanel pp = null;
    try
    {
      pp = new PlotPanel();
    }
    catch (NoClassDefFoundError ncdfe)
    {
      Logger.getLogger(AnnotationLoader.class.getName()).log(Level.SEVERE, "Check DISPLAY environment");
      System.exit(1);
      return;
    }
    catch (Throwable t)
    {
      Logger.getLogger(AnnotationLoader.class.getName()).log(Level.SEVERE, "Check DISPLAY environment", t);
      System.exit(1);
      return;
    }
    pp.setTitle("Cruise track");
    MapProjection proj = new Mercator(150d);
    final ProjectionPlotRegion region = new ProjectionPlotRegion(
        pp,
        proj,
        new EastNorth(0, -3.e6d),
        4.5e7d,
        true,
        false);
    try
    {
      pp.addPlotRegion(region);
    } 
    catch (PlotException pe)
    {
      Logger.getLogger(AnnotationLoader.class.getName()).log(Level.WARNING, "Problem ", pe);
    }

    // Coastline
    MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
    try {
      // A missing coast file is only logged at INFO, and the map is shown without a coastline.
      reader.open(System.getProperty("echo.coast", "/home/software/coast/2.01/world.cst"));
      region.addDataLayer(new CoastlineDataLayer(reader));
    } catch (IOException ioe) {
      Logger.getLogger(AnnotationLoader.class.getName()).log(Level.INFO, "Coast file not available", ioe);
    } catch (PlotException pe) {
      Logger.getLogger(AnnotationLoader.class.getName()).log(Level.WARNING, "Unexpected problem ", pe);
    }

    final JLabel mouse = new JLabel(" ");
    final JLabel nearest = new JLabel(" ");
    
    // AnnotationLoader
    final AnnotationLoader sv = new AnnotationLoader();
    sv.setRegion(region);
    
    // AnnotationDisplay
    final Display display = (Display)sv.getDisplay();
    // Gives the display a sample detail structure with one string, one number and one date column.
    display.receive(new String[][]{{"string"}, {"numb"}, {"date"}});
    
    JFrame frame = new JFrame("AnnotationAnnotations");
    Container pane = frame.getContentPane();
    pane.add(sv, BorderLayout.WEST);
    // The shift row asks for some 800 px; at the annotation pane's width it shrinks and the map
    // keeps the rest of the frame
    display.setPreferredSize(new Dimension(400, display.getPreferredSize().height));
    pane.add(display, BorderLayout.EAST);
    pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
    pane.add(mouse, BorderLayout.NORTH);
    pane.add(nearest, BorderLayout.SOUTH);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Listener code for AnnotationLoader
    pp.getDrawingComponent().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Point p = e.getPoint();
        // A click shows the annotation nearest the pointer in the side panel.
        Annotation s = (Annotation)sv.getNearest(p);
        display.receive(s);
      }
    });
    pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
        Annotation s = (Annotation)sv.getNearest(p);
        // The "Nearest" label only changes when a note is found, so it keeps the last one
        // otherwise.
        if (s != null) nearest.setText("Nearest: " + s);
      }
    });
    
    // Waits for the connection dialog thread before setting the connection, so stored notes are
    // loaded before the frame appears.
    try { sc.join(); } catch (InterruptedException ie) { }
    sv.setConnection(cp.conn);

    frame.pack();
    frame.setSize(1000, 700);
    frame.setVisible(true);
  }
}
