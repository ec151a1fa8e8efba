/*
 * Maps rows of the operations table, each an integer key and a transect name, to objects. Static
 * readers build instances from query results, insert writes one back, and create makes the table.
 * The readers print SQL errors with their chained exceptions and return null. insert prints the
 * failed statement and rethrows, while create prints and carries on.
 */
package au.jalrara.marine.echo.video;

import au.jalrara.marine.echo.util.Identifiable;
import au.jalrara.marine.echo.util.IdentifiableCollator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.TreeSet;

public class VideoOperation
    implements Identifiable
{
    protected int operation_id_;
    protected String transect_;

    /**
     * Reads the current row, so the caller must already have moved rs onto it with next(). If a
     * read fails, the chain is printed and a partly filled object is still returned, with a zero
     * ID and null transect if the first read failed.
     */
    public static VideoOperation getOperation(Connection conn, ResultSet rs)
    {
        VideoOperation retval = new VideoOperation();
        try
        {
            retval.operation_id_ = rs.getInt("operation_id");
            retval.transect_ = rs.getString("transect");

        }
        catch (SQLException e)
        {
            // getNextException walks any further exceptions the driver chained onto the first.
            for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
                sqle.printStackTrace();
        }
        return(retval);
    }

    /**
     * Returns null for a null connection or on error. Otherwise it returns every operation sorted
     * by ascending ID.
     */
    public static VideoOperation[] getOperations(Connection conn)
    {
        try
        {
            if (conn == null) return(null);
            Statement query = conn.createStatement();
            ResultSet rs = query.executeQuery("select * from operations");
            // The TreeSet keeps the first of any rows whose IDs compare equal and drops the later
            // ones.
            Collection<VideoOperation> operations = new TreeSet<VideoOperation>(new IdentifiableCollator());
            while (rs.next())
                operations.add(getOperation(conn, rs));
            rs.close();
            query.close();
            return(operations.toArray(new VideoOperation[0]));
        }
        catch (SQLException e)
        {
            for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
                sqle.printStackTrace();
            return(null);
        }

    }

    /**
     * Gets the operation corresponding to a specific value of <var>operation_id</var>.
     *
     * @param conn A Connection to a database
     * @param id An <var>ID</var> number corresponding to 0 or 1 operations in the database
     * @return The operation whose <var>ID</var> matches the parameter, or <code>null</code> if no such operation
     *         exists.
     */
    public static VideoOperation getVideoOperation(Connection conn, int id)
    {
        try
        {
            if (conn == null) return(null);
            Statement query = conn.createStatement();
            // id is an int, so only a number, possibly negative, enters the query text.
            String q = "select * from operations where operation_id = " + id;
            ResultSet rs = query.executeQuery(q);
            VideoOperation o = null;
            // With operation_id as the primary key there is at most one row, and only the first is
            // read.
            if (rs.next()) o = getOperation(conn, rs);
            rs.close();
            query.close();
            return(o);
        }
        catch (SQLException e)
        {
            for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
                sqle.printStackTrace();
            return(null);
        }
    }

    /**
     * Instances come only from getOperation, so each one reflects a database row.
     */
    private VideoOperation()
    {
    }

    public void insert(Connection conn)
        throws SQLException
    {
        // A null connection makes insert do nothing, without an exception.
        if (conn == null) return;
        StringBuffer column = new StringBuffer(""), values = new StringBuffer("");
        column.append("operation_id");
        values.append(operation_id_);
        // A null transect_ becomes the text null through String.valueOf, so it is stored as that
        // word, not as SQL NULL.
        column.append(",transect");
        // Quotes inside the literal are doubled so the value cannot end the SQL string
        values.append(",'").append(String.valueOf(transect_).replace("'", "''")).append("'");

        String insert = "insert into operations (" + column + ") values (" + values + ")";
        Statement ins = null;
        try
        {
            ins = conn.createStatement();
            ins.executeUpdate(insert);
            ins.close();
        }
        catch (SQLException sqle)
        {
            // The failing statement is printed and the statement closed before the original
            // exception is rethrown to the caller.
            System.err.println(insert);
            if (ins != null)
            {
                try
                {
                    ins.close();
                }
                catch (SQLException e)
                {
                    for (SQLException sqle2 = e; sqle2 != null; sqle2 = sqle2.getNextException())
                        sqle2.printStackTrace();
                }
            }
            throw sqle;
        }
    }

    public static void create(Connection conn)
    {
        if (conn == null) return;
        String create = "create table operations ("
                        + "operation_id      integer,"
                        + "transect          varchar2(50),"
                        + "primary key (operation_id)"
                        + ")";
        // The driver is chosen by comparing the connection's class name text, so only exact class
        // names match.
        String connClass = conn.getClass().toString();
        Statement cr = null;
        try
        {
            cr = conn.createStatement();
            if (connClass.equals("class org.hsqldb.jdbcConnection"))
            {
                // HSQLDB gets a text table, whose rows are kept in a CSV file instead of the
                // database's own storage.
                create = "create text table operations ("
                         + "operation_id      integer,"
                         + "transect          varchar" + ")";
                cr.executeUpdate(create);
                // This binds the text table to operations.csv; it must run after the table exists.
                cr.executeUpdate("set table operations source \"operations.csv\" ");
            }
            else if (connClass.equals("class com.oracle.Connection"))
            {
                cr.executeUpdate(create);
            }
            else
            {
                // Unknown drivers get a warning, then the generic statement is tried anyway.
                System.err.println("Unrecognised Connection in VideoOperation.create(): " + connClass);
                cr.executeUpdate(create);
            }
            cr.close();
        }
        catch (SQLException e)
        {
            // Errors are printed and not rethrown, so a caller cannot tell whether the table was
            // made.
            SQLException sqle = e;
            System.err.println(create);
            while (sqle != null)
            {
                sqle.printStackTrace();
                sqle = sqle.getNextException();
            }
            if (cr != null)
                try
                {
                    cr.close();
                }
                catch (SQLException e1)
                {
                    for (SQLException sqle2 = e1; sqle2 != null; sqle2 = sqle2.getNextException())
                        sqle2.printStackTrace();
                }
        }

    }

    @Override
    public String toString()
    {
        // Example: ID 12 and transect T3 give "12 - T3".
        return(operation_id_ + " - " + transect_);
    }

    public String getTransect()
    {
        return(transect_);
    }

    @Override
    public int getID()
    {
        // The collator orders operations by this value.
        return(operation_id_);
    }

}
