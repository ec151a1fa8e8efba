/*
 * A Swing panel that lets a user pick ERMS layers through a SelectLayer selector and load each
 * one's intervals and indices over a database connection. Each loaded layer becomes coloured
 * polylines, with depth footprint symbols, on a map region. Loaded layers are kept in trackMap_,
 * keyed by Layer; recolouring, removal and the Display side panel all read from that shared map. A
 * load passes through loadDataSet, then addDataLayer, then fireLayersChanged, which tells every
 * LayerDataListener, such as Display, to rebuild its list of loaded layers and its depth against
 * SA plot. Queries go through conn_, set by setConnection or initialise; main is one standalone
 * setup that opens the connections on a background thread while the frame is built.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.BasicXYPlotPanel;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PointDataLayer;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.ui.FootprintSymbol;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.erms.Index;
import au.jalrara.marine.echo.erms.Interval;
import au.jalrara.marine.echo.erms.Layer;
import au.jalrara.marine.echo.erms.LayerListener;
import au.jalrara.marine.echo.erms.Run;
import au.jalrara.marine.echo.erms.SelectLayer;
import au.jalrara.marine.echo.util.IdentifiableComparator;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.NotifyingMap;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A Swing component for selection and viewing of ERMS layers
 */
public class LayerLoader extends AbstractDataLoader {

	/**
	 * The method setLayer is called when the layer is selected, modify
	 * state to reflect the selection
	 */
	protected void setLayer(Layer l) {
		// Loading needs both a picked layer and a colour table, while removal needs only a layer;
		// recolour is enabled only when one of the layers now picked in the selector already has a
		// drawn track in trackMap_.
		loadButton_.setEnabled(l!=null && colourTables_.getSelectedItem() != null);
		removeButton_.setEnabled(l!=null);
		recolourButton_.setEnabled(false);
		Object[] layers = layers_.getLayers();
		if (layers != null) {
			for (int i = 0; i < layers.length; i++) {
				if (trackMap_.get(layers[i]) != null) {
					recolourButton_.setEnabled(true);
					break;
				}
			}
		}
	}
	
	protected Properties getUserSelection() {
		// Every picked layer's ID joins a comma-separated list, so IDs 4 and 9 give "4,9" under
		// ident_.datasets, and its colour settings are written under its own key prefix.
		Properties retval = new Properties();
		Object[] layers = layers_.getLayers();
		String datasets = "";
		for (int i = 0; i < layers.length; i++) {
			String layer = ((Layer)(layers[i])).getID()+"";
			if (datasets.length() == 0)
				datasets = layer;
			else
				datasets += "," + layer;
			
			// This is the same prefix loadDataSet builds, so getColourTable there reads back the
			// settings stored here.
			String prefix = ident_ + "." + layer + ".";
			getColourTableSelection(retval, prefix);
		}
		retval.setProperty(ident_ + ".datasets", datasets);
		return retval;
	}

	
	protected void recolourPressed() {
		// One table is built from the current colour controls and applied to each picked layer;
		// recolour quietly skips picked layers that are not loaded.
		ScaledColourTable table = new ScaledColourTable(colourTables_.getSelectedItem().toString());
		table.enableDataRange(autoRange_.isSelected());
		table.setRange(rangeMin_.getValue(), rangeMax_.getValue(), logRange_.isSelected());
		Object[] layers = layers_.getLayers();
		for (int i = 0; i < layers.length; i++) {
			recolour((Layer)layers[i], table);
		}
	}
	protected void recolourAllPressed() {
		ScaledColourTable table = new ScaledColourTable(colourTables_.getSelectedItem().toString());
		table.enableDataRange(autoRange_.isSelected());
		table.setRange(rangeMin_.getValue(), rangeMax_.getValue(), logRange_.isSelected());
		// The lock is held for the whole walk so loadDataSet cannot put a new entry into trackMap_
		// while its keys are being iterated.
		synchronized (trackMap_) {
			for (Iterator<Object> i = trackMap_.keySet().iterator(); i.hasNext();)
				recolour((Layer)i.next(), table);
		}
	}
	protected void removePressed() {
		// Each picked layer's dataset is removed by its string ID, and listeners are told once
		// after all removals.
		Object[] layers = layers_.getLayers();
		for (int i = 0; i < layers.length; i++)
			removeDataSet(layers[i], ((Layer)(layers[i])).getID()+"");
		fireLayersChanged();
	}
	protected void removeAllPressed() {
		removeAllDatasets();
		fireLayersChanged();
	}
	
