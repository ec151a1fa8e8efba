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

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFileWriteable;

public class NetCDFLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView started with the survey loaders' program has a NetCDF tab; a scene naming a
     * netCDF file and its latitude, longitude and data variables puts one point per value on the
     * map, and Save scene keeps the variables under the keys a load reads.
     */
    @Test
    public void programLoadsPointsAndSavesScene() throws Exception
    {
        File file = new File(tmp_.getRoot(), "stations.nc");
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(file.getPath(), false);
        nc.addDimension("obs", 3);
        for (String name : new String[] {"lat", "lon", "temp"})
        {
            nc.addVariable(name, DataType.DOUBLE, "obs");
        }
        nc.create();
        nc.write("lat", Array.factory(new double[] {-42, -43, -44}));
        nc.write("lon", Array.factory(new double[] {147, 148, 149}));
        nc.write("temp", Array.factory(new double[] {10, 11, 12}));
        nc.close();

        DataView view = Frames.dataView();
        try
        {
            NetCDFLoader loader = Views.loader(view, NetCDFLoader.class);
            assertEquals("NetCDF", loader.getTabName());
            String ident = NetCDFLoader.class.getName();
            String prefix = ident + "." + file.getPath() + ".";
            Properties scene = new Properties();
            scene.setProperty(ident + ".datasets", file.getPath());
            scene.setProperty(prefix + "variable.Latitude", "lat");
            scene.setProperty(prefix + "variable.Longitude", "lon");
            scene.setProperty(prefix + "variable.Data", "temp");
            scene.setProperty(prefix + "symbol", ".");
            Views.load(view, scene);
            GeogPointDataLayer layer = Frames.layer(Views.region(view), GeogPointDataLayer.class,
                l -> l.getNumberSets() == 3);
            assertEquals(-44, layer.getPointSet(2).getPoint(0).y, 1e-9);

            Properties saved = new Properties();
            loader.save(saved);
            assertEquals("lat", saved.getProperty(prefix + "variable.Latitude"));
            assertEquals("lon", saved.getProperty(prefix + "variable.Longitude"));
            assertEquals("temp", saved.getProperty(prefix + "variable.Data"));
        }
        finally
        {
            Views.close(view);
        }
    }
}
