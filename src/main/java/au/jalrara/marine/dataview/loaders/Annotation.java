/*
 * Represents a map annotation as a longitude/latitude polyline with a name, label, time span,
 * symbol, colour, per-vertex waypoint names and optional typed detail values, and moves it between
 * JDBC tables, Properties entries and Java serialization. The database form is a base row holding
 * the first vertex, a _POINTS table holding later vertices ordered by seq_no, and an optional
 * _DETAILS row whose columns come from catalog metadata. The nested Display edits one annotation
 * at a time. Its fields write back when another annotation is displayed, its point table edits
 * vertices in place, and each DataListener event records an undo snapshot.
 */
package au.jalrara.marine.dataview.loaders;

import au.jalrara.app.ui.GUIUtilities;
import au.jalrara.app.ui.TimestampSpinner;
import au.jalrara.app.ui.symbols.ImageSymbol;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.app.ui.symbols.SymbolIcon;
import au.jalrara.app.ui.symbols.SymbolRenderer;
import au.jalrara.app.ui.symbols.TextSymbol;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.JTextLine;
import au.jalrara.marine.util.Latitude;
import au.jalrara.marine.util.Longitude;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Vertices live in the inherited xpoints, ypoints and npoints, with x as longitude and y as
 * latitude, as every addPoint(lon, lat) call here shows. Ordering through compareTo uses id_
 * alone, so sorted collections treat two annotations with the same id as one.
 */
