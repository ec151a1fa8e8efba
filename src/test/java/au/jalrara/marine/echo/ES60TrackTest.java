/*
 * Runs ES60Track once over four copies of one EK60 file, each preceded by different options, and
 * then over a hand-built file, with -O collecting every position line in one list file. The test
 * then checks the count, order, fields and separators of chosen lines.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.echo.data.es60.RawFiles;
import au.jalrara.marine.test.Mains;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ES60TrackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each output form in turn; with -G -R2 an RMC between two GGAs does not move the window. */
    @Test
    public void listsPositionsInEachForm() throws Exception {
        File a = RawFiles.ek60(new File(tmp.newFolder("cruise1"), "a.raw"));
        // b.raw is written datagram by datagram: a configuration first, then a GGA, an RMC and a
        // second GGA, so the RMC falls between two GGA fixes.
        File b = new File(tmp.getRoot(), "b.raw");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(b))) {
            RawFiles.datagram(out, "CON0", RawFiles.T0, RawFiles.con0("A"));
            RawFiles.datagram(out, "NME0", RawFiles.T0 + 1000, RawFiles.GGA.getBytes("US-ASCII"));
            RawFiles.datagram(out, "NME0", RawFiles.T0 + 3500, RawFiles.RMC.getBytes("US-ASCII"));
            RawFiles.datagram(out, "NME0", RawFiles.T0 + 4000, RawFiles.GGA.getBytes("US-ASCII"));
        }
        File list = new File(tmp.getRoot(), "list.txt");
        Mains.Result r = Mains.run(tmp.getRoot(), null, 30, ES60Track.class.getName(), "-O" + list.getPath(),
            a.getPath(), "-N", a.getPath(), "-CS", a.getPath(), "-M", a.getPath(), "-G", "-R2", b.getPath());
        assertEquals(r.err, 0, r.code);
        String[] lines = java.nio.file.Files.readAllLines(list.toPath()).toArray(new String[0]);
        // Nine lines in all; the joined list is the message, so a wrong count shows every line.
        assertEquals(String.join("\n", lines), 9, lines.length);
        assertEquals("a.raw\t2020-03-15 12:35:19\t" + RawFiles.GGA.trim(), lines[0]);
        assertEquals("cruise1\ta.raw\t2020-03-15 12:35:20.000\t-42.841833\t147.254333\t2020-03-15\t12:35:20.000\t"
            + RawFiles.RMC.trim(), lines[3]);
        String all = String.join("\n", lines);
        // The comma-separated form carries the same leading fields as the tab form at index 3,
        // with a further 10.50 field before the sentence.
        assertTrue(all, lines[5].startsWith("cruise1,a.raw,2020-03-15 12:35:20.000,-42.841833,147.254333,2020-03-15,"
            + "12:35:20.000,10.50,$GPRMC"));
        assertTrue(all, lines[6].contains(",$GPRMC,"));
        // The b.raw lines come last, after all four listings of a.raw.
        assertTrue(all, lines[7].contains(",b.raw,") && lines[8].contains(",b.raw,2020-03-15 12:35:23.000,"));
    }
}
