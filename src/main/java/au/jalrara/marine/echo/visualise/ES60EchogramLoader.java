/*
 * Shows echosounder pings from an ES60 or ES80 raw file as an echogram in a Swing panel, with a
 * scrollbar, time spinners and a channel list for moving around. A file arrives through the Browse
 * dialog or show(ES60File, long). File positions and times are mapped to ping numbers through the
 * file's per-channel indexes, its channel-0 GPS index and searchIndex. show(int) then sets the
 * ping window and starts a background thread that runs load, which reads pings and interpolates
 * their positions between fixes. The updating_ flag makes listener callbacks return early while
 * the code itself moves the scrollbar or spinners, and main builds a standalone viewer beside a
 * coastline map.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.data.es60.ES60CON;
import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.ES60NMEA;
import au.jalrara.marine.echo.data.es60.ES60Point;
import au.jalrara.marine.echo.data.es60.ES60Record;
import au.jalrara.marine.echo.data.es60.ES80Configuration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Display Simrad ES60 echogram, with add-on functionality for ES80 data
 */
public class ES60EchogramLoader extends AbstractDataLoader
{
    private static final long serialVersionUID = 1L;

    /**
     * Number of milliseconds in a standard day
     */
    public static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;

    // Data
    protected ES60File     currFile_;
    protected int          channel_;
    /**
     * Pings handed to the echogram, indexed from the window's first ping. It starts as a single
     * null slot, so the reuse check in show(int) finds nothing to keep, and it is reset the same
     * way when the file changes.
     */
    protected ES60Point[]  pings_ = new ES60Point[1];
    /**
     * File pointer of the ping in the middle of the current window; a channel change re-centres on
     * it through show(long).
     */
    protected long         currPos_;

    // Update control
    protected boolean      updating_;
    /**
     * Most recent background loader started by show(int); each new loader interrupts this one and
     * then joins it before reading.
     */
    protected Thread       readThread_;

    // Controls
    protected JTextField      fileName_ = new JTextField("");
    protected EchogramDisplay echogram_;
    /**
     * Value is the window's first ping number, extent is the window width and maximum is the ping
     * count of the selected channel.
     */
    protected JScrollBar      position_;
    /**
     * Entry i selects index channel i+1, because channel 0 of the file index holds the GPS fixes
     * read as ES60NMEA records.
     */
    protected JComboBox       channels_;
    /**
     * The data spinners hold the file's first and last times and are set in show(ES60File, long).
     */
    protected SpinnerDateModel startOfData_;
    protected SpinnerDateModel endOfData_;
    /**
     * The display spinners hold the times of the fixes at the window's start and end; load sets
     * them, and user edits move the window through their listeners.
     */
    protected SpinnerDateModel startOfDisplay_;
    protected SpinnerDateModel endOfDisplay_;
    protected TimestampSpinner timeZone_;

    /**
     * Create an echogram panel with its own controls
     */
    public ES60EchogramLoader()
    {
        // Standalone mode gives the panel its own Browse button and an editable file name.
        this(true);
    }
    
    /**
     * Create and attach to a plot panel and remote controls
     */
    public ES60EchogramLoader(ProjectionPlotRegion region, boolean standalone)
    {
        this(standalone);
        // Calls the overridden setRegion, so the echogram display gets the region as well as the
        // loader.
        setRegion(region);
    }
    
