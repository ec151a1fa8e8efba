package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class NetCDFLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView started with the survey loaders' program has a NetCDF tab; a scene naming a
     * netCDF file and its latitude, longitude and data variables puts one point per value on the
     * map, and Save scene keeps the variables under the keys a load reads. A missing value of a
     * packed variable has the no-data colour.
     */
    @Test
    public void programLoadsPointsAndSavesScene() throws Exception
    {
        File file = au.jalrara.marine.dataview.loaders.NetCDFLoaderTest.casts(tmp_.getRoot());
        DataView view = Views.start("-Dprogram=src/main/resources/survey-loaders.properties");
        try
        {
            NetCDFLoader loader = Views.loader(view, NetCDFLoader.class);
            Views.load(view, Views.scene(NetCDFLoader.class, file.getPath(), "variable.Latitude", "lat",
                "variable.Longitude", "lon", "variable.Data", "depth", "symbol", "."));
            GeogPointDataLayer layer = Views.layer(Views.region(view), GeogPointDataLayer.class,
                l -> l.getNumberSets() == 3);
            assertEquals(-44, layer.getPointSet(2).getPoint(0).y, 1e-9);

            Properties saved = new Properties();
            loader.save(saved);
            String prefix = NetCDFLoader.class.getName() + "." + file.getPath() + ".";
            assertEquals("lat", saved.getProperty(prefix + "variable.Latitude"));
            assertEquals("lon", saved.getProperty(prefix + "variable.Longitude"));
            assertEquals("depth", saved.getProperty(prefix + "variable.Data"));

            Views.load(view, Views.scene(NetCDFLoader.class, file.getPath(), "variable.Latitude", "lat",
                "variable.Longitude", "lon", "variable.Data", "temp", "symbol", "."));
            Views.layer(Views.region(view), GeogPointDataLayer.class,
                l -> l.getNumberSets() == 3 && (l.getColour(2).getRGB() & 0xffffff) == 0xc0c0c0);
        }
        finally
        {
            Views.close(view);
        }
    }

    /**
     * The details pane lays out the columns of a point of another data set shown while it is
     * visible.
     */
    @Test
    public void displayLaysOutPoint() throws Exception
    {
        NetcdfFile nc = NetcdfFile.open(au.jalrara.marine.dataview.loaders.NetCDFLoaderTest.casts(tmp_.getRoot()).getPath());
        Variable[] vars = nc.getVariables().toArray(new Variable[0]);
        NetCDFLoader.Display display = new NetCDFLoader.Display();
        au.jalrara.marine.dataview.loaders.NetCDFLoaderTest.shown(display,
            () -> display.display(new NetCDFLoader.RowPoint(144, -42, vars, new int[] {0})),
            () -> display.display(new NetCDFLoader.RowPoint(144, -42, vars.clone(), new int[] {0}))).dispose();
        nc.close();
    }
}
