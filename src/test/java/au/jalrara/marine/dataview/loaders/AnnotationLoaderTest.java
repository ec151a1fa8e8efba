package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.PlotPanelGroup;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class AnnotationLoaderTest
{
    /**
     * In AnnotationLoader's main, with the notes connection, Record saves a loaded annotation
     * (with no comment or times) and its details to the notes tables; connecting again reloads
     * it (hidden until Show), and a click on it shows its details.
     */
    @Test
    public void mainRecordsAndReloadsAnnotationWithDetails() throws Exception
    {
        Connection conn = Db.connect("notes");
        Db.exec(conn, "drop table if exists notes_DETAILS");
        Db.exec(conn, "create table notes_DETAILS (id varchar(15), observer varchar(32), depth double, seen datetime)");
        Db.clear(conn, "notes", "notes_POINTS");

        AnnotationLoader.main(new String[0]);
        Window frame = Gui.window("AnnotationAnnotations", 30);
        try
        {
            AnnotationLoader loader = Gui.all(frame, AnnotationLoader.class).get(0);
            Properties scene = new Properties();
            String prefix = AnnotationLoader.class.getName() + ".n1";
            scene.setProperty(AnnotationLoader.class.getName() + ".datasets", "n1");
            scene.setProperty(prefix + ".label", "site A");
            scene.setProperty(prefix + ".points", "2");
            scene.setProperty(prefix + ".lat.0", "-42.5");
            scene.setProperty(prefix + ".lon.0", "147.5");
            scene.setProperty(prefix + ".lat.1", "-43.0");
            scene.setProperty(prefix + ".lon.1", "148.0");
            scene.setProperty(prefix + ".strings", "1");
            scene.setProperty(prefix + ".string.0.name", "observer");
            scene.setProperty(prefix + ".string.0.value", "Observer Zed");
            scene.setProperty(prefix + ".numbers", "1");
            scene.setProperty(prefix + ".number.0.name", "depth");
            scene.setProperty(prefix + ".number.0.value", "80");
            loader.load(scene);
            for (int i = 0; i < 100 && Db.rows(conn, "select id from notes").isEmpty(); i++)
            {
                if (i % 20 == 0)
                {
                    Gui.press(loader, "Record");
                }
                Thread.sleep(100);
            }
            assertEquals(Arrays.asList("n1|n1|site A|null|null"),
                Db.rows(conn, "select id, name, label, comments, start from notes"));
            assertEquals(Arrays.asList("n1|1|-43.000000|148.000000"), Db.rows(conn, "select * from notes_POINTS"));
            assertEquals(Arrays.asList("n1|Observer Zed|80|null"), Db.rows(conn, "select * from notes_DETAILS"));

            SwingUtilities.invokeAndWait(() -> loader.removeAllDatasets());
            loader.setConnection(conn);
            ProjectionPlotRegion region = (ProjectionPlotRegion) Gui.all(Gui.all(frame, PlotPanelGroup.class).get(0),
                PlotPanel.class).get(0).getPlotRegions()[0];
            GeoPoint at = region.geogToScreen(new LatLong(147.75, -42.75));
            Component canvas = region.getDrawingComponent();
            SwingUtilities.invokeAndWait(() -> { });
            Gui.press(loader, "Show");
            SwingUtilities.invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, (int) Math.round(at.x), (int) Math.round(at.y), 1, false)));
            Gui.await("Observer Zed", 10);
        }
        finally
        {
            frame.dispose();
        }
    }
}
