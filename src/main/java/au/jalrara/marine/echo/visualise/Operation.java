/*
 * Loads rows of a survey operations table over JDBC and turns each into a two-point map polyline
 * with a type symbol, plus a Swing panel that lists the row's values. getConfig probes each
 * connection once for one of three table layouts and caches a TableConfig of column names, extra
 * numeric and text columns, and known type codes. The loaders and the display all read through
 * that shared per-connection config. getOperations and the single-row getOperation run a query and
 * hand each row to the reader, which fills the fields, marks missing values as null or NaN and
 * adds the start and end points. Display rebuilds its rows whenever it is shown an Operation read
 * with a different config, and OperationType with OperationRenderer supply per-type symbols and
 * list icons.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolIcon;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.marine.echo.util.Identifiable;
import au.jalrara.marine.echo.util.IdentifiableCollator;
import au.jalrara.marine.util.DataListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;

/**
 * Operation is an implementation of GeoPolyline that presents a row of the operations table as
 * a map marker and accompanying details display
 */
public class Operation extends GeoPolyline implements Identifiable
{
  /**
   * Generated serial version UID
   */
  private static final long serialVersionUID = 4041006433233648964L;
  
  
  
  //set up symbols
  
  protected static OperationType[] OPERATION_TYPES = 
  {
    new OperationType("ACOUS", SampleSymbols.SWATH, "Acoustic transect"),
    new OperationType("BSLED", SampleSymbols.BLOCK, "Benthic sled"),
    new OperationType("CTDCST", SampleSymbols.CTD, "CTD cast"),
    new OperationType("GCORE", SampleSymbols.PLUS, "Gravity core"),
    new OperationType("OTHER", SampleSymbols.X, "Other"),
    new OperationType("PHOTO", SampleSymbols.CAMERA, "Drop camera"),
    new OperationType("PLNSPL", SampleSymbols.BLOCK5, "Plankton sample"),
    new OperationType("ROCKD", SampleSymbols.XPLUS, "Rock dredge"),
    new OperationType("SGRAB", SampleSymbols.GRAB, "Sediment Grab"),
    new OperationType("TRAWL", SampleSymbols.NET, "Trawl"),
    new OperationType("VIDEO", SampleSymbols.V, "Video transect")
  };

  
  //Set up fields for table and table config
  
  public static final String[] NUMERIC_FIELDS =
  {
    "utc_offset",
    "gear_time_lag",
    "cloud_cover",
    "sea_direction",
    "sea_state",
    "wind_direction",
    "wind_force",
    "precipitation",
    "bottom_type",
    "bottom_slope"
  };
  
  
  
  /**
   * Text columns of the default lowercase layout, set by the no-argument TableConfig together with
   * NUMERIC_FIELDS and OPERATION_TYPES; their order fixes the order of texts_ and of the display
   * rows.
   */
  public static final String[] TEXT_FIELDS =
  {
    "operation_name",
    "location_selection",
    "transect_name",
    "transect_position",
    "gear_operator",
    "data_recorder"
  };
  
  
  
  /**
   * Extra numeric columns for the DEPLOYMENT table layout that getConfig picks when that table
   * exists.
   */
  public static final String[] NUMERIC_FIELDS_4 = 
  {
    "utc_offset",
    "max_depth"
  };
  
  
  
  /**
   * Extra text columns for the DEPLOYMENT layout, read into texts_ in this order.
   */
  public static final String[] TEXT_FIELDS_4 = 
  {
    "location_selection",
    "description",
    "transect_name",
    "transect_position",
    "gear_operator",
    "data_recorder",
    "hydrology_support",
    "electronics_support",
    "area_name",
  };
  
  
  
  /**
   * Type codes for the DEPLOYMENT layout; getSymbol compares codes with equals, so a stored code
   * must match one of these exactly, case included, to get its symbol.
   */
  protected static OperationType[] OPERATION_TYPES_4 = 
  {
    new OperationType("BSLED", SampleSymbols.XPLUS, "Benthic Sled"),
    new OperationType("CTDCAST", SampleSymbols.CTD, "CTD cast"),
    new OperationType("EZNET", SampleSymbols.BLOCK, "EZ Net"),
    new OperationType("MIDOC", SampleSymbols.NET, "MIDOC"),
    new OperationType("OTHER", SampleSymbols.X, "Other"),
    new OperationType("PLANKTON", SampleSymbols.BLOCK5, "Plankton sample"),
    new OperationType("SGRAB", SampleSymbols.GRAB, "Sediment Grab"),    
    new OperationType("SWATH", SampleSymbols.SWATH, "Swath transect"), 
    new OperationType("TRAWL", SampleSymbols.NET, "Trawl"),    
    new OperationType("VIDEO", SampleSymbols.V, "Video transect"),
    new OperationType("GCORE", SampleSymbols.PLUS, "Gravity core"),
    new OperationType("PHOTO", SampleSymbols.CAMERA, "Drop camera"),
  };  
  
  
  
