/*
 * Checks that the raster loader draws images at the sides given either by a .region file beside a
 * PNG or by an images.csv index. The png helper writes a one-colour image into the temporary
 * folder. The at helper reads the painted colour at a longitude and latitude. The test loads both
 * sources, zooms to cover them, and samples inside each image and outside both.
 */
package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RasterLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** Writes a PNG of one colour. */
    private File png(String name, Color colour) throws Exception
    {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 40, 20);
        File file = tmp_.newFile(name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** @return the colour painted at a longitude and latitude of the map */
    private static int at(DataView view, BufferedImage map, double lon, double lat) throws Exception
    {
        Point p = Views.screen(view, lon, lat);
        // Masks off the alpha byte so results compare with plain 0xRRGGBB constants.
        return map.getRGB(p.x, p.y) & 0xffffff;
    }

    /**
     * DataView's image tab shows a PNG from a scene at the sides of its .region file, and the
     * images an images.csv index lists when the index is given as the file name.
     */
    @Test
    public void showsImagesAtTheirRegions() throws Exception
    {
        File chart = png("chart.png", Color.MAGENTA);
        // The .region file shares the PNG's base name and gives its edges: latitudes -40 to -44,
        // longitudes 146 to 150.
        Files.write(tmp_.newFile("chart.region").toPath(),
            "north -40\nsouth -44\neast 150\nwest 146\n".getBytes("US-ASCII"));
        png("tile.png", Color.CYAN);
        File index = tmp_.newFile("images.csv");
        // Index row: name, image file tile.png written in the index's folder, then the sides; the
        // sample at 142, -42 falls inside longitudes 140 to 144 and latitudes -44 to -40.
        Files.write(index.toPath(), "tile,tile.png,140,144,-44,-40\n".getBytes("US-ASCII"));

        DataView view = Views.start();
        try
        {
            RasterLoader loader = Views.loader(view, RasterLoader.class);
            Views.load(view, Views.scene(RasterLoader.class, "chart", "file", chart.getPath()));
            // The index goes through the loader's own field and button on the event thread, the
            // way a user would load it.
            SwingUtilities.invokeAndWait(() -> {
                loader.fileName_.setText(index.getPath());
                loader.loadButton_.doClick();
            });
            // Waits for the load started by the click before the lists are counted.
            Views.settle(view);
            // After the chart from the scene and the tile from the index, images_ lists two
            // entries while records_ holds one.
            assertEquals(1, loader.records_.getModel().getSize());
            assertEquals(2, loader.images_.getModel().getSize());

            // The zoom box spans latitudes -38 to -46 and longitudes 138 to 152, holding both
            // images and the point at latitude -39.
            Views.play(view, "0 zoom -38 -46 138 152\n");
            BufferedImage map = Views.paint(view);
            // Magenta inside the chart, cyan inside the tile, and white background at 148, -39,
            // north of the chart's -40 edge.
            assertEquals(0xff00ff, at(view, map, 148, -42));
            assertEquals(0x00ffff, at(view, map, 142, -42));
            assertEquals(0xffffff, at(view, map, 148, -39));
        }
        finally
        {
            Views.close(view);
        }
    }
}
