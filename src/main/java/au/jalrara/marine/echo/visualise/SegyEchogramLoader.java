package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.data.segy.SEGYFile;
import au.jalrara.marine.echo.data.segy.SEGYTrace;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.RemovablePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Sets up a GUI panel to display SEGY files in an EchogramDisplay.
 * 
 * Also displays a map of the geographic position of SEGY traces. 
 *
 * Maintains the fileName_ text field.  See AbstractDataLoader for the
 * code that does the file loading.
 *
 * See EchogramDisplay for the display controls.
 * 
 */
public class SegyEchogramLoader 
  extends AbstractDataLoader
{
  // The default echo file loader
  public static SegyEchogramLoader defaultSegySurveyLoader;

  protected long currPos_;

  // Plot layer to display the track
  protected GeogPolylineDataLayer trackLayer_;
  
  protected SEGYFile currFile_;
  // The pings that are displayed in the echogram.
  protected SEGYTrace[] pings_ = new SEGYTrace[1];
  
  // Loads traces in the background
  protected Thread readThread_;
  
  // The GUI elements
  // The file name field
  protected JTextField fileName_;
  // The echogram display
  protected EchogramDisplay echogram_;
  // User control items
  protected JCheckBox showEchogram_;// true to display echogram...cancels reading if false
  protected JScrollBar position_;
  

  /**
   * Creates a SegyEchogramLoader that is the default if it is the first created.
   */
  public static SegyEchogramLoader getInstance() {
    if (defaultSegySurveyLoader == null) {
      SegyEchogramLoader loader = new SegyEchogramLoader();
      defaultSegySurveyLoader = loader;
    }
    return defaultSegySurveyLoader;
  }
  
  public SegyEchogramLoader() {
    this(true);
  }
  
  /**
   * Creates a SegyEchogramLoader with a map display for the geog positions.
   */
  public SegyEchogramLoader(ProjectionPlotRegion region, boolean showFileName) {
    this(showFileName);
    setRegion(region);
  }
  
  public SegyEchogramLoader(boolean showFileName) {
    
    tabName_ = "SEGY";
    tabTooltip_ = "SEGY subbottom traces";

    // If getInstance() was not called first then this will be the default.
    if (defaultSegySurveyLoader == null) defaultSegySurveyLoader = this;
    
    
    // Components.
    
    fileName_ = new JTextField("");
    
    position_ = new JScrollBar(JScrollBar.HORIZONTAL);
    position_.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent ae) {
        show(position_.getValue());
      }
     });

    echogram_ = new EchogramDisplay();
    // Its large preferred height lets the echogram take the spare vertical space in the Y-axis
    // box.
    echogram_.setPreferredSize(new Dimension(10,32767));
    echogram_.setMinimumSize(new Dimension(0,0));
    
    // Set up colour scheme.  If "White to black" isn't available, then use
    // the reversed "Black to white".
    try {
      // The two tables give the same appearance: the fallback black-to-white table has its range
      // swapped, so 0 dB still maps to black.
      echogram_.setColourRange(new ScaledColourTable("White to black"),-20.,0.);
    } catch (RuntimeException e) {
      echogram_.setColourRange(new ScaledColourTable("Black to white"),0.,-20.);
    }
    
    // Show traces received as data
    addDataListener(new DataListener() {
      public void receive(Object o) {
	if (o instanceof SEGYTrace) {
	  show((SEGYTrace)o);
	}
      }
    });

    JCheckBox dbScale = new JCheckBox("dB",true);
    dbScale.setToolTipText("Scale values in dB");
    dbScale.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	if (dbScale.isSelected())
	  SEGYTrace.setScale(0);
	else SEGYTrace.setScale(1);
      }
    });

    showEchogram_ = new JCheckBox("Show echogram");
    showEchogram_.setSelected(true);
    showEchogram_.setToolTipText("Update echogram display");
    showEchogram_.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Unticking cancels any loading in progress. While unticked, show(int) does nothing.
        if (!showEchogram_.isSelected()) {
          cancelPressed();
        }
      }
    });
    
    // Button to popup a file browser
    JButton browseButton = new JButton("Browse");
    browseButton.setToolTipText("EM file");
    browseButton.setMnemonic('B');
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browsePressed();
      }
    });
    
    // Layout
    
    JComponent mainPane = new Box(BoxLayout.Y_AXIS);
    JComponent filePane = new Box(BoxLayout.X_AXIS);
    filePane.add(fileName_);
    if (showFileName) {
      filePane.setBorder(new TitledBorder("File name"));
      filePane.add(browseButton);
      browseButton.setAlignmentX(1.0f);
    }
    else {
      fileName_.setEditable(false);
    }
    mainPane.add(filePane);

    
    JComponent showPane = new Box(BoxLayout.X_AXIS);
    showPane.add(showEchogram_);
    showPane.add(dbScale);
    showPane.add(Box.createHorizontalGlue());
    mainPane.add(showPane);
    
    JComponent echogramPane = new JPanel(new GridLayout(1,1));
    echogramPane.add(echogram_);
    mainPane.add(echogramPane);
    mainPane.add(position_);
    mainPane.add(echogram_.getControlPane());
    
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS) );
    add(new RemovablePane(mainPane));
  }

  protected void browsePressed() {
    String dir = fileName_.getText();
    // With an empty field the chooser starts in the "mountpoint" system property. A file path is
    // replaced by its parent directory.
    if ("".equals(dir)) {
      dir = System.getProperty("mountpoint");
    }
    else {
      File d = new File(dir);
      if (!d.isDirectory()) {
        dir = d.getParent();
      }
    }
    
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setDialogTitle("Select SEGY file");
    chooser.addChoosableFileFilter(new FileFilter() {
      public String getDescription() {
        return "SEGY file *.seg *.segy";
      }
      
      public boolean accept(File f) {
        String name = f.getName().toLowerCase();
        if (f.isDirectory() || name.endsWith(".seg") ||
        		                   name.endsWith(".segy")) return true;
        return false;
      }
    });
    chooser.setApproveButtonText("Load");
    chooser.setApproveButtonToolTipText("Load selected file");

    int returnVal = chooser.showOpenDialog(this);
    
    if (returnVal==JFileChooser.APPROVE_OPTION) {
      load(chooser.getSelectedFile());
    }
  }
  
  public void load(File sfile) {
    String name = sfile.getPath();
    fileName_.setText(name);
    Properties load = new Properties();
    // The dataset key is prefixed with ident_, the form that load(Properties) reads.
    load.put(ident_+".datasets",name);
    load(load);
  }
  
  protected DataLayer loadDataSet(Properties selection,String dataset) throws InterruptedException {
    SEGYFile file = new SEGYFile(new File(dataset));
    try {
      // Create layer to display track
      if (trackLayer_ == null) {
        trackLayer_ = new GeogPolylineDataLayer();
        trackLayer_.setColours(new Color[]{colour_});
        try {
          region_.addDataLayer(trackLayer_);
        }
        catch (PlotException pe) {
          pe.printStackTrace();
        }
        trackLayer_.addDataSelectionListener(this);
      }
      GeoPolyline gline = new GeoPolyline(file.getTraces());
      GeoPolylineSet gps = new GeoPolylineSet(gline);
      trackLayer_.setPolylineSets(new GeoPolylineSet[] {gps});
      
      // Checks for cancellation after the track is built and before the echogram is loaded.
      // Thread.interrupted() also clears the flag.
      if (Thread.interrupted()) throw new InterruptedException();
      
      show(file,0);
    }
    catch (IOException ioe) {
      JOptionPane.showMessageDialog(this,ioe,"Can't open SEGY file "+file,
          JOptionPane.ERROR_MESSAGE);
      ioe.printStackTrace();
    }
    // The track is added to region_ directly, so no separate layer is returned.
    return null;
  }

  /**
   * Asynchronously reads the samples for the specified traces.  Does
   * not hold up caller.  Stops if interrupted.
   */
  protected void readSamples(final SEGYTrace[] traces) {
    if (traces == null || traces.length == 0) return;
    // Only one reader runs at a time. Scrolling interrupts the earlier reader, which stops at its
    // next trace, so it does not keep reading traces that are no longer shown.
    if (readThread_ != null) readThread_.interrupt();
    readThread_ = new Thread(new Runnable() {
      public void run() {
        int count = 0;
        for (SEGYTrace trace : traces) {
          if (Thread.interrupted()) break;
          trace.getSamples();
          // Repaint every so often to update display while reading traces.
          if (++count%100==0) echogram_.repaint();
        }
        // Final repaint so the last partial batch of fewer than 100 traces is drawn.
        echogram_.repaint();
      }
    });
    readThread_.start();
  }


  /**
   * Returns the file currently displayed in the GUI.
   */
  public SEGYFile getFile() {return currFile_;}
  
  /**
   * Displays the specified trace, and repositions the display so that it
   * is visible.
   */
  public void show(SEGYTrace trace) {
    int size = echogram_.getDataWidth();
    int traceno = trace.getTraceNo();
    if (pings_.length > 0) {
      if (pings_[0] != null) {
        int starttrace = pings_[0].getTraceNo();
        // Centres the trace in the window. The trace number is turned into an index by subtracting
        // the first trace's number, so the numbers must run without gaps: with first trace 1,
        // trace 501 and width 200, the index is 400.
        show(traceno-starttrace-size/2);
      }
    }
  }
  
  /**
   * Displays the file at approximately the specified location.
   */
  public void show(int pingno) {
    if (!showEchogram_.isSelected()) return;
    
    // Ensure that in-memory pings span entire file.
    if (pings_.length < 2 && currFile_ != null) {
      try {
        pings_ = currFile_.getTraces();
      } catch (InterruptedException ie) {
      } catch (IOException ioe) {
        log_.log(Level.WARNING,"Problems reading SEGYFile "+currFile_,ioe);
      }
    }
    
    // The number of traces to read.
    int size = echogram_.getDataWidth();
    if (size < 1) size = 1;
    // Only this many traces are copied. When the file is shorter than the display width, the rest
    // of the window stays null and is skipped below.
    int fill = size < pings_.length ? size : pings_.length;
    // Keeps the window inside the file: with 1000 traces and a width of 200, a request for 900
    // starts at 799. When the file is shorter than the width this goes negative and the next line
    // clamps it to 0.
    if (pings_.length-pingno <= size) pingno = pings_.length-size-1;
    if (pingno < 0) pingno = 0;

    // Copy out the traces we want to display.  
    SEGYTrace[] pings = new SEGYTrace[size];
    System.arraycopy(pings_,pingno,pings,0,fill);
    
    Vector<SEGYTrace> missing = new Vector<SEGYTrace>();
    // Missing contains traces that need to have their samples read.
    // Traces may be null in pings array.
    for (SEGYTrace trace : pings) {
      if (trace != null && !trace.hasSamples()) missing.add(trace);
    }
    
    // Read the samples for the traces that don't have them.
    readSamples(missing.toArray(new SEGYTrace[0]));
    
    echogram_.setData(pings);
    
    // The scrollbar value is the first shown trace, the extent is the window width, and the range
    // covers every trace in the file.
    position_.setValues(pingno,size,0,pings_.length);
    // Paging moves 4/5 of a window, so 1/5 of the previous view stays visible after each page.
    position_.setBlockIncrement(size*4/5);

    echogram_.repaint();
  }
  
  
  /**
   * Displays the specified SEGY file.
   */
  public void show(SEGYFile file,int shot) {
    // A null file also goes through the reset, so passing null clears the current file.
    if (file == null || !file.equals(currFile_)) {
      if (currFile_ != null) {
        // Traces from the old file must not be mixed into the new one. The length-1 array makes
        // show(int) fetch the new file's traces.
        pings_ = new SEGYTrace[1];
        // We don't want and can't use any buffered echogram traces
        try {
          currFile_.close();
        } catch (IOException ioe) {}
      }
      // Only push forward file names
      if (file != null) fileName_.setText(file.toString());
      currFile_ = file;
      fireData(file);
    }
    
    show(shot);
  }


  
  public void setRegion(ProjectionPlotRegion region) {
    super.setRegion(region);
    echogram_.setRegion(region);
  }
  
  public Object getNearest(Point point) {
    // A repeated query at the same point returns the cached result, which avoids a nearest-point
    // search on every identical mouse event.
    if (point.equals(lastPoint_)) return lastNearest_;
    
    if (trackLayer_ == null) return null;
    if (trackLayer_.getNumberSets() == 0) return null;
    
    int[] which = trackLayer_.findNearestPoint(point,500,0);
    // which[2] is used as an index into pings_, so it is only valid while the track layer and
    // pings_ come from the same file. Out-of-range indices give null.
    if (which != null && pings_ != null && which[2] < pings_.length) {
      SEGYTrace spoint = pings_[which[2]];
      lastPoint_ = point;
      lastNearest_ = spoint;
      lastSet_ = which[0];
      lastLayer_ = trackLayer_;
      return spoint;
    }
    else {
      return null;
    }
  }
  
  public JComponent getDisplay() {
    SEGYFile.Display retval = new SEGYFile.Display();
    addDataListener(retval);
    return retval;
  }

  
  public static void main(String[] args) {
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

    MapProjection proj = new Mercator(150.);
    final ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj, new EastNorth(0, -3e6), 45e6, true, false);
    try {
        pp.addPlotRegion(region);
    } catch(PlotException pe) {
        pe.printStackTrace();
    }
    MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
    try {
        reader.open(System.getProperty("echo.coast","/coast/world.cst"));
        region.addDataLayer(new CoastlineDataLayer(reader));
    } catch( IOException ioe) {
        System.err.println("Coast file not available");
        ioe.printStackTrace();
    } catch(PlotException pe) {
        pe.printStackTrace();
    }
    
    final JLabel mouse = new JLabel(" ");
    final JLabel nearest = new JLabel(" ");
    
    final SegyEchogramLoader sv = new SegyEchogramLoader(region,true);
    
    
    SEGYTrace.Display display = new SEGYTrace.Display();
    
    // Create a panel to hold the trace display
    JPanel displayPane = new JPanel(new BorderLayout());
    displayPane.add(display,BorderLayout.NORTH);
    
    // Create a splitter panel to hold the displayPane and the track
    JComponent centerRight = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,new PlotPanelGroup(pp),displayPane);
    centerRight.setMinimumSize(new Dimension(0,0));
    
    // Create the splitter panel to hold the loader and the centerRight
    JComponent centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
    		                                                 sv,centerRight);
    
    JFrame frame = new JFrame("CSIRO Marine Research SEGY Files");
    Container pane = frame.getContentPane();
    pane.add(centerPane,BorderLayout.CENTER);
    pane.add(mouse,BorderLayout.NORTH);
    pane.add(nearest,BorderLayout.SOUTH);
    
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        mouse.setText("Mouse: "+region.geogFromScreen(Screen.toLogical(p)));
        SEGYTrace n = (SEGYTrace)sv.getNearest(p);
        if (n != null) nearest.setText("Nearest: "+n);
      }
    });
    pp.getDrawingComponent().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        Point p = e.getPoint();
        SEGYTrace n = (SEGYTrace)sv.getNearest(p);
        if (n != null)
      	  display.display(n);
      }
    });
    frame.pack();
    frame.setSize(1000,700);
    frame.setVisible(true);
  }

}
