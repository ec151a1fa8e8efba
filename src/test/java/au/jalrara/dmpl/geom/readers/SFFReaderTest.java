/*
 * Checks that SFFReader reads a text file with one geometry per line into a ShapeManager, holding
 * points, polylines and polygons apart. A file that holds a line with an unknown keyword makes the
 * constructor throw IOException, and isValid is expected to reject plain text.
 */
package au.jalrara.dmpl.geom.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SFFReaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Each call makes a new file in the rule's temporary folder, which is removed after the test,
     * so names must differ within a test.
     */
    private File write(String name, String text) throws IOException
    {
        File f = tmp_.newFile(name);
        Files.write(f.toPath(), text.getBytes("US-ASCII"));
        return f;
    }

    /** Each line's geometry is read, each polygon ring apart; a line that is no geometry fails. */
    @Test
    public void readsOneGeometryPerLine() throws IOException
    {
        // The input mixes a '#' line, a blank line and a lower-case keyword with no space before
        // its bracket, so the asserts below also prove that these lines are skipped or accepted.
        File f = write("small.sff", "# harbour\nPOINT (147.3 -42.9)\n\nlinestring(147 -43, 148 -43, 148 -44)\n"
            + "POLYGON ((0 0, 4 0, 4 4, 0 0), (1 1, 2 1, 2 2, 1 1))\n");
        assertTrue(SFFReader.isValid(f.getPath()));
        ShapeManager shapes = new SFFReader(f.getPath());
        assertEquals(-42.9, shapes.getPoints().getPoint(0).y, 0);
        assertEquals(3, shapes.getPolylines().getPolyline(0).npoints);
        // The polygon's two rings count as two polygons, and ring 1, (1 1, 2 1, 2 2, 1 1), has 2.0
        // as its second x.
        assertEquals(2, shapes.getPolygons().numberPolygons());
        assertEquals(2.0, shapes.getPolygons().getPolygon(1).xpoints[1], 0);

        // The first line is a valid point, so the IOException must come from the CIRCLE line: an
        // unreadable line fails the whole file and is not skipped.
        File bad = write("bad.sff", "POINT (1 2)\nCIRCLE (1 2, 3)\n");
        try
        {
            new SFFReader(bad.getPath());
            fail("read a circle");
        }
        catch (IOException expected)
        {
            // expected
        }
        assertFalse(SFFReader.isValid(write("text.sff", "hello\n").getPath()));
    }
}
