/*
 * Presents a Swing form for loading delimited text files onto a map, and for saving loaded layers
 * back out. Choosing a file reads up to 20 lines into a preview. The delimiter and skip-line
 * controls re-split that preview, and the column spinners show the header and first-row cell they
 * point at. getUserSelection records the chosen settings as Properties, and loadDataSet later
 * reads those keys back. It passes them to readFile, which filters the whole file into LinePoint
 * rows, and then builds a point, track, text, interval or pie layer, or opens a table window. Each
 * loaded layer replaces any earlier one under the same dataset name and gets a Display that shows
 * the column values of a selected point.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.PieSymbol;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.app.ui.symbols.TextSymbol;
import au.jalrara.dmpl.coast.CoastlineDataLayer;
import au.jalrara.dmpl.coast.MultiTileCoastlineReader;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.DataLayerInterface;
import au.jalrara.dmpl.plot.primitives.DataSelectionEvent;
import au.jalrara.dmpl.plot.primitives.DataSelectionListener;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.IndexSelectionEvent;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.MapProjection;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.JTextLine;
import au.jalrara.marine.util.RemovablePane;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * CSVLoader loads points, tracks and other layers from delimited text files.
 */
public class CSVLoader extends AbstractDataLoader {

	/**
	 * WHITE, the NUL character, makes parseLine split on spaces and tabs and treat each run of
	 * them as one break. getUserSelection stores the separator as its integer code: comma 44, tab
	 * 9, white space 0.
	 */
	public static final char COMMA = ',', TAB = '\t', WHITE = '\000';

	/**
	 * Entries are indexed by the SHOW_* constants below. An entry also becomes the suffix of the
	 * dataset name built in getUserSelection.
	 */
	public static final String[] TYPES = { "points", "track", "data values",
			"intervals", "pies", "table" };

	/**
	 * Positions in TYPES and in the showType_ combo box. The colour-column listener relies on
	 * SHOW_POINTS being the only index below SHOW_TRACK.
	 */
	public static final int SHOW_POINTS = 0, SHOW_TRACK = 1, SHOW_DATA = 2,
			SHOW_INTERVAL = 3, SHOW_PIES = 4, SHOW_TABLE = 5;

	/**
	 * Raw first lines of the most recently browsed file. When the file is shorter than the sample
	 * size, the trailing entries are null, and parseLine turns those into empty rows.
	 */
	protected String[] samples_;

	/**
	 * samples_ with the skipped lines removed, each line split into cells. It is read by
	 * nameFields, ExampleModel and the pie-column dialog.
	 */
	protected String[][] sampleData_;

	/**
	 * Column names. When lines are skipped, this holds the cells of the first sample line. With
	 * nothing skipped it is the very same array as sampleData_[0], and the pie dialog tests for
	 * that identity.
	 */
	protected String[] headerData_;

	protected ExampleModel examples_;

	/**
	 * Current delimiter. It drives the preview split, is stored with each load request, and is
	 * used as the delimiter when saving.
	 */
	protected char separator_ = WHITE;

	protected JTextField fileName_;

	/**
	 * Number of leading lines to skip. When it is above zero, the first of those lines also
	 * provides the column names.
	 */
	protected JSpinner headers_;

	/**
	 * The column spinners hold 1-based column numbers. Time and colour allow 0, which becomes -1
	 * once 1 is subtracted and then means the column is not used.
	 */
	protected JSpinner latField_;

	protected JSpinner lonField_;

	protected JSpinner endLatField_;

	protected JSpinner endLonField_;

	protected JSpinner timeField_;

	protected JSpinner colourField_;

	/**
	 * These read-only fields show the header cell of the column each spinner selects.
	 */
	protected JTextField latFieldName_;

	protected JTextField lonFieldName_;

	protected JTextField endLatFieldName_;

	protected JTextField endLonFieldName_;

	protected JTextField timeFieldName_;

	protected JTextField colourFieldName_;

	/**
	 * These read-only fields show the first data row's cell for the column each spinner selects,
	 * so the user can check the mapping.
	 */
	protected JTextField latFieldData_;

	protected JTextField lonFieldData_;

	protected JTextField endLatFieldData_;

	protected JTextField endLonFieldData_;

	protected JTextField timeFieldData_;

	protected JTextField colourFieldData_;

	/**
	 * Minimum spacing in seconds between loaded rows, judged by the time column; 0 keeps every
	 * row.
	 */
	protected JSpinner resolution_;

	protected TimestampSpinner start_;

	protected TimestampSpinner end_;

	protected JComboBox showType_;

	protected JCheckBox remember_;

	protected JComboBox symbol_;

	protected JButton saveButton_;

