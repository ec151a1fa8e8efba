/*
 * Swing component that lists the cruises read from a database connection and notifies each
 * registered CruiseListener when one is picked. setConnection loads the list through
 * Cruise.getCruises. When nothing comes back, a placeholder string is shown and haveCruises_ stays
 * false. That flag suppresses selection events and makes getCruise return null, which keeps the
 * placeholder from being cast to Cruise.
 */
package au.jalrara.marine.echo.esms;

import java.awt.BorderLayout;
import java.sql.Connection;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectCruise extends JComponent {
	public static final String [] NO_CRUISES = {"No cruises found"};
	protected JList cruises_;
	/**
	 * True only while the list holds Cruise objects rather than NO_CRUISES.
	 */
	protected boolean haveCruises_ = false;
	
	public SelectCruise( Connection conn ) {
		this();
		setConnection(conn);
	}
	
	public SelectCruise() {
		haveCruises_ = false;
		cruises_ = new JList(NO_CRUISES);
		cruises_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cruises_.addListSelectionListener( new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if(haveCruises_) fireCruiseSelected((Cruise)cruises_.getSelectedValue());
				}
			});
		JComponent scroll = new JScrollPane(cruises_);
		setLayout( new BorderLayout() );
		add( scroll, BorderLayout.CENTER );
	}
	
	protected void
	fireCruiseSelected( Cruise c ) {
		Object listeners[] = listenerList.getListenerList();
		// The listener list stores class and listener pairs; walking back from the last pair
		// notifies the most recently added listener first.
		for( int i=listeners.length-2; i>=0; i-=2 )
	    if( listeners[i] == CruiseListener.class )
			((CruiseListener)listeners[i+1]).cruiseSelected(c);
	}
		
	public void addCruiseListener( CruiseListener listener ) {
		listenerList.add( CruiseListener.class, listener );
	}
	
	public void
	removeCruiseListener( CruiseListener listener ) {
		listenerList.remove( CruiseListener.class, listener );
	}
	
	public void select( Cruise c ) {
		selectCruise(c);
	}
	
	public void selectCruise( Cruise c ) {
		if( c == null ) cruises_.clearSelection();
		else cruises_.setSelectedValue(c,true);
	}
	
	public Cruise getCruise() {
		if( haveCruises_ ) return (Cruise)cruises_.getSelectedValue();
		return null;
	}
	
	public void setSelectionMode(int mode) {
		cruises_.setSelectionMode(mode);
	}
	
	@Override
	public void setEnabled( boolean enable ) {
		cruises_.setEnabled(enable);
	}
	
	public void setConnection( Connection conn ) {
		Object[] cruises = Cruise.getCruises(conn);
		if( cruises == null || cruises.length == 0 ) {
			haveCruises_ = false;
			cruises = NO_CRUISES;
		} else haveCruises_ = true;
		cruises_.setListData( cruises );
		// A single entry is selected automatically, which fires cruiseSelected when it is a real
		// cruise; the lone placeholder is selected too but fires nothing.
		if( cruises != null && cruises.length == 1 ) cruises_.setSelectedIndex(0);
	}
	
}
