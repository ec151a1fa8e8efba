/*
 * Loads a multibeam echosounder file into a Swing panel that plots the ship track on a map region,
 * shows one beam across a window of pings as a scrolling echogram, and shows every beam of one
 * selected ping in a second echogram. Browsing reads all position fixes into a track layer, then
 * show(EMFile, long) finds a ping and centres a window on it through show(int). show(int) fills
 * the window from pings cached in pings_ and starts a reader thread running load, which reads
 * missing pings, interpolates their positions and attaches runtime and water column telegrams.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.IntegerSpinner;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.data.em.EMDepth;
import au.jalrara.marine.echo.data.em.EMFile;
import au.jalrara.marine.echo.data.em.EMKechogram;
import au.jalrara.marine.echo.data.em.EMLine;
import au.jalrara.marine.echo.data.em.EMPoint;
import au.jalrara.marine.echo.data.em.EMPosition;
import au.jalrara.marine.echo.data.em.EMRecord;
import au.jalrara.marine.echo.data.em.EMRuntime;
import au.jalrara.marine.echo.data.em.EMWaterColumn;
import au.jalrara.marine.echo.data.em.EMXYZ;
import au.jalrara.marine.util.DataListener;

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
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Keeps one EMFile open at a time in currFile_; after show(int), pings are read on readThread_,
 * and each new reader joins the previous one so successive readers take turns on the file.
 */
public class EMEchogramLoader extends AbstractDataLoader
{
	
	/**
	 * File currently shown; show(EMFile, long) closes it when a different file arrives.
	 */
	protected EMFile currFile_;
	/**
	 * Pings of the current window, slot i holding ping startPing + i; a single null slot means an
	 * empty cache, and it is reset to that whenever the file or its water column data changes.
	 */
	protected EMPoint[] pings_ = new EMPoint[1];
	/**
	 * File pointer of the middle ping of the loaded window, or 0 when the file has no pings or
	 * fewer than two position fixes.
	 */
	protected long currPos_;
	/**
	 * Ping found for the last requested file position; load passes that ping to showBeams when it
	 * reaches it.
	 */
	protected int beamPing_;
	protected GeogPolylineDataLayer trackLayer_;
  /**
   * Set while show(int) moves the scroll bar, so the adjustment event this raises does not
   * re-enter show(int).
   */
  protected boolean updating_;
  
	protected Thread readThread_;
  protected JTextField  fileName_;
  protected EchogramDisplay echogram_;
  protected EchogramDisplay beamsEchogram_;
  protected IntegerSpinner beam_;
  protected JScrollBar  position_;
	
	/**
	 * Standalone panel with a Browse button and no region yet.
	 */
	public EMEchogramLoader()
	{
		this(true);
	} 

	/**
	 * Builds the panel, then attaches it and both echogram displays to the given map region.
	 */
	public EMEchogramLoader(ProjectionPlotRegion region, boolean standalone)
	{
		this(standalone); 
		setRegion(region);
	} 

