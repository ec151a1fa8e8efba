package au.jalrara.marine.test;

import au.jalrara.marine.util.SelectConnection;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;

/**
 * The stand-in database for tests: connections through the shipped connections file, rows made
 * for a test, and programs started against it as README starts them.
 */
public final class Db {

    /** The connections file shipped with the main code. */
    public static final File DATABASES = new File("src/main/resources/databases").getAbsoluteFile();
    /** The folder of the stand-ins for outside programs (egws_process). */
    public static final File STUB_BIN = new File("stubs/bin").getAbsoluteFile();

    private Db() {
    }

    /**
     * Opens a connection by its name in the connections file.
     * @param name the connection name
     * @return the connection; the test fails when no database answers
     */
    public static Connection connect(String name) {
        // Config.loadDefaults (DataView, loader mains) fills in a site path when it is unset
        if (!DATABASES.getPath().equals(System.getProperty("databases"))) {
            // This is set only when it differs, so readDefaults rereads the connections file once,
            // not on every connect.
            System.setProperty("databases", DATABASES.getPath());
            SelectConnection.readDefaults();
        }
        Connection conn = SelectConnection.getConnection(name);
        // A null connection means no database answered; the test fails with how to start one.
        if (conn == null) {
            Assert.fail("No database answers for connection '" + name + "' of " + DATABASES
                + ": start it with .ci/db.sh");
        }
        return conn;
    }

    /**
     * Runs one statement with its parameters.
     * @param conn the connection
     * @param sql the statement, with ? for each parameter
     * @param params the parameters
     * @throws SQLException when the statement fails
     */
    public static void exec(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            ps.execute();
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are counted from 1.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /**
     * Deletes every row of the tables.
     * @param conn the connection
     * @param tables the table names
     * @throws SQLException when a delete fails
     */
    public static void clear(Connection conn, String... tables) throws SQLException {
        try (Statement s = conn.createStatement()) {
            for (String table : tables) {
                // Table names cannot be bound as ? parameters, so each name is put into the
                // statement text.
                s.executeUpdate("delete from " + table);
            }
        }
    }

    /**
     * Empties the survey and result tables, then makes cruise C1 (1), its survey S1 (11) and the
     * survey's worksheet W1 (41, data channel 1).
     * @param conn the connection
     * @throws SQLException when a statement fails
     */
    public static void worksheet(Connection conn) throws SQLException {
        // Every test that calls this starts from the same rows. The ids 1, 11 and 41 are fixed so
        // that tests can name them in queries and arguments.
        clear(conn, "cruises", "surveys", "class_worksheets", "frequencies", "worksheet_frequency", "runs",
            "parameters", "layers", "intervals", "indices");
        exec(conn, "insert into cruises (cruise_id, cruise_label) values (1, 'C1')");
        exec(conn, "insert into surveys (survey_id, cruise_id, survey_label) values (11, 1, 'S1')");
        exec(conn, "insert into class_worksheets (cw_id, survey_id, cw_label, cw_data_channel) values (41, 11, 'W1', 1)");
    }

    /**
     * Reads rows of a query.
     * @param conn the connection
     * @param sql the query, with ? for each parameter
     * @param params the parameters
     * @return each row as its values joined with '|'
     * @throws SQLException when the query fails
     */
    public static List<String> rows(Connection conn, String sql, Object... params) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            // The result set is closed with the statement that made it.
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    // A SQL NULL appears as the text "null", because a null string is appended
                    // that way.
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Runs a main class in a JVM of its own as README starts it: with -Ddatabases naming the
     * shipped connections file, stubs/bin first on PATH and ECHO_PRESULTS set when given.
     * @param dir the working folder
     * @param presults the results folder for ECHO_PRESULTS, or null
     * @param seconds time limit, after which the program is stopped
     * @param mainClass the main class, optionally preceded by -D options
     * @param args the program's arguments
     * @return what it printed
     */
    public static Mains.Result run(File dir, File presults, int seconds, String mainClass, String... args) {
        Map<String, String> env = new HashMap<>();
        // stubs/bin comes first so its programs shadow any of the same name further along PATH.
        env.put("PATH", STUB_BIN.getPath() + File.pathSeparator + System.getenv("PATH"));
        if (presults != null) {
            env.put("ECHO_PRESULTS", presults.getPath());
        }
        // mainClass may itself be a -D option, with the main class among the args.
        List<String> command = new ArrayList<>(List.of(mainClass));
        command.addAll(Arrays.asList(args));
        // The path is absolute because the child runs in dir, not in the project folder. The -D
        // option takes Mains' main class slot, which accepts JVM options ahead of the class.
        return Mains.run(dir, null, seconds, env, "-Ddatabases=" + DATABASES.getPath(), command.toArray(new String[0]));
    }
}
