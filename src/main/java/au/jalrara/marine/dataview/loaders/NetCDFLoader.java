/*
 * Provides a Swing tab for loading NetCDF files as point layers and a component that shows one
 * point's values. The user picks a file, latitude, longitude and data variable names, a symbol,
 * colour settings and bounds; getUserSelection stores these as Properties under an ident_ and
 * file-name prefix, which loadDataSet reads back. loadDataSet reads the coordinate and data
 * arrays, visits every element in row-major order, unpacks values with scale_factor and
 * add_offset, keeps the points inside the bounds and builds a coloured GeogPointDataLayer stored
 * in trackMap_. Each point is a RowPoint that records its array index and the same-sized
 * variables, so Display can read and show that element's values when it receives the point as a
 * DataListener.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.DataListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Data loader for NetCDF files containing latitude, longitude and data variables.
 */
public class NetCDFLoader extends AbstractDataLoader {
  /**
   * Its text is both the path passed to NetcdfFile.open and the dataset key in every property
   * name.
   */
  protected JTextField	      fileName_;
  /**
   * Editable; the selected item may be typed text, and names that load successfully are added by
   * addNewElement.
   */
  protected DefaultComboBoxModel latitudeColumn_;
  protected DefaultComboBoxModel longitudeColumn_;
  /**
   * Starts with no elements, only a selected "?", so a file lacking a variable of that name opens
   * the column-choice dialog in loadDataSet.
   */
  protected DefaultComboBoxModel variableColumn_;
  /**
   * Its selected value's string form is stored as the "symbol" property and later matched against
   * each SampleSymbols.SYMBOLS entry's toString.
   */
  protected JList		symbols_;
 

