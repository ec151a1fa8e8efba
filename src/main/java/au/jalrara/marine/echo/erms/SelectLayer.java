package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.esms.Cruise;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.Connection;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Component to allow a user to select a run, then select layers within that
 * run. It requires both a database connection to the ERMS database, as well as
 * one for the ESMS database. It combines instances of SelectWorksheet and
 * SelectRun. Selection can be single or multiple:
 * <ul>
 * <li>SINGLE_SELECTION</li>
 * <li>SINGLE_INTERVAL_SELECTION</li>
 * <li>MULTIPLE_INTERVAL_SELECTION</li>
 * </ul>
 * A layer is only selectable when a run has been selected (which is done using
 * the SelectRun component).
 */
public class SelectLayer extends JComponent {
	/**
	 * Placeholder entry shown in the layer list when a run has no layers; haveLayers_ stays false
	 * while it is shown, so it is never cast to Layer.
	 */
	public static final String[] NO_LAYERS = { "No Process Layers found" };

	/**
	 * Connection to the erms database;
	 */
	protected Connection conn_;
	protected Connection esms_;

	/**
	 * The currently selected run.
	 */
	protected Run run_;

	/**
	 * True only when layers_ holds real Layer objects. Every cast of a list value to Layer is
	 * guarded by this flag.
	 */
	protected boolean haveLayers_ = false;

	/**
	 * Selects a run.
	 */
	protected SelectRun runs_ = new SelectRun();

	/**
	 * All Layers for the currently selected run.
	 */
	protected JList layers_;

	/**
	 * Construct SelectLayer from an ESMS and an ERMS database.
	 * 
	 * @param esms
	 *            ESMS database connection
	 * @param erms
	 *            ERMS database connection
	 */
	public SelectLayer(final Connection esms, final Connection erms) {
		this();
		setConnection(esms, erms);
	}

