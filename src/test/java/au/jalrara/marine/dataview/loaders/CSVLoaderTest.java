/*
 * Builds small station and ship-track CSV files in a temporary folder, describes them as data sets
 * in a Properties scene keyed by the CSVLoader class name, and loads that scene into a started
 * DataView. Each test then checks the result, either by counting coloured pixels in a painted map
 * or by reading a saved file. Each test starts its own view and closes it in a finally block, so a
 * failed assertion still closes it.
 */
package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView's XYZ tab shows stations of a .csv file as pies of two columns, and the positions
     * of a .gps.csv file as a track.
     */
    @Test
    public void showsPiesAndTracks() throws Exception
    {
        File stations = tmp_.newFile("stations.csv");
        Files.write(stations.toPath(),
            "name,lat,lon,sand,mud\nA,-42.0,146.0,3,1\nB,-43.0,148.0,1,1\n".getBytes("US-ASCII"));
        File gps = tmp_.newFile("ship.gps.csv");
        Files.write(gps.toPath(), ("GPS_date,GPS_time,GPS_milliseconds,Latitude,Longitude\n"
            + "2008-01-05,10:00:00,0,-41.0,145.0\n2008-01-05,11:00:00,0,-44.0,149.0\n").getBytes("US-ASCII"));
        // Every scene key starts with the loader's class name and a dot. The datasets entry lists
        // the data set names, and each of those names then prefixes its own keys.
        String id = CSVLoader.class.getName() + ".";
        Properties scene = new Properties();
        scene.setProperty(id + "datasets", "stations.csv_pies,ship.gps.csv_track");
        scene.setProperty(id + "stations.csv_pies.path", stations.getPath());
        scene.setProperty(id + "stations.csv_pies.layer", "" + CSVLoader.SHOW_PIES);
        scene.setProperty(id + "stations.csv_pies.separater", "44");
        scene.setProperty(id + "stations.csv_pies.headers", "1");
        // Column numbers here count from one: latitude 2 and longitude 3 are the lat and lon
        // columns of the header, just as latitude 4 and longitude 5 are in the track file.
        scene.setProperty(id + "stations.csv_pies.latitude", "2");
        scene.setProperty(id + "stations.csv_pies.longitude", "3");
        scene.setProperty(id + "stations.csv_pies.symbolsize", "30");
        scene.setProperty(id + "stations.csv_pies.pie_fields", "3,4");
        scene.setProperty(id + "stations.csv_pies.pie_colours", "ff0000,0000ff");
        scene.setProperty(id + "ship.gps.csv_track.path", gps.getPath());
        scene.setProperty(id + "ship.gps.csv_track.layer", "" + CSVLoader.SHOW_TRACK);
        scene.setProperty(id + "ship.gps.csv_track.separater", "44");
        scene.setProperty(id + "ship.gps.csv_track.headers", "1");
        scene.setProperty(id + "ship.gps.csv_track.latitude", "4");
        scene.setProperty(id + "ship.gps.csv_track.longitude", "5");
        scene.setProperty(id + "ship.gps.csv_track.colour", "00ff00");

        DataView view = Views.start();
        try
        {
            // All four positions written above fall within the numbers passed to this zoom
            // command.
            Views.play(view, "0 zoom -38 -46 140 154\n");
            Views.load(view, scene);
            // Both names in the datasets list become data sets of the one CSVLoader.
            assertEquals(2, Views.dataSetCount(Views.loader(view, CSVLoader.class)));
            BufferedImage map = Views.paint(view);
            int red = Views.count(map, 0xff0000);
            int blue = Views.count(map, 0x0000ff);
            // Red is the first pie colour and blue the second. The check asks for more red than
            // blue yet over 50 blue pixels, so both slices are drawn. The green track must then
            // cover more than 30 pixels.
            assertTrue("pies " + red + " " + blue, red > blue && blue > 50);
            assertTrue("track", Views.count(map, 0x00ff00) > 30);
        }
        finally
        {
            Views.close(view);
        }
    }

    /** Save writes the start and end of every interval of an interval layer, tab separated. */
    @Test
    public void savesEveryInterval() throws Exception
    {
        File legs = tmp_.newFile("legs.csv");
        Files.write(legs.toPath(), "lat,lon,elat,elon\n-42,146,-42.5,146.5\n-43,147,-43.5,147.5\n"
            .getBytes("US-ASCII"));
        // Views.scene builds the same kind of keyed Properties for one data set named legs. Each
        // row gives a start position in columns 1 and 2 and an end in columns 3 and 4, so two rows
        // give four saved lines, start then end of each.
        Properties scene = Views.scene(CSVLoader.class, "legs", "path", legs.getPath(),
            "layer", "" + CSVLoader.SHOW_INTERVAL, "separater", "44", "headers", "1", "latitude", "1",
            "longitude", "2", "end_latitude", "3", "end_longitude", "4");
        // saved.csv is not created here; the file chooser is given its path and the loader writes
        // it.
        File saved = new File(tmp_.getRoot(), "saved.csv");
        DataView view = Views.start();
        try
        {
            CSVLoader loader = Views.loader(view, CSVLoader.class);
            Views.load(view, scene);
            // The chooser answer and the completion window are awaited in order, so the file is
            // read only after saving finishes.
            Gui.press(loader, "Save");
            Gui.choose(null, null, saved);
            Gui.window("Save complete", 20);
            // white space, the separator shown at start, is written as tabs
            assertEquals(Arrays.asList("146.0\t-42.0", "146.5\t-42.5", "147.0\t-43.0", "147.5\t-43.5"),
                Files.readAllLines(saved.toPath()));
        }
        finally
        {
            Views.close(view);
        }
    }
}
