/*
 * A Swing panel that reads text lines from a selectable source and sends each line on to several
 * destinations: TCP clients connected to a repeat port, TCP clients connected to a filter port
 * (only lines starting with a given prefix), a UDP address, one outgoing TCP connection, and a
 * series of size-limited log files. The constructor builds the form and starts a background thread
 * that copies the counters into labels twice a second. apply() turns the form into open sockets
 * and log settings and starts accept threads for the two server sockets. start() makes sure an
 * input reader exists, applies the form, then runs run() on a new thread, which reads and forwards
 * lines until run_ is cleared or the input ends. initialise() fills the form from a Properties
 * file, which main() loads according to its command-line arguments.
 */
package au.jalrara.marine.echo;

import au.jalrara.marine.util.InputSelecter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Receives data on given port and sends it on another port
 */
public class NetRepeater extends JComponent implements Runnable {
    
    protected Thread listener_;
    /**
     * Line source obtained from listen_; null until applyInput() succeeds, and start() does not
     * launch the reading loop while it is null.
     */
    protected BufferedReader input_;
    
    /**
     * Server socket that repeat clients connect to; null when the send port is 0, which also ends
     * the acceptOut() loop.
     */
    protected ServerSocket out_;
    /**
     * Unbound, broadcast-enabled socket used to send each line to udpAddress_:udp_; null when the
     * UDP port is 0.
     */
    protected DatagramSocket udpSocket_;
    /**
     * Outgoing connection to the configured TCP host; cleared to null by apply() or by run() after
     * a write fails.
     */
    protected Socket tcpSocket_;
    protected int udp_;
    protected InetAddress udpAddress_;
    
    /**
     * Output streams of accepted repeat clients; the accept thread adds to it while the reading
     * thread removes streams whose writes fail.
     */
    protected Vector<PrintStream> outList_;
    
    protected ServerSocket filter_;
    protected Vector<PrintStream> filterList_;
    /**
     * Prefix a line must start with to go to filter clients; null or empty lets every line
     * through.
     */
    protected String filterStart_;
    
    /**
     * Writer for the log file currently open, or null when none is open.
     */
    protected PrintWriter log_;
    /**
     * Log directory or base path chosen in the form; null disables opening new log files.
     */
    protected File file_;
    /**
     * Size in bytes after which the next logged line opens a new file; 0 disables size-based
     * rotation.
     */
    protected int fileSize_;
    protected boolean timestampFile_ = false;

    /**
     * Loop flag of run(); cleared by stop(), Quit, end of input or a read error.
     */
    protected boolean run_;

    protected int countIn_;
    protected int countOut_;
    protected int countFiltered_;
    protected int countLog_;
    
    protected int bytesIn_;
    protected int bytesOut_;
    protected int bytesFiltered_;
    protected int bytesLog_;
    /**
     * Bytes written to the current log file; a negative value, set to Integer.MIN_VALUE by Next or
     * by a log-path change, makes run() close the file and open a new one at the next logged line.
     */
    protected int bytesCurrLog_;
    
    protected String logFileName_ = "";

    /**
     * Value of countIn_ last pushed to the labels, so the refresh thread only queues work when new
     * lines have arrived.
     */
    protected int dcountIn_;

    /**
     * The last ten received lines, each with its newline, oldest first, shown in recData_.
     */
    protected String[] showBuffer_; 
    
    /** Source */
    InputSelecter listen_;
    
    /** Destinations */
    JSpinner outPort_;
    JSpinner filterPort_;
    JTextField udpHost_;
    JSpinner udpPort_;
    JTextField tcpHost_;
    JSpinner tcpPort_;
    
    /** Filter text */
    JTextField filterString_;
    
    /** Logging */
    JTextField logFile_;
    JSpinner logSize_;
    JCheckBox timestamp_;

    JLabel recCount_;
    JLabel sendCount_;
    JLabel filterCount_;
    JLabel logCount_;
    JLabel curLog_;
    
    /** Show output? */
    JCheckBox showRecData_;
    JTextArea recData_;

