/*
 * Connects as a TCP client to a host and port, reads the stream as text lines, and sends each line
 * as a UDP datagram to a repeat destination. Lines that start with a chosen prefix also go to a
 * second UDP destination, and every line is appended to rolling log files named from a date and
 * time. apply() copies the window's fields into sockets and settings, and start() calls apply()
 * and then runs run() on a new thread until run_ is cleared. Counters are written by the reader
 * thread and read by a half-second clock thread, which posts label updates to the Swing event
 * thread. A negative bytesCurrLog_ tells run() to open a new log file before it writes the next
 * line.
 */
package au.jalrara.marine.echo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class TcpUdp extends JFrame implements Runnable {
  public static final int MAX_PACKET_SIZE = 1500;
  
  /**
   * TCP connection opened by apply() and closed by run() at end of stream; a non-null value is
   * what enables Start.
   */
  protected Socket in_;
  /**
   * Line reader over in_'s input stream; apply() replaces the reader and the socket together.
   */
  protected BufferedReader read_;
  /**
   * UDP socket bound to the "Send on port" value; null while the send host is blank, so run()
   * skips repeating.
   */
  protected DatagramSocket out_;
  protected SocketAddress destination_;
  /**
   * UDP socket for the filtered sub-stream, bound to the "Filter from port" value; null while the
   * filter host is blank.
   */
  protected DatagramSocket filter_;
  protected SocketAddress filterDestination_;
  /**
   * Required line prefix for the filtered stream; when it is null or empty, every line passes.
   */
  protected String filterStart_;
  
  /**
   * Stream of the log file currently open, which run() opens and closes at each rollover.
   */
  protected PrintStream log_;
  /**
   * Directory, or base path, for new log files; null stops new files from being opened.
   */
  protected File file_;
  /**
   * Size in bytes after which the log rolls over to a new file; 0 turns off size-based rollover.
   */
  protected int fileSize_;
  
  /**
   * Keeps the reader loop going; it is cleared by Stop, Quit, end of stream or a read error.
   */
  protected boolean run_;
  /**
   * Counters that only run() increments and that the clock thread shows on the labels.
   */
  protected int countIn_, countOut_, countFiltered_, countLog_;
  /**
   * bytesCurrLog_ counts the bytes in the current log file; any negative value forces a new file
   * on the next logged line.
   */
  protected int bytesIn_, bytesOut_, bytesFiltered_, bytesLog_, bytesCurrLog_;
  protected String logFileName_ = "";
  
  /**
   * Value of countIn_ when the labels were last refreshed; the clock thread skips the refresh
   * while the two are equal.
   */
  protected int dcountIn_;
  /**
   * Data-stream date and time text taken from the text fields on apply(); they start as the
   * current GMT values.
   */
  protected String time_ = "hhmmsscc";
  protected String date_ = "yymmdd";
  /**
   * Choose whether log file names come from the data-stream text or from the system clock.
   */
  protected boolean useDataForDate_, useDataForTime_;
  protected SimpleDateFormat dateFormat_, timeFormat_;
  
  JTextField listenHost_; // Hostname or IP address to listen to
  JSpinner listenPort_; // Port on which to read
  JSpinner outPort_, outHostPort_; // Port on which to send HandOff
  JTextField outHost_;
  JSpinner filterPort_, filterHostPort_; // Port on which to send sub-stream
  JTextField filterHost_;
  
  JTextField filterString_;
  JTextField logFile_;
  JSpinner logSize_;
  JTextField dataDate_, dataTime_;
  JRadioButton useDataDate_, useDataTime_, useSysDate_, useSysTime_;
  JLabel recCount_, sendCount_, filterCount_, logCount_, curLog_;
  JTextField systemDate_, systemTime_;
  JButton startButton_, stopButton_;
  JButton applyButton_;
  JTextArea messages_;
  
  /** Constructor */
  public TcpUdp() {
    super("CSIRO Marine Research - EK Logger");
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    
    dateFormat_ = new SimpleDateFormat("yyMMdd");
    // The time format yields nine digits, so cutting it to eight keeps HHmmss plus hundredths; for
    // example, 12:34:56.789 formats as "123456789" and is shown as "12345678".
    timeFormat_ = new SimpleDateFormat("HHmmssSSS");
    dateFormat_.setTimeZone(new SimpleTimeZone(0, "GMT"));
    timeFormat_.setTimeZone(new SimpleTimeZone(0, "GMT"));
    date_ = dateFormat_.format(new java.util.Date());
    time_ = timeFormat_.format(new java.util.Date()).substring(0, 8);
    
    listenHost_ = new JTextField("localhost");
    // Port spinners allow 0 to 65535, the full range of TCP and UDP port numbers.
    listenPort_ = new JSpinner(new SpinnerNumberModel(2020, 0, 65535, 1));
    outPort_ = new JSpinner(new SpinnerNumberModel(2000, 0, 65535, 1));
    outHostPort_ = new JSpinner(new SpinnerNumberModel(2000, 0, 65535, 1));
    outHost_ = new JTextField("localhost");
    filterPort_ = new JSpinner(new SpinnerNumberModel(2022, 0, 65535, 1));
    filterHostPort_ = new JSpinner(new SpinnerNumberModel(2000, 0, 65535, 1));
    filterHost_ = new JTextField("");
    filterString_ = new JTextField("");
    filterString_.setToolTipText("Only repeat datagrams starting with this string");
    logFile_ = new JTextField(new File(".").getAbsolutePath());
    // Default maximum log size is 10485760 bytes, which is 10 MiB.
    logSize_ = new JSpinner(new SpinnerNumberModel(10485760, 0,
        Integer.MAX_VALUE, 1));
    recCount_ = new JLabel("0");
    sendCount_ = new JLabel("0");
    filterCount_ = new JLabel("0");
    logCount_ = new JLabel("0");
    curLog_ = new JLabel(" ");
    dataDate_ = new JTextField(date_, 6);
    dataTime_ = new JTextField(time_, 8);
    systemDate_ = new JTextField(date_, 6);
    systemDate_.setEditable(false);
    systemTime_ = new JTextField(time_, 8);
    systemTime_.setEditable(false);
    messages_ = new JTextArea(" ");
    messages_.setEditable(false);
    
    applyButton_ = new JButton("Apply");
    startButton_ = new JButton("Start");
    stopButton_ = new JButton("Stop");
    
    // Start stays disabled until apply() has opened a connection; main() calls apply() before it
    // shows the window.
    startButton_.setEnabled(false);
    stopButton_.setEnabled(false);
    startButton_.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        start();
      }
    });
    
    stopButton_.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        stop();
      }
    });
    
    applyButton_.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        apply();
      }
    });
    
    JButton browseButton = new JButton("...");
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        JFileChooser chooser = new JFileChooser(logFile_.getText());
        // Both files and directories can be chosen, because run() uses a directory as a parent and
        // a plain path as a name prefix.
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        
        if (chooser.showSaveDialog(TcpUdp.this) == JFileChooser.APPROVE_OPTION) {
          logFile_.setText(chooser.getSelectedFile().getAbsolutePath());
        }
      }
    });
    
    JButton nextButton = new JButton("Next");
    nextButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Forces run() to close the current log and open a freshly named one when the next line
        // arrives.
        bytesCurrLog_ = Integer.MIN_VALUE;
      }
    });
    
    JButton quitButton = new JButton("Quit");
    quitButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        run_ = false;
        
        try {
          // The two-second wait is longer than the 1.5-second read timeout, so a blocked
          // readLine() can return and the loop can see run_ is false before the socket is closed.
          Thread.sleep(2000);
        } catch (InterruptedException ie) {
        }
        
        try {
          if (in_ != null) in_.close();
        } catch (IOException ie) {
        }
        
        if (out_ != null) out_.close();
        
        if (log_ != null) log_.close();
        System.exit(0);
      }
    });
    
    useDataDate_ = new JRadioButton("");
    useDataDate_.setToolTipText("Use the date from the data stream to determine log file name");
    useDataTime_ = new JRadioButton("");
    useDataTime_.setToolTipText("Use the time from the data stream to determine log file name");
    useSysDate_ = new JRadioButton("");
    useSysDate_.setToolTipText("Use the current system date to determine log file name");
    useSysTime_ = new JRadioButton("");
    useSysTime_.setToolTipText("Use the current system time to determine log file name");
    ButtonGroup dateGroup = new ButtonGroup();
    dateGroup.add(useDataDate_);
    dateGroup.add(useSysDate_);
    // The system clock is the default source for both the date and the time in log names.
    useSysDate_.setSelected(true);
    ButtonGroup timeGroup = new ButtonGroup();
    timeGroup.add(useDataTime_);
    timeGroup.add(useSysTime_);
    useSysTime_.setSelected(true);
    
    useDataDate_.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ae) {
        // useDataDate changed, only apply while not running
        if (!run_) {
          useDataForDate_ = useDataDate_.isSelected();
          dataDate_.setEnabled(useDataForDate_);
          systemDate_.setEnabled(!useDataForDate_);
        }
      }
    });
    
    useDataTime_.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ae) {
        // useDataTime changed, only apply while not running
        if (!run_) {
          useDataForTime_ = useDataTime_.isSelected();
          dataTime_.setEnabled(useDataForTime_);
          systemTime_.setEnabled(!useDataForTime_);
        }
      }
    });
    
    // Labels go in the left column and controls in the right, and GridLayout pairs them by order
    // of addition, so every leftPane add needs a matching rightPane add.
    JComponent leftPane = new JPanel(new GridLayout(0, 1));
    JComponent rightPane = new JPanel(new GridLayout(0, 1));
    
    leftPane.add(new JLabel("Connect to host:"));
    rightPane.add(listenHost_);
    leftPane.add(new JLabel("Connect to port:"));
    JComponent listenPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    listenPane.add(listenPort_);
    rightPane.add(listenPane);
    
    // The blank-label and caption pairs act as section headings inside the two columns.
    leftPane.add(new JLabel(""));
    rightPane.add(new JLabel("Repeater "));
    
    leftPane.add(new JLabel("Send on port:"));
    JComponent outPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    outPane.add(outPort_);
    rightPane.add(outPane);
    
    leftPane.add(new JLabel("Send to host name: "));
    rightPane.add(outHost_);
    
    leftPane.add(new JLabel("Send to host port: "));
    JComponent outHostPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    outHostPane.add(outHostPort_);
    rightPane.add(outHostPane);
    
    leftPane.add(new JLabel(" "));
    rightPane.add(new JLabel("Filter "));
    
    leftPane.add(new JLabel("Filter from port:"));
    JComponent filterPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    filterPane.add(filterPort_);
    rightPane.add(filterPane);
    
    leftPane.add(new JLabel("Filter to host name: "));
    rightPane.add(filterHost_);
    
    leftPane.add(new JLabel("Filter to host port: "));
    JComponent filterHostPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    filterHostPane.add(filterHostPort_);
    rightPane.add(filterHostPane);
    
    leftPane.add(new JLabel("Filter on"));
    rightPane.add(filterString_);
    
    leftPane.add(new JLabel(" "));
    rightPane.add(new JLabel("Log file "));
    
    leftPane.add(new JLabel("Log to directory:"));
    Box fileChooser = new Box(BoxLayout.X_AXIS);
    fileChooser.add(logFile_);
    fileChooser.add(browseButton);
    rightPane.add(fileChooser);
    
    leftPane.add(new JLabel("Max file size"));
    JComponent logPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    logPane.add(logSize_);
    rightPane.add(logPane);
    
    JComponent dataTimestamp = new Box(BoxLayout.X_AXIS);
    dataTimestamp.add(useDataDate_);
    dataTimestamp.add(dataDate_);
    dataTimestamp.add(useDataTime_);
    dataTimestamp.add(dataTime_);
    JComponent systemTimestamp = new Box(BoxLayout.X_AXIS);
    systemTimestamp.add(useSysDate_);
    systemTimestamp.add(systemDate_);
    systemTimestamp.add(useSysTime_);
    systemTimestamp.add(systemTime_);
    
    leftPane.add(new JLabel("System time"));
    rightPane.add(systemTimestamp);
    leftPane.add(new JLabel("Data stream time"));
    rightPane.add(dataTimestamp);
    
    leftPane.add(new JLabel("Received: "));
    rightPane.add(recCount_);
    
    leftPane.add(new JLabel("Sent:"));
    rightPane.add(sendCount_);
    leftPane.add(new JLabel("Filtered:"));
    rightPane.add(filterCount_);
    
    leftPane.add(new JLabel("Logged:"));
    rightPane.add(logCount_);
    
    leftPane.add(new JLabel("Logging:"));
    Box logging = new Box(BoxLayout.X_AXIS);
    logging.add(curLog_);
    logging.add(nextButton);
    rightPane.add(logging);
    
    // To stop this panel from resizing when the messages window changes
    // we set the maximumSize of the left pane to it's preferred size
    Dimension pref = leftPane.getPreferredSize();
    Dimension max = leftPane.getMaximumSize();
    max.width = pref.width;
    leftPane.setMaximumSize(max);
    
    Box mainPane = new Box(BoxLayout.X_AXIS);
    mainPane.add(leftPane);
    mainPane.add(rightPane);
    JComponent buttonPane = new JPanel(new FlowLayout());
    buttonPane.add(applyButton_);
    buttonPane.add(startButton_);
    buttonPane.add(stopButton_);
    buttonPane.add(quitButton);
    
    Container pane = this.getContentPane();
    pane.setLayout(new BorderLayout());
    pane.add(new JScrollPane(messages_), BorderLayout.CENTER);
    pane.add(mainPane, BorderLayout.NORTH);
    pane.add(buttonPane, BorderLayout.SOUTH);
    
    // Clock thread that shows the system date and time and refreshes the counter labels every half
    // second.
    new Thread(new Runnable() {
      public void run() {
        Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 3);
        
        while (true) {
          try {
            // Sleeps until the next 500 ms boundary; at a time ending in 1230 ms, 1230 % 500 is
            // 230, so it sleeps 270 ms.
            Thread.sleep(500 - System.currentTimeMillis() % 500);
          } catch (InterruptedException ie) {
            break; // we're done
          }
          
          final Date d = new Date();
          systemDate_.setText(dateFormat_.format(d));
          systemTime_.setText(timeFormat_.format(d).substring(0, 8));
          
          // Posts a label refresh only when new lines have arrived since the last one; dcountIn_
          // is updated inside the posted task.
          if (dcountIn_ != countIn_) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                dcountIn_ = countIn_;
                recCount_.setText(countIn_ + " packets " +
                    bytesIn_ + " bytes");
                sendCount_.setText(countOut_ + " packets " +
                    bytesOut_ + " bytes");
                filterCount_.setText(countFiltered_ + " packets " +
                    bytesFiltered_ + " bytes");
                logCount_.setText(countLog_ + " packets " +
                    bytesLog_ + " total bytes");
                // The current log name is shown only after a file has been opened and written,
                // because rollover leaves bytesCurrLog_ negative or zero.
                if (bytesCurrLog_ > 0)
                  curLog_.setText(logFileName_ + "  " + bytesCurrLog_
                      + " bytes ");
                else curLog_.setText(" ");
                
                dataDate_.setText(date_);
                dataTime_.setText(time_);
                }
            });
          }
        }
      }
      }).start();
  }
  
  /**
   * Reconciles the open sockets and settings with the fields, replacing a socket only when its
   * settings changed. A new socket is opened before the old one is closed, so a failure keeps the
   * previous one. Called from main() and from start().
   */
  protected void apply() {
    // Try to open a new Socket with settings
    String listenHost = listenHost_.getText();
    int listenPort = Integer.parseInt(listenPort_.getValue().toString());
    
    try {
      InetAddress hostAddr = InetAddress.getByName(listenHost);
      // The TCP connection is reopened only when the host or port changed or its stream ended, so
      // Apply with unchanged settings keeps a live stream.
      if (in_ == null || in_.isClosed() || in_.getPort() != listenPort ||
          !in_.getInetAddress().equals(hostAddr)) {
        // If the new Socket constructor throws, in_ and read_ keep the old connection, because
        // they are only reassigned after it succeeds.
        Socket old = in_;
        BufferedReader oldRead = read_;
        Socket next = new Socket(hostAddr, listenPort);
        // The timeout makes readLine() throw SocketTimeoutException every 1.5 s, which lets run()
        // recheck run_ even when no data arrives.
        next.setSoTimeout(1500); // wait 1.5 seconds maximum
        next.setReceiveBufferSize(1024 * 1024);
        
        read_ = new BufferedReader(new InputStreamReader(next.getInputStream()));
        in_ = next;
        
        if (oldRead != null) oldRead.close();
        if (old != null) old.close();
      }
    } catch (SocketException se) {
      if (in_ == null) messages_.append("\nCouldn't open Socket for listening: "
          + listenHost + ":" + listenPort + " " + se);
      else messages_.append("\nCouldn't open Socket for listening: "
          + listenHost + ":" + listenPort + "(was " +
          in_.getInetAddress() + ":" + in_.getLocalPort() + ") " + se);
      se.printStackTrace();
    } catch (IOException ioe) {
      if (in_ == null) messages_.append("\nCouldn't open Socket for listening: "
          + listenHost + ":" + listenPort + " " + ioe);
      else messages_.append("\nCouldn't open Socket for listening: "
          + listenHost + ":" + listenPort + "(was " +
          in_.getInetAddress() + ":" + in_.getLocalPort() + ") " + ioe);
      ioe.printStackTrace();
    }
    
    // Try to open outgoing Socket with settings, null meaning don't send
    int outPort = Integer.parseInt(outPort_.getValue().toString());
    // The host is trimmed and lower-cased, and a blank host turns repeating off and closes the
    // socket.
    String host = outHost_.getText().trim().toLowerCase();
    int hostPort = Integer.parseInt(outHostPort_.getValue().toString());
    
    if ("".equals(host)) {
      // No send requested right now
      if (out_ != null) out_.close();
      out_ = null;
    } else {
      try {
        // A new local socket is bound only when the port changed; if binding fails, the earlier
        // socket, or null, stays in out_.
        if (out_ == null) out_ = new DatagramSocket(outPort);
        else if (out_.getLocalPort() != outPort) {
          DatagramSocket old = out_;
          out_ = new DatagramSocket(outPort);
          old.close();
        }
      } catch (SocketException se) {
        if (out_ == null) messages_.append("\nCouldn't open Socket for sending: "
            + outPort + " " + se);
        else messages_.append("\nCouldn't open Socket for sending: "
            + outPort + " (was: " + out_.getLocalPort() + ") " + se);
        se.printStackTrace();
      }
      
      // Set the destination if needed
      SocketAddress dest = new InetSocketAddress(host, hostPort);
      if (!dest.equals(destination_)) {
        destination_ = dest;
      }
    }
    
    // Try to open filter Socket with settings, null meaning don't send
    int filterPort = Integer.parseInt(filterPort_.getValue().toString());
    String filterHost = filterHost_.getText().trim().toLowerCase();
    int filterHostPort = Integer.parseInt(filterHostPort_.getValue().toString());
    // The prefix is read on every apply(), even while the filter host is blank.
    filterStart_ = filterString_.getText();
    
    if ("".equals(filterHost)) {
      // No send requested right now
      if (filter_ != null) filter_.close();
      filter_ = null;
    } else {
      try {
        if (filter_ == null) filter_ = new DatagramSocket(filterPort);
        else if (filter_.getLocalPort() != filterPort) {
          DatagramSocket old = filter_;
          filter_ = new DatagramSocket(filterPort);
          old.close();
        }
      } catch (SocketException se) {
        if (filter_ == null) messages_.append("\nCouldn't open Socket for sending: "
            + filterPort + " " + se);
        else messages_.append("\nCouldn't open Socket for sending: "
            + filterPort + " (was: " + filter_.getLocalPort() + ") " + se);
        se.printStackTrace();
      }
      
      // Set the destination if needed
      SocketAddress dest = new InetSocketAddress(filterHost, filterHostPort);
      if (!dest.equals(filterDestination_)) {
        filterDestination_ = dest;
      }
    }
    
    String logFile = logFile_.getText().trim();
    // A blank path clears file_ and forces a rollover, so run() closes the open log on the next
    // line and then logs nothing while both file_ and log_ are null.
    if ("".equals(logFile)) {
      file_ = null;
      bytesCurrLog_ = Integer.MIN_VALUE;
    } else {
      File file = new File(logFile);
      // Only a changed path starts a new file; applying the same path keeps writing to the current
      // log.
      if (!file.equals(file_)) {
        bytesCurrLog_ = Integer.MIN_VALUE;
        file_ = file;
      }
    }
    
    fileSize_ = Integer.parseInt(logSize_.getValue().toString());
    // The data date and time are taken as typed; run() later uses the date text as two-digit-year
    // digits and up to six characters of the time text.
    date_ = dataDate_.getText();
    time_ = dataTime_.getText();
    useDataForDate_ = useDataDate_.isSelected();
    dataDate_.setEnabled(useDataForDate_);
    systemDate_.setEnabled(!useDataForDate_);
    useDataForTime_ = useDataTime_.isSelected();
    dataTime_.setEnabled(useDataForTime_);
    systemTime_.setEnabled(!useDataForTime_);
    
    // Start is offered only with a connection and while no reader loop is running.
    startButton_.setEnabled(in_ != null && !run_);
  }
  
  /**
   * Reader loop: each line is counted, repeated over UDP, forwarded if it matches the filter, and
   * appended to the log. It exits when run_ is cleared by Stop, end of stream or a read error.
   */
  public void run() {
    int len = 0;
    // String literals are interned, so every run() call locks the same object and only one reader
    // loop can run at a time.
    synchronized ("EKlog.run.monitor") {
      while (run_) {
        String line = null;
        try {
          line = read_.readLine();
          // End of stream ends the run and closes the socket, so the next Start connects again.
          if (line == null) { run_ = false; in_.close(); }
        } catch (SocketTimeoutException e) {
          // This is normal operation
        } catch (IOException ioe) {
          ioe.printStackTrace();
          messages_.append("\nProblem receiving packet: " + ioe);
          run_ = false;
        }
        
        // A null line also happens on a timeout, error or end of stream; the last two end the loop.
        if (line != null) {
          countIn_++;
          // Lengths are counted in characters of the line, which readLine() returns without its
          // line terminator.
          len = line.length();
          bytesIn_ += len;
          
          // Each line becomes one datagram, without a line terminator.
          if (out_ != null) {
            try {
              DatagramPacket pout = new DatagramPacket(line.getBytes(), len, destination_);
              out_.send(pout);
              countOut_++;
              bytesOut_ += len;
            } catch (IOException ioe) {
              ioe.printStackTrace();
              messages_.append("\nProblem sending packet: " + ioe);
            }
          }
          
          // A line is forwarded when the filter socket is open and the prefix is null, empty or
          // matches the start of the line.
          if (filter_ != null &&
              (filterStart_ == null || "".equals(filterStart_)
               || line.startsWith(filterStart_))) {
            try {
              DatagramPacket pout = new DatagramPacket(line.getBytes(), len, filterDestination_);
              filter_.send(pout);
              countFiltered_++;
              bytesFiltered_ += len;
            } catch (IOException ioe) {
              ioe.printStackTrace();
              messages_.append("\nProblem sending packet: " + ioe);
            }
          }
          
          // Logging runs while a base path is set or while a log file is still open, so clearing
          // the path still closes the current file.
          if (file_ != null || log_ != null) {
            // Rolls over when the counter is negative (first line, Next, or a new path) or has
            // passed fileSize_; the check comes before writing, so a file ends up slightly larger
            // than the limit.
            if (bytesCurrLog_ < 0 ||
                (fileSize_ > 0 && bytesCurrLog_ > fileSize_)) {
              File file = file_;
              try {
                if (log_ != null) log_.close();
                log_ = null;
                
                if (file != null) {
                  // Build a dated log file name: yyyyMMdd-HHmmss.ek5
                  String append;
                  if (useDataForDate_) {
                    // Adding "20" to the six-digit yymmdd data date gives the same eight-digit
                    // yyyyMMdd form as the system-date branch.
                    append = "20" + date_;
                  } else {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    format.setTimeZone(new SimpleTimeZone(0, "GMT"));
                    append = format.format(new java.util.Date());
                  }
                  append += "-";
                  
                  if (useDataForTime_) {
                    // Only the first six characters (HHmmss) of the eight-character time text are
                    // used; a data time shorter than six characters is used whole.
                    append += time_.substring(0, Math.min(6, time_.length()));
                  } else {
                    SimpleDateFormat format = new SimpleDateFormat("HHmmss");
                    format.setTimeZone(new SimpleTimeZone(0, "GMT"));
                    append += format.format(new java.util.Date());
                  }
                  append += ".ek5";
                  
                  // For a directory the name goes inside it; otherwise the name is appended
                  // directly to the path with no separator, so the base path acts as a prefix.
                  if (file.isDirectory()) {
                    file = new File(file, append);
                  } else {
                    file = new File(file.getAbsolutePath() + append);
                  }
                  
                  // Underscores are appended until the name is unused, so an existing log is never
                  // overwritten.
                  while (file.exists()) {
                    file = new File(file.getAbsolutePath() + "_");
                  }
                  
                  // Each line is flushed as it is written, so closing the window loses none.
                  log_ = new PrintStream(new BufferedOutputStream(
                      new FileOutputStream(file)), true);
                  logFileName_ = file.getName();
                }
                // The counter is reset even when no file was opened, so rollover is not retried on
                // every line.
                bytesCurrLog_ = 0;
              } catch (IOException ioe) {
                ioe.printStackTrace();
                messages_.append("\nProblem opening log file: "
                    + file.getAbsolutePath() + " " + ioe);
              }
            } // end of switch dated filename creation code
            
            // now log the data
            if (log_ != null) {
              log_.println(line);
              countLog_++;
              bytesLog_ += len + 2; // 2 extra for CR/LF
              bytesCurrLog_ += len + 2;
            }
          }
        }
      }
    }
    
    // Runs on the event thread after the loop ends. After end of stream, in_ is closed but not
    // null, so Start is offered again and apply() reconnects because isClosed() is true.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        startButton_.setEnabled(in_ != null);
        dataDate_.setEditable(true);
        dataTime_.setEditable(true);
      }
    });
  }
  
  /**
   * The data date and time fields are locked while the loop runs, because run() reads date_ and
   * time_ to name log files.
   */
  public void start() {
    apply();
    if (in_ != null) {
      startButton_.setEnabled(false);
      dataDate_.setEditable(false);
      dataTime_.setEditable(false);
      // run_ is set before the thread starts, so the loop does not exit at once.
      run_ = true;
      (new Thread(this)).start();
      stopButton_.setEnabled(true);
    }
  }
  
  /**
   * The loop notices the cleared flag once the current readLine() returns, which takes at most the
   * 1.5 s timeout; the connection stays open for the next Start.
   */
  public void stop() {
    run_ = false;
    stopButton_.setEnabled(false);
  }
  
  public static void main(String[] args) {
    TcpUdp log = new TcpUdp();
    // Opening the connection before the window is shown lets Start be enabled at once when the
    // default host answers.
    log.apply();
    log.pack();
    log.setVisible(true);
  }
}
