package au.jalrara.marine.echo.work;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Mains;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RibbonPlot gives, for each input point, the distance along the longest MIF line to its
 * nearest vertex.
 */
public class RibbonPlotTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Points from a file, a W/E/N/S box with -4, and stdin, against a line that runs east and
     * then south-east; a line that does not parse is echoed with "distance".
     * @throws Exception on failure
     */
    @Test
    public void distanceAlongTheLongestLine() throws Exception {
        File dir = tmp_.getRoot();
        // The second Pline has four vertices and spans 3 degrees of longitude, so it is the
        // longest line; the first, half a degree long, does not count.
        Files.writeString(new File(dir, "track.mif").toPath(), String.join("\n",
            "Version 300", "Columns 1", "  name Char(20)", "Data",
            "Pline 2", "147.0 -43.0", "147.5 -43.0",
            "Pline 4", "147.0 -43.0", "148.0 -43.0", "149.0 -45.0", "150.0 -45.0", ""));
        // Points may be separated by a space or a comma, and text after the coordinates is kept in
        // the echo. 148.1 is nearest the vertex at 148.0, and 149.0,-45.0 lies on the third
        // vertex.
        Files.writeString(new File(dir, "pts.xy").toPath(), "148.1 -43.0 a\n149.0,-45.0\nbad line\n");
        Files.writeString(new File(dir, "box.txt").toPath(), "148.9 149.1 -44.9 -45.1\n");
        // 1 degree of longitude at 43 S, then 2 degrees south and 1 east on the mean latitude 44 S.
        int east = (int) (111089.56 * Math.cos(Math.toRadians(43)));
        int both = (int) (111089.56 * Math.cos(Math.toRadians(43))
            + 2 * 111089.56 * Math.hypot(1, 0.5 * Math.cos(Math.toRadians(44))));

        Mains.Result r = Mains.run(dir, null, 60, RibbonPlot.class.getName(), "track.mif", "pts.xy");
        // Each input line is echoed, then a space and the distance.
        assertEquals(r.err, "148.1 -43.0 a " + east + "\n149.0,-45.0 " + both + "\nbad line distance\n",
            r.out);
        r = Mains.run(dir, null, 60, RibbonPlot.class.getName(), "track.mif", "-4", "box.txt");
        // With -4 each line is a W E N S box; its centre, 149.0 -45.0, sits on the third vertex.
        assertEquals("148.9 149.1 -44.9 -45.1 " + both + "\n", r.out);
        // With no point file, standard input is read. The first vertex is 0 m along the line.
        r = Mains.run(dir, "147.0 -43.0\n", 60, RibbonPlot.class.getName(), "track.mif");
        assertEquals("147.0 -43.0 0\n", r.out);
    }
}
