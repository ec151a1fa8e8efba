package au.jalrara.marine.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A class to save incoming data records to a file
 *
 **/
public class DataLogger implements DataListener
{
    /** The maximum number of records to buffer */
    public static final int MAX_BUFFER = 1000;

    /** The local time zone. */
    protected static TimeZone localTime__;

    static
    {
        // Reset the default to find the system time zone, then restore
        // the previous default if it differs
        TimeZone tz = TimeZone.getDefault();
        // Passing null makes the next getDefault() re-read the zone from the system properties and
        // host settings, ignoring any default set earlier in the process.
        TimeZone.setDefault(null);
        localTime__ = TimeZone.getDefault();
        // Only restore when the two differ, so a process that never changed the default keeps the
        // freshly detected zone.
        if (!tz.equals(localTime__))
            TimeZone.setDefault(tz);
    }

    /** The logging object */
    protected static Logger log__;

    /** A flag to indicate whether data is to be logged */
    protected boolean logging_;

    /** A flag indicating whether incoming data should be timestamped. */
    protected boolean timestamp_;

    /** A flag indicating whether timestamps are human readable date-time
     *  strings rather than numbers.
     */
    protected boolean fulltimestamp_ = true;

    /**
     * A flag indicating whether local time should be used when
     * creating log file names.
     */
    protected boolean useLocal_;

    /** The formatter used to create time strings. */
    protected SimpleDateFormat timeFormat_;

    /** The formatter used to create time strings for file names. */
    protected SimpleDateFormat nameFormat_;

    /** The log file. */
    protected File file_;

    /** The log file extension. */
    protected String ext_ = ".log";

    /** The print stream being written to. */
    protected PrintStream log_;

    /** The GUI representation of the filename prefix. */
    protected Document fileName_;

    /** The GUI representation of the current filename. */
    protected Document logName_;

    /** The GUI representation of the number of bytes written. */
    protected Document written_;

    /** The GUI model for the maximum file size */
    protected SpinnerNumberModel fileSize_;

    /** The GUI model for the maximum file time (hours). */
    protected SpinnerNumberModel fileSpanH_;

    /** The GUI model for the maximum file time (minutes). */
    protected SpinnerNumberModel fileSpanM_;

    /** The GUI model for the maximum file time (seconds). */
    protected SpinnerNumberModel fileSpanS_;

    /** The maximum size of file in bytes */
    protected int size_;

    /** The maximum time span of file in milliseconds. */
    protected long span_;

    /** The number of bytes written so far. */
    protected int bytes_;

    /** The time of start of the current file. */
    protected long start_;

    /** The level of verbosity. */
    protected int verbosity_;

    /** The thread which performs the logging */
    protected Thread logThread_;

    /** The buffer of records to be logged */
    protected String[] buffer_;

    /** The start position of the buffer. */
    protected int bufStart_;

    /** The end position of the buffer. */
    protected int bufEnd_;

    /** The GUI control dialog */
    protected JDialog control_;

    /** A common model used for the logging checkboxes */
    protected ButtonModel logModel_;

    /** A common model used for the timestamping checkboxes */
    protected ButtonModel timeModel_;

    /** A common model used for the fulltimestamp checkboxes */
    protected ButtonModel fulltimeModel_;

    /** A common model used for the localtime checkboxes */
    protected ButtonModel localModel_;

