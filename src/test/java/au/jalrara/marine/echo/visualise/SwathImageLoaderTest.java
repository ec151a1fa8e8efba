package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.plot.layers.RasterDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolygonDataLayer;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.dataview.loaders.ImageRecord;
import au.jalrara.marine.dataview.loaders.RasterLoader;
import au.jalrara.marine.test.Gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwathImageLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * A map list (name,path,west,east,south,north) loaded into the window of SwathImageLoader's
     * main, as a saved scene loads it, outlines each map, and showing a map puts its image on the
     * map through the window's RasterLoader.
     */
    @Test
    public void mainOutlinesAndShowsMaps() throws Exception
    {
        // A blank 4 x 4 image is enough, because its pixels are never checked.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", tmp_.newFile("map1.png"));
        File list = tmp_.newFile("maps.csv");
        // Fields are name, path, west, east, south, north. The north of -42 is what getNorth is
        // checked against.
        Files.write(list.toPath(), "map1,map1.png,147,148,-43,-42\n".getBytes("US-ASCII"));
        // as in a fresh JVM: the window's RasterLoader is the first, so the default one
        RasterLoader.defaultRasterLoader = null;
        SwathImageLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("SwathImageFrameOperations", 20);
        try
        {
            SwathImageLoader loader = Gui.all(frame.getContentPane(), SwathImageLoader.class).get(0);
            loader.load(Views.scene(SwathImageLoader.class, "maps.csv", "path", list.getPath()));
            // Any polygon layer is accepted, so this relies on the region holding only the outline
            // layer.
            GeogPolygonDataLayer outlines = Views.layer(Views.region(frame.getContentPane()), GeogPolygonDataLayer.class,
                l -> true);
            ImageRecord map = (ImageRecord) outlines.getPolygonByIndex(new int[] {0, 0});
            assertEquals(-42, map.getNorth(), 1e-9);

            loader.show(map);
            RasterDataLayer image = Views.layer(Views.region(frame.getContentPane()), RasterDataLayer.class, l -> true);
            // The raster layer is expected to carry the same name as the map record it shows.
            assertEquals(map.toString(), image.toString());
        }
        finally
        {
            frame.dispose();
        }
    }
}