    JButton startButton_;
    JButton stopButton_;
    JButton applyButton_;
    
    JTextArea messages_;

    public NetRepeater() {
        this(true);
    }

    public NetRepeater(boolean canQuit) {
        outList_ = new Vector<PrintStream>();
        filterList_ = new Vector<PrintStream>();
        showBuffer_ = new String[10];
        for (int i = 0; i < showBuffer_.length; i++) {
            showBuffer_[i] = "";
        }
        
        // Initial source host and port; initialise() or the setInHost/setInPort setters can
        // replace them.
        listen_ = new InputSelecter("203.0.113.17", 7014, "203.0.113.17", 7014, null);
        final JButton listenButton = new JButton("Apply");
        listenButton.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent ae) {
                applyInput();
            }
        });

        // Each port spinner ranges over 0 to 65535; for the send, UDP and TCP host ports apply()
        // treats 0 as switched off.
        outPort_ = new JSpinner(new SpinnerNumberModel(7014, 0, 65535, 1));
        filterPort_ = new JSpinner(new SpinnerNumberModel(7015, 0, 65535, 1));
        filterString_ = new JTextField(""); 
        filterString_.setToolTipText("Only repeat datagrams starting with this string");
        udpHost_ = new JTextField("255.255.255.255");
        udpPort_ = new JSpinner(new SpinnerNumberModel(7010, 0, 65535, 1));
        tcpHost_ = new JTextField("255.255.255.255");
        // A default TCP port of 0 means no outgoing connection is made until a port is chosen.
        tcpPort_ = new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1));
        logFile_ = new JTextField(new File(".").getAbsolutePath());
        // Default rotation size is 10 MiB (10 x 1024 x 1024 bytes); the spinner allows 0, which
        // turns rotation off.
        logSize_ = new JSpinner(new SpinnerNumberModel(10*1024*1024, 0, Integer.MAX_VALUE, 1));
        timestamp_ = new JCheckBox("Timestamp");
        timestamp_.setToolTipText("Add timestamp to each line of log file");
        
        recCount_ = new JLabel("0");
        sendCount_ = new JLabel("0");
        filterCount_ = new JLabel("0");
        logCount_ = new JLabel("0");
        curLog_ = new JLabel(" ");
        
        showRecData_ = new JCheckBox("Show received data");
        showRecData_.setSelected(true);
        recData_ = new JTextArea("", showBuffer_.length, 1);
        recData_.setEditable(false);
        messages_ = new JTextArea(" ", 2, 1);
        messages_.setEditable(false);
        messages_.setForeground(Color.RED);

        applyButton_ = new JButton("Apply");
        startButton_ = new JButton("Start");
        stopButton_  = new JButton("Stop");
        // Start stays disabled until apply() finds an input reader; Stop is only enabled once a
        // reading loop has been started.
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
        final JButton browseButton = new JButton("...");
        browseButton.addActionListener(new ActionListener() {
             
             
            public void actionPerformed( ActionEvent ae) {
                JFileChooser chooser = new JFileChooser(logFile_.getText());
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                if (chooser.showSaveDialog(NetRepeater.this) == JFileChooser.APPROVE_OPTION) {
                    logFile_.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        final JButton nextButton = new JButton("Next");
        nextButton.addActionListener(new ActionListener() {
             
            public void actionPerformed(ActionEvent ae) {
               // Forces rotation: the reading loop sees the negative byte count on its next logged
               // line and switches to a new file.
               bytesCurrLog_ = Integer.MIN_VALUE;
            }
        });

        final JButton quitButton = new JButton("Quit");
        quitButton.addActionListener(new ActionListener() {

             
            public void actionPerformed(ActionEvent ae) {
                // Clears the loop flag and waits two seconds so the reading thread can notice it
                // before the input, server socket and log are closed, then ends the JVM.
                run_ = false;
                try{ 
                    Thread.sleep(2000); 
                } catch (InterruptedException ie) {
                    ;
                }
                try {
                    if (input_ != null) {
                        input_.close();
                    }
                    if (out_ != null) {
                        out_.close();
                    }
                    if (log_ != null) {
                        log_.close();
                    }
                } catch (IOException ioe) {
                    ;
                }
                System.exit(0);
            }
        }); 

        JComponent leftPane = new JPanel(new GridLayout(0, 1));
        JComponent rightPane = new JPanel(new GridLayout(0, 1));
        
        leftPane.add(new JLabel(""));
        rightPane.add(new JLabel("TCP Repeater "));

        leftPane.add(new JLabel("Send on port:"));
        JComponent outPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        outPane.add(outPort_);
        rightPane.add(outPane);

        leftPane.add(new JLabel(" "));
        rightPane.add(new JLabel("TCP Filter "));

        leftPane.add(new JLabel("Filter from port:"));
        JComponent filterPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        filterPane.add(filterPort_);
        rightPane.add(filterPane);

        leftPane.add(new JLabel("Filter on"));
        rightPane.add(filterString_); 
        
        leftPane.add(new JLabel(""));
        rightPane.add(new JLabel("UDP Repeater "));

        leftPane.add(new JLabel("Send on port:"));
        JComponent udpPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        udpPane.add(udpPort_);
        udpPane.add(udpHost_);
        rightPane.add(udpPane);
        
        leftPane.add(new JLabel(""));
        rightPane.add(new JLabel("TCP Host "));

        leftPane.add(new JLabel("Send to host:"));
        JComponent tcpPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tcpPane.add(tcpHost_);
        tcpPane.add(new JLabel("port :"));
        tcpPane.add(tcpPort_);
        rightPane.add(tcpPane);
        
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

        leftPane.add(new JLabel(""));
        rightPane.add(timestamp_);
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
        
        leftPane.add(new JLabel(""));
        rightPane.add(showRecData_);
        
        // Pins the label column's maximum width to its preferred width so the horizontal box gives
        // any spare width to the column of fields.
        Dimension pref = leftPane.getPreferredSize();
        Dimension max = leftPane.getMaximumSize();
        max.width = pref.width;
        leftPane.setMaximumSize(max);
                       
        Box lrPane = new Box(BoxLayout.X_AXIS);
        lrPane.add(leftPane);
        lrPane.add(rightPane);
        
        Box listenPane = new Box(BoxLayout.Y_AXIS);
        listenPane.add(listen_);
        listenPane.add(listenButton);
        listenPane.setBorder(new TitledBorder("Data source"));
        
        Box mainPane = new Box(BoxLayout.Y_AXIS);
        mainPane.add(listenPane);
        mainPane.add(lrPane);
        
        Box textPane = new Box(BoxLayout.Y_AXIS);
        textPane.add(new JScrollPane(recData_));
        textPane.add(new JScrollPane(messages_));

        JComponent buttonPane = new JPanel(new FlowLayout());
        
        buttonPane.add(applyButton_);
        buttonPane.add(startButton_);
        buttonPane.add(stopButton_);
        if (canQuit) {
            buttonPane.add(quitButton);
        }

        this.setLayout(new BorderLayout());
        this.add(textPane, BorderLayout.CENTER);
        this.add(mainPane, BorderLayout.NORTH);
        this.add(buttonPane, BorderLayout.SOUTH);

        // Label refresh thread with lowered priority; the sleep aligns wakeups to half-second
        // boundaries of the clock, e.g. at a time ending in 230 ms it sleeps 270 ms, and it queues
        // label updates on the event thread only when countIn_ has changed.
        new Thread(new Runnable() {
             
            public void run() {
                try {
                    Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 3);
                    while (true) {
                        Thread.sleep(500 - System.currentTimeMillis() % 500);
                        if (dcountIn_ != countIn_) {
                            SwingUtilities.invokeLater(new Runnable() {
                                 
                                public void run() {
                                    dcountIn_ = countIn_;
                                    recCount_.setText(countIn_  + " packets " + bytesIn_ + " bytes");
                                    sendCount_.setText(countOut_ + " packets " + bytesOut_ + " bytes");
                                    filterCount_.setText(countFiltered_ + " packets " + bytesFiltered_ + " bytes");
                                    logCount_.setText(countLog_ + " packets " + bytesLog_ + " total bytes");
                                    // Only a log file that has data is shown; after rotation is
                                    // requested the count is negative and the label is blanked.
                                    if (bytesCurrLog_ > 0){
                                        curLog_.setText(logFileName_ +  "  " + bytesCurrLog_ + " bytes "); 
                                    } else {
                                        curLog_.setText(" ");
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException ie) {
                    ;
                }
            }
        }).start();
    }

    /**
     * Replaces the reader with a fresh one from listen_, closing the old one first; if the close
     * succeeds but getReader() throws, input_ stays null and the error is shown in messages_.
     */
    protected void applyInput() {
        try {
            if (input_ != null) { 
                input_.close();
                input_ = null;
            }
            input_ = listen_.getReader();
        } catch (IOException ioe) {
            messages_.append("\nCouldn't set up listener" + ioe);
            ioe.printStackTrace();
        }
    }
    
    /**
     * Applies the form in a fixed order: repeat server, filter server, UDP target, outgoing TCP
     * connection, then log settings. Each destination has its own try block, so one failure is
     * reported in messages_ without stopping the later steps. It finishes by enabling Start when
     * an input exists and no loop is running.
     */
    protected void apply() {

        int outPort = Integer.parseInt(outPort_.getValue().toString());
        try {
            // Port 0 closes the repeat server and nulls the field, which makes acceptOut() leave
            // its loop once its blocked accept fails.
            if (outPort <= 0) {
                if (out_ != null) {
                    out_.close();
                }
                out_ = null;
            } else {
                // The accept thread is started only when the server is first created; on a port
                // change the running thread reads out_ again on its next pass and moves to the new
                // socket after the old one's accept throws.
                if (out_ == null) {
                    out_ = new ServerSocket(outPort);
                    Thread acceptor = new Thread(new Runnable() {
                         
                        public void run() {
                            acceptOut();
                        }
                    });
                    acceptor.start();
                } else if (out_.getLocalPort() != outPort) {
                    ServerSocket old = out_;
                    // The new socket is bound before the old one is closed, so if binding fails
                    // out_ still holds the working server.
                    out_ = new ServerSocket(outPort);
                    old.close();
                }
            }            
        } catch (SocketException se) {
            if (out_ == null) {
                messages_.append("\nCouldn't open Socket for sending: " + outPort + " " + se);
            } else {
                messages_.append("\nCouldn't open Socket for sending: " + outPort + " (was: " + out_.getLocalPort() + ") " + se);
            }
            se.printStackTrace();
        } catch (IOException ioe) {
            messages_.append("Couldn't open ServerSocker" + ioe);
            ioe.printStackTrace();
        }

        int filterPort = Integer.parseInt(filterPort_.getValue().toString());
        // The prefix is re-read on every apply and checked by run() for each line, so a change
        // takes effect without restarting.
        filterStart_ = filterString_.getText();
        try {
            // Unlike the repeat server, the filter server has no off setting; every apply opens it
            // or keeps it, moving it only when the port differs.
            if (filter_ == null) {
                filter_ = new ServerSocket(filterPort);
                new Thread(new Runnable() { public void run() { acceptFilter(); } }).start();
            } else if (filter_.getLocalPort() != filterPort) {
                ServerSocket old = filter_;
                filter_ = new ServerSocket(filterPort);
                old.close();
            }
        } catch (SocketException se) {
            if (filter_ == null) {
                messages_.append("\nCouldn't open filter Socket for sending: " + filterPort + " " + se);
            } else {
                messages_.append("\nCouldn't open filter Socket for sending: " + filterPort + " (was: " + filter_.getLocalPort() + ") " + se);
            }
            se.printStackTrace();
        } catch (IOException ioe) {
            messages_.append("Couldn't open filter ServerSocker" + ioe);
            ioe.printStackTrace();
        }

        
        udp_ = Integer.parseInt(udpPort_.getValue().toString());
        try {
            // UDP port 0 closes the sending socket; otherwise one socket is created once and kept,
            // and broadcast is enabled so the default all-ones address can be used.
            if (udp_ <= 0) {
                if (udpSocket_ != null)
                    udpSocket_.close();
                udpSocket_ = null;
            } else if (udpSocket_ == null) {
                udpSocket_ = new DatagramSocket();
                udpSocket_.setBroadcast(true);
            }
            // The target address is resolved on every apply, even when UDP sending is off.
            udpAddress_ = InetAddress.getByName(udpHost_.getText().trim());
        } catch (SocketException se) {
            if (udpSocket_ == null) {
                messages_.append("\nCouldn't open UDP Socket for sending: " + udp_ + " " + se);
            } else {
                messages_.append("\nCouldn't open UDP Socket for sending: " + udp_ + " (was: " + udpSocket_.getLocalPort() + ") " + se);
            }
            se.printStackTrace();
        } catch (UnknownHostException e) {
            messages_.append("\nUnknown host " + udpHost_.getText().trim());
        }
 
        int tcpPort = Integer.parseInt(tcpPort_.getValue().toString());
        try {
            
            // The field is nulled before the socket is closed, so the reading thread sees no
            // connection rather than a closed one.
            if (tcpPort <= 0) {
                if (tcpSocket_ != null) {
                    Socket sock = tcpSocket_;
                    tcpSocket_ = null;
                    try {
                        sock.close();
                    } catch (IOException e) {
                        ;
                    }
                }
            } else {
                InetAddress tcpHost = InetAddress.getByName(tcpHost_.getText().trim());
                // An existing connection is only dropped when the host or port differs from the
                // form; otherwise it is kept as is.
                if (tcpSocket_ != null && (!tcpHost.equals(tcpSocket_.getInetAddress()) ||
                    tcpPort != tcpSocket_.getPort())) {
                    Socket sock = tcpSocket_;
                    tcpSocket_ = null;
                    try {
                        sock.close();
                    } catch (IOException e) {
                        ;
                    }
                }
                if (tcpSocket_ == null) {
                    // Connects on the calling thread, which is the event thread when triggered by
                    // a button, so the form waits until the connect succeeds or fails.
                    tcpSocket_ = new Socket(tcpHost, tcpPort);
                }
            }
        } catch (UnknownHostException e) {
            messages_.append("\nUnknown host " + tcpHost_.getText().trim());
        } catch (IOException se) {
            messages_.append("\nCouldn't connect to host: " + tcpHost_.getText() + ":" + tcpPort + " " + se);
            se.printStackTrace();
        }

        // An empty path disables new log files; the negative count makes run() close any open log
        // at the next line without opening another.
        String logFile = logFile_.getText().trim();
        if (""  .equals(logFile)) {
            file_ = null;
            bytesCurrLog_ = Integer.MIN_VALUE;
        } else {
            File file = new File(logFile);
            // Only a different path forces a new file; applying the same path keeps writing to the
            // current log.
            if (!file.equals(file_)) {
                bytesCurrLog_ = Integer.MIN_VALUE;
                file_ = file;
            }
        }
        fileSize_ = Integer.parseInt(logSize_.getValue().toString());
        timestampFile_ = timestamp_.isSelected();
        startButton_.setEnabled(input_ != null && !run_);
    }

    /**
     * Accepts repeat clients for as long as out_ is set, wrapping each connection's output in a
     * PrintStream; nothing is read from clients, and a client is dropped only when a write to it
     * reports an error.
     */
    public void acceptOut() {
        while (out_ != null) {
            try {
                Socket outer = out_.accept();
                outList_.add(new PrintStream(outer.getOutputStream()));
            } catch (SocketTimeoutException e) {
                ;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Same accept loop as acceptOut(), but for filter clients and stopping only when filter_ is
     * null.
     */
    public void acceptFilter() {
        while (filter_ != null) {
            try {
                Socket outer = filter_.accept();
                filterList_.add(new PrintStream(outer.getOutputStream()));
            } catch (SocketTimeoutException e) {
                ;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
    
    /**
     * The input setters pass their values straight to listen_ and take effect on the next
     * applyInput().
     */
    public void setInHost(String host) {
        listen_.setHosts(host);
    }

    public void setInPort(int port) {
        listen_.setPorts(port);
    }
    
    public void setInFile(String file) {
        listen_.setFile(file);
    }
    public void setDelay(int delay) {
        listen_.setDelay(delay);
    }
    
    public void setInMethod(int method) {
        listen_.setInput(method);
    }

    /**
     * Sets the form only; the new port is bound at the next apply() or start().
     */
    public void setOutPort(int port) {
        outPort_.setValue(new Integer(port));
    }

    public void setLogFile(String file) {
        logFile_.setText(file);
    }
    
    /**
     * Reads keys named after the given prefix, such as name.port, name.udp and name.logfile,
     * setting only the fields whose keys are present; listen_ gets the keys under name.input.
     */
    public void initialise(Properties prop, String name) {
        listen_.initialise(prop, name + ".input");

        String outPort = prop.getProperty(name + ".port");
        if (outPort != null) {
            setOutPort(Integer.parseInt(outPort));
        }

        String filtPort = prop.getProperty(name + ".filterport");
        if (filtPort != null) {
            filterPort_.setValue(new Integer(Integer.parseInt(filtPort)));
        }

        String filter = prop.getProperty(name + ".filter");
        if (filter != null) {
            filterString_.setText(filter);
        }

        String udpPort = prop.getProperty(name + ".udp");
        if (udpPort != null) {
            udpPort_.setValue(Integer.parseInt(udpPort));
        }

        String udpHost = prop.getProperty(name + ".udpaddress");
        if (udpHost != null) {
            udpHost_.setText(udpHost);
        }

        String logfile = prop.getProperty(name + ".logfile");
        if (logfile != null) {
            logFile_.setText(logfile);
        }

        // Size may end in an optional 'b' and a k/m/g/t/p multiplier (powers of 1024)
        String logsize = prop.getProperty(name + ".logsize");
        if (logsize != null) {
            // Example: "20MB" becomes "20mb", the trailing b is dropped to give "20m", 'm' is at
            // index 1 so order is 2, the suffix is cut to "20", and 20 x 1024^2 = 20971520 bytes.
            // With no letter, as in "500", indexOf returns -1, order is 0 and the multiplier is 1.
            logsize = logsize.toLowerCase().trim();
            if (logsize.charAt(logsize.length() - 1) == 'b') {
                logsize = logsize.substring(0, logsize.length() - 1);
            }
            int order = 1 + "kmgtp".indexOf(logsize.charAt(logsize.length() - 1));
            if (order > 0) {
                logsize = logsize.substring(0, logsize.length() - 1);
            }
            order = (int) Math.pow(1024, order);
            logSize_.setValue(Integer.parseInt(logsize) * order);
        }
        String timestamp = prop.getProperty(name + ".timestamp");
        if (timestamp != null) {
            // Only the exact strings "1", "true" and "on" switch timestamps on; any other value,
            // including "TRUE", switches them off.
            timestamp_.setSelected("1".equals(timestamp) || "true".equals(timestamp) || "on".equals(timestamp));
        }

        String show = prop.getProperty(name + ".show");
        if (show != null) {
            showRecData_.setSelected("1".equals(show) || "true".equals(show) || "on".equals(show));
        }

        // The key's presence alone starts forwarding, whatever its value.
        String start = prop.getProperty(name + ".start");
        if (start != null) {
            start();
        }

    }

    /**
     * Makes sure an input reader exists, applies the form, and launches the reading loop on a new
     * thread only if a reader is available.
     */
    public void start() {
        if (input_ == null) {
            applyInput();
        }
        apply();
        if (input_ != null) {
            startButton_.setEnabled(false);
            run_ = true;
            new Thread(this).start();
            stopButton_.setEnabled(true);
        }
    }
    /**
     * Only clears the flag; the loop ends after its current readLine() returns, and run()
     * re-enables Start when it exits.
     */
    public void stop() {
        run_ = false;
        stopButton_.setEnabled(false);
    }

    /**
     * Reading loop: each line is counted, shown, then sent in turn to repeat clients, filter
     * clients, UDP, the outgoing TCP connection and the log. A failure at one destination is
     * reported and does not stop the others or the loop.
     */
    public void run() {
        boolean success = false;
        String line;
        int len = 0;
        // Timestamps are in GMT and end with a comma that separates them from the logged line.
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,");
        dformat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        // String literals are interned, so every instance locks the same object and only one
        // reading loop in the JVM runs at a time; a second start waits until the first loop ends.
        synchronized("EKlog.run.monitor") {
            while (run_) {
                line = null;
                
                try {
                    success = false;
                    line = input_.readLine();
                    // A null line means the source has ended, which stops the loop the same way an
                    // EOFException does.
                    if (line == null) {
                        run_ = false;
                    } else {
                        countIn_++;
                        len = line.length();
                        bytesIn_ += len;
                        success = true;
                    }
                        
                } catch (EOFException eof) { // how the network readers end their stream
                    run_ = false;
                } catch (SocketTimeoutException ste) {
                    // A read timeout just repeats the loop, which gives it a chance to see run_
                    // cleared by stop().
                    success = false;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    messages_.append("\nProblem receiving data: " + ioe);
                    run_ = false;
                }
                
                if (success && showRecData_.isSelected()) {
                    String show = "";
                    // Shifts the buffer up one slot while concatenating the older nine entries,
                    // then appends the new line, so the text area shows the last ten lines.
                    for (int i = 1; i < showBuffer_.length; i++) {
                        showBuffer_[i-1] = showBuffer_[i];
                        show =  show + showBuffer_[i];
                    }
                    showBuffer_[showBuffer_.length - 1] = line + "\n";
                    show =  show + showBuffer_[showBuffer_.length - 1];

                    recData_.setText(show);
                }
                
                if (success && !outList_.isEmpty()) {
                    // A line is counted once for sending no matter how many clients receive it.
                    countOut_++;
                    bytesOut_ += len;
                    // Iterates over a snapshot so removing a failed client during the loop does
                    // not disturb the iteration.
                    Object[] writers = outList_.toArray();
                    for (int i = 0; i < writers.length; i++) {
                        PrintStream writer = (PrintStream) writers[i];
                        writer.println(line);
                        // checkError() flushes the stream and reports any earlier write failure,
                        // so a client that has disconnected is detected here and removed.
                        if (writer.checkError()) {
                            outList_.remove(writers[i]);
                            messages_.append("\nProblem sending packet: ");
                            messages_.append("\n  removing:" 
                                + writers[i]);
                        }
                    }
                }
                
                if (success && !filterList_.isEmpty()
                    && (filterStart_ == null ||"".equals(filterStart_) || line.startsWith(filterStart_))) {
                    countFiltered_++;
                    bytesFiltered_ += len;
                    Object[] writers = filterList_.toArray();
                    for (int i = 0; i < writers.length; i++) {
                        PrintStream writer = (PrintStream) writers[i];
                        writer.println(line);
                        if (writer.checkError()) {
                            filterList_.remove(writers[i]);
                            messages_.append("\nProblem sending packet: ");
                            messages_.append("\n  removing:" 
                                + writers[i]);
                        }
                    }
                }
                    
                if (success && udpSocket_ != null) {
                    // The datagram carries the line's bytes without a line ending, one datagram
                    // per line.
                    DatagramPacket pout = new DatagramPacket(line.getBytes(), line.length(), udpAddress_, udp_);
                    try {
                        udpSocket_.send(pout);
                    } catch (IOException e) {
                        messages_.append("\nProblem sending UDP packet: " + e);
                    }
                }

                if (success & tcpSocket_ != null) {
                    try {
                        // Written without a line ending; on failure the connection is closed and
                        // nulled, and is only reopened by a later apply().
                        tcpSocket_.getOutputStream().write(line.getBytes());
                    } catch (IOException e) {
                        messages_.append("\nProblem sending to TCP Host: " + e);
                        messages_.append("\nClosing connection");
                        try {
                            tcpSocket_.close();
                        } catch (IOException e1) {
                            ;
                        }
                        tcpSocket_ = null;
                    }         
                }
                    
                if (success && (file_ != null || log_ != null)) {
                    // The size check runs before writing, so a file can exceed the limit by one
                    // line: with a 1000-byte limit and 998 bytes written, the next 12-byte line is
                    // still written, giving 1010, and the following line opens a new file.
                    if (bytesCurrLog_ < 0 || (fileSize_ > 0 && bytesCurrLog_ > fileSize_)) {
                        File file = file_;
                        try {
                            if (log_ != null) {
                                log_.close();
                            }
                            log_ = null;
                            if (file != null) {
                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
                                format.setTimeZone(new SimpleTimeZone(0, "GMT"));
                                // The name suffix is a GMT timestamp plus ".log": inside the
                                // directory if file_ is one, otherwise appended to the given path;
                                // underscores are added until the name is unused.
                                String append = format.format(new Date());
                                append += ".log";
                                if(file.isDirectory()) {
                                    file = new File(file, append);
                                } else {
                                    file = new File(file.getAbsolutePath() + append);
                                }
                                while (file.exists()) {
                                    file = new File(file.getAbsolutePath() + "_");
                                }
                                log_ = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
                                logFileName_ = file.getName();
                            }
                            // Reset even when no file was opened, so closing a log with logging
                            // disabled is not repeated on every line; if opening throws, the count
                            // stays negative and the next line tries again.
                            bytesCurrLog_ = 0;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            messages_.append("\nProblem opening log file: " + file.getAbsolutePath() + " " + ioe);
                        }
                    }
                    if (log_ != null) {
                        if (timestampFile_) {
                            log_.print(dformat.format(new Date()));
                        }
                        log_.println(line);
                        if (!log_.checkError()) {
                            countLog_++;
                            // Each line is counted as its length plus two bytes for the line
                            // ending; any timestamp prefix is not counted toward the rotation
                            // size.
                            bytesLog_ += len + 2;
                            bytesCurrLog_ += len + 2;
                        } else {
                            messages_.append("\nProblem logging packet ");
                        }
                    }
                }
            }
        }

        // Re-enables Start on the event thread once the loop has exited, whatever ended it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                startButton_.setEnabled(input_ != null);
            }
        });
    }
    
    /**
     * Arguments: a properties resource or file, an optional key prefix, and an optional "start" to
     * begin forwarding after the window is shown.
     */
    public static void main(String args[]) {

        JFrame frame = new JFrame("Example Ocean Lab - TCP Logger");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);


        final NetRepeater log = new NetRepeater();

        if (args.length > 0) {
            ClassLoader cl = NetRepeater.class.getClassLoader();
            Properties init = new Properties();
            // The classpath is searched first, then the same name as a file system path.
            InputStream ins = cl.getResourceAsStream(args[0]);
            if (ins == null) {
                File propFile = new File(args[0]);
                if (propFile.isFile()) {
                    try {
                        ins = new FileInputStream(propFile);
                    } catch (FileNotFoundException e) {
                        ;
                    }
                }
            }
            // When neither lookup finds the file, usage is printed but initialise() still runs
            // with the empty Properties, so the form keeps its defaults.
            if (ins == null) {
                System.err.println("Usage: java " + NetRepeater.class.getCanonicalName() 
                    + "[ config_file config_name  [ start ]]");
            } else {
                try {
                    init.load(ins);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Without a prefix argument the keys are looked up with an empty prefix, such as
            // ".port".
            String config = "";
            if (args.length > 1) {
                config = args[1];
            }

            log.initialise(init, config);
        }

        frame.setContentPane(log);
        frame.pack();
        frame.setVisible(true);

        // Forwarding starts only after the window is visible, so startup errors show up in the
        // messages area.
        if (args.length > 2 && "start".equalsIgnoreCase(args[2])) {
            log.start();
        }

    }
}
