package au.jalrara.marine.echo.erms;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class stores the results of a layer classification processing run on the
 * database.
 *
 */
public class ClassificationResults extends ProcessResults {

    /**
     * Create a database object from the file contents.
     *
     * @param rfile the result file to read
     */
    public ClassificationResults(ResultFile rfile) {
        super(rfile);
    }

    /**
     * Saves only what ProcessResults saves; this class adds no columns of its own.
     */
    @Override
    public void save(Connection conn, Run run) throws SQLException {
        super.save(conn, run);
    }
}
