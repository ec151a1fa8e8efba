/*
 * Builds a Swing panel that loads EM survey files, draws each file's ship track and port and
 * starboard swath coverage on a projection plot region, limits the shown layers to a chosen time
 * window, and exports track positions to CSV. The load button's chooser leads to load, which packs
 * the UI settings into a Properties object and starts a lower-priority background thread.
 * loadDataSet turns one dataset's properties into a seven-polyline layer by placing each ping
 * between the two position fixes around it. It then records the file in the shared dataMap_ and
 * trackMap_ and widens the data date range through addLine. Four date spinner models and a
 * scrollbar stay in step through displayRange, adjustRange and showRange. The save and convert
 * actions write CSV on their own threads and report back on the event thread.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.IntegerSpinner;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.dataview.LoadEvent;
import au.jalrara.marine.echo.data.em.EMDepth;
import au.jalrara.marine.echo.data.em.EMFile;
import au.jalrara.marine.echo.data.em.EMLine;
import au.jalrara.marine.echo.data.em.EMPoint;
import au.jalrara.marine.echo.data.em.EMPosition;
import au.jalrara.marine.echo.data.em.EMRecord;
import au.jalrara.marine.echo.data.em.EMRuntime;
import au.jalrara.marine.echo.data.em.EMXYZ;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.RemovablePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

/**
 * Responsible to load a set of EMFiles
 */
public class EMSurveyLoader extends AbstractDataLoader {

  /*************************************************************************
   * Static data
   ************************************************************************/

  /** The default EMSurveyLoader */
  static public EMSurveyLoader defaultEMSurveyLoader;


  /*************************************************************************
   * Constructors
   ************************************************************************/

  /**
   * The default instance. Creates one if none currently exists.
   * @return an instance
   */
  static public EMSurveyLoader getInstance()
  {
    // Creates a loader only on the first call; later calls return the same object until
    // defaultEMSurveyLoader is reassigned.
    if (defaultEMSurveyLoader == null) {
      EMSurveyLoader loader = new EMSurveyLoader();
      defaultEMSurveyLoader = loader;
    }
    return defaultEMSurveyLoader;
  } // getInstance()

  /**
   * Constructor for the EMSurveyLoader
   * @param region the region that the loader will be displaying on
   */
  public EMSurveyLoader(ProjectionPlotRegion region) 
  {
    // The no-argument constructor must run first, because it builds all the widgets and models;
    // the region is attached only after that.
    this();
    setRegion(region);
  } // EMSurveyLoader(ProjectionPlotRegion)
  