	/**
	 * When standalone is false the file name is read-only and no Browse button is added, so files
	 * arrive only through the show methods or the data listener.
	 */
	public EMEchogramLoader(boolean standalone)
	{ 
		
    tabName_ = "EM300";
    tabTooltip_ = "Simrad multibeam echosounder tracks and central beam echograms";  
		
		fileName_ = new JTextField("");
		position_ = new JScrollBar(JScrollBar.HORIZONTAL);
		// The scroll bar value is a ping number, so dragging it loads the window starting at that
		// ping.
		position_.addAdjustmentListener(
		  new AdjustmentListener()
		  {
        @Override
        public void adjustmentValueChanged(AdjustmentEvent ae)
        {
          show(position_.getValue());
        }
		  });
		
		echogram_ = new EchogramDisplay();
		echogram_.setPreferredSize(new Dimension(10, 32767));
		echogram_.setMinimumSize(new Dimension(0, 0));
		
		// Received points are shown by their file pointer, which centres the echogram on that
		// ping.
		addDataListener(
        new DataListener()
        {
          @Override
          public void receive(Object o)
          {
            if(o instanceof EMPoint)
              show(((EMPoint)o).getFilePointer());
          }
        });
		
		echogram_.addMouseListener(
	      new MouseAdapter()
	      {

	        @Override
	        public void mouseClicked(MouseEvent me)
	        {
	          // n is a slot in the current window; only slots inside pings_ are ticked, and an
	          // unloaded slot makes showBeams return at once.
	          int n = echogram_.getPing(me.getPoint()); 
	          if(n < pings_.length)
	          {
	            echogram_.setTicks(new int[] {n});
	            showBeams(pings_[n]);
              echogram_.repaint();
	          }
	          
	        }
	        
	      });
		
	  beamsEchogram_ = new EchogramDisplay();
		beamsEchogram_.setPreferredSize(new Dimension(10, 32767));
		beamsEchogram_.setMinimumSize(new Dimension(0, 0));
		
		JButton browseButton = new JButton("Browse");
		browseButton.setToolTipText("EM file");
		browseButton.setMnemonic('B');
		browseButton.addActionListener(
		  new ActionListener()
		  {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          browsePressed();
        }	
		    
		  });
		
