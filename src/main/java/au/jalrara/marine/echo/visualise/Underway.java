/*
 * Loads rows of an underway-data table into Underway records and writes them back. Each record
 * holds a position, two timestamps and an array of numeric readings. Column names come from a
 * TableConfig that getConfig discovers once per connection from database metadata and caches.
 * getScores builds a filtered select and turns each row into a record through getScore; insert and
 * create reuse the same config. Display is a Swing component that shows one record and rebuilds
 * its rows when the record's field list changes.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.DataListener;

import java.awt.Component;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Underway extends LatLong
{
/**
 * Read from the GPS_time column and bound as the second insert parameter.
 */
protected Date gps_time_;
/**
 * Holds the config's own array, not a copy, so Display can detect a change of layout by reference.
 */
protected String[] fields_;
/**
 * Parallel to fields_; SQL NULL and the -99.999 marker are both stored as NaN.
 */
protected double[] field_;
protected Date local_time_;

/**
 * Reading columns used when the table has a LOCAL_TIME column; also the TableConfig default and
 * Display's initial rows.
 */
public static final String[] FIELDS = {"gps_mode",
                                       "gps_pdop",
                                       "gps_speed_og",
                                       "gps_speed_ow",
                                       "gps_course_og",
                                       "gps_heading",
                                       "ek_sea_depth",
                                       "dt_air_temp",
                                       "dt_water_temp",
                                       "dt_wind_speed",
                                       "dt_wind_dir",
                                       "dt_light",
                                       "ts_salinity",
                                       "ts_water_temp",
                                       "ts_conductivity",
                                       "ts_fluorescence",
};

/**
 * Reading columns used when the table has a UWYINDEX column.
 */
public static final String[] FIELDS2 = {
   "SPEEDOG",
   "COURSEOG",
   "GYROHEADING",
   "SHIPSLOG",
   "WATERDEPTH",
   "AIRTEMP",
   "HUMIDITY",
   "STBDAIRTEMP",
   "PORTAIRTEMP",
   "STBDHUMIDITY",
   "PORTHUMIDITY",
   "WINDSPEED",
   "MAXWINDGUST",
   "WINDDIR",
   "PAR",
   "ATMPRESSURE",
   "WATERTEMP",
   "SALINITY",
   "FLUORESCENCE",
   "TSGFLOW"
};

/**
 * Created on first use and keyed by connection, so each connection does metadata discovery once.
 */
static protected Map<Connection,TableConfig> config__;

/**
 * The result set must already be positioned on a row.
 */
public static Underway
getScore(Connection conn, ResultSet rs)
{
   TableConfig config = getConfig(conn);
   return getScore(conn, rs, config);
}

