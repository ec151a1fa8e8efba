package au.jalrara.marine.echo.work;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.dataview.loaders.MIFLine;
import au.jalrara.marine.test.Mains;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MifArea keeps the MIF objects larger than a threshold and writes them as a MIF/MID pair.
 */
public class MifAreaTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Of a 0.1 degree box, a tiny triangle and a straight line only the box passes 1 km2; the
     * output declares its two columns and reads back as the same box with its attributes.
     * @throws Exception on failure
     */
    @Test
    public void keepsOnlyLargeObjects() throws Exception {
        File dir = tmp_.getRoot();
        // The box is 0.1 degree each way at 43 S, about 11.1 km by 8.1 km, or some 90 km2. The
        // triangle's legs are 0.001 degree, about 111 m by 81 m, so it covers some 4 500 m2. The
        // line has no area.
        Files.writeString(new File(dir, "in.mif").toPath(), String.join("\n",
            "Version 300", "Delimiter \",\"", "Columns 2", "  name Char(20)", "  depth Float", "Data",
            "Region 1", " 4", "147.0 -43.0", "147.1 -43.0", "147.1 -43.1", "147.0 -43.1",
            "Region 1", " 3", "147.0 -43.0", "147.001 -43.0", "147.001 -43.001",
            "Pline 3", "147.0 -43.0", "147.1 -43.0", "147.2 -43.0", ""));
        // One MID row per object, in the order of the objects in the MIF file.
        Files.writeString(new File(dir, "in.mid").toPath(), "\"big\",10\n\"small\",20\n\"line\",30\n");

        // The threshold is in square metres (1e6 is 1 km2), and "out" is the base name of out.mif
        // and out.mid in the working folder.
        Mains.Result r = Mains.run(dir, null, 60, MifArea.class.getName(), "1e6", "out", "in.mif");
        assertEquals(r.err, 0, r.code);
        String mif = Files.readString(new File(dir, "out.mif").toPath());
        assertEquals(mif, true, mif.contains("Columns 2\n"));
        // Only the box's row is left, and its Char value is written without quotes.
        assertEquals("big,10\n", Files.readString(new File(dir, "out.mid").toPath()));

        MIFLine[] back = MIFLine.read(new File(dir, "out.mif"));
        assertEquals(1, back.length);
        // Index 2 is the box's third corner, 147.1 -43.1.
        assertEquals(147.1, back[0].xpoints[2], 1e-9);
        assertEquals(-43.1, back[0].ypoints[2], 1e-9);
        // getData(2) gives the second column, the depth.
        assertEquals("10", back[0].getData(2));
    }
}
