package au.jalrara.marine.util;

import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * GUI component for selecting data input from a TCP connection, a UDP
 * connection, a serial port or a file.
 */
public class InputSelecter extends JComponent {

  /** Flag that we want data from a UDP connection */
  public static final int UDP = 0;
  /** Flag that we want data from a TCP connection */
  public static final int TCP = 1;
  /** Flag that we want data from a serial port */
  public static final int SERIAL = 2;
  /** Flag that we want data from a file */
  public static final int FILE = 3;

  /**
   * Simple class for readers that need to synchronised.
   */
  public static class Waiter implements Comparable<Waiter> {

    /** reader that is waiting for synchronisation, may be <null> to pause */
    public SyncedReader reader;
    /** simulation time for data in this reader at start of wait */
    public long simTime;
    /** real time when to continue reading */
    public long realTime;
    /** order on which waiters should be schedualed */
    private int tiebreak_;

    /**
     * Order readers on simulation time, then real time, then reader. Pause
     * waiters (no reader) come before readers with the same times. Differences
     * are clamped to the int range.
     */
    public int compareTo(Waiter o) {
      long retval;
      if (this == o) {
        retval = 0;
      } else {
        if (o instanceof Waiter) {
          Waiter w = (Waiter) o;
          if (simTime == w.simTime) {
            if (realTime == w.realTime) {
              if (reader == null && w.reader == null) {
                retval = 0;
              } else {
                // A pause waiter sorts before readers with equal times; since pause waiters keep
                // simTime 0, it normally sorts first overall.
                if (reader == null) {
                  retval = -1;
                } else {
                  if (w.reader == null) {
                    retval = +1;
                  } else {
                    // Two waiters for one reader with equal times must still differ or the TreeSet
                    // would drop one; bumping tiebreak_ makes this waiter sort later. This mutates
                    // the waiter being compared.
                    if (reader == w.reader) {
                      if (tiebreak_ == w.tiebreak_) {
                        tiebreak_++;
                      }
                      retval = tiebreak_ - w.tiebreak_;
                    } else {
                      // Different readers at identical times are ordered by hash code; equal hash
                      // codes always give +1, so the order is only arbitrary, not stable.
                      retval = (reader.hashCode() < w.reader.hashCode()
                              ? -1 : +1);
                    }
                  }
                }
              }
            } else {
              retval = realTime - w.realTime;
            }
          } else {
            retval = simTime - w.simTime;
          }
        } else {
          retval = -1;
        }
      }
      // Differences of long millisecond times can exceed the int range, so they are clamped
      // instead of being cast, which could flip the sign.
      if (retval > Integer.MAX_VALUE) {
        retval = Integer.MAX_VALUE;
      }
      if (retval < Integer.MIN_VALUE) {
        retval = Integer.MIN_VALUE;
      }
      return (int) retval;
    }

    public String toString() {
      if (reader == null) {
        return simTime + " " + "pause";
      } else {
        if (reader.thread_ == null) {
          return simTime + " " + reader;
        } else {
          return simTime + " " + reader.thread_;
        }
      }
    }

  }

  /** which input type is currently selected, only used for storage of state */
  protected JRadioButton tcp_;
  /** which input type is currently selected, only used for storage of state */
  protected JRadioButton udp_;
  /** which input type is currently selected, only used for storage of state */
  protected JRadioButton serial_;
  /** which input type is currently selected, only used for storage of state */
  protected JRadioButton file_;
  /**
   * Should UDP listen only for broadcasts, only used for storage of state
   */
  protected JCheckBox broadcast_;
  /** What TCP host name to read data from, only used for storage of state */
  protected JTextField tcpHost_;
  /** What TCP port to read data from, only used for storage of state */
  protected JSpinner tcpPort_;
  /** What UDP host name to read data from, only used for storage of state */
  protected JTextField udpHost_;
  /** What UDP port to read data from, only used for storage of state */
  protected JSpinner udpPort_;
  /** Name of serial port to read data from, only used for storage of state */
  protected JTextField serialName_;
  /**
   * What file name to read data from, only used for storage of state
   */
  protected JTextField fileName_;
  /** Open browse window for selecting file to replay, only for state */
  protected JButton browseButton_;
  /** Minimum time inbetween lines when replaying a file, only for state */
  protected JSpinner delay_;
  /**
   * Remove everything up to and including the first comma for all input
   * (assumed to be timestamp) values in replay
   */
  protected JCheckBox dropFirst_;
  /**
   * Synchronise all input streams based on the timestamp of the first field
   * of each input
   */
  protected JCheckBox sync_;
  /**
   * Scale factor applied to the timestamp spacing of synchronised lines when
   * file is replayed
   */
  protected JSpinner realTime_;
  /** If synchronising what format to use to parse timestamps */
  protected JComboBox timeformat_;
  /**
   * If synchronising what timezone to use to interpert timestamps (all
   * streams must be the same else there is no point)
   */
  protected JComboBox timezone_;
  /** Holds detailed settings for client, depending on selection */
  protected JComponent detailPane_;
  /** Layour for changing detailPane_ */
  protected CardLayout detailLayout_;
  /** Dialog giving advanced settings for replaying */
  protected JDialog replayDialog_;

