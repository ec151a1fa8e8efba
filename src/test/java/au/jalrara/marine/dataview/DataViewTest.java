/*
 * Runs DataView as its main starts it, through the Views and Gui helpers, and checks it end to
 * end. The test covers its loader tabs and painted coast, a zoom, a click and an unzoom played as
 * a script, and images saved as PNG and TIFF with a world file. It also saves a scene and checks
 * that reloading it restores the view and the data set. After each asynchronous step Views.settle
 * waits for loaders and the event queue, so the asserts read finished state.
 */
package au.jalrara.marine.dataview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.marine.dataview.loaders.CSVLoader;
import au.jalrara.marine.dataview.loaders.RasterLoader;
import au.jalrara.marine.test.Gui;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataViewTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView started as its main starts it shows the coast and the basic loaders' tabs; zoom,
     * previous zoom and a click work; Save image writes PNG and TIFF; a saved scene brings back
     * the view and the data set.
     */
    @Test
    public void mainShowsTheMapAndSavesImagesAndScenes() throws Exception
    {
        DataView view = Views.start();
        try
        {
            List<String> tabs = new ArrayList<>();
            for (int i = 0; i < view.loadPane_.getTabCount(); i++)
            {
                tabs.add(view.loadPane_.getTitleAt(i));
            }
            assertEquals(Arrays.asList("Database", "Images", "XYZ", "NetCDF", "MIFs", "Shapes",
                "Annotations", "Scalebar"), tabs);
            assertNotNull(Views.loader(view, RasterLoader.class));
            // Views.count accepts pixels within 48 of 0xccffcc in each channel, so over 1000 of
            // them shows the coast was drawn.
            assertTrue("coast", Views.count(Views.paint(view), 0xccffcc) > 1000);

            GeoExtent start = view.region_.getExtent();
            Views.play(view, "0 zoom -40 -45 145 150\n0 click -42.5 147.5\n");
            assertTrue("zoomed", view.region_.getExtent().width < start.width / 10);
            NumberFormat format = NumberFormat.getInstance();
            // The labels are parsed with the default locale's NumberFormat, not
            // Double.parseDouble, so locale-formatted text still reads. The tolerance is 0.05
            // degrees.
            assertEquals(-42.5, format.parse(view.clickLat_.getText()).doubleValue(), 0.05);
            assertEquals(147.5, format.parse(view.clickLon_.getText()).doubleValue(), 0.05);
            SwingUtilities.invokeAndWait(view::unzoom);
            // Unzoom must restore the first width to within 2% of it.
            assertEquals("previous zoom", start.width, view.region_.getExtent().width, start.width / 50);

            File image = new File(tmp_.getRoot(), "map");
            // saveImage is queued with invokeLater, not invokeAndWait, so this thread stays free
            // to answer the save dialog through Gui.choose.
            SwingUtilities.invokeLater(view::saveImage);
            Gui.choose("Save image", "PNG", image);
            SwingUtilities.invokeLater(view::saveImage);
            Gui.choose("Save image", "TIFF", image);
            Views.settle(view);
            // The PNG is as wide as the drawing component in pixels.
            assertEquals(view.region_.getDrawingComponent().getWidth(),
                ImageIO.read(new File(tmp_.getRoot(), "map.png")).getWidth());
            assertTrue("land in TIFF", Views.count(ImageIO.read(new File(tmp_.getRoot(), "map.tif")), 0xccffcc) > 1000);
            List<String> tfw = Files.readAllLines(new File(tmp_.getRoot(), "map.tfw").toPath());
            // the start view runs east across 180 degrees: the pixel width stays positive
            assertEquals(6, tfw.size());
            // The first world-file line is the pixel size in x.
            assertTrue(tfw.toString(), Double.parseDouble(tfw.get(0)) > 0);

            File csv = tmp_.newFile("stations.csv");
            Files.write(csv.toPath(), "name,lat,lon\nA,-42.0,147.0\nB,-43.0,148.0\n".getBytes("US-ASCII"));
            // Views.scene keys each setting under the loader's class name and the data set name.
            // The key names, spelling included, are passed as they stand.
            Views.load(view, Views.scene(CSVLoader.class, "stations", "path", csv.getPath(), "separater", "44",
                "headers", "1", "latitude", "2", "longitude", "3"));
            Views.play(view, "0 zoom -40 -45 145 150\n");
            // The scale after this zoom is what the reloaded scene must bring back.
            double scale = view.region_.getScaleFactor();
            File scene = new File(tmp_.getRoot(), "tasmania");
            SwingUtilities.invokeLater(view::saveScene);
            Gui.choose("Save scene", null, scene);
            Views.settle(view);

            Properties saved = new Properties();
            try (FileInputStream in = new FileInputStream(new File(tmp_.getRoot(), "tasmania.scene")))
            {
                saved.load(in);
            }
            // The data are cleared and the view moved away, so the reload must restore both the
            // scale and the data set; an empty trackMap_ confirms the clear.
            SwingUtilities.invokeAndWait(view::clear);
            Views.play(view, "0 zoom 10 -10 100 120\n");
            CSVLoader loader = Views.loader(view, CSVLoader.class);
            assertEquals(0, loader.trackMap_.size());
            Views.load(view, saved);
            // Compared with a relative tolerance of one part in a million.
            assertEquals(scale, view.region_.getScaleFactor(), scale * 1e-6);
            assertEquals(1, loader.trackMap_.size());
        }
        finally
        {
            // Runs even when an assert fails, so the frame does not outlive the test.
            Views.close(view);
        }
    }
}
