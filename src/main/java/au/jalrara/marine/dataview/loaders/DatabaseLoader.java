/*
 * Runs operator-written SQL on a chosen database connection and plots the rows as points, a track,
 * text labels or start-to-end intervals, or lists them in a table window. The constructor builds
 * the editor and selectors; getUserSelection turns their state into Properties keyed by ident_ and
 * a dataset name, and loadDataSet reads those keys back, runs the query, resolves the coordinate
 * and variable columns (asking in a dialog when they are missing) and wraps each row in a
 * RowPoint. Each layer goes into trackMap_ and its rows into rows_, which view and dump read
 * later. Display shows a received row's fields and linked image.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.app.ui.GUIUtilities;
import au.jalrara.app.ui.ImageFrame;
import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.app.ui.symbols.TextSymbol;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.SchemaBrowser;
import au.jalrara.marine.util.SelectConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * DatabaseLoader is an implementation of {@link AbstractDataLoader} that will
 * execute the query nominated by the operator on a database and map the
 * nominated columns to latitude and longitude and optionally colour by a
 * nominated variable.
 */
public class DatabaseLoader extends AbstractDataLoader {
	/**
	 * Display type labels, indexed by the SHOW_ constants below; the index is what is stored as
	 * the "layer" property and the label is appended in brackets to each dataset name, so the
	 * order here must match those constants.
	 */
	public final static String[] TYPES =
	{ "points", "track", "data values", "intervals", "table" };
	/**
	 * Each constant is compared against showType_.getSelectedIndex() and the stored "layer"
	 * property, so each value must equal the position of its label in TYPES.
	 */
	public final static int SHOW_POINTS = 0;
	public final static int SHOW_TRACK = 1;
	public final static int SHOW_DATA = 2;
	public final static int SHOW_INTERVAL = 3;
	public final static int SHOW_TABLE = 4;
	/**
	 * Most recent save selection.
	 */
	protected String lastSave_;
	/**
	 * Text of the last query taken by getUserSelection; a query is appended to the previous-query
	 * list under an automatic name only when its text differs from this.
	 */
	protected String lastQuery_;
	/**
	 * Counter behind the automatic names "query0", "query1" and so on; it is read and then
	 * incremented each time a new query text is recorded.
	 */
	protected int queryCount_;
	/**
	 * End-point columns last picked in the column dialog for an interval layer; when the dialog
	 * appears again they are preselected ahead of the stored endlatitude and endlongitude
	 * properties.
	 */
	protected String lastEndLatitude_;
	protected String lastEndLongitude_;
	/**
	 * selector for connection.
	 */
	protected DefaultComboBoxModel connection_;
	/**
	 * selector for queries.
	 */
	protected DefaultComboBoxModel queries_;
	/**
	 * Box for entering latitude column name.
	 */
	protected DefaultComboBoxModel latitudeColumn_;
	/**
	 * Box for entering longitude column name.
	 */
	protected DefaultComboBoxModel longitudeColumn_;
	/**
	 * Box for entering variable column name.
	 */
	protected DefaultComboBoxModel variableColumn_;
	/**
	 * Box for entering query name.
	 */
	protected JTextField queryName_;
	/**
	 * Text area for editing query text.
	 */
	protected JTextArea queryArea_;
	/**
	 * Select display type.
	 */
	protected JComboBox showType_;
	/**
	 * symbol to use for points.
	 */
	protected JComboBox symbol_;
	/**
	 * Both buttons start disabled and are switched with the inherited dataset buttons through
	 * armDatasetButtons.
	 */
	protected JButton dumpButton_;
	protected JButton viewButton_;
	/**
	 * Rows of each loaded layer, as track and interval layers hold lines, not rows.
	 */
	protected Map<DataLayer, RowPoint[]> rows_ = Collections.synchronizedMap(new WeakHashMap<DataLayer, RowPoint[]>());

