/*
 * Provides a Swing tab that loads CTD profiles from files, plots each profile as a point on a map
 * layer, and writes selected profiles out as ascii sound velocity or absorption profiles. The
 * constructor builds the form. browsePressed puts each chosen path into fileName_ and calls
 * loadPressed. getUserSelection turns the form into Properties keyed by an ident_.dataset. prefix,
 * and loadDataSet reads those keys back to build a layer. Loaded layers are held in trackMap_,
 * keyed by their CtdFile. The recolour methods and saveASVP work from that map or from the table
 * selection, and they lock trackMap_ while reading or changing it.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolIcon;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.climatology.Climatology;
import au.jalrara.marine.echo.ctd.CtdBin;
import au.jalrara.marine.echo.ctd.CtdFile;
import au.jalrara.marine.echo.ctd.CtdProfile;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.LeftBox;
import au.jalrara.marine.util.RightBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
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
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * The form widgets are kept as fields so that getUserSelection, the recolour methods and saveASVP
 * can read their current values long after the constructor has run.
 */
public class CtdLoader extends AbstractDataLoader{

	protected JTextField fileName_;
	protected DoubleSpinner depth_;
	protected JCheckBox near_;
	protected TimestampSpinner start_;
	protected TimestampSpinner end_;
	protected JList attributes_;

	/**
	 * These save-related fields stay null until getSavePane runs, which saveASVP triggers on its
	 * first call. browseClimat, browseSave and checkClimate depend on that having happened.
	 */
	protected JFileChooser saveChooser_;
	protected JFileChooser climatologyChooser_;
	protected JCheckBox extend_;
	protected JCheckBox useClimatology_;
	protected JTextField climatology_;
	protected JTextField saveDir_;
	protected JRadioButton detailedFileNames_;
	protected JCheckBox asvp_;
	protected JCheckBox asap_;
	protected JCheckBox dasap_;
	protected JComponent savePane_;