    /**
     * Create an echogram panel with or without its own controls
     */
    public ES60EchogramLoader(boolean standalone)
    {
        tabName_    = "ES60";
        tabTooltip_ = "Simrad ES60 echosounder track and echograms";
                
        // Scroll bar
        position_ = new JScrollBar(JScrollBar.HORIZONTAL);
        position_.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent ae)
            {
                // The scrollbar value is a ping number, so it goes straight to show(int); when
                // show(int) moves the scrollbar itself, updating_ is set and this call returns at
                // once.
                show(position_.getValue());
            }
        });
        
        // Echogram display range
        timeZone_ = new TimestampSpinner(128);
        
        TimestampSpinner startOfData = new TimestampSpinner(63);
        startOfData.setToolTipText("First timestamp in this file");
        // Each timestamp spinner is registered for "TimeZone" property changes on timeZone_.
        timeZone_.addPropertyChangeListener("TimeZone", startOfData);
        startOfData_ = startOfData.getModel();

        TimestampSpinner endOfData = new TimestampSpinner(63);
        endOfData.setToolTipText("Last timestamp in this file");
        timeZone_.addPropertyChangeListener("TimeZone", endOfData);
        endOfData_ = endOfData.getModel();

        TimestampSpinner startOfDisplay = new TimestampSpinner(63);
        startOfDisplay.setToolTipText("First timestamp in displayed echogram");
        timeZone_.addPropertyChangeListener("TimeZone", startOfDisplay);
        startOfDisplay_ = startOfDisplay.getModel();
        startOfDisplay_.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce){
                // Editing the start time puts the window's left edge (alignment 0) on that time,
                // with time-of-day matching allowed if the date falls before the file.
                show(startOfDisplay_.getDate(), 0, true);
            }
        });
        
        TimestampSpinner endOfDisplay = new TimestampSpinner(63);
        endOfDisplay.setToolTipText("Last timestamp in displayed echogram");
        timeZone_.addPropertyChangeListener("TimeZone", endOfDisplay);
        endOfDisplay_ = endOfDisplay.getModel();
        endOfDisplay_.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce){
                // Editing the end time puts the window's right edge (alignment 2) on that time.
                show(endOfDisplay_.getDate(), 2, true);
            }
        });
        
        // Create echogram panel
        echogram_ = new EchogramDisplay();
        echogram_.setPreferredSize(new Dimension(10, 32767));
        echogram_.setMinimumSize(new Dimension(0, 0));

        // Control panel
        JButton browseButton = new JButton("Browse");
        browseButton.setToolTipText("ES60 file");
        browseButton.setMnemonic('B');
        browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    browsePressed();
                }
            });
        // Layout
        channels_ = new JComboBox();
        channels_.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    // Channel change: currPos_ is a file pointer, so show(long) maps it onto the
                    // newly selected channel's index and keeps the same part of the file centred.
                    show(currPos_);
                }
            });
        JComponent dataRangePane = new JPanel(new BorderLayout());
        dataRangePane.add(startOfData, BorderLayout.WEST);
        dataRangePane.add(timeZone_, BorderLayout.CENTER);
        dataRangePane.add(endOfData, BorderLayout.EAST);
                          
        JComponent displayRangePane = new JPanel(new FlowLayout(FlowLayout.CENTER));
        displayRangePane.add(startOfDisplay);
        displayRangePane.add(endOfDisplay);
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JComponent filePane = new Box(BoxLayout.Y_AXIS);
        filePane.add(fileName_);
        // Without its own controls the panel still shows the file name, but the name is set by
        // show(ES60File, long).
        if (standalone) {
            filePane.setBorder(new TitledBorder("File name"));
            filePane.add(browseButton);
            browseButton.setAlignmentX(1.0F);
        } else {
            // File name is set by the caller rather than the user
            fileName_.setEditable(false);
        }
        add(filePane);
        JComponent echogramPane = new JPanel(new GridLayout(1,1));
        echogramPane.add(echogram_);
        add(echogramPane);
        add(position_);
        add(dataRangePane);
        add(displayRangePane);
        add(echogram_.getControlPane());
        add(channels_);
    }
    
    /**
     * Browse button pressed
     */
    protected void browsePressed()
    {
        String dir = fileName_.getText();
        // An empty field starts the chooser at the "mountpoint" system property; if that property
        // is unset, JFileChooser falls back to the user's default directory.
        if ("".equals(dir)) {
            // No file chosen yet
            dir = System.getProperty("mountpoint");
        } else {
            // Start in the directory of the current file
            File d = new File(dir);
            // A path naming a file is reduced to its parent directory.
            if (!d.isDirectory()) {
                dir = d.getParent();
            }
        }
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setDialogTitle("Select ES60 file");
        chooser.addChoosableFileFilter(new FileFilter() {
                public String getDescription()
                {
                    return "ES60 file *.raw";
                }
                public boolean accept(File f)
                {
                    // Directories are accepted so the user can move through them in the chooser.
                    if (f.isDirectory() ||
                        f.getName().toLowerCase().endsWith(".raw")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        chooser.setApproveButtonText("Load");
        chooser.setApproveButtonToolTipText("Load selected file");
        
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            fileName_.setText(chooser.getSelectedFile().getPath());
                
            ES60File file = new ES60File(chooser.getSelectedFile());
            // Every record is read once, until read returns null or throws EOFException, before
            // the file is shown; an IOException while opening or reading is printed and the file
            // is not shown.
            try {
                file.open(true);

                // Read through all records
                try {
                    ES60Record dr;
                    do {
                        dr = file.read();
                    } while (dr != null);
                } catch (EOFException eofe) {
                    // Do nothing
                }
                // Position 0 lies before any ping, so searchIndex resolves it to ping 0; the
                // centred window starts at a negative ping, which show(int) clamps to 0.
                show(file, 0);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
    
    /**
     * Get the file being displayed
     */
    public ES60File getFile()
    {
        return currFile_;
    }
    
    /**
     * Display a file centred on a particular file position.
     */
    public void show(ES60File file, long position)
    {
        // A null file, or one not equal to currFile_, closes the old file and drops its pings.
        // Passing the current file again skips this block and only repositions. With null,
        // currFile_ becomes null and nothing is shown.
        if (file == null || !file.equals(currFile_)) {
            // Changed file
            if (currFile_ != null) {
                // Discard old data
                pings_ = new ES60Point[1];
                try { currFile_.close(); } catch (IOException ioe) { }
            }
            if (file != null) {
                fileName_.setText(file.getFile().getPath());
                // Set channel list for new file
                ES60CON config = file.getConfig();
                // Channel names come from the ES60 configuration when present, else from the ES80
                // configuration, else the list is emptied.
                if (config == null) {
                    ES80Configuration configuration = file.getConfiguration();
                    if (configuration == null) {
                        channels_.setModel(new DefaultComboBoxModel(new String[0]));
                    } else {
                        channels_.setModel(new DefaultComboBoxModel(configuration.getChannels()));
                    }
                } else {
                    channels_.setModel(new DefaultComboBoxModel(config.getChannels()));
                }
                // Check for valid index file
                long[] gps = file.getIndex(0);
                // These GPS checks only warn and display continues; with fewer than two fixes,
                // load gives every ping position 0, 0.
                if (gps == null) {
                    JOptionPane.showMessageDialog(this, file + " has not been indexed");
                } else if (gps.length == 0) {
                    JOptionPane.showMessageDialog(this, file + " has no positioning data");
                } else if (gps.length < 2) {
                    JOptionPane.showMessageDialog(this, file + " has insufficient position data (one fix)");
                }
                // Set start & end date model values
                Date start = file.getStart();
                // A missing start time falls back to the epoch, and a missing end time to the
                // current time.
                if (start == null) {
                    start = new Date(0);
                }
                startOfData_.setValue(start);
                Date end  = file.getEnd();
                if (end == null) {
                    end = new Date();
                }
                endOfData_.setValue(end);

            }
            currFile_ = file;
        }
        if (file != null) {
            show(position, 1);
        }
    }
    
    /**
     * Display data starting at a particular file position.
     */
    public void show(long position)
    {
        show(position, 1);
    }
    
    /**
     * Display data starting at a particular file position.
     *
     * @param position  File position in bytes
     * @param alignment 0 - left, 1 - centre, 2 - right
     */
    public void show(long position, int alignment)
    {
        // No selection (index -1) falls back to channel 1, the first data channel.
        int channel = channels_.getSelectedIndex() + 1;
        if (channel == 0) {
            channel = 1;
        }
        long[] index = currFile_.getIndex(channel);
        if (index == null) {
            System.err.println(currFile_ + " is not indexed.");
            return;
        }
        int pingno = searchIndex(index, position);
        if (alignment == 1) {
            // Alignment 1 moves the start back half a window and 2 moves it back a whole window.
            // For example, ping 1000 with width 400 starts at 800 for centre or 600 for right. A
            // negative start is clamped to 0 by show(int).
            pingno -= echogram_.getDataWidth()/2;
        }
        if (alignment == 2) {
            pingno -= echogram_.getDataWidth();
        }
        show(pingno);
    }

    /**
     * Display data starting at or near a time.
     *
     * @param alignment 0 - left, 1 - centre, 2 - right
     * @param looseDate Only look at time of day if date does not match file
     */
    public void show(Date time, int alignment, boolean looseDate)
    {
        // Returns while updating_ is set, so spinner values written by load do not move the window
        // again.
        if (updating_) {
            return;
        }
        ES60File file = currFile_;
        if (file == null) {
            return;
        }
        long[] gpsIndex = file.getIndex(0);
        if (gpsIndex == null || gpsIndex.length == 0) {
            return;
        }
        int low = 0;
        // Bisection over the GPS fixes by time; each probe reads a fix record from the file, so a
        // search costs about log2(fix count) reads.
        int hi = gpsIndex.length-1;
        try {
            // Check lower bound
            ES60NMEA gps = (ES60NMEA)file.read(gpsIndex[0]);
            Date timel = gps.getTime();
            if (time.before(timel)) {
                if (!looseDate) {
                    // No tolerance; go to start of file
                    show(gpsIndex[0]);
                    return;
                }
                // Try matching time of day
                long t  = time.getTime();
                long tl = timel.getTime();
                // Keeps the date of the first fix and takes the time of day of the request, adding
                // a day if that lands before the first fix. For example, a first fix at 14:00 and
                // a request for 09:00 on an earlier date gives 09:00 on the following day. Both
                // parts come from epoch milliseconds, so days are split at UTC midnight.
                long tn = tl - (tl % MILLIS_PER_DAY) + (t % MILLIS_PER_DAY);
                if (tn < tl) {
                    tn += MILLIS_PER_DAY;
                }
                // Jump forward to next available time
                time = new Date(tn);
            }

            // Check upper bound
            gps = (ES60NMEA)file.read(gpsIndex[gpsIndex.length-1]);
            Date timeh = gps.getTime();
            // Times after the last fix go to the last fix, centred, whatever the alignment.
            if (time.after(timeh)) {
                show(gpsIndex[gpsIndex.length-1]);
                return;
            }
            
            // Invariant: fix low is strictly before time or is fix 0, and fix hi is not before
            // time; the loop ends with low on the last fix earlier than time, or on 0.
            while (low + 1 < hi) {
                // Make this list shorter
                int mid = (low + hi)/2;
                gps = (ES60NMEA)file.read(gpsIndex[mid]);
                if (time.after(gps.getTime())) {
                    low = mid;
                } else {
                    hi  = mid;
                }
            }
            // The fix's file pointer is passed on, and show(long, int) maps it to a ping of the
            // selected channel through searchIndex.
            show(gpsIndex[low], alignment);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Display data starting at a particular ping number.
     */
    public synchronized void show(final int pingno)
    {
        // Being synchronized keeps two calls from interleaving while they set up the window and
        // readThread_. The method returns while updating_ is set or when no file is open.
        if (updating_ || currFile_ == null) {
            return;
        }

        // If still loading previous data, stop now
        final Thread oldThread = readThread_;
        // An unfinished loader is interrupted; it stops at its next ping check and leaves its
        // later slots null.
        if (oldThread != null && oldThread.isAlive()) {
            oldThread.interrupt();
        }
        
        // Window width in pings is the echogram's data width, at least 1.
        int size = echogram_.getDataWidth();
        if (size < 1) { size = 1; }
        int channel = channels_.getSelectedIndex() + 1;
        
        // Extract data params
        final ES60File     file = currFile_;
        final long[]    index = file.getIndex(channel);
        final long[] gpsIndex = file.getIndex(0);
        
        // Work out range of data to be displayed.
        final int fill = size < index.length ? size : index.length;
        int tip;
        // Near the end the window is pulled back to fit. For example, 1000 pings, width 400 and
        // pingno 700 leave 300 pings, so tip becomes 599 and pings 599 to 998 are shown. A channel
        // shorter than the window gives a negative tip and starts at 0.
        if (index.length - pingno <= size) {
            tip = index.length - size - 1;
        } else {
            tip = pingno;
        }
        int startPing;
        if (tip < 0) {
            startPing = 0;
        } else {
            startPing = tip;
        }
        currPos_ = index[startPing + fill/2];
        
        // Avoid re-loading points if possible
        final ES60Point[] pings = new ES60Point[size];
        final ES60Point[] oldPings = pings_;
        // Reuse requires the old first ping to exist and to be on the same channel. For example,
        // an old window starting at ping 500 with 400 slots and a new start of 600 copies old
        // slots 100 to 399 into new slots 0 to 299.
        if (oldPings[0] != null && oldPings[0].getChannel() == channel) {
            // Old pings were on the same channel
            int old = searchIndex(index, oldPings[0].getFilePointer());
            if (startPing < old + oldPings.length && old < startPing + size) {
                // Save old pings
                for (int i = 0; i < oldPings.length; i++) {
                    if (startPing <= old+i && old+i < startPing+size) {
                        pings[old-startPing+i] = oldPings[i];
                    }
                }
            }
        }
        
        // The display gets the new array at once, holding reused pings with the rest null until
        // the loader fills them.
        pings_ = pings;  // New data store
        echogram_.setData(pings);
        
        // updating_ makes the scrollbar's listener return instead of calling show(int) again.
        updating_ = true;
        position_.setValues(startPing,
                            size,
                            0, index.length);
        // The page step is four fifths of the window, for example 320 pings for a width of 400.
        position_.setBlockIncrement(size * 4/5);
        updating_ = false;
        
        readThread_ = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Load data into memory in background thread
                try {
                    if (oldThread != null) {
                        // Joining the interrupted loader keeps two loaders from reading the file
                        // at once; if this thread is itself interrupted while waiting, its load is
                        // skipped.
                        oldThread.join();
                    }
                    load(pings, file, gpsIndex, index, startPing, fill);
                } catch (InterruptedException ie) { }
            }
        });

        readThread_.start();
    }
    
    /**
     * Load a group of pings.  May be run in background thread.
     * This may take some time, so multiple copies can overlap execution.
     */
    protected void load(ES60Point[] pings, ES60File file, long[] gpsIndex, long[] index, int pingno, int fill)
    {
        // Fills the null slots 0 to fill-1 of pings from pings pingno to pingno+fill-1 of index
        // and keeps slots that are already filled. Each new point gets a position interpolated in
        // time between the GPS fixes that bracket it by file order.
        try { 
            // At least two fixes are needed to interpolate.
            if (gpsIndex.length > 1) {

                // Increment GPS index to match pingno

                // GPS data pointer
                int gps = searchIndex(gpsIndex,
                                      index[pingno],
                                      0, gpsIndex.length-1);
                ES60NMEA gps0 = (ES60NMEA)file.read(gpsIndex[gps]);
                // gpsEnd may reach the last fix because hi is the full length here.
                int gpsEnd = searchIndex(gpsIndex,
                                         index[pingno+fill-1],
                                         gps, gpsIndex.length);
                ES60NMEA gpse = (ES60NMEA)file.read(gpsIndex[gpsEnd]);
                
                // The spinner listeners see updating_ and return, so setting the display times
                // does not move the window.
                updating_ = true;
                // Set new data range in display
                startOfDisplay_.setValue(gps0.getTime());
                endOfDisplay_.setValue(gpse.getTime());
                updating_ = false;

                // gps0 and gps1 are the fixes before and after the current ping.
                ES60NMEA gps1 = (ES60NMEA)file.read(gpsIndex[gps+1]);
                for (int i = 0; i < fill; i++) {
                    if (pings[i] == null) {
                        // Fixed GPS
                        int gpsi = searchIndex(gpsIndex,
                                              index[pingno+i],
                                              gps, gpsIndex.length-1);
                        if (gpsi == gps+1) {
                            gps0 = gps1;
                        }
                        if (gpsi > gps+1) {
                            gps0 = (ES60NMEA)file.read(gpsIndex[gpsi]);
                        }

                        // Point sample
                        ES60Record record = file.read(index[pingno+i]);
        
                        // gps1 is reread only after gpsi has moved past gps.
                        if (gpsi > gps) {
                            gps1 = (ES60NMEA)file.read(gpsIndex[gpsi+1]);
                        }
                        gps = gpsi;

                        // Thread.interrupted clears the flag, and the exception thrown here is
                        // caught below, ending the load with the remaining slots null.
                        if (Thread.interrupted()){
                            throw new InterruptedException();
                        }
                        gps = searchIndex(gpsIndex,
                                          index[pingno+i],
                                          gps, gpsIndex.length);
                        // Interpolate position between fixes
                        long t0 = gps0.getTime().getTime();
                        long t1 = gps1.getTime().getTime();
                        long t  = record.getTime().getTime();
                        double lon0 = gps0.getLongitude();
                        double lon1 = gps1.getLongitude();
                        double lat0 = gps0.getLatitude();
                        double lat1 = gps1.getLatitude();
                        // Linear in time: fixes at t0=0 s and t1=10 s with latitudes -42.0 and
                        // -42.1 give -42.04 for a ping at 4 s, and longitude is computed the same
                        // way.
                        double lat = lat0 + (lat1 - lat0) * (t - t0)/(t1 - t0);
                        double lon = lon0 + (lon1 - lon0) * (t - t0)/(t1 - t0);
                        pings[i] = new ES60Point(record, lon, lat);
                        pings[i].getSv(0.0);   // Do calculation in background thread 
                    }
                }
            
            } else {
                // No GPS
                for (int i = 0; i < fill; i++) {
                    // Without two fixes to interpolate between, every ping gets position 0, 0.
                    if (pings[i] == null) {
                        // Point sample
                        ES60Record record = file.read(index[pingno+i]);
                        // Fixed position
                        pings[i] = new ES60Point(record, 0, 0);
                        pings[i].getSv(0.0);   // Do calculation in background thread 
                    }
                }
            }
            
        } catch (InterruptedException ie) {
        } catch (EOFException eofd) {
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (OutOfMemoryError oome) {
            // On memory exhaustion a collection is requested and a dialog is shown; pings loaded
            // so far stay in the array.
            System.gc();
            System.err.println("Out of Memory Error loading data");
            oome.printStackTrace();
            JOptionPane.showMessageDialog(ES60EchogramLoader.this,
                                          "Out of Memory Error reading ES60File " + file,
                                          "Out of memory",
                                          JOptionPane.ERROR_MESSAGE,
                                          null); // default icon
        }
        // The repaint runs after every outcome, including an interrupted or failed load, so
        // whatever pings were filled get drawn.
        echogram_.repaint();
    }
    
	/**
	 * Passes the region to the echogram display as well as to the base loader.
	 */
	@Override
	public void setRegion(ProjectionPlotRegion region)
	{
		super.setRegion(region);
		echogram_.setRegion(region);
	}

    /**
     * Find the file entry that is closest to the given filePointer.
     */
    public static int searchIndex(long[] index, long value)
    {
        // A null index or one with fewer than two entries gives 0 without searching.
        if (index == null || index.length < 2) {
            return 0;
        }
        return searchIndex(index, value, 0, index.length-1);
    }
    
    /**
     * Bisection over an ascending index that returns an exact match, or else the last probed entry
     * below value, always within low to hi-1. For example, {100, 200, 300, 400} with value 250 and
     * hi 3 returns 1. A value below every entry returns low.
     */
    public static int searchIndex(long[] index, long value, int low, int hi)
    {
        while (low + 1 < hi) {
            // Make this list shorter
            int mid = (low + hi)/2;
            if (index[mid] == value) {
                return mid;
            } else if (index[mid] < value) {
                low = mid;
            } else {
                hi  = mid;
            }
        }
        return low;
    }
    
    /** 
     * Set up ES60EchogramLoader plot panel and displays for a standalone
     * ES60 viewer
     */
    public static void main(String[] args)
    {
        PlotPanel pp = null;
        try {
            // Creating the PlotPanel fails without a usable display; any error prints a hint and
            // exits with status 1.
            pp = new PlotPanel();
        } catch (NoClassDefFoundError ncdfe) {
            System.out.println("Check DISPLAY environment");
            System.exit(1);
        } catch (Throwable t) {
            System.out.println("Check DISPLAY environment");
            t.printStackTrace();
            System.exit(1);
        }
        pp.setTitle("Cruise track");
        MapProjection proj = new Mercator(150.0);
        ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj,
                                                               new EastNorth(0.0, -3000000),
                                                               4.5e7,
                                                               true,
                                                               false);
        try {
            pp.addPlotRegion(region);
        } catch (PlotException pe) {
            pe.printStackTrace();
        }
        
        MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
        try {
            // The coastline file path comes from the echo.coast system property, with a default;
            // if it cannot be opened the error is printed and the map gets no coastline layer.
            reader.open(System.getProperty("echo.coast","/home/software/coast/2.01/world.cst"));
            region.addDataLayer(new CoastlineDataLayer(reader));
        } catch (IOException ioe) {
            System.err.println("Coast file not available");
            ioe.printStackTrace();
        } catch (PlotException pe) {
            pe.printStackTrace();
        }
        
        // Info panel
        final JLabel mouse   = new JLabel(" ");
        final JLabel nearest = new JLabel(" ");

        // echogram panel        
        final ES60EchogramLoader sv = new ES60EchogramLoader(region, true);
        final ES60Record.Display display = new ES60Record.Display();
        JPanel displayPane = new JPanel(new BorderLayout());
        displayPane.add(display, BorderLayout.NORTH);
        JComponent centerRight = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                                new PlotPanelGroup(pp),
                                                displayPane);
        centerRight.setMinimumSize(new Dimension(0,0));
        JComponent centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                               sv,
                                               centerRight);

        final JFrame frame = new JFrame("Example Ocean Lab ES60Files");
        Container pane = frame.getContentPane();
        pane.add(centerPane, BorderLayout.CENTER);
        pane.add(mouse, BorderLayout.NORTH);
        pane.add(nearest, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Mouse movement over the map shows the geographic position and the nearest record as CSV
        // text.
        pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent e)
                {
                    Point p = e.getPoint();
                    mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
                    ES60NMEA n = (ES60NMEA)sv.getNearest(p);
                    if (n != null) {
                        nearest.setText("Nearest: " + n.toCSVString(", ", true));
                    }
                }
            });
        // A click sends the nearest record to the record display on the right.
        pp.getDrawingComponent().addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e)
                {
                    Point p = e.getPoint();
                    ES60NMEA n = (ES60NMEA)sv.getNearest(p);
                    if (n != null) {
                        display.display(n);
                    }
                }
            });
        frame.pack();
        // setSize after pack opens the frame at 1000 by 700 whatever the preferred sizes are.
        frame.setSize(1000, 700);
        frame.setVisible(true);
    }
}