  /**
   * Extra numeric columns for the upper-case OPERATION_LOG layout, chosen when the column
   * deployment_start_lat cannot be read.
   */
  public static final String[] NUMERIC_FIELDS_9 = 
  {
    "UTC_OFFSET",
    "GMT_OFFSET",
    "BOTTOM_DEPTH_START",
    "BOTTOM_DEPTH_END",
    "BOTTOM_DEPTH_MIN",
    "BOTTOM_DEPTH_MAX",
    "CATCH_DEPTH_MIN",
    "CATCH_DEPTH_MAX"
  };
  
  
  /**
   * Extra text columns for the upper-case OPERATION_LOG layout.
   */
  public static final String[] TEXT_FIELDS_9 = 
  {
    "OPERATION_NAME",
    "LOCATION_SELECTION",
    "TRANSECT_NAME",
    "TRANSECT_POSITION",
  };
  
  
  /**
   * Codes for the upper-case layout; any other code found there gets XPLUS from getSymbol and an
   * "unknown" entry from getOperationTypes.
   */
  protected static OperationType[] OPERATION_TYPES_9 = 
  {
    new OperationType("BSLED", SampleSymbols.XPLUS, "Benthic Sled"),
    new OperationType("TRAWL", SampleSymbols.NET, "Trawl"),
    new OperationType("VTRAN", SampleSymbols.V, "Video transect"),
  };  
  
  
  
  /** Table configuration */
  protected static class TableConfig
  {
    /**
     * Connection this config was built for; getConfig sets it, the constructor leaves it null.
     */
    Connection conn;
    PreparedStatement ins;
    /**
     * Each of these holds a column name, not a value; the row reader passes them straight to
     * ResultSet getters, so each must match a column label in the table.
     */
    String table, voyage, id, type, opStartTime, opStartLat, opStartLon, opEndTime, opEndLat, opEndLon, comments, deployStartTime, deployStartLat, deployStartLon, deployEndTime, deployEndLat, deployEndLon;
    /**
     * fields lists the numeric columns read into numbers_ and texts the text columns read into
     * texts_, with the same index on both sides.
     */
    String[] fields, texts;
    /**
     * Codes known for this layout, searched by getSymbol and getOperationTypes.
     */
    OperationType[] operationTypes;
    /**
     * Defaults describe the lowercase operation_log layout; getConfig overwrites only the names
     * that differ for other layouts.
     */
    TableConfig()
    {
      table = "operation_log";
      voyage = "voyage_id";
      id = "operation_no";
      type = "operation_type";
      opStartTime = "operation_start";
      opStartLat = "operation_start_lat";
      opStartLon = "operation_start_lon";
      opEndTime = "operation_end";
      opEndLat = "operation_end_lat";
      opEndLon = "operation_end_lon";
      deployStartTime = "deployment_start";
      deployStartLat = "deployment_start_lat";
      deployStartLon = "deployment_start_lon";
      deployEndTime = "deployment_end";
      deployEndLat = "deployment_end_lat";
      deployEndLon = "deployment_end_lon";
      comments = "operation_comments";
      fields = NUMERIC_FIELDS;
      texts = TEXT_FIELDS;
      operationTypes = OPERATION_TYPES;
    }
    
  }
  
  
  
  
  //object variables
  
  protected static Map<Connection, TableConfig> config__;
  
  /**
   * Config this row was read with; it gives numbers_ and texts_ their meaning and decides which
   * rows the Display builds.
   */
  protected TableConfig config_;
  
  protected String voyage_id_;
  
  /**
   * Holds 0 when the column is NULL.
   */
  protected int operation_no_;
  protected String operation_type_;
  protected java.util.Date deployment_start_;
  protected java.util.Date deployment_end_;
  
  /**
   * Coordinates are NaN when missing, which the Display shows as a blank field and getBounds
   * skips.
   */
  protected double deployment_start_lat_;
  protected double deployment_start_lon_;
  protected double deployment_end_lat_;
  protected double deployment_end_lon_;
  
  protected java.util.Date operation_start_;
  protected java.util.Date operation_end_;
  
  protected double operation_start_lat_;
  protected double operation_start_lon_;
  protected double operation_end_lat_;
  protected double operation_end_lon_;
  
  protected String operation_comments_;
  
  /**
   * numbers_[i] holds the value of config_.fields[i], and texts_[i] that of config_.texts[i].
   */
  protected double[] numbers_;
  protected String[] texts_;
  protected java.util.Date[] dates_;
  
