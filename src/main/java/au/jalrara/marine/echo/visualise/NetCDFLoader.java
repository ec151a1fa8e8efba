/*
 * Lets a user pick a NetCDF file, map its dimensions and variables onto time, longitude, latitude,
 * depth and data roles, and load the result as a layer of coloured map points. Choosing a file
 * calls examine, which fills the dimension combo models; changing a dimension calls updateVars,
 * which refills the variable models. getUserSelection turns those choices into properties keyed by
 * the file path, and loadDataSet reopens the file from those properties and walks every element of
 * the latitude and longitude arrays to build one point per element. Each point is a RowPoint that
 * can later read any same-sized variable at its own index, and Display shows those values when a
 * point is passed to it as data.
 */
package au.jalrara.marine.echo.visualise;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
 * A DataLoader for NetCDF files
 */
public class NetCDFLoader extends AbstractDataLoader {

  /**
   * Row indices into ROWS and into the second index of models_; DATA must stay last among the rows
   * that get a dimension, because examine fills only the rows below it.
   */
  public final static int TIME = 0;
  public final static int LONGITUDE = 1;
  public final static int LATITUDE = 2;
  public final static int DEPTH = 3;
  public final static int DATA = 4;

  /**
   * Its length sets how many combo columns exist; DIMENSION and VARIABLE are the indices of those
   * two columns, and LABELS is one past them for the label column.
   */
  public static final int SIDES[] = { LONGITUDE, LATITUDE };
  public static final int DIMENSION = 0;
  public static final int VARIABLE = 1;
  public static final int LABELS = 2;

  public static final String ROWS[] = { "Time", "Longitude", "Latitude",
      "Depth", "Data", };

  /**
   * Names offered in showType_; the SHOW_ constants below are positions in this array, and the
   * chosen name, not its index, is stored in the selection properties.
   */
  public static final String TYPES[] = { "points", "track", "data values",
      "intervals", "pies", "table" };

  public static final int SHOW_POINTS = 0;
  public static final int SHOW_TRACK = 1;
  public static final int SHOW_DATA = 2;
  public static final int SHOW_INTERVAL = 3;
  public static final int SHOW_PIES = 4;
  public static final int SHOW_TABLE = 5;

  /**
   * File opened by the last examine call; getVars and updateVars read its variable list, while
   * loadDataSet opens the file again by name.
   */
  protected NetcdfFile ncFile_;
  /**
   * Indexed [column][row]: models_[DIMENSION][row] holds the dimension choices and
   * models_[VARIABLE][row] the variable choices for that row.
   */
  protected DefaultComboBoxModel models_[][];
  protected JTextField fileName_;
  protected JList symbols_;
  protected JComboBox showType_;

  /**
   * Wraps a dimension so combo boxes show its name, and lets getDimension tell a real dimension
   * apart from the blank "" placeholder entry.
   */
  public class ListDimension {
    public ucar.nc2.Dimension dim;

    public ListDimension(ucar.nc2.Dimension d) {
      dim = d;
    }

    @Override
    public String toString() {
      return dim.getName();
    }
  }

  /**
   * Wraps a variable so combo boxes show its name; getVariable uses the type check to ignore any
   * other entries.
   */
  public class ListVariable {
    public Variable var;

    public ListVariable(Variable v) {
      var = v;
    }

    @Override
    public String toString() {
      return var.getName();
    }
  }

