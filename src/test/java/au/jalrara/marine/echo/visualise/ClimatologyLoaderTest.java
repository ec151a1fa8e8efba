package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import au.jalrara.dmpl.plot.layers.RasterDataLayer;
import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.climatology.ClimatologyProfileTest;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClimatologyLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView started with the survey loaders' program has a Climatology tab, and a scene
     * naming a climatology file, a parameter, depth and date puts that grid on the map, its
     * first row (latitude -90, the colder) in the south.
     */
    @Test
    public void programLoadsTemperatureGrid() throws Exception
    {
        // The climatology file comes from the profile test's helper, written into the temporary
        // folder.
        File clim = ClimatologyProfileTest.writeClimatology(tmp_.getRoot());
        // The path is relative, so the test only finds the program when run from the project root.
        DataView view = Views.start("-Dprogram=src/main/resources/survey-loaders.properties");
        try
        {
            ClimatologyLoader loader = Views.loader(view, ClimatologyLoader.class);
            Views.load(view, Views.scene(ClimatologyLoader.class, "sst", "file", clim.getPath(), "param", "Temperature",
                "date", "2020-03-15", "depth", "0"));
            Views.layer(Views.region(view), RasterDataLayer.class, l -> true);
            assertEquals(1, Views.dataSetCount(loader));
            BufferedImage map = Views.paint(view);
            // Both points are at longitude 165; a grid drawn upside down would put the warm rows
            // in the south.
            Point south = Views.screen(view, 165, -35);
            Point north = Views.screen(view, 165, 25);
            // the warmest colour of the rainbow table is red
            assertEquals(Color.RED.getRGB(), map.getRGB(north.x, north.y));
            // The southern point must differ from red, so a flat all-red map fails too.
            assertNotEquals(Color.RED.getRGB(), map.getRGB(south.x, south.y));
        }
        finally
        {
            Views.close(view);
        }
    }
}