public static Underway
getScore(Connection conn, ResultSet rs, TableConfig config)
{
   Underway score = new Underway();
   
   try{

   try{
   double lat = rs.getDouble(config.latitude);

   // getDouble returns 0 for SQL NULL, so wasNull must be checked straight after the read; a
   // latitude below -90 is stored as NaN.
   if(rs.wasNull() || lat < -90)
      score.setLatitude(Double.NaN);
   else
      score.setLatitude(lat);

   double lon = rs.getDouble(config.longitude);

   // Longitudes below -26 are stored as NaN, so -30 becomes NaN while -20 is kept.
   if(rs.wasNull() || lon < -26)
      score.setLongitude(Double.NaN);
   else
      score.setLongitude(lon);

   score.fields_ = config.fields;
   score.local_time_ = rs.getTimestamp(config.time);
   score.gps_time_ = rs.getTimestamp("GPS_time");
   }
   catch(SQLException e){}

   // Sized from the layout, for example 16 readings for FIELDS.
   score.field_ = new double[score.fields_.length];
   
   for(int i = 0; i < score.fields_.length; i++){
      score.field_[i] = rs.getDouble(score.fields_[i]);

      if(rs.wasNull())
         score.field_[i] = Double.NaN;
      else{
         // -99.999 marks a missing reading
         if(score.field_[i] == -99.999)
            score.field_[i] = Double.NaN;
      }
   }

   return score;
   }
   catch(SQLException e){
      // Prints every exception in the chain; the partly filled record is still returned below.
      for(SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
         sqle.printStackTrace();
   }

   return score;
}

/**
 * A null connection gets a fresh default config that is not cached.
 */
protected static TableConfig
getConfig(Connection conn)
{
   if(conn == null)
      return new TableConfig();

   if(config__ == null)
      config__ = new Hashtable<Connection,TableConfig>();

   TableConfig retval = config__.get(conn);

   if(retval != null)
      return retval;

   synchronized(config__){
   try{
      retval = new TableConfig();
      retval.conn = conn;
      retval.table = "UNDERWAY_DATA";
      DatabaseMetaData meta = conn.getMetaData();
      // Looks in the current user's schema first and falls back to any schema, accepting views as
      // well as tables.
      ResultSet tableResults = meta.getTables(null, meta.getUserName(), retval.table, new String[] {"TABLE", "VIEW"});

      if(!tableResults.next()){
         tableResults = meta.getTables(null, null, retval.table, new String[] {"TABLE", "VIEW"});
         if(!tableResults.next()){
            System.err.println("UNDERWAY_DATA table not found, don't know what to do.");
            config__.put(conn, retval);
            return retval;
         }
      }

      Vector<String> columnNames = new Vector<String>();

      ResultSet columnResults = meta.getColumns(null, meta.getUserName(), retval.table, null);

      // An empty column list from the user's schema triggers a retry with no schema filter.
      if(!columnResults.isBeforeFirst())
         columnResults = meta.getColumns(null, null, retval.table, null);

      // Both marker columns set the whole layout, so if a table has both, the one listed later
      // wins.
      while(columnResults.next()){
         String cName = columnResults.getString("COLUMN_NAME");
      
         columnNames.add(cName);

         if("LOCAL_TIME".equalsIgnoreCase(cName)){
            retval.time = "local_time";
            retval.latitude = "gps_lat";
            retval.longitude = "gps_lon";
            retval.fields = FIELDS;
         }

         if("UWYINDEX".equalsIgnoreCase(cName)){
            retval.time = "UTCTIME";
            retval.latitude = "LATITUDE";
            retval.longitude = "LONGITUDE";
            retval.fields = FIELDS2;
         }
      }

      // ok stays true only if every configured field exists, matched exactly, in upper case or in
      // lower case.
      boolean ok = true;

      for(int i = 0; i < retval.fields.length; i++){
         ok = ok && (columnNames.contains(retval.fields[i]) ||
                     columnNames.contains(retval.fields[i].toUpperCase()) ||
                     columnNames.contains(retval.fields[i].toLowerCase()));
      }

      // Keeps only the fields that exist, in their original order, so a table missing
      // ts_fluorescence keeps 15 of the 16.
      if(!ok){
         Vector<String> newFields = new Vector<String>();

         for(int i = 0; i < retval.fields.length; i++){
            if(columnNames.contains(retval.fields[i]) ||
               columnNames.contains(retval.fields[i].toUpperCase()) ||
               columnNames.contains(retval.fields[i].toLowerCase()))
               newFields.add(retval.fields[i]);
         }

         retval.fields = newFields.toArray(new String[0]);
      }

      // With no known field left, falls back to a generic layout built from column types.
      if(retval.fields == null || retval.fields.length == 0){
         retval.latitude = null;
         retval.longitude = null;
         retval.time = null;

         columnNames = new Vector<String>();

         columnResults = meta.getColumns(null, null, retval.table, null);

         while(columnResults.next()){
            int type = columnResults.getInt("DATA_TYPE");

            switch(type){
               case Types.NUMERIC:
               case Types.DECIMAL:
               case Types.FLOAT:
               case Types.REAL:
               case Types.DOUBLE:
               {
                  String cName = columnResults.getString("COLUMN_NAME");
      
                  columnNames.add(cName);

                  // The first numeric column whose lower-cased name contains "lon" or "lat"
                  // becomes the position column.
                  if(retval.longitude == null && 
                     cName.toLowerCase().indexOf("lon") != -1)
                     retval.longitude = cName;

                  if(retval.latitude == null && 
                     cName.toLowerCase().indexOf("lat") != -1)
                     retval.latitude = cName;
               }
               break;
               // Timestamp columns are not added to the field list; the continue skips the rest of
               // the loop body.
               case Types.TIMESTAMP:
                  if(retval.time == null)
                     retval.time = columnResults.getString("COLUMN_NAME");
               continue;
            }
         }

         // Used when no timestamp column was found.
         if(retval.time == null)
            retval.time = "TIME";

         // Position columns are numeric, so they also appear among the readings.
         retval.fields = columnNames.toArray(new String[0]);
      }
   }
   catch(SQLException sqle){
      System.err.println("Trouble configuring table");
      sqle.printStackTrace();
   }
   }      
   
   // Also cached after an SQLException, so discovery is not retried for this connection.
   config__.put(conn, retval);

   return retval;
}

public static String[]
getFields(Connection conn)
{
   return getConfig(conn).fields;
}

/**
 * Zero bounds make north <= south and east <= west true, so only the longitude not-null condition
 * applies.
 */
public static Underway[]
getScores(Connection conn)
   throws InterruptedException
{
   return getScores(conn, null, null, 0, 0, 0, 0);
}

/**
 * Returns null for a null connection, for an end before the start, or on an SQL error.
 */
public static Underway[]
getScores(Connection conn, Date start, Date end,
          double north, double south, double east, double west)
   throws InterruptedException
{
   try{

   if(conn == null)
      return null;

   TableConfig config = getConfig(conn);
   Statement query = conn.createStatement();
   String q = "select * from " + config.table;
   Vector<String> where = new Vector<String>();

   // Dates are sent through the JDBC {ts '...'} escape, formatted in the default time zone, as
   // strict bounds.
   if(start != null){
      if(end != null && end.before(start))
         return null; 

      SimpleDateFormat format =
         new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      where.add(config.time + " > {ts '" + format.format(start) + "'}");
   }

   if(end != null){
      // Only equal dates reach the clear, because an end before the start already returned null;
      // equal dates therefore drop every time condition.
      if(start != null && !start.before(end))
         where.clear();
      else{
         SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         where.add(config.time + " < {ts '" + format.format(end) + "'}");
      }
   }

   // The latitude box applies when north > south or either bound is NaN. Each bound that is not
   // NaN becomes a strict comparison; north -10 and south -20 give "lat < -10" and "lat > -20".
   if(!(north <= south)){
      if(!Double.isNaN(north))
         where.add(config.latitude + " < " + north);
      if(!Double.isNaN(south))
         where.add(config.latitude + " > " + south);
   }

   // A box with east <= west adds no longitude bounds.
   if(!(east <= west)){
      if(!Double.isNaN(east))
         where.add(config.longitude + " < " + east);
      if(!Double.isNaN(west))
         where.add(config.longitude + " > " + west);
   }

   where.add(config.longitude + " is not null");

   // The list is never empty here because the not-null condition was just added; clauses are
   // joined with "and".
   if(!where.isEmpty()){
      q += " where ";

      for(int i = 0; i < where.size() - 1; i++)
         q += where.get(i) + " and ";

      q += where.lastElement();
   }

   if(Config.verbosity > 2)
      System.err.println(q);

   ResultSet rs = query.executeQuery(q);

   Collection<Underway> scores = new Vector<Underway>();

   while(rs.next()){
      // Thread.interrupted clears the flag, and both the result set and the statement are closed
      // before the throw.
      if(Thread.interrupted()){      
         rs.close();
         query.close();
         throw new InterruptedException();
      }

      Underway score = getScore(conn, rs, config);

      scores.add(score);
   }

   rs.close();
   query.close();

   return scores.toArray(new Underway[0]);
   }
   catch(SQLException e){
      for(SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
         sqle.printStackTrace();
   }

   return null;
}

/**
 * Prepared once and cached in the config, so the column list comes from the first call's fields
 * and later calls reuse it. Parameters run time, gps_time, latitude, longitude, then one per
 * field.
 */
static protected PreparedStatement
getInsert(Connection conn, String[] fields)
   throws SQLException
{
   TableConfig config = getConfig(conn);

   if(config.ins == null){
      String insert = "insert into " + config.table + " (" +
                       config.time + ", gps_time, " + config.latitude + ", " + config.longitude;

      String values = ") values (?, ?, ?, ?";

      for(int i = 0; i < fields.length; i++){
         insert += "," + fields[i];
         values += ", ?";
      }

      config.ins =  conn.prepareStatement(insert + values + ")");
   }

   return config.ins;
}

/**
 * Records are built by getScore, not by callers.
 */
protected
Underway(){}

public Component
getDisplay()
{
   return new Display(this);
}

/**
 * Shows one record as a label column beside a value column.
 */
static public class
Display extends JComponent  implements DataListener
{
   
   protected Underway displayed_;
   /**
    * Compared by reference to the displayed record's fields to decide whether rows must be
    * rebuilt.
    */
   protected String[] curFields_;

   /**
    * Both panes are single-column grids, so label i lines up with value i.
    */
   JPanel dataLabelPane_ = new JPanel(new GridLayout(0,1));
   JPanel dataValuePane_ = new JPanel(new GridLayout(0,1));

   protected JTextField transectField_;
   protected JTextField localTimeField_;
   protected JTextField gpsTimeField_;
   protected JTextField latitudeField_;
   protected JTextField longitudeField_;
   protected JTextField[] fieldField_;

   public 
   Display()
   { 
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(dataLabelPane_);
      add(dataValuePane_);

      build(Underway.FIELDS);
   }

   /**
    * Rebuilds four fixed rows and then one row per field; each field name is used as both label
    * and tooltip.
    */
   protected void
   build(String[] fields)
   {
      dataLabelPane_.removeAll();
      dataValuePane_.removeAll();

      localTimeField_ = new JTextField(" ");
      localTimeField_.setEditable(false);
      localTimeField_.setToolTipText("Time key");      
      dataLabelPane_.add(new JLabel("Time: "));
      dataValuePane_.add(localTimeField_);
         

      gpsTimeField_ = new JTextField(" ");
      gpsTimeField_.setEditable(false);
      gpsTimeField_.setToolTipText("Second time source");      
      dataLabelPane_.add(new JLabel("Time: "));
      dataValuePane_.add(gpsTimeField_);
         
      latitudeField_ = new JTextField(" ");
      latitudeField_.setEditable(false);
      latitudeField_.setToolTipText("Latitude");

      dataLabelPane_.add(new JLabel("Latitude:"));
      dataValuePane_.add(latitudeField_);

      longitudeField_ = new JTextField(" ");
      longitudeField_.setEditable(false);
      longitudeField_.setToolTipText("Longitude");

      dataLabelPane_.add(new JLabel("Longitude"));
      dataValuePane_.add(longitudeField_);

      curFields_ = fields;
   
      fieldField_ = new JTextField[curFields_.length];

      for(int i = 0; i < curFields_.length; i++){
         fieldField_[i] = new JTextField(" ");
         fieldField_[i].setEditable(false);
         fieldField_[i].setToolTipText(curFields_[i]);
      
         dataLabelPane_.add(new JLabel(curFields_[i]));
         dataValuePane_.add(fieldField_[i]);
      }
   }

   public
   Display(Underway score)
   {
      this();
      display(score);
   }

   /**
    * DataListener callback that ignores anything that is not an Underway.
    */
   public void
   receive(Object o)
   {
      if(o instanceof Underway)
         display((Underway)o);
   }

   public void
   display(Underway score)
   {
      // Showing the same record again does nothing.
      if(displayed_ == score)
         return;

      displayed_ = score;

      // A different array with the same names still triggers a rebuild, because the check is by
      // reference.
      if(score != null && curFields_ != score.fields_){
         curFields_ = score.fields_;
        
         build(score.fields_);
      }

      // A null record blanks the existing rows and keeps the current layout.
      if(score == null){
         localTimeField_.setText(" ");
         gpsTimeField_.setText(" ");
         latitudeField_.setText(" ");
         longitudeField_.setText(" ");
         for(int i = 0; i < curFields_.length; i++)
            fieldField_[i].setText(" ");
      
         return;
      }
      
      // Positions are shown with at most six decimal places, in the default locale.
      NumberFormat latFormat = NumberFormat.getInstance();
      latFormat.setMaximumFractionDigits(6);

      SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      if(score.local_time_ == null)
         localTimeField_.setText(" ");
      else
         localTimeField_.setText(timeFormat.format(score.local_time_));

      if(score.gps_time_ == null)
         gpsTimeField_.setText(" ");
      else
         gpsTimeField_.setText(timeFormat.format(score.gps_time_));

      latitudeField_.setText(latFormat.format(score.getLatitude()));
      longitudeField_.setText(latFormat.format(score.getLongitude()));

      // field_ has one entry for each name in curFields_, since both come from the same record.
      for(int i = 0; i < curFields_.length; i++){
         if(Double.isNaN(score.field_[i]))
            fieldField_[i].setText(" ");
         else
            fieldField_[i].setText("" + score.field_[i]);
      }
   }
}

/**
 * Index i matches fields_[i]; a missing reading returns NaN.
 */
public double
getField(int i)
{
   return field_[i];
}

/**
 * Milliseconds since the epoch; local_time_ must be set.
 */
public long
getTime()
{
   return local_time_.getTime();
}

public long
getGPSTime()
{
   return gps_time_.getTime();
}

public String
toString()
{
   return getLongitude() + " " + getLatitude() + " " + gps_time_;
}

/**
 * NaN position or readings are bound as SQL NULL, with readings at parameters 5 onward; a null
 * connection does nothing.
 */
public void 
insert(Connection conn)
   throws SQLException
{
   if(conn == null)
      return;

   PreparedStatement ins = Underway.getInsert(conn, fields_);

   if(local_time_ != null) ins.setTimestamp(1, new Timestamp(local_time_.getTime()));
   if(gps_time_ != null) ins.setTimestamp(2, new Timestamp(gps_time_.getTime()));

   if(!Double.isNaN(getLatitude()))
      ins.setDouble(3, getLatitude());
   else
      ins.setNull(3, Types.DOUBLE);

   if(!Double.isNaN(getLongitude()))
      ins.setDouble(4, getLongitude());
   else
      ins.setNull(4, Types.DOUBLE);

   for(int i = 0; i < field_.length; i++){
      if(!Double.isNaN(field_[i]))
         ins.setDouble(i + 5, field_[i]);
      else
         ins.setNull(i + 5, Types.DOUBLE);
   }

   // A row count other than 1 is only reported, not thrown.
   if(ins.executeUpdate() != 1)
      System.err.println("Underway.insert executeUpdate did not return 1");
}

/**
 * Builds the DDL from the connection's config: both times typed Date, position and each field
 * typed number. Errors print the statement and the exception chain and are not rethrown.
 */
static public void
create(Connection conn, String[] fields)
{
   if(conn == null)
      return;

   TableConfig config = getConfig(conn);

   String create = "CREATE TABLE " + config.table + " (" + 
                   config.time + "        Date," +
                   "gps_time          Date," + 
                   config.latitude + "           number," + 
                   config.longitude + "           number";

   for(int i = 0; i < fields.length; i++){
      create += ", " + fields[i] + " number";
   }

   create += ")";

   Statement cr = null;

   try{
      cr = conn.createStatement();
      cr.executeUpdate(create);
      cr.close();
   }
   catch(SQLException e){
      System.err.println(create);

      for(SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
         sqle.printStackTrace();

      if(cr != null){
         try{
            cr.close();
         }
         catch(SQLException e2){
            for(SQLException sqle2 = e2; sqle2 != null; sqle2 = sqle2.getNextException())
               sqle2.printStackTrace();
         }
      }
   }
}

/**
 * Defaults describe the LOCAL_TIME layout; they stay in effect for a null connection or when the
 * table is not found.
 */
protected static class TableConfig {
   Connection conn;

   /**
    * Cached insert statement, filled in by getInsert.
    */
   PreparedStatement ins;
   String table = "underway_data";
   String time = "local_time";
   String latitude = "gps_lat";
   String longitude = "gps_lon";
   String[] fields = FIELDS;
}

}
