/*
 * Swing panel that lets the user choose, order and filter the channels of EK80 raw files, then
 * rewrite a batch of files into another directory, optionally splitting each output into several
 * files. openRaw reads the configuration record at the start of one file into the input list.
 * addSelected copies channels, each with that configuration, into ChannelTableModel, where the
 * user also sets per-channel pulse, power and reduce values, and edit can replace a
 * configuration's XML. rewrite() copies the table into arrays on the event thread and hands a
 * worker thread to a Progress dialog. The worker calls the static rewrite once per file, which
 * streams records through the channel filters and reports back through Progress.update and done.
 */
package au.jalrara.marine.echo;

import au.jalrara.marine.echo.data.es60.ES60CON;
import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.ES60Record;
import au.jalrara.marine.echo.data.es60.ES80Configuration;
import au.jalrara.marine.echo.data.es60.ES80Environment;
import au.jalrara.marine.echo.data.es60.ES80FIL1;
import au.jalrara.marine.echo.data.es60.ES80Parameter;
import au.jalrara.marine.echo.data.es60.ES80RAW3;
import au.jalrara.marine.util.CenteredBox;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A GUI that reorders and filters the channels of EK80 raw files, optionally
 * splitting the output files by size or time.
 */
public class EK80Shuffle extends JPanel {
	private static final long serialVersionUID = 1L;

	String [] outconfig = new String[0];
	/**
	 * Configuration record read by openRaw from the last opened file; null until a file has been
	 * opened, and attached to every channel that addSelected adds afterwards.
	 */
	ES80Configuration inConfiguration;
	/** Set once a configuration has been edited, so that rewriting writes the configurations. */
	protected boolean edited_;
	/**
	 * Channel IDs from the configuration of the last opened file, shown in inList.
	 */
	DefaultListModel<String> inChannels					= new DefaultListModel<String>();
	/**
	 * Output channels in output order together with their settings; this row order becomes the
	 * channel order written to every output file.
	 */
	ChannelTableModel outChannels						= new ChannelTableModel();
	JList<String> inList;
	JTable outTable;
	JFileChooser chooser;
	JFileChooser processChooser;
	JTextField outDir;
	JSpinner sizeSpinner, sizeUnitSpinner, timeSpinner, timeUnitSpinner;
	
	/**
	 * Row 0 holds the labels shown by the unit spinner and row 1 the byte multiplier at the same
	 * index; getFileSize matches the label and multiplies, so 5 with "MB" gives 5 * 1048576 =
	 * 5242880 bytes.
	 */
	protected static final Object [][] SIZE_UNITS = 
		{{"  B", "KB", "MB", "GB"},
		 {1, 1024, 1024*1024, 1024*1024*1024}
		};
	
	/**
	 * Millisecond multipliers matched by label like SIZE_UNITS, so 2 with "hr" gives 2 * 3600000 =
	 * 7200000 ms.
	 */
	protected static final Object [][] TIME_UNITS =
		{{"min", "hr", "day"},
		 {60000, 60*60*1000, 24*60*60*1000}
		};
	
	/**
	 * Disabled while a worker thread runs and enabled again by Progress.done once no thread in the
	 * dialog chain is still alive.
	 */
	protected JButton quit_;
	/**
	 * Head of the chain of Progress dialogs that done() walks, through next_, before it enables
	 * Quit.
	 */
	protected static Progress gui__;
	
	/**
	 * Non-modal dialog that follows one worker thread, showing a log of finished messages, the
	 * current message, and per-file and overall bars. If it is asked to run a second thread while
	 * its own is alive, the work goes to a chained next_ dialog instead.
	 */
	protected class Progress extends JDialog {
		private static final long serialVersionUID = 1L;
		Thread thread_;
		Progress next_;
		JTextArea done_;
		JTextField current_;
		JProgressBar pctFile_, pctTotal_;
		JButton cancel_;
		JButton ok_;
		
