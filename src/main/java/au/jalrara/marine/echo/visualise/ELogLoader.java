/*
 * Provides a Swing panel that loads log files of located entries, filters them by geographic
 * bounds, a time window and comma-separated keywords, and shows each loaded file as a point layer
 * on a map region. loadPressed turns the chosen files and active filters into a Properties
 * selection and hands it to a background thread running loadData, which calls loadDataSet once per
 * dataset name. Each resulting LogDataLayer is stored in trackMap_ under that name, and the shared
 * range models startTimeRange_ and endTimeRange_ widen to cover its timed entries. The TimeLine
 * panel draws entry times within that range, and clicking it or the map fires the nearest entry to
 * data listeners, which set displayed_ and the Select checkbox. Entries the user picks, by
 * checkbox or by the Select button, collect in selected_ and are drawn in red by selectLayer_
 * under the key "Your selections".
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.GUIUtilities;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.DataLayerInterface;
import au.jalrara.dmpl.plot.primitives.DataLayerIterator;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegionEvent;
import au.jalrara.dmpl.plot.primitives.PlotRegionListener;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.dataview.LoadEvent;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.TimeRangeModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;

/**
 * Controls the display of log files.
 */
public class ELogLoader extends AbstractDataLoader
	{
	// Initial log file directory
	protected transient File initPath_ ;

	// Most recently displayed entry (or null if none has been dislayed)
	protected transient ELogEntry displayed_ ;
	// Selected entries
	protected Vector<ELogEntry> selected_ ;
	// The model for the select checkbox on the display
	protected ButtonModel select_ ;
	// Layer which shows all the selected entries
	protected GeogPointDataLayer selectLayer_ ;

	// The timestamp chosen for the start time
	protected SpinnerDateModel startTime_ ;
	// The timestamp chosen for the end time
	protected SpinnerDateModel endTime_ ;
	// The timestamp chosen for the start of the time range
	protected SpinnerDateModel startTimeRange_ ;
	// The timestamp chosen for the end of the time range
	protected SpinnerDateModel endTimeRange_ ;
	// The timeline panel
	protected TimeLine timeline_ ;

	// Keywords which must be present
	protected JTextField keyword_ ;

	// Whether the bounds box is active
	protected JRadioButton boundsActive_ ;
	// Whether the time is active
	protected JRadioButton timeActive_ ;

	// File dialog for save files
	protected JFileChooser saveFileChooser_ ;
	// File dialog for load files
	protected JFileChooser loadChooser_ ;

	/**
	 * Initialise a new ELog loader
	 */
	public ELogLoader ()
		{
		super() ;
		// Every fired object that is an ELogEntry becomes displayed_, and the shared checkbox
		// model is then set to show whether it is already selected. select_ is only assigned in
		// getDisplay, so getDisplay must run before any data is fired. Because the checkbox is set
		// to match membership, the select() call its item listener triggers finds nothing to
		// change.
		addDataListener(
			new DataListener()
				{
				public void receive (Object o)
					{
					if (o instanceof ELogEntry)
						{
						displayed_ = (ELogEntry)o ;
						}
				select_.setSelected(selected_.contains(displayed_)) ;
				}
			}) 
			;

		colour_ = Color.PINK ;
		tabName_ = "eLog" ;
		tabTooltip_ = "eLog display" ;

		// A "mountpoint" system property, when set, is the starting directory for the load dialog;
		// initialise and loadPressed may replace it later.
		String mountpoint = System.getProperty("mountpoint") ;
		if (mountpoint != null)
			{
			initPath_ = new File(mountpoint) ;
			}

		selected_ = new Vector<ELogEntry>() ;
		selectLayer_ = new GeogPointDataLayer() ;
		selectLayer_.setColours(new Color[]{Color.RED}) ;

		JComponent boundPane = initBoundsPane() ;
		boundPane.setBorder(new TitledBorder("Geographic bounds")) ;
		boundPane.setMaximumSize
			(new Dimension(Short.MAX_VALUE, boundPane.getPreferredSize().height)) ;
		// The four bound spinners come from the superclass; any change to them re-evaluates
		// whether the bounds filter may be switched on.
		ChangeListener checkBounds = new ChangeListener()
			{
			public void stateChanged (ChangeEvent e)
				{
				checkBounds() ;
				}
			}
			;
		west_.addChangeListener(checkBounds) ;
		east_.addChangeListener(checkBounds) ;
		south_.addChangeListener(checkBounds) ;
		north_.addChangeListener(checkBounds) ;
		// Each filter has an Active/Inactive pair, with Inactive chosen at start, so no bounds or
		// time filter applies until the user picks Active.
		ButtonGroup boundsGroup = new ButtonGroup() ;
		boundsActive_ = new JRadioButton("Active") ;
		boundsGroup.add(boundsActive_) ;
		JRadioButton boundsInactive = new JRadioButton("Inactive") ;
		boundsInactive.setSelected(true) ;
		boundsGroup.add(boundsInactive) ;

		TimestampSpinner endDate = new TimestampSpinner
			(31) ;
		endDate.setToolTipText("Ignore data after this time") ;
		endTime_ = endDate.getModel() ;
		endDate.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0)) ;
		TimestampSpinner startDate = new TimestampSpinner
			(159) ;
		startDate.setToolTipText("Ignore data before this time") ;
		startTime_ = startDate.getModel() ;
		startDate.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0)) ;
		// endDate is registered for changes to the start spinner's "TimeZone" property.
		startDate.addPropertyChangeListener("TimeZone", endDate) ;
		// Ensure start date is before end date
		ChangeListener checkTime = new ChangeListener()
			{
			public void stateChanged (ChangeEvent e)
				{
				checkDateRange() ;
				}
			}
			;
		startTime_.addChangeListener(checkTime) ;
		endTime_.addChangeListener(checkTime) ;
		// The range models start one spinner step before the start time and one step after the end
		// time, have no limits, and step by day; they set the span the timeline and the sliders
		// cover.
		startTimeRange_ = new SpinnerDateModel((Date)startTime_.getPreviousValue(),
			null, null, Calendar.DAY_OF_MONTH) ;
		endTimeRange_ = new SpinnerDateModel((Date)endTime_.getNextValue(),
			null, null, Calendar.DAY_OF_MONTH) ;
		// Each TimeRangeModel ties a slider to one chosen time (startTime_ or endTime_) measured
		// against the shared range models.
		JSlider startSlider = new JSlider(new TimeRangeModel(startTimeRange_,
			endTimeRange_, startTime_)) ;
		JSlider endSlider = new JSlider(new TimeRangeModel(startTimeRange_,
			endTimeRange_, endTime_)) ;
		// A start time moved before the range start widens the range to reach it. Setting
		// startTime_ to its own value fires no further event, since SpinnerDateModel only notifies
		// when the new value differs, so this cannot loop.
		startTime_.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged (ChangeEvent e)
					{
					Date start = startTime_.getDate() ;
					if (start.before(startTimeRange_.getDate()))
						{
						startTimeRange_.setValue(start) ;
						startTime_.setValue(start) ;
						}
					}
				}
			) ;
		// Mirror of the start listener: an end time past the range end pushes the range end out to
		// it.
		endTime_.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged (ChangeEvent e)
					{
					Date end = endTime_.getDate() ;
					if (end.after(endTimeRange_.getDate()))
						{
						endTimeRange_.setValue(end) ;
						endTime_.setValue(end) ;
						}
					}
				}
			) ;
		timeline_ = new TimeLine() ;
		// A click fires whatever entry is nearest in time to the clicked x position. A null result
		// leaves displayed_ unchanged, because the constructor's listener only takes ELogEntry
		// objects.
		timeline_.addMouseListener
			(
			new MouseAdapter()
				{
				@Override
				public void mouseClicked (MouseEvent me)
					{
					fireData(timeline_.nearest(me.getPoint())) ;
					}
				}
			) ;
		// Changing either end of the range rescales the timeline, so it is repainted.
		startTimeRange_.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged (ChangeEvent e)
					{
					timeline_.repaint() ;
					}
				}
			) ;
		endTimeRange_.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged (ChangeEvent e)
					{
					timeline_.repaint() ;
					}
				}
			) ;
		JButton timeZoom = new JButton(GUIUtilities.getImageIcon("zoom_in.gif",
			"Zoom")) ;
		timeZoom.setMargin(new Insets(0, 0, 0, 0)) ;
		timeZoom.setToolTipText
			("Zoom the timeline to the start and end dates") ;
		// Zoom resets the range to one spinner step either side of the chosen start and end times,
		// undoing any widening done by loads.
		timeZoom.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed (ActionEvent ae)
					{
					startTimeRange_.setValue(startTime_.getPreviousValue()) ;
					endTimeRange_.setValue(endTime_.getNextValue()) ;
					}
				}
			) ;

		ButtonGroup timeGroup = new ButtonGroup() ;
		timeActive_ = new JRadioButton("Active") ;
		timeGroup.add(timeActive_) ;
		JRadioButton timeInactive = new JRadioButton("Inactive") ;
		timeInactive.setSelected(true) ;
		timeGroup.add(timeInactive) ;

		// The field starts as a single space, which trim reduces to an empty string, so by default
		// no keyword filter is recorded or applied.
		keyword_ = new JTextField(" ") ;
		keyword_.setToolTipText
			("Keywords (comma separated) which must be in the entry for inclusion") ;
		keyword_.setMaximumSize
			(new Dimension(Short.MAX_VALUE, keyword_.getPreferredSize().height)) ;

		// Loaded log files
		TrackMapTableModel table = new TrackMapTableModel("Log entries",
			true, true, true) ;
		datasetTable_ = initDatasetTable(table) ;
		// Any change to the dataset table model repaints the timeline so its marks follow the
		// loaded layers.
		table.addTableModelListener
			(
			new TableModelListener()
				{
				public void tableChanged (TableModelEvent e)
					{
					timeline_.repaint() ;
					}
				}
			) ;
		JComponent datasetPane = new JScrollPane(datasetTable_) ;
		datasetPane.setPreferredSize(new Dimension(200,200)) ;

		loadButton_ = initLoadButton() ;
		removeDatasetButton_ = initRemoveDatasetButton() ;
		removeAllButton_ = initRemoveAllButton() ;
		cancelButton_ = initCancelButton() ;
		// Removing every dataset also shrinks the timeline range back to one step around the
		// chosen times, like the zoom button.
		removeAllButton_.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed (ActionEvent e)
					{
					startTimeRange_.setValue(startTime_.getPreviousValue()) ;
					endTimeRange_.setValue(endTime_.getNextValue()) ;
					}
				}
			) ;

		JButton selectButton = new JButton("Select") ;
		selectButton.setToolTipText
			(
			"Select the entries from selected layers which match current bounds, times and keywords") ;
		selectButton.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed (ActionEvent ae)
					{
					selectPressed() ;
					} 
				} 
			) ;
		JButton refreshButton = new JButton("Refresh") ;
		refreshButton.setToolTipText("Reread the selected log files to get updates") ;
		refreshButton.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed (ActionEvent ae)
					{
					refresh() ;
					} 
				} 
			) ;
		JButton viewButton = new JButton("View") ;
		viewButton.setToolTipText("View the entries in the selected layers") ;
		viewButton.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed (ActionEvent ae)
					{
					viewPressed() ;
					} 
				} 
			) ;
		JButton saveButton = new JButton("Save") ;
		saveButton.setToolTipText
			("Save the entries in the selected layers to a text file") ;
		saveButton.addActionListener
			( 
			new ActionListener()
				{
				public void actionPerformed (ActionEvent ae)
					{
					savePressed() ;
					} 
				} 
			) ;

		Box boundAPane = new Box(BoxLayout.LINE_AXIS) ;
		boundAPane.add(boundsActive_) ;
		boundAPane.add(boundsInactive) ;
		boundAPane.add(Box.createHorizontalGlue()) ;

		JPanel timePane = new JPanel(new GridLayout(1,1)) ;
		timePane.add(timeline_) ;
		timePane.setBorder(new EmptyBorder(0, 7, 0, 7)) ;
		Box timeAPane = new Box(BoxLayout.LINE_AXIS) ;
		timeAPane.add(timeActive_) ;
		timeAPane.add(timeInactive) ;
		timeAPane.add(Box.createHorizontalGlue()) ;
		timeAPane.add(timeZoom) ;
		Box keyPane = new Box(BoxLayout.LINE_AXIS) ;
		keyPane.add(new JLabel("Keywords:")) ;
		keyPane.add(keyword_) ;
		Box buttonPane = new Box(BoxLayout.Y_AXIS) ;
		buttonPane.add(new CenteredBox(selectButton)) ;
		buttonPane.add(new CenteredBox(refreshButton)) ;
		buttonPane.add(new CenteredBox(viewButton)) ;
		buttonPane.add(new CenteredBox(saveButton)) ;
		buttonPane.add(new CenteredBox(loadButton_)) ;
		buttonPane.add(new CenteredBox(cancelButton_)) ;
		buttonPane.add(new CenteredBox(removeDatasetButton_)) ;
		buttonPane.add(new CenteredBox(removeAllButton_)) ;
		nostretch(buttonPane) ;

		// The filter controls run top to bottom: bounds, their Active switch, start and end
		// spinners, the timeline, the two sliders, the time Active switch, then keywords.
		Box topPane = new Box(BoxLayout.Y_AXIS) ;
		topPane.add(boundPane) ;
		topPane.add(boundAPane) ;
		topPane.add(startDate) ;
		topPane.add(endDate) ;
		topPane.add(timePane) ; // Timeline
		topPane.add(startSlider) ;
		topPane.add(endSlider) ;
		topPane.add(timeAPane) ;
		topPane.add(keyPane) ;
		nostretch(topPane) ;

		Box mainPane = new Box(BoxLayout.Y_AXIS) ;
		mainPane.add(topPane) ;
		mainPane.add(datasetPane) ;
		mainPane.add(buttonPane) ;
		// The whole panel sits in a scroll pane, so a short container can still reach every
		// control.
		setLayout(new GridLayout(1,1)) ;
		add(new JScrollPane(mainPane)) ;
		}

	// Ensure valid start/end date range
	protected void checkDateRange ()
		{
		// The time filter may only be activated when start is strictly earlier than end; equal
		// times disable it. Disabling the button does not deselect it, so selectPressed and
		// loadPressed check start before end again themselves.
		boolean valid = startTime_.getDate().before(endTime_.getDate()) ;
		timeActive_.setEnabled(valid) ;
		}

	// Bounds can only be activated when south is below north
	protected void checkBounds ()
		{
		// As with time, disabling does not deselect, so the callers also re-check south below
		// north and west different from east.
		boolean valid = south_.getValue() < north_.getValue() ;
		boundsActive_.setEnabled(valid) ;
		}

	/**
	 * Get the currently selected loading parameters.
	 *
	 * @return Entry keyed on property prefix returning dataset identifier
	 */
	@Override
	protected Properties getUserSelection ()
		{
		// The dataset name joins the four bounds as north/south/west/east; for example north -10,
		// south -20, west 140, east 150 gives "-10.0/-20.0/140.0/150.0", and every other key is
		// ident_ plus "." plus that name plus ".". Times are written in the default time zone and
		// only when start precedes end, whatever the time Active button shows; no path key is
		// written.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;

		double north = north_.getValue() ;
		double south = south_.getValue() ;
		double east = east_.getValue() ;
		double west = west_.getValue() ;

		String dataset = north + "/" + south + "/" + west + "/" + east ;
		String prefix = ident_ + "." + dataset + "." ;

		Date start = startTime_.getDate() ;
		Date end = endTime_.getDate() ;
		String keyword = keyword_.getText().trim() ;

		Properties retval = new Properties() ;
		retval.setProperty(ident_ + ".datasets", dataset) ;
		retval.setProperty(prefix + "north", "" + north) ;
		retval.setProperty(prefix + "south", "" + south) ;
		retval.setProperty(prefix + "east", "" + east) ;
		retval.setProperty(prefix + "west", "" + west) ;
		if (start.before(end))
			{
			retval.setProperty(prefix + "start", timeFormat.format(start)) ;
			retval.setProperty(prefix + "end", timeFormat.format(end)) ;
			}
		if (!"".equals(keyword))
			retval.setProperty(prefix +"keyword", keyword) ;

		return retval ;
		}

	// Gets the layers which are selected on the display
	protected Object[] getSelectedLayers ()
		{
		// Selected table rows are used as indexes into trackMap_'s key order, so the table rows
		// must list layers in the same order as that key set. For example rows {0, 2} over keys
		// [a, b, c] give [a, c]; with no rows selected every key is returned.
		int[] rows = datasetTable_.getSelectedRows() ;
		Object[] keys = trackMap_.keySet().toArray() ; // All layers in an array
		// No selection - return all
		if (rows.length != 0)
			{
			Object[] layers = new Object[rows.length] ;
			for (int i = 0; i < rows.length; i++)
				{
				layers[i] = keys[rows[i]] ;
				}
			return layers ;
			}
		return keys ;
		}


	// Selects the entries of interest
	protected void selectPressed ()
		{
		// Not currently with selection layer so reset
		if (!trackMap_.containsValue(selectLayer_))
			{
			selected_.removeAllElements() ;
			}
		Object[] layers = getSelectedLayers() ;

		// No layers to select from
		if (layers.length == 0)
			return ;

		double north = north_.getValue() ;
		double south = south_.getValue() ;
		double east = east_.getValue() ;
		double west = west_.getValue() ;
		GeoBounds bounds = null ;
		// The bounds filter is built only when it is active and non-degenerate: west must differ
		// from east and south must lie below north.
		if ((west != east) && (south < north) && boundsActive_.isSelected())
			{
			bounds = new GeoBounds(west, east, south, north) ;
			}
		Date start = startTime_.getDate() ;
		Date end = endTime_.getDate() ;
		// Both time limits are dropped together unless the time filter is active and start is
		// strictly before end.
		if (!(start.before(end)) || !timeActive_.isSelected())
			{
			start = null ;
			end = null ;
			}
		String keywords = keyword_.getText().trim() ;

		// Loop over each selected layer
		for (Object layer :  layers)
			{
			GeogPointDataLayer dlayer =
				(GeogPointDataLayer)trackMap_.get(layer) ;
			GeoPointSet set = dlayer.getPointSet(0) ;
			// Loop over each entry in the layer
			for (int pointIndex = 0; pointIndex < set.numberPoints(); pointIndex++)
				{
				GeoPoint point = set.getPoint(pointIndex) ;
				if (point instanceof ELogEntry)
					{
					ELogEntry entry = (ELogEntry)point ;
					// Entries already in selected_ start excluded, so pressing Select twice adds
					// nothing twice. The keyword test joins all values with no separator and needs
					// every comma-separated piece as a case-sensitive substring, pieces untrimmed:
					// "reef, tide" looks for "reef" and " tide". Because the values are joined, a
					// key may match across two of them, and an empty piece as in "a,,b" matches
					// every entry.
					boolean include = !selected_.contains(entry) ;
					include &= (bounds == null) || bounds.contains(entry) ;
					include &= (start == null) || ((entry.getTime() != null) && start.before(entry.getTime())) ;
					include &= (end == null) || ((entry.getTime() != null) && end.after(entry.getTime())) ;
					if (include && (keywords != null) && (keywords.length() > 0))
						{
						String[] values = entry.values_ ;
						String vals = "" ;
						for (String val : values)
							{
							vals += val ;
							}
						String[] keys = keywords.split(",") ;
						for (String key : keys)
							{
							include &= vals.indexOf(key) >= 0 ;
							}
						}
					if (include)
						{
						selected_.add((ELogEntry)point) ;
						}
					}
				}
			}
		// The selection layer is rebuilt from the whole of selected_ each time and marked dirty
		// for redrawing; it is added to trackMap_ only once it has entries. Being in trackMap_, it
		// can itself be chosen as a source in later selections.
		selectLayer_.setPointSets(new GeoPointSet[]{new GeoPointSet(selected_)}) ;
		selectLayer_.markAsDirty() ;
		if (!trackMap_.containsValue(selectLayer_) && !selected_.isEmpty())
			{
			trackMap_.put("Your selections", selectLayer_) ;
			}
		}

	// Get the selected entries
	protected ArrayList<ELogEntry> getSelectedEntries ()
		{
		// Point set 0 of each chosen layer is read in full, and every point is cast to ELogEntry,
		// so each such layer may hold only ELogEntry points; no filters are applied here.
		Object[] layers = getSelectedLayers() ;
		ArrayList<ELogEntry> entries = new ArrayList<ELogEntry>() ;
		for (Object layer : layers)
			{
			GeogPointDataLayer dlayer =	(GeogPointDataLayer)trackMap_.get(layer) ;
			GeoPointSet set = dlayer.getPointSet(0) ;
			for (int pointIndex = 0; pointIndex < set.numberPoints(); pointIndex++)
				{
				entries.add((ELogEntry)set.getPoint(pointIndex)) ;
				}
			}
		return entries ;
		}

	// Get an array of field names given an array of entries
	protected ArrayList<String> getFields (ArrayList<ELogEntry> entries)
		{
		// Builds the union of field names in order of first appearance; entries with fields [A, B]
		// and [B, C] give [A, B, C].
		ArrayList<String> fields = new ArrayList<String>() ;
		for (ELogEntry entry: entries)
			{
			for (String fld : entry.fields_)
				{
				if (!fields.contains(fld))
					{
					fields.add(fld) ;
					}
				}
			}
		return fields ;
		}

	// Get a two-dimensional array containing the values of the specified fields
	protected String[][] getValues (ArrayList<ELogEntry> entries,
		ArrayList<String> fields)
		{
		// Date format - all in UTC
		SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
		// Rows have one column per field name, then four extra columns: time formatted in UTC, x,
		// y and the trimmed comment. A field an entry lacks is left as an empty string, and if an
		// entry repeats a field name its last value wins. After filling, the four extra names are
		// appended to the caller's fields list so headers line up with columns: fields [A, B] give
		// rows of width 6 and a list ending in Comments. Calling twice with the same list appends
		// the names twice.
		dformat.setTimeZone(new SimpleTimeZone(0, "GMT")) ;

		int nf = fields.size() ;
		// Extra columns for the time, x, y and comment
		String[][] retval = new String[entries.size()][nf+4] ;
		for (int i = 0; i < retval.length; i++)
			{
			ELogEntry entry = entries.get(i) ;
			Date time = entry.getTime() ;
			if (time == null)
				{
				retval[i][nf] = "" ;
				}
			else
				{
				retval[i][nf] = dformat.format(time) ;
				}
			// NaN coordinates become empty cells rather than the text "NaN".
			retval[i][nf+1] = Double.isNaN(entry.x) ? "" : ("" + entry.x) ; 
			retval[i][nf+2] = Double.isNaN(entry.y) ? "" : ("" + entry.y) ; 
			retval[i][nf+3] = entry.getComment().trim() ;
			for (int j = 0; j < nf ; j++)
				{
				String field = fields.get(j) ;
				retval[i][j] = "" ;
				for (int k = 0; k < entry.fields_.length; k++)
					{
					if (field.equals(entry.fields_[k]))
						{
						retval[i][j] = entry.values_[k] ;
						}
					}
				}
			}
		fields.add("Parsed_date") ;
		fields.add("Decimal_longitude") ;
		fields.add("Decimal_latitude") ;
		fields.add("Comments") ;
		return retval ;
		}

	protected void savePressed ()
		{
		// Writes comma-separated text: a header line of field names, then one line per entry, each
		// value followed by a comma, so every line ends with a trailing comma. Only values
		// containing a comma are wrapped in double quotes; for example a,b is written as "a,b"
		// followed by a comma. Nothing is written when no entries are selected or the dialog is
		// cancelled, and an IOException is only printed.
		String delimiter = ",", quote = "\"" ;

		ArrayList<ELogEntry> entries = getSelectedEntries() ;
		if (entries.isEmpty())
			return ;
		// Create sources for save files
		if (saveFileChooser_ == null)
			{
			saveFileChooser_ = new JFileChooser() ;
			saveFileChooser_.setDialogTitle("Select save file") ;
			}
		int returnVal = saveFileChooser_.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
			{
			ArrayList<String> fields = getFields(entries) ;
			String[][] values = getValues(entries, fields) ;
			File selection = saveFileChooser_.getSelectedFile();
			try
				{
				PrintWriter out = new PrintWriter
					(new FileWriter(selection)) ;
				for (String field : fields)
					{
					out.write(field) ;
					out.write(delimiter) ;
					}
				out.write("\n") ;
				for (int i = 0; i < values.length; i++)
					{
					String[] entry = values[i] ;
					for (int j = 0; j < entry.length; j++)
						{
						boolean qut = entry[j].indexOf(delimiter) >= 0 ;
						if (qut)
							out.write(quote) ;
						out.write(entry[j]) ;
						if (qut)
							out.write(quote) ;
						out.write(delimiter) ;
						}
					out.write("\n") ;
					}
				out.close() ;
				}
			catch (java.io.IOException ioe)
				{
				ioe.printStackTrace() ;
				}
			}
		}

	protected void viewPressed ()
		{
		// Shows the chosen layers' entries in a table window whose title is the layer keys, each
		// followed by two spaces.
		ArrayList<ELogEntry> entries = getSelectedEntries() ;
		if (entries.isEmpty())
			return ;
		Object[] layers = getSelectedLayers() ;
		String title = "" ;
		for (Object layer : layers)
			{
			title += layer + "  " ;
			}
		ArrayList<String> fields = getFields(entries) ;
		String[][] values = getValues(entries, fields) ;
		view(values, fields.toArray(new String[0]), title) ;
		}

	protected void view (Object[][] data, String[] fields, String title)
		{
		// Nothing is shown when there are no rows or no columns. The JTable is built straight from
		// the arrays with a row sorter for click-to-sort columns; the window is disposed on close
		// and set to 500 by 500 after packing.
		if ((data.length == 0) || (fields.length == 0))
			return ;
		JTable text = new JTable(data, fields) ;
		text.setAutoCreateRowSorter(true) ;
		JPanel content = new JPanel(new BorderLayout()) ;
		JScrollPane scroll = new JScrollPane(text) ;
		content.add(scroll, BorderLayout.CENTER) ;
		JFrame frame = new JFrame(title) ;
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE) ;
		frame.setContentPane(content) ;
		frame.pack() ;
		frame.setSize(500, 500) ;
		frame.setVisible(true) ;
		}

	/**
	 * Runs from the shared checkbox's item listener and applies its state to displayed_: ticked
	 * adds it when missing, unticked removes it. change records whether selected_ really changed,
	 * and only then is the selection layer rebuilt, marked dirty and registered. Unlike
	 * selectPressed, the layer is registered even when a removal leaves it empty.
	 */
	public void select ()
		{
		// No entry has been displayed yet
		if (displayed_ == null)
			return ;
		// Lazy creation of selected list
		if (selected_ == null)
			{
			selected_ = new Vector<ELogEntry>() ;
			}
		boolean change ;
		// Entry has been selected - so add
		if (select_.isSelected())
			{
			change = !selected_.contains(displayed_) ;
			if (change)
				{
				selected_.add(displayed_) ;
				}
			}
		else
			{
			change = selected_.remove(displayed_) ;
			}
		// Selections have been changed so perform necessary updates
		if (change)
			{
			selectLayer_.setPointSets
				(new GeoPointSet[]{new GeoPointSet(selected_)}) ;
			selectLayer_.markAsDirty() ;
			if (!trackMap_.containsValue(selectLayer_))
				{
				trackMap_.put("Your selections", selectLayer_) ;
				}
			}
		}

	/**
	 * Shows a copy of selected_ as a table titled "Selected"; view shows nothing when the list is
	 * empty.
	 */
	public void showSelected ()
		{
		if (selected_ == null)
			return ;
		String title = "Selected" ;
		ArrayList<ELogEntry> entries = new ArrayList<ELogEntry>(selected_) ;
		ArrayList<String> fields = getFields(entries) ;
		String[][] data = getValues(entries, fields) ;
		view(data, fields.toArray(new String[fields.size()]), title) ;
		}

	@Override
	protected void loadPressed ()
		{
		// The chooser is created once, starting in initPath_, allows several files, and its filter
		// lists directories and files whose names end in ".log" with that exact case.
		if (loadChooser_ == null)
			{
			loadChooser_ = new JFileChooser(initPath_) ;
			loadChooser_.setMultiSelectionEnabled(true) ;
			FileFilter defaultFilter = new FileFilter()
				{
				public boolean accept (File f)
					{
					if (!f.isDirectory() && !f.getName().endsWith(".log"))
						{
						return false ;
						}
					else
						{
						return true ;
						}
					}
				public String getDescription ()
					{
					return "*.log files" ;
					}
				}
				;
			loadChooser_.addChoosableFileFilter(defaultFilter) ;
			loadChooser_.setFileFilter(defaultFilter) ;
			}

		int returnVal = loadChooser_.showOpenDialog(this) ;
		if (returnVal != JFileChooser.APPROVE_OPTION)
			{
			return ;
			}

		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
		SimpleDateFormat dsetFormat = new SimpleDateFormat("yyyyMMddHH") ;


		double north = north_.getValue(), south = south_.getValue() ;
		double east = east_.getValue(), west = west_.getValue() ;
		Date start = startTime_.getDate() ;
		Date end = endTime_.getDate() ;
		String keyword = keyword_.getText().trim() ;
		Properties selection = new Properties() ;
		String datasets = null ;
		File[] files = loadChooser_.getSelectedFiles() ;
		for (int i = 0; i < files.length; i++)
			{
			// Each file gets a dataset name of its file name plus one suffix per applied filter:
			// bounds as west/east/south/north, times as yyyyMMddHH-yyyyMMddHH, keywords in braces;
			// for example "a.log:140.0/150.0/-20.0/-10.0:{reef}". The same file read under other
			// filters thus gets a new name, while an identical name is refused later by
			// hasDataSet.
			String dataset = files[i].getName() ;
			if ((west != east) && (south < north) && boundsActive_.isSelected())
				dataset += ":" + west + "/" + east + "/" + south + "/" + north ;
			if (start.before(end) && timeActive_.isSelected())
				dataset += ":" + dsetFormat.format(start) +
					"-" + dsetFormat.format(end) ;
			if (!"".equals(keyword))
				dataset += ":{" + keyword + "}" ;
			// ELogLoader.this is needed to reach the outer instance's ident_.
			String prefix = ELogLoader.this.ident_ + "." + dataset + "." ;
			selection.setProperty(prefix+"path", files[i].getAbsolutePath()) ;

			// Bound properties are written whenever the bounds Active button is selected, even if
			// the bounds are degenerate and the name carries no bounds suffix.
			if (boundsActive_.isSelected())
				{
				selection.setProperty(prefix+"north", "" + north) ;
				selection.setProperty(prefix+"south", "" + south) ;
				selection.setProperty(prefix+"east", "" + east) ;
				selection.setProperty(prefix+"west", "" + west) ;
				}
			if (start.before(end) && timeActive_.isSelected())
				{
				selection.setProperty(prefix+"start", timeFormat.format(start)) ;
				selection.setProperty(prefix+"end", timeFormat.format(end)) ;
				}
			// The keyword is applied whenever it is non-empty; it has no Active switch.
			if (!"".equals(keyword))
				selection.setProperty(prefix+"keyword", keyword) ;

			// All dataset names are joined with commas into the single datasets key that loadData
			// works through.
			if (datasets == null)
				datasets = dataset ;
			else
				datasets += "," + dataset ;
			}
		if (datasets != null)
			selection.setProperty(ident_+".datasets", datasets) ;

		// Loading runs on a separate thread named "ELogEntryLoader"; it is tracked in loadThreads_
		// and the cancel button is enabled before it starts. Its priority is one below the thread
		// that created it.
		Thread t = new Thread(
			new Runnable()
				{
				// Run method of the thread processes the track data
				public void run ()
					{
					loadData(selection) ;
					}
				}, "ELogEntryLoader") ;
		loadThreads_.add(t) ;
		fireLoadEvent(new LoadEvent(this, 1)) ;
		cancelButton_.setEnabled(true) ;

		t.setPriority(t.getPriority() - 1) ;
		t.start() ;
		// initPath_ then records the directory of the first chosen file.
		if (files.length > 0)
			{
			initPath_ = files[0].getParentFile() ;
			}
		}

	/**
	 * Loads data from the specified dataset. Currently can only load
	 * data which is from a single log file covering the whole field of
	 * view.
	 *
	 * @param dataset The name of the dataset
	 * @return The DataLayer built from the loaded data, or null
	 */
	@Override
	protected DataLayer loadDataSet (Properties selection, String dataset)
		{
		// Runs on the load thread. It returns null when the name is already loaded, when no path
		// is stored, or when no entry passes the filters. Times are parsed in the default zone
		// with the same pattern loadPressed wrote; if a parse fails, any limit parsed before it
		// still applies and the rest stay null.
		if (hasDataSet(dataset))
			return null ;

		String prefix = ELogLoader.this.ident_ + "." + dataset + "." ;
		String path = getPath(selection, prefix+"path") ;
		if (path == null)
			return null ;
		GeoBounds bounds = getBounds(selection, prefix) ;
		Date start = null, end = null ;
		try
			{
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
			String startP = getString(selection, prefix+"start") ;
			if (startP != null)
				start = timeFormat.parse(startP) ;
			String endP = getString(selection, prefix+"end") ;
			if (endP != null)
				end = timeFormat.parse(endP) ;
			}
		catch (ParseException e)
			{
			} // Ignore this
		String keywords = getString(selection, prefix+"keyword") ;

		ArrayList<ELogEntry> entries = new ArrayList<ELogEntry>() ;
		// The loop ends only through the EOFException thrown by ELogEntry.read or through an
		// interrupt. Thread.interrupted clears the flag, and after an interrupt the entries read
		// so far still go on to form a layer.
		try
			{
			BufferedReader in = new BufferedReader(new FileReader(path)) ;
			try
				{
				while (true)
					{
					if (Thread.interrupted())
						{
						throw new InterruptedException() ;
						}
					ELogEntry entry = ELogEntry.read(in) ;
					// A null entry is excluded before the later tests run, but bounds.contains is
					// still evaluated on it, so non-null bounds need a non-null entry. The time is
					// looked up only for a non-null entry.
					boolean include = entry != null ;
					Date time = (entry == null) ? null : entry.getTime() ;
					include &= (bounds == null) || bounds.contains(entry) ;
					// Both time limits are exclusive: an entry stamped exactly at start or end is
					// dropped, and with a time limit set, an entry with a null time is dropped.
					include &= (start == null) || ((time != null) && start.before(time)) ;
					include &= (end == null) || ((time != null) && end.after(time)) ;
					if (include && (keywords != null) && (keywords.length() > 0))
						{
						String[] values = entry.values_ ;
						String vals = "" ;
						for (String val : values)
							{
							vals += val ;
							}
						String[] keys = keywords.split(",") ;
						for (String key : keys)
							{
							include &= vals.indexOf(key) >= 0 ;
							}
						}
					if (include)
						{
						entries.add(entry) ;
						}
					}
				}
			catch (EOFException eof)
				{
				in.close() ;
				}
			}
		catch (InterruptedException ie)
			{
			}
		catch (java.io.IOException ioe)
			{
			ioe.printStackTrace() ;
			}
		ELogEntry[] infos = entries.toArray(new ELogEntry[0]) ;
		if (infos == null)
			return null ;
		if (infos.length == 0)
			return null ;
		// The name is recorded as loaded before the layer is stored.
		addDataSet(dataset) ;

		// Used to display the earliest and latest entries
		Date startRange = startTimeRange_.getDate() ;
		Date endRange = endTimeRange_.getDate() ;
		for (int i = 0; i < infos.length; i++)
			{
			Date time = infos[i].getTime() ;
			if (time != null)
				{
				if (startRange.after(time))
					startRange = time ;
				if (endRange.before(time))
					endRange = time ;
				}
			}

		GeoPointSet[] pointSets = {new GeoPointSet(infos)} ;
		Color[] colours = {colour_} ;
		Symbol[] symbols = {SampleSymbols.SOLID_CIRCLE} ;

		// LogDataLayer keeps the path and the filters so refresh can reread the file with the same
		// criteria.
		GeogPointDataLayer dataLayer = new LogDataLayer(pointSets, colours, null,
			symbols, path, bounds, start, end, keywords) ;
		// trackMap_ is locked because this runs on the load thread while the event thread may be
		// reading it, as TimeLine.nearest does.
		synchronized (trackMap_)
			{
			// Add new data set as a layer
			trackMap_.put(dataset, dataLayer) ;
			}
		// Set the start and end range to fit the whole data set
		startTimeRange_.setValue(startRange) ;
		endTimeRange_.setValue(endRange) ;
		return dataLayer ;
		}

	// Refresh the layers in case they are pointing to updated files
	protected void refresh ()
		{
		// Rereads each chosen LogDataLayer's file with its stored filters and replaces its point
		// set; other layers, such as the selection layer, are skipped. If a read fails partway,
		// the entries read before the failure, possibly none, replace the layer's points. As in
		// loadDataSet, the timeline range only widens.
		Object[] layers = getSelectedLayers() ;
		Date startRange = startTimeRange_.getDate() ;
		Date endRange = endTimeRange_.getDate() ;
		for (Object layer : layers)
			{
			if (!(trackMap_.get(layer) instanceof LogDataLayer))
				continue ;
			LogDataLayer log = (LogDataLayer)trackMap_.get(layer) ;

			ArrayList<ELogEntry> entries = new ArrayList<ELogEntry>() ;
			try
				{
				BufferedReader in = new BufferedReader(new FileReader(log.path)) ;
				try
					{
					while (true)
						{
						ELogEntry entry = ELogEntry.read(in) ;
						boolean include = entry != null ;
						// The time is looked up only after the null check, and a null time is
						// excluded without throwing in the time tests.
						Date time = (entry == null) ? null : entry.getTime() ;
						include &= (log.bounds == null) || log.bounds.contains(entry) ;
						include &= (log.start == null) || ((time != null) && log.start.before(time)) ;
						include &= (log.end == null) || ((time != null) && log.end.after(time)) ;
						if (include && (log.keywords != null) && (log.keywords.length() > 0))
							{
							String[] values = entry.values_ ;
							String vals = "" ;
							for (String val : values)
								{
								vals += val ;
								}
							String[] keys = log.keywords.split(",") ;
							for (String key : keys)
								{
								include &= vals.indexOf(key) >= 0 ;
								}
							}
						if (include)
							{
							entries.add(entry) ;
							if (time != null)
								{
								if (startRange.after(time))
									startRange = time ;
								if (endRange.before(time))
									endRange = time ;
								}
							}
						}
					}
				catch (EOFException eof)
					{
					in.close() ;
					}
				}
			catch (java.io.IOException ioe)
				{
				ioe.printStackTrace() ;
				}
			ELogEntry[] infos = entries.toArray(new ELogEntry[0]) ;
			GeoPointSet[] points = {new GeoPointSet(infos)} ;
			log.setPointSets(points) ;
			}
		startTimeRange_.setValue(startRange) ;
		endTimeRange_.setValue(endRange) ;
		}

	/**
	 * Set the initial pathname for the log file selection dialog.
	 *
	 * @param dir The initial directory for selection dialog
	 */
	public void setDirectory (File dir)
		{
		// Only takes effect if the load chooser has not yet been created, since the chooser is
		// built from initPath_ once.
		initPath_ = dir ;
		}

	public void setColour (Color colour)
		{
		// A null colour is ignored; the colour applies to layers loaded afterwards, because
		// loadDataSet reads colour_ when it builds each layer.
		if (colour != null)
			{
			colour_ = colour ;
			}
		}

	// Get the selection and display components for display
	@Override
	public JComponent getDisplay ()
		{
		// Each call builds a new checkbox, but all of them share the first one's model select_, so
		// the item listener is attached once and every checkbox stays in step. Each call also
		// registers a new entry display as a data listener.
		JCheckBox select = new JCheckBox("Select") ;
		select.setToolTipText("Include this entry in selection") ;
		if (select_ == null)
			{
			select_ = select.getModel() ;
			select_.addItemListener
				(
				new ItemListener()
					{
					public void itemStateChanged (ItemEvent ae)
						{
						ELogLoader.this.select() ;
						}
					} 
				) ;
			}
		else
			{
			select.setModel(select_) ;
			}
		JButton showSelected = new JButton("Show") ;
		showSelected.setToolTipText("Show list of selected entries") ;
		showSelected.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed (ActionEvent ae)
					{
					ELogLoader.this.showSelected() ;
					} 
				} 
			) ;
		JComponent buttonPane = new JPanel(new BorderLayout()) ;
		buttonPane.add(select, BorderLayout.WEST) ;
		buttonPane.add(showSelected, BorderLayout.EAST) ;
		buttonPane.setMaximumSize(buttonPane.getPreferredSize()) ;

		ELogEntry.Display retval = new ELogEntry.Display() ;
		addDataListener(retval) ;
		// When the display reports an object that is a key in trackMap_, the table is repainted
		// and that layer is marked dirty so the map redraws it.
		retval.addDataListener
			(
			new DataListener()
				{
				public void receive (Object o)
					{
					datasetTable_.repaint() ;
					DataLayer dl = (DataLayer)trackMap_.get(o) ;
					if (dl != null)
						{
						dl.markAsDirty() ;
						}
					}
				}
			) ;
		JComponent display = new JPanel(new BorderLayout()) ;
		display.add(retval, BorderLayout.CENTER) ;
		display.add(buttonPane, BorderLayout.SOUTH) ;
		return display ;
		}

	/**
	 * Allows saved properties to be restored.
	 *
	 * @param prop The property list
	 * @param name The property identifier for the group of properties
	 */
	@Override
	public void initialise (Properties prop, String name)
		{
		// Restores the load directory from name.path, then name.path0, name.path1 and so on until
		// the first missing index; each later valid directory overrides the earlier one. A file
		// path is reduced to its parent directory. Otherwise the original path string is retried
		// under the "mountpoint" property, and only an existing directory is kept.
		super.initialise(prop, name) ;
		String path = prop.getProperty(name + ".path") ;
		if (path != null)
			{
			File lastPath = new File(path) ;
			if (lastPath.isFile())
				{
				lastPath = lastPath.getParentFile() ;
				}
			// Try prepending the mount point in case we are on a different computer
			if (!lastPath.isDirectory())
				{
				lastPath = new File(System.getProperty("mountpoint"), path) ;
				}
			if (lastPath.isDirectory())
				{
				initPath_ = lastPath ;
				}
			}
		// TODO Split decode for readability
		int i ;
		// eg eLog.path0=i:/
		for (i = 0; (path = prop.getProperty(name + ".path" + i)) != null; i++)
			{
			File lastPath = new File(path) ;
			if (lastPath.isFile())
				{
				lastPath = lastPath.getParentFile() ;
				}
			// Try prepending the mount point if we are on a different computer
			if (!lastPath.isDirectory())
				{
				lastPath = new File(System.getProperty("mountpoint"), path) ;
				}
			if (lastPath.isDirectory())
				{
				initPath_ = lastPath ;
				}
			}
		// eg eLog.save0=i:/userdata/save.log
		for (i = 0; (path = prop.getProperty(name + ".save" + i)) != null; i++)
			{
			// A save entry that is not a directory is taken as a file: its parent becomes the
			// chooser's directory and the file is preselected. A bare name with no parent is
			// skipped, and the last usable entry decides the chooser.
			File saveDir = new File(path) ;
			File saveFile = null ;
			if (!saveDir.isDirectory())
				{
				saveFile = saveDir ;
				saveDir = saveFile.getParentFile() ;
				}
			if ((saveDir != null) && saveDir.isDirectory())
				{
				saveFileChooser_ = new JFileChooser(saveDir) ;
				saveFileChooser_.setDialogTitle("Select save file") ;
				if (saveFile != null)
					{
					saveFileChooser_.setSelectedFile(saveFile) ;
					}
				}
			}
		}

	/**
	 * Sets the plot region. Adds a plot region listener so repaint timeline
	 * when data layers change so user can see which layers are loaded.
	 *
	 * @param region The region in which points are plotted
	 */
	@Override
	public void setRegion (ProjectionPlotRegion region)
		{
		// Only dataLayerEvent acts: it repaints the timeline when the changed layer is one of this
		// loader's, so the timeline follows visibility and style changes.
		super.setRegion(region) ;
		if (region != null)
			{
			region.addPlotRegionListener
				(
				new PlotRegionListener()
					{
					public void dataLayerAdded (PlotRegionEvent e)
						{}

					public void dataLayerEvent (PlotRegionEvent e)
						{
						if (trackMap_.containsValue(e.getDataLayer()))
							timeline_.repaint() ;
						}

					public void dataLayerLowered (PlotRegionEvent e)
						{}

					public void dataLayerRaised (PlotRegionEvent e)
						{}

					public void dataLayerRemoved (PlotRegionEvent e)
						{}

					public void extentChanged (PlotRegionEvent e)
						{}

					public void plotRegionEditable (PlotRegionEvent e)
						{}
					}
				) ;
			}
		}


	/**
	 * Draws the time line widget.
	 */
	public class TimeLine extends JPanel
		{
		// Height of the chart
		public static final int HEIGHT = 10 ;

		/**
		 * The timeline keeps a fixed height of HEIGHT pixels while taking its width from the
		 * layout.
		 */
		@Override
		public Dimension getMaximumSize ()
			{
			Dimension retval = super.getMaximumSize() ;
			if (retval == null)
				retval = new Dimension(Integer.MAX_VALUE, HEIGHT) ;
			else
				retval.height = HEIGHT ;
			return retval ;
			}

		@Override
		public Dimension getMinimumSize ()
			{
			Dimension retval = super.getMinimumSize() ;
			if (retval == null)
				retval = new Dimension(0, HEIGHT) ;
			else
				retval.height = HEIGHT ;
			return retval ;
			}

		// Paints the layers loaded as track lines
		@Override
		public void paint (Graphics g)
			{
			// Time maps to x by scale = width / (rangeEnd - rangeStart); for example a 1000 ms
			// range on a 200 pixel panel puts an entry 250 ms in at x 50, drawn as a thin
			// full-height bar. Entries before or after the range appear as small boxes at
			// mid-height on the left or right edge. Layers are drawn in the region's order, only
			// those held in trackMap_, and their points must be ELogEntry objects.
			g.setColor(Color.WHITE) ;
			g.fillRect(0, 0, getWidth(), getHeight()) ;
			long start = startTimeRange_.getDate().getTime() ;
			long end = endTimeRange_.getDate().getTime() ;

			int y = getHeight() - 1, my = y / 2, rx = 2 ;
			int width = getWidth() ;
			double scale = width/((double)(end - start)) ;

			// Loop over every data layer
			DataLayerIterator layers = region_.getDataLayerIterator() ;
			while (layers.hasNext())
				{
				DataLayerInterface dl = layers.nextDataLayer() ;
				// Only used if these loaded by the module
				if (trackMap_.containsValue(dl))
					{
					GeogPointDataLayer layer = (GeogPointDataLayer)dl ;
					Color colour = layer.getColour(0) ;
					g.setColor(colour) ;
					// Draw a line for each entry in range, or a small box at the edge if outside
					GeoPoint[] infos = layer.getPointSet(0).toArray() ;
					for (GeoPoint info: infos)
						{
						ELogEntry si = (ELogEntry)info ;
						if (si.getTime() != null)
							{
							int pos = (int)((si.getTime().getTime() - start)*scale) ;
							if (pos < 0)
								g.drawRect(0, my, rx, rx) ;
							else if (pos > width)
								g.drawRect(width-3, my, rx, rx) ;
							else
								g.drawRect(pos, 0, 1, y) ;
							}
						}
					}
				}
			}

		// Finds the entry closest to the specified point
		public ELogEntry nearest (Point p)
			{
			// Inverts the paint mapping: with a range of 0 to 1000 ms on a 200 pixel panel, x 50
			// gives time 250. The search covers layers in trackMap_ that the region holds and
			// keeps the entry with the smallest absolute time difference; on a tie the first one
			// found stays. The result is null when no layer has a timed entry.
			ELogEntry retval = null ;
			long distance = Long.MAX_VALUE ;

			long start = startTimeRange_.getDate().getTime() ;
			long end = endTimeRange_.getDate().getTime() ;
			// Time corresponding to the specified point
			int width = getWidth() ;
			long time = start + ((end-start)*p.x)/width ;

			DataLayer[] layers ;
			// The layers are copied under the lock so the load thread can add layers while this
			// scan runs.
			synchronized (trackMap_)
				{
				layers = trackMap_.values().toArray(new DataLayer[0]) ;
				}
			for (DataLayer layer: layers)
				{
				// TODO Replace by fast check whether within current range
				if (region_.contains(layer) && (layer instanceof GeogPointDataLayer))
					{
					GeogPointDataLayer dl = (GeogPointDataLayer)layer ;
					GeoPoint[] infos = dl.getPointSet(0).toArray() ;
					for (GeoPoint info: infos)
						{
						ELogEntry si = (ELogEntry)info ;
						if (si.getTime() != null)
							{
							long dist = time - si.getTime().getTime() ;
							if (distance > (dist < 0 ? -dist : dist))
								{
								distance = (dist < 0 ? -dist : dist) ;
								retval = si ;
								}
							}
						}
					}
				}
			return retval ;
			}
		}


	/**
	 * A point layer that remembers the file and filters it was loaded with; refresh reads these
	 * package-private fields.
	 */
	public class LogDataLayer extends GeogPointDataLayer
		{
		String path ;
		GeoBounds bounds ;
		Date start ;
		Date end ;
		String keywords ;

		public LogDataLayer (GeoPointSet[] points, Color[] colours,
			String[] labels, Symbol[] symbols, String path, GeoBounds bounds,
			Date start, Date end, String keywords)
			{
			super(points, colours, labels, symbols) ;
			this.path = path ;
			this.bounds = bounds ;
			this.start = start ;
			this.end = end ;
			this.keywords = keywords ;
			}
		}


	/**
	 * Standalone test. Displays a loader in a test frame.
	 *
	 * @param args Command line parameters are ignored
	 */

	public static void main (final String[] args)
		{
		// Add the images for the load file dialog
		GUIUtilities.addImagePath("images", true) ;

		JFrame frame = getFramedLoader() ;
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE) ;
		frame.setVisible(true) ;
		}

	public static JFrame getFramedLoader ()
		{
		// If the plot panel cannot be built, for example without a usable display, a hint is
		// printed and the process exits.
		PlotPanel pp = null ;
		try
			{
			pp = new PlotPanel() ;
			}
		catch (java.lang.NoClassDefFoundError ncdfe)
			{
			System.out.println("Check DISPLAY environment") ;
			System.exit(1) ;
			}
		catch (Throwable t)
			{
			System.out.println("Check DISPLAY environment") ;
			t.printStackTrace() ;
			System.exit(1) ;
			}
		pp.setTitle("Cruise track") ;

		// Add a mercator projection centered on 150 degrees longitude
		final double maxWidth = 45000000. ;
		// A Mercator projection centred on longitude 150 backs the region the loader plots into.
		final MapProjection proj = new Mercator(150.) ;
		final ProjectionPlotRegion region = new ProjectionPlotRegion
			(pp, proj, new EastNorth(0,-3000000), maxWidth, true, false) ;
		try
			{
			pp.addPlotRegion(region) ;
			}
		catch (PlotException pe)
			{
			pe.printStackTrace() ;
			}

		// Add some coastline
		MultiTileCoastlineReader reader = new MultiTileCoastlineReader() ;
		// The coastline is tried from a local file and then from a shared location; if both fail,
		// the frame still opens without a coastline.
		try
			{
			try
				{
				reader.open("/home/software/coast/2.01/world.cst") ;
				region.addDataLayer(new CoastlineDataLayer(reader)) ;
				}
			catch (IOException ioe)
				{
				try
					{
					reader.open
						(
						"//files.example/Groups/Acoustics/software/dataview/coast/2.01/world.cst") ;
					region.addDataLayer(new CoastlineDataLayer(reader)) ;
					}
				catch (IOException ioe2)
					{
					System.err.println
						("Coast file not available") ;
					ioe.printStackTrace() ;
					}
				}
			}
		catch (PlotException pe)
			{
			pe.printStackTrace() ;
			}

		// The frame will include add, load, save, view ...
		GUIUtilities.addImagePath("au/jalrara/dmpl/images/icons/small", true) ;

		JLabel mouse = new JLabel(" ") ;
		JLabel nearest = new JLabel(" ") ;

		// getDisplay runs before any click can fire data, which gives select_ a value before the
		// constructor's data listener needs it.
		final ELogLoader sv = new ELogLoader() ;
		JComponent display = sv.getDisplay() ;

		sv.setRegion(region) ;

		JFrame frame = new JFrame("ELogEntryOperations") ;
		Container pane = frame.getContentPane() ;
		pane.add(sv, BorderLayout.WEST) ;
		pane.add(display, BorderLayout.EAST) ;
		pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER) ;
		pane.add(mouse, BorderLayout.NORTH) ;
		pane.add(nearest, BorderLayout.SOUTH) ;
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE) ;
		pp.getDrawingComponent().addMouseListener
			(
			new MouseAdapter()
				{
				// Clicking on the map fires the nearest entry to the loader's listeners, updating
				// both the entry display and the Select checkbox.
				public void mouseClicked (MouseEvent e)
					{
					Point p = e.getPoint();
					Object near = sv.getNearest(p) ;
					sv.fireData(near) ;
					}
				}
			) ;
		pp.getDrawingComponent().addMouseMotionListener
			(
			new MouseMotionAdapter()
				{
				// Moving the mouse shows its geographic position, converted from logical screen
				// coordinates, and the nearest entry without firing it.
				public void mouseMoved (MouseEvent e)
					{
					Point p = e.getPoint();
					mouse.setText("Mouse: " + region.geogFromScreen(Screen.toLogical(p))) ;
					Object near = sv.getNearest(p) ;
					nearest.setText("Nearest: " + near) ;
					}
				}
			) ;
		// setSize after pack overrides the packed size with 1000 by 700.
		frame.pack() ;
		frame.setSize(1000,700) ;
		return frame ;
		}
	}
