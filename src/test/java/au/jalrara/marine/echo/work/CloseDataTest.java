/*
 * Runs CloseData twice in its own process on small text files. The first run takes a point list, a
 * 20 m distance and the output folder out, and must write only records a and b to the file for
 * that point. The second run takes -L with a segment list, "-" and -P, and its output is read from
 * the process's standard output; the fourth line's sixth tab field must be record d, with about
 * 11.1 m in the field before it.
 */
package au.jalrara.marine.echo.work;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.jalrara.marine.test.Mains;

public class CloseDataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheDataNearEachPointAndSegment() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "loc.txt").toPath(), "147.0 -42.0\n".getBytes("UTF-8"));
        Files.write(new File(dir, "seg.txt").toPath(), "147.0,-42.0,147.01,-42.0\n".getBytes("UTF-8"));
        // b is 8 m east of the point, c 830 m east (at the segment's end), d 11 m off the segment
        Files.write(new File(dir, "data.txt").toPath(),
            "147.0 -42.0 a\n147.0001 -42.0 b\n147.01 -42.0 c\n147.005 -42.0001 d\n"
                .getBytes("UTF-8"));
        Mains.Result r = Mains.run(dir, null, 60, CloseData.class.getName(), "loc.txt",
            "data.txt", "20", "out");
        assertEquals(r.err, 0, r.code);
        // The output file's name joins the point's longitude and latitude with the distance,
        // 147.0_-42.0_20.0; c and d lie too far from the point to appear.
        assertEquals("147.0 -42.0 a\n147.0001 -42.0 b\n", new String(
            Files.readAllBytes(new File(dir, "out/147.0_-42.0_20.0").toPath()), "UTF-8"));
        r = Mains.run(dir, null, 60, CloseData.class.getName(), "-L", "seg.txt", "data.txt",
            "20", "-", "-P");
        String[] lines = r.out.split("\\R");
        assertEquals(4, lines.length);
        String[] d = lines[3].split("\t");
        assertEquals("147.005 -42.0001 d", d[5]);
        // d lies 0.0001 degree of latitude off the segment, about 11.1 m, which matches the value
        // checked here.
        assertEquals(11.1, Double.parseDouble(d[4]), 0.1);
    }
}
