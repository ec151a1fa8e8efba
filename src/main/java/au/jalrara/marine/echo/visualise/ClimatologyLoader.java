/*
 * Provides a Swing tab that reads a gridded ocean climatology file, draws one chosen parameter at
 * a chosen date and depth as a global raster layer, and shows location profiles for each
 * climatology loaded. getUserSelection packs the user's choices into Properties keyed by a dataset
 * name, and loadDataSet reads those keys back, extracts the grid and puts the resulting layer into
 * the shared track map and plot region. Each successful load adds the Climatology object to the
 * file combo box, and the Display listening on that combo model builds a ClimatologyDisplay for
 * it. Clicking the map then fills that display with depth profiles, weekly time series and
 * statistics derived from temperature and salinity.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.layers.RasterDataLayer;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.PlotAxis;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.StandardAxisView;
import au.jalrara.dmpl.plot.primitives.TimeSeriesAxisView;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.climatology.Climatology;
import au.jalrara.marine.echo.climatology.ClimatologyProfile;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.Formula;
import au.jalrara.marine.util.RemovablePane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileFilter;

/**
 * Loader for Climatology.
 */
public class ClimatologyLoader extends AbstractDataLoader {

	/** Possible parameters to display. */
	static final public String[] LAYERS =
	 new String[] {"Temperature", "Salinity", "Sound Speed", "Absorption F&G",
	 "Absorption DC&M", "Mean Sound Speed", "Mean Absorption F&G",
	 "Mean Absorption DC&M"};
	/** Default frequency for absorption. */
	static final public double FREQ = 31.5;
	/** Default pH for absorption. */
	static final public double PH = 8.0;
	/** Index to select temperature display. */
	static final public int P_TEMP = 0;
	/** Index to select salinity display. */
	static final public int P_SAL = 1;
	/** Index to select sound speed display. */
	static final public int P_SS = 2;
	/** Index to select Francois-Garrison absorption display. */
	static final public int P_ABSF = 3;
	/** Index to select Doonan absorption display. */
	static final public int P_ABSD = 4;
	/** Index to select mean sound speed display. */
	static final public int P_MSS = 5;
	/** Index to select mean Francois-Garrison absorption display. */
	static final public int P_MABSF = 6;
	/** Index to select mean Doonan absorption display. */
	static final public int P_MABSD = 7;

	/** Name of file containing the climatology. */
	protected JComboBox fileName_;
	/** List of layers to include. */
	protected JList params_;
	/** The date. */
	protected TimestampSpinner date_;
	/** The depth. */
	protected DoubleSpinner depth_;
	/** The frequency. */
	protected DoubleSpinner freq_;
	/** The pH. */
	protected DoubleSpinner pH_;