public
class Annotation 
    extends GeoPolyline 
    implements Comparable<Annotation>, Serializable  
{

    /**
     * Suffixes joined to the base table name to form the detail and points tables. For example,
     * base "notes" gives notes_DETAILS and notes_POINTS, and all three tables share the id column.
     */
    public static final String
        DETAIL = "_DETAILS",
        POINTS = "_POINTS";

    /**
     * Pins the serialized form's version so streams written with this value stay readable;
     * changing it makes those streams fail to load.
     */
    public static final long serialVersionUID = 11073L;

    /**
     * Created lazily in whichever error path first needs it, so it stays null until a problem is
     * logged.
     */
    protected static Logger log__;

    /**
     * Optional time span. Null means unset, in which case insert writes SQL NULL and save writes
     * no key.
     */
    protected Date start_;
    protected Date end_;
    /**
     * Key shared by the base, points and detail rows, and the sort key for compareTo, so it must
     * be non-null before annotations are sorted or put in a TreeSet.
     */
    protected String id_;
    protected String name_;
    protected String label_;
    protected String comments_;

    // Symbols are not serialized directly; only their name is kept
    protected transient Symbol symbol_ = SampleSymbols.X;
    /**
     * Filled by writeObject from symbol_.toString() just before default serialization, then used
     * by readObject to look the symbol up again.
     */
    protected String symbolName_;
    protected float symbolSize_ = 10f;
    protected Color colour_ = Color.MAGENTA;
    /**
     * The three detail value arrays run parallel to detailColumns_[0], [1] and [2]: value i of
     * each array belongs to column name i of the matching group.
     */
    protected String[] detailStrings_;
    /**
     * A NaN entry marks a missing number. insert writes it as NULL, and the Properties loader uses
     * NaN when no value key exists.
     */
    protected double[] detailNumbers_;
    protected Date[] detailDates_;
    /**
     * Three name arrays in fixed order: strings, numbers, dates. Null means the annotation has no
     * detail data; copies share this array rather than cloning it.
     */
    protected String[][] detailColumns_;
    /**
     * Per-vertex waypoint names, indexed like the vertices. The array may be null or shorter than
     * npoints, and getWaypoint answers "" for any missing slot.
     */
    protected String[] waypoint_;
    /**
     * Layer that draws this annotation, if any. setLabel, setSymbol, setColour, shift and reverse
     * push their change to it. The field is transient, so a deserialized annotation has no layer.
     */
    protected transient GeogPolylineDataLayer dataLayer_;

    /**
     * Builds an annotation from the row rs currently points at. The row's own latitude/longitude
     * becomes vertex 0, rows from table_POINTS with the same id are appended in seq_no order, and
     * the first matching table_DETAILS row fills the detail values when that table exists. Any
     * SQLException is logged and the partly filled annotation is still returned, so the result is
     * never null.
     */
    public static
    Annotation getAnnotation( Connection conn, ResultSet rs, String table )
    {
        Annotation retval = new Annotation();
        try
        {
            // Each wasNull test turns an SQL NULL into a Java null explicitly, whatever the getter
            // returned for it.
            retval.id_ = rs.getString("id");
            if ( rs.wasNull() )
                retval.id_ = null;
            retval.name_ = rs.getString("name");
            if ( rs.wasNull() )
                retval.name_ = null;
            retval.label_ = rs.getString("label");
            if ( rs.wasNull() )
                retval.label_ = null;

            retval.start_ = rs.getTimestamp("start");
            if ( rs.wasNull() )
                retval.start_ = null;
            retval.end_ = rs.getTimestamp("finish");
            if ( rs.wasNull() )
                retval.end_ = null;
            retval.comments_ = rs.getString("comments");
            if ( rs.wasNull() )
                retval.comments_ = null;

            String symbol = rs.getString("symbol");
            // The stored text is whatever symbol_.toString() produced at insert, looked up again
            // by name.
            retval.symbol_ = SampleSymbols.getSymbol( symbol );

            // getInt reads SQL NULL as 0, which gives black. insert stores getRGB() including the
            // alpha byte, and new Color(int) ignores those high bits. So magenta stored as -65281
            // (0xFFFF00FF) comes back as opaque 255,0,255.
            int colour = rs.getInt("colour");
            retval.colour_ = new Color(colour);
           
            double lat = rs.getDouble("latitude");
            double lon = rs.getDouble("longitude");
            // Arguments go longitude first, matching x as longitude.
            retval.addPoint(lon, lat);

            PreparedStatement query = null;
            ResultSet points = null;

            try
            {
                // The table name is concatenated into the SQL, so it must be a valid identifier;
                // only the id is bound as a parameter.
                query = conn.prepareStatement
                ( 
                    "select * from " +table+POINTS+
                    " where id = ? order by seq_no" 
                );
                query.setString( 1, retval.id_ );
                points = query.executeQuery();
                // insert writes seq_no as the vertex index and skips a vertex equal to the one
                // before it, so seq_no can have gaps. Ordering by it still restores vertex order.
                while ( points.next() )
                {
                    lat = points.getDouble("latitude");
                    lon = points.getDouble("longitude");
                    retval.addPoint(lon, lat);
                }

                // Closed here so the variable can be reused for the detail query. The finally
                // block may close it again, which JDBC treats as a no-op.
                points.close();
                // Null means no detail table exists, in which case the detail arrays stay null.
                retval.detailColumns_ = getDetailStructure(conn, table);
                if ( retval.detailColumns_ != null )
                {
                    query.close();
                    query = conn.prepareStatement
                    ( 
                        "select * from " +table+DETAIL+
                        " where id = ?"
                    );
                    query.setString( 1, retval.id_ );
                    points = query.executeQuery();
                    // Sized from the discovered columns before reading. With no matching detail
                    // row, the strings and dates stay null and the numbers stay 0.0.
                    String[] strings = 
                        new String[retval.detailColumns_[0].length];
                    double[] numbers = 
                        new double[retval.detailColumns_[1].length];
                    Date[] dates = new Date[retval.detailColumns_[2].length];
                    // Only the first row with this id is read; any further rows are ignored.
                    if ( points.next() )
                    {
                        for ( int i = 0; i < strings.length; ++i )
                            strings[i] = points.getString
                                ( retval.detailColumns_[0][i] );
                        for ( int i = 0; i < numbers.length; ++i )
                            numbers[i] = points.getDouble
                                ( retval.detailColumns_[1][i] );
                        for ( int i = 0; i < dates.length; ++i )
                            dates[i] = points.getTimestamp
                                ( retval.detailColumns_[2][i] );
                    }
                    retval.detailStrings_ = strings;
                    retval.detailNumbers_ = numbers;
                    retval.detailDates_ = dates;
                }
            }
            finally
            {
                if ( points != null )
                    points.close();
                if ( query != null )
                    query.close();
            }
        }
        catch ( SQLException e )
        {
            SQLException sqle = e;

            if ( log__ == null )
                log__ = Logger.getLogger(Annotation.class.getName());
           
            // SQLExceptions can be chained, and each link is logged separately.
            for ( ; sqle != null; sqle = sqle.getNextException() ) 
                log__.log( Level.WARNING, "Problems reading annotations ", sqle );
        }

        // Returned even after an error, with whatever fields were read before the failure.
        return retval;
    }

    /**
     * Discovers the columns of table_DETAILS through DatabaseMetaData and groups their names by
     * JDBC type into {strings, numbers, dates}. Returns null when no table or view of that name
     * exists. An existing table with only unsupported column types yields three empty arrays.
     */
    public static
    String[][] getDetailStructure( Connection conn, String table )
        throws SQLException
    {
        // Upper-cased before the catalog lookup, so the detail table must be catalogued under an
        // upper-case name to be found. Reassigning the parameter leaves the caller's string
        // unchanged.
        table = table.toUpperCase();
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet tables = 
            meta.getTables( null, null, table+DETAIL, new String[]{"TABLE","VIEW"} );
        // No detail table: null tells callers to skip detail handling altogether.
        if ( !tables.next() )
        {
            tables.close();
            return null;
        }

        // The catalog and schema of the first match narrow the column lookup to that one table.
        String catalog = tables.getString("TABLE_CAT");
        if ( tables.wasNull() )
            catalog = null;
        String schema = tables.getString("TABLE_SCHEM");
        if ( tables.wasNull() )
            schema = null;
        
        ResultSet columns = meta.getColumns( catalog, schema, table+DETAIL, "%" );

        // A second match is only warned about; the columns read belong to the first match.
        if ( tables.next() )
        {
            if ( log__ == null )
                log__ = Logger.getLogger(Annotation.class.getName());
            log__.log(Level.WARNING, "More that one table: " + table+DETAIL );
        }

        tables.close();

        Vector<String> strings = new Vector<String>();
        Vector<String> numbers = new Vector<String>();
        Vector<String> timestamps = new Vector<String>();

        // The id key column is skipped, and every other column is sorted by its JDBC type. Types
        // not listed in the switch, such as BIGINT, SMALLINT or BOOLEAN, are dropped because there
        // is no default branch. A DECIMAL column named depth, for example, lands in the numbers
        // group.
        while ( columns.next() )
        {
            String name = columns.getString("COLUMN_NAME");
            if ( "id".equalsIgnoreCase( name ) )
                continue;
              
            int type = columns.getInt("DATA_TYPE");
            switch ( type )
            {
                case Types.NUMERIC :
                case Types.DECIMAL :
                case Types.INTEGER :
                case Types.FLOAT :
                case Types.REAL :
                case Types.DOUBLE :
                    numbers.add( name );
                    break;

                case Types.CHAR :
                case Types.LONGVARCHAR :
                case Types.VARCHAR :
                    strings.add( name );
                    break;

                case Types.DATE :
                case Types.TIME :
                case Types.TIMESTAMP :
                    timestamps.add( name );
                    break; 
            }
        }

        columns.close();
        // Index 0 is strings, 1 is numbers and 2 is timestamps. The same order is assumed by
        // getAnnotation, insert, save and the Display editors.
        String[][] retval = new String[3][];
        retval[0] = strings.toArray( new String[0] );
        retval[1] = numbers.toArray( new String[0] );
        retval[2] = timestamps.toArray( new String[0] );

        return retval;
    }
    
    /**
     * Reads every annotation from the default table "notes" together with its _POINTS and _DETAILS
     * tables.
     */
    public static 
    Annotation[] getAnnotations( Connection conn )
    {
        return getAnnotations( conn, "notes" );
    }
    
    /**
     * Returns all annotations of table sorted by id, or null when conn is null or any SQLException
     * escapes. A null table means "notes".
     */
    public static 
    Annotation[] getAnnotations( Connection conn, String table )
    {
        try
        {
            if ( conn == null )
                return null;

            if ( table == null )
                table = "notes";

            Statement query = null;
            ResultSet rs = null;
            // The TreeSet sorts by compareTo, that is by id, and keeps only the first of several
            // rows sharing an id.
            Collection<Annotation> annotations = new TreeSet<Annotation>();
            try
            {
                query = conn.createStatement();
                rs = query.executeQuery
                (
                    "select * from " + table
                );
                // getAnnotation runs its own points and detail queries for each row while this
                // result set stays open.
                while ( rs.next() )
                    annotations.add( getAnnotation(conn, rs, table) );
            }
            finally
            {
                if ( rs != null )
                    rs.close();
                if ( query != null )
                    query.close();
            }
            return annotations.toArray( new Annotation[0] );
        }
        catch ( SQLException e )
        {
            SQLException sqle = e;

            if ( log__ == null )
                log__ = Logger.getLogger(Annotation.class.getName());
           
            for ( ; sqle != null; sqle = sqle.getNextException() ) 
                log__.log( Level.WARNING, "Problems reading annotations ", sqle );
        }
        
        return null;
    }
    
    /**
     * Despite the parameter name, rows are matched against the name column. The first matching row
     * is converted, and null is returned when none match, conn is null or SQL fails.
     */
    public static 
    Annotation getAnnotation( Connection conn, String id, String table )
    {
        try
        {
            if ( conn == null )
                return null;

            if ( table == null )
                table = "notes";

            String q = 
            "select * from " + table + " where name = ?";
            PreparedStatement query = conn.prepareStatement(q);
            query.setString( 1, id );
            ResultSet rs = query.executeQuery();
            Annotation note = null;
            if ( rs.next() )
                note = getAnnotation(conn, rs, table);

            rs.close();
            query.close();
            return note;
        }
        catch ( SQLException e )
        {
            SQLException sqle = e;

            if ( log__ == null )
                log__ = Logger.getLogger(Annotation.class.getName());
           
            for ( ; sqle != null; sqle = sqle.getNextException() ) 
                log__.log( Level.WARNING, "Unexpected problem ", sqle );
        }
        
        return null;
    }

    /**
     * Rebuilds an annotation from the keys save writes under prefix. id and name default to the id
     * argument, a missing or unknown symbol falls back to X, and an unparsable point count returns
     * null. Colour is hex RGB: missing gives magenta and unparsable gives red, so "ff00ff" gives
     * magenta and "zz" gives red.
     */
    public static
    Annotation getAnnotation( Properties props, String prefix, String id )
    {
        Annotation retval = new Annotation();
        retval.id_ = props.getProperty(prefix+".id", id);
        retval.name_ = props.getProperty(prefix+".name", id);
        retval.label_ = props.getProperty(prefix+".label");
        retval.comments_ = props.getProperty(prefix+".comments");
        String symbol = props.getProperty(prefix+".symbol");
        retval.symbol_ = SampleSymbols.getSymbol( symbol, SampleSymbols.X );

        try
        {
            // An unparsable size is ignored and the default of 10 is kept.
            String size = props.getProperty(prefix+".symbolsize");
            if ( size != null )
                retval.symbolSize_ = Float.parseFloat(size);
        }
        catch ( Exception e )
        {
        }

        try
        {
            String color = props.getProperty(prefix+".colour");
            if ( color == null )
                retval.colour_ = Color.MAGENTA;
            else
                retval.colour_ = new Color( Integer.parseInt(color, 16) );
        }
        catch ( Exception e )
        {
            retval.colour_ = Color.RED;
        }

        int length = 0;

        try
        {
            // The count defaults to "0", giving an empty polyline. waypoint_ is sized to this
            // count up front.
            length = Integer.parseInt( props.getProperty(prefix+".points", "0") );
        }
        catch ( Exception e )
        {
            return null;
        }

        retval.waypoint_ = new String[length];
        // A vertex whose lat or lon key is missing or unparsable is logged and skipped; the other
        // vertices are still added in index order.
        for ( int i = 0; i < length; ++i )
            try
            {
                double lat = 
                    Double.parseDouble
                    ( props.getProperty(prefix+".lat." + i ) );
                double lon = 
                    Double.parseDouble
                    ( props.getProperty(prefix+".lon." + i ) );
                retval.addPoint(lon, lat);
                String waypoint = 
                    props.getProperty(prefix+".waypoint." + i);
                retval.waypoint_[i] = waypoint;
            }
            catch ( Exception e )
            {
                if ( log__ == null )
                    log__ = Logger.getLogger(Annotation.class.getName());

                log__.log(Level.INFO, "Problem parsing coordinates", e );
            }

        // Times are epoch milliseconds, as save writes them. Both share one try, so a bad start
        // value also leaves end unset.
        try
        {
            String start = props.getProperty(prefix+".start");
            if ( start != null )
                retval.start_ = new Date( Long.parseLong(start) );
            String end = props.getProperty(prefix+".end");
            if ( end != null )
                retval.end_ = new Date( Long.parseLong(end) );
        }
        catch ( Exception e )
        {
        }

        // Detail data exists only when the .strings count key is present. The counts here are
        // parsed without a guard, so a non-numeric count throws NumberFormatException out of this
        // method. Missing .numbers or .dates counts mean zero.
        String strings = props.getProperty(prefix+".strings");
        if ( strings != null )
        {
            retval.detailColumns_ = new String[3][];
            int n = Integer.parseInt( strings );
            retval.detailColumns_[0] = new String[n];
            retval.detailStrings_ = new String[n];
            for ( int i = 0; i < n; ++i )
            {
                retval.detailColumns_[0][i] = 
                    props.getProperty(prefix+".string."+i+".name", "");
                retval.detailStrings_[i] = 
                    props.getProperty(prefix+".string."+i+".value");
            }

            n = Integer.parseInt
                ( props.getProperty(prefix+".numbers", "0") );
            retval.detailColumns_[1] = new String[n];
            retval.detailNumbers_ = new double[n];
            for ( int i = 0; i < n; ++i )
            {
                retval.detailColumns_[1][i] = 
                    props.getProperty(prefix+".number."+i+".name", "");
                // A missing value becomes NaN, the missing-number mark that insert writes as NULL.
                retval.detailNumbers_[i] = 
                    Double.parseDouble
                    ( props.getProperty(prefix+".number."+i+".value", "NaN") );
            }

            n = Integer.parseInt
                ( props.getProperty(prefix+".dates", "0") );
            retval.detailColumns_[2] = new String[n];
            retval.detailDates_ = new Date[n];
            if ( n > 0 )
            {
                // Uses the same pattern and GMT zone as save, so values round-trip to the
                // millisecond. A date that fails to parse is logged and left null.
                SimpleDateFormat format = 
                    new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
                format.setTimeZone( new SimpleTimeZone(0, "GMT") );
                for ( int i = 0; i < n; ++i )
                {
                    retval.detailColumns_[2][i] = 
                        props.getProperty(prefix+".date."+i+".name", "");
                    String date = 
                        props.getProperty(prefix+".date."+i+".value");
                    if ( date != null )
                    {
                        try
                        {
                            retval.detailDates_[i] = format.parse(date);
                        }
                        catch ( ParseException pe )
                        {
                            if ( log__ == null )
                                log__ = Logger.getLogger(Annotation.class.getName());
                            log__.log(Level.WARNING, "Problems parsing date ", pe );
                        }
                    }
                }
            }
        }

        return retval;
    }
    
    /**
     * Creates an annotation with no vertices and all fields unset except the symbol, size and
     * colour defaults.
     */
    public Annotation( )
    {
        super();
    }
    
    /**
     * Copies another annotation's content under a fresh id built from the current time as
     * yyyyMMdd_HHmmss. That is 8 + 1 + 6 = 15 characters, matching the varchar(15) id column that
     * create defines, and two copies made within the same second get equal ids. Detail value
     * arrays are cloned but detailColumns_ is shared, and dataLayer_ is not copied.
     */
    public Annotation( Annotation note )
    {
        super(note);
        
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        id_ = format.format(new Date());
        start_ = note.start_;
        end_ = note.end_;
        name_ = note.name_;
        label_ = note.label_;
        comments_ = note.comments_;
        symbol_ = note.symbol_;
        symbolSize_ = note.symbolSize_;
        colour_ = note.colour_;
        detailStrings_ = note.detailStrings_ == null ? 
            null : note.detailStrings_.clone();
        detailNumbers_ = note.detailNumbers_ == null ? 
            null : note.detailNumbers_.clone();
        detailDates_ = note.detailDates_ == null ?
            null : note.detailDates_.clone();
        detailColumns_ = note.detailColumns_;

        // Only the first note.npoints waypoint slots are copied; waypoint_ stays null when the
        // source has none.
        if ( note.waypoint_ != null )
        {
            waypoint_ = new String[note.npoints];
            System.arraycopy(note.waypoint_, 0, waypoint_, 0, note.npoints);
        }
    }
    
    /**
     * symbol_ is transient, so only its name travels; the name is set just before the default
     * field data is written.
     */
    private void writeObject( ObjectOutputStream out )
        throws IOException
    {
        symbolName_ = symbol_.toString();
        out.defaultWriteObject();
    }
    
    /**
     * A name that no longer matches a known symbol falls back to X.
     */
    private void readObject( ObjectInputStream stream ) 
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        symbol_ = SampleSymbols.getSymbol( symbolName_, SampleSymbols.X );
    }
    
    /**
     * Writes the key set that the Properties getAnnotation reads back. id and name are written
     * with +"", so a null becomes the text "null". Every vertex goes out as .lon.i and .lat.i,
     * while waypoint keys are written only for non-blank names.
     */
    public
    void save( Properties props, String prefix )
    {
        if ( comments_ != null )
            props.setProperty(prefix+".comments", comments_);
        if ( label_ != null )
            props.setProperty(prefix+".label", label_);
        props.setProperty(prefix+".id", id_+"");
        props.setProperty(prefix+".name", name_+"");
        props.setProperty(prefix+".symbol", symbol_+"");
        props.setProperty(prefix+".symbolsize", symbolSize_+"");
        // Colour is written as hex RGB with the alpha byte masked off. For example, magenta
        // 0xFFFF00FF becomes "ff00ff", which the loader parses back with radix 16.
        props.setProperty(prefix+".colour", Integer.toString(colour_.getRGB()&0xffffff, 16));
        props.setProperty(prefix+".points", npoints+"");

        for ( int i = 0; i < npoints; ++i )
        {
            props.setProperty(prefix+".lon."+i, xpoints[i]+"");
            props.setProperty(prefix+".lat."+i, ypoints[i]+"");
            if ( waypoint_ != null && waypoint_.length > i && waypoint_[i] != null &&
                !waypoint_[i].trim().equals("") )
                props.setProperty(prefix+".waypoint."+i, waypoint_[i]);
        }

        if ( start_ != null )
        {
            props.setProperty( prefix+".start", start_.getTime()+"" );
        }

        if ( end_ != null )
        {
            props.setProperty( prefix+".end", end_.getTime()+"" );
        }

        // Detail keys are written only when detail columns exist. Counts come from detailColumns_
        // while values are indexed into the parallel value arrays, so those arrays must be at
        // least as long.
        if ( detailColumns_ != null )
        {
            props.setProperty(prefix+".strings", detailColumns_[0].length+"");
            for ( int i = 0; i < detailColumns_[0].length; ++i )
            {
                props.setProperty(prefix+".string."+i+".name", detailColumns_[0][i]);
                // A null string is written as the text "null", which reads back as that text
                // rather than as null.
                props.setProperty(prefix+".string."+i+".value", detailStrings_[i]+"");
            }

            props.setProperty(prefix+".numbers", detailColumns_[1].length+"");
            for ( int i = 0; i < detailColumns_[1].length; ++i )
            {
                props.setProperty(prefix+".number."+i+".name", detailColumns_[1][i]);
                // NaN is written as "NaN" and parses back as NaN, which keeps the missing-number
                // mark.
                props.setProperty(prefix+".number."+i+".value", detailNumbers_[i]+"");
            }

            props.setProperty(prefix+".dates", detailColumns_[2].length+"");
            if ( detailColumns_[2].length > 0 )
            {
                SimpleDateFormat format = 
                    new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
                format.setTimeZone( new SimpleTimeZone(0, "GMT") );
                // A null date writes only the name key, and the loader then leaves that date null.
                for ( int i = 0; i < detailColumns_[2].length; ++i )
                {
                    props.setProperty(prefix+".date."+i+".name", detailColumns_[2][i]);
                    if ( detailDates_[i] != null )
                        props.setProperty
                        ( prefix+".date."+i+".value", format.format(detailDates_[i]) );
                }
            }
        }
    }

    /**
     * Joins notes into one polyline. The first note is copied with a fresh id and its own
     * waypoints, then each later note's vertices are appended and its waypoints shifted by the
     * vertex count present before appending. With a first note of 3 vertices, waypoint 0 of the
     * second lands at index 3. Null or empty input gives null.
     */
    public static
    Annotation merge( Annotation[] notes )
    {
        if ( notes == null || notes.length == 0 )
            return null;
        Annotation retval = null; 
        for ( Annotation note: notes ) 
            if ( retval != null )
            {
                int np = retval.npoints;
                retval.addPoints
                ( note.xpoints, note.ypoints, 0, note.npoints, true );
                for ( int j = 0; j < note.npoints; ++j )
                {
                    // getWaypoint answers "" rather than null for a missing name, so each appended
                    // vertex gets a waypoint slot.
                    String waypoint = note.getWaypoint(j);
                    if ( waypoint != null )
                        retval.setWaypoint( np+j, waypoint );
                }
            }
            else
                retval = new Annotation(note);
        return retval;
    }

    /**
     * Replaces the stored rows for this id by deleting the detail, points and base rows in that
     * order, then re-inserting everything. The detail delete runs only when this annotation has
     * detail columns. A null connection does nothing.
     */
    public
    void update( Connection conn, String table )
        throws SQLException
    {
        if ( conn == null )
            return;

        PreparedStatement del;
        if ( detailColumns_ != null )
        {
            del = conn.prepareStatement
            (
                "delete from " +table+DETAIL+ " where id = ?"
            );
            del.setString( 1, id_ );
            del.executeUpdate();
            del.close();
        }
        del = conn.prepareStatement
        ( 
            "delete from " +table+POINTS+ " where id = ?" 
        );
        del.setString( 1, id_ );
        del.executeUpdate();
        del.close();
        del = conn.prepareStatement
        ( 
            "delete from " +table+ " where id = ?" 
        );
        del.setString( 1, id_ );
        del.executeUpdate();
        del.close();
        insert( conn, table );
    }
    
    /**
     * Inserts the main row, then one points row per later vertex, then the detail row if there are
     * detail columns. Unset optional values are written as NULL.
     */
    public
    void insert( Connection conn, String table )
        throws SQLException
    {
        // A null connection is a no-op. At least one vertex must exist, since vertex 0 is stored
        // in the base row.
        if ( conn == null )
            return;
        
        // Latitude (y) is bound before longitude (x) to match this statement's column order.
        String insert =
        "insert into " +table+
        " ( id, name, latitude, longitude, label, symbol, colour, comments, start, finish ) " +
        " values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
        PreparedStatement prep = null;
        try
        {
            prep = conn.prepareStatement( insert );
            prep.setString( 1, id_ );
            prep.setString( 2, name_ );
            prep.setDouble( 3, ypoints[0] );
            prep.setDouble( 4, xpoints[0] );

            if ( label_ != null ) 
                prep.setString( 5, label_+"" );
            else prep.setNull( 5, Types.VARCHAR );
            if ( symbol_ != null )
                prep.setString( 6, symbol_+"" );
            else prep.setNull( 6, Types.VARCHAR );
            // getRGB includes the alpha byte, so opaque colours are stored as negative ints.
            if ( colour_ != null )
                prep.setInt( 7,  colour_.getRGB() );
            else prep.setNull( 7, Types.INTEGER );
            if ( comments_ != null )
            {
                // newlines are stored as a literal "\n" escape
                String comment = comments_;
                // Each pass replaces the first remaining line feed, so a two-line comment "a",
                // line feed, "b" is stored as the four characters a, backslash, n, b.
                for ( int nl = comment.indexOf('\n'); nl >= 0; nl = comment.indexOf('\n') )
                    comment = comment.substring(0, nl) + "\\n" + comment.substring(nl+1) ;
                prep.setString( 8, comment );
            }
            else prep.setNull( 8, Types.VARCHAR );
            if ( start_ != null )
                prep.setTimestamp( 9, new Timestamp(start_.getTime()) );
            else prep.setNull( 9, Types.TIMESTAMP );
            if ( end_ != null )
                prep.setTimestamp( 10, new Timestamp(end_.getTime()) );
            else prep.setNull( 10, Types.TIMESTAMP );
            
            prep.execute();
            prep.close();

            insert = 
            "insert into " +table+POINTS+
            " ( id, seq_no, latitude, longitude ) values " +
            "( ?, ?, ?, ? )";
            prep = conn.prepareStatement( insert );
            // Prepared once with the id bound once; only seq_no and the coordinates change per
            // execute.
            prep.setString( 1, id_ );
            // Vertex 0 already went into the base row, so rows start at i = 1 with seq_no = i. A
            // vertex equal to its predecessor gets no row: vertices A, A, B write only seq_no 2,
            // and reloading yields A, B.
            for ( int i = 1; i < npoints; ++i )
                if ( xpoints[i] != xpoints[i-1] || ypoints[i] != ypoints[i-1] )
                {
                    prep.setInt( 2, i );
                    prep.setDouble(3, ypoints[i] );
                    prep.setDouble(4, xpoints[i] );
                    prep.execute();
                }
 
            prep.close();
 
            if ( detailColumns_ != null )
            {
                // Builds the column list in group order strings, numbers, dates. count starts at 1
                // for id and gains one per column, giving the placeholder count. Two strings a, b
                // and one number c produce insert into T_DETAILS ( id, a, b, c ) values ( ?, ?, ?,
                // ? ).
                String fields = "";
                int count = 1;
                for ( int i = 0; i < 3; ++i )
                    for ( int j = 0; j < detailColumns_[i].length; ++j )
                    {
                        ++count;
                        fields = fields + ", " + detailColumns_[i][j];
                    }
 
                insert = 
                "insert into " +table+DETAIL+
                " ( id" + fields + " ) " +
                "values ( ?";
                for ( int i = 1; i < count; ++i )
                    insert = insert + ", ?";
 
                insert = insert + " )";
 
                prep = conn.prepareStatement( insert );
                prep.setString( 1, id_ );
                // Binding restarts at parameter 2 and follows the same group order, so each value
                // array must be as long as its column group for the parameters to line up.
                count = 2;
                for ( int i = 0; i < detailStrings_.length; ++i )
                {
                    if ( detailStrings_[i] != null )
                        prep.setString( count, detailStrings_[i] );
                    else prep.setNull( count, Types.VARCHAR );
                    ++count;
                }
 
                for ( int i = 0; i < detailNumbers_.length; ++i )
                {
                    // NaN is used as the mark for a missing number and is written as NULL.
                    if ( !Double.isNaN( detailNumbers_[i] ) )
                        prep.setDouble( count, detailNumbers_[i] );
                    else prep.setNull( count, Types.DOUBLE );
                    ++count;
                }
 
                for ( int i = 0; i < detailDates_.length; ++i )
                {
                    if ( detailDates_[i] != null )
                        prep.setTimestamp( count, new Timestamp(detailDates_[i].getTime()) );
                    else prep.setNull( count, Types.TIMESTAMP );
                    ++count;
                }
 
                prep.execute();
                prep.close();
            }
        }
        catch ( SQLException sqle )
        {
            // The failing statement text is logged, the open statement closed, and the original
            // exception rethrown to the caller.
            if ( log__ == null )
                log__ = Logger.getLogger( getClass().getName() );
            log__.log(Level.WARNING, insert );
            if ( prep != null )
                try
                {
                    prep.close();
                }
                catch ( SQLException e )
                {
                     SQLException sqle2 = e;
           
                    for ( ; sqle2 != null; sqle2 = sqle2.getNextException() ) 
                        log__.log
                            ( Level.WARNING, "Couldn't close statement", sqle2 );
                }
 
            throw sqle;
        }
    }
 
    /**
     * Creates the base and _POINTS tables, plus _DETAILS when details is non-null. details is raw
     * column-definition text placed after the id column, e.g. "depth decimal(10,2), note
     * varchar(64)". file names the CSV files that back HSQLDB text tables and defaults to the
     * table name. Failures are logged, not thrown.
     */
    public static
    void create( Connection conn, String table, String file, String details )
    {
        if ( conn == null )
            return;
 
        if ( table == null )
            table = "notes";
        if ( file == null )
            file = table;
 
        // id is varchar(15), the length of the ids built by the copy constructor; seq_no
        // decimal(4) holds vertex indexes up to 9999.
        String create =
        "create table " + table + " (" + 
        "id varchar(15), " +
        "name varchar(32), " +
        "latitude decimal(10,6), " +
        "longitude decimal(10,6), " +
        "start timestamp," +
        "finish timestamp,"+
        "label varchar(32), " +
        "symbol varchar(256), " +
        "colour decimal(10,0),"+
        "comments varchar(512)"+
        ")";
 
        String createPoints = 
            "create table " + table+POINTS + " (" +
            "id varchar(15), " + 
            "seq_no decimal(4), " + 
            "latitude decimal(10,6), " +
            "longitude decimal(10,6) " +
            ")";
 
        String createDetails = 
            "create table " + table+DETAIL + " (" +
            "id varchar(15), " +
            details +
            ")";

        // The driver is recognised by comparing the connection's class text exactly, including the
        // "class " prefix that Class.toString adds.
        String connClass = conn.getClass().toString();

        Statement cr = null;
        try
        {
            cr = conn.createStatement();
            if ( connClass.equals("class org.hsqldb.jdbc.jdbcConnection") )
            {
                // HSQLDB: use text tables backed by CSV files
                create = "create text " + create.substring(6);
                // Each statement loses its first six characters, the word create, so "create table
                // notes (" becomes "create text  table notes (".
                createPoints = "create text " + createPoints.substring(6);
                createDetails = "create text " + createDetails.substring(6);
    
                cr.executeUpdate(create);
                cr.executeUpdate(createPoints);
                if ( details != null )
                    cr.executeUpdate(createDetails);
                // With file "notes", the sources are notes.csv, notes_points.csv and
                // notes_details.csv.
                cr.executeUpdate( "set table " +table+ " source \"" +file+".csv\" " );
                cr.executeUpdate( "set table " +table+POINTS+ " source \"" +file+"_points.csv\" " );
                if ( details != null )
                    cr.executeUpdate( "set table " +table+DETAIL+ " source \"" +file+"_details.csv\" " );
            }
            else if ( connClass.equals("class com.oracle.Connection" ) )
            {
                // This recognised class runs the plain statements, the same as the fallback branch
                // but without the warning.
                cr.executeUpdate(create);
                cr.executeUpdate(createPoints);
                if ( details != null )
                    cr.executeUpdate(createDetails);
            }
            else 
            {
                // Any other connection gets the plain statements after a warning naming its class.
                if ( log__ == null )
                    log__ = Logger.getLogger(Annotation.class.getName());
                log__.log( Level.WARNING, 
                    "Unrecognised Connection in Annotation.create(): " + connClass );
                cr.executeUpdate(create);
                cr.executeUpdate(createPoints);
                if ( details != null )
                    cr.executeUpdate(createDetails);
            }
 
            cr.close();
        } 
        catch ( SQLException sqle ) 
        {
            if ( log__ == null )
                log__ = Logger.getLogger(Annotation.class.getName());
            // The logged text is the base table's statement whichever statement failed, followed
            // by any chained causes.
            log__.log(Level.WARNING, create, sqle);
            SQLException sqle2 = sqle.getNextException();
            while ( sqle2 != null )
            {
                log__.log(Level.WARNING, "caused by", sqle2 );
                sqle2 = sqle2.getNextException();
            }
 
            if ( cr != null )
                try
                {
                    cr.close();
                }
                catch ( SQLException se )
                {
                    SQLException sqle3 = se;
           
                    for ( ; sqle3 != null; sqle3 = sqle3.getNextException() ) 
                        log__.log
                            ( Level.WARNING, "Problem closeing statement", sqle3 );
                
                }
        }
    }
 
    /**
     * Overwrites this annotation with note's vertices and fields while keeping its own id_ and
     * dataLayer_; undo and redo use this so the displayed object keeps its identity. As in the
     * copy constructor, detail values are cloned and detailColumns_ is shared. When note has no
     * waypoints, this one's waypoint_ is left as it was.
     */
    public
    void copy( Annotation note )
    {
        super.copy(note);
        start_ = note.start_;
        end_ = note.end_;
        name_ = note.name_;
        label_ = note.label_;
        comments_ = note.comments_;
        symbol_ = note.symbol_;
        symbolSize_ = note.symbolSize_;
        colour_ = note.colour_;
        detailStrings_ = note.detailStrings_ == null ? 
            null : note.detailStrings_.clone();
        detailNumbers_ = note.detailNumbers_ == null ? 
            null : note.detailNumbers_.clone();
        detailDates_ = note.detailDates_ == null ?
            null : note.detailDates_.clone();
        detailColumns_ = note.detailColumns_;
        if ( note.waypoint_ != null )
        {
            waypoint_ = new String[note.npoints];
            System.arraycopy(note.waypoint_, 0, waypoint_, 0, note.npoints);
        }
    }

    /**
     * Decides whether record pushes a new undo snapshot, and a null note counts as not different.
     * A field that is null on this side is not compared. Symbol, symbol size and detail values are
     * never compared, so changing only those adds no history entry.
     */
    protected
    boolean different( Annotation note )
    {
        if ( note == null )
            return false;
        if ( npoints != note.npoints )
            return true;
        // Only the presence of the waypoint arrays is compared here; the names are compared per
        // vertex in the loop below.
        if ( (waypoint_ == null) != (note.waypoint_ == null ) )
            return true;
        for ( int i = 0; i < npoints; ++i )
        {
            if ( xpoints[i] != note.xpoints[i] )
                return true;
            if ( ypoints[i] != note.ypoints[i] )
                return true;
            if ( waypoint_ != null && waypoint_[i] != null &&
                !waypoint_[i].equals(note.waypoint_[i] ) )
                return true;
        }

        if ( start_ != null && !start_.equals(note.start_) ||
            end_ != null && !end_.equals(note.end_) )
            return true;

        if ( name_ != null && !name_.equals(note.name_) )
            return true;

        if ( label_ != null && !label_.equals(note.label_) )
            return true;

        if ( comments_ != null && !comments_.equals(note.comments_) )
            return true;

        if ( colour_ != null && !colour_.equals(note.colour_) )
            return true;

        return false;
    }
    
    /**
     * The name is the text that the list and table renderers show.
     */
    public 
    String toString( )
    {
        return name_;
    }

    public
    String getID( )
    {
        return id_;
    }
    
    public
    String getName( )
    {
        return name_;
    }
    
    /**
     * The first name given becomes the id when none is set yet; later renames leave the id alone.
     */
    public
    void setName( String name )
    {
        if ( id_ == null )
            id_ = name;
        name_ = name;
    }
    
    public
    String getLabel( )
    {
        return label_;
    }
    
    public
    void setLabel( String label )
    {
        label_ = label;
        if ( dataLayer_ != null )
            dataLayer_.setLabels( new String[]{label} );
    }
    
    /**
     * Returns a new Display on each call, already showing this annotation.
     */
    public
    Component getDisplay( )
    {
        return new Display(this);
    }
    
    /**
     * A null symbol is ignored, leaving the previous one in place.
     */
    public
    void setSymbol( Symbol symbol )
    {
        if ( symbol == null )
            return;
        symbol_ = symbol;
        if ( dataLayer_ != null )
            dataLayer_.setSymbols( new Symbol[]{symbol} );
    }
    
    /**
     * Falls back to a text symbol of the name when none is set. The fallback is built fresh and
     * not stored.
     */
    public
    Symbol getSymbol( )
    {
        if ( symbol_ != null )
            return symbol_;
        else
            return new TextSymbol(name_);
    }

    public
    float getSize()
    {
        return symbolSize_;
    }

    public
    void setSize( float size )
    {
        symbolSize_ = size;
    }

    /**
     * A null colour leaves colour_ unchanged.
     */
    public
    void setColour( Color colour )
    {
        if ( colour != null )
            this.colour_ = colour;
        if ( dataLayer_ != null )
            dataLayer_.setColours( new Color[]{colour} );
    }
    
    public 
    Color getColour( )
    {
        return colour_;
    }

    /**
     * Grows waypoint_ as needed to i+1 or npoints slots, whichever is larger. With npoints 4 and
     * no array, setWaypoint(6, "X") creates 7 slots. An existing 2-slot array with npoints 5 and i
     * = 3 grows to 5 slots and keeps its first two names.
     */
    public
    void setWaypoint( int i, String point )
    {
        int len = i >= npoints ? i + 1 : npoints;
        if ( waypoint_ == null )
            waypoint_ = new String[len];
        if ( waypoint_.length <= i )
        {
            String[] wp = new String[len];
            System.arraycopy( waypoint_, 0, wp, 0, waypoint_.length );
            waypoint_ = wp;
        }
        waypoint_[i] = point;
    }

    /**
     * A missing array, an index past its end or a null slot all read as "", never null.
     */
    public
    String getWaypoint( int i )
    {
        if ( waypoint_ == null || waypoint_.length <= i || waypoint_[i] == null )
            return "";
        else
            return waypoint_[i];
    }
    
    public
    GeogPolylineDataLayer getDataLayer( )
    {
        return dataLayer_;
    }
    
    public
    void setDataLayer( GeogPolylineDataLayer datalayer )
    {
        this.dataLayer_ = datalayer;
    }
    
    /**
     * Sums Coordinate.distance over consecutive vertex pairs, and fewer than two vertices gives 0.
     * The display treats the result as metres.
     */
    public
    double length( )
    {
        if ( npoints < 2 )
            return 0d;

        double retval = 0;
        for ( int i = 1; i < npoints; ++i )
            retval += 
                Coordinate.distance
                ( xpoints[i-1], ypoints[i-1], xpoints[i], ypoints[i] ); 
            
        return retval;
    }

    /**
     * Delegates to Coordinate.area over the first npoints vertices; the display shows the result
     * as m2.
     */
    public
    double area( )
    {
        return Coordinate.area( xpoints, ypoints, npoints );
    }
    
    /**
     * Length of the segment ending at vertex index, from index-1 to index. Index 0 or an
     * out-of-range index gives 0, which is why the first table row shows 0.
     */
    public
    double length( int index )
    {
        if ( index < 1 || npoints <= index )
            return 0d;

        return 
            Coordinate.distance
            ( xpoints[index-1], ypoints[index-1], xpoints[index], ypoints[index] ); 
            
    }
    
    /**
     * Bearing of the segment from index-1 to index, with the same 0 for index 0 or an out-of-range
     * index.
     */
    public
    double bearing( int index )
    {
        if ( index < 1 || npoints <= index )
            return 0d;
 
        return 
            Coordinate.bearing
            ( xpoints[index-1], ypoints[index-1], xpoints[index], ypoints[index] ); 
           
    }
    
    /**
     * Inserts a copy of vertex row directly after it. For vertices A, B, C and row 1, the first
     * arraycopy takes A, B and the second takes B, C into slots 2 and 3, giving A, B, B, C. The
     * widened arrays go through the inherited polyline copy, because a plain GeoPolyline argument
     * does not match copy(Annotation).
     */
    protected
    void addPoint( int row )
    {
        double[] tmpx = new double[npoints+1];
        double[] tmpy = new double[tmpx.length];
        
        System.arraycopy(xpoints, 0, tmpx, 0, row+1);
        System.arraycopy(xpoints, row, tmpx, row+1, npoints-row );
        System.arraycopy(ypoints, 0, tmpy, 0, row+1);
        System.arraycopy(ypoints, row, tmpy, row+1, npoints-row );
        
        copy( new GeoPolyline(tmpx, tmpy, tmpx.length) );
        // Waypoints shift the same way, so names a, b with npoints 3 and row 1 become a, b, b. The
        // new length is the old length plus one, but never more than the new vertex count.
        if ( waypoint_ != null && waypoint_.length >= row )
        {
            String[] wp = 
                new String[ waypoint_.length >= tmpx.length ? tmpx.length : waypoint_.length+1 ];
            System.arraycopy(waypoint_, 0, wp, 0, row+1);
            System.arraycopy(waypoint_, row, wp, row+1, wp.length-1-row);
            this.waypoint_ = wp;
        }
    }
    
    /**
     * Removes vertex row by shifting later vertices and waypoints left one place. The arrays keep
     * their length and only npoints drops. A single-vertex line is left as is, so at least one
     * vertex always remains.
     */
    protected
    void deletePoint( int row )
    {
        if ( npoints < 2 ) 
            return;

        for ( int i = row+1; i < npoints; ++i )
        {
            xpoints[i-1] = xpoints[i];
            ypoints[i-1] = ypoints[i];
            if ( waypoint_ != null )
                waypoint_[i-1] = waypoint_[i];
        }
        
        --npoints;
        // Cleared so the extent is recomputed from the changed vertices.
        extent = null;
    }
    
    /**
     * Moves every vertex by east and north metres, scaled by Coordinate.m2deglongitude and
     * m2deglatitude at each vertex's latitude. x is updated first, so the longitude factor uses
     * the latitude before the north shift.
     */
    public
    void shift( double east, double north )
    {
        for ( int i = 0; i < npoints; ++i )
        {
            xpoints[i] += east * Coordinate.m2deglongitude(ypoints[i]);
            ypoints[i] += north * Coordinate.m2deglatitude(ypoints[i]);
        }
        if ( dataLayer_ != null )
            dataLayer_.markAsDirty();
        
        extent = null;
    }
    
    /**
     * Mirrors the vertex reversal on the waypoint names. The new array keeps the old length, and
     * slots past npoints come back null.
     */
    public
    void reverse( )
    {
        super.reverse();
        if ( waypoint_ != null )
        {
            String[] wp = new String[ waypoint_.length ];
            for ( int i = 0; i < npoints; ++i )
                wp[npoints-i-1] = waypoint_[i];
            waypoint_ = wp;
        }
        
        if ( dataLayer_ != null )
            dataLayer_.markAsDirty();
    }
    
    /**
     * Finds the vertex closest to p by squared difference in raw degrees, with no scaling for
     * latitude. A tie keeps the earlier vertex, and an empty line gives 0.
     */
    public
    int getNearestVertex( GeoPoint p )
    {
        if ( npoints < 1 )
            return 0;
        
        int retval = 0;
        double mind2 = 
            (xpoints[0]-p.x)*(xpoints[0]-p.x)+(ypoints[0]-p.y)*(ypoints[0]-p.y);
        
        for ( int i = 1; i < npoints; ++i )
        {
            double d2 = 
                (xpoints[i]-p.x)*(xpoints[i]-p.x)+(ypoints[i]-p.y)*(ypoints[i]-p.y);
            if ( mind2 > d2 )
            {
                retval = i;
                mind2 = d2;
            }
        }
        
        return retval;
    }

    /**
     * Orders by id only, so both ids must be non-null.
     */
    public
    int compareTo( Annotation o )
    {
        return id_.compareTo( o.id_ );
    }

    /**
     * One JLabel serves as the renderer for both lists and tables. It shows the value's text and,
     * for an annotation, its symbol in its colour at size 8.
     */
    public static
    class AnnotationRenderer
        extends JLabel
        implements ListCellRenderer, TableCellRenderer
    {
        public
        Component getListCellRendererComponent
        ( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            setText( value.toString() );
            
            if ( value instanceof Annotation )
            {
                Annotation note = (Annotation)value;
                setIcon
                (
                    new SymbolIcon
                        (note.getSymbol(),note.getColour(),8)
                );
            }
            else
                setIcon( null );
            
            // Colours follow the list's selection state so the reused label looks like a normal
            // cell.
            if ( isSelected )
            {
                setBackground( list.getSelectionBackground() );
                setForeground( list.getSelectionForeground() );
            }
            else
            {
                setBackground( list.getBackground() );
                setForeground( list.getForeground() );
            }
            
            setEnabled( list.isEnabled() );
            setFont( list.getFont() );
            // Made opaque so the background colour set above is actually painted.
            setOpaque( true );
            
            return this;
        }
        
        /**
         * Gives the same output as the list renderer, with colours and font taken from the table
         * instead.
         */
        public 
        Component getTableCellRendererComponent
        ( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            setText( value.toString() );
            
            if ( value instanceof Annotation )
            {
                Annotation note = (Annotation)value;
                setIcon
                (
                    new SymbolIcon
                        (note.getSymbol(),note.getColour(),8)
                );
            }
            else
                setIcon( null );
            
            if ( isSelected )
            {
                setBackground( table.getSelectionBackground() );
                setForeground( table.getSelectionForeground() );
            }
            else
            {
                setBackground( table.getBackground() );
                setForeground( table.getForeground() );
            }
            
            setFont( table.getFont() );
            setOpaque( true );
            
            return this;
        }
    }

    /**
     * Editor panel for one annotation, with named fields, symbol controls, a start/end pair,
     * optional detail editors and a table of vertices. Every change it makes is announced to
     * DataListeners with the displayed annotation, and it also accepts values through receive.
     */
    public
    static class Display 
        extends JComponent 
        implements DataListener, Printable
    {
        /**
         * The loader is used only for the symbol size shown in update.
         */
        public
        Display( AnnotationLoader loader )
        {
            this();
            loader_ = loader;
        }
        
        public
        Display( )
        {
            history_ = new Stack<Annotation>();
            future_ = new Stack<Annotation>();

            // Registered first, so it runs last. fireDataChanged walks listeners from newest to
            // oldest, so outside listeners see each change before the undo snapshot is taken.
            addDataListener
            (
                new DataListener()
                {
                    public
                    void receive(Object source)
                    {
                        record();
                    }
                }
            );
            // Formats the Nm column with four fixed decimals and at least two integer digits, so
            // 0.5 shows as 00.5000.
            minFormat_ = NumberFormat.getInstance();
            minFormat_.setMaximumFractionDigits(4);
            minFormat_.setMinimumFractionDigits(4);
            minFormat_.setMinimumIntegerDigits(2);
            
            dataLabelPane_ = new JPanel( new GridLayout(0,1) );
            dataValuePane_ = new JPanel( new GridLayout(0,1) );
            nameField_ = new JTextField( " " );
            nameField_.setToolTipText( "operation_name" );
            // Pressing Enter announces the change at once; otherwise the typed name is only
            // written back when display is next called.
            nameField_.addActionListener
            (
                new ActionListener()
                {
                    public
                    void actionPerformed(ActionEvent e)
                    {
                        fireDataChanged();
                    }
                }
            );
            dataLabelPane_.add( new JLabel("Name: "));
            dataValuePane_.add( nameField_ );
            // This field has no listener, so a legend edit reaches the annotation only when
            // display is next called.
            labelField_ = new JTextField( " " );
            labelField_.setToolTipText( "Label to display in on-screen legend" );
            dataLabelPane_.add( new JLabel("Legend: "));
            dataValuePane_.add( labelField_ );
            
            colourButton_ = new JButton( "Colour" );
            colourButton_.setToolTipText( "Click to select colour" );
            colourButton_.addActionListener
            (
                new ActionListener()
                {
                    public
                    void actionPerformed(ActionEvent e)
                    {
                        // With nothing displayed, the chooser is not shown.
                        if ( displayed_ == null )
                            return;

                        Color colour =
                            JColorChooser.showDialog
                            ( Display.this, "Select colour", colourButton_.getBackground() );
                        if ( colour != null )
                        {
                            colourButton_.setBackground(colour);
                            displayed_.setColour(colour);
                            fireDataChanged();
                        }
                    }
                }
            );
            dataLabelPane_.add( new JLabel("Colour: "));
            dataValuePane_.add( colourButton_ );

            symbolBox_ = new JComboBox<Symbol>(SampleSymbols.ALL_SYMBOLS);
            symbolBox_.setToolTipText( "Symbol to use to display this annotation" );
            symbolBox_.addItemListener
            (
                new ItemListener()
                {
                    public
                    void itemStateChanged( ItemEvent ie )
                    {
                        if ( displayed_ == null )
                            return;

                        Object item = symbolBox_.getSelectedItem();
                        // Compares by identity against the displayed symbol, so reselecting the
                        // symbol already in use does nothing.
                        if ( item != displayed_.getSymbol() )
                        {
                            symbolBox_.getEditor().setItem( item );
                            if ( item instanceof Symbol )
                            {
                                displayed_.setSymbol((Symbol)item);
                                fireDataChanged();
                            }
                        }
                    }
                }
            );
            symbolBox_.setRenderer
            ( 
                new SymbolRenderer() 
            );
            JButton symbolButton = new JButton( "Add" );
            symbolButton.setToolTipText( "Add a new symbol based on an image" );
            symbolButton.addActionListener
            (
                new ActionListener()
                {
                    public
                    void actionPerformed( ActionEvent e )
                    {
                        addSymbol();
                    }
                }
            );
            // Starts at 10, the default symbol size, within 1 to 100 in steps of 1.
            sizeSpinner_ = new JSpinner( new SpinnerNumberModel(10,1,100,1) );
            sizeSpinner_.setToolTipText( "Set symbol size" );
            sizeSpinner_.addChangeListener
            (
                new ChangeListener()
                {
                    public
                    void stateChanged( ChangeEvent e )
                    {
                        if ( displayed_ != null )
                        {
                            displayed_.setSize( ((Number)sizeSpinner_.getValue()).floatValue() );
                            fireDataChanged();
                        }
                    }
                }
            );
            symbolPane_ = new Box( BoxLayout.LINE_AXIS );
            symbolPane_.add( symbolBox_ );
            symbolPane_.add( sizeSpinner_ );
            symbolPane_.add( symbolButton );
            dataLabelPane_.add( new JLabel("Symbol: "));
            dataValuePane_.add( symbolPane_ );
            
            showName_ = new JCheckBox( "Show name as symbol" );
            showName_.setToolTipText( "Show the annotation name in place of a symbol" );
            showName_.addActionListener
            (    
                new ActionListener()
                {
                    public
                    void actionPerformed( ActionEvent e )
                    {
                        // When checked, a text symbol of the current name is selected, which runs
                        // the item listener above and applies it.
                        Symbol symbol = 
                            showName_.isSelected() ?
                                new TextSymbol(nameField_.getText()) :
                                (Symbol)symbolBox_.getSelectedItem();
                        if ( symbol != null )
                            symbolBox_.setSelectedItem(symbol);
                        // Slot 0 of the shared ALL_SYMBOLS array is overwritten with a text symbol
                        // of the current name, so every user of that array sees this change.
                        SampleSymbols.ALL_SYMBOLS[0] = 
                            new TextSymbol(nameField_.getText());
                        // Repaints the first table row.
                        model_.fireTableRowsUpdated(0,0);
                     }
                }
            );
            
            undoButton_ = new JButton( "Undo" );
            undoButton_.setToolTipText( "Undo last change to the displayed annotation" );
            undoButton_.setEnabled( false );
            undoButton_.setMargin( new Insets(0,0,0,0) );
            // Zero minimum and preferred sizes let the two buttons squeeze into one label-column
            // cell.
            undoButton_.setMinimumSize( new Dimension(0,0) );
            undoButton_.setPreferredSize( new Dimension(0,0) );
            
            undoButton_.addActionListener
            (
                new ActionListener()
                {
                    public
                    void actionPerformed(ActionEvent e)
                    {
                        undo();
                    }
                }
            );
         
            redoButton_ = new JButton( "Redo" );
            redoButton_.setToolTipText( "Redo last change to the displayed annotation" );
            redoButton_.setEnabled( false );
            redoButton_.setMargin( new Insets(0,0,0,0) );
            redoButton_.setMinimumSize( new Dimension(0,0) );
            redoButton_.setPreferredSize( new Dimension(0,0) );
            
            redoButton_.addActionListener
            (
                new ActionListener()
                {
                    public
                    void actionPerformed(ActionEvent e)
                    {
                        redo();
                    }
                }
            );
 
            JComponent doButtonPane = new JPanel( new GridLayout(1,2) );
            doButtonPane.add( undoButton_ );
            doButtonPane.add( redoButton_ );
            
            dataLabelPane_.add( doButtonPane );
            dataValuePane_.add( showName_ );
            
            // Both spinners start at the current time until update loads an annotation.
            startField_ =
                new TimestampSpinner
            	    ( new Date(), 0d, "start", 447 );
            dataLabelPane_.add( new JLabel("Start: "));
            dataValuePane_.add( startField_ );
            
            endField_ =
                new TimestampSpinner
            	    ( new Date(), 0d, "end", 447 );
            dataLabelPane_.add( new JLabel("End: "));
            dataValuePane_.add( endField_ );
            length_ = new JTextField(" ");
            length_.setEditable(false);
            dataLabelPane_.add( new JLabel("Length: "));
            dataValuePane_.add( length_ );
            
            JButton addButton = new JButton( "Add");
            JButton deleteButton = new JButton( "Delete");
            addButton.setMargin( new Insets(0,0,0,0));
            deleteButton.setMargin( new Insets(0,0,0,0));

            model_ = new PointTableModel();
            points_ = new JTable( model_ );

            // Applies to every Double column, which covers longitude and latitude. The Nm column,
            // also Double, gets its own renderer below.
            points_.setDefaultRenderer( Double.class, new DegreeRenderer() );
            
            TableColumn addColumn = points_.getColumnModel().getColumn( ADD );
            addColumn.setCellRenderer(
                new TableCellRenderer()
                {
                    public
                    Component getTableCellRendererComponent
                    (
                        JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int column
                    )
                    {
                        // One shared button paints every row and is enabled only once a map region
                        // is set; AddEditor handles the actual click.
                        addButton.setEnabled( Display.this.region_ != null );
                        return addButton;
                    }
                }
            );
            addColumn.setCellEditor( new AddEditor() );
            
            TableColumn deleteColumn = points_.getColumnModel().getColumn( DELETE );
            deleteColumn.setCellRenderer(
                new TableCellRenderer()
                {
                    public
                    Component getTableCellRendererComponent
                    (
                        JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int column
                    )
                    {
                        deleteButton.setEnabled( Display.this.region_ != null );
                        return deleteButton;
                    }
                }
            );
            deleteColumn.setCellEditor( new DeleteEditor() );
            
            CentreButton centre = new CentreButton();
            TableColumn centreColumn = points_.getColumnModel().getColumn( CENTRE ); 
            centreColumn.setCellRenderer(new CentreButton());
            centreColumn.setCellEditor(centre);
            // A narrow preferred width with no minimum lets the icon column shrink to nothing.
            centreColumn.setPreferredWidth(20);
            centreColumn.setMinWidth(0);
            
            TableColumn nmColumn = points_.getColumnModel().getColumn( DIST_N );
            nmColumn.setCellRenderer
            (
                new DefaultTableCellRenderer()
                {
                    public
                    Component getTableCellRendererComponent
                    (
                        JTable table, Object value, boolean isSelected, 
                        boolean hasFocus, int row, int column
                    )
                    {
                        Component c = super.getTableCellRendererComponent
                            (table, value, isSelected, hasFocus, row, column);
                        // Only numeric values get the four-decimal format; other values keep the
                        // default text.
                        if ( value instanceof Number )
                            setText( minFormat_.format( ((Number)value).doubleValue() ) );
                        return c;
                    }
                }
            );
            
            TableColumn wpColumn = points_.getColumnModel().getColumn( WAYPOINT );
            wpColumn.setMinWidth(2);
            // Kept in a field so display can stop an unfinished waypoint edit before switching
            // annotations.
            waypointEditor_ = new DefaultCellEditor( new JTextField("") );
            wpColumn.setCellEditor( waypointEditor_ );
            
            commentsField_ = new JTextArea(" ");
            commentsField_.setToolTipText( "operation_comments" );
            commentsField_.setLineWrap(true);
            commentsField_.setWrapStyleWord(true);
            commentsField_.setBorder( new TitledBorder("Comments") );
            
            northPane_ = new Box(BoxLayout.X_AXIS);
            northPane_.add(dataLabelPane_);
            northPane_.add(dataValuePane_);
            
            // printPane_ holds only the vertex table and the comments, which is exactly what print
            // renders.
            printPane_ = new Box(BoxLayout.PAGE_AXIS);
            printPane_.add(new JScrollPane(points_));
            printPane_.add(new JScrollPane(commentsField_));
            setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
            
            add( northPane_ );
            add( printPane_ );
       }
        
        /**
         * Builds the panel and shows score, which also starts its undo history.
         */
        public
        Display( Annotation score )
        {
            this();
            display(score);
        }

        /**
         * True when the editors built for display can show data, that is when data is null or both
         * have the same number of groups with equal lengths. Editors shaped [2][1][0] against data
         * [2][1][1] give false, which tells update to rebuild.
         */
        protected
        boolean checkDetails( String[][] display, String[][] data )
        {
            boolean retval = true;
            if ( data != null )
            {
                retval &= display != null;
                if ( retval )
                {
                    retval &= display.length == data.length;
                    if ( retval )
                        for ( int i = 0; i < display.length; ++i )
                            retval &= display[i].length == data[i].length;
                }
            }
            return retval;
        }
        
        /**
         * Rebuilds the detail editors for the given column groups and lays out both panes again.
         * The fixed fields keep their order, and one row per detail column goes before Length. A
         * null argument leaves everything as it is.
         */
        protected
        void buildDetail( String[][] details )
        {
            if ( details == null )
                return;

            detailColumns_ = details;
            int n = detailColumns_[0].length;
            strings_ = new JTextField[n];
            for ( int i = 0; i < n; ++i )
                strings_[i] = new JTextLine(30);

            n = detailColumns_[1].length;
            numbers_ = new JSpinner[n];
            // Number editors accept the full long range in steps of 1 and start at 0.
            for ( int i = 0; i < n; ++i )
                numbers_[i] = new JSpinner( new SpinnerNumberModel(0d,Long.MIN_VALUE,Long.MAX_VALUE,1d) );

            n = detailColumns_[2].length;
            dates_ = new TimestampSpinner[n];
            for ( int i = 0; i < n; ++i )
                dates_[i] = new TimestampSpinner
                    ( new Date(), 0d, "", 447 );

            dataLabelPane_.removeAll();
            dataValuePane_.removeAll();

            dataLabelPane_.add( new JLabel("Name: "));
            dataValuePane_.add( nameField_ );
            dataLabelPane_.add( new JLabel("Legend: "));
            dataValuePane_.add( labelField_ );

            dataLabelPane_.add( new JLabel("Colour: "));
            dataValuePane_.add( colourButton_ );

            dataLabelPane_.add( new JLabel("Symbol: "));
            dataValuePane_.add( symbolPane_ );

            dataLabelPane_.add( new JLabel(" "));
            dataValuePane_.add( showName_ );

            dataLabelPane_.add( new JLabel("Start: "));
            dataValuePane_.add( startField_ );

            dataLabelPane_.add( new JLabel("End: "));
            dataValuePane_.add( endField_ );

            if ( detailColumns_ != null )
            {
                for ( int i = 0; i < strings_.length; ++i )
                {
                    dataLabelPane_.add
                        ( new JLabel(detailColumns_[0][i] + ":") );
                    dataValuePane_.add( strings_[i] );
                }

                for ( int i = 0; i < numbers_.length; ++i )
                {
                    dataLabelPane_.add
                        ( new JLabel(detailColumns_[1][i] + ":") );
                    dataValuePane_.add( numbers_[i] );
                }

                for ( int i = 0; i < dates_.length; ++i )
                {
                    dataLabelPane_.add
                        ( new JLabel(detailColumns_[2][i] + ":") );
                    dataValuePane_.add( dates_[i] );
                }
            }

            dataLabelPane_.add( new JLabel("Length: "));
            dataValuePane_.add( length_ );

            // Needed after removeAll and add so the new rows are laid out.
            revalidate();
        }
        
        /**
         * Shows the total length in metres, the same in nautical miles, the extent as
         * minX/maxX/minY/maxY, and the area. Nm is truncated to one decimal with integer
         * arithmetic: 5000 m gives 50000/1852 = 26, then 2.6.
         */
        protected
        void showLength()
        {
            if ( displayed_ == null )
            {
                length_.setText(" ");
                return;
            }
            int m = (int)displayed_.length();
            double n = 10*m/1852/10d;
            int area = (int)displayed_.area();
            GeoExtent extent = displayed_.getExtent();
            // Decimal places depend on the smaller side of the extent in degrees. Above 0.05 gives
            // 2, above 0.005 gives 3, and anything else gives 4, so a 0.01 degree side shows 3
            // places.
            double minside = Math.min
            ( 
                extent.getMaxX()-extent.getMinX(), extent.getMaxY()-extent.getMinY() );
            NumberFormat format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits
            (
                minside > 0.05 ? 2 : minside > 0.005 ? 3 : 4
            );
            
            length_.setText
            ( 
                m + "m    " + n + "Nm    " + 
                format.format(extent.getMinX()) + "/" + format.format(extent.getMaxX()) + "/" +
                format.format(extent.getMinY()) + "/" + format.format(extent.getMaxY()) + "   " +
                area + " m2  "
            );
        }
        
        protected
        void addSymbol()
        {
            // The chooser opens in the directory used last time. That is null at first, which
            // makes the chooser fall back to its default directory.
            JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(symbolDir_);
            chooser.setDialogTitle("Select image file for symbol");
            chooser.addChoosableFileFilter
                (
                    new FileFilter()
                    {
                        public
                        boolean accept(File f)
                        {
                            if ( f.isDirectory() )
                                return true;

                            String name = f.getName().toLowerCase();

                            return 
                                name.endsWith(".gif") ||
                                name.endsWith(".jpg") ||
                                name.endsWith(".jpeg") ||
                                name.endsWith(".png");
                        }

                        public
                        String getDescription()
                        {
                            return "Image file";
                        }
                    }
                );

            int returnVal = chooser.showOpenDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION)
            {
                File selection = chooser.getSelectedFile();
                // Remembered so the next chooser opens where this image was found.
                symbolDir_ = selection.getParentFile();
                Symbol newSymbol = 
                    ImageSymbol.getSymbol( selection.getPath() );
                // A file that ImageSymbol cannot turn into a symbol is ignored without any
                // message.
                if ( newSymbol != null )
                {
                    symbolBox_.addItem(newSymbol);
                    symbolBox_.setSelectedItem(newSymbol);
                    fireDataChanged();
                }
            }
        }
        
        /**
         * listenerList stores class/listener pairs, so the loop steps by two from the end. Each
         * DataListener gets the displayed annotation, which may be null.
         */
        protected
        void fireDataChanged( )
        {
            Object[] listeners = listenerList.getListenerList();
            for ( int i = listeners.length-2; i>= 0; i-=2 )
                if ( listeners[i] == DataListener.class )
                    ((DataListener)listeners[i+1]).receive(displayed_);
        }

        /**
         * True only while redo runs, so the record call that redo triggers keeps the remaining
         * redo stack.
         */
        protected 
        boolean redoing_ = false;

        /**
         * Pushes a snapshot copy of the displayed annotation when history is empty or the top
         * snapshot differs, and a fresh change clears the redo stack. Undo needs more than one
         * entry because the bottom entry is the state when the annotation was first displayed.
         */
        protected
        void record()
        {
            if ( displayed_ != null && ( history_.empty() || 
                displayed_.different(history_.peek()) ) )
            {
                history_.push( new Annotation(displayed_) );
                if ( !redoing_ )
                    future_.clear();
            }

            undoButton_.setEnabled( history_.size() > 1 );
            redoButton_.setEnabled( !future_.empty() );
        }

        /**
         * The top snapshot is the current state, so it is popped and the one beneath is copied in
         * without popping, leaving it as the new baseline. With history [S0, S1], S1 goes to
         * future and S0 is restored. The following record sees no difference, so undo is disabled
         * and redo enabled.
         */
        protected
        void undo()
        {
            if ( displayed_ != null && !history_.empty() )
            {
                future_.push(new Annotation(displayed_) );
                Annotation prev = history_.pop();
                if ( !history_.empty() )
                    prev = history_.peek();
                // copy keeps the displayed object and its id, so listeners and the table still
                // refer to the same annotation.
                displayed_.copy( prev );
                fireDataChanged();
                model_.fireTableDataChanged();
                update();
            }
        }

        /**
         * Restores the newest future state. fireDataChanged then runs record, which pushes the
         * restored state onto history when it differs from the top, while redoing_ keeps the rest
         * of the future stack.
         */
        protected
        void redo()
        {
            if ( displayed_ != null && !future_.empty() )
            {
                redoing_ = true;
                Annotation next = future_.pop();
                displayed_.copy( next );
                fireDataChanged();
                model_.fireTableDataChanged();
                update();
                redoing_ = false;
            }
        }


        /**
         * Writes the panel's field values back into the annotation currently shown before
         * switching. Showing the same annotation again only records a snapshot; a different one
         * resets history and reloads the panel.
         */
        public
        void display( Annotation note )
        {
            if ( displayed_ != null )
            {
                // Stops any pending waypoint edit so its value reaches the table model first.
                waypointEditor_.stopCellEditing();
                String name = nameField_.getText();
                if ( !name.equals(displayed_.name_) )
                {
                    displayed_.name_ = name;
                    fireDataChanged();
                }

                String label = labelField_.getText();
                // Blank and single-space text both count as no label, since the fields start as "
                // ".
                if ( "".equals(label) || " ".equals(label) )
                   label = null; 
                if ( label != null && !label.equals(displayed_.label_) || 
                    label == null && displayed_.label_ != null )
                {
                    displayed_.setLabel(label);
                    fireDataChanged();
                }

                String comment = commentsField_.getText();
                if ( !comment.equals( displayed_.comments_) )
                    displayed_.comments_ = comment;

                // Always overwritten from the spinners, so an annotation with no times gets the
                // current time that update put there.
                displayed_.start_ = startField_.getDate();
                displayed_.end_ = endField_.getDate();

                if ( strings_ != null )
                {
                    // An annotation without detail data adopts the panel's current columns and
                    // gets fresh value arrays sized to the editors.
                    if ( displayed_.detailColumns_ == null )
                    {
                        displayed_.detailColumns_ = detailColumns_;
                        displayed_.detailStrings_ = new String[strings_.length];
                        displayed_.detailNumbers_ = new double[numbers_.length];
                        displayed_.detailDates_ = new Date[dates_.length];
                    }

                    if ( displayed_.detailColumns_ != null )
                    {
                        for ( int i = 0; i < strings_.length; ++i )
                            displayed_.detailStrings_[i] = strings_[i].getText();
                        for ( int i = 0; i < numbers_.length; ++i )
                            displayed_.detailNumbers_[i] = ((Number)numbers_[i].getValue()).doubleValue();
                        for ( int i = 0; i < dates_.length; ++i )
                            displayed_.detailDates_[i] = dates_[i].getDate();
                    }
                }
            }

            if ( displayed_ == note )
            {
                record();
                return;
            }

            displayed_ = note;
            // History belongs to one annotation, so it is cleared and the new annotation becomes
            // the baseline.
            history_.clear();
            record();
            update();
        }
        
        /**
         * Refills every field from the displayed annotation. Fields are first reset to blanks, the
         * current time and zeros, then set wherever the annotation has values. Detail editors are
         * rebuilt when their shape differs from the annotation's, values are copied up to the
         * shorter length, and an enclosing viewport is scrolled back to the top.
         */
        public
        void update()
        {
            showLength();
            Annotation note = displayed_;
            
            nameField_.setText( " " );
            labelField_.setText( " " );
            startField_.setDate( new Date() );
            endField_.setDate( new Date() );
            // The spinner shows the loader's size for this note, not symbolSize_.
            if ( loader_ != null )
                sizeSpinner_.setValue( (int)loader_.getSymbolSize(note) );
            commentsField_.setText(" ");
            if ( detailColumns_ != null )
            {
                for ( int i = 0; i < strings_.length; ++i )
                    strings_[i].setText( "" );
                for ( int i = 0; i < numbers_.length; ++i )
                    numbers_[i].setValue( new Double(0) );
                for ( int i = 0; i < dates_.length; ++i )
                    dates_[i].setDate( new Date() );
                
            }
  
            model_.setAnnotation( note );

            if ( note != null )
            {
                NumberFormat latFormat = NumberFormat.getInstance();
                latFormat.setMaximumFractionDigits(6);
                
                NumberFormat dataFormat = NumberFormat.getInstance();
                dataFormat.setMaximumFractionDigits(2);
                
                if ( note.name_ != null )
                    nameField_.setText( note.name_ );
                if ( note.label_ != null )
                    labelField_.setText( note.label_ );
                if ( note.start_ != null )
                    startField_.setDate( note.start_ );
                if ( note.end_ != null )
                    endField_.setDate( note.end_ );
                if ( note.colour_ != null )
                    colourButton_.setBackground( note.colour_ );
                showName_.setSelected( note.symbol_ instanceof TextSymbol );
                symbolBox_.setSelectedItem( note.symbol_ );
                if ( note.comments_ != null )
                    commentsField_.setText(note.comments_);

                if ( !checkDetails(detailColumns_, note.detailColumns_) )
                    buildDetail(note.detailColumns_);

                if ( note.detailColumns_ != null )
                {
                    // Each loop is bounded by both lengths, so mismatched arrays are partly shown
                    // rather than failing.
                    for ( int i = 0; i < strings_.length && i < note.detailStrings_.length; ++i )
                        strings_[i].setText(note.detailStrings_[i]);

                    for ( int i = 0; i < numbers_.length && i < note.detailNumbers_.length; ++i )
                        numbers_[i].setValue( new Double(note.detailNumbers_[i]) );

                    for ( int i = 0; i < dates_.length && i < note.detailDates_.length; ++i )
                        if ( note.detailDates_[i] != null )
                        {
                            dates_[i].setDate(note.detailDates_[i]);
                        }
                }
            }
           
            Container c = getParent();
            // Inside a scroll pane, the view returns to the top-left after the content changes
            // size.
            if ( c != null && c instanceof JViewport )
            {
                JViewport vp = (JViewport)c;
                vp.revalidate();
                vp.scrollRectToVisible( new Rectangle( 0, 0, 10, 10 ) );
                ((JViewport)c).setViewPosition(new Point(0,0));
            }
        }

        public
        void printPoints( )
        {
            // Prints in landscape on A4 measured in points. The page is 595 x 842 with a 25 point
            // margin all round, hence an imageable area of 545 x 792 starting at 25, 25.
            PrinterJob printJob = PrinterJob.getPrinterJob();
            PageFormat pf = printJob.defaultPage();
            pf.setOrientation(PageFormat.LANDSCAPE);
            Paper a4 = new Paper();
            a4.setSize(595, 842);
            a4.setImageableArea(25,25,545,792);
            pf.setPaper(a4);
            printJob.setPrintable( this, pf );
            printJob.setJobName( getClass().getName() );

            boolean doPrint = printJob.printDialog();
            // Printing runs only if the print dialog is confirmed, and print failures are logged.
            if ( doPrint )
            {
                try
                {
                    printJob.print();
                }
                catch( Exception ex )
                {
                    if ( log__ == null )
                        log__ = Logger.getLogger( getClass().getName() );

                    log__.log ( Level.WARNING, "Problem printing ", ex );
                }
            }
        }
        
        public
        Dimension getPreferredSize()
        {
            // The width follows the field pane, so the table and comments do not widen the panel.
            Dimension d = super.getPreferredSize();
            Dimension w = northPane_.getPreferredSize();
            return new Dimension(w.width, d.height);
        }
        
        public
        void addDataListener( DataListener listener )
        {
            listenerList.add( DataListener.class, listener );
        }
        
        public
        void removeDataListener( DataListener listener )
        {
            listenerList.remove( DataListener.class, listener );
        }
        
        /**
         * Stores the map region, whose presence enables the add and delete buttons and which move
         * and centre act on. Each non-null call builds a new MoveEditor, registers it for mouse
         * events on the drawing component and installs it on the move column. A null region skips
         * that setup.
         */
        public
        void setRegion( ProjectionPlotRegion region )
        {
            region_ = region;
            if ( region_ == null )
                return;
            
            TableColumn moveColumn = points_.getColumnModel().getColumn(Display.MOVE);
            if ( moveColumn != null )
            {
                MoveEditor move = new MoveEditor();
                if ( region != null )
                {
                    region_.getDrawingComponent().addMouseListener( move );
                    region_.getDrawingComponent().addMouseMotionListener( move );
                }
                moveColumn.setCellRenderer( move );
                moveColumn.setCellEditor( move );
            }
        }
        
        /**
         * Accepts an annotation to display, a String[][] of detail column groups, or an Integer
         * vertex index. An index inside the table selects that row. Any other index, such as -1,
         * refreshes the whole table and the length line instead.
         */
        public
        void receive( Object value )
        {
            if ( value == null )
                return;

            if ( value instanceof Annotation )
                display( (Annotation)value );
            if ( value instanceof String[][] )
                buildDetail( (String[][])value );
            if ( value instanceof Integer )
            {
                int i = (Integer)value;
                if ( i >= 0 && i < points_.getRowCount() )
                    points_.getSelectionModel().setSelectionInterval(i,i);
                else
                {
                    model_.fireTableDataChanged();
                    showLength();
                }
            }
        }
        
        /**
         * Prints one page. printPane_ is resized to the imageable area, printed at its origin, and
         * then restored to its screen size.
         */
        public
        int print( Graphics graphics, PageFormat pageFormat, int pageIndex )
        {
            if ( pageIndex > 0 )
                return Printable.NO_SUCH_PAGE;

            Dimension size = printPane_.getSize();

            graphics.translate
            ( 
                (int)pageFormat.getImageableX(), (int)pageFormat.getImageableY() );
            printPane_.setSize
            ( (int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight() );
            printPane_.validate();
            printPane_.print(graphics);

            printPane_.setSize( size );
            printPane_.revalidate();

            return Printable.PAGE_EXISTS;
        }
        
        /**
         * Supplies the symbol size used in update; null when the panel was built without a loader.
         */
        protected AnnotationLoader loader_;
        protected NumberFormat minFormat_;
        
        /**
         * Annotation being edited. display writes the fields into it, and the table editors change
         * its vertices in place.
         */
        protected Annotation displayed_;
        protected PointTableModel model_;
        
        protected File symbolDir_;
        protected ProjectionPlotRegion region_;
        protected TableCellEditor waypointEditor_;
        /**
         * The top of history_ holds the current state and lower entries hold earlier states;
         * future_ holds states that were undone and not yet redone.
         */
        protected Stack<Annotation> history_, future_;
        
        protected JComponent northPane_;
        JPanel dataLabelPane_;
        JPanel dataValuePane_;
        JButton undoButton_, redoButton_;
        
        protected TimestampSpinner startField_, endField_;
        protected JTextField nameField_, labelField_;
        protected JTextArea commentsField_;
        protected JButton colourButton_;
        protected JComboBox symbolBox_;
        protected JCheckBox showName_;
        protected JSpinner sizeSpinner_;

        /**
         * Column groups the detail editors were built for; strings_, numbers_ and dates_ follow
         * its three groups.
         */
        protected String[][] detailColumns_;
        protected JTextField[] strings_;
        protected JSpinner[] numbers_;
        protected TimestampSpinner[] dates_;
        protected JTextField length_;

        protected JComponent symbolPane_;

        protected JTable points_;
        protected JComponent printPane_;
        
        /**
         * Column titles in the index order given by the constants below; the waypoint column has
         * an empty title.
         */
        public static final String[] COLUMNS =
        {
            "Longitude", "Latitude", "Long", "Lat", "m", "Nm", "Bearing", "add", "delete",
            "move", "centre", ""
        };

        // column indices into COLUMNS
        public static final int
            LON = 0,
            LAT = 1,
            LON_M = 2,
            LAT_M = 3,
            DIST_M = 4,
            DIST_N = 5,
            BEARING = 6,
            ADD = 7,
            DELETE = 8,
            MOVE = 9,
            CENTRE = 10,
            WAYPOINT = 11;
        
        /**
         * Shows one row per vertex of note_, and edits write straight into its coordinate arrays.
         */
        protected 
        class PointTableModel
            extends AbstractTableModel
        {
            public
            void setAnnotation( Annotation note )
            {
                note_ = note;
                fireTableDataChanged();
            }
            
            public
            int getRowCount()
            {
                if ( note_ == null )
                    return 0;
                else
                    return note_.npoints;
            }
            
            public
            int getColumnCount()
            {
                return COLUMNS.length;
            }
            
            public
            String getColumnName(int columnIndex)
            {
                if ( columnIndex >= 0 && columnIndex < COLUMNS.length )
                    return COLUMNS[columnIndex];
                else
                    return "";
            }
            
            /**
             * Column classes choose JTable's default renderer and editor per column. Double puts
             * the longitude, latitude and Nm columns under the DegreeRenderer registered for
             * Double unless a column sets its own.
             */
            public 
            Class<?> getColumnClass(int columnIndex) 
            {
                switch ( columnIndex )
                {
                    case LAT :
                    case LON :
                        return Double.class;
                    case LAT_M :
                        return Latitude.class;
                    case LON_M :
                        return Longitude.class;
                    case BEARING :
                    case DIST_M :
                        return Integer.class;
                    case DIST_N :
                        return Double.class;
                    case WAYPOINT :
                        return String.class;
                    default :
                        return String.class;
                }
            }
            
            /**
             * Distances and bearing are computed from the vertices, so only those columns are
             * read-only. The button columns must be editable for their editors to receive clicks.
             */
            public
            boolean isCellEditable(int rowIndex, int columnIndex)
            {
                switch ( columnIndex )
                {
                    case DIST_M :
                    case DIST_N :
                    case BEARING :
                        return false;
                    default :
                        return true;
                }
            }
            
            /**
             * Distance and bearing for a row describe the segment arriving from the previous
             * vertex: Nm is metres / 1852, and metres and bearing are truncated to ints. The four
             * button columns return the row index, which their editors read back as the row to act
             * on.
             */
            public 
            Object getValueAt(int rowIndex, int columnIndex) 
            {
                if ( rowIndex < 0 || rowIndex > note_.npoints )
                    return null;

                switch ( columnIndex )
                {
                    case LON : 
                        return new Double( note_.xpoints[rowIndex] );
                    case LAT : 
                        return new Double( note_.ypoints[rowIndex] );

                    case LON_M : 
                        return new Longitude( note_.xpoints[rowIndex] );
                        
                    case DIST_N :
                        return new Double( note_.length(rowIndex)/1852d );
                    case DIST_M :
                        return (int)note_.length(rowIndex);
                    case BEARING :
                        return (int)note_.bearing(rowIndex);
                        
                    case LAT_M : 
                        return new Latitude( note_.ypoints[rowIndex] );
                    
                    case ADD :
                    case DELETE :
                    case MOVE :
                    case CENTRE :
                        return new Integer(rowIndex);
                    case WAYPOINT :
                        return note_.getWaypoint(rowIndex);
                }
                
                return null;
            }
            
            public
            void setValueAt( Object value, int rowIndex, int columnIndex )
            {
                if ( value == null )
                    return;

                switch ( columnIndex )
                {
                    case LON :
                        // Writes go straight into the annotation's arrays, and the extent reset
                        // below makes its bounds recompute.
                        note_.xpoints[rowIndex] = ((Number)value).doubleValue();
                        break;
                    case LAT :
                        note_.ypoints[rowIndex] = ((Number)value).doubleValue();
                        break;

                    case LON_M :
                        note_.xpoints[rowIndex] = ((Longitude)value).coord;
                        break;
                    case LAT_M :
                        note_.ypoints[rowIndex] = ((Latitude)value).coord;
                        break;         
                    case WAYPOINT :
                        note_.setWaypoint( rowIndex, value.toString() );
                    default :
                        return;
                }

                note_.extent = null;
                // Two rows are repainted because the next row's distance and bearing depend on
                // this vertex too.
                fireTableRowsUpdated(rowIndex, rowIndex+1);
                fireDataChanged();
                showLength();
            }
            
            protected Annotation note_;
        }

        /**
         * Shows numbers with exactly six decimals; other values fall back to default rendering.
         */
        public
        class DegreeRenderer
            extends DefaultTableCellRenderer
        {
            public 
            DegreeRenderer(  )
            {
                degFormat_ = NumberFormat.getInstance();
                degFormat_.setMaximumFractionDigits(6);
                degFormat_.setMinimumFractionDigits(6);
            }
            
            public 
            Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
            {
                if ( value instanceof Number )
                {
                    setText(degFormat_.format( ((Number)value).doubleValue() ));
                    setAlignmentX(RIGHT_ALIGNMENT);
                    
                    return this;
                }
                else
                    return super.getTableCellRendererComponent
                        (table, value, isSelected, hasFocus, row, column);
            }

            protected NumberFormat degFormat_;
        }
        
        /**
         * Editor for the Add column. A click ends the edit and then duplicates the clicked row's
         * vertex through addPoint(int).
         */
        public
        class AddEditor
            extends AbstractCellEditor
            implements TableCellEditor
        {
            public 
            AddEditor( )
            {
                button_ = new JButton( "Add" );
                button_.setMargin( new Insets(0,0,0,0) );
                button_.addActionListener
                (
                    new ActionListener()
                    {
                        public
                        void actionPerformed(ActionEvent e)
                        {
                            // Editing is ended before the vertex list changes underneath the
                            // table.
                            fireEditingStopped();
                            if ( displayed_ != null )
                            {
                                displayed_.addPoint(rowIndex_);
                                model_.fireTableDataChanged();
                                fireDataChanged();
                            }
                        }
                    }
                );
            }
            
            public 
            Object getCellEditorValue() 
            {
                return rowIndex_;
            }
            
            public 
            Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                // The cell value is the row index returned by getValueAt.
                rowIndex_ = ((Number)value).intValue();
                return button_;
            }
            
            protected JButton button_;
            protected int rowIndex_;
        }
        
        /**
         * Editor for the Delete column, which removes the clicked row's vertex through
         * deletePoint; deletePoint always keeps at least one vertex.
         */
        public
        class DeleteEditor
            extends AbstractCellEditor
            implements TableCellEditor
        {
            public 
            DeleteEditor( )
            {
                button_ = new JButton( "Delete" );
                button_.setMargin( new Insets(0,0,0,0) );
                button_.addActionListener
                (
                    new ActionListener()
                    {
                        public
                        void actionPerformed(ActionEvent e)
                        {
                            fireEditingStopped();
                            if ( displayed_ != null )
                            {
                                displayed_.deletePoint(rowIndex_);
                                model_.fireTableDataChanged();
                                fireDataChanged();
                            }
                        }
                    }
                );
            }
            
            public 
            Object getCellEditorValue() 
            {
                return rowIndex_;
            }
            
            public 
            Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                rowIndex_ = ((Number)value).intValue();
                return button_;
            }
            
            protected JButton button_;
            protected int rowIndex_;
        }
        
        /**
         * Moves a vertex by mouse. Move shows a three-point preview on the map, dragging moves the
         * preview's middle point, and releasing on the map writes the release location into the
         * vertex. While a move is pending, that row shows a Click on map button that cancels it,
         * and without a region the cell is a blank label.
         */
        public
        class MoveEditor
            extends AbstractCellEditor
            implements TableCellRenderer, TableCellEditor, MouseListener, MouseMotionListener
        {
            public 
            MoveEditor( )
            {
                button_ = new JButton( "Move" );
                button_.setMargin( new Insets(0,0,0,0) );
                button_.addActionListener
                (
                    new ActionListener()
                    {
                        public
                        void actionPerformed(ActionEvent e)
                        {
                            startMove();
                        }
                    }
                );
                
                cancel_ = new JButton( "Click on map" );
                cancel_.addActionListener
                (
                    new ActionListener()
                    {
                        public
                        void actionPerformed(ActionEvent e)
                        {
                            // Cancelling only removes the preview and repaints the row; the vertex
                            // itself is untouched.
                            if ( moving_ >= 0 && movee_ != null && region_ != null )
                            {
                                region_.removeDataLayer(moveLayer_);
                                int m = moving_;
                                moving_ = -1;
                                model_.fireTableRowsUpdated(m, m);
                            }
                        }
                    }
                );
                
                moveLayer_ = new GeogPolylineDataLayer();
            }
            
            /**
             * Uses the row captured by getTableCellEditorComponent. The preview line is the vertex
             * with its neighbours, repeating the vertex at an end: row 0 gives 0, 0, 1 and the
             * last row gives n-2, n-1, n-1.
             */
            protected 
            void startMove( )
            {
                fireEditingStopped();

                // show the moved vertex with its neighbours
                int j = rowIndex_;
                int i = j == 0 ? 0 : j-1;
                int k = j == displayed_.npoints-1 ? j : j+1;

                GeoPolyline line = new GeoPolyline();
                line.addPoint( displayed_.xpoints[i], displayed_.ypoints[i] ); 
                line.addPoint( displayed_.xpoints[j],displayed_.ypoints[j] ); 
                line.addPoint( displayed_.xpoints[k], displayed_.ypoints[k] ); 
                moveLayer_.setPolylineSets
                (
                    new GeoPolylineSet[]{ new GeoPolylineSet(line) } 
                );
                try
                {
                    // Drawn one level above the region's stable level. A PlotException is ignored,
                    // which leaves no preview.
                    region_.addDataLayer(moveLayer_, region_.getStableLevel()+1);
                }
                catch ( PlotException e )
                {
                }

                // The previously moving row, if any, is repainted so its button switches back from
                // Click on map.
                int m = moving_;
                moving_ = rowIndex_;
                movee_ = displayed_; 
                if ( m >= 0 )
                    model_.fireTableRowsUpdated(m, m);
            }
            
            public
            Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
            {
                if ( region_ == null )
                    return cantMove_;

                // The cancel button shows only when this row is the one moving and the moving
                // annotation is still the displayed one.
                if ( moving_ == ((Number)value).intValue() && displayed_ == movee_ )
                    return cancel_;
                else
                    return button_;
            }  
            
            public 
            Object getCellEditorValue() 
            {
                // Returns a placeholder; the table model stores nothing for this column.
                return " ";
            }
            
            public 
            Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                if ( region_ == null )
                    return cantMove_;

                rowIndex_ = ((Number)value).intValue();

                if ( moving_ == rowIndex_ && movee_ == displayed_ )
                    return cancel_;
                else
                    return button_;
            }
            
            public 
            void mouseClicked(MouseEvent me)
            {
            }
            
            public 
            void mousePressed(MouseEvent me)
            {
            }
            
            /**
             * Any mouse release on the drawing component while a move is pending commits it. The
             * screen point is converted through Screen.toLogical and geogFromScreen, written into
             * the vertex, and the pending state is cleared.
             */
            public 
            void mouseReleased(MouseEvent me)
            {
                if ( moving_ < 0 || movee_ == null || region_ == null )
                    return;
                
                region_.removeDataLayer(moveLayer_);
                
                Point mpoint = me.getPoint();
                GeoPoint gpoint = 
                    region_.geogFromScreen
                    (
                        Screen.toLogical(mpoint)
                    );
                movee_.xpoints[moving_] = gpoint.x;
                movee_.ypoints[moving_] = gpoint.y;
                movee_.extent = null;
                // The moved row and the next one are repainted, since the next row's segment also
                // changed.
                model_.fireTableRowsUpdated( moving_, moving_+1 );
                fireDataChanged();
                moving_ = -1;
                movee_ = null;
                showLength();
            }
            
            public 
            void mouseEntered(MouseEvent me)
            {
            }
            
            public 
            void mouseExited(MouseEvent me)
            {
            }
            
            public 
            void mouseDragged(MouseEvent me)
            {
                if ( moving_ < 0 || movee_ == null || region_ == null )
                    return;

                Point mpoint = me.getPoint();
                GeoPoint gpoint = 
                    region_.geogFromScreen
                    (
                        Screen.toLogical(mpoint)
                    );
                // Only the preview moves here. The polyline fetched from moveLayer_ with the index
                // pair {0, 0} has its middle point, index 1, set to the pointer position, and the
                // real vertex waits for the release.
                GeoPolyline line = moveLayer_.getPolylineByIndex(new int[2]);
                line.xpoints[1] = gpoint.x;
                line.ypoints[1] = gpoint.y;
                moveLayer_.markAsDirty();
            }
            
            public 
            void mouseMoved(MouseEvent me)
            {
            }
            
            protected int rowIndex_;
            /**
             * -1 means no move is pending.
             */
            protected int moving_ = -1;
            /**
             * Annotation whose vertex moving_ refers to, kept so a release still writes into it
             * even if another annotation is displayed meanwhile.
             */
            protected Annotation movee_;
            protected JButton button_;
            protected JComponent cantMove_ = new JLabel(" ");
            protected JButton cancel_;
            protected GeogPolylineDataLayer moveLayer_;
        }
        
        /**
         * Centres the map on a row's vertex. The vertex goes to screen coordinates through
         * geogToScreen and back through fromScreen before setOrigin.
         */
        protected
        class CentreButton
            extends AbstractCellEditor
            implements TableCellEditor, TableCellRenderer
        {
            public 
            CentreButton( )
            {
                ImageIcon image = GUIUtilities.getImageIcon( "zoom_in.gif", "Centre" );
                button_ = new JButton( image );
                button_.setMargin( new Insets(0,0,0,0) );
                button_.addActionListener
                (
                    new ActionListener()
                    {
                        public
                        void actionPerformed( ActionEvent e )
                        {
                            fireEditingStopped();
                            centrePressed();
                        }
                    }
                );
            }
            
            protected 
            void centrePressed( )
            {
                // Needs a region and a row within the displayed vertices.
                if ( region_ == null || row_ < 0 || row_ >= displayed_.npoints )
                    return;

                GeoPoint origin = 
                    region_.geogToScreen
                    (
                        new GeoPoint( displayed_.xpoints[row_], displayed_.ypoints[row_] )
                    );

                region_.setOrigin( region_.fromScreen( origin ) );
            }
            
            public 
            Object getCellEditorValue() 
            {
                return row_;
            }
            
            public 
            Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                // Uses the view row passed by the table, not the cell value.
                row_ = row;
                return button_;
            }
            
            public
            Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col )
            {
                // Only the renderer's own CentreButton takes the painted row; the editor is a
                // separate CentreButton, so its row_ stays the row clicked.
                row_ = row;
                return button_;
            }  
            
            protected JButton button_;
            protected int row_;
        }
    }
}