	public CtdLoader(){
		tabName_ = "CTD";
		tabTooltip_ = "ctd files";
		tabIcon_ = new SymbolIcon(SampleSymbols.CTD, Color.BLACK);

		fileName_ = new JTextField("");
		fileName_.setToolTipText("Name of file containing CTD data");
		Dimension fileNameSize = fileName_.getPreferredSize();
		// An unbounded maximum width lets the vertical box stretch the field across the pane,
		// while its height stays at the preferred value.
		fileNameSize.width = Integer.MAX_VALUE;
		fileName_.setMaximumSize(fileNameSize);
		JButton browseButton = new JButton("Browse");
		browseButton.setToolTipText("Select CTD file");
		browseButton.setMnemonic('B');
		browseButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				browsePressed();
			}
		});
		JComponent filePane = new Box(BoxLayout.Y_AXIS);
		filePane.setBorder(new TitledBorder("File name"));
		filePane.add(fileName_);
		filePane.add(browseButton);
		// An alignment of 1.0 places the button against the right edge of the vertical box.
		browseButton.setAlignmentX(1.0f);

		// The entries are CtdProfile.PlotSet values. recolour acts only on a selection of that
		// type, and with nothing selected it falls back to plain black.
		attributes_ = new JList(CtdProfile.PLOT_SETS);
		attributes_.setToolTipText("Selected an attribute to use for colouring");
		attributes_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		depth_ = new DoubleSpinner(0.0, 3, "Depth of data to colour by");
		depth_.setMaximumSize(depth_.getPreferredSize());
		JLabel depthLabel = new JLabel("Depth: ");
		depthLabel.setDisplayedMnemonic('D');
		depthLabel.setLabelFor(depth_);
		Box depthPane = new Box(BoxLayout.X_AXIS);
		depthPane.add(depthLabel);
		depthPane.add(depth_);
		near_ = new JCheckBox("Use Nearest");
		near_.setToolTipText("If there is no data for this depth use the nearest available depth");
		near_.setMnemonic('N');
		JComponent colourPane = initColourPane();

		JComponent boundPane = initBoundsPane();
		boundPane.setBorder(new TitledBorder("Geographic bounds"));

		// Truncates the current time to whole days since the epoch, which is midnight UTC. For
		// example, 1,000,000,000,000 ms divides to 11574 days, and 11574 times 86,400,000 gives
		// 999,993,600,000 ms.
		long today = 86400000L * (System.currentTimeMillis()/86400000L);
		start_ = new TimestampSpinner(new Date(today), 0.0, "Start of data to load");
		// Both spinners start at the same instant, so getUserSelection stores no time range until
		// end is moved past start.
		end_ = new TimestampSpinner(new Date(today), 0.0, "End of data to load");

		JButton asvp = new JButton("Write .asvp");
		asvp.setToolTipText("Write a SIMRAD ascii sound velocity profile (.asvp) file from this profile");
		asvp.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				saveASVP();
			}
		});

		datasetTable_ = initDatasetTable(new TrackMapTableModel("CTD", true, true, true));

		loadButton_ = initLoadButton();
		removeDatasetButton_ = initRemoveDatasetButton();
		removeAllButton_ = initRemoveAllButton();
		cancelButton_ = initCancelButton();
		recolourAllButton_ = initRecolourAllButton();
		recolourButton_ = initRecolourButton();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(filePane);
		add(boundPane);
		add(start_);
		add(end_);
		add(new JScrollPane(attributes_));
		add(depthPane);
		add(near_);
		add(colourPane);
		add(new JPanel(new BorderLayout()));
		add(new JScrollPane(datasetTable_));
		add(new CenteredBox(asvp));
		add(new CenteredBox(loadButton_));
		add(new CenteredBox(cancelButton_));
		add(new CenteredBox(removeDatasetButton_));
		add(new CenteredBox(removeAllButton_));
		add(new CenteredBox(recolourButton_));
		add(new CenteredBox(recolourAllButton_));

		// Sets the preferred width to 200 pixels and keeps the preferred height; the unbounded
		// maximum width set earlier still applies.
		Dimension prefSize = fileName_.getPreferredSize();
		prefSize.setSize(200.0, prefSize.getHeight());
		fileName_.setPreferredSize(prefSize);
	}

	protected void browsePressed(){
		// When the field is empty, the chooser starts at the mountpoint system property. Otherwise
		// it starts at the typed path, or at that path's parent folder when the path is not a
		// directory.
		String dir = fileName_.getText();
		if ("".equals(dir))
			dir = System.getProperty("mountpoint");
		else {
			File d = new File (dir);
			if (!d.isDirectory()) dir = d.getParent();
		}
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setDialogTitle("Select CTD file");
		// With several files selected, each path is put into fileName_ and loaded in turn, so the
		// field ends up showing the last file.
		chooser.setMultiSelectionEnabled(true);
		chooser.addChoosableFileFilter(new FileFilter(){
			public String getDescription() {return "CTD text dump file";}
			public boolean accept(File f){
				if (f.isDirectory())
					return true;
				String name = f.getName().toLowerCase();
				int len = name.length();
				// The name is lowercased first, so '.TXT' also matches. At least one character
				// must come before the suffix: 'a.txt' (length 5) passes, but '.txt' alone does
				// not.
				if (len < 5)
					return false;
				String suffix = name.substring(len - 4, len);
				return (".txt".equals(suffix));
			}
		});
		chooser.addChoosableFileFilter(new FileFilter(){
			public String getDescription() {return "XBT NetCDF drop file";}
			public boolean accept(File f){
				if (f.isDirectory())
					return true;
				String name = f.getName().toLowerCase();
				// Matches names such as 'DROP042.nc' in any case; directories stay visible so the
				// user can navigate.
				if (name.startsWith("drop") && name.endsWith(".nc"))
					return true;
				return (false);
			}
		});
		chooser.addChoosableFileFilter(new FileFilter(){
			public String getDescription() {return "CTD NetCDF average file";}
			public boolean accept(File f){
				if (f.isDirectory())
					return true;
				String name = f.getName().toLowerCase();
				// Accepts any name ending in 'avg.nc', such as 'stationavg.nc'.
				return name.endsWith("avg.nc");
			}
		});
		chooser.setApproveButtonText("Load");
		chooser.setApproveButtonToolTipText("Load CTD data from selected file");
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File[] files = chooser.getSelectedFiles();
			for (int i = 0; i < files.length; i++){
				fileName_.setText(files[i].getPath());
				loadPressed();
			}
		}
	}

	/**
	 * Builds the save asvp pane and its components.
	 */
	protected JComponent getSavePane(){
		JComponent retval = new Box (BoxLayout.PAGE_AXIS);
		// The defaults are: extension on, .asvp output on, both .asap outputs off, and detailed
		// file names chosen.
		extend_ = new JCheckBox("Extend to 12,000 m");
		extend_.setToolTipText("Extend the profile to 12,000m using predefined constants");
		extend_.setSelected(true);

		useClimatology_ = new JCheckBox("Use climatology");
		useClimatology_.setToolTipText("Extend the profile using climatology data from the selected climatology file");
		// Fires on both tick and untick, and opens the climatology chooser whenever the typed path
		// is not an existing file.
		useClimatology_.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				File candidate = new File (climatology_.getText());
				if (! candidate.isFile()) browseClimat();
			}
		});
		climatology_ = new JTextField("");
		JButton climBrowseButton = new JButton("Browse");
		climBrowseButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				browseClimat();
			}
		});
		saveDir_ = new JTextField("");
		JButton saveBrowseButton = new JButton("Browse");
		saveBrowseButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				browseSave();
			}
		});
		asvp_ = new JCheckBox("Generate ascii sound velocity profiles (.asvp)");
		asvp_.setSelected(true);
		asap_ = new JCheckBox("Generate ascii sound absorption profiles (.asap) [Francois]");
		dasap_ = new JCheckBox("Generate ascii sound absorption profiles (.asap) [Doonan]");
		ButtonGroup nameFormat = new ButtonGroup();
		detailedFileNames_ = new JRadioButton("Build details into file names");
		JRadioButton useFileNames = new JRadioButton("Use CTD file names (with different extensions)");
		nameFormat.add(detailedFileNames_);
		nameFormat.add(useFileNames);
		detailedFileNames_.setSelected(true);

		saveChooser_ = new JFileChooser();
		// saveASVP switches this to directories only whenever the number of selected profiles is
		// not exactly one.
		saveChooser_.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		saveChooser_.setBorder(new TitledBorder("Save profile as"));

		climatologyChooser_ = new JFileChooser();
		climatologyChooser_.addChoosableFileFilter(new FileFilter(){
			// Hides files whose names do not end in .nc (in any case) but keeps directories so the
			// user can browse.
			public boolean accept (File f){
				if (!f.isDirectory() &&
						! f.getName().toLowerCase().endsWith(".nc"))
					return (false);
				else
					return (true);
			}
			public String getDescription (){ return ("NetCDF files *.nc");}
		});

		Box climatePane = new Box (BoxLayout.PAGE_AXIS);
		climatePane.add(new LeftBox(useClimatology_));
		climatePane.add(climatology_);
		climatePane.add(new RightBox(climBrowseButton));
		climatePane.setBorder(new TitledBorder("Climatology"));

		Box savePane = new Box (BoxLayout.PAGE_AXIS);
		savePane.add(new LeftBox(detailedFileNames_));
		savePane.add(new LeftBox(useFileNames));
		savePane.add(saveDir_);
		savePane.add(new RightBox(saveBrowseButton));
		savePane.setBorder(new TitledBorder("Write to"));

		retval.add(new LeftBox(asvp_));
		retval.add(new LeftBox(asap_));
		retval.add(new LeftBox(dasap_));
		retval.add(new LeftBox(extend_));
		retval.add(climatePane);
		retval.add(savePane);

		return (retval);
	}

	protected void browseClimat(){
		// Only an approved choice replaces the field; cancelling keeps the previous path.
		if (climatologyChooser_.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			climatology_.setText(climatologyChooser_.getSelectedFile().getPath());
	}

	protected void browseSave(){
		if (saveChooser_.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			saveDir_.setText(saveChooser_.getSelectedFile().getPath());
	}

	protected void checkClimate(){
		// Prompts for a file only when climatology is enabled and the field does not name an
		// existing file.
		if (useClimatology_.isSelected()){
			File candidate = new File(climatology_.getText());
			if (!candidate.isFile()) browseClimat();
		}
	}

	/**
	 * Write selected profiles to ASVP files.
	 */
	public void saveASVP(){
		// The pane is built once and reused, so the chosen options and paths carry over from one
		// call to the next.
		if (savePane_ == null) savePane_ = getSavePane();

		// Create a list of selected profiles:
		Object[] keys = getSelected();
		ArrayList<CtdProfile> profiles = new ArrayList();
		// Only CtdFile keys contribute, and every profile from each selected file is written; keys
		// of any other type are ignored.
		for (Object key : keys){
			if (key instanceof CtdFile)
				for (CtdProfile prof : ((CtdFile)key).getProfiles())
					profiles.add(prof);
		}

		// Get the target file or directory:
		File deflt = saveChooser_.getCurrentDirectory();
		// Zero profiles also takes the directories-only branch. The dialog still appears, but the
		// write loop then has nothing to do.
		if (profiles.size() == 1){
			CtdProfile profile = profiles.get(0);
			deflt = new File (deflt, profile.getFilename()+".asvp");
			saveChooser_.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		} else
			saveChooser_.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		saveChooser_.setSelectedFile(deflt);
		// The save pane is embedded in a confirm dialog, so every option is read only after OK.
		int reply = JOptionPane.showConfirmDialog(this, savePane_,
				"Write .asvp file as", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

		// Only proceed if okay was pressed:
		if (reply == JOptionPane.OK_OPTION){
			// The output path comes from the saveDir_ text field, or the suggested default when
			// that field is empty. browseSave copies the chooser's selection into that field.
			File save = "".equals(saveDir_.getText()) ? deflt : new File (saveDir_.getText());
			// If the target is an existing directory, or several profiles are written, one file
			// per profile is written inside it. Otherwise the typed path is used as a base name
			// for the single profile plus its extension.
			boolean dir = save.isDirectory() || profiles.size() > 1;
			// Creates the target folder and any missing parents before one file is written per
			// profile.
			if (dir) save.mkdirs();
			// The options are read once, so every profile in this pass is written with the same
			// settings.
			boolean extend = extend_.isSelected();
			boolean asvp = asvp_.isSelected();
			boolean asap = asap_.isSelected();
			boolean dasap = dasap_.isSelected();
			boolean detail = detailedFileNames_.isSelected();

			Climatology clim = null;
			if (useClimatology_.isSelected()){
				try {
					// The climatology file is taken from the climatology_ text field, which
					// browseClimat fills from the chooser. If opening it throws IOException, clim
					// stays null.
					clim = new Climatology(new File (climatology_.getText()));
				} catch (IOException ioe){}
			}
			for (CtdProfile profile : profiles){
				String saveas = save.getPath();
				if (dir){
					String name;
					// Detailed names come from getFilename. Otherwise the source file's string
					// form loses everything from its last dot, so 'cast07.txt' becomes 'cast07'. A
					// name whose only dot is the first character, such as '.cast', is kept whole
					// because ext must be above 0.
					if (detail)
						name = profile.getFilename();
					else {
						name = profile.getFile().toString();
						int ext = name.lastIndexOf(".");
						if (ext > 0) name = name.substring (0, ext);
					}
					saveas = (new File (save, name)).getPath();
				}
				// Each format adds its own suffix to the same base. For example, base 'out/cast07'
				// gives 'out/cast07.asvp', 'out/cast07.asap' and 'out/cast07_d.asap'. The final
				// argument, 0 or 1, pairs with the Francois and Doonan boxes, and the _d suffix
				// keeps the two absorption files apart.
				if (asvp) profile.createSoundProfile(new File(saveas+".asvp"), extend, clim);
				if (asap) profile.createAbsProfile(new File(saveas+".asap"), extend, clim, 31.5, 8.0, 0);
				if (dasap) profile.createAbsProfile(new File(saveas+"_d.asap"), extend, clim, 31.5, 8.0, 1);
			}
		}
	}

	protected void recolourPressed(){
		// A fresh colour table is built from the current colour controls on every press, so
		// changes to range, scaling or table apply to the next recolour.
		ScaledColourTable table = new ScaledColourTable (colourTables_.getSelectedItem().toString());
		table.enableDataRange(autoRange_.isSelected());
		table.setRange(rangeMin_.getValue(), rangeMax_.getValue(), logRange_.isSelected());
		Object o = attributes_.getSelectedValue();
		double depth = depth_.getValue();
		boolean near = near_.isSelected();

		// The selected table rows are used as indices into the key order of trackMap_, so this
		// depends on the table listing data sets in that same order.
		int[] rows = datasetTable_.getSelectedRows();
		Object[] keys = trackMap_.keySet().toArray();
		for (int i = 0; i < rows.length; i++)
			recolour (keys[rows[i]], o, depth, near, table);
	}

	protected void recolourAllPressed(){
		ScaledColourTable table = new ScaledColourTable (colourTables_.getSelectedItem().toString());
		table.enableDataRange(autoRange_.isSelected());
		table.setRange(rangeMin_.getValue(), rangeMax_.getValue(), logRange_.isSelected());
		Object o = attributes_.getSelectedValue();
		double depth = depth_.getValue();
		boolean near = near_.isSelected();

		// Holds the map lock for the whole pass; loadDataSet takes the same lock when it stores a
		// layer, so no layer is added mid-iteration.
		synchronized (trackMap_){
			Iterator<Object> i = trackMap_.keySet().iterator();
			while (i.hasNext()) recolour (i.next(), o, depth, near, table);
		}
	}

	protected void recolour(Object key, Object attribute, double depth, boolean near, ScaledColourTable colour){
		// The lock is re-entrant, so calls from recolourAllPressed, which already holds it, do not
		// block. A key with no layer is skipped, a null attribute resets the layer to a single
		// black colour, and an attribute of any other type leaves the colours unchanged.
		synchronized (trackMap_){
			GeogPointDataLayer dlayer = (GeogPointDataLayer)trackMap_.get(key);
			if (dlayer==null) return;

			if (attribute == null)
				dlayer.setColours(new Color[]{Color.BLACK});
			else if (attribute instanceof CtdProfile.PlotSet)
				recolour(dlayer, (CtdProfile.PlotSet)attribute, depth, near, colour);
		}
	}

	protected void recolour(GeogPointDataLayer dlayer, CtdProfile.PlotSet attribute, double depth, boolean near, ScaledColourTable colour){
		// Computes one value per point set from the first point of the set, which loadDataSet
		// makes a single CtdProfile. A missing bin or a NaN value becomes 0.0, so such profiles
		// get the colour for zero instead of being left out.
		double[] data = new double[dlayer.getNumberSets()];
		for (int i = 0; i < data.length; i++){
			CtdBin bin = ((CtdProfile)dlayer.getPointByIndex(new int[]{i, 0})).getBin(depth, near);
			if (bin == null)
				data[i] = 0.0;
			else
				data[i] = bin.getValue(attribute.index);
			if (Double.isNaN(data[i])) data[i] = 0.0;
		}
		// The colours come back in the same order as the point sets, so each profile keeps its own
		// colour.
		dlayer.setColours(colour.getColourArray(data, false));
	}

	protected Properties getUserSelection(){
		File file = new File (fileName_.getText());
		// If the field does not name an existing file, the chooser opens and the field is read
		// again afterwards, even when the user cancelled.
		if (!file.isFile()){
			browsePressed();
			file = new File (fileName_.getText());
		}

		Properties retval = new Properties();
		String dataset = file.getName();
		// Every key begins with ident_, the file name and a dot, which is the same prefix
		// loadDataSet builds. For example, ident 'ctd' and file 'cast07.txt' give the key
		// 'ctd.cast07.txt.path'.
		String prefix = ident_+"."+dataset+".";

		// A selection built here always lists exactly one data set.
		retval.setProperty(ident_+".datasets", dataset);
		retval.setProperty(prefix+"path", file.getAbsolutePath());
		retval.setProperty(prefix+"depth", ""+depth_.getValue());
		retval.setProperty(prefix+"near", ""+near_.isSelected());
		Object attribute = attributes_.getSelectedValue();
		// The attribute is stored by its toString value, and loadDataSet matches it back against
		// the list entries using that same string.
		if (attribute != null) retval.setProperty(prefix+"attribute", attribute.toString());

		getBoundsSelection(retval, prefix);
		getColourTableSelection(retval, prefix);

		// Get the start and end date if both are set:
		Date end = end_.getDate();
		Date start = start_.getDate();
		// The range is stored only when start is strictly before end; otherwise no time filter
		// applies. The format has one-second precision, so milliseconds are dropped.
		if (start!=null && end!=null && start.before(end)){
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			retval.setProperty(prefix+"start", timeFormat.format(start));
			retval.setProperty(prefix+"end", timeFormat.format(end));
		}
		return (retval);
	}

	protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException{
		String prefix = ident_+"."+dataset+".";
		String path = getPath(selection, prefix+"path");
		String attribute = getString(selection, prefix+"attribute");
		// Missing keys fall back to depth 0.0 and near off.
		double depth = getDouble(selection, prefix+"depth", 0.0);
		boolean near = getBoolean(selection, prefix+"near", false);
		ScaledColourTable colour = getColourTable(selection, prefix);
		GeoBounds bounds = getBounds(selection, prefix);

		Date start = null, end = null;
		// A parse failure abandons the rest of the parsing, so a bad start also leaves end unset;
		// any unset bound means no limit on that side.
		try {
			SimpleDateFormat timeFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			String startP = getString (selection, prefix+"start");
			if (startP != null) start = timeFormat.parse(startP);
			String endP = getString (selection, prefix+"end");
			if (endP != null) end = timeFormat.parse(endP);
		} catch (ParseException pe){}

		CtdFile file = new CtdFile(path);
		Vector<GeoPointSet<CtdProfile>> profiles = new Vector();
		try {
			file.open();
			while (true){
				// Checked before every read so that an interrupt stops loading promptly.
				// Thread.interrupted clears the flag, and the finally block still closes the file.
				if (Thread.interrupted()) return null;

				CtdProfile profile = file.read();
				// A profile is kept when it is not at exactly 0,0, it lies within bounds (or no
				// bounds are set), and it either has no time or falls strictly between start and
				// end. A profile timed exactly at start is therefore dropped, because before is
				// strict.
				if (profile == null)
					break;
				else if ((0.0 != profile.getLatitude()) || (0.0 != profile.getLongitude()))
					if ((bounds == null) || bounds.includes(profile.getLongitude(), profile.getLatitude()))
						if (profile.getTime() == null ||
								((start == null || start.before(profile.getTime())) &&
										(end == null || end.after(profile.getTime()))))
							profiles.add(new GeoPointSet<CtdProfile>(profile));
			}
		} catch (EOFException eofe){
			// This is an okay way to end -- nothing to do
		} catch (IOException ioe){
			// Any other read error discards every profile read so far and yields no layer.
			ioe.printStackTrace();
			return (null);
		} finally {try {file.close();} catch (IOException ioe){}}

		// Check that we found some data:
		if (profiles.isEmpty()) return (null);

		// If so load this new data:
		removeDataSet(file);
		addDataSet(dataset);

		// All points start black with the CTD symbol. recolour later reads each profile back
		// through index {i, 0}.
		GeoPointSet[] points = profiles.toArray(new GeoPointSet[0]);
		Symbol[] symbols = new Symbol[]{SampleSymbols.CTD};
		GeogPointDataLayer dataLayer = new GeogPointDataLayer(
				points, new Color[]{Color.BLACK}, null, symbols);

		// The stored attribute name is compared with each list entry's toString; a name that
		// matches nothing leaves the layer black.
		if (attribute != null){
			ListModel model = attributes_.getModel();
			for (int i = 0; i < model.getSize(); i++)
				if (attribute.equals(model.getElementAt(i).toString())){
					recolour(dataLayer, (CtdProfile.PlotSet)model.getElementAt(i), depth, near, colour);
					break;
				}
		}
		// The CtdFile is the key that saveASVP looks for among the selected keys.
		synchronized (trackMap_){trackMap_.put(file, dataLayer);}
		return (dataLayer);
	}

	public JComponent getDisplay(){
		// Each call builds a new display and registers another listener; objects other than
		// CtdProfile are ignored.
		final CtdProfile.Display display = new CtdProfile.Display();

		addDataListener(new DataListener(){
			public void receive(Object o){
				if (o instanceof CtdProfile)
					display.display((CtdProfile)o);
			}
		});
		return (display);
	}

	public JComponent getDisplayPane(){return getDisplay();}

	/**
	 * Runs a standalone viewer: a Mercator map with a coastline layer, this loader on the left,
	 * and the geographic position of the mouse along the top.
	 */
	public static void main(String[] args){
		PlotPanel panel = null;
		try {
			panel = new PlotPanel();
		} catch (NoClassDefFoundError ncdfe){
			System.out.println("Check DISPLAY environment");
			System.exit(1);
		} catch (Throwable t){
			System.out.println("Check DISPLAY environment");
			t.printStackTrace();
			System.exit(1);
		}
		panel.setTitle("CTD");

		MapProjection proj = new Mercator(150.0);
		final ProjectionPlotRegion region = new ProjectionPlotRegion(panel, proj, new EastNorth(0.0, -3.0E6), 4.5E7, true, false);
		try{
			panel.addPlotRegion(region);
		} catch (PlotException pe){
			pe.printStackTrace();
		}

		MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
		try {
			reader.open("/home/software/coast/2.01/world.cst");
			region.addDataLayer(new CoastlineDataLayer(reader));
		} catch (IOException ioe){
			System.err.println("Coast file not available");
			ioe.printStackTrace();
		} catch (PlotException pe){
			pe.printStackTrace();
		}

		final JLabel mouse = new JLabel(" ");
		final JLabel nearest = new JLabel(" ");
		CtdLoader loader = new CtdLoader();
		loader.setRegion(region);

		JFrame frame = new JFrame("Surveys");
		Container pane = frame.getContentPane();
		pane.add(loader, BorderLayout.WEST);
		pane.add(new PlotPanelGroup(panel), BorderLayout.CENTER);
		pane.add(mouse, BorderLayout.NORTH);
		pane.add(nearest, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		panel.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter(){
			public void mouseMoved(MouseEvent e){
				Point p = e.getPoint();
				// Screen pixels are converted to logical coordinates before the region is asked
				// for the geographic position.
				mouse.setText("Mouse: "+region.geogFromScreen(Screen.toLogical(p)));
			}
		});

		frame.pack();
		// The size set after pack overrides the packed size.
		frame.setSize(1000, 700);
		frame.setVisible(true);
	}
}
