package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.esms.ClassWorksheet;
import au.jalrara.marine.echo.esms.Cruise;
import au.jalrara.marine.echo.esms.SelectWorksheet;
import au.jalrara.marine.echo.esms.WorksheetListener;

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
 * Component to allow a user to select a run, within a survey within a cruise.
 */
public class SelectRun extends JComponent {
	/**
	 * Placeholder entry shown in the run list when a worksheet has no runs; haveRuns_ stays false
	 * while it is shown.
	 */
	public static final String[] NO_RUNS = { "No Process Runs found" };

	/**
	 * Connection to the erms database;
	 */
	protected Connection conn_;
	protected Connection esms_;

	/**
	 * The currently selected worksheet.
	 */
	protected ClassWorksheet worksheet_;

	/**
	 * True only when runs_ holds real Run objects. It guards every cast to Run.
	 */
	protected boolean haveRuns_ = false;

	/**
	 * Selects a survey, and, from that survey, a worksheet.
	 */
	protected SelectWorksheet worksheets_ = new SelectWorksheet();

	/**
	 * All Runs for the currently selected worksheet.
	 */
	protected JList runs_;

	/**
	 * Construct SelectRun from an ESMS and an ERMS database.
	 * 
	 * @param esms
	 *            ESMS database connection
	 * @param erms
	 *            ERMS database connection
	 */
	public SelectRun(final Connection esms, final Connection erms) {
		this();
		setConnection(esms, erms);
	}

	/**
	 * Constructor class
	 */
	public SelectRun() {
		worksheets_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		worksheets_.addWorksheetListener(new WorksheetListener() {
			@Override
			public void worksheetSelected(final ClassWorksheet worksheet) {
				setWorksheet(worksheet);
			}
		});
		runs_ = new JList(NO_RUNS);
		runs_.setVisibleRowCount(4);
		runs_.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				// Stops the placeholder String from being cast to Run when the list changes to
				// NO_RUNS.
				if (haveRuns_) {
					fireRunSelected((Run) runs_.getSelectedValue());
				}
			}
		});
		final JComponent scroll = new JScrollPane(runs_);
		final Dimension preferScroll = scroll.getPreferredSize();
		final Dimension preferSheets = worksheets_.getPreferredSize();
		preferScroll.width = preferSheets.width;
		scroll.setPreferredSize(preferScroll);
		final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				worksheets_, scroll);
		// The worksheet selector above gets 80% of any extra height.
		split.setResizeWeight(0.8);

		setLayout(new BorderLayout());
		add(split, BorderLayout.CENTER);
	}

	protected void fireRunSelected(final Run run) {
		final Object listeners[] = listenerList.getListenerList();
		// The pairs are (class, listener), walked from the last pair back, so the listener added
		// last is told first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == RunListener.class) {
				((RunListener) listeners[i + 1]).runSelected(run);
			}
		}
	}

	/**
	 * Get the currently selected run. It is possible that no run has been
	 * selected; if there is no run in the selected worksheet a 'No Runs' string
	 * is displayed in the list of runs.
	 * 
	 * @return Run that is currently selected; may be null.
	 */
	public Run getRun() {
		if (haveRuns_) {
			return (Run) runs_.getSelectedValue();
		}
		return null;
	}

	/**
	 * Get all selected runs.
	 * 
	 * @return List of Runs that are currently selected; may be empty.
	 */
	public Object[] getRuns() {
		if (haveRuns_) {
			return runs_.getSelectedValues();
		}
		return new Run[0];
	}

	/**
	 * Get the currently selected worksheet.
	 * 
	 * @return ClassWorksheet
	 */
	public ClassWorksheet getClassWorksheet() {
		return worksheet_;
	}

	/**
	 * Get the cruise that is currently selected.
	 * 
	 * @return currently selected Cruise.
	 */
	public Cruise getCruise() {
		return worksheets_.getCruise();
	}

	/**
	 * Select run r.
	 * 
	 * @param r
	 *            Run to select.
	 */
	public void selectRun(final Run r) {
		if (r == null) {
			runs_.clearSelection();
		} else {
			// Change to the run's worksheet first, which reloads runs_ through the worksheet
			// listener, so r can then be found in the list.
			if (worksheet_ != r.getWorksheet()) {
				worksheets_.selectWorksheet(r.getWorksheet());
			}
			runs_.setSelectedValue(r, true);
		}
	}

	/**
	 * Set the connections to the databases and refresh the selected worksheet.
	 * 
	 * @param esms
	 *            Connection to the ESMS database
	 * @param erms
	 *            Connection to the ERMS database
	 */
	public void setConnection(final Connection esms, final Connection erms) {
		conn_ = erms;
		// Only the ESMS connection goes to the worksheet selector; runs are read from the ERMS
		// connection kept in conn_.
		worksheets_.setConnection(esms);
		setWorksheet(worksheets_.getWorksheet());
	}

	/**
	 * Set worksheet. This implies the list of runs is regenerated.
	 * 
	 * @param worksheet
	 *            New worksheet
	 */
	public void setWorksheet(final ClassWorksheet worksheet) {
		// Identity check. Re-selecting the same worksheet does not query again or reset the run
		// list.
		if (worksheet == worksheet_) {
			return;
		}

		worksheet_ = worksheet;
		Object[] runs = null;

		runs = Run.getRuns(conn_, worksheet);

		if (runs == null || runs.length == 0) {
			// Clear the old run while haveRuns_ is still true, so listeners hear the change.
			runs_.clearSelection();
			haveRuns_ = false;
			runs = NO_RUNS;
		} else {
			haveRuns_ = true;
		}
		runs_.setListData(runs);
		// A lone run is selected automatically and reported to listeners. A lone placeholder is
		// selected without an event.
		if (runs != null && runs.length == 1) {
			runs_.setSelectedIndex(0);
		}
	}

	/**
	 * Set cruise.
	 * 
	 * @param c
	 *            New cruise
	 */
	public void setCruise(final Cruise c) {
		worksheets_.setCruise(c);
	}

	/**
	 * Add a new listener for when run has changed.
	 * 
	 * @param listener
	 *            listener to implement RunListener imterface to recieve run
	 *            selection changed events
	 */
	public void addRunListener(final RunListener listener) {
		listenerList.add(RunListener.class, listener);
	}

	/**
	 * Remove a listener for when run has changed.
	 * 
	 * @param listener
	 *            listener to implement RunListener imterface to remove from
	 *            receving run selection changed events
	 */
	public void removeRunListener(final RunListener listener) {
		listenerList.remove(RunListener.class, listener);
	}

	/**
	 * Set selection mode. Applies to the run selection only.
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
		runs_.setSelectionMode(mode);
	}

	@Override
	public void setEnabled(final boolean enable) {
		runs_.setEnabled(enable);
		worksheets_.setEnabled(enable);
	}
}
