/*
 * Swing panel that reads lines from a user-chosen input source on a background thread, logs every
 * line and passes non-blank ones to registered data listeners. The Start/Stop button's label
 * doubles as the running state: startPressed opens the reader and launches a thread running read,
 * and a second press clears running_ and interrupts that thread. read loops until stopped or an
 * input error occurs, then closes the reader, clears listener_ and restores the button on the
 * event thread. initialise and save map the panel's settings to properties keyed by the loader's
 * identifier.
 */
package au.jalrara.marine.echo.live;

import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.DataLogger;
import au.jalrara.marine.util.InputSelecter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * DataLoader which accepts data from a network socket, provided
 * as a buffered reader.  Writes incoming data to log files, and
 * can display the most recent data.
 */
public class NetStreamLoader extends AbstractDataLoader {

  /**
   * Reader thread started by startPressed, or null when none is running; read sets it back to null
   * when it finishes.
   */
  protected Thread listener_;
  protected DataLogger logger_;
  /**
   * Loop flag of the reader thread: set true when read begins, cleared by a Stop press, by end of
   * file, by an I/O error or by an interrupt.
   */
  protected boolean running_;
  protected InputSelecter in_;
  protected JButton startButton_;
  protected JLabel message_;
  protected JCheckBox showData_;

  public NetStreamLoader() {
    tabName_ = "Network";
    tabTooltip_ = "data streams from the network (eg GPS)";
    in_ = new InputSelecter();
    logger_ = new DataLogger();
    // Log lines carry timestamps unless the timestamp property in initialise turns this off.
    logger_.setTimestamping(true);
    startButton_ = new JButton("Start");
    startButton_.setToolTipText("Click to start/stop receiving data");
    startButton_.addActionListener(new ActionListener(){
	public void actionPerformed(ActionEvent ae) {
	  startPressed();
	}
      });
    message_ = new JLabel(" ");
    showData_ = new JCheckBox("Show incoming data");
    showData_.setToolTipText("Display data as it is received.");
    showData_.setSelected(true);
    JComponent buttonpane = new JPanel(new FlowLayout());
    buttonpane.add(startButton_);
    buttonpane.add(showData_);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(in_);
    add(buttonpane);
    add(new CenteredBox(message_));
  }

  /**
   * Handle user pressing start/stop button.  Start reader thread
   * if button is 'Start'; tell thread to stop if button is 'Stop'.
   */
  protected void startPressed() {
    // The button label is the only record of whether a reader is active, so save also reads it.
    if (startButton_.getText().equals("Start")) {
      message_.setText("");
      try {
	// Obtaining the reader can itself fail, for example when binding a port, so the thread is only
	// created once this succeeds.
	final BufferedReader in = in_.getReader();
	Thread listener = new Thread(new Runnable() {
	    public void run() {
	      read(in);
	    }
	  }, "Reader for " + in_);
	listener.start();
	listener_ = listener;
	startButton_.setText("Stop");
      } catch (BindException be) {
	message_.setText("This port is already in use.");
	JOptionPane.showMessageDialog(this,
	    "This port is already in use by another process.\nChoose another port, or stop the other process",
	    "Port already in use", JOptionPane.ERROR_MESSAGE);
      } catch (Exception ex) {
	message_.setText(ex.toString());
	JOptionPane.showMessageDialog(this, ex.toString(),
	    "Unable to Start", JOptionPane.ERROR_MESSAGE);
	return;
      }
    } else {
      Thread listener = listener_;
      if (listener != null) {
	// Clearing the flag alone would not stop a thread blocked in readLine, hence the interrupt;
	// the button goes back to Start only when read finishes.
	running_ = false;
	listener.interrupt();
      } else System.err.println("Attempt to stop null listener");
    }
  }