  public NetCDFLoader() {
    tabName_ = "NetCDF";
    tabTooltip_ = "NetCDF files";
    models_ = new DefaultComboBoxModel[SIDES.length][ROWS.length];

    // Builds one combo per row and column, laid out as three vertical columns: labels, dimension
    // choices and variable choices.
    JComboBox comboBoxes[][] = new JComboBox[SIDES.length][ROWS.length];
    JPanel comboPane[] = new JPanel[LABELS + 1];
    comboPane[LABELS] = new JPanel(new GridLayout(0, 1));
    for (int i = 0; i < LABELS; i++)
      comboPane[i] = new JPanel(new GridLayout(0, 1));

    for (int row = 0; row < ROWS.length; row++) {
      for (int side = 0; side < SIDES.length; side++) {
        models_[side][row] = new DefaultComboBoxModel();
        comboBoxes[side][row] = new JComboBox(models_[side][row]);
        // The Data row has no dimension choice, so a blank label keeps the grid rows aligned while
        // its combo is created but never shown.
        if (side == 0 && row == DATA) { // data variables
          comboPane[side].add(new JLabel(""));
          continue;
        }
        comboPane[side].add(comboBoxes[side][row]);
      }
      comboPane[LABELS].add(new JLabel(ROWS[row]));
      final int r = row;
      // Any change of a row's dimension refreshes that row's variable list, and through updateVars
      // the Data list too.
      comboBoxes[DIMENSION][row].addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          updateVars(r);
        }
      });
    }

    fileName_ = new JTextField("");
    fileName_.setToolTipText("Name of NetCDF file");
    fileName_.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        examine();
      }
    });
    // Unbounded maximum width lets the vertical box stretch the field sideways while keeping its
    // preferred height.
    Dimension fndim = fileName_.getPreferredSize();
    fndim.width = Integer.MAX_VALUE;
    fileName_.setMaximumSize(fndim);

    JButton browseButton = new JButton("Browse");
    browseButton.setToolTipText("Select NetCDF file");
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
    browseButton.setAlignmentX(1F); // right align, top align is default
    JComponent fieldPane = new Box(BoxLayout.X_AXIS);
    fieldPane.add(comboPane[LABELS]);
    fieldPane.add(comboPane[DIMENSION]);
    fieldPane.add(comboPane[VARIABLE]);

    symbols_ = new JList(SampleSymbols.SYMBOLS);
    symbols_.setToolTipText("Select a symbol to use to display this attribute");
    symbols_.setVisibleRowCount(4);
    symbols_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    symbols_.setCellRenderer(new SymbolRenderer());
    symbols_.setSelectedIndex(0);
    JLabel symbolLabel = new JLabel("Symbol:");
    symbolLabel.setLabelFor(symbols_);
    symbolLabel.setDisplayedMnemonic('Y');

    showType_ = new JComboBox(TYPES);
    showType_.setEditable(false);
    showType_.setToolTipText("Display data as");

    datasetTable_ = initDatasetTable(new TrackMapTableModel("Layer",
        true, true, true));

    datasetTable_.setToolTipText("Select Layer to view");
    // The selected row number is used as a position in trackMap_'s key order, so the table rows
    // must follow that order for the right dataset to be sent to listeners.
    datasetTable_.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent lse) {
            int first = datasetTable_.getSelectedRow();
            if (first >= 0)
              fireData(trackMap_.keySet().toArray()[first]);
          }
        });

    JComponent colourPane = initColourPane();

    JComponent boundPane = initBoundsPane();
    boundPane.setBorder(new TitledBorder("Geographic bounds"));

    loadButton_ = initLoadButton();
    removeDatasetButton_ = initRemoveDatasetButton();
    removeAllButton_ = initRemoveAllButton();
    cancelButton_ = initCancelButton();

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
   * Starts the chooser in the "mountpoint" system property when the field is empty, otherwise in
   * the typed directory or the parent of the typed file, then examines the chosen file once it is
   * approved.
   */
  protected void browsePressed() {
    String dir = fileName_.getText();
    if ("".equals(dir)) {
      dir = System.getProperty("mountpoint");
    } else {
      File d = new File(dir);
      if (!d.isDirectory())
        dir = d.getParent();
    }
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setDialogTitle("Select NetCDF file");

    chooser.addChoosableFileFilter(new FileFilter() {
      public String getDescription() {
        return "NetCDF file *.nc";
      }

      // Directories are accepted so the user can still navigate into them.
      public boolean accept(File f) {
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
      examine();
    }
  }

  /**
   * Opens the named file and rebuilds the dimension choices for the Time, Longitude, Latitude and
   * Depth rows; an open failure is printed and shown in an error dialog, leaving the models as
   * they were.
   */
  protected void examine() {
    String name = fileName_.getText();
    try {
      NetcdfFile nc = NetcdfFile.open(name);
      ncFile_ = nc;
      List dims = nc.getDimensions();
      // A file with no dimensions clears every dimension and variable list below Data.
      if (dims.isEmpty()) {
        for (int i = 0; i < DATA; i++) {
          for (int side = 0; side < SIDES.length; side++) {
            models_[side][i].removeAllElements();
          }
        }
        return;
      }

      // With exactly one dimension, only the Time row is offered it, since a single dimension can
      // only index a track.
      if (dims.size() == 1) {
        for (int i = 0; i < DATA; i++) {
          for (int side = 0; side < SIDES.length; side++) {
            models_[side][i].removeAllElements();
          }
        }
        ucar.nc2.Dimension dim = (ucar.nc2.Dimension)dims.get(0);
        ListDimension ldim = new ListDimension(dim);
        models_[DIMENSION][0].addElement(ldim);
        models_[DIMENSION][0].setSelectedItem(ldim);
        return;
      }
      // With several dimensions each row gets a leading "" entry meaning none, then every
      // dimension, preselecting one whose name matches the row label ignoring case; for example a
      // dimension named "lat" is not preselected for Latitude, but one named "latitude" is.
      for (int i = 0; i < DATA; i++) {
        models_[DIMENSION][i].removeAllElements();
        models_[DIMENSION][i].addElement("");
        for (Iterator it = dims.iterator(); it.hasNext();) {
          ListDimension ldim = new ListDimension((ucar.nc2.Dimension)it.next());
          models_[DIMENSION][i].addElement(ldim);
          if (ldim.toString().equalsIgnoreCase(ROWS[i]))
            models_[DIMENSION][i].setSelectedItem(ldim);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e, "NetCDF file error",
            JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Refills the variable list of the given row after its dimension changed, and for every row
   * except Depth also rebuilds the Data variable list from the current Time, Latitude and
   * Longitude choices.
   */
  protected void updateVars(int row) {
    ucar.nc2.Dimension dim = getDimension(row);
    ucar.nc2.Dimension timeDim = getDimension(TIME);
    ucar.nc2.Dimension latDim = getDimension(LATITUDE);
    ucar.nc2.Dimension lonDim = getDimension(LONGITUDE);
    // With no dimension chosen, latitude and longitude may still vary along the Time dimension, as
    // in a ship track, so those rows are offered the time-indexed variables.
    if (dim == null) {
      models_[VARIABLE][row].removeAllElements();
      if ((row == LONGITUDE || row == LATITUDE) && timeDim != null) {
        List vars = getVars(timeDim);
        addVars(vars, row);
      }
      if (row == TIME) {
        if (latDim == null)
          models_[VARIABLE][LATITUDE].removeAllElements();
        if (lonDim == null)
          models_[VARIABLE][LONGITUDE].removeAllElements();
      }
    } else {
      List vars = getVars(dim);
      addVars(vars, row);
      // Choosing a Time dimension also offers its variables for Latitude and Longitude while those
      // rows have no dimension of their own.
      if (row == TIME) {
        if (latDim == null)
          addVars(vars, LATITUDE);
        if (lonDim == null)
          addVars(vars, LONGITUDE);
      } 
    }
    if (row != DEPTH) {
      models_[VARIABLE][DATA].removeAllElements();
      // When both latitude and longitude dimensions are set, Data is offered only variables whose
      // dimension list contains this row's dimension more than once; otherwise, with a Time
      // dimension, it is offered the time-indexed variables.
      if (latDim != null && lonDim != null) {
        List vars = ncFile_.getVariables();
        for (Iterator vit = vars.iterator(); vit.hasNext();) {
          Variable var = (Variable)vit.next();
          List dims = var.getDimensions();
          int count = 0;
          for (Iterator dit = dims.iterator(); dit.hasNext();) {
            ucar.nc2.Dimension d = (ucar.nc2.Dimension)dit.next();
            if (d.equals(dim))
              count++;
          }
          if (count > 1) {
            ListVariable lvar = new ListVariable(var);
            models_[VARIABLE][DATA].addElement(lvar);
          }
        }
      } else if (timeDim != null) {
        List vars = getVars(timeDim);
        addVars(vars, DATA);
      }
    }
  }

  /**
   * Collects every variable of the open file that lists the given dimension; a variable listing it
   * twice is added twice, and with no open file the list is empty.
   */
  protected List getVars(ucar.nc2.Dimension dim) {
    ArrayList retval = new ArrayList();
    if (ncFile_ != null) {
      List vars = ncFile_.getVariables();
      for (Iterator vit = vars.iterator(); vit.hasNext();) {
        Variable var = (Variable)vit.next();
        List dims = var.getDimensions();
        for (Iterator dit = dims.iterator(); dit.hasNext();) {
          ucar.nc2.Dimension d = (ucar.nc2.Dimension)dit.next();
          if (d.equals(dim))
            retval.add(var);
        }
      }
      return retval;
    }
    return retval;
  }

  /**
   * Returns null when nothing or the "" placeholder is selected, so callers treat both as no
   * dimension.
   */
  protected ucar.nc2.Dimension getDimension(int row) {
    ucar.nc2.Dimension retval = null;
    Object dim = models_[DIMENSION][row].getSelectedItem();
    if (dim != null && dim instanceof ListDimension) {
      retval = ((ListDimension)dim).dim;
    }
    return retval;
  }

  protected Variable getVariable(int row) {
    Variable retval = null;
    Object var = models_[VARIABLE][row].getSelectedItem();
    if (var != null && var instanceof ListVariable) {
      retval = ((ListVariable)var).var;
    }
    return retval;
  }

  /**
   * Replaces the row's variable choices, preselecting one whose name equals the row label ignoring
   * case, such as "Longitude" for the Longitude row.
   */
  protected void addVars(List vars, int row) {
    models_[VARIABLE][row].removeAllElements();
    for (Iterator vit = vars.iterator(); vit.hasNext();) {
      ListVariable lvar = new ListVariable((Variable)vit.next());
      models_[VARIABLE][row].addElement(lvar);
      if (lvar.toString().equalsIgnoreCase(ROWS[row]))
        models_[VARIABLE][row].setSelectedItem(lvar);
    }
  }

  @Override
  protected Properties getUserSelection() {
    String dataset  = fileName_.getText();
    String symbol = String.valueOf(symbols_.getSelectedValue());
    String prefix = ident_ + "." + dataset + ".";
    Properties retval = new Properties();
    retval.setProperty(ident_ + ".datasets", dataset);
    retval.setProperty(prefix + "symbol", symbol);
    retval.setProperty(prefix + "type", TYPES[showType_.getSelectedIndex()]);

    // Common settings such as the colour table
    getColourTableSelection(retval, prefix );

    for (int i = 0; i < ROWS.length; i++) {
      ucar.nc2.Dimension dim = getDimension(i);
      if (dim != null)
        retval.setProperty(prefix + "dimension." + ROWS[i], dim.getName());
      Variable var = getVariable(i);
      if (var != null)
        retval.setProperty(prefix + "variable." + ROWS[i], var.getName());
    }
    return retval;
  }

  @Override
  protected DataLayer loadDataSet(Properties selection, String dataset) throws
      InterruptedException {
    String prefix = ident_ + "." + dataset + ".";
    // A name missing from the properties is null here, which makes findVariable fail below and
    // leads to the column dialog.
    String latitude = selection.getProperty(prefix + "variable." + ROWS[LATITUDE]);
    String longitude = selection.getProperty(prefix + "variable." + ROWS[LONGITUDE]);
    String variable = selection.getProperty(prefix + "variable." + ROWS[DATA]);
    String symbolP = selection.getProperty(prefix + "symbol");
    GeoBounds bounds = getBounds(selection, prefix+"bounds");
    double[] values = new double[0];
    GeoPointSet[] points = new GeoPointSet[0];
    try {
      NetcdfFile nc = NetcdfFile.open(dataset);
      Variable latVar = nc.findVariable(latitude);
      Variable lonVar = nc.findVariable(longitude);
      Variable dataVar = nc.findVariable(variable);
      // If any of the three variables cannot be found, the user is asked to choose them from the
      // file's variables in a modal dialog.
      if (latVar == null || lonVar == null || dataVar == null) {
        Vector<String> reals = new Vector<String>();
        Vector<String> numerics = new Vector<String>();
        numerics.add("");
        // numerics holds every non-boolean, non-string variable, after a leading "" that lets the
        // data variable be left empty; reals holds float or double variables and any variable with
        // a scale_factor, as candidates for coordinates.
        for (Iterator it = nc.getVariables().iterator(); it.hasNext(); ) {
          Variable v = (Variable)it.next();
          DataType dt = v.getDataType();
          if (dt.equals(DataType.BOOLEAN) || dt.equals(DataType.STRING))
            continue;
          numerics.add(v.getName());
          if (dt.equals(DataType.FLOAT) || dt.equals(DataType.DOUBLE)) {
            reals.add(v.getName());
            continue;
          }
          Attribute att = v.findAttribute("scale_factor");
          if (att != null)
            reals.add(v.getName());
        }
        // At least two real-valued variables are needed, one each for latitude and longitude.
        if (reals.size() < 2) {
          JOptionPane.showMessageDialog(this,
              "No suitable columns for latitude and longitude",
              "Could not find columns",
              JOptionPane.ERROR_MESSAGE,
              null);
          return null;
        }
        final JComboBox latbox = new JComboBox(reals);
        latbox.setSelectedItem(latitude);
        final JComboBox lonbox = new JComboBox(reals);
        lonbox.setSelectedItem(longitude);
        final JComboBox varbox = new JComboBox(numerics);
        varbox.setSelectedItem(variable);
        JPanel labelPane = new JPanel( new GridLayout(0,1));
        JPanel valuePane = new JPanel( new GridLayout(0,1));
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
        // One-element array so the listeners can change the flag; it starts true so closing the
        // dialog window counts as cancelling.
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
        JComponent titlePane = new JPanel( new FlowLayout());
        titlePane.add(new JLabel("Please select which columns to use: "));
        JComponent buttonPane = new JPanel( new FlowLayout());
        buttonPane.add(ok);
        buttonPane.add(cancel);
        Box dialogPane = new Box(BoxLayout.Y_AXIS);
        dialogPane.setOpaque(true);
        dialogPane.add(titlePane);
        dialogPane.add(boxPane);
        dialogPane.add(buttonPane);
        dialog.getContentPane().add(dialogPane, BorderLayout.CENTER);
        dialog.pack();
        // The dialog is modal, so this call blocks until OK or Cancel disposes it.
        dialog.setVisible(true);
        if (cancelFlag[0]) // Cancelled
          return null;
        latitude = latbox.getSelectedItem().toString();
        longitude = lonbox.getSelectedItem().toString();
        variable = varbox.getSelectedItem().toString();
        latVar = nc.findVariable(latitude);
        lonVar = nc.findVariable(longitude);
        dataVar = nc.findVariable(variable);
        // An empty data choice leaves dataVar null, which is allowed: points are then loaded with
        // NaN values.
        if (latVar == null || lonVar == null)
          return null;
      }
      Vector<GeoPointSet<LatLong>> results = new Vector<GeoPointSet<LatLong>>();
      Vector<java.lang.Double> vals = new Vector<java.lang.Double>();
      Array lonArray = lonVar.read();
      Array latArray = latVar.read();
      Array dataArray = dataVar == null ? null : dataVar.read();
      Index lonIndex = lonArray.getIndex();
      Index latIndex = latArray.getIndex();
      Index dataIndex = dataVar == null ? null : dataArray.getIndex();
      double lonOffset = 0;
      double lonScale = 1;
      double latOffset = 0;
      double latScale = 1;
      double dataOffset = 0;
      double dataScale = 1;
      // Packed values are unpacked as stored * scale_factor + add_offset, defaulting to scale 1
      // and offset 0; for example, stored 4500 with scale 0.01 and offset 100 gives 145.
      Attribute lonO = lonVar.findAttribute("add_offset");
      if (lonO != null)
        lonOffset = lonO.getNumericValue().doubleValue();
      Attribute lonS = lonVar.findAttribute("scale_factor");
      if (lonS != null)
        lonScale = lonS.getNumericValue().doubleValue();
      Attribute latO = latVar.findAttribute("add_offset");
      if (latO != null)
        latOffset = latO.getNumericValue().doubleValue();
      Attribute latS = latVar.findAttribute("scale_factor");
      if (latS != null)
        latScale = latS.getNumericValue().doubleValue();
      if (dataVar != null) {
        Attribute dataO = dataVar.findAttribute("add_offset");
        if (dataO != null)
          dataOffset = dataO.getNumericValue().doubleValue();
        Attribute dataS = dataVar.findAttribute("scale_factor");
        if (dataS != null)
          dataScale = dataS.getNumericValue().doubleValue();
      }
      // NaN by default, and since nothing equals NaN, no stored value is treated as missing unless
      // the attribute exists.
      double missing = java.lang.Double.NaN;
      if (dataVar != null) {
        Attribute miss = dataVar.findAttribute("missing_value");
        if (miss != null)
            missing = miss.getNumericValue().doubleValue();

      }
      // Latitude and longitude are read element by element with the same index, so their element
      // counts must match, and the data variable must match them as well.
      if (lonIndex.getSize() != latIndex.getSize()) {
        JOptionPane.showMessageDialog(this,
            latitude + " and " + longitude +
            " are not the same length",
            "Variable mismatch",
            JOptionPane.ERROR_MESSAGE,
            null);
        return null;
      }
      if (dataVar != null && dataIndex.getSize() != latIndex.getSize()){
        JOptionPane.showMessageDialog(this,
            latitude + " and " + longitude +
            " are not the same length as " + variable,
            "Variable mismatch",
            JOptionPane.ERROR_MESSAGE,
            null);
        return null;
      }
      // Every variable with as many elements as the longitude variable becomes a column for the
      // point detail display, in file order.
      Vector<Variable> variables = new Vector<Variable>();
      for (Iterator it = nc.getVariables().iterator(); it.hasNext(); ) {
        Variable v = (Variable)it.next();
        if (v.getSize() == lonVar.getSize()) {
          variables.add(v);
        }
      }
      Variable[] vars = variables.toArray(new Variable[0]);
      // The walk uses the latitude array's shape, and the same index tuple is applied to the
      // longitude and data arrays.
      int rank = latIndex.getRank();
      int[] shape = latIndex.getShape();
      int[] idx = new int[rank];

      for (int i = 0; i < rank; i++)
        idx[i] = 0;
      // Visits every index tuple once in row-major order and keeps only points inside the bounds,
      // or all points when no bounds were given.
      do {
        latIndex.set(idx);
        lonIndex.set(idx);
        double lon = lonArray.getDouble(lonIndex) * lonScale + lonOffset;
        double lat = latArray.getDouble(latIndex) * latScale + latOffset;
        double data = java.lang.Double.NaN;
        if (dataVar != null) {
          dataIndex.set(idx);
          data = dataArray.getDouble(dataIndex);
          // missing_value is in the stored units, so it is compared before unpacking. Comparing
          // against NaN is always false. So when there is no missing_value attribute, no data value
          // is ever replaced here.
          if (data == missing)
            data = java.lang.Double.NaN;
          data = data * dataScale + dataOffset;
        }
        // RowPoint copies idx, which is needed because idx keeps changing as the loop advances.
        LatLong point = new RowPoint(lon, lat, vars, idx);
        if (bounds == null || bounds.contains(point)) {
          results.add(new GeoPointSet(point));
          vals.add(new java.lang.Double(data));
        }
        // increment index
        int j = rank - 1;
        idx[j]++;
        while (j > 0 && idx[j] >= shape[j]) {
          idx[j--] = 0;
          idx[j]++;
        }
      } while (idx[0] < shape[0]);
      // points and values stay parallel: entry i of each came from the same kept element.
      points = results.toArray( new GeoPointSet[0]);
      values = new double[points.length];
      for (int i = 0; i < points.length; i++)
        values[i] = vals.get(i).doubleValue();
    } catch (OutOfMemoryError oome) {
      System.gc();
      System.err.println("Out of Memory Error loading data");
      JOptionPane.showMessageDialog(this,
          "Out of Memory Error loading " + dataset +
          "\n\nTry a more restrictive region or" +
          "rerun the program with a higher value for -Xmx",
          "Out of memory",
          JOptionPane.ERROR_MESSAGE,
          null);
      return null;
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    // An empty result, including when no point falls inside the bounds, loads no layer.
    if (points == null || points.length == 0)
      return null;
    removeDataSet(dataset);
    addDataSet(dataset);
    // The names recorded are the ones actually used, including any picked in the column dialog.
    loaded_.setProperty(prefix + "dataset", dataset);
    loaded_.setProperty(prefix + "variable." + ROWS[LATITUDE], latitude);
    loaded_.setProperty(prefix + "variable." + ROWS[LONGITUDE], longitude);
    loaded_.setProperty(prefix + "variable." + ROWS[DATA], variable);
    loaded_.setProperty(prefix + "symbol", symbolP);
    ScaledColourTable colour = getColourTable(selection, prefix );
    // One colour per value, taken from the configured colour table.
    Color[] colours = colour.getColourArray(values, false);
    Symbol symbol = null;
    // The symbol is matched by its display text; if no sample symbol matches, the layer gets a
    // null symbol.
    for (int i = 0; i < SampleSymbols.SYMBOLS.length; i++)
      if (SampleSymbols.SYMBOLS[i].toString().equals(symbolP)) {
        symbol = SampleSymbols.SYMBOLS[i];
        break;
      }
    Symbol[] symbols = new Symbol[] { symbol };      
    GeogPointDataLayer dataLayer = new GeogPointDataLayer(points,
        colours, null, symbols);
    // Replacing an existing layer for the same file removes the old one from the map region before
    // the new one takes its place.
    synchronized (trackMap_) {
      Object old = trackMap_.put(dataset, dataLayer);
      if (old != null)
        region_.removeDataLayer((DataLayer)old);
      trackMap_.put(dataset, dataLayer);
    }
    return dataLayer;
  }

  /**
   * Adds the text only if it is non-null and no existing entry has the same text ignoring case.
   */
  protected void addNewElement(DefaultComboBoxModel model, String element) {
    if (element == null)
      return;
    int size = model.getSize();
    for (int i = 0; i < size; i++)
      if (element.equalsIgnoreCase(model.getElementAt(i).toString()))
        return;
    model.addElement(element);
  }

  /**
   * A map point that remembers its element index and the variables of matching size, so the detail
   * display can read each variable's value at that index on demand.
   */
  public static class RowPoint extends LatLong {

    protected Variable[] vars_;
    protected int[] index_;
    protected NumberFormat format_;

    public RowPoint(double longitude, double latitude, Variable[] vars, int[] index) {
      super(longitude, latitude);
      vars_ = vars;
      index_ = (int[]) index.clone();
    }

    /**
     * Reads one element of variable v at this point's index using an all-ones shape, then unpacks
     * it as offset + scale * value with up to six decimals; for example, stored 1234 with scale
     * 0.01 and offset 10 gives "22.34". A value equal to _FillValue, compared before unpacking,
     * gives "", and read errors, such as a variable whose rank differs from the index, come back
     * as their message text.
     */
    public String getString(int v) {
      try {
        int shape[] = new int[index_.length];
        int origin[] = new int[index_.length];
        for (int i = 0; i < shape.length; i++) {
          shape[i] = 1;
          origin[i] = 0;
        }
        // The returned array holds one element, so it is addressed at origin zero rather than at
        // index_.
        Array array = vars_[v].read(index_, shape);
        Index idx = array.getIndex();
        idx.set(origin);
        DataType dt = vars_[v].getDataType();
        if (dt.equals(DataType.BOOLEAN))
          return "" + array.getBoolean(idx);
        if (dt.equals(DataType.STRING))
          return "" + array.getChar(idx);
        double val = array.getDouble(idx);
        double scale = 1;
        double offset = 0;
        double fill = java.lang.Double.NaN;
        for (Iterator it = vars_[v].getAttributes().iterator(); it.hasNext(); ) {
          Attribute a = (Attribute)it.next();
          if (a.isString())
            continue;
          if ("scale_factor".equalsIgnoreCase(a.getName()))
            scale = a.getNumericValue().doubleValue();
          if ("add_offset".equalsIgnoreCase(a.getName()))
            offset = a.getNumericValue().doubleValue();
          if ("_FillValue".equalsIgnoreCase(a.getName()))
            fill = a.getNumericValue().doubleValue();
        }
        // Created on first use and kept for later calls on this point, formatting in the default
        // locale.
        if (format_ == null) {
          format_ = NumberFormat.getInstance();
          format_.setMaximumFractionDigits(6);
        }
        return (val == fill ? "" : format_.format(offset + scale * val));
      } catch (InvalidRangeException e) {
        return e.toString();
      } catch (IOException e) {
        return e.toString();
      }
    }

    /**
     * Joins the non-empty string attributes of variable v as "name=value; name=value", or returns
     * null when there are none; Display uses it as the field's tooltip.
     */
    public String getDescription(int v) {
      String retval = null;
      for (Iterator it = vars_[v].getAttributes().iterator(); it.hasNext(); ) {
        Attribute a = (Attribute)it.next();
        if (!a.isString())
          continue;
        String att = a.getStringValue();
        if (att == null || "".equals(att))
          continue;
        if (retval == null) 
          retval = a.getName()+"="+att;
        else
          retval += "; " + a.getName()+"="+att;
      }
      return retval;
    }

    public String[] getColumns() {
      String[] retval = new String[vars_.length];
      for (int i = 0; i < vars_.length; i++) {
        retval[i] = vars_[i].getName();
      }
      return retval;
    }
  }

  /**
   * Shows one labelled, read-only field per column for the point it receives as data.
   */
  public static class Display extends JComponent implements DataListener {
    protected RowPoint displayed_;
    protected JComponent labelPane_ = new JPanel( new GridLayout(0,1));
    protected JComponent valuePane_ = new JPanel( new GridLayout(0,1));
    protected JTextField valueField_[];

    public Display() {
      Box mainPane = new Box(BoxLayout.X_AXIS);
      mainPane.add(labelPane_);
      mainPane.add(valuePane_);
      setLayout( new GridLayout(1,1));
      add(new JScrollPane(mainPane));
    }

    /**
     * Ignores null and the point already shown; for a point sharing the same column array, which
     * holds for all points from one load, only the field texts are updated, otherwise labels and
     * fields are rebuilt.
     */
    public void display(final RowPoint rp) {
      if (displayed_ == rp)
        return;
      if (rp == null)
        return;
      if (displayed_ != null && displayed_.vars_ == rp.vars_) {
        for (int i = 0; i < valueField_.length; i++)
          valueField_[i].setText(rp.getString(i));
        displayed_ = rp;
        return;
      }
      labelPane_.removeAll();
      valuePane_.removeAll();
      valueField_ = new JTextField[rp.vars_.length];
      for (int i = 0; i < valueField_.length; i++) {
        labelPane_.add(new JLabel(rp.vars_[i].getName()));
        valueField_[i] = new JTextField(rp.getString(i));
        valueField_[i].setEditable(false);
        valueField_[i].setToolTipText(rp.getDescription(i));
        valuePane_.add( valueField_[i] );
      }
      revalidate();
      repaint();
      displayed_ = rp;
    }

    /**
     * Anything other than a RowPoint is ignored.
     */
    public void receive(Object o) {
      if (o instanceof RowPoint)
        display((RowPoint) o);
    }
  }

  /**
   * Each call creates a new Display and registers it, so every returned view follows the selected
   * points.
   */
  public JComponent getDisplay() {
    Display display = new Display();
    addDataListener(display);
    return display;
  }

}