  /**
   * Get a new Operation instance from the current row of `rs`
   * 
   * @param rs
   *          The result set to get data from
   * @return An instance of Operation containing data from `rs`
   */
  public static Operation getOperation(Connection conn, ResultSet rs)
  {
    // Delegates with the cached config for conn, so after the first call this costs one map
    // lookup.
    return getOperation(conn,rs,getConfig(conn));
  
  }
  
  
  /**
   * Reads the current row of rs using the column names in config. If a read throws, the error
   * chain is printed and the partly filled Operation is still returned; unread coordinates stay
   * NaN.
   */
  public static Operation getOperation(Connection conn, ResultSet rs, TableConfig config)
  {
    Operation retval = new Operation();
    retval.config_ = config;
    
    // Arrays are sized from the config so each index lines up with its column name; numbers_
    // entries not reached before a failure keep Java's default 0.0 rather than NaN.
    retval.numbers_ = new double[config.fields.length];
    retval.texts_ = new String[config.texts.length];
    retval.operation_start_lat_ = retval.operation_start_lon_ = retval.operation_end_lat_ = retval.operation_end_lon_ = Double.NaN;
    retval.deployment_start_lat_ = retval.deployment_start_lon_ = retval.deployment_end_lat_ = retval.deployment_end_lon_ = Double.NaN;
    try
    { 
      // wasNull is checked after each getter; for the primitive getters it is the only way to tell
      // SQL NULL from a stored 0.
      retval.voyage_id_ = rs.getString(config.voyage);
      if(rs.wasNull())
        retval.voyage_id_ = null;

      retval.operation_no_ = rs.getInt(config.id);
      if(rs.wasNull())
        retval.operation_no_ = 0;

      retval.operation_type_ = rs.getString(config.type);
      if(rs.wasNull())
        retval.operation_type_ = null;
      
      retval.operation_start_ = rs.getTimestamp(config.opStartTime);
      if(rs.wasNull())
        retval.operation_start_ = null;

      retval.operation_end_ = rs.getTimestamp(config.opEndTime);
      if(rs.wasNull())
        retval.operation_end_ = null;

      retval.operation_start_lat_ = rs.getDouble(config.opStartLat);
      // Latitudes below -90 count as missing, so a stored -100 becomes NaN while -90 is kept.
      if(rs.wasNull() || retval.operation_start_lat_ < -90)
        retval.operation_start_lat_ = Double.NaN;

      retval.operation_start_lon_ = rs.getDouble(config.opStartLon);
      // Longitudes below -360 count as missing; -359 is kept.
      if(rs.wasNull() || retval.operation_start_lon_ < -360)
        retval.operation_start_lon_ = Double.NaN;

      retval.operation_end_lat_ = rs.getDouble(config.opEndLat);
      if(rs.wasNull() || retval.operation_end_lat_ < -90)
        retval.operation_end_lat_ = Double.NaN;

      retval.operation_end_lon_ = rs.getDouble(config.opEndLon);
      if(rs.wasNull() || retval.operation_end_lon_ < -360)
        retval.operation_end_lon_ = Double.NaN;

      retval.operation_comments_ = rs.getString(config.comments);
      if(rs.wasNull())
        retval.operation_comments_ = null;

      for(int i = 0;i < config.fields.length;i++)
      {
        // A NULL numeric column becomes NaN so the Display leaves that row blank instead of
        // showing 0.
        retval.numbers_[i] = rs.getDouble(config.fields[i]);
        if(rs.wasNull())
          retval.numbers_[i] = Double.NaN;
      }

      for(int i = 0;i < config.texts.length;i++)
      {
        retval.texts_[i] = rs.getString(config.texts[i]);
        if(rs.wasNull())
          retval.texts_[i] = null;
      }
      // Deployment values are read after the operation ones; in the upper-case and DEPLOYMENT
      // layouts these names repeat the operation columns, so the same columns are read twice.
      retval.deployment_start_ = rs.getTimestamp(config.deployStartTime);
      if(rs.wasNull())
        retval.deployment_start_ = null;

      retval.deployment_end_ = rs.getTimestamp(config.deployEndTime);
      if(rs.wasNull())
        retval.deployment_end_ = null;

      // Unlike the operation coordinates, deployment coordinates get no range check; only NULL
      // becomes NaN.
      retval.deployment_start_lat_ = rs.getDouble(config.deployStartLat);
      if(rs.wasNull())
        retval.deployment_start_lat_ = Double.NaN;

      retval.deployment_start_lon_ = rs.getDouble(config.deployStartLon);
      if(rs.wasNull())
        retval.deployment_start_lon_ = Double.NaN;

      retval.deployment_end_lat_ = rs.getDouble(config.deployEndLat);
      if(rs.wasNull())
        retval.deployment_end_lat_ = Double.NaN;

      retval.deployment_end_lon_ = rs.getDouble(config.deployEndLon);
      if(rs.wasNull())
        retval.deployment_end_lon_ = Double.NaN;
    }
    catch(SQLException e)
    {
      // Walks the chain of linked SQLExceptions so each cause is printed.
      for(SQLException sqle=e;sqle!=null;sqle=sqle.getNextException())
      {
        sqle.printStackTrace();
      }
    }
    // The polyline is start point then end point, each as longitude then latitude.
    retval.addPoint(retval.operation_start_lon_,retval.operation_start_lat_);
    // When start and end are equal, the end longitude is raised by 1e-6 so the line has two
    // distinct points: start (147.0, -43.0) gives end (147.000001, -43.0). NaN never equals
    // itself, so a row with missing coordinates takes the else branch unchanged.
    if(retval.operation_start_lon_ == retval.operation_end_lon_ && retval.operation_start_lat_ == retval.operation_end_lat_)
      retval.addPoint(retval.operation_end_lon_+1e-6,retval.operation_end_lat_);
    else
      retval.addPoint(retval.operation_end_lon_,retval.operation_end_lat_);
    return retval;
  }
  
  
  /**
   * Get an array of all Operations in the operations table
   * @param conn The connection to retrieve data from
   * 
   * @return An array of Operations, or null on error.
   */
  public static Operation[] getOperations(Connection conn)
  {
    // A null connection returns null, the same result as a query failure.
    if(conn == null)
      return null;
    
    TableConfig config = getConfig(conn);
    
    try
    {
      Statement query = conn.createStatement();
      // Selects every column; the reader uses only those named in the config.
      ResultSet rs = query.executeQuery("select * from " + config.table );
      // The set is ordered by IdentifiableCollator, and a row it reports equal to one already
      // added is dropped, so the first such row is kept.
      Collection<Operation> operations = new TreeSet<Operation>(new IdentifiableCollator());
      while(rs.next())
      {
        Operation operation = getOperation(conn, rs, config);
        operations.add(operation);
      }
      rs.close();
      query.close();
      return operations.toArray(new Operation[0]);
    }
    catch(SQLException e)
    {
      SQLException sqle=e;
      // The table name is printed before the exception chain to show which layout's query failed.
      System.err.println(config.table);
      for(;sqle!=null;sqle=sqle.getNextException())
      {
        sqle.printStackTrace();
      }
      return null;
    }		
  }
  
