/*
 * Holds one scored frame of seabed video as a LatLong: operation, camera, tape counter, UTC time,
 * four category codes, a note, and the camera's depth. getScores runs a query and builds one
 * object per row through getScore, which turns SQL NULL codes into -1 and a NULL position into
 * NaN. insert reverses that mapping through a statement that getInsert caches in static fields
 * shared by every instance. create builds the table with column types chosen from the connection's
 * class name. Display is a read-only label/value grid that display() fills from one score, using
 * the static description arrays to label the codes.
 */
package au.jalrara.marine.echo.video;

import au.jalrara.dmpl.proj.LatLong;

import java.awt.Component;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A single video score recorded at a camera position.
 */
public class VideoScore extends LatLong
{
  /**
   * The connection that ins__ was prepared on; getInsert compares against it by identity to decide
   * whether to prepare again.
   */
  protected static Connection conn__;
  /**
   * Cached insert statement, shared by all instances and reused for as long as callers keep
   * passing the same connection.
   */
  protected static PreparedStatement ins__;

  /**
   * Descriptions indexed by substratum code. Display adds the text only for codes 0..length-1, so
   * code 3 shows "3 - Gravel/pebble".
   */
  public static String[] SUBSTRATUM =
    { "Mud", "Fine sediments", "Coarse sediments", "Gravel/pebble",
      "Cobble/boulder", "Igneous/metamorphic rock", "Sedimentary rock" };

  /**
   * Geomorphology descriptions indexed by code, under the same range rule in Display.
   */
  public static String[] GEOMORPHOLOGY =
  {  "Unrippled", "Current rippled/directed scour", "Wave rippled", "Highly irregular",
     "Debris flow/rubble banks", "Subcrop",  "Outcrop (low <1m); no holes/cracks",
     "Outcrop (low <1m); with holes/cracks", "Outcrop (high >1m); no holes/cracks",
     "Outcrop (high >1m); with holes/cracks" };

  /**
   * Fauna descriptions indexed by code, under the same range rule in Display.
   */
  public static String[] FAUNA =
  { "None - no apparent epifauna or infauna", "Gardens - large sponges",
    "Gardens - small sponges", "Gardens - mixed (sponges, seawhips, ascidians)",
    "Crinoids", "Octocorals (gold corals/seawhips)",
    "Small encrustors/erect forms (including bryozoans)", "Sedentary: e.g. seapens",
    "Mobile: e.g. echinoids/holothurians/asteroids", "Distinct infauna bioturbators"
  };

  /**
   * Index 0 reads "Invalid", and getA also returns 0 for an unscored (-1) abundance.
   */
  public static String[] ABUNDANCE =
  {"Invalid", "Low/sparse (<10%)", "Medium/intermediate (<50%)", "High/dense (>50%)" };


  /**
   * Taken from the row; getScore compares it with the ID of the operation that was passed in.
   */
  protected int operation_id_;
  protected int camera_;
  protected Date tape_counter_;
  protected Date time_;
  /**
   * Each of the four category codes holds -1 when its column was SQL NULL, and insert writes NULL
   * back for any negative value.
   */
  protected int substratum_;
  protected int geomorphology_;
  protected int fauna_;
  protected int abundance_;
  protected String comment_;
  /**
   * Read without a wasNull check, so a NULL depth column arrives as 0 (JDBC's getDouble result for
   * NULL), while insert writes NULL only for NaN.
   */
  protected double depth_;
  protected VideoOperation operation_;

