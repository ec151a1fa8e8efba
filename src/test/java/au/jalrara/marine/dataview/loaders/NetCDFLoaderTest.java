package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

public class NetCDFLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Writes casts.nc: three casts along dimension n, with variables lat (-42, -43, -44), lon
     * (144, 146, 148), depth (10, 50, 200) and temp, packed as shorts with scale_factor 0.1 and
     * missing_value -999 in stored units (12.5, 10.0, missing).
     */
    public static File casts(File dir) throws Exception
    {
        File file = new File(dir, "casts.nc");
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(file.getPath(), false);
        Dimension[] n = {nc.addDimension("n", 3)};
        nc.addVariable("lat", DataType.DOUBLE, n);
        nc.addVariable("lon", DataType.DOUBLE, n);
        nc.addVariable("depth", DataType.DOUBLE, n);
        nc.addVariable("temp", DataType.SHORT, n);
        nc.addVariableAttribute("temp", "scale_factor", 0.1);
        nc.addVariableAttribute("temp", "missing_value", (short) -999);
        nc.create();
        nc.write("lat", Array.factory(new double[] {-42, -43, -44}));
        nc.write("lon", Array.factory(new double[] {144, 146, 148}));
        nc.write("depth", Array.factory(new double[] {10, 50, 200}));
        nc.write("temp", Array.factory(new short[] {125, 100, -999}));
        nc.close();
        return file;
    }

    /**
     * DataView's NetCDF tab shows the points given by the latitude and longitude variables of a
     * netCDF file, coloured by a third variable; a missing value of a packed variable has the
     * no-data colour.
     */
    @Test
    public void showsLatLonVariables() throws Exception
    {
        String path = casts(tmp_.getRoot()).getPath();
        DataView view = Views.start();
        try
        {
            Views.play(view, "0 zoom -38 -46 140 154\n");
            Views.load(view, Views.scene(NetCDFLoader.class, path, "latitude", "lat", "longitude", "lon", "variable",
                "depth", "symbol", "block"));
            assertEquals(1, Views.dataSetCount(Views.loader(view, NetCDFLoader.class)));
            BufferedImage map = Views.paint(view);
            Point shallow = Views.screen(view, 144, -42);
            Point deep = Views.screen(view, 148, -44);
            int colour = map.getRGB(shallow.x, shallow.y) & 0xffffff;
            assertNotEquals(0xffffff, colour);
            assertNotEquals(0xccffcc, colour);
            assertNotEquals(colour, map.getRGB(deep.x, deep.y) & 0xffffff);
            assertEquals(0xffffff, map.getRGB(shallow.x, deep.y) & 0xffffff);

            Views.load(view, Views.scene(NetCDFLoader.class, path, "latitude", "lat", "longitude", "lon", "variable",
                "temp", "symbol", "block"));
            map = Views.paint(view);
            assertNotEquals(0xc0c0c0, map.getRGB(shallow.x, shallow.y) & 0xffffff);
            assertEquals(0xc0c0c0, map.getRGB(deep.x, deep.y) & 0xffffff);
        }
        finally
        {
            Views.close(view);
        }
    }

    /**
     * Shows a details pane in a window, then a point in it and a point of another data set, and
     * waits each time until the columns are laid out.
     *
     * @param display the details pane
     * @param shows show the points
     * @return the window
     */
    public static JFrame shown(JComponent display, Runnable... shows)
    {
        JFrame frame = new JFrame();
        Gui.onEdt(() -> {
            frame.add(display);
            frame.setSize(300, 200);
            frame.setVisible(true);
        });
        for (Runnable show : shows)
        {
            Gui.onEdt(show);
            Gui.waitFor("the columns laid out", 10, () -> Gui.all(display, JLabel.class).get(0).getWidth() > 0);
        }
        return frame;
    }

    /**
     * The details pane lays out the columns of a point of another data set shown while it is
     * visible, and shows the values of the point last clicked: A, then B of the same file, then A
     * again.
     */
    @Test
    public void displayShowsLastPoint() throws Exception
    {
        NetcdfFile nc = NetcdfFile.open(casts(tmp_.getRoot()).getPath());
        Variable[] vars = nc.getVariables().toArray(new Variable[0]);
        NetCDFLoader.RowPoint a = new NetCDFLoader.RowPoint(144, -42, vars, new int[] {0});
        NetCDFLoader.RowPoint b = new NetCDFLoader.RowPoint(146, -43, vars, new int[] {1});
        NetCDFLoader.RowPoint other = new NetCDFLoader.RowPoint(144, -42, vars.clone(), new int[] {0});
        NetCDFLoader.Display display = new NetCDFLoader.Display();
        JFrame frame = shown(display, () -> display.display(other), () -> display.display(a));
        Gui.onEdt(() -> {
            display.display(b);
            display.display(a);
        });
        assertEquals("10", display.valueField_[2].getText());
        frame.dispose();
        nc.close();
    }
}
