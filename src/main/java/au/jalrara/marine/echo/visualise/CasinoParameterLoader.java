/*
 * Builds a Swing panel for choosing a voyage, its position, time and colour columns, optional
 * bounds and time range, and turns those choices into point layers drawn from underway database
 * rows. setConnection fills the voyage list, and a voyage selection runs selectVoyage, which fills
 * the column lists. getUserSelection encodes the panel state as Properties under a per-dataset key
 * prefix. loadDataSet reads the same keys back, queries Parameter rows and builds a
 * GeogPointDataLayer stored in trackMap_. When a refresh interval is set, refresh starts a thread
 * running update, which polls for newer rows and appends them until the layer leaves trackMap_.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.casino.Cruise;
import au.jalrara.marine.echo.casino.Parameter;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.MapChangeEvent;
import au.jalrara.marine.util.MapChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Data loader panel for underway voyage parameters, providing the controls
 * needed to select, colour and load them as point data layers.
 */
public class CasinoParameterLoader extends AbstractDataLoader {
	/**
	 * Holds Cruise objects from setConnection, or a placeholder string when the database has none;
	 * selecting an item drives selectVoyage.
	 */
	protected JComboBox voyages_;
	/**
	 * Latitude and longitude lists are refilled by selectVoyage from the voyage's float columns.
	 */
	protected JComboBox latitude_;
	protected JComboBox longitude_;

	/**
	 * Filled by selectVoyage with the voyage's timestamp columns; the first one added is selected.
	 */
	protected JComboBox timestamp_;

	/**
	 * Numeric columns offered for colouring; any item event on this list ticks the data-colour
	 * radio button.
	 */
	protected JComboBox colourBy_;
	/**
	 * Lists every column of the voyage; selected entries become the comma-joined columns property.
	 */
	protected JList fields_;
	protected JComboBox symbol_;

	/**
	 * Start and end both begin at the same midnight, so the time range is left out until the user
	 * makes start earlier than end.
	 */
	protected TimestampSpinner start_;
	protected TimestampSpinner end_;

	/**
	 * When selected, points get one colour from the colour button and no colouring field is
	 * stored.
	 */
	protected JRadioButton singleColour_;
	/**
	 * update_ turns on periodic polling, and refresh_ holds the interval in seconds.
	 */
	protected JCheckBox update_;
	protected DoubleSpinner refresh_;

