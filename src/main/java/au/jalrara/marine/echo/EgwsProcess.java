/*
 * Swing panel for building a queue of EGWS processing commands. Each command pairs a selected
 * worksheet with a results directory and, optionally, override settings taken from a separate mask
 * worksheet. The user picks worksheets in the embedded SelectWorksheet, sets mask and output
 * options, and presses Add to append commands to the list model. Commands can be deleted, saved to
 * or loaded from script files, and selected again to show their settings. Execute hands a snapshot
 * of the queue to EgwsProcessControl on a new thread, and main supplies the database connection
 * through setConnection.
 */
package au.jalrara.marine.echo;

import au.jalrara.marine.echo.esms.ClassWorksheet;
import au.jalrara.marine.echo.esms.Cruise;
import au.jalrara.marine.echo.esms.SelectWorksheet;
import au.jalrara.marine.echo.esms.Survey;
import au.jalrara.marine.echo.esms.WorksheetListener;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Egws command processor
 */

public class EgwsProcess extends javax.swing.JComponent {

	/**
	 * Backing model for eplist_; holds EgwsProcessCommand objects in the order they are handed to
	 * EgwsProcessControl.
	 */
	protected DefaultListModel epcommands_ = new DefaultListModel();

	/**
	 * Worksheet whose settings override those of each added worksheet when useMask_ is chosen. It
	 * stays null until Set Mask is pressed or a masked command is selected.
	 */
	protected ClassWorksheet mask_;

	/** The connection used to read worksheets and script commands */
	protected Connection esms_;

	/**
	 * Passed to EgwsProcessControl only when outputDB_ is ticked; set together with esms_ in
	 * setConnection.
	 */
	protected Connection erms_;

	/**
	 * Base directory for results, taken from the echo.presults system property; output directory
	 * names are resolved relative to it.
	 */
	protected String presults_ = System.getProperty("echo.presults");

	protected SelectWorksheet worksheets_;

	/**
	 * useWs_ and useMask_ share one button group, so a command uses either the worksheet's own
	 * settings or the mask overrides.
	 */
	protected JRadioButton useWs_;

	protected JRadioButton useMask_;

	/**
	 * The four override checkboxes are enabled only while useMask_ is selected, through the change
	 * listener added in the constructor.
	 */
	protected JCheckBox intMask_;

	protected JCheckBox restMask_;

	protected JCheckBox modMask_;

	protected JCheckBox layerMask_;

	protected JTextField maskCruise_;

	protected JTextField maskSurvey_;

	protected JTextField maskWorksheet_;

	protected JCheckBox outputDB_;

	protected JCheckBox outputMatlab_;

	/**
	 * Holds a directory name relative to presults_, not a full path; addPressed clears it after
	 * each command.
	 */
	protected JTextField outputDir_;

	protected JButton deleteButton_;

	protected JList eplist_;

