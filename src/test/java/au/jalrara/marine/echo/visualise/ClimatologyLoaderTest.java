package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.plot.layers.RasterDataLayer;
import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.climatology.ClimatologyProfileTest;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClimatologyLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView started with the survey loaders' program has a Climatology tab, and a scene
     * naming a climatology file, a parameter, depth and date puts that grid on the map.
     */
    @Test
    public void programLoadsTemperatureGrid() throws Exception
    {
        File clim = ClimatologyProfileTest.writeClimatology(tmp_.getRoot());
        DataView view = Frames.dataView();
        try
        {
            ClimatologyLoader loader = Views.loader(view, ClimatologyLoader.class);
            assertEquals("Climatology", loader.getTabName());
            String prefix = ClimatologyLoader.class.getName() + ".sst.";
            Properties scene = new Properties();
            scene.setProperty(ClimatologyLoader.class.getName() + ".datasets", "sst");
            scene.setProperty(prefix + "file", clim.getPath());
            scene.setProperty(prefix + "param", "Temperature");
            scene.setProperty(prefix + "date", "2020-03-15");
            scene.setProperty(prefix + "depth", "0");
            Views.load(view, scene);
            Frames.layer(Views.region(view), RasterDataLayer.class, l -> true);
            assertEquals(1, Views.layers(loader));
            assertEquals("sst", Views.first(loader));
        }
        finally
        {
            Views.close(view);
        }
    }
}
