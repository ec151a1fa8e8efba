package au.jalrara.marine.echo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * simple tool to pick up a tcp stream and re-distribute it
 */

public class TCPRepeater extends javax.swing.JComponent implements Runnable {
    
    // communications stuff
    protected Thread listener_;         // listening thread
    protected java.net.Socket in_;      // listening socket
    protected java.io.BufferedReader input_;// for received data
    protected java.net.ServerSocket out_;// for redistribution
    protected Vector<PrintStream> outList_;// for sending
    protected java.net.ServerSocket filter_;// for filtered output
    protected Vector<PrintStream> filterList_;// for sending
    protected String filterStart_;      // filter start string
    protected PrintWriter log_;         // currently logging to
    protected java.io.File file_;       // directory of file base
    protected int fileSize_;            // rolling file size
    protected boolean run_;             // flag while operating
    
    // packet statistics
    protected int countIn_;             // count of data packets received since opened
    protected int countOut_;            // number of packets sent
    protected int countFiltered_;            // number of packets to filter client
    protected int countLog_;            // count of packets logged
    protected int bytesIn_;             // number bytes received since opened
    protected int bytesOut_;            // number bytes sent
    protected int bytesFiltered_;            // number bytes sent
    protected int bytesLog_;            // number of bytes logged (total)
    protected int bytesCurrLog_;        // number of bytes logged in current file
    protected String logFileName_ = ""; // name of current log file
    
    // display stuff
    protected int dcountIn_;            // last displayed countIn
    protected String[] showBuffer_;     // show buffer, for display
    JSpinner listenPort_;               // port to listen on
    JSpinner outPort_;                  // port to send on
    JTextField listenHost_;             // host name or IP to listen to
    JSpinner filterPort_;               // filter port number
    JTextField filterString_;            //filter text
    JTextField logFile_;
    JSpinner logSize_;                  // max log size
    JLabel recCount_;                   // count received
    JLabel sendCount_;                  // count sent
    JLabel filterCount_;                  // number of packets filtered
    JLabel logCount_;                   // number logged
    JLabel curLog_;                     // currently log file
    JCheckBox showRecData_;             // whether to show received data
    JTextArea recData_;                 // show received data
    JButton startButton_;               // launch button
    JButton stopButton_;                // stop button
    JButton applyButton_;               // apply changes
    JTextArea messages_;                // errors
    
