/*
 * Reads the frequency values stored in the frequencies table and returns them as a sorted array of
 * strings with duplicates removed. The class also holds one frequency row's id, kHz value and
 * name, and exposes the id through Identifiable.
 */
package au.jalrara.marine.echo.esms;

import au.jalrara.marine.echo.util.Identifiable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.TreeSet;

public class Frequency implements Identifiable
  {
	public static String[]
	getFrequencies( Connection conn )
	  {
	  try
	    {
	    if( conn == null ) return null;
	    String qry = "select distinct frequency_khz from frequencies";
	    String connClass = conn.getClass().toString();
	    // For an HSQLDB connection the query drops distinct, but the TreeSet below removes
	    // duplicates either way, so the result is the same.
	    if( connClass.equals( "class org.hsqldb.jdbcConnection" ) )
	      qry = "select frequency_khz from frequencies";
	    Statement query = conn.createStatement();
	    ResultSet rs = query.executeQuery(qry);
	    // TreeSet sorts the values as strings, so "120" comes before "38".
	    Collection <String> freqs = new TreeSet<String>();
	    while(rs.next()) {
	    	String f = rs.getString(1);
	    	if( f != null ) freqs.add(f);
	    }
	    rs.close();
	    query.close();
	    return freqs.toArray(new String[0]);
	    }
	  catch( SQLException e )
	    {
	    // Prints every chained exception, then falls through to return null.
	    SQLException sqle = e;
	    do
	      {
	      sqle.printStackTrace();
	      sqle = sqle.getNextException();
	      }
	    while( sqle != null );
	    }
	  return null;
	  }
	
	protected int frequency_id_;
	protected int frequency_khz_;
	protected String frequency_name_;
	
	@Override
	public int getID()
		{
		return frequency_id_;
		}
  }
