/*
 * Holds one egws_process job, converts it to and from a command line, and is run as an external
 * process by EgwsProcessControl. The job is the worksheet to process, the output directory, and an
 * optional mask worksheet with four flags. readEgwsProcessCommand parses a whitespace-separated
 * line and looks up worksheets through the database connection. toString writes the same token
 * layout back out, with the mask section only when applyMask holds.
 */
package au.jalrara.marine.echo;

import au.jalrara.marine.echo.esms.ClassWorksheet;
import au.jalrara.marine.echo.esms.Cruise;
import au.jalrara.marine.echo.esms.Survey;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class EgwsProcessCommand
{
   protected Cruise cruise_;
   protected Survey survey_;
   protected ClassWorksheet worksheet_;
   protected Cruise mask_cruise_;
   protected Survey mask_survey_;
   protected ClassWorksheet mask_worksheet_;
   protected String output_dir_;
   protected boolean mask_integration_ = false;
   protected boolean mask_restrictors_= false;
   protected boolean mask_modifiers_ = false;
   protected boolean mask_layers_ = false;

   /**
    * Returns null for any line that is too short, does not start with egws_process or lacks the -w
    * marker. It also returns null when the main worksheet lookup gives null or fails. A line
    * without a mask needs six tokens, as in egws_process -w cruise survey worksheet outdir; with a
    * mask, eight must remain after the flag token.
    */
   public static EgwsProcessCommand readEgwsProcessCommand(Connection conn,
	 String line)
   {
      StringTokenizer tokens = new StringTokenizer(line);
      if (tokens.countTokens() < 6)
	 return null;

      if (tokens.nextToken().equals("egws_process"))
      {
	 boolean mi = false;
	 boolean mr= false;
	 boolean mm = false;
	 boolean ml = false;
	 ClassWorksheet mw = null;

	 String t = tokens.nextToken().toLowerCase();
	 if (! t.equals("-w"))
	 {
	    if (tokens.countTokens() < 8)
	       return null;
	    // Each flag is set if its letter appears anywhere in the lowercased token, so -ir turns on
	    // integration and restrictors but not modifiers or layers.
	    mi = (t.indexOf('i') >= 0);
	    mr = (t.indexOf('r') >= 0);
	    mm = (t.indexOf('m') >= 0);
	    ml = (t.indexOf('l') >= 0);
	    // A failed mask lookup is only printed; parsing goes on with the mask left null.
	    try
	    {
	       mw = ClassWorksheet.getWorksheet(conn, tokens.nextToken(),
		     tokens.nextToken(), tokens.nextToken());
	    }
	    catch (SQLException sqle)
	    { sqle.printStackTrace(); }
	    if (! tokens.nextToken().equals("-w"))
	       return null;
	 }
	 ClassWorksheet cw;
	 try
	 {
	    cw = ClassWorksheet.getWorksheet(conn, tokens.nextToken(),
		  tokens.nextToken(), tokens.nextToken());
	 }
	 catch (SQLException sqle)
	 { sqle.printStackTrace(); cw = null; }
	 if (cw == null)
	    return null;

	 return new EgwsProcessCommand(cw, mw, tokens.nextToken(), mi, mr, mm, ml);
      }

      return null;
   }

   /**
    * Only this constructor rejects a null worksheet, and it stores the cruise and survey as given
    * rather than taking them from the worksheet.
    */
   public EgwsProcessCommand(Cruise c, Survey s, ClassWorksheet cw,
         Cruise mc, Survey ms, ClassWorksheet mcw,
         String dir, boolean mi, boolean mr, boolean mm, boolean ml)
   {
      if (cw == null)
         throw new NullPointerException("Worksheet required");
      cruise_ = c;
      survey_ = s;
      worksheet_ = cw;
      mask_cruise_ = mc;
      mask_survey_ = ms;
      mask_worksheet_ = mcw;
      output_dir_ = dir;
      mask_integration_ = mi;
      mask_restrictors_ = mr;
      mask_modifiers_ = mm;
      mask_layers_ = ml;
   }

   /**
    * Leaves every mask field null and every flag false, so applyMask is false.
    */
   public EgwsProcessCommand(ClassWorksheet cw, String dir)
   {
      cruise_ = cw.getCruise();
      survey_ = cw.getSurvey();
      worksheet_ = cw;
      output_dir_ = dir;
   }

   public EgwsProcessCommand(ClassWorksheet cw, ClassWorksheet mask,
	 String dir, boolean mi, boolean mr, boolean mm, boolean ml)
   {
      cruise_ = cw.getCruise();
      survey_ = cw.getSurvey();
      worksheet_ = cw;
      if (mask != null)
      {
	 mask_cruise_ = mask.getCruise();
	 mask_survey_ = mask.getSurvey();
	 mask_worksheet_ = mask;
      }
      output_dir_ = dir;
      mask_integration_ = mi;
      mask_restrictors_ = mr;
      mask_modifiers_ = mm;
      mask_layers_ = ml;
   }

   /**
    * A mask with no flags set counts as no mask, so toString leaves it out.
    */
   public boolean applyMask()
   {
      if (mask_worksheet_ != null &&
	  (mask_integration_ || mask_restrictors_
	   || mask_modifiers_ || mask_layers_))
	 return true;

      return false;
   }

   public String toString()
   {
      StringBuffer line = new StringBuffer("egws_process ");
      if (applyMask())
      {
	 line.append('-');
	 if (mask_integration_)
	    line.append('i');
	 if (mask_restrictors_)
	    line.append('r');
	 if (mask_modifiers_)
	    line.append('m');
	 if (mask_layers_)
	    line.append('l');
	 // Fills in the mask cruise and survey from the mask worksheet the first time they are
	 // printed, which changes the stored fields.
	 if (mask_cruise_ == null)
	    mask_cruise_ = mask_worksheet_.getCruise();
	 line.append(' ').append(mask_cruise_);
	 if (mask_survey_ == null)
	    mask_survey_ = mask_worksheet_.getSurvey();
	 line.append(' ').append(mask_survey_);
	 line.append(' ').append(mask_worksheet_);
      }
      line.append(" -w ").append(cruise_);
      line.append(' ').append(survey_);
      line.append(' ').append(worksheet_);
      line.append(' ').append(output_dir_);

      return line.toString();
   }

   public ClassWorksheet getWorksheet()
   { return worksheet_; }

   public ClassWorksheet getMask()
   { return mask_worksheet_; }

   public String getOutputDirectory()
   { return output_dir_; }

   public boolean getIntegration()
   { return mask_integration_; }

   public boolean getRestrictors()
   { return mask_restrictors_; }

   public boolean getModifiers()
   { return mask_modifiers_; }

   public boolean getLayers()
   { return mask_layers_; }
}
