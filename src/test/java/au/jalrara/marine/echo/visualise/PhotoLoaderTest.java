/*
 * Seeds the photos table with one photo inside the test box and one far outside it, and writes an
 * 8 by 6 PNG for the inside photo under a temporary image_prefix before starting PhotoLoader
 * through its main. After a box scene is loaded, the test checks that only the inside photo is
 * drawn. Clicking its position must show a caption with its time, sediment fractions, notes and
 * image size, and the point must convert to the expected CSV line. image_prefix is cleared in
 * finally so that later tests do not see it.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhotoLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Photos of the photos table inside the chosen bounds are put on the map of PhotoLoader's
     * main; a click on one shows its details and its image, found under image_prefix.
     */
    @Test
    public void mainShowsClickedPhoto() throws Exception
    {
        // The blank image's size is what the details show as (8 x 6), and the test waits for that
        // text.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(tmp_.getRoot(), "grab1.png"));
        System.setProperty("image_prefix", tmp_.getRoot().getPath());
        Connection conn = Db.connect("video");
        Db.clear(conn, "photos");
        // Values go in by column position, with longitude before latitude, matching the
        // LatLong(147.5, -42.5) clicked below.
        Db.exec(conn, "insert into photos values (?, ?, ?, ?, ?, ?, ?, ?)", "grab 1", "grab1.png", 147.5, -42.5,
            "2024-03-01 10:15:00", 7, "%Gravel=10;%Sand=60;%Mud=30", "sandy, rippled");
        // The far photo, at 20 E 10 N, has nulls for its file, time, fractions and notes, and it
        // lies outside the box.
        Db.exec(conn, "insert into photos values (?, ?, ?, ?, ?, ?, ?, ?)", "far", null, 20.0, 10.0, null, 8, null, null);

        PhotoLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("PhotoOperations", 20);
        try
        {
            PhotoLoader loader = Gui.all(frame.getContentPane(), PhotoLoader.class).get(0);
            ProjectionPlotRegion region = Views.region(frame.getContentPane());
            loader.load(Views.scene(PhotoLoader.class, "box", "north", "-30", "south", "-50", "west", "140", "east",
                "160"));
            List<GeogPointDataLayer> layers = Views.layers(region, GeogPointDataLayer.class, 1);
            assertEquals(1, layers.size());
            assertEquals("photos within the bounds", 1, layers.get(0).getNumberSets());

            Views.click(region, new LatLong(147.5, -42.5));
            String shown = Gui.await("(8 x 6)", 10);
            assertTrue(shown, shown.startsWith("grab 1 2024-03-01 10:15:00") && shown.contains("%Sand: 60")
                && shown.contains("sandy, rippled"));
            Photo photo = (Photo) layers.get(0).getPointSet(0).getPoint(0);
            // The notes contain a comma, so the CSV form puts them in quotes.
            assertEquals("grab 1,grab1.png,147.5,-42.5,2024-03-01 10:15:00,7,%Gravel=10;%Sand=60;%Mud=30,\"sandy, rippled\"",
                photo.toCsvString());
        }
        finally
        {
            frame.dispose();
            System.clearProperty("image_prefix");
        }
    }
}
