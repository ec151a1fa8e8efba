/*
 * Loads echo-integration result files through ResultDir's main into the ESMS test database and
 * checks the runs, parameters and per-interval tables. Each database test prepares a worksheet
 * with Db.worksheet, then runs User, which starts ResultDir and fills in its run-information
 * dialog. A third test reads one interval row with ResultFile and needs no database.
 */
package au.jalrara.marine.echo.erms;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;
import au.jalrara.marine.test.Mains;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResultDirTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** When the run's insert is refused (its new ID is taken), no results are stored under that ID. */
    @Test
    public void storesNoResultsOfRefusedRun() throws Exception {
        // The folder is named with the same cruise, survey and worksheet as the file's second
        // line.
        File dir = tmp.newFolder("C1,S1,W1");
        // A result file with headers only: no interval rows follow the Layer,Date,Time line.
        Files.write(new File(dir, "Total(SV,10,50,0)").toPath(), Arrays.asList(
            "Cruise,Survey,Worksheet", "C1,S1,W1", "", "Threshold", "-70", "",
            "Label,Integ. Mode,Integ. Interval,Number Sub-Layers", "Total(SV,10,50,0),Log,1.0,1", "",
            "Layer,Date,Time"));
        Connection conn = Db.connect("ESMS");
        Db.worksheet(conn);
        // Drawing nextval uses up one value, so the run's own draw takes the one after. For
        // example, if this draw gives 7, the run draws 8, and 8 is already taken by the row
        // inserted below, so the run's insert is refused.
        int next = Integer.parseInt(Db.rows(conn, "select run_sequence.nextval from dual").get(0)) + 1;
        Db.exec(conn, "insert into runs (run_id, run_description) values (?, 'earlier')", next);

        // Runs User's main in the temporary root, with a limit of 60.
        Mains.Result r = Db.run(tmp.getRoot(), null, 60, User.class.getName(), dir.getPath());

        // The program still exits with code 0 after the refused insert.
        assertEquals(r.err, 0, r.code);
        // Only the earlier row stays in runs, and no parameters are stored for its ID.
        assertEquals(Arrays.asList(next + "|earlier"), Db.rows(conn, "select run_id, run_description from runs"));
        assertEquals(Arrays.asList(), Db.rows(conn, "select run_id from parameters"));
    }

    /** A result directory of one layer file goes into runs and parameters. */
    @Test
    public void loadsResultDirectory() throws Exception {
        File dir = tmp.newFolder("C1,S1,W1");
        // Two interval rows six minutes apart, with the parameters Threshold -70 and Pulse Echo.
        Files.write(new File(dir, "Total(SV,10,50,0)").toPath(), Arrays.asList(
            "Cruise,Survey,Worksheet", "C1,S1,W1", "",
            "Threshold,Pulse", "-70,Echo", "",
            "Label,Integ. Mode,Integ. Interval,Number Sub-Layers", "Total(SV,10,50,0),Log,1.0,1", "",
            "Layer,Date,Time,Vessel Log,GPS Log,Latitude,Longitude,ABD,MABD,MTBD,Sa,Sa*,Std Dev,Mean Depth,"
                + "Mean Height,Pixels,Pings",
            "Total(SV,10,50,0),05/03/24,14:00:00,10.5,10.6,-42.1,147.5,100.0,99.0,98.0,1.5,2.5,0.1,50.0,40.0,1000,20",
            "Total(SV,10,50,0),05/03/24,14:06:00,11.5,11.6,-42.2,147.6,110.0,109.0,108.0,3.5,4.5,0.2,55.0,45.0,1100,21"));
        Connection conn = Db.connect("ESMS");
        Db.worksheet(conn);

        Mains.Result r = Db.run(tmp.getRoot(), null, 60, User.class.getName(), dir.getPath());

        assertEquals(r.err, 0, r.code);
        // The user and description are the values that User types into the dialog's first two
        // fields.
        assertEquals(Arrays.asList("41|tester|trial|egws_process stand-in 1.0 (no echo integration)"),
            Db.rows(conn, "select run_cw_id, run_user, run_description, run_program from runs"));
        // Sorted by name: numeric settings go in value, such as Threshold -70 and Int 1 from the
        // 1.0 interval, and text settings go in text, such as Mode Log and Pulse Echo.
        assertEquals(Arrays.asList("Int|1|null", "Mode|null|Log", "Pulse|null|Echo", "Threshold|-70|null"),
            Db.rows(conn, "select parameter, value, text from parameters order by parameter"));
        // MariaDB refuses the given layers insert (its column "offset" is a reserved word there), so
        // the layer's intervals and indices are refused with it.
        assertEquals(Arrays.asList(), Db.rows(conn, "select layer_id from layers"));
        assertEquals(Arrays.asList(), Db.rows(conn, "select interval_id from intervals"));
        assertEquals(Arrays.asList(), Db.rows(conn, "select interval_id from indices"));
    }

    /** An interval row without the layer label takes its position and depth from their columns. */
    @Test
    public void readsIntervalWithoutLayerLabel() throws Exception {
        // A plain temporary file is enough here, because ResultFile reads it directly without a
        // result folder.
        File file = tmp.newFile("Total(SV,10,50,0)");
        // The data row has 14 values against 17 headers, with no layer label and only one value
        // between longitude and Sa*. The assertions expect latitude and longitude from the 5th and
        // 6th values and depth_ from the 7th, 100.0.
        Files.write(file.toPath(), Arrays.asList(
            "Cruise,Survey,Worksheet", "C1,S1,W1", "", "Threshold", "-70", "",
            "Label,Integ. Mode,Integ. Interval,Number Sub-Layers", "Total(SV,10,50,0),Log,1.0,1", "",
            "Layer,Date,Time,Vessel Log,GPS Log,Latitude,Longitude,ABD,MABD,MTBD,Sa,Sa*,Std Dev,Mean Depth,"
                + "Mean Height,Pixels,Pings",
            "05/03/24,14:00:00,10.5,10.6,-42.1,147.5,100.0,1.5,2.5,0.1,50.0,40.0,1000,20"));
        Interval interval = new ResultFile(file).readInterval();
        assertEquals(-42.1, interval.getLat(), 0);
        assertEquals(147.5, interval.getLon(), 0);
        assertEquals(100.0, interval.depth_, 0);
    }

    /** Runs ResultDir's main while acting as its user, who fills in the run's details. */
    public static class User {
        /**
         * Gui.start runs ResultDir's main with these arguments alongside the lambda. The lambda
         * waits for the dialog, types the user and description into fields 0 and 1, and only then
         * presses OK.
         */
        public static void main(String[] args) throws Exception {
            Gui.start(() -> {
                Window w = Gui.window("EGWS Process information", 30);
                Gui.type(w, 0, "tester");
                Gui.type(w, 1, "trial");
                Gui.press(w, "OK");
            }, ResultDir.class, args);
        }
    }
}