  /** time that everything is synchronised to when paused */
  protected static SortedSet<Waiter> waiters__;
  /** toggle-able button for pausing */
  protected static ButtonModel pause__;
  /** logger for errors produced by InputSelecter and nested classes */
  protected static Logger log__;

  /**
   * Constructor for InuputSelecter with no default settings.
   */
  public InputSelecter() {
    this(null, 0, null, 0, null);
  }

  /**
   * Constructor for InuputSelecter with supplied default values.
   * 
   * @param tcpHost
   *          Name of host to read TCP data from
   * @param tcpPort
   *          Port on host to read TCP data from
   * @param udpHost
   *          Name of host to read UDP data from
   * @param udpPort
   *          Port on host to read data from
   * @param filename
   *          Name of input file to read
   */
  public InputSelecter(String tcpHost, int tcpPort, String udpHost, int udpPort, String filename) {
    if (tcpHost == null) {
      tcpHost = "127.0.0.1";
    }
    if (tcpPort <= 0) {
      tcpPort = 7014;
    }
    if (udpHost == null) {
      udpHost = "127.0.0.1";
    }
    if (udpPort <= 0) {
      udpPort = 3001;
    }
    // The same default name fills both the serial and file fields.
    if (filename == null) {
      filename = "COM1:";
    }

    detailLayout_ = new CardLayout();

    udp_ = new JRadioButton("UDP");
    udp_.setToolTipText("Read data from a UDP connection");
    udp_.setMnemonic('U');
    udp_.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ce) {
        enableFields();
      }
    });

    broadcast_ = new JCheckBox("Broadcast");
    // Broadcast starts selected, so the UDP host field is only used once it is cleared.
    broadcast_.setSelected(true); // udp default is broadcast
    broadcast_.setToolTipText("Listen for broadcasts");
    broadcast_.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        udpHost_.setEnabled(!broadcast_.isSelected());
      }
    });

    udpHost_ = new JTextField(udpHost);
    udpHost_.setToolTipText("Name or IP address of host or multicast group sending data");

    udpPort_ = new JSpinner(new SpinnerNumberModel(udpPort, 0, 0XFFFF, 1));
    udpPort_.setToolTipText("Port number of data stream");

    JComponent udpLabels = new JPanel(new GridLayout(0, 1));
    JComponent udpFields = new JPanel(new GridLayout(0, 1));
    udpLabels.add(new JLabel(" "));
    udpFields.add(broadcast_);
    udpLabels.add(new JLabel("  Host"));
    udpFields.add(udpHost_);
    udpLabels.add(new JLabel("  Port"));
    udpFields.add(udpPort_);

    Box udpPanel = new Box(BoxLayout.X_AXIS);
    udpPanel.add(udpLabels);
    udpPanel.add(udpFields);
    udpPanel.add(Box.createVerticalGlue());

    tcp_ = new JRadioButton("TCP");
    tcp_.setToolTipText("Read data from a TCP connection");
    tcp_.setMnemonic('T');
    tcp_.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ce) {
        enableFields();
      }
    });

    tcpHost_ = new JTextField(tcpHost);
    tcpHost_.setToolTipText("Name or IP address of host sending data");

    tcpPort_ = new JSpinner(new SpinnerNumberModel(tcpPort, 0, 0XFFFF, 1));
    tcpPort_.setToolTipText("Port number of TCP stream");

    JComponent tcpLabels = new JPanel(new GridLayout(0, 1));
    JComponent tcpFields = new JPanel(new GridLayout(0, 1));

    tcpLabels.add(new JLabel("  Host"));
    tcpFields.add(tcpHost_);
    tcpLabels.add(new JLabel("  Port"));
    tcpFields.add(tcpPort_);

    Box tcpPanel = new Box(BoxLayout.X_AXIS);
    tcpPanel.add(tcpLabels);
    tcpPanel.add(tcpFields);
    tcpPanel.add(Box.createVerticalGlue());

    serial_ = new JRadioButton("Serial port");
    serial_.setToolTipText("Read data from a serial port");
    serial_.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ce) {
        enableFields();
      }
    });
    serial_.setMnemonic('S');

    serialName_ = new JTextLine(filename, 20);

    Box serialPanel = new Box(BoxLayout.Y_AXIS);
    serialPanel.add(Box.createGlue());
    serialPanel.add(serialName_);
    serialPanel.add(Box.createGlue());

    file_ = new JRadioButton("File");
    file_.setToolTipText("Read data from a file ");
    file_.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ce) {
        enableFields();
      }
    });
    file_.setMnemonic('F');

    fileName_ = new JTextLine(filename, 30);

    browseButton_ = new JButton("Browse");
    browseButton_.setToolTipText("Browse input file");
    browseButton_.setMnemonic('B');
    browseButton_.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        browsePressed();
      }
    });

    JButton replayButton = new JButton("Replay settings");
    replayButton.setToolTipText("View settings for file replay");
    replayButton.setMnemonic('R');
    replayButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        if (replayDialog_ == null) {
          initDialog();
        }
        replayDialog_.setVisible(true);
      }
    });

    Box browsePanel = new Box(BoxLayout.X_AXIS);
    browsePanel.add(replayButton);
    browsePanel.add(Box.createHorizontalGlue());
    browsePanel.add(browseButton_);

    delay_ = new JSpinner(new SpinnerNumberModel(0, 0, 600000, 1));
    delay_.setToolTipText("Delay time between lines in milliseconds");

    dropFirst_ = new JCheckBox("Remove first field");
    dropFirst_.setToolTipText(
              "Remove everything up to the first comma, assume it is a timestamp");

    sync_ = new JCheckBox("Synchronize");
    sync_.setToolTipText(
              "Use the first field as a timestamp and ensure all synchronized readers are in sync");

    realTime_ = new JSpinner(new SpinnerNumberModel(0., 0., 100., .1));
    realTime_.setToolTipText(
              "Multiple synchronized time spacing by this values, eg 0.5 will mean twice as fast.");
    realTime_.setEnabled(false);
    sync_.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        realTime_.setEnabled(sync_.isSelected());
      }
    });

    String[] formats = {
      "yyyy-MM-dd HH:mm:ss.SSS",
      "yyyy-MM-dd, HH:mm:ss",
      "yyyy-MM-dd,HH:mm:ss",
      "yyyy-MM-dd'T'HH:mm:ss.SSS",
      "dd/MM/yyyy,HH:mm:ss.SSS"
    };
    timeformat_ = new JComboBox(formats);
    timeformat_.setEditable(true);
    timeformat_.setSelectedIndex(0);
    timeformat_.setToolTipText(
              "Format of timestamp in first field, see java.text.SimpleDateFormat.html");

    timezone_ = new JComboBox(TimeZone.getAvailableIDs());
    timezone_.setSelectedItem("GMT");
    timezone_.setToolTipText(
              "Time zone used to timestamp first field of the each line");

    Box filePanel = new Box(BoxLayout.Y_AXIS);
    filePanel.add(fileName_);
    filePanel.add(browsePanel);

    ButtonGroup group = new ButtonGroup();
    group.add(udp_);
    group.add(tcp_);
    group.add(serial_);
    group.add(file_);

    JComponent buttonPane = new JPanel(new GridLayout(1, 0));
    buttonPane.add(tcp_);
    buttonPane.add(udp_);
    buttonPane.add(serial_);
    buttonPane.add(file_);

    detailPane_ = new JPanel(detailLayout_);
    detailPane_.add(udpPanel, "udp");
    detailPane_.add(tcpPanel, "tcp");
    detailPane_.add(serialPanel, "serial");
    detailPane_.add(filePanel, "file");

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(buttonPane);
    add(detailPane_);

    // UDP is the initial selection; enableFields() must run afterwards to show its card and
    // disable the others.
    udp_.setSelected(true);
    enableFields();
  }

  /**
   * Respond to file browse button, open a window for selecting the input file
   * to replay.
   */
  protected void browsePressed() {
    String dir = fileName_.getText();
    // An empty field starts the chooser at the "mountpoint" system property; a file path starts it
    // at the file's parent folder.
    if ("".equals(dir)) {
      dir = System.getProperty("mountpoint");
    } else {
      File d = new File(dir);
      if (!d.isDirectory()) {
        dir = d.getParent();
      }
    }
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setDialogTitle("Select input file");
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      fileName_.setText(chooser.getSelectedFile().getPath());
    }
  }

  /**
   * Enable/disable the various fields depending on which input is selected
   * (because radio buttons are annoying and dont disable components).
   */
  protected void enableFields() {
    // Each card shows only when its button is selected, and every field for an unselected input is
    // disabled.
    boolean on = udp_.isSelected();
    if (on) {
      detailLayout_.show(detailPane_, "udp");
    }
    broadcast_.setEnabled(on);
    udpHost_.setEnabled(on);
    udpPort_.setEnabled(on);
    on = tcp_.isSelected();
    if (on) {
      detailLayout_.show(detailPane_, "tcp");
    }
    tcpHost_.setEnabled(on);
    tcpPort_.setEnabled(on);
    on = serial_.isSelected();
    if (on) {
      detailLayout_.show(detailPane_, "serial");
    }
    serialName_.setEnabled(on);
    on = file_.isSelected();
    if (on) {
      detailLayout_.show(detailPane_, "file");
    }
    fileName_.setEnabled(on);
    browseButton_.setEnabled(on);
    delay_.setEnabled(on);
    sync_.setEnabled(on);
    // The scale spinner is enabled only while the file input and sync are both selected.
    realTime_.setEnabled(on && sync_.isSelected());
  }

  /**
   * Initialise dialog window for advanced file replay settings.
   */
  protected void initDialog() {
    JCheckBox pause = new JCheckBox("Pause all");
    pause.setToolTipText("Pause all synchronized readers");

    // all selecters share one pause button model
    if (pause__ == null) {
      pause__ = pause.getModel();
      pause__.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent ae) {
          pause(pause__.isSelected());
        }
      });
    } else {
      pause.setModel(pause__);
    }

    Box delayPanel = new Box(BoxLayout.X_AXIS);
    delayPanel.add(new JLabel("  Delay: "));
    delayPanel.add(delay_);
    delayPanel.add(new JLabel("ms"));
    delayPanel.add(Box.createHorizontalGlue());
    Box dropPanel = new Box(BoxLayout.X_AXIS);
    dropPanel.add(new JLabel("  "));
    dropPanel.add(dropFirst_);
    dropPanel.add(Box.createHorizontalGlue());
    Box syncPanel = new Box(BoxLayout.X_AXIS);
    syncPanel.add(new JLabel("  "));
    syncPanel.add(sync_);
    syncPanel.add(realTime_);
    syncPanel.add(new JLabel("x speed"));
    syncPanel.add(pause);

    JButton replayClose = new JButton("OK");
    replayClose.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        replayDialog_.setVisible(false);
      }
    });

    Box replayPanel = new Box(BoxLayout.Y_AXIS);
    replayPanel.add(delayPanel);
    replayPanel.add(dropPanel);
    replayPanel.add(syncPanel);
    replayPanel.add(timeformat_);
    replayPanel.add(timezone_);
    replayPanel.add(new CenteredBox(replayClose));

    replayDialog_ = new JDialog(
            JOptionPane.getFrameForComponent(this), "Replay settings");
    replayDialog_.setContentPane(replayPanel);
    replayDialog_.pack();
  }

  /**
   * Get an InputStream for the selected data source.
   * 
   * @return InputStream for the selected data source
   * @throws IOException
   *           if the data stream could not be created.
   */
  public InputStream getInputStream() throws IOException {
    if (tcp_.isSelected()) {
      String host = tcpHost_.getText();
      int port = ((Number) tcpPort_.getValue()).intValue();
      Socket socket = new Socket(host, port);
      socket.setSoTimeout(1500);
      return socket.getInputStream();
    }
    if (udp_.isSelected()) {
      String host = udpHost_.getText();
      int port = ((Number) udpPort_.getValue()).intValue();
      InetAddress addr = InetAddress.getByName(host);
      DatagramSocket socket;
      if (addr.isMulticastAddress()) {
        MulticastSocket msocket = new MulticastSocket(port);
        msocket.joinGroup(addr);
        socket = msocket;
      } else {
        socket = new DatagramSocket(port);
      }
      // Reads that see no data for 1.5 s fail with a timeout instead of blocking.
      socket.setSoTimeout(1500);
      socket.setReceiveBufferSize(1048576);
      // With broadcast off, only datagrams from the given host and port are accepted.
      if (!broadcast_.isSelected()) {
        socket.connect(addr, port);
      }
      return new DatagramInputStream(socket);
    }
    // Both serial and file selections open the path from getFile() as a plain file.
    return new FileInputStream(getFile());
  }

  /**
   * Get a BufferedReader for the selected data source.
   * 
   * @return BufferedReader for the selected data source
   * @throws IOException
   *           if the data stream could not be created.
   */
  public BufferedReader getReader() throws IOException {
    if (file_.isSelected()) {
      Reader reader = new FileReader(fileName_.getText());
      // Plain delayed reading is used only when neither synchronising nor dropping the first
      // field.
      if (sync_.isSelected() || (dropFirst_.isSelected())) {
        String timeformat = timeformat_.getSelectedItem().toString();
        TimeZone timezone = TimeZone.getTimeZone(
                  timezone_.getSelectedItem().toString());
        return new SyncedReader(reader, sync_.isSelected(),
                  dropFirst_.isSelected(), delay_, realTime_, timeformat,
                  timezone);
      } else {
        return new DelayedReader(reader, delay_);
      }
    } else {
      // Network readers throw EOFException at end of stream instead of returning null, matching
      // the replay readers.
      return new BufferedReader(
                new InputStreamReader(getInputStream())) {

        public String readLine() throws IOException {
          String retval = super.readLine();
          if (retval == null) {
            throw new EOFException();
          }
          return retval;
        }
      };
    }
  }

  /**
   * Set the host.
   * 
   * @param host
   *          Name of the host
   */
  public void setHosts(String host) {
    tcpHost_.setText(host);
    udpHost_.setText(host);
  }

  /**
   * Get the host name.
   * 
   * @return Name of host
   */
  public String getHost() {
    if (tcp_.isSelected()) {
      return tcpHost_.getText();
    }
    return udpHost_.getText();
  }

  /**
   * Set the port number of the input stream.
   * 
   * @param port
   *          Port number to read data from
   */
  public void setPorts(int port) {
    tcpPort_.setValue(new Integer(port));
    udpPort_.setValue(new Integer(port));
  }

  /**
   * Get the port number of the input stream.
   * 
   * @return Port number to read data from
   */
  public int getPort() {
    if (tcp_.isSelected()) {
      return ((Number) tcpPort_.getValue()).intValue();
    }
    return ((Number) udpPort_.getValue()).intValue();
  }

  /**
   * Set the replay file name.
   * 
   * @param filename
   *          Name of file to replay
   */
  public void setFile(String filename) {
    serialName_.setText(filename);
    fileName_.setText(filename);
  }

  /**
   * Get the replay file name.
   * 
   * @return Name of file to replay
   */
  public String getFile() {
    if (serial_.isSelected()) {
      return serialName_.getText();
    }
    return fileName_.getText();
  }

  /**
   * Set replay input file read delay.
   * 
   * @param delay
   *          Minimum length of time between lines when replaing file
   */
  public void setDelay(int delay) {
    delay_.setValue(new Integer(delay));
  }

  /**
   * Get replay input file read delay in ms.
   * 
   * @return Minimum length of time between lines when replaing file
   */
  public int getDelay() {
    return ((Number) delay_.getValue()).intValue();
  }

  /**
   * Set flag indicating replay input files should be synchronised based on
   * the timestamp in the first filed of each line.
   * 
   * @param sync
   *          Should all synchronised input streams be replayed in sync
   */
  public void setSync(boolean sync) {
    sync_.setSelected(sync);
  }

  /**
   * Get flag indicating replay input files should be synchronised based on
   * the timestamp in the first filed of each line.
   * 
   * @return Should all synchronised input streams be replayed in sync
   */
  public boolean getSync() {
    return sync_.isSelected();
  }

  /**
   * Set flag indicating replay input files should have first field removed.
   * 
   * @param drop
   *          Should the first field be removed
   */
  public void setDropFirst(boolean drop) {
    dropFirst_.setSelected(drop);
  }

  /**
   * Get flag indicating replay input files should have first field removed.
   * 
   * @return Should the first field be removed
   */
  public boolean getDropFirst() {
    return dropFirst_.isSelected();
  }

  /**
   * Set scale factor for number of real milliseconds between data actually
   * being created and when it was recorded for replay, a value of 1 will be
   * in real time, 0 will be as fast as possible, 0.5 will be twice as fast
   * and 2 will be half as fast.
   * 
   * @param scale
   *          Scale time warping.
   */
  public void setRealTimeScale(double scale) {
    realTime_.setValue(new Double(scale));
  }

  /**
   * Get scale factor for number of real milliseconds between data actually
   * being created and when it was recorded for replay, a value of 1 will be
   * in real time, 0 will be as fast as possible, 0.5 will be twice as fast
   * and 2 will be half as fast.
   * 
   * @return Scale time warping.
   */
  public double getRealTimeScale() {
    return ((Number) realTime_.getValue()).doubleValue();
  }

  /**
   * Set tiemzone that is used to gleam epoch time from timestamps in
   * timestamping of file replay when synchronising.
   * 
   * @param id
   *          One of those in java.util.TimeZone.getAvailableIDs()
   */
  public void setSyncTimeZone(String id) {
    if (id == null) {
      id = "GMT";
    }
    timezone_.setSelectedItem(id);
  }

  /**
   * Get timezone that is used to gleam epoch time from timestamps in
   * timestamping of file replay when synchronising.
   * 
   * @return One of those in java.util.TimeZone.getAvailableIDs()
   */
  public String getSyncTimeZone() {
    return timezone_.getSelectedItem().toString();
  }

  /**
   * Set format used to parse the timestamps in the first field of each line
   * in replay files.
   * 
   * @param format
   *          As per class java.text.SimpleDateFormat
   */
  public void setTimeFormat(String format) {
    timeformat_.setSelectedItem(format);
  }

  /**
   * Get format used to parse the timestamps in the first field of each line
   * in replay files.
   * 
   * @return format As per class java.text.SimpleDateFormat
   */
  public String getTimeFormat() {
    return timeformat_.getSelectedItem().toString();
  }

  /**
   * Set which input stream to read data from.
   * 
   * @param method
   *          One of the constants in this class
   * @see UDP
   * @see TCP
   * @see SERIAL
   * @see FILE
   */
  public void setInput(int method) {
    switch (method) {
    case UDP:
      udp_.setSelected(true);
      break;
    case TCP:
      tcp_.setSelected(true);
      break;
    case SERIAL:
      serial_.setSelected(true);
      break;
    case FILE:
      file_.setSelected(true);
      break;
    default:
      break;
    }
    enableFields();
  }

  /**
   * Get which input stream to read data from.
   * 
   * @return One of the constants in this class
   * @see UDP
   * @see TCP
   * @see SERIAL
   * @see FILE
   */
  public int getInput() {
    if (udp_.isSelected()) {
      return UDP;
    }
    if (tcp_.isSelected()) {
      return TCP;
    }
    if (serial_.isSelected()) {
      return SERIAL;
    }
    return FILE;
  }

  /**
   * Initialise with default values from some properties. Keys in properties
   * all start with <code>prefix + ".<key>"</code>
   * 
   * @param prop
   *          Properties with all setting
   * @param name
   *          Prefix for all keys
   */
  public void initialise(Properties prop, String name) {

    String input = prop.getProperty(name + ".method");
    // An unrecognised or missing method leaves the current selection unchanged.
    if ("tcp".equalsIgnoreCase(input)) {
      setInput(TCP);
    }
    if ("udp".equalsIgnoreCase(input)) {
      setInput(UDP);
    }
    if ("file".equalsIgnoreCase(input)) {
      setInput(FILE);
    }
    if ("serial".equalsIgnoreCase(input)) {
      setInput(SERIAL);
    }
    String host;
    String port;
    String file;
    // The shared host is set first so TCPhost and UDPhost, read after it, override it.
    host = prop.getProperty(name + ".host");
    if (host != null) {
      setHosts(host);
    }

    host = prop.getProperty(name + ".TCPhost");
    if (host != null) {
      tcpHost_.setText(host);
    }

    host = prop.getProperty(name + ".UDPhost");
    if (host != null) {
      udpHost_.setText(host);
    }

    port = prop.getProperty(name + ".port");
    if (port != null) {
      // A non-numeric port or delay throws NumberFormatException and stops loading the remaining
      // keys.
      setPorts(Integer.parseInt(port));
    }

    file = prop.getProperty(name + ".path");
    if (file != null) {
      setFile(file);
    }

    String real = prop.getProperty(name + ".timescale");
    if (real != null) {
      setRealTimeScale(Double.parseDouble(real));
    }

    String drop = prop.getProperty(name + ".dropfirst");
    if (drop != null) {
      setDropFirst("true".equalsIgnoreCase(drop));
    }

    String sync = prop.getProperty(name + ".sync");
    if (sync != null) {
      setSync("true".equalsIgnoreCase(sync));
    }

    String delay = prop.getProperty(name + ".delay");
    if (delay != null) {
      setDelay(Integer.parseInt(delay));
    }

    String timeformat = prop.getProperty(name + ".timeformat");
    if (timeformat != null) {
      setTimeFormat(timeformat);
    }

    String timezone = prop.getProperty(name + ".timezone");
    if (timezone != null) {
      setSyncTimeZone(timezone);
    }
  }

  /**
   * Store current values in the properties. Keys in properties
   * all start with <code>prefix + ".<key>"</code>
   * 
   * @param saveto
   *          Properties to set, existing values will be replaced
   * @param prefix
   *          Prefix for all keys
   */
  public void save(Properties saveto, String prefix) {
    switch (getInput()) {
    case UDP:
      saveto.setProperty(prefix + ".method", "udp");
      break;
    case TCP:
      saveto.setProperty(prefix + ".method", "tcp");
      break;
    case SERIAL:
      saveto.setProperty(prefix + ".method", "serial");
      break;
    case FILE:
      saveto.setProperty(prefix + ".method", "file");
      break;
    default:
      break;
    }

    // Only the host and port for the current selection are stored, under the shared keys; on
    // reload they are applied to both TCP and UDP.
    saveto.setProperty(prefix + ".host", getHost());
    saveto.setProperty(prefix + ".port", "" + getPort());
    saveto.setProperty(prefix + ".path", getFile());
    saveto.setProperty(prefix + ".delay", "" + getDelay());
    saveto.setProperty(prefix + ".sync", "" + getSync());
    saveto.setProperty(prefix + ".dropfirst", "" + getDropFirst());
    saveto.setProperty(prefix + ".timescale", "" + getRealTimeScale());
    saveto.setProperty(prefix + ".timeformat", "" + getTimeFormat());
    saveto.setProperty(prefix + ".timezone", "" + getSyncTimeZone());
  }

  /**
   * Human readable representation: host:port for UDP, host=port for TCP,
   * otherwise the serial port or file name.
   */
  public String toString() {
    // UDP uses ':' and TCP uses '=' between host and port, so the two stay distinguishable.
    if (udp_.isSelected()) {
      return udpHost_.getText() + ":" + udpPort_.getValue();
    }
    if (tcp_.isSelected()) {
      return tcpHost_.getText() + "=" + tcpPort_.getValue();
    }
    if (serial_.isSelected()) {
      return serialName_.getText();
    }
    return fileName_.getText();
  }

  /**
   * Control pausing of all replay readers.
   * 
   * @param pause
   *          true for pausing, false to continue
   */
  public static void pause(boolean pause) {
    if (waiters__ == null) {
      waiters__ = Collections.synchronizedSortedSet(new TreeSet<Waiter>());
    }
    // Every pause waiter compares equal to every other, so the set holds at most one and remove()
    // on a fresh Waiter deletes it.
    Waiter wait = new Waiter();
    if (pause) {
      waiters__.add(wait);
    } else {
      waiters__.remove(wait);
      // On resume, the reader now first is woken at once instead of waiting for its next
      // ten-second poll.
      if (!waiters__.isEmpty()) {
        Waiter first = (Waiter) waiters__.first();
        if (first.reader != null && first.reader.thread_ != null) {
          synchronized (first.reader) {
            if (first.reader.waiting_) {
              first.reader.thread_.interrupt();
            }
          }
        }
      }
    }
  }

  /**
   * Variant of BufferedReader that delays reading by a fixed amount between
   * each line.
   */
  public class DelayedReader extends BufferedReader {

    /** time when last line was read from file */
    protected long last_ = System.currentTimeMillis();
    /** target min. delay between lines read from file */
    protected int readerDelay_;

    /**
     * Constructor for file reader, the delay can be changed while reading,
     * so it is taken from a JSpinner.
     * 
     * @param in
     *          Reader for it input data
     * @param delay
     *          Delay to insert between lines
     */
    public DelayedReader(Reader in, JSpinner delay) {
      super(in);
      readerDelay_ = ((Number) delay.getValue()).intValue();
      delay.addChangeListener(new ChangeListener() {

        public void stateChanged(ChangeEvent ce) {
          readerDelay_ = ((Number) delay.getValue()).intValue();
        }
      });
    }

    /**
     * Read the next line of text memorising timestamps.
     * 
     * @throws IOException
     *           on underlying read error
     * @return line of text recived
     */
    public String readLine() throws IOException {
      long time = System.currentTimeMillis();
      // The delay is counted from when the last line was due, not from when it was returned, so a
      // slow consumer does not stack more delay on top.
      long sleep = last_ + readerDelay_ - time;
      last_ = time;
      if (sleep > 0) {
        // Records the time this sleep ends, so the next delay is measured from it.
        last_ = time + sleep;
        try {
          Thread.sleep(sleep);
        } catch (InterruptedException ie) {
          // The interrupt flag is restored rather than swallowed, and the line is still returned
          // early.
          Thread.currentThread().interrupt();
        }
      }

      String retval = super.readLine();
      if (retval == null) {
        throw new EOFException();
      }
      return retval;
    }
  }

  /**
   * Vairant of BufferedReader that attempts to read in sync with other readers
   * and performs a sleep so take approximately the same time between reads
   * around all sycronised readers.
   */
  public class SyncedReader extends BufferedReader {

    /** synchronise all streams based on timestamp in first field */
    protected boolean readerSync_;
    /** remove first field from input lines */
    protected boolean drop_;
    /** timestamp of last line used as approximate start and end times */
    protected long last_;
    /** time of last line read */
    protected long lastTime_ = Long.MAX_VALUE;
    /** target min. delay between lines read from file */
    protected int readerDelay_;
    /** scale time for reading speed, 0 = max speed when synchronising */
    protected double scale_;
    /**
     * format of date timestamp in the first field to use for parsing data
     * when synchronising reading
     */
    protected SimpleDateFormat timeFormat_;
    /** line read, waiting to be returned */
    protected String line_;
    /** indicates first line being read */
    protected boolean init_;
    /** thread reading from this reader, interrupted to wake it from waiting */
    protected Thread thread_;
    /** true while this reader waits for its turn to read */
    protected boolean waiting_;

    /**
     * Constructor for synchronised reader, eg sleeps to try and keep other
     * streams in sync. It is assumed that most of these setting can be
     * changed so use JSpinner objects.
     * 
     * @param in
     *          Reader to get lines from
     * @param sync
     *          synchronise all streams based on timestamp in first field
     * @param drop
     *          remove first field from input lines
     * @param delay
     *          minimum time inbetween lines read (delay==0 and
     *          sync==false will mean no sleep)
     * @param realTime
     *          if synchronised the scaling of the gap between readlines
     * @param timeFormat
     *          format of date timestamp in the first field to use for
     *          parsing data when synchronising reading
     * @param timezone
     *          identifier used for timezone used to gleam epoch time from
     *          timestamps in timestamping
     */
    public SyncedReader(Reader in, boolean sync, boolean drop,
              final JSpinner delay, final JSpinner realTime,
              String timeFormat, TimeZone timezone) {
      super(in);
      last_ = System.currentTimeMillis();
      readerSync_ = sync;
      drop_ = drop;
      readerDelay_ = ((Number) delay.getValue()).intValue();
      scale_ = ((Number) realTime.getValue()).doubleValue();
      if (timeFormat == null) {
        timeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
      }
      timeFormat_ = new SimpleDateFormat(timeFormat);
      // With no zone given, timestamps are read as GMT with no daylight saving.
      if (timezone == null) {
        timezone = new SimpleTimeZone(0, "GMT");
      }
      timeFormat_.setTimeZone(timezone);
      // Only synced readers prime one line ahead; the lookahead is what lets the first line's
      // timestamp be queued before any consumer reads.
      if (sync) {
        init_ = true;
        try {
          // A failure here is logged and construction continues; the error shows again on the
          // first real read.
          readLine();
        } catch (IOException ioe) {
          if (log__ == null) {
            log__ = Logger.getLogger(getClass().getName());
          }
          log__.log(Level.INFO, "Problem reading ", ioe);
        }
        init_ = false;
      }
      delay.addChangeListener(new ChangeListener() {

        public void stateChanged(ChangeEvent ce) {
          readerDelay_ = ((Number) delay.getValue()).intValue();
        }
      });
      realTime.addChangeListener(new ChangeListener() {

        public void stateChanged(ChangeEvent ce) {
          scale_ = ((Number) realTime.getValue()).doubleValue();
        }
      });
    }

    /**
     * Read the next line of text, sleeping depending on timestamps and
     * reader settings.
     * 
     * @return line that waiting, sleeping before returning
     */
    public String readLine() throws IOException {
      String line = super.readLine();
      // Lines are returned one call late, so the stream ends only once both the underlying reader
      // and the held line are exhausted; the last line comes back while super.readLine() already
      // returns null.
      if (line == null && line_ == null) {
        throw new EOFException(toString());
      }
      // ensure user of waiters_ is consistent
      if (!init_) {
        Thread current = Thread.currentThread();
        if (thread_ == null) {
          thread_ = current;
        } else {
          if (current != thread_) {
            if (log__ == null) {
              log__ = Logger.getLogger(getClass().getName());
            }
            log__.log(Level.WARNING, "SyncedReader thread mismatch");
            thread_ = current;
          }
        }
      }

      long time = System.currentTimeMillis();
      long sleep = last_ + readerDelay_ - time;
      last_ = time;
      int comma = -1;
      // Before a timestamp is parsed, the first line of a synced reader gets simulation time 1 so
      // it queues ahead of real timestamps; later lines without a usable timestamp reuse the
      // previous line's time.
      long syncTime = (init_) ? 1 : lastTime_;
      if (line != null) {
        // a comma at index 10 follows a date, so the timestamp runs to the
        // next comma
        comma = line.indexOf(',');
        if (comma == 10) {
          comma = line.indexOf(',', 11);
        }
        if (comma > 0) {
          if (readerSync_) {
            try {
              String timestamp = line.substring(0, comma);
              // A fraction with two digits, such as ".12", is padded to ".120" so the SSS pattern
              // reads it as 120 ms instead of 12 ms.
              if (timestamp.indexOf('.') ==
                        timestamp.length() - 3) {
                timestamp += "0";
              }
              syncTime = timeFormat_.parse(timestamp).getTime();
            } catch (ParseException pe) {
              if (log__ == null) {
                log__ = Logger.getLogger(getClass().getName());
              }
              log__.log(Level.INFO, line, pe);
            }
          }
          if (drop_) {
            line = line.substring(comma + 1);
          }
          // The gap between consecutive timestamps, scaled, is added to the sleep; for example
          // timestamps 2000 ms apart with scale 0.5 add 1000 ms. A scale of 0 or timestamps that
          // go backwards add nothing.
          if (scale_ > 0 && lastTime_ < syncTime) {
            sleep += (long) ((syncTime - lastTime_) * scale_);
          }
          lastTime_ = syncTime;
        }
      }
      // A synced reader returns the line read on the previous call and keeps the new one in line_,
      // so the constructor's priming read means the first line is already held before the first
      // caller asks for it.
      if (readerSync_) {
        sync(syncTime, sleep, init_);
        String swap = line_;
        line_ = line;
        line = swap;
      } else {
        if (sleep > 0) {
          try {
            Thread.sleep(sleep);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
          }
        }
      }
      return line;
    }

    public void close() throws IOException {
      super.close();
      if (waiters__ != null) {
        // Copies to an array first so waiters can be removed from the synchronized set while
        // iterating.
        Waiter[] waiters = (Waiter[]) waiters__.toArray(new Waiter[0]);
        for (int i = 0; i < waiters.length; i++) {
          if (waiters[i].reader == this) {
            waiters__.remove(waiters[i]);
          }
          // The verbosity system property must parse as an int or close() throws after the stream
          // is already closed.
          if (Integer.parseInt(System.getProperty("verbosity", "0")) > 0) {
            System.out.println(i + " " + waiters[i]);
          }
        }
      }
    }

    /**
     * Wait until current time reached.
     */
    public void sync(long simTime, long sleep, boolean init) {
      // Sleeps over one minute, such as a large gap in the recorded timestamps, are cut to one
      // second rather than to the limit.
      if (sleep > 60000) { // bound max sleep time
        if (log__ == null) {
          log__ = Logger.getLogger(getClass().getName());
        }
        log__.log(Level.INFO, "Shortening sleep from " + sleep);
        sleep = 1000;
      }
      Waiter wait = new Waiter();
      wait.reader = this;
      wait.simTime = simTime;
      wait.realTime = System.currentTimeMillis() + sleep;
      if (waiters__ == null) {
        waiters__ = Collections.synchronizedSortedSet(new TreeSet<Waiter>());
      }
      waiting_ = true;
      waiters__.add(wait);
      // The priming read from the constructor only registers its first timestamp and must not
      // block, since it runs before any reading thread exists.
      if (init) {
        return;
      }
      long time = System.currentTimeMillis();
      // Interrupts from other readers are ignored here so the real-time wait always runs to its
      // end; the loop re-reads the clock after each wake.
      while (time < wait.realTime) {
        try {
          Thread.sleep(wait.realTime - time);
        } catch (InterruptedException e) {
          ;
        }
        time = System.currentTimeMillis();
      }
      // Only the waiter with the earliest simulation time may proceed; a pause waiter has simTime
      // 0 and no reader, so while one is in the set it sorts first and holds every reader here.
      wait = (Waiter) waiters__.first();
      // Polls every ten seconds as a fallback; a reader that finishes its turn, or pause(false),
      // interrupts the reader now first so it wakes at once.
      while (wait.reader != this) {
        try {
          Thread.sleep(10000);
        } catch (InterruptedException e) {
          ;
        }
        wait = (Waiter) waiters__.first();
      }
      if (!waiters__.remove(wait)) {
        if (log__ == null) {
          log__ = Logger.getLogger(getClass().getName());
        }
        log__.log(Level.WARNING, "Unable to remove " + wait);
      }
      Thread.yield();
      // Clearing waiting_ and any pending interrupt under this reader's lock matches the locked
      // check in interrupters, so a late interrupt cannot carry into the next sleep.
      synchronized (this) {
        waiting_ = false;
        Thread.interrupted();
      }
      // Hand the turn to whichever reader is now earliest, waking it only while it is still
      // waiting.
      if (!waiters__.isEmpty()) {
        Waiter first = (Waiter) waiters__.first();
        if (first.reader != this && first.reader != null) {
          if (first.reader.thread_ != null) {
            synchronized (first.reader) {
              if (first.reader.waiting_) {
                first.reader.thread_.interrupt();
              }
            }
          }
        }
      }
    }
  }
}
