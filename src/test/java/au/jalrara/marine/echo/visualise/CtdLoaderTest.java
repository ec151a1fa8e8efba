/*
 * Writes a one-station CTD average netCDF file, opens CtdLoader's own window through main, and
 * loads the file by a scene. It checks that the station lands on the map at the file's latitude.
 * It then drives the Write .asvp dialog into an empty folder and reads back the one file that
 * appears there.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFileWriteable;

public class CtdLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * A CTD netCDF average file loaded into the window of CtdLoader's main, as a saved scene loads it, puts
     * its station on the map, and "Write .asvp" writes the station's sound velocity profile.
     */
    @Test
    public void mainLoadsStationAndWritesAsvp() throws Exception
    {
        // out starts empty, so the first file listed in it can only be the one the dialog writes.
        File dir = tmp_.newFolder("v0401");
        File out = tmp_.newFolder("out");
        File dump = new File(dir, "st001avg.nc");
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(dump.getPath(), false);
        // PRES, TEMP and SAL share the 4-bin profile dimension, while position and time share the
        // 3-sample dimension.
        nc.addDimension("bin", 4);
        nc.addDimension("t", 3);
        for (String name : new String[] {"PRES", "TEMP", "SAL"})
        {
            nc.addVariable(name, DataType.DOUBLE, "bin");
        }
        for (String name : new String[] {"latitude", "longitude", "time"})
        {
            nc.addVariable(name, DataType.DOUBLE, "t");
        }
        // The times 0, 1800 and 3600 s fall at 12:00, 12:30 and 13:00 on 2004-03-05. Every sample
        // sits at -43.5, 147.25, and the header check below expects 200403051 followed by that
        // position.
        nc.addVariableAttribute("time", "units", "seconds since 2004-03-05 12:00:00");
        nc.create();
        nc.write("PRES", Array.factory(new double[] {10, 100, 500, 1000}));
        nc.write("TEMP", Array.factory(new double[] {15, 12, 8, 4}));
        nc.write("SAL", Array.factory(new double[] {35, 35.1, 34.6, 34.5}));
        nc.write("latitude", Array.factory(new double[] {-43.5, -43.5, -43.5}));
        nc.write("longitude", Array.factory(new double[] {147.25, 147.25, 147.25}));
        nc.write("time", Array.factory(new double[] {0, 1800, 3600}));
        nc.close();

        CtdLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("Surveys", 20);
        try
        {
            CtdLoader loader = Gui.all(frame.getContentPane(), CtdLoader.class).get(0);
            loader.load(Views.scene(CtdLoader.class, "st001avg.nc", "path", dump.getPath()));
            GeogPointDataLayer layer = Views.layer(Views.region(frame.getContentPane()), GeogPointDataLayer.class, l -> true);
            assertEquals(-43.5, layer.getPointSet(0).getPoint(0).y, 1e-6);

            Gui.press(loader, "Write .asvp");
            Window dialog = Gui.window("Write .asvp file as", 10);
            // The folder field is set on the event thread and waited for, so the path is in place
            // before OK is pressed.
            SwingUtilities.invokeAndWait(() -> loader.saveDir_.setText(out.getPath()));
            Gui.press(dialog, "OK");
            // waitFor hands back the first non-null value, so it returns the listing only once at
            // least one file exists.
            File[] written = Gui.waitFor("the .asvp file", 10, () -> out.listFiles().length > 0 ? out.listFiles() : null);
            assertEquals(1, written.length);
            assertTrue(written[0].getName(), written[0].getName().endsWith(".asvp"));
            List<String> lines = Files.readAllLines(written[0].toPath());
            assertTrue(lines.get(0), lines.get(0).startsWith("( SoundVelocity 1.0 0 200403051"));
            assertTrue(lines.get(0), lines.get(0).contains(" -43.5 147.25 "));
        }
        finally
        {
            frame.dispose();
        }
    }
}