  /**
   * Get the Operation with the given id from the operations table
   * @param conn The connection to retrieve data from
   * 
   * @return The requested Operation, or null if not found.
   */
  public static Operation getOperation(Connection conn, int id)
  {
    try
    {
      if(conn == null)
        return null;

      TableConfig config = getConfig(conn);
      
      Statement query = conn.createStatement();



      // For the default layout and id 12 this builds select * from operation_log where
      // operation_no = 12.
      String q = "select * from " + config.table + " where " + config.id + " = " + id;
      
      ResultSet rs = query.executeQuery(q);
      Operation o = null;
      // Only the first matching row is read; further rows are ignored.
      if(rs.next())
      {
        // The two-argument reader fetches the config again, which is then a cached lookup.
        o = getOperation(conn, rs);
      }
      rs.close();
      query.close();
      return o;
    }
    catch(SQLException e)
    {
      for(SQLException sqle=e;sqle!=null;sqle=sqle.getNextException())
      {
        sqle.printStackTrace();
      }
      return null;
    }		
  }
  
  /** Get the configuration of the operations table for connection `conn` */
  protected static TableConfig getConfig(Connection conn)
  {
    // Created on first use; Hashtable's methods are synchronized.
    if(config__==null)
      config__ = new Hashtable<Connection,TableConfig>();
    
    // Fast path: a connection probed before returns its stored config without taking the lock.
    TableConfig retval = config__.get(conn);
    if(retval != null)
      return retval;
    
    // Probing runs under the map's lock, so threads probe one at a time.
    synchronized(config__)
    {
      try
      {
        retval = new TableConfig();
        retval.conn = conn;
        // First candidate is a table named OPERATION_LOG.
        retval.table = "OPERATION_LOG";
        
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet tableResults = meta.getTables(null,null,retval.table,new String[]{"TABLE","VIEW"});
        if(tableResults.next())
        {
          try
          {
            Statement query = conn.createStatement();
            // Reads the first row and tries the default column deployment_start_lat; if it can be
            // read, the lowercase default names are kept with the table name OPERATION_LOG.
            ResultSet test = query.executeQuery("select * from " + retval.table);
            test.next();
            try
            {
              test.getString(retval.deployStartLat);
            }
            catch(SQLException sqle)
            {
              // The probe failed, so this is the upper-case layout with no separate deployment
              // columns: deployment names reuse the operation columns and the comment text comes
              // from TRANSECT_NAME.
              retval.voyage = "CRUISE_ID";
              retval.id = "OPERATION_NO";
              retval.type = "OPERATION_CODE";
              retval.opStartTime = "OPERATION_START";
              retval.opStartLat = "OPERATION_START_LAT";
              retval.opStartLon = "OPERATION_START_LON";
              retval.opEndTime = "OPERATION_END";
              retval.opEndLat = "OPERATION_END_LAT";
              retval.opEndLon = "OPERATION_END_LON";
              retval.deployStartTime = "OPERATION_START";
              retval.deployStartLat = "OPERATION_START_LAT";
              retval.deployStartLon = "OPERATION_START_LON";
              retval.deployEndTime = "OPERATION_END";
              retval.deployEndLat = "OPERATION_END_LAT";
              retval.deployEndLon = "OPERATION_END_LON";
              retval.comments = "TRANSECT_NAME";
              
              retval.fields = NUMERIC_FIELDS_9;
              retval.texts = TEXT_FIELDS_9;
              retval.operationTypes = OPERATION_TYPES_9;
              config__.put(conn,retval);
              return retval;
            }
            
            test.close();
            query.close();
            // Probe succeeded: store and return the default column names.
            config__.put(conn,retval);
            return retval;
          }
          catch(SQLException e)
          {
            
          }
        }
        
        // Reached when OPERATION_LOG is absent or querying it failed; the next candidate is
        // DEPLOYMENT.
        retval.table = "DEPLOYMENT";
        tableResults = meta.getTables(null,null,retval.table,new String[]{"TABLE","VIEW"});
        if(tableResults.next())
        {
          // The DEPLOYMENT layout uses survey_name as the voyage and one set of start and end
          // columns for both operation and deployment.
          retval.voyage = "survey_name";
          retval.id = "deployment_no";
          retval.type = "deployment_type";
          retval.opStartTime = "start_time";
          retval.opStartLat = "start_lat";
          retval.opStartLon = "start_lon";
          retval.opEndTime = "end_time";
          retval.opEndLat = "end_lat";
          retval.opEndLon = "end_lon";
          retval.deployStartTime = "start_time";
          retval.deployStartLat = "start_lat";
          retval.deployStartLon = "start_lon";
          retval.deployEndTime = "end_time";
          retval.deployEndLat = "end_lat";
          retval.deployEndLon = "end_lon";
          retval.comments = "comments";
          
          retval.fields = NUMERIC_FIELDS_4;
          retval.texts = TEXT_FIELDS_4;
          retval.operationTypes = OPERATION_TYPES_4;
          config__.put(conn,retval);
          return retval;
        }
        
        
        // Last resort: the default column names on operation_log, with the extra columns taken
        // from the database's column metadata.
        retval.table = "operation_log";
        System.err.println("Unable to config Operations table for connection " + conn);
        Vector<String> columnNames = new Vector<String>();
        Vector<String> textNames = new Vector<String>();
        // Columns of operation_log in the connection's catalog, any schema, every column name.
        ResultSet columnResults = meta.getColumns(conn.getCatalog(), null, retval.table, null);
        while(columnResults.next())
        {
          String cName = columnResults.getString("COLUMN_NAME");
          int type = columnResults.getInt("COLUMN_TYPE");
          // Numeric SQL types go to fields and CHAR or VARCHAR to texts; other types, integers and
          // timestamps included, are left out.
          switch(type)
          {
          case Types.NUMERIC:
          case Types.DECIMAL:
          case Types.FLOAT:
          case Types.REAL:
          case Types.DOUBLE:
            columnNames.add(cName);
            break;
              
          case Types.CHAR:
          case Types.VARCHAR:
            textNames.add(cName);
            break;
          }
        }
        retval.fields = columnNames.toArray(new String[0]);
        retval.texts = textNames.toArray(new String[0]);
      }
      catch(SQLException sqle)
      {
        System.err.println("Trouble configuring table");
        sqle.printStackTrace();
      }
    }
    // Reached after the metadata fallback or after an exception; the config is stored even if only
    // partly set, so later calls for conn reuse it without probing again.
    config__.put(conn,retval);
    return retval;
  }
  
  
  
  
  /**
   * Lists the type codes present in the table, each paired with its configured symbol; a code not
   * in the config gets XPLUS with description "unknown". A null connection gives the default list
   * and a query failure gives the config's full list.
   */
  public static OperationType[] getOperationTypes(Connection conn)
  {
    if(conn==null)
      return OPERATION_TYPES;
    
    TableConfig config = getConfig(conn);
    
    if(config==null)
      return OPERATION_TYPES;
    
    try
    {
      Statement query = conn.createStatement();
      // One row per distinct code, in whatever order the database returns them.
      ResultSet rs = query.executeQuery("select distinct " + config.type + " from " + config.table );
      Vector<OperationType> retval = new Vector<OperationType>();
      while(rs.next())
      {
        boolean found = false;
        String type = rs.getString(1);
        for(OperationType op: config.operationTypes)
        {
          if(op.getType().equals(type))
          {
            retval.add(op);
            found = true;
            break;
          }
        }
        if(!found)
        {
          retval.add(new OperationType(type, SampleSymbols.XPLUS, "unknown"));
        }
      }
      rs.close();
      query.close();
      return retval.toArray(new OperationType[0]);
    }
    catch (SQLException sqle)
    {
      sqle.printStackTrace();
      return config.operationTypes;
    }
  }
  /** Default constructor is private, use getOperation() instead */
  private Operation()
  {
    
  } 
  
