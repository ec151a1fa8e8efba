package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * In DataView's Database tab a query by connection name is shown as points, as a track and
     * as a table; a click on a point shows its row, and the image link of a path shows the image.
     * View result and Save result take the rows of a track or intervals as of points.
     * A variable that is not a column opens the column dialog, the longitude column picked for it.
     * The connection comes from the connections file that DataView reads, with no dialog.
     */
    @Test
    public void dataViewShowsQueryAsPointsTrackTableAndImage() throws Exception
    {
        File png = new File(tmp_.getRoot(), "grab.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        // the rows are made past SelectConnection: DataView reads its connections itself, from
        // ECHO_DB_CONNECTIONS as the dataview launcher sets it
        Properties dbs = new Properties();
        try (FileInputStream in = new FileInputStream(Db.DATABASES))
        {
            dbs.load(in);
        }
        Connection conn = DriverManager.getConnection(dbs.getProperty("video.Connect.0"),
            dbs.getProperty("video.User.0"), dbs.getProperty("video.Password"));
        Db.clear(conn, "photos");
        Db.exec(conn, "insert into photos (name, latitude, longitude, path) values ('a', -42.0, 147.5, ?),"
            + " ('b', -42.5, 148.0, ?), ('c', -43.0, 148.5, ?)", png.getPath(), png.getPath(), png.getPath());

        DataView view = Views.start();
        try
        {
            DatabaseLoader loader = Gui.all(view, DatabaseLoader.class).get(0);
            String query = "select name, latitude, longitude, path from photos order by name";
            Properties scene = new Properties();
            String ident = DatabaseLoader.class.getName();
            scene.setProperty(ident + ".datasets", "pts,tab");
            for (String set : new String[] {"pts", "trk", "tab", "ivl"})
            {
                scene.setProperty(ident + "." + set + ".connect", "video");
                scene.setProperty(ident + "." + set + ".query", query);
                scene.setProperty(ident + "." + set + ".latitude", "latitude");
                scene.setProperty(ident + "." + set + ".longitude", "longitude");
                scene.setProperty(ident + "." + set + ".variable", "");
                scene.setProperty(ident + "." + set + ".endlatitude", "latitude");
                scene.setProperty(ident + "." + set + ".endlongitude", "longitude");
            }
            scene.setProperty(ident + ".trk.layer", "" + DatabaseLoader.SHOW_TRACK);
            scene.setProperty(ident + ".tab.layer", "" + DatabaseLoader.SHOW_TABLE);
            scene.setProperty(ident + ".ivl.layer", "" + DatabaseLoader.SHOW_INTERVAL);
            DatabaseLoader.Display display = (DatabaseLoader.Display) loader.getDisplay();
            // painting the results table reads to their end, and the sorted table keeps working
            StringBuffer thrown = new StringBuffer();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.append(e));
            loader.load(scene);

            JTable table = Gui.all(Gui.window("Query results", 30), JTable.class).get(0);
            assertEquals("b", table.getValueAt(1, 0));
            Gui.waitFor("the end of the results", 10, () -> table.getRowCount() == 3);
            assertEquals("", thrown.toString());
            ProjectionPlotRegion region = Views.region(view);
            assertEquals(3, Views.layer(region, GeogPointDataLayer.class, l -> l.getNumberSets() > 0).getNumberSets());

            Views.click(region, new LatLong(148.0, -42.5));
            Gui.waitFor("the row shown", 10, () -> display.valueField_ != null);
            assertEquals("b", display.valueField_[0].getText());
            SwingUtilities.invokeAndWait(() -> Gui.all(display, DatabaseLoader.Display.ImageButton.class).get(3).doClick());
            assertNotNull(display.imageLabel_.getIcon());

            scene.setProperty(ident + ".datasets", "trk,ivl");
            loader.load(scene);
            assertEquals(3, Views.layer(region, GeogPolylineDataLayer.class, l -> l.getNumberSets() == 1)
                .getPolylineSet(0).getPolyline(0).numberPoints());
            Views.layer(region, GeogPolylineDataLayer.class, l -> l.getNumberSets() == 3);

            Gui.onEdt(loader::view);
            SwingUtilities.invokeLater(loader::dump);
            File ivl = new File(tmp_.getRoot(), "ivl.csv");
            File trk = new File(tmp_.getRoot(), "trk.csv");
            Gui.choose("Save ivl as", null, ivl);
            Gui.choose("Save pts as", null);
            Gui.choose("Save trk as", null, trk);
            for (File csv : new File[] {ivl, trk})
            {
                Gui.waitFor(csv.getName(), 10, () -> csv.length() > 0);
                assertEquals(4, Files.readAllLines(csv.toPath()).size());
                assertTrue(Files.readAllLines(csv.toPath()).get(2).startsWith("148.0,-42.5,b,"));
            }

            // a variable that is not a column opens the column dialog, the longitude column picked
            scene.setProperty(ident + ".datasets", "pts");
            scene.setProperty(ident + ".pts.variable", "?");
            loader.load(scene);
            Window columns = Gui.window("Could not find columns", 10);
            assertEquals("longitude", Gui.all(columns, JComboBox.class).get(1).getSelectedItem());
            Gui.press(columns, "Cancel");
        }
        finally
        {
            for (Window w : Window.getWindows())
            {
                w.dispose();
            }
        }
    }
}
