/*
 * Swing side panel that loads ES60 echosounder files on background threads and turns their NMEA
 * position fixes into a track polyline and a record array per file. It draws those tracks on a map
 * plot region. Loading fills two TreeMaps keyed by file: trackMap_ holds the polylines and
 * dataMap_ holds the records, and both are updated together under the trackMap_ lock. viewFiles
 * then rebuilds the file list, currFiles_ and the plot layer from them. Mouse lookups map the
 * track point found by the plot layer back through currFiles_ and dataMap_ to a record. CSV export
 * either writes already loaded records, or reads files straight through convert without storing
 * them, thinning points with include; main wraps the panel in a standalone map window.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.IntegerSpinner;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.ES60NMEA;
import au.jalrara.marine.echo.data.es60.ES60Record;

import java.awt.Container;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * User interface for ES60Files.
 **/
public class ES60SurveyView extends javax.swing.JComponent
{
  /**
   * Number of milliseconds in a day
   **/
  public static final long MILLIS_PER_DAY = 24*60*60*1000L;

  // PlotPanel and related elements that display the vessel track.
  /**
   * Plot region used to display vessel track
   **/
  protected ProjectionPlotRegion region_;

  /**
   * Maps loaded files on to displayed polylines for each file/ship
   **/
  protected Map<ES60File, GeoPolylineSet> trackMap_;

  /**
   * Maps loaded files on to data points for each file
   **/
  protected Map<ES60File, ES60NMEA[] > dataMap_ = new TreeMap<ES60File,ES60NMEA[] >();

  /**
   * Array of currently loaded files, corresponding to the trackMap_ polylines
   **/
  protected ES60File[] currFiles_;

  /**
   * GeogPolylineDataLayer of vessel tracks
   **/
  protected au.jalrara.dmpl.plot.primitives.PolylineDataLayer trackData_;

  /**
   * Maintains list of threads reading files. Allows multiple files to be
   * read at once.
   **/
  protected Collection<Thread> loadThreads_;

  /**
   * Last mouse point and vessel identified for this
   **/
  protected java.awt.Point lastPoint_;
  /**
   * Index triple from findNearestPoint, cached with lastPoint_. Element 0 indexes currFiles_ and
   * element 2 indexes that file's record array in dataMap_. It stays null until the first lookup
   * that finds a point.
   */
  protected int[] lastNearest_;

  /**
   * Last path visited by file chooser
   **/
  protected java.io.File lastPath_;

  // Fields
  protected javax.swing.JTextField cruise_;
  /**
   * Shows currFiles_. Its selection enables Remove and Save through setFile, and supplies the
   * files for savePressed and removePressed.
   */
  protected javax.swing.JList files_;
  /**
   * Value is in seconds; readers multiply it by 1000 to get the millisecond resolution passed to
   * include.
   */
  protected IntegerSpinner resolution_;
  /**
   * Both buttons share one ButtonGroup, so only resolveGPS_ needs reading: unselected means record
   * (PC) timestamps are used.
   */
  protected javax.swing.JRadioButton resolveRecord_, resolveGPS_;
  /**
   * These four buttons share one ButtonGroup. allNmea_ is never read itself; it is the fallback
   * case when none of the other three is selected.
   */
  protected javax.swing.JRadioButton allNmea_, ggaOnly_;
  protected javax.swing.JRadioButton gllOnly_;
  protected javax.swing.JRadioButton rmcOnly_;
  protected javax.swing.JCheckBox showLegend_;
  /**
   * Free text appended after any comma or tab from the check boxes when building the CSV
   * delimiter.
   */
  protected javax.swing.JTextField delim_;
  /**
   * The two delimiter boxes are not exclusive; each adds its character to the delimiter. speed_
   * adds a Speed_kn header column and passes the flag to toCSVString.
   */
  protected javax.swing.JCheckBox commaDelim_, tabDelim_, speed_;
  /**
   * Used as the append flag of FileOutputStream; the header line is still written on every save.
   */
  protected javax.swing.JCheckBox append_;
  /**
   * removeButton_, saveButton_ and cancelButton_ are fields because their enabled state changes
   * after construction; the other buttons are locals.
   */
  protected javax.swing.JButton loadButton_;
  protected javax.swing.JButton removeButton_;
  protected javax.swing.JButton saveButton_;
  protected javax.swing.JButton cancelButton_;


  /**
   * Convenience Constructor
   **/
  public ES60SurveyView(ProjectionPlotRegion region) {
    // this() must run first: it creates trackData_, which setRegion then attaches to the region.
    this();
    setRegion(region);
  }


  /**
   * Set the plot region being used
   **/
  public void setRegion(ProjectionPlotRegion region) {
    region_ = region;
    // A PlotException is only printed; region_ keeps the new region even when the track layer was
    // not added.
    try {
      region_.addDataLayer(trackData_);
    } catch (PlotException pe) {
      pe.printStackTrace();
    }
  }