  /**
   * Continuously read input, one line at a time, until stopped or
   * an input error occurs.  See {@link #handle} for handling of
   * the lines after they are read.
   */
  protected void read(final BufferedReader in) {
    running_ = true;
    try {
    while (running_) {
      try {
	// A null result makes the loop try again rather than leave it.
	String received = in.readLine();
	if (received == null) {
	  System.err.println(Thread.currentThread()+"received null");
	  continue;
	}
	// Every line is logged, blank ones included, before blank lines are skipped so that listeners
	// see only lines with content.
	logger_.receive(received);
	if ("".equals(received.trim())) continue;
	handle(received);
      } catch (SocketTimeoutException ste) {
      } catch (EOFException eofe) {
	message_.setText("End of file encountered");
	JOptionPane.showMessageDialog(this, 
	  "End of file encountered", 
	  "End of file", 
	  JOptionPane.INFORMATION_MESSAGE);
	running_ = false;
      } catch (IOException ioe) {
	ioe.printStackTrace();
	message_.setText(ioe.toString());
	JOptionPane.showMessageDialog(this, ioe.toString(), 
	  "Read error", JOptionPane.WARNING_MESSAGE);
	running_ = false;
      } catch (RuntimeException re) {
	re.printStackTrace();
	message_.setText(re.toString());
	JOptionPane.showMessageDialog(this, re.toString(), 
	  "Read error", JOptionPane.WARNING_MESSAGE);
      }
      // Thread.interrupted also clears the flag, so an interrupt stops the loop exactly once.
      if (Thread.interrupted()) {
	System.err.println(Thread.currentThread()+" stopped.");
	running_ = false;
      }
    }
    try {
      in.close();
    } catch (IOException ioe) {
      // can't do anything here...
    }
    } finally {
      listener_ = null;
      // read runs off the event thread, so the button label is reset through invokeLater.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
	  startButton_.setText("Start");
        }
      });
    }
  }

  /**
   * Provide handling of the input line.  Not currently specialised;
   * this method simply passes the data up for use by other objects.
   */
  protected void handle(String received) {
    // Hands the line to the listeners added through addDataListener, such as a Display or the
    // standalone text area.
    fireData(received);
  }

  /**
   * Displays the most recent lines of incoming data.
   */
  public class Display extends JComponent implements DataListener {

    protected JTextArea text_;
    protected PlainDocument doc_ = new PlainDocument();

    public Display() {
      text_ = new JTextArea(doc_);
      setLayout(new BorderLayout());
      add(text_, "Center");
      setMinimumSize(new Dimension(0,0));
    }

    /**
     * Called on the reader thread; the text change is queued to the event thread.
     */
    public void receive(final Object o) {
      SwingUtilities.invokeLater(new Runnable(){
	public void run() {
	  display(o);
	}});
    }

    /**
     * Append the string representation of the given object as a
     * new line, dropping older lines that no longer fit in the
     * parent's height.
     */
    public void display(Object o) {
      // Assumes the component has a parent, as the number of lines kept comes from the parent's
      // height.
      int rowheight = text_.getFontMetrics(getFont()).getHeight();
      int nline = getParent().getSize().height/rowheight - 2;
      String text = text_.getText();
      int keep = text.lastIndexOf('\n');
      // Walks back nline newlines from the end: with nline 3 and text "\na\nb\nc\nd\ne" (newlines
      // at 0, 2, 4, 6, 8), keep goes 8, 6, 4, 2.
      for (int i = 0; i < nline && keep > 0; i++) {
	keep = text.lastIndexOf('\n', keep-1);
      }
      try {
	// In that example, removing the first three characters leaves "b\nc\nd\ne", and the new line
	// is then added as "\n" plus the object. When keep reaches 0, nothing is removed.
	if (keep > 0) doc_.remove(0, keep + 1);
	doc_.insertString(doc_.getLength(), "\n"+o, null);
      } catch (BadLocationException ble) {
	ble.printStackTrace();
      }
    }
  }

  protected void standalone() {
    final JTextArea display = new JTextArea();
    // The area shows only the latest line, because setText replaces its contents each time.
    add(new JScrollPane(display));
    in_.setMaximumSize(in_.getPreferredSize());
    addDataListener(new DataListener(){
      public void receive(final Object o) {
	SwingUtilities.invokeLater(new Runnable(){
	  public void run() {
	    if (showData_.isSelected()) display.setText(o.toString());
	  }
	});
      }
    });
  }

  public JComponent getLogControl() {
    return logger_.getSmallControl();
  }

  public void nextLog() {
    logger_.next();
  }

  public InputSelecter getSelecter() {
    return in_;
  }

  public void initialise(Properties prop, String ident) {
    super.initialise(prop, ident);
    in_.initialise(prop, ident);
    // The file setting is applied after in_.initialise, so a file given here takes precedence.
    String file = getPath(prop, ident+".file");
    if (file != null) in_.setFile(file);
    String logname = prop.getProperty(ident+".logname");
    if (logname != null) {
      setLogFile(logname);
      // Starts a new log once the prefix is set.
      logger_.next();
    }
    String local = prop.getProperty(ident+".localtime");
    if (local != null) logger_.setUseLocal("true".equals(local));
    String timestamp = prop.getProperty(ident+".timestamp");
    if (timestamp != null) logger_.setTimestamping("true".equals(timestamp));
    String log = prop.getProperty(ident+".log");
    if (log != null) logger_.setLogging("true".equals(log));
    String start = prop.getProperty(ident+".start");
    // Any value other than "true" leaves the reader stopped.
    if ("true".equals(start)) startPressed();
    String display = prop.getProperty(ident+".showdata");
    if (display != null) showData_.setSelected("true".equals(display));
    String standalone = prop.getProperty(ident+".standalone");
    if ("true".equals(standalone)) standalone();
  }

  public void save(Properties saveTo) {
    super.save(saveTo);
    in_.save(saveTo, ident_);
    String file = in_.getFile();
    String mountpoint = System.getProperty("mountpoint", ".");
    // Example: with mountpoint "/mnt" and file "/mnt/data/gps.txt", the saved value is
    // "${mountpoint}/data/gps.txt".
    if (file.startsWith(mountpoint))
      file = "${mountpoint}"+file.substring(mountpoint.length());
    saveTo.setProperty(ident_+".file", file);
    saveTo.setProperty(ident_+".showdata", ""+showData_.isSelected());
    saveTo.setProperty(ident_+".logname", logger_.getPrefix());
    saveTo.setProperty(ident_+".log", ""+logger_.isLogging());
    saveTo.setProperty(ident_+".localtime", ""+logger_.getUseLocal());
    saveTo.setProperty(ident_+".timestamp", ""+logger_.isTimestamping());
    saveTo.setProperty(ident_+".start", 
	""+startButton_.getText().equals("Stop"));
  }

  public void setTimeFormat(String format) {
    in_.setTimeFormat(format);
  }

  /**
   * Each call creates a separate Display and adds another checkbox listener that attaches or
   * detaches it from the data stream.
   */
  public JComponent getDisplay() {
    final Display retval = new Display();
    if (showData_.isSelected()) addDataListener(retval);
    showData_.getModel().addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae) {
	if (showData_.isSelected()) addDataListener(retval);
	else removeDataListener(retval);
      }
    });
    return retval;
  }

  public void setLogFile(String log) {
    logger_.setPrefix(log);
  }

  public void setLogging(boolean log) {
    logger_.setLogging(log);
  }

}
