/*
 * Places a SelectCruise above a survey list in a vertical split and keeps the two in step.
 * Choosing a cruise reloads its surveys through Survey.getSurveys, and choosing a survey fires
 * SurveyListener events. When no surveys load, a placeholder is shown and haveSurveys_ blocks
 * events, so getSurvey returns null.
 */
package au.jalrara.marine.echo.esms;

import java.awt.BorderLayout;
import java.sql.Connection;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectSurvey extends JComponent {
	public static final String [] NO_SURVEYS = {"No surveys found"};

	protected Connection conn_;
	protected Cruise cruise_;
	protected boolean haveSurveys_ = false;
	protected SelectCruise cruises_;
	protected JList surveys_;

	public SelectSurvey( Connection conn ) {
		this();
		setConnection(conn);
	}
	
	public SelectSurvey() {
		haveSurveys_ = false;
		cruises_ = new SelectCruise();
		cruises_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cruises_.addCruiseListener( new CruiseListener() {
				public void cruiseSelected(Cruise c) {
					setCruise(c);
				}
		} );
		surveys_ = new JList(NO_SURVEYS);
		surveys_.addListSelectionListener( new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if(haveSurveys_) fireSurveySelected((Survey)surveys_.getSelectedValue());
				}
			});
		JComponent scroll = new JScrollPane(surveys_);
		// A resize weight of 0.3 gives the cruise list 30% of any extra height.
		JSplitPane pane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, cruises_, scroll );
		pane.setResizeWeight(0.3);
		setLayout( new BorderLayout() );
		add( pane, BorderLayout.CENTER );
	}
	
	protected void
	fireSurveySelected( Survey s ) {
		Object listeners[] = listenerList.getListenerList();
		for( int i=listeners.length-2; i>=0; i-=2 )
	    if( listeners[i] == SurveyListener.class )
			((SurveyListener)listeners[i+1]).surveySelected(s);
	}
		
	public Survey getSurvey( ) {
		if( haveSurveys_ ) return (Survey)surveys_.getSelectedValue();
		return null;
	}
	
	public Object[] getSurveys() {
		if(haveSurveys_) return surveys_.getSelectedValues();
		// Returns an empty array, not null, while only the placeholder is shown.
		return new Survey[0];
	}
	
	public Cruise getCruise() {
		return cruise_;
	}
	
	public void setConnection( Connection conn ) {
		// conn_ is stored before cruises_.setConnection because a lone cruise is selected
		// automatically there, and its listener calls setCruise, which queries with conn_.
		conn_ = conn;
		cruises_.setConnection( conn );
		// Catches the case where no listener call happened; if one already did, the identity check
		// in setCruise makes this call a no-op.
		setCruise(cruises_.getCruise());
	}
	
	public void setCruise( Cruise c ) {
		// The identity check skips reloading when the same cruise object comes again; on a fresh
		// component setCruise(null) does nothing and the placeholder stays.
		if(c == cruise_) return;
		cruise_ = c;
		Object surveys[] = Survey.getSurveys(conn_,c);
		if(surveys == null || surveys.length == 0) {
			surveys_.clearSelection();
			haveSurveys_ = false;
			surveys = NO_SURVEYS;
		} else haveSurveys_ = true;
		surveys_.setListData(surveys);
		if( surveys != null && surveys.length==1 ) surveys_.setSelectedIndex(0);
	}

	public void addSurveyListener( SurveyListener listener ) {
		listenerList.add( SurveyListener.class, listener );
	}
	
	public void
	removeSurveyListener( SurveyListener listener ) {
		listenerList.remove( SurveyListener.class, listener );
	}
	
	public void setSelectionMode(int mode) {
		surveys_.setSelectionMode(mode);
	}
	
	public void selectSurvey(Survey s) {
		if(s == null) { surveys_.clearSelection(); return; }
		// Switches the cruise first, and its listener reloads the surveys, so s is in the list
		// before setSelectedValue looks for it.
		if(cruise_ != s.getCruise() ) cruises_.selectCruise(s.getCruise());
		surveys_.setSelectedValue(s,true);
	}
	
	@Override
	public void setEnabled(boolean enable) {
		surveys_.setEnabled(enable);
		cruises_.setEnabled(enable);
	}
}
