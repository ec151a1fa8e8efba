/*
 * Runs ESMSTrack in a JVM of its own on the navigation file SurveyLoaderTest writes, then checks
 * the line count and the time, longitude and latitude fields of the second line.
 */
package au.jalrara.marine.echo.work;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.jalrara.marine.echo.visualise.SurveyLoaderTest;
import au.jalrara.marine.test.Mains;

public class ESMSTrackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One fix a minute of an ESMS navigation file, without the wild fix (as SurveyLoaderTest details). */
    @Test
    public void printsOneFixAMinute() throws Exception {
        File file = SurveyLoaderTest.navigationFile(tmp.getRoot());
        Mains.Result r = Mains.run(tmp.getRoot(), null, 60, ESMSTrack.class.getName(), file.getPath());
        // The standard error text is the failure message; a code of -1 means the 60 s limit
        // stopped the program.
        assertEquals(r.err, 0, r.code);
        String[] lines = r.out.trim().split("\\R");
        assertEquals(4, lines.length);
        String[] f = lines[1].split("\t");
        assertEquals("2024 03 05 14 01 00.000", String.join(" ", java.util.Arrays.copyOf(f, 6)));
        assertEquals(147.5, Double.parseDouble(f[8]), 1e-9);
        assertEquals(-41.9997, Double.parseDouble(f[9]), 1e-9);
    }
}
