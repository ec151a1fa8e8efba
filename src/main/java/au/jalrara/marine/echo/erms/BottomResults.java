package au.jalrara.marine.echo.erms;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class stores the results of a bottom classification ESDU processing run
 * on the database.
 *
 */
public class BottomResults extends ProcessResults {

    /**
     * Create a database object from the file contents.
     *
     * @param result_file the result file to read
     */
    public BottomResults(ResultFile result_file) {
        super(result_file);
    }

    /**
     * Saves only what ProcessResults saves; this class adds no columns of its own.
     */
    @Override
    public void save(Connection conn, Run run) throws SQLException {
        super.save(conn, run);
    }
}
