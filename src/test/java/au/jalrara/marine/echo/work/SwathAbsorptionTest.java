/*
 * Builds a climatology with ClimatologyProfileTest and a swath summary ending in .inf, then runs
 * SwathAbsorption on them in a JVM of its own. It then checks the header and the first absorption
 * value of the profile that is written beside the swath with the ending .prf.
 */
package au.jalrara.marine.echo.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.jalrara.marine.echo.climatology.ClimatologyProfileTest;
import au.jalrara.marine.test.Mains;

public class SwathAbsorptionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAnAbsorptionProfileForTheSwathMidpoint() throws Exception {
        File dir = tmp.getRoot();
        File clim = ClimatologyProfileTest.writeClimatology(dir);
        File swath = new File(dir, "line1.all.inf");
        // The swath runs from 147.0, -42.0 at 10:00 to 147.5, -43.0 at 12:00, so its midpoint is
        // 147.25, -42.5 at 11:00, as the header pattern below expects.
        Files.write(swath.toPath(), ("Start of Data:\nTime:  03 15 2020 10:00:00.000000  JD75\n"
            + "Lon:   147.0000     Lat:   -42.0000     Depth:   100.0 meters\n\n"
            + "End of Data:\nTime:  03 15 2020 12:00:00.000000  JD75\n"
            + "Lon:   147.5000     Lat:   -43.0000     Depth:   120.0 meters\n\nLimits:\n"
            + "Minimum Longitude:     147.0000   Maximum Longitude:     147.5000\n"
            + "Minimum Latitude:      -43.0000   Maximum Latitude:      -42.0000\n")
                .getBytes("UTF-8"));
        Mains.Result r = Mains.run(dir, null, 60, SwathAbsorption.class.getName(), "-c",
            clim.getPath(), "-f", "F", "-q", "38", swath.getPath());
        assertEquals(r.err, 0, r.code);
        // The header's timestamp is matched as any twelve digits because its local-time value
        // depends on the zone the JVM runs in.
        String[] lines = new String(Files.readAllBytes(new File(dir, "line1.all.prf").toPath()),
            "UTF-8").split("\\R");
        // the midpoint of the swath, at its mean time (written in local time)
        assertTrue(lines[0], lines[0].matches(
            "\\( Absorption 1\\.0 0 \\d{12} -42\\.5 147\\.25 -1 0 0 CLIM P 13 \\)"));
        // Francois-Garrison absorption at 38 kHz near the surface is some 8 to 11 dB/km
        double a0 = Double.parseDouble(lines[1].split("\t")[1].trim());
        assertTrue(String.valueOf(a0), a0 > 8 && a0 < 11);
    }
}
