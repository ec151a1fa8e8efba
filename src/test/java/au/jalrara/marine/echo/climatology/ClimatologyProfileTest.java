/*
 * Writes a tiny NetCDF climatology and runs ClimatologyProfile at one position and date. It checks
 * the temperature profile printed and the first sound speed in the file written.
 */
package au.jalrara.marine.echo.climatology;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.jalrara.marine.test.Mains;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFileWriteable;

public class ClimatologyProfileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a global climatology of 2 x 2 cells (90 degrees by 180) with levels at 0, 100 and
     * 500 m: temperature 12, 10, 5 in the southern row (latitude -90) and 10 more in the northern
     * (latitude 0), salinity 35 everywhere, no seasonal terms, no land.
     */
    public static File writeClimatology(File dir) throws Exception {
        File file = new File(dir, "clim.nc");
        // Dimensions and variables are declared first; create() ends the definition, and only
        // after it can data be written.
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(file.getPath(), false);
        nc.addDimension("depth", 3);
        nc.addDimension("latitude", 2);
        nc.addDimension("longitude", 2);
        nc.addVariable("depth", DataType.DOUBLE, "depth");
        nc.addVariable("latitude", DataType.DOUBLE, "latitude");
        nc.addVariable("longitude", DataType.DOUBLE, "longitude");
        for (String name : Climatology.VARIABLES) {
            nc.addVariable(name, DataType.FLOAT, "depth latitude longitude");
        }
        nc.addVariable("land", DataType.BYTE, "latitude longitude");
        nc.create();
        nc.write("depth", Array.factory(new double[] { 0, 100, 500 }));
        nc.write("latitude", Array.factory(new double[] { -90, 0 }));
        nc.write("longitude", Array.factory(new double[] { 0, 180 }));
        for (String name : Climatology.VARIABLES) {
            // Variables other than temperature and salinity keep this all-zero array.
            float[] v = new float[12];
            if (name.equals("temperature")) {
                for (int i = 0; i < 12; i++) {
                    // Values run depth first, then latitude, then longitude, so i/4 is the depth
                    // index and i/2%2 the latitude index: i = 6 is 100 m at latitude 0, giving 10
                    // + 10 = 20.
                    v[i] = new float[] { 12, 10, 5 }[i / 4] + 10 * (i / 2 % 2);
                }
            } else if (name.equals("salinity")) {
                Arrays.fill(v, 35);
            }
            nc.write(name, Array.factory(DataType.FLOAT, new int[] { 3, 2, 2 }, v));
        }
        // Four zero bytes mark every cell as sea.
        nc.write("land", Array.factory(DataType.BYTE, new int[] { 2, 2 }, new byte[4]));
        nc.close();
        return file;
    }

    @Test
    public void writesTemperatureAndSoundSpeedProfiles() throws Exception {
        File clim = writeClimatology(tmp.getRoot());
        // The run's folder is the temporary root, so the file named "out" lands there.
        Mains.Result r = Mains.run(tmp.getRoot(), null, 60, ClimatologyProfile.class.getName(),
            clim.getPath(), "-42.5", "147.25", "20200315", "-n", "-", "-t", "-n", "out", "-v");
        assertEquals(r.err, 0, r.code);
        // \R splits on any line break, so the checks hold for either platform's endings.
        String[] lines = r.out.split("\\R");
        // header, 3 climatology levels and the extension depths below 500 m, where the run of
        // 1 degree from 5000 to 12000 m keeps only its ends
        assertEquals("( Temperature 1.0 0 202003150000 -42.5 147.25 -1 0 0 CLIM P 11 )", lines[0]);
        // At -42.5 the printed levels match the southern row, 12, 10 and 5, and 1000 m extends
        // below the deepest level at 4.5.
        assertArrayEquals(new String[] { "0\t 12", "100\t 10", "500\t 5", "1000\t 4.5" },
            Arrays.copyOfRange(lines, 1, 5));
        assertEquals("5000\t 1", lines[10]);
        assertEquals("12000\t 1", lines[11]);
        String sv = new String(Files.readAllBytes(new File(tmp.getRoot(), "out").toPath()), "UTF-8");
        assertEquals("( SoundVelocity", sv.substring(0, 15));
        double c0 = Double.parseDouble(sv.split("\\R")[1].split("\t")[1].trim());
        // The first sample, 0 m at 12 degrees and salinity 35, must lie within 5 of 1497.
        assertEquals(1497, c0, 5);
    }
}
