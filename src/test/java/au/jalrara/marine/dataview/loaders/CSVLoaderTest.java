package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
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
        // Every key starts with the loader's class name and a dot.
        String id = CSVLoader.class.getName() + ".";
        Properties scene = new Properties();
        // The data sets are listed comma-separated. Each name is the file name plus _pies or
        // _track.
        scene.setProperty(id + "datasets", "stations.csv_pies,ship.gps.csv_track");
        scene.setProperty(id + "stations.csv_pies.path", stations.getPath());
        scene.setProperty(id + "stations.csv_pies.layer", "" + CSVLoader.SHOW_PIES);
        // 44 is the comma's ASCII code.
        scene.setProperty(id + "stations.csv_pies.separater", "44");
        scene.setProperty(id + "stations.csv_pies.headers", "1");
        // Columns count from 1, matching the header name,lat,lon.
        scene.setProperty(id + "stations.csv_pies.latitude", "2");
        scene.setProperty(id + "stations.csv_pies.longitude", "3");
        scene.setProperty(id + "stations.csv_pies.symbolsize", "30");
        // Columns 4 and 5, sand and mud, are drawn red and blue. Summed over the stations, sand is
        // 4 and mud 2, so red should outnumber blue.
        scene.setProperty(id + "stations.csv_pies.pie_fields", "3,4");
        scene.setProperty(id + "stations.csv_pies.pie_colours", "ff0000,0000ff");
        scene.setProperty(id + "ship.gps.csv_track.path", gps.getPath());
        scene.setProperty(id + "ship.gps.csv_track.layer", "" + CSVLoader.SHOW_TRACK);
        scene.setProperty(id + "ship.gps.csv_track.separater", "44");
        scene.setProperty(id + "ship.gps.csv_track.headers", "1");
        // The GPS file's Latitude and Longitude are its 4th and 5th columns.
        scene.setProperty(id + "ship.gps.csv_track.latitude", "4");
        scene.setProperty(id + "ship.gps.csv_track.longitude", "5");
        scene.setProperty(id + "ship.gps.csv_track.colour", "00ff00");

        DataView view = Views.start();
        try
        {
            // Zooming to latitudes -38 to -46 and longitudes 140 to 154 before loading keeps every
            // station and track point in view.
            Views.play(view, "0 zoom -38 -46 140 154\n");
            Views.load(view, scene);
            assertEquals(2, Views.dataSetCount(Views.loader(view, CSVLoader.class)));
            BufferedImage map = Views.paint(view);
            int red = Views.count(map, 0xff0000);
            int blue = Views.count(map, 0x0000ff);
            // blue > 50 shows the mud slices were drawn at all. red > blue follows the larger sand
            // share.
            assertTrue("pies " + red + " " + blue, red > blue && blue > 50);
            assertTrue("track", Views.count(map, 0x00ff00) > 30);
        }
        finally
        {
            Views.close(view);
        }
    }
}
