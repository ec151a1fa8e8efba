package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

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
     * Writes casts.nc: three casts along dimension n, with variables lat (-42, -43, -44), lon
     * (144, 146, 148) and depth (10, 50, 200).
     */
    public static File casts(File dir) throws Exception
    {
        File file = new File(dir, "casts.nc");
        // With fill false, no fill values are written ahead of the data.
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(file.getPath(), false);
        // All three variables share dimension n, so index i is the same cast in each.
        Dimension[] n = {nc.addDimension("n", 3)};
        nc.addVariable("lat", DataType.DOUBLE, n);
        nc.addVariable("lon", DataType.DOUBLE, n);
        nc.addVariable("depth", DataType.DOUBLE, n);
        // create() ends define mode: variables must be added before it and written after it.
        nc.create();
        nc.write("lat", Array.factory(new double[] {-42, -43, -44}));
        nc.write("lon", Array.factory(new double[] {144, 146, 148}));
        nc.write("depth", Array.factory(new double[] {10, 50, 200}));
        nc.close();
        return file;
    }

    /**
     * DataView's NetCDF tab shows the points given by the latitude and longitude variables of a
     * netCDF file, coloured by a third variable.
     */
    @Test
    public void showsLatLonVariables() throws Exception
    {
        String path = casts(tmp_.getRoot()).getPath();
        DataView view = Views.start();
        try
        {
            // Zoom first so all three casts, longitude 144 to 148 and latitude -42 to -44, lie
            // inside the view.
            Views.play(view, "0 zoom -38 -46 140 154\n");
            Views.load(view, Views.scene(NetCDFLoader.class, path, "latitude", "lat", "longitude", "lon", "variable",
                "depth", "symbol", "block"));
            assertEquals(1, Views.dataSetCount(Views.loader(view, NetCDFLoader.class)));
            BufferedImage map = Views.paint(view);
            Point shallow = Views.screen(view, 144, -42);
            Point deep = Views.screen(view, 148, -44);
            // The alpha byte is dropped so only RGB is compared.
            int colour = map.getRGB(shallow.x, shallow.y) & 0xffffff;
            assertNotEquals(0xffffff, colour);
            assertNotEquals(0xccffcc, colour);
            assertNotEquals(colour, map.getRGB(deep.x, deep.y) & 0xffffff);
            // There is no cast at 144, -44, so it must keep the white background.
            assertEquals(0xffffff, map.getRGB(shallow.x, deep.y) & 0xffffff);
        }
        finally
        {
            Views.close(view);
        }
    }
}
