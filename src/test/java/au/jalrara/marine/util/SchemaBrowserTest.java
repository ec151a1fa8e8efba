package au.jalrara.marine.util;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;
import au.jalrara.marine.test.Mains;

import java.awt.Window;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaBrowserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The user picks a table of the stand-in database and one of its columns; the main prints them. */
    @Test
    public void printsPickedTableColumn() throws Exception {
        Db.connect("");
        Mains.Result r = Db.run(tmp.getRoot(), null, 60, User.class.getName());
        // Stderr is the failure message, so a failed pick shows why. Output must be exactly the
        // table and column joined by a dot, with one newline.
        assertEquals(r.err, "cruises.cruise_label\n", r.out);
    }

    /** Runs SchemaBrowser's main while acting as its user. */
    public static class User {
        public static void main(String[] args) throws Exception {
            Gui.start(() -> {
                Window w = Gui.window("SchemaBrowser", 30);
                Gui.pick(w, "cruises");
                Gui.pick(w, "cruise_label  [VARCHAR]");
                Gui.press(w, "OK");
            }, SchemaBrowser.class);
        }
    }
}
