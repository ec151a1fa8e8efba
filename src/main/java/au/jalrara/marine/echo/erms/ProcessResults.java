/*
 * Base for the results read from one result file, chosen by the file's type code in getResults.
 * Each object holds the file, the parameters read from it, and the run and worksheet it belongs
 * to. save reconciles the worksheet with the run and checks parameters, saveParameters writes the
 * parameters under the run, and compareRun and compareWorksheet match results by worksheet, survey
 * and cruise names.
 */
package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.esms.ClassWorksheet;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

public abstract class ProcessResults
{
	protected Run run_;
    protected ClassWorksheet worksheet_;
	protected Parameter[] parameters_;

	// Internal admin fields
	protected ResultFile file_;

	// ----------------------------------------------------------------------
	// Static factory methods
	// ----------------------------------------------------------------------
	public static ProcessResults getResults(File resultFile)
    {
        ResultFile file = new ResultFile(resultFile);
		// Any type code other than 0, 1 or 2 gives null, which ResultDir skips.
		switch (file.getType()) {
            case 0: // classification data
                return new ClassificationResults(file);
            case 1: // layer data
                return new LayerResults(file);
            case 2: // bottom data
                return new BottomResults(file);
        }
		return null;
	}

	// Constructors
    protected ProcessResults(ResultFile file)
    {
        file_ = file;
        // The file may supply no parameters; checkParameters then takes them from the run.
        parameters_ = file.getParameters();
    }

    public void save(Connection conn, Run run) throws SQLException
    {
        // An already stored run is kept; the argument only fills an empty slot.
        if ( run_ == null )
        {
            run_ = run;
        }
        if ( worksheet_ == null )
        {
            // The worksheet is looked up through the connection once and then cached.
            worksheet_ = file_.getWorksheet(conn);
        }
        if ( worksheet_ == null )
        {
            System.err.println("PResults doesn't have worksheet");
        }
        // A run with no worksheet adopts this one; a run with a different worksheet is only
        // reported, not changed.
        if ( run_ != null && worksheet_ != null && ! worksheet_.equals(run_.getWorksheet()))
        {
            if ( run_.getWorksheet() == null )
            {
                run_.setWorksheet(worksheet_);
            }
            else
            {
                System.err.println("Run worksheet doesn't match ProcessResults worksheet");
            }
        }
        checkParameters(run);
    }

    public void saveParameters(Connection conn, Run run) throws SQLException
    {
        if ( run != null )
        {
            run_ = run;
        }

        // Each parameter is saved under run_ whatever checkParameters returns.
        checkParameters(run_);

        if ( parameters_ != null )
        {
            for (int i=0 ; i < parameters_.length ; ++i)
                parameters_[i].save(conn, run_);
        }
    }

    /**
     * Returns false for a null run. If this side has no parameters it takes the run's; if the run
     * has none it is given these. Counts must be equal, except that non-layer results may have
     * exactly two fewer than the run, for example 20 against 22; entries are then compared by
     * position over this side's length, so the run's last two are not compared.
     */
    public boolean checkParameters(Run run)
    {
        if ( run == null )
            return false;
        if ( parameters_ == null )
        {
            parameters_ = run_.getParameters();
            return true;
        }
        Parameter[] pps = run_.getParameters();
        if ( pps == null )
        {
            run_.setParameters(parameters_);
            return true;
        }
        if ( parameters_.length != pps.length )
        {
            if ( (this instanceof LayerResults) || parameters_.length + 2 != pps.length )
            {
                System.err.println("Run parameter count ("+pps.length+") doesn't match ProcessResults ("+parameters_.length);
                return false;
            }
        }
        for (int i=0 ; i < parameters_.length ; ++i)
        {
            if ( ! parameters_[i].equals(pps[i]) )
            {
                System.err.println("Run parameters don't match ProcessResults parameters");
                System.err.println( parameters_[i] + " != " + pps[i] );
                return false;
            }
        }
        return true;
    }

	// Data storage methods
	public void setRun(Run run) {
		run_ = run;
	}

    public boolean compareWorksheet( ClassWorksheet cw )
    {
        // False when there is no worksheet or file; otherwise the file's worksheet, survey and
        // cruise names must equal the toString of the worksheet and of its survey and cruise.
        if ( cw == null || file_ == null )
            return false;
        if ( ! file_.getWorksheetName().equals(cw.toString()) )
            return false;
        if ( ! file_.getSurveyName().equals(cw.getSurvey().toString()) )
            return false;
        if ( ! file_.getCruiseName().equals(cw.getCruise().toString()) )
            return false;
        return true;
    }

    public ClassWorksheet getWorksheet(Connection conn)
    {
        return file_.getWorksheet(conn);
    }

    public boolean compareRun(ProcessResults pr)
    {
        // pr must not be null, since its file is read before any check.
        if ( file_ == null || pr.file_ == null )
            return false;
        if ( ! file_.getWorksheetName().equals(pr.file_.getWorksheetName()) )
            return false;
        if ( ! file_.getSurveyName().equals(pr.file_.getSurveyName()) )
            return false;
        if ( ! file_.getCruiseName().equals(pr.file_.getCruiseName()) )
            return false;
        // Layer results must also agree on integration settings
        if ( file_.getType() == 1 &&
                pr.file_.getType() == 1 )
        {
            if ( file_.getIntegMode() != pr.file_.getIntegMode() )
                return false;
            if ( file_.getIntegInterval() != pr.file_.getIntegInterval() )
                return false;
        }
        return true;
    }
}