  /**
   * Constructor for the EMSurveyLoader
   */
  public EMSurveyLoader() 
  {
    // The first loader ever constructed becomes the default, whether it was made through
    // getInstance or directly, so getInstance never makes a second one in that case.
    if (defaultEMSurveyLoader == null) defaultEMSurveyLoader = this;

    tabName_ = "EM";
    tabTooltip_ = "EM files to view tracks of";

    // A TreeMap with no comparator orders and matches keys by EMFile's natural ordering, so EMFile
    // must be Comparable. Two files that compare equal share one entry, and loadDataSet relies on
    // that to skip a file that is already loaded.
    dataMap_ = new TreeMap<EMFile, EMLine>();
    // The optional "mountpoint" system property sets the starting folder for the load chooser;
    // without it lastPath_ stays null and JFileChooser opens in its default directory.
    String mountpoint = System.getProperty("mountpoint");
    if (mountpoint != null) lastPath_ = new File(mountpoint);  
    datasetTable_ = initDatasetTable(new TrackMapTableModel("Layer", false, false, true));
    
    // The scrollbar works in whole seconds counted from startOfData_: its value is the start of
    // the display window, its extent is the window length, and its maximum is the data span.
    dateRange_ = new JScrollBar(JScrollBar.HORIZONTAL);
    dateRange_.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent ae) { adjustRange(ae); }
    });
  
    // timeZone_ passes its "TimeZone" property changes on to each of the four date spinners below,
    // so all of them show times in the same zone.
    timeZone_ = new TimestampSpinner(128);

    TimestampSpinner start;
    start = new TimestampSpinner(63);
    start.setToolTipText("Start of first file loaded");
    timeZone_.addPropertyChangeListener("TimeZone", start);
    startOfData_ = start.getModel();
    // Each of the four date models, when it changes, first redraws the scrollbar from all four
    // dates and then re-filters the plotted layers against the display window.
    startOfData_.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ce) { displayRange(); showRange(); }
    });

    TimestampSpinner end;
    end = new TimestampSpinner(63);
    end.setToolTipText("End of last file loaded");
    timeZone_.addPropertyChangeListener("TimeZone", end);
    endOfData_ = end.getModel();
    endOfData_.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ce) { displayRange(); showRange(); }
    });

    TimestampSpinner startDisp;
    startDisp = new TimestampSpinner(159);
    startDisp.setToolTipText("Ignore data before this time");
    timeZone_.addPropertyChangeListener("TimeZone", startDisp);
    startOfDisplay_ = startDisp.getModel();
    startOfDisplay_.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ce) { displayRange(); showRange(); }
    });
    startDisp.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

    TimestampSpinner endDisp;
    endDisp = new TimestampSpinner(31);
    endDisp.setToolTipText("Ignore data after this time");
    timeZone_.addPropertyChangeListener("TimeZone", endDisp);
    endOfDisplay_ = endDisp.getModel();
    endOfDisplay_.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ce) { displayRange(); showRange(); }
    });
    // endDisp also follows startDisp's time zone, in addition to timeZone_.
    startDisp.addPropertyChangeListener("TimeZone", endDisp);
    endDisp.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    
    
    cruise_ = new JTextField("");    
    cruise_.setToolTipText("Name to give to cruises when loading");
    // Capping the maximum height at the preferred height stops the vertical Box from stretching
    // the text field to fill spare space.
    Dimension pref = cruise_.getPreferredSize();
    Dimension max = cruise_.getMaximumSize();
    max.height = pref.height;
    cruise_.setMaximumSize(max);
    JLabel cruise = new JLabel("Cruise:");
    cruise.setLabelFor(cruise_);
    cruise.setDisplayedMnemonic('C');

    // The resolution is in seconds; load and convertPressed multiply it by 1000 to get
    // milliseconds.
    resolution_ = new IntegerSpinner(60, 6, 
      "Enter the time resolution of data to read, in seconds");
    resolution_.setMaximumSize(resolution_.getPreferredSize());
    JLabel resLabel = new JLabel("Resolution");
    resLabel.setLabelFor(resolution_);
    resLabel.setDisplayedMnemonic('R');
    Box resPane = new Box(BoxLayout.X_AXIS);
    resPane.add(resLabel);
    resPane.add(resolution_);
  
    showTrack_ = new JCheckBox("Show track");
    showTrack_.setToolTipText("Show the center line of the ships track");
    showTrack_.setSelected(true);
  
    // Indexed as [side][kind]: side 0 is port and 1 is starboard; kind 0 is plain coverage, 1 is
    // twice coverage and 2 is coverage times coverScale_. The port boxes have no text because each
    // starboard box's label, in the next column, names the whole row.
    showCover_ = new JCheckBox[2][3];
    for (int i = 0; i < 3; i++) showCover_[0][i] = new JCheckBox("");

    showCover_[1][0] = new JCheckBox("Show swath coverage");
    showCover_[1][1] = new JCheckBox("Show 2 times swath coverage");
    showCover_[1][2] = new JCheckBox("Show swath coverage times ");
    // A zero minimum size lets the scaled-coverage row shrink when the panel is narrow.
    showCover_[1][2].setMinimumSize(new Dimension(0,0));
    String side[] = new String[] { "port", "starboard" };
    for (int i = 0; i < 2; i++) {
      showCover_[i][0].setToolTipText("Show "+side[i]+" side swath coverage");
      showCover_[i][1].setToolTipText(
        "Show twice "+side[i]+" side swath coverage - "+
        "guideline for next swath track");
      showCover_[i][2].setToolTipText(
        "Show "+side[i]+" side swath coverage for following scale");
      showCover_[i][0].setSelected(true);
      showCover_[i][1].setSelected(true);
      showCover_[i][2].setSelected(false);
    }
  
    // The same scale value is stored for both port and starboard when loading.
    coverScale_ = new DoubleSpinner(0.0, 2, "Mulitples of swath coverage to display");

    // Indexed as [side][j]: j 0 holds the track colour, which only [0][0] uses, and j 1 to 3 match
    // coverage kinds 0 to 2.
    coverColour_ = new ColourButton[2][4];
    for (int i = 0; i < 2; i++) for (int j = 0; j < 4; j++) {
      coverColour_[i][j] = new ColourButton();
    }
    // The track colour starts from the inherited colour_; port shades are reds and starboard
    // shades are greens, lighter for the wider coverage lines.
    coverColour_[0][0].setColor(colour_);
    coverColour_[0][1].setColor(255,16,16);
    coverColour_[0][2].setColor(255,128,128);
    coverColour_[0][3].setColor(255,196,196);
    coverColour_[1][1].setColor(16,255,16);
    coverColour_[1][2].setColor(128,255,128);
    coverColour_[1][3].setColor(196,255,196);
  
    Box scalePane = new Box(BoxLayout.LINE_AXIS);
    scalePane.add(showCover_[1][2]);
    scalePane.add(coverScale_);
    scalePane.add(Box.createHorizontalGlue());
  
    JComponent portPane = new JPanel(new GridLayout(4,1));
    portPane.add(new JLabel(""));
    portPane.add(showCover_[0][0]);
    portPane.add(showCover_[0][1]);
    portPane.add(showCover_[0][2]);

    JComponent stbdPane = new JPanel(new GridLayout(4,1));
    stbdPane.add(showTrack_);
    stbdPane.add(showCover_[1][0]);
    stbdPane.add(showCover_[1][1]);
    stbdPane.add(scalePane);
  
    // Four rows of two cells: the track colour beside a blank label, then one port and starboard
    // colour pair for each coverage kind.
    JComponent colourPane = new JPanel(new GridLayout(4,2));
    colourPane.add(coverColour_[0][0]);
    colourPane.add(new JLabel(""));
    // j runs inside i so each row gets the port colour and then the starboard colour, because
    // GridLayout fills left to right.
    for (int i=1; i < 4; i++) for (int j = 0; j < 2; j++) {
      colourPane.add(coverColour_[j][i]);
    }
  
    // Port boxes sit on the left, labelled starboard boxes in the middle and colour buttons on the
    // right, so each row lines up across the three columns.
    JComponent coverPane = new JPanel(new BorderLayout());

    coverPane.add(portPane, BorderLayout.WEST);
    coverPane.add(stbdPane, BorderLayout.CENTER);
    coverPane.add(colourPane, BorderLayout.EAST);
  
  
    // The comma and tab boxes and the delimiter field are not exclusive; save and convertPressed
    // join all the enabled parts into one delimiter string.
    commaDelim_ = new JCheckBox("Comma delimited");
    commaDelim_.setToolTipText("Saved CSV files should be comma delimited");
    commaDelim_.setMnemonic('M');
    commaDelim_.setSelected(true);

    tabDelim_ = new JCheckBox("Tab delimited");
    tabDelim_.setToolTipText("Saved CSV files should be tab delimited");
    tabDelim_.setMnemonic('T');

    delim_ = new JTextField(10);
    delim_.setToolTipText("Delimiter string to use when saving CSV files");
    delim_.setMaximumSize(delim_.getPreferredSize());
    JLabel delim = new JLabel("Delimiter:");
    delim.setLabelFor(delim_);
    delim.setDisplayedMnemonic('D');
    Box delimPane = new Box(BoxLayout.X_AXIS);
    delimPane.add(delim);
    delimPane.add(delim_);

    speed_ = new JCheckBox("Print speed");
    speed_.setToolTipText("Calculate and print approximate speed in CSV files");
    speed_.setMnemonic('P');
    speed_.setSelected(true);

    append_ = new JCheckBox("Append");
    append_.setToolTipText("Append rather than overwriting when saving to CSV file");
    append_.setMnemonic('A');

    saveButton_ = new JButton("Save as CSV");
    saveButton_.setToolTipText("Save tracks for selected files to a CSV file");
    saveButton_.setMnemonic('S');
    // Stays disabled until armDatasetButtons enables it.
    saveButton_.setEnabled(false);
    saveButton_.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { savePressed(); }
    });

    JButton saveAllButton = new JButton("Save All as CSV");
    saveAllButton.setToolTipText("Save all loaded tracks to a CSV file");
    saveAllButton.setMnemonic('V');
    saveAllButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { saveAllPressed(); }
    });
    JButton convertButton = new JButton("Convert to CSV");
    convertButton.setToolTipText("Convert EM tracks to CSV without loading");
    convertButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { convertPressed(); }
    });
    
    // These buttons come from helpers inherited from AbstractDataLoader.
    loadButton_ = initLoadButton();
    removeDatasetButton_ = initRemoveDatasetButton();
    removeAllButton_ = initRemoveAllButton();
    cancelButton_ = initCancelButton(); 
    colourButton_ = initColourButton();
  
    // The loader stacks three sections vertically: loading options, the layer table with its time
    // window, and CSV export.
    JComponent loadPane = new Box(BoxLayout.Y_AXIS);
    loadPane.add(cruise);
    loadPane.add(cruise_);
    loadPane.add(coverPane);
    loadPane.add(new CenteredBox(loadButton_));
    loadPane.add(new CenteredBox(cancelButton_));
  
    JComponent layerPane = new Box(BoxLayout.Y_AXIS);
    layerPane.add(new JScrollPane(datasetTable_));
    layerPane.add(dateRange_);
    layerPane.add(startDisp);
    layerPane.add(endDisp);
    layerPane.add(new CenteredBox(removeDatasetButton_));
    layerPane.add(new CenteredBox(removeAllButton_));

    JComponent exportPane = new Box(BoxLayout.Y_AXIS);
    exportPane.add(speed_);
    exportPane.add(commaDelim_);
    exportPane.add(tabDelim_);
    exportPane.add(delimPane);
    exportPane.add(append_);
    exportPane.add(new CenteredBox(saveButton_));
    exportPane.add(new CenteredBox(saveAllButton));
    exportPane.add(new CenteredBox(convertButton));
    exportPane.setBorder(new TitledBorder("Export to CSV"));
  
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(loadPane);
    add(layerPane);
    add(exportPane);
  } // EMSurveyLoader()


  /*************************************************************************
   * Local data
   ************************************************************************/
  
  /** Maps the data files to the EMLine for that dataset */
  protected Map<EMFile, EMLine> dataMap_;
  
  /** Datasets that are being displayed on the current region */
  protected EMFile[] currFiles_;
  
  /** The index of the nearest point corresponding to the current file */
  protected int[] lastNearestIndex_;

  /** Last path used */
  protected File lastPath_;
  
  /** Name of the cruise */
  protected JTextField cruise_;
 
  /** Resolution at which to read data */
  protected IntegerSpinner resolution_;

  /** Display the track centre line */
  protected JCheckBox showTrack_;

  /** Display sensor coverage */
  protected JCheckBox showCover_[][];

  /** Scale for coverage */
  protected DoubleSpinner coverScale_;

  /** The colours for the coverage tracks */
  protected ColourButton coverColour_[][];
 
  /** Delimiter for CSV files */
  protected JTextField delim_;
  
  /** Produce standard comma delimited files */
  protected JCheckBox commaDelim_;

  /** Produce tab delimited files */
  protected JCheckBox tabDelim_;

  /** Speed info for CSVs */
  protected JCheckBox speed_;


  /** Append to existing CSV files */
  protected JCheckBox append_;

  /** Button to save 1 or more data sets */
  protected JButton saveButton_;


  /** Earliest Date of data */
  protected SpinnerDateModel startOfData_;
  
  /** Latest Date of data */
  protected SpinnerDateModel endOfData_;
  
  /** Earliest Date of displayed data */
  protected SpinnerDateModel startOfDisplay_;

  /** Latest Date of displayed data */
  protected SpinnerDateModel endOfDisplay_;

  /** Select time zone for date range */
  protected TimestampSpinner timeZone_;

  /** Scrollbar allowing adjustment of date range */
  protected JScrollBar dateRange_;


  /****************************************************************************
   * Protected methods
   ***************************************************************************/

  protected void armDatasetButtons(boolean enable) {
    // Keeps the save-selected button in step with the inherited dataset buttons.
    super.armDatasetButtons(enable);
    saveButton_.setEnabled(enable);
  } // armDatasetButtons(boolean)

  /** Sets the layers for display based on whether each file falls within
   *  the currently displayed range.
   */
  protected void showRange()
  {
    // Walks a copied array of trackMap_'s keys; every key is treated as an EMFile.
    for (Object key : trackMap_.keySet().toArray()) {
      EMFile file = (EMFile) key;
      // A file with no start time is left as it is. When a start exists its end is used as well.
      if (file.getStart() == null) continue;
      DataLayer layer = trackMap_.get(file);
      if (layer == null) continue;
        
      // A layer is hidden only when its file lies entirely before or entirely after the window.
      // For example, with a window of 10:00–11:00, a file from 09:00–10:00 is not "before" 10:00
      // and stays shown.
      if (file.getEnd().before(startOfDisplay_.getDate()) ||
        file.getStart().after(endOfDisplay_.getDate())) {
        // When a layer is taken off the region, this loader also stops listening for selections on
        // it.
        if (region_.contains(layer)) {
          region_.removeDataLayer(layer);
          layer.removeDataSelectionListener(this);
        }
      }
      else {
        if (!region_.contains(layer)) {
          addDataLayer(layer);
        }
      }
    }
    ((AbstractTableModel) datasetTable_.getModel()).fireTableDataChanged();
  } // showRange()

  /**
   * Adjust the range displayed on the scroll bar
   */
  protected void displayRange()
  {
    // All four dates become millisecond offsets from startOfData_, then whole seconds. For
    // example, data 08:00–12:00 with a display of 09:00–10:00 gives value 3600, extent 3600,
    // maximum 14400 and block increment 3600.
    long begin = startOfData_.getDate().getTime();
    long start = startOfDisplay_.getDate().getTime()-begin;
    long end = endOfDisplay_.getDate().getTime()-begin;
    long fin = endOfData_.getDate().getTime()-begin;
    dateRange_.getModel().setRangeProperties(
      (int) (start/1000), (int) ((end-start)/1000), 0, (int) (fin/1000), true);
    dateRange_.setBlockIncrement((int) ((end-start)/1000));
  } // displayRange()

  /**
   * When the date range is adjusted and complete the range displayed is
   * adjusted accordingly.
   */
  protected void adjustRange(AdjustmentEvent ae)
  {
    // Intermediate drag events are ignored; the window moves only once the scrollbar value is
    // final.
    if (ae.getValueIsAdjusting()) return;
    long begin = startOfData_.getDate().getTime();
    long start = startOfDisplay_.getDate().getTime();
    long end = endOfDisplay_.getDate().getTime();
    long fin = endOfData_.getDate().getTime();
    // The window keeps its length, but never more than the whole data span.
    long block = end-start;
    if (block > fin-begin) block = fin-begin;
    // The scrollbar value, in seconds from the data start, gives the new window start.
    start = begin+ae.getValue()*1000L;
    end = start+block;
    // A window running past the data end is moved back to end at it. For example, data
    // 08:00–12:00, a one-hour window and value 11400 give 11:10–12:10, which is moved to
    // 11:00–12:00.
    if (end > fin) {
      start = fin - block;
      end = fin;
    }
    // Each setValue fires the model's listeners, so displayRange and showRange run twice. The
    // second run sees both new dates.
    startOfDisplay_.setValue(new Date(start));
    endOfDisplay_.setValue(new Date(end));
  } // adjustRange(AdjustmentEvent)


  /****************************************************************************
   * Local methods
   ***************************************************************************/

  /** 
   * Looks for *.all and *.mb5* files in the specified directory
   */
  protected void loadPressed() {
    // The chooser opens at the last folder used and allows several files to be picked at once.
    JFileChooser chooser = new JFileChooser(lastPath_);
    chooser.setMultiSelectionEnabled(true);
    chooser.setCurrentDirectory(lastPath_);

    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        // Accepts names ending in ".mb56" as well as ".all".
        if (f.getName().endsWith(".mb56") || f.getName().endsWith(".all")) return true;
        return false;
      }
      public String getDescription() {
        return "Simrad raw files *.all";
      }
    });
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (f.getName().endsWith(".mb57")) return true;
        return false;
      }
      public String getDescription() {
        return "MBSystem format 57";
      }
    });
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        // Names ending in "p.mb57" count as processed, so this filter takes the other ".mb57"
        // files.
        if (f.getName().endsWith(".mb57") && !f.getName().endsWith("p.mb57")) return true;
        return false;
      }
      public String getDescription() {
        return "Unprocessed MBSystem format 57";
      }
    });
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (f.getName().endsWith("p.mb57")) return true;
        return false;
      }
      public String getDescription() {
        return "Processed MBSystem format 57";
      }
    });
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (f.getName().endsWith(".mb59")) return true;
        return false;
      }
      public String getDescription() {
        return "MBSystem format 59";
      }
    });
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (f.getName().endsWith("pp.mb59")) return true;
        return false;
      }
      public String getDescription() {
        return "Processed MBSystem format 59";
      }
    });
    // The combined filter accepts every extension listed above and is selected when the dialog
    // opens.
    FileFilter all = new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (f.getName().endsWith(".mb56")) return true;
        if (f.getName().endsWith(".mb57")) return true;
        if (f.getName().endsWith(".mb58")) return true;
        if (f.getName().endsWith(".mb59")) return true;
        if (f.getName().endsWith(".all")) return true;
        return false;
      }
      public String getDescription() {
        return "Simrad  files *.all *.mb56 *.mb57 *.mb58 *.mb59";
      }
    };
    chooser.addChoosableFileFilter(all);
    chooser.setFileFilter(all);

    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      // The chosen file's parent folder becomes the starting folder next time.
      lastPath_ = chooser.getSelectedFile().getParentFile();
      load(chooser.getSelectedFiles());
    }
  } // loadPressed()


  /**
   * Start a thread to load each file in the 'files' argument
   * @param files Array of files to load
   */
  public void load(File[] files) {
    String resolution = resolution_.getValue()+"";
    String cruise = cruise_.getText();
    Properties selection = new Properties();
    String datasets = null;
    for (int i=0; i<files.length; i++) {
      String dataset = files[i].getName();
      String prefix = ident_+"."+dataset+".";
      selection.setProperty(prefix+"path", files[i].getAbsolutePath());
      selection.setProperty(prefix+"cruise", cruise);
      selection.setProperty(prefix+"resolution", resolution);
      selection.setProperty(prefix+"track", showTrack_.isSelected()+"");
      selection.setProperty(prefix+"port1", showCover_[0][0].isSelected()+"");
      selection.setProperty(prefix+"port2", showCover_[0][1].isSelected()+"");
      selection.setProperty(prefix+"portn", showCover_[0][2].isSelected()+"");
      selection.setProperty(prefix+"portscale", coverScale_.getValue()+"");
      selection.setProperty(prefix+"stbd1", showCover_[1][0].isSelected()+"");
      selection.setProperty(prefix+"stbd2", showCover_[1][1].isSelected()+"");
      selection.setProperty(prefix+"stbdn", showCover_[1][2].isSelected()+"");
      selection.setProperty(prefix+"stbdscale", coverScale_.getValue()+"");
      // Colours are stored as hex RGB with the alpha byte masked off. For example,
      // Color(255,16,16) has getRGB 0xffff1010, which masks to 0xff1010 and is written as
      // "ff1010". Leading zero digits are dropped by toHexString.
      selection.setProperty(prefix+"trackcolour",
        Integer.toHexString(0xffffff & coverColour_[0][0].getColor().getRGB()));
      // The colours from row 0 (port) are stored under the "port" keys and those from row 1 under
      // the "stbd" keys.
      selection.setProperty(prefix+"port1colour",
        Integer.toHexString(0xffffff & coverColour_[0][1].getColor().getRGB()));
      selection.setProperty(prefix+"port2colour",
        Integer.toHexString(0xffffff & coverColour_[0][2].getColor().getRGB()));
      selection.setProperty(prefix+"portncolour",
        Integer.toHexString(0xffffff & coverColour_[0][3].getColor().getRGB()));
      selection.setProperty(prefix+"stbd1colour",
        Integer.toHexString(0xffffff & coverColour_[1][1].getColor().getRGB()));
      selection.setProperty(prefix+"stbd2colour",
        Integer.toHexString(0xffffff & coverColour_[1][2].getColor().getRGB()));
      selection.setProperty(prefix+"stbdncolour",
        Integer.toHexString(0xffffff & coverColour_[1][3].getColor().getRGB()));
      // The dataset names are joined with commas, for example "a.all,b.all".
      if (datasets == null) {
        datasets = dataset;
      }
      else {
        datasets = datasets+","+dataset;
      }
    }
    // With an empty file array the "datasets" key is not set at all.
    if (datasets != null) {
      selection.setProperty(ident_+".datasets", datasets);
    }
  
    // The selection is captured by the thread, so later UI changes do not affect this load.
    Thread t = new Thread(new Runnable() {
      public void run() {
        loadData(selection);
      }
    });
    // The thread is recorded in the inherited loadThreads_ list and the cancel button is enabled
    // before the thread starts.
    loadThreads_.add(t);  
    fireLoadEvent(new LoadEvent(this, 1));
    cancelButton_.setEnabled(true);
    // Lowering the priority by one below the caller's gives the event thread precedence while
    // files are parsed.
    t.setPriority(t.getPriority()-1);
    t.start();
  } // load(File[])

  /**
   * Synchronized to add a new line for display
   */
  protected void addLine(EMFile surv, EMLine line)
  {
    // Widens the data range to cover this file and decides what the display window becomes;
    // loadDataSet calls it off the event thread.
    Date start = surv.getStart();
    Date end = surv.getEnd();
    Date sod = startOfData_.getDate();
    Date eod = endOfData_.getDate();
    Date sdi = startOfDisplay_.getDate();
    Date edi = endOfDisplay_.getDate();
  
    // loadDataSet calls this before adding the file to trackMap_, so for the first file the map is
    // still empty and both ranges are reset to that file's times.
    if (trackMap_.isEmpty()) {
      if (start != null) sdi = sod = start;
      if (end != null) edi = eod = end;
    }
    // The display start follows an earlier file only when it was sitting at the data start. For
    // example, data 10:00–12:00 with a display of 10:00–11:00, plus a file from 08:00–09:00, gives
    // data 08:00–12:00 and a display of 08:00–11:00.
    if (start != null && start.before(sod)) {
      if (sod.equals(sdi)) sdi = start;
      sod = start;
    }
    // In the same way, the display end follows a later file only when it was sitting at the data
    // end.
    if (end != null && end.after(eod)) {
      if (eod.equals(edi)) edi = end;
      eod = end;
    }
    // dataMap_ is written on loading threads and read by the save actions, so every access in this
    // class holds its lock.
    synchronized (dataMap_) {
      dataMap_.put(surv, line);
    }
    final Date sodf = sod;
    final Date eodf = eod;
    final Date sdif = sdi;
    final Date edif = edi;
    
    // The models are set on the event thread because their listeners update Swing components; the
    // final copies are needed for the anonymous Runnable.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        startOfData_.setValue(sodf);
        endOfData_.setValue(eodf);
        startOfDisplay_.setValue(sdif);
        endOfDisplay_.setValue(edif);
      }
    });
  } // addLine(EMFile, EMLine)

  /** 
   * Converts EM files to CSV format for processing by a spreadsheet or
   * text editor.
   */
  protected void convertPressed() {
    // Chooses the input files for a direct conversion; nothing is loaded onto the plot.
    JFileChooser chooser = new JFileChooser(lastPath_);
    chooser.setMultiSelectionEnabled(true);

    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (f.getName().toLowerCase().endsWith(".out")) return true;
        if (f.getName().toLowerCase().endsWith(".raw")) return true;
        return false;
      }
      public String getDescription() {
        return "*.out and *.raw files";
      }
    });
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (f.getName().toLowerCase().endsWith(".out")) return true;
        return false;
      }
      public String getDescription() {
        return "*.out files";
      }
    });
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (f.getName().toLowerCase().endsWith(".raw")) return true;
        return false;
      }
      public String getDescription() {
        return "*.raw files";
      }
    });
  
    // Cancelling either this dialog or the save dialog below ends the conversion before anything
    // is written.
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
    final File[] files = chooser.getSelectedFiles();
    if (files.length > 0) lastPath_ = files[0].getParentFile();
    // Converts the resolution from seconds to milliseconds for bucketing the fixes in convert.
    final long resolution = resolution_.getValue()*1000L;
    final String cruise = cruise_.getText();

    chooser = new JFileChooser();
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (f.getName().toLowerCase().endsWith(".csv")) return true;
        return false;
      }
      public String getDescription() {
        return "*.csv files";
      }
    });
  
    if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

    // Comma, tab and the typed text are joined in that order. For example, both boxes ticked and
    // "|" typed gives ",\t|".
    String delimit = "";
    if (commaDelim_.isSelected()) delimit = delimit+",";
    if (tabDelim_.isSelected()) delimit = delimit+"\t";
    delimit = delimit+delim_.getText();
  
    final File out = chooser.getSelectedFile();
    final String delim = delimit;
    final boolean append = append_.isSelected();
    final boolean speed = speed_.isSelected();

    // The conversion runs on a plain background thread, and its outcome is reported through
    // saveFinished.
    Thread t = new Thread(new Runnable() {
      public void run() {
        convert(files, cruise, resolution, out, append, delim, speed);
      }
    });
    t.start();
  } // convertPressed()

  /**
   * Thread to convert EM files to CSV format for processing by a spreadsheet
   * or text editor.
   */
  protected void convert(File[] files, String cruise, long resolution,
      File outFile, boolean append, String delim, boolean speed)
  {
    String errMessage = null;
    try {
      // The file is opened in append or overwrite mode as chosen; the header line below is written
      // every time, including when appending.
      PrintStream out = new PrintStream(new BufferedOutputStream(
          new FileOutputStream(outFile.getCanonicalPath(), append)));
      out.println("Cruise"+delim+"Filename"+delim+"PCDateTime"+
        delim+"Lat"+delim+"Lon"+delim+"GPSDate"+delim+"GPSTime"+
        (speed ? delim+"Speed(kn)" : ""));
      for (int j=0; j<files.length; j++) {
        // A file that fails to open is reported and skipped, and the remaining files are still
        // converted.
        EMFile surv = new EMFile(files[j], cruise);
        try {
          surv.open();
        }
        catch (IOException ioe) {
          JOptionPane.showMessageDialog(this, surv+": "+ioe, "File Problem",
            JOptionPane.OK_OPTION);
          continue;
        }
        // head holds the first fix of the current time bucket. A file with no fixes writes no
        // rows.
        EMPosition dr = surv.readPoint();
        EMPosition head = dr;
        while (dr != null) {
          Thread.yield();
          dr = surv.readPoint();
          if (dr == null) {
            out.println(head.toCSVString(delim, false, speed));
          }
          else 
          if (resolution == 0 ||
              head.getTime().getTime()/resolution !=
              dr.getTime().getTime()/resolution)  {
            out.println(head.toCSVString(delim, false, speed));
            head = dr;
          }
        }
        surv.close();
      }
      out.close();
    }
    catch (Exception e) {
      // Any failure, including one from opening the output, becomes the message that saveFinished
      // shows.
      errMessage = "Save failed: "+e;
      e.printStackTrace();      
    }
    final String err = errMessage;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { saveFinished(outFile, err); }
    });
  } // convert(File[] String, long, File, boolean, String, boolean)

  /**
   * Save the tracks of the datasets selected in the table
   */
  protected void savePressed()
  {
    // Table row i is mapped to the i-th key of trackMap_ in iteration order, so the table rows
    // must follow that order.
    int[] rows = datasetTable_.getSelectedRows();
    Object[] files = new Object[rows.length];
  
    Object[] keys = trackMap_.keySet().toArray();
    for (int i = 0; i < rows.length; i++) {
      files[i] = keys[rows[i]];
    }
    save(files);
  } // savePressed()

  /**
   * Save all loaded tracks to a file
   */
  protected void saveAllPressed()
  {
    // Includes every loaded file, even files whose layers the time window has taken off the plot.
    Object[] files = dataMap_.keySet().toArray();
    save(files);
  } // saveAllPressed()


  /**
   * Save the tracks of the given files to a file chosen by the user,
   * with thread safety
   */
  protected void save(Object[] files)
  {
    // Asks for an output file on the event thread; cancelling writes nothing.
    JFileChooser chooser = new JFileChooser();
    int returnVal = chooser.showSaveDialog(this);
    if (returnVal != JFileChooser.APPROVE_OPTION) return;

    String delimit = "";
    if (commaDelim_.isSelected()) delimit = delimit+",";
    if (tabDelim_.isSelected()) delimit = delimit+"\t";
    delimit = delimit+delim_.getText();
  
    final File out = chooser.getSelectedFile();
    final String delim = delimit;
    Object[] data = new Object[files.length];
    final boolean append = append_.isSelected();
    final boolean speed = speed_.isSelected();

    // Gets the track lines under the dataMap_ lock. A file with no entry gives null, and the
    // writer skips it.
    synchronized (dataMap_) {
      for (int i = 0; i < files.length; i++) {
        data[i] = dataMap_.get(files[i]);
      }
    }

    // Writing happens on a background thread so a large export does not block the UI.
    Thread t = new Thread(new Runnable() {
      public void run() {
        save(out, append, delim, data, speed);
      }
    });
    t.start();
  } // save(Object[])


  /**
   * Save the given track lines to a file as CSV.
   */
  protected void save(File outFile, boolean append, String delim,
      Object[] data, boolean speed)
  {
    String errMessage = null;
    try {
      PrintStream out = new PrintStream(new BufferedOutputStream(
          new FileOutputStream(outFile.getCanonicalPath(), append)));
      // The header matches the rows written by EMPoint.toCSVString; the speed column is present
      // only when speed is ticked.
      out.println("Cruise"+delim+"Filename"+delim+"PCDateTime"+
        delim+"Lat"+delim+"Lon"+delim+"GPSDate"+delim+"GPSTime"+
        (speed ? delim+"Speed(kn)" : ""));
      for (int i = 0; i < data.length; i++) {
        // Each EMLine here holds the track points built by loadDataSet, one per position fix, and
        // each one becomes one row.
        if (data[i] instanceof EMLine) {
          EMPoint[] file = ((EMLine) data[i]).getData();
          for (int j = 0; j < file.length; j++) {
            out.println(file[j].toCSVString(delim, false, speed));
          }
        }
      }
      out.close();
    }
    catch (Exception e) {
      errMessage = "Save failed: "+e;
      e.printStackTrace();      
    }
    final String err = errMessage;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { saveFinished(outFile, err); }
    });
  } // save(File, boolean, String, Object[], boolean)

  /**
   * Popup notification if the save process succeeded or failed.
   */
  protected void saveFinished(File out, String err)
  {
    // Called on the event thread by both save and convert; a null message means success.
    if (err == null) {
      JOptionPane.showMessageDialog(this, out+" saved", "Save complete",
        JOptionPane.INFORMATION_MESSAGE);
    }
    else {
      JOptionPane.showMessageDialog(this, out+" could not be saved "+err, "Save failed",
        JOptionPane.ERROR_MESSAGE);
    }
  } // saveFinished(File, String)

  /**
   * Synchronized to remove the dataset from the dataMap
   */
  protected void removeDataSet(Object dataset) 
  {
    // The inherited removal runs first, then the entry is dropped from dataMap_ under its lock.
    super.removeDataSet(dataset);
    synchronized (dataMap_) {
      dataMap_.remove(dataset);
    }
    // Reset date stamps of data if necessary
    Date start = null;
    Date end = null;
    // Recomputes the data range from the files that remain, leaving out files with no times; if
    // none remain, the spinners keep their old dates.
    for (Object key : trackMap_.keySet()) {
      EMFile file = (EMFile) key;
      if (file.getStart() == null) continue;
      if (start == null || file.getStart().before(start)) {
        start = file.getStart();
      }
      if (end == null || file.getEnd().after(end)) {
        end = file.getEnd();
      }
    }
    if (start != null) {
      final Date startf = start;
      final Date endf = end;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // Only the data range is reset here. displayRange then redraws the scrollbar; the
          // display window keeps its dates.
          startOfData_.setValue(startf);
          endOfData_.setValue(endf);
          displayRange();
        }
      });
    }
  } // removeDataSet(Object)

  /**
   * Synchronized to remove all datasets from the dataMap
   */
  public void removeAllDatasets() 
  {
    // The date spinners keep their values, and addLine resets them when a file arrives while
    // trackMap_ is empty.
    super.removeAllDatasets();
    synchronized (dataMap_) {
      dataMap_.clear();
    }
  } // removeAllDatasets()

  /**
   * Loads the EM dataset into their respective dataLayers and adds the layers to
   * the plot panel
   * @param selection  All the attributes for a data set
   * @param dataset    Name of data set to load
   * @return the layer for the data set, or null if it is outside the displayed range
   * @throws InterruptedException
   */
  protected DataLayer loadDataSet(Properties selection, 
      String dataset) throws InterruptedException 
  {
    DataLayer retval = null;
    String prefix = ident_+"."+dataset+".";

    // The dataset is registered before reading, and all settings are read back from the keys
    // written by load, with defaults for any that are missing.
    addDataSet(dataset);
    String path = getString(selection, prefix+"path");
    File file = new File(path);
    String cruise = getString(selection, prefix+"cruise");
    long resolution = getInt(selection, prefix+"resolution", 60)*1000L;

    boolean track = getBoolean(selection, prefix+"track", true);
    boolean port1 = getBoolean(selection, prefix+"port1", true);
    boolean port2 = getBoolean(selection, prefix+"port2", true);
    boolean portn = getBoolean(selection, prefix+"portn", false);
    double portscale = getDouble(selection, prefix+"portscale", 1.0);
    boolean stbd1 = getBoolean(selection, prefix+"stbd1", true);
    boolean stbd2 = getBoolean(selection, prefix+"stbd2", true);
    boolean stbdn = getBoolean(selection, prefix+"stbdn", true);
    double stbdscale = getDouble(selection, prefix+"stbdscale", 1.0);
    Color trackColour = getColor(selection, prefix+"trackcolour", 0x1010ff);
    Color s1Colour = getColor(selection, prefix+"stbd1colour", 0x10ff10);
    Color s2Colour = getColor(selection, prefix+"stbd2colour", 0x80ff80);     
    Color snColour = getColor(selection, prefix+"stbdncolour", 0xc0ffc0);  
    Color p1Colour = getColor(selection, prefix+"port1colour", 0xff1010);
    Color p2Colour = getColor(selection, prefix+"port2colour", 0xff8080);   
    Color pnColour = getColor(selection, prefix+"portncolour", 0xffc0c0);  
    // Coverage for a side is computed only when at least one of that side's three lines is wanted.
    boolean port = port1 || port2 || portn;
    boolean stbd = stbd1 || stbd2 || stbdn;
    EMFile surv = new EMFile(file, cruise);
    
    // When an equal EMFile is already in dataMap_, nothing is read, retval stays null, and the
    // file is not layered a second time.
    if (dataMap_.get(surv) == null) {
      // Seven point lists: 0 for the track, 1–3 for port coverage at one time, two times and the
      // scale, and 4–6 for starboard coverage in the same order. The colours array below follows
      // the same order.
      List[] points = new ArrayList[7];
      for (int i = 0; i < points.length; i++) {
        points[i] = new ArrayList();
      }
      
      try {
        // After a failed open the method carries on; an IOException from reading is caught below,
        // and the layer is built from whatever was collected.
        surv.open(true);
      } catch (IOException ioe) {
        JOptionPane.showMessageDialog(this, surv+": "+ioe, "File Problem",
            JOptionPane.OK_OPTION);
      }
      
      try {
        EMPosition pos0 = null;
        EMPosition pos1 = null;
  
        //========================================
        // Set up temporary store for records 
        // between positions
        //========================================
        List<EMRecord> pings = new ArrayList();
        List<EMRuntime> runtimes = new ArrayList();
        EMRecord dr = surv.read();
        while (dr != null) {
          Thread.yield();
          // An interrupt, for example from cancelling, removes the partly loaded dataset and
          // leaves through InterruptedException.
          if (Thread.interrupted()) {
            removeDataSet(surv, dataset);
            throw new InterruptedException();
          }
          dr = surv.read();
          // Pings and runtimes pile up until a position fix arrives. Each fix then places the
          // pings collected since the previous fix; pings after the last fix are not placed.
          if (dr == null || dr instanceof EMPosition) {
            if (dr != null) { // New position
              /**
               * Move back one position in the data Interpolate a position
               * for each ping that falls between two position records
               * Store it as a data mapping
               */
              if (pos1 != null) { 
                // The fix interval moves forward. Pings read before the very first fix are still
                // in the list and are placed in the first interval with a negative dtd, which
                // extrapolates backwards.
                pos0 = pos1;
                pos1 = (EMPosition) dr;
                for (int i = 0; i < pings.size(); i++) {
                  EMRecord depth = pings.get(i);
                  // Leading runtimes are dropped while the next one is earlier than the ping, so
                  // element 0 is the runtime in force. For example, with runtimes at 09:00, 09:30
                  // and 10:00 and a ping at 09:45, 09:00 is dropped and 09:30 is used. The list
                  // carries over between intervals.
                  while (runtimes.size() > 1 && runtimes.get(1).getTime().before(depth.getTime()))
                    runtimes.remove(0);
                  EMRuntime runtime = (runtimes.size() == 0 ? null : runtimes.get(0));
  
                  long t0 = pos0.getTime().getTime();
                  long t1 = pos1.getTime().getTime();
                  long td = depth.getTime().getTime();
                  long dt = t1 - t0; // Total change in time between positions 
  
                  long dtd = td - t0; // Change in time between position 1 and the
                  // depth:
                  
                  // Protect against bad dt values due to weird position pairs? 
                  if (dt == 0) dt = 1;
                  // Latitude and longitude of position 1
                  double l0 = pos0.getLatitude();
                  double l1 = pos1.getLatitude();
                  double g0 = pos0.getLongitude();
                  double g1 = pos1.getLongitude();
                  
                  // Calculate the Latitude and longitude between the two recorded
                  // position points
                  double latitude = l0+(l1-l0)/dt*(dtd);
                  double longitude = g0+(g1-g0)/dt*(dtd);
                  // Scale factors for the ping's latitude: the coverage x offset is multiplied by
                  // m2g and added to longitude, and the y offset by m2l and added to latitude.
                  double m2g = Coordinate.m2deglongitude(latitude);
                  double m2l = Coordinate.m2deglatitude(latitude);
                  // Port coverage comes from getCoverage(true) and starboard from
                  // getCoverage(false). Each line adds the scaled offset to the interpolated
                  // position, times 1, 2 or the chosen scale.
                  if (port) {
                    Point2D p = null;
                    if (depth instanceof EMDepth) {
                      p = ((EMDepth) depth).getCoverage(true);
                    } else if (depth instanceof EMXYZ) {
                      p = ((EMXYZ) depth).getCoverage(true);
                    }
                    if (port1) points[1].add(new EMPoint(depth, runtime,
                        longitude+m2g*(p.getX()), latitude+m2l*(p.getY())));
                    if (port2) points[2].add(new EMPoint(depth, runtime,
                        longitude+2*m2g*(p.getX()), latitude+2*m2l*(p.getY())));
                    if (portn) points[3].add(new EMPoint(depth, runtime,
                        longitude+portscale*m2g*(p.getX()), latitude
                            +portscale*m2l*(p.getY())));
                  }
                  if (stbd) {
                    Point2D p = null;
                    if (depth instanceof EMDepth) {
                      p = ((EMDepth) depth).getCoverage(false);
                    } else if (depth instanceof EMXYZ) {
                      p = ((EMXYZ) depth).getCoverage(false);
                    }
                    if (stbd1) points[4].add(new EMPoint(depth, runtime,
                        longitude+m2g*(p.getX()), latitude+m2l*(p.getY())));
                    if (stbd2) points[5].add(new EMPoint(depth, runtime,
                        longitude+2*m2g*(p.getX()), latitude+2*m2l*(p.getY())));
                    if (stbdn) points[6].add(new EMPoint(depth, runtime,
                        longitude+stbdscale*m2g*(p.getX()), latitude
                            +stbdscale*m2l*(p.getY())));
                  }
                }
                // Cleared so the next interval places only the pings read after this fix.
                pings.clear();
              } else { // Starting point 
                pos1 = (EMPosition) dr;
              }
              // Every fix, the first one included, becomes one point on the ship track.
              points[0].add(new EMPoint(pos1));
            }
          } else if (dr instanceof EMDepth) {
            pings.add(dr);
          } else if (dr instanceof EMXYZ) {
            pings.add(dr);
          } else if (dr instanceof EMRuntime) {
            runtimes.add((EMRuntime)dr);
          }
        }
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
      try {
        surv.close();
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
      // The track line is kept for saving even when it is not shown.
      EMLine line = new EMLine(surv, (EMPoint[]) points[0].toArray(new EMPoint[0]));
      // Clearing the list hides the track polyline but leaves the saved line above unchanged.
      if (!track) points[0].clear();
      // A set is built for every list, even an empty one, so set i keeps colours[i].
      GeoPolylineSet[] sets = new GeoPolylineSet[points.length];
      for (int i = 0; i < points.length; i++) {
        sets[i] = new GeoPolylineSet(new EMLine(surv, (EMPoint[]) points[i].toArray(new EMPoint[0])));
      }
      Color[] colours = new Color[] {
          trackColour, p1Colour, p2Colour, pnColour, s1Colour, s2Colour, snColour };
      retval = new GeogPolylineDataLayer(sets, colours, null, null);
      
      // Must come before the trackMap_ put, because addLine checks whether trackMap_ is empty.
      addLine(surv, line);
      synchronized (trackMap_) {
        // Any earlier layer for an equal file is replaced and taken off the region.
        DataLayer old = trackMap_.put(surv, retval);
        if (old != null) region_.removeDataLayer(old);
      }
    }
    Date end = surv.getEnd();
    Date start = surv.getStart();
    // The layer stays stored in trackMap_, but it is returned for display only when its file has
    // both times and overlaps the window, using the same boundary rule as showRange.
    if (start == null || end == null || 
      end.before(startOfDisplay_.getDate()) || 
      start.after(endOfDisplay_.getDate())) {
      retval = null;
    }
    return retval;
  } // loadDataSet(Properties, String)
  
  /**
   * Create the dataListener for the component. For showing what depth records
   * each point consists of. Also show the EMEchogram display
   */
  public JComponent getDisplay() {
    // The record view sits above the echogram. Selecting an EMPoint shows its runtime, if any, and
    // then its record.
    final EMRecord.Display record = new EMRecord.Display();
    final JCheckBox show = new JCheckBox("Show echogram");
    show.setToolTipText("Enable/Disable view of echograms for performance reasons");
    show.setSelected(false);
    final EMEchogramLoader echogram = new EMEchogramLoader(region_, false);

    addDataListener(new DataListener() {
      public void receive(Object o) {
        if (o instanceof EMPoint) {
          final EMPoint p = (EMPoint) o;
          EMRuntime runtime = p.getRuntime();
          if (runtime != null) record.display(runtime);
          record.display(p.getRecord());
          // Echograms are fetched on a new thread for each selection, and only while the box is
          // ticked.
          if (show.isSelected()) {
            new Thread(new Runnable() {
              public void run() {
                echogram.show(p.getFile(), p.getFilePointer());
              }
            }).start();
          }
        }
      }
    });
    JComponent showPane = new Box(BoxLayout.LINE_AXIS);
    showPane.add(show);
    showPane.add(Box.createGlue());
    JComponent pane = new Box(BoxLayout.PAGE_AXIS);
    pane.add(showPane);
    pane.add(echogram);
    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, record,
        new RemovablePane(pane));
    // The record view gets 95% of any extra height.
    splitPane.setResizeWeight(0.95);
    return splitPane;
  } // getDisplay()

  /**
   * Display the precise EM data at the current mouse position
   */
  public JComponent getMouseDisplay()
  {
    // Without a region there is nothing to listen to, so null is returned.
    if (region_ == null) return null;
    final JLabel retval = new JLabel(" ");
    region_.getPlotPanel().getDrawingComponent().addMouseMotionListener(
      new MouseMotionAdapter() { 
        public void mouseMoved(MouseEvent me) {
          EMPoint n = (EMPoint) getNearest(me.getPoint());
          if (n == null) {
            // A single space keeps the label's height when there is no nearest point.
            retval.setText(" ");
          } else {
            retval.setText("EM: "+n.getRecord().toCSVString(", ",true));
          }
        }
      }
    );
    return retval;
  } // getMouseDisplay()
  
  /**
   * Get the point nearest the last mouse motion event.
   * @param point  The position of the mouse
   * @return       the nearest EMPoint, or null if none was found
   */
  public Object getNearest(Point point) 
  {
    // Repeating the last mouse position returns the cached result. Only hits are cached, so a miss
    // is searched again every time.
    if (point.equals(lastPoint_)) return lastNearest_;
  
    double min = Double.MAX_VALUE;
    Object near = null;
    int set = -1;
    DataLayer layer = null;
    // The geographic mouse position is used to compare candidates from different layers on one
    // scale.
    GeoPoint gpoint = region_.geogFromScreen(Screen.toLogical(point));
    synchronized (trackMap_) {
      for (Object op : trackMap_.keySet()) {
        DataLayer dlayer = (DataLayer) trackMap_.get(op);
        if (dlayer == null) continue;
        if (!region_.contains(dlayer)) continue;
        if (dlayer instanceof PolylineDataLayer) {
          PolylineDataLayer pdlayer = (PolylineDataLayer) dlayer;
          // Each visible polyline layer proposes its nearest point: which[0] is used as the set
          // index and which[2] as the point index within the EMLine.
          int[] which = pdlayer.findNearestPoint(point, 500f, 0);
          if (which == null) continue;
          EMLine line = (EMLine) pdlayer.getPolylineByIndex(which);
          if (line == null) continue;
          EMPoint spoint = line.getPoint(which[2]);
          double dist = spoint.distance(gpoint);
          // The closest candidate across all layers wins and is stored, with its set and layer, in
          // the inherited last-nearest fields.
          if (dist < min) {
            min = dist;
            near = spoint;
            set = which[0];
            layer = dlayer;
          }
        }
      }
    }
    if (near == null) return null;
    
    lastPoint_ = point;
    lastNearest_ = near;
    lastSet_ = set;
    lastLayer_ = layer;
    
    return near;
  } // getNearest(Point)

  /**
   * Main method. No proper input checking.
   * @param args  Optional args
   */
  public static void main(String[] args)
  {
    // A stand-alone viewer: a plot panel with a Mercator region, an optional coastline, this
    // loader on the left and its record display on the right.
    PlotPanel pp = null;
    try {
      pp = new PlotPanel();
    }
    catch (NoClassDefFoundError ncdfe) {
      System.out.println("Check DISPLAY environment");
      System.exit(1);
    }
    catch (Throwable t) {  
      System.out.println("Check DISPLAY environment");
      t.printStackTrace();
      System.exit(1);
    }
    pp.setTitle("Cruise track");
    MapProjection proj = new Mercator(150);

    final ProjectionPlotRegion region =
        new ProjectionPlotRegion(pp, proj, new EastNorth(0, -3000000),
            45000000, true, false);
    try {
      pp.addPlotRegion(region);
    }
    catch (PlotException pe) {
      pe.printStackTrace();
    }
    
    //========================================
    // Load world coastline
    //========================================
    MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
             
    try {
      // The coastline file path comes from the "echo.coast" system property, with a built-in
      // default; if it is missing the viewer runs without a coastline.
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

    // The status bar
    final JLabel mouse = new JLabel(" ");
    final JLabel nearest = new JLabel(" ");
    
    //========================================
    // The SurveyLoader for this DataLayer
    //========================================
    final EMSurveyLoader sv = new EMSurveyLoader(region);
    JComponent display = sv.getDisplay();

    final JComponent leftPane = new JPanel(new BorderLayout());
    leftPane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
    leftPane.add(mouse, BorderLayout.NORTH);
    leftPane.add(nearest, BorderLayout.SOUTH);
    leftPane.add(sv, BorderLayout.WEST);
    
    final JFrame frame = new JFrame("Example Survey Lab EMFiles");
    Container pane = frame.getContentPane();
    pane.setLayout(new GridLayout(1, 0));
    pane.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, display));
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    
    //========================================
    // Add mouse motion listener to update mouse status bar
    //========================================
    pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
      // The status lines show the mouse position and the nearest EMPoint. The nearest line keeps
      // its last text when no point is found.
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        mouse.setText("Mouse: "+region.geogFromScreen(Screen.toLogical(p)));
        EMPoint n = (EMPoint) sv.getNearest(p);
        if (n != null) {
          nearest.setText("Nearest: "+n.toCSVString(", ", true, false));
        }
      }
    });
    frame.pack();
    frame.setSize(1000, 700);
    frame.setVisible(true);
  } // main(String[])

  //============================================================================
  // Nested classes
  //============================================================================

  /** A coloured button for selecting a colour */
  public static class ColourButton extends JButton {

    //===========================================================
    // Constructor
    //===========================================================
    public ColourButton()
    {
      // The chosen colour is kept as the button's background. The dialog opens with the tooltip as
      // its title and the current colour selected, and cancelling leaves the colour unchanged.
      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          Color colour = JColorChooser.showDialog(ColourButton.this,
              getToolTipText(), getBackground());
          if (colour != null) setBackground(colour);
        }
      });
      // A small square swatch.
      setPreferredSize(new Dimension(12, 12));
    } // ColourButton()
    
    //=============================================================
    // Public methods
    //=============================================================
    public Color getColor()
    {
      // The background is the stored colour.
      return getBackground();
    } // getColor()
  
    public void setColor(int red, int green, int blue)
    {
      setBackground(new Color(red, green, blue));
    } // setColor(int, int, int)
  
    public void setColor(Color colour)
    {
      setBackground(colour);
    } // setColor(Color)
  
  } // class ColourButton

} // class EMSurveyLoader
