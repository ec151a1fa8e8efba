/*
 * Loads functional-unit rows from the database table "fu", ordered by fu_seq, and caches them in
 * the static FU2 and SEQ arrays for the last connection read. getFU(conn, seq) searches that
 * cache, and getColour() colours a unit by its position in FU2. Both depend on FU2 having been
 * filled by getFUs(). The nested Display panel and FUTableCellRenderer show a unit as text fields
 * or as a coloured table cell.
 */
package au.jalrara.marine.echo.bio;

import au.jalrara.marine.echo.util.Identifiable;
import au.jalrara.marine.util.DataListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Functional Unit: a substrate, habitat and feeding classification.
 */
public class FU
	implements Identifiable
{
    /**
     * Eight colours matched to FU2 by position, so the unit at index 0 gets the darkest red.
     */
    public static final Color[] COLOUR = { new Color( 153, 0, 0 ), new Color( 204, 0, 0 ), new Color( 225, 0, 0 ),
										   new Color( 255, 102, 51 ), new Color( 0, 0, 255 ), new Color( 204, 255, 0 ),
										   new Color( 153, 204, 0 ), new Color( 51, 153, 0 ) };

    public static FU[] FU2;
	/**
	 * Eight default codes, replaced by the loaded fu_seq values on each successful getFUs().
	 */
	public static String[] SEQ = { "a", "b", "c", "d", "e", "f", "g", "h" };

	/**
	 * The connection FU2 was last loaded from; asking again with an equal connection skips the
	 * query.
	 */
	protected static Connection conn__;

    /**
     * fu_ is the numeric code used by getID() and getColour(); fu_seq_ is the text key for
     * getFU(conn, seq).
     */
    protected int fu_;
    protected String fu_seq_;
    protected String substrate_;
    protected String habitat_;
    protected String feeding_;

	public static FU getFU( Connection conn, ResultSet rs )
	{
		FU fu = new FU();
		try {
			fu.fu_ = rs.getInt( "fu" );
			fu.fu_seq_ = rs.getString( "fu_seq" );
			fu.substrate_ = rs.getString( "substrate" );
			fu.habitat_ = rs.getString( "habitat" );
			fu.feeding_ = rs.getString( "feeding" );
		} 
		catch( SQLException e ) {
			SQLException sqle = e;
			while ( sqle != null ) {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			}
		}
		return fu;
	}

	public static FU[] getFUs( Connection conn )
	{
		// A null connection returns whatever is cached, which is null if nothing has been loaded
		// yet.
		if ( conn == null ) return FU2;
		if ( conn.equals( conn__ ) ) return FU2;
		try {
			Statement query = conn.createStatement();
			String q = "select * from fu order by fu_seq";
			ResultSet rs = query.executeQuery( q );
			Vector<FU> fus = new Vector<FU>();
			while ( rs.next() ) {
				fus.add( getFU( conn, rs ) );
			}
			rs.close();
			query.close();
			FU[] fu2 = fus.toArray( new FU[0] );
			// The cache is updated only after all rows are read, so an SQL error leaves FU2, SEQ
			// and conn__ as they were and returns an empty array.
			conn__ = conn;
			String[] seq = new String[ fu2.length ];
			for ( int i = 0; i < seq.length; i++ ) {
				// Appending "" turns a null fu_seq into the text "null".
				seq[ i ] = fu2[ i ].fu_seq_ + "";
			}
			FU2 = fu2;
			SEQ = seq;
			return FU2;
		}
		catch( SQLException e ) {
			SQLException sqle = e;
			while ( sqle != null ) {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			}
			return new FU[0];
		}
	}

	public static FU getFU( Connection conn, String seq )
	{
		// Goes through getFUs(), so it may run the query. Matching is by exact fu_seq text, and no
		// match returns null.
		FU[] fus = getFUs( conn );
		for ( int i = 0; i < fus.length; i++ ) {
			if ( fus[ i ].fu_seq_.equals( seq ) ) return fus[ i ];
		}
		return null;
	}


    protected FU()
	{	}

    public String toString()
	{
		return fu_ + " (" + fu_seq_ + ") " + substrate_ + ";" + habitat_ + ";" + feeding_;
	}

	public Component getDisplay()
	{
		return new FU.Display( this );
	}

    public int getID()
	{
		return fu_;
	}

	public static class Display
		extends JComponent
		implements DataListener
	{
		protected FU displayed_;
		protected JTextField fuField_;
		protected JTextField fuSeqField_;
		protected JTextField substrateField_;
		protected JTextField habitatField_;
		protected JTextField feedingField_;

		public Display( FU fu )
		{
			this();
			display( fu );
		}

		public Display()
		{
			// Labels and values go into two one-column grids placed side by side, and each label
			// is added with its field so the rows line up.
			JPanel dataLabelPane = new JPanel( new GridLayout( 0, 1 ) );
			JPanel dataValuePane = new JPanel( new GridLayout( 0, 1 ) );

			fuField_ = new JTextField( " " );
			fuField_.setEditable( false );
			fuField_.setToolTipText( "Functional Unit code" );
			dataLabelPane.add( new JLabel( "FU: " ) );
			dataValuePane.add( fuField_ );

			fuSeqField_ = new JTextField( " " );
			fuSeqField_.setEditable( false );
			fuSeqField_.setToolTipText( "Sequence code used for ordering displays" );
			dataLabelPane.add( new JLabel( "Sequence: " ) );
			dataValuePane.add( fuSeqField_ );

			substrateField_ = new JTextField( " " );
			substrateField_.setEditable( false );
			substrateField_.setToolTipText( "Substrate" );
			dataLabelPane.add( new JLabel( "Substrate: " ) );
			dataValuePane.add( substrateField_ );

			habitatField_ = new JTextField( " " );
			habitatField_.setEditable( false );
			habitatField_.setToolTipText( "Habitat" );
			dataLabelPane.add( new JLabel( "Habitat: " ) );
			dataValuePane.add( habitatField_ );

			feedingField_ = new JTextField( " " );
			feedingField_.setEditable( false );
			feedingField_.setToolTipText( "Feeding behaviour" );
			dataLabelPane.add( new JLabel( "Feeding: " ) );
			dataValuePane.add( feedingField_ );

			setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
			add( dataLabelPane );
			add( dataValuePane );
		}

		public void display( FU fu )
		{
			if ( fu == null ) return;
			// The same object is not redisplayed, and null is ignored, leaving the last unit
			// shown.
			if ( this.displayed_ == fu ) return;

			displayed_ = fu;
			fuField_.setText( fu.fu_ + "" );
			fuSeqField_.setText( fu.fu_seq_ );
			substrateField_.setText( fu.substrate_ );
			habitatField_.setText( fu.habitat_ );
			feedingField_.setText( fu.feeding_ );
		}

		public void receive( Object o )
		{
			if ( o instanceof FU ) display( (FU) o );
		}


	}

	public Color getColour() {
		// Matches by fu_ code, not by identity; FU2 must have been loaded, and an FU beyond the
		// eighth position has no colour of its own and gets black.
		for ( int i = 0; i < FU2.length; i++ ) {
			if ( FU2[ i ].fu_ == this.fu_ ) return i < COLOUR.length ? COLOUR[ i ] : Color.BLACK;
		}
		return Color.BLACK;
	}
	
	/**
	 * A TableCellRenderer which shows the FU with its colour as the cell background,
	 * and only the FU code when the column is narrow.
	 */
	public static class FUTableCellRenderer
		extends DefaultTableCellRenderer
	{
		protected TableColumn column_;

		public FUTableCellRenderer( TableColumn column )
		{
			column_ = column;
			// The renderer attaches itself to the column it is given and keeps the column to check
			// its width.
			column.setCellRenderer( this );
		}

		protected void setValue( Object value )
		{
			if ( value instanceof FU ) {
				FU fu = (FU)value;
				// Below 30 pixels only the numeric code is shown instead of toString().
				if ( column_.getWidth() < 30 ) value = fu.fu_ + "";
				setBackground( fu.getColour() );
			}
			super.setValue( value );
		}
	}
}
