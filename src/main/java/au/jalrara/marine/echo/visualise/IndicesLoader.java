/*
 * Provides a Swing panel that lets a user pick an ERMS layer, a frequency and geographic bounds,
 * then loads bottom-index data from a database into a coloured polyline plot layer. The
 * constructor builds the lists and buttons, and setConnection fills the layer and frequency lists
 * from the ERMS connection. getUserSelection packs the choices into Properties keyed by ident_ and
 * a dataset name. loadDataSet reads those Properties back, queries intervals inside the bounds,
 * pairs consecutive intervals with their Index, and stores the resulting layer in trackMap_.
 * recolour and recolourAllPressed later re-read the SA values held in those stored layers to apply
 * a new colour table, always while holding the trackMap_ lock.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.ColourTable;
import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.ui.FootprintSymbol;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.erms.DefinedLayer;
import au.jalrara.marine.echo.erms.DefinedLayerListener;
import au.jalrara.marine.echo.erms.Index;
import au.jalrara.marine.echo.erms.Interval;
import au.jalrara.marine.echo.erms.Layer;
import au.jalrara.marine.echo.erms.Run;
import au.jalrara.marine.echo.erms.SelectDefinedLayer;
import au.jalrara.marine.echo.esms.Frequency;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Data loading GUI for {@link Index} data. Extends {@link AbstractDataLoader} to load {@link IndexInterval}s.
 * <p>
 * Client code should create an IndicesLoader, register any {@link DataLoaderListener}, call
 * {@link #setConnection(Connection, Connection)} to specify the data - {@see ConnectionManager} - then display the
 * returned JPanel.
 * 
 */
public class IndicesLoader extends AbstractDataLoader {
	/**
	 * Assigned only by setConnection, and only when a non-null connection is passed, so a later
	 * null keeps the earlier one.
	 */
	protected Connection esms_;
	protected JList layers_, frequencies_;
	/**
	 * Choosing an entry here drives the selection of both layers_ and frequencies_ through the
	 * listener added in the constructor.
	 */
	protected SelectDefinedLayer dlayers_;