	/**
	 * Constructs a new CasinoParameterLoader with default settings.
	 */
	public CasinoParameterLoader() {
		tabName_ = "Underway";
		tabTooltip_ = "underway data";

		colour_ = Color.RED;

		voyages_ = new JComboBox();
		voyages_.setToolTipText("Select the voyage to display data for");
		voyages_.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// selectVoyage runs only on selection events, so changing voyage queries the
				// columns once.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					selectVoyage(voyages_.getSelectedItem().toString());
				}
			}
		});
		voyages_.setBorder(new TitledBorder("Voyage"));

		latitude_ = new JComboBox();
		latitude_
				.setToolTipText("Select a parameter to use for latitude when plotting data points");
		latitude_.setEditable(false);
		latitude_.setBorder(new TitledBorder("Latitude"));

		longitude_ = new JComboBox();
		longitude_
				.setToolTipText("Select a parameter to use for longitude when plotting data points");
		longitude_.setEditable(false);
		longitude_.setBorder(new TitledBorder("Longitude"));

		JComponent boundPane = initBoundsPane();
		boundPane.setBorder(new TitledBorder(
				"Restrict to geographic bounds (optional)"));

		timestamp_ = new JComboBox();
		timestamp_
				.setToolTipText("Select a parameter to use as data timestamp");
		timestamp_.setEditable(false);
		timestamp_.setBorder(new TitledBorder("Time"));

		// Floors the current epoch time to a whole day: integer division by 86400000 ms drops the
		// time of day, so 1.5 days of millis becomes exactly 1 day, which is midnight UTC.
		long today = 86400000l * (System.currentTimeMillis() / 86400000l);

		start_ = new TimestampSpinner(new Date(today), 0.0,
				"Start of data to load");
		end_ = new TimestampSpinner(new Date(today), 0.0, "End of data to load");

		Box datePane = new Box(BoxLayout.PAGE_AXIS);
		datePane.add(start_);
		datePane.add(end_);
		datePane.setBorder(new TitledBorder("Time range (optional)"));

		ButtonGroup colourGroup = new ButtonGroup();
		singleColour_ = new JRadioButton();

		final JRadioButton dataColour = new JRadioButton();

		colourGroup.add(singleColour_);
		colourGroup.add(dataColour);

		// Single colour is the default, and selectVoyage restores it after refilling colourBy_.
		singleColour_.setSelected(true);

		colourButton_ = initColourButton();

		JComponent singlePane = new Box(BoxLayout.LINE_AXIS);
		singlePane.add(singleColour_);
		singlePane.add(colourButton_);
		singlePane.add(Box.createGlue());

		colourBy_ = new JComboBox();
		colourBy_
				.setToolTipText("Select a parameter to use for colouring data points");
		colourBy_.setEditable(false);
		colourBy_.setMinimumSize(new Dimension(10, colourBy_
				.getPreferredSize().height));

		// Any item event switches to data colouring, including the events fired while selectVoyage
		// clears and refills the list.
		colourBy_.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				dataColour.setSelected(true);
			}
		});

		JComponent colourPane = initColourPane();
		colourPane.setBorder(null);

		JComponent colouringPane = new Box(BoxLayout.PAGE_AXIS);
		colouringPane.add(colourBy_);
		colouringPane.add(colourPane);
		colouringPane.setBorder(new TitledBorder("Colour using"));

		JComponent colourChoice = new Box(BoxLayout.LINE_AXIS);
		colourChoice.add(dataColour);
		colourChoice.add(colouringPane);

		symbol_ = new JComboBox(SampleSymbols.ALL_SYMBOLS);
		symbol_.setEditable(false);
		symbol_.setToolTipText("Symbol used to display data points");
		symbol_.setRenderer(new SymbolRenderer());
		symbol_.setSelectedItem(SampleSymbols.BLOCK);

		JComponent symbolPane = new Box(BoxLayout.LINE_AXIS);
		symbolPane.add(new JLabel("Symbol"));
		symbolPane.add(symbol_);

		fields_ = new JList();
		fields_.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane fieldPane = new JScrollPane(fields_);
		fieldPane.setMaximumSize(new Dimension(Short.MAX_VALUE,
				Short.MAX_VALUE));
		fieldPane
				.setBorder(new TitledBorder("Data values to display (optional)"));

		// The field list lives in its own frame that is built once and only shown or restored by
		// the button, so selections persist between openings.
		final JFrame fieldFrame = new JFrame("Underway field selection");
		fieldFrame.setContentPane(fieldPane);
		fieldFrame.pack();

		JButton fieldButton = new JButton("Select parameters");
		fieldButton
				.setToolTipText("Select which of the underway parameters you want in the data point display");
		fieldButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fieldFrame.setVisible(true);
				// A minimised frame is restored to normal so the click brings the list back into
				// view.
				if (fieldFrame.getExtendedState() == Frame.ICONIFIED) {
					fieldFrame.setExtendedState(Frame.NORMAL);
				}
			}
		});

		update_ = new JCheckBox("Refresh every ");
		update_.setToolTipText("Add all new data points periodically");
		// The default interval is 300 seconds, and the value is only used when update_ is ticked.
		refresh_ = new DoubleSpinner(300.0, 4,
				"Seconds between checking for new data");
		refresh_.setMaximumSize(refresh_.getPreferredSize());

		JComponent updatePane = new Box(BoxLayout.LINE_AXIS);
		updatePane.add(update_);
		updatePane.add(refresh_);
		updatePane.add(new JLabel("seconds"));
		updatePane.add(Box.createGlue());

		datasetTable_ = initDatasetTable();

		loadButton_ = initLoadButton();
		removeButton_ = initRemoveDatasetButton();
		removeAllButton_ = initRemoveAllButton();
		cancelButton_ = initCancelButton();

		// Components are stacked top to bottom in the order they are added below.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(voyages_);
		add(latitude_);
		add(longitude_);
		add(boundPane);
		add(timestamp_);
		add(datePane);
		add(colourChoice);
		add(singlePane);
		add(symbolPane);
		add(new CenteredBox(fieldButton));
		add(updatePane);
		add(new JScrollPane(datasetTable_));
		add(new CenteredBox(loadButton_));
		add(new CenteredBox(cancelButton_));
		add(new CenteredBox(removeButton_));
		add(new CenteredBox(removeAllButton_));
	}

	/**
	 * Encodes the current panel state as Properties. The dataset name goes under ident_.datasets
	 * and every other setting under ident_.<dataset>.<key>, the same keys loadDataSet reads back.
	 * Optional parts (bounds, time range, field or colour, symbol, columns, refresh) are written
	 * only when they apply.
	 */
	protected Properties getUserSelection() {
		Properties retval = new Properties();

		// A voyage must be selected, since toString is called on the selection.
		String voyage = voyages_.getSelectedItem().toString();

		double north = north_.getValue();
		double south = south_.getValue();
		double east = east_.getValue();
		double west = west_.getValue();

		// Bounds are written west/east/south/north; for example, west 140, east 150, south -40 and
		// north -30 give 140.0/150.0/-40.0/-30.0.
		String bound = new StringBuilder().append(west).append("/")
				.append(east).append("/").append(south).append("/")
				.append(north).toString();

		Date start = start_.getDate();
		Date end = end_.getDate();

		// This is the same pattern loadDataSet uses to parse the start and end keys, so the two
		// must stay in step.
		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String begin = timeFormat.format(start);
		String fin = timeFormat.format(end);

		Object cb = colourBy_.getSelectedItem();
		String field = null;
		// A colouring field is used only when the data-colour radio button is chosen and a column
		// is selected.
		if (cb != null && !singleColour_.isSelected()) {
			field = cb.toString();
		}

		// The dataset name is built from the choices, so two loads with the same voyage, field,
		// bounds and time range get the same name. Example: voyage V1 with field TEMP and no
		// bounds or time range becomes V1 TEMP.
		String dataset = voyage;
		if (field != null) {
			dataset = new StringBuilder().append(dataset).append(" ")
					.append(field).toString();
		}

		// A bounds restriction counts only when south is strictly less than north, and the same
		// test decides below whether the bound keys are written.
		if (south < north) {
			dataset = new StringBuilder().append(dataset).append(" ")
					.append(bound).toString();
		}

		// Likewise, the time range applies only when start is strictly before end, so the equal
		// starting dates leave it out.
		if (start.before(end)) {
			dataset = new StringBuilder().append(dataset).append(" ")
					.append(begin).append("-").append(fin).toString();
		}

		// Example: with ident_ equal to u and dataset V1, the prefix is u.V1., so the voyage key
		// is u.V1.voyage.
		String prefix = new StringBuilder().append(ident_).append(".")
				.append(dataset).append(".").toString();

		retval.setProperty(new StringBuilder().append(ident_)
				.append(".datasets").toString(), dataset);
		retval.setProperty(new StringBuilder().append(prefix).append("voyage")
				.toString(), voyage);
		retval.setProperty(new StringBuilder().append(prefix)
				.append("latitude").toString(),
				String.valueOf(latitude_.getSelectedItem()));
		retval.setProperty(new StringBuilder().append(prefix)
				.append("longitude").toString(),
				String.valueOf(longitude_.getSelectedItem()));
		retval.setProperty(new StringBuilder().append(prefix)
				.append("timestamp").toString(),
				String.valueOf(timestamp_.getSelectedItem()));

		if (south < north) {
			getBoundsSelection(retval, prefix);
		}

		if (start.before(end)) {
			retval.setProperty(new StringBuilder().append(prefix)
					.append("start").toString(), begin);
			retval.setProperty(new StringBuilder().append(prefix).append("end")
					.toString(), fin);
		}

		// With a single colour, the RGB value is stored as hex without the alpha byte and without
		// zero padding: red gives ff0000 and pure blue gives ff.
		if (field == null) {
			retval.setProperty(new StringBuilder().append(prefix)
					.append("colour").toString(),
					Integer.toString(colourButton_.getForeground().getRGB()
							& 0xffffff, 16));
		} else {
			retval.setProperty(new StringBuilder().append(prefix).append(
					"field").toString(), field);

			// Colour table settings are written only when a field is used for colouring.
			getColourTableSelection(retval, prefix);
		}

		Object symb = symbol_.getSelectedItem();
		if (symb != null) {
			retval.setProperty(new StringBuilder().append(prefix)
					.append("symbol").toString(), symb.toString());
		}

		// Selected fields are joined with commas in list order, so A and B give A,B; with none
		// selected, no columns key is written.
		Object[] fields = fields_.getSelectedValues();
		String columns = null;
		for (Object selectedField : fields) {
			if (columns == null) {
				columns = selectedField.toString();
			} else {
				columns = new StringBuilder().append(columns).append(",")
						.append(selectedField).toString();
			}
		}

		if (columns != null) {
			retval.setProperty(new StringBuilder().append(prefix)
					.append("columns").toString(), columns);
		}

		// Without a refresh key, loadDataSet reads 0 and starts no polling.
		if (update_.isSelected()) {
			retval.setProperty(new StringBuilder().append(prefix)
					.append("refresh").toString(),
					new StringBuilder().append(refresh_.getValue()).toString());
		}

		return retval;
	}

	/**
	 * Rebuilds a layer from the keys getUserSelection wrote for one dataset, queries matching
	 * Parameter rows, colours them and registers the layer in trackMap_. It starts polling when a
	 * positive refresh is stored, and returns null when the query fails or finds nothing.
	 */
	protected DataLayer loadDataSet(Properties selection, String dataset)
			throws InterruptedException {
		String prefix = new StringBuilder().append(ident_).append(".")
				.append(dataset).append(".").toString();

		String voyage = getString(selection,
				new StringBuilder().append(prefix).append("voyage").toString());
		String latitude = getString(selection, new StringBuilder()
				.append(prefix).append("latitude").toString());
		String longitude = getString(selection, new StringBuilder()
				.append(prefix).append("longitude").toString());
		String timestamp = getString(selection, new StringBuilder()
				.append(prefix).append("timestamp").toString());
		String data = getString(selection,
				new StringBuilder().append(prefix).append("field").toString());

		String cols = getString(selection,
				new StringBuilder().append(prefix).append("columns").toString());
		// An absent or empty columns key leaves an empty array rather than null.
		String[] columns = new String[0];
		if (cols != null && cols.length() != 0) {
			columns = cols.split(",");
		}

		Date start = null;
		Date end = null;

		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Both dates share one try block, so a start that fails to parse also leaves end unread
		// and null; null dates are passed straight to the query.
		try {
			String startP = getString(selection, new StringBuilder()
					.append(prefix).append("start").toString());
			if (startP != null) {
				start = timeFormat.parse(startP);
			}

			String endP = getString(selection,
					new StringBuilder().append(prefix).append("end").toString());
			if (endP != null) {
				end = timeFormat.parse(endP);
			}
		} catch (ParseException e) {
			// do nothing...
		}

		GeoBounds bounds = getBounds(selection, prefix);

		Symbol symbol = getSymbol(selection, new StringBuilder()
				.append(prefix).append("symbol").toString(),
				SampleSymbols.BLOCK);

		// One symbol in a one-element array is shared by every point set.
		Symbol symbols[] = { symbol };

		// Falls back to colour_, which the constructor sets to red, when no colour key is stored.
		Color colour = getColor(selection, new StringBuilder().append(prefix)
				.append("colour").toString(), colour_);
		ScaledColourTable colourTable = getColourTable(selection, prefix);

		double refresh = getDouble(selection, new StringBuilder()
				.append(prefix).append("refresh").toString(), 0);

		// An SQL failure is logged and then treated like an empty result, so null is returned.
		Parameter[] params = null;
		try {
			params = Parameter.getParameters(conn_, voyage, latitude,
					longitude, timestamp, data, columns, bounds, start, end);
		} catch (SQLException e) {
			log_.log(Level.WARNING, "Unable to get Cruise Parameters", e);
		}

		if (params == null || params.length == 0) {
			return null;
		}

		// Thread.interrupted clears the flag while testing it; the checks between stages let a
		// cancelled load stop before more work is done.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		Color[] colours;
		// With a field, each row's value maps to its own colour in row order; otherwise one colour
		// entry serves all points.
		if (data != null) {
			double values[] = new double[params.length];
			for (int i = 0; i < params.length; i++) {
				values[i] = params[i].getData();
			}
			colours = colourTable.getColourArray(values, false);
		} else {
			colours = new Color[] { colour };
		}

		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		// Each Parameter becomes its own point set; update later casts the first point of each set
		// back to Parameter, so the sets must be built from Parameter rows.
		GeoPointSet[] points = new GeoPointSet[params.length];
		for (int i = 0; i < params.length; i++) {
			points[i] = new GeoPointSet(params[i]);
		}

		GeogPointDataLayer retval = new GeogPointDataLayer(points, colours,
				null, symbols);

		// The dataset is re-registered and then put into trackMap_ under its lock, the same lock
		// update takes when it checks whether its layer is still present.
		removeDataSet(dataset);
		addDataSet(dataset);

		synchronized (trackMap_) {
			trackMap_.put(dataset, retval);
		}

		// Polling starts only after the layer is in trackMap_, because update stops once the layer
		// is absent.
		if (refresh > 0) {
			refresh(retval, refresh, conn_, voyage, latitude, longitude,
					timestamp, data, columns, bounds, colourTable);
		}

		return retval;
	}

	/**
	 * Responds to a user selection by presenting appropriate columns to the
	 * loader.
	 * 
	 * @param cruise
	 *            the cruise the user has selected.
	 */
	public void selectVoyage(String cruise) {
		// Columns are fetched before the lists are cleared, so an SQL failure leaves the previous
		// voyage's choices in place.
		try {
			Parameter.Column[] columns = Parameter.getColumns(conn_, cruise);

			latitude_.removeAllItems();
			longitude_.removeAllItems();
			timestamp_.removeAllItems();
			colourBy_.removeAllItems();

			// The first pass lists columns whose names end in lat/latitude or long/longitude,
			// matched case-insensitively, so they head the lists. A name containing SHIPNAV after
			// its first character, such as X_SHIPNAV_LAT, becomes the selection.
			for (Parameter.Column column : columns) {
				if (column.isFloat()
						&& (column.name.toLowerCase().endsWith("lat") || column.name
								.toLowerCase().endsWith("latitude"))) {
					latitude_.addItem(column);
					if (column.name.indexOf("SHIPNAV") > 0) {
						latitude_.setSelectedItem(column);
					}
				}

				if (column.isFloat()
						&& (column.name.toLowerCase().endsWith("long") || column.name
								.toLowerCase().endsWith("longitude"))) {
					longitude_.addItem(column);
					if (column.name.indexOf("SHIPNAV") > 0) {
						longitude_.setSelectedItem(column);
					}
				}
			}

			// The second pass adds every float column to both position lists, so name-matched
			// columns appear again here, and then fills the time and colour lists.
			for (Parameter.Column column : columns) {
				if (column.isFloat()) {
					latitude_.addItem(column);
					longitude_.addItem(column);
				}
				if (column.isTimestamp()) {
					timestamp_.addItem(column);
					// Selecting index 0 on every addition keeps the first timestamp column chosen.
					timestamp_.setSelectedIndex(0);
				}
				if (column.isNumber()) {
					colourBy_.addItem(column);
				}
			}

			fields_.setListData(columns);
			// Filling colourBy_ fires item events that tick the data-colour button, so single
			// colour is selected again as the last step.
			singleColour_.setSelected(true);
		} catch (SQLException e) {
			log_.log(Level.WARNING, "Database problems getting parameter columns", e);
		}
	}

	/**
	 * Checks for and possibly updates a GeogPointDataLayer in response to new
	 * voyage data. Note that the process can only be interrupted if the layer
	 * disappears from the map (which might take a while).
	 * 
	 * @param dataLayer
	 *            the GeogPointDataLayer to update.
	 * @param refresh
	 *            the number of seconds to wait between updates.
	 * @param conn
	 *            the database connection to use for new data requests.
	 * @param voyage
	 *            the voyage to get data for.
	 * @param latitude
	 *            the column name to use for latitude.
	 * @param longitude
	 *            the column name to use for longitude.
	 * @param timestamp
	 *            the column name to use for data timestamp.
	 * @param data
	 *            the column name to use for colouring data points or null for
	 *            uniform colouring.
	 * @param columns
	 *            the data columns you want included in the view process.
	 * @param bounds
	 *            the geographic extent to restrict data to.
	 * @param colourTable
	 *            the data to colour mapping.
	 */
	public void refresh(final GeogPointDataLayer dataLayer, double refresh,
			final Connection conn, final String voyage,
			final String latitude, final String longitude,
			final String timestamp, final String data, final String[] columns,
			final GeoBounds bounds, final ScaledColourTable colourTable) {
		// A non-positive interval starts nothing.
		if (refresh <= 0) {
			return;
		}

		// Seconds become whole milliseconds, so 300 gives 300000.
		final long period = (long) (1000 * refresh);

		final Thread thread = new Thread(new Runnable() {
			public void run() {
				update(dataLayer, period, conn, voyage, latitude, longitude,
						timestamp, data, columns, bounds, colourTable);
			}
		}, new StringBuilder().append(voyage).append(" underway updater")
				.toString());

		// The listener interrupts the polling thread whenever a map change leaves the layer out of
		// trackMap_; it is registered before the thread starts, so no change after the start is
		// missed.
		trackMap_.addMapChangeListener(new MapChangeListener() {
			public void mapChange(MapChangeEvent event) {
				if (!trackMap_.containsValue(dataLayer)) {
					thread.interrupt();
				}
			}
		});

		thread.start();
	}

	/**
	 * Periodically checks for new data before updating a GeogPointDataLayer.
	 * 
	 * @param dataLayer
	 *            the GeogPointDataLayer to update.
	 * @param period
	 *            the number of milliseconds to wait between updates.
	 * @param conn
	 *            the database connection to use for new data requests.
	 * @param voyage
	 *            the voyage to get data for.
	 * @param latitude
	 *            the column name to use for latitude.
	 * @param longitude
	 *            the column name to use for longitude.
	 * @param timestamp
	 *            the column name to use for data timestamp.
	 * @param data
	 *            the column name to use for colouring data points or null for
	 *            uniform colouring.
	 * @param columns
	 *            the data columns you want included in the view process.
	 * @param bounds
	 *            the geographic extent to restrict data to.
	 * @param colourTable
	 *            the data to colour mapping.
	 */
	public void update(final GeogPointDataLayer dataLayer, long period,
			Connection conn, String voyage, String latitude, String longitude,
			String timestamp, String data, String[] columns, GeoBounds bounds,
			ScaledColourTable colourTable) {
		// last marks the start of the first polling window, so the first query asks for rows from
		// the time polling began.
		Date last = new Date();
		final boolean colour = (data != null);

		try {
			// The first poll waits one full period after loadDataSet has read the current data; an
			// interrupt only cuts the wait short.
			Thread.sleep(period);
		} catch (InterruptedException e1) {
			// fine
		}

		// Points and values are captured once, then grow with each poll, so every batch holds
		// everything gathered since the first poll.
		GeoPointSet points[] = dataLayer.getPointSets();

		// Values are read back from the first point of each set, so colours can be recomputed over
		// old and new values together.
		double values[] = new double[0];
		if (colour) {
			values = new double[points.length];
			for (int i = 0; i < points.length; i++) {
				values[i] = ((Parameter) points[i].getPoint(0)).getData();
			}
		}

		// The loop ends only through the trackMap_ check. Interrupts from the map listener just
		// cut a sleep or query short, so that the check runs sooner.
		while (true) {
			synchronized (trackMap_) {
				if (!trackMap_.containsValue(dataLayer)) {
					return;
				}
			}

			// The next window start is taken before the query runs, so rows stamped while the
			// query is running fall into the next window.
			Date next = new Date();

			try {
				Parameter[] updates = Parameter.getParameters(conn, voyage,
						latitude, longitude, timestamp, data, columns, bounds,
						last, null);

				if (updates.length > 0) {
					// Example: 10 existing sets and 3 new rows give 13 sets, with the old ones
					// copied first and the new ones appended in query order.
					final GeoPointSet[] updated = new GeoPointSet[points.length
							+ updates.length];
					System.arraycopy(points, 0, updated, 0, points.length);

					final Color[] colours;
					if (colour) {
						double[] vals = new double[updated.length];
						System.arraycopy(values, 0, vals, 0, values.length);

						for (int i = 0; i < updates.length; i++) {
							updated[points.length + i] = new GeoPointSet(
									updates[i]);
							vals[points.length + i] = updates[i].getData();
						}
						// Colours are recomputed over all values, not just the new ones, so the
						// whole layer is recoloured with each batch.
						colours = colourTable.getColourArray(vals);
						values = vals;
					} else {
						for (int i = 0; i < updates.length; i++) {
							updated[points.length + i] = new GeoPointSet(
									updates[i]);
						}
						// Without a field, the layer keeps its current colours.
						colours = dataLayer.getColours();
					}
					points = updated;

					// The layer is changed on the Swing event thread, and the arrays passed are
					// final locals that this thread no longer writes.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (colour) {
								dataLayer.setColours(colours);
							}
							dataLayer.setPointSets(updated);
						}
					});
				}
			} catch (SQLException e1) {
				log_.log(Level.WARNING, "Problem updating underway data", e1);
			} catch (InterruptedException e1) {
				// try again
			}

			// The window advances after each attempt, whether or not rows came back.
			last = next;
			try {
				Thread.sleep(period);
			} catch (InterruptedException e1) {
				// try again
			}
		}
	}

	/**
	 * Each call builds a new Display and registers it as a data listener.
	 */
	public JComponent getDisplayPane() {
		return getDisplay();
	}

	public JComponent getDisplay() {
		Display retval = new Display();
		addDataListener(retval);

		return retval;
	}

	/**
	 * A null connection is ignored, and a null cruise list keeps the existing voyage list.
	 */
	public void setConnection(Connection conn) {
		if (conn != null) {
			conn_ = conn;

			Cruise[] cruises = Cruise.getCruises(conn);
			if (cruises == null) {
				return;
			}

			voyages_.removeAllItems();

			if (cruises.length > 0) {
				// The last cruise flagged current becomes the selection, or the first cruise when
				// none is flagged; the first addItem already selects item 0, which fires
				// selectVoyage.
				int current = 0;
				for (int i = 0; i < cruises.length; i++) {
					voyages_.addItem(cruises[i]);
					if (cruises[i].isCurrent()) {
						current = i;
					}
				}
				voyages_.setSelectedIndex(current);
			} else {
				voyages_.addItem("No voyages in database");
			}
		}
	}

	/**
	 * Panel that shows the most recent Parameter sent to it as a data listener, with a button that
	 * opens the full record in its own window.
	 */
	public class Display extends JPanel implements DataListener {
		protected Parameter displayed_;
		protected Parameter.Display display_;

		public Display() {
			JButton details = new JButton("Show all parameters");
			details.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showDetails();
				}
			});

			display_ = new Parameter.Display();

			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(new JScrollPane(display_));
			add(new CenteredBox(details));
			add(new JPanel(new BorderLayout()));
			// use the cheap-o trick for filler...
		}

		public void showDetails() {
			// Nothing happens before a Parameter has been received, or when there is no
			// connection.
			if (displayed_ == null || conn_ == null) {
				return;
			}

			// The full record is fetched again by voyage and time; a null result means nothing is
			// shown.
			Parameter param = Parameter.getParameter(conn_,
					displayed_.getVoyage(), displayed_.getTime());
			if (param == null) {
				return;
			}

			JFrame frame = new JFrame(new StringBuilder().append(displayed_)
					.append(" underway details").toString());
			// Each click opens a separate frame that is disposed when closed.
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

			Parameter.Display display = new Parameter.Display();

			display.display(param);

			frame.setContentPane(new JScrollPane(display));
			frame.pack();
			frame.setVisible(true);
		}

		/**
		 * Objects other than a Parameter are ignored, leaving the previous display in place.
		 */
		public void receive(Object o) {
			if (o instanceof Parameter) {
				displayed_ = (Parameter) o;
				display_.display(displayed_);
			}
		}
	}
}
