/*
 * Adds a worksheet list below a SelectSurvey, forming a chain from cruise to survey to worksheet.
 * Choosing a survey reloads its worksheets through ClassWorksheet.getClassWorksheets, and choosing
 * a worksheet fires WorksheetListener events. Selection flows downward through listeners, while
 * selectWorksheet pushes a choice upward so the parent lists match it. A placeholder list and the
 * haveWorksheets_ flag cover the empty case, as in the other selectors.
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

public class SelectWorksheet extends JComponent {
	public static final String [] NO_WORKSHEETS = {"No worksheets found"};

	protected Connection con_;
	protected Survey survey_;
	protected boolean haveWorksheets_ = false;
	protected SelectSurvey surveys_;
	protected JList worksheets_;
	
	public SelectWorksheet( Connection con ) {
		this();
		setConnection(con);
	}
	
	public SelectWorksheet() {
		surveys_  = new SelectSurvey();
		// Single selection on the survey list matches setSurvey, which loads the worksheets of one
		// survey at a time.
		surveys_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		surveys_.addSurveyListener( new SurveyListener() {
				public void surveySelected(Survey s) {
					setSurvey(s);
				}
			} );

		worksheets_ = new JList(NO_WORKSHEETS);
		worksheets_.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if(haveWorksheets_ ) fireWorksheetSelected((ClassWorksheet)worksheets_.getSelectedValue());
				}
			});
		JComponent scroll = new JScrollPane(worksheets_);
		JSplitPane split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, surveys_, scroll );
		// Gives 70% of any extra height to the cruise and survey panes above.
		split.setResizeWeight(0.7);
		setLayout( new BorderLayout() );
		add( split, BorderLayout.CENTER );
	}
	
	protected void
	fireWorksheetSelected( ClassWorksheet cw ) {
		Object listeners[] = listenerList.getListenerList();
		for( int i=listeners.length-2; i>=0; i-=2 )
	    if( listeners[i] == WorksheetListener.class )
	    	((WorksheetListener)listeners[i+1]).worksheetSelected(cw);
	}
		
	public ClassWorksheet getWorksheet( ) {
		if(haveWorksheets_) return (ClassWorksheet)worksheets_.getSelectedValue();
		return null;
	}

	public Object[] getWorksheets() {
		if(haveWorksheets_) return worksheets_.getSelectedValues();
		return new ClassWorksheet[0];
	}

	public Survey getSurvey() {
		return survey_;
	}
	
	public Cruise getCruise() {
		return surveys_.getCruise();
	}
	
	public void selectWorksheet( ClassWorksheet cw ) {
		if(cw == null) { worksheets_.clearSelection(); return; }
		// Aligns the survey first, and through it the cruise, so cw is in the reloaded list before
		// it is selected.
		if(survey_ != cw.getSurvey() ) surveys_.selectSurvey(cw.getSurvey());
		worksheets_.setSelectedValue(cw, true);
	}
	
	public void setConnection( Connection con ) {
		// con_ must be stored before surveys_.setConnection, because a single survey is selected
		// automatically during that call and reaches setSurvey through the listener.
		con_ = con;
		surveys_.setConnection(con);
		setSurvey(surveys_.getSurvey());
	}
	
	public void setSurvey( Survey s ) {
		// The identity check avoids reloading; setSurvey(null) on a fresh component is a no-op, so
		// the placeholder stays.
		if(s == survey_) return;
		survey_ = s;
		Object worksheets[] = ClassWorksheet.getClassWorksheets(con_, s);
		if(worksheets == null || worksheets.length == 0) {
			worksheets_.clearSelection();
			haveWorksheets_ = false;
			worksheets = NO_WORKSHEETS;
		} else haveWorksheets_ = true;
		worksheets_.setListData(worksheets);
		// A single worksheet is selected at once, which fires worksheetSelected when it is real.
		if( worksheets != null && worksheets.length==1 ) worksheets_.setSelectedIndex(0);
	}
	
	public void setCruise( Cruise c ) {
		surveys_.setCruise(c);
	}

	public void addWorksheetListener( WorksheetListener listener ) {
		listenerList.add( WorksheetListener.class, listener );
	}
	
	public void
	removeWorksheetListener( WorksheetListener listener ) {
		listenerList.remove( WorksheetListener.class, listener );
	}
	
	public void setSelectionMode(int mode) {
		worksheets_.setSelectionMode(mode);
	}

	@Override
	public void setEnabled(boolean enable) {
		worksheets_.setEnabled(enable);
		surveys_.setEnabled(enable);
	}
}