	protected void recolour(Object key, ScaledColourTable table) {
		synchronized (trackMap_) {
			// The colour for set i comes from the SA of the IndexInterval stored as polyline {i,
			// 0}, so the new colours stay in the same order as the sets; a key with no track
			// returns without change.
			PolylineDataLayer dlayer = (PolylineDataLayer)trackMap_.get(key);
			if (dlayer == null)
				return;
			double[] data = new double[dlayer.getNumberSets()];
			for (int i = 0; i < data.length; i++)
				data[i] = ((IndexInterval)(dlayer.getPolylineByIndex(new int[] {i, 0}))).getSA();
			dlayer.setColours(table.getColourArray(data, false));
		}
	}
	
	protected DataLayer loadDataSet(Properties selection, String layerID) throws InterruptedException {
		// Returns null when the ID is already loaded, the layer cannot be fetched, or the
		// intervals or indices are missing or empty; otherwise it builds and records a polyline
		// layer.
		if (hasDataSet(layerID))
			return null;
		Layer layer = null;
		// Integer.parseInt throws NumberFormatException for a non-numeric ID, and nothing here
		// catches it.
		int layerId = Integer.parseInt(layerID);
		// The selector's current layers are searched first, so a database lookup happens only for
		// an ID that is not among them.
		Object[] layers = layers_.getLayers();
		if (layers != null) {
			for (int i = 0; i < layers.length; i++)
				if (((Layer)layers[i]).getID() == layerId)
					layer = (Layer)layers[i];
		}
		if (layer == null) {
			try {
				layer = Layer.getLayer(conn_, null, layerId);
			} catch (SQLException sqle) {
				sqle.printStackTrace();
				return null;
			}
		}
		Run run = layer.getRun();
		Interval[] intervals = null;
		Index[] indices = null;
		try {
			intervals = Interval.getIntervals(conn_, run);
			if (intervals == null) {
				System.err.println("LayerLoader.loadLayers: Failed to load intervals for " + run);
				return null;
			}
			if (intervals.length == 0) {
				if (Config.verbosity > 1)
					System.err.println("LayerLoader.loadLayers: No intervals found");
				return null;
			}
			// These interrupt checks let a cancelled load stop between queries and while lines are
			// being built, leaving as an InterruptedException rather than a null result.
			if (Thread.interrupted())
				throw new InterruptedException();
			indices = Index.getIndices(conn_, layer);
			if (indices == null) {
				System.err.println("LayerLoader.loadLayers: Failed to load indices for " + layer);
				return null;
			}
			// A count mismatch is only logged; loading carries on.
			if (intervals.length != indices.length + 1) {
				System.err.println("LayerLoader.loadLayers: wrong number of indicies got: " + indices.length +
								   " should be " + (intervals.length - 1));
			}
		} catch (SQLException e) {
			SQLException sqle = e;
			// SQLExceptions can be chained, so each one in the chain is printed in turn.
			while (sqle != null) {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			}
			return null;
		}
		// The tangent of half the beam width gives footprint radius per unit depth: 30 degrees
		// times PI over 360 is 15 degrees in radians, tan gives about 0.268, so a depth of 100
		// yields a footprint of about 26.8.
		double beamwidth = 30.0;
		//asumes conical beam shape
		double footprint = Math.tan(beamwidth * Math.PI / 360.0);
		// Each polyline spans two consecutive intervals, so N intervals yield N-1 lines, colour
		// values and symbols, and indices[i-1] must exist for every such pair. If the SQL query
		// failed above, loading has already returned null.
		GeoPolylineSet[] lines = new GeoPolylineSet[intervals.length-1];
		double[] data = new double[intervals.length-1];
		Symbol[] symbols = new Symbol[lines.length];
		
		for (int i = 1; i < intervals.length; i++) {
			if (Thread.interrupted())
				throw new InterruptedException();
			lines[i-1] = new GeoPolylineSet(new IndexInterval(indices[i-1], intervals[i-1], intervals[i]));
			//add data point to array for later generating colours
			data[i-1] = indices[i-1].getSA();
			
			//construct symbol to indicate depth
			double depth = intervals[i-1].getDepth();
			// A depth of zero or below leaves that symbol entry null.
			if (depth > 0) {
				symbols[i-1] = new FootprintSymbol(region_, depth * footprint);
			}
		}
		// The ID is registered only after every line is built, so a load interrupted in the loop
		// above is never recorded.
		addDataSet(layerID);
		
		//pick colour table
		String prefix = ident_ + "." + layerID + ".";
		ScaledColourTable colour = getColourTable(selection, prefix);
		
		// The colours come from the same SA values that recolour reads back, so recolouring with
		// an equal table reproduces these colours.
		Color[] colors = colour.getColourArray(data, false);
		
		PolylineDataLayer dataLayer;
			dataLayer = new GeogPolylineDataLayer(lines, colors, null, symbols);
		
		dataLayer.addDataSelectionListener(this);
		// Stored under the Layer itself, which recolour, layersChanged and the recolour button
		// checks all look up.
		synchronized (trackMap_) {
			trackMap_.put(layer, dataLayer);
		}
		return dataLayer;
	}
	