	/**
	 * Create a new IndicesLoader
	 */
	public IndicesLoader() {
		super();
		tabName_ = "Indices";
		tabTooltip_ = "single beam acoustics bottom indices";
		// Shared by both lists, so the load button is enabled only while a colour table, a layer
		// and a frequency are all selected.
		ListSelectionListener loadButtonCheck = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				loadButton_.setEnabled(colourTables_.getSelectedItem() != null && layers_.getSelectedValue() != null
						&& frequencies_.getSelectedValue() != null);
			}
		};
		// Placeholder entry shown until setConnection supplies real layers and frequencies.
		String[] nodata = { "No database connection" };
		layers_ = new JList(nodata);
		layers_.setToolTipText("Selected a layer to display indices for");
		layers_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		layers_.addListSelectionListener(loadButtonCheck);
		JLabel layerLabel = new JLabel("Layers:");
		layerLabel.setLabelFor(layers_);
		layerLabel.setDisplayedMnemonic('Y');
		frequencies_ = new JList(nodata);
		frequencies_.setToolTipText("Select a frequency to display indices for");
		frequencies_.setVisibleRowCount(4);
		frequencies_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		frequencies_.addListSelectionListener(loadButtonCheck);
		JLabel freqLabel = new JLabel("Frequencies:");
		freqLabel.setLabelFor(frequencies_);
		freqLabel.setDisplayedMnemonic('F');
		dlayers_ = new SelectDefinedLayer();
		dlayers_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dlayers_.addDefinedLayerListener(new DefinedLayerListener() {
			public void dlayerSelected(DefinedLayer d) {
				if (d != null) {
					layers_.setSelectedValue(d.getLabel(), true);
					// The frequency is turned into text because setSelectedValue compares by
					// equals against the strings held in frequencies_.
					frequencies_.setSelectedValue("" + d.getFrequency(), true);
				}
			}
		});
		dlayers_.setToolTipText("Selected a defined index to set layer and frequency");
		JLabel dlayerLabel = new JLabel("Indices");
		dlayerLabel.setLabelFor(dlayers_);
		dlayerLabel.setDisplayedMnemonic('I');
		JComponent boundPane = initBoundsPane();
		JComponent colourPane = initColourPane();
		loadButton_ = initLoadButton();
		removeButton_ = initRemoveButton();
		removeAllButton_ = initRemoveAllButton();
		cancelButton_ = initCancelButton();
		recolourButton_ = initRecolourButton();
		recolourAllButton_ = initRecolourAllButton();
		// The order of the add calls below sets the top-to-bottom order of the controls in the
		// vertical box.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(dlayerLabel);
		add(dlayers_);
		add(layerLabel);
		add(new JScrollPane(layers_));
		add(freqLabel);
		add(new JScrollPane(frequencies_));
		add(boundPane);
		add(colourPane);
		add(loadButton_);
		add(cancelButton_);
		add(removeAllButton_);
		add(recolourAllButton_);
	}

	/**
	 * Collect User selection mechanism into Properties. The is not a Listener mechanism for this because there's not
	 * much point breaking out of Swing if we'll only be going back on the same thread.
	 * 
	 * @return the user choices as described by the {@link #ident_} suite of Properties
	 */
	protected Properties getUserSelection() {
		Properties retval = new Properties();
		// Both lists must have a selection here, or toString is called on null; the load button
		// listener only enables loading in that state.
		String layer = layers_.getSelectedValue().toString();
		String frequency = frequencies_.getSelectedValue().toString();
		double north = north_.getValue();
		// The dataset name combines frequency and north bound, so frequency "38" with north -10.5
		// gives "38.-10.5" and the prefix ident_ + ".38.-10.5.". The layer is not part of the
		// name, so a second load with the same frequency and north replaces the first in
		// loadDataSet.
		String dataset = frequency + "." + north;
		String prefix = ident_ + "." + dataset + ".";
		retval.setProperty(ident_ + ".datasets", dataset);
		retval.setProperty(prefix + "layer", layer);
		retval.setProperty(prefix + "frequency", frequency);
		getBoundsSelection(retval, prefix);
		getColourTableSelection(retval, prefix);
		return retval;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void recolourAllPressed() {
		// One table is built from the current controls and applied to every loaded dataset.
		ScaledColourTable table = new ScaledColourTable(colourTables_.getSelectedItem().toString());
		table.enableDataRange(autoRange_.isSelected());
		table.setRange(rangeMin_.getValue(), rangeMax_.getValue(), logRange_.isSelected());
		// The lock is held across the whole iteration; recolour takes the same monitor again,
		// which Java allows because monitors are reentrant.
		synchronized (trackMap_) {
			Iterator i = trackMap_.keySet().iterator();
			while (i.hasNext())
				recolour(i.next(), table);
		}
	}

	/**
	 * When rebuliding the colour table, re-read the data we used to make the colour table.
	 * 
	 * @param key
	 *            unique identifies of this data set
	 * @param table
	 *            new colour table
	 */
	protected void recolour(Object key, ScaledColourTable table) {
		synchronized (trackMap_) {
			// A key with no stored layer returns without change.
			PolylineDataLayer dlayer = (PolylineDataLayer) trackMap_.get(key);
			if (dlayer == null)
				return;
			// Each polyline set was built in loadDataSet with a single IndexInterval at polyline
			// 0, so index {i, 0} reaches it and its SA value is the number coloured.
			double[] data = new double[dlayer.getNumberSets()];
			for (int i = 0; i < data.length; i++)
				data[i] = ((IndexInterval) dlayer.getPolylineByIndex(new int[] { i, 0 })).getSA();
			dlayer.setColours(table.getColourArray(data, false));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException {
		String prefix = ident_ + "." + dataset + ".";
		// Reloading a dataset name first drops the existing one.
		if (hasDataSet(dataset))
			removeDataSet(dataset);
		String layerLabel = getString(selection, prefix + "layer");
		String frequency = getString(selection, prefix + "frequency");
		// Defaults to -1 when the selection has no sublayer entry; the value is passed unchanged
		// to Index.getIndices.
		int sublayer = getInt(selection, prefix + "sublayer", -1);
		GeoBounds bounds = getBounds(selection, prefix);
		if (bounds == null) {
			JOptionPane.showMessageDialog(this, "Geographic bounds required", "Can't load data", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		addDataSet(dataset);
		Vector lineVector = new Vector();
		Run run = null;
		Layer layer = null;
		int lastRunId = -1;
		boolean useRun = false;
		Interval lastInterval = null;
		Index[] runIndices = null;
		int lastIndex = 0;
		// Rejects boxes with no area or with reversed edges, for example north equal to south, or
		// east less than west.
		if (bounds.getNorth() <= bounds.getSouth() || bounds.getEast() <= bounds.getWest()) {
			JOptionPane.showMessageDialog(this, "Geographic bounds required", "Can't load data", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// Ordering by run then interval groups rows per run and lets the loop detect consecutive
		// intervals by an id one greater than the last.
		String q = "select * from intervals where latitude < " + bounds.getNorth() + "  and latitude > " + bounds.getSouth()
				+ "  and longitude < " + bounds.getEast() + "  and longitude > " + bounds.getWest() + " order by run_id, interval_id ";
		try {
			Statement queryStatement = conn_.createStatement();
			ResultSet rs = queryStatement.executeQuery(q);
			while (rs.next()) {
				// Checked once per row so a cancel during a long read stops early and drops the
				// partly added dataset before rethrowing.
				if (Thread.interrupted()) { // might have been a slow query
					removeDataSet(dataset);
					rs.close();
					queryStatement.close();
					throw new InterruptedException();
				}
				int runId = rs.getInt("run_id");
				// On the first row of each run the run, layer and frequency are checked; that row
				// only becomes lastInterval and draws no line itself.
				if (runId != lastRunId) {
					lastRunId = runId;
					lastInterval = null;
					run = Run.getRun(conn_, runId, null);
					if (run == null) {
						System.err.println("IndicesLoader.Load: unable to read run " + runId);
						new NullPointerException().printStackTrace();
						useRun = false;
						// With useRun false, the remaining rows of this run fall into the else
						// branch and are skipped.
						continue;
					}
					layer = Layer.getLayer(conn_, run, layerLabel);
					if (layer == null) {
						useRun = false;
						continue;
					}
					// PENDING: compact this query using in(...)
					String freqCheck = "select * from worksheet_frequency wf, frequencies f" + " where wf.frequency_id = f.frequency_id"
							+ " and worksheet = ? and frequency_khz = ?";
					try {
						PreparedStatement freqCheckStat = conn_.prepareStatement(freqCheck);
						freqCheckStat.setObject(1, run.getWorksheetID());
						freqCheckStat.setString(2, frequency);
						ResultSet freqCheckRs = freqCheckStat.executeQuery();
						// The run is used only if its worksheet has at least one row for the
						// chosen frequency.
						useRun = (freqCheckRs.next()); // there's at least one row
						freqCheckRs.close();
						freqCheckStat.close();
					} catch (SQLException sqle) {
						for (; sqle != null; sqle = sqle.getNextException())
							sqle.printStackTrace();
						System.err.println(freqCheck);
						useRun = false;
					}
					if (useRun) {
						// Indices for the whole run are fetched once here; if this gives null, the
						// per-interval lookup below is used instead.
						runIndices = Index.getIndices(conn_, layer, null, sublayer);
						lastIndex = 0;
						lastInterval = Interval.getInterval(conn_, run, rs);
					}
				} else {
					if (useRun) {
						Interval interval = Interval.getInterval(conn_, run, rs);
						// A gap in interval ids breaks the chain, so ids 5 then 7 give no line
						// between them.
						if (lastInterval != null && interval.getID() != lastInterval.getID() + 1)
							lastInterval = null;
						if (lastInterval != null) {
							// Each line runs from lastInterval to interval and carries the Index
							// of lastInterval, so the last interval of a contiguous stretch has no
							// line of its own.
							lastInterval.setNext(interval);
							if (runIndices == null) {
								Index[] indices = Index.getIndices(conn_, layer, lastInterval, sublayer);
								if (indices.length > 0) {
									if (indices.length > 1)
										System.err.println("IndicesLoader.loadIndices: multiple sublayers not handled properly");
									lineVector.add(new GeoPolylineSet(new IndexInterval(indices[0], lastInterval, interval)));
								}
							} else {
								// lastIndex is a cursor into runIndices that only moves forward;
								// the scan relies on runIndices being ordered by ascending
								// interval id.
								int intId = lastInterval.getID();
								// Jumps the cursor straight to position intId when the entry there
								// has an id not above intId. With ids [0,1,2,3], intId 3 and
								// lastIndex 0, the entry at 3 has id 3, so lastIndex becomes 3 and
								// no scanning is needed.
								if (intId < runIndices.length && lastIndex < intId)
									if (runIndices[intId].getIntervalID() <= intId)
										lastIndex = intId;
								// Then steps past any entries whose interval id is still below
								// intId.
								for (; lastIndex < runIndices.length && runIndices[lastIndex].getIntervalID() < intId; lastIndex++)
									;
								// Only an exact id match draws a line; otherwise the miss is
								// logged, and the interval still becomes lastInterval further
								// down.
								if (lastIndex < runIndices.length && runIndices[lastIndex].getIntervalID() == intId) {
									runIndices[lastIndex].setInterval(lastInterval);
									lineVector.add(new GeoPolylineSet(new IndexInterval(runIndices[lastIndex], lastInterval, interval)));
								} else
									System.err.println("IndicesLoader.loadIndices: no Index found for interval " + intId
											+ " of run " + run.getID());
							}
						}
						// The current interval becomes the start of the next segment.
						lastInterval = interval;
					}
				}
			}
			rs.close();
			queryStatement.close();
		} catch (SQLException sqle) {
			for (; sqle != null; sqle = sqle.getNextException())
				sqle.printStackTrace();
		}
		double beamwidth = 30.0; // PENDING: parameter
		// Tangent of half the beamwidth, since 30 * PI / 360 is 15 degrees in radians. tan(15°) is
		// about 0.268, so a depth of 100 gives a footprint radius of about 26.8.
		double footprint = Math.tan(beamwidth * Math.PI / 360.0); // multiply by depth to get footprint radius
		GeoPolylineSet[] lines = (GeoPolylineSet[]) lineVector.toArray(new GeoPolylineSet[] {});
		double[] data = new double[lines.length];
		Symbol[] symbols = new Symbol[lines.length];
		for (int i = 0; i < lines.length; i++) {
			if (Thread.interrupted()) 
				throw new InterruptedException();
			IndexInterval ii = (IndexInterval) lines[i].getPolyline(0);
			data[i] = ii.getSA();
			double depth = ii.getDepth();
			// A depth of zero or less leaves that symbol null.
			if (depth > 0)
				symbols[i] = new FootprintSymbol(region_, depth * footprint);
		}
		// The colour table comes from the stored selection, not the current controls, so a load
		// reproduces the colours that were saved with it.
		ColourTable colour = getColourTable(selection, prefix);
		Color[] colors = colour.getColourArray(data, false);
		PolylineDataLayer dataLayer = new GeogPolylineDataLayer(lines, colors, null, symbols);
		// Stored under the dataset name so recolour and recolourAllPressed can find it later.
		synchronized (trackMap_) {
			trackMap_.put(dataset, dataLayer);
		}
		return dataLayer;
	}

	/**
	 * @see Initialisable#initialise
	 */
	public void initialise(Properties prop, String name) {
		super.initialise(prop, name);
		// The optional property name + ".esms" names the ESMS connection. The current conn_ is
		// passed as ERMS, so the lists are rebuilt from it, or reset to the placeholder if conn_
		// is null.
		String esms = prop.getProperty(name + ".esms");
		if (esms != null) {
			setConnection(SelectConnection.getConnection(esms), conn_);
		}
	}

	/**
	 * Set the ERMS and ESMS data base connections. Passing null is safe: a null ESMS connection is ignored, a null ERMS
	 * connection resets the lists to show that there is no database connection.
	 * 
	 * @param esms
	 *            ESMS data base connection
	 * @param erms
	 *            ERMS data base connection
	 */
	public void setConnection(Connection esms, Connection erms) {
		if (esms != null)
			esms_ = esms;
		// A null ERMS connection leaves conn_ unchanged but replaces both lists with the
		// placeholder.
		if (erms == null) {
			dlayers_.setConnection(erms);
			String[] nodata = new String[] { "No database connection." };
			layers_.setListData(nodata);
			frequencies_.setListData(nodata);
		} else {
			conn_ = erms;
			dlayers_.setConnection(erms);
			// A null result means the read failed and an empty one means nothing was found; each
			// case is shown as a single placeholder entry.
			String[] layers = Layer.getLayerLabels(erms);
			if (layers == null)
				layers = new String[] { "Unable to read layers" };
			if (layers.length == 0)
				layers = new String[] { "No layers found" };
			layers_.setListData(layers);
			// The visible row count is set to the number of entries so the whole list shows
			// without scrolling.
			layers_.setVisibleRowCount(layers_.getModel().getSize());
			String[] frequencies = Frequency.getFrequencies(erms);
			if (frequencies == null)
				frequencies = new String[] { "Unable to read frequencies" };
			if (frequencies.length == 0)
				frequencies = new String[] { "No frequencies found" };
			frequencies_.setListData(frequencies);
			frequencies_.setVisibleRowCount(frequencies_.getModel().getSize());
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return a displays of {@link IndexInterval}
	 */
	public JComponent getDisplay() {
		// Registered as a data listener so the display is told about data this loader provides.
		IndexInterval.Display retval = new IndexInterval.Display();
		addDataListener(retval);
		return retval;
	}

	/**
	 * Testing: IndicesLoader as a stand alone application
	 */
	public static void main(String[] args) {
		Config.loadDefaults();
		ConnPointer esms = new ConnPointer();
		ConnPointer erms = new ConnPointer();
		// Both connections are fetched on a second thread while the plot window is built; the join
		// further down waits for them before use.
		Thread sc = new Thread(new Runnable() {
			public void run() {
				esms.conn = SelectConnection.getConnection("ESMS");
				erms.conn = SelectConnection.getConnection("ERMS");
			}
		});
		sc.start();
		PlotPanel pp = null;
		// Any failure creating the plot panel is reported as a display problem and ends the
		// program with status 1.
		try {
			pp = new PlotPanel();
		} catch (java.lang.NoClassDefFoundError ncdfe) {
			System.out.println("Check DISPLAY environment");
			System.exit(1);
		} catch (java.lang.Throwable t) {
			System.out.println("Check DISPLAY environment");
			t.printStackTrace();
			System.exit(1);
		}
		pp.setTitle("Cruise track");
		MapProjection proj = new Mercator(150);
		ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj, new EastNorth(0.0, -30.0e5), 450.0e5, true, false);
		try {
			pp.addPlotRegion(region);
		} catch (PlotException pe) {
			pe.printStackTrace();
		}
		MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
		try {
			reader.open("/home/software/coast/2.01/world.cst");
			// If the coast file cannot be read, the error is logged and the plot continues without
			// a coastline.
			region.addDataLayer(new CoastlineDataLayer(reader));
		} catch (IOException ioe) {
			System.err.println("Coast file not available");
			ioe.printStackTrace();
		} catch (PlotException pe) {
			pe.printStackTrace();
		}
		final JLabel mouse = new JLabel(" ");
		JLabel nearest = new JLabel(" ");
		IndicesLoader lv = new IndicesLoader();
		lv.setRegion(region);
		JFrame frame = new JFrame("Surveys");
		Container pane = frame.getContentPane();
		pane.add(lv, BorderLayout.WEST);
		pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
		pane.add(mouse, BorderLayout.NORTH);
		pane.add(nearest, BorderLayout.SOUTH);
		pane.add(lv.getDisplay(), BorderLayout.EAST);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Shows the geographic position under the pointer, converting the screen point to logical
		// coordinates first.
		pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
			}
		});
		try {
			// An interrupted join is ignored; connections still null are then handled by
			// setConnection, which shows the placeholder text.
			sc.join();
		} catch (InterruptedException ie) {
		}
		lv.setConnection(esms.conn, erms.conn);
		frame.pack();
		frame.setSize(1000, 700);
		frame.setVisible(true);
	}

	/**
	 * Class tot simplify retrieval of database connection in main.
	 */
	protected static class ConnPointer {
		/**
		 * Written by the connection thread and read in main after join, which makes the written
		 * value visible to the main thread.
		 */
		public Connection conn;
	}
}
