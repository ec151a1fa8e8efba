/*
 * Collects vessel, callsign, voyage, transect and comment details along with a file selection,
 * then runs ES60LineInfo processing on a background thread while a ProgressUI window reports
 * progress and handles cancelling. The Check button opens a FileDiff window over the chooser's
 * current directory. From there, unique files on the left can be copied into a chosen directory
 * and optionally registered, and duplicates can be deleted from either side. Widget values are
 * read when a button is pressed, and worker threads get their settings from that snapshot. main
 * applies the command-line options before showing the shared frame.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.marine.echo.data.SwathInfo;
import au.jalrara.marine.echo.data.es60.ES60LineInfo;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.LeftBox;
import au.jalrara.marine.util.filediff.FileDiff;
import au.jalrara.marine.util.filediff.FileList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public class ES60LineInfoUI extends JPanel {
	
	/**
	 * Fallback vessel list, kept when getVessels finds no resource or no valid rows. The first
	 * entry has an empty name and callsign, so the combo can start blank.
	 */
	public Vessel[] vessels = new Vessel[] {
		new Vessel("","", 0),
		new Vessel("Adriatic Pearl","", 8019928),
		new Vessel("Aoraki","ZMAO", 9494125),
		new Vessel("Antarctic Chieftain","VJT6415", 9262833),
		new Vessel("Aurora Australis","VNAA", 8717283),
		new Vessel("Austral Leader II","VHLU", 7382770),
		new Vessel("Investigator","VLMJ", 9616888),
		new Vessel("Janas","ZMTW", 9057109),
		new Vessel("Kaharoa","ZM7552", 8000898),
		new Vessel("l'Astrolabe","FHZI", 8418198),
		new Vessel("Ocean Dawn","CB8181", 8901470),
		new Vessel("Paerangi","ZMDS", 9256664),
		new Vessel("Petersen","ZMRG", 7810193),
		new Vessel("Petuna Explorer","", -1),
		new Vessel("Ramform Sovereign","9VBN9", 9390460),
		new Vessel("Rehua","ZMRE", 9147784),
		new Vessel("Riba 1","VHS6191", 9211810),
		new Vessel("Saxon Onward","VJT5748", 5314987),
		new Vessel("Saxon Progress","VM5869", 5314999),
		new Vessel("Southern Champion","VHGI", 7351147),
		new Vessel("Southern Surveyor","VLHJ", 7113002),
		new Vessel("Tangaroa","ZMFR", 9011571),
		new Vessel("Will Watch","E5WW", 7225831)
	};
	
	/**
	 * These filters are shared by the main chooser and the FileDiff built in check().
	 * datalistFilter_ is only offered in the main chooser.
	 */
	FileFilter rawoutFilter_;
	FileFilter rawFilter_;
	FileFilter outFilter_;
	FileFilter ek5Filter_;
	FileFilter datalistFilter_;
	
	/**
	 * The combo is editable, so getSelectedItem returns a Vessel when a listed entry is picked and
	 * a plain String when the user typed a name.
	 */
	JComboBox vessel_;
	JTextField callsign_;
	JTextField voyage_;
	JTextField transect_;
	JTextArea comments_;
	JCheckBox raw_;
	JCheckBox out_;
	JCheckBox keepComments_;
	JCheckBox keepStatistics_;
	DoubleSpinner interp_;
	DoubleSpinner resolution_;
	JFileChooser chooser_;
	/**
	 * The frame is created lazily by showDialog and stays null until then, so quit() does nothing
	 * before the dialog is first shown.
	 */
	JFrame dialog_;
	
	public ES60LineInfoUI() {

		// Field initialisers run before this body, so getVessels sees the built-in array and can
		// return it as the fallback.
		this.vessels = getVessels();
		
		callsign_ = new JTextField("");
		callsign_.setToolTipText("Vessel call sign to be include in .inf file");
		
		vessel_ = new JComboBox();
		vessel_.setEditable(true);
		vessel_.setMaximumRowCount(20);
		// The listener is registered before the items are added, so adding the first item, which
		// the combo model selects, already fires SELECTED and copies that vessel's callsign. Typed
		// names are Strings, fail the instanceof test and leave the callsign untouched.
		vessel_.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent ie) {
				
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					
				    Object o = vessel_.getSelectedItem();
				    if (o instanceof Vessel) {
				    	
				    	callsign_.setText(((Vessel)o).getCallsign());
				    }
				}
			}
		});
		
		for (Vessel vessel : vessels) {
			vessel_.addItem(vessel);
		}
		vessel_.setToolTipText("Vessel name");
		
		voyage_ = new JTextField("");
		voyage_.setToolTipText("Voyage identifier");
		
		transect_ = new JTextField("");
		transect_.setToolTipText("Transect");
		
		comments_ = new JTextArea("");
		comments_.setToolTipText("Text to be included as is in the generated .inf files (may be multi-line)");
		
		raw_ = new JCheckBox("Process .raw files");
		raw_.setSelected(true);

		out_ = new JCheckBox("Process .out files");
		out_.setSelected(false);
		
		keepComments_ = new JCheckBox("Keep old comments");
		keepComments_.setToolTipText("If an existing .inf file exists use the vessel, voyages etc from it (not those above)");
		keepComments_.setSelected(false);
		
		keepStatistics_ = new JCheckBox("Keep statistics");
		keepStatistics_.setToolTipText("If an existing .inf file exists keep its channel statistics and don't generate a new .gps.csv (much faster)");
		keepStatistics_.setSelected(false);
		
		// Both spinners are in seconds; process() and copy() multiply by 1000 and truncate to
		// whole milliseconds, so 10.0 becomes 10000.
		interp_ = new DoubleSpinner(0.0,6,"Number of seconds to interpolate GPS points");
		resolution_ = new DoubleSpinner(10.0,6,"Resolution of output GPS data in seconds");
		
		// Setup the chooser
		//
		chooser_ = new JFileChooser(System.getProperty(
				"RegistrationDirectory", System.getProperty(
						"ProcessDirectory", "")));
		chooser_.setMultiSelectionEnabled(true);
		chooser_.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		// The approve and cancel buttons are hidden because the panel's own buttons act on
		// getSelectedFiles directly.
		chooser_.setControlButtonsAreShown(false);
		
		// Set the ENTER key to approve the selection
		//
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Input map 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Enter approves while focus is
		// anywhere inside the chooser, such as the file name field.
		chooser_.getInputMap(1).put(enter, "approveSelection");
		
		// chooserAction only reacts to cancel, which closes the main window; approve events reach
		// it but change nothing.
		chooser_.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				
				chooserAction(ae);
			}
		});

		// Each filter matches on the lowercased name suffix, so "A.RAW" is accepted too.
		// Directories always pass so the user can still navigate.
		rawoutFilter_ = new FileFilter() {
		    //Accept directories and .raw and .out files.
		    public boolean accept(File file) {
		        if (file.isDirectory() ||
		        	file.getName().toLowerCase().endsWith(".raw") ||
		            file.getName().toLowerCase().endsWith(".out")) {
		            return true;
		        }
		        return false;
		    }
		    //The description of this filter
		    public String getDescription() {
		        return "*.raw, *.out ES60 files";
		    }
		};
		rawFilter_ = new FileFilter() {
		    //Accept directories and .raw files.
		    public boolean accept(File file) {
		        if (file.isDirectory() ||
		        	file.getName().toLowerCase().endsWith(".raw")) {
		            return true;
		        }
		        return false;
		    }
		    //The description of this filter
		    public String getDescription() {
		        return "*.raw ES60 files";
		    }
		};
		outFilter_ = new FileFilter() {
		    //Accept directories and .out files.
		    public boolean accept(File file) {
		        if (file.isDirectory() ||
		            file.getName().toLowerCase().endsWith(".out")) {
		            return true;
		        }
		        return false;
		    }
		    //The description of this filter
		    public String getDescription() {
		        return "*.out ES60 files";
		    }
		};
		ek5Filter_ = new FileFilter() {
		    //Accept directories and .ek5 files.
		    public boolean accept(File file) {
		        if (file.isDirectory() ||
		            file.getName().toLowerCase().endsWith(".ek5")) {
		            return true;
		        }
		        return false;
		    }
		    //The description of this filter
		    public String getDescription() {
		        return "*.ek5 EK500 files";
		    }
		};
		datalistFilter_ = new FileFilter() {
		    //Accept directories and .mb-1 and .txt files.
		    public boolean accept(File file) {
		        if (file.isDirectory() ||
		            file.getName().toLowerCase().endsWith(".mb-1") ||
		            file.getName().toLowerCase().endsWith(".txt")) {
		            return true;
		        }
		        return false;
		    }
		    //The description of this filter
		    public String getDescription() {
		        return "*.mb-1, *.txt datalist files";
		    }
		};

		chooser_.addChoosableFileFilter(rawoutFilter_);
		chooser_.addChoosableFileFilter(rawFilter_);
		chooser_.addChoosableFileFilter(outFilter_);
		chooser_.addChoosableFileFilter(ek5Filter_);
		chooser_.addChoosableFileFilter(datalistFilter_);
		// The combined .raw/.out filter is the initial choice, matching the default where only
		// .raw processing is ticked.
		chooser_.setFileFilter(rawoutFilter_);
		
		// The buttons
		//
		JButton view = new JButton("View");
		view.setToolTipText("Show the existing .inf file for the selected file(s)");
		view.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				
				view();
			}
		});
		
		JButton check = new JButton("Check");
		check.setToolTipText("Run the file differencing program to check for duplicates");
		check.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				
				check();
			}
		});

		JButton process = new JButton("Process");
		process.setToolTipText("Generate .inf and .gps.csv files for the selected file(s)");
		process.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				process();
			}
		});
		
		JButton quit = new JButton("Quit");
		quit.setToolTipText("Quit the registration application, running processes will not be affected.");
		quit.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				quit();
			}
		});
		

		// Layout the user interface
		//
		
		JComponent labels = new JPanel(new GridLayout(0,1));
		// Labels and fields sit in parallel single-column grids whose rows line up one to one. The
		// Comments row gets an empty placeholder field because the text area is laid out below.
		JComponent fields = new JPanel(new GridLayout(0,1));
		
		labels.add(new JLabel("Vessel: "));
		fields.add(vessel_);
		
		labels.add(new JLabel("Callsign: "));
		fields.add(callsign_);
		
		labels.add(new JLabel("Voyage: "));
		fields.add(voyage_);
		
		labels.add(new JLabel("Transect: "));
		fields.add(transect_);
		
		labels.add(new JLabel("Comments:"));
		fields.add(new JLabel(""));
		
		Box top = new Box(BoxLayout.LINE_AXIS);
		top.add(labels);
		top.add(fields);
		
		Box commentPane = new Box(BoxLayout.LINE_AXIS);
		commentPane.add(new JScrollPane(comments_));
		// The 50 pixel high rigid area gives the comment row a minimum height even when the text
		// area is empty.
		commentPane.add(Box.createRigidArea(new Dimension(0,50)));
		
		JComponent checkPane = new JPanel(new GridLayout(0,1));
		checkPane.add(new LeftBox(raw_));
		checkPane.add(new LeftBox(out_));
		checkPane.add(new LeftBox(keepComments_));
		checkPane.add(new LeftBox(keepStatistics_));

		Box interpPane = new Box(BoxLayout.LINE_AXIS);
		interpPane.add(new JLabel("Interpolate GPS every "));
		interpPane.add(interp_);
		interpPane.add(new JLabel(" seconds"));
		interpPane.add(Box.createGlue());
		
		Box resoltnPane = new Box(BoxLayout.LINE_AXIS);
		resoltnPane.add(new JLabel("GPS resolution "));
		resoltnPane.add(resolution_);
		resoltnPane.add(new JLabel(" seconds"));
		resoltnPane.add(Box.createGlue());
		
		JComponent gpsPane = new JPanel(new GridLayout(0,1));
		gpsPane.add(interpPane);
		gpsPane.add(resoltnPane);
		// Two blank labels pad the GPS column to four rows, matching the four check boxes beside
		// it.
		gpsPane.add(new JLabel(""));
		gpsPane.add(new JLabel(""));
		
		Box midPane = new Box(BoxLayout.LINE_AXIS);
		midPane.add(checkPane);
		midPane.add(gpsPane);
		
		Box buttonPane = new Box(BoxLayout.LINE_AXIS);
		buttonPane.add(new JLabel("  "));
		buttonPane.add(view);
		buttonPane.add(new JLabel(" "));
		buttonPane.add(check);
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(process);
		buttonPane.add(new JLabel(" "));
		buttonPane.add(quit);
		buttonPane.add(new JLabel("  "));
			
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(top);
		add(commentPane);
		add(midPane);
		add(chooser_);
		add(buttonPane);
		setBorder(new EmptyBorder(5,5,5,5));
	}
	
	/**
	 * Reads "name,callsign,imo" rows from the vessels.txt resource, trimming each field; extra
	 * fields are ignored. Rows with fewer than three fields, or an IMO that is not an integer, are
	 * skipped. For example, " Foo , ABC , 123" gives Vessel("Foo", "ABC", 123). A name containing
	 * a comma shifts the fields and is usually skipped when the third field fails to parse.
	 */
	private Vessel[] getVessels() {

		Vessel[] retval = this.vessels;
		InputStream in = ClassLoader.getSystemResourceAsStream("vessels.txt");

		if (in != null) {
			
			ArrayList<Vessel> ships = new ArrayList<Vessel>();
			BufferedReader read = new BufferedReader(new InputStreamReader(in));
			try {

				String line = read.readLine();
				while (line != null) {
					String[] split = line.split(",");
					if (split.length > 2) {
						try {
							int imo = Integer.parseInt(split[2].trim());
							ships.add(new Vessel(split[0].trim(), split[1].trim(), imo));
						}
						catch (NumberFormatException nfe) {}
					}
					line = read.readLine();
				}
			}
			catch (IOException e) { e.printStackTrace(); }
			finally {
				// The reader is closed in finally, so the resource stream is released even when
				// reading fails partway through.
				try { read.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			
			// If the resource is missing or no row survives parsing, the built-in array is
			// returned unchanged.
			if (ships.size() > 0) retval = ships.toArray(new Vessel[0]);
		}
		return retval;
	}
	
	/**
	 * Only the main frame is hidden and disposed; worker threads and their progress windows keep
	 * running.
	 */
	protected void quit() {
		
		if (dialog_ != null) {
			dialog_.setVisible(false);
			dialog_.dispose();
		}
	}

	protected void process() {

		// All widget values are captured here on the event thread, then handed to a new thread so
		// the interface stays responsive during long runs.
		final ES60LineInfo li = new ES60LineInfo();
		
		// toString works for both a Vessel, giving its name, and a typed String.
		li.setVessel(vessel_.getSelectedItem().toString().trim());
		li.setCallsign(callsign_.getText().trim());
		li.setVoyage(voyage_.getText().trim());
		li.setTransect(transect_.getText().trim());
		li.setComments(comments_.getText());

		final File[] selection = chooser_.getSelectedFiles();
		final boolean doRaw = raw_.isSelected();
		final boolean doOut = out_.isSelected();
		final boolean keepCmt = keepComments_.isSelected();
		final boolean keepStt = keepStatistics_.isSelected();
		// Seconds become milliseconds with truncation: 0.0015 s gives 1 ms and 6.0 gives 6000.
		final int interpolate = (int)(interp_.getValue() * 1000);
		final int resolution = (int)(resolution_.getValue() * 1000);
		
		new Thread(new Runnable() {

			public void run() {

				process(li, selection, doRaw, doOut, keepCmt, keepStt, interpolate, resolution);
			}
			
		}).start();
	}
	
	protected void view() {
		
		// For each selected file, a name ending in ".inf" (case-sensitive) is used as is;
		// otherwise ".inf" is appended to the canonical path, so "a.raw" looks for "a.raw.inf".
		// Files without an .inf are skipped silently, and IOExceptions are ignored per file.
		File[] selection = chooser_.getSelectedFiles();
		for (File file : selection) {
			
			try {
				File inf = file.getName().endsWith(".inf") ? file : new File(file.getCanonicalPath() + ".inf");
				if (inf.isFile()) {
					
					SwathInfo info = new SwathInfo(inf);
					JFrame viewer = new JFrame(inf.getName());
					viewer.setContentPane((JComponent)info.getDisplay());
					viewer.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					viewer.pack();
					viewer.setVisible(true);
				}
			}
			catch (IOException ioe) {
			}
		}
	}

	/**
	 * Builds a FileDiff window whose left side (index 0) starts at the chooser's current
	 * directory. Its right side (index 1) is configured below as the copy target.
	 */
	protected void check() {
		
		// Create the difference object
		//
		FileDiff diff = new FileDiff();
		diff.addFileFilter(rawoutFilter_);
		diff.addFileFilter(rawFilter_);
		diff.addFileFilter(outFilter_);
		diff.addFileFilter(ek5Filter_);
		diff.setFileFilter(rawoutFilter_);
		diff.setDirectory(chooser_.getCurrentDirectory(), -1);
		
		// A file filter which accepts only directories
		//
		FileFilter dirs = new FileFilter() {
			
			public boolean accept(File file) {
				return file.isDirectory();
			}
			
			public String getDescription() {
				return "Directories only";
			}
		};

		// A file filter which accepts directories and file list files
		//
		FileFilter lists = new FileFilter() {
			
			public boolean accept(File file) {
				String name = file.getName().toLowerCase();
				return file.isDirectory() ||
						name.endsWith(".mb-1") ||
						name.endsWith(".tvf") ||
						name.endsWith(".tv") ||
						name.endsWith(".txt") ||
						name.endsWith(".lst") ||
						name.endsWith(".dir");
			}
			
			public String getDescription() {
				return "File lists, *.mb-1 *.txt *.lst *.tvf";
			}
		};

		// Configure the second chooser panel to show directories by default, with file lists as an option
		//
		JFileChooser right = diff.getChooser(1);
		right.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		right.addChoosableFileFilter(lists);
		// The right chooser shows directories by default, with file-list files as an alternative
		// filter.
		right.setFileFilter(dirs);
		
		// Add a copy button which will copy all the unique files found on the left source to a directory
		// chosen starting from the right hand directory.
		// 
		JButton copy = new JButton("Copy");
		copy.setToolTipText("Copy unique files and register if the registration option is ticked");
		final JCheckBox register = new JCheckBox("and register to vessel ");
		register.setToolTipText("If checked, a copy will also register the copied files using the vessel and callsign for the selected vessel");
		register.setMinimumSize(new Dimension(
				register.getPreferredSize().height,
				register.getPreferredSize().height) );
		// This combo is built from the vessels array as it stood at construction, so vessels added
		// or cleared through addVessel or clearVessels do not appear here.
		final JComboBox vessel = new JComboBox(vessels);
		
		copy.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				
				copy(register.isSelected(), vessel.getSelectedItem(), diff);
			}
		});
		
		Box regPane = new Box(BoxLayout.LINE_AXIS);
		regPane.add(register);
		regPane.add(vessel);
		
		Box copyPane = new Box(BoxLayout.PAGE_AXIS);
		copyPane.add(new CenteredBox(copy));
		copyPane.add(regPane);
		
		// The copy controls go in action panel 0 and the delete buttons in panel 2 of the
		// FileDiff.
		diff.setActionPanel(0, copyPane);
		
		// Now add buttons to delete all duplicated files from the left or right file lists
		//
		JButton deleteLeft = new JButton("Delete duplicates from <");
		deleteLeft.setToolTipText("Delete all files which are duplicates from the left source directories");
		deleteLeft.setMinimumSize(new Dimension(
				0,
				deleteLeft.getPreferredSize().height) );
		deleteLeft.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				
				diff.deleteDuplicates(0);
			}
		});

		JButton deleteRight = new JButton("Delete duplicates from >");
		deleteRight.setToolTipText("Delete all files which are duplicates from the right source directories");
		deleteRight.setMinimumSize(new Dimension(
				0,
				deleteRight.getPreferredSize().height) );
		deleteRight.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				
				diff.deleteDuplicates(1);
			}
		});
		
		Box deletePane = new Box(BoxLayout.LINE_AXIS);
		deletePane.add(deleteLeft);
		deletePane.add(Box.createHorizontalGlue());
		deletePane.add(deleteRight);
		
		diff.setActionPanel(2, deletePane);

		// Then put the difference program and buttons into a frame to be viewed
		// 
		JFrame frame = new JFrame("File difference");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setContentPane(diff);
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * Takes the left side's file lists and returns at once if there are none. It opens a directory
	 * chooser at the right side's directory, then copies the first file of each list into the
	 * chosen directory under its own name. The chosen directory must exist or be creatable by
	 * mkdir, which makes a single level only. The copy runs on a thread named after the
	 * destination, so the event thread is not blocked.
	 */
	protected void copy(final boolean register, final Object vessel, final FileDiff diff) {
		
		FileList[] source = diff.getFileLists(0);
		if (source.length == 0) return;
		
		File dir = new File(diff.getDirectories(1));
		JFileChooser destination = new JFileChooser(dir);
		destination.setCurrentDirectory(dir);
		destination.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (destination.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			
			File dest = destination.getSelectedFile();
			
			// A single failed mkdir ends the copy with an error dialog and starts no thread.
			if (dest.isDirectory() || dest.mkdir()) {
				
				final File src[] = new File[source.length];
				final File dst[] = new File[source.length];
				
				for (int i = 0; i < source.length; i++) {
					
					src[i] = source[i].first();
					dst[i] = new File(dest, src[i].getName());
				}
				
				new Thread(new Runnable() {
					
					public void run() {
						
						copy(src, dst, register, vessel);
					}
				}, "Copying to " + dest.getAbsolutePath()).start();
			}
			else {
				
				JOptionPane.showMessageDialog(
						this,
						"Unable to create directory " + dest.getAbsolutePath(),
						"Not a directory", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Worker for copy(): copies each file through a 4 KB buffer, then, if registering, processes
	 * the copy with raw and out handling on and both keep options off. An IOException on one file
	 * is reported and the loop moves on. Cancelling, which surfaces as InterruptedException from
	 * the progress callback, ends the whole run. The interpolation and resolution spinners are
	 * read here, on the worker thread, at copy time.
	 */
	protected void copy(File[] source, File[] dest, boolean register, Object vessel) {
		
		ProgressUI progress = new ProgressUI(source.length);
		
		ES60LineInfo li = null;
		if (register) {
			
			li = new ES60LineInfo();
			// The instanceof test also rejects null. For any other item, li carries no vessel or
			// callsign.
			if ((vessel != null) && (vessel instanceof Vessel)) {
				
				li.setVessel(vessel.toString());
				li.setCallsign(((Vessel)vessel).getCallsign());
			}
		}
		int interpolation = (int)(interp_.getValue() * 1000);
		int resolution = (int)(resolution_.getValue() * 1000);
		
		byte[] buffer = new byte[4096];
		int buf = 0;
		
		try {
			for (int i = 0; i < source.length; i++)
				try {
					
					// The overall bar shows files completed before this one; progress() then
					// scales it by steps within the file.
					progress.setDone(i);
					progress.setText(source[i].getName());
					
					FileInputStream in = new FileInputStream(source[i]);
					OutputStream out = new BufferedOutputStream(new FileOutputStream(dest[i]));
					
					try {
						while ((buf = in.read(buffer)) != -1) out.write(buffer, 0, buf);
					}
					finally {
						in.close();
						out.close();
					}
					
					if (register) {

						li.process(dest[i].getAbsolutePath(), true, true, false, false, interpolation, resolution, progress);
					}
				}
				catch (IOException ioe) {
					
					progress.alert(dest[i].getAbsolutePath() + ": " + ioe);
				}
			
			// A final pass runs over the destination directory, the parent of dest[0], after all
			// copies. The length check keeps dest[0] from failing on an empty array.
			if (register && (dest.length > 0)) {
				
				li.process(dest[0].getParent(), false, false, true, false, interpolation, resolution, progress);
			}

			progress.setDone(source.length);
			progress.setText("DONE");
		}
		catch (InterruptedException ie) {
			
			progress.setText("ABORTED");
		}
		catch (IOException ioe) {
			
			progress.alert(dest[0].getParent() + ": " + ioe);
		}

		progress.setFinished();
	}

	/**
	 * The chooser sends CANCEL_SELECTION, for example on Escape, which closes the main window.
	 */
	protected void chooserAction(ActionEvent ae) {
		
		if (JFileChooser.CANCEL_SELECTION.equals(ae.getActionCommand())) {
			
			quit();
		}
	}
	
	/**
	 * Worker for process(): each path goes to li.process in turn. Per-file IOExceptions are
	 * appended to the progress messages and the loop continues. InterruptedException from a cancel
	 * stops the run and shows ABORTED, and any other exception stops it with its text shown.
	 * setFinished is always reached, so the Cancel button turns into OK.
	 */
	protected void process(ES60LineInfo li, File[] files, boolean doRaw, boolean doOut, boolean keepV, boolean keepS, int interpolate, int resolution) {

		ProgressUI progress = new ProgressUI(files.length);
		
		try {
			for (int i = 0; i < files.length; i++) {
				
				progress.setDone(i);
				String name = files[i].getAbsolutePath();
				progress.setText(name);
				
				try {
					
					li.process(name, doRaw, doOut, keepV, keepS, interpolate, resolution, progress);
				}
				catch (IOException ioe) {
					
					progress.alert(name + ": " + ioe);
				}
			}
			
			// Setting done to the file count fills the overall bar once every file has been
			// handled.
			progress.setDone(files.length);
			progress.setText("DONE");
		}
		catch (InterruptedException e) {
			
			progress.setText("ABORTED");
		}
		catch (Exception e) {
			
			progress.setText("Error " + e);
			e.printStackTrace();
		}
		
		progress.setFinished();
	}
	
	/**
	 * Add a vessel to the vessel list
	 * 
	 * @param name vessel's name
	 * @param callsign vessel's callsign
	 * @param imo vessel's IMO number
	 */
	public void addVessel(String name, String callsign, int imo) {
		
		// Only the main combo changes; the vessels array used by check() is left as it was.
		this.vessel_.addItem(new Vessel(name, callsign, imo));
	}
	
	/**
	 * Clear the existing vessel list
	 */
	public void clearVessels() {
		
		this.vessel_.removeAllItems();
	}
	
	/**
	 * One frame is created and then reused on every call, since the panel is its content pane and
	 * can sit in only one container.
	 */
	public void showDialog() {
		
		if (dialog_ == null) {
			dialog_ = new JFrame("ES60 Registration");
			dialog_.setContentPane(this);
			dialog_.pack();
			dialog_.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}
		dialog_.setVisible(true);
	}
	
	public static void main(String[] args) {
		
		ES60LineInfoUI ui = new ES60LineInfoUI();
		// Options are case-insensitive and accept the value attached ("-cABC") or as the next
		// argument, which is then skipped. Unknown options take no value.
		if (args != null) for (int arg = 0; arg < args.length; arg++) {
			
			String token = args[arg].toLowerCase();
			if (token.startsWith("-") && (token.length() > 1)) {
				
				char opt = token.charAt(1);
				String optarg = null;
				int used = 0;
				// The value is cut from args[arg] rather than the lowercased token, so its case is
				// kept: "-VFoo" gives option 'v' and value "Foo".
				if (token.length() > 2) optarg = args[arg].substring(2);
				else if ((arg+1) < args.length) { optarg = args[arg+1]; used = 1; }
				
				switch (opt) {
				
				case 'c':
					ui.callsign_.setText(optarg);
					arg += used;
					break;
					
				case 'v':
					// Selecting by String leaves the typed name shown in the editable combo,
					// because Vessel does not override equals and a String never matches a Vessel.
					// The listener's instanceof test then fails, so a callsign set with -c is not
					// overwritten whatever the argument order.
					ui.vessel_.setSelectedItem(optarg);
					arg += used;
					break;
					
				case 'y':
					ui.voyage_.setText(optarg);
					arg += used;
					break;
					
				default:
					break;
				}
			}
		}
		
		ui.showDialog();
	}
	
	/**
	 * An inner, non-static class holding one vessel entry. toString returns the name, which is
	 * what the combo displays and what process() stores as the vessel. The IMO number is stored
	 * but not read anywhere in this file.
	 */
	public class Vessel {
		
		String name;
		String callsign;
		int imo;
		
		public Vessel(String name, String callsign, int imo) {
			
			this.name = name;
			this.callsign = callsign;
			this.imo = imo;
		}
		
		public String toString() {
			return this.name;
		}
		
		public String getCallsign() {
			return this.callsign;
		}
	}

	/**
	 * Creates and shows its own frame in the constructor and is driven by worker threads through
	 * the ES60LineInfo.Progress callbacks. The top bar counts files and the lower bar tracks steps
	 * within one file. Cancel only sets a flag, and the next progress() call turns it into an
	 * InterruptedException, so work stops at the next callback rather than immediately. After
	 * setFinished the button reads OK and a press closes the window.
	 */
	public static class ProgressUI extends JPanel implements ES60LineInfo.Progress {

		JProgressBar progress;
		JProgressBar detailProgress;
		JTextField current;
		JTextField currentFile;
		JTextArea message;
		JButton cancelButton;
		JFrame frame;
		int todo;
		int done;
		
		boolean cancelled = false;
		boolean fini = false;
				
		public ProgressUI(int filecount) {
			super(new BorderLayout());
			
			todo = filecount;
			progress = new JProgressBar(0, filecount);
			detailProgress = new JProgressBar(0, 100);
			currentFile = new JTextField("");
			currentFile.setEditable(false);
			
			// Placeholder text shown until the first setText call replaces it with a path.
			current = new JTextField("This field holds the full path of the file being processed");
			current.setEditable(false);
			message = new JTextArea(" ",3,80);
			message.setEditable(false);
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent ae) {
					
					cancelled = true;
					// Before setFinished a press only requests a stop; afterwards it closes the
					// frame.
					if (fini) quit();
				}
			});
			Box northPane = new Box(BoxLayout.PAGE_AXIS);
			northPane.add(progress);
			northPane.add(current);
			northPane.add(detailProgress);
			northPane.add(currentFile);
			
			add(northPane, BorderLayout.NORTH);
			add(new JScrollPane(message), BorderLayout.CENTER);
			add(new CenteredBox(cancelButton), BorderLayout.SOUTH);
			
			frame = new JFrame("ES60 processing status");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setContentPane(this);
			frame.pack();
			frame.setVisible(true);
		}
		
		/**
		 * setMaximum and setValue act on the overall bar, not on the per-file detail bar.
		 */
		public void setMaximum(int max) {
			
			progress.setMaximum(max);
		}
		
		public void setValue(int val) {
			
			progress.setValue(val);
		}
		
		public void setText(String text) {
			
			current.setText(text);
		}
		
		public void setDone(int done) {
			
			this.done = done;
			progress.setMaximum(todo);
			progress.setValue(done);
		}
		
		public void setFinished() {
			
			cancelButton.setText("OK");
			fini = true;
		}
		
		public void quit() {
			
			frame.setVisible(false);
			frame.dispose();
		}
		
		public void alert(String text) {
			
			// Each alert is appended as a new line, so earlier messages stay visible.
			message.setText(message.getText() + "\n" + text);
		}
		
		public void progress(boolean detail, int step, int total, String message) throws InterruptedException {
			
			if (cancelled) throw new InterruptedException("User cancelled");
			
			currentFile.setText(message);
			if (detail) {
				
				detailProgress.setMaximum(total);
				detailProgress.setValue(step);
			}
			else {
				progress.setMaximum(todo * total);
				progress.setValue((done * total) + step);
			}
		}
	}
}
