/*
 * Drives EgwsProcess's window from a child process against a test database holding one queued
 * worksheet. It then checks the printed command line, the results file left under presults, and
 * the run and parameter rows stored. User does the picking, pressing and typing a person would and
 * prints the line reporting the run id.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;
import au.jalrara.marine.test.Mains;

import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EgwsProcessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A queued worksheet is run through egws_process and its results are stored as a run. */
    @Test
    public void runsQueuedWorksheetAndStoresResults() throws Exception {
        File presults = tmp.newFolder("presults");
        Connection conn = Db.connect("ESMS");
        Db.worksheet(conn);

        // The presults folder goes to the child run, so the Total(0,1000) file is looked for there
        // afterwards.
        Mains.Result r = Db.run(tmp.getRoot(), presults, 90, User.class.getName());

        assertTrue(r.out + r.err, r.out.contains("-w C1 S1 W1 C1,S1,W1:"));
        assertTrue(new File(presults, "C1,S1,W1/Total(0,1000)").isFile());
        assertEquals(Arrays.asList("41|tester|egws_process stand-in 1.0 (no echo integration)"),
            Db.rows(conn, "select run_cw_id, run_user, run_program from runs"));
        // Rows come back as columns joined by |, ordered by parameter name.
        assertEquals(Arrays.asList("Int|1|null", "Mask Integration|0|null", "Mask Layers|0|null",
            "Mask Modifiers|0|null", "Mask Restrictors|0|null", "Mask Worksheet|null|-", "Mode|null|Log"),
            Db.rows(conn, "select parameter, value, text from parameters order by parameter"));
    }

    /** Runs EgwsProcess's main while acting as its user; prints what the processing showed. */
    public static class User {
        public static void main(String[] args) throws Exception {
            Gui.start(() -> {
                Window w = Gui.window("EGWS process", 30);
                Gui.pick(w, "C1");
                Gui.pick(w, "S1");
                Gui.pick(w, "W1");
                Gui.press(w, "Add");
                Gui.press(w, "Put results in ERMS database");
                Gui.press(w, "Execute");
                Window info = Gui.window("EGWS Process information", 30);
                Gui.type(info, 0, "tester");
                Gui.press(info, "OK");
                System.out.println(Gui.await("RUN_ID =", 60));
                // Exits at once so the child does not linger, its windows open, until the time
                // limit.
                System.exit(0);
            }, EgwsProcess.class);
        }
    }
}
