/*
 * Runs egws_process commands one after another in a single ExecMonitor window. When there is a
 * database connection, it also saves each successful job's result directory to the database.
 * postProcess_ is true exactly when the connection is non-null, whichever constructor or
 * setConnection set it.
 */
package au.jalrara.marine.echo;

import au.jalrara.marine.echo.erms.ResultDir;
import au.jalrara.marine.echo.erms.Run;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JOptionPane;

public class EgwsProcessControl implements Runnable
{
   protected EgwsProcessCommand[] commands_;
   protected Connection conn_;
   protected boolean postProcess_;

   public EgwsProcessControl(EgwsProcessCommand[] commands)
   {
      commands_ = commands;
      postProcess_ = false;
   }

   public EgwsProcessControl(EgwsProcessCommand[] commands, Connection conn)
   {
      commands_ = commands;
      conn_ = conn;
      postProcess_ = (conn != null);
   }

   public void setConnection(Connection conn)
   {
      conn_ = conn;
      postProcess_ = (conn != null);
   }

   public void run()
   {
      Run run = new Run();
      run.setVersion();

      // With post-processing on, the user must accept the run dialog first; declining shows a
      // message and runs nothing.
      if (postProcess_)
      {
	 if (! run.showDialog(false))
	 {
	    JOptionPane.showMessageDialog(null, "Processing aborted!");
	    return;
	 }
      }

      ExecMonitor mon = new ExecMonitor();
      for (int i = 0; i < commands_.length; i++)
      {
	 String command = commands_[i].toString();
	 mon.append("\n"+command+":\n");
	 int retVal = mon.exec(command);
	 // Cancellation is checked before the exit code. After a cancelled job other than the last,
	 // the user may stop all remaining jobs; otherwise the loop goes on.
	 if (mon.wasCancelled())
	 {
	    if (i < (commands_.length - 1))
	    {
	       int result = 
		  JOptionPane.showConfirmDialog(null,
			"Cancel all remaining processes?",
			"Confirm cancel",
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE);
	       if (result == JOptionPane.YES_OPTION)
		  return;
	    }
	 }
	 else if (retVal == 0)
	 {
	    // No errors
	    if (postProcess_)
	    {
	       mon.appendOut("** Reading Results\n");
	       Run prun = new Run(run);
	       prun.setWorksheet(commands_[i].getWorksheet());
	       // Results are read from the command's output directory, resolved under the
	       // echo.presults system property.
	       File dir = new File(System.getProperty("echo.presults"),
		     commands_[i].getOutputDirectory());
	       ResultDir rr = new ResultDir(dir);
	       if (conn_ != null)
	       {
		  mon.appendOut("** Saving results to database\n");
		  try
		  { rr.save(conn_, prun); }
		  catch (SQLException sqle)
		  {
		     // Walks the chained SQLExceptions so each one reaches the error pane; the finished
		     // message is still printed afterwards.
		     for (; sqle != null; sqle = sqle.getNextException())
		     {
			mon.appendErr(sqle.toString());
			sqle.printStackTrace();
		     }
		  }
		  mon.appendOut("** Finished saving results to database, RUN_ID = "+
			prun.getID()+"\n");
	       }
	    }
	 }
      }
   }
}