  /**
   * constructor.
   */
  public NetCDFLoader() {
    tabName_ = "NetCDF";
    tabTooltip_ = "NetCDF files containing latitude, longitude and data variables";

    JPanel varLabelPane = new JPanel(new GridLayout(0, 1));
    JPanel varValuePane = new JPanel(new GridLayout(0, 1));

    //
    // text field and browse button for file name
    //
    fileName_ = new JTextField("");
    fileName_.setToolTipText("Name of NetCDF file");
    Dimension fndim = fileName_.getPreferredSize();
    // An unbounded maximum width lets the field stretch across the vertical Box while keeping its
    // preferred height.
    fndim.width = Integer.MAX_VALUE;
    fileName_.setMaximumSize(fndim);
    JButton browseButton = new JButton("Browse");
    browseButton.setToolTipText("Select NetCDF file");
    browseButton.setMnemonic('B');
    browseButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        browsePressed();
      }
    });
    JComponent filePane = new Box(BoxLayout.Y_AXIS);
    filePane.setBorder(new TitledBorder("File name"));
    filePane.add(fileName_);
    filePane.add(browseButton);
    browseButton.setAlignmentX(1.0f);

    //
    // latitude columm
    //
    latitudeColumn_ = new DefaultComboBoxModel();
    latitudeColumn_.addElement("latitude");
    latitudeColumn_.addElement("lat");
    JComboBox latitudeColumn = new JComboBox(latitudeColumn_);
    latitudeColumn.setToolTipText("Enter the name of the variable containing latitude.");
    latitudeColumn.setEditable(true);
    varLabelPane.add(new JLabel("Latitude:"));
    varValuePane.add(latitudeColumn);

    //
    // longitude column
    //
    longitudeColumn_ = new DefaultComboBoxModel();
    longitudeColumn_.addElement("longitude");
    longitudeColumn_.addElement("long");
    JComboBox longitudeColumn = new JComboBox(longitudeColumn_);
    longitudeColumn.setToolTipText("Enter the name of the variable containing longitude.");
    longitudeColumn.setEditable(true);
    varLabelPane.add(new JLabel("Longitude:"));
    varValuePane.add(longitudeColumn);

    //
    // variable column
    //
    variableColumn_ = new DefaultComboBoxModel();
    variableColumn_.setSelectedItem("?");
    JComboBox variableColumn = new JComboBox(variableColumn_);
    variableColumn
	    .setToolTipText("Enter the name of the variable you wish to use to colour the display.");
    variableColumn.setEditable(true);
    varLabelPane.add(new JLabel("Variable:"));
    varValuePane.add(variableColumn);

    JComponent fieldPane = new Box(BoxLayout.X_AXIS);
    fieldPane.add(varLabelPane);
    fieldPane.add(varValuePane);

    //
    // Symbol selector
    //
    symbols_ = new JList(SampleSymbols.SYMBOLS);
    symbols_.setToolTipText("Select a symbol to use to display this attribute");
    symbols_.setVisibleRowCount(4);
    symbols_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    symbols_.setCellRenderer(new SymbolRenderer());
    symbols_.setSelectedIndex(0);
    JLabel symbolLabel = new JLabel("Symbol:");
    symbolLabel.setLabelFor(symbols_);
    symbolLabel.setDisplayedMnemonic('Y');

    //
    // table of available datasets
    //
    datasetTable_ = initDatasetTable(new TrackMapTableModel("Layer", true, true, true));
    datasetTable_.setToolTipText("Select Layer to view");
    datasetTable_.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent lse) {
	// The selected row number is used as a position in trackMap_'s key array, and the key found
	// there is passed to fireData; a cleared selection gives -1 and is ignored.
	int first = datasetTable_.getSelectedRow();
	if (first >= 0) {
	  fireData(trackMap_.keySet().toArray()[first]);
	}
      }
    });

    JComponent colourPane = initColourPane();

    JComponent boundPane = initBoundsPane();
    boundPane.setBorder(new TitledBorder("Geographic bounds"));

    // Buttons
    loadButton_ = initLoadButton();
    removeDatasetButton_ = initRemoveDatasetButton();
    removeAllButton_ = initRemoveAllButton();
    cancelButton_ = initCancelButton();

    //
    // this panel
    //
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(filePane);
    add(fieldPane);
    add(new JScrollPane(symbols_));
    add(colourPane);
    add(boundPane);
    add(new JPanel(new BorderLayout()));
    add(new JScrollPane(datasetTable_));
    add(new CenteredBox(loadButton_));
    add(new CenteredBox(cancelButton_));
    add(new CenteredBox(removeDatasetButton_));
    add(new CenteredBox(removeAllButton_));
  }

  /**
   * to be called when browse button is pressed.
   */
  protected void browsePressed() {
    String dir = fileName_.getText();
    // With an empty field the chooser starts at the "mountpoint" system property; if that property
    // is unset the null directory makes JFileChooser use its default directory.
    if ("".equals(dir)) {
      dir = System.getProperty("mountpoint");
    } else {
      File d = new File(dir);
      // only choose a directory if it is a directory
      if (!d.isDirectory())
	dir = d.getParent();
    }
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setDialogTitle("Select NetCDF file");
    chooser.addChoosableFileFilter(new FileFilter() {
      @Override
      public String getDescription() {
	return "NetCDF file *.nc";
      }

      @Override
      public boolean accept(File f) {
	// Directories must pass so the user can navigate; the suffix test is case-insensitive, so
	// "DATA.NC" is offered too.
	if (f.isDirectory() || f.getName().toLowerCase().endsWith(".nc"))
	  return true;
	return false;
      }
    });
    chooser.setApproveButtonText("Load");
    chooser.setApproveButtonToolTipText("Load selected file");
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      fileName_.setText(chooser.getSelectedFile().getPath());
      // Approving the dialog starts a load at once with the chosen path.
      loadPressed();
    }
  }

  @Override
  protected Properties getUserSelection() {
    String dataset = fileName_.getText();
    String variable = (String) variableColumn_.getSelectedItem();
    String latitude = (String) latitudeColumn_.getSelectedItem();
    String longitude = (String) longitudeColumn_.getSelectedItem();
    String symbol = String.valueOf(symbols_.getSelectedValue());

    // For example, with ident_ "nc" and the file "/d/a.nc", the keys become "nc.datasets" and
    // "nc./d/a.nc.latitude" and so on.
    String prefix = ident_ + "." + dataset + ".";
    Properties retval = new Properties();
    // Only the current file name is recorded as the dataset list.
    retval.setProperty(ident_ + ".datasets", dataset);
    retval.setProperty(prefix + "latitude", latitude);
    retval.setProperty(prefix + "longitude", longitude);
    retval.setProperty(prefix + "symbol", symbol);
    retval.setProperty(prefix + "variable", variable);
    // Colour table settings are added under the same per-file prefix.
    getColourTableSelection(retval, prefix);
    return retval;
  }

  @Override
  protected DataLayer loadDataSet(Properties selection, String dataset) throws InterruptedException {
    // Built exactly as in getUserSelection so the property keys match.
    String prefix = ident_ + "." + dataset + ".";
    String latitude = selection.getProperty(prefix + "latitude");
    String longitude = selection.getProperty(prefix + "longitude");
    String variable = selection.getProperty(prefix + "variable");
    String symbolP = selection.getProperty(prefix + "symbol");
    // A null result means no bounds, and every point is kept at the filter below.
    GeoBounds bounds = getBounds(selection, prefix + "bounds");
    // Both start empty so that if reading fails with an IOException, the empty-points check after
    // the try returns null.
    double[] values = new double[0];
    GeoPointSet[] points = new GeoPointSet[0];
    try {
      NetcdfFile nc = NetcdfFile.open(dataset);
      Variable latVar = nc.findVariable(latitude);
      Variable lonVar = nc.findVariable(longitude);
      Variable dataVar = nc.findVariable(variable);

      // If any of the three names is not found, the user is asked to choose from the file's own
      // variables.
      if (latVar == null || lonVar == null || dataVar == null) {
	// if we can't find these, let the user choose from the file's variables
	Vector<String> reals = new Vector<String>();
	Vector<String> numerics = new Vector<String>();
	// The leading blank entry lets the user choose no colour variable; dataVar may then be null,
	// which the later code allows, leaving each point's data as NaN.
	numerics.add("");
	for (Iterator i = nc.getVariables().iterator(); i.hasNext();) {
	  Variable v = (Variable) i.next();
	  DataType dt = v.getDataType();

	  // Boolean and string variables cannot supply numbers, so they are offered for no role.
	  if (dt.equals(DataType.BOOLEAN) || dt.equals(DataType.STRING)) {
	    // do nothing
	  } else {
	    // add all the other known ones
	    numerics.add(v.getName());
	    // floating point ones and those with scale_factor attribute
	    if (dt.equals(DataType.FLOAT) || dt.equals(DataType.DOUBLE)
		|| (v.findAttribute("scale_factor") != null))
	      reals.add(v.getName());
	  }
	}
	// Latitude and longitude each need one candidate, so at least two real-valued variables are
	// required.
	if (reals.size() < 2) {
	  JOptionPane.showMessageDialog(this, "No suitable columns for latitude and longitude",
	      "Could not find columns", JOptionPane.ERROR_MESSAGE);
	  return null;
	}
	//
	// Show dialog allowing choices
	//
	JComboBox latbox = new JComboBox(reals);
	latbox.setSelectedItem(latitude);
	JComboBox lonbox = new JComboBox(reals);
	lonbox.setSelectedItem(longitude);
	JComboBox varbox = new JComboBox(numerics);
	varbox.setSelectedItem(variable);

	JPanel labelPane = new JPanel(new GridLayout(0, 1));
	JPanel valuePane = new JPanel(new GridLayout(0, 1));
	labelPane.add(new JLabel("Latitude:"));
	valuePane.add(latbox);
	labelPane.add(new JLabel("Longitude:"));
	valuePane.add(lonbox);
	labelPane.add(new JLabel("Variable:"));
	valuePane.add(varbox);
	Box boxPane = new Box(BoxLayout.X_AXIS);
	boxPane.add(labelPane);
	boxPane.add(valuePane);

	final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(this),
	    "Could not find columns", true);
	// A one-element array lets the anonymous listeners record the outcome for this method; it
	// starts true so closing the window without a button counts as a cancel.
	final boolean[] cancelFlag = new boolean[1];

	cancelFlag[0] = true;
	JButton ok = new JButton("OK");
	ok.addActionListener(new ActionListener() {
	  @Override
	  public void actionPerformed(ActionEvent ae) {
	    cancelFlag[0] = false;
	    dialog.dispose();
	  }
	});
	JButton cancel = new JButton("Cancel");
	cancel.addActionListener(new ActionListener() {
	  @Override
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

	dialog.getContentPane().add(dialogPane, "Center");
	dialog.pack();
	// The dialog is modal, so execution waits here until OK or Cancel disposes it.
	dialog.setVisible(true); // This will block!
	if (cancelFlag[0])
	  return null;

	// if we're this far, then get to work...
	latitude = latbox.getSelectedItem().toString();
	longitude = lonbox.getSelectedItem().toString();
	variable = varbox.getSelectedItem().toString();
	latVar = nc.findVariable(latitude);
	lonVar = nc.findVariable(longitude);
	dataVar = nc.findVariable(variable);
	// Only latitude and longitude are required; a missing data variable is allowed.
	if (latVar == null || lonVar == null)
	  return null;
      }

      Vector<GeoPointSet<LatLong>> results = new Vector<GeoPointSet<LatLong>>();
      Vector<java.lang.Double> vals = new Vector<java.lang.Double>();
      Array lonArray = lonVar.read();
      Array latArray = latVar.read();
      Array dataArray = (dataVar == null ? null : dataVar.read());

      Index lonIndex = lonArray.getIndex();
      Index latIndex = latArray.getIndex();
      Index dataIndex = (dataVar == null ? null : dataArray.getIndex());

      // The calculatd value is = scale_factor*value + add_offset.
      double lonOffset = 0.0;
      double lonScale = 1.0;
      double latOffset = 0.0;
      double latScale = 1.0;
      double dataOffset = 0.0;
      double dataScale = 1.0;
      // Attributes that are absent keep the identity scale 1 and offset 0; for example a stored
      // 12345 with scale_factor 0.001 and add_offset 100 gives 112.345.
      Attribute lonO = lonVar.findAttribute("add_offset");
      if (lonO != null) {
	lonOffset = lonO.getNumericValue().doubleValue();
      }
      Attribute lonS = lonVar.findAttribute("scale_factor");
      if (lonS != null) {
	lonScale = lonS.getNumericValue().doubleValue();
      }
      Attribute latO = latVar.findAttribute("add_offset");
      if (latO != null) {
	latOffset = latO.getNumericValue().doubleValue();
      }
      Attribute latS = latVar.findAttribute("scale_factor");
      if (latS != null) {
	latScale = latS.getNumericValue().doubleValue();
      }
      // missing_value is read only for the data variable; latitude and longitude are used without
      // any missing check.
      double missing = java.lang.Double.NaN;
      if (dataVar != null) {
	Attribute dataO = dataVar.findAttribute("add_offset");
	if (dataO != null) {
	  dataOffset = dataO.getNumericValue().doubleValue();
	}
	Attribute dataS = dataVar.findAttribute("scale_factor");
	if (dataS != null) {
	  dataScale = dataS.getNumericValue().doubleValue();
	}
	Attribute miss = dataVar.findAttribute("missing_value");
	if (miss != null) {
	  missing = miss.getNumericValue().doubleValue();
	}
      }

      // Index.getSize is the total element count, so only the counts are compared here, not the
      // shapes.
      if (lonIndex.getSize() != latIndex.getSize()) {
	JOptionPane.showMessageDialog(this, latitude + " and " + longitude
	    + " are not the same length", "Variable mismatch", JOptionPane.ERROR_MESSAGE);
	return null;
      }
      // dataIndex is dereferenced only when dataVar is non-null, matching how it was created.
      if (dataVar != null && dataIndex.getSize() != latIndex.getSize()) {
	JOptionPane.showMessageDialog(this, latitude + " and " + longitude
	    + " are not the same length as " + variable, "Variable mismatch",
	    JOptionPane.ERROR_MESSAGE);
	return null;
      }
      
      // Every variable with the same element count as longitude becomes a column of each point,
      // including latitude and longitude themselves; for 1000 coordinates, every 1000-element
      // variable qualifies.
      Vector<Variable> variables = new Vector<Variable>();
      for (Iterator i = nc.getVariables().iterator(); i.hasNext();) {
	Variable v = (Variable) i.next();
	if (v.getSize() == lonVar.getSize()) {
	  variables.add(v);
	}
      }
      Variable[] vars = variables.toArray(new Variable[0]);

      // The walk uses latitude's shape and starts at all-zero indices.
      int rank = latIndex.getRank();
      int[] shape = latIndex.getShape();
      int[] idx = new int[rank];
      for (int i = 0; i < rank; i++)
	idx[i] = 0;

      do {
	latIndex.set(idx);
	lonIndex.set(idx);
	double lon = (lonArray.getDouble(lonIndex) * lonScale) + lonOffset;
	double lat = (latArray.getDouble(latIndex) * latScale) + latOffset;
	double data = java.lang.Double.NaN;
	if (dataVar != null) {
	  dataIndex.set(idx);
	  data = dataArray.getDouble(dataIndex);
	  // Missing values are compared before scaling, as missing_value is in the stored units of
	  // the variable. A NaN missing (no attribute) never equals anything, so no value is
	  // replaced.
	  if (data == missing) {
	    data = java.lang.Double.NaN;
	  }
	  // Scaling runs after the missing check; a NaN stays NaN through the multiply and add.
	  data = (data * dataScale) + dataOffset;
	}

	// All points of one load share the vars array; the constructor copies idx, which is needed
	// because idx is changed on every pass.
	RowPoint point = new RowPoint(lon, lat, vars, idx);
	if ((bounds == null) || bounds.contains(point)) {
	  results.add(new GeoPointSet(point));
	  // vals grows in step with results, so index i of one matches index i of the other.
	  vals.add(new java.lang.Double(data));
	}
	// minor perversity to loop indeces
	int j = rank - 1;
	idx[j]++; // innermost index always increments
	while ((j > 0) && (idx[j] >= shape[j])) {
	  idx[j--] = 0;
	  idx[j]++;
	}
      } while (idx[0] < shape[0]);

      // points and values are only assigned after the whole walk, so a failure part-way leaves
      // them empty.
      points = results.toArray(new GeoPointSet[0]);
      values = new double[points.length];
      for (int i = 0; i < points.length; i++) {
	values[i] = vals.get(i).doubleValue();
      }
    } catch (OutOfMemoryError oome) {
      // The user is told of the failure and nothing is registered or stored.
      System.gc();
      System.err.println("Out of Memory Error loading data");
      JOptionPane.showMessageDialog(this,
	  "Out of Memory Error loading " + dataset + "\n\n" + "Try a more restrictive region or"
	      + "rerun the program with a higher value for -Xmx",
	  "Out of memory", JOptionPane.ERROR_MESSAGE);
      return null;
    } catch (IOException ioe) {
      // Read failures are only printed; the empty-points check below then returns null.
      ioe.printStackTrace();
    }

    // Also returns null when the bounds exclude every point.
    if (points == null || points.length == 0) {
      return null;
    }

    removeDataSet(dataset);
    addDataSet(dataset);

    // The names stored here are the ones actually used, which may come from the dialog rather than
    // from the selection.
    loaded_.setProperty(prefix + "dataset", dataset);
    loaded_.setProperty(prefix + "latitude", latitude);
    loaded_.setProperty(prefix + "longitude", longitude);
    loaded_.setProperty(prefix + "variable", variable);
    loaded_.setProperty(prefix + "symbol", symbolP);

    ScaledColourTable colour = getColourTable(selection, prefix);

    // Adding the names used means the next load offers them in the combo boxes.
    addNewElement(latitudeColumn_, latitude);
    addNewElement(longitudeColumn_, longitude);
    addNewElement(variableColumn_, variable);

    // One colour per value, in the same order as points.
    Color[] colours = colour.getColourArray(values, false);
    // If no symbol's toString matches the stored name, symbol stays null.
    Symbol symbol = null;
    for (int i = 0; i < SampleSymbols.SYMBOLS.length; i++) {
      if (SampleSymbols.SYMBOLS[i].toString().equals(symbolP)) {
	symbol = SampleSymbols.SYMBOLS[i];
	break;
      }
    }
    Symbol[] symbols = {symbol};

    GeogPointDataLayer dataLayer = new GeogPointDataLayer(points, colours, null, symbols);

    synchronized (trackMap_) {
      // put returns any earlier layer for the same file, which is taken off region_ so a reload
      // replaces it instead of stacking a second layer.
      Object old = trackMap_.put(dataset, dataLayer);
      if (old != null)
	region_.removeDataLayer((DataLayer) old);
      trackMap_.put(dataset, dataLayer);
    }

    return dataLayer;
  }

  /**
   * Add a new element to a {@link DefaultComboBoxModel} if not already present.
   *   
   * @param model
   *            The model.
   * @param element
   *            The element.
   */
  protected void addNewElement(DefaultComboBoxModel model, String element) {
    // Null is ignored, and matching is case-insensitive, so "LAT" is not added when "lat" is
    // already present.
    if (element == null)
      return;

    int size = model.getSize();
    for (int i = 0; i < size; i++) {
      if (element.equalsIgnoreCase(model.getElementAt(i).toString()))
	return;
    }

    model.addElement(element);
  }

  @Override
  public JComponent getDisplay() {
    // Each call creates a new Display and registers it as a listener.
    Display display = new Display();
    addDataListener(display);
    return display;
  }

  /**
   * {@link LatLong} extension carrying a row index and some columns, primarily for use with
   * {@link GeoPointSet}s.
   */
  public static class RowPoint extends LatLong {
    /**
     * Shared by every point from one load; Display compares this reference to decide whether to
     * rebuild its fields.
     */
    protected Variable[] vars_;
    /**
     * The element's position in the variables, used as the read origin in getString.
     */
    protected int[]      index_;
    /**
     * Created on the first getString call and reused afterwards.
     */
    protected NumberFormat format_;

    /**
     * Constructor.
     * 
     * @param longitude
     *            The longitude.
     * @param latitude
     *            The latitude.
     * @param vars
     *            The variables providing the columns.
     * @param index
     *            The index of this point within the variables.
     */
    public RowPoint(double longitude, double latitude, Variable[] vars,
	int[] index) {
      super(longitude, latitude);
      vars_ = vars;
      index_ = (int[])index.clone();
    }

    /**
     * Get the names of the columns in this row.
     * 
     * @return The names.
     */
    public String[] getColumns() {
      // Names come back in vars_ order, the same index v that getString and getDescription take.
      String[] retval = new String[vars_.length];
      for (int i = 0; i < vars_.length; i++)
	retval[i] = vars_[i].getName();
      return retval;
    }

    /**
     * Get the value of the indexed column as a string.
     * 
     * @param v
     *            The index of the column.
     */
    public String getString(int v) {
      try {
	// The calculatd value is = scale_factor*value + add_offset.
	int[] shape = new int[index_.length];
	for (int i = 0; i < shape.length; i++)
	  shape[i] = 1;
	Array array = vars_[v].read(index_, shape);
	Index idx = array.getIndex();
	idx.set(0);
	
	DataType dt = vars_[v].getDataType();
	// Boolean and string variables are returned as they are, without scaling or fill checks.
	if(dt.equals(DataType.BOOLEAN)){
	  return "" + array.getBoolean(idx);
	}
	if(dt.equals(DataType.STRING)){
	  return "" + array.getChar(idx);
	}
	double val = array.getDouble(idx);
	double scale = 1.0;
	double offset = 0.0;
	double fill = java.lang.Double.NaN;
	// Attribute names are matched case-insensitively and string attributes are skipped; this uses
	// _FillValue rather than missing_value and compares it with the raw stored value, so a fill of
	// -999 and a raw -999 give an empty string.
	for (Iterator i = vars_[v].getAttributes().iterator(); i.hasNext();) {
	  Attribute attribute = (Attribute) i.next();
	  if (!attribute.isString()) {
	    if ("scale_factor".equalsIgnoreCase(attribute.getName()))
	      scale = attribute.getNumericValue().doubleValue();
	    if ("add_offset".equalsIgnoreCase(attribute.getName()))
	      offset = attribute.getNumericValue().doubleValue();
	    if ("_FillValue".equalsIgnoreCase(attribute.getName()))
	      fill = attribute.getNumericValue().doubleValue();
	  }
	}
	if(format_ == null){
	  format_ = NumberFormat.getInstance();
	  // The default-locale format keeps up to six fraction digits, so 12345.6789012 shows as
	  // "12,345.678901" under an English locale.
	  format_.setMaximumFractionDigits(6);
	}
	return (val == fill) ? "" : format_.format(offset + scale * val);
      } catch (InvalidRangeException e) {
	return e.toString();
      } catch (IOException e) {
	return e.toString();
      }
    }

    /**
     * Try to find a description of the indexed column.
     * 
     * @param v
     *            The index of the column.
     */
    public String getDescription(int v) {
      // Joins every non-empty string attribute as name=value separated by "; ", for example
      // "units=m; long_name=depth", and returns null when there are none.
      String retval = null;
      for (Iterator i = vars_[v].getAttributes().iterator(); i.hasNext();) {
	Attribute attribute = (Attribute) i.next();
	if (attribute.isString()) {
	  String att = attribute.getStringValue();
	  if(att != null && !"".equals(att)){
	    if(retval == null){
	      retval = attribute.getName() + "=" + att;
	    } else {
	      retval += "; " + attribute.getName() + "=" + att;
	    }
	  }
	}
      }
      return retval;
    }
  }

  /**
   * Component to view a {@link RowPoint} received via a DataView event.
   */
  public static class Display extends JComponent implements DataListener {
    /**
     * The last point shown; compared by reference in display.
     */
    protected RowPoint displayed_;
    protected JComponent labelPane_ = 
      new JPanel(new GridLayout(0, 1));
    protected JComponent valuePane_ =  
      new JPanel(new GridLayout(0, 1));
    /**
     * One field per column, rebuilt whenever a point with a different vars_ array arrives.
     */
    protected JTextField[] valueField_;
    
    /**
     * Constructor.
     */
    public Display(){
      Box mainPane = new Box(BoxLayout.X_AXIS);
      mainPane.add(labelPane_);
      mainPane.add(valuePane_);
      // A one-cell grid makes the scroll pane fill the whole component.
      setLayout(new GridLayout(1,1));
      add(new JScrollPane(mainPane));
    }
    
    /**
     * Display a {@link RowPoint} if it is different from the current one.
     * 
     * @param rp
     *            The new point.
     */
    public void display(RowPoint rp){
      // The same object, or a null point, leaves the current view unchanged.
      if(displayed_ == rp)
	return;
      if(rp == null)
	return;
      // When the new point shares the same column array, only the text is refreshed. A different
      // array rebuilds the labels and fields, and lays them out again.
      if(displayed_ != null && displayed_.vars_ == rp.vars_){
	// Both points share vars_, so the existing fields line up with the new point's columns by
	// index.
	for(int i=0; i<valueField_.length; i++){
	  valueField_[i].setText(rp.getString(i));
	}
	displayed_ = rp;
      } else {
	labelPane_.removeAll();
	valuePane_.removeAll();
	valueField_ = new JTextField[rp.vars_.length];
	for(int i=0; i<valueField_.length; i++){
	  labelPane_.add(new JLabel(rp.vars_[i].getName()));
	  valueField_[i] = new JTextField(rp.getString(i));
	  valueField_[i].setEditable(false);
	  valueField_[i].setToolTipText(rp.getDescription(i));
	  valuePane_.add(valueField_[i]);
	}
	// After removeAll and add, revalidate makes the new labels and fields lay out and repaint
	// shows them.
	revalidate();
	repaint();
	displayed_ = rp;
      }
    }

    @Override
    public void receive(Object o) {
      // Objects other than RowPoint are ignored.
      if(o instanceof RowPoint){
	display((RowPoint)o);
      }
    }
  }
}