  public void insert(Connection conn) throws SQLException
  {
    if(conn == null)
      return;
    
    throw new SQLException("Method not yet supported");
    
    
  }
  
  /** Create new schema (not yet supported) */
  public static void create(Connection conn)
  {
    if(conn == null)
      return;
    
    throw new RuntimeException("Method not yet supported");    
    
  }
  
  /**
   * For example "V01 12 - TRAWL"; a null voyage prints as "null".
   */
  public String toString()
  {
    return voyage_id_ + " " + operation_no_ + " - " + operation_type_;
  }
    
  
  /**
   * Each call makes a new Display already showing this Operation.
   */
  public Component getDisplay()
  {
    return new Display(this);
  }

  public String getType()
  {
    return operation_type_;
  }
  
  /**
   * Exact match of the type code against the current config's types; no match, a null type
   * included, gives XPLUS.
   */
  public Symbol getSymbol()
  {
    OperationType[] types = config_.operationTypes;
    for(int i = 0;i < types.length;i++)
    {
      if(types[i].type_.equals(operation_type_))
      {
        return types[i].symbol_;
      }
    }
    return SampleSymbols.XPLUS;
  }
  
  /**
   * Bounds cover all four points: deployment start, operation start, operation end and deployment
   * end.
   */
  public GeoBounds getBounds()
  {
    double[] lat = new double[4];
    double[] lon = new double[4];
    lat[0] = deployment_start_lat_;
    lat[1] = operation_start_lat_;
    lat[2] = operation_end_lat_;
    lat[3] = deployment_end_lat_;
    lon[0] = deployment_start_lon_;
    lon[1] = operation_start_lon_;
    lon[2] = operation_end_lon_;
    lon[3] = deployment_end_lon_;

    double minlat = Double.MAX_VALUE;
    double maxlat = -Double.MAX_VALUE;
    double minlon = Double.MAX_VALUE;
    double maxlon = -Double.MAX_VALUE;
    
    for(int i = 0;i < 4;i++)
    {
      // Every comparison with NaN is false, so missing coordinates never move the extremes;
      // latitudes -43, -42.5, NaN, NaN give the range -43 to -42.5.
      if(lat[i] < minlat)
        minlat = lat[i];
      if(lat[i] > maxlat)
        maxlat = lat[i];
      if(lon[i] < minlon)
        minlon = lon[i];
      if(lon[i] > maxlon)
        maxlon = lon[i];
    }

    // if all four points are NaN:

    if(minlat == Double.MAX_VALUE || minlon == Double.MAX_VALUE)
    {
      // Also null when latitudes exist but every longitude is NaN, or the reverse.
      return null;
    }
    // GeoBounds takes minimum and maximum longitude first, then minimum and maximum latitude.
    return new GeoBounds(minlon, maxlon, minlat, maxlat);
  }