	/**
	 * The listeners registered here refer to showType_ and colourButton_, which are assigned
	 * further down. This works because the listeners run only on later user changes, so nothing
	 * should fire a change event on these spinners before those fields exist.
	 */
	public CSVLoader() {
		tabName_ = "XYZ";
		tabTooltip_ = "ascii XYZ files";
		colour_ = Color.BLACK;

		displayContainer_ = new JTabbedPane();

		// Data file
		fileName_ = new JTextLine("", 10);
		fileName_.setToolTipText("Name of file containing data");
		// A maximum width of Integer.MAX_VALUE lets the box layout stretch the field sideways
		// while the preferred height still holds.
		Dimension fndim = fileName_.getPreferredSize();
		fndim.width = Integer.MAX_VALUE;
		fileName_.setMaximumSize(fndim);
		JButton browseButton = new JButton("Browse");
		browseButton.setToolTipText("Select data file");
		browseButton.setMnemonic('B');
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browsePressed();
			}
		});
		JComponent filePane = new Box(BoxLayout.Y_AXIS);
		filePane.setBorder(new TitledBorder("File name"));
		filePane.add(fileName_);
		filePane.add(browseButton);
		browseButton.setAlignmentX(1.f);

		// Starting with empty arrays lets nameFields and ExampleModel run before any file is
		// chosen: the preview then has 0 rows and 1 column.
		samples_ = new String[0];
		sampleData_ = new String[0][0];
		headerData_ = new String[0];
		examples_ = new ExampleModel();

		// Separator
		ButtonGroup seperatorGroup = new ButtonGroup();
		JRadioButton comma = new JRadioButton("comma"), tab = new JRadioButton(
				"tab"), white = new JRadioButton("white space");
		comma.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				separator_ = COMMA;
				parseSample();
			}
		});
		tab.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				separator_ = TAB;
				parseSample();
			}
		});
		white.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				separator_ = WHITE;
				parseSample();
			}
		});
		// Selecting white space here matches the initial value of separator_.
		white.setSelected(true);
		seperatorGroup.add(comma);
		seperatorGroup.add(tab);
		seperatorGroup.add(white);
		JComponent sepPane = new Box(BoxLayout.X_AXIS);
		sepPane.add(new JLabel("Delimiter"));
		sepPane.add(comma);
		sepPane.add(tab);
		sepPane.add(white);
		sepPane.add(Box.createGlue());

		// Header fields
		headers_ = new JSpinner(new SpinnerNumberModel(1, 0, 1000, 1));
		headers_.setToolTipText("Number of lines at start of file to ignore");
		headers_.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				parseSample();
			}
		});
		// Defaults assume longitude in column 1, latitude in column 2 and the colour value in
		// column 3, with no time column.
		lonField_ = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
		latField_ = new JSpinner(new SpinnerNumberModel(2, 1, 100, 1));
		endLonField_ = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
		endLatField_ = new JSpinner(new SpinnerNumberModel(2, 1, 100, 1));
		timeField_ = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		colourField_ = new JSpinner(new SpinnerNumberModel(3, 0, 100, 1));
		lonFieldName_ = new JTextLine("", 6);
		latFieldName_ = new JTextLine("", 6);
		endLonFieldName_ = new JTextLine("", 6);
		endLatFieldName_ = new JTextLine("", 6);
		timeFieldName_ = new JTextLine("", 6);
		colourFieldName_ = new JTextLine("", 6);
		lonFieldName_.setEditable(false);
		latFieldName_.setEditable(false);
		endLonFieldName_.setEditable(false);
		endLatFieldName_.setEditable(false);
		timeFieldName_.setEditable(false);
		colourFieldName_.setEditable(false);
		lonFieldData_ = new JTextLine("", 6);
		latFieldData_ = new JTextLine("", 6);
		endLonFieldData_ = new JTextLine("", 6);
		endLatFieldData_ = new JTextLine("", 6);
		timeFieldData_ = new JTextLine("", 6);
		colourFieldData_ = new JTextLine("", 6);
		lonFieldData_.setEditable(false);
		latFieldData_.setEditable(false);
		endLonFieldData_.setEditable(false);
		endLatFieldData_.setEditable(false);
		timeFieldData_.setEditable(false);
		colourFieldData_.setEditable(false);
		resolution_ = new JSpinner(new SpinnerNumberModel(0, 0, 1000000, 1));
		resolution_
				.setToolTipText("At most one data point per x seconds, 0 for all data");
		JComponent labels = new JPanel(new GridLayout(0, 1));
		JComponent spinners = new JPanel(new GridLayout(0, 1));
		JComponent fieldnames = new JPanel(new GridLayout(0, 1));
		JComponent fielddata = new JPanel(new GridLayout(0, 1));
		labels.add(new JLabel("Skip lines"));
		spinners.add(headers_);
		fieldnames.add(new JLabel(""));
		fielddata.add(new JLabel(""));
		labels.add(new JLabel("Longitude"));
		spinners.add(lonField_);
		fieldnames.add(lonFieldName_);
		fielddata.add(lonFieldData_);
		labels.add(new JLabel("Latitude"));
		spinners.add(latField_);
		fieldnames.add(latFieldName_);
		fielddata.add(latFieldData_);
		labels.add(new JLabel("Timestamp"));
		spinners.add(timeField_);
		fieldnames.add(timeFieldName_);
		fielddata.add(timeFieldData_);
		labels.add(new JLabel("Colour by"));
		spinners.add(colourField_);
		fieldnames.add(colourFieldName_);
		fielddata.add(colourFieldData_);
		labels.add(new JLabel("Resolution"));
		spinners.add(resolution_);
		fieldnames.add(new JLabel(""));
		fielddata.add(new JLabel(""));
		JComponent spinnerPane = new Box(BoxLayout.X_AXIS);
		spinnerPane.add(labels);
		spinnerPane.add(spinners);
		spinnerPane.add(fieldnames);
		spinnerPane.add(fielddata);

		JTable examples = new JTable(examples_);

		// Symbol/Categories
		symbol_ = new JComboBox<Object>(SampleSymbols.SYMBOLS);
		symbol_.setEditable(false);
		symbol_.setToolTipText("Symbol used to display points");
		symbol_.setRenderer(new SymbolRenderer());
		JComponent symbolPane = new Box(BoxLayout.X_AXIS);
		JLabel symbolLabel = new JLabel("Symbol:");
		symbolLabel.setLabelFor(symbol_);
		symbolLabel.setDisplayedMnemonic('Y');
		symbolPane.add(symbolLabel);
		symbolPane.add(symbol_);

		// Colour/colour by
		JComponent colourPane = initColourPane();

		// Region bounds
		JComponent boundPane = initBoundsPane();
		boundPane.setBorder(new TitledBorder("Geographic bounds"));

		// Timestamp ranges
		long today = 86400000L
				* (System.currentTimeMillis() / 86400000L);
		start_ = new TimestampSpinner(new Date(today), 0.0,
				"Start of data to load");
		end_ = new TimestampSpinner(new Date(today), 0.0,
				"End of data to load");

		// Listeners
		// lonField->fieldData, fieldNames
		lonField_.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				nameFields();
			}
		});
		latField_.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				nameFields();
			}
		});
		endLonField_.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				nameFields();
			}
		});
		endLatField_.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				nameFields();
			}
		});
		colourField_.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				nameFields();
				// The colour-column setting decides between a single colour and a colour table
				// only while "points" is selected. The other layer types set those controls in the
				// showType_ listener.
				if (showType_.getSelectedIndex() < SHOW_TRACK) {
					colourButton_.setEnabled(((Number) colourField_.getValue())
							.intValue() <= 0);
					colourTables_.setEnabled(((Number) colourField_.getValue())
							.intValue() > 0);
				}
			}
		});
		timeField_.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				// Start, end and resolution filter on time, so they are enabled only when a time
				// column (value above 0) is chosen.
				boolean enable = ((Number) timeField_.getValue()).intValue() > 0;
				start_.setEnabled(enable);
				end_.setEnabled(enable);
				resolution_.setEnabled(enable);
				nameFields();
			}
		});
		// The controls start disabled to match the default time column of 0.
		start_.setEnabled(false);
		end_.setEnabled(false);
		resolution_.setEnabled(false);

		showType_ = new JComboBox<Object>(TYPES);
		showType_.setEditable(false);
		showType_.setToolTipText("Display data as");
		showType_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Tracks and data values draw in one colour without symbols, and tables draw
				// nothing on the map. Intervals and pies can use a colour table. Points use a
				// colour table only when a colour column is set, and the single colour button
				// otherwise.
				switch (showType_.getSelectedIndex()) {
				case SHOW_DATA:
				case SHOW_TRACK:
					colourButton_.setEnabled(true);
					colourTables_.setEnabled(false);
					symbol_.setEnabled(false);
					break;
				case SHOW_TABLE:
					colourButton_.setEnabled(false);
					colourTables_.setEnabled(false);
					symbol_.setEnabled(false);
					break;
				case SHOW_INTERVAL:
					colourButton_.setEnabled(true);
					colourTables_.setEnabled(true);
					symbol_.setEnabled(true);
					break;
				case SHOW_PIES:
					colourButton_.setEnabled(true);
					colourTables_.setEnabled(true);
					symbol_.setEnabled(false);
					break;
				case SHOW_POINTS:
				default:
					colourButton_.setEnabled(((Number) colourField_.getValue())
							.intValue() <= 0);
					colourTables_.setEnabled(((Number) colourField_.getValue())
							.intValue() > 0);
					symbol_.setEnabled(true);
					break;
				}
			}
		});

		remember_ = new JCheckBox("Load all data");
		remember_
				.setToolTipText("Load all columns for displaying (requires more memory)");

		datasetTable_ = initDatasetTable(new TrackMapTableModel("Layer", true,
				true, true));
		colourButton_ = initColourButton();
		saveButton_ = new JButton("Save");
		saveButton_.setToolTipText("Save selected layers to a .csv file");
		saveButton_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ie) {
				savePressed();
			}
		});
		loadButton_ = initLoadButton();
		removeDatasetButton_ = initRemoveDatasetButton();
		removeAllButton_ = initRemoveAllButton();
		cancelButton_ = initCancelButton();
		recolourAllButton_ = initRecolourAllButton();
		recolourButton_ = initRecolourButton();

		JComponent showPane = new Box(BoxLayout.X_AXIS);
		showPane.add(new JLabel("Plot data as"));
		showPane.add(showType_);
		showPane.add(colourButton_);

		JComponent examplePane = new JScrollPane(examples);
		examplePane.setPreferredSize(new Dimension(100, 100));

		JComponent midPane = new Box(BoxLayout.Y_AXIS);
		midPane.add(sepPane);
		midPane.add(spinnerPane);
		midPane.add(boundPane);
		midPane.add(start_);
		midPane.add(end_);
		midPane.add(showPane);
		midPane.add(symbolPane);
		midPane.add(colourPane);
		nostretch(midPane);

		// Layer pane
		JComponent datasetPane = new JScrollPane(datasetTable_);
		datasetPane.setPreferredSize(new Dimension(200, 200));

		// buttons
		JComponent buttonPane = new Box(BoxLayout.Y_AXIS);
		buttonPane.add(new CenteredBox(loadButton_));
		buttonPane.add(new CenteredBox(cancelButton_));
		buttonPane.add(new CenteredBox(saveButton_));
		buttonPane.add(new CenteredBox(removeDatasetButton_));
		buttonPane.add(new CenteredBox(removeAllButton_));
		nostretch(buttonPane);

		JComponent mainPane = new Box(BoxLayout.Y_AXIS);
		mainPane.add(filePane);
		mainPane.add(examplePane);
		mainPane.add(midPane);
		mainPane.add(datasetPane);
		mainPane.add(buttonPane);
		// tie up the pieces

		JScrollPane scrollpane = new JScrollPane(mainPane);
		// A 1x1 GridLayout makes the scroll pane fill the whole loader panel.
		setLayout(new GridLayout(1, 1));
		add(scrollpane);
	}

	/**
	 * Process browse button presses
	 */
	protected void browsePressed() {
		// Chooses the dialog's starting folder. If the name field is empty, the "mountpoint"
		// system property is used. If the field holds a file, its parent folder is used.
		String dir = fileName_.getText();
		if ("".equals(dir)) {
			dir = System.getProperty("mountpoint");
		} else {
			File d = new File(dir);
			if (!d.isDirectory()) {
				dir = d.getParent();
			}
		}
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setDialogTitle("Select file");
		chooser.setMultiSelectionEnabled(true);
		chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
			public String getDescription() {
				return "Text file";
			}

			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				String name = f.getName().toLowerCase();
				int len = name.length();
				// Names shorter than 5 characters are rejected, so a bare ".txt" fails while
				// "a.txt" passes the suffix test.
				if (len < 5) {
					return false;
				}
				String suffix = name.substring(len - 4, len);
				if (".txt".equals(suffix)) {
					return true;
				}
				return false;
			}
		});
		chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
			public String getDescription() {
				return "CSV file";
			}

			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				String name = f.getName().toLowerCase();
				if (name.endsWith(".csv")) {
					return true;
				}
				return false;
			}
		});
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File[] files = chooser.getSelectedFiles();
			// With several files selected, the name field ends up holding the last path, while the
			// preview below is read from the first file.
			for (int i = 0; i < files.length; i++) {
				fileName_.setText(files[i].getPath());
			}
			// The preview reads 20 lines. If the file is shorter, readLine returns null for the
			// missing lines, and those become empty rows.
			String[] samples = new String[20];
			try {
				BufferedReader in = new BufferedReader(new FileReader(files[0]));
				for (int i = 0; i < samples.length; i++) {
					samples[i] = in.readLine();
				}
				// just one file to parse
				samples_ = samples;
				parseSample();
				examples_.fireTableDataChanged();
				in.close();
			} catch (IOException ioe) {
				log_.log(Level.WARNING, "Unable to read sample data ", ioe);
			}
		}
	}

	/**
	 * Parse sample, separator, and headers
	 */
	protected void parseSample() {
		// A skip count at or above the number of sample lines is treated as 0. For example,
		// skipping 25 lines of a 20-line sample shows all 20 lines.
		int headers = ((Number) headers_.getValue()).intValue();
		if (headers >= samples_.length) {
			headers = 0;
		}
		String[][] sampleData = new String[samples_.length - headers][];
		// With no sample lines this returns before renaming the fields or refreshing the table,
		// leaving an empty preview.
		if (samples_.length == 0) {
			sampleData_ = sampleData;
			return;
		}
		for (int i = headers; i < samples_.length; i++) {
			sampleData[i - headers] = parseLine(samples_[i], separator_);
		}
		if (samples_.length == 0) {
			headerData_ = new String[0];
		} else if (headers == 0) {
			headerData_ = sampleData[0];
		} else {
			headerData_ = parseLine(samples_[0], separator_);
		}
		sampleData_ = sampleData;
		nameFields();
		examples_.fireTableStructureChanged();
	}

	/**
	 * Parse a single line, separating into columns/cells
	 */
	protected String[] parseLine(String line, char separator) {
		if (line == null) {
			return new String[0];
		}
		Vector<String> retval = new Vector<String>();
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (separator == WHITE && (ch == ' ' || ch == '\t')) {
				retval.add(line.substring(0, i));
				// Trimming the remainder merges runs of spaces and tabs into one break, so in
				// white-space mode there are no empty cells between columns.
				line = line.substring(i + 1).trim();
				i = -1;
			} else if (ch == separator) {
				retval.add(line.substring(0, i));
				line = line.substring(i + 1);
				i = -1;
			} else if (ch == '\\') {
				i++;
			} else if (ch == '"') {
				i++;
				while (true) {
					if (i < line.length()) {
						ch = line.charAt(i);
						if (ch == '\\') {
							i++;
						}
						if (ch == '"') {
							// A doubled quote inside quotes is reduced to one quote. For example,
							// "a""b" becomes a"b.
							if (i + 1 < line.length()
									&& line.charAt(i + 1) == '"') {
								line = line.substring(0, i)
										+ line.substring(i + 1);
								i++;
								continue;
							} else {
								String unquote = line.substring(1, i);
								line = unquote + line.substring(i + 1);
								// Two quote characters were removed, so the index steps back two
								// to resume at the character that followed the closing quote.
								i -= 2;
								break;
							}
						} else {
							i++;
							continue;
						}
					}
					// Without a closing quote, the line loses its first character, a warning is
					// logged, and the rest of the line becomes the final cell.
					line = line.substring(1);
					log_.warning("Mismatched \"s in: " + line);
					break;
				}
			}
		}
		retval.add(line);
		return retval.toArray(new String[0]);
	}

	/**
	 * Name x,y,z etc actual fields
	 */
	protected void nameFields() {
		// nfields is -1 when there is no sample data, so every first-row field is cleared below.
		int nfields = (sampleData_.length > 0) ? sampleData_[0].length : -1;
		int nhfields = headerData_.length;
		// Spinner values are 1-based, so 1 is subtracted. A time or colour value of 0 becomes -1
		// and clears its fields.
		int lon = ((Number) lonField_.getValue()).intValue() - 1;
		int lat = ((Number) latField_.getValue()).intValue() - 1;
		int endLon = ((Number) endLonField_.getValue()).intValue() - 1;
		int endLat = ((Number) endLatField_.getValue()).intValue() - 1;
		int time = ((Number) timeField_.getValue()).intValue() - 1;
		int colour = ((Number) colourField_.getValue()).intValue() - 1;
		if ((lon < 0) || (lon >= nhfields)) {
			lonFieldName_.setText("");
		} else {
			lonFieldName_.setText(headerData_[lon]);
			// Moving the caret to position 0 makes a long cell show its start rather than its end.
			lonFieldName_.setCaretPosition(0);
		}
		if ((lat < 0) || (lat >= nhfields)) {
			latFieldName_.setText("");
		} else {
			latFieldName_.setText(headerData_[lat]);
			latFieldName_.setCaretPosition(0);
		}
		if ((endLon < 0) || (endLon >= nhfields)) {
			endLonFieldName_.setText("");
		} else {
			endLonFieldName_.setText(headerData_[endLon]);
			endLonFieldName_.setCaretPosition(0);
		}
		if ((endLat < 0) || (endLat >= nhfields)) {
			endLatFieldName_.setText("");
		} else {
			endLatFieldName_.setText(headerData_[endLat]);
			endLatFieldName_.setCaretPosition(0);
		}
		if ((time < 0) || (time >= nhfields)) {
			timeFieldName_.setText("");
		} else {
			timeFieldName_.setText(headerData_[time]);
			timeFieldName_.setCaretPosition(0);
		}
		if ((colour < 0) || (colour >= nhfields)) {
			colourFieldName_.setText("");
		} else {
			colourFieldName_.setText(headerData_[colour]);
			colourFieldName_.setCaretPosition(0);
		}

		if ((lon < 0) || (lon >= nfields)) {
			lonFieldData_.setText("");
		} else {
			lonFieldData_.setText(sampleData_[0][lon]);
			lonFieldData_.setCaretPosition(0);
		}
		if ((lat < 0) || (lat >= nfields)) {
			latFieldData_.setText("");
		} else {
			latFieldData_.setText(sampleData_[0][lat]);
			latFieldData_.setCaretPosition(0);
		}
		if ((endLon < 0) || (endLon >= nfields)) {
			endLonFieldData_.setText("");
		} else {
			endLonFieldData_.setText(sampleData_[0][endLon]);
			endLonFieldData_.setCaretPosition(0);
		}
		if ((endLat < 0) || (endLat >= nfields)) {
			endLatFieldData_.setText("");
		} else {
			endLatFieldData_.setText(sampleData_[0][endLat]);
			endLatFieldData_.setCaretPosition(0);
		}
		if ((time < 0) || (time >= nfields)) {
			timeFieldData_.setText("");
		} else {
			timeFieldData_.setText(sampleData_[0][time]);
			timeFieldData_.setCaretPosition(0);
		}
		if ((colour < 0) || (colour >= nfields)) {
			colourFieldData_.setText("");
		} else {
			colourFieldData_.setText(sampleData_[0][colour]);
			colourFieldData_.setCaretPosition(0);
		}
	}

	/**
	 * Process save button
	 */
	protected void savePressed() {
		// Selected table rows are used as indexes into trackMap_'s value order, so the dataset
		// table must list layers in that same order. With nothing selected, every layer is saved.
		int[] rows = datasetTable_.getSelectedRows();
		final DataLayer[] layers;
		DataLayer[] tracks = trackMap_.values().toArray(new DataLayer[0]);
		if (rows.length == 0) {
			layers = tracks;
		} else {
			layers = new DataLayer[rows.length];
			for (int i = 0; i < rows.length; i++) {
				layers[i] = tracks[rows[i]];
			}
		}
		if (layers.length == 0) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		javax.swing.filechooser.FileFilter gps_csv = new javax.swing.filechooser.FileFilter() {
			public String getDescription() {
				return "EchoView .gps.csv format *.gps.csv";
			}

			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				if (!f.getName().toLowerCase().endsWith(".gps.csv")) {
					return false;
				}
				return true;
			}
		};
		javax.swing.filechooser.FileFilter mb166 = new javax.swing.filechooser.FileFilter() {
			public String getDescription() {
				return "MB-System simple navigation format *.mb166";
			}

			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				if (!f.getName().toLowerCase().endsWith(".mb166")) {
					return false;
				}
				return true;
			}
		};
		javax.swing.filechooser.FileFilter track = new javax.swing.filechooser.FileFilter() {
			public String getDescription() {
				return "Comma separated long, lat, time *.csv";
			}

			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				if (!f.getName().toLowerCase().endsWith(".csv")) {
					return false;
				}
				return true;
			}
		};
		javax.swing.filechooser.FileFilter csv = new javax.swing.filechooser.FileFilter() {
			public String getDescription() {
				return "Comma Separated Variable format *.csv";
			}

			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				if (!f.getName().toLowerCase().endsWith(".csv")) {
					return false;
				}
				return true;
			}
		};
		chooser.addChoosableFileFilter(gps_csv);
		chooser.addChoosableFileFilter(mb166);
		chooser.addChoosableFileFilter(track);
		chooser.addChoosableFileFilter(csv);
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File file = chooser.getSelectedFile();
		final javax.swing.filechooser.FileFilter fileFormat = chooser
				.getFileFilter();
		final int format;
		// The format code follows the chosen filter: 2, 1 and 0 select the three fixed layouts
		// written by TrackPoint.toString(int). The plain CSV filter, or any other filter, gives
		// -1, which writes every column with the current delimiter.
		if (fileFormat == mb166) {
			format = 2;
		} else if (fileFormat == gps_csv) {
			format = 1;
		} else if (fileFormat == track) {
			format = 0;
		} else {
			format = -1;
		}
		// The delimiter is copied into a final local so the background thread is not affected by
		// later changes to the delimiter buttons.
		final char delimiter = separator_;
		// In thread for concurrency
		new Thread(new Runnable() {
			public void run() {
				save(layers, format, delimiter, file);
			}
		}).start();
	}

	/**
	 * Save points in format
	 * 
	 * @param layers
	 *            data layers
	 * @param format
	 *            define save format
	 * @param file
	 *            target file
	 */
	protected void save(DataLayer[] layers, int format, char delimiter,
			File file) {
		try {
			// The stream is opened in append mode, so saving to an existing file adds lines after
			// its contents. PrintWriter does not throw IOException on writes, so the catch below
			// covers only failures to open the file.
			PrintWriter w = new PrintWriter(new FileOutputStream(file, true));
			for (int i = 0; i < layers.length; i++) {
				if (layers[i] instanceof GeogPolylineDataLayer) {
					GeogPolylineDataLayer layer = (GeogPolylineDataLayer) layers[i];
					// The first polyline of each set (a track, or each interval) is written, as
					// x then y pairs, with tabs in white-space mode. The chosen format is ignored
					// for it.
					for (int s = 0; s < layer.getNumberSets(); s++) {
						GeoPolyline line = layer.getPolylineByIndex(new int[] { s, 0 });
						GeoPoint[] points = line.toArray();
						for (int p = 0; p < points.length; p++) {
							w.println("" + points[p].x + (delimiter == WHITE ? '\t' : delimiter) + points[p].y);
						}
					}
				} else if (layers[i] instanceof GeogPointDataLayer) {
					GeogPointDataLayer layer = (GeogPointDataLayer) layers[i];
					GeoPointSet[] points = layer.getPointSets();
					for (int p = 0; p < points.length; p++) {
						// Point layers built by loadDataSet hold one LinePoint per point set, so
						// the first point of each set is the row that was loaded.
						LinePoint lp = (LinePoint) points[p].getPoint(0);
						if (format < 0) {
							w.println(lp.toString(delimiter));
						} else {
							w.println(lp.toString(format));
						}
					}
				} else {
					log_.warning("Unexpected DataLayer type: "
							+ layers[i].getClass() + " " + layers[i]);
				}
			}
			w.close();
			JOptionPane.showMessageDialog(this, file + " saved.",
					"Save complete", JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException ioe) {
			log_.log(Level.WARNING, "Save failed", ioe);
			JOptionPane.showMessageDialog(this, ioe, "Save failed",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	protected void recolourPressed() {
		// Builds a colour table from the selected table name, the auto-range setting and the min,
		// max and log range controls.
		ScaledColourTable table = new ScaledColourTable(colourTables_
				.getSelectedItem().toString());
		table.enableDataRange(autoRange_.isSelected());
		table.setRange(rangeMin_.getValue(), rangeMax_.getValue(),
				logRange_.isSelected());
	}

	@Override
	protected void recolourAllPressed() {
		ScaledColourTable table = new ScaledColourTable(colourTables_
				.getSelectedItem().toString());
		table.enableDataRange(autoRange_.isSelected());
		table.setRange(rangeMin_.getValue(), rangeMax_.getValue(),
				logRange_.isSelected());
	}

	@Override
	protected Properties getUserSelection() {
		// If the name field does not point at an existing file, the browse dialog opens first and
		// the field is read again.
		File file = new File(fileName_.getText());
		if (!file.isFile()) {
			browsePressed();
			file = new File(fileName_.getText());
		}
		Properties retval = new Properties();
		int layer = showType_.getSelectedIndex();
		if (layer < 0) {
			layer = SHOW_POINTS;
		}
		// The dataset name joins the file name and the type, for example "survey.csv_track".
		// Loading the same file as the same type again gives the same key, so loadDataSet replaces
		// the earlier layer.
		String dataset = file.getName() + "_" + TYPES[layer];
		String prefix = ident_ + "." + dataset + ".";
		retval.setProperty(ident_ + ".datasets", dataset);
		retval.setProperty(prefix + "path", file.getAbsolutePath());
		retval.setProperty(prefix + "layer", "" + layer);
		// The separator is stored as its character code, and column numbers are stored 1-based as
		// the spinners show them. loadDataSet reverses both.
		retval.setProperty(prefix + "separater", "" + (int) separator_);
		retval.setProperty(prefix + "headers", headers_.getValue().toString());
		retval.setProperty(prefix + "latitude", latField_.getValue()
				.toString());
		retval.setProperty(prefix + "longitude", lonField_.getValue()
				.toString());
		retval.setProperty(prefix + "time", timeField_.getValue()
				.toString());
		retval.setProperty(prefix + "colour_by", colourField_.getValue()
				.toString());
		retval.setProperty(prefix + "resolution", resolution_.getValue()
				.toString());
		retval.setProperty(prefix + "symbol", "" + symbol_
				.getSelectedItem());
		// Masking with 0xffffff drops the alpha byte and writes bare hexadecimal. For example, red
		// 0xffff0000 is stored as "ff0000".
		retval.setProperty(prefix + "colour",
				Integer.toString(colourButton_.getForeground().getRGB()
						& 0xffffff, 16));
		getBoundsSelection(retval, prefix);
		getColourTableSelection(retval, prefix);
		Date start = start_.getDate();
		Date end = end_.getDate();
		// The time window is stored only when both dates exist and start is before end; otherwise
		// loading is not limited by time.
		if ((start != null) && (end != null) && start.before(end)) {
			SimpleDateFormat timeFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			retval.setProperty(prefix + "start", timeFormat.format(start));
			retval.setProperty(prefix + "end", timeFormat.format(end));
		}
		if (layer == SHOW_INTERVAL) {
			// Get end columns
			JPanel intervalPane = new JPanel(new GridLayout(2, 3));
			intervalPane.add(new JLabel("End longitude"));
			intervalPane.add(endLonField_);
			intervalPane.add(endLonFieldName_);
			intervalPane.add(new JLabel("End latitude"));
			intervalPane.add(endLatField_);
			intervalPane.add(endLatFieldName_);
			if (JOptionPane.showConfirmDialog(this, intervalPane,
					"Please select the end of interval columns",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				return null;
			}
			retval.setProperty(prefix + "end_latitude",
					endLatField_.getValue().toString());
			retval.setProperty(prefix + "end_longitude",
					endLonField_.getValue().toString());
		} else if (layer == SHOW_PIES) {
			// Get pie columns and colours
			JPanel piePane = new JPanel(new GridLayout(0, 1));
			// This needs at least one preview row, and its cell count sets how many columns are
			// offered.
			int fields = sampleData_[0].length;
			final JCheckBox[] pieField = new JCheckBox[fields];
			final JButton[] colours = new JButton[fields];
			for (int i = 0; i < fields; i++) {
				String desc = "[" + (i + 1) + "] ";
				// With no skipped lines the header array is the first data row, so only the cell
				// is shown. Otherwise the header name is followed by the first row's value in
				// parentheses.
				if (headerData_ == sampleData_[0]) {
					desc += headerData_[i];
				} else {
					if (i < headerData_.length) {
						desc += headerData_[i];
					}
					desc += " (" + sampleData_[0][i] + ")";
				}
				pieField[i] = new JCheckBox(desc);
				colours[i] = new JButton(" ");
				colours[i]
						.setBackground(PALETTE[i % PALETTE.length]);
				final JButton colourButton = colours[i];
				colourButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						Color colour = JColorChooser.showDialog(CSVLoader.this,
								"Select Colour", colourButton.getBackground());
						if (colour != null) {
							colourButton.setBackground(colour);
						}
					}
				});
				Box fieldPane = new Box(BoxLayout.X_AXIS);
				fieldPane.add(pieField[i]);
				fieldPane.add(Box.createGlue());
				fieldPane.add(colours[i]);
				piePane.add(fieldPane);
			}
			if (JOptionPane.showConfirmDialog(this, piePane,
					"Please select the end of interval columns",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				return null;
			}
			String pieFields = null;
			String colors = null;
			// Pie fields are stored as 0-based column indexes, matched to hex colours by position.
			// For example, ticking columns 3 and 5 gives "2,4" with "ff0000,00ff00".
			for (int i = 0; i < fields; i++) {
				if (pieField[i].isSelected()) {
					if (pieFields == null) {
						pieFields = "" + i;
						colors = Integer.toHexString(colours[i].getBackground()
								.getRGB() & 0xffffff);
					} else {
						pieFields += "," + i;
						colors += ","
								+ Integer.toHexString(colours[i].getBackground()
										.getRGB() & 0xffffff);
					}
				}
			}
			// No columns selected leaves the pie properties unset
			if (pieFields != null) {
				retval.setProperty(prefix + "pie_fields", pieFields);
				retval.setProperty(prefix + "pie_colours", colors);
			}
			return retval;
		}

		return retval;
	}

	@Override
	protected DataLayer loadDataSet(Properties selection, String dataset)
			throws InterruptedException {
		String prefix = ident_ + "." + dataset + ".";
		String path = getPath(selection, prefix + "path");
		if (path == null) {
			return null;
		}
		int layer = getInt(selection, prefix + "layer", SHOW_POINTS);
		// The separator defaults to code 0, which is WHITE. Column settings default to 0, which
		// becomes -1 (unused) once 1 is subtracted below.
		char separator = (char) getInt(selection, prefix + "separater", 0);
		int headers = getInt(selection, prefix + "headers", 0);
		int latCol = getInt(selection, prefix + "latitude", 0);
		int lonCol = getInt(selection, prefix + "longitude", 0);
		int elatCol = getInt(selection, prefix + "end_latitude", 0);
		int elonCol = getInt(selection, prefix + "end_longitude", 0);
		int timeCol = getInt(selection, prefix + "time", 0);
		int colourBy = getInt(selection, prefix + "colour_by", 0);
		int resolution = getInt(selection, prefix + "resolution", 0);
		Color colour = getColor(selection, prefix + "colour",
				Color.BLACK);
		ScaledColourTable colourTable = getColourTable(selection, prefix);
		GeoBounds bounds = getBounds(selection, prefix);
		Symbol symbol = getSymbol(selection, prefix + "symbol",
				SampleSymbols.BLOCK);
		float symbolSize = (float) getDouble(selection, prefix
				+ "symbolsize", 8.d);
		// Converts the stored 1-based columns to 0-based indexes. Unset time, colour and
		// interval-end columns become -1.
		latCol -= 1;
		lonCol -= 1;
		elatCol -= 1;
		elonCol -= 1;
		timeCol -= 1;
		colourBy -= 1;
		// cope with dates
		Date start = null;
		Date end = null;
		try {
			SimpleDateFormat timeFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String startP = getString(selection, prefix + "start");
			if (startP != null) {
				start = timeFormat.parse(startP);
			}
			String endP = getString(selection, prefix + "end");
			if (endP != null) {
				end = timeFormat.parse(endP);
			}
		} catch (ParseException e) {
		}
		// Read the matching points from the file
		LinePoint[] points = readFile(path, separator, headers, latCol, lonCol,
				timeCol, resolution, start, end, bounds);
		if (points.length == 0) {
			return null;
		}
		DataLayer dataLayer;
		if (SHOW_TRACK == layer) {
			// One line or track with one colour
			dataLayer = new GeogPolylineDataLayer(new GeoPolylineSet[] { new GeoPolylineSet(
					new GeoPolyline(points)) },
					new Color[] { colour }, null, null);
		} else if (SHOW_DATA == layer) {
			// Text symbols with only one colour
			GeoPointSet[] pointSets = new GeoPointSet[points.length];
			Symbol[] symbols = new Symbol[points.length];
			for (int i = 0; i < points.length; i++) {
				pointSets[i] = new GeoPointSet(points[i]);
				// Each point is labelled with its text in the colour-by column. With no colour
				// column, getString returns an empty label.
				symbols[i] = new TextSymbol(points[i].getString(colourBy));
			}
			dataLayer = new GeogPointDataLayer(pointSets,
					new Color[] { colour }, null, symbols);
			((GeogPointDataLayer) dataLayer).setSymbolSize(symbolSize);
		} else if (SHOW_TABLE == layer) {
			// Table mode opens its own window and returns null, so no map layer or dataset entry
			// is created.
			showTable(points);
			return null;
		} else if (SHOW_INTERVAL == layer) {
			// One line per point, from its position to the interval end
			if (elatCol < 0 || elonCol < 0) {
				log_.warning("End of interval not defined");
				return null;
			}
			GeoPolylineSet[] intervals = new GeoPolylineSet[points.length];
			for (int i = 0; i < intervals.length; i++) {
				intervals[i] = new GeoPolylineSet(new Interval(points[i],
						elonCol, elatCol));
			}
			dataLayer = new GeogPolylineDataLayer(intervals,
					new Color[] { colour }, null, new Symbol[] { symbol });
			((GeogPolylineDataLayer) dataLayer).setSymbolSize(symbolSize);
		} else if (SHOW_PIES == layer) {
			// Pies
			GeoPointSet[] pointSets = new GeoPointSet[points.length];
			Symbol[] symbols = new Symbol[points.length];
			String pieFields = getPath(selection, prefix + "pie_fields");
			String pieColours = getPath(selection, prefix + "pie_colours");
			if (pieFields == null) {
				return null;
			}
			String[] pies = pieFields.split(",");
			String[] colors = pieColours.split(",");
			int fields = pies.length;
			int[] field = new int[fields];
			double[] data = new double[fields];
			Color[] colours = new Color[fields];
			for (int i = 0; i < fields; i++) {
				field[i] = Integer.parseInt(pies[i]);
				// Columns without a stored colour take one from PALETTE, cycling through it by
				// position.
				if (i < colors.length) {
					colours[i] = new Color(Integer.parseInt(colors[i], 16));
				} else {
					colours[i] = PALETTE[i % PALETTE.length];
				}
			}
			for (int i = 0; i < points.length; i++) {
				for (int f = 0; f < fields; f++) {
					try {
						// Pie values are read straight from the row cells. Missing columns or
						// non-numeric text give NaN for that slice.
						data[f] = java.lang.Double.parseDouble(points[i].values_[field[f]]);
					} catch (Exception e) {
						data[f] = java.lang.Double.NaN;
					}
				}
				pointSets[i] = new GeoPointSet(points[i]);
				symbols[i] = new PieSymbol(data, colours);
			}
			dataLayer = new GeogPointDataLayer(pointSets,
					new Color[] { colour }, null, symbols);
			((GeogPointDataLayer) dataLayer).setSymbolSize(symbolSize);
		} else {
			// Just single points
			GeoPointSet[] pointSets = new GeoPointSet[points.length];
			for (int i = 0; i < points.length; i++) {
				pointSets[i] = new GeoPointSet(points[i]);
			}
			dataLayer = new GeogPointDataLayer(pointSets,
					new Color[] { colour }, null, new Symbol[] { symbol });
			((GeogPointDataLayer) dataLayer).setSymbolSize(symbolSize);
		}
		// Track and data value layers keep their single colour
		if (colourBy >= 0 && SHOW_TRACK != layer && SHOW_DATA != layer) {
			double[] vals = new double[points.length];
			for (int i = 0; i < points.length; i++) {
				try {
					vals[i] = points[i].getDouble(colourBy);
				} catch (Exception e) {
					log_.log(Level.INFO, "Problem with " + points[i], e);
					vals[i] = java.lang.Double.NaN;
				}
			}
			if (dataLayer instanceof GeogPointDataLayer) {
				((GeogPointDataLayer) dataLayer).setColours(colourTable
						.getColourArray(vals));
			} else if (dataLayer instanceof GeogPolylineDataLayer) {
				((GeogPolylineDataLayer) dataLayer).setColours(colourTable
						.getColourArray(vals));
			}
		}
		// file for loading
		addDataSet(dataset);
		synchronized (trackMap_) {
			Object old = trackMap_.put(dataset, dataLayer);
			if (old != null) {
				region_.removeDataLayer((DataLayer) old);
				synchronized (displayMap_) {
					Component oldDisplay = displayMap_.remove(dataset);
					if (oldDisplay != null) {
						displayContainer_.remove(oldDisplay);
						if (oldDisplay instanceof RemovablePane) {
							((RemovablePane) oldDisplay).setParent(null);
						}
					}
				}
			}
		}
		// Each layer gets its own Display, which listens for point or interval selections on that
		// layer and shows the selected row's values.
		Display display = new Display();
		dataLayer.addDataSelectionListener(display);
		addDisplay(new RemovablePane(display), dataset);
		return dataLayer;
	}

	/**
	 * Read all points and values from a file
	 * 
	 * @param path
	 *            the file's absolute file path
	 * @param separator
	 *            delimiter
	 * @param headers
	 *            number of headers to skip
	 * @param latCol
	 *            latitude column
	 * @param lonCol
	 *            longitude column
	 * @param timeCol
	 *            time stamp column
	 * @param resolution
	 *            time resolution in seconds - one point per resolution
	 * @param start
	 *            earliest time to load
	 * @param end
	 *            latest time to load
	 * @param bounds
	 *            geographic bounds of points to load
	 */
	protected LinePoint[] readFile(String path, char separator, int headers,
			int latCol, int lonCol, int timeCol, int resolution, Date start,
			Date end, GeoBounds bounds) throws InterruptedException {
		Vector<LinePoint> points = new Vector<LinePoint>();
		// res is the resolution converted to milliseconds. last holds the latest time bucket kept
		// so far and starts below any real bucket.
		long res = resolution * 1000;
		long last = Long.MIN_VALUE;
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		try {
			BufferedReader in = new BufferedReader(new FileReader(path));
			String[] columns = null;
			String line = in.readLine();
			String[] fields = parseLine(line, separator);
			if (headers > 0) {
				columns = fields;
			}
			for (int i = 0; i < headers; i++) {
				line = in.readLine();
			}
			while (line != null) {
				// Checking for interruption on every line lets a cancel stop a long read; the file
				// is closed before the exception is thrown.
				if (Thread.interrupted()) {
					in.close();
					throw new InterruptedException();
				}
				// Blank lines and lines starting with '#' are skipped.
				if (line.length() == 0 || '#' == line.charAt(0)) {
					line = in.readLine();
					continue;
				}
				fields = parseLine(line, separator);
				// Short rows, including rows without the time column, are skipped silently.
				if ((latCol >= fields.length) || (lonCol >= fields.length)
						|| (timeCol >= fields.length)) {
					line = in.readLine();
					continue; // Huh, not a reading
				}
				// Rows with an empty latitude or longitude cell are skipped. Rows that parse to
				// NaN or to exactly (0, 0) are dropped too.
				boolean include = !(("".equals(fields[latCol])) || ("".equals(fields[lonCol])));
				double lat = java.lang.Double.NaN;
				double lon = java.lang.Double.NaN;
				Date time = null;
				if (include) {
					try {
						lat = java.lang.Double.parseDouble(fields[latCol]);
						lon = java.lang.Double.parseDouble(fields[lonCol]);
						include = !(java.lang.Double.isNaN(lat) || java.lang.Double.isNaN(lon) || (lat == 0.0 && lon == 0.0));
					} catch (RuntimeException re) {
						log_.log(Level.WARNING, path + ": " + line, re); // GIGO
						include = false;
					}
				}
				// Bounds are tested as (longitude, latitude); a null bounds keeps every position.
				if (include && bounds != null) {
					include = bounds.contains(lon, lat);
				}
				// The time cell must match the year-to-milliseconds pattern or the row is dropped.
				// The start and end limits are inclusive.
				if (include && timeCol >= 0) {
					try {
						time = format.parse(fields[timeCol]);
						if ((start != null) && start.after(time)) {
							include = false;
						}
						if ((end != null) && end.before(time)) {
							include = false;
						}
						if (include && resolution != 0) { // resolution adjust
							// points
							long tm = time.getTime() / res;
							if (tm > last) {
								last = tm;
							} else {
								include = false;
							}
						}
					} catch (ParseException pe) {
						include = false;
					}
				}
				if (include) {
					// Every kept point shares the same columns array. Display uses that shared
					// identity to tell rows of one file from rows of another.
					points.add(new LinePoint(lon, lat, time, fields, columns));
				}
				line = in.readLine();
			}
			in.close();
		} catch (IOException ioe) {
			// After a read error, the rows gathered up to that point are still returned.
			log_.log(Level.WARNING, "Load error", ioe);
			JOptionPane.showMessageDialog(this, ioe, "Load error",
					JOptionPane.ERROR_MESSAGE);
		}
		return points.toArray(new LinePoint[0]);
	}

	/**
	 * Show values in a table
	 * 
	 * @param points
	 *            the points to display
	 */
	protected void showTable(LinePoint[] points) {
		// The results open in a separate window, with the current file name shown above the table.
		JTable table = new JTable(new ShowModel(points));
		JScrollPane scroll = new JScrollPane(table);
		JTextField fileName = new JTextField(fileName_.getText());
		fileName.setEditable(false);
		JScrollPane qpane = new JScrollPane(fileName);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, qpane,
				scroll);
		JFrame frame = new JFrame("CSV data results");
		frame.setContentPane(split);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Create the editor as a plotPanel filter CSV files
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) {
		PlotPanel pp = null;
		try {
			pp = new PlotPanel();
			pp.setTitle("CSV");
		} catch (NoClassDefFoundError ncdfe) {
			Logger.getLogger(AnnotationLoader.class.getName()).log(Level.SEVERE,
					"Check DISPLAY environment");
			System.exit(1);
			return;
		} catch (Throwable t) {
			Logger.getLogger(AnnotationLoader.class.getName()).log(Level.SEVERE,
					"Check DISPLAY environment", t);
			System.exit(1);
			return;
		}

		MapProjection proj = new Mercator(150);
		// The map uses a Mercator projection centred at longitude 150, starting at easting 0 and
		// northing -3e6 with an extent of 4.5e7.
		final ProjectionPlotRegion region = new ProjectionPlotRegion(pp, proj,
				new EastNorth(0, -3e6), 4.5e7, true, false);

		try {
			pp.addPlotRegion(region);
		} catch (PlotException pe) {
			Logger.getLogger(AnnotationLoader.class.getName()).log(Level.WARNING,
					"Problem ", pe);
		}

		MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
		try {
			reader.open("/home/software/coast/2.01/world.cst");
			region.addDataLayer(new CoastlineDataLayer(reader));
		} catch (IOException ioe) {
			Logger.getLogger(AnnotationLoader.class.getName()).log(Level.INFO,
					"Coast file not available", ioe);
		} catch (PlotException pe) {
			Logger.getLogger(AnnotationLoader.class.getName()).log(Level.WARNING,
					"Unexpected problem ", pe);
		}

		final JLabel mouse = new JLabel(" ");
		final JLabel nearest = new JLabel(" ");
		CSVLoader lv = new CSVLoader();
		lv.setRegion(region);
		JFrame frame = new JFrame("Surveys");
		Container pane = frame.getContentPane();
		pane.add(lv, BorderLayout.WEST);
		pane.add(lv.getDisplay(), BorderLayout.EAST);
		pane.add(new PlotPanelGroup(pp), BorderLayout.CENTER);
		pane.add(mouse, BorderLayout.NORTH);
		pane.add(nearest, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pp.getDrawingComponent().addMouseMotionListener(
				new MouseMotionAdapter() {
					public void mouseMoved(MouseEvent e) {
						Point p = e.getPoint();
						mouse.setText("Mouse: "
								+ region.geogFromScreen(Screen.toLogical(p)));
					}
				});
		frame.pack();
		frame.setSize(1000, 700);
		frame.setVisible(true);
	}

	/**
	 * Table to display/select examples
	 */
	public class ExampleModel extends AbstractTableModel {
		/**
		 * Feeds the preview table from sampleData_ and headerData_, which parseSample replaces
		 * before it fires the structure change.
		 */
		public int getRowCount() {
			return sampleData_.length;
		}

		public int getColumnCount() {
			int countLine = 0;
			// The column count comes from the data row at the skip-count index, or from row 0 when
			// the skip count is at least the row count. It is 1 when there are no rows.
			int headers = ((Number) headers_.getValue()).intValue();
			if (headers < sampleData_.length) {
				countLine = headers;
			}
			if (sampleData_.length == 0) {
				return 1;
			}
			if (sampleData_[countLine] == null) {
				return 1;
			}
			return sampleData_[countLine].length;
		}

		public String getColumnName(int columnIndex) {
			// Columns are named only when lines are skipped. The header cell is used first, then
			// the first row's cell, then a blank.
			if (((Number) headers_.getValue()).intValue() == 0
					|| sampleData_.length == 0) {
				return "";
			}
			if (columnIndex < headerData_.length) {
				return headerData_[columnIndex];
			}
			if ((sampleData_[0] != null)
					&& (sampleData_[0].length > columnIndex)) {
				return sampleData_[0][columnIndex];
			}
			return "";
		}

		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// Rows shorter than the column count show blank cells.
			if ((sampleData_.length > rowIndex)
					&& (sampleData_[rowIndex].length > columnIndex)) {
				return sampleData_[rowIndex][columnIndex];
			}
			return "";
		}
	}

	/**
	 * Model to show values in a table
	 */
	public class ShowModel extends AbstractTableModel {
		protected LinePoint[] data_;

		/**
		 * Holds the rows of one load for the results window.
		 */
		public ShowModel(LinePoint[] points) {
			data_ = points;
		}

		public int getRowCount() {
			return data_.length;
		}

		public int getColumnCount() {
			// The column count comes from the first row's column names, or from its cell count
			// when there are no names. It is 1 when there are no rows.
			if ((data_.length >= 1) && (data_[0].columns_ != null)) {
				return data_[0].columns_.length;
			}
			if (data_.length >= 1) {
				return data_[0].values_.length;
			}
			return 1;
		}

		public String getColumnName(int columnIndex) {
			if (samples_.length == 0) {
				return "No data";
			}
			// Names are re-split from the first preview line with the current delimiter, so they
			// follow whatever the preview holds at the moment.
			String[] header = parseLine(samples_[0], separator_);
			if (columnIndex >= header.length) {
				return " ";
			}
			return header[columnIndex];
		}

		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			if (data_.length <= rowIndex) {
				return "";
			}
			return data_[rowIndex].getString(columnIndex);
		}
	}

	/**
	 * LinePoint extends TrackPoint adding time stamp, and String[]s for columns
	 * and values
	 */
	public class LinePoint extends TrackPoint {
		/**
		 * Column names from the header row, or null when no lines were skipped.
		 */
		protected String[] columns_;

		/**
		 * Every cell of the source row, including the position and time cells.
		 */
		protected String[] values_;

		public LinePoint(double longitude, double latitude, Date time,
				String[] values, String[] columns) {
			super(longitude, latitude, time);
			columns_ = columns;
			values_ = values;
		}

		public String[] getColumns() {
			return columns_;
		}

		/**
		 * Indexes outside the row give an empty string, including the -1 used for unset columns.
		 */
		public String getString(int i) {
			if ((i < 0) || (i >= values_.length)) {
				return "";
			}
			return values_[i];
		}

		/**
		 * Empty, missing or non-numeric cells give NaN. Text is trimmed before parsing, and parse
		 * failures are logged.
		 */
		public double getDouble(int i) {
			if ((i < 0) || (i >= values_.length) || (values_[i] == null)
					|| ("".equals(values_[i]))) {
				return java.lang.Double.NaN;
			}
			try {
				return java.lang.Double.parseDouble(values_[i].trim());
			} catch (RuntimeException re) {
				log_.log(Level.WARNING, values_[i], re);
				return java.lang.Double.NaN;
			}
		}

		public String toString() {
			return toString(COMMA);
		}

		/**
		 * White space is written as a tab. Cells that contain the delimiter or start with a quote
		 * are wrapped in quotes, and every inner quote gets a backslash before it. For example,
		 * a,b becomes "a,b" and "x becomes "\"x". A row with no cells returns null.
		 */
		public String toString(char delimiter) {
			if (delimiter == WHITE) {
				delimiter = '\t';
			}
			String retval = null;
			for (int i = 0; i < values_.length; i++) {
				String val = values_[i];
				int del = val.indexOf(delimiter);
				if (del > -1 || val.startsWith("\"")) { // Messy if delimiter
					// is " !
					int quote = val.indexOf('\"');
					while (quote > -1) {
						val = val.substring(0, quote) + "\\"
								+ val.substring(quote);
						quote = val.indexOf('\"', quote + 2);
					}
					val = '\"' + val + '\"';
				}
				if (retval == null) {
					retval = val;
				} else {
					retval += delimiter + val;
				}
			}
			return retval;
		}
	}

	/**
	 * Allows intervals to be used as polylines and keeps record of original
	 * point
	 */
	public class Interval extends GeoPolyline {
		protected LinePoint point_;

		/**
		 * Starts as a two-vertex line with both ends at the point. The second vertex is then moved
		 * to the end columns, and becomes NaN if those cells are empty or unreadable.
		 */
		public Interval(LinePoint point, int elonCol, int elatCol) {
			super(point.x, point.y, point.x, point.y);
			point_ = point;
			this.xpoints[1] = point.getDouble(elonCol);
			this.ypoints[1] = point.getDouble(elatCol);
		}

		public LinePoint getPoint() {
			return point_;
		}
	}

	/**
	 * Display that allows selected values to be viewed
	 */
	public static class Display extends JComponent implements DataListener,
			DataSelectionListener {
		protected LinePoint displayed_;

		protected JComponent labelPane_ = new JPanel(new GridLayout(0, 1));

		protected JComponent valuePane_ = new JPanel(new GridLayout(0, 1));

		protected JTextField[] valueField_;

		public Display() {
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			add(labelPane_);
			add(valuePane_);
		}

		/**
		 * Selecting the same point again does nothing. The label and value fields are rebuilt on
		 * first use, when a row from another file arrives (a different columns array), or when a
		 * row has more values than there are fields. Otherwise the fields are reused and any extra
		 * ones cleared.
		 */
		public void display(LinePoint rp) {
			if (displayed_ == rp) {
				return;
			}
			if (rp == null) {
				return;
			}
			if ((displayed_ == null) || (displayed_.columns_ != rp.columns_)
					|| valueField_.length < rp.values_.length) {
				labelPane_.removeAll();
				valuePane_.removeAll();
				// The field count is the larger of the value count and the column-name count, so
				// unnamed extra cells still get a field.
				int length;
				if ((rp.columns_ == null)
						|| (rp.values_.length > rp.columns_.length)) {
					length = rp.values_.length;
				} else {
					length = rp.columns_.length;
				}
				valueField_ = new JTextField[length];
				for (int i = 0; i < valueField_.length; i++) {
					if ((rp.columns_ == null) || (i >= rp.columns_.length)) {
						labelPane_.add(new JLabel(""));
					} else {
						labelPane_.add(new JLabel(rp.columns_[i]));
					}
					if (i >= rp.values_.length) {
						valueField_[i] = new JTextField("");
					} else {
						valueField_[i] = new JTextField(rp.values_[i]);
					}
					valueField_[i].setEditable(false);
					valuePane_.add(valueField_[i]);
				}
				displayed_ = rp;
			} else {
				// Reuse
				for (int i = 0; i < rp.values_.length; i++) {
					valueField_[i].setText(rp.values_[i]);
				}
				for (int i = rp.values_.length; i < valueField_.length; i++) {
					valueField_[i].setText("");
				}
				displayed_ = rp;
			}
		}

		/**
		 * Accepts a LinePoint directly, or the source point of an Interval.
		 */
		public void receive(Object o) {
			if (o instanceof LinePoint) {
				display((LinePoint) o);
			}
			if (o instanceof Interval) {
				display(((Interval) o).getPoint());
			}
		}

		/**
		 * Events still adjusting are ignored. For index selections, the first index is resolved to
		 * a point or an interval on the event's layer, and its source row is shown.
		 */
		public void dataSelected(DataSelectionEvent dse) {
			if (dse.isAdjusting()) {
				return;
			}
			if (dse instanceof IndexSelectionEvent) {
				IndexSelectionEvent ise = (IndexSelectionEvent) dse;
				int[] index = ise.getIndex(0);
				DataLayerInterface layer = dse.getDataLayer();
				if (layer instanceof GeogPointDataLayer) {
					GeogPointDataLayer gpdl = (GeogPointDataLayer) layer;
					GeoPoint point = gpdl.getPointByIndex(index);
					if (point instanceof LinePoint) {
						display((LinePoint) point);
					}
				} else if (layer instanceof GeogPolylineDataLayer) {
					GeogPolylineDataLayer gpdl = (GeogPolylineDataLayer) layer;
					GeoPolyline line = gpdl.getPolylineByIndex(index);
					if (line instanceof Interval) {
						display(((Interval) line).getPoint());
					}
				}
			}
		}
	}
}