  /**
   * Reads the row rs currently points at without moving the cursor, so the caller must already
   * have called next(). If a SQLException occurs, its chain is printed and the partly filled score
   * is still returned.
   */
  public static VideoScore getScore(Connection conn, VideoOperation op, ResultSet rs)
  {
    // Force GMT if the default timezone has an offset
    if (TimeZone.getDefault().getOffset(0) != 0)
    {
      // This is a process-wide change: the whole JVM's default zone becomes GMT, so
      // getTime/getTimestamp read the stored values as GMT, which matches Display's GMT
      // formatting.
      System.err.println("Video score wrong timezone:" + TimeZone.getDefault());
      TimeZone.setDefault(new SimpleTimeZone(0, "GMT"));
    }

    VideoScore score = new VideoScore();
    try
    {
      score.operation_id_ = rs.getInt("operation_id");
      score.camera_ = rs.getInt("camera");
      score.tape_counter_ = rs.getTime("counter");
      score.time_ = rs.getTimestamp("UTC_time");
      score.substratum_ = rs.getInt("substratum");
      // wasNull reports only on the most recent getter, so each check has to follow its getInt
      // directly. getInt returns 0 for NULL, which would clash with the valid code 0, so -1 marks
      // "not scored".
      if (rs.wasNull()) score.substratum_ = -1;
      score.geomorphology_ = rs.getInt("geomorphology");
      if (rs.wasNull()) score.geomorphology_ = -1;
      score.fauna_ = rs.getInt("fauna");
      if (rs.wasNull()) score.fauna_ = -1;
      score.abundance_ = rs.getInt("abundance");
      if (rs.wasNull()) score.abundance_ = -1;
      score.comment_ = rs.getString("note");
      score.setLatitude(rs.getDouble("camera_lat"));
      // NaN marks a missing position, and insert turns NaN back into NULL.
      if (rs.wasNull()) score.setLatitude(java.lang.Double.NaN);
      score.setLongitude(rs.getDouble("camera_lon"));
      if (rs.wasNull()) score.setLongitude(java.lang.Double.NaN);
      score.depth_ = rs.getDouble("camera_depth");
    }
    catch (SQLException e)
    {
      // Prints every exception in the chain, not only the first one.
      for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
        sqle.printStackTrace();
    }
    score.operation_ = op;
    // A mismatch is only reported: the score keeps the row's ID and still refers to op.
    if (op != null && op.getID() != score.operation_id_)
    {
      System.err.println("VideoScore.getScore: Operation ID inconsistant: " + score.operation_id_
        + " != " + op.getID());
    }
    return score;
  }

  /**
   * Returns null when conn is null or a SQLException occurs, and an empty array when nothing
   * matches. Rows without camera_lat are excluded by the query, and a null operation loads the
   * scores of every operation.
   */
  public static VideoScore[] getScores(Connection conn, VideoOperation operation) throws InterruptedException
  {
    try
    {
      if (conn == null) return null;
      Statement query = conn.createStatement();
      String q = "select * from video_scores where camera_lat is not null";
      // The int ID is concatenated straight into the SQL text.
      if (operation != null) q += " and operation_id = " + operation.getID();
      ResultSet rs = query.executeQuery(q);
      Collection<VideoScore> scores = new Vector<VideoScore>();
      while (rs.next() )
      {
        // Checked once per row; Thread.interrupted also clears the flag. The result set and
        // statement are closed before the throw so that a cancelled load releases them.
        if (Thread.interrupted())
        {
          rs.close();
          query.close();
          throw new InterruptedException();
        }
        VideoScore score = getScore(conn, operation, rs);
        scores.add(score);
      }
      rs.close();
      query.close();
      return scores.toArray(new VideoScore[0]);
    }
    catch (SQLException e)
    {
      for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
        sqle.printStackTrace();
      return null;
    }
  }


  /**
   * Prepares the insert again only when a different connection object is passed; otherwise it
   * returns the cached statement as is.
   */
  protected static PreparedStatement getInsert(Connection conn) throws SQLException
  {
    if (conn != conn__)
    {
      // Closes the statement that belonged to the previous connection before replacing it.
      if (ins__ != null) ins__.close();
      // The column order fixes the parameter indices used in insert: 1 is operation_id and 12 is
      // Camera_depth.
      ins__ = conn.prepareStatement(
        "insert into video_scores (operation_id, camera, counter, Substratum, Geomorphology, " +
        "Fauna, Abundance, note, UTC_time, camera_lat, Camera_Lon, Camera_depth) " +
        "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
      );
      conn__ = conn;
    }
    return ins__;
  }

  /**
   * Instances are built only through getScore or by subclasses.
   */
  protected VideoScore()
  {
  }

  /**
   * Builds a new Display on every call.
   */
  public Component getDisplay()
  {
    return new Display(this);
  }

  // A not-scored (-1) value reads as 0 here, as VideoLoader builds colours from 0..n.
  public int getS()
  {
    // For example, both -1 and Mud (0) give 0, so callers cannot tell an unscored value from code
    // 0.
    return substratum_ < 0 ? 0 : substratum_;
  }
  public int getA()
  {
    return abundance_ < 0 ? 0 : abundance_;
  }
  public int getF()
  {
    return fauna_ < 0 ? 0 : fauna_;
  }
  public int getG()
  {
    return geomorphology_ < 0 ? 0 : geomorphology_;
  }
  public VideoOperation getOperation()
  {
    return operation_;
  }