		JButton wcd = new JButton("WCD"); 
		wcd.setToolTipText("Associate Water Column Data file to data");
		wcd.setMnemonic('W');
		wcd.addActionListener(
		  new ActionListener()
		  {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          wcdPressed();
        }  
		    
		  });
		
		beam_ = new IntegerSpinner(100,  3, "beam number to display in echogram", true);
    // Changing the beam retargets the pings already loaded through showBeam instead of rereading
    // the file; show(int) also reads this value when it starts a new window.
    beam_.addChangeListener(
      new ChangeListener()
      {
        @Override
        public void stateChanged(ChangeEvent arg0)
        {
          showBeam(beam_.getValue());
        }
      });
		beam_.setMaximumSize(beam_.getPreferredSize());
		
		JComponent filePane = new Box(BoxLayout.LINE_AXIS);
		filePane.add(fileName_);
    if(standalone)
    {
      filePane.setBorder(new TitledBorder("File name"));
      filePane.add(browseButton);
      browseButton.setAlignmentX(1.0f);
    }
    else
      fileName_.setEditable(false); 

		filePane.add(wcd);
		filePane.add(beam_);
		
		
		JComponent echogramPane = new Box(BoxLayout.LINE_AXIS);
		echogramPane.add(Box.createHorizontalStrut(0));
		echogramPane.add(echogram_);
		echogramPane.add(Box.createHorizontalStrut(0));
		
		JComponent leftPane = new Box(BoxLayout.PAGE_AXIS);
		leftPane.add(echogramPane);
		leftPane.add(position_);
		leftPane.add(echogram_.getControlPane());
		leftPane.setMinimumSize(new Dimension(0, 0));
		
		
	  JComponent beamsEchogramPane = new JPanel(new GridLayout(1, 1));
     beamsEchogramPane.add(beamsEchogram_);
    
    JComponent rightPane = new Box(BoxLayout.PAGE_AXIS);
    rightPane.add(beamsEchogramPane);
    rightPane.add(new JLabel(" "));
    rightPane.add(beamsEchogram_.getControlPane());
    rightPane.setMinimumSize(new Dimension(0, 0));
    
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);
    // Gives the single-beam echogram 80% of the split width.
    splitPane.setDividerLocation(0.8D);
		
		setLayout(new BorderLayout());
    add(filePane, BorderLayout.NORTH);
    add(splitPane, BorderLayout.CENTER);
		
	} 

	
	
	
	protected void browsePressed()
	{
     
    // Starts the chooser at the typed directory, at the parent of a typed file, or at the
    // mountpoint system property when the field is empty.
    String dir = fileName_.getText();
    if("".equals(dir))
      dir = System.getProperty("mountpoint");
    else
    {
      File d = new File(dir);
      if(!d.isDirectory())
        dir = d.getParent();
    }
    
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setDialogTitle("Select EM file");
  	  chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter()
      {
        public String getDescription()
        {
          return "EM file *_raw.all *.mb56 *.mb57";
        }

        public boolean accept(File f)
        {
        	// Lower-casing first makes the suffix match case-insensitive, so X_RAW.ALL is
        	// accepted; directories pass so the user can navigate.
        	String name = f.getName().toLowerCase();
          if(f.isDirectory() || name.endsWith("_raw.all") || name.endsWith(".mb56") || name.endsWith(".mb57"))
            return true;
          else
            return false;
        }
     });

     chooser.setApproveButtonText("Load");
     chooser.setApproveButtonToolTipText("Load selected file");

    
    int returnVal = chooser.showOpenDialog(this);
    if(returnVal == JFileChooser.APPROVE_OPTION)
    {
      fileName_.setText(chooser.getSelectedFile().getPath());
      
    	  EMFile file = new EMFile(chooser.getSelectedFile());
        try
        {
          // Reads every position fix up front, stopping when readPoint returns null, so the whole
          // track is drawn before any ping is loaded.
          file.open(true); 
          Vector<EMPoint> line = new Vector<EMPoint>();
        	for(;;)
        	{
        		EMPosition dr = file.readPoint();
        		if(dr == null)
        			break;
        		line.add(new EMPoint(dr));
        	}
        	
         // The track layer is created on the first load only, added to the region and registered
         // for selections; later loads reuse it.
         if(trackLayer_ ==  null)
          {
            trackLayer_ = new GeogPolylineDataLayer();
            trackLayer_.setColours(new Color[] {colour_});
              try
              { region_.addDataLayer(trackLayer_); }
              catch(PlotException pe)
              {pe.printStackTrace();}
            trackLayer_.addDataSelectionListener(this);

          }
          EMLine gline = new EMLine(file, line);
          GeoPolylineSet gps = new GeoPolylineSet(gline);
          // Replaces the layer's sets, so only the latest file's track is drawn.
          trackLayer_.setPolylineSets(new GeoPolylineSet[] {gps});
        	// File position 0 maps through searchIndex to the first ping.
        	show(file, 0L);
        }
        catch(IOException ioe)
        {ioe.printStackTrace();}
    }
	}
	
	protected void wcdPressed()
	{
	  if(currFile_ == null)
	    return;
    
    EMFile emfile = currFile_;
    String name = emfile.getFile().getPath();
    // Drops the extension, so /data/0001_raw.all first tries /data/0001_raw.wcd; the loop below
    // then turns a missing line12p.wcd into a try of line12.wcd.
    name = name.substring(0, name.lastIndexOf('.'));
    File wcdFile = new File(name + ".wcd");
    
    // strip trailing 'p' characters from the base name until a matching .wcd file is found
    while(name.endsWith("p") && !wcdFile.exists())
    {
      name = name.substring(0, name.length() - 1);
      wcdFile = new File(name + ".wcd");
    }
 
	  
	  // The user is asked only when no derived candidate exists, and the chooser starts at the
	  // stripped base path.
	  if(!wcdFile.exists())
	  {
	    JFileChooser chooser = new JFileChooser(name);
	    chooser.setDialogTitle("Select EM Water Column Data file");

	    
      FileFilter wcdFilter = new javax.swing.filechooser.FileFilter()
      {
        public String getDescription()
        {
          return "EM water column data file *.wcd";
        }

        public boolean accept(File f)
        {
          String name = f.getName().toLowerCase();
          if(f.isDirectory() || name.endsWith(".wcd"))
            return true;
          else
            return false;
        }
     };
      
     chooser.addChoosableFileFilter(wcdFilter);
     chooser.setFileFilter(wcdFilter);
     
      int returnVal = chooser.showOpenDialog(this);
      if(returnVal == JFileChooser.APPROVE_OPTION)
        wcdFile = chooser.getSelectedFile();
	    
	  }
    
	  // A cancelled chooser leaves a nonexistent file, so nothing is attached.
	  if(!wcdFile.exists())
	    return;
	 
	  // The Runnable's run() is called directly, so setWCD finishes on the calling thread before
	  // wcdPressed returns.
	  final File wfile = wcdFile;
	  final EMFile efile = emfile;
	  
	  
    (new Thread(new Runnable()
    {
      public void run()
      { 
        try
        {
          efile.setWCD(wfile);
          // Drops cached pings so the next window is reread with the water column telegrams rather
          // than reusing pings built without them.
          pings_ = new EMPoint[1];
          fileNameColour(); 
        } 
        catch (IOException e)
        { 
          log_.log(Level.WARNING, "Problem readin WCD file " + e.getMessage());
        }
        
      }
    
    })).run();
    
	}
  
	public void fileNameColour()
  {
    // Posted to the Swing event thread; blue means the current file has water column records,
    // black means it has none or no file is open.
    SwingUtilities.invokeLater(
      new Runnable()
      {
        public void run()
        {
          Color colour = Color.BLACK;
          if(currFile_ != null)
          {
            // index 1: water column records
            long[] wcd = currFile_.getIndex(1);
            if(wcd != null && wcd.length > 0)
              colour = Color.BLUE;
          }
          fileName_.setForeground(colour);
        }
        
      });
  }
  
	public EMFile getFile()
	{
		return currFile_;
	}
	
	public void show(EMFile file, long position)
	{
		// Only a new or null file resets state; another position in the same file keeps pings_, so
		// overlapping pings are reused.
		if(file == null || !file.equals(currFile_))
		{
			if(currFile_ != null)
			{
				// The cache belongs to the old file, so it is discarded before that file is
				// closed; close failures are ignored.
				pings_ = new EMPoint[1];
				try
				{ currFile_.close(); }
				catch(IOException ioe)
				{ }
			} 
			
			if(file != null)
			{
	      fileName_.setText(file.toString());
	      // index 0: position fixes
	      long[] gps = file.getIndex(0);
	      // Warns about missing or too few fixes but still switches to the file; show(int) reads
	      // no pings unless at least two fixes exist.
	      if(gps == null)
	        JOptionPane.showMessageDialog(this, file + " has not been indexed");
	      else if(gps.length == 0)
	        JOptionPane.showMessageDialog(this, file + " has no positioning data");
	      else if(gps.length < 2)
	        JOptionPane.showMessageDialog(this, file + " has insufficient position data (one fix)");

	      long[] wcd = file.getIndex(1);
	      if(wcd == null || wcd.length == 0)
	        fileName_.setForeground(Color.BLACK);
	      else
	        fileName_.setForeground(Color.BLUE);
			}
			

			currFile_ = file;
		}
		
		show(position);


	}
	
	public void show(long position)
	{
		// index 2: ping records
		long[] index = currFile_.getIndex(2);
		// Without a ping index no position can be located, so the view is left as it is.
		if(index == null)
		{
			log_.log(Level.WARNING, currFile_  + " is not indexed.");
			return;
		}
		
    int size = echogram_.getDataWidth();
   
		// Maps the file pointer to the ping at or before it, then centres: with a window 200 pings
		// wide and ping 500 found, the window starts at ping 400.
		beamPing_ = searchIndex(index, position);
		echogram_.setTicks(new int[] {beamPing_}); 
		show(beamPing_ - size / 2);
	}

	
	public synchronized void show(int pingno)
	{
		if(updating_)
		  return;
		
		if(currFile_ == null) 
			return;
		
		final Thread oldThread = readThread_;
		
		// Asks the previous reader to stop; the new reader waits for it before reading.
		if(oldThread != null && oldThread.isAlive()) 
		  oldThread.interrupt(); 
		
	  int size = echogram_.getDataWidth();
	  if(size < 1)
	    size = 1;
		
		final EMFile file = currFile_;
		final long[] index = file.getIndex(2);
		final long[] gpsIndex = file.getIndex(0);
		if(index == null || gpsIndex == null)
			return;
		
	  // fill is the number of pings to read: the window width, or the whole file when the file is
	  // shorter.
	  final int fill = size < index.length ? size : index.length;
		
		
	  // Keeps the window inside the file: with 1000 pings and width 200, a request for ping 900
	  // starts at 799, and a 150-ping file starts at 0 with fill 150.
	  if(index.length - pingno <= size)
	    pingno = index.length - size - 1;
	  if(pingno < 0)
		  pingno = 0;
		
		final int startPing  = pingno;
		final int beam = beam_.getValue();
		
	  // A fresh array per window, since the old reader may still be writing into the previous one
	  // until it sees the interrupt.
	  final EMPoint[] pings = new EMPoint[size]; 
	  EMPoint[] oldPings = pings_;
	  
	  // reuse pings already loaded that fall inside the new window
	  if(oldPings[0] != null)
	  {
	    // Finds where the old window started from its first ping's file pointer and copies the
	    // overlap: old start 400, new start 450 and width 200 move old slots 50 to 199 into new
	    // slots 0 to 149, which load then skips.
	    int old = searchIndex(index, oldPings[0].getFilePointer());
	    if(pingno < old + oldPings.length && old < pingno + size)
	    {
	      for(int i = 0; i < oldPings.length; i++)
	      {
	        if(pingno <= old + i && old + i < pingno + size)
	          pings[old - pingno + i] = oldPings[i];
	      }	        
	    }
	  }
	  // Cached pings appear at once while the rest are read.
	  echogram_.setData(pings);
	  
	  // Interpolation needs two fixes, so with no pings or fewer than two fixes nothing is read
	  // and pings_ and the scroll bar keep their previous values.
	  if(index.length == 0 || gpsIndex.length < 2)
  	{
  	  currPos_ = 0L;
  	  return;
  	}
	  

    
    currPos_ = index[pingno + fill / 2];

    
    pings_ = pings;
    echogram_.setData(pings);
    updating_ = true;
    position_.setValues(pingno, size, 0, index.length);
    // A page click moves four fifths of a window, 160 pings for width 200, so some pings stay in
    // view and are reused.
    position_.setBlockIncrement(4 * size / 5);
    updating_ = false;
    
    readThread_ = new Thread(new Runnable()
        {
          public void run()
          {
            try
            {
              // An interrupt while waiting abandons this read.
              if(oldThread != null)
                oldThread.join();
              load(pings, file, gpsIndex, index, startPing, fill, beam);
            } catch (InterruptedException ie)
            {}
          }
        });
    readThread_.start();
    
	}
	
	/**
	 * Fills each null slot i below fill with ping pingno + i, walking fixes, runtime records and
	 * water column telegrams forward in file order alongside the pings. An interrupt, end of file
	 * or read error stops the loop, leaving later slots null, and the echogram is then repainted.
	 */
	protected void load(EMPoint[] pings, EMFile file, long[] gpsIndex, long[] index, int pingno, int fill, int beam)
	{ 
    try
    {
      final long[] wcd = file.getIndex(1);
      // index 3: runtime parameter records
      final long[] runx = file.getIndex(3);
      // run0 is the runtime record at or before the first ping and run1 the next one if any; run
      // then points past the records read.
      int run = searchIndex(runx, index[pingno], 0, runx.length);
      EMRecord runtime = file.read(runx[run++]);
      EMRuntime run0 = (EMRuntime)runtime;
      EMRuntime run1 = run0;
      if(run < runx.length)
        run1 = (EMRuntime)file.read(runx[run++]);
      
      int wi = 0;
      EMRecord watercolumn = null;
      // With no water column records watercolumn stays null, and each ping is built from its own
      // record.
      if(wi < wcd.length)
        watercolumn = file.readWCD(wcd[wi++]);
 
      // Searching up to the second-last fix keeps gps + 1 a valid index for gps1.
      int gps = searchIndex(gpsIndex, index[pingno], 0, gpsIndex.length - 1);
      EMPosition gps0 = (EMPosition)file.read(gpsIndex[gps]);
      EMPosition gps1 = (EMPosition)file.read(gpsIndex[gps + 1]);
      
      for(int i = 0; i < fill; i++)
      {
        if(pings[i] == null) 
        {
          // Moves the fix pair forward only as needed: a step of one reuses gps1 as gps0 and reads
          // one new fix, a larger step reads both, and no step reads nothing.
          int gpsi = searchIndex(gpsIndex, index[pingno + i], gps, gpsIndex.length - 1);
          if(gpsi == gps + 1)
            gps0 = gps1;
          if(gpsi > gps + 1)
            gps0 = (EMPosition)file.read(gpsIndex[gpsi]);
          if(gpsi > gps)
            gps1 = (EMPosition)file.read(gpsIndex[gpsi + 1]);
          
          gps = gpsi;

          // Checked before each ping read so an interrupted reader stops promptly; its null slots
          // are read by a later window's reader.
          if(Thread.interrupted())
            throw new InterruptedException();
          
          EMRecord record = file.read(index[pingno + i]);
          
          // Advances at most one runtime record per ping, once the next runtime record lies before
          // this ping in the file.
          if(run < runx.length && run1.getFilePointer() < record.getFilePointer())
          {
            run0 = run1;
            run1 = (EMRuntime)file.read(runx[run++]);
          }
          long t0 = gps0.getTime().getTime();
          long t1 = gps1.getTime().getTime();
          long t = record.getTime().getTime();
          
          // interpolate ping position between the surrounding fixes
          double lon0 = gps0.getLongitude();
          double lon1 = gps1.getLongitude();
          double lat0 = gps0.getLatitude();
          double lat1 = gps1.getLatitude();
          // Linear interpolation in time: fixes at t0 = 0 s and t1 = 10 s with latitudes -40 and
          // -41 put a ping at t = 2.5 s at -40.25; pings outside the pair are extrapolated along
          // the same line.
          double lat = lat0 + (lat1 - lat0) * (t - t0) / (t1 - t0);
          double lon = lon0 + (lon1 - lon0) * (t - t0) / (t1 - t0);

          int count = record.getCount();
          
          
          try
          {
            // Skips telegrams whose count is below this ping's, stopping at the first that matches
            // or is later; a read error is logged and the current telegram kept.
            while(watercolumn != null && watercolumn.getCount() < count && wi < wcd.length)
              watercolumn = file.readWCD(wcd[wi++]);
            
          } catch (IOException ioe)
          { 
            log_.log(Level.INFO, "Trouble reading watercolumn telegram ", ioe);
          }
          
          
          
          // Without a telegram of the same count the ping is shown from its own record alone.
          if(watercolumn == null || watercolumn.getCount() != count)
          {
            pings[i] = new EMPoint(record, run0, lon, lat);
          }
          else if(watercolumn instanceof EMKechogram)
          {
            ((EMKechogram)watercolumn).setDepth((EMDepth)record);
            pings[i] = new EMPoint(watercolumn, run0, lon, lat, beam);
          }
          else if(watercolumn instanceof EMWaterColumn)
          {

            // chain the following water column telegrams belonging to this ping
            EMWaterColumn column = (EMWaterColumn)watercolumn;
            // Each following telegram is offered to setNext; chaining continues while it returns a
            // telegram, and when it returns null the telegram just read stays in watercolumn for
            // the next ping.
            watercolumn = wi < wcd.length ? file.readWCD(wcd[wi++]) : null;
            
            EMWaterColumn next = watercolumn == null ? null : column.setNext((EMWaterColumn)watercolumn);
            while(next != null && wi < wcd.length)
            {
              column = next;
              watercolumn = file.readWCD(wcd[wi++]);
              next = column.setNext((EMWaterColumn)watercolumn);
            }
            column.setDepth((EMXYZ)record);
            
            column.setRuntime(run0);
            column.setBeam(beam);
            pings[i] = new EMPoint(column, run0, lon, lat, beam);
          }
          else
            log_.log(Level.SEVERE, "Index record type mismatch ");
            
        }
        
        // Refreshes the per-beam echogram when the ping chosen by show(long) is reached, whether
        // cached or newly read.
        if(pingno + i == beamPing_)
          showBeams(pings[i]);
        
      }
    }
	    
    catch(InterruptedException ie)
    {}
    
    catch(EOFException eofe)
    {}
    
    catch(IOException ioe)
    { ioe.printStackTrace();}
	    
    echogram_.repaint();
    
	}
	
  public void showBeams(EMPoint point)
  {
    if(point == null)
      return;
    
    EMRecord ping = point.getRecord();
    
    
    if(ping instanceof EMKechogram)
    {
      EMKechogram telegram = (EMKechogram)ping;
      
      int nbeams = telegram.getNBeams();
      // Each beam fills four adjacent columns, so 100 beams make 400 columns and beam b occupies
      // columns 4b to 4b+3.
      int stretch = 4;
      EMPoint[] beams = new EMPoint[stretch * nbeams];
      
      for(int b = 0; b < nbeams; b++)
      {
        EMPoint be = new EMPoint(telegram, point.getPingLongitude(), point.getPingLatitude(), b);
        for(int s = 0; s < stretch; s++)
          beams[b * stretch + s] = be;
      }
      
      beamsEchogram_.setData(beams);
      beamsEchogram_.repaint();
    }
    
   
    // Water column pings get one column per beam, using the runtime that load attached; any other
    // record type leaves the per-beam display unchanged.
    if(ping instanceof EMWaterColumn)
    {
      EMWaterColumn telegram = (EMWaterColumn)ping;
      EMRuntime runtime = telegram.getRuntime();
      int nbeams = telegram.getNBeams(); 
      EMPoint[] beams = new EMPoint[nbeams];
      for(int b = 0; b < nbeams; b++)
        beams[b] = new EMPoint(telegram, runtime, point.getPingLongitude(), point.getPingLatitude(), b);
      
      beamsEchogram_.setData(beams);
      beamsEchogram_.repaint();
      return;
    }

  }
	
	public void showBeam(int beam)
	{ 
	  EMPoint[] pings = pings_;
	  // Reads pings_ once into a local because a new window may replace the field meanwhile; null
	  // slots are skipped.
	  for(int i = 0; i < pings.length; i++)
	    if(pings[i] != null)
	      pings[i].setBeam(beam);
	  
	  beamsEchogram_.setTicks(new int[] {beam});
	  
    echogram_.repaint();
    beamsEchogram_.repaint();
	}
	
	public void setRegion(ProjectionPlotRegion region)
	{
		// Both displays share the loader's map region.
		super.setRegion(region);
		echogram_.setRegion(region);
		beamsEchogram_.setRegion(region);
	} 
	
	public Object getNearest(Point point)
	{
		// A repeated query at the same screen point returns the cached answer without searching
		// the track again.
		if(point.equals(lastPoint_))
			return lastNearest_;
		
		if(trackLayer_ == null || trackLayer_.getNumberSets() == 0)
			return null;
		
		int[] which = trackLayer_.findNearestPoint(point, 500f, 0);
		if(which == null)
			return null;
		// which[0] selects the polyline set and which[2] the point within the line.
		EMLine line = (EMLine)trackLayer_.getPolylineByIndex(which);
		EMPoint spoint = line.getPoint(which[2]);
		
		lastPoint_ = point;
		lastNearest_ = spoint;
		
		lastSet_ = which[0];
		lastLayer_ = trackLayer_;
		return spoint;
	}

  public static int searchIndex(long[] index, long value)
	{
    // With fewer than two entries the answer is 0; otherwise the upper bound is the last index, so
    // the result lies between 0 and length - 2 and a value past the last entry maps to the
    // second-last.
    if(index == null || index.length < 2)
      return 0;
	  return searchIndex(index, value, 0, index.length - 1);  
	  
  }
    
  
  // Binary search between low and hi; returns the matching position or the lower bracketing position.
  public static int searchIndex(long[] index, long value, int low, int hi)
  {
    // Assumes index is ascending: with {0, 100, 200, 300}, value 150 and bounds 0 and 3, the range
    // narrows to 1..2 and 1 is returned, while value 200 hits mid 2 and returns 2.
    while(low + 1 < hi)
    {
      int mid = (low + hi) >>> 1;
      if(index[mid] ==  value)
        return mid;
      if(index[mid] < value)
        low = mid;
      else
        hi = mid;
    }
    // Bounds one apart or closer return low unchecked, so a value below index[low] still yields
    // low.
    return low;  
  }
  
	public static void main(String[] args)
	{
		PlotPanel pp = null;
		// PlotPanel creation fails without a usable display, so the demo exits with status 1.
		try
		{ pp = new PlotPanel(); }
    catch(NoClassDefFoundError ncdfe)
    {
      System.out.println("Check DISPLAY environment");
      System.exit(1);
    }
    catch(Throwable t)
    {
      System.out.println("Check DISPLAY environment");
      t.printStackTrace();
      System.exit(1);
    }
		pp.setTitle("Cruise track");
		

		MapProjection proj = new Mercator(150.0);
		final ProjectionPlotRegion region =
			new ProjectionPlotRegion(
				pp,
				proj,
				new EastNorth(0.0, -3e6),
				45e6,
				true,
				false

      );
		
    try { pp.addPlotRegion(region); }
    catch(PlotException pe){pe.printStackTrace();}
    
    MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
    try
    { reader.open(System.getProperty("echo.coast", "/coast/world.cst"));
      region.addDataLayer(new CoastlineDataLayer(reader));
    } catch (IOException ioe)
    { System.err.println("Coast file not available");
      ioe.printStackTrace();
    } catch (PlotException pe)
    { pe.printStackTrace();
    }
		
		final JLabel mouse = new JLabel(" ");
		final JLabel nearest = new JLabel(" ");
	  // Standalone loader drawing its track on the same region as the coastline.
	  final EMEchogramLoader sv = new EMEchogramLoader(region, true);
	  final EMRecord.Display display = new EMRecord.Display();
    JPanel displayPane = new JPanel(new BorderLayout());
    displayPane.add(display, BorderLayout.NORTH);
    
    JComponent centerRight = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,  new PlotPanelGroup(pp), displayPane);
    centerRight.setMinimumSize(new Dimension(0, 0));
    
		JComponent centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sv, centerRight);
		
		JFrame frame = new JFrame("CSIRO Marine Research EMFiles");
		Container pane = frame.getContentPane();
		pane.add(centerPane, BorderLayout.CENTER);
		pane.add(mouse, BorderLayout.NORTH);
		pane.add(nearest, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    // Mouse movement shows the geographic position under the pointer and the CSV form of the
    // nearest track point's record.
    pp.getDrawingComponent().addMouseMotionListener(
        new MouseMotionAdapter()
        {

          public void mouseMoved(MouseEvent e)
          {
            Point p = e.getPoint();
            mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
        		Object o = sv.getNearest(p);
        		EMRecord n = o == null ? null : ((EMPoint)o).getRecord();
        		if(n != null)
        			nearest.setText("Nearest: " + n.toCSVString(", ", true));           
          }
           
        });
  
    // A click shows the nearest track point's record in the detail pane.
    pp.getDrawingComponent().addMouseListener(
        new MouseAdapter()
        {

          public void mouseClicked(MouseEvent e)
          {
            Point p = e.getPoint();
        		Object o = sv.getNearest(p);
        		EMRecord n = o == null ? null : ((EMPoint)o).getRecord();
        		if(n != null)
        		  display.display(n);
          }

           
        });
    
      
      
    frame.pack();
		frame.setSize(1000, 700);
		frame.setVisible(true);
	}
	
}