	/**
	 * Default constructor.
	 */
	public DatabaseLoader() {
		// The constructor fills a north pane with query, column, bounds and display choices and a
		// south pane with the dataset table and action buttons, then joins them in a vertical
		// split.
		tabName_ = "Database";
		tabTooltip_ = "user defined SQL queries";

		JPanel qLabelPane = new JPanel(new GridLayout(0, 1));
		JPanel qValuePane = new JPanel(new GridLayout(0, 1));
		// The list starts with one entry named "base" holding the stub query; later entries come
		// from getUserSelection and build.
		queries_ =
		  new DefaultComboBoxModel(new Query[]
		    { new Query("base", "select * from") });

		JComboBox queries = new JComboBox(queries_);
		queries.setToolTipText("Select a predefined or " + "previously used query");
		queries.setEditable(false);
		queries.setMinimumSize(new Dimension(0, 0));
		queries.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Query q = (Query) queries_.getSelectedItem();
				// Choosing a previous query overwrites the whole editor text, including unsaved
				// edits.
				if (q != null) queryArea_.setText(q.getQuery());
			}
		});
		qLabelPane.add(new JLabel("Previous:"));
		qValuePane.add(queries);
		// The label pane and value pane are single-column grids filled in step, so each label
		// lines up with the field added to the other pane at the same time; add rows to both in
		// the same order.
		JComponent qPane = new Box(BoxLayout.X_AXIS);
		qPane.add(qLabelPane);
		qPane.add(qValuePane);
		queryName_ = new JTextField("");
		queryName_.setToolTipText("Name to use for this query " + "when adding to previous queries");
		qLabelPane.add(new JLabel("Name: "));
		qValuePane.add(queryName_);

		queryArea_ = new JTextArea("select * from ", 4, 10);
		// Caret placed after the stub text so typing continues the "select * from " clause.
		queryArea_.setCaretPosition(queryArea_.getText().length());
		queryArea_.setToolTipText("SQL query to be executed");
		JComponent queryPane = new JScrollPane(queryArea_);
		queryPane.setBorder(new TitledBorder("SQL query"));
		queryPane.setMinimumSize(new Dimension(30, 30));
		queryPane.setPreferredSize(new Dimension(1000, 1000));

		JPanel varLabelPane = new JPanel(new GridLayout(0, 1));
		JPanel varValuePane = new JPanel(new GridLayout(0, 1));
		// Connection names come from SelectConnection; the box is editable so a name not yet in
		// the list can be typed, and loadDataSet adds it once a load succeeds.
		connection_ = new DefaultComboBoxModel(SelectConnection.listConnections());

		JComboBox connection = new JComboBox(connection_);
		connection.setToolTipText("Enter the name of the database " + "connection, more details may be required");
		connection.setEditable(true);
		varLabelPane.add(new JLabel("Database:"));
		varValuePane.add(connection);
		latitudeColumn_ = new DefaultComboBoxModel();
		latitudeColumn_.addElement("latitude");
		latitudeColumn_.addElement("lat");
		JComboBox latitudeColumn = new JComboBox(latitudeColumn_);
		latitudeColumn.setToolTipText("Enter the name of the column " + "containing latitude.");
		latitudeColumn.setEditable(true);
		varLabelPane.add(new JLabel("Latitude:"));
		varValuePane.add(latitudeColumn);
		longitudeColumn_ = new DefaultComboBoxModel();
		longitudeColumn_.addElement("longitude");
		longitudeColumn_.addElement("long");
		JComboBox longitudeColumn = new JComboBox(longitudeColumn_);
		longitudeColumn.setToolTipText("Enter the name of the column " + "containing longitude.");
		longitudeColumn.setEditable(true);
		varLabelPane.add(new JLabel("Longitude:"));
		varValuePane.add(longitudeColumn);
		variableColumn_ = new DefaultComboBoxModel();
		// Selecting "?" without adding it as an element leaves the list empty while the box shows
		// that placeholder as its text.
		variableColumn_.setSelectedItem("?");
		JComboBox variableColumn = new JComboBox(variableColumn_);
		variableColumn.setToolTipText("Enter the name of the variable " + "(column) you wish to use to "
		  + "colour the display.");
		variableColumn.setEditable(true);
		varLabelPane.add(new JLabel("Variable:"));
		varValuePane.add(variableColumn);
		JComponent fieldPane = new Box(BoxLayout.X_AXIS);
		fieldPane.add(varLabelPane);
		fieldPane.add(varValuePane);

		JComponent boundPane = initBoundsPane();
		JButton limitButton = new JButton("Apply");
		limitButton.setToolTipText("Add the bound limits to the query");
		limitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Appends a range clause built from the bound fields to the query text; see
				// boundQuery.
				boundQuery();
			}
		});
		JComponent boundsPane = new Box(BoxLayout.PAGE_AXIS);
		boundsPane.add(boundPane);
		boundsPane.add(new CenteredBox(limitButton));
		boundsPane.setBorder(new TitledBorder("Geographic bounds"));

		showType_ = new JComboBox(TYPES);
		showType_.setEditable(false);
		showType_.setToolTipText("Display data as");
		// Enables the colour controls to suit the type: track and data values use one colour,
		// intervals use everything, table uses none, and points use colour tables and symbols but
		// not the single colour. The listener reads symbol_ and colourButton_, which are assigned
		// further down, so showType_ must not change selection before they exist.
		showType_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				switch (showType_.getSelectedIndex()) {
					case SHOW_TRACK:
					case SHOW_DATA:
						colourButton_.setEnabled(true);
						colourTables_.setEnabled(false);
						symbol_.setEnabled(false);
						break;
					case SHOW_INTERVAL:
						colourButton_.setEnabled(true);
						colourTables_.setEnabled(true);
						symbol_.setEnabled(true);
						break;
					case SHOW_TABLE:
						colourButton_.setEnabled(false);
						colourTables_.setEnabled(false);
						symbol_.setEnabled(false);
						break;
					default:
						colourButton_.setEnabled(false);
						colourTables_.setEnabled(true);
						symbol_.setEnabled(true);
						break;
				}
			}
		});

		// The selected symbol's string form is what getUserSelection stores as the "symbol"
		// property, later read back by getSymbol.
		symbol_ = new JComboBox(SampleSymbols.SYMBOLS);
		symbol_.setEditable(false);
		symbol_.setToolTipText("Symbol used to display points");
		symbol_.setRenderer(new SymbolRenderer());

		JComponent symbolPane = new Box(BoxLayout.LINE_AXIS);
		JLabel symbolLabel = new JLabel("Symbol:");
		symbolLabel.setLabelFor(symbol_);
		symbolLabel.setDisplayedMnemonic('Y');
		symbolPane.add(symbolLabel);
		symbolPane.add(symbol_);

		JComponent colourPane = initColourPane();
		// Dataset table, colour button and the load, remove and cancel buttons come from the
		// inherited init methods and are laid out below.
		datasetTable_ = initDatasetTable(new TrackMapTableModel("Query", true, true, true));
		colourButton_ = initColourButton();

		JButton browse = new JButton("Browse schema");
		browse.setToolTipText("Select table and column names " + "from database schema.");
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				browseSchema();
			}
		});

		dumpButton_ = new JButton("Save result");
		dumpButton_.setToolTipText("Save query result to a csv file");
		dumpButton_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dump();
			}
		});
		// Nothing is loaded yet, so saving is disabled until armDatasetButtons enables it.
		dumpButton_.setEnabled(false);

		viewButton_ = new JButton("View result");
		viewButton_.setToolTipText("View query result ina separate window");
		viewButton_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				view();
			}
		});
		// Viewing stays disabled until armDatasetButtons enables it.
		viewButton_.setEnabled(false);

		loadButton_ = initLoadButton();
		removeDatasetButton_ = initRemoveDatasetButton();
		removeAllButton_ = initRemoveAllButton();
		cancelButton_ = initCancelButton();

		JComponent showPane = new Box(BoxLayout.LINE_AXIS);
		showPane.add(new JLabel("Plot data as"));
		showPane.add(showType_);
		showPane.add(colourButton_);

		JComponent northPane = new Box(BoxLayout.PAGE_AXIS);
		northPane.add(qPane);
		northPane.add(queryPane);
		northPane.add(new CenteredBox(browse));
		northPane.add(fieldPane);
		northPane.add(boundsPane);
		northPane.add(showPane);
		northPane.add(symbolPane);
		northPane.add(colourPane);

		JComponent southPane = new Box(BoxLayout.PAGE_AXIS);
		southPane.add(new JScrollPane(datasetTable_));
		southPane.add(new CenteredBox(loadButton_));
		southPane.add(new CenteredBox(cancelButton_));
		southPane.add(new CenteredBox(viewButton_));
		southPane.add(new CenteredBox(dumpButton_));
		southPane.add(new CenteredBox(removeDatasetButton_));
		southPane.add(new CenteredBox(removeAllButton_));

		// A one-cell grid makes the split pane fill the tab; resize weight 0.7 gives the north
		// pane 70% of any extra height.
		setLayout(new GridLayout(1, 1));
		JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, northPane, southPane);
		mainPane.setResizeWeight(0.7);
		add(mainPane);
	}

	@Override
	protected void armDatasetButtons(boolean enable) {
		// The save and view buttons follow the same enabled state as the inherited dataset
		// buttons.
		super.armDatasetButtons(enable);
		dumpButton_.setEnabled(enable);
		viewButton_.setEnabled(enable);
	}

	/**
	 * Appends bounds on the current latitude and longitude column names to the query text. For
	 * "select * from ship" with columns lat and long, west 110, east 155, south -45 and north -10
	 * it yields "select * from ship\nWHERE long >= 110.0 AND long <= 155.0\nAND lat >= -45.0 AND
	 * lat <= -10.0", the doubles printing with ".0".
	 */
	protected void boundQuery() {
		String lat = latitudeColumn_.getSelectedItem().toString();
		String lon = longitudeColumn_.getSelectedItem().toString();
		String query = queryArea_.getText();
		double west = west_.getValue();
		double east = east_.getValue();
		double south = south_.getValue();
		double north = north_.getValue();
		// WHERE is added only if the word does not already appear anywhere in the text, matched
		// case-insensitively; otherwise the bounds are joined with AND.
		if (query.toLowerCase().indexOf("where") < 0) query = query + "\nWHERE ";
		else query = query + "\nAND ";
		query =
		  query + lon + " >= " + west + " AND " + lon + " <= " + east + "\nAND " + lat + " >= " + south + " AND " + lat + " <= "
		    + north;
		queryArea_.setText(query);
	}

	@Override
	protected Properties getUserSelection() {
		String connect = (String) connection_.getSelectedItem();
		String name = queryName_.getText().trim();
		String query = queryArea_.getText();
		String variable = (String) variableColumn_.getSelectedItem();
		String latitude = (String) latitudeColumn_.getSelectedItem();
		String longitude = (String) longitudeColumn_.getSelectedItem();
		String symbol = String.valueOf(symbol_.getSelectedItem());
		// A non-blank name replaces any entries with that name and puts the query at the top of
		// the list.
		if (!"".equals(name)) {
			int size = queries_.getSize();
			// Runs backwards so removing an entry does not shift the indexes still to be checked.
			for (int i = size - 1; i >= 0; i--)
				if (name.equals(queries_.getElementAt(i).toString())) queries_.removeElementAt(i);
			queries_.insertElementAt(new Query(name, query), 0);
		}
		// New query text is appended at the end under the next automatic name.
		if (!query.equals(lastQuery_)) {
			String number = "query" + queryCount_++;
			queries_.addElement(new Query(number, query));
			lastQuery_ = query;
		}
		// The dataset name is the query text with commas swapped for semicolons, since lists in
		// this class are comma-joined; "select a,b from t" shown as points becomes "select a;b
		// from t [points]".
		String dataset = query;
		int comma = dataset.indexOf(',');
		while (comma >= 0) {
			dataset = dataset.substring(0, comma) + ";" + dataset.substring(comma + 1);
			comma = dataset.indexOf(',');
		}
		int layer = showType_.getSelectedIndex();
		// getSelectedIndex gives -1 with no selection, which falls back to points.
		if (layer < 0) layer = SHOW_POINTS;
		dataset = dataset + " [" + TYPES[layer] + "]";
		// Every setting for this dataset is stored under ident_ + "." + dataset + ".", the same
		// prefix loadDataSet rebuilds to read them.
		String prefix = ident_ + "." + dataset + ".";
		Properties retval = new Properties();
		retval.setProperty(ident_ + ".datasets", dataset);
		retval.setProperty(prefix + "connect", connect);
		retval.setProperty(prefix + "query", query);
		retval.setProperty(prefix + "layer", "" + layer);
		retval.setProperty(prefix + "latitude", latitude);
		retval.setProperty(prefix + "longitude", longitude);
		retval.setProperty(prefix + "symbol", symbol);
		retval.setProperty(prefix + "variable", variable);
		// Stores the colour as hex RGB with the alpha byte masked off and without leading zeros,
		// so opaque red gives "ff0000" and pure blue gives "ff".
		retval.setProperty(prefix + "colour", Integer.toString(colourButton_.getForeground().getRGB() & 0x00FFFFFF, 16));
		getColourTableSelection(retval, prefix);
		return retval;
	}

	@Override
	protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException {
		double value;
		String prefix = ident_ + "." + dataset + ".";
		String connect = selection.getProperty(prefix + "connect");
		String query = selection.getProperty(prefix + "query");
		int layer = getInt(selection, prefix + "layer", SHOW_POINTS);
		String latitude = selection.getProperty(prefix + "latitude");
		String longitude = selection.getProperty(prefix + "longitude");
		String endlatitude = selection.getProperty(prefix + "endlatitude");
		String endlongitude = selection.getProperty(prefix + "endlongitude");
		String variable = selection.getProperty(prefix + "variable");

		// Without a connection name or query text there is nothing to run.
		if (connect == null) return null;
		if (query == null) return null;
		SelectConnection.setDefaultsEditable(true);
		Connection conn = SelectConnection.getConnection(connect);
		if (conn == null) return null;
		// The table type opens its own window and keeps the result set open for reading on demand,
		// so no map layer is produced.
		if (SHOW_TABLE == layer) {
			showTable(conn, query);
			return null;
		}
		// A track carries no variable; the blank name makes varCol -2 below, so no colour values
		// are read.
		if (SHOW_TRACK == layer) variable = "";
		double[] values = new double[0];
		RowPoint[] points = new RowPoint[0];
		Statement state = null;
		ResultSet rs = null;
		int cols;
		String[] column;
		int[] columnType;
		int latCol;
		int longCol;
		int lat2Col;
		int long2Col;
		int varCol;

		// -1 marks a column that is required but not yet found. End columns start at 0 for
		// non-interval layers so they never count as missing there, but at -1 for intervals, where
		// they are required.
		latCol = longCol = -1;
		lat2Col = SHOW_INTERVAL == layer ? -1 : 0;
		long2Col = SHOW_INTERVAL == layer ? -1 : 0;
		varCol = -1;
		try {
			state = conn.createStatement();
			rs = state.executeQuery(query);
			ResultSetMetaData meta = rs.getMetaData();
			cols = meta.getColumnCount();
			column = new String[cols];
			columnType = new int[cols];
			// -2 marks "no variable wanted", distinct from -1 "wanted but not found", so only a
			// named variable missing from the result triggers the column dialog.
			if (variable == null || variable.trim().equals("")) varCol = -2;
			// Matching ignores case; if two columns match the same name, the later one wins.
			for (int col = 1; col <= cols; col++) {
				columnType[col - 1] = meta.getColumnType(col);
				column[col - 1] = meta.getColumnName(col);
				if (column[col - 1].equalsIgnoreCase(latitude)) latCol = col;
				if (column[col - 1].equalsIgnoreCase(longitude)) longCol = col;
				if (column[col - 1].equalsIgnoreCase(variable)) varCol = col;
				if (SHOW_INTERVAL == layer) {
					if (column[col - 1].equalsIgnoreCase(endlatitude)) lat2Col = col;
					if (column[col - 1].equalsIgnoreCase(endlongitude)) long2Col = col;
				}
				log_.fine(columnType[col - 1] + ": " + column[col - 1]);
			}
			// Any required column not found opens a dialog. Only floating and decimal columns are
			// offered for coordinates; integer columns are added to the variable choices, which
			// start with "" meaning no variable.
			if (latCol == -1 || longCol == -1 || varCol == -1 || lat2Col == -1 || long2Col == -1) {
				Vector<String> reals = new Vector<String>();
				Vector<String> numerics = new Vector<String>();
				numerics.add("");
				for (int col = 0; col < cols; col++)
					switch (columnType[col]) {
						case Types.DECIMAL:
						case Types.DOUBLE:
						case Types.FLOAT:
						case Types.NUMERIC:
						case Types.REAL:
							reals.add(column[col]);
							numerics.add(column[col]);
							break;
						case Types.BIGINT:
						case Types.INTEGER:
						case Types.SMALLINT:
							numerics.add(column[col]);
							break;
					}
				// With fewer than two real columns there cannot be separate latitude and longitude
				// columns, so the load is abandoned after closing the result set and statement.
				if (reals.size() < 2) {
					rs.close();
					state.close();
					JOptionPane.showMessageDialog(this, "No suitable columns for latitude and longitude",
					  "Could not find columns", JOptionPane.ERROR_MESSAGE, null);
					return null;
				}
				String[] realNames = reals.toArray(new String[0]);
				final JComboBox latbox = new JComboBox(realNames);
				final JComboBox lonbox = new JComboBox(realNames);
				JComboBox lat2box = new JComboBox(realNames);
				JComboBox lon2box = new JComboBox(realNames);
				// End-column defaults: the last end column picked in this dialog, then the stored
				// property, then the start column name.
				if (lastEndLatitude_ != null)
					lat2box.setSelectedItem(lastEndLatitude_);
				else if (endlatitude != null)
					lat2box.setSelectedItem(endlatitude);
				else
					lat2box.setSelectedItem(latitude);
				if (lastEndLongitude_ != null)
					lon2box.setSelectedItem(lastEndLongitude_);
				else if (endlongitude != null) lon2box.setSelectedItem(endlongitude);
				else
					lon2box.setSelectedItem(longitude);
				// Each real column is scored from its lower-cased name and the first column with
				// the highest score above zero is preselected; if none scores, the first real
				// column stays selected. For latitude, a match with the configured name scores 10,
				// "latitude" scores 4, "latitude_deg" 3, and "lat" and "start_latitude" both score
				// 2.
				String bestlat = realNames[0];
				String bestlon = realNames[0];
				int scorelat = 0;
				int scorelon = 0;
				for (int col = 0; col < realNames.length; col++) {
					int score = 0;
					String ucol = realNames[col];
					String col2 = ucol.toLowerCase();
					if (col2.equalsIgnoreCase(latitude)) score = 10;
					else if (col2.indexOf("lat") >= 0) {
						score = 1;
						if (col2.equals("lat")) score++;
						else if (col2.indexOf("latitude") >= 0) {
							score++;
							if (col2.startsWith("latitude")) {
								score++;
								if (col2.equals("latitude")) score++;
							}
						}
					}
					if (score > scorelat) {
						scorelat = score;
						bestlat = ucol;
					}
					// Longitude is scored afresh; scores beat scorelon only when strictly higher,
					// so the first best column wins ties.
					score = 0;
					// Longitude scores run higher because of the extra "long" step: "longitude"
					// scores 5, "longitude_e" 4, "long" 3, and "lon" and "end_longitude" 2.
					if (col2.equalsIgnoreCase(longitude)) score = 10;
					else if (col2.indexOf("lon") >= 0) {
						score = 1;
						if (col2.equals("lon")) score++;
						else if (col2.indexOf("long") >= 0) {
							score++;
							if (col2.equals("long")) score++;
							else if (col2.indexOf("longitude") >= 0) {
								score++;
								if (col2.startsWith("longitude")) {
									score++;
									if (col2.equals("longitude")) score++;
								}
							}
						}
					}
					if (score > scorelon) {
						scorelon = score;
						bestlon = ucol;
					}
				}
				latbox.setSelectedItem(bestlat);
				lonbox.setSelectedItem(bestlon);
				JComboBox varbox;
				// A data-values layer shows the variable as text, so every column is offered;
				// other layers colour by it and get only the numeric columns plus the blank
				// choice.
				if (SHOW_DATA == layer) varbox = new JComboBox(column);
				else
					varbox = new JComboBox(numerics);
				// The configured variable is preselected upper-cased, so it only matches a choice
				// spelled in upper case.
				varbox.setSelectedItem(variable.toUpperCase());
				JPanel labelPane = new JPanel(new GridLayout(0, 1));
				JPanel valuePane = new JPanel(new GridLayout(0, 1));
				labelPane.add(new JLabel("Latitude:"));
				valuePane.add(latbox);
				labelPane.add(new JLabel("Longitude:"));
				valuePane.add(lonbox);
				// End-column rows appear only for intervals and the variable row for every type
				// but track, matching what each layer reads.
				if (SHOW_INTERVAL == layer) {
					labelPane.add(new JLabel("End latitude:"));
					valuePane.add(lat2box);
					labelPane.add(new JLabel("End longitude:"));
					valuePane.add(lon2box);
				}
				if (SHOW_TRACK != layer) {
					labelPane.add(new JLabel("Variable:"));
					valuePane.add(varbox);
				}
				Box boxPane = new Box(BoxLayout.X_AXIS);
				boxPane.add(labelPane);
				boxPane.add(valuePane);
				// The dialog is modal, so setVisible below blocks until OK or Cancel disposes it.
				// The flag is a one-element array so the listeners can write it, and it starts
				// true so closing the window counts as cancel.
				final JDialog dialog =
				  new JDialog(JOptionPane.getFrameForComponent(this), "Could not find columns", true);
				final boolean[] cancelFlag = new boolean[1];
				cancelFlag[0] = true;
				JButton ok = new JButton("OK");
				ok.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						cancelFlag[0] = false;
						dialog.dispose();
					}
				});
				JButton cancel = new JButton("Cancel");
				cancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						cancelFlag[0] = true;
						dialog.dispose();
					}
				});
				JComponent titlePane = new JPanel(new FlowLayout());
				titlePane.add(new JLabel("Please select which columns to use: "));
				JComponent buttonPane = new JPanel(new FlowLayout());
				buttonPane.add(ok);
				buttonPane.add(cancel);
				Box dialogPane = new Box(BoxLayout.Y_AXIS);
				dialogPane.setOpaque(true);
				dialogPane.add(titlePane);
				dialogPane.add(boxPane);
				dialogPane.add(buttonPane);
				dialog.getContentPane().add(dialogPane, BorderLayout.CENTER);
				dialog.pack();
				dialog.setVisible(true);
				if (cancelFlag[0]) {
					rs.close();
					state.close();
					return null;
				}
				// After OK, the picked names are matched again against the result's columns; a
				// picked end column is remembered for the next dialog only when it matches.
				latitude = latbox.getSelectedItem().toString();
				longitude = lonbox.getSelectedItem().toString();
				endlatitude = lat2box.getSelectedItem().toString();
				endlongitude = lon2box.getSelectedItem().toString();
				variable = varbox.getSelectedItem().toString();
				for (int col = 1; col <= cols; col++) {
					if (column[col - 1].equalsIgnoreCase(latitude)) latCol = col;
					if (column[col - 1].equalsIgnoreCase(longitude)) longCol = col;
					if (column[col - 1].equalsIgnoreCase(variable)) varCol = col;
					if (SHOW_INTERVAL == layer) {
						if (column[col - 1].equalsIgnoreCase(endlatitude)) {
							lat2Col = col;
							lastEndLatitude_ = endlatitude;
						}
						if (column[col - 1].equalsIgnoreCase(endlongitude)) {
							long2Col = col;
							lastEndLongitude_ = endlongitude;
						}
					}
				}
				// Fallbacks: a track or a blank variable drops the variable, an interval without
				// both end columns is drawn as points, and a data-values layer without a variable
				// is drawn as points.
				if (SHOW_TRACK == layer || "".equals(variable)) varCol = -1;
				if (SHOW_INTERVAL == layer && (lat2Col < 0 || long2Col < 0)) layer = SHOW_POINTS;
				if (SHOW_DATA == layer && varCol < 0) layer = SHOW_POINTS;
			}
			// Repeats the data-values fallback for loads that skipped the dialog, such as a
			// data-values layer with a blank variable, where varCol is -2.
			if (SHOW_DATA == layer && varCol < 0) layer = SHOW_POINTS;
			// From now on, we want the column numbers, so leave them 1-based
			boolean useVar = false;
			// varCol is 1-based here; values are read for colouring only when the variable column
			// is numeric, though any column can still serve as a text label.
			if (varCol > 0) switch (columnType[varCol - 1]) {
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.FLOAT:
				case Types.NUMERIC:
				case Types.REAL:
				case Types.BIGINT:
				case Types.INTEGER:
				case Types.SMALLINT:
					useVar = true;
					break;
				case Types.BIT:
				case Types.BOOLEAN:
				case Types.ROWID:
				case Types.NULL:
				default:
					useVar = false;
					break;
			}
			Vector<RowPoint> results = new Vector<RowPoint>();
			Vector<java.lang.Double> vals = new Vector<java.lang.Double>();
			// Reads every row; Thread.interrupted both tests and clears the flag, so the cancel is
			// seen once per row and reported as InterruptedException after closing the result set
			// and statement.
			while (rs.next()) {
				if (Thread.interrupted()) {
					rs.close();
					state.close();
					throw new InterruptedException("Query interrupted");
				}
				// getDouble returns 0 for SQL NULL, so wasNull is checked to turn missing
				// coordinates and values into NaN rather than zero.
				value = rs.getDouble(latCol);
				if (rs.wasNull()) value = java.lang.Double.NaN;
				double lat = value;
				value = rs.getDouble(longCol);
				if (rs.wasNull()) value = java.lang.Double.NaN;
				double lon = value;
				if (useVar) {
					value = rs.getDouble(varCol);
					if (rs.wasNull()) value = java.lang.Double.NaN;
					// vals gets one entry per row whenever useVar is set, so its indexes stay in
					// step with results.
					vals.add(java.lang.Double.valueOf(value));
				}
				// The RowPoint copies every column of the current row as a string, so it must be
				// built before rs.next() moves on.
				results.add(new RowPoint(lon, lat, rs, column));
			}
			rs.close();
			state.close();
			// values stays empty unless the variable is numeric; its length later chooses between
			// colour-table colours and one fixed colour.
			points = results.toArray(new RowPoint[0]);
			if (useVar) {
				values = new double[points.length];
				for (int i = 0; i < points.length; i++)
					values[i] = vals.get(i).doubleValue();
			}
		}
		catch (OutOfMemoryError oome) {
			// On running out of memory the partial rows are dropped, collection is requested, the
			// result set and statement are closed with close errors ignored, and the operator is
			// told to narrow the query.
			System.gc();
			log_.warning("Out of Memory Error loading data");
			try {
				if (rs != null) rs.close();
				if (state != null) state.close();
			}
			catch (SQLException closeError) {
			}
			JOptionPane
			  .showMessageDialog(
			    this,
			    "Out of Memory Error loading data\ntry a more restrictive where clause or" +
			      "rerun the program with a higher value for -Xmx", "Out of memory",
			    JOptionPane.ERROR_MESSAGE, null);
			log_.warning("Out of Memory error loading " + dataset);
			return null;
		}
		catch (SQLException sqle) {
			// SQL errors are shown and logged, resources closed with close errors ignored, and
			// nothing is loaded.
			JOptionPane.showMessageDialog(this, "SQL error while processing query:\n" + sqle.toString(), "SQL error",
			  JOptionPane.ERROR_MESSAGE, null);
			log_.log(Level.WARNING, "SQL error while processing query ", sqle);
			try {
				if (rs != null) rs.close();
				if (state != null) state.close();
			}
			catch (SQLException closeError) {
			}
			return null;
		}
		// An empty result adds no dataset, which lets view and dump assume each stored layer has
		// at least one row.
		if (points == null || points.length == 0) return null;

		/* Now we have succesfully loaded it, accept the query */
		removeDataSet(dataset);
		// With the previous copy removed just above, the dataset is listed again and the settings
		// actually used, including any picked in the dialog, are copied to loaded_.
		addDataSet(dataset);
		loaded_.setProperty(prefix + "connect", connect);
		loaded_.setProperty(prefix + "query", query);
		loaded_.setProperty(prefix + "latitude", latitude);
		loaded_.setProperty(prefix + "longitude", longitude);
		// End columns are stored only for interval layers.
		if (SHOW_INTERVAL == layer) {
			loaded_.setProperty(prefix + "endlatitude", endlatitude);
			loaded_.setProperty(prefix + "endlongitude", endlongitude);
		}
		loaded_.setProperty(prefix + "variable", variable);
		// Each name used moves to, or is selected in, its selector; end columns go in before the
		// start columns so the start names end up selected.
		addNewElement(connection_, connect);
		if (SHOW_INTERVAL == layer) {
			addNewElement(latitudeColumn_, endlatitude);
			addNewElement(longitudeColumn_, endlongitude);
		}
		addNewElement(latitudeColumn_, latitude);
		addNewElement(longitudeColumn_, longitude);
		addNewElement(variableColumn_, variable);
		DataLayer dataLayer;
		Color[] colours;
		// With numeric values, each row gets its own colour from the colour table; otherwise one
		// colour is read from the "colour" property, defaulting to colour_.
		if (values.length > 0) {
			ScaledColourTable colourTable = getColourTable(selection, prefix);
			colours = colourTable.getColourArray(values, false);
		} else {
			Color colour = getColor(selection, prefix + "colour", colour_);
			colours = new Color[]
			  { colour };
		}
		// The symbol defaults to a dot when the property is missing.
		Symbol symbol = getSymbol(selection, prefix + "symbol", SampleSymbols.DOT);
		Symbol[] symbols = new Symbol[]
		  { symbol };
		// Track: one polyline through all rows in query order. Interval: one two-point RowLine per
		// row from its start to its end columns. Data values: one point per row labelled with the
		// variable column's text, where varCol - 1 converts to the 0-based RowPoint index and the
		// fallbacks above guarantee varCol is at least 1. Points: one point set per row sharing
		// the chosen symbol.
		switch (layer) {
			case SHOW_TRACK:
				dataLayer =
				  new GeogPolylineDataLayer(new GeoPolylineSet[]
				    { new GeoPolylineSet(new GeoPolyline(points)) }, colours, null, null);
				break;
			case SHOW_INTERVAL: {
				GeoPolylineSet[] lineSets = new GeoPolylineSet[points.length];
				for (int i = 0; i < points.length; i++)
					lineSets[i] = new GeoPolylineSet(new RowLine(points[i], long2Col, lat2Col));
				dataLayer = new GeogPolylineDataLayer(lineSets, colours, null, symbols);
				break;
			}
			case SHOW_DATA: {
				GeoPointSet<?>[] dataSets = new GeoPointSet[points.length];
				symbols = new Symbol[points.length];
				for (int i = 0; i < points.length; i++) {
					dataSets[i] = new GeoPointSet(points[i]);
					symbols[i] = new TextSymbol(points[i].getString(varCol - 1));
				}
				dataLayer = new GeogPointDataLayer(dataSets, colours, null, symbols);
				break;
			}
			case SHOW_POINTS:
			default: {
				GeoPointSet<?>[] pointSets = new GeoPointSet[points.length];
				for (int i = 0; i < points.length; i++)
					pointSets[i] = new GeoPointSet(points[i]);
				dataLayer = new GeogPointDataLayer(pointSets, colours, null, symbols);
				break;
			}
		}
		// Both maps are updated under trackMap_'s lock; rows_ keeps the rows for every layer type,
		// and its weak keys drop an entry once the layer is no longer held elsewhere.
		synchronized (trackMap_) {
			trackMap_.put(dataset, dataLayer);
			rows_.put(dataLayer, points);
		}
		return dataLayer;
	}

	@Override
	protected void loadData(Properties selection) {
		// build runs first so the selectors gain any connections, queries and columns named in the
		// selection before the inherited load runs.
		build(selection, ident_);
		super.loadData(selection);
	}

	@Override
	public void initialise(Properties prop, String name) {
		// The inherited setup runs first, then the selectors are filled from the same properties
		// under the given prefix.
		super.initialise(prop, name);
		build(prop, name);
	}

	/**
	 * Populate the selectors from the given properties.
	 * 
	 * @param prop
	 *          properties to read
	 * @param name
	 *          property name prefix
	 */
	public void build(Properties prop, String name) {
		// Reads comma-separated lists under the name prefix. Connections, latitudes and longitudes
		// are merged through addNewElement; each query name is looked up as <name>.query.<qname>
		// and, when present, replaces any entry of that name at the end of the list.
		if (prop != null) {
			String connections = prop.getProperty(name + ".connections");
			if (connections != null) {
				String[] items = connections.split(",");
				for (String item : items) {
					String conn = item;
					addNewElement(connection_, conn);
				}
			}
			String queries = prop.getProperty(name + ".queries");
			if (queries != null) {
				String[] items = queries.split(",");
				for (String item : items) {
					String qname = item;
					String sql = prop.getProperty(name + ".query." + qname);
					if (sql != null) {
						for (int j = 0; j < queries_.getSize(); j++)
							if (qname.equals(queries_.getElementAt(j).toString())) queries_.removeElementAt(j);
						Query q = new Query(qname, sql);
						queries_.addElement(q);
					}
				}
			}
			String latitudes = prop.getProperty(name + ".latitudes");
			if (latitudes != null) {
				String[] items = latitudes.split(",");
				for (String item : items) {
					String lat = item;
					addNewElement(latitudeColumn_, lat);
				}
			}
			String longitudes = prop.getProperty(name + ".longitudes");
			if (longitudes != null) {
				String[] items = longitudes.split(",");
				for (String item : items) {
					String lon = item;
					addNewElement(longitudeColumn_, lon);
				}
			}
			String database = prop.getProperty(name + ".database");
			// A saved database name or symbol becomes the current selection.
			if (database != null) connection_.setSelectedItem(database);
			String symbol = prop.getProperty(name + ".symbol");
			if (symbol != null) symbol_.setSelectedItem(SampleSymbols.getSymbol(symbol));
		}
	}

	@Override
	public void save(Properties saveto) {
		super.save(saveto);
		int size = queries_.getSize();
		String queries = null;
		for (int i = 0; i < size; i++) {
			Query q = (Query) queries_.getElementAt(i);
			String name = q.toString();
			for (int comma = name.indexOf(','); comma >= 0; comma = name
			    .indexOf(',')) name = name.substring(0, comma) + ";" + name.substring(comma + 1);
			if (queries == null) queries = name;
			else
				queries += "," + name;
			String sql = q.getQuery();
			saveto.setProperty(ident_ + ".query." + name, sql);
		}
		if (queries != null) saveto.setProperty(ident_ + ".queries", queries);
	}

	/**
	 * Opens the schema browser for the selected connection; an SQLException is logged and the
	 * query text is left alone, as it is on cancel.
	 */
	protected void browseSchema() {
		SelectConnection.setDefaultsEditable(true);
		String connection = connection_.getSelectedItem().toString();
		SchemaBrowser browser = null;
		try {
			browser =
			  new SchemaBrowser(JOptionPane.getFrameForComponent(this), "Select tables or columns from database "
			    + connection, connection);
		}
		catch (SQLException sqle) {
			log_.log(Level.WARNING, "Problem browsing schema", sqle);
			return;
		}
		browser.setVisible(true);
		if (browser.wasCancelled()) return;
		String query = queryArea_.getText();
		int caret = queryArea_.getCaretPosition();
		String before = query.substring(0, caret);
		// With only blank text before the caret, the browser's query is put before the whole text;
		// otherwise its selection is inserted at the caret with a space added on each side where
		// one is not already there. For "select * from " with the caret at the end, only a
		// trailing space is added.
		if ("".equals(before.trim())) queryArea_.setText(browser.getQuery() + query);
		else {
			String after = query.substring(caret);
			String bspace = "";
			if (before.length() != 0 && !before.endsWith(" ")) bspace = " ";
			String aspace = "";
			if (!after.startsWith(" ")) aspace = " ";
			queryArea_.setText(before + bspace + browser.getSelection() + aspace + after);
		}
	}

	/**
	 * Opens one table window per selected dataset, or per loaded dataset when none is selected.
	 * Table row i is taken as the i-th key of trackMap_'s key set, so the table order and the
	 * key-set order must agree.
	 */
	protected void view() {
		int[] rows = datasetTable_.getSelectedRows();
		Object[] keys = trackMap_.keySet().toArray();
		Object[] queries;
		if (rows.length == 0) queries = keys;
		else {
			queries = new Object[rows.length];
			for (int i = 0; i < rows.length; i++)
				queries[i] = keys[rows[i]];
		}
		for (Object query : queries) {
			// The rows kept for the layer, whatever its type; the first row supplies the column
			// names.
			RowPoint[] found = rows_.get(trackMap_.get(query));
			// The first row supplies the column names; loadDataSet never stores an empty result,
			// so found has at least one row.
			String[] columns = found[0].getColumns();
			String[][] values = new String[found.length][];
			for (int p = 0; p < found.length; p++)
				values[p] = found[p].values_;
			JTable table = new JTable(values, columns);
			table.setAutoCreateRowSorter(true);
			JScrollPane scroll = new JScrollPane(table);
			JTextArea queryText = new JTextArea(query.toString());
			queryText.setEditable(false);
			JScrollPane qpane = new JScrollPane(queryText);
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, qpane, scroll);
			JFrame frame = new JFrame("Query results");
			frame.setContentPane(split);
			frame.pack();
			frame.setVisible(true);
		}
	}

	protected void dump() {
		// The first save starts in the directory named by the "mountpoint" system property; later
		// saves start where the last file went.
		if (lastSave_ == null) lastSave_ = System.getProperty("mountpoint");
		int[] rows = datasetTable_.getSelectedRows();
		Object[] keys = trackMap_.keySet().toArray();
		Object[] queries;
		if (rows.length == 0) queries = keys;
		else {
			queries = new Object[rows.length];
			for (int i = 0; i < rows.length; i++)
				queries[i] = keys[rows[i]];
		}
		// One save dialog per dataset; each row is wrapped in its own one-point set because save
		// writes point 0 of each set. Writing runs on a new thread so the dialog closes without
		// waiting for the file.
		for (Object query : queries) {
			RowPoint[] found = rows_.get(trackMap_.get(query));
			final GeoPointSet<?>[] gps = new GeoPointSet[found.length];
			for (int i = 0; i < found.length; i++)
				gps[i] = new GeoPointSet(found[i]);
			JFileChooser chooser = new JFileChooser(lastSave_);
			chooser.setDialogTitle("Save " + query + " as");
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				final File savefile = chooser.getSelectedFile();
				lastSave_ = savefile.getParent();
				new Thread(new Runnable() {
					public void run() {
						save(gps, savefile);
					}
				}).start();
			}
		}
	}

	/**
	 * Writes a CSV header of "Longitude,Latitude" and the column names, then one line per set from
	 * its first point's toString. An empty array returns before the file is opened, and each point
	 * must be a RowPoint for the cast to work.
	 */
	protected void save(GeoPointSet<?>[] gps, File savefile) {
		try {
			int len = gps.length;
			if (len == 0) return;
			PrintWriter out = new PrintWriter(new FileWriter(savefile));
			RowPoint first = (RowPoint) gps[0].getPoint(0);
			String[] cols = first.getColumns();
			out.print("Longitude,Latitude");
			for (String col : cols) {
				out.print(',');
				out.print(col);
			}
			out.println();
			for (int i = 0; i < len; i++)
				out.println(gps[i].getPoint(0).toString());
			out.close();
		}
		catch (IOException ioe) {
			log_.log(Level.WARNING, "Error writing file ", ioe);
			JOptionPane.showMessageDialog(this, ioe, "Error writing file", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Ignores null and empty names; a name already present, compared ignoring case, is selected in
	 * its existing spelling, otherwise it is inserted at the top and selected. Adding "LAT" to
	 * ["latitude", "lat"] selects "lat".
	 */
	protected void addNewElement(DefaultComboBoxModel model, String element) {
		if (element == null || "".equals(element)) return;
		int size = model.getSize();
		for (int i = 0; i < size; i++)
			if (element.equalsIgnoreCase(model.getElementAt(i).toString())) {
				model.setSelectedItem(model.getElementAt(i));
				return;
			}
		model.insertElementAt(element, 0);
		model.setSelectedItem(element);
	}

	@Override
	public JComponent getDisplayPane() {
		// Each call builds a fresh Display and registers it as a data listener, so every call adds
		// another listener.
		return getDisplay();
	}

	@Override
	public JComponent getDisplay() {
		Display display = new Display();
		addDataListener(display);
		return display;
	}

	/**
	 * Escapes a value for one CSV field: each newline becomes the two characters backslash and n,
	 * each double quote gains a leading backslash, and the result is wrapped in double quotes if
	 * it holds a quote, comma or apostrophe. He said "hi", ok becomes "He said \"hi\", ok"; null
	 * stays null.
	 */
	public static String toCsvString(String field) {
		if (field == null) return null;
		int nl = field.indexOf('\n');
		while (nl >= 0) {
			field = (nl == 0 ? "" : field.substring(0, nl)) + "\\n" + field.substring(nl + 1);
			nl = field.indexOf('\n');
		}
		nl = field.indexOf('"');
		while (nl >= 0) {
			field = (nl == 0 ? "" : field.substring(0, nl)) + "\\\"" + field.substring(nl + 1);
			// The search resumes two places on, past the inserted backslash and the quote it
			// escaped, so the same quote is not found again.
			nl = field.indexOf('"', nl + 2);
		}
		if (field.indexOf('"') >= 0 || field.indexOf(',') >= 0 || field.indexOf('\'') >= 0) field = '"' + field + '"';
		return field;
	}

	/**
	 * Runs the query and shows the rows in a window through ResultSetTableModel, which reads them
	 * on demand. On success the result set and statement stay open for that model, which closes
	 * them in finalize; on an SQL error they are closed here.
	 */
	public void showTable(Connection conn, String query) {
		Statement state = null;
		ResultSet rs = null;
		try {
			state = conn.createStatement();
			rs = state.executeQuery(query);
			ResultSetTableModel model = new ResultSetTableModel(rs);
			JTable table = new JTable(model);
			table.setAutoCreateRowSorter(true);
			JScrollPane scroll = new JScrollPane(table);
			JTextArea queryText = new JTextArea(query);
			queryText.setEditable(false);
			JScrollPane qpane = new JScrollPane(queryText);
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, qpane, scroll);
			JFrame frame = new JFrame("Query results");
			frame.setContentPane(split);
			frame.pack();
			frame.setVisible(true);

		}
		catch (SQLException sqle) {
			JOptionPane.showMessageDialog(this, "SQL error while processing query:\n" + sqle.toString(), "SQL error",
			  JOptionPane.ERROR_MESSAGE, null);
			try {
				if (rs != null) rs.close();
				if (state != null) state.close();
			}
			catch (SQLException sqle2) {
			}
			return;
		}
	}

	/**
	 * Point subclass that contains the rest of the row returned by the query, as
	 * a string array.
	 */
	public static class RowPoint extends LatLong {
		/**
		 * column names.
		 */
		protected String[] columns_;
		/**
		 * value as a string array.
		 */
		protected String[] values_;

		/**
		 * Constructor.
		 * 
		 * @param longitude
		 *          value.
		 * @param latitude
		 *          value.
		 * @param rs
		 *          result.
		 * @param columns
		 *          names.
		 */
		public RowPoint(double longitude, double latitude, ResultSet rs, String[] columns) throws SQLException {
			// All rows of one query share the same columns array, which Display compares by
			// identity to decide whether to rebuild its fields. Values are read with getString at
			// the current cursor row, so SQL NULL is kept as null.
			super(longitude, latitude);
			columns_ = columns;
			values_ = new String[columns.length];
			for (int i = 0; i < values_.length; i++)
				values_[i] = rs.getString(i + 1);
		}

		/**
		 * Get columns.
		 * 
		 * @return columns.
		 */
		public String[] getColumns() {
			// Returns the shared array itself, not a copy.
			return columns_;
		}

		/**
		 * Get value.
		 * 
		 * @param i
		 *          the column no.
		 * @return String
		 */
		public String getString(int i) {
			// Index is 0-based, one less than the JDBC column number.
			return values_[i];
		}

		/**
		 * @return toString
		 */
		public String toString() {
			// One CSV line: the inherited x and y, then every value escaped by toCsvString with
			// null as an empty field. For x 151.2, y -33.9 and values A, b,c and null it gives
			// 151.2,-33.9,A,"b,c", with a trailing comma.
			String retval = x + "," + y;
			for (String field : values_) {
				retval += ',';
				if (field != null) retval += toCsvString(field);
			}
			return retval;
		}
	}

	/**
	 * Line subclass that contains the rest of the row returned by the query.
	 */
	public static class RowLine extends GeoPolyline {
		/**
		 * RowPoint corresponding to starting point.
		 */
		protected RowPoint row_;

		/**
		 * Constructor.
		 * 
		 * @param row
		 *          RowPoint
		 * @param lonCol
		 *          Column number for longitude
		 * @param latCol
		 *          Column number for latitude
		 */
		public RowLine(RowPoint row, int lonCol, int latCol) {
			// Builds a two-point line from the row's own coordinates to the end coordinates parsed
			// from the row's text at the 1-based end columns. Any parse failure, including a null
			// value, leaves that end coordinate NaN. The constructor writes slots 0 and 1 of the
			// inherited point arrays and sets the count to 2.
			row_ = row;
			xpoints[0] = row.x;
			ypoints[0] = row.y;
			double endlat = java.lang.Double.NaN;
			double endlon = java.lang.Double.NaN;
			try {
				endlat = java.lang.Double.parseDouble(row.getString(latCol - 1));
				endlon = java.lang.Double.parseDouble(row.getString(lonCol - 1));
			}
			catch (Exception e) {
			}
			xpoints[1] = endlon;
			ypoints[1] = endlat;
			npoints = 2;
		}

		/**
		 * @return dbrow
		 */
		public RowPoint getRow() {
			// Lets Display show the originating row when a line is picked.
			return row_;
		}
	}

	/**
	 * Database query.
	 */
	protected static class Query {
		/**
		 * name to display as.
		 */
		String name_;
		/**
		 * SQL corresponding to query.
		 */
		String query_;

		/**
		 * Constructor.
		 * 
		 * @param name
		 *          as name.
		 * @param query
		 *          SQL
		 */
		public Query(String name, String query) {
			// A named SQL text; toString returns the name, so combo boxes show names and the list
			// code matches entries by name.
			name_ = name;
			query_ = query;
		}

		/**
		 * @return name
		 */
		public String toString() {
			return name_;
		}

		/**
		 * @return SQL
		 */
		public String getQuery() {
			return query_;
		}
	}

	/**
	 * JComponent to display point details.
	 */
	public static class Display extends JComponent implements DataListener {
		/**
		 * data row currently displayed.
		 */
		protected RowPoint displayed_;
		/**
		 * alternative path defined by user.
		 */
		protected File altUserPath_;
		/**
		 * alternative path comprised of file names of found images from original.
		 */
		protected File altPrefix_;
		/**
		 * original path prefix if the full path doesn't exist.
		 */
		protected String oldPrefix_;
		/**
		 * number of field containing path of image.
		 */
		protected int imageField_ = -1;
		/**
		 * full path of image.
		 */
		protected String imagePath_;
		/**
		 * image itself.
		 */
		protected Image pic_;
		/**
		 * icon wrapping image.
		 */
		protected Icon picIcon_;
		/**
		 * left hand pane.
		 */
		protected JComponent labelPane_ = new JPanel(new GridLayout(0, 1));
		/**
		 * middle pane.
		 */
		protected JComponent valuePane_ = new JPanel(new GridLayout(0, 1));
		/**
		 * array of JTextFields used to display values.
		 */
		protected JTextField[] valueField_;
		/**
		 * right hand pane.
		 */
		protected JComponent imagePanel_;
		/**
		 * label displaying image.
		 */
		protected JLabel imageLabel_;
		/**
		 * splitPane.
		 */
		protected JSplitPane split_;

		/**
		 * Constructor.
		 */
		public Display() {
			// The top of the split is a scrollable list of label and value rows, each value with
			// an image button; the bottom holds the image label, which is put inside or outside a
			// scroll pane as the picture is resized.
			Box dataPane = new Box(BoxLayout.X_AXIS);
			dataPane.add(labelPane_);
			dataPane.add(valuePane_);
			imagePanel_ = new JPanel(new GridLayout(1, 1));
			imagePanel_.setMinimumSize(new Dimension(0, 0));
			imageLabel_ = new JLabel("", JLabel.CENTER);
			imageLabel_
			  .setToolTipText("Left click - new frame; middle click - full/half size; right click - full size/to fit");
			imageLabel_.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					imageClick(me);
				}
			});

			split_ = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(dataPane), imagePanel_);
			setLayout(new GridLayout(1, 0));
			add(split_);
		}

		/**
		 * Show image.
		 * 
		 * @param field
		 *          the field number that points at the file.
		 */
		protected void showImage(int field) {
			// Shows the image whose path or URL is in the given 0-based field of the displayed row
			// and remembers the field for later rows. It tries the text as a URL, then as a file,
			// then as a path with rebuilt separators, then under a remembered alternative prefix,
			// then as the file name in the last user-chosen directory, and finally asks the
			// operator to find it.
			imageField_ = field;
			// A negative field or no displayed row clears the picture.
			if (field < 0 || displayed_ == null || field > displayed_.values_.length) imageLabel_.setIcon(null);
			else {
				imagePath_ = displayed_.values_[field];
				pic_ = null;
				try {
					// A MalformedURLException just means the text is treated as a file path below.
					URL url = new URL(imagePath_);
					pic_ = Toolkit.getDefaultToolkit().createImage(url);
				}
				catch (MalformedURLException mfue) {
					/* do nothing - revert to try as a file name */
				}
				if (pic_ == null) {
					File image = new File(imagePath_);
					if (!image.isFile()) {
						// Rebuild the path splitting on both unix and windows separators
						image = null;
						// Splitting on both '/' and '\' rebuilds the path with the local
						// separator, so photos\site1\a.jpg becomes photos/site1/a.jpg on Unix.
						StringTokenizer upath = new StringTokenizer(imagePath_, "/");
						while (upath.hasMoreTokens()) {
							StringTokenizer wpath = new StringTokenizer(upath.nextToken(), "\\");
							while (wpath.hasMoreTokens())
								image = new File(image, wpath.nextToken());
						}
						imagePath_ = image.getPath();
						// After a file has been located once, paths starting with the unmatched
						// old prefix are moved under its replacement. If photos/site1/a.jpg was
						// found as /mnt/pics/site1/a.jpg, oldPrefix_ is photos and altPrefix_ is
						// /mnt/pics, so photos/site2/b.jpg is looked up as /mnt/pics/site2/b.jpg.
						if (!image.isFile() && altPrefix_ != null && imagePath_.startsWith(oldPrefix_)) image =
						  new File(altPrefix_, imagePath_.substring(oldPrefix_.length()));
						if (!image.isFile() && altUserPath_ != null) image = new File(altUserPath_, image.getName());
						if (!image.isFile()) {
							// The filter accepts directories and jpg, jpeg, png and gif names in
							// all-lower or all-upper case; cancelling leaves no picture shown.
							JFileChooser chooser = new JFileChooser(image.getParentFile());
							chooser.setDialogTitle("Please locate file: " + image.getName());
							chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
								public boolean accept(File file) {
									if (file.isDirectory()) return true;
									String name = file.getName();
									if (name.endsWith(".jpg")) return true;
									if (name.endsWith(".JPG")) return true;
									if (name.endsWith(".jpeg")) return true;
									if (name.endsWith(".JPEG")) return true;
									if (name.endsWith(".png")) return true;
									if (name.endsWith(".PNG")) return true;
									if (name.endsWith(".gif")) return true;
									if (name.endsWith(".GIF")) return true;
									return false;
								}

								public String getDescription() {
									return "image files";
								}
							});
							int returnVal = chooser.showOpenDialog(null);
							if (returnVal != JFileChooser.APPROVE_OPTION) return;
							image = chooser.getSelectedFile();
							altUserPath_ = image.getParentFile();
							File inpre = new File(imagePath_);
							File outpre = image;
							// Walks up both paths while their trailing names match; the first
							// parents that differ become the old prefix and its replacement for
							// later lookups.
							while (outpre != null && outpre.getName().equals(inpre.getName())) {
								inpre = inpre.getParentFile();
								outpre = outpre.getParentFile();
							}
							if (inpre == null) oldPrefix_ = null;
							else
								oldPrefix_ = inpre.getPath();
							altPrefix_ = outpre;
						}
						imagePath_ = image.getAbsolutePath();
					}
					pic_ = Toolkit.getDefaultToolkit().createImage(imagePath_);
				}
				// If the panel has no width yet, the picture is shown full size in a scroll pane;
				// if its height is not known yet, it is fitted to the panel width. Otherwise it is
				// fitted to the tighter side: a 400x300 panel and an 800x400 picture give height
				// ratio 0.75 and width ratio 0.5, so it is scaled to 400 wide and 200 high.
				if (pic_ != null) {
					picIcon_ = new ImageIcon(pic_, imagePath_);
					Image scaledPic = null;
					Dimension d = imagePanel_.getSize();
					boolean needScroll = false;
					if (d.width <= 0) {
						scaledPic = pic_;
						needScroll = true;
					} else if (pic_.getHeight(null) < 0) scaledPic = pic_.getScaledInstance(d.width, -1, Image.SCALE_DEFAULT);
					else {
						double w = (double) d.height / pic_.getHeight(null);
						double h = (double) d.width / pic_.getWidth(null);
						if (w > h) scaledPic = pic_.getScaledInstance(d.width, -1, Image.SCALE_DEFAULT);
						else
							scaledPic = pic_.getScaledInstance(-1, d.height, Image.SCALE_DEFAULT);
					}
					Icon scaledIcon = new ImageIcon(scaledPic, imagePath_);
					imageLabel_.setIcon(scaledIcon);
					imageLabel_.invalidate();
					// The panel is rebuilt only when the label must move into or out of a scroll
					// pane.
					if (needScroll || imageLabel_.getParent() != imagePanel_) {
						imagePanel_.removeAll();
						if (needScroll) imagePanel_.add(new JScrollPane(imageLabel_));
						else
							imagePanel_.add(imageLabel_);
					}
				} else
					imageLabel_.setIcon(null);
			}
		}

		/**
		 * Image click event handler.
		 * 
		 * @param me
		 *          MouseEvent
		 */
		protected void imageClick(MouseEvent me) {
			// Left click opens the picture in a new frame; with Shift held the operator first
			// picks a replacement file, which then serves as the picture. Middle click toggles
			// between the full-size icon and half its width. Right click toggles between full size
			// in a scroll pane and the fit-to-panel size. Identity with picIcon_ tells whether
			// full size is showing.
			if (pic_ == null) return;
			if (me.getButton() == MouseEvent.BUTTON1) {
				String name = new File(imagePath_).getName();
				if ((me.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
					if (altUserPath_ == null)
						altUserPath_ = new File(imagePath_).getParentFile();
					JFileChooser chooser = new JFileChooser(altUserPath_);
					chooser.setDialogTitle("Please locate file: " + name);
					chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
						public boolean accept(File file) {
							if (file.isDirectory()) return true;
							String name = file.getName();
							if (name.endsWith(".jpg")) return true;
							if (name.endsWith(".jpeg")) return true;
							if (name.endsWith(".png")) return true;
							if (name.endsWith(".gif")) return true;
							return false;
						}

						public String getDescription() {
							return "image files";
						}
					});
					chooser.setSelectedFile(new File(altUserPath_, name));
					int returnVal = chooser.showOpenDialog(null);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File altFile = chooser.getSelectedFile();
						Image altPic = Toolkit.getDefaultToolkit().createImage(altFile.getPath());
						if (altPic != null) {
							pic_ = altPic;
							altUserPath_ = altFile.getParentFile();
						}
					}
				}
				new ImageFrame(pic_, name).setVisible(true);
			} else if (me.getButton() == MouseEvent.BUTTON2) {
				if (imageLabel_.getIcon() == picIcon_) {
					// A height of -1 keeps the aspect ratio, so an 800-wide picture becomes 400
					// wide with its height scaled to match.
					Image halfPic = pic_.getScaledInstance(pic_.getWidth(null) / 2, -1, Image.SCALE_DEFAULT);
					imageLabel_.setIcon(new ImageIcon(halfPic, imagePath_));
				} else
					imageLabel_.setIcon(picIcon_);
			} else if (me.getButton() == MouseEvent.BUTTON3) {
				if (imageLabel_.getIcon() == picIcon_) {
					Dimension d = imagePanel_.getSize();
					double w = (double) d.height / pic_.getHeight(null);
					double h = (double) d.width / pic_.getWidth(null);
					Image newPic = null;
					if (w > h) newPic = pic_.getScaledInstance(d.width, -1, Image.SCALE_DEFAULT);
					else
						newPic = pic_.getScaledInstance(-1, d.height, Image.SCALE_DEFAULT);
					imageLabel_.setIcon(new ImageIcon(newPic, imagePath_));
					imagePanel_.removeAll();
					imagePanel_.add(imageLabel_);
				} else {
					imagePanel_.removeAll();
					imageLabel_.setIcon(picIcon_);
					imagePanel_.add(new JScrollPane(imageLabel_));
				}
				imageLabel_.repaint();
				imagePanel_.revalidate();
			}
		}

		/**
		 * @param rp
		 *          display RowPoint
		 */
		public void display(RowPoint rp) {
			// Ignores null and the row already shown. The picture is cleared before anything else
			// so no stale image remains. A new columns array, meaning the first row or a row from
			// a different query, rebuilds all fields and forgets the image field; rows of the same
			// query only refresh the values and reload the image from the remembered field.
			if (displayed_ == rp) return;
			if (rp == null) return;
			imageLabel_.setIcon(null); // No image until we have checked
			pic_ = null; // can find one for certain
			if (displayed_ == null || displayed_.columns_ != rp.columns_) {
				labelPane_.removeAll();
				valuePane_.removeAll();
				imageField_ = -1;
				valueField_ = new JTextField[rp.columns_.length];
				for (int i = 0; i < valueField_.length; i++) {
					labelPane_.add(new JLabel(rp.columns_[i]));
					valueField_[i] = new JTextField(rp.values_[i]);
					valueField_[i].setEditable(false);
					Box fieldPane = new Box(BoxLayout.LINE_AXIS);
					fieldPane.add(valueField_[i]);
					fieldPane.add(new ImageButton(i));
					valuePane_.add(fieldPane);
				}
				// Moves the divider so the field list gets its preferred height.
				split_.setDividerLocation(valuePane_.getPreferredSize().height);
				displayed_ = rp;
			} else {
				for (int i = 0; i < valueField_.length; i++)
					valueField_[i].setText(rp.values_[i]);
				displayed_ = rp;
				showImage(imageField_);
			}
		}

		/**
		 * @param o
		 *          object.
		 */
		public void receive(Object o) {
			// Accepts a picked point or a picked interval line, whose starting row is shown; any
			// other object is ignored.
			if (o instanceof RowPoint) display((RowPoint) o);
			if (o instanceof RowLine) display(((RowLine) o).getRow());
		}

		/**
		 * Button for displaying fields that correspond to images.
		 */
		public class ImageButton extends JButton {
			/**
			 * number of field that contains the label.
			 */
			protected int field_;

			/**
			 * ImageButton constructor.
			 * 
			 * @param field
			 *          the field number that points at the file.
			 */
			ImageButton(int field) {
				// field_ is the 0-based value index whose text is passed to showImage; the button
				// shows the icon from GUIUtilities, or "#" when that returns null.
				field_ = field;
				ImageIcon image =
				  GUIUtilities.getImageIcon("showimage.png", "Show image");
				if (image == null) setText("#");
				else
					setIcon(image);
				setToolTipText("Display the image associated " + "with this path");
				setMargin(new Insets(0, 0, 0, 0));
				addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						showImage(field_);
					}
				});
			}
		}
	}

	/**
	 * TableModel that obtains results from a ResultSet, reading rows on demand
	 * as cells are requested. Until the end of the results is reached, the row
	 * count is reported as 100 beyond the rows read so far.
	 */
	public class ResultSetTableModel extends AbstractTableModel {
		/**
		 * ResultSet.
		 */
		protected ResultSet rs_;
		/**
		 * ResultSetMetaData.
		 */
		protected ResultSetMetaData meta_;
		/**
		 * actual number read.
		 */
		protected int rowCount_ = -1;
		/**
		 * columns count.
		 */
		protected int columnCount_;
		/**
		 * columns.
		 */
		protected String[] columns_;
		/**
		 * data.
		 */
		protected List<Object[]> data_;

		/**
		 * Constructor.
		 * 
		 * @param resultSet
		 */
		public ResultSetTableModel(ResultSet resultSet) throws SQLException {
			// Column labels are used here, so aliases from AS clauses appear as headers, whereas
			// loadDataSet matches on getColumnName.
			rs_ = resultSet;
			meta_ = rs_.getMetaData();
			columnCount_ = meta_.getColumnCount();
			columns_ = new String[columnCount_];
			for (int i = 0; i < columnCount_; i++)
				columns_[i] = meta_.getColumnLabel(i + 1);
			data_ = new ArrayList<Object[]>();
		}

		// Methods inherited from AbstractTableModel

		public int getRowCount() {
			// rowCount_ stays -1 until the end of the results is read; until then 250 rows read
			// are reported as 350, so scrolling keeps asking for more.
			return rowCount_ >= 0 ? rowCount_ : data_.size() + 100;
		}

		public int getColumnCount() {
			return columnCount_;
		}

		public String getColumnName(int columnIndex) {
			return columns_[columnIndex];
		}

		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		/**
		 * Reads forward from the cursor until the requested row is cached, so asking for row 500
		 * reads every row up to it. Values are kept as strings, matching getColumnClass. Reaching
		 * the end fixes the row count and returns "" for the missing row; an SQL error is logged
		 * and shows "ERROR".
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			boolean read = false;
			while (true) {
				if (data_.size() > rowIndex) {
					// The change notice is queued on the event thread rather than fired from
					// inside the table's own cell request, so the new row count is picked up after
					// this call returns.
					if (read) javax.swing.SwingUtilities.invokeLater(this::fireTableDataChanged);
					if (rowIndex < data_.size()) return data_.get(rowIndex)[columnIndex];
					return "";
				}
				try {
					if (rs_.next()) {
						Object[] row = new Object[columnCount_];
						for (int c = 0; c < row.length; c++)
							row[c] = rs_.getString(c + 1);
						data_.add(row);
						read = true;
					} else {
						rowCount_ = data_.size();
						javax.swing.SwingUtilities.invokeLater(this::fireTableDataChanged);
						return "";
					}
				}
				catch (SQLException e) {
					log_.log(Level.INFO, "Problem reading cell", e);
					return "ERROR";
				}
			}
		}

		/**
		 * @see java.lang.Object#finalize()
		 */
		public void finalize() {
			// Closes the result set and its statement when the model is collected; showTable
			// leaves them open for this model, and close errors are ignored.
			try {
				Statement s = rs_.getStatement();
				rs_.close();
				s.close();
			}
			catch (SQLException e) {
			}
		}
	}
}