  /**
   * Detail panel: a label column beside a value column, with the comments area below; as a
   * DataListener it shows any Operation it receives.
   */
  public static class Display extends JComponent implements DataListener
  {
    /**
     * Config whose extra columns the current rows were built for; display compares it with each
     * Operation's config.
     */
    protected TableConfig curConfig_; 
    
    protected Operation displayed_;
    
    protected JComponent northPane_;
    
    /**
     * One label per row; dataValuePane_ holds the matching field. GridLayout(0, 1) gives
     * equal-height rows, so label i lines up with value i.
     */
    JPanel dataLabelPane_ = new JPanel(new GridLayout(0, 1));
    JPanel dataValuePane_ = new JPanel(new GridLayout(0, 1));
    
  
    protected JTextField voyage_idField_;
    
    protected JTextField operation_noField_;
    protected JTextField operation_typeField_;
    protected JTextField deployment_startField_;
    protected JTextField deployment_endField_;
    
    protected JTextField deployment_start_latField_;
    protected JTextField deployment_start_lonField_;
    protected JTextField deployment_end_latField_;
    protected JTextField deployment_end_lonField_;
    
    protected JTextField operation_startField_;
    protected JTextField operation_endField_;
    
    protected JTextField operation_start_latField_;
    protected JTextField operation_start_lonField_;
    protected JTextField operation_end_latField_;
    protected JTextField operation_end_lonField_;
    
    /**
     * Comments sit under the grid in a wrapping, read-only text area.
     */
    protected JTextArea operation_commentsField_ = new JTextArea(" ");
    
    protected JTextField[] fieldField_;
    protected JTextField[] textField_;
    
  
    /**
     * Starts with a fresh default TableConfig; TableConfig does not override equals, so this
     * object never equals an Operation's config and the first Operation shown always triggers a
     * rebuild.
     */
    public Display()
    {
      operation_commentsField_.setEditable(false);
      operation_commentsField_.setToolTipText("operation_comments");
      operation_commentsField_.setLineWrap(true);
      operation_commentsField_.setWrapStyleWord(true);
      
      northPane_ = new Box(BoxLayout.X_AXIS);
      northPane_.add(dataLabelPane_);
      northPane_.add(dataValuePane_);

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      add(northPane_);
      add(operation_commentsField_);
      
      build(new TableConfig());
    }
    