		Progress () {
			// the parent of the panel's root pane is taken to be the owning frame
			super((JFrame)EK80Shuffle.this.getRootPane().getParent(), "Processing progress", false);
			// Row count of the log area; the scroll pane takes its preferred size from the area so
			// built.
			int size = 50;
			done_ = new JTextArea("", size, 80);
			done_.setEditable(false);
			current_ = new JTextField("");
			current_.setEditable(false);
			cancel_ = new JButton("Cancel");
			// The worker checks Thread.interrupted before each record and throws
			// InterruptedException, which the runnable in rewrite() reports as cancelled.
			cancel_.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (thread_ != null) {
						thread_.interrupt();
					}
					setVisible(false);
				}
			});
			pctFile_ = new JProgressBar(0,100);
			pctTotal_ = new JProgressBar(0,100);
			pctFile_.setStringPainted(true);
			pctTotal_.setStringPainted(true);
			ok_ = new JButton("OK");
			ok_.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					setVisible(false);
				}
			});
			// OK stays disabled until done() is called for this dialog.
			ok_.setEnabled(false);
			JScrollPane scroll = new JScrollPane(done_);
			scroll.setPreferredSize(done_.getPreferredSize());
			JComponent buttonPane = new JPanel();
			buttonPane.add(cancel_);
			buttonPane.add(ok_);
			Container pane = new Box(BoxLayout.Y_AXIS);
			pane.add(scroll);
			pane.add(current_);
			pane.add(pctFile_);
			pane.add(pctTotal_);
			pane.add(buttonPane);
			setContentPane(pane);
		}
		/**
		 * A dialog whose thread is still alive passes the new thread down the chain, creating
		 * next_ if needed, so each run gets its own dialog; otherwise it takes the thread, starts
		 * it, disables Quit and shows itself.
		 */
		protected void setThread(Thread thread) {
			if (thread_ != null && thread_.isAlive()) {
				if (next_ == null) {
					next_ = new Progress();
				}
				next_.setThread(thread);
			} else {
				thread_ = thread;
				cancel_.setEnabled(true);
				ok_.setEnabled(false);
				thread.start();
				quit_.setEnabled(false);
				pack();
				setVisible(true);
			}
		}
		/**
		 * Called from worker threads. If the caller is not this dialog's thread and a chained
		 * dialog exists, the call is forwarded so it reaches the dialog that owns the caller.
		 * Widget changes are posted with invokeLater because the caller is off the event thread.
		 * Finished messages are also appended to the log, and a negative pctTotal leaves the
		 * overall bar as it is, which is what the static rewrite passes (-1) for per-file
		 * progress.
		 */
		protected void update(final String message, final long pctFile, final long pctTotal, final boolean finished) {
			if (thread_ != Thread.currentThread() && next_ != null) {
				next_.update(message, pctFile, pctTotal, finished);
				return;
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (finished) {
						done_.append(message + "\n");
						done_.setCaretPosition(done_.getText().length());
					}
					current_.setText(message);
					pctFile_.setValue((int)pctFile);
					if (pctTotal >= 0) {
						pctTotal_.setValue((int)pctTotal);
					}
				}
			});
		}
		/**
		 * Forwards down the chain like update, then swaps Cancel for OK. Quit is enabled only if
		 * no other dialog reachable from gui__ has a live thread.
		 */
		protected void done() {
			if (thread_ != Thread.currentThread() && next_ != null) {
				next_.done();
				return;
			}
			cancel_.setEnabled(false);
			ok_.setEnabled(true);
			Progress p = gui__;
			while (p != null) {
				if (p!=this && p.thread_.isAlive()) {
					return;
				}
				p = p.next_;
			}
			quit_.setEnabled(true);
		}
	}
	
	/**
	 * Builds the layout: the embedded multi-select file chooser at the top, input list and output
	 * table in a split pane in the middle, and the output directory with Rewrite and Quit at the
	 * bottom. Each button calls the method of the same purpose.
	 */
	public EK80Shuffle() {
		// File filter that is used both by the main file chooser and the
		// process file chooser.
		FileFilter rawfilter = new FileFilter () {
			public boolean accept (File file) {
				if (file.isDirectory() || file.getName().toLowerCase().endsWith(".raw")) {
					return true;
				}
				return false;
			}
			public String getDescription () {
				return "ES/EK .raw file";
			}
		};
		chooser = new JFileChooser();
		chooser.addChoosableFileFilter(rawfilter);
		chooser.setFileFilter(rawfilter);
		processChooser = new JFileChooser();
		processChooser.addChoosableFileFilter(rawfilter);
		processChooser.setFileFilter(rawfilter);
		processChooser.setMultiSelectionEnabled(true);
		// With its own buttons hidden, the chooser works as a file list whose selection rewrite()
		// reads directly.
		processChooser.setControlButtonsAreShown(false);
		processChooser.setBorder(new TitledBorder("Raw files to process"));
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Binds Enter anywhere inside the chooser to its approveSelection action, since the
		// approve button is not shown.
		processChooser.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enter, "approveSelection");
		
		outDir = new JTextField("");
		outDir.setToolTipText("Directory to write new files to");

		inList = new JList<String>(inChannels);
		outTable = new JTable(outChannels);
		JButton open = new JButton("Open");
		open.setToolTipText("Open an ES/EK .raw file and read its configuration");
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				openRaw();
			}
		});
		
		JButton add = new JButton("->");
		add.setToolTipText("Add selected transducers to output");
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				addSelected();
			}
		});
		JButton remove = new JButton("Remove");
		remove.setToolTipText("Remove selected transducers from output");
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				removeSelected();
			}
		});
		JButton up = new JButton("Up");
		up.setToolTipText("Move selected transducers up");
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				up();
			}
		});
		JButton down = new JButton("Down");
		down.setToolTipText("Move selected transducers down");
		down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				down();
			}
		});
		JButton edit = new JButton("Edit");
		edit.setToolTipText("View and edit configuration");
		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				edit();
			}
		});
		JButton browse = new JButton("...");
		browse.setToolTipText("Select output directory");
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				browse();
			}
		});
		JButton rewrite = new JButton("Rewrite");
		rewrite.setToolTipText("Rewrite selected raw files with new configuration");
		rewrite.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				rewrite();
			}
		});
		quit_ = new JButton("Quit");
		quit_.setToolTipText("Exit the program without any more processing");
		quit_.setMnemonic('Q');
		// Ends the program at once; the frame's close button does nothing (see main), so this is
		// the way out, and it is disabled while workers run.
		quit_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				System.exit(0);
			}
		});
		sizeSpinner = new JSpinner();
		// Uses the default number model; rewrite treats 0 as no size limit and a negative value by
		// its magnitude.
		sizeSpinner.setToolTipText("Break output files when they reach this size. 0 = one output file per input file");
		sizeUnitSpinner = new JSpinner(new SpinnerListModel(SIZE_UNITS[0]));
		timeSpinner = new JSpinner();
		timeSpinner.setToolTipText("Break output files when they reach this length. 0 = one output file per input file");
		timeUnitSpinner = new JSpinner(new SpinnerListModel(TIME_UNITS[0]));
		timeUnitSpinner.setMaximumSize(timeUnitSpinner.getPreferredSize());
		// Gives the size unit spinner the time unit spinner's width so the two unit columns line
		// up.
		sizeUnitSpinner.setMaximumSize(timeUnitSpinner.getPreferredSize());
		
		JComponent northPane = new Box(BoxLayout.PAGE_AXIS);
		northPane.add(new CenteredBox(new JLabel("Reorder and filter EK80 raw files")));
		northPane.add(processChooser);
		
		JComponent lButtonPane = new Box(BoxLayout.PAGE_AXIS);
		lButtonPane.add(new CenteredBox(open));
		lButtonPane.add(Box.createVerticalStrut(5));
		lButtonPane.add(new CenteredBox(add));
		JComponent lBPane = new JPanel(new BorderLayout());
		lBPane.add(lButtonPane, BorderLayout.NORTH);
		
		JComponent leftPane = new Box(BoxLayout.LINE_AXIS);
		leftPane.add(new JScrollPane(inList));
		leftPane.add(lBPane);
		
		JComponent sizePane = new Box(BoxLayout.LINE_AXIS);
		sizePane.add(sizeSpinner);
		sizePane.add(sizeUnitSpinner);
		JComponent timePane = new Box(BoxLayout.LINE_AXIS);
		timePane.add(timeSpinner);
		timePane.add(timeUnitSpinner);
		JComponent rButtonPane = new Box(BoxLayout.PAGE_AXIS);
		rButtonPane.add(new CenteredBox(up));
		rButtonPane.add(Box.createVerticalStrut(5));
		rButtonPane.add(new CenteredBox(down));
		rButtonPane.add(Box.createVerticalStrut(5));
		rButtonPane.add(new CenteredBox(remove));
		rButtonPane.add(Box.createVerticalStrut(5));
		rButtonPane.add(new CenteredBox(edit));
		rButtonPane.add(Box.createGlue());
		JComponent fileSizePane = new Box(BoxLayout.PAGE_AXIS);
		fileSizePane.add(new JLabel("Max file size"));
		fileSizePane.add(sizePane);
		fileSizePane.add(Box.createVerticalStrut(5));
		fileSizePane.add(timePane);
		// Preferred sizes are pinned to the minimum so these button columns do not widen at the
		// table's expense.
		rButtonPane.setPreferredSize(rButtonPane.getMinimumSize());
		fileSizePane.setPreferredSize(fileSizePane.getMinimumSize());
		JComponent rBPane = new JPanel(new BorderLayout());
		rBPane.add(rButtonPane, BorderLayout.NORTH);
		rBPane.add(fileSizePane, BorderLayout.SOUTH);
		
		JComponent tablePane = new Box(BoxLayout.PAGE_AXIS);
		tablePane.add(new JScrollPane(outTable));
		tablePane.add(new JLabel("Pulse/Power: 0 - accept all; otherwise only output matching pings"));
		tablePane.setMinimumSize(new Dimension(0, 0));	// prevent component getting expanded beyond its true size
		
		JComponent rightPane = new Box(BoxLayout.LINE_AXIS);
		rightPane.add(tablePane);
		rightPane.add(rBPane);
		
		JComponent channelPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);
		channelPane.setBorder(new TitledBorder("Channels"));
		
		JComponent outpane = new Box(BoxLayout.LINE_AXIS);
		outpane.setBorder(new TitledBorder("Output directory"));
		outpane.add(outDir);
		outpane.add(browse);
		
		JComponent processPane = new Box(BoxLayout.PAGE_AXIS);
		processChooser.setBorder(new TitledBorder("Raw files to process"));
		processPane.add(outpane);
		processPane.add(new CenteredBox(rewrite));
		processPane.add(new CenteredBox(quit_));
		
		setLayout(new BorderLayout());
		add(northPane, BorderLayout.NORTH);
		add(channelPane, BorderLayout.CENTER);
		add(processPane, BorderLayout.SOUTH);
	}
	/**
	 * With nothing selected, all input channels are added. Channels already in the output, matched
	 * by ID, are skipped. Each new row holds the inConfiguration of that moment, so rows added
	 * after opening different files can carry different configurations; pulse, power and reduce
	 * start at 0, 0 and false.
	 */
	protected void addSelected() {
		List<String> toadd = inList.getSelectedValuesList();
		if (toadd.isEmpty()) {
			// none selected - try to select all
			toadd = Collections.list(inChannels.elements());
		}
		for (String t : toadd) {
			if (!outChannels.contains(t)) {
				outChannels.addElement(t, inConfiguration);
			}
		}
	}
	/**
	 * Removal is done by the model, highest index first.
	 */
	protected void removeSelected() {
		int [] selected = outTable.getSelectedRows();
		outChannels.remove(selected);
	}
	/**
	 * Does nothing for the first row or with no selection (-1); the selection follows the moved
	 * row.
	 */
	protected void up() {
		int tomove = outTable.getSelectedRow();
		if (tomove > 0) {
			outChannels.up(tomove);
			outTable.getSelectionModel().setSelectionInterval(tomove-1, tomove-1);
		}
	}
	/**
	 * Moves the first selected row one place down and moves the selection with it.
	 */
	protected void down() {
		int tomove = outTable.getSelectedRow();
		if (tomove >= 0) {
			outChannels.down(tomove);
			outTable.getSelectionModel().setSelectionInterval(tomove+1, tomove+1);
		}
	}
	/**
	 * Shows the configuration of the selected row as XML text in a resizable dialog. The loop
	 * re-shows the dialog, keeping the user's text, until OK is pressed with XML that parses, or
	 * the dialog is cancelled. Unchanged text leaves everything as it is. The parsed document
	 * replaces the one in the configuration object, which is the same object for every row added
	 * from one opened file, so all such rows see the edit.
	 */
	protected void edit() {
		int toedit = outTable.getSelectedRow();
		if (toedit >= 0) {
			String channel = outChannels.getChannel(toedit);
			ES80Configuration toEdit = outChannels.getConfiguration(toedit);
			final String original = toEdit.toString();
			final JTextArea editor = new JTextArea(original);
			final JScrollPane editPane = new JScrollPane(editor);
			editPane.setPreferredSize(new Dimension(1000, 700));
			// Dialogs made by JOptionPane are not resizable by default; this makes the dialog
			// resizable once the pane has been placed in it.
			editPane.addHierarchyListener(new HierarchyListener() {
				public void hierarchyChanged(HierarchyEvent e) {
					Window window = SwingUtilities.getWindowAncestor(editPane);
					if (window instanceof Dialog) {
						Dialog dialog = (Dialog)window;
						if (!dialog.isResizable()) {
							dialog.setResizable(true);
						}
					}
				}
			});
			// Shows the last parse error under the editor on the next pass of the loop.
			final JLabel message = new JLabel();
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(editPane, BorderLayout.CENTER);
			panel.add(message, BorderLayout.SOUTH);
			boolean done = false;
			while (!done) {
				int response = JOptionPane.showConfirmDialog(
					this, 
					panel,
					channel,
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
				if (response == JOptionPane.OK_OPTION) {
					String xml = editor.getText();
					if (!xml.equals(original)) {
						DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
						Document doc;
						try {
							// do not resolve external entities in the edited text
							dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
							// The text is turned into bytes with the platform default charset
							// before parsing.
							doc = dBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
							doc.normalizeDocument();
						} catch (ParserConfigurationException pce) {
							pce.printStackTrace();
							message.setText(pce.toString());
							// continue re-shows the dialog so the user can correct the text.
							continue;
						} catch (SAXException se) {
							message.setText(se.toString());
							continue;
						} catch (IOException ioe) {
							ioe.printStackTrace();
							message.setText(ioe.toString());
							continue;
						}
						// edited_ makes the static rewrite call setChannels even when the output
						// channel list equals the file's own.
						toEdit.setDocument(doc);
						edited_ = true;
					}
					done = true;
				} else {
					done = true;
				}
			}
		}
	}
	/**
	 * Takes the first file selected in the process chooser, or asks for one with a separate
	 * chooser. Only the first record is read. A configuration record replaces the input list,
	 * while rows already in the output table keep their configurations. An EK60 configuration
	 * record gives an error dialog with a button that starts the other tool, any other record is
	 * ignored, and read errors are only printed.
	 */
	protected void openRaw() {
		File raw = processChooser.getSelectedFile();
		if (raw == null) {
			int rc = chooser.showOpenDialog(this);
			if (rc != JFileChooser.APPROVE_OPTION) {
				return;
			}
			raw = chooser.getSelectedFile();
		}
		ES60File esfile = new ES60File(raw);
		try {
			ES60Record record;
			try {
				record = esfile.read();
				if (record instanceof ES80Configuration) {
					inConfiguration = (ES80Configuration)record;
					String [] channels = inConfiguration.getChannels();
					inChannels.clear();
					for (String ch : channels) {
						inChannels.addElement(ch);
					}
				} else if (record instanceof ES60CON) {
					// this is an EK60 file. We must not process it using this utility.
					String message = raw.getName();
					message += " is an EK60 format file\n";
					message += "This program only works with EK80 format files.\n";
					message += "Please use EKShuffle instead.";
					JTextArea messageArea = new JTextArea(message);
					messageArea.setEditable(false);
					JButton ekshuffle = new JButton("Launch EKShuffle");
					ekshuffle.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							EKShuffle.main(new String[0]);
						}
					});
					JPanel messagePane = new JPanel(new BorderLayout());
					messagePane.add(messageArea, BorderLayout.CENTER);
					messagePane.add(ekshuffle, BorderLayout.EAST);
					JOptionPane.showMessageDialog(this, messagePane, "Wrong File Format", JOptionPane.ERROR_MESSAGE);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			// Close the file in a finally block to ensure that it is always closed
			// regardless of  whether or not an exception is thrown during the code
			// that opens or reads the file.
			try {
				esfile.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
		}
	}
	/**
	 * The directory dialog starts from the typed output directory if one is given, otherwise from
	 * the process chooser's current directory.
	 */
	protected void browse() {
		File start = processChooser.getCurrentDirectory();
		String prev = outDir.getText().trim();
		if (prev.length() != 0) {
			start = new File(prev);
		}
		JFileChooser choose = new JFileChooser(start);
		choose.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int rc = choose.showSaveDialog(this);
		if (rc == JFileChooser.APPROVE_OPTION) {
			outDir.setText(choose.getSelectedFile().getPath());
		}
	}
	/**
	 * Returns 0 when the unit label matches none in SIZE_UNITS. The result is a long because, for
	 * example, 2 GB is 2 * 1073741824 = 2147483648, beyond int range.
	 */
	protected long getFileSize() {
		double size = ((Number)sizeSpinner.getValue()).doubleValue();
		Object unit = sizeUnitSpinner.getValue();
		for (int i=0; i<SIZE_UNITS[0].length; i++) {
			if (unit.equals(SIZE_UNITS[0][i])) {
				return (long)(size * ((Number)SIZE_UNITS[1][i]).doubleValue());
			}
		}
		return 0;
	}
	/**
	 * Same lookup as getFileSize against TIME_UNITS, so 3 "day" gives 3 * 86400000 = 259200000 ms.
	 */
	protected long getFileTime() {
		double size = ((Number)timeSpinner.getValue()).doubleValue();
		Object unit = timeUnitSpinner.getValue();
		for (int i=0; i<TIME_UNITS[0].length; i++) {
			if (unit.equals(TIME_UNITS[0][i])) {
				return (long)(size * ((Number)TIME_UNITS[1][i]).doubleValue());
			}
		}
		return 0;
	}
	/**
	 * Checks the output directory, offering to create it with mkdir, which makes one level only.
	 * It refuses when the first selected file already lies in that directory; the per-file loop
	 * also skips any file whose output path equals its input. Table settings and limits are copied
	 * into arrays here on the event thread before the worker starts.
	 */
	protected void rewrite() {
		String outDirectory = outDir.getText();
		if (outDirectory.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, "Please specify output directory", "Directory missing", JOptionPane.ERROR_MESSAGE);
			return;
		}
		File out = new File(outDirectory);
		if (!out.isDirectory()) {
			int response = JOptionPane.showConfirmDialog(this, "Create " + outDirectory + "?", "Directory does not exist", JOptionPane.YES_NO_OPTION);
			if (response != JOptionPane.YES_OPTION) {
				return;
			}
			if (!out.mkdir()) {
				JOptionPane.showMessageDialog(this, "Unable to create output directory", "Invalid Directory", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		final File [] infiles = processChooser.getSelectedFiles();
		if (infiles.length > 0 && infiles[0].getParentFile().equals(out)) {
			JOptionPane.showMessageDialog(this, "Output must go to a different directory", "Overwrite not supported", JOptionPane.ERROR_MESSAGE);
			return;
		}
		final String [] channel = outChannels.getTransducers();
		final ES80Configuration [] config = outChannels.getConfigurations();
		// Copied into a local so the worker sees the value as it was when Rewrite was pressed.
		final boolean edited = edited_;
		final int [] power = outChannels.getPower();
		final int [] pulseLength = outChannels.getPulseLength();
		final boolean [] outputPower = outChannels.getReduce();
		final long maxsize = getFileSize();
		final long maxtime = getFileTime();
		// Each run gets a fresh dialog, which therefore takes the thread at once in setThread.
		final Progress progress = new Progress();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					rewrite(infiles, out, channel, config, edited, power, pulseLength, outputPower, maxsize, maxtime, progress);
				} catch (InterruptedException e) {
					// Reached when Cancel interrupted the worker during a record loop.
					progress.update("Process cancelled by user", 100, 100, true);
					progress.done();
				}
			}
		});
		progress.setThread(thread);
	}
	/**
	 * Runs on the worker thread. The overall bar is 100*i/n at the start of file i, so with 4
	 * files the third starts at 50%. An IOException on one file is logged and the loop goes on to
	 * the next; any other exception stops the batch and shows its stack trace in the dialog.
	 */
	protected void rewrite(File [] infiles, File out, String [] channel, ES80Configuration [] config, boolean edited, int [] power, int [] pulseLength, boolean [] outputPower, long maxsize, long maxtime, Progress progress) throws InterruptedException {
		// catch-all so that unexpected exceptions in the worker thread are reported in the progress dialog
		try {
			for (int i=0; i<infiles.length; i++) {
				File outfile = new File(out, infiles[i].getName());
				// do not attempt to overwrite the original input file!
				if (!infiles[i].equals(outfile)) {
					try {
						// With no dialog, progress goes to standard error as index/count and file
						// name.
						if (progress == null) {
							System.err.println(i + "/" + infiles.length + ":  " + infiles[i].getName());
						} else {
							progress.update(infiles[i].getName(), 0, 100*i/infiles.length, false);
						}
						rewrite(infiles[i], outfile, channel, config, edited, power, pulseLength, outputPower, maxsize, maxtime, progress);
					} catch (IOException e) {
						e.printStackTrace();
						if (progress != null) {
							progress.update(e.getMessage(), 100, 100*i/infiles.length, true);
						}
					}
				}
			}
			if (progress != null) {
				progress.update("Done", 100, 100, true);
				progress.done();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (progress != null) {
				String message = e.toString();
				StackTraceElement [] trace = e.getStackTrace();
				for (int i=0; i<trace.length; i++) {
					message += "\n    @ " + trace[i];
				}
				progress.update(message, 0, 0, true);
				progress.done();
			}
		}
	}
	/**
	 * Requires a configuration record first, otherwise throws IOException. The configuration is
	 * rebuilt for the output channels when they differ from the file's or were edited, then
	 * written, and records are streamed until EOFException. Environment and filter records are
	 * kept so they can be repeated at each split, parameter records set the per-channel
	 * writeChannel flags, and RAW3 records of unflagged channels are dropped. After each record
	 * written, the time and size limits decide whether to start a new file.
	 */
	protected static void rewrite(File rawfile, File outfile, String [] channel, ES80Configuration [] config, boolean edited, int [] power, int [] pulseLength, boolean [] outputPower, long maxsize, long maxtime, Progress progress) throws IOException, InterruptedException {
		boolean [] writeChannel = new boolean[channel.length];
		// Long.MAX_VALUE means no time split, which holds when maxtime is 0.
		long endtime = Long.MAX_VALUE;
		// A negative size counts by its magnitude and 0 means no size split, so -5242880 and
		// 5242880 both split at 5 MB.
		long fullsize = maxsize < 0 ? -maxsize : maxsize == 0 ? Long.MAX_VALUE : maxsize;
		ES60File esFile = new ES60File(rawfile);
		ES80Configuration con = null;
		ES80Environment env = null;
		// Two filter stages per output channel, indexed by the channel number in the rebuilt
		// configuration, so the index follows output order; stage 1 goes to slot 0 and stage 2 to
		// slot 1.
		ES80FIL1 [][] filters = new ES80FIL1[channel.length][2];
		esFile.open();
		ES60Record record = esFile.read();
		if (record instanceof ES80Configuration) {
			con = (ES80Configuration)record;
			// different compares IDs in order, so a pure reordering of the same channels also
			// rebuilds the configuration.
			if (edited || different(channel, con.getChannels())) {
				// new set of channels, possibly in a new order, or edited configurations
				con.setChannels(channel, config);
			}
			// Open output file and write configuration record
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(outfile);
			} catch (IOException ioe) {
				// The cause is replaced by a message naming the path, which is what the batch loop
				// shows.
				throw new IOException("Could not create file " + outfile.getPath());
			}
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
			// swap() gives the byte order of the input file, and every record is written back with
			// that same order.
			con.write(out, esFile.swap());
			String name = rawfile.getName();
			long inLength = rawfile.length();
			int cnt = 0;
			// A negative time limit counts by its magnitude, measured from the time of the
			// configuration record.
			if (maxtime > 0) {
				endtime = con.getTime().getTime() + maxtime;
			} else if (maxtime < 0) {
				endtime = con.getTime().getTime() - maxtime;
			}
			try {
records:		while (true) {
					// Checked once per record; Thread.interrupted also clears the flag.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					record = esFile.read();
					// Record count used to refresh the per-file bar every 100 records.
					cnt++;
					if (record instanceof ES80Environment) {
						env = (ES80Environment)record;
					}
					// check if it is a filter for a channel we are including
					if (record instanceof ES80FIL1) {
						ES80FIL1 filter = (ES80FIL1)record;
						String fchannel = filter.channelID;
						// Filters of channels not in the output are skipped with continue, so they
						// are not written.
						int fc = con.channelNo(fchannel);
						if (fc < 0) {
							continue;
						}
						filters[fc][filter.stage-1] = filter;
					}
					if (record instanceof ES80Parameter) {
						ES80Parameter param = (ES80Parameter)record;
						boolean foundgood = false;
						boolean foundbad = false;
						int nparam = param.getChannelCount();
						// need to search for the required channel so we need to know if it matches at least once and whether
						// any are unmatched
						for (int p=0; p<nparam; p++) {
							String pchannel = param.getChannelID(p);
							int pc = con.channelNo(pchannel);
							if (pc >= 0) {
								// the channel is written only if power and pulse length match the requested values (0 accepts all)
								writeChannel[pc] = true;
								// Power is rounded to the nearest watt and pulse duration
								// converted from seconds to rounded microseconds: 0.000512 s gives
								// (int)(0.5 + 512) = 512. A flag changes only when a parameter
								// record names that channel, so RAW3 records follow the last
								// parameters seen, and a channel never named stays false.
								writeChannel[pc] &= power[pc] == 0 || power[pc] == (int)(0.5 + param.getDouble(p, "TransmitPower"));
								writeChannel[pc] &= pulseLength[pc] == 0 || pulseLength[pc] == (int)(0.5 + 1e6*param.getDouble(p, "PulseDuration"));
								foundgood |= writeChannel[pc];
							} else {
								foundbad = true;
							}
						}
						// Did we match anything?
						if (!foundgood) {
							// No, discard record
							continue records;
						}
						// found at least one we will need, did we also find any we dont need
						if (foundbad) {
							// yes, remove the unrequired parts of this record
							for (int p=nparam-1; p>=0; p--) {
								// Walking backwards keeps the lower, still unvisited indices valid
								// after each removal.
								int np = con.channelNo(param.getChannelID(p));
								if (np < 0 || !writeChannel[np]) {
									param.removeChannel(p);
								}
							}
							// re-encode the record after removing channels
							param.encode();
						}
					}

					if (record instanceof ES80RAW3) {
						// Checked against the flag set by the latest parameter record for the
						// channel.
						ES80RAW3 raw = (ES80RAW3)record;
						String rchannel = raw.getChannelID();
						int rc = con.channelNo(rchannel);
						if (rc < 0 || !writeChannel[rc]) {
							continue;
						}
						// apply the file size reduction where requested and the pulse form is 0
						if (outputPower[rc] && raw.getDouble("PulseForm") == 0) {
							// Applied only for rows marked "Reduce file size" and records whose
							// PulseForm is 0; getPower is called before the record is re-encoded.
							raw.getPower();
							raw.encode(true, true, false, false);
						}
					}
					// Written with the input's byte order; the configuration is not repeated here.
					record.write(out, esFile.swap(), false);
					// start a new output file when the time or size limit is exceeded
					if (record.getTime().getTime() > endtime || outfile.length() > fullsize) {
						out.close();
						String base = outfile.getName();
						// The timestamp pattern plus ".raw" is 8 + 2 + 6 + 4 = 20 characters, so
						// cutting the last 20 keeps the part of the name before such a suffix;
						// names of 20 characters or fewer get the base "D".
						if (base.length() > 20) {
							base = base.substring(0, base.length() - 20);
						} else {
							base = "D";
						}
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-'T'HHmmss");
						// The timestamp in the new name is the record time in GMT.
						sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
						String outname = base + sdf.format(record.getTime()) + ".raw";
						if (outname.equals(outfile.getName())) {
							// A split within the same second as the current name gives the same
							// name, so "+" is inserted before the extension.
							outname = outname.substring(0, outname.length()-4) + "+.raw";
						}
						outfile = new File(outfile.getParent(), outname);
						out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outfile)));
						// repeat configuration, environment and filters at the start of the new file
						con.setTime(record.getTime());
						con.write(out, esFile.swap());
						if (env != null) {
							env.write(out, esFile.swap());
						}
						// Filters are written in output channel order, stage 1 before stage 2, and
						// only those seen so far.
						for (int i=0; i<channel.length; i++) {
							if (filters[i][0] != null) {
								filters[i][0].write(out, esFile.swap());
							}
							if (filters[i][1] != null) {
								filters[i][1].write(out, esFile.swap());
							}
						}
						if (maxtime > 0) {
							endtime = con.getTime().getTime() + maxtime;
						} else if (maxtime < 0) {
							endtime = con.getTime().getTime() - maxtime;
						}
					}
					// Per-file percentage is bytes of the current output part over input length,
					// so 30 MB written from a 120 MB input shows 25, restarting after each split;
					// -1 leaves the overall bar alone.
					if (cnt % 100 == 0 && progress != null) progress.update(name, 100*outfile.length()/inLength, -1, false);
				}
			} catch (EOFException e) {
				// end of file
				out.close();
				esFile.close();
				if (progress != null) progress.update(name, 100, -1, true);
				return;
			}
		} 
		// Reached only when the first record is not an EK80 configuration.
		String message = "Configuration telegram not found as first record of " + rawfile;
		if (record instanceof ES60CON) {
			message += " EK60 CON0 found instead";
		}
		esFile.close();
		throw new IOException(message);
	}
	/**
	 * Compares element by element and handles nulls: the same array or both null gives false, and
	 * {"A","B"} against {"B","A"} gives true.
	 */
	protected static boolean different(String [] first, String [] second) {
		if (first == second) {
			return false;
		}
		if (first==null || second==null) {
			return true;
		}
		if (first.length != second.length) {
			return true;
		}
		for (int i=0; i<first.length; i++) {
			if (first[i]==null) {
				if (second[i]!=null) {
					return true;
				}
			} else if (!first[i].equals(second[i])) {
				return true;
			}
		}
		return false;
	}
	public static void main(String[] args) {
		JFrame frame = new JFrame("EK80 Shuffle");
		frame.setContentPane(new EK80Shuffle());
		frame.pack();
		// The close button is ignored, so the Quit button is the way to exit.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setVisible(true);
	}
	/**
	 * channels and configs are parallel lists of equal length. pulse_length, power and reduce are
	 * created on the first edit of their column and can be shorter than channels; missing entries
	 * read as 0 or false.
	 */
	public class ChannelTableModel extends AbstractTableModel {	
		private static final long serialVersionUID = 1L;
		/**
		 * These indexes follow the order of COLUMNS.
		 */
		public final int CHANNEL = 0, PULSE_LENGTH = 1, POWER = 2, OUTPUT_POWER = 3;
		public final String [] COLUMNS = {
				"Channel", 
				"Pulse (\u00b5s)",
				"Power (W)",
				"Reduce file size"
		};
		protected ArrayList<String> channels = new ArrayList<String>();
		protected ArrayList<ES80Configuration> configs = new ArrayList<ES80Configuration>();
		protected ArrayList<Integer> pulse_length;
		protected ArrayList<Integer> power;
		protected ArrayList<Boolean> reduce;
		
		public String getChannel(int toedit) {
			return channels.get(toedit);
		}
		public ES80Configuration getConfiguration(int toedit) {
			return configs.get(toedit);
		}
		public void setChannels(ES80Configuration es80con) {
			String [] channel = es80con.getChannels();
			channels.clear();
			configs.clear();
			for (String ch : channel) {
				channels.add(ch);
				configs.add(es80con);
			}
			fireTableDataChanged();
		}
		public String [] getTransducers() {
			return channels.toArray(new String[0]);
		}
		public ES80Configuration [] getConfigurations() {
			return configs.toArray(new ES80Configuration[0]);
		}
		/**
		 * Pads to the channel count with 0 where no value was entered; getPower and getReduce do
		 * the same with 0 and false.
		 */
		public int [] getPulseLength() {
			int [] retval = new int [channels.size()];
			if (pulse_length != null) {
				for (int i=0; i<pulse_length.size(); i++) {
					retval[i] = pulse_length.get(i);
				}
				return retval;
			}
			return retval;
		}
		public int [] getPower() {
			int [] retval = new int [channels.size()];
			if (power != null) {
				for (int i=0; i<power.size(); i++) {
					retval[i] = power.get(i);
				}
				return retval;
			}
			return retval;
		}
		public boolean [] getReduce() {
			boolean [] retval = new boolean [channels.size()];
			if (reduce != null) {
				for (int i=0; i<reduce.size(); i++) {
					retval[i] = reduce.get(i);
				}
				return retval;
			}
			return retval;
		}
		/**
		 * Selected indexes from the table are ascending, so removing from the last one down keeps
		 * the earlier ones pointing at the same rows. Settings lists shorter than the index are
		 * left as they are.
		 */
		public void remove(int [] selected) {
			for (int i=selected.length; i>0; i--) {
				int remove = selected[i-1];
				if (remove < channels.size()) {
					channels.remove(remove);
					configs.remove(remove);
					if (pulse_length != null && remove < pulse_length.size()) {
						pulse_length.remove(remove);
					}
					if (power != null && remove < power.size()) {
						power.remove(remove);
					}
					if (reduce != null && remove < reduce.size()) {
						reduce.remove(remove);
					}
				}
			}
			fireTableDataChanged();
		}
		/**
		 * Only channel and configuration are appended, so the settings lists stay shorter and this
		 * row reads its defaults.
		 */
		public void addElement(String t, ES80Configuration conf) {
			channels.add(t);
			configs.add(conf);
			fireTableDataChanged();
		}
		public boolean contains(Object t) {
			return channels.contains(t);
		}
		/**
		 * Settings are swapped only where a list reaches row tomove-1; when it ends exactly at
		 * tomove, a default is added first. For example power [100] with row 1 moved up becomes
		 * [100,0] and then [0,100].
		 */
		public void up(int tomove) {
			if (tomove < 1 || tomove > channels.size()) {
				return;
			}
			String movee = channels.get(tomove);
			String swapee = channels.set(tomove-1, movee);
			channels.set(tomove, swapee);
			ES80Configuration cmovee = configs.get(tomove);
			ES80Configuration cswapee = configs.set(tomove-1, cmovee);
			configs.set(tomove, cswapee);
			if (pulse_length!=null && pulse_length.size() >= tomove) {
				if (pulse_length.size() == tomove) {
					pulse_length.add(0);
				}
				Integer moved = pulse_length.get(tomove);
				Integer swapped = pulse_length.set(tomove-1, moved);
				pulse_length.set(tomove, swapped);
			}
			if (power!=null && power.size() >= tomove) {
				if (power.size() == tomove) {
					power.add(0);
				}
				Integer moved = power.get(tomove);
				Integer swapped = power.set(tomove-1, moved);
				power.set(tomove, swapped);
			}
			if (reduce!=null && reduce.size() >= tomove) {
				if (reduce.size() == tomove) {
					reduce.add(false);
				}
				Boolean moved = reduce.get(tomove);
				Boolean swapped = reduce.set(tomove-1, moved);
				reduce.set(tomove, swapped);
			}
		}
		/**
		 * Mirror of up: power [0,50] with row 1 moved down in three rows becomes [0,50,0] and then
		 * [0,0,50].
		 */
		public void down(int tomove) {
			if (tomove < 0 || tomove+2 > channels.size()) {
				return;
			}
			String movee = channels.get(tomove);
			String swapee = channels.set(tomove+1, movee);
			channels.set(tomove, swapee);
			ES80Configuration cmovee = configs.get(tomove);
			ES80Configuration cswapee = configs.set(tomove+1, cmovee);
			configs.set(tomove, cswapee);
			if (pulse_length!=null && pulse_length.size() > tomove) {
				if (pulse_length.size() == tomove+1) {
					pulse_length.add(0);
				}
				Integer moved = pulse_length.get(tomove);
				Integer swapped = pulse_length.set(tomove+1, moved);
				pulse_length.set(tomove, swapped);
			}
			if (power!=null && power.size() > tomove) {
				if (power.size() == tomove+1) {
					power.add(0);
				}
				Integer moved = power.get(tomove);
				Integer swapped = power.set(tomove+1, moved);
				power.set(tomove, swapped);
			}
			if (reduce!=null && reduce.size() > tomove) {
				if (reduce.size() == tomove+1) {
					reduce.add(false);
				}
				Boolean moved = reduce.get(tomove);
				Boolean swapped = reduce.set(tomove+1, moved);
				reduce.set(tomove, swapped);
			}
		}
		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}
		@Override
		public int getRowCount() {
			// Channels without a setting show 0 or false in the other columns.
			return channels == null ? 0 : channels.size();
		}
		@Override
		public Object getValueAt(int row, int col) {
			if (row < 0 || row >= channels.size()) {
				return null;
			}
			switch (col) {
			case CHANNEL: 		return channels.get(row);
			case PULSE_LENGTH:	return (pulse_length == null || pulse_length.size() <= row) ? 0 : pulse_length.get(row);
			case POWER:			return (power == null || power.size() <= row) ? 0 : power.get(row);
			case OUTPUT_POWER:	return (reduce == null || reduce.size() <= row) ? false : reduce.get(row);
			default:			return channels.get(row);
			}
		}
		@Override
		public Class<?> getColumnClass(int col) {
			switch (col) {
			case CHANNEL: 		return String.class;
			case PULSE_LENGTH:	return Integer.class;
			case POWER:			return Integer.class;
			case OUTPUT_POWER:	return Boolean.class;
			default:			return String.class;
			}
		}
		@Override
		public String getColumnName(int col) {
			return COLUMNS[col];
		}
		/**
		 * Channel IDs are read-only; the three settings columns can be edited.
		 */
		public boolean isCellEditable(int row, int col) {
			switch (col) {
			case CHANNEL:		return false;
			case PULSE_LENGTH:	
			case POWER:			
			case OUTPUT_POWER:	return true;
			}
			return false;
		}
		/**
		 * The list for the column is created if needed and padded with defaults up to the row, so
		 * any row can be set first. The value is cast to the type given by getColumnClass.
		 */
		public void setValueAt(Object val, int row, int col) {
			switch (col) {
			case PULSE_LENGTH:	if (pulse_length == null) pulse_length = new ArrayList<Integer>();
			while (pulse_length.size() <= row) pulse_length.add(0);
			pulse_length.set(row, (Integer)val); 
			break;
			case POWER:			if (power == null) power = new ArrayList<Integer>();
			while (power.size() <= row) power.add(0);
			power.set(row, (Integer)val); 
			break;
			case OUTPUT_POWER:	if (reduce == null) reduce = new ArrayList<Boolean>();
			while (reduce.size() <= row) reduce.add(false);
			reduce.set(row, (Boolean)val);
			break;
			}
		}
	}
}
