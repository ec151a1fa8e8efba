package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;
import au.jalrara.marine.util.JTextLine;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotationLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * In AnnotationLoader's main, with the notes connection, Record saves a loaded annotation
     * (with no comment or times) and its details to the notes tables; connecting again reloads
     * it (hidden until Show), and a click on it shows its details. Sent to this machine it
     * arrives with its points; Save as MIF writes a row for each note.
     */
    @Test
    public void mainRecordsAndReloadsAnnotationWithDetails() throws Exception
    {
        Connection conn = Db.connect("notes");
        // Emptying the three tables leaves only this test's rows for the checks.
        Db.clear(conn, "notes", "notes_POINTS", "notes_DETAILS");

        AnnotationLoader.main(new String[0]);
        Window frame = Gui.window("AnnotationAnnotations", 30);
        try
        {
            AnnotationLoader loader = Gui.all(frame, AnnotationLoader.class).get(0);
            // points gives the count, with lat.i and lon.i for each point. strings and numbers
            // each give a count, with indexed name and value keys.
            Properties scene = Views.scene(AnnotationLoader.class, "n1", "label", "site A", "points", "2", "lat.0",
                "-42.5", "lon.0", "147.5", "lat.1", "-43.0", "lon.1", "148.0", "strings", "1", "string.0.name",
                "string", "string.0.value", "Observer Zed", "numbers", "1", "number.0.name", "numb",
                "number.0.value", "80");
            loader.load(scene);
            // Record is pressed on the first pass and every 20th after (every 2 s), until a notes
            // row appears or 10 s pass.
            for (int i = 0; i < 100 && Db.rows(conn, "select id from notes").isEmpty(); i++)
            {
                if (i % 20 == 0)
                {
                    Gui.press(loader, "Record");
                }
                Thread.sleep(100);
            }
            // No comment or start time was given, so both are null.
            assertEquals(Arrays.asList("n1|n1|site A|null|null"),
                Db.rows(conn, "select id, name, label, comments, start from notes"));
            assertEquals(Arrays.asList("n1|1|-43.000000|148.000000"), Db.rows(conn, "select * from notes_POINTS"));
            assertEquals(Arrays.asList("n1|Observer Zed|80|null"), Db.rows(conn, "select * from notes_DETAILS"));

            // With the data sets gone, setting the connection reloads the notes from the tables.
            // They stay hidden until Show.
            SwingUtilities.invokeAndWait(() -> loader.removeAllDatasets());
            loader.setConnection(conn);
            Gui.press(loader, "Show");
            // The midpoint of the note's two points, longitude first.
            Views.click(Views.region(frame), new LatLong(147.75, -42.75));
            Gui.await("Observer Zed", 10);

            // sent to this machine, where the loader listens, the annotation arrives with its points
            SwingUtilities.invokeAndWait(() -> loader.removeAllDatasets());
            // The annotation's keys in the scene start with the loader's class name and ".n1".
            loader.send(Annotation.getAnnotation(scene, AnnotationLoader.class.getName() + ".n1", "n1"), "127.0.0.1");
            // The wait ends only once a polyline holds both sent points.
            Views.layer(Views.region(frame), GeogPolylineDataLayer.class,
                l -> l.getNumberSets() > 0 && l.getPolylineSet(0).getPolyline(0).numberPoints() == 2);

            // exported as MIF beside a note whose details were never shown, each note has its row
            loader.load(Views.scene(AnnotationLoader.class, "n2", "points", "1", "lat.0", "-44.0", "lon.0", "149.0"));
            Gui.waitFor("the second note", 10, () -> Views.dataSetCount(loader) == 2);
            // invokeLater, because the save opens a chooser answered from this thread.
            SwingUtilities.invokeLater(loader::savePressed);
            Gui.choose("Select annotations file", "MapInfo", new File(tmp_.getRoot(), "notes"));
            File mid = new File(tmp_.getRoot(), "notes.MID");
            Gui.waitFor("the MID file", 10, () -> mid.length() > 0);
            List<String> rows = Files.readAllLines(mid.toPath());
            assertEquals(2, rows.size());
            // The number detail is written as 80.0.
            assertTrue(rows.get(0), rows.get(0).endsWith("\"Observer Zed\",80.0"));

            // a note entered by hand and still shown is recorded with the details typed beside it
            Gui.press(frame, "Enter new annotation");
            Window enter = Gui.window("Enter annotation", 10);
            Gui.type(enter, 0, "e1");
            Gui.type(enter, 1, "150");
            Gui.type(enter, 2, "-45");
            Gui.press(enter, "Add");
            Gui.waitFor("the entered note", 10, () -> Views.dataSetCount(loader) == 3);
            // The text line is set on the event thread, as Swing requires.
            Gui.onEdt(() -> Gui.all(frame, JTextLine.class).get(0).setText("Observer Yu"));
            Gui.press(loader, "Record");
            // An empty task waits for Record's handling before the table is read.
            Gui.onEdt(() -> { });
            assertEquals(Arrays.asList("Observer Yu"), Db.rows(conn,
                "select d.string from notes_DETAILS d join notes n on d.id = n.id where n.name = 'e1'"));
            enter.dispose();
        }
        finally
        {
            frame.dispose();
        }
    }
}