    /**
     * Clears both panes, recreates the fixed rows, then adds one row per extra numeric and text
     * column of config; a null config leaves the rows as they were.
     */
    protected void build(TableConfig config)
    {
      if(config==null)
        return;
      
      curConfig_ = config;
      
      dataLabelPane_.removeAll();
      dataValuePane_.removeAll();
      
      voyage_idField_ = new JTextField(" ");
      voyage_idField_.setEditable(false);
      voyage_idField_.setToolTipText("voyage_id");
      dataLabelPane_.add(new JLabel("voyage_id: "));
      dataValuePane_.add(voyage_idField_);
      
      operation_noField_ = new JTextField(" ");
      operation_noField_.setEditable(false);
      operation_noField_.setToolTipText("operation_no");
      dataLabelPane_.add(new JLabel("operation_no: "));
      dataValuePane_.add(operation_noField_);
      
      operation_typeField_ = new JTextField(" ");
      operation_typeField_.setEditable(false);
      operation_typeField_.setToolTipText("operation_type");
      dataLabelPane_.add(new JLabel("operation_type: "));
      dataValuePane_.add(operation_typeField_);
      
      deployment_startField_ = new JTextField(" ");
      deployment_startField_.setEditable(false);
      deployment_startField_.setToolTipText("deployment_start");
      dataLabelPane_.add(new JLabel("deployment_start: "));
      dataValuePane_.add(deployment_startField_);
      
      deployment_endField_ = new JTextField(" ");
      deployment_endField_.setEditable(false);
      deployment_endField_.setToolTipText("deployment_end");
      dataLabelPane_.add(new JLabel("deployment_end: "));
      dataValuePane_.add(deployment_endField_);
      
      deployment_start_latField_ = new JTextField(" ");
      deployment_start_latField_.setEditable(false);
      deployment_start_latField_.setToolTipText("deployment_start_lat");
      dataLabelPane_.add(new JLabel("deployment_start_lat: "));
      dataValuePane_.add(deployment_start_latField_);
      
      deployment_start_lonField_ = new JTextField(" ");
      deployment_start_lonField_.setEditable(false);
      deployment_start_lonField_.setToolTipText("deployment_start_lon");
      dataLabelPane_.add(new JLabel("deployment_start_lon: "));
      dataValuePane_.add(deployment_start_lonField_);
      
      deployment_end_latField_ = new JTextField(" ");
      deployment_end_latField_.setEditable(false);
      deployment_end_latField_.setToolTipText("deployment_end_lat");
      dataLabelPane_.add(new JLabel("deployment_end_lat: "));
      dataValuePane_.add(deployment_end_latField_);
      
      deployment_end_lonField_ = new JTextField(" ");
      deployment_end_lonField_.setEditable(false);
      deployment_end_lonField_.setToolTipText("deployment_end_lon");
      dataLabelPane_.add(new JLabel("deployment_end_lon: "));
      dataValuePane_.add(deployment_end_lonField_);
      
      
      operation_startField_ = new JTextField(" ");
      operation_startField_.setEditable(false);
      operation_startField_.setToolTipText("operation_start");
      dataLabelPane_.add(new JLabel("operation_start: "));
      dataValuePane_.add(operation_startField_);
      
      operation_endField_ = new JTextField(" ");
      operation_endField_.setEditable(false);
      operation_endField_.setToolTipText("operation_end");
      dataLabelPane_.add(new JLabel("operation_end: "));
      dataValuePane_.add(operation_endField_);
      
      operation_start_latField_ = new JTextField(" ");
      operation_start_latField_.setEditable(false);
      operation_start_latField_.setToolTipText("operation_start_lat");
      dataLabelPane_.add(new JLabel("operation_start_lat: "));
      dataValuePane_.add(operation_start_latField_);
      
      operation_start_lonField_ = new JTextField(" ");
      operation_start_lonField_.setEditable(false);
      operation_start_lonField_.setToolTipText("operation_start_lon");
      dataLabelPane_.add(new JLabel("operation_start_lon: "));
      dataValuePane_.add(operation_start_lonField_);
      
      operation_end_latField_ = new JTextField(" ");
      operation_end_latField_.setEditable(false);
      operation_end_latField_.setToolTipText("operation_end_lat");
      dataLabelPane_.add(new JLabel("operation_end_lat: "));
      dataValuePane_.add(operation_end_latField_);
      
      operation_end_lonField_ = new JTextField(" ");
      operation_end_lonField_.setEditable(false);
      operation_end_lonField_.setToolTipText("operation_end_lon");
      dataLabelPane_.add(new JLabel("operation_end_lon: "));
      dataValuePane_.add(operation_end_lonField_);
      
  
      
      
      
      
      // Arrays are sized to the config so display can fill fieldField_[i] from numbers_[i] and
      // textField_[i] from texts_[i].
      fieldField_ = new JTextField[curConfig_.fields.length];
      for(int i = 0;i < curConfig_.fields.length;i++)
      {
        fieldField_[i] = new JTextField(" ");
        fieldField_[i].setEditable(false);
        fieldField_[i].setToolTipText(curConfig_.fields[i]);
        dataLabelPane_.add(new JLabel(curConfig_.fields[i]));
        dataValuePane_.add(fieldField_[i]);
      }
      
      textField_ = new JTextField[curConfig_.texts.length];
      for(int i = 0;i < curConfig_.texts.length;i++)
      {
        textField_[i] = new JTextField(" ");
        textField_[i].setEditable(false);
        textField_[i].setToolTipText(curConfig_.texts[i]);
        dataLabelPane_.add(new JLabel(curConfig_.texts[i]));
        dataValuePane_.add(textField_[i]);
      }
    }
    
    /**
     * Builds the default rows, then shows the given Operation.
     */
    public Display(Operation score)
    {
      this();
      display(score);
    }


