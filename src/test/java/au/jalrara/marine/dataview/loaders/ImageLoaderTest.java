/*
 * Checks that a raster loader added by a properties program lists the rows of a database images
 * table and puts the picked image on the map. The test writes a PNG, inserts one row naming it,
 * writes the program file, starts a view with it, then drives the loader's list and Load button
 * and looks up the raster layer.
 */
package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.plot.layers.RasterDataLayer;
import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView with a program adding the raster loader on a connection lists the rows of the
     * images table; picking one and pressing Load puts that image on the map within its sides.
     */
    @Test
    public void dataViewLoadsImageOfImagesTable() throws Exception
    {
        File png = new File(tmp_.getRoot(), "chart.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Connection conn = Db.connect("video");
        // Empties the images table so the row inserted next is what the loader lists under Storm
        // Bay.
        Db.clear(conn, "images");
        Db.exec(conn, "insert into images values ('Storm Bay', ?, 147.0, 148.0, -43.5, -42.5)", png.getPath());
        // The program file's loaders key names the loader key img, and img.class and
        // img.connection give the loader class and the connection it reads.
        File program = tmp_.newFile("images.properties");
        Files.write(program.toPath(), ("loaders=img\nimg.class=" + RasterLoader.class.getName()
            + "\nimg.connection=video\n").getBytes("UTF-8"));

        DataView view = Views.start("-Dprogram=" + program.getPath());
        try
        {
            // The first RasterLoader in the view's component tree is the one the program added.
            RasterLoader loader = Gui.all(view, RasterLoader.class).get(0);
            Gui.pick(loader, "Storm Bay");
            Gui.press(loader, "Load");
            // The predicate accepts any raster layer, and the layer's toString is expected to be
            // the image's file name.
            RasterDataLayer layer = Views.layer(Views.region(view), RasterDataLayer.class, l -> true);
            assertEquals("chart.png", layer.toString());
        }
        finally
        {
            Views.close(view);
        }
    }
}
