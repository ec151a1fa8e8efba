/*
 * Runs DvidMerge on a position CSV and a generated DVID file and checks the timecode appended to
 * each position line. The dvid helper writes lines with GPS and video times at the columns that
 * DvidMerge's constants name. The merge helper runs the program into a fresh output file and
 * returns its lines. The test compares a six-line run with an eight-line run.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Mains;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvidMergeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes lines of 26 comma-separated fields, all x except the GPS time and video timecode
     * columns.
     */
    private File dvid(int lines) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            String[] f = new String[26];
            java.util.Arrays.fill(f, "x");
            // GPS time every 2 s, video timecode one second a line
            f[DvidMerge.GPS_TIME] = String.format("10:00:%02d.000", 2 * i);
            f[DvidMerge.VID_TIME] = String.format("01:00:%02d", i);
            sb.append(String.join(",", f)).append('\n');
        }
        File file = tmp.newFile("dvid" + lines + ".csv");
        Files.writeString(file.toPath(), sb.toString());
        return file;
    }

    private List<String> merge(File dvid, File pos) throws Exception {
        File out = new File(tmp.getRoot(), dvid.getName() + ".out");
        Mains.Result r = Mains.run(null, null, 30, DvidMerge.class.getName(), dvid.getPath(),
            pos.getPath(), out.getPath());
        assertEquals(r.err, 0, r.code);
        return Files.readAllLines(out.toPath());
    }

    /** Each position gets the interpolated timecode; the end of the DVID file changes nothing. */
    @Test
    public void appendsTimecodeAlsoAtEndOfFile() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int t = 0; t < 100; t++) {
            // Positions every 0.1 s from 10:00:00.000 to 10:00:09.900 in the third field; %06.3f
            // pads the seconds, so 2.0 becomes 02.000.
            sb.append(String.format("a,b,2020-03-15 10:00:%06.3f,c%n", t / 10.0));
        }
        File pos = tmp.newFile("pos.csv");
        Files.writeString(pos.toPath(), sb.toString());

        // Six DVID lines run GPS time from 10:00:00 to 10:00:10 and eight run to 10:00:14; both
        // cover every position, so identical outputs show the extra lines change nothing.
        List<String> shortRun = merge(dvid(6), pos);
        List<String> longRun = merge(dvid(8), pos);
        // The first 39 characters are the four position fields plus timecode 01:00:00 for the
        // position at 10:00:00.000.
        assertEquals("a,b,2020-03-15 10:00:00.000,c,01:00:00,", shortRun.get(0).substring(0, 39));
        String line = shortRun.get(20);
        assertEquals("2020-03-15 10:00:02.000", line.split(",")[2]);
        assertEquals("01:00:01", line.split(",")[4]);
        // The DVID line's own fields follow the four position fields and the timecode, so its GPS
        // time sits at index 5 + GPS_TIME.
        assertEquals(String.format("10:00:02.000"), line.split(",")[5 + DvidMerge.GPS_TIME]);
        for (int i = 0; i < shortRun.size(); i++) {
            assertEquals(longRun.get(i), shortRun.get(i));
        }
    }
}
