/*
 * Holds one row of the indices table, the values for one layer, interval and sub layer, and a
 * Swing panel that shows them. The two getIndices methods build a select with optional where
 * filters and walk the ResultSet. Each row goes to getIndex, which copies the columns and attaches
 * the caller's Layer and Interval. Writing goes the other way: save binds fields into one
 * PreparedStatement kept in static fields for the last connection used, and saveInsert builds
 * literal SQL text. Display keeps one set of read-only text fields, lays them out by detail level
 * in build, fills them in display, and opens linked detail windows on click.
 */
package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.esms.ClassWorksheet;
import au.jalrara.marine.echo.esms.Cruise;
import au.jalrara.marine.echo.esms.Survey;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Descriptor class for a single layer index.
 *
 **/

public class Index {
  /** The connection the cached insert statement was prepared on, and the insert statement. */
  protected static Connection conn__;
  /**
   * Shared by every Index instance. getInsert replaces it whenever a different Connection object
   * is passed, so conn__ and ins__ always describe the last connection used.
   */
  protected static PreparedStatement ins__;

  /**
   * The ID of the layer.
   */
  protected int layer_id_;

  /**
   * The interval number of the layer.  Starts at 1.
   */
  protected int interval_id_;

  /**
   * The sub-layer number of the layer.  Starts at 0.
   */
  protected int sub_layer_;

  /**
   * The raw index for the layer.
   */
  protected double sa_;

  /**
   * The index for the layer.
   */
  protected double sa2_;

  /**
   * The standard deviation for the layer.
   */
  protected double std_dev_;

  /**
   * The mean depth of the layer.
   */
  protected double mean_depth_;

  /**
   * The mean height of the layer.
   */
  protected double mean_height_;

  /**
   * The count of sounder pixels contributing to the Sa.
   */
  protected int pixels_;

  /**
   * The count of pings contributing to the Sa.
   */
  protected int pings_;

  /**
   * A code describing the accuracy of the Sa.
   */
  protected int quality_;

  /**
   * Object form of the layer. It can be null while layer_id_ is set, because setLayer(int) and
   * getIndex with a null layer fill only the ID.
   */
  protected Layer layer_;

  /**
   * Object form of the interval. It is null for rows read by the one-argument-layer getIndices,
   * and setInterval(int) leaves it untouched.
   */
  protected Interval interval_;

  /**
   * Create an Index object from a ResultSet.
   *
   * @param conn The database connection to use.
   * @param layer The Layer point to.
   * @param interval The Interval point to if one is required, may be null.
   * @param rs The ResultSet to extract data from.
   *
   * @return A filled in Instance.
   */
  public static Index getIndex(Connection conn, Layer layer,
                               Interval interval, ResultSet rs) {
    // The protected no-arg constructor leaves every field at its Java default (0, 0.0, null) until
    // the columns are copied in.
    Index retval = new Index();

    // The sa column feeds sa_ while the sa_ column feeds sa2_; both insert statements below use
    // the same mapping.
    try {
      retval.layer_id_ = rs.getInt("layer_id");
      retval.interval_id_ = rs.getInt("interval_id");
      retval.sub_layer_ = rs.getInt("sub_layer");
      retval.sa_ = rs.getDouble("sa");
      retval.sa2_ = rs.getDouble("sa_");
      retval.std_dev_ = rs.getDouble("std_dev");
      retval.mean_depth_ = rs.getDouble("mean_depth");
      retval.mean_height_ = rs.getDouble("mean_height");
      retval.pixels_ = rs.getInt("pixels");
      retval.pings_ = rs.getInt("pings");
      retval.quality_ = rs.getInt("quality");
    }
    catch (SQLException e) {
      // Walks the chain of SQL exceptions. Any fields not yet read keep their defaults, and the
      // partly filled object is still returned.
      for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
        sqle.printStackTrace();
    }

    retval.layer_ = layer;
    retval.interval_ = interval;

    // A mismatch is only logged. The row keeps the ID from the database while layer_ points at the
    // passed Layer.
    if (layer != null && retval.layer_id_ != layer.getID())
      System.err.println("Index.getIndex: layer ID inconsistant: " +
                         retval.layer_id_ + " != " + layer.getID());

    if (interval != null && retval.interval_id_ != interval.getID())
      System.err.println("Index.getIndex: interval ID inconsistant: " +
                         retval.interval_id_ + " != " + interval.getID());

    return retval;
  }