  public int getCamera()
  {
    return camera_;
  }

  /**
   * Returns the tape counter in milliseconds, not the UTC time; it throws NullPointerException
   * when the counter column was NULL.
   */
  public long getTime()
  {
    return tape_counter_.getTime();
  }

  /**
   * Throws NullPointerException when UTC_time was NULL.
   */
  public long getUTCTime()
  {
    return time_.getTime();
  }



  /**
   * Prints the raw codes, so an unscored value appears as -1.
   */
  public String toString()
  {
    return getLatitude() + " " + getLongitude() + " ("
      + substratum_ + "," + geomorphology_ + ","
      + fauna_ + "," + abundance_ + ")";
  }

  /**
   * Does nothing when conn is null. Otherwise it binds all twelve parameters and writes NULL for
   * negative codes, a null comment or time, and NaN coordinates or depth.
   */
  public void insert(Connection conn) throws SQLException
  {
    if (conn == null) return;
    PreparedStatement ins = getInsert(conn);
    ins.setInt(1, operation_id_);
    ins.setInt(2, camera_);
    // The tape counter has no null branch, so a score must have one before insert is called.
    ins.setTime(3, new Time(tape_counter_.getTime()));
    if (substratum_ >= 0)
    {
      ins.setInt(4, substratum_);
    }
    else
    {
      ins.setNull(4, Types.INTEGER);
    }
    if (geomorphology_ >= 0)
    {
      ins.setInt(5, geomorphology_);
    }
    else
    {
      ins.setNull(5, Types.INTEGER);
    }
    if (fauna_ >= 0)
    {
      ins.setInt(6, fauna_);
    }
    else
    {
      ins.setNull(6, Types.INTEGER);
    }
    if (abundance_ >= 0)
    {
      ins.setInt(7, abundance_);
    }
    else
    {
      ins.setNull(7, Types.INTEGER);
    }
    if (comment_ != null)
    {
      ins.setString(8, comment_);
    }
    else
    {
      ins.setNull(8, Types.VARCHAR);
    }
    if (time_ != null)
    {
      ins.setTimestamp(9, new Timestamp(time_.getTime()));
    }
    else
    {
      ins.setNull(9, Types.TIMESTAMP);
    }
    if (!java.lang.Double.isNaN(getLatitude()))
    {
      ins.setDouble(10, getLatitude());
    }
    else
    {
      ins.setNull(10, Types.DOUBLE);
    }
    if (!java.lang.Double.isNaN(getLongitude()))
    {
      ins.setDouble(11, getLongitude());
    }
    else
    {
      ins.setNull(11, Types.DOUBLE);
    }
    if (!java.lang.Double.isNaN(depth_))
    {
      ins.setDouble(12, depth_);
    }
    else
    {
      ins.setNull(12, Types.DOUBLE);
    }
    // A row count other than 1 is only logged; it is not thrown.
    if (ins.executeUpdate() != 1)
    {
      System.err.println("VideoScore.insert executeUpdate did not return 1");
    }
  }


  /**
   * The SQL dialect is chosen from the runtime class name of the connection. SQL errors are
   * printed and the failed DDL is echoed; nothing is thrown to the caller.
   */
  public static void create(Connection conn)
  {
    if (conn == null) return;
    String create =
      "CREATE TABLE video_scores " +
      "(operation_id      integer," +
      "Camera            Integer ," +
      "Counter           Date," +
      "Substratum        Integer ," +
      "Geomorphology     Integer ," +
      "Fauna             Integer ," +
      "Abundance         Integer ," +
      "note              varchar2(510)," +
      "UTC_Time          date," +
      "Camera_Lat        number," +
      "Camera_Lon        number," +
      "Camera_depth      number)";
    

    String connClass = conn.getClass().toString();
    Statement cr = null;
    try
    {
      cr = conn.createStatement();
      // Class.toString() adds the "class " prefix, so the comparison strings include it.
      if (connClass.equals("class org.hsqldb.jdbcConnection" ))
      {
         create =
           "CREATE TEXT TABLE video_scores " +
           "(operation_id      integer," +
           "Camera            Integer ," +
           "Counter           Time," +
           "Substratum        Integer ," +
           "Geomorphology     Integer ," +
           "Fauna             Integer ," +
           "Abundance         Integer ," +
           "note              varchar," +
           "UTC_Time          DateTime," +
           "Camera_Lat        Double," +
           "Camera_Lon        Double," +
           "Camera_depth      Double)";

          cr.executeUpdate(create);
          // An HSQLDB TEXT table stores its rows in a CSV file, and its source can only be set
          // after the table exists.
          cr.executeUpdate("set table video_scores source \"video_scores.csv\" ");
      }
      else if (connClass.equals("class oracle.jdbc.driver.OracleConnection"))
      {
        cr.executeUpdate(create);
      }
      else
      {
        // An unrecognised driver still gets the Oracle-typed DDL.
        System.err.println("Unrecognised Connection in VideoScore.create(): " + connClass);
        cr.executeUpdate(create);
      }
      cr.close();
    }
    catch (SQLException e)
    {
      System.err.println(create);
      for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
        sqle.printStackTrace();
      if (cr != null)
      {
        try
        {
          cr.close();
        }
        catch (SQLException e2)
        {
          for (SQLException sqle2 = e2; sqle2 != null; sqle2 = sqle2.getNextException())
            sqle2.printStackTrace();
        }
      }

    }
  }

