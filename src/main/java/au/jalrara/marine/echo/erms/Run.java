/*
 * Represents one row of the RUNS table and the Swing views used to edit and show it. The static
 * getRun and getRuns methods build Run objects from SELECT results and attach a connection and
 * worksheet to each. A new run gets its ID from run_sequence inside save, which then inserts only
 * the fields that are set. The inner Information dialog edits the user-supplied text fields
 * through showDialog. Display shows a run read-only, loads its parameters on first view and
 * follows worksheet, survey and cruise for the header. conn_ is shared by getWorksheet,
 * getFrequency, save and Display once getRun or getNewID has set it.
 */
package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.esms.ClassWorksheet;
import au.jalrara.marine.echo.esms.Cruise;
import au.jalrara.marine.echo.esms.Survey;
import au.jalrara.marine.echo.util.Identifiable;
import au.jalrara.marine.echo.util.IdentifiableCollator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 *  Class representing an egws_process run
 */
 
public class Run implements Identifiable
	{
 	/**
 	 * -1 marks a run with no database ID yet; save counts a run as already stored only when this
 	 * is 0 or more and the connection matches conn_.
 	 */
 	protected int	        run_id_ = -1;
	protected Date          run_date_;
	/**
	 * setWorksheet and the copy constructor set -1 when there is no worksheet, and the default
	 * constructor leaves 0; save writes the column only when the value is above 0, so both cases
	 * are left out.
	 */
	protected int           run_cw_id_;
	protected String        run_user_;
	protected String        run_program_;
	protected String        run_description_;
	protected String        run_purpose_;
	protected String        run_comments_;
	/**
	 * Cached worksheet; getWorksheet fills it lazily from run_cw_id_ when it is null and a
	 * connection is known.
	 */
	protected ClassWorksheet worksheet_;
	/**
	 * Stays null until setParameters is called or Display loads the parameters on first view.
	 */
	protected Parameter[] pp_;

	/**
	 * Connection the run was read through or got its ID from; save compares against it to choose
	 * update or insert.
	 */
	protected Connection conn_;

	/**
	 * Build a Run from the current row of a result set
	 *
	 * @param conn database connection
	 * @param worksheet ClassWorksheet to which to attach the run
	 * @param rs result set positioned on a row of table RUNS
	 *
	 * @return the Run for the current row
	 */
 	protected static Run getRun(
				    final Connection  conn,
				    final ClassWorksheet worksheet,
				    final ResultSet rs
				    ) throws SQLException
	    {
		// The constructor sets run_date_ to now, but the value is replaced from the row just
		// below.
		final Run run = new Run();

		run.run_id_           = rs.getInt("run_id");
		// getTimestamp returns a java.sql.Timestamp, which is a Date, or null when the column is
		// NULL.
		run.run_date_         = rs.getTimestamp("run_date");
		run.run_cw_id_        = rs.getInt("run_cw_id");
		run.run_user_         = rs.getString("run_user");
		run.run_program_      = rs.getString("run_program");
		run.run_description_  = rs.getString("run_description");
		run.run_purpose_      = rs.getString("run_purpose");
		run.run_comments_     = rs.getString("run_comments");
	    
		run.conn_ = conn;
		run.worksheet_ = worksheet;
	    
		// A mismatch is only reported; the run keeps the ID from the row and is still attached to
		// the given worksheet.
		if (worksheet != null && run.run_cw_id_ != worksheet.getID()) 
		    {
			System.err.println("Internal error - ClassWorksheet ID inconsistant: " + run.run_cw_id_ + " " + worksheet.getID());
		    }

		return run;
	    }

	/**
	 * Get all egws_process runs from database
	 *
	 * @param conn database connection
	 * @param worksheet to which to attach runs
	 *
	 * @return an array of all the runs from table RUNS
	 */
 	public static Run[] getRuns(
				    final Connection        conn,
				    final ClassWorksheet	worksheet
				    )
	    {
		if (conn == null)
		    return null;
	    
		String q = "select * from runs";
	    
		// With no worksheet every row of RUNS is read; otherwise the worksheet's ID is joined into
		// the SQL text as a number.
		if (worksheet != null) q += " where run_cw_id = " + worksheet.getID();
		try
		    {
			final Statement   query = conn.createStatement();
			final ResultSet   rs    = query.executeQuery(q);
	      
			// Create a sorted list of all results and then convert into an array
			final Collection<Run> worksheets = new TreeSet<Run>(new IdentifiableCollator());

			while (rs.next()) 
			    {
				final Run run = Run.getRun(conn, worksheet, rs);
		  
				worksheets.add(run);
			    }
 	      
			rs.close();
			query.close();

			// With no matching rows this returns an empty array; null is returned only for a null
			// connection or an SQL failure.
			return worksheets.toArray(new Run[0]);
		    }
		catch (SQLException e) 
		    {
			// Walks the chain of linked SQL exceptions so that each one is printed, not just the
			// first.
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
			    {
				sqle.printStackTrace();
			    }
			
			System.err.println(q);
		    }

		return null;
	    }


	/**
	 * Get egws_process runs from database
	 *
	 * @param conn database connection
	 * @param id id of the Run
	 *
	 * @return a Run corresponding to the id
	 */
 	public static Run getRun(
					   final Connection    conn, 
					   final int           id,
					   final ClassWorksheet	worksheet
				       )
	    {
		if (conn == null)
		    return null;
	    
		// Only the first matching row is used, and a missing row gives null.
		final String q = "select * from runs where run_id = " + id;
		Run retval = null;
		try
		    {
			final Statement   query = conn.createStatement();
			final ResultSet   rs    = query.executeQuery(q);

			if (rs.next()) retval = getRun(conn, worksheet, rs);
		    
			rs.close();
			query.close();
		    }
		catch (SQLException e) 
		    {
			for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
			    {
				sqle.printStackTrace();
			    }
			
			System.err.println(q);
			// A failed query and a missing row both give null, so callers cannot tell the two
			// apart.
			return null;
		    }


		return retval;
	    }
  
	/**
	 * Basic constructor
	 */
	public Run() 
	    {
		// A new run is stamped with the current time, and save writes this value as run_date.
		run_date_ = new Date();
	    }

	/**
	 * Constructor
	 *
	 * @param template Run to act as a template
	 */
	public Run(final Run template) 
	    {
		// The copy keeps only the user text and program. The ID and worksheet ID are reset, so
		// saving it inserts a new row. conn_, worksheet_ and pp_ stay null.
		this.run_id_ = -1;
		this.run_cw_id_ = -1;
		this.run_date_ = new Date();
		
		this.run_user_ = template.run_user_;
		this.run_program_ = template.run_program_;
		this.run_description_ = template.run_description_;
		this.run_purpose_ = template.run_purpose_;
		this.run_comments_ = template.run_comments_;
	    }

	/**
	 * Get a new run ID from a database sequence
	 *
	 * @param conn database connection
	 *
	 * @return new run ID
	 */
	protected int getNewID(final Connection conn)
	    {
		if (conn != null)
		    {
			try
			    {
		    
				final Statement x = conn.createStatement();
				// Takes the next value of the run_sequence database sequence through the one-row
				// dual table.
				final ResultSet rs = x.executeQuery("select run_sequence.nextval from dual");
      
				if (rs.next()) run_id_ = rs.getInt(1);
		    
				// Recording the connection here ties the new ID to the database that issued it,
				// which is what save's update test compares against.
				conn_ = conn;
		    
				x.close();
		    
				return run_id_;
			    }
			catch (SQLException e) 
			    {
				for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
				    {
					sqle.printStackTrace();
				    }
			
				// -1 makes save skip the insert; run_id_ keeps whatever value it had before.
				return -1;
			    }
		    }

		return -1;
	    }


	/**
	 * Component for entering user information about a run
	 */
	protected class Information extends JComponent 
	    {
		/**
		 * Set by the OK and Cancel buttons and read by showDialog after the modal dialog returns.
		 */
		protected boolean returnValue_  = false;

		protected JTextField userName_;
		protected JTextField description_;
		protected JTextArea  purpose_;
		protected JTextArea  comments_;
		protected JTextField program_;
	
		/**
		 * Each field starts from the enclosing Run's current values, and each row is a horizontal
		 * Box holding a label and its field.
		 */
		public Information() 
		    {
			final JLabel user;
			final JLabel desc;
			final JLabel purp;
			final JLabel comm;
			final JLabel prog;

			// Name of person doing this ERMS task
			userName_ = new JTextField(run_user_);
			userName_.setToolTipText("Name of person running this process (ie you)");
			user = new JLabel("User: ");
			user.setLabelFor(userName_);
			user.setDisplayedMnemonic('U');
	    
			final Box userPane = new Box(BoxLayout.X_AXIS);
			userPane.add(user);
			userPane.add(userName_);
	
			// Description
			description_ = new JTextField(run_description_);
			description_.setToolTipText("Description of this process run");
			desc = new JLabel("Description:");
			desc.setLabelFor(description_);
			desc.setDisplayedMnemonic('D');
	    
			final Box descPane = new Box(BoxLayout.X_AXIS);
			descPane.add(desc);
			descPane.add(description_);
	
			// Purpose
			purpose_ = new JTextArea(run_purpose_);
			purpose_.setToolTipText("Purpose for which this data is required");
			purp = new JLabel("Purpose:");
			purp.setLabelFor(purpose_);
			purp.setDisplayedMnemonic('P');
	    
			final Box purpPane = new Box(BoxLayout.X_AXIS);
			purpPane.add(purp);
			final JScrollPane purpScrollPane = new JScrollPane(purpose_);
			purpScrollPane.setPreferredSize(new Dimension(400,60));
			purpPane.add(purpScrollPane);
	
			// Comments
			comments_ = new JTextArea(run_comments_);
			comments_.setToolTipText("Comments");
			comm = new JLabel("Comments:");
			comm.setLabelFor(comments_);
			comm.setDisplayedMnemonic('C');

			final Box commPane = new Box(BoxLayout.X_AXIS);
			commPane.add(comm);
			final JScrollPane commScrollPane = new JScrollPane(comments_);
			commScrollPane.setPreferredSize(new Dimension(400,180));
			commPane.add(commScrollPane);
 	    
			// egws_process version
			program_ = new JTextField(run_program_);
			program_.setToolTipText("version of egws/egws_process which "+
						"generated results");
			// Read-only by default; showDialog sets the editable state again from its editProgram
			// argument.
			program_.setEditable(false);
			prog = new JLabel("Program:");
			prog.setLabelFor(program_);
			prog.setDisplayedMnemonic('G');

			final Box progPane = new Box(BoxLayout.X_AXIS);
			progPane.add(prog);
			progPane.add(program_);
 	    
			// Every other label takes the preferred size of the Description label, so the fields
			// start at the same x position.
			final Dimension maxWidth = desc.getPreferredSize();

			user.setPreferredSize(maxWidth);
			purp.setPreferredSize(maxWidth);
			comm.setPreferredSize(maxWidth);
			prog.setPreferredSize(maxWidth);
	
			final JButton ok = new JButton("OK");

			ok.addActionListener(new ActionListener() 
    			    {
				public void actionPerformed(
							    final ActionEvent e
							    ) 
				    {
					// Records OK before hiding, because hiding the dialog lets the blocked
					// showDialog call read returnValue_.
					returnValue_ = true;

					closeDialog();
				    }
			    });

			final JButton cancel = new JButton("Cancel");

			cancel.addActionListener(new ActionListener() 
    			    {
				public void actionPerformed(
							    final ActionEvent e
							    ) 
				    {
					returnValue_ = false;

					closeDialog();
				    }
			    });
	
			final JPanel buttons = new JPanel(new FlowLayout());
			buttons.add(ok);
			buttons.add(cancel);
	
			// The rows and the button panel are stacked top to bottom in the order they are added.
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(userPane);
			add(descPane);
			add(purpPane);
			add(commPane);
			add(progPane);
			add(buttons);
		    }

	
		/**
		 * Close dialog
		 */
		protected void closeDialog() 
		    {
			// Once this component sits in the JDialog built by showDialog, the top-level ancestor
			// is that dialog. Hiding it ends the modal wait.
			final Window ancestor 
			    = (Window)this.getTopLevelAncestor();
		
			if (ancestor != null) 
	    		    {
				ancestor.setVisible(false);
	    		    }
		    }
	
		/**
		 * Show dialog
		 *
		 * @param parent parent component
		 * @param editProgram allow editing of the program field
		 *
		 * @return true for OK, false for cancel
		 */
		public boolean showDialog(
					  final Component parent,
					  final boolean editProgram
					  )  
		    {
			// Uses the parent itself if it is a Frame, otherwise its nearest Frame ancestor. A
			// null parent gives a null owner.
			final Frame frame 
			    = (parent instanceof Frame 
			       ? (Frame)parent 
			       : (Frame)SwingUtilities.getAncestorOfClass(
									  Frame.class, 
									  parent));

			final String title = "EGWS Process information";
			
			// The dialog is modal, so setVisible(true) below blocks until OK or Cancel hides it.
			final JDialog dialog = new JDialog(frame, title, true);
     
			final Container contentPane = dialog.getContentPane();

			contentPane.setLayout(new BorderLayout(  ));
			contentPane.add(this, BorderLayout.CENTER);
    
			dialog.pack(  );
			dialog.setLocationRelativeTo(parent);
			program_.setEditable(editProgram);
    
			// Reset before showing, so closing the window without pressing a button counts as
			// cancel.
			returnValue_ = false;
    
			dialog.setVisible(true);
			return returnValue_;
		    }

		public void setUser(final String user) 
		    {
			userName_.setText(user);
		    }
	
		public String getUser() 
		    {
			return userName_.getText();
		    }

		public void setDescription(final String desc) 
		    {
			description_.setText(desc);
		    }
	
		public String getDescription() 
		    {
			return description_.getText();
		    }
	
		public void setPurpose(final String purpose) 
		    {
			purpose_.setText(purpose);
		    }
	
		public String getPurpose() 
		    {
			return purpose_.getText();
		    }
	
		public void setComments(final String comment) 
		    {
			comments_.setText(comment);
		    }
	
		public String getComments() 
		    {
			return comments_.getText();
		    }
        
		public void setProgram(final String comment) 
		    {
			program_.setText(comment);
		    }
	
		public String getProgram() 
		    {
			return program_.getText();
		    }
	    }

	/**
	 * Copies the run's fields into a fresh Information panel and shows it with no parent. The text
	 * is written back only when OK is pressed.
	 */
	public boolean showDialog(final boolean editProgram)
	    {
		final Information info = new Information();


		info.setUser(run_user_);
		info.setDescription(run_description_);
		info.setPurpose(run_purpose_);
		info.setComments(run_comments_);
		info.setProgram(run_program_);

		// On cancel the run's fields are left exactly as they were.
		if (! info.showDialog(null, editProgram))
		    return false;

		run_user_ = info.getUser();
		run_description_ = info.getDescription();
		run_purpose_ = info.getPurpose();
		run_comments_ = info.getComments();

		return true;
	    }

	/**
         * Set version information from egws_process and return it
	 * 
	 */
	public String setVersion()
	    {
		// Cleared first, so any failure or a non-zero exit code leaves the run with no program
		// value and returns null.
		run_program_ = null;

		try
		    {
			
			// Starts the egws_process command with -v and reads its standard output.
			final Process process = Runtime.getRuntime().exec("egws_process -v");
	   		final BufferedReader in = new BufferedReader(
								     new InputStreamReader(
											   process.getInputStream()));
			// The first two output lines are joined with no separator; for example, lines "a" and
			// "b" give "ab".
			String ver = in.readLine();
			ver += in.readLine();
 
			// Waits for the process to end; the version is kept only when the exit code is 0.
			int retval = process.waitFor();
	    
			if (retval == 0)
			    run_program_ = ver;
		    }
		catch(IOException ioe)
		    {
			ioe.printStackTrace();
		    }
		catch(InterruptedException ie)
	    	    {
	    	    }

		return run_program_;
	    }

	 /**
          * Set ClassWorksheet of this Run
          *
          * @param worksheet the ClassWorksheet
          */
 	public void setWorksheet(final ClassWorksheet worksheet)
	    {
		// Keeps the cached worksheet and run_cw_id_ in step; a null worksheet sets the ID to -1.
		worksheet_ = worksheet;
		
		if (worksheet == null)
		    run_cw_id_ = -1;
		else
		    run_cw_id_ = worksheet.getID();
	    }
	

	/**
          * Get ClassWorksheet of this Run
          *
          * @return worksheet the ClassWorksheet
          */
 	public ClassWorksheet getWorksheet()
	    {
		// Loads the worksheet by run_cw_id_ only if none is attached and a connection is known. An
		// SQLException is ignored, so null is returned instead.
		if (worksheet_ == null && conn_ != null)
		    {
			try
			    {
				worksheet_ = ClassWorksheet.getWorksheet(conn_, run_cw_id_);
			    }
			catch(java.sql.SQLException e)
			    { }
		    }

		return worksheet_;
	    }

	/**
          * Get ClassWorksheet ID of this Run
          *
          * @return ClassWorksheet ID
          */
 	public int getWorksheetID()
	    {
		return run_cw_id_;
	    }

	/**
 	 * Set Parameters of this Run
 	 *
 	 * @param pps The Parameters
 	 */
 	public void setParameters(final Parameter[] pps)
	    {
		pp_ = pps;
	    }
    	
	/**
 	 * Get highest frequency of this Run or NaN if no frequency
 	 */
 	public double getFrequency(Connection esms)
	    throws SQLException
	    {
		// A null connection argument falls back to the run's own connection.
		if (esms == null)
		    esms = conn_;
		    
		final Statement   s   = esms.createStatement();
		// Joins the worksheet to sub-surveys of the same survey on the same data channel and takes
		// the highest frequency_khz linked through sub_survey_attribute1.
		final String query = "select max(frequency_khz)" + 
		    " from frequencies f, sub_surveys ss, class_worksheets cw"+
		    " where frequency_id = sub_survey_attribute1 and cw_data_channel = sub_survey_data_channel" + 
		    " and cw.survey_id = ss.survey_id" +
		    " and cw_id = " + run_cw_id_;

		final ResultSet rs = s.executeQuery(query);
 	
		double retval = Double.NaN;
     
		if (rs.next()) 
		    {
			// SQL max over no rows gives NULL, which is returned as NaN.
			retval = rs.getDouble(1);
			if (rs.wasNull())
			    retval = Double.NaN;
		    }

		rs.close();
		s.close();
		
      		return retval;
	    }

	/**
 	 * Get Parameters of this Run
 	 *
 	 * @return The Parameters
 	 */
 	public Parameter[] getParameters()
	    {
		return pp_;
	    }
    	
	public Connection getConnection()
	    {
		return conn_;
	    }

	/**
	 * Escape single quotes for use inside an SQL string literal
	 */
	private static String quote(final String s)
	    {
		// Doubles each single quote so the text stays inside one SQL literal; for example, O'Neil
		// becomes O''Neil.
		return s.replace("'", "''");
	    }
    
	/**
	 * Save this Run in the database
	 *
	 * @param conn database connection
	 * @throws SQLException when the insert fails; the run is then left without an ID
	 */
 	public void save(final Connection conn)
	    throws SQLException
	    {
		if (conn == null) 
		    return;
    
		// An existing ID counts as stored only on the connection that issued it. Saving to a
		// different connection takes the else branch and gets a fresh ID.
		final boolean update = run_id_ >= 0 && conn.equals(conn_);
		if (update)
		    {   
			throw new RuntimeException("Update not implemented yet");
		    }
		else
		    {
			// getNewID sets run_id_ and conn_ on success; on failure save returns quietly without
			// inserting.
			if (getNewID(conn) < 0)
			    return;
		    }
		
		// This pattern matches the to_date mask used below, so the database reads back the same
		// local date and time.
		final SimpleDateFormat format 
		    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		final String date = format.format(run_date_);

		final StringBuffer column = new StringBuffer("");
		final StringBuffer values = new StringBuffer("");
	
		column.append("run_id"); 
		values.append(run_id_); 

		column.append(",run_date"); 
		values.append(",to_date('" + date + "','YYYY-MM-DD hh24:mi:ss')");
	
		// Only a positive worksheet ID is written, so both -1 and the default 0 leave the column
		// out of the insert.
		if (run_cw_id_ > 0)
		    {
			column.append(",run_cw_id"); 
			values.append("," + run_cw_id_); 
		    }
		
		// Null text fields are left out of the column list rather than being written as the
		// literal text null.
		if (run_user_ != null)
		    {
			column.append(",run_user"); 
			values.append(",'" + quote(run_user_) +"'"); 
		    }
		
		if (run_program_ != null)
		    {
			column.append(",run_program"); 
			values.append(",'" + quote(run_program_) +"'"); 
		    }

		if (run_description_ != null)
		    {
			column.append(",run_description"); 
			values.append(",'" + quote(run_description_) +"'"); 
		    }

		if (run_purpose_ != null)
		    {
			column.append(",run_purpose"); 
			values.append(",'" + quote(run_purpose_) +"'"); 
		    }
		
		if (run_comments_ != null)
		    {
			column.append(",run_comments"); 
			values.append(",'" + quote(run_comments_) +"'"); 
		    }

		// For example, run 42 with only a user "ann" gives: insert into runs
		// (run_id,run_date,run_user) values (42,to_date('...','YYYY-MM-DD hh24:mi:ss'),'ann').
		final String insert = "insert into runs ("
		    + column + ") values ("
		    + values + ")";

		Statement ins = null;

		try
		    {	   	    
			ins = conn.createStatement();
			ins.executeUpdate(insert);
	    
			ins.close();	
		    }
		catch (SQLException e)
		    {
			SQLException sqle = e;
			// On failure the insert text is printed, the ID just given is dropped and the failure
			// is passed on to the caller.
			System.err.println(insert);

			while (sqle != null)
		    	    {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
		    	    }

	    		if (ins != null)
	    		    {
				try 
				    {
					ins.close();
				    }
				catch (SQLException e1)
				    {
					for (SQLException sqle1 = e1; sqle1 != null; sqle1 = sqle1.getNextException())
					    {
						sqle1.printStackTrace();
					    }
				    }
	    		    }
			run_id_ = -1;
			throw e;
		    }
	    }

 	public String toString()
 	    { 
 		// Uses the cached worksheet_ directly, so a detached run shows null without querying the
 		// database.
 		return  run_id_ + " " + run_description_ + " "+ worksheet_ + " " + run_date_;
 	    }
 	
 	/**
 	 * Returns -1 for a run that has not been given an ID.
 	 */
 	public int getID() 
	    {
		return run_id_; 
	    }

	public static class Display extends JComponent
	    {
		/**
		 * build tests only the RUN bit (2). RUN and RUN_SUMMARY hide the cruise, survey and
		 * worksheet rows, while FULL and SUMMARY show them. No other bit changes the layout.
		 */
		public static final int FULL          	= 0;
		public static final int SUMMARY       	= 1;
		public static final int RUN           	= 2;
		public static final int RUN_SUMMARY   	= 3;
		
		protected int detail_  = SUMMARY;
		protected Run displayed_;
		protected JTextField        cruiseField_;
		protected JTextField        surveyField_;
		protected JTextField	    worksheetField_;
		protected JTextField        runIdField_;
		protected JTextField        runDateField_;
		protected JTextField        runCwIdField_;
		protected JTextField        runUserField_;
		protected JTextArea        runProgramField_;
		protected JTextArea        runDescriptionField_;
		protected JTextArea        runPurposeField_;
		protected JTextArea        runCommentsField_;
		protected JList		    parametersField_;

		public Display()
		    {
			// The default view is SUMMARY, which includes the cruise, survey and worksheet rows.
			this(SUMMARY);
		    }
		
		public Display(final int detail)
		    {
			// create components to allow allocation of space for display
			// (otherwise they all have zero size and refuse to grow)
			cruiseField_ = new JTextField(" ");
			cruiseField_.setEditable(false);
			cruiseField_.setToolTipText("Cruise");

			surveyField_ = new JTextField(" ");
			surveyField_.setEditable(false);
			surveyField_.setToolTipText("Survey");

			worksheetField_ = new JTextField(" ");
			worksheetField_.setEditable(false);
			worksheetField_.setToolTipText("Worksheet");

			runIdField_ = new JTextField(" ");
			runIdField_.setEditable(false);
			runIdField_.setToolTipText("Run ID");

			runDateField_ = new JTextField(" ");
			runDateField_.setEditable(false);
			runDateField_.setToolTipText("Time and date of processing run");

			runCwIdField_ = new JTextField(" ");
			runCwIdField_.setEditable(false);
			runCwIdField_.setToolTipText("Classificiation Worksheet ID");

			runUserField_ = new JTextField(" ");
			runUserField_.setEditable(false);
			runUserField_.setToolTipText("User who ran the processing run");

			runProgramField_ = new JTextArea(" ");
			runProgramField_.setEditable(false);
			runProgramField_.setToolTipText("Full specification of processing program");

			runDescriptionField_ = new JTextArea(" ");
			runDescriptionField_.setEditable(false);
			runDescriptionField_.setToolTipText("Description");

			runPurposeField_ = new JTextArea(" ");
			runPurposeField_.setEditable(false);
			runPurposeField_.setToolTipText("Purpose");

			runCommentsField_ = new JTextArea(" ");
			runCommentsField_.setEditable(false);
			runCommentsField_.setToolTipText("Comments");

			parametersField_ = new JList(new String[] {" "});
			parametersField_.setToolTipText("Run parameters");


			// The fields are created before build because build only places existing components,
			// and display fills them later.
			build(detail);
		    }
		
		
		public void build(int detail)
		    {
			detail_ = detail;
			// removeAll lets build be called again with a different detail without adding
			// duplicate rows.
			removeAll();
			// Both panes use one column with as many rows as needed. Labels and values line up by
			// position, so every label add must be paired with a value add in the same order.
			final JPanel dataLabelPane = new JPanel(new GridLayout(0,1));
			final JPanel dataValuePane = new JPanel(new GridLayout(0,1));

			if ((detail & RUN) == 0)
			    {
				dataLabelPane.add(new JLabel("Cruise: "));
				dataValuePane.add(cruiseField_);

				dataLabelPane.add(new JLabel("Survey: "));
				dataValuePane.add(surveyField_);

				dataLabelPane.add(new JLabel("Worksheet: "));
				dataValuePane.add(worksheetField_);
			    }
			    
			dataLabelPane.add(new JLabel("Run ID: "));
			dataValuePane.add(runIdField_);

			dataLabelPane.add(new JLabel("Time: "));
			dataValuePane.add(runDateField_);

			dataLabelPane.add(new JLabel("Worksheet: "));
			dataValuePane.add(runCwIdField_);

			dataLabelPane.add(new JLabel("User: "));
			dataValuePane.add(runUserField_);

			// Overall layout
			final Box fieldPane = new Box(BoxLayout.X_AXIS);
			fieldPane.add(dataLabelPane);
			fieldPane.add(dataValuePane);
	    
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(fieldPane);
			add(new JLabel("Program:"));
			add(new JScrollPane(runProgramField_));
			add(new JLabel("Description"));
			add(new JScrollPane(runDescriptionField_));
			add(new JLabel("Purpose"));
			add(new JScrollPane(runPurposeField_));
			add(new JLabel("Comments"));
			add(new JScrollPane(runCommentsField_));
			add(new JLabel("Run parameters"));
			add(new JScrollPane(parametersField_));
		    }
		
		public void display(final Run run)
		    {
  			displayed_ = run;
			
			// Clear the fields
			cruiseField_.setText(" ");
			surveyField_.setText(" ");
			worksheetField_.setText(" ");
			parametersField_.setListData(new String[] {" "});

			if (run == null)
			    {
				runIdField_.setText(" ");
				runDateField_.setText(" ");
				runCwIdField_.setText(" ");
				runUserField_.setText(" ");
				runProgramField_.setText(" ");
				runDescriptionField_.setText(" ");
				runPurposeField_.setText(" ");
				runCommentsField_.setText(" ");
			    }
			else
			    {
				runIdField_.setText("" + displayed_.run_id_);
				runDateField_.setText("" + displayed_.run_date_);
				runCwIdField_.setText("" + displayed_.run_cw_id_);
				runUserField_.setText(displayed_.run_user_);
				runProgramField_.setText(displayed_.run_program_);
				runDescriptionField_.setText(displayed_.run_description_);
				runPurposeField_.setText(displayed_.run_purpose_);
				runCommentsField_.setText(displayed_.run_comments_);
				
				// Parameters are loaded through the run's own connection on first display and
				// stored back into the run, so later displays reuse them.
				if (run.pp_ == null)
				    {
					run.pp_ = Parameter.getParameters(run.conn_, run);
				    }

				if (run.pp_ != null && run.pp_.length > 0)
				    {
					// The list holds the Parameter objects themselves and shows each by its
					// toString.
					parametersField_.setListData(run.pp_);
				    }

				// Reads worksheet_ directly instead of calling getWorksheet, so a run with no
				// attached worksheet shows blank worksheet, survey and cruise fields.
				if (run.worksheet_ != null)
			    	    {
				    	worksheetField_.setText(run.worksheet_.toString());
				    	
				    	final Survey survey = run.worksheet_.getSurvey();
				    
				    	if (survey != null)
						{
					    	surveyField_.setText(survey.toString());
					    
					    	final Cruise cruise = survey.getCruise();
					    	if (cruise != null)
							{
						    	cruiseField_.setText(cruise.toString());
							}
					
						}
			    	    }
			    }
		    }
		
	    }

    
	
    }
