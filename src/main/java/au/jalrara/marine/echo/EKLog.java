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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

/**
 * <p>This application receives EK5 data datagrams, repeats them to another
 * host, optionally forwards those starting with a given string to a second
 * host, and logs them to size-limited files.</p>
 */
public class EKLog extends JFrame implements Runnable {
	/**
	 * Receive buffer size; longer datagrams are truncated by the socket to this length.
	 */
	static public final int				MAX_PACKET_SIZE	= 1500;

	/** Listening socket for incoming datagrams */
	protected DatagramSocket			in_;

	protected DatagramSocket			out_;

	protected SocketAddress				destination_;

	protected DatagramSocket			filter_;

	protected SocketAddress				filterDestination_;

	/** Only repeat datagrams starting with this string */
	protected String					filterStart_;

	/** Log data to file */
	protected OutputStream				log_;

	/** New files require a name... */
	protected File						file_;

	protected int						fileSize_;

	/** Loop exit monitor */
	protected boolean					run_;

	/** Datagram counts */
	protected int						countIn_, countOut_,
			countFiltered_, countLog_;

	/** Byte counts */
	protected int						bytesIn_, bytesOut_,
			bytesFiltered_, bytesLog_;

	protected int						bytesCurrLog_;

	protected String					logFileName_	= "";

	protected int						dcountIn_;

	protected String					time_			= "hhmmsscc";

	protected String					date_			= "yymmdd";

	protected boolean					useDataForDate_, useDataForTime_;

	protected SimpleDateFormat			dateFormat_, timeFormat_;

	/** Increment date if time goes from after 23:00 to before 01:00 */
	protected boolean					updateDate_;

	// //////////////////////////////////////////////
	// Graphical components
	// //////////////////////////////////////////////
	JSpinner							listenPort_, outPort_, outHostPort_,
			filterPort_, filterHostPort_, logSize_;

	JTextField							outHost_, filterHost_, filterString_,
			// Log directory
			logFile_,
			// The data stream and system date / time
			dataDate_, dataTime_, systemDate_, systemTime_;

	JRadioButton						useDataDate_, useDataTime_, useSysDate_,
			useSysTime_;

	/** Statistics display */
	JLabel								recCount_, sendCount_, filterCount_,
			logCount_, curLog_;

	JTextArea							messages_;

	JButton								startButton_, stopButton_, applyButton_;

	public EKLog() {
		super("CSIRO Marine Research - EK Logger");
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		// Initial values
		dateFormat_ = new SimpleDateFormat("yyMMdd");
		timeFormat_ = new SimpleDateFormat("HHmmssSSS");
		dateFormat_.setTimeZone(new SimpleTimeZone(0, "GMT"));
		timeFormat_.setTimeZone(new SimpleTimeZone(0, "GMT"));
		date_ = dateFormat_.format(new Date());
		// Keeps hhmmsscc: the milliseconds field is cut to its first two digits, e.g. 123456789
		// becomes 12345678.
		time_ = timeFormat_.format(new Date()).substring(0, 8);

		// Use Spinners to select port numbers -- avoid inconsistencies
		listenPort_ = new JSpinner(new SpinnerNumberModel(2020, 0,
				65535, 1));

		outPort_ = new JSpinner(new SpinnerNumberModel(2000, 0, 65535, 1));

		outHostPort_ = new JSpinner(new SpinnerNumberModel(2000, 0, 65535, 1));

		outHost_ = new JTextField("localhost");

		filterPort_ = new JSpinner(new SpinnerNumberModel(2022, 0, 65535, 1));

		filterHostPort_ = new JSpinner(new SpinnerNumberModel(2000, 0, 65535, 1));

		filterHost_ = new JTextField("");

		filterString_ = new JTextField("");
		filterString_
				.setToolTipText("Only repeat datagrams starting with this string");

		logFile_ = new JTextField(new File(".").getAbsolutePath());

		// 10 megs
		logSize_ = new JSpinner(new SpinnerNumberModel(10 * 1024 * 1024,
		0, Integer.MAX_VALUE, 1));

		// Initialise stats labels
		recCount_ = new JLabel("0");
		sendCount_ = new JLabel("0");
		filterCount_ = new JLabel("0");
		logCount_ = new JLabel("0");
		curLog_ = new JLabel(" ");

		dataDate_ = new JTextField(date_, 6);
		dataTime_ = new JTextField("00000000", 8);

		systemDate_ = new JTextField(date_, 6);
		systemDate_.setEditable(false);

		systemTime_ = new JTextField(time_, 8);
		systemTime_.setEditable(false);

		messages_ = new JTextArea(" ");
		messages_.setEditable(false);

		// Additional buttons: includes some control functions
		applyButton_ = new JButton("Apply");
		startButton_ = new JButton("Start");
		stopButton_ = new JButton("Stop");
		startButton_.setEnabled(false);
		stopButton_.setEnabled(false);

		// ActionListeners for button handling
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

		// A browse button for the log directory
		JButton browseButton = new JButton("...");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JFileChooser chooser = new JFileChooser(logFile_.getText());
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				if (chooser.showSaveDialog(EKLog.this) == JFileChooser.APPROVE_OPTION) {
					logFile_.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});