  /**
   * Create an array of Indices.
   *
   * @param conn The database connection to use.
   * @param layer The layer to get indices for or null.
   *
   * @return A bag of Indices (hopefully ordered by interval) or null?
   */
  public static Index[] getIndices(Connection conn, Layer layer)
                                                   throws SQLException {
    try {
      // A null connection returns null without querying. SQL failures also return null after
      // printing, while a query with no rows returns an empty array.
      if (conn == null)
        return null;

      Statement query = conn.createStatement();
      String q =
        "select * from indices";

      // With layer 7 the text becomes "select * from indices where layer_id = 7 order by
      // interval_id "; a null layer selects every row.
      if (layer != null)
        q += " where layer_id = " + layer.getID();

      q += " order by interval_id ";

      ResultSet rs = query.executeQuery(q);
      Collection<Index> indices = new Vector<Index>();

      while (rs.next()) {
        // The interval is passed as null, so these indices carry no Interval object and the
        // interval ID check in getIndex is skipped.
        Index index = Index.getIndex(conn, layer, null, rs);
        indices.add(index);
      }

      rs.close();
      query.close();
      // The Vector keeps ResultSet order, so the array is in interval_id order.
      return indices.toArray(new Index[0]);
    }
    catch (SQLException e) {
      for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
        sqle.printStackTrace();

      return null;
    }
  }

  /**
   * Create an array of Indices.
   *
   * @param conn The database connection to use.
   * @param layer The layer to get index for, may be null.
   * @param interval The interval for index, may be null.
   * @param sublayer The sub layer for index, < 0 to get all.
   *
   * @return A bag of Indices (hopefully ordered by interval) or null?
   */
  public static Index[] getIndices(Connection conn, Layer layer,
                                   Interval interval, int sublayer)
                                                   throws SQLException {
    try {
      if (conn == null)
        return null;

      Statement query = conn.createStatement();
      // constraint stays null until the first filter is added, which tells each later filter
      // whether it needs an " and " prefix.
      String constraint = null;

      if (layer != null)
        constraint = " layer_id = " + layer.getID();

      if (interval != null) {
        if (constraint == null)
          constraint = "";
        else
          constraint += " and ";

        constraint += " interval_id = " + interval.getID();
      }

      // Any negative sublayer means all sub layers. For layer 7, no interval and sublayer 2 the
      // clause is " layer_id = 7 and  sub_layer = 2"; with no filters there is no where clause at
      // all.
      if (sublayer >= 0) {
        if (constraint == null)
          constraint = "";
        else
          constraint += " and ";

        constraint += " sub_layer = " + sublayer;
      }

      String q =
        "select * from indices";

      if (constraint != null)
        q += " where " + constraint;

      q += " order by interval_id ";

      ResultSet rs = query.executeQuery(q);
      Collection<Index> indices = new Vector<Index>();

      while (rs.next()) {
        // The same interval object is attached to every row returned; when interval is null the
        // rows get none and no ID check is made.
        Index index = Index.getIndex(conn, layer, interval, rs);
        indices.add(index);
      }

      rs.close();
      query.close();
      return indices.toArray(new Index[0]);
    }
    catch (SQLException e) {
      for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
        sqle.printStackTrace();

      // As in the other getIndices, errors are printed and turned into a null result, not thrown.
      return null;
    }
  }

