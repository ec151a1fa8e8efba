package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

public class NetCDFLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView's NetCDF tab shows the points given by the latitude and longitude variables of a
     * netCDF file, coloured by a third variable.
     */
    @Test
    public void showsLatLonVariables() throws Exception
    {
        String path = new File(tmp_.getRoot(), "casts.nc").getPath();
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(path, false);
        Dimension[] n = {nc.addDimension("n", 3)};
        nc.addVariable("lat", DataType.DOUBLE, n);
        nc.addVariable("lon", DataType.DOUBLE, n);
        nc.addVariable("depth", DataType.DOUBLE, n);
        nc.create();
        nc.write("lat", Array.factory(new double[] {-42, -43, -44}));
        nc.write("lon", Array.factory(new double[] {144, 146, 148}));
        nc.write("depth", Array.factory(new double[] {10, 50, 200}));
        nc.close();

        String prefix = NetCDFLoader.class.getName() + "." + path + ".";
        Properties scene = new Properties();
        scene.setProperty(NetCDFLoader.class.getName() + ".datasets", path);
        scene.setProperty(prefix + "latitude", "lat");
        scene.setProperty(prefix + "longitude", "lon");
        scene.setProperty(prefix + "variable", "depth");
        scene.setProperty(prefix + "symbol", "block");

        DataView view = Views.open();
        try
        {
            view.play(new ByteArrayInputStream("0 zoom -38 -46 140 154\n".getBytes("US-ASCII")), scene);
            Views.load(view, scene);
            assertEquals(1, Views.layers(Views.loader(view, NetCDFLoader.class)));
            BufferedImage map = Views.paint(view);
            Point shallow = Views.screen(view, 144, -42);
            Point deep = Views.screen(view, 148, -44);
            int colour = map.getRGB(shallow.x, shallow.y) & 0xffffff;
            assertNotEquals(0xffffff, colour);
            assertNotEquals(0xccffcc, colour);
            assertNotEquals(colour, map.getRGB(deep.x, deep.y) & 0xffffff);
            assertEquals(0xffffff, map.getRGB(shallow.x, deep.y) & 0xffffff);
        }
        finally
        {
            Views.close(view);
        }
    }
}
