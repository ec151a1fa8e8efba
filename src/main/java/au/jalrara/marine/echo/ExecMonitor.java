/*
 * Runs external commands one at a time and shows each in a reused dialog. The dialog holds the
 * command, a Cancel button, a status label, an OK button and separate panes for standard output
 * and standard error. exec starts the process, hands its two streams to InputStreamMonitor threads
 * that fill the panes, then blocks until the process ends. If called on the Swing event thread,
 * that blocking would stop the dialog from appearing and Cancel from responding until the end.
 * Cancel destroys the running process and marks the run cancelled; OK only hides the dialog.
 */
package au.jalrara.marine.echo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class ExecMonitor
{
   protected Process process_;
   protected boolean cancelled_ = false;
   protected boolean interrupted_ = false;
   protected JLabel command_ = new JLabel("");
   protected JLabel returnCode_;
   protected InputStreamMonitor stdout_;
   protected InputStreamMonitor stderr_;
   protected JButton cancel_ = new JButton("Cancel");
   protected JButton ok_;
   protected JDialog dialog_;

   /**
    * Starts the command at once, so construction blocks until it finishes.
    */
   public ExecMonitor(String command)
   {
      this();
      exec(command);
   }

   public ExecMonitor()
   {
      cancel_.setEnabled(false);
      cancel_.addActionListener(new ActionListener()
	    {
	       public void actionPerformed(ActionEvent e)
	       { cancelPressed(); }
	    });
      returnCode_ = new JLabel("  ");

      ok_ = new JButton("OK");
      ok_.setEnabled(false);
      ok_.addActionListener(new ActionListener()
	 {
	    public void actionPerformed(ActionEvent e)
	    { dialog_.setVisible(false); }
	 });

      Container buttons = new JPanel(new FlowLayout());
      buttons.add(cancel_);
      buttons.add(returnCode_);
      buttons.add(ok_);
      Box top = new Box(BoxLayout.Y_AXIS);
      top.add(command_);
      top.add(buttons);

      stdout_ = new InputStreamMonitor();
      JScrollPane outScroll = new JScrollPane(stdout_);

      stderr_ = new InputStreamMonitor();
      JScrollPane errScroll = new JScrollPane(stderr_);

      JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
	    outScroll, errScroll);

      JSplitPane display = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
	    top, split);

      dialog_ = new JDialog();
      dialog_.getContentPane().add(display, BorderLayout.CENTER);
   }

   protected void cancelPressed()
   {
      // Cancel does nothing when no process is running.
      if (process_ != null)
      {
	 process_.destroy();
	 cancelled_ = true;
      }
   }

   /**
    * Returns the exit code. It returns -1 if a process is already running, the command cannot be
    * started, or the wait is interrupted.
    */
   public int exec(String command)
   {
      int result = -1;

      if (process_ != null)
	 return result;

      cancelled_ = false;
      interrupted_ = false;
      command_.setText(command);
      returnCode_.setText("  ");
      ok_.setEnabled(false);

      try
      {
	 // Runtime.exec(String) splits the command on whitespace, with no shell quoting.
	 process_ = Runtime.getRuntime().exec(command);
	 stdout_.monitor(process_.getInputStream());
	 stderr_.monitor(process_.getErrorStream());

	 cancel_.setEnabled(true);
	 // On the event thread: packing here would deadlock with the monitors' appends
	 SwingUtilities.invokeLater(new Runnable()
	    { public void run() { dialog_.pack(); dialog_.setVisible(true); } });

	 try
	 {
	    result = process_.waitFor();
	    if (result == 0)
	       returnCode_.setText("Completed");
	    else
	       returnCode_.setText("Failed: "+result);
	    returnCode_.invalidate();
	    cancel_.setEnabled(false);
	    // Clearing process_ is what lets the next exec call start.
	    process_ = null;
	    SwingUtilities.invokeLater(new Runnable()
	       { public void run() { dialog_.validate(); } });
	 }
	 catch (InterruptedException ie)
	 { returnCode_.setText("Interrupted"); cancelled_ = true; }
      }
      catch (IOException ioe)
      { ioe.printStackTrace(); }

      // OK is enabled however exec ends, so the dialog can always be dismissed.
      ok_.setEnabled(true);
      return result;
   }

   public void clear()
   {
      stderr_.setText("");
      stdout_.setText("");
   }

   /**
    * Writes the same text, such as a command header, to both panes.
    */
   public void append(String text)
   {
      stderr_.append(text);
      stdout_.append(text);
   }

   public void appendOut(String text)
   { stdout_.append(text); }

   public void appendErr(String text)
   { stderr_.append(text); }

   public boolean wasCancelled()
   { return cancelled_; }

   public String getOut()
   { return stdout_.getText(); }

   public String getErr()
   { return stderr_.getText(); }

   /**
    * Runs each argument as a separate command, in order, in one shared dialog.
    */
   public static void main(String[] args)
   {
      ExecMonitor mon = new ExecMonitor();
      for (int i = 0; i < args.length; i++)
	 mon.exec(args[i]);
   }
}