  /**
   * Get a statement to save index data.
   *
   * @param conn The database connection.
   *
   * @return The PreparedStatement.
   */
  protected static PreparedStatement getInsert(Connection conn)
                                                      throws SQLException {
    // Compares by reference. On first use conn__ is null, so any real connection prepares the
    // statement; a null conn on first use matches and returns the still-null ins__.
    if (conn != conn__) {
      // Closes the statement prepared on the previous connection before it is replaced.
      if (ins__ != null)
        ins__.close();

      // The eleven placeholders are bound by position in save, in exactly this column order.
      ins__ =
        conn.prepareStatement("insert into indices (layer_id, interval_id, " +
                              "sub_layer, sa, sa_, std_dev, " +
                              "mean_depth, mean_height, pixels, pings, " +
                              "quality) values " +
                              "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

      conn__ = conn;
    }

    return ins__;
  }

  /**
   * Leaves layer, interval and sub layer IDs at 0 and quality at 0. save and saveInsert reject a
   * layer or interval of 0, so setLayer and setInterval must be called before saving.
   */
  public Index(double sa, double saStar, double stdDev,
               double depth, double height, int pixels, int pings) {
    sa_ = sa;
    sa2_ = saStar;
    std_dev_ = stdDev;
    mean_depth_ = depth;
    mean_height_ = height;
    pixels_ = pixels;
    pings_ = pings;
  }

  /**
   * Used by getIndex, which fills the fields straight from a ResultSet.
   */
  protected Index() {

  }

  /**
   * Sets only the ID; layer_ keeps whatever object it held before.
   */
  public void setLayer(int layerID) {
    layer_id_ = layerID;
  }

  /**
   * A null layer sets the ID to -1, which save and saveInsert then reject.
   */
  public void setLayer(Layer layer) {
    layer_ = layer;

    if (layer == null)
      layer_id_ = -1;
    else
      layer_id_ = layer.getID();
  }

  /**
   * The sequence number is stored as interval_id_, the value save requires to be at least 1.
   */
  public void setInterval(int sequenceNo) {
    interval_id_ = sequenceNo;
  }

  /**
   * A null interval sets the ID to -1, so a later save fails its interval check.
   */
  public void setInterval(Interval interval) {
    interval_ = interval;

    if (interval == null)
      interval_id_ = -1;
    else
      interval_id_ = interval.getID();
  }

  public void setSubLayer(int subLayer) {
    sub_layer_ = subLayer;
  }

  /**
   * Writes this index through the shared prepared insert. The ID checks throw before any database
   * work is done; SQL errors raised by the insert itself are printed and then rethrown to the
   * caller.
   */
  public void save(Connection conn) throws SQLException {
    // Interval numbers start at 1 and sub layers at 0, per the field notes, which is why the
    // bounds differ.
    if (layer_id_ < 1)
      throw new SQLException("Index.save layer ID not defined.");

    if (interval_id_ < 1)
      throw new SQLException("Index.save interval number not defined.");

    if (sub_layer_ < 0)
      throw new SQLException("Index.save sub layer number not defined.");

    try {
      // The cached statement is reused, so all eleven parameters are set on every call to
      // overwrite the previous save's values.
      PreparedStatement ins = getInsert(conn);

      ins.setInt(1, layer_id_);
      ins.setInt(2, interval_id_);
      ins.setInt(3, sub_layer_);
      // NaN values are stored as SQL NULL
      if (Double.isNaN(sa_)) ins.setNull(4, java.sql.Types.NUMERIC);
      else ins.setDouble(4, sa_);
      if (Double.isNaN(sa2_)) ins.setNull(5, java.sql.Types.NUMERIC);
      else ins.setDouble(5, sa2_);
      if (Double.isNaN(std_dev_)) ins.setNull(6, java.sql.Types.NUMERIC);
      else ins.setDouble(6, std_dev_);
      if (Double.isNaN(mean_depth_)) ins.setNull(7, java.sql.Types.NUMERIC);
      else ins.setDouble(7, mean_depth_);
      if (Double.isNaN(mean_height_)) ins.setNull(8, java.sql.Types.NUMERIC);
      else ins.setDouble(8, mean_height_);
      // Counts and quality are written as they stand, with no null mapping.
      ins.setInt(9, pixels_);
      ins.setInt(10, pings_);
      ins.setInt(11, quality_);

      // Any row count other than one is only logged; the method still returns normally.
      if (ins.executeUpdate() != 1)
        System.err.println("Index.save executeUpdate did not return 1");
    }
    catch (SQLException e) {
      for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
        sqle.printStackTrace();

      // After printing, the original exception goes back to the caller.
      throw e;
    }
  }

  /**
   * Updates the database with the current data.
   * This version does the update with a standard insert statement;
   *
   * @param conn The database conneciton to use.
   */
  public void saveInsert(Connection conn) throws SQLException {
    // Same ID checks as save, made before any SQL text is built.
    if (layer_id_ < 1)
      throw new SQLException("Index.save layer ID not defined.");

    if (interval_id_ < 1)
      throw new SQLException("Index.save interval number not defined.");

    if (sub_layer_ < 0)
      throw new SQLException("Index.save sub layer number not defined.");

    // Column names and values are appended in step so each name lines up with its value. For layer
    // 3, interval 5, sub layer 0 and a NaN sa, the values start "3, 5, 0, NULL".
    StringBuffer column = new StringBuffer("");
    StringBuffer values = new StringBuffer("");

    column.append("layer_id");
    values.append(layer_id_);

    column.append(", interval_id");
    values.append(", " + interval_id_);

    column.append(", sub_layer");
    values.append(", " + sub_layer_);

    column.append(", sa");
    values.append(", " + sqlDouble(sa_));

    column.append(", sa_");
    values.append(", " + sqlDouble(sa2_));

    column.append(", std_dev");
    values.append(", " + sqlDouble(std_dev_));

    column.append(", mean_depth");
    values.append(", " + sqlDouble(mean_depth_));

    column.append(", mean_height");
    values.append(", " + sqlDouble(mean_height_));

    column.append(", pixels");
    values.append(", " + pixels_);

    column.append(", pings");
    values.append(", " + pings_);

    column.append(", quality");
    values.append(", " + quality_);

    String insert = "insert into indices (" + column + ")" +
                    " values (" + values + ")";

    // Declared outside the try so the catch block can close a statement that was created before
    // the failure.
    Statement ins = null;

    try {
      ins = conn.createStatement();
      ins.executeUpdate(insert);
      ins.close();
    }
    catch (SQLException e) {
      SQLException sqle = e;

      // The full SQL text is printed ahead of the exception traces.
      System.err.println(insert);

      for (; sqle != null; sqle = sqle.getNextException())
        sqle.printStackTrace();

      // A failure while closing is printed, but the original exception e is the one rethrown.
      if (ins != null) {
        try {
          ins.close();
        }
        catch (SQLException e1) {
          for (SQLException sqle2 = e1;
               sqle2 != null; sqle2 = sqle2.getNextException())
            sqle2.printStackTrace();
        }
      }

      throw e;
    }
  }

  /** Non-finite values are written as SQL NULL. */
  private static String sqlDouble(double v) {
    // For example, 2.5 gives "2.5", while NaN or 1/0.0 gives "NULL".
    return (Double.isNaN(v) || Double.isInfinite(v)) ? "NULL" : Double.toString(v);
  }

  /**
   * Returns the SA* value held in sa2_, not the raw sa_.
   */
  public double getSA() {
    return sa2_;
  }

  public int getIntervalID() {
    return interval_id_;
  }

  public Interval getInterval() {
    return interval_;
  }

  public double getDepth() {
    return mean_depth_;
  }

  public Layer getLayer() {
    return layer_;
  }

  public static class Display extends JComponent {
    /**
     * Detail levels are read as bit flags in build. Bit 2 hides the location rows and bit 1 hides
     * the detailed index rows.
     */
    public static final int FULL = 0;
    public static final int SUMMARY = 1;
    public static final int INDEX = 2;
    public static final int INDEX_SUMMARY = 3;

    /**
     * Multiplying a natural log by this gives 10·log10. For x = 1000, 10/2.302585 × 6.907755 = 30.
     */
    public static final double TENLOGTEN = 10.0/Math.log(10.0);

    protected int detail_ = SUMMARY;

    /**
     * The index now shown. The click handlers read it to find the interval, layer and run to open.
     */
    protected Index displayed_;

    protected NumberFormat latFormat_;
    protected NumberFormat saFormat_;

    protected JTextField cruiseField_;
    protected JTextField surveyField_;
    protected JTextField worksheetField_;
    protected JTextField runField_;
    protected JTextField layerField_;
    protected JTextField latField_;
    protected JTextField endLatField_;
    protected JTextField lonField_;
    protected JTextField endLonField_;

    protected JTextField layerIdField_;
    protected JTextField intervalIdField_;
    protected JTextField subLayerField_;
    protected JTextField saField_;
    protected JTextField sa2Field_;
    protected JTextField stdDevField_;
    protected JTextField meanDepthField_;
    protected JTextField meanHeightField_;
    protected JTextField pixelsField_;
    protected JTextField pingsField_;
    protected JTextField qualityField_;

    public Display() {
      this(SUMMARY);
    }

    public Display(int detail) {
      detail_ = detail;

      // Positions are shown with at most six fraction digits in the default locale.
      latFormat_ = NumberFormat.getInstance();
      latFormat_.setMaximumFractionDigits(6);

      saFormat_ = NumberFormat.getInstance();
      saFormat_.setGroupingUsed(true);

      // One adapter is shared by all the position and interval ID fields.
      MouseAdapter displayInterval =
         new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          intervalDetails();
        }
      };

      MouseAdapter displayLayer =
         new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          layerDetails();
        }
      };

      MouseAdapter displayRun =
         new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          runDetails();
        }
      };

      // Fields start with a single space, the same text display uses for blank values.
      cruiseField_ = new JTextField(" ");
      cruiseField_.setEditable(false);
      cruiseField_.setToolTipText("Cruise");

      surveyField_ = new JTextField(" ");
      surveyField_.setEditable(false);
      surveyField_.setToolTipText("Survey");

      worksheetField_ = new JTextField(" ");
      worksheetField_.setEditable(false);
      worksheetField_.setToolTipText("Worksheet");

      runField_ = new JTextField(" ");
      runField_.setEditable(false);
      runField_.setToolTipText("Run ID");
      runField_.addMouseListener(displayRun);

      layerIdField_ = new JTextField(" ");
      layerIdField_.setEditable(false);
      layerIdField_.setToolTipText("Layer ID");
      layerIdField_.addMouseListener(displayLayer);

      layerField_ = new JTextField(" ");
      layerField_.setEditable(false);
      layerField_.setToolTipText("Layer");
      layerField_.addMouseListener(displayLayer);

      intervalIdField_ = new JTextField(" ");
      intervalIdField_.setEditable(false);
      intervalIdField_.setToolTipText("Interval ID");
      intervalIdField_.addMouseListener(displayInterval);

      // Position fields are sized to 10 columns, not from their initial text.
      latField_ = new JTextField(10);
      latField_.setEditable(false);
      latField_.setToolTipText("Latitude of interval start" +
                               " (click for interval details)");
      latField_.addMouseListener(displayInterval);

      endLatField_ = new JTextField(10);
      endLatField_.setEditable(false);
      endLatField_.setToolTipText("Latitude of interval end");
      endLatField_.addMouseListener(displayInterval);

      lonField_ = new JTextField(10);
      lonField_.setEditable(false);
      lonField_.setToolTipText("Longitude of interval start");
      lonField_.addMouseListener(displayInterval);

      endLonField_ = new JTextField(10);
      endLonField_.setEditable(false);
      endLonField_.setToolTipText("Longitude of interval end");
      endLonField_.addMouseListener(displayInterval);

      subLayerField_ = new JTextField(" ");
      subLayerField_.setEditable(false);
      subLayerField_.setToolTipText("Sub layer");

      saField_ = new JTextField(" ");
      saField_.setEditable(false);
      saField_.setToolTipText("Raw SA [10log10(RawSA)]");

      sa2Field_ = new JTextField(" ");
      sa2Field_.setEditable(false);
      sa2Field_.setToolTipText("SA* [10log10(SA*)]");

      stdDevField_ = new JTextField(" ");
      stdDevField_.setEditable(false);
      stdDevField_.setToolTipText("Standard deviation of something");

      meanDepthField_ = new JTextField(" ");
      meanDepthField_.setEditable(false);
      meanDepthField_.setToolTipText("Mean depth of layer");

      meanHeightField_ = new JTextField(" ");
      meanHeightField_.setEditable(false);
      meanHeightField_.setToolTipText("Mean height of layer");

      pixelsField_ = new JTextField(" ");
      pixelsField_.setEditable(false);
      pixelsField_.setToolTipText("Pixels included in calculation");

      pingsField_ = new JTextField(" ");
      pingsField_.setEditable(false);
      pingsField_.setToolTipText("Pings included in calculation");

      qualityField_ = new JTextField(" ");
      qualityField_.setEditable(false);
      qualityField_.setToolTipText("Quality flag");

      // Lays out the fields that were just created; build can be called again later to change the
      // layout.
      build(detail);
    }

    protected void intervalDetails() {
      // Clicks do nothing when nothing is shown or the index has no Interval object.
      if (displayed_ == null || displayed_.interval_ == null)
        return;

      Interval.Display display =
        new Interval.Display(0);

      display.display(displayed_.interval_);
      JFrame frame =
        new JFrame("Interval details " + displayed_.interval_id_);

      // Disposes only this window on close, leaving the rest of the application running.
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.getContentPane().add(display);
      frame.pack();
      frame.setVisible(true);
    }

    protected void layerDetails() {
      if (displayed_ == null || displayed_.layer_ == null)
        return;

      Layer.Display display =
        new Layer.Display(0);

      display.display(displayed_.layer_);
      JFrame frame =
        new JFrame("Layer details " + displayed_.layer_id_);

      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.getContentPane().add(display);
      frame.pack();
      frame.setVisible(true);
    }

    protected void runDetails() {
      // A run is reached only through the layer, so both must be present.
      if (displayed_ == null ||
          displayed_.layer_ == null || displayed_.layer_.getRun() == null)
        return;

      Run.Display display =
        new Run.Display(0);

      display.display(displayed_.layer_.getRun());
      JFrame frame =
        new JFrame("Run details ");

      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.getContentPane().add(display);
      frame.pack();
      frame.setVisible(true);
    }

    public void build(int detail) {
      detail_ = detail;

      // Clears the old layout so build can be repeated. The same field objects are re-added,
      // keeping their current text.
      removeAll();

      // Two single-column grids, one row per label and value, keep each label level with its
      // value.
      JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
      JPanel dataValuePane = new JPanel(new GridLayout(0, 1));

      // FULL (0) and SUMMARY (1) have bit 2 clear and show the location block; INDEX (2) and
      // INDEX_SUMMARY (3) skip it.
      if ((detail & INDEX) == 0) {
        dataLabelPane.add(new JLabel("Cruise: "));
        dataValuePane.add(cruiseField_);
        dataLabelPane.add(new JLabel("Survey: "));
        dataValuePane.add(surveyField_);
        dataLabelPane.add(new JLabel("Worksheet: "));
        dataValuePane.add(worksheetField_);

        // The run row and end positions appear only when detail is exactly FULL.
        if (detail == FULL) {
          dataLabelPane.add(new JLabel("Run: "));
          dataValuePane.add(runField_);
        }

        dataLabelPane.add(new JLabel("Layer: "));
        dataValuePane.add(layerField_);
        dataLabelPane.add(new JLabel("Latitude: "));
        dataValuePane.add(latField_);

        if (detail == FULL) {
          dataLabelPane.add(new JLabel("   to: "));
          dataValuePane.add(endLatField_);
        }

        dataLabelPane.add(new JLabel("Longitude: "));
        dataValuePane.add(lonField_);

        if (detail == FULL) {
          dataLabelPane.add(new JLabel("   to: "));
          dataValuePane.add(endLonField_);
        }
      }

      // FULL and INDEX have bit 1 clear and show every index row. SUMMARY and INDEX_SUMMARY show
      // only SA* and Pixels, so INDEX_SUMMARY ends up with those two rows alone.
      if ((detail & SUMMARY) == 0) {
        dataLabelPane.add(new JLabel("Layer: "));
        dataValuePane.add(layerIdField_);
        dataLabelPane.add(new JLabel("Interval: "));
        dataValuePane.add(intervalIdField_);
        dataLabelPane.add(new JLabel("Sublayer: "));
        dataValuePane.add(subLayerField_);
        dataLabelPane.add(new JLabel("SA: "));
        dataValuePane.add(saField_);
      }

      // SA* and Pixels are shown at every detail level.
      dataLabelPane.add(new JLabel("SA*: "));
      dataValuePane.add(sa2Field_);

      if ((detail & SUMMARY) == 0) {
        dataLabelPane.add(new JLabel("Std dev: "));
        dataValuePane.add(stdDevField_);
        dataLabelPane.add(new JLabel("Depth: "));
        dataValuePane.add(meanDepthField_);
        dataLabelPane.add(new JLabel("Height: "));
        dataValuePane.add(meanHeightField_);
      }

      dataLabelPane.add(new JLabel("Pixels: "));
      dataValuePane.add(pixelsField_);

      if ((detail & SUMMARY) == 0) {
        dataLabelPane.add(new JLabel("Pings: "));
        dataValuePane.add(pingsField_);
        dataLabelPane.add(new JLabel("quality: "));
        dataValuePane.add(qualityField_);
      }

      // The horizontal box puts the label column to the left of the value column.
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(dataLabelPane);
      add(dataValuePane);
    }

    public void display(Index index) {
      displayed_ = index;

      // Location fields are blanked first so values from a previously shown index don't remain
      // when the new one lacks interval or layer links.
      cruiseField_.setText(" ");
      surveyField_.setText(" ");
      worksheetField_.setText(" ");
      runField_.setText(" ");
      layerField_.setText(" ");
      latField_.setText(" ");
      endLatField_.setText(" ");
      lonField_.setText(" ");
      endLonField_.setText(" ");

      if (index == null) {
        layerIdField_.setText(" ");
        intervalIdField_.setText(" ");
        subLayerField_.setText(" ");
        saField_.setText(" ");
        sa2Field_.setText(" ");
        stdDevField_.setText(" ");
        meanDepthField_.setText(" ");
        meanHeightField_.setText(" ");
        pixelsField_.setText(" ");
        pingsField_.setText(" ");
        qualityField_.setText(" ");
      }
      else {
        layerIdField_.setText(index.layer_id_ + "");
        intervalIdField_.setText(index.interval_id_ + "");
        subLayerField_.setText(index.sub_layer_ + "");
        // Shows the value and its decibel form, e.g. SA 1000 gives "1,000 [30]" in an English
        // locale. Math.log of zero gives negative infinity and of a negative value NaN, and that
        // is what gets formatted.
        saField_.setText(saFormat_.format(index.sa_) +
                         " [" + saFormat_.format(TENLOGTEN*Math.log(index.sa_)) +
                         "]");
        sa2Field_.setText(saFormat_.format(index.sa2_) +
                          " [" + saFormat_.format(TENLOGTEN*Math.log(index.sa2_)) +
                          "]");
        stdDevField_.setText(saFormat_.format(index.std_dev_));
        // Depth and height use plain string conversion, not the NumberFormat used for SA.
        meanDepthField_.setText(index.mean_depth_ + "");
        meanHeightField_.setText(index.mean_height_ + "");
        pixelsField_.setText(index.pixels_ + "");
        pingsField_.setText(index.pings_ + "");
        qualityField_.setText(index.quality_ + "");

        Interval interval = index.getInterval();

        if (interval != null) {
          latField_.setText(latFormat_.format(interval.getLat()));
          lonField_.setText(latFormat_.format(interval.getLon()));
          // The end position is the next interval's start. Without a next interval the end fields
          // stay blank.
          interval = interval.getNext();

          if (interval != null) {
            endLatField_.setText(latFormat_.format(interval.getLat()));
            endLonField_.setText(latFormat_.format(interval.getLon()));
          }
        }

        Layer layer = index.getLayer();

        // Walks layer, run, worksheet, survey and cruise, stopping at the first null; fields past
        // that point stay blank.
        if (layer != null) {
          layerField_.setText(layer.toString());

          Run run = layer.getRun();

          if (run != null) {
            runField_.setText(run.getID() + "");

            ClassWorksheet worksheet = run.getWorksheet();

            if (worksheet != null) {
              worksheetField_.setText(worksheet.toString());

              Survey survey = worksheet.getSurvey();

              if (survey != null) {
                surveyField_.setText(survey.toString());

                Cruise cruise = survey.getCruise();

                if (cruise != null)
                  cruiseField_.setText(cruise.toString());
              }
            }
          }
        }
      }
    }
  }
}