  /**
   * Constructor
   **/
  public ES60SurveyView() {
    // Init
    trackMap_ = new TreeMap<ES60File, GeoPolylineSet >();
    // This is the layer that setRegion attaches and that viewFiles feeds with polyline sets and
    // labels.
    trackData_ = new au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer();

    // Selection in vessel track causes selection callback for data point
    trackData_.addDataSelectionListener(new au.jalrara.dmpl.plot.primitives.DataSelectionListener() {
      public void dataSelected(au.jalrara.dmpl.plot.primitives.DataSelectionEvent e) {
        // TODO Complete
      }
    });

    // A Vector because load threads remove themselves from it while cancelPressed and the event
    // thread read it; Vector methods are synchronized.
    loadThreads_ = new java.util.Vector<Thread>();

    // Fields
    cruise_ = new javax.swing.JTextField("");
    cruise_.setToolTipText("Name to give to cruises when loading");
    java.awt.Dimension cruisePref = cruise_.getPreferredSize();
    java.awt.Dimension cruiseMax = cruise_.getMaximumSize();
    // Pinning the maximum height to the preferred height stops the vertical BoxLayout from
    // stretching the text field.
    cruiseMax.height = cruisePref.height;
    cruise_.setMaximumSize(cruiseMax);
    javax.swing.JLabel cruise = new javax.swing.JLabel("Cruise:");
    cruise.setLabelFor(cruise_);
    cruise.setDisplayedMnemonic('C');

    // All sentences is the initial choice; the ButtonGroup below keeps exactly one of the four
    // selected.
    allNmea_ = new javax.swing.JRadioButton("All NMEA sentences", true);
    allNmea_.setToolTipText("Load information on all NMEA sentences");
    allNmea_.setMnemonic('N');
    ggaOnly_ = new javax.swing.JRadioButton("Only GGA sentences", false);
    ggaOnly_.setToolTipText("Load information from NMEA GGA sentences only");
    ggaOnly_.setMnemonic('G');
    gllOnly_ = new javax.swing.JRadioButton("Only GLL sentences", false);
    gllOnly_.setToolTipText("Load information from NMEA GLL sentences only");
    rmcOnly_ = new javax.swing.JRadioButton("Only RMC sentences", false);
    rmcOnly_.setToolTipText("Load information from NMEA RMC sentences only");
    javax.swing.ButtonGroup sentences = new javax.swing.ButtonGroup();
    sentences.add(allNmea_);
    sentences.add(ggaOnly_);
    sentences.add(gllOnly_);
    sentences.add(rmcOnly_);

    showLegend_ = new javax.swing.JCheckBox("Show Legend");
    showLegend_.setToolTipText("Show file names and line colours in plot");
    // Toggling the legend rebuilds the layer, and viewFiles sets or clears the labels according to
    // this box.
    showLegend_.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        viewFiles();
      }
    });

    // Starts empty; viewFiles replaces the contents with the currently loaded files.
    files_ = new javax.swing.JList(new ES60File[0]);

    files_.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
      public void valueChanged(javax.swing.event.ListSelectionEvent e) {
        setFile();
      }
    });

    resolution_ = new IntegerSpinner(60, 6, "Enter the time resolution of data to read, in seconds");
    // The maximum size is capped at the preferred size so the horizontal box does not stretch the
    // spinner.
    resolution_.setMaximumSize(resolution_.getPreferredSize());
    javax.swing.JLabel resLabel = new javax.swing.JLabel("Resolution");
    resLabel.setLabelFor(resolution_);
    resLabel.setDisplayedMnemonic('R');
    // Record (logging PC) timestamps are the default basis for thinning.
    resolveRecord_ = new javax.swing.JRadioButton("Telegram", true);
    resolveRecord_.setToolTipText("Determine resolution from logged timestamp (logging PC)");
    resolveGPS_ = new javax.swing.JRadioButton("GPS", false);
    resolveGPS_.setToolTipText("Determine resolution from GPS timestamps if available");
    javax.swing.ButtonGroup resolveGroup = new javax.swing.ButtonGroup();
    resolveGroup.add(resolveGPS_);
    resolveGroup.add(resolveRecord_);
    javax.swing.Box resPane = new javax.swing.Box(javax.swing.BoxLayout.X_AXIS);
    resPane.add(resLabel);
    resPane.add(resolution_);
    resPane.add(resolveRecord_);
    resPane.add(resolveGPS_);
    // Trailing glue keeps the resolution controls packed to the left.
    resPane.add(javax.swing.Box.createHorizontalGlue());

    commaDelim_ = new javax.swing.JCheckBox("Comma delimited");
    commaDelim_.setToolTipText("Saved CSV files should be comma delimited");
    commaDelim_.setMnemonic('M');
    // The delimiter is built from these pieces in a fixed order: with comma and tab both checked
    // and "|" typed, the result is ",\t|".
    commaDelim_.setSelected(true);
    tabDelim_ = new javax.swing.JCheckBox("Tab delimited");
    tabDelim_.setToolTipText("Saved CSV files should be tab delimited");
    tabDelim_.setMnemonic('T');
    delim_ = new javax.swing.JTextField(10);
    delim_.setToolTipText("Delimiter string to use when saving CSV files");
    delim_.setMaximumSize(delim_.getPreferredSize());
    javax.swing.JLabel delim = new javax.swing.JLabel("Delimiter:");
    delim.setLabelFor(delim_);
    delim.setDisplayedMnemonic('D');

    javax.swing.Box delimPane = new javax.swing.Box(javax.swing.BoxLayout.X_AXIS);
    delimPane.add(delim);
    delimPane.add(delim_);

    speed_ = new javax.swing.JCheckBox("Print speed");
    speed_.setToolTipText("Calculate and print approximate speed in CSV files");
    speed_.setMnemonic('P');
    speed_.setSelected(true);

    append_ = new javax.swing.JCheckBox("Append");
    append_.setToolTipText("Append rather than overwriting when saving to CSV file");
    append_.setMnemonic('A');

    loadButton_ = new javax.swing.JButton("Load");
    loadButton_.setToolTipText("Select files to load");
    loadButton_.setMnemonic('L');
    loadButton_.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        loadPressed();
      }
    });

    saveButton_ = new javax.swing.JButton("Save as CSV");
    saveButton_.setToolTipText("Save tracks for selected files to a CSV file");
    saveButton_.setMnemonic('S');
    // Disabled until setFile sees a selection in the file list.
    saveButton_.setEnabled(false);
    saveButton_.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        savePressed();
      }
    });

    // Save All is never disabled; with nothing loaded it writes only the header.
    javax.swing.JButton saveAllButton = new javax.swing.JButton("Save All as CSV");
    saveAllButton.setToolTipText("Save all loaded tracks to a CSV file");
    saveAllButton.setMnemonic('V');
    saveAllButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        saveAllPressed();
      }
    });

    javax.swing.JButton convertButton = new javax.swing.JButton("Convert to CSV");
    convertButton.setToolTipText("Convert ES60 tracks to CSV without loading");
    convertButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        convertPressed();
      }
    });

    removeButton_ = new javax.swing.JButton("Remove");
    removeButton_.setToolTipText("Remove tracks for selected files");
    removeButton_.setMnemonic('M');
    removeButton_.setEnabled(false);
    removeButton_.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        removePressed();
      }
    });

    javax.swing.JButton removeAllButton = new javax.swing.JButton("Remove All");
    removeAllButton.setToolTipText("Remove all loaded tracks");
    removeAllButton.setMnemonic('A');
    removeAllButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        removeAllPressed();
      }
    });

    cancelButton_ = new javax.swing.JButton("Cancel");
    cancelButton_.setToolTipText("Abort all current load operations");
    // Enabled when a load thread starts. It is disabled again by cancelPressed or loadFiles once
    // loadThreads_ is empty.
    cancelButton_.setEnabled(false);
    cancelButton_.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        cancelPressed();
      }
    });

    // Setup box
    setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
    add(resPane);
    add(cruise);
    add(cruise_);
    add(allNmea_);
    add(ggaOnly_);
    add(gllOnly_);
    add(rmcOnly_);
    add(loadButton_);
    add(cancelButton_);
    add(showLegend_);
    add(new javax.swing.JScrollPane(files_));
    add(speed_);
    add(commaDelim_);
    add(tabDelim_);
    add(delimPane);
    add(append_);
    add(removeButton_);
    add(removeAllButton);
    add(saveButton_);
    add(saveAllButton);
    add(convertButton);

  }


  /**
   * Called when a file is selected in the file list
   **/
  protected void setFile() {
    Object s = files_.getSelectedValue();
    // getSelectedValue is null when nothing is selected, so both buttons track whether any
    // selection exists.
    removeButton_.setEnabled(s != null);
    saveButton_.setEnabled(s != null);
  }


  /**
   * Load button has been pushed
   **/
  protected void loadPressed() {
    // Choose files to load
    javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(lastPath_);
    chooser.setMultiSelectionEnabled(true);
    chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
      public boolean accept(java.io.File f) {
        // These filters compare suffixes case-sensitively, unlike the lowercased comparison in
        // convertPressed.
        if (f.isDirectory() || f.getName().endsWith(".out") || f.getName().endsWith(".raw")) return true;
        else return false;
      }
      public String getDescription() {
        return "*.out and *.raw files";
      }
    });
    chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
      public boolean accept(java.io.File f) {
        if (f.isDirectory() || f.getName().endsWith(".out")) return true;
        else return false;
      }
      public String getDescription() {
        return "*.out files";
      }
    });
    chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
      public boolean accept(java.io.File f) {
        if (f.isDirectory() || f.getName().endsWith(".raw")) return true;
        else return false;
      }
      public String getDescription() {
        return "*.raw files";
      }
    });

    int returnVal = chooser.showOpenDialog(this);
    // Anything other than approval, such as cancel or error, aborts the load with nothing started.
    if (returnVal != javax.swing.JFileChooser.APPROVE_OPTION) return;
    final java.io.File[] files = chooser.getSelectedFiles();
    // For example, a spinner value of 60 gives 60000 ms.
    final long resolution = resolution_.getValue() * 1000L; // Seconds to millis
    final boolean resolve = resolveGPS_.isSelected();
    final String cruise = cruise_.getText();
    // The int code is widened to long when passed to loadFiles.
    final int sentences;
    // Sentence types are given by their ASCII codes ("GGA", "GLL", "RMC")
    if (ggaOnly_.isSelected()) {
      sentences = 0x474741;
    } else if (gllOnly_.isSelected()) {
      sentences = 0x474C4C;
    } else if (rmcOnly_.isSelected()) {
      sentences = 0x524D43;
    } else {
      sentences = 0x0;
    }
    // All settings are copied into finals before the thread starts, so later changes to the
    // controls do not affect this load.
    Thread t = new Thread(new Runnable() {
      public void run() {
        loadFiles(files, cruise, resolution, resolve, sentences);
      }
    });
    // The thread is registered before it starts. A fast thread then cannot remove itself before it
    // is added, and Cancel can reach it at once.
    loadThreads_.add(t);
    cancelButton_.setEnabled(true);
    // One step below the creating thread's priority, so reading yields to the user interface.
    t.setPriority(t.getPriority() - 1);

    t.start();

    // Remember this path for the next file chooser
    if (files.length > 0) {
      // The directory of the first selected file becomes the start directory of the next load or
      // convert dialog.
      lastPath_ = files[0].getParentFile();
    }
  }


  /**
   * Convert button has been pushed. Convert ES60 tracks to CSV without
   * loading.
   **/
  protected void convertPressed() {
    // Choose files to load
    javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(lastPath_);
    chooser.setMultiSelectionEnabled(true);
    chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
      public boolean accept(java.io.File f) {
        // Suffixes are lowercased first, so ".RAW" and ".Out" also match.
        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".out") || f.getName().toLowerCase().endsWith(".raw")) return true;
        else return false;
      }
      public String getDescription() {
        return "*.out and *.raw files";
      }
    });
    chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
      public boolean accept(java.io.File f) {
        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".out")) return true;
        else return false;
      }
      public String getDescription() {
        return "*.out files";
      }
    });
    chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
      public boolean accept(java.io.File f) {
        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".raw")) return true;
        else return false;
      }
      public String getDescription() {
        return "*.raw files";
      }
    });

    int returnVal = chooser.showOpenDialog(this);
    if (returnVal != javax.swing.JFileChooser.APPROVE_OPTION) return;

    // Reading info
    final java.io.File[] files = chooser.getSelectedFiles();
    // Remember this path for the next file chooser
    if (files.length > 0) {
      // Stored before the output dialog, so the input directory is remembered even if the save
      // dialog is cancelled.
      lastPath_ = files[0].getParentFile();
    }

    final long resolution = resolution_.getValue() * 1000L; // Seconds to millis
    final boolean resolve = resolveGPS_.isSelected();
    final String cruise = cruise_.getText();
    final int sentences;
    // Sentence types are given by their ASCII codes ("GGA", "GLL", "RMC")
    if (ggaOnly_.isSelected()) {
      sentences = 0x474741;
    } else if (gllOnly_.isSelected()) {
      sentences = 0x474C4C;
    } else if (rmcOnly_.isSelected()) {
      sentences = 0x524D43;
    } else {
      sentences = 0x0;
    }

    // Get output file
    chooser = new javax.swing.JFileChooser();
    chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
      public boolean accept(java.io.File f) {
        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".csv")) return true;
        else return false;
      }
      public String getDescription() {
        return "*.csv files";
      }
    });

    // Cancelling the output dialog aborts the conversion; no file is read.
    if (chooser.showSaveDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) return;

    // Get fields to print and field delimiter
    String delimit = "";
    if (commaDelim_.isSelected()) delimit += ",";
    if (tabDelim_.isSelected()) delimit += "\t";
    // Same delimiter rule as save: comma, then tab, then the typed text.
    delimit += delim_.getText();

    final java.io.File out = chooser.getSelectedFile();
    final String delim = delimit;
    final boolean append = append_.isSelected();
    final boolean speed = speed_.isSelected();

    // Read and convert data points
    Thread t = new Thread(new Runnable() {
      public void run() {
        convert(files, cruise, resolution, resolve, sentences, out, append, delim, speed);
      }
    });
    t.start();
  }


  /**
   * Convert specified files to CSV
   **/
  protected void convert(java.io.File[] files, String cruise, long resolution, boolean resolve, int sentences, java.io.File outFile, boolean append, String delim, boolean speed) {
    // Stays null on success; saveFinished uses this to choose between the success and failure
    // dialogs.
    String errMessage = null;
    try {
      // The append flag decides between overwriting and extending. A failure to open jumps to the
      // outer catch and reports the whole conversion as failed.
      java.io.PrintStream out = new java.io.PrintStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(outFile.getCanonicalPath(), append)));

      // Header
      out.println("Cruise" + delim + "Filename" + delim + "PCDateTime" + delim + "Lat" + delim + "Lon" + delim + "GPSDate" + delim + "GPSTime" + (speed ? (delim + "Speed_kn") : ""));

      // Files
      for (int j = 0; j < files.length; ++j) {
        ES60File surv = new ES60File(files[j], cruise);
        try {
          // A file that cannot be opened gets an error dialog and is skipped; the remaining files
          // still convert.
          surv.open();
        } catch (java.io.IOException ioe) {
          javax.swing.JOptionPane.showMessageDialog(this, surv + ": " + ioe, "File Problem", javax.swing.JOptionPane.ERROR_MESSAGE);
          continue;
        }

        ES60NMEA dr = surv.readPoint(sentences);
        // head holds the first record of the current time bucket. It is written when a later
        // record falls in a new bucket. With 60 s resolution and records at 12:00:10, 12:00:30 and
        // 12:01:05, 12:00:30 is skipped, 12:00:10 is written when 12:01:05 arrives, and 12:01:05
        // is written at end of file.
        ES60NMEA head = dr;

        // If the first read returns null, the loop never runs and the file adds no rows.
        while (dr != null) {
          // Yields between records so the event thread stays responsive during long conversions.
          Thread.yield();
          dr = surv.readPoint(sentences);

          if (dr == null) {
            // The final head is written without the hasPos check applied inside the loop.
            out.println(head.toCSVString(delim, false, speed));
          } else if (include(head, dr, resolution, resolve)) {
            // Has lat/lon info?
            if (!head.hasPos()) {
              // No, dump the record chain for debugging
              ES60Record debug = head;
              System.err.println("head problem:");
              while (debug != null) {
                System.err.println("     " + debug.toCSVString("\t", true));
                debug = debug.getNext();
              }
            } else {
              out.println(head.toCSVString(delim, false, speed));
            }

            head = dr;
          }
        }

        // A failure while closing falls to the outer catch, ending the whole conversion with a
        // failure message.
        surv.close();
      }

      // Closing flushes the buffered stream; rows may be lost if this line is skipped by an
      // exception.
      out.close();
    } catch (Exception e) {
      errMessage = "Save failed: " + e;
      e.printStackTrace();
    }

    final String err = errMessage;
    // saveFinished shows a dialog, so it is queued on the event dispatch thread instead of running
    // on this worker.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        saveFinished(outFile, err);
      }
    });
  }


  /**
   * Check whether a point should be included in readings determined
   * by whether the GPS or record readings are used and the maximum
   * resolution accepted.
   *
   * @return True if the point should be included
   **/
  protected final boolean include(ES60NMEA head, ES60NMEA dr, long resolution, boolean gps) {
    // A zero resolution disables thinning, so every record is kept; it also avoids division by
    // zero below.
    if (resolution == 0) return true;

    if (gps) {
      Date hd = head.getNmeaTime();
      long hdt = (hd == null ? 0 : hd.getTime());
      Date drd = dr.getNmeaTime();
      long drt = (drd == null ? 0 : drd.getTime());
      // GPS branch keeps the new point only when the times fall in different resolution buckets.
      // The difference of bucket numbers is reduced modulo a day, and a missing NMEA time counts
      // as 0. With a resolution of 60000 ms, 12:00:10 and 12:00:50 share bucket 720 and the point
      // is not kept, while 12:00:50 and 12:01:10 fall in buckets 720 and 721 and it is.
      if (((hdt / resolution) - (drt / resolution)) % MILLIS_PER_DAY != 0) {
        return true;
      } else {
        return false;
      }
    } else {
      // Record branch: integer division puts PC timestamps into resolution-wide buckets. With
      // 60000 ms, 12:00:59.999 and 12:01:00.000 are 1 ms apart but in different buckets, so the
      // point is kept.
      if (head.getTime().getTime() / resolution != dr.getTime().getTime() / resolution) {
        return true;
      } else {
        return false;
      }
    }
  }


  /**
   * A save button has been pushed
   **/
  protected void savePressed() {
    // Get position reports for these vessels
    Object[] files = files_.getSelectedValues();
    save(files);
  }


  /**
   * Save all button pushed
   **/
  protected void saveAllPressed() {
    // Get position reports for these vessels
    Object[] files = trackMap_.keySet().toArray();
    save(files);
  }


  /**
   * Save vessel track specified (CSV format)
   **/
  protected void save(Object[] files) {
    // Get file in which to store files data
    javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
    int returnVal = chooser.showSaveDialog(this);
    if (returnVal != javax.swing.JFileChooser.APPROVE_OPTION) return;

    // Get fields to print and field delimiter
    String delimit = "";
    if (commaDelim_.isSelected()) delimit += ",";
    if (tabDelim_.isSelected()) delimit += "\t";
    delimit += delim_.getText();

    // Pull data points out of map
    final java.io.File out = chooser.getSelectedFile();
    final String delim = delimit;
    // One entry per file, each an ES60NMEA array or null if the file has since been removed; the
    // writer skips anything that is not an array.
    final Object[] data = new Object[files.length];
    final boolean append = append_.isSelected();
    final boolean speed = speed_.isSelected();
    // dataMap_ is guarded by the same trackMap_ lock that loadFiles and the remove actions hold,
    // so lookups never see a half-updated pair.
    synchronized (trackMap_) {
      for (int i = 0; i < files.length; ++i) {
        data[i] = dataMap_.get(files[i]);
      }
    }

    // Writing runs off the event thread; completion is reported back through saveFinished.
    Thread t = new Thread(new Runnable() {
      public void run() {
        save(out, append, delim, data, speed);
      }
    });
    t.start();
  }


  /**
   * Save position reports specified (CSV format)
   **/
  protected void save(java.io.File outFile, boolean append, String delim, Object[] data, boolean speed) {
    String errMessage = null;
    try {
      // As in convert: canonical path, append flag, and an open failure reported as a failed save.
      java.io.PrintStream out = new java.io.PrintStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(outFile.getCanonicalPath(), append)));

      // Header
      out.println("Cruise" + delim + "Filename" + delim + "PCDateTime" + delim + "Lat" + delim + "Lon" + delim + "GPSDate" + delim + "GPSTime" + (speed ? (delim + "Speed_kn") : ""));

      // Files
      for (int i = 0; i < data.length; ++i) {
        // The instanceof test also filters out null entries for files removed after selection.
        if (data[i] instanceof ES60NMEA[] ) {
          ES60NMEA[] file = (ES60NMEA[])data[i];
          for (int j = 0; j < file.length; ++j) {
            // Records were already thinned by include during loading, so every stored record
            // becomes one row.
            out.println(file[j].toCSVString(delim, false, speed));
          }
        }
      }

      out.close();
    } catch (Exception e) {
      errMessage = "Save failed: " + e;
      e.printStackTrace();
    }

    final String err = errMessage;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        saveFinished(outFile, err);
      }
    });
  }


  /**
   * Called after a save operation.
   **/
  protected void saveFinished(java.io.File out, String err) {
    // A null err means success; both messages include the output path.
    if (err == null) {
      javax.swing.JOptionPane.showMessageDialog(this, out + " saved", "Save complete", javax.swing.JOptionPane.INFORMATION_MESSAGE);
    } else {
      javax.swing.JOptionPane.showMessageDialog(this, out + " could not be saved " + err, "Save failed", javax.swing.JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * Remove was pressed
   **/
  protected void removePressed() {
    Object[] files = files_.getSelectedValues();
    // Both maps are updated under one lock so every file in trackMap_ keeps its records in
    // dataMap_; viewFiles then refreshes the list and plot.
    synchronized (trackMap_) {
      for (int i = 0; i < files.length; ++i) {
        trackMap_.remove(files[i]);
        dataMap_.remove(files[i]);
      }
    }
    viewFiles();
  }


  /**
   * Remove All was pressed
   **/
  protected void removeAllPressed() {
    // Clears both maps together, with the same locking reason as removePressed.
    synchronized (trackMap_) {
      trackMap_.clear();
      dataMap_.clear();
    }
    viewFiles();
  }


  /**
   * Cancel was pressed. Interrupts all load threads.
   **/
  protected void cancelPressed() {
    // Iterates over a copy, because interrupted threads remove themselves from loadThreads_ while
    // this loop runs.
    Iterator<Thread> i = new Vector<Thread>(loadThreads_).iterator();
    // Each interrupt is seen by the Thread.interrupted check in loadFiles between records; that
    // thread then discards its partly read file.
    while (i.hasNext()) {
      ((Thread)i.next()).interrupt();
    }
    Thread.yield();
    // The button is disabled here only if every thread has already removed itself by the time of
    // this check.
    if (loadThreads_.size() == 0) cancelButton_.setEnabled(false);
  }


  /**
   * Get position report nearest specified point.
   *
   * @param p Point at which mouse was clicked
   * @return Nearest data point
   **/
  public ES60NMEA getNearest(java.awt.Point p) {
    // Finding the file also refreshes lastNearest_, whose element 2 is then used as the record
    // index.
    ES60File s = getNearestEsFile(p);
    if (s == null) return null;

    ES60NMEA n = null;
    // This index is valid because loadFiles adds polyline points and records in step, so vertex i
    // and record i describe the same fix.
    Object o = dataMap_.get(s)[lastNearest_[2]];
    if (o instanceof ES60NMEA) {
      n = (ES60NMEA)o;
    } else {
      // An unexpected type is only logged, and null is returned.
      System.err.println("Expecting ES60NMEA got " + o.getClass());
    }

    return n;
  }


  /**
   * Get the file whose track is nearest the mouse position specified.
   **/
  public ES60File getNearestEsFile(java.awt.Point p) {
    // Compares object identity, not coordinates. viewFiles resets lastPoint_ to null, so a cached
    // index is never reused after the set of tracks changes.
    if (p == lastPoint_) {
      // Nothing to do
      return currFiles_[lastNearest_[0]];
    }

    int[] which = null;
    // With no tracks loaded the search is skipped and null is returned.
    if (trackMap_.size() > 0) {
      which = trackData_.findNearestPoint(p, 50.0f, 0);
    }
    // When no point is found, null is returned and the previous cache is left unchanged.
    if (which == null) return null;
    lastNearest_ = which;
    lastPoint_ = p;

    return currFiles_[lastNearest_[0]];
  }


  /**
   * Load specified files into the map
   *
   * @param files Files to read
   * @param resolution Resolution to filter out
   * @param resolve If true, discard records that occur in the same 'resolution' seconds according to the GPS
   *                    timestamp. Otherwise discard records that occur in the same 'resolution' seconds
   *                    according to the record timestamp (from PC clock)
   **/
  public void loadFiles(java.io.File[] files, String cruise, long resolution, boolean resolve, long sentences) {
    // Files are read one after another on the calling thread; the Load button starts one such
    // thread per batch.
    for (int j = 0; j < files.length; ++j) {
      ES60File surv = new ES60File(files[j], cruise);
      // A file already present as a key is skipped, so loading it twice leaves its first track
      // untouched.
      if (trackMap_.get(surv) == null) {
        // Read all ES60NMEAs in file
        au.jalrara.dmpl.geom.GeoPointSet<GeoPoint> points = new au.jalrara.dmpl.geom.GeoPointSet<GeoPoint>();
        Collection<ES60NMEA> records = new Vector<ES60NMEA >(1000);

        // Limit the number of bad points reported per track
        int headError = 0;
        try {
          surv.open();
        } catch (java.io.IOException ioe) {
          javax.swing.JOptionPane.showMessageDialog(this, surv + ": " + ioe, "File Problem", javax.swing.JOptionPane.ERROR_MESSAGE);
        }

        // The first record primes head. If it is null, the file is still added, with an empty
        // track and record array.
        ES60NMEA dr = surv.readPoint(sentences);
        ES60NMEA head = dr;

        while (dr != null) {
          // Make sure this thread is still active. If not it has been
          // cancelled
          Thread.yield();
          // Thread.interrupted clears the flag. Returning here leaves nothing in the maps for this
          // file, and later files in the batch are not read.
          if (Thread.interrupted()) {
            loadThreads_.remove(Thread.currentThread());
            return;
          }

          dr = surv.readPoint(sentences);

          if (dr == null) {
            // End of file
            points.add(new GeoPoint(head.getLongitude(), head.getLatitude()));
            records.add(head);
          } else if (include(head, dr, resolution, resolve)) {
            if (head.hasPos()) {
              // Has lat/lon info
              points.add(new GeoPoint(head.getLongitude(), head.getLatitude()));
              records.add(head);
            } else if (headError < 10) {
              // No, dump the record chain for debugging
              ES60Record debug = head;
              System.err.println("head problem:");
              // The inner counter shares the limit, so a long chain stops printing after 10 lines
              // in total for the file.
              while (debug != null && headError++ < 10) {
                System.err.println("     " + debug.toCSVString("\t", true));
                debug = debug.getNext();
              }
            }

            // head moves to the new bucket even when the old head was dropped for lacking a
            // position.
            head = dr;
          }
        }
        try {
          surv.close();
        }catch (java.io.IOException ioe) { ioe.printStackTrace(); }

        // Add to map now that data points are known
        synchronized (trackMap_) {
          trackMap_.put(surv, new au.jalrara.dmpl.geom.GeoPolylineSet(new GeoPolyline(points.toArray())));
          dataMap_.put(surv, records.toArray(new ES60NMEA[0]));
        }

        // The list and plot are refreshed on the event thread after each file, so tracks appear as
        // they finish loading.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            viewFiles();
          }
        });
      }
    }

    // This thread is finished
    loadThreads_.remove(Thread.currentThread());
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // This needs to be called from the EventDispatchThread
        if (loadThreads_.size() == 0) cancelButton_.setEnabled(false);
      }
    });
  }


  /**
   * View specified files
   **/
  protected void viewFiles() {
    synchronized (trackMap_) {
      // Snapshot in TreeMap key order. Index i in currFiles_, the list, the labels and the
      // polyline sets always refers to the same file, which getNearestEsFile relies on.
      currFiles_ = (ES60File[])trackMap_.keySet().toArray(new ES60File[0]);
      files_.setListData(currFiles_);
      String[] label = new String[currFiles_.length];
      au.jalrara.dmpl.geom.GeoPolylineSet[] line = new GeoPolylineSet[currFiles_.length];
      for (int i = 0; i < currFiles_.length; ++i) {
        label[i] = currFiles_[i].toString();
        line[i] = (GeoPolylineSet)trackMap_.get(currFiles_[i]);
      }

      // Reset vessel last point
      lastPoint_ = null;

      trackData_.setPolylineSets(line);
      // Labels are passed only when the legend box is checked; null removes them.
      if (showLegend_.isSelected()) trackData_.setLabels(label);
      else trackData_.setLabels(null);
    }
  }


  /**
   * Application entry point
   **/
  public static void main(String[] args) {
    PlotPanel pp = null;
    try {
      // Creating the PlotPanel fails without a usable display. Both catch branches print a hint
      // and exit with status 1.
      pp = new PlotPanel();
    } catch (NoClassDefFoundError ncdfe) {
      System.out.println("Check DISPLAY environment");
      System.exit(1);
    }catch (Throwable t) {
      System.out.println("Check DISPLAY environment");
      t.printStackTrace();
      System.exit(1);;
    }
    pp.setTitle("Cruise track");
    MapProjection proj = new Mercator(150.0);
    // The region is final because the mouse listeners below use it to convert screen points.
    final ProjectionPlotRegion region = new ProjectionPlotRegion(pp,  proj, new EastNorth(0.0, -3000000.0), 45000000.0, true, false);
    try {
      pp.addPlotRegion(region);
    } catch (PlotException pe) {
      pe.printStackTrace();
    }


    // Coast -------------------------------------------------------------

    MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
    try {
      // The coastline file comes from the echo.coast system property, with a built-in default. A
      // missing file is only logged, and the map works without a coastline.
      reader.open(System.getProperty("echo.coast", "/home/software/coast/2.01/world.cst"));
      region.addDataLayer(new CoastlineDataLayer(reader));
    } catch (IOException ioe) {
      System.err.println("Coast file not available");
      ioe.printStackTrace();
    } catch (PlotException pe) {
      pe.printStackTrace();
    }


    // ES60 file list
    // -------------------------------------------------------------

    final JLabel mouse = new JLabel(" ");
    final JLabel nearest = new JLabel(" ");
    // The convenience constructor attaches the view's track layer to this region.
    final ES60SurveyView sv = new ES60SurveyView(region);
    // Record details panel on the east side, filled by mouse clicks on the plot.
    final ES60Record.Display display = new ES60Record.Display();
    JPanel displayPane = new JPanel(new java.awt.BorderLayout());
    displayPane.add(display, java.awt.BorderLayout.NORTH);

    // -------------------------------------------------------------

    final JFrame frame = new JFrame("CSIRO Marine Research ES60Files");
    final Container pane = frame.getContentPane();
    pane.add(sv, java.awt.BorderLayout.WEST);
    pane.add(new PlotPanelGroup(pp), java.awt.BorderLayout.CENTER);
    pane.add(mouse, java.awt.BorderLayout.NORTH);
    pane.add(nearest, java.awt.BorderLayout.SOUTH);
    pane.add(displayPane, java.awt.BorderLayout.EAST);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // Mouse movement shows the geographic position and the nearest record. The nearest label keeps
    // its previous text when no record is found.
    pp.getDrawingComponent().addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
      public void mouseMoved(java.awt.event.MouseEvent e) {
        java.awt.Point p = e.getPoint();
        mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
        ES60NMEA n = sv.getNearest(p);
        if (n != null) nearest.setText("Nearest: " + n.toCSVString(", ", true));
      }
    });
    // A click sends the nearest record, if any, to the details panel.
    pp.getDrawingComponent().addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent e) {
        java.awt.Point p = e.getPoint();
        ES60NMEA n = sv.getNearest(p);
        if (n != null) {
          display.display(n);
        }
      }
    });

    frame.pack();
    // setSize after pack overrides the packed size with a fixed 1000 by 700 window.
    frame.setSize(1000, 700);
    frame.setVisible(true);
  }
}