  /**
   * A read-only view: every field is non-editable, and only display() changes the text.
   */
  public static class Display extends JComponent
    implements ScoreDisplay
  {
    protected VideoScore displayed_;

    protected JTextField transectField_ = new JTextField(" ");

    protected JTextField operationIdField_;
    protected JTextField cameraField_;
    protected JTextField tapeCounterField_;
    protected JTextField timeField_;
    protected JTextField substratumField_;
    protected JTextField geomorphologyField_;
    protected JTextField faunaField_;
    protected JTextField abundanceField_;
    protected JTextField commentField_;
    protected JTextField latitudeField_;
    protected JTextField longitudeField_;
    protected JTextField depthField_;

    public Display()
    {
      // Set up various display components
      transectField_.setEditable(false);
      transectField_.setToolTipText("Transect");

      operationIdField_ = new JTextField(" ");
      operationIdField_.setEditable(false);
      operationIdField_.setToolTipText("Operation ID");

      cameraField_ = new JTextField(" ");
      cameraField_.setEditable(false);
      cameraField_.setToolTipText("Camera");

      tapeCounterField_ = new JTextField(" ");
      tapeCounterField_.setEditable(false);
      tapeCounterField_.setToolTipText("Tape counter");

      timeField_ = new JTextField(" ");
      timeField_.setEditable(false);
      timeField_.setToolTipText("Time");

      substratumField_ = new JTextField(" ");
      substratumField_.setEditable(false);
      substratumField_.setToolTipText("Substratum score");

      geomorphologyField_ = new JTextField(" ");
      geomorphologyField_.setEditable(false);
      geomorphologyField_.setToolTipText("Geomorphology score");

      faunaField_ = new JTextField(" ");
      faunaField_.setEditable(false);
      faunaField_.setToolTipText("Fauna score");

      abundanceField_ = new JTextField(" ");
      abundanceField_.setEditable(false);
      abundanceField_.setToolTipText("Abundance score");

      commentField_ = new JTextField(" ");
      commentField_.setEditable(false);
      commentField_.setToolTipText("Comments");

      latitudeField_= new JTextField(" ");
      latitudeField_.setEditable(false);
      latitudeField_.setToolTipText("Latitude");

      longitudeField_ = new JTextField(" ");
      longitudeField_.setEditable(false);
      longitudeField_.setToolTipText("Longitude");

      depthField_ = new JTextField(" ");
      depthField_.setEditable(false);
      depthField_.setToolTipText("Depth");

      // Two one-column grids sit side by side. Labels and values are added in matching pairs so
      // the rows line up, and the order of adding sets the row order on screen.
      JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
      JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
      dataLabelPane.add(new JLabel("Op: "));
      dataValuePane.add(operationIdField_);

      dataLabelPane.add(new JLabel("Transect: "));
      dataValuePane.add(transectField_);

      dataLabelPane.add(new JLabel("Substratum: "));
      dataValuePane.add(substratumField_);

      dataLabelPane.add(new JLabel("Geomorph: "));
      dataValuePane.add(geomorphologyField_);

      dataLabelPane.add(new JLabel("Fauna: "));
      dataValuePane.add(faunaField_);

      dataLabelPane.add(new JLabel("Abund: "));
      dataValuePane.add(abundanceField_);

      dataLabelPane.add(new JLabel("Lat: "));
      dataValuePane.add(latitudeField_);

      dataLabelPane.add(new JLabel("Lon: "));
      dataValuePane.add(longitudeField_);

      dataLabelPane.add(new JLabel("Time: "));
      dataValuePane.add(timeField_);

      dataLabelPane.add(new JLabel("Depth: "));
      dataValuePane.add(depthField_);

      dataLabelPane.add(new JLabel("Camera: "));
      dataValuePane.add(cameraField_);

      dataLabelPane.add(new JLabel("Tape: "));
      dataValuePane.add(tapeCounterField_);

      dataLabelPane.add(new JLabel("Comments: "));
      dataValuePane.add(commentField_);

      // Horizontal box layout places the label column to the left of the value column.
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(dataLabelPane);
      add(dataValuePane);
    }


    public Display(VideoScore score)
    {
      // this() must build the fields before display fills them.
      this();
      display(score);
    }

    public void display(VideoScore score)
    {
      // An identity check skips refilling when the same object is shown again. Because displayed_
      // starts null, a first display(null) leaves the initial " " texts unchanged.
      if (displayed_ == score) return;
      displayed_ = score;
      if (score == null)
      {
        operationIdField_.setText(" ");
        transectField_.setText(" ");
        substratumField_.setText(" ");
        geomorphologyField_.setText(" ");
        faunaField_.setText(" ");
        abundanceField_.setText(" ");
        latitudeField_.setText(" ");
        longitudeField_.setText(" ");
        timeField_.setText(" ");
        depthField_.setText(" ");
        cameraField_.setText(" ");
        commentField_.setText(" ");
        tapeCounterField_.setText(" ");
      }
      else
      {
        // Formats coordinates to at most 6 fraction digits in the default locale, for example
        // -12.3456789 becomes "-12.345679".
        NumberFormat latFormat = NumberFormat.getInstance();
        latFormat.setMaximumFractionDigits(6);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        // GMT keeps HH:mm:ss free of any local offset; the tape counter is formatted the same way,
        // as a time of day.
        timeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));

        operationIdField_.setText(score.operation_id_ + "");

        if (score.operation_ == null)
        {
          transectField_.setText(" ");
        }
        else
        {
          transectField_.setText(score.operation_.getTransect());
        }
        // The range check keeps out -1 and codes past the end of the array, which show as the bare
        // number, for example "-1".
        if (score.substratum_ >= 0 && score.substratum_ < SUBSTRATUM.length)
        {
          substratumField_.setText(score.substratum_ + " - " + SUBSTRATUM[score.substratum_]);
          // Moves the caret to the start so the code and the beginning of a long description stay
          // visible in a narrow field.
          substratumField_.setCaretPosition(0);
        }
        else
        {
          substratumField_.setText(score.substratum_ + "");
        }
        if (score.geomorphology_ >= 0 && score.geomorphology_ < GEOMORPHOLOGY.length)
        {
          geomorphologyField_.setText(score.geomorphology_ + " - " + GEOMORPHOLOGY[score.geomorphology_]);
          geomorphologyField_.setCaretPosition(0);
        }
        else
        {
          geomorphologyField_.setText(score.geomorphology_ + "");
        }
        if (score.fauna_ >= 0 && score.fauna_ < FAUNA.length)
        {
          faunaField_.setText(score.fauna_ + " - " + FAUNA[score.fauna_]);
          faunaField_.setCaretPosition(0);
        }
        else
        {
          faunaField_.setText(score.fauna_ + "");
        }
        if (score.abundance_ >= 0 && score.abundance_ < ABUNDANCE.length)
        {
          abundanceField_.setText(score.abundance_ + " - " + ABUNDANCE[score.abundance_]);
          abundanceField_.setCaretPosition(0);
        }
        else
        {
          abundanceField_.setText(score.abundance_ + "");
        }
        latitudeField_.setText(latFormat.format(score.getLatitude()));
        longitudeField_.setText(latFormat.format(score.getLongitude()));
        if (score.time_ == null)
        {
          timeField_.setText(" ");
        }
        else
        {
          timeField_.setText(timeFormat.format(score.time_));
        }
        depthField_.setText(score.depth_ + "");
        cameraField_.setText(score.camera_ + "");
        commentField_.setText(score.comment_);

        // Tape counter may be missing
        if (score.tape_counter_ == null)
        {
          tapeCounterField_.setText(" ");
        }
        else
        {
          // Formatting the counter in GMT shows it as elapsed time of day, for example one hour of
          // tape reads "01:00:00".
          tapeCounterField_.setText(timeFormat.format(score.tape_counter_));
        }
      }
    }
  }
}