	/**
	 * Constructor.
	 */
	public ClimatologyLoader() {
		// The constructor only builds widgets and lays them out top to bottom; nothing is read
		// from disk until a load runs.
		tabName_ = "Climatology";
		tabTooltip_ = "Climatology data";
		fileName_ = new JComboBox();
		// The box is editable so a path can be typed directly; loaded Climatology objects are
		// added to the same list later by addFile.
		fileName_.setEditable(true);
		fileName_.setSelectedItem("woa98Climatology.nc");
		fileName_.setToolTipText("Name of file containing background image");
		JButton browseButton = new JButton("Browse");
		browseButton.setToolTipText("Select image file");
		browseButton.setMnemonic('B');
		browseButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				browsePressed();
			}
		});

		// getUserSelection reads only getSelectedValue, so a load uses just the first selected
		// parameter even if several are highlighted.
		params_ = new JList(LAYERS);
		date_ = new TimestampSpinner(7);
		depth_ = new DoubleSpinner(0.0, 5, "Depth to colour by");
		depth_.setMaximumSize(depth_.getPreferredSize());
		// The frequency and pH spinners take their maximum size from the depth spinner's preferred
		// size, so all three line up at one width.
		freq_ =
		 new DoubleSpinner(FREQ, 5, "Frequency for absorption calculation", 1);
		freq_.setMaximumSize(depth_.getPreferredSize());
		pH_ = new DoubleSpinner(PH, 5, "Water pH for absorption calculation", 1);
		pH_.setMaximumSize(depth_.getPreferredSize());

		JComponent colourPane = initColourPane();

		datasetTable_ =
		 initDatasetTable(new TrackMapTableModel("Layers", false, false, false,
		 true));
		loadButton_ = initLoadButton();
		removeDatasetButton_ = initRemoveDatasetButton();
		removeAllButton_ = initRemoveAllButton();
		cancelButton_ = initCancelButton();

		// The file pane's maximum height is pinned to its preferred height so the vertical
		// BoxLayout gives spare room to the scroll panes instead.
		JComponent filePane = new Box(BoxLayout.PAGE_AXIS);
		filePane.setBorder(new TitledBorder("File name"));
		filePane.add(fileName_);
		filePane.add(new CenteredBox(browseButton));
		filePane.setMaximumSize(new Dimension(Short.MAX_VALUE, filePane
		 .getPreferredSize().height));

		JComponent labelPane = new JPanel(new GridLayout(0, 1));
		labelPane.add(new JLabel("Date:"));
		labelPane.add(new JLabel("Depth:"));
		labelPane.add(new JLabel("Frequency:"));
		labelPane.add(new JLabel("pH:"));

		JComponent inputPane = new JPanel(new GridLayout(0, 1));
		inputPane.add(new CenteredBox(date_));
		inputPane.add(new CenteredBox(depth_));
		inputPane.add(new CenteredBox(freq_));
		inputPane.add(new CenteredBox(pH_));

		Box inPane = new Box(BoxLayout.LINE_AXIS);
		inPane.add(labelPane);
		inPane.add(inputPane);

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(filePane);
		add(new JScrollPane(params_));
		add(inPane);
		add(colourPane);
		add(new JScrollPane(datasetTable_));
		add(new CenteredBox(loadButton_));
		add(new CenteredBox(removeDatasetButton_));
		add(new CenteredBox(removeAllButton_));
		add(new CenteredBox(cancelButton_));
	}

	/**
	 * Handle press of browse button.
	 */
	protected void browsePressed() {
		// The chooser's starting folder comes from the current text: a directory is used as is,
		// otherwise its parent is used, and an empty result falls back to the mountpoint system
		// property.
		String dir = fileName_.getSelectedItem().toString();
		File old = new File(dir);
		if (!old.isDirectory()) {
			dir = old.getParent();
		}
		if ("".equals(dir)) {
			dir = System.getProperty("mountpoint");
		}
		JFileChooser chooser = new JFileChooser(dir);
		// Preselect the current file only when it exists as a regular file.
		if (old.isFile()) {
			chooser.setSelectedFile(old);
		}
		chooser.setDialogTitle("Select climatology file");
		chooser.addChoosableFileFilter(new FileFilter() {

			@Override
			public String getDescription() {
				return "NetCDF file";
			}

			@Override
			public boolean accept(File f) {
				// Accepts directories so the user can navigate, and files whose name ends in .nc
				// in any letter case.
				if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".nc")) {
					return false;
				}
				return true;
			}

		});
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selection = chooser.getSelectedFile();
			String name = selection.getPath();
			// Only an approved dialog changes the selection; cancelling leaves the box untouched.
			fileName_.setSelectedItem(name);
		}
	}

	/**
	 * Add a climatology to the file name list.
	 * 
	 * @param clim
	 *          The climatology to add.
	 */
	protected void addFile(Object clim) {
		// Avoid duplicate entries in list
		ComboBoxModel model = fileName_.getModel();
		// Entries are compared by toString, so an entry whose text equals clim's text blocks the
		// add even if it is a different object; because of this a climatology loaded twice gets
		// only one display.
		for (int i = 0; i < model.getSize(); i++) {
			if (model.getElementAt(i).toString().equals(clim.toString())) {
				return;
			}
		}
		fileName_.addItem(clim);
	}

	@Override
	protected Properties getUserSelection() {

		// Builds the Properties that the base loader hands back to loadDataSet; all keys share the
		// prefix ident_ + '.' + dataset + '.', e.g. ident.Salinity:<date>:10.0.depth.
		Properties retval;

		// Get user selections
		retval = new Properties();
		String file = fileName_.getSelectedItem().toString();
		Object param = params_.getSelectedValue();
		Date date = date_.getDate();
		double depth = depth_.getValue();
		double freq = freq_.getValue();
		double pH = pH_.getValue();
		// With no parameter selected an empty Properties is returned, so no dataset is named and
		// nothing is loaded.
		if (param == null) {
			return retval;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dates = dateFormat.format(date);

		// The dataset name joins parameter, day-resolution date and depth with colons, e.g.
		// Temperature, some date and depth 10.0 give a name ending in :10.0; a second load with
		// equal values yields the same name and replaces the earlier layer.
		String dataset = param + ":" + dates + ":" + depth;
		String prefix = ident_ + '.' + dataset + '.';
		retval.setProperty(ident_ + ".datasets", dataset);
		retval.setProperty(prefix + "file", file);
		retval.setProperty(prefix + "param", param.toString());
		retval.setProperty(prefix + "date", dates);
		retval.setProperty(prefix + "depth", "" + depth);
		retval.setProperty(prefix + "frequency", "" + freq);
		retval.setProperty(prefix + "pH", "" + pH);
		// Bounds and colour-table choices are stored under the same prefix by the inherited
		// helpers, and loadDataSet reads the colour table back with getColourTable.
		getBoundsSelection(retval, prefix);
		getColourTableSelection(retval, prefix);

		return retval;
	}

	@Override
	protected DataLayer loadDataSet(Properties selection, final String dataset)
	 throws InterruptedException {

		// Stays null when the date cannot be parsed, the file cannot be read or the parameter
		// matches no entry in LAYERS, and that null is what the caller receives.
		DataLayer retval = null;

		// Get properties from selection and restore saved layers
		String prefix = ident_ + '.' + dataset + '.';
		String file = getString(selection, prefix + "file");
		String param = getString(selection, prefix + "param");
		String dates = getString(selection, prefix + "date");
		// Missing depth, frequency or pH keys fall back to 0.0, FREQ and PH respectively.
		double depth = getDouble(selection, prefix + "depth", 0.0);
		double freq = getDouble(selection, prefix + "frequency", FREQ);
		double pH = getDouble(selection, prefix + "pH", PH);

		// Try to use selected file resolving relative to 'mountpoint'
		File cFile = new File(file);
		// A path that is not an existing file is retried relative to the mountpoint system
		// property; if neither exists the name is left as given and the Climatology constructor
		// reports the failure.
		if (!cFile.isFile()) {
			cFile = new File(System.getProperty("mountpoint"), file);
			if (cFile.isFile()) {
				file = cFile.getPath();
			}
		}
		
		final Climatology clim;
		
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The date must match the yyyy-MM-dd pattern written by getUserSelection, otherwise a
			// ParseException is logged and no layer is produced.
			Date date = dateFormat.parse(dates);

			// Read climatology
			clim = new Climatology(file);

			// Extract requested image
			double[][] data = null;
			if (LAYERS[P_TEMP].equals(param)) {
				data = clim.getTemperature(depth, date);
			} else if (LAYERS[P_SAL].equals(param)) {
				data = clim.getSalinity(depth, date);
			} else if (LAYERS[P_SS].equals(param)) {
				data = clim.getSoundSpeed(depth, date);
			} else if (LAYERS[P_ABSF].equals(param)) {
				// The final argument picks the absorption formula: 0 for the Francois-Garrison
				// entries and 1 for the DC&M entries, matching the LAYERS labels.
				data = clim.getAbsorption(depth, date, freq, pH, 0);
			} else if (LAYERS[P_ABSD].equals(param)) {
				data = clim.getAbsorption(depth, date, freq, pH, 1);
			} else if (LAYERS[P_MABSF].equals(param)) {
				data = clim.getMeanAbsorption(depth, date, freq, pH, 0);
			} else if (LAYERS[P_MABSD].equals(param)) {
				data = clim.getMeanAbsorption(depth, date, freq, pH, 1);
			} else if (LAYERS[P_MSS].equals(param)) {
				data = clim.getMeanSoundSpeed(depth, date);
			}
			
			// Add to display
			if (data != null) {

				// Scale and create data image
				ScaledColourTable ctable = getColourTable(selection, prefix);
				// The grid is placed over the whole globe, using longitude limits 0 and 360 and
				// latitude limits 90 and -90.
				GeoBounds world = new GeoBounds(0, 360, 90, -90);
				DataImage image = new DataImage(data, world, dataset, ctable);

				// Build the data layer
				retval =
				 new RasterDataLayer(dataset, image, image.getProjection());

				// Add to map
				Object old = trackMap_.put(dataset, retval);
				// If a layer of the same dataset name was already in the map, it is taken off the
				// region so only the new one is drawn.
				if (old != null) {
					region_.removeDataLayer((DataLayer) old);
				}
				addDataSet(dataset);
				
				// Add to list
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Runs on the Swing event thread because adding to the combo model fires
						// intervalAdded in Display, which builds components; clim is final so the
						// anonymous class can capture it.
						addFile(clim);
					}
				});
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file is reported to the user in a dialog, while other read and date errors
			// only go to the log.
			JOptionPane.showMessageDialog(this, "Could not find file: " + file,
			 "FileNot Found", JOptionPane.WARNING_MESSAGE);
		} catch (IOException e) {
			log_.log(Level.WARNING, "Can't read climatology", e);
		} catch (ParseException e) {
			log_.log(Level.WARNING, "Can't parse date", e);
		}

		return retval;
	}

	@Override
	protected void addDataLayer(DataLayer layer) {
		// Every climatology layer is passed to the two-argument overload with the fixed value -5.
		addDataLayer(layer, -5);
	}

	// -----------------------------------------------------------------------
	// Properties
	// -----------------------------------------------------------------------

	@Override
	public void initialise(Properties prop, String name) {
		// After the base settings, a name.file property, when present, becomes the initially
		// selected climatology file.
		super.initialise(prop, name);
		String climatology = prop.getProperty(name + ".file");
		if (climatology != null) {
			fileName_.setSelectedItem(climatology);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * au.jalrara.marine.dataview.AbstractDataLoader#getDisplay()
	 */
	@Override
	public Component getDisplay() {
		// Each call returns a new Display, and each one registers its own listener on the file
		// combo model.
		return new Display();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * au.jalrara.marine.dataview.AbstractDataLoader#getDisplayPane()
	 */
	@Override
	public Component getDisplayPane() {
		return getDisplay();
	}
	
	/**
	 * A JPanel to display the details of the loaded climatologies.
	 */
	public class Display extends JPanel implements ListDataListener {

		/** The climatology display panels. */
		protected Component displayPane_;

		/**
		 * Constructs an empty display.
		 */
		public Display() {
			// The Display holds at most one child at a time, and the single-cell GridLayout
			// stretches it to fill the panel.
			setLayout(new GridLayout());
			// From here on, every item added to the file list triggers intervalAdded, including
			// the Climatology objects added after each successful load.
			fileName_.getModel().addListDataListener(this);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * javax.swing.event.ListDataListener#contentsChanged(javax.swing.event
		 * .ListDataEvent)
		 */
		@Override
		public void contentsChanged(ListDataEvent e) {
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * javax.swing.event.ListDataListener#intervalAdded(javax.swing.event
		 * .ListDataEvent)
		 */
		@Override
		public void intervalAdded(ListDataEvent e) {
			// Only the item at index0 is examined, which matches the single addItem calls made by
			// addFile; typed path strings are ignored because only Climatology instances get a
			// display.
			Object added = fileName_.getModel().getElementAt(e.getIndex0());
			if (added instanceof Climatology) {
				final Climatology clim = (Climatology) added;
				final ClimatologyDisplay display = new ClimatologyDisplay(clim);
				if (displayPane_ == null) {
					displayPane_ = new RemovablePane(display);
				} else {
					// The newest display goes on top of a vertical split whose bottom half holds
					// everything shown before; Swing removes the old pane from this panel when the
					// split pane takes it, so add below leaves one nested child.
					displayPane_ =
					 new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					  new RemovablePane(display), displayPane_);
				}
				add(displayPane_);
				// A map-click listener is attached only if the plot region exists yet; it converts
				// the click to logical screen coordinates and then to a geographic point before
				// asking this display for profiles.
				if (region_ != null) {
					region_.getDrawingComponent().addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent me) {
							display.showProfiles(region_.geogFromScreen(Screen
							 .toLogical(me.getPoint())));
						}
					});
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event
		 * .ListDataEvent)
		 */
		@Override
		public void intervalRemoved(ListDataEvent e) {
		}

	}
	
	/**
	 * A JPanel to display the details of a climatology.
	 */
	public class ClimatologyDisplay extends JPanel {

		/** The number of seconds in a year. */
		static final public double SECONDS_PER_YEAR = 365 * 24 * 60 * 60;

		/** The number of parameters displayed. */
		static final public int PARAMS = 5;

		/** The climatology being profiled. */
		protected Climatology clim_;
		/** The poly-line datalayers. */
		protected PolylineDataLayer[] plots_;
		/** The profiles. */
		protected ClimatologyProfile[] profiles_;
		/** The time series datalayers. */
		protected PolylineDataLayer[] timePlots_;
		/** The time series. */
		protected GeoPolyline[] timeseries_;
		/** The panel displays. */
		protected PlotRegion[] regions_;
		/** The plot. */
		protected PlotPanel plot_;
		/** The axes. */
		protected PlotAxis[] axes_;
		/** The depth axis. */
		protected PlotAxis depthAxis_;
		/** The panel time displays. */
		protected PlotRegion[] timeRegions_;
		/** The time plot. */
		protected PlotPanel timePlot_;
		/** The time axes. */
		protected PlotAxis[] timeAxes_;
		/** The time axis. */
		protected PlotAxis timeAxis_;

		/** Displayed date format. */
		protected SimpleDateFormat dateFormat_ =
		 new SimpleDateFormat("yyyy-MM-dd");
		/** Displayed number format. */
		protected NumberFormat format_ = NumberFormat.getInstance();

		/** Name of profile. */
		protected JTextField nameField_;
		/** Latitude. */
		protected JTextField latField_;
		/** Longitude. */
		protected JTextField lonField_;
		/** Date. */
		protected JTextField dateField_;
		/** Depth. */
		protected JTextField depthField_;
		/** The value at the selected depth or time. */
		protected JTextField[] dataField_;
		/** The depth-averaged value for each profile. */
		protected JTextField[] meanField_;
		/** The standard deviation for each parameter. */
		protected JTextField[] sdField_;
		/** Whether the profile is displayed. */
		protected JCheckBox[] plotProfile_;
		/** Whether the mean profile is displayed. */
		protected JCheckBox[] plotMeanProfile_;
		/** The file chooser. */
		protected JFileChooser chooser_;

		/**
		 * Constructs a display for a climatology.
		 * 
		 * @param climatology
		 *          The climatology.
		 */
		public ClimatologyDisplay(Climatology climatology) {
			// The constructor sizes every per-parameter array to PARAMS, then builds two plot
			// panels: depth profiles against an inverted 0 to 12000 m axis, and a yearly time
			// series against a 0 to SECONDS_PER_YEAR axis.
			format_.setMaximumFractionDigits(2);
			format_.setMinimumFractionDigits(2);
			axes_ = new PlotAxis[PARAMS];
			regions_ = new PlotRegion[PARAMS];
			plots_ = new PolylineDataLayer[PARAMS];
			profiles_ = new ClimatologyProfile[PARAMS];
			timeAxes_ = new PlotAxis[PARAMS];
			timeRegions_ = new PlotRegion[PARAMS];
			timePlots_ = new PolylineDataLayer[PARAMS];
			timeseries_ = new GeoPolyline[PARAMS];
			dataField_ = new JTextField[PARAMS];
			meanField_ = new JTextField[PARAMS];
			sdField_ = new JTextField[PARAMS];
			plotProfile_  = new JCheckBox[PARAMS];
			plotMeanProfile_  = new JCheckBox[PARAMS];
			clim_ = climatology;

			plot_ = new PlotPanel();
			PlotPanelGroup group = new PlotPanelGroup(plot_);
			depthAxis_ = new PlotAxis(0.0, 12000.0, true);
			depthAxis_.setInverted(true);
			StandardAxisView depthView =
			 new StandardAxisView(plot_, depthAxis_, 3, 1);
			depthView.setTitle("Depth");
			depthView.setUnits("m");

			timePlot_ = new PlotPanel();
			PlotPanelGroup timeGroup = new PlotPanelGroup(timePlot_);
			// Time values are seconds from the start of the year, so the axis covers one 365-day
			// year, 31,536,000 seconds.
			timeAxis_ = new PlotAxis(0.0, SECONDS_PER_YEAR, true);
			TimeSeriesAxisView timeView =
			 new TimeSeriesAxisView(timePlot_, timeAxis_, 3);

			// Indices 0 to 3 each get their own value axis starting at 0 to 1, coloured to match
			// their curve; index 4, the second absorption formula, reuses index 3's axes and
			// regions so both absorption curves share one scale.
			for (int i = 0; i < PARAMS; i++) {
				final int plot = i;
				// The last parameter shares the axes and regions of the one before it
				if (i == (PARAMS - 1)) {
					axes_[PARAMS - 1] = axes_[PARAMS - 2];
					regions_[PARAMS - 1] = regions_[PARAMS - 2];
					timeAxes_[PARAMS - 1] = timeAxes_[PARAMS - 2];
					timeRegions_[PARAMS - 1] = timeRegions_[PARAMS - 2];
				} else {
					try {
						axes_[i] = new PlotAxis(0.0, 1.0, true);
						StandardAxisView view =
						 new StandardAxisView(plot_, axes_[i], 2, 3);
						view.setForeground(ClimatologyProfile.COLOURS[i]);
						regions_[i] = new PlotRegion(axes_[i], depthAxis_);
						plot_.addPlotRegion(regions_[i]);
						plot_.addPlotAxisView(view, 2);
						// The depth axis view and the time axis view are added once, on the first
						// pass, rather than once per parameter.
						if (i == 0) {
							plot_.addPlotAxisView(depthView, 0);
						}

						timeAxes_[i] = new PlotAxis(0.0, 1.0, true);
						StandardAxisView tView =
						 new StandardAxisView(timePlot_, timeAxes_[i], 3, 0);
						tView.setForeground(ClimatologyProfile.COLOURS[i]);
						timeRegions_[i] =
						 new PlotRegion(timeAxis_, timeAxes_[i]);
						timePlot_.addPlotRegion(timeRegions_[i]);
						timePlot_.addPlotAxisView(tView, 1);
						if (i == 0) {
							timePlot_.addPlotAxisView(timeView, 2);
						}
					} catch (PlotException pe) {
						log_.log(Level.WARNING, "Unable to build plot", pe);
					}
				}
				// Each data layer starts with one empty polyline set; later updates replace set 0
				// instead of adding layers.
				plots_[i] =
				 new PolylineDataLayer(
				  new GeoPolylineSet[] {new GeoPolylineSet()},
				  new Color[] {ClimatologyProfile.COLOURS[i]}, null, null);
				timePlots_[i] =
				 new PolylineDataLayer(
				  new GeoPolylineSet[] {new GeoPolylineSet()},
				  new Color[] {ClimatologyProfile.COLOURS[i]}, null, null);
				try {
					regions_[i].addDataLayer(plots_[i]);
					timeRegions_[i].addDataLayer(timePlots_[i]);
				} catch (PlotException pe) {
					log_.log(Level.WARNING, "Unable to build plot", pe);
				}

				dataField_[i] = new JTextField(" ");
				dataField_[i].setEditable(false);
				dataField_[i].setHorizontalAlignment(SwingConstants.RIGHT);
				dataField_[i].setToolTipText(ClimatologyProfile.NAMES[i]
				 + " at depth of mouse click");

				meanField_[i] = new JTextField(" ");
				meanField_[i].setEditable(false);
				meanField_[i].setHorizontalAlignment(SwingConstants.RIGHT);
				meanField_[i].setToolTipText("Mean " + ClimatologyProfile.NAMES[i]
				 + " from surface to mouse click");

				sdField_[i] = new JTextField(" ");
				sdField_[i].setEditable(false);
				sdField_[i].setHorizontalAlignment(SwingConstants.RIGHT);
				sdField_[i].setToolTipText("Standard deviation of "
				 + ClimatologyProfile.NAMES[i]);

				plotProfile_[i] = new JCheckBox("");
				plotProfile_[i].setToolTipText("Include plot of "
				 + ClimatologyProfile.NAMES[i]);
				// Profiles are plotted by default and mean profiles are not; either checkbox
				// redraws only its own parameter through plotProfiles.
				plotProfile_[i].setSelected(true);
				plotProfile_[i].addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						plotProfiles(plot);
					}
				});
				plotMeanProfile_[i] = new JCheckBox("");
				plotMeanProfile_[i].setToolTipText("Include plot of mean value of "
				 + ClimatologyProfile.NAMES[i]);
				plotMeanProfile_[i].addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						plotProfiles(plot);
					}
				});
			}
			// Clicks on the depth plot pick a depth bin in showData; clicks on the time plot pick
			// a week in showTimeData.
			plot_.getDrawingComponent().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					showData(me);
				}
			});
			timePlot_.getDrawingComponent().addMouseListener(
			 new MouseAdapter() {
				 public void mouseClicked(MouseEvent me) {
					 showTimeData(me);
				 }
			 });
			nameField_ = new JTextField(" ");
			nameField_.setEditable(false);
			nameField_.setToolTipText("Profile file name");
			latField_ = new JTextField(" ");
			latField_.setEditable(false);
			latField_.setToolTipText("Latitude of profile");
			lonField_ = new JTextField(" ");
			lonField_.setEditable(false);
			lonField_.setToolTipText("Longitude of profile");
			dateField_ = new JTextField(" ");
			dateField_.setEditable(false);
			dateField_.setToolTipText("Time of profile");
			depthField_ = new JTextField(" ");
			depthField_.setEditable(false);
			depthField_.setToolTipText("Depth of bin nearest mouse click");
			JButton saveProfiles = new JButton("Write profiles");
			saveProfiles.setToolTipText("Save sound speed and absorption profiles files (.asvp and .asap)");
			saveProfiles.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					savePressed();
				}
			});

			setMinimumSize(new Dimension(0, 0));
			JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
			JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
			dataLabelPane.add(new JLabel("Profile: "));
			dataValuePane.add(nameField_);
			dataLabelPane.add(new JLabel("Latitude: "));
			dataValuePane.add(latField_);
			dataLabelPane.add(new JLabel("Longitude: "));
			dataValuePane.add(lonField_);
			dataLabelPane.add(new JLabel("Date: "));
			dataValuePane.add(dateField_);
			dataLabelPane.add(new JLabel("Depth: "));
			dataValuePane.add(depthField_);

			JPanel headerPane = new JPanel(new GridLayout());
			headerPane.add(new JLabel("Value"));
			headerPane.add(new JLabel("DepthAvg"));
			headerPane.add(new JLabel("StdDev"));
			dataLabelPane.add(new JLabel(" "));
			dataValuePane.add(headerPane);
			for (int i = 0; i < PARAMS; i++) {
				JLabel label = new JLabel(ClimatologyProfile.NAMES[i]);
				label.setForeground(ClimatologyProfile.COLOURS[i]);
				dataLabelPane.add(label);
				
				Box dataPane = new Box(BoxLayout.LINE_AXIS);
				dataPane.add(dataField_[i]);
				dataPane.add(plotProfile_[i]);

				Box meanPane = new Box(BoxLayout.LINE_AXIS);
				meanPane.add(meanField_[i]);
				meanPane.add(plotMeanProfile_[i]);

				JPanel valuePane = new JPanel(new GridLayout());
				valuePane.add(dataPane);
				valuePane.add(meanPane);
				valuePane.add(sdField_[i]);

				dataValuePane.add(valuePane);
			}
			Box top = new Box(BoxLayout.LINE_AXIS);
			top.add(dataLabelPane);
			top.add(dataValuePane);

			Box north = new Box(BoxLayout.PAGE_AXIS);
			north.add(top);
			north.add(new CenteredBox(saveProfiles));

			JSplitPane plots =
			 new JSplitPane(JSplitPane.VERTICAL_SPLIT, new RemovablePane(group),
			  new RemovablePane(timeGroup));

			setLayout(new BorderLayout());
			add(north, BorderLayout.NORTH);
			add(plots, BorderLayout.CENTER);
			// The profile plot gets a quarter of the split height; JSplitPane applies a
			// proportional divider location only once the split pane has a size.
			plots.setDividerLocation(0.25);
		}

		/**
		 * Plot profiles.
		 * @param plot The plot to display.
		 */
		protected void plotProfiles(int plot) {
			// Nothing is drawn until showProfiles has filled profiles_; the time series for a
			// parameter follows the profile checkbox, while the mean checkbox affects only the
			// depth plot.
			if (profiles_[plot] != null) {
				GeoPolylineSet set = new GeoPolylineSet();
				if (plotProfile_[plot].isSelected()) {
					set.add(profiles_[plot]);
					timePlots_[plot].setPolylineSet(0,
					 new GeoPolylineSet(timeseries_[plot]));
				} else {
					timePlots_[plot].setPolylineSet(0, new GeoPolylineSet());
				}
				if (plotMeanProfile_[plot].isSelected()) {
					set.add(profiles_[plot].getMeanProfile());
				}
				plots_[plot].setPolylineSet(0, set);
			}
		}

		/**
		 * Display a mouse click on the display.
		 * 
		 * @param me
		 *          The mouse event.
		 */
		protected void showData(MouseEvent me) {
			// Before any profile exists the value and mean fields are cleared, and the depth and
			// deviation fields are left as they were.
			if (profiles_[0] == null) {
				for (int i = 0; i < PARAMS; i++) {
					dataField_[i].setText("");
					meanField_[i].setText("");
				}
				return;
			}

			// Work out depth click
			Point click = me.getPoint();
			GeoPoint gp = Screen.toLogical(click);
			// The click is mapped through the first region, which shares the depth axis with every
			// region, so its y value is a depth in metres.
			double depth = regions_[0].fromScreen(gp).y;

			// Find the nearest bin to click depth
			int bin = profiles_[0].getBin(depth);
			// The depth is snapped to the centre of the nearest bin, so the depth, values, means
			// and deviations all refer to one grid depth rather than the exact click.
			depth = profiles_[0].getDepth(bin);
			LatLong location = profiles_[0].where();
			double freq = freq_.getValue();
			double pH = pH_.getValue();
			double[] sd =
			 getStandardDeviations(clim_, location.getLatitude(), location
			  .getLongitude(), depth, freq, pH);

			// Display
			depthField_.setText(format_.format(depth));
			for (int i = 0; i < PARAMS; i++) {
				dataField_[i].setText(format_.format(profiles_[i].getData(bin)));
				meanField_[i].setText(format_.format(profiles_[i]
				 .getMean(depth)));
				sdField_[i].setText(format_.format(sd[i]));
			}
		}

		/**
		 * Display a mouse click on the time display.
		 * 
		 * @param me
		 *          The mouse event.
		 */
		protected void showTimeData(MouseEvent me) {
			// The time series must exist first; until then the value and mean fields are cleared
			// and the date field keeps its text.
			if (timeseries_[0] == null) {
				for (int i = 0; i < PARAMS; i++) {
					dataField_[i].setText("");
					meanField_[i].setText("");
				}
				return;
			}

			// Work out time click
			Point click = me.getPoint();
			GeoPoint gp = Screen.toLogical(click);
			double time = timeRegions_[0].fromScreen(gp).x;

			// Find the first time after click, or the last time
			int t;
			// Picks the first weekly sample later than the click, not the nearest one; e.g. a
			// click at 700000 s with samples at 0, 606461.5 and 1212923.1 selects index 2, and a
			// click past the last sample falls back to the last one.
			for (t = 0; t < timeseries_[0].npoints; t++) {
				if (time < timeseries_[0].xpoints[t]) {
					break;
				}
			}
			if (t == timeseries_[0].npoints && t > 0) {
				t--;
			}
			time = timeseries_[0].xpoints[t];

			// Display
			dateField_.setText(dateFormat_.format(new Date((long) (time * 1000.0))));
			for (int i = 0; i < PARAMS; i++) {
				dataField_[i].setText(format_.format(timeseries_[i].ypoints[t]));
				// A depth-averaged value has no meaning for a single time sample, so the mean
				// fields are emptied.
				meanField_[i].setText("");
			}
		}

		/**
		 * Show profiles at the specified position.
		 * 
		 * @param point
		 *          The geographic location.
		 */
		public void showProfiles(GeoPoint point) {
			// The clicked point is snapped to grid indices and the grid's own latitude, longitude
			// and depth are read back, so every value shown refers to an actual grid node; the
			// depth and date come from the loader's spinners, not from the click.
			int lati = clim_.latIndex(point.y);
			int loni = clim_.lonIndex(point.x);
			int depthi = clim_.depthIndex(depth_.getValue());
			double depth = clim_.getDepth()[depthi];
			Date date = date_.getDate();
			double lat = clim_.getLatitude()[lati];
			double lon = clim_.getLongitude()[loni];

			double freq = ClimatologyLoader.this.freq_.getValue();
			double pH = ClimatologyLoader.this.pH_.getValue();
			// Deviations are computed before the profiles and do not throw, since
			// getStandardDeviations fills NaN on any error.
			double[] sd = getStandardDeviations(clim_, lat, lon, depth, freq, pH);

			try {
				// profiles_ and timeseries_ are replaced together; all later clicks on either plot
				// and the save button read these arrays.
				profiles_ =
				 ClimatologyProfile.getProfiles(clim_, lat, lon, date, freq, pH);

				timeseries_ = getTimeSeries(lat, lon, depth, freq, pH);

				for (int i = 0; i < PARAMS; i++) {
					GeoPolylineSet set = new GeoPolylineSet();
					GeoPolylineSet setT = new GeoPolylineSet();
					if (plotProfile_[i].isSelected()) {
						set.add(profiles_[i]);
						setT.add(timeseries_[i]);
					}
					if (plotMeanProfile_[i].isSelected()) {
						set.add(profiles_[i].getMeanProfile());
					}
					plots_[i].setPolylineSet(0, set);
					timePlots_[i].setPolylineSet(0, setT);
				}
			} catch (Exception e) {
				for (int i = 0; i < PARAMS; i++) {
					plots_[i].setPolylineSet(0, new GeoPolylineSet());
					timePlots_[i].setPolylineSet(0, new GeoPolylineSet());
				}
			}
			if (profiles_[0] != null) {
				nameField_.setText(clim_.toString());
				latField_.setText(format_.format(lat));
				lonField_.setText(format_.format(lon));
				dateField_.setText(dateFormat_.format(date));
				depthField_.setText(format_.format(depth));
				for (int i = 0; i < PARAMS; i++) {
					dataField_[i].setText(format_.format(profiles_[i]
					 .getData(depthi)));
					meanField_[i].setText(format_.format(profiles_[i]
					 .getMean(depth)));
					sdField_[i].setText(format_.format(sd[i]));
				}
			} else {
				nameField_.setText("");
				latField_.setText("");
				lonField_.setText("");
				dateField_.setText(" ");
			}
		}

		/**
		 * @param clim
		 *          The climatology.
		 * @param lat
		 *          The latitude.
		 * @param lon
		 *          The longitude.
		 * @param depth
		 *          The depth.
		 * @param freq
		 *          The frequency.
		 * @param pH
		 *          The water pH.
		 * @return The standard deviation for each parameter.
		 */
		protected double[] getStandardDeviations(Climatology clim, double lat,
		 double lon, double depth, double freq, double pH) {
			double[] retval = new double[PARAMS];
			double temp;
			try {
				temp = clim.getTemperatureMean(lat, lon, depth);
				double sal = clim.getSalinityMean(lat, lon, depth);
				double tempSd = clim.getTemperatureSD(lat, lon, depth);
				double salSd = clim.getSalinitySD(lat, lon, depth);
				retval[0] = tempSd;
				retval[1] = salSd;
				retval[2] =
				 Math.abs(Formula.getSoundSpeed(depth * 0.001, temp + tempSd, sal
				  + salSd)
				  - Formula.getSoundSpeed(depth * 0.001, temp, sal));
				retval[3] =
				 Math.abs(Formula.getAbsorptionFrancois(depth * 0.001, temp
				  + tempSd, sal + salSd, freq, pH)
				  - Formula.getAbsorptionFrancois(depth * 0.001, temp, sal,
				   freq, pH));
				retval[4] =
				 Math.abs(Formula.getAbsorptionDoonan(depth * 0.001, temp
				  + tempSd, sal + salSd, freq)
				  - Formula.getAbsorptionDoonan(depth * 0.001, temp, sal, freq));
				return retval;
			} catch (Exception e) {
				// Any exception, from the reads or the formulas, gives NaN for all five entries.
				for (int i = 0; i < PARAMS; i++) {
					retval[i] = Double.NaN;
				}
				return retval;
			}
		}

		/**
		 * Generates a time series of values at the specified location.
		 * 
		 * @param lat
		 *          The latitude.
		 * @param lon
		 *          The longitude.
		 * @param depth
		 *          The depth.
		 * @param freq
		 * 					Frequency for absorption calculation
		 * @param pH
		 *          Water pH for absorption calculation
		 * 
		 * @return The values.
		 */
		protected GeoPolyline[] getTimeSeries(double lat, double lon,
		 double depth, double freq, double pH) {
			GeoPolyline[] retval = new GeoPolyline[PARAMS];
			// Fifty-two samples spaced evenly over a 365-day year, 606461.5 s apart, with sample 0
			// at the year's start.
			double[] week = new double[52];

			// Work out time values (assumes no leap years)
			for (int i = 0; i < 52; i++) {
				week[i] = (i * SECONDS_PER_YEAR) / 52;
			}
			try {
				double[][] data = new double[retval.length][];
				double[] temp = clim_.getTemperature(lat, lon, depth, week);
				double[] sal = clim_.getSalinity(lat, lon, depth, week);
				data[0] = temp;
				data[1] = sal;
				data[2] = new double[week.length];
				data[3] = new double[week.length];
				data[4] = new double[week.length];
				// The derived series are built point by point from the temperature and salinity
				// series, with the same depth scaling used in getStandardDeviations.
				for (int i = 0; i < temp.length; i++) {
					data[2][i] =
					 Formula.getSoundSpeed(depth * 0.001, temp[i], sal[i]);
					data[3][i] =
					 Formula.getAbsorptionFrancois(depth * 0.001, temp[i],
					  sal[i], freq, pH);
					data[4][i] =
					 Formula.getAbsorptionDoonan(depth * 0.001, temp[i],
					  sal[i], freq);
				}
				// Each polyline takes the week times as x and the parameter values as y, matching
				// the x lookup in showTimeData.
				for (int i = 0; i < retval.length; i++) {
					retval[i] = new GeoPolyline(week, data[i], week.length);
				}
				return retval;
			} catch (IndexOutOfBoundsException e) {
				log_.log(Level.WARNING, "Problem with climatology file", e);
			} catch (IOException e) {
				log_.log(Level.WARNING, "Problem reading climatology file", e);
			}
			// After a logged read or index error the array holds nulls for every series not built
			// yet, which showTimeData treats as no data when entry 0 is null.
			return retval;
		}

		/**
		 * Asks once for a save location, reusing the same chooser so it opens where the last save
		 * was made, then writes each profile whose plot checkbox is ticked; a failed write is
		 * logged and the remaining profiles are still written.
		 */
		protected void savePressed() {
			if (chooser_ == null) {
				chooser_ = new JFileChooser();
				chooser_.setDialogTitle("Select save directory");
				chooser_.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			}
			if (chooser_.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			String name = chooser_.getSelectedFile().getPath();
			for (int i = 0; i < PARAMS; i++) {
				try {
					if (plotProfile_[i].isSelected() && profiles_[i] != null) {
						profiles_[i].writeProfile(name);
					}
				} catch (IOException e) {
					log_.log(Level.WARNING, "Could not write profile", e);
				}
			}
		}
	}

}