    public TCPRepeater() {
        outList_ = new Vector<PrintStream>(); // list of clients to send to
        filterList_ = new Vector<PrintStream>(); // list of clients to filter to
        // These ten slots hold the most recent lines for display. Empty strings keep the text join
        // below from printing "null".
        showBuffer_ = new String[10];
        for (int i=0; i< showBuffer_.length; i++) showBuffer_[i] = "";

        // gui initialisation
        listenHost_ = new JTextField("203.0.113.17"); // host name or IP to listen to
        listenPort_ = new JSpinner(new SpinnerNumberModel(7014, 0,65535, 1));
        outPort_ = new JSpinner(new SpinnerNumberModel(7014, 0,65535, 1));
        filterPort_ = new JSpinner(new SpinnerNumberModel(7015, 0, 65535, 1));
        filterString_ = new JTextField("");// show only packets with this start
        filterString_.setToolTipText("Only repeat datagrams starting with this string");

        logFile_ = new JTextField(new java.io.File(".").getAbsolutePath());
        // The default roll size is 10 MiB, 10485760 bytes, and 0 means no size limit.
        logSize_ = new JSpinner(new SpinnerNumberModel(1024*1024*10, 0,Integer.MAX_VALUE, 1));
        
        recCount_ = new JLabel("0");
        sendCount_ = new JLabel("0");
        filterCount_ = new JLabel("0");
        logCount_ = new JLabel("0");
        curLog_ = new JLabel(" ");
        
        showRecData_ = new JCheckBox("Show received data");
        showRecData_.setSelected(true);
        recData_ = new JTextArea("",showBuffer_.length,1);
        recData_.setEditable(false);
        messages_ = new JTextArea(" ",2,1);
        messages_.setEditable(false);
        messages_.setForeground(java.awt.Color.RED);
        
        applyButton_ = new JButton("Apply");
        startButton_ = new JButton("Start");
        stopButton_ = new JButton("Stop");
        startButton_.setEnabled(false);
        stopButton_.setEnabled(false);
        startButton_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { start(); }
        });
        stopButton_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { stop(); }
        });
        applyButton_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) { apply(); }
        });
        JButton browseButton = new JButton("...");
	browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                javax.swing.JFileChooser chooser =
                new javax.swing.JFileChooser(logFile_.getText());
                chooser.setFileSelectionMode(javax.swing.JFileChooser.
                FILES_AND_DIRECTORIES);
                if(chooser.showSaveDialog(TCPRepeater.this) ==
                javax.swing.JFileChooser.APPROVE_OPTION)
                logFile_.setText(chooser.getSelectedFile().getAbsolutePath());
            }
	});
        
        JButton nextButton = new JButton("Next");
	nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // A negative byte count makes the run loop open a new log file before writing the
                // next line. MIN_VALUE keeps it negative even if a line is added before the check.
                bytesCurrLog_ = Integer.MIN_VALUE; // will force new log file
            }
	});
        JButton quitButton = new JButton("Quit");
	quitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // This clears the loop flag and waits 2 s, longer than the 1.5 s read timeout, so
                // the run loop can leave its read before the streams close. The log writer is not
                // flushed by the run loop itself.
                run_ = false;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {}
                try {
                    if (input_!=null) input_.close();
                    if (out_!=null) out_.close();
                    if (log_!=null) log_.close();
                } catch (java.io.IOException e) {}
                System.exit(0);
            }
	});
        
        
        JComponent leftPane = new JPanel(new GridLayout(0,1));
        {
            JComponent rightPane = new JPanel(new GridLayout(0,1));
            leftPane.add(new JLabel("Listen to host name: "));rightPane.add(listenHost_);
            leftPane.add(new JLabel("Listen on port:")); // port to listen on
            JComponent listenPane = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
            listenPane.add(listenPort_);
            rightPane.add(listenPane);
            
            leftPane.add(new JLabel("")); rightPane.add(new JLabel("Repeater "));
            leftPane.add(new JLabel("Send on port:")); // port to send on
            JComponent outPane = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
            outPane.add(outPort_);
            rightPane.add(outPane);
            
            leftPane.add(new JLabel(" ")); rightPane.add(new JLabel("Filter "));
            leftPane.add(new JLabel("Filter from port:")); // filter port
            JComponent filterPane = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
            filterPane.add(filterPort_);
            rightPane.add(filterPane);
            leftPane.add(new JLabel("Filter on")); // filter string
            rightPane.add(filterString_);
            
            leftPane.add(new JLabel(" ")); rightPane.add(new JLabel("Log file "));// log file stuff
            leftPane.add(new JLabel("Log to directory:"));
            {
                Box fileChooser = new Box(BoxLayout.X_AXIS);
                fileChooser.add(logFile_);
                fileChooser.add(browseButton);
                rightPane.add(fileChooser);
            }
            leftPane.add(new JLabel("Max file size")); // log file size
            JComponent logPane = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
            logPane.add(logSize_);
            rightPane.add(logPane);
            
            leftPane.add(new JLabel("Received: ")); rightPane.add(recCount_);
            leftPane.add(new JLabel("Sent:")); rightPane.add(sendCount_);
            leftPane.add(new JLabel("Filtered:")); rightPane.add(filterCount_);
            leftPane.add(new JLabel("Logged:")); rightPane.add(logCount_);
            leftPane.add(new JLabel("Logging:"));// current log file
            {
                Box logging = new Box(BoxLayout.X_AXIS);
                logging.add(curLog_);
                logging.add(nextButton);
                rightPane.add(logging);
            }
            leftPane.add(new JLabel("")); // show received data
            rightPane.add(showRecData_);
            
            
            // constrain left hand size
            Dimension pref = leftPane.getPreferredSize();
            Dimension max = leftPane.getMaximumSize();
            max.width = pref.width;
            leftPane.setMaximumSize(max );
            
            Box mainPane = new Box(BoxLayout.X_AXIS);
            mainPane.add(leftPane);
            mainPane.add(rightPane);
            Box textPane = new Box(BoxLayout.Y_AXIS);
            textPane.add(new JScrollPane(recData_));
            textPane.add(new JScrollPane(messages_));
            JComponent buttonPane = new JPanel(new FlowLayout());
            buttonPane.add(applyButton_);
            buttonPane.add(startButton_);
            buttonPane.add(stopButton_);
            buttonPane.add(quitButton);
            
            setLayout(new BorderLayout());
            add(textPane,BorderLayout.CENTER);
            add(mainPane,BorderLayout.NORTH);
            add(buttonPane,BorderLayout.SOUTH);
        }
        
        // updates to GUI elements
        new Thread(new Runnable(){public void run(){
            // like a low priority invokeLater, but without the message queue
            Thread.currentThread().setPriority(Thread.currentThread().getPriority()-3);
            while(true){ // forever...
                try{
                    // This sleeps until the next multiple of 500 ms on the wall clock. For
                    // example, at time ...1230 ms it sleeps 270 ms and wakes at ...1500.
                    Thread.sleep (500-(System.currentTimeMillis()%500));// fire every half second, on a .5 of a second
                }catch(InterruptedException ie){return;}
                // Labels are refreshed only when the received count changed, so sent, filtered and
                // logged counts shown can lag until the next packet arrives.
                if(dcountIn_!=countIn_)
                    javax.swing.SwingUtilities.invokeLater(new Runnable(){public void run(){
                        dcountIn_ = countIn_;
                        recCount_.setText(countIn_+" packets "+bytesIn_+" bytes");
                        sendCount_.setText(countOut_+" packets "+bytesOut_+" bytes");
                        filterCount_.setText(countFiltered_+" packets "+bytesFiltered_+" bytes");
                        logCount_.setText(countLog_+" packets "+bytesLog_+" total bytes");
                        if (bytesCurrLog_>0) curLog_.setText(logFileName_+"  "+
                        bytesCurrLog_+" bytes ");
                        else curLog_.setText(" ");
                    }});
            }}}).start(); // end anonynous start
            
    }
    
    // extract relevant details from GUI
    protected void apply() {
        String host = listenHost_.getText().trim().toLowerCase();
        int listenPort = Integer.parseInt(listenPort_.getValue().toString());
        try{
            if (in_==null || in_.isClosed() || // no listen socket, or its stream ended
            in_.getPort() != listenPort // additional check for GUI rubbish
            || !in_.getInetAddress().equals(java.net.InetAddress.getByName(host))
            ) {
                // keep listen socket open while creating new one
                java.net.Socket old = in_;
                java.net.Socket next = new java.net.Socket(host, listenPort);
                // With a 1.5 s read timeout, readLine wakes up regularly, so the run loop notices
                // run_ going false within about 1.5 s of Stop.
                next.setSoTimeout(1500);
                next.setReceiveBufferSize(1048576);
                input_ = new java.io.BufferedReader(new java.io.InputStreamReader(next.getInputStream()));
                in_ = next;
                if (old!=null) old.close(); // close old socket, bet real sockets shut down
            }
        } catch (java.net.SocketException se) {
            if (in_ == null)
                messages_.append("\nCouldn't open Socket for listening: "+host+":"+listenPort+" "+se);
            else
                messages_.append("\nCouldn't open Socket for listening: "+host+":"+listenPort
                +"(was "+in_.getInetAddress()+":"+in_.getLocalPort()
                +") "+se);
            se.printStackTrace();
        } catch (java.io.IOException ioe) {
            messages_.append("\nCouldn't set up listener"+ioe);
            ioe.printStackTrace();
        }
        int outPort = Integer.parseInt(outPort_.getValue().toString());
        try{
            // A port of 0 or less turns repeating off. Closing out_ makes the pending accept fail,
            // and the acceptor loop then sees null and exits.
            if (outPort<=0) {// don't want it at all
                if (out_!=null) out_.close();
                out_ = null;
            } else if(out_ == null) {// no server socket
                out_ = new java.net.ServerSocket(outPort);
                Thread acceptor = new Thread(new Runnable(){public void run(){ acceptOut();}});
                acceptor.start();
            } else if (out_.getLocalPort() != outPort) {// wrong port!
                java.net.ServerSocket old = out_;
                out_ = new java.net.ServerSocket(outPort);
                old.close();
            }
        } catch (java.net.SocketException se) {
            // couldn't open ServerSocket, keep it closed.
            if (out_ == null)
                messages_.append("\nCouldn't open Socket for sending: "+outPort+" "+se);
            else
                messages_.append("\nCouldn't open Socket for sending: "+outPort+" (was: "+out_.getLocalPort()+") "+se);
            se.printStackTrace();
        } catch (java.io.IOException ioe) {
            // this should never happen, could never know
            messages_.append("Couldn't open ServerSocker"+ioe);
            ioe.printStackTrace();
        }
        
        int filterPort = Integer.parseInt(filterPort_.getValue().toString());
        filterStart_ = filterString_.getText();
        try{
            if(filter_ == null) {// no server socket
                filter_ = new java.net.ServerSocket(filterPort);
                new Thread(new Runnable(){public void run(){ acceptFilter();}}).start();
            }
            else if (filter_.getLocalPort() != filterPort) {// wrong port!
                java.net.ServerSocket old = filter_;
                filter_ = new java.net.ServerSocket(filterPort);
                old.close();
            }
        } catch (java.net.SocketException se) {
            // couldn't open ServerSocket, keep it closed.
            if (filter_ == null)
                messages_.append("\nCouldn't open filter Socket for sending: "+filterPort+" "+se);
            else
                messages_.append("\nCouldn't open filter Socket for sending: "+filterPort+" (was: "+filter_.getLocalPort()+") "+se);
            se.printStackTrace();
        } catch (java.io.IOException ioe) {
            // this should never happen, could never know
            messages_.append("Couldn't open filter ServerSocker"+ioe);
            ioe.printStackTrace();
        }
        
        String logFile = logFile_.getText().trim();
        if("".equals(logFile)) {
            file_ = null;
            // An empty path turns off new files. An already open log keeps receiving lines until a
            // roll is triggered, and the roll then closes it.
            bytesCurrLog_ = Integer.MIN_VALUE;
        } else {
            java.io.File file = new java.io.File(logFile);
            // File.equals compares path names, so choosing the same directory again does not start
            // a new file.
            if(!file.equals(file_)){
                bytesCurrLog_  = Integer.MIN_VALUE; // will force new file
                file_ = file;
            }
        }
        
        fileSize_ = Integer.parseInt(logSize_.getValue().toString());
        
        // Start stays disabled while a run loop is active or when no input connection exists.
        startButton_.setEnabled(in_!=null && !run_);
    }
    
    // accept connections to repeat to
    public void acceptOut() {
        // This loop exits only once out_ has been set to null. Accept errors are printed and the
        // loop keeps going.
        while(out_!=null) {
            try {
                java.net.Socket outer = out_.accept();
                outList_.add(new PrintStream(outer.getOutputStream()));
            } catch (java.net.SocketTimeoutException ste) {
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
            }
        } //end while run
    }
    
    // accept connections to send filtered data to
    public void acceptFilter() {
        while(filter_!=null) {
            try {
                java.net.Socket outer = filter_.accept();
                filterList_.add(new PrintStream(outer.getOutputStream()));
            } catch (java.net.SocketTimeoutException ste) {
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
            }
        } //end while run
    }
    
    // run method of repeater thread
    public void run() {
        // Loop state is shared by the steps below: success gates display, forwarding and logging,
        // so a timed-out or failed read skips all of them for that pass.
        boolean success = false;
        int len = 0;//packet length for statistics
        // This locks an interned string literal, so every thread in the JVM that synchronizes on
        // the same literal shares this monitor. Only one run loop can hold it at a time, and a
        // second Start blocks here until the first loop ends.
        synchronized("EKlog.run.monitor"){
            while(run_){ // forever....
                String line = null; // string to read
                try{
                    success = false;
                    line = input_.readLine();
                    // End of stream ends the run and closes the socket, so the next Start connects again.
                    if (line == null) { run_ = false; in_.close(); continue; }
                    success = true;
                    countIn_++;
                    len = line.length();
                    bytesIn_+= len;
                    success = true;
                } catch (java.net.SocketTimeoutException ste) {
                        // do nothing
                } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
		    messages_.append("\nProblem receiving data: "+ioe);
                    run_ = false;
                }
                // show the data if it flows
                if (success && showRecData_.isSelected()) {
                    String show = "";
                    for (int i = 1; i< showBuffer_.length; i++) {
                        showBuffer_[i-1] = showBuffer_[i];
                        show += showBuffer_[i];
                    }
                    showBuffer_[showBuffer_.length-1] = line+"\n";
                    show += showBuffer_[showBuffer_.length-1];
                    recData_.setText(show);
                }
                // i know exactly when I should send
                if (success && !outList_.isEmpty()) {
                    countOut_++;
                    bytesOut_ += len;
                    // The list is copied to an array first, so writers can be removed inside the
                    // loop and accept threads can add clients without disturbing the iteration.
                    Object[] writers = outList_.toArray();
                    for (int i=0; i<writers.length; i++) {
                        PrintStream writer = (PrintStream)writers[i];
                        writer.println(line);
                        // PrintStream does not throw on write failure. checkError flushes and
                        // reports it, and a client that reports an error is dropped.
                        if(writer.checkError()){
                            outList_.remove(writers[i]);
                            messages_.append("\nProblem sending packet: ");
                            messages_.append("\n  removing:"+writers[i]);
                        }

                    }
                }
                if (success && !filterList_.isEmpty() && (filterStart_ == null || "".equals(filterStart_) ||
                    line.startsWith(filterStart_))) {
                    countFiltered_++;
                    bytesFiltered_ += len;
                    Object[] writers = filterList_.toArray();
                    for (int i=0; i<writers.length; i++) {
                        PrintStream writer = (PrintStream)writers[i];
                        writer.println(line);
                        if(writer.checkError()){
                            filterList_.remove(writers[i]);
                            messages_.append("\nProblem sending packet: ");
                            messages_.append("\n  removing:"+writers[i]);
                        }

                    }
                }
                // I know exactly when I should log
                if (success && ( file_!=null || log_!=null)  ){
                    // A new file is needed when the count is negative, from a fresh start, a Next
                    // press, a directory change or a failed open, or when a positive size limit is
                    // passed. A size of 0 never rolls the file.
                    if(
                    bytesCurrLog_ < 0 || // need a file straight up (or couldn't get one last time)
                    (fileSize_ > 0 && bytesCurrLog_ > fileSize_) // need a file because current one is too big
                    ){
                        java.io.File file = file_;
                        try {
                            if (log_!=null) {
                                log_.close();
                            }
                            log_ = null;
                            if(file != null) {
                                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss");
                                // File names use UTC, so names sort in time order whatever the
                                // host zone is.
                                format.setTimeZone(new java.util.SimpleTimeZone(0, "GMT")); // need gmt
                                String append = format.format(new java.util.Date());
                                append += ".log"; // turn into a text file
                                // For a directory the file goes inside it, e.g.
                                // dir/20240101-120000.log. For any other path the stamp is
                                // appended to the name itself.
                                if (file.isDirectory()) file = new java.io.File(file, append);
                                else file = new java.io.File(file.getAbsolutePath()+append);
                                while(file.exists()) file = new java.io.File(file.getAbsolutePath()+"_");
                                log_ = new PrintWriter(new java.io.BufferedOutputStream(new java.io.FileOutputStream(file)));
                                logFileName_ = file.getName();
                            }
                            // The count is reset even when file_ is null and no writer opened.
                            // With log_ null nothing is logged and the outer test then stays
                            // false.
                            bytesCurrLog_ = 0;
                        } catch (java.io.IOException ioe) {
                            ioe.printStackTrace();
                            // If file_ was cleared, file is null here and this line throws.
                            // Otherwise bytesCurrLog_ stays negative, so the open is tried again
                            // on the next line.
                            messages_.append("\nProblem opening log file: "+file.getAbsolutePath()+" "+ioe);
                        }
                    }
                    if (log_!=null) {// current file is good
                        log_.println(line);
                        if (!log_.checkError()) {
                            countLog_++;
                            // The + 2 counts a two-byte line ending per record. The true
                            // terminator is the platform line separator.
                            bytesLog_ += len+2;
                            bytesCurrLog_ += len+2;
                        } else {
                            messages_.append("\nProblem logging packet ");
                            // continue skips straight to the next read. The counts above are
                            // unchanged, so a failed write is not counted as logged.
                            continue;
                        }
                    }
                }
                
            } // end while run
        } // end sync
        javax.swing.SwingUtilities.invokeLater(new Runnable(){public void run(){// from awt thread
            // This runs on the event thread because Swing components are not thread safe. Start is
            // enabled again only while an input socket exists.
            startButton_.setEnabled(in_!=null);
        }});
    }
    
    // start operations
    public void start() {
        // apply is called first so Start uses the current settings, and it is where in_ gets
        // opened.
        apply();
        if(in_!=null) {
            startButton_.setEnabled(false);
            run_ = true;
            (new Thread(this)).start();
            stopButton_.setEnabled(true);
        }
    }
    
    // stop operations
    public void stop() {
        // The loop checks this flag only between reads, so stopping can take up to the read
        // timeout. Sockets and the log stay open for a later Start.
        run_ = false; // run thread will close things
        stopButton_.setEnabled(false);
    }
    
    // test harness
    public static void main(String[] args) {
        javax.swing.JFrame frame = new javax.swing.JFrame("Example Lab - TCP Logger");
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        TCPRepeater log = new TCPRepeater();
        frame.setContentPane(log);
        frame.pack();
        frame.setVisible(true);
    }
    
}
