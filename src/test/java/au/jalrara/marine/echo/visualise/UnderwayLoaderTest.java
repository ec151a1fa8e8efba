/*
 * Fills UNDERWAY_DATA in the video database with four records on one day and one on the next. It
 * then points the databases property at a file holding only the Underway block of the test
 * connections file and rereads the connection defaults before starting UnderwayLoader's main. A
 * scene choosing ts_salinity within bounds and within that day is loaded, and the map must get
 * four point sets. The finally block restores the usual connections file and rereads it, so later
 * tests connect as before.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;
import au.jalrara.marine.util.SelectConnection;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnderwayLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * UnderwayLoader's main connects under the name its DataView tab uses ("Underway", S16), so a
     * connections file with that one block serves both; the chosen field of the underway records
     * within the bounds and times goes on the map.
     */
    @Test(timeout = 60000)
    public void mainLoadsUnderwayFieldThroughTabConnection() throws Exception
    {
        Connection conn = Db.connect("video");
        Db.clear(conn, "UNDERWAY_DATA");
        // Records at 10:00 to 10:03 step 0.1 degree south, from -42.0 to -42.3, with salinity 35
        // to 38, all inside the scene's bounds of -50 to -30 and 140 to 160.
        for (int i = 0; i < 4; i++)
        {
            Db.exec(conn, "insert into UNDERWAY_DATA (local_time, GPS_time, gps_lat, gps_lon, ts_salinity)"
                + " values (?, ?, ?, ?, ?)", "2024-03-01 10:0" + i + ":00", "2024-03-01 10:0" + i + ":00",
                -42.0 - i * 0.1, 147.5, 35.0 + i);
        }
        // This record has no GPS_time and falls on 2 March, after the scene's end of 2024-03-01
        // 23:00:00, so it must not be counted among the four.
        Db.exec(conn, "insert into UNDERWAY_DATA (local_time, gps_lat, gps_lon, ts_salinity) values"
            + " ('2024-03-02 10:00:00', -42.0, 147.5, 30)");
        File databases = tmp_.newFile("databases");
        // Keeping only lines that start with "Underway." leaves a connections file with that
        // single block.
        Files.write(databases.toPath(), Files.readAllLines(Db.DATABASES.toPath()).stream()
            .filter(line -> line.startsWith("Underway.")).collect(Collectors.toList()));
        System.setProperty("databases", databases.getPath());
        // The defaults are reread after the property changes so the loader's connection comes from
        // the reduced file.
        SelectConnection.readDefaults();
        // The frame stays null if main or the window lookup fails, which is why the finally block
        // checks it.
        JFrame frame = null;
        try
        {
            UnderwayLoader.main(new String[0]);
            frame = (JFrame) Gui.window("Surveys", 20);
            ProjectionPlotRegion region = Views.region(frame.getContentPane());
            Gui.all(frame.getContentPane(), UnderwayLoader.class).get(0).load(Views.scene(UnderwayLoader.class,
                "ts_salinity", "symbol", "circle", "start", "2024-03-01 00:00:00", "end", "2024-03-01 23:00:00",
                "north", "-30", "south", "-50", "west", "140", "east", "160"));
            List<GeogPointDataLayer> layers = Views.layers(region, GeogPointDataLayer.class, 1);
            assertEquals("records of the day", 4, layers.get(0).getNumberSets());
        }
        finally
        {
            if (frame != null)
            {
                frame.dispose();
            }
            // Putting back the usual connections file and rereading it undoes the change for the
            // tests that follow.
            System.setProperty("databases", Db.DATABASES.getPath());
            SelectConnection.readDefaults();
        }
    }
}