		// A button to show that the next data read from this stream will
		// go to a new file. Useful when mixing data with different header
		// time/dates
		JButton nextButton = new JButton("Next");
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Any negative byte count makes the receive loop open a fresh file before writing
				// the next logged datagram; MIN_VALUE keeps it negative however far it is later
				// incremented.
				bytesCurrLog_ = Integer.MIN_VALUE; // Forces a new file
			}
		});

		JButton quitButton = new JButton("Quit");
		quitButton.addActionListener(new ActionListener() {
			/** Stop the receive loop, close everything and exit */
			public void actionPerformed(ActionEvent ae) {
				run_ = false;
				try {
					// Gives the receive loop time to notice run_ after its 1.5 second socket
					// timeout before the sockets close.
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
				}
				// Close the sockets, etc.
				if (in_ != null) {
					in_.close();
				}
				if (out_ != null) {
					out_.close();
				}
				if (log_ != null) {
					try {
						log_.close();
					} catch (IOException ie) {
					} // ignore
				}
				// If we get this far, exit
				System.exit(0);
			}
		});

		// Buttons for file naming: date and time
		useDataDate_ = new JRadioButton("");
		useDataDate_
				.setToolTipText("Use the date from the data stream to determine log file name");

		useDataTime_ = new JRadioButton("");
		useDataTime_
				.setToolTipText("Use the time from the data stream to determine log file name");

		useSysDate_ = new JRadioButton("");
		useSysDate_
				.setToolTipText("Use the current system date to determine log file name");

		useSysTime_ = new JRadioButton("");
		useSysTime_
				.setToolTipText("Use the current system time to determine log file name");

		ButtonGroup dateGroup = new ButtonGroup();
		dateGroup.add(useDataDate_);
		dateGroup.add(useSysDate_);
		useSysDate_.setSelected(true);

		ButtonGroup timeGroup = new ButtonGroup();
		timeGroup.add(useDataTime_);
		timeGroup.add(useSysTime_);
		useSysTime_.setSelected(true);

		// ItemListeners to enable/disable text fields associated with these
		// buttons
		useDataDate_.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ae) {
				// Ignored while running so the naming mode cannot change under the receive loop;
				// apply() resynchronises it.
				if (!run_) {
					useDataForDate_ = useDataDate_.isSelected();
					dataDate_.setEnabled(useDataForDate_);
					systemDate_.setEnabled(!useDataForDate_);
				}
			}
		});
		useDataTime_.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ae) {
				if (!run_) {
					useDataForTime_ = useDataTime_.isSelected();
					dataTime_.setEnabled(useDataForTime_);
					systemTime_.setEnabled(!useDataForTime_);
				}
			}
		});

		final JCheckBox updateDate = new JCheckBox(
				"Update date if data time rolls over");
		updateDate
				.setToolTipText("Automatically increment date if the data stream time goes from after 23:00 to before 01:00");
		updateDate.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				updateDate_ = updateDate.isSelected();
			}
		});

		// Display component layout:
		JComponent leftPane = new JPanel(new GridLayout(0, 1));
		JComponent rightPane = new JPanel(new GridLayout(0, 1));

		// Listen on port:
		leftPane.add(new JLabel("Listen on port:"));
		JComponent listenPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		listenPane.add(listenPort_);
		rightPane.add(listenPane);

		leftPane.add(new JLabel(""));
		rightPane.add(new JLabel("Repeater "));

		// Send on port:
		leftPane.add(new JLabel("Send on port:"));
		JComponent outPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		outPane.add(outPort_);
		rightPane.add(outPane);

		// Send to host name:
		leftPane.add(new JLabel("Send to host name: "));
		rightPane.add(outHost_);

		// Send to host port:
		leftPane.add(new JLabel("Send to host port: "));
		JComponent outHostPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		outHostPane.add(outHostPort_);
		rightPane.add(outHostPane);

		leftPane.add(new JLabel(" "));
		rightPane.add(new JLabel("Filter "));

		// Filter on port:
		leftPane.add(new JLabel("Filter from port:"));
		JComponent filterPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filterPane.add(filterPort_);
		rightPane.add(filterPane);

		// Filter to host name:
		leftPane.add(new JLabel("Filter to host name: "));
		rightPane.add(filterHost_);

		// Filter to host port:
		leftPane.add(new JLabel("Filter to host port: "));
		JComponent filterHostPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filterHostPane.add(filterHostPort_);
		rightPane.add(filterHostPane);

		// Filter on
		leftPane.add(new JLabel("Filter on"));
		rightPane.add(filterString_);

		leftPane.add(new JLabel(" "));
		rightPane.add(new JLabel("Log file "));

		// Log to directory:
		leftPane.add(new JLabel("Log to directory:"));
		Box fileChooser = new Box(BoxLayout.X_AXIS);
		fileChooser.add(logFile_);
		fileChooser.add(browseButton);
		rightPane.add(fileChooser);

		// Max file size:
		leftPane.add(new JLabel("Max file size"));
		JComponent logPane = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		logPane.add(logSize_);
		rightPane.add(logPane);

		// A sub-line with date/time display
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

		// And need a line to display the date being applied to
		leftPane.add(new JLabel("Data stream time"));
		rightPane.add(dataTimestamp);

		leftPane.add(new JLabel(""));
		rightPane.add(updateDate);

		// Info lines with the data count information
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

		// The left (text) panel should not stretch - too ugly.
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

		// Assemble frame:
		Container pane = getContentPane();

		pane.setLayout(new BorderLayout());
		pane.add(new JScrollPane(messages_), BorderLayout.CENTER);
		pane.add(mainPane, BorderLayout.NORTH);
		pane.add(buttonPane, BorderLayout.SOUTH);

		// Low priority thread for periodic GUI updates
		(new Thread(new Runnable() {
			public void run() {
				Thread.currentThread().setPriority(Thread.currentThread().getPriority() - 3);
				while (true) {
					try {
						// Sleeps to the next half-second boundary so the clock fields tick in
						// step.
						Thread.sleep(500 - System.currentTimeMillis() % 500);
					} catch (InterruptedException ie) {
						return;
					}
					// Update the system clock whenever the GUI does
					Date d = new Date();
					systemDate_.setText(dateFormat_.format(d));
					systemTime_.setText(timeFormat_.format(d).substring(0, 8));

					// If new packets have arrived, update the count
					if (dcountIn_ != countIn_) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								dcountIn_ = countIn_;
								recCount_.setText(countIn_ + " packets " + bytesIn_ + " bytes");
								sendCount_.setText(countOut_ + " packets " + bytesOut_
										+ " bytes");
								filterCount_.setText(countFiltered_ + " packets "
										+ bytesFiltered_ + " bytes");
								logCount_.setText(countLog_ + " packets " + bytesLog_
										+ " total bytes");
								if (bytesCurrLog_ > 0) {
									curLog_.setText(logFileName_ + "  "
											+ bytesCurrLog_ + " bytes ");
								}
								else {
									curLog_.setText(" ");
								}
								dataDate_.setText(date_);
								dataTime_.setText(time_);
							}
						});
					}
				}
			}
		})).start();

	}

	/** Match the various parameters to the current run conditions */
	protected void apply() {
		// Listen on
		int listenPort = Integer.parseInt(listenPort_.getValue().toString());
		try {
			// Only rebinds when the port changes, so repeated Apply calls while running keep the
			// live socket.
			if (in_ == null || in_.getLocalPort() != listenPort) {
				DatagramSocket old = in_;
				DatagramSocket next = new DatagramSocket(listenPort);
				// The timeout bounds how long stop() takes to end the loop, about 1.5 seconds.
				next.setSoTimeout(1500); // Lets the receive loop check run_
				next.setReceiveBufferSize(1024 * 1024);

				// Swap in the new socket before closing the old one
				in_ = next;
				if (old != null) {
					old.close();
				}
			}
		} catch (SocketException se) {
			if (in_ == null) {
				messages_.append("\nCouldn't open Socket for listening: "
						+ listenPort + " " + se);
			}
			else {
				messages_.append("\nCouldn't open Socket for listening: "
						+ listenPort + "(was " + in_.getLocalPort() + ") " + se);
			}
			se.printStackTrace();
		}

		// Send to:
		int outPort = Integer.parseInt(outPort_.getValue().toString());

		String host = outHost_.getText().trim().toLowerCase();

		int hostPort = Integer.parseInt(outHostPort_.getValue().toString());

		// An empty host name disables repeating; out_ null is what the receive loop tests.
		if ("".equals(host)) {
			if (out_ != null) {
				out_.close();
			}
			out_ = null; // no output
		}
		else {
			try {
				if (out_ == null) {
					out_ = new DatagramSocket(outPort);
				}
				else if (out_.getLocalPort() != outPort) {
					// Replace the socket, then close the old one
					DatagramSocket old = out_;
					out_ = new DatagramSocket(outPort);
					old.close();
				}
			} catch (SocketException se) {
				if (out_ == null) {
					messages_.append("\nCouldn't open Socket for sending: "
							+ outPort + " " + se);
				}
				else {
					messages_.append("\nCouldn't open Socket for sending: "
							+ outPort + " (was: " + out_.getLocalPort() + ") "
							+ se);
				}
				se.printStackTrace();
			}

			SocketAddress dest = new InetSocketAddress(host, hostPort);
			if (!dest.equals(destination_)) {
				destination_ = dest;
			}
		}

		// Filter on port:
		int filterPort = Integer.parseInt(filterPort_.getValue().toString());

		String filterHost = filterHost_.getText().trim().toLowerCase();

		int filterHostPort = Integer.parseInt(filterHostPort_.getValue().toString());

		filterStart_ = filterString_.getText();

		// An empty filter host disables the filter output the same way.
		if ("".equals(filterHost)) {
			if (filter_ != null) {
				filter_.close();
			}
			filter_ = null; // no filter
		}
		else {
			try {
				if (filter_ == null) {
					filter_ = new DatagramSocket(filterPort);
				}
				else if (filter_.getLocalPort() != filterPort) {
					// Replace the socket, then close the old one
					DatagramSocket old = filter_;
					filter_ = new DatagramSocket(filterPort);
					old.close();
				}
			} catch (SocketException se) {
				if (filter_ == null) {
					messages_.append("\nCouldn't open Socket for sending: "
							+ filterPort + " " + se);
				}
				else {
					messages_.append("\nCouldn't open Socket for sending: "
							+ filterPort + " (was: " + filter_.getLocalPort() + ") "
							+ se);
				}
				se.printStackTrace();
			}

			SocketAddress dest = new InetSocketAddress(filterHost, filterHostPort);
			if (!dest.equals(filterDestination_)) {
				filterDestination_ = dest;
			}
		}

		// The logging configuration
		String logFile = logFile_.getText().trim();
		if ("".equals(logFile)) {
			file_ = null;
			bytesCurrLog_ = Integer.MIN_VALUE; // Signal new log generated
		}
		else {
			File file = new File(logFile);
			// Changing the log path forces a new file on the next datagram; applying the same path
			// keeps appending.
			if (!file.equals(file_)) {
				// New log generated in this case, too
				bytesCurrLog_ = Integer.MIN_VALUE;
				file_ = file;
			}
		}

		// Log file apply
		fileSize_ = Integer.parseInt(logSize_.getValue().toString());
		// The data-stream fields seed date_ and time_, which the receive loop then overwrites from
		// incoming datagrams.
		date_ = dataDate_.getText();
		time_ = dataTime_.getText();

		useDataForDate_ = useDataDate_.isSelected();
		dataDate_.setEnabled(useDataForDate_);
		systemDate_.setEnabled(!useDataForDate_);
		useDataForTime_ = useDataTime_.isSelected();
		dataTime_.setEnabled(useDataForTime_);
		systemTime_.setEnabled(!useDataForTime_);

		// Reset button state:
		startButton_.setEnabled((in_ != null) && !run_);
	}

	public void run() {
		boolean success = false;
		boolean after0100 = true;
		boolean after2300 = false;
		int len = 0;
		DatagramPacket pin;
		byte[] buffer;

		// Locking an interned string constant lets only one receive loop run at a time, even if
		// Start is pressed again before the previous loop has seen run_ go false.
		synchronized ("EKlog.run.monitor") {
			while (run_) {
				pin = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);

				// Read the packet and repeat it -- if able
				try {
					success = false;
					in_.receive(pin);
					success = true;
					++countIn_;
					len = pin.getLength();
					bytesIn_ += len;

					// Scrape the data stream for the date and time
					buffer = pin.getData();
					// The 11-byte minimum covers the time read at offset 3 (up to index 10); the
					// date copy at offset 12 only works because the buffer is always
					// MAX_PACKET_SIZE long, not because the datagram was that long, so short
					// datagrams can yield stale bytes.
					if (buffer.length > 10) {
						// Bytes 3..10 hold the time
						if (buffer[0] != '$') {
							time_ = new String(buffer, 3, 8);
							if (updateDate_) {
								// Rollover needs a datagram before 01:00 that follows one seen at
								// 23:xx, with an 01:00 or later datagram in between since the last
								// rollover; e.g. 235959 then 000001 moves date_ 240229 to 240301,
								// and further 00:xx datagrams leave it alone.
								if (time_.startsWith("00")) {
									// Update the date if last seen datagram was
									// after 2300 hours
									if (after0100 && after2300) {
										after0100 = false;
										after2300 = false;
										try {
											// Two-digit years are taken as 20yy, so 991231 rolls
											// to 000101 in 2100 terms only as far as the yy format
											// shows; the calendar handles month and leap-year
											// ends.
											int year = 2000 + Integer.parseInt(date_.substring(
													0,
													2));
											int mont = Integer.parseInt(date_.substring(
													2,
													4)) - 1;
											int day = Integer.parseInt(date_.substring(
													4,
													6));
											GregorianCalendar cal = new GregorianCalendar(
													dateFormat_.getTimeZone());
											cal.set(year, mont, day);
											cal.add(Calendar.DATE, 1);
											date_ = dateFormat_.format(cal.getTime());
										} catch (NumberFormatException nfe) {
											nfe.printStackTrace();
										}
									}
								}
								else if (time_.startsWith("23")) {
									after2300 = true;
								}
								else {
									after0100 = true;
									after2300 = false;
								}
							}
						}

						// Only some datagram types carry the date
						boolean hasDate;
						switch (buffer[0]) {
						case 'H':
						case 'A':
							hasDate = true;
							break;
						case 'L':
						case 'V':
							// ...only when the second byte is 'L'
							hasDate = buffer[1] == 'L';
							break;
						default:
							hasDate = false;
							break;
						}
						// A second byte of 'G' suppresses the date for 'H' and 'A' types; for 'L'
						// and 'V' it is already excluded because hasDate needs 'L' there.
						if (hasDate && buffer[1] != 'G') {
							date_ = new String(buffer, 12, 6);
						}
					}

					// Datagram should have been received successfully
					success = true;
				} catch (SocketTimeoutException ste) {
					success = false;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					messages_.append("\nProblem receiving packet: " + ioe);
				}

				// len is only valid for this iteration when success is true; a timeout leaves
				// success false so nothing is forwarded or logged.
				if (success && out_ != null) {
					try {
						DatagramPacket pout = new DatagramPacket(pin.getData(),
								len,
								destination_);
						out_.send(pout);
						++countOut_;
						bytesOut_ += len;
					} catch (IOException ioe) {
						// Just report this
						ioe.printStackTrace();
						messages_.append("\nProblem sending packet: " + ioe);
					}
				}

				if (success &&
						filter_ != null &&
						(filterStart_ == null || "".equals(filterStart_) || new String(
								pin.getData()).startsWith(filterStart_))) {
					try {
						DatagramPacket pout = new DatagramPacket(pin.getData(),
								len,
								filterDestination_);
						filter_.send(pout);
						++countFiltered_;
						bytesFiltered_ += len;
					} catch (IOException ioe) {
						// Just report this
						ioe.printStackTrace();
						messages_.append("\nProblem sending packet: " + ioe);
					}
				}

				// Log data here
				if (success && (file_ != null || log_ != null)) {
					// Do we need a new file?
					if (bytesCurrLog_ < 0 ||
							(fileSize_ > 0 && bytesCurrLog_ > fileSize_)) {
						// Configured log directory or file name prefix
						File file = file_;
						try {
							if (log_ != null) {
								log_.close();
							}
							log_ = null;
							// A null file means logging stops

							if (file != null) {
								String append = "";

								// Data-stream date is yymmdd, so "20" is prefixed to match the
								// yyyyMMdd system form; names look like 20240301-123456.ek5.
								if (useDataForDate_) {
									append += "20" + date_;
								}
								else {
									SimpleDateFormat format = new SimpleDateFormat(
											"yyyyMMdd");
									format.setTimeZone(new SimpleTimeZone(0,
											"GMT"));
									append += format.format(new Date());
								}

								append += "-";

								if (useDataForTime_) {
									append += time_.substring(0, 6);
								}
								else {
									SimpleDateFormat format = new SimpleDateFormat(
											"HHmmss");
									format.setTimeZone(new SimpleTimeZone(0,
											"GMT"));
									append += format.format(new Date());
								}

								append += ".ek5";

								// Get filename from directory path
								if (file.isDirectory()) {
									file = new File(file, append);
								}
								else {
									file = new File(file.getAbsolutePath() +
											append);
								}

								// Avoid overwriting existing files
								while (file.exists()) {
									file = new File(file.getAbsolutePath() + '_');
								}

								log_ = new FileOutputStream(file); // Can throw
								// IOException
								logFileName_ = file.getName();
							}
							// Also set when file is null, so the loop does not try to reopen on
							// every datagram; the log_ null check then skips writing.
							bytesCurrLog_ = 0;
						} catch (IOException ioe) {
							// Just report this
							ioe.printStackTrace();
							messages_.append("\nProblem opening log file: " +
									file.getAbsolutePath() +
									" " +
									ioe);
						}
					}
					if (log_ != null) {
						try {
							// A two byte little-endian length header,
							// followed by the datagram
							log_.write((byte) (len & 0xff));
							log_.write((byte) ((len >> 8) & 0xff));
							log_.write(pin.getData(), 0, len);
							++countLog_;
							bytesLog_ += len + 2;
							bytesCurrLog_ += len + 2;
						} catch (IOException ioe) {
							// Just report this
							ioe.printStackTrace();
							messages_.append("\nProblem logging packet: " + ioe);
						}
					}
				}
			}
		}

		// Outside of the run monitor -- write stop in the GUI thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				startButton_.setEnabled(in_ != null);
				dataDate_.setEditable(true);
				dataTime_.setEditable(true);
			}
		});
	}

	/**
	 * apply() runs first so the loop starts with the current settings; without a listening socket
	 * nothing starts.
	 */
	public void start() {
		apply();
		if (in_ != null) {
			startButton_.setEnabled(false);
			dataDate_.setEditable(false);
			dataTime_.setEditable(false);
			run_ = true;
			(new Thread(this)).start();
			stopButton_.setEnabled(true);
		}
	}

	public void stop() {
		run_ = false;
		stopButton_.setEnabled(false);
	}

	public static void main(String[] args) {
		EKLog log = new EKLog();
		// Binds the default listening port and enables Start before the window is shown.
		log.apply(); // Applies default values
		log.pack();
		log.setVisible(true);
	}
}
