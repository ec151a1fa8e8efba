/*
 * Swing panel for browsing an ES60 .raw echosounder file, with one echogram per transducer channel
 * stacked vertically, a time scroll bar above them and two photo strips below. Opening a file from
 * the menu runs on a new thread that reads the file through, then show(file, position) resets the
 * channels, the data time range and the photos. Each show variant turns a file offset or a time
 * into a starting ping number per channel through the file's index, clamps it in startChannel and
 * then calls load(). load() keeps the pings already read and starts a background thread to read
 * the rest. The updating_ flag stops the time-driven show from running while the code itself
 * changes the date models.
 */
package au.jalrara.marine.echo.aos;

import au.jalrara.marine.echo.data.es60.ES60CON;
import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.ES60Point;
import au.jalrara.marine.echo.data.es60.ES60Record;
import au.jalrara.marine.util.TimeRangeModel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class AOSViewer extends JPanel {

    /** The currently displayed file. */
    protected ES60File currFile_;
    
    /**
     * Transducers from the file's configuration. Its length sets how many echograms, ping arrays
     * and start numbers are in use, and channel c reads index c + 1 of the file.
     */
    protected ES60CON.Transducer[] channels_;
    
    /**
     * Pings currently shown, one array per channel, and the same arrays handed to each echogram.
     * Slot i holds ping pingno_[c] + i, or null while it has not been read yet.
     */
    protected ES60Point[][] pings_;
    
    /**
     * First ping shown for each channel, as an offset into that channel's index. It may be longer
     * than channels_, because init only ever grows it.
     */
    protected int[] pingno_;
    

    /** The earliest date seen in the file. */
    protected SpinnerDateModel startOfData_ = new SpinnerDateModel();

    /** The latest date seen in the file. */
    protected SpinnerDateModel endOfData_ = new SpinnerDateModel();

    /** The earliest date currently displayed. */
    protected SpinnerDateModel startOfDisplay_ = new SpinnerDateModel();

    /** The Latest date currently displayed. */
    protected SpinnerDateModel endOfDisplay_ = new SpinnerDateModel();

    /** When true, we are in the middle of updating the GUI. */
    protected volatile boolean updating_;
    
    /** The file chooser for ES60 files. */
    protected JFileChooser es60chooser_;

    /**
     * One display per channel, in channel order.
     */
    protected EchogramDisplay[] echograms_;
    
    /**
     * Two photo strips; only the first receives the photos found beside a file.
     */
    protected PhotoDisplay[] photos_;
    
    /**
     * Holder whose single child is rebuilt by init when the channel count changes.
     */
    protected JComponent echogramPane_;
    
    /**
     * Background reader started by the latest load(). Each new reader interrupts and joins the
     * previous one before reading.
     */
    protected Thread readThread_;

    /**
     * Puts the scroll bar and echograms in the top half of a vertical split and the two photo
     * strips in the bottom half. init(2) gives two empty echograms until a file sets the real
     * channel count.
     */
    public AOSViewer() {
        // Moving the display start redraws from that time, left aligned. show(Date, int) returns
        // at once while updating_ is set or no file is open.
        startOfDisplay_.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                show(startOfDisplay_.getDate(), 0);
            }
        });
        JScrollBar position = new JScrollBar(JScrollBar.HORIZONTAL);
        // The model ties the bar to both the data range and the displayed range held in the four
        // date models.
        position.setModel(new TimeRangeModel(startOfData_, endOfData_, startOfDisplay_, endOfDisplay_));
        position.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                // The scroll bar value is a time in ticks of the model's scale, so it is turned back
                // into a Date and left aligned.
                AOSViewer.this.show(new Date(position.getValue() * ((TimeRangeModel) position.getModel()).getScale()), 0);
            }
        });
        
        echogramPane_ = new JPanel(new GridLayout(1,1));
        init(2);
        Box echoPane = new Box(BoxLayout.PAGE_AXIS);
        echoPane.add(position);
        echoPane.add(echogramPane_);
        
        // Photo markers are placed by the first echogram's time-to-column mapping. echograms_ is
        // read on each call, so echograms rebuilt by init are picked up.
        TimeLine timer = new TimeLine() {
            public int getX(Date time) {
                return echograms_[0].getX(time);
            }
        };
        PhotoDisplay left = new PhotoDisplay(timer);
        PhotoDisplay right = new PhotoDisplay(timer);
        photos_ = new PhotoDisplay[] { left, right };
        JComponent picturePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, left, right);
        
        JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, echoPane, picturePane);
        setLayout(new GridLayout(1, 1));
        add(mainPane);
    }
    
    /**
     * Prepares per-channel state for length channels. pings_ is reset to one null slot per
     * channel, so the next load() finds nothing to reuse. The displays are rebuilt only when the
     * count differs, nested bottom-up, so three channels give split(0, split(1, 2)).
     */
    protected void init(int length) {
        if (pingno_ == null || pingno_.length < length) {
            pingno_ = new int[length];
        }
        pings_ = new ES60Point[length][1];
        
        if (echograms_ == null || echograms_.length != length) {
            EchogramDisplay[] echograms = new EchogramDisplay[length];
            for (int i=0; i<length; i++) {
                echograms[i] = new EchogramDisplay();
            }
            JComponent lower = initPane(echograms[length-1]);
            for (int i=length-2; i>=0; i--) {
                lower = new JSplitPane(JSplitPane.VERTICAL_SPLIT, initPane(echograms[i]), lower);
            }
            echograms_ = echograms;
            echogramPane_.removeAll();
            echogramPane_.add(lower);
            echogramPane_.validate();
        }
    }
    
    /**
     * Wraps an echogram with its control pane beneath it.
     */
    protected JComponent initPane(EchogramDisplay echogram) {
        JComponent retval = new JPanel(new BorderLayout());
        retval.add(echogram, BorderLayout.CENTER);
        retval.add(echogram.getControlPane(), BorderLayout.SOUTH);
        return retval;
    }


    /**
     * Creates the chooser on first use and keeps it. Its filter shows directories and names ending
     * in .raw in any letter case.
     */
    protected JFileChooser getES60Chooser() {
        if (es60chooser_ == null) {
            es60chooser_ = new JFileChooser();
            FileFilter raw = new FileFilter() {
                public boolean accept(File f) {
                    String n = f.getName().toLowerCase();
                    if (f.isDirectory() || n.endsWith(".raw")) {
                        return true;
                    }
                    return false;
                }
                public String getDescription() {
                    return "ES60 .raw files";
                }
            };
            es60chooser_.addChoosableFileFilter(raw);
            es60chooser_.setFileFilter(raw);
        }
        return es60chooser_;
    }
    
    /**
     * Asks for a file and opens it off the event thread, on a thread named after the path, because
     * es60FileOpen reads the whole file.
     */
    protected void es60File() {
        JFileChooser chooser = getES60Chooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            final ES60File file = new ES60File( chooser.getSelectedFile());
            new Thread(new Runnable() { 
                public void run() { es60FileOpen(file); }
            }, "Open " + file.getFile().getPath()).start();
        }
    }

    /**
     * Calls readPoint(0) until it returns null, so the whole file has been read before show asks
     * for its per-channel indexes. An IOException is printed and nothing is shown.
     */
    protected void es60FileOpen(ES60File file) {
        try {
            file.open(true);
            ES60Record dr;
            do {
                dr = file.readPoint(0);
            } while (dr != null);
            show(file, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public ES60File getFile() {
        return currFile_;
    }
    
    /**
     * Switches to file when it differs from the current one by equals, closing the current file
     * first and ignoring any error from close. Whether or not the file changed, the view is then
     * centred on position, a file offset.
     */
    public void show(ES60File file, long position) {
        if (file == null || !file.equals(currFile_)) {
            if (currFile_ != null) {
                try { currFile_.close(); } catch (IOException ioe) {}
            }
            
            if (file != null) {
                ES60CON config = file.getConfig();
                // A file without configuration is treated as having no channels.
                if (config == null) {
                    channels_ = new ES60CON.Transducer[0];
                } else {
                    channels_ = config.getChannels();
                }
                init(channels_.length);
    
                // Keeps the time listeners from redrawing while the data range changes. A missing
                // start falls back to the epoch and a missing end to the current time.
                updating_ = true;
                Date start = file.getStart();
                if (start == null) {
                    start = new Date(0);
                }
                startOfData_.setValue(start);
                Date end = file.getEnd();
                if (end == null) {
                    end = new Date();
                }
                endOfData_.setValue(end);
                updating_ = false;

                // The photos beside the file, timed by when each was written, fill the photo strip.
                java.util.List<Photo> photos = new java.util.ArrayList<Photo>();
                // Sorting by abstract path orders one folder's files by name. The pattern ignores
                // case and accepts .jpg, .jpeg, .png, .tif and .tiff.
                File[] beside = file.getFile().getAbsoluteFile().getParentFile().listFiles();
                java.util.Arrays.sort(beside);
                for (int i = 0; i < beside.length; i++) {
                    if (beside[i].getName().toLowerCase().matches(".*\\.(jpe?g|png|tiff?)")) {
                        Photo photo = new Photo();
                        photo.setImageFile(beside[i]);
                        photo.setTimestamp(new Date(beside[i].lastModified()));
                        photos.add(photo);
                    }
                }
                photos_[0].setPhotos(photos.toArray(new Photo[0]));
            }
            currFile_ = file;
        }
        // Centred, alignment 1, on the offset. Position 0 finds ping 0, and startChannel clamps
        // the negative start back to 0.
        show(position, 1);
    }
    
    /**
     * Centres the view on a file offset.
     */
    public void show(long position) {
        show(position, 1);
    }
    
    /**
     * Alignment 0 starts the window at the ping found for position, 1 centres the window on it and
     * 2 ends the window there. With a 400-column echogram and ping 1000, the start becomes 1000,
     * 800 or 600. A channel without an index makes the call return before load().
     */
    public void show(long position, int alignment) {
        for (int c=0; c<channels_.length; c++) {
            long[] index = currFile_.getIndex(c + 1);
            if (index == null) {
                System.err.println(currFile_ + " is not indexed.");
                return;
            }
            int pingno = searchIndex(index, position);
            if (alignment == 1) pingno -= echograms_[c].getWidth()/2;
            if (alignment == 2) pingno -= echograms_[c].getWidth();
            startChannel(c, pingno);
        }
        load();
    }

    /**
     * Finds for each channel the ping at or before time and aligns the window as show(long, int)
     * does. When time falls between the first and last timed pings already loaded, the search
     * stays in memory. Otherwise it bisects the index, reading one record from the file per step.
     */
    public void show(Date time, int alignment) {
        if(updating_ || currFile_ == null) return;
        ES60File file = currFile_;
        for (int c=0; c<channels_.length; c++) {
            long[] index = file.getIndex(c+1);
            int pingno = 0;

            int lo = 0;
            int hi = pings_[c].length - 1;

            // Skips null or untimed slots from each end to find the bounds of the loaded time
            // span.
            Date first = null;
            while (lo < hi) {
                if (pings_[c][lo] != null) {
                    first = pings_[c][lo].getTime();
                    if (first != null) break;
                }
                lo += 1;
            }
            Date last = null;
            while (lo < hi) {
                if (pings_[c][hi] != null) {
                    last = pings_[c][hi].getTime();
                    if (last != null) break;
                }
                hi -= 1;
            }

            if(first != null && last != null && !first.after(time) && !last.before(time)) {
                // Time lies within the pings already loaded
                while (lo + 1 < hi) {
                    int mid = (lo + hi) >>> 1;
                    int m = mid;
                    while (m < hi && (pings_[c][m] == null || pings_[c][m].getTime() == null)) m++;
                    // A run of unread slots from mid up to hi is treated as lying after the time,
                    // so the upper bound drops to mid.
                    if (m == hi) { hi = mid; continue; }
                    if(time.after(pings_[c][m].getTime())) lo = m;
                    else hi = m;
                }
                // The loaded slot is turned back into a ping number through its file offset.
                pingno = searchIndex(index, pings_[c][lo].getFilePointer());
            } else {
                try {
                    // Lookup ping in index
                    lo = 0;
                    hi = index.length - 1;
                    // Times outside the data range pin the search to the first or last index entry
                    // without reading any record.
                    if (time.before( startOfData_.getDate()) ) hi = lo;
                    if (time.after( endOfData_.getDate()) ) lo = hi;
                    while (lo + 1 < hi) {
                        int mid = (lo + hi) >>> 1;
                        // Each step costs one record read, so a 100000-ping index takes about 17
                        // reads.
                        ES60Record r = file.read(index[mid]);
                        Date midTime = r.getTime();
                        if(time.after(midTime)) lo = mid;
                        else hi = mid;
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                // After an IOException, lo keeps the last bound the search reached.
                pingno = lo;
            }
            if (alignment == 1) pingno -= echograms_[c].getWidth()/2;
            if (alignment == 2) pingno -= echograms_[c].getWidth();
            
            startChannel(c, pingno);
        }
        load();
    }

    /**
     * Stores a start ping that keeps a full window inside the index. With 1000 pings and a
     * 300-column echogram, a request for 800 becomes 699, and anything below 0 becomes 0.
     */
    protected void startChannel(int channel, int pingno) {
        int size = echograms_[channel].getWidth();
        if (size < 1) size = 1;
        long[] index = currFile_.getIndex(channel + 1);
        if ((index.length - pingno) <= size) {
            // too close to end or past end!
            pingno = index.length - size - 1;
        }
        if (pingno < 0) pingno = 0;
        pingno_[channel] = pingno;
    }
    
    
    /**
     * Sizes new ping arrays to each echogram's width and copies over every loaded ping still
     * inside the new window. It hands the arrays to the echograms, sets the displayed range from
     * channel 0, then leaves the empty slots to a new reader thread. synchronized keeps two calls
     * from swapping readThread_ and pings_ at the same time.
     */
    protected synchronized void load() {
        if(updating_ || currFile_ == null) return;
        final Thread oldThread = readThread_;
        if(oldThread != null && oldThread.isAlive()) {
            oldThread.interrupt();
        }
        final ES60File file = currFile_;
        final ES60Point[][] pings = new ES60Point[channels_.length][];
        final ES60Point[][] oldPings = pings_;
        // A copy, so later startChannel calls do not move the window that the reader is filling.
        final int[] pingno = (int[])pingno_.clone();
        for (int c = 0; c<channels_.length; c++) {
            int size = echograms_[c].getWidth();
            if(size < 1) size = 1;
            pings[c] = new ES60Point[size];
            if(oldPings[c][0] != null) {
                // The old window began at ping old. With old = 100 holding 300 pings and a new
                // window at 150 of size 300, old slots 50 to 299 land in new slots 0 to 249.
                int old = searchIndex(file.getIndex(c + 1), oldPings[c][0].getFilePointer());
                if(pingno[c] < old + oldPings[c].length && old < pingno[c] + size) {
                    for (int i=0; i<oldPings[c].length; i++) {
                        if(pingno[c] <= old + i && old + i < pingno[c] + size) {
                            pings[c][(old - pingno[c]) + i] = oldPings[c][i];
                        }
                    }
                }
            }
            // The echogram gets the same array that the reader fills in place.
            echograms_[c].setData(pings[c]);
            if (c == 0) {
                // Guarded so that setting these models does not call show(Date, int) again.
                updating_ = true;
                if(pings[0][0] != null) startOfDisplay_.setValue(pings[0][0].getTime());
                if(pings[0][pings[0].length - 1] != null) endOfDisplay_.setValue(pings[0][pings[0].length - 1].getTime());
                updating_ = false;
            }
        }
        pings_ = pings;
        readThread_ = new Thread(new Runnable() {
            public void run() { 
                try {
                    // Joining the interrupted reader first means only one thread reads the file at
                    // a time.
                    if(oldThread != null) oldThread.join();
                    load(pings, file, pingno);
                } catch (InterruptedException ie) {}
            }
        });
        readThread_.start();
    }
    
    /**
     * Fills the null slots of pings on the reader thread. It reads channel 0's first and last
     * slots first so the displayed range can be set. Then each round takes every channel's next
     * empty slot and reads whichever record lies earliest in the file. It stops when the slots or
     * the index run out, on interrupt or at end of file, and then repaints.
     */
    protected void load(ES60Point[][] pings, ES60File file, int[] pingno) {
        long[][] index = new long[pings.length][];
        for (int i=0; i<index.length; i++) {
            index[i] = file.getIndex(i+1);
        }
        updating_ = true;
        try {
            int size = pings[0].length - 1;
            // Keeps the last slot inside the index. 300 slots starting at ping 900 of 1000 give
            // size 99, so ping 999 is the last one read.
            if((pingno[0] + size) >= index[0].length) size = index[0].length - pingno[0] - 1;
            if(pings[0][size] == null) {
                ES60Record record = file.read(index[0][pingno[0] + size]);
                pings[0][size] = new ES60Point(record, 0, 0);
            }
            if(pings[0][0] == null) {
                ES60Record record = file.read(index[0][pingno[0]]);
                pings[0][0] = new ES60Point(record, 0, 0);
            }
            updating_ = true;
            startOfDisplay_.setValue(pings[0][0].getTime());
            endOfDisplay_.setValue(pings[0][size].getTime());
            updating_ = false;
            
            int[] next = new int[pings.length];
            boolean done = false;
            while (!done) {
                // Checked once per record, so a newer load() can stop this one promptly.
                if(Thread.interrupted()) throw new InterruptedException();
                long position = Long.MAX_VALUE;
                for (int c=0; c<pings.length; c++) {
                    while (next[c] < pings[c].length && pings[c][next[c]] != null) {
                        next[c] += 1;
                    }
                    if(next[c] < pings[c].length && pingno[c] + next[c] < index[c].length) {
                        long pos = index[c][pingno[c] + next[c]];
                        if(pos < position) position = pos;
                    }
                }
                
                // No channel has an empty slot left within its index.
                if (position == Long.MAX_VALUE) {
                    done = true;
                    break;
                }
                
                ES60Record record = file.read(position);
                ES60Point ping = new ES60Point(record, 0, 0);
                // Channels in the file are numbered from 1, array rows from 0.
                int channel = ping.getChannel() - 1;
                pings[channel][next[channel]] = ping;
                
            }
        } catch (InterruptedException ie) {
        } catch (EOFException ie) {
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (OutOfMemoryError oome) {
            // Running out of memory is reported on the console and in a dialog, and the pings read
            // so far stay in place.
            System.gc();
            System.err.println("Out of Memory Error loading data");
            oome.printStackTrace();
            JOptionPane.showMessageDialog(this, "Out of Memory Error reading ES60File " + file, 
                                          "Out of memory", JOptionPane.ERROR_MESSAGE, null);
        } finally {
            updating_ = false;
        }
        echogramPane_.repaint();
    }

    /**
     * A single ES60 menu whose File item opens the chooser.
     */
    public MenuBar getMenuBar() {
        MenuItem es60File = new MenuItem("File");
        es60File.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent ae) { es60File(); }
        } );
        Menu es60Menu = new Menu("ES60");
        es60Menu.add(es60File);
        MenuBar retval = new MenuBar();
        retval.add(es60Menu);
        return retval;
    }

    /**
     * Returns the position of value in a sorted index, or of the entry before it when value is
     * absent. For {10, 20, 30, 40} and 25 the search ends between 20 and 30 and returns 1. Fewer
     * than two entries give 0.
     */
    public static int searchIndex(long[] index, long value) {
        if(index == null || index.length < 2) return 0;
        return searchIndex(index, value, (int)0, index.length - 1);
    }
    
    /**
     * Bisection that moves lo up past smaller entries and hi down otherwise until they are
     * neighbours. It returns lo unless an entry equals value exactly.
     */
    public static int searchIndex(long[] index, long value, int lo, int hi) {
        while (lo + 1 < hi) {
            int mid = (lo + hi) >>> 1;
            if (index[mid] == value) return mid;
            if (index[mid] < value) lo = mid;
            else hi = mid;
        }
        return lo;
    }

    /**
     * Shows the viewer in a frame that exits the program when closed, with the AWT menu bar from
     * getMenuBar.
     */
    public static void main(String[] args) {
        AOSViewer aos = new AOSViewer();

        JFrame frame = new JFrame();
        frame.setContentPane(aos);
        frame.setMenuBar(aos.getMenuBar());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }




}
