/*
 * Lets the user pick swath survey map files or directories and draws the outlines of the images
 * they hold as one unfilled polygon layer per dataset. Each dataset is keyed by its file name, and
 * only images that overlap the current geographic bounds are kept. Clicks on the plot collect the
 * image outlines under the pointer into a SwathFrameModel table, whose rows can zoom the plot to
 * an image or hand it to the default raster loader. Loading from the button runs on a separate
 * lower-priority thread, so the trackMap_ insert is done under a lock.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPolygonSet;
import au.jalrara.dmpl.geom.GeometryUtilities;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.AxisExtent;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolygonDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.dataview.LoadEvent;
import au.jalrara.marine.dataview.loaders.ImageRecord;
import au.jalrara.marine.dataview.loaders.RasterLoader;
import au.jalrara.marine.util.CenteredBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Load single or multiple scan images from the GUI for display
 */
public class SwathImageLoader extends AbstractDataLoader {
	/** Column index of the map name column */
	public static final int NAME = 0;
	/** Column index of the map size column */
	public static final int SIZE = NAME + 1;
	/** Column index of the map zoom column */
	public static final int ZOOM = SIZE + 1;
	/** Column index of the map show column */
	public static final int SHOW = ZOOM + 1;

	/** Last used directory */
	protected transient File lastPath_;
	/** Last displayed or zoomed in on image */
	protected transient ImageRecord displayed_;

	/** Selected scan images */
	protected SwathFrameModel selected_;

	public SwathImageLoader() {
		colour_ = Color.CYAN; // Default colour
		tabName_ = "MAPS";
		tabTooltip_ = "swath survey maps";

		// paths - defaults
		String value = System.getProperty("mountpoint");
		if (value != null) {
			lastPath_ = new File(value);
		}
		selected_ = new SwathFrameModel();

		// All components
		JComponent boundPane = initBoundsPane();
		boundPane.setBorder(new TitledBorder("Geographic bounds"));
		// The bounds pane may grow in width but is capped at its preferred height.
		boundPane.setMaximumSize(new Dimension(Short.MAX_VALUE,
				boundPane.getPreferredSize().height));
		datasetTable_ = initDatasetTable(new TrackMapTableModel("Maps", false,
				false, true));
		loadButton_ = initLoadButton();
		removeDatasetButton_ = initRemoveDatasetButton();
		removeAllButton_ = initRemoveAllButton();
		cancelButton_ = initCancelButton();
		JComponent buttonPane = new Box(BoxLayout.PAGE_AXIS);
		buttonPane.add(new CenteredBox(loadButton_));
		buttonPane.add(new CenteredBox(cancelButton_));
		buttonPane.add(new CenteredBox(removeDatasetButton_));
		buttonPane.add(new CenteredBox(removeAllButton_));

		// Assemble into a box
		setLayout(new BorderLayout());
		add(boundPane, BorderLayout.NORTH);
		add(new JScrollPane(datasetTable_), BorderLayout.CENTER);
		add(buttonPane, BorderLayout.SOUTH);
	}

	@Override
	protected Properties getUserSelection() {
		// The dataset key is built in north/south/west/east order, so bounds of -30, -40, 150, 140
		// give the key "-30.0/-40.0/140.0/150.0", and the same numbers are also stored under that
		// key.
		double north = north_.getValue();
		double south = south_.getValue();
		double east = east_.getValue();
		double west = west_.getValue();
		String dataset = north + "/" + south + "/" + west + "/" + east;
		String prefix = ident_ + "." + dataset + ".";

		Properties retval = new Properties();
		retval.setProperty(ident_ + ".datasets", dataset);
		retval.setProperty(prefix + "north", "" + north);
		retval.setProperty(prefix + "south", "" + south);
		retval.setProperty(prefix + "east", "" + east);
		retval.setProperty(prefix + "west", "" + west);

		return retval;
	}