	/**
	 * Constructor class
	 */
	public SelectLayer() {
		runs_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		runs_.addRunListener(new RunListener() {
			@Override
			public void runSelected(final Run run) {
				setRun(run);
			}
		});

		layers_ = new JList(NO_LAYERS);
		layers_.setVisibleRowCount(4);
		layers_.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// The list fires selection events while it holds NO_LAYERS too; without this guard
				// the String entry would be cast to Layer and fail.
				if (haveLayers_) {
					fireLayerSelected((Layer) layers_.getSelectedValue());
				}
			}
		});
		final JComponent scroll = new JScrollPane(layers_);
		final Dimension preferScroll = scroll.getPreferredSize();
		final Dimension preferSheets = runs_.getPreferredSize();
		// Match the width of the layer list to the run selector above it, so the split pane does
		// not widen to the list's own preferred width.
		preferScroll.width = preferSheets.width;
		scroll.setPreferredSize(preferScroll);
		final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				runs_, scroll);
		// The run selector above gets 70% of any extra height when resized.
		split.setResizeWeight(0.7);

		setLayout(new BorderLayout());
		add(split, BorderLayout.CENTER);
	}

	protected void fireLayerSelected(final Layer layer) {
		final Object listeners[] = listenerList.getListenerList();
		// Walk back over the pairs that listenerList stores as (class, listener). Stepping by 2
		// from length - 2 lands on each class slot, and the listeners are told in reverse order of
		// adding.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == LayerListener.class) {
				((LayerListener) listeners[i + 1]).layerSelected(layer);
			}
		}
	}

	
	/**
	 * Get the currently selected layer. It is possible that no layer has been
	 * selected; if there is no layer in the selected run a 'No Layers' string
	 * is displayed in the lsit of layers.
	 * 
	 * @return Layer that is currently selected; may be null.
	 */
	public Layer getLayer() {
		if (haveLayers_) {
			return (Layer) layers_.getSelectedValue();
		}
		return null;
	}

	/**
	 * Get all selected layers.
	 * 
	 * @return List of Layers that are currently selected; may be empty.
	 */
	public Object[] getLayers() {
		if (haveLayers_) {
			return layers_.getSelectedValues();
		}
		return new Layer[0];
	}

	/**
	 * Get the run that has been selected by the user. The run is selected from
	 * the SelectRun component.
	 * 
	 * @return The currently selected Run.
	 */
	public Run getRun() {
		return run_;
	}

	/**
	 * Get the cruise that is currently selected. The cruise is selected from
	 * the SelectRun component.
	 * 
	 * @return currently selected Cruise.
	 */
	public Cruise getCruise() {
		return runs_.getCruise();
	}

	/**
	 * Select layer l.
	 * 
	 * @param l
	 *            Layer to select.
	 */
	public void selectLayer(final Layer l) {
		if (l == null) {
			layers_.clearSelection();
		} else {
			// Reference comparison. If the layer belongs to another run, select that run first;
			// its listener calls setRun and reloads the list, so the layer is present before
			// setSelectedValue.
			if (run_ != l.getRun()) {
				runs_.selectRun(l.getRun());
			}
			layers_.setSelectedValue(l, true);
		}
	}

	/**
	 * Set the connections to the databases and refresh the selected run.
	 * 
	 * @param esms
	 *            Connection to the ESMS database
	 * @param erms
	 *            Connection to the ERMS database
	 */
	public void setConnection(final Connection esms, final Connection erms) {
		conn_ = erms;
		runs_.setConnection(esms, erms);
		// Load the layers for whichever run the selector holds after reconnecting; this may be
		// null.
		setRun(runs_.getRun());
	}

	/**
	 * Set run. This implies the list of layers is regenerated.
	 * 
	 * @param run
	 *            New run
	 */
	public void setRun(final Run run) {
		// Identity check. Setting the same run again keeps the current list and selection, and
		// fires no events.
		if (run == run_) {
			return;
		}

		run_ = run;
		Object[] layers = null;

		// Runs for a null run too; getLayers decides what that yields.
		layers = Layer.getLayers(conn_, run);

		if (layers == null || layers.length == 0) {
			layers_.clearSelection();
			haveLayers_ = false;
			layers = NO_LAYERS;
		} else {
			haveLayers_ = true;
		}
		layers_.setListData(layers);
		// A single entry is selected automatically, which fires layerSelected. The placeholder is
		// also a single entry, but with haveLayers_ false no event goes out.
		if (layers != null && layers.length == 1) {
			layers_.setSelectedIndex(0);
		}
	}

	/**
	 * Set cruise.
	 * 
	 * @param c
	 *            New cruise
	 */
	public void setCruise(final Cruise c) {
		runs_.setCruise(c);
	}

	/**
	 * Add a new listener for when layer has changed.
	 * 
	 * @param listener
	 *            listener to implement LayerListener imterface to recieve layer
	 *            selection changed events
	 */
	public void addLayerListener(final LayerListener listener) {
		listenerList.add(LayerListener.class, listener);
	}

	/**
	 * Remove a listener for when layer has changed.
	 * 
	 * @param listener
	 *            listener to implement LayerListener imterface to remove from
	 *            receving layer selection changed events
	 */
	public void removeLayerListener(final LayerListener listener) {
		listenerList.remove(LayerListener.class, listener);
	}

	/**
	 * Set selection mode. Applies to the layer selection only.
	 * 
	 * @param mode
	 *            One of:
	 *            <ul>
	 *            <li>ListSelectionModel.SINGLE_SELECTION
	 *            <li>ListSelectionModel.SINGLE_INTERVAL_SELECTION
	 *            <li>ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
	 *            </ul>
	 */
	public void setSelectionMode(final int mode) {
		layers_.setSelectionMode(mode);
	}

	@Override
	public void setEnabled(final boolean enable) {
		layers_.setEnabled(enable);
		runs_.setEnabled(enable);
	}
}