    /** Create the DataLogger */
    public DataLogger()
    {
        // Record timestamps are always written in GMT, whatever the file-name zone is; this
        // formatter is shared by every caller of receive, so receive locks on it.
        timeFormat_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        timeFormat_.setTimeZone(new SimpleTimeZone(0, "GMT"));
        // Starts in GMT style without an offset, matching useLocal_ which starts false.
        nameFormat_ = new SimpleDateFormat("yyyyMMdd_HHmmss");
        nameFormat_.setTimeZone(new SimpleTimeZone(0, "GMT"));
        // Ring buffer that starts small and is doubled by receive up to MAX_BUFFER; one slot is
        // always left empty so that bufStart_ == bufEnd_ means empty.
        buffer_ = new String[10];
        fileName_ = new PlainDocument();
        logName_ = new PlainDocument();
        written_ = new PlainDocument();
        // Size is in megabytes; zero disables size-based rotation because write only checks size_
        // when it is positive.
        fileSize_ = new SpinnerNumberModel(5, 0, Integer.MAX_VALUE, 1);
        // Hours, minutes and seconds are combined into span_ by next(); all zero disables
        // time-based rotation.
        fileSpanH_ = new SpinnerNumberModel(6, 0, 24, 1);
        fileSpanM_ = new SpinnerNumberModel(0, 0, 60, 1);
        fileSpanS_ = new SpinnerNumberModel(0, 0, 60, 1);
        logThread_ =
            new Thread(new Runnable()
                    {
                        public void run()
                        {
                            log();
                        }
                    }, "DataLogger");
        // The thread is started before the constructor returns, so it can run log() while this
        // object is still being set up.
        logThread_.start();
    }

    /** Write buffered records to the log file, waking at least every two seconds */
    protected void log()
    {
        // The loop only ends if buffer_ becomes null; nothing shown sets it to null, so the thread
        // runs for the life of the process.
        while (buffer_ != null)
        {
            while (bufStart_ != bufEnd_)
            {
                String line;
                // Reading a slot and advancing bufStart_ happen under the buffer lock so that a
                // concurrent resize in receive cannot move entries mid-read.
                synchronized (buffer_)
                {
                    line = buffer_[bufStart_++];
                    // Wraps the read index, for example 9 becomes 0 with a 10-slot buffer.
                    bufStart_ %= buffer_.length;
                }
                // Written outside the buffer lock so slow file output does not block receive.
                write(line);
            }
            try
            {
                // receive() interrupts this sleep after queueing a record, so records are normally
                // written at once; the two-second wake is only a fallback.
                Thread.sleep(2000);
            }
            catch (InterruptedException ie)
            {
            }
        }
    }