	/**
	 * Load button pressed - select a file/directory containing map files
	 */
	@Override
	protected void loadPressed() {
		JFileChooser chooser = new JFileChooser(lastPath_);
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isDirectory() || f.getName().endsWith(".region"))
					return true;
				return false;
			}

			@Override
			public String getDescription() {
				return "*.region files";
			}
		});
		chooser.addChoosableFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isDirectory() || f.getName().endsWith(".csv"))
					return true;
				return false;
			}

			@Override
			public String getDescription() {
				return "*.csv name,path,west,east,south,north files";
			}
		});

		// Anything other than approval, such as cancel or a closed dialog, leaves the loader
		// unchanged.
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;

		// Every file picked in this dialog gets the same bounds, read once from the bounds pane.
		double north = north_.getValue();
		double south = south_.getValue();
		double east = east_.getValue();
		double west = west_.getValue();
		Properties selection = new Properties();
		String datasets = null;

		File[] files = chooser.getSelectedFiles();
		// Dataset names are joined with commas, so picking a.region and b.csv gives
		// "a.region,b.csv". Two files with the same name in different directories share one key,
		// and the later path replaces the earlier one.
		for (int i = 0; i < files.length; i++) {
			String dataset = files[i].getName();
			String prefix = ident_ + "." + dataset + ".";
			selection.setProperty(prefix + "path", files[i].getAbsolutePath());
			selection.setProperty(prefix + "north", "" + north);
			selection.setProperty(prefix + "south", "" + south);
			selection.setProperty(prefix + "east", "" + east);
			selection.setProperty(prefix + "west", "" + west);
			if (datasets == null)
				datasets = dataset;
			else
				datasets += "," + dataset;
		}
		// With no files selected no datasets property is set at all.
		if (datasets != null)
			selection.setProperty(ident_ + ".datasets", datasets);

		final Properties fSelection = selection;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SwathImageLoader.this.loadData(fSelection);
			}
		});
		// The thread is registered and the load event fired before it starts, and the cancel
		// button is enabled so the running load can be stopped.
		loadThreads_.add(t);
		fireLoadEvent(new LoadEvent(this, 1));
		cancelButton_.setEnabled(true);
		// The priority is lowered by one so the scan competes less with the GUI thread.
		t.setPriority(t.getPriority() - 1);
		t.start();

		// The next dialog opens in the directory of the first chosen file.
		if (files.length > 0)
			lastPath_ = files[0].getParentFile();
	}

	@Override
	protected DataLayer loadDataSet(Properties selection, String dataset) {
		// A name that is already loaded yields null, so selecting the same file again adds no
		// second layer.
		if (hasDataSet(dataset))
			return null;

		String prefix = ident_ + "." + dataset + ".";
		String path = getPath(selection, prefix + "path");
		ImageRecord[] infos = null;

		// An interrupted scan leaves infos null, and the method then returns null without
		// registering the dataset.
		try {
			infos = ImageRecord.getImages(new File(path));
		} catch (InterruptedException ie) {
			// Interrupted scan leaves no images
		}

		if (infos == null)
			return null;

		// Keep only images intersecting the selected bounds
		GeoBounds bounds = getBounds(selection, prefix);
		if (bounds != null) {
			// Matches are packed to the front of the array in place and then copied into one of
			// exact length. An image is kept only when the overlap has positive width and height.
			// For bounds 140 to 150 east, an image spanning 148 to 155 overlaps by 2 degrees and
			// is kept, while one whose overlap has zero width or height is dropped.
			int j = 0;
			for (int i = 0; i < infos.length; i++) {
				Rectangle2D intersect = bounds.createIntersection(
						infos[i].getExtent()).getExtent();
				if (intersect.getWidth() > 0.0 && intersect.getHeight() > 0.0) {
					infos[j++] = infos[i];
				}
			}
			ImageRecord[] keep = new ImageRecord[j];
			System.arraycopy(infos, 0, keep, 0, j);
			infos = keep;
		}
		// The dataset is recorded only once at least one image survives, so an empty result can be
		// loaded again later.
		if (infos.length == 0)
			return null;
		addDataSet(dataset);

		// Add as a single geographic data layer
		Color[] colours = { colour_ };
		// All the surviving images form a single polygon set drawn in the current colour, so
		// findImages can later cast each hit polygon back to an ImageRecord.
		GeoPolygonSet[] polylines = { new GeoPolygonSet(infos) };
		GeogPolygonDataLayer dataLayer = new GeogPolygonDataLayer(polylines,
				colours, null, null);
		dataLayer.setFill(false);
		// The insert is made under the map's lock because this runs on the loading thread, not the
		// GUI thread.
		synchronized (trackMap_) {
			trackMap_.put(dataset, dataLayer);
		}

		return dataLayer;
	}

	/**
	 * The mouse has clicked show any map names at this position - show in the
	 * table
	 * 
	 * @param me
	 *            the mouse click event
	 */
	protected void findImages(MouseEvent me) {
		// Every polygon layer in trackMap_ is searched at the click point, and each hit index is
		// turned back into its ImageRecord.
		Point p = me.getPoint();
		Vector<ImageRecord> images = new Vector<ImageRecord>();
		for (DataLayer layer : trackMap_.values()) {
			if (layer instanceof GeogPolygonDataLayer) {
				GeogPolygonDataLayer gpdl = (GeogPolygonDataLayer) layer;
				int[][] frames = gpdl.findPolygons(p);
				for (int[] index : frames) {
					images.add((ImageRecord) gpdl.getPolygonByIndex(index));
				}
			}
		}
		// The table is replaced rather than appended to, so a click on empty water clears it.
		selected_.setValues(images.toArray(new ImageRecord[images
				.size()]));
	}

	/**
	 * Set the last used directory.
	 * 
	 * @param dir
	 *            the new last used directory
	 */
	public void setDirectory(File dir) {
		lastPath_ = dir;
	}

	/**
	 * Show the selected file
	 */
	public void show(ImageRecord inf) {
		if (inf == null)
			return;
		// Nothing happens when no default raster loader exists. Otherwise a selection is built
		// under that loader's class name, with the image's path under a "file" key and its four
		// edges as bounds.
		RasterLoader builtin = RasterLoader.defaultRasterLoader;
		if (builtin == null)
			return;
		String id = builtin.getClass().getName();
		String dataset = inf.toString();
		Properties select = new Properties();
		select.put(id + ".datasets", dataset);
		select.put(id + "." + dataset + ".file", inf.getPath());
		select.put(id + "." + dataset + ".north", "" + inf.getNorth());
		select.put(id + "." + dataset + ".south", "" + inf.getSouth());
		select.put(id + "." + dataset + ".east", "" + inf.getEast());
		select.put(id + "." + dataset + ".west", "" + inf.getWest());
		builtin.load(select);
	}

	/**
	 * Zoom to selected file
	 */
	public void zoom(ImageRecord inf) {
		if (region_ == null || inf == null)
			return;
		// The image's geographic extent is projected into the plot's coordinates before fitting
		// the axes to it.
		GeoExtent bounds = inf.getExtent();
		GeoExtent extent = GeometryUtilities.getProjExtent(bounds, region_
				.getProjection());
		// Autoscaling is turned off on both axes before the fit. A vetoed change is ignored and
		// the fit still runs.
		try {
			region_.getXPlotAxis().setAutoScaling(false);
			region_.getYPlotAxis().setAutoScaling(false);
		} catch (PropertyVetoException pve) {
			// ignored
		}
		region_.fitToExtents(
				new AxisExtent(extent.x, extent.x + extent.width),
				new AxisExtent(extent.y, extent.y + extent.height));
	}

	/**
	 * Set the colour of the track
	 * 
	 * @param colour
	 *            the new colour
	 */
	public void setColour(Color colour) {
		if (colour != null) {
			colour_ = colour;
		}
	}

	/**
	 * Return a component that provides a summary of the scans map files and
	 * allows the user to zoom or show
	 */
	@Override
	public JComponent getDisplay() {
		// The table shares selected_ with findImages, so each plot click refreshes this view.
		final JTable retval = new JTable(selected_);
		final JButton zoomButton = new JButton("Zoom");
		zoomButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				zoom(displayed_);
			}
		});
		final JButton showButton = new JButton("Show");
		showButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				show(displayed_);
			}
		});
		zoomButton.setMargin(new Insets(0, 0, 0, 0));
		showButton.setMargin(new Insets(0, 0, 0, 0));

		TableColumn column = retval.getColumnModel().getColumn(NAME);
		// Name gets a preferred width of 1000 against 50 for size, so it takes most of any extra
		// width.
		column.setPreferredWidth(1000);
		column = retval.getColumnModel().getColumn(SIZE);
		column.setPreferredWidth(50);

		TableCellRenderer rend = column.getCellRenderer();
		// The right alignment applies only when the size column carries its own
		// DefaultTableCellRenderer.
		if (rend != null && rend instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer) rend)
					.setHorizontalAlignment(SwingConstants.TRAILING);
		}

		column = retval.getColumnModel().getColumn(ZOOM);
		// Each zoom cell draws the one shared button. The editor is built on a checkbox but
		// returns that button, and it records the clicked row's image in displayed_ before the
		// button's action reads it.
		column.setCellRenderer(new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				displayed_ = (ImageRecord) selected_.getValueAt(row, NAME);
				return zoomButton;
			}
		});
		column.setCellEditor(new DefaultCellEditor(new JCheckBox()) {
			@Override
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				displayed_ = (ImageRecord) selected_.getValueAt(row, NAME);
				return zoomButton;
			}
		});
		column = retval.getColumnModel().getColumn(SHOW);
		// Show cells use the same renderer and editor pattern with the show button.
		column.setCellRenderer(new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				displayed_ = (ImageRecord) selected_.getValueAt(row, NAME);
				return showButton;
			}
		});
		column.setCellEditor(new DefaultCellEditor(new JCheckBox()) {
			@Override
			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {
				displayed_ = (ImageRecord) selected_.getValueAt(row, NAME);
				return showButton;
			}
		});

		JPanel panel = new JPanel(new BorderLayout());
		final ImageRecord.Display display = new ImageRecord.Display();
		
		panel.add(new JScrollPane(retval), BorderLayout.CENTER);
		panel.add(display, BorderLayout.SOUTH);
		// Selecting a row passes its ImageRecord from column 0 to the details panel below the
		// table. A cleared selection gives row -1 and is skipped.
		retval.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent lse) {
						int row = retval.getSelectedRow();
						if (row >= 0)
							display.receive(selected_.getValueAt(row, 0));
					}
				});

		return panel;
	}

	/**
	 * Get a click event from the image plot to show the map files that
	 * intersect with the clicked point
	 */
	@Override
	public void setRegion(ProjectionPlotRegion pr) {
		// The listener is attached only when a region is present, and it is attached to the
		// region's drawing component so plot clicks reach findImages.
		super.setRegion(pr);
		if (region_ != null) {
			region_.getDrawingComponent().addMouseListener(
				new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent me) {
						findImages(me);
					}
				});
		}
	}

	/**
	 * Initialise a number of map tracks
	 * 
	 * @param p
	 *            property containing directory names
	 * @param ident
	 *            identifier in property file
	 */
	@Override
	public void initialise(Properties p, String ident) {
		// Default directories come from numbered keys "path0", "path1" and so on, read until the
		// first missing index.
		super.initialise(p, ident);
		String s;

		// Use the last existing map directory as the default path
		for (int i = 0; (s = p.getProperty(ident + ".path" + i)) != null; i++) {
			File f = new File(s);
			// A file entry is reduced to its parent directory. A path that is not a directory is
			// retried relative to the mountpoint, and the last entry that resolves to a directory
			// wins. For example, an existing "/data/maps/a.region" gives "/data/maps".
			if (f.isFile())
				f = f.getParentFile();
			if (!f.isDirectory())
				f = new File(System.getProperty("mountpoint"), s);
			if (f.isDirectory())
				lastPath_ = f;
		}

		// Load a data directory or file if specified
		for (int i = 0; (s = p.getProperty(ident + ".load" + i)) != null; i++) {
			// Numbered "load" entries that exist on disk are loaded at once on the calling thread
			// with no bounds, one dataset per entry, named by file name.
			File f = new File(s);
			if (f.isFile() || f.isDirectory()) {
				Properties select = new Properties();
				String dataset = f.getName();
				select.put(ident_ + ".datasets", dataset);
				select
						.put(ident_ + "." + dataset + ".path", f
								.getAbsolutePath());
				loadData(select);
			}
		}
	}

	/**
	 * Test method
	 */
	public static void main(String[] q) {
		// Single component test
		PlotPanel pp = null;
		// The panel cannot be built without a usable display, so any failure here ends the
		// program.
		try {
			pp = new PlotPanel();
		} catch (NoClassDefFoundError ncdfe) {
			System.out.println("Check DISPLAY environment");
			System.exit(1);
			return;
		} catch (Throwable t) {
			System.out.println("Check DISPLAY environment");
			t.printStackTrace();
			System.exit(1);
			return;
		}
		pp.setTitle("Cruise track");

		// A Mercator projection with 150.0 as its parameter frames the test plot.
		MapProjection proj = new Mercator(150.0);
		ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj,
				new EastNorth(0.0, -3000000), 45000000.0, true, false);

		try {
			pp.addPlotRegion(region);
		} catch (PlotException pe) {
			pe.printStackTrace();
		}

		MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
		// The coastline is optional, so a read or plot failure is printed and the frame still
		// opens.
		try {
			reader.open("/home/software/coast/2.01/world.cst");
			CoastlineDataLayer coastLayer = new CoastlineDataLayer(reader);
			region.addDataLayer(coastLayer);
		} catch (IOException ioe) {
			System.err.println("Coast file not available");
			ioe.printStackTrace();
		} catch (PlotException pe) {
			pe.printStackTrace();
		}
		SwathImageLoader sv = new SwathImageLoader();
		RasterLoader rl = new RasterLoader();
		JComponent display = sv.getDisplay();
		JTabbedPane loaders = new JTabbedPane();
		// Both loaders share one plot region, which is how the loaders' show action puts the
		// raster loader's images on this plot.
		loaders.add("Maps", sv);
		loaders.add("Rasters", rl);
		sv.setRegion(region);
		rl.setRegion(region);

		JFrame frame = new JFrame("SwathImageFrameOperations");
		Container pane = frame.getContentPane();
		pane.add(loaders, BorderLayout.WEST);
		pane.add(display, BorderLayout.EAST);
		pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);

		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.pack();
		frame.setSize(1000, 700);
		frame.setVisible(true);
	}

	/**
	 * Holder for the names and images of the swath frame image tracks
	 */
	protected class SwathFrameModel extends AbstractTableModel {
		/** Selected map files */
		protected ImageRecord[] images_;

		/**
		 * The track model
		 */
		public SwathFrameModel() {
			// An empty array rather than null lets the table be drawn before any click.
			images_ = new ImageRecord[0];
		}

		public void setValues(ImageRecord images[]) {
			// The array is taken as is, and fireTableDataChanged makes the table reread every row.
			images_ = images;
			fireTableDataChanged();
		}

		@Override
		/**
		 * @return the number of swath files
		 */
		public int getRowCount() {
			return images_.length;
		}

		@Override
		/**
		 * @return the number of table columns
		 */
		public int getColumnCount() {
			return 4;
		}

		@Override
		/**
		 * returns an object value at the required table coordinates
		 */
		public Object getValueAt(int row, int column) {
			// A local copy of the reference keeps the length check and the read on the same array
			// even if setValues swaps it in between. A row past the end gives null.
			ImageRecord[] images = images_;
			if (row >= images.length)
				return null;
			Object retval;
			switch (column) {
			// Only the size column gives text. Every other column, including zoom and show,
			// returns the record itself.
			case SIZE:
				retval = images[row].getSizeString();
				break;
			default:
				retval = images[row];
				break;
			}
			return retval;
		}

		@Override
		/**
		 * @param rowIndex table row
		 * @param columnIndex table column
		 * @return true if cell is editable
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the zoom and show columns are editable, so a click on them reaches their button
			// editors.
			if (columnIndex == ZOOM || columnIndex == SHOW)
				return true;
			return false;
		}

		@Override
		/**
		 * @return a table columns header
		 */
		public String getColumnName(int columnIndex) {
			// An unknown index gives an empty header.
			String retval = "";
			switch (columnIndex) {
			case NAME:
				retval = "Map";
				break;
			case SIZE:
				retval = "Size";
				break;
			case ZOOM:
				retval = "Zoom";
				break;
			case SHOW:
				retval = "Show";
				break;
			}
			return retval;
		}
	}
}