	/** Presents a GUI to manipulate and process EGWS files; 
	 * DISPLAY environment variable must be set correctly for this constructor.
	 */
	public EgwsProcess() {
		// Building the first Swing component fails without a usable display, so any error here
		// ends the program with status 1.
		try {
			worksheets_ = new SelectWorksheet();
		} catch (NoClassDefFoundError ncdfe) {
			System.out.println("Check DISPLAY environment");
			System.exit(1);
		} catch (Throwable t) {
			System.out.println("Check DISPLAY environment");
			t.printStackTrace();
			System.exit(1);
		}

		// element for the entry pane
		useWs_ = new JRadioButton("Use worksheet settings");
		useWs_.setMnemonic('W');
		useWs_
				.setToolTipText("Process using the settings found within the worksheet");
		useWs_.setSelected(true);
		useWs_.setAlignmentX(0);

		useMask_ = new JRadioButton("Override worksheet setting with:");
		useMask_.setMnemonic('V');
		useMask_
				.setToolTipText("Select this option to use the processing mask overrides below");
		useMask_.setAlignmentX(0);
		// Stays disabled until setMask finds a mask worksheet.
		useMask_.setEnabled(false);

		final ButtonGroup maskGroup = new ButtonGroup();
		maskGroup.add(useWs_);
		maskGroup.add(useMask_);

		intMask_ = new JCheckBox("integration parameters");
		intMask_.setMnemonic('I');
		intMask_
				.setToolTipText("Use integration parameters from the worksheet below; overrides layers integration settings, if specified");
		intMask_.setEnabled(false);

		restMask_ = new JCheckBox("restrictor flags");
		restMask_.setMnemonic('r');
		restMask_
				.setToolTipText("Use restrictors flags values from the worksheet below");
		restMask_.setEnabled(false);

		modMask_ = new JCheckBox("modifier flags");
		modMask_.setMnemonic('M');
		modMask_
				.setToolTipText("Use modifiers flags values from the worksheet below");
		modMask_.setEnabled(false);

		layerMask_ = new JCheckBox("layers");
		layerMask_.setMnemonic('L');
		layerMask_
				.setToolTipText("Use layers from the worksheet below");
		layerMask_.setEnabled(false);

		useMask_.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				boolean enable = useMask_.isSelected();
				intMask_.setEnabled(enable);
				restMask_.setEnabled(enable);
				modMask_.setEnabled(enable);
				layerMask_.setEnabled(enable);
			}
		});

		maskCruise_ = new JTextField("  ");
		maskCruise_.setEditable(false);
		maskCruise_
				.setToolTipText("Cruise of worksheet which provides the overrides selected above");

		maskSurvey_ = new JTextField("  ");
		maskSurvey_.setEditable(false);
		maskSurvey_
				.setToolTipText("Survey of worksheet which provides the overrides selected above");

		maskWorksheet_ = new JTextField("  ");
		maskWorksheet_.setEditable(false);
		maskWorksheet_
				.setToolTipText("Worksheet which provides the overrides selected above");

		final JButton setButton = new JButton("Set Mask");
		setButton.setMnemonic('t');
		setButton
				.setToolTipText("Set the currently selected worksheet as the mask worksheet");
		setButton.setEnabled(false);
		setButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setPressed();
			}
		});
		// Set Mask is usable only while the selector reports a non-null worksheet; the Add button
		// is tied to the selection in the same way further down.
		worksheets_.addWorksheetListener(new WorksheetListener() {
			public void worksheetSelected(ClassWorksheet cw) {
				setButton.setEnabled(cw != null);
			}
		});

		Container groupPane = new Container();
		groupPane.setLayout(new GridLayout(3, 1));
		groupPane.add(new JLabel("Mask settings"));
		groupPane.add(useWs_);
		groupPane.add(useMask_);

		Container maskPane = new Box(BoxLayout.Y_AXIS);
		maskPane.add(intMask_);
		maskPane.add(restMask_);
		maskPane.add(modMask_);
		maskPane.add(layerMask_);
		maskPane.add(new JLabel("from"));
		maskPane.add(maskCruise_);
		maskPane.add(maskSurvey_);
		maskPane.add(maskWorksheet_);
		maskPane.add(setButton);

		Container maskinPane = new Box(BoxLayout.X_AXIS);
		maskinPane.add(Box.createHorizontalStrut(30));
		maskinPane.add(maskPane);

		outputDB_ = new JCheckBox("Put results in ERMS database");
		outputDB_
				.setToolTipText("Read results files and convert them to database format");
		outputDB_.setMnemonic('e');

		outputMatlab_ = new JCheckBox("Write results in matlab compatible format");
		outputMatlab_.setEnabled(false);
		outputMatlab_
				.setToolTipText("option not yet implemented");
		outputMatlab_.setMnemonic('c');

		Container outputPane = new Container();
		outputPane.setLayout(new GridLayout(0,1));
		outputPane.add(new JLabel(""));
		outputPane.add(new JLabel("Output formats"));
		outputPane.add(outputDB_);
		outputPane.add(outputMatlab_);

		Container settingPane = new Box(BoxLayout.Y_AXIS);
		settingPane.add(groupPane);
		settingPane.add(maskinPane);
		settingPane.add(outputPane);

		Container settingPanel = new Container();
		settingPanel.setLayout(new BorderLayout());
		settingPanel.add(settingPane, BorderLayout.NORTH);

		outputDir_ = new JTextField("");
		outputDir_
				.setToolTipText("Directory for egws_process to write results to");

		JLabel outputLabel = new JLabel("Output results to:");
		outputLabel.setLabelFor(outputDir_);
		outputLabel.setDisplayedMnemonic('O');

		// Shows the fixed base directory beside the editable relative name.
		JLabel outputDirectory = new JLabel(presults_);

		JButton browseButton = new JButton("Browse");
		browseButton.setToolTipText("Select directory to write results to");
		browseButton.setMnemonic('B');
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browsePressed();
			}
		});

		Container directPane = new Box(BoxLayout.X_AXIS);
		directPane.add(outputDirectory);
		directPane.add(outputDir_);

		Container dirPane = new JPanel();
		dirPane.setLayout(new BorderLayout());
		dirPane.add(outputLabel, BorderLayout.WEST);
		dirPane.add(directPane, BorderLayout.SOUTH);
		dirPane.add(browseButton, BorderLayout.EAST);

		final JButton addButton = new JButton("Add");
		addButton.setToolTipText("Add selected worksheet to list to process");
		addButton.setMnemonic('A');
		addButton.setEnabled(false);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addPressed();
			}
		});
		worksheets_.addWorksheetListener(new WorksheetListener() {
			public void worksheetSelected(ClassWorksheet cw) {
				addButton.setEnabled(cw != null);
			}
		});

		deleteButton_ = new JButton("Delete");
		deleteButton_.setToolTipText("Remove selected command from list");
		deleteButton_.setMnemonic('D');
		deleteButton_.setEnabled(false);
		deleteButton_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deletePressed();
			}
		});

		JComponent entryButtonPane = new JPanel();
		entryButtonPane.setLayout(new FlowLayout());
		entryButtonPane.add(addButton);
		entryButtonPane.add(deleteButton_);

		Container entryBottomPane = new Box(BoxLayout.Y_AXIS);
		entryBottomPane.add(dirPane);
		entryBottomPane.add(entryButtonPane);

		JComponent entryPane = new JPanel();
		entryPane.setLayout(new BorderLayout());
		entryPane.add(entryBottomPane, BorderLayout.SOUTH);
		entryPane.add(settingPanel, BorderLayout.EAST);
		entryPane.add(worksheets_, BorderLayout.CENTER);

		// elements for the list and action buttons
		eplist_ = new JList(epcommands_);
		// Selecting a command loads its settings back into the entry pane through commandSelected.
		eplist_.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				commandSelected();
			}
		});

		JButton loadButton = new JButton("Load script");
		loadButton.setMnemonic('p');
		loadButton.setToolTipText("Load commands from a script file");
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadPressed();
			}
		});

		JButton saveButton = new JButton("Save script");
		saveButton.setMnemonic('s');
		saveButton.setToolTipText("Save commands to a script file");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				savePressed();
			}
		});

		JButton execButton = new JButton("Execute");
		execButton.setMnemonic('x');
		execButton.setToolTipText("Start processing (may take a long time)");
		execButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				execPressed();
			}
		});

		JButton doneButton = new JButton("Quit");
		doneButton.setMnemonic('q');
		doneButton.setToolTipText("Quit");
		doneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				donePressed();
			}
		});

		JComponent actionButtonPane = new JPanel();
		actionButtonPane.setLayout(new FlowLayout());
		actionButtonPane.add(loadButton);
		actionButtonPane.add(new JLabel("          "));
		actionButtonPane.add(saveButton);
		actionButtonPane.add(new JLabel("          "));
		actionButtonPane.add(execButton);
		actionButtonPane.add(new JLabel("          "));
		actionButtonPane.add(doneButton);

		JComponent actionPane = new JPanel();
		actionPane.setLayout(new BorderLayout());
		actionPane.add(new JScrollPane(eplist_), BorderLayout.CENTER);
		actionPane.add(actionButtonPane, BorderLayout.SOUTH);

		JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				entryPane, actionPane);

		setLayout(new BorderLayout());
		add(mainPane, BorderLayout.CENTER);

	}

	/**
	 * Appends one command per worksheet selected in worksheets_. Each gets a results directory
	 * that neither exists under presults_ nor matches one already queued.
	 */
	protected void addPressed() {
		Object[] worksheets = worksheets_.getWorksheets();
		boolean useMask = useMask_.isSelected();

		String path = outputDir_.getText();
		String dir = path;
		for (int i = 0; i < worksheets.length; i++) {
			ClassWorksheet cw = (ClassWorksheet) worksheets[i];
	// Typed text is used as the name as it stands only for a single worksheet. Otherwise it
	// becomes a prefix to cruise, survey and worksheet joined by commas, e.g. empty text with
	// cruise C1, survey S2 and worksheet W3 gives C1,S2,W3.
	if (worksheets.length != 1 || path.equals("")) {
		dir = path + cw.getCruise() + "," + cw.getSurvey() + "," + cw;
	}
			// Loops until the name is free. Yes deletes the directory's direct files and then the
			// directory, and the check runs again. No appends an underscore. Cancel or closing the
			// dialog returns, so worksheets already added stay queued and the rest are skipped.
			while (new File(presults_, dir).exists()) {
				int delete = javax.swing.JOptionPane
						.showConfirmDialog(this, "Delete directory " + dir
								+ " now? ",
								"Process results directory already exists",
								javax.swing.JOptionPane.YES_NO_CANCEL_OPTION,
								javax.swing.JOptionPane.QUESTION_MESSAGE, null);
				if (delete == 0) {
					try {
						File togo = new File(presults_, dir);
						if (togo.isDirectory()) {
							File[] contents = togo.listFiles();
							for (int f = 0; f < contents.length; f++) {
								contents[f].delete();
							}
							togo.delete();
						}
					} catch (SecurityException e) {
						/** @todo error when trying to delete */
					}
				} else if (delete == 1) {
					dir += "_";
				} else {
					return;
				}
			}

			// After each clash a hyphen is appended and the whole queue is scanned again, until no
			// queued command uses the name. For example, with a and a- queued, a becomes a--.
			boolean changed = true;
			while (changed) {
				changed = false;
				Enumeration<?> e = epcommands_.elements();
				while (e.hasMoreElements()) {
					EgwsProcessCommand epc = (EgwsProcessCommand) e.nextElement();
					String od = epc.getOutputDirectory();
					if (dir.equals(od)) {
						dir += "-";
						changed = true;
						break;
					}
				}
			}

			EgwsProcessCommand epc;
			// Masked commands store mask_ together with the four override flags; otherwise only
			// the worksheet and directory are stored.
			if (useMask) {
				epc = new EgwsProcessCommand(cw, mask_, dir, intMask_.isSelected(),
						restMask_.isSelected(), modMask_.isSelected(), layerMask_.isSelected());
			} else {
				epc = new EgwsProcessCommand(cw, dir);
			}
			epcommands_.addElement(epc);
			// Cleared so that later Adds fall back to generated names unless a new name is typed.
			outputDir_.setText("");
		}
	}

	/**
	 * Removes every selected command; the selection is then empty, so Delete stays disabled until
	 * another command is chosen.
	 */
	protected void deletePressed() {
		Object[] remove = eplist_.getSelectedValues();
		for (int i = 0; i < remove.length; i++) {
			epcommands_.removeElement(remove[i]);
		}
		deleteButton_.setEnabled(false);
	}

	protected void setPressed() {
		mask_ = worksheets_.getWorksheet();
		setMask();
	}

	protected void setMask() {
		String cruise = "";
		String survey = "";
		String worksheet = "";
		// With no mask worksheet, the panel falls back to the worksheet's own settings and the
		// override option cannot be chosen.
		if (mask_ == null) {
			useWs_.setSelected(true);
			useMask_.setEnabled(false);
		} else {
			useMask_.setEnabled(true);
			// The first time overriding is switched on, all four flags are ticked; choices already
			// made while overriding are kept.
			if (!useMask_.isSelected()) {
				useMask_.setSelected(true);
				intMask_.setSelected(true);
				restMask_.setSelected(true);
				modMask_.setSelected(true);
				layerMask_.setSelected(true);
			}
			worksheet = mask_.toString();
			Survey surv = mask_.getSurvey();
			// Cruise and survey fields stay empty when the mask worksheet has no survey or the
			// survey has no cruise.
			if (surv != null) {
				survey = surv.toString();
				Cruise cru = surv.getCruise();
				if (cru != null) {
					cruise = cru.toString();
				}
			}
		}
		maskCruise_.setText(cruise);
		maskSurvey_.setText(survey);
		maskWorksheet_.setText(worksheet);
	}

	protected void browsePressed() {
		String defaultDir = presults_;
		JFileChooser chooser = new JFileChooser(defaultDir);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showDialog(this, "Select");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Only the chosen directory's last name element is kept, because addPressed resolves
			// the name against presults_.
			outputDir_.setText(chooser.getSelectedFile().getName());
		}
	}

	/**
	 * Appends commands parsed from every line of each chosen file, passing esms_ to the parser.
	 * Lines that yield null are skipped, and an IOException stops the files not yet read.
	 */
	protected void loadPressed() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File[] scripts = chooser.getSelectedFiles();
				for (int i = 0; i < scripts.length; i++) {
					BufferedReader in = new BufferedReader(new FileReader(
							scripts[i]));
					String line = in.readLine();
					while (line != null) {
						EgwsProcessCommand epc = EgwsProcessCommand
								.readEgwsProcessCommand(esms_, line);
						if (epc != null) {
							epcommands_.addElement(epc);
						}
						line = in.readLine();
					}
					in.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Writes one line per queued command, using each command's toString.
	 */
	protected void savePressed() {
		JFileChooser chooser = new JFileChooser();
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				PrintWriter out = new PrintWriter(new FileWriter(chooser
						.getSelectedFile()));
				Enumeration<?> e = epcommands_.elements();
				while (e.hasMoreElements()) {
					out.println(e.nextElement());
				}
				out.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Copies the queue into an array so that later edits to the list don't change the run. The
	 * control then runs on its own thread, so the window is not blocked during long processing.
	 * Results go to the database only when outputDB_ is ticked.
	 */
	protected void execPressed() {
		EgwsProcessCommand[] commands = new EgwsProcessCommand[epcommands_
				.getSize()];
		epcommands_.copyInto(commands);
		EgwsProcessControl con = new EgwsProcessControl(commands);
		if (outputDB_.isSelected()) {
			con.setConnection(erms_);
		}
		Thread thread = new Thread(con);
		thread.start();
	}

	protected void donePressed() {
		int confirm = JOptionPane.showConfirmDialog(this, "Really quit?",
				"Confirm Exit", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		// 0 is the Yes answer.
		if (confirm == 0) {
			System.exit(0);
		}
	}

	/**
	 * Shows a selected command's settings in the entry pane. For a masked command this also
	 * replaces mask_ and the override flags, so the next Add uses them. For an unmasked one, mask_
	 * is left as it was.
	 */
	protected void commandSelected() {
		EgwsProcessCommand epc = (EgwsProcessCommand) eplist_.getSelectedValue();
		if (epc == null) {
			deleteButton_.setEnabled(false);
		} else {
			deleteButton_.setEnabled(true);
			worksheets_.selectWorksheet(epc.getWorksheet());
			outputDir_.setText(epc.getOutputDirectory());
			if (epc.applyMask()) {
				useMask_.setSelected(true);
				intMask_.setSelected(epc.getIntegration());
				restMask_.setSelected(epc.getRestrictors());
				modMask_.setSelected(epc.getModifiers());
				layerMask_.setSelected(epc.getLayers());
				mask_ = epc.getMask();
				setMask();
			} else {
				useWs_.setSelected(true);
			}
		}
	}

	/** Set the database connection for reading worksheets and for writing results to database, if selected
	 * @param conn the database connection
	 */
	public void setConnection(java.sql.Connection conn) {
		// One connection serves reading worksheets and scripts and also writing results.
		esms_ = conn;
		erms_ = conn;
		worksheets_.setConnection(conn);
	}

	/**
	 * The connection is opened on a worker thread while the Swing components are built, and join
	 * waits for it before the panel receives it. An interrupt is ignored, in which case cp.conn
	 * may still be null.
	 */
	public static void main(String[] args) {
		Config.loadDefaults();
		final ConnPointer cp = new ConnPointer();
		Thread sc = new Thread(new Runnable() {
			public void run() {
				cp.conn = SelectConnection.getConnection("ESMS");
			}
		});
		sc.start();
		EgwsProcess ep = new EgwsProcess();
		JFrame frame = new JFrame("EGWS process");
		frame.getContentPane().add(ep, BorderLayout.CENTER);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		try {
			sc.join();
		} catch (java.lang.InterruptedException ie) {
		}
		ep.setConnection(cp.conn);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Mutable holder that lets the anonymous Runnable hand the connection back, since a local
	 * captured by an inner class must be final.
	 */
	protected static class ConnPointer {
		public Connection conn;
	}

}
