/*
 * Reads every result file in one directory into layer, classification and bottom results and saves
 * them to the database under a single run. The constructor builds the results and sorts them by
 * kind; save sets the run's worksheet, writes the run, then the parameters once, then each result.
 * main is a command-line entry that takes directories from the arguments or a chooser, asks for
 * run details once and saves each directory under its own run built from them.
 */
package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.esms.ClassWorksheet;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.SelectConnection;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JFileChooser;

public class ResultDir
{
    protected Run run_;
    protected ClassWorksheet worksheet_;
    protected File dir_;
    protected LayerResults[] layer_;
    protected ClassificationResults classes_;
    protected BottomResults bottom_;

    public ResultDir(File directory)
    {
        dir_ = directory;

		// list returns null when the path is not a readable directory; the empty layer array keeps
		// save's loops working, while classes_ and bottom_ stay null.
		String[] files = directory.list();
		if (files == null) {
			layer_ = new LayerResults[0];
			System.err.println("Output directory not found");
			return;
		}
        int layerCount = 0;
        // The first non-null result is the reference each later one is checked against; a mismatch
        // is only reported and the file is still used.
        ProcessResults first = null;
		ProcessResults[] results = new ProcessResults[files.length];
		for (int i=0 ; i < files.length ; ++i) {
			File resultFile = new File(directory, files[i]);
			results[i] = ProcessResults.getResults(resultFile);
			if (results[i] != null && results[i] instanceof LayerResults) {
                ++layerCount;
            }
            if ( results[i] != null )
            {
                if ( first == null )
                    first = results[i];
                else if ( ! first.compareRun( results[i] ) )
                {
                    System.err.println("ResultDir: compareRun failed: " + first + files[i]);
                }
            }
		}

		// Second pass: layers keep the listing order, and if several classification or bottom
		// files exist the last one listed is kept.
		int layerNo = 0;
		layer_ = new LayerResults[layerCount];
		for (int i=0 ; i < results.length ; ++i) {
			if (results[i] instanceof LayerResults) {
				layer_[layerNo++] = (LayerResults) results[i];
			} else if (results[i] instanceof ClassificationResults) {
				classes_ = (ClassificationResults) results[i];
			} else if (results[i] instanceof BottomResults) {
				bottom_ = (BottomResults) results[i];
            }
        }
    }

    public void save (Connection conn, Run run) throws SQLException
    {
        if ( run != null )
        {
            run_ = run;
        }
		if (conn == null) {
			return;
		}

        if ( run_ == null )
        {
            throw new SQLException("Required Run details not available.");
        }

        // Find worksheet from individual ProcessResults
        for ( int i=0 ; i < layer_.length ; ++i )
        {
            // The first layer that yields a worksheet sets it; after that the classification
            // results, then the bottom results, are tried only if none was found.
            if ( run_.getWorksheet() == null && layer_[i] != null )
            {
                run_.setWorksheet(layer_[i].getWorksheet(conn));
            }
        }
        if ( run_.getWorksheet() == null && classes_ != null )
        {
            run_.setWorksheet(classes_.getWorksheet(conn));
        }
        if ( run_.getWorksheet() == null && bottom_ != null )
        {
            run_.setWorksheet(bottom_.getWorksheet(conn));
        }
		// The run is written before any parameters or results, which take their run ID from it.
		run_.save(conn);

		// Parameters are saved once per directory by whichever result is saved first: the first
		// layer, else the classification results, else the bottom results. Only the first layer
		// gets true for saveResults. Each save's SQLException is printed and the rest still run.
		boolean first = true;
		for (int i=0 ; i < layer_.length ; ++i) {
			try {
				if (layer_[i] != null) {
					if (first) {
						layer_[i].saveParameters(conn, run_);
					}
					layer_[i].save(conn, run_);
					layer_[i].saveResults(conn, first, run_);
					first = false;
				}
			} catch (SQLException e) {
				for (SQLException sqle = e ; sqle != null ; sqle = sqle.getNextException()) {
					sqle.printStackTrace();
				}
			}
		}
		
		try {
			if (classes_ != null) {
				if (first) {
					classes_.saveParameters(conn, run_);
				}
				first = false;
				classes_.save(conn, run_);
			}
		} catch (SQLException e) {
			for (SQLException sqle = e ; sqle != null ; sqle = sqle.getNextException()) {
				sqle.printStackTrace();
			}
		}


		try {
			if (bottom_ != null) {
				if (first) {
					bottom_.saveParameters(conn, run_);
				}
				first = false;
				bottom_.save( conn, run_);
			}
		} catch (SQLException e) {
			for (SQLException sqle = e ; sqle != null ; sqle = sqle.getNextException()) {
				sqle.printStackTrace();
			}
		}
    }

	public static void main(String args[]) {
		Config.loadDefaults();

		File[] dirs;
		// Arguments that are not directories become null and are skipped later.
		if (args.length != 0) {
			dirs = new File[args.length];
			for (int i=0 ; i < args.length ; ++i) {
				dirs[i] = new File(args[i]);
				if (!dirs[i].isDirectory()) {
					System.err.println(args[i] + " is not a directory");
					dirs[i] = null;
				}
			}
		} else {
			// The chooser starts in the directory named by the echo.presults system property and
			// allows several directories; cancelling exits with status 1.
			JFileChooser choose = new JFileChooser(System.getProperty("echo.presults"));
			choose.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			choose.setMultiSelectionEnabled(true);
			if (choose.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				System.exit(1);
			}
			dirs = choose.getSelectedFiles();
		}

		Connection conn = SelectConnection.getConnection("ESMS");

        Run run = new Run();
        run.setVersion();
        // Each directory is saved under its own Run built from the dialog's run; exit status is 0
        // after all are tried, and 1 if the dialog is declined.
        if ( run.showDialog(true) )
        {
            for (int i=0 ; i < dirs.length ; ++i)
            {
                if ( dirs[i] != null)
                {
                    ResultDir rr = new ResultDir(dirs[i]);
                    Run prun = new Run(run);
                    try
                    {
                        rr.save( conn, prun );
                    } catch (SQLException e) {
                        for ( SQLException sqle = e ; sqle != null ; sqle = sqle.getNextException() )
                        {
                            sqle.printStackTrace();
                        }
                    }
                }
            }
            System.exit(0);
        }
        System.exit(1);
	}
}
