/*
 * Writes a two-profile ADCP netCDF file, opens AdcpLoader's own window through main, and loads the
 * file by a scene the way a saved scene would. The test then reads the GeogPointDataLayer on the
 * map to check one point set per profile, the symbol each gets and the scene's colour.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import au.jalrara.app.ui.symbols.LocatorSymbol;
import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.io.File;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFileWriteable;

public class AdcpLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * An ADCP netCDF file loaded into the window of AdcpLoader's main, as a saved scene loads it,
     * gives one map point per profile: an arrow where the chosen depth has a current, a dot where
     * the profile has no valid bin.
     */
    @Test
    public void mainPlotsCurrentArrows() throws Exception
    {
        File file = new File(tmp_.getRoot(), "ss0104.nc");
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(file.getPath(), false);
        // time is laid out fields by profiles and is filled row by row. Reading down each column,
        // profile 0 is 2001,4,2,10,0,0 and profile 1 is 2001,4,2,11,0,0, so the two profiles
        // differ only in the fourth field.
        nc.addDimension("bins", 3);
        nc.addDimension("profiles", 2);
        nc.addDimension("fields", 6);
        nc.addVariable("latitude", DataType.DOUBLE, "profiles");
        nc.addVariable("longitude", DataType.DOUBLE, "profiles");
        nc.addVariable("time", DataType.INT, "fields profiles");
        for (String name : new String[] {"depth", "u", "v"})
        {
            nc.addVariable(name, DataType.DOUBLE, "bins profiles");
        }
        nc.create();
        nc.write("latitude", Array.factory(new double[] {-42, -43}));
        nc.write("longitude", Array.factory(new double[] {148, 149}));
        nc.write("time", Array.factory(DataType.INT, new int[] {6, 2}, new int[] {2001, 2001, 4, 4, 2, 2, 10, 11, 0, 0, 0, 0}));
        // Both profiles have bins at 10, 20 and 30 m. Profile 0 has u 0.5 in every bin, while
        // profile 1 has 9999 in every u bin, which the assertions expect to end up as a dot rather
        // than an arrow.
        nc.write("depth", Array.factory(DataType.DOUBLE, new int[] {3, 2}, new double[] {10, 10, 20, 20, 30, 30}));
        nc.write("u", Array.factory(DataType.DOUBLE, new int[] {3, 2}, new double[] {0.5, 9999, 0.5, 9999, 0.5, 9999}));
        nc.write("v", Array.factory(DataType.DOUBLE, new int[] {3, 2}, new double[] {0.1, 0.1, 0.2, 0.2, 0.3, 0.3}));
        nc.close();

        AdcpLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("OperationOperations", 20);
        try
        {
            AdcpLoader loader = Gui.all(frame.getContentPane(), AdcpLoader.class).get(0);
            // The requested depth of 25 lies between the 20 and 30 m bins. The colour "ff" is
            // checked below as RGB 0x0000ff once alpha is masked off.
            loader.load(Views.scene(AdcpLoader.class, "ss0104.nc", "path", file.getPath(), "depth", "25", "colour",
                "ff"));
            GeogPointDataLayer layer = Views.layer(Views.region(frame.getContentPane()), GeogPointDataLayer.class, l -> true);
            assertEquals(2, layer.getNumberSets());
            // Point set 0 sits at longitude 148, the first profile's longitude.
            assertEquals(148, layer.getPointSet(0).getPoint(0).x, 1e-9);
            assertTrue(layer.getSymbol(0) instanceof LocatorSymbol.ArrowSymbol);
            assertSame(SampleSymbols.DOT, layer.getSymbol(1));
            assertEquals(0xff, layer.getColour(0).getRGB() & 0xffffff);
        }
        finally
        {
            frame.dispose();
        }
    }
}