    /**
     * Allow the user to choose the log file prefix through a file browser.
     */
    protected void browse()
    {
        File file = null;
        File dir = new File(System.getProperty("mountpoint", "."));
        try
        {
            // The chooser opens in the prefix's directory; if the prefix has no parent, dir
            // becomes null and the chooser falls back to its default directory.
            file = new File(fileName_.getText(0, fileName_.getLength()));
            dir = file.getParentFile();
        }
        catch (BadLocationException ble)
        {
        }
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setSelectedFile(file);
        chooser.setDialogTitle("Select log file prefix");
        int returnVal = chooser.showSaveDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION)
            setPrefix(chooser.getSelectedFile().getAbsolutePath());
    }

    /**
     * Set the prefix to use when constructing the log file name.
     *
     * @param filename The file name prefix.
     */
    public void setPrefix(String filename)
    {
        try
        {
            // Replaces the whole document, which also updates any text field sharing it.
            fileName_.remove(0, fileName_.getLength());
            fileName_.insertString(0, filename, null);
        }
        catch (BadLocationException ble)
        {
            if (log__ == null)
                log__ = Logger.getLogger(getClass().getName());
            log__.log(Level.WARNING, "Unexpected problem ", ble);
        }
    }

    /**
     * Get the prefix used to construct the log file names.
     *
     * @return The filename prefix.
     */
    public String getPrefix()
    {
        try
        {
            return fileName_.getText(0, fileName_.getLength());
        }
        catch (BadLocationException ble)
        {
            if (log__ == null)
                log__ = Logger.getLogger(getClass().getName());
            log__.log(Level.WARNING, "Unexpected problem ", ble);
            return null;
        }
    }

    /**
     * Set the logging flag.
     *
     * @param log The state of the logging flag.
     */
    public void setLogging(boolean log)
    {
        if (log != logging_)
        {
            logging_ = log;
            if (logModel_ != null)
                logModel_.setSelected(log);
            // Turning logging on opens a new file; turning it off closes the current one because
            // next() then installs a null stream.
            next();
        }
    }

    /**
     * Get the state of the logging flag.
     *
     * @return The state of the logging flag.
     */
    public boolean isLogging()
    {
        return logging_;
    }

    /**
     * Set the timestamping flag.
     *
     * @param stamp The state of the timestamping flag.
     */
    public void setTimestamping(boolean stamp)
    {
        if (stamp != timestamp_)
        {
            timestamp_ = stamp;
            if (timeModel_ != null)
                timeModel_.setSelected(stamp);
            // Starts a new file so one file does not mix stamped and unstamped records.
            next();
        }
    }

    /**
     * Set the timestamping mode for file.
     *
     * @param stamp The state of the full timestamping flag.
     */
    public void setFullTimestamping(boolean stamp)
    {
        if (stamp != fulltimestamp_)
        {
            fulltimestamp_ = stamp;
            if (fulltimeModel_ != null)
                fulltimeModel_.setSelected(stamp);
            // Starts a new file so one file does not mix date-time and numeric stamps.
            next();
        }
    }

    /** Get whether local time should be used to create log file names. */
    public boolean getUseLocal()
    {
        return useLocal_;
    }

    /**
     * Set whether local time should be used to create log file names.
     *
     * @param local If true, local time is used to create file names,
     *      else GMT is used.
     */
    public void setUseLocal(boolean local)
    {
        if (local != useLocal_)
        {
            useLocal_ = local;
            if (local)
            {
                // Local names carry the zone offset (Z) so names from different zones cannot be
                // confused.
                nameFormat_ = new SimpleDateFormat("yyyyMMdd_HHmmss_Z");
                nameFormat_.setTimeZone(localTime__);
            }
            else
            {
                // GMT names carry no offset; unlike the other setters this does not call next(),
                // so the change takes effect at the next rotation.
                nameFormat_ = new SimpleDateFormat("yyyyMMdd_HHmmss");
                nameFormat_.setTimeZone(new SimpleTimeZone(0, "GMT"));
            }

            if (localModel_ != null)
                localModel_.setSelected(local);
        }
    }

    /**
     * Get the state of the timestamping flag.
     *
     * @return The state of the timestamping flag.
     */
    public boolean isTimestamping()
    {
        return timestamp_;
    }

    /**
     * Get the state of the full timestamping flag.
     *
     * @return The state of the full timestamping flag.
     */
    public boolean isFullTimestamping()
    {
        return fulltimestamp_;
    }

    /**
     * Create a Swing component to allow the user to control the log file.
     *
     * @return The Swing user interface component.
     */
    public JComponent getControl()
    {
        JComponent retval = new JPanel();
        retval.setLayout(new BoxLayout(retval, BoxLayout.PAGE_AXIS));
        // Shares fileName_ with every other control created, so all views edit the same prefix.
        JTextField name = new JTextLine(fileName_, null, 30);
        name.setToolTipText(
            "Name prefix for log file, timestamp will be appended.");
        JSpinner size = new JSpinner(fileSize_);
        size.setToolTipText(
            "Maximum size of file before a new log file is started (MB)");
        JSpinner hours = new JSpinner(fileSpanH_);
        hours.setToolTipText(
            "Maximum time span before a new log file is started  (hours)");
        JSpinner minutes = new JSpinner(fileSpanM_);
        minutes.setToolTipText(
            "Maximum time span before a new log file is started  (minutes)");
        JSpinner seconds = new JSpinner(fileSpanS_);
        seconds.setToolTipText(
            "Maximum time span before a new log file is started  (seconds)");
        JCheckBox logging = getLogCheck();
        logging.setSelected(logging_);
        JCheckBox timestamp = new JCheckBox("Timestamp each data record");
        timestamp.setToolTipText("Prefix each line by the current date and time.");
        // The first checkbox created owns the shared model and listener; later ones only reuse the
        // model, so the listener is registered exactly once.
        if (timeModel_ == null)
        {
            timeModel_ = timestamp.getModel();
            timestamp.setSelected(timestamp_);
            timeModel_.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        setTimestamping(timeModel_.isSelected());
                    }
                });
        }
        else
        {
            timestamp.setModel(timeModel_);
        }

        JCheckBox fulltimestamp = new JCheckBox("Use date-time string");
        fulltimestamp.setToolTipText("Timestamp using human readable string, else use a number");
        if (fulltimeModel_ == null)
        {
            fulltimestamp.setSelected(fulltimestamp_);
            fulltimeModel_ = fulltimestamp.getModel();
            // The box first shows fulltimestamp_ through the shared model.
            fulltimestamp.setSelected(fulltimestamp_);
            fulltimeModel_.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        setFullTimestamping(fulltimeModel_.isSelected());
                    }
                });
        }
        else
        {
            fulltimestamp.setModel(fulltimeModel_);
        }

        JCheckBox local = new JCheckBox("File names in local time");
        local.setToolTipText(
            new StringBuilder().append("Use local time (").
            append(localTime__.getDisplayName()).
            append(") to create log file names.").toString());
        if (localModel_ == null)
        {
            localModel_ = local.getModel();
            local.setSelected(useLocal_);
            localModel_.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        setUseLocal(localModel_.isSelected());
                    }
                });
        }
        else
        {
            local.setModel(localModel_);
        }
        JButton browse = new JButton("Browse");
        browse.setToolTipText("Browse for log file prefix");
        browse.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    browse();
                }
            });
        JComponent logPane = new Box(BoxLayout.LINE_AXIS);
        logPane.add(logging);
        logPane.add(Box.createHorizontalGlue());
        retval.add(logPane);
        retval.add(name);
        JComponent browsePane = new Box(BoxLayout.LINE_AXIS);
        browsePane.add(local);
        browsePane.add(Box.createHorizontalGlue());
        browsePane.add(browse);
        retval.add(browsePane);

        JComponent sizePane = new Box(BoxLayout.LINE_AXIS);
        sizePane.add(new JLabel("Maximum size: "));
        sizePane.add(size);
        sizePane.add(new JLabel("MB"));
        sizePane.add(Box.createGlue());
        retval.add(sizePane);

        JComponent spanPane = new Box(BoxLayout.LINE_AXIS);
        spanPane.add(new JLabel("Maximum time: "));
        spanPane.add(hours);
        spanPane.add(new JLabel(":"));
        spanPane.add(minutes);
        spanPane.add(new JLabel(":"));
        spanPane.add(seconds);
        spanPane.add(new JLabel("HH:MM:SS"));
        spanPane.add(Box.createGlue());
        retval.add(spanPane);
        JTextField currFile = new JTextLine(logName_, null, 30);
        currFile.setEditable(false);
        JTextField written = new JTextLine(written_, null, 10);
        written.setEditable(false);
        JComponent currPane = new Box(BoxLayout.LINE_AXIS);
        currPane.add(currFile);
        currPane.add(written);
        retval.add(currPane);

        JComponent timePane = new Box(BoxLayout.LINE_AXIS);
        timePane.add(timestamp);
        timePane.add(fulltimestamp);
        timePane.add(Box.createHorizontalGlue());
        retval.add(timePane);
        JComponent nextPane = new Box(BoxLayout.LINE_AXIS);
        nextPane.add(Box.createHorizontalGlue());
        nextPane.add(getNextButton());
        nextPane.add(Box.createHorizontalGlue());
        retval.add(nextPane);
        // Byte counts are only pushed to the display once a full control exists, because write()
        // skips the update while verbosity_ is 0.
        verbosity_ = 1;

        return retval;
    }

    /**
     * Create a Swing component (intended to be used in a status bar)
     * to allow the user to control the log file.
     *
     * @return The Swing user interface component.
     */
    public JComponent getSmallControl()
    {
        JCheckBox logcheck = getLogCheck();
        JButton logSetting = new JButton("Settings");
        logSetting.setToolTipText("Show settings for log file");
        logSetting.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    showControl();
                }
            });
        JComponent logPane = new Box(BoxLayout.LINE_AXIS);
        logPane.add(logcheck);
        logPane.add(logSetting);
        logPane.add(getNextButton());
        logPane.add(Box.createHorizontalGlue());
        JTextField currFile = new JTextLine(logName_, null, 30);
        currFile.setEditable(false);
        JTextField written = new JTextLine(written_, null, 10);
        written.setEditable(false);
        JComponent currPane = new Box(BoxLayout.LINE_AXIS);
        currPane.add(currFile);
        currPane.add(written);

        JComponent retval = new Box(BoxLayout.PAGE_AXIS);
        retval.add(logPane);
        retval.add(currPane);

        return retval;
    }

    /**
     * Show a dialog with the log file controls.
     */
    public void showControl()
    {
        if (control_ == null)
        {
            control_ = new JDialog();
            control_.setTitle("Log file settings");
            JButton closeButton = new JButton("OK");
            closeButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        control_.setVisible(false);
                    }
                });
            JComponent closePane = new Box(BoxLayout.LINE_AXIS);
            closePane.add(Box.createHorizontalGlue());
            closePane.add(closeButton);
            closePane.add(Box.createHorizontalGlue());
            // Built once and reused; later calls only repack and show the same dialog.
            JComponent control = getControl();
            control.add(closePane);
            control_.setContentPane(control);
        }
        control_.pack();
        control_.setVisible(true);
    }

    /**
     * Get a JButton which creates a new file when pressed.
     *
     * @return A Swing button.
     */
    public JButton getNextButton()
    {
        JButton retval = new JButton("Next");
        retval.setToolTipText("Close current log file and start a new one");
        retval.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    next();
                }
            });

        return retval;
    }

    /**
     * Get a JCheckBox which controls setLogging()
     *
     * @return A Swing checkbox.
     */
    public JCheckBox getLogCheck()
    {
        JCheckBox logging = new JCheckBox("Log");
        logging.setToolTipText("Log incoming data to file");
        if (logModel_ == null)
        {
            logModel_ = logging.getModel();
            logging.setSelected(logging_);
            logModel_.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        setLogging(logModel_.isSelected());
                    }
                });
        }
        else
        {
            logging.setModel(logModel_);
        }

        return logging;
    }


    /**
     * Close the current log file and open a new one.
     */
    public synchronized void next()
    {
        try
        {
            PrintStream newStream = null;
            if (logging_)
            {
                // Name is prefix + time + extension; a prefix ending in a directory name without a
                // separator simply becomes part of the file name.
                file_ = new File(fileName_.getText(0, fileName_.getLength()) +
                        nameFormat_.format(new Date()) + ext_);
                File dir = file_.getParentFile();
                // Missing parent directories are created; a failure here shows up as an
                // IOException from the PrintStream constructor.
                if (dir != null && !dir.isDirectory())
                    dir.mkdirs();
                newStream = new PrintStream(file_);
                logName_.remove(0, logName_.getLength());
                logName_.insertString(0, file_.getPath(), null);
            }
            // The new stream is installed before the old one is closed, so writes never reach a
            // closed stream.
            PrintStream old = log_;
            log_ = newStream;
            start_ = new Date().getTime();
            // Example: 6 h 0 m 0 s gives 1000 * (60 * 360 + 0) = 21,600,000 ms.
            span_ =
                1000 * (60 * ((60 * fileSpanH_.getNumber().intValue()) +
                        fileSpanM_.getNumber().intValue()) +
                    fileSpanS_.getNumber().intValue()) ;
            bytes_ = 0;
            // Example: the default 5 MB gives 5,242,880 bytes; values of 2048 MB or more overflow
            // int.
            size_ = fileSize_.getNumber().intValue() * 1024 * 1024;
            written_.remove(0, written_.getLength());
            if (old != null)
                old.close();
        }
        catch (IOException ioe)
        {
            if (log__ == null)
                log__ = Logger.getLogger(getClass().getName());
            log__.log(Level.INFO, "Couldn't open log file", ioe);
            if (control_ != null)
                JOptionPane.showMessageDialog(control_, ioe,
                        "Couldn't open log file", JOptionPane.ERROR_MESSAGE);
        }
        catch (BadLocationException ble)
        {
            if (log__ == null)
                log__ = Logger.getLogger(getClass().getName());
            log__.log(Level.WARNING, "Unexpected problem ", ble);
        }
    }

    /**
     * Write the data to the log file.
     */
    public synchronized void write(String line)
    {
        // Time rotation is checked before each record, so with no data arriving a file can stay
        // open past its span.
        if (span_ > 0 && start_ + span_ < System.currentTimeMillis())
            next();

        // The extra 1 counts the line terminator added by println; characters, not encoded bytes,
        // are counted.
        int length = line.length() + 1;
        // If a single line is longer than size_, a new file is opened and the line is still
        // written to it.
        if (size_ > 0 && bytes_ + length > size_)
            next();

        // No stream means logging is off or the last open failed; the record is dropped.
        if (log_ == null)
            return;
        log_.println(line);
        bytes_ += length;
        if (verbosity_ > 0)
        {
            try
            {
                written_.remove(0, written_.getLength());
                written_.insertString(0, "" + bytes_, null);
            }
            catch (BadLocationException ble)
            {
                if (log__ == null)
                    log__ = Logger.getLogger(getClass().getName());
                log__.log(Level.WARNING, "Unexpected problem ", ble);
            }
            catch (Error e)
            {
                if (log__ == null)
                    log__ = Logger.getLogger(getClass().getName());
                log__.log(Level.WARNING, "Couldn't open log file", e);
            }
        }
    }

    /**
     * Queue a data record for logging, timestamping it if required.
     */
    public void receive(Object o)
    {
        // Records arriving while logging is off are discarded, not queued.
        if (!logging_ || o == null)
            return;

        String line;

        if (timestamp_)
        {
            if (fulltimestamp_)
                synchronized (timeFormat_)
                {
                    line = timeFormat_.format(new Date()) + "," + o;
                }
            else
                line = System.currentTimeMillis() + "," + o.toString();
        }
        else
            line = o.toString();

        // Full when advancing bufEnd_ would meet bufStart_; the full check is done without the
        // lock, so only resizing is locked.
        if ((bufEnd_ + 1) % buffer_.length != bufStart_)
            ;
        else synchronized (buffer_)
             {
                 int len = buffer_.length;
                 if (len < MAX_BUFFER)
                 {
                     String[] newBuffer = new String[2 * len];
                     System.arraycopy(buffer_, 0, newBuffer, 0, len);
                     // The contents are copied twice so that a wrapped region lands contiguous in
                     // the doubled array. Example: len 10, start 7, end 6 becomes end 16, so slots
                     // 7 to 15 still hold the original order.
                     System.arraycopy(buffer_, 0, newBuffer, len, len);
                     buffer_ = newBuffer;
                     if (bufEnd_ < bufStart_)
                         bufEnd_ += len;
                 }
                 else
                 {
                     if (log__ == null)
                         log__ = Logger.getLogger(getClass().getName());
                     log__.log(Level.WARNING,
                         new StringBuilder().append("Flushing ").append(len).
                         append(" unlogged records from log buffer ").
                         append(file_).toString());
                 }
             }
        buffer_[bufEnd_] = line;
        if (bufEnd_ == buffer_.length - 1)
            bufEnd_ = 0;
        else
            ++bufEnd_;
        // Wakes the logging thread out of its sleep so the record is written promptly.
        logThread_.interrupt();
    }
}