    public void display(Operation operation)
    {
      // Passing the object already shown does nothing, not even a refresh.
      if(displayed_ == operation)
        return;
      
      displayed_ = operation;
      // Configs are cached per connection, so Operations from the same connection share one config
      // object and skip the rebuild.
      if(operation != null && !curConfig_.equals(operation.config_))
      {
        build(operation.config_);
      }
      
      // Every field is reset to " " first so values from the previous Operation do not remain
      // where the new one has null or NaN.
      voyage_idField_.setText(" ");

      operation_noField_.setText(" ");
      operation_typeField_.setText(" ");
      deployment_startField_.setText(" ");
      deployment_endField_.setText(" ");
      deployment_start_latField_.setText(" ");
      deployment_start_lonField_.setText(" ");
      deployment_end_latField_.setText(" ");
      deployment_end_lonField_.setText(" ");
      operation_startField_.setText(" ");
      operation_endField_.setText(" ");
      operation_start_latField_.setText(" ");
      operation_start_lonField_.setText(" ");
      operation_end_latField_.setText(" ");
      operation_end_lonField_.setText(" ");
      for(int i = 0;i < fieldField_.length;i++)
        fieldField_[i].setText(" ");

      for(int i = 0;i < textField_.length;i++)
        textField_[i].setText(" ");

      operation_commentsField_.setText(" ");
      if(operation != null)
      {
        // Coordinates keep up to 6 fraction digits (147.1234567 shows as 147.123457) and extra
        // numbers up to 2 (3.14159 shows as 3.14); formats come from the default locale.
        NumberFormat latFormat = NumberFormat.getInstance();
        latFormat.setMaximumFractionDigits(6);
        NumberFormat dataFormat = NumberFormat.getInstance();
        dataFormat.setMaximumFractionDigits(2);
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

          if(operation.voyage_id_ != null)
            voyage_idField_.setText(operation.voyage_id_);
        
          if(operation.operation_type_ != null)
            operation_typeField_.setText(operation.operation_type_);
          
          if(operation.deployment_start_ != null)
            deployment_startField_.setText(timeFormat.format(operation.deployment_start_));

          if(operation.deployment_end_ != null)
            deployment_endField_.setText(timeFormat.format(operation.deployment_end_));

          if(!Double.isNaN(operation.deployment_start_lat_))
            deployment_start_latField_.setText(latFormat.format(operation.deployment_start_lat_));

          if(!Double.isNaN(operation.deployment_start_lon_))
            deployment_start_lonField_.setText(latFormat.format(operation.deployment_start_lon_));

          if(!Double.isNaN(operation.deployment_end_lat_))
            deployment_end_latField_.setText(latFormat.format(operation.deployment_end_lat_));

          if(!Double.isNaN(operation.deployment_end_lon_))
            deployment_end_lonField_.setText(latFormat.format(operation.deployment_end_lon_));

          if(operation.operation_start_ != null)
            operation_startField_.setText(timeFormat.format(operation.operation_start_));

          if(operation.operation_end_ != null)
            operation_endField_.setText(timeFormat.format(operation.operation_end_));

          if(!Double.isNaN(operation.operation_start_lat_))
            operation_start_latField_.setText(latFormat.format(operation.operation_start_lat_));

          if(!Double.isNaN(operation.operation_start_lon_))
            operation_start_lonField_.setText(latFormat.format(operation.operation_start_lon_));

          if(!Double.isNaN(operation.operation_end_lat_))
            operation_end_latField_.setText(latFormat.format(operation.operation_end_lat_));

          if(!Double.isNaN(operation.operation_end_lon_))
            operation_end_lonField_.setText(latFormat.format(operation.operation_end_lon_));

          // The loop bound comes from the Operation's config, which after the rebuild above
          // matches the length of fieldField_ and textField_.
          for(int i = 0;i < operation.config_.fields.length;i++)
            if(!Double.isNaN(operation.numbers_[i]))
              fieldField_[i].setText(dataFormat.format(operation.numbers_[i]));

          for(int i = 0;i < operation.config_.texts.length;i++)
            if(operation.texts_[i]!=null)
              textField_[i].setText(operation.texts_[i]);

          if(operation.operation_comments_ != null)
            operation_commentsField_.setText(operation.operation_comments_);


        // The operation number is always shown, as 0 when the column was NULL.
        operation_noField_.setText(operation.operation_no_+"");  
      }
      // Inside a scroll pane's viewport, the viewport is revalidated for any changed rows and
      // scrolled back to the top-left corner.
      Container c = getParent();
      if(c!=null && c instanceof JViewport)
      {
        JViewport vp = (JViewport)c;
        vp.revalidate();
        vp.scrollRectToVisible(new Rectangle(0,0,10,10));
        ((JViewport)c).setViewPosition(new Point(0,0));  
        
      }
    }
    
    /**
     * Width comes from the label and value grid alone; height comes from the whole component,
     * comments area included.
     */
    @Override
    public Dimension getPreferredSize()
    {
      Dimension d = super.getPreferredSize();
      Dimension w = northPane_.getPreferredSize();
      return new Dimension(w.width, d.height);
    }

    /**
     * Objects other than Operations are ignored.
     */
    public void receive(Object o)
    {
      if(o instanceof Operation)
        display((Operation)o);
    }
  }
  
  /**
   * A type code paired with its map symbol and a readable description.
   */
  public static class OperationType
  {
    protected String type_;
    protected String description_;
    protected Symbol symbol_;
    protected Icon icon_;
    
    protected OperationType(String type, Symbol symbol, String description)
    {
      type_ = type;
      symbol_ = symbol;
      description_ = description;
    }

    public String getType()
    {
      return type_;
    }
    public String toString()
    {
      return type_ + " - " + description_;
    }
    
    /**
     * The icon is made on first request, red at size 8, and reused afterwards.
     */
    public Icon getIcon()
    {
      if(icon_==null)
        icon_ = new SymbolIcon(symbol_,Color.red,8);
      
      return icon_;
    }
  }
  
  
  /**
   * One label is reused for every list cell, so each call resets text, icon, colours and font.
   */
  public static class OperationRenderer extends JLabel implements ListCellRenderer
  {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      setText(value.toString());
      // Values that are not OperationTypes get no icon, so the icon from a previous cell is not
      // shown.
      if(value instanceof OperationType)
        setIcon(((OperationType)value).getIcon());
      else
        setIcon(null);
      
      if ( isSelected )
      {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      }
      else
      {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      setEnabled(list.isEnabled());
      setFont(list.getFont());
      // A JLabel is transparent by default, and without this the selection background would not be
      // painted.
      setOpaque(true);
      return this;
    }
  
  }

	/**
	 * Returns the operation number, which is 0 when the column was NULL.
	 */
	@Override
	public int getID() {
		return operation_no_;
	}
}