	protected void addDataLayer(DataLayer d) {
		super.addDataLayer(d);
		fireLayersChanged();
		// After the base class adds the layer and listeners are told, the recolour button is
		// re-evaluated by the same rule setLayer uses.
		recolourButton_.setEnabled(false);
		Object[] layers = layers_.getLayers();
		if (layers != null) {
			for (int i = 0; i < layers.length; i++) {
				if (trackMap_.get(layers[i]) != null) {
					recolourButton_.setEnabled(true);
					break;
				}
			}
		}
	}
	
	/**
	 * listenerList holds class and listener pairs side by side, so stepping back by two from the
	 * end visits each pair, newest first.
	 */
	protected void fireLayersChanged() {
		// Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i>=0; i-=2) {
            if (listeners[i]==LayerDataListener.class) {
                ((LayerDataListener)listeners[i+1]).layersChanged();
            }
        }
	}
	
	/**
	 * A mutable holder lets the anonymous thread in main hand connections back through a final
	 * local variable.
	 */
	protected static class ConnPointer {
		public Connection conn;
	}
	/** The array of currently ticked layers */
	protected Layer[] currLayers_;
	/** A Component with a drop down list of layers from which one can be selected */
	protected SelectLayer layers_;
	
	
	/** Create layer selector */
	public LayerLoader() {
		tabName_ = "Layers";
		tabTooltip_ = "acoustic indices by cruise/survey/worksheet/run/layer";
		// The TreeMap orders layers by IdentifiableComparator, so Display lists loaded layers in
		// that order.
		trackMap_ = new NotifyingMap<>(new TreeMap(new IdentifiableComparator()));
		layers_ = new SelectLayer();
		layers_.addLayerListener(new LayerListener() {
			public void layerSelected(Layer l) {
				setLayer(l);
			}
		});
		loadButton_ = initLoadButton();
		removeButton_ = initRemoveButton();
		removeAllButton_ = initRemoveAllButton();
		cancelButton_ = initCancelButton();
		recolourButton_ = initRecolourButton();
		recolourAllButton_ = initRecolourAllButton();
        // Controls are stacked top to bottom in the order they are added.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(layers_);
		add(initColourPane());
		add(loadButton_);
		add(cancelButton_);
		add(removeButton_);
		add(removeAllButton_);
        add(recolourButton_);
        add(recolourAllButton_);
	}
	
	public void initialise(Properties prop, String name) {
		super.initialise(prop, name);
		// When name.esms is set, that connection feeds the selector and the current conn_ is
		// passed back as the ERMS side, so conn_ is left unchanged.
		String esms = prop.getProperty(name + ".esms");
		if (esms != null)
			setConnection(SelectConnection.getConnection(esms), conn_);
	}

	public void setConnection(Connection esms, Connection erms) {
		// A null argument leaves that side untouched; the ERMS connection serves loading, while
		// the selector receives both.
		if (erms != null)
			conn_ = erms;
		if (esms != null)
			layers_.setConnection(esms, erms);
	}

	public void addLayerDataListener(LayerDataListener listener) {
        listenerList.add(LayerDataListener.class, listener);
	}
	public void removeLayerDataListener(LayerDataListener listener) {
        listenerList.remove(LayerDataListener.class, listener);
	}

	/** Provide a Display showing the current data (e.g. 3D / map)*/
	public JComponent getDisplay() {
		// Each call makes a new Display that registers itself as a listener, and getDisplayPane
		// makes yet another.
		return new Display(this);
	}
	/** Provide a Display showing some information about the data selected, e.g. lists */
	public JComponent getDisplayPane() {
		return getDisplay();
	}
	 
	public static void main(String[] args) {
		Config.loadDefaults();
		 
		// Create database connections
		final ConnPointer esms = new ConnPointer();
		final ConnPointer erms = new ConnPointer();
		// Connections are opened on a background thread while the window is built; the later join
		// makes the fields set here visible to the main thread.
		Thread sc = new Thread(new Runnable() {
				public void run() {
						esms.conn = SelectConnection.getConnection("ESMS");
						erms.conn = SelectConnection.getConnection("ERMS");
				}
		});
		sc.start();
		
		PlotPanel pp = null;
		// Any failure creating the plot panel prints a hint about the display environment and
		// exits with status 1.
		try {
			pp = new PlotPanel();
		} catch (java.lang.NoClassDefFoundError ncdfe) {
			System.out.println("Check DISPLAY environment");
			System.exit(1);
		} catch (Throwable t) {
			System.out.println("Check DISPLAY environment");
			t.printStackTrace();
			System.exit(1);
		}
		pp.setTitle("Cruise track");
		MapProjection proj = new Mercator(150.0);
		final ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj, new EastNorth(0.0, ((double)-30e5)), 45e6, true, false);
		try {
			pp.addPlotRegion(region);
		} catch (PlotException pe) {
			pe.printStackTrace();
		}
		MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
		try {
			reader.open("/home/software/coast/2.01/world.cst");
			region.addDataLayer(new CoastlineDataLayer(reader));
		} catch (IOException ioe) {
			System.err.println("Coast file not available");
			ioe.printStackTrace();
		} catch (PlotException pe) {
			pe.printStackTrace();
		}
		final JLabel mouse = new JLabel(" ");
		JLabel nearest = new JLabel(" ");
		final LayerLoader lv = new LayerLoader();
		lv.setRegion(region);
		JFrame frame = new JFrame("Surveys");
		Container pane = frame.getContentPane();
		pane.add(lv, BorderLayout.WEST);		
		pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
		pane.add(mouse, BorderLayout.NORTH);
		pane.add(nearest, BorderLayout.SOUTH);
		pane.add(lv.getDisplay(), BorderLayout.EAST);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The top label follows the pointer, showing the geographic position under it.
		pp.getDrawingComponent().addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
					Point p = e.getPoint();
					mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p)));
				}
		});
		try {
			// An interrupted join is ignored, so a connection may still be null; setConnection
			// then leaves that side unchanged.
			sc.join();
		} catch (InterruptedException e) {
		}
		lv.setConnection(esms.conn, erms.conn);
		frame.pack();
		frame.setSize(1000, 700);
		frame.setVisible(true);
	}
	
	/**
	 * Listener class to attch to this layer viewer, providing extra
	 * infrmation on the right hand side
	 */
	public static class Display extends JComponent implements LayerDataListener {
		/**
		 * The loader whose trackMap_ this panel reads on every change.
		 */
		protected LayerLoader view_;
		protected JList displayLayers_;
		protected Layer.Display displayLayerDisplay_;
		protected PointDataLayer displayPlotData_;
		
		/**
		 * Create display component to show this accoustical data
		 * @param view the Layer display to use
		 */
		public Display(LayerLoader view) {
			view_ = view;
			view.addLayerDataListener(this);
			
			// Starts empty and is filled by layersChanged.
			displayLayers_ = new JList(new Layer[0]);
			displayLayers_.setToolTipText("Select from the loaded layers to view detailed information");
			displayLayers_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			displayLayers_.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					displayUpdate();
				}
			});
			
			displayLayerDisplay_ = new Layer.Display(1);
			
			BasicXYPlotPanel displayPlot = new BasicXYPlotPanel();
			displayPlot.setXAxisTitle("10log10(SA)");
			displayPlot.setYAxisTitle("Depth");
			// Inverted so that depth grows downward, as in the water column.
			displayPlot.getDefaultYPlotAxis().setInverted(true);
			displayPlotData_ = new PointDataLayer();
			try {
				displayPlot.addDataLayer(displayPlotData_);
			} catch (PlotException pe) {
				pe.printStackTrace();
			}
			
			JComponent displayPane = new Box(BoxLayout.Y_AXIS);
			displayPane.add(displayLayerDisplay_);
			displayPane.add(new JPanel(new BorderLayout()));
			JTabbedPane tabPane = new JTabbedPane(JTabbedPane.TOP);
			tabPane.addTab("Summary", null, displayPane, "Display summary information on the selected Layer");
			tabPane.addTab("Depth v SA plot", null, displayPlot, "Display plot of Depth against SA");
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(new JScrollPane(displayLayers_));
			add(tabPane);
		}
		
		public void layersChanged()  {
			// The list and the plot are rebuilt from every layer in trackMap_, not just the newly
			// loaded one.
			Layer[] layers = view_.trackMap_.keySet().toArray(new Layer[0]);
			displayLayers_.setListData(layers);
			String[] labels = new String[layers.length];
			GeoPointSet[] data = new GeoPointSet[layers.length];
			// 10 over ln 10 times ln(SA) equals 10 log10(SA), so an SA of 100 plots at 20; an SA
			// of zero gives negative infinity.
			final double tenLogten = 10 / Math.log(10.0);
			for (int i = 0; i < layers.length; i++) {
				PolylineDataLayer dlayer = (PolylineDataLayer)view_.trackMap_.get(layers[i]);
				// A layer with no track gets an empty point set and keeps a null label, so the
				// arrays stay aligned with the list.
				if (dlayer != null) {
					labels[i] = layers[i].toString();
					GeoPoint[] points = new GeoPoint[dlayer.getNumberSets()];
					for (int j = 0; j < points.length; j++) {
						//Intevals are index before/after SA measurements
						IndexInterval ii = (IndexInterval)(dlayer.getPolylineByIndex(new int[] {j, 0}));
						points[j] = new GeoPoint(tenLogten * Math.log(ii.getSA()),
												 ii.getDepth());
					}
					data[i] = new GeoPointSet(points);
				} else 
					data[i] = new GeoPointSet(new GeoPoint[0]);
			}
			displayPlotData_.setPointSets(data);
			displayPlotData_.setLabels(labels);
		}
		
		protected void displayUpdate() {
			// The summary tab shows whichever single loaded layer is selected in the list.
			Layer layer = (Layer)displayLayers_.getSelectedValue();
			displayLayerDisplay_.display(layer);		
		}
		
	}

}
