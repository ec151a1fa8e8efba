/*
 * Represents rows of the database table "catch" and moves them between the database and Swing
 * views. getCatchs() queries the table, optionally for one station, and getCatch() turns each row
 * into a Catch, resolving species and FU through their own lookups. insert() writes a Catch back
 * through a prepared statement cached in static fields for the last connection used. Missing
 * column values become sentinels (null strings, species -1, biomass NaN) that insert() maps back
 * to SQL NULL. create() issues table DDL chosen by the connection's class, and the nested Display
 * and CatchTableModel present catches.
 */
package au.jalrara.marine.echo.bio;

import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.DataListener;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.table.AbstractTableModel;

/**
 * A catch record: the biomass of a Species at a Station, together with its FU.
 */
public class Catch
{
	public static final String[] FIELDS = { "Species", "FU seq", "Biomass" };

	/**
	 * conn__ and ins__ are shared by every Catch; ins__ is the insert prepared on conn__ and is
	 * replaced when a different connection is used.
	 */
	protected static Connection conn__;
	protected static PreparedStatement ins__; 

	protected String station_id_;
	protected int species_id_;
	protected String fu2_seq_;
	protected double biomass_;

	protected Species species_;
	protected Station station_;
	protected FU fu_;

	public static Catch getCatch( Connection conn, ResultSet rs, Station station ) 
	{
		Catch ctch = new Catch();
		try {
			ctch.station_id_ = rs.getString( "station" );
			if ( rs.wasNull() ) ctch.station_id_ = null;
			// The inner try keeps a failure reading species, FU or biomass from discarding the
			// station already read. Such failures print only when Config.verbosity exceeds 2,
			// while a failure reading the station always prints.
			try {
				ctch.species_id_ = rs.getInt( "species" );
				if ( rs.wasNull() ) ctch.species_id_ = -1;
				ctch.fu2_seq_ = rs.getString( "fu2_seq" );
				if ( rs.wasNull() ) ctch.fu2_seq_ = null;
				ctch.biomass_ = rs.getDouble( "biomass" );
				if ( rs.wasNull() ) ctch.biomass_ = Double.NaN;
				// Lookups use the sentinel values as read, so a null species gives
				// getSpecies(conn, -1) and a null FU gives getFU(conn, null).
				ctch.species_ = Species.getSpecies( conn, ctch.species_id_ );
				ctch.fu_ = FU.getFU( conn, ctch.fu2_seq_ );
			}
			catch( SQLException e ) {
				SQLException sqle = e;
				if ( Config.verbosity > 2 ) {
					while ( sqle != null ) {
						sqle.printStackTrace();
						sqle = sqle.getNextException();
					}
				}
			}
		} 
		catch( SQLException e ) {
			SQLException sqle = e;
			while ( sqle != null ) {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			}
		}
		return ctch;
	}

	public static Catch[] getCatchs( Connection conn, Station station )
	{

		try {
			if ( conn == null ) return new Catch[0];
			Statement query;
			ResultSet rs;
			String q = "select * from catch";
			if ( station != null ) {
				PreparedStatement sel = conn.prepareStatement( q + " where station=?" );
				// The station is matched through its toString() text.
				sel.setString( 1, String.valueOf( station ) );
				query = sel;
				rs = sel.executeQuery();
			}
			else {
				query = conn.createStatement();
				rs = query.executeQuery( q );
			}
			Collection<Catch> catchs = new ArrayList<Catch>();
			while ( rs.next() ) {
				Catch ctch = getCatch( conn, rs, station );
				catchs.add( ctch );
			}
			rs.close();
			query.close();
			return catchs.toArray( new Catch[0] );
		}
		catch( SQLException e ) {
			// Any SQL error, like a null connection, yields an empty array rather than an
			// exception.
			SQLException sqle = e;
			while ( sqle != null ) {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			}
			return new Catch[0];
		}
	}

	protected static PreparedStatement getInsert( Connection conn )
			throws SQLException
	{
		// Compared by identity, so the statement is prepared once per connection and reused by
		// every later insert on it.
		if ( conn != conn__ ) {
			if ( ins__ != null ) ins__.close();
			ins__ = conn.prepareStatement( "insert into catch (station, species, fu2_seq, biomass) values (?, ?, ?, ?)" );
			conn__ = conn;
		}
		return ins__;
	}


	protected Catch() {}

	public String toString()
	{
		return station_id_ + ":" + species_id_ + "=" + biomass_;
	}

	public Component getDisplay()
	{
		return new Catch.Display( this );
	}

	public String getFud()
	{
		return fu2_seq_;
	}

	public double getBiomass()
	{
		return biomass_;
	}

	public Object[] toArray() {
		Object[] retval = new Object[ FIELDS.length ];
		if ( species_ == null ) {
			// Falls back to the numeric id when the species lookup found nothing.
			retval[ 0 ] = new Integer( species_id_ );
		}
		else {
			retval[ 0 ] = species_;
		}
		retval[ 1 ] = fu2_seq_;			// need to look up actual FU value
		retval[ 2 ] = new Double( biomass_ );
		return retval;
	}

	public void insert( Connection conn )
	{
		if ( conn == null ) return;
		try {
			PreparedStatement ins = getInsert( conn );
			// Each sentinel maps to SQL NULL: null station or FU, negative species id, NaN
			// biomass.
			if ( station_id_ != null ) ins.setString( 1, station_id_ );
			else ins.setNull( 1, Types.VARCHAR );
			if ( species_id_ >= 0 ) ins.setInt( 2, species_id_ );
			else ins.setNull( 2, Types.NUMERIC );
			if ( fu2_seq_ != null ) ins.setString( 3, fu2_seq_ );
			else ins.setNull( 3, Types.VARCHAR );
			if ( Double.isNaN( biomass_ ) ) ins.setNull( 4, Types.DOUBLE );
			else ins.setDouble( 4, biomass_ );
			// An update count other than 1 is only reported on standard error; the method still
			// returns normally.
			int ups = ins.executeUpdate();
			if ( ups != 1 )
				System.err.println( "Catch.insert executeUpdate did not return 1" );
		}
		catch( SQLException e ) {
			SQLException sqle = e;
			while ( sqle != null ) {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			}
		}
	}

	public static void create( Connection conn ) {
		if ( conn == null ) return;
		String create = "CREATE TABLE CATCH(STATION VARCHAR(8),SPECIES INTEGER,FU2_SEQ CHAR,BIOMASS DOUBLE)";	// default create for Oracle
		// The DDL is picked by comparing the connection's runtime class name as text, so a driver
		// with any other class name falls to the default branch.
		String connClass = conn.getClass().toString();
		Statement cr = null;
		try {
			cr = conn.createStatement();
			if ( connClass.equals( "class org.hsqldb.jdbcConnection" ) ) {
				// HSQLDB gets a text table whose rows are stored in catch.csv, set as the table's
				// source right after creation.
				create = "CREATE TEXT TABLE CATCH(STATION VARCHAR,SPECIES INTEGER,FU2_SEQ CHAR,BIOMASS DOUBLE)";
				cr.executeUpdate( create );
				cr.executeUpdate( "set table catch source \"catch.csv\" " );
			}
			else if ( connClass.equals( "class com.oracle.Connection" ) ) {
				cr.executeUpdate( create );
			}
			else {
				System.err.println( "Unrecognised Connection in Catch.create(): " + connClass );
				cr.executeUpdate( create );
			}
			cr.close();
		}
		catch( SQLException e ) {
			SQLException sqle = e;
			System.err.println( create );
			while ( sqle != null ) {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			}
			if ( cr != null )
				try {
					cr.close();
				}
				catch( SQLException sqle2 ) {
					while ( sqle2 != null ) {
						sqle2.printStackTrace();
						sqle2 = sqle2.getNextException();
					}
				}
		}
	}

	public static class Display
			extends JComponent
			implements DataListener
	{
		/**
		 * Display only records the catch it was given; it adds no child components.
		 */
		protected Catch displayed_;

		public Display( Catch ctch )
		{
			this();
			display( ctch );
		}

		public Display()
		{
		}

		public void display( Catch ctch )
		{
			if ( ctch == null ) return;
			// Repeated delivery of the same object is ignored.
			if ( this.displayed_ == ctch ) return;
			displayed_ = ctch;
		}

		public void receive( Object o )
		{
			if ( o instanceof Catch ) display( (Catch) o );
		}


	}
	public static class CatchTableModel
			extends AbstractTableModel
	{
		/**
		 * Four columns, one more than FIELDS; the index constants below follow this order.
		 */
		public static final String[] COLUMN = { "CAAB", "Species", "FU", "Biomass" };
		public static final int SPECIES_CODE = 0, SPECIES_NAME = 1, FU_COL = 2, BIOMASS = 3;

		Catch[] tableData_;

		public CatchTableModel() { }

		public void setData( Catch[] catchs )
		{
			tableData_ = catchs;
			fireTableDataChanged();
		}

		public String getColumnName( int col )
		{
			return COLUMN[ col ];
		}

		public int getRowCount()
		{
			// Zero rows before setData(), which keeps a table from asking getValueAt() for cells
			// while tableData_ is null.
			if ( tableData_ == null ) return 0;
			return tableData_.length;
		}

		public int getColumnCount()
		{
			return COLUMN.length;
		}

		public Class<?> getColumnClass( int col )
		{
			switch ( col  )
			{
				case SPECIES_CODE:
					return Integer.class;
				case SPECIES_NAME:
					return Species.class;
				case FU_COL:
					return FU.class;
				case BIOMASS:
					return Double.class;
				default:
					return null;
			}
		}

		public Object getValueAt( int row, int col )
		{
			switch ( col  )
			{
				case SPECIES_CODE:
					// Shows -1 when the row had no species.
					return new Integer( tableData_[ row ].species_id_ );
				case SPECIES_NAME:
					return tableData_[ row ].species_;
				case FU_COL:
					return tableData_[ row ].fu_;
				case BIOMASS:
					return new Double( tableData_[ row ].biomass_ );
				default:
					return null;
			}
		}
	}
}
