/*
 * Builds a small SEG-Y file in memory and checks SEGYDump's tab-separated line for the second
 * trace, first with IEEE float samples and then with the same samples rewritten as IBM floats.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.jalrara.marine.test.Mains;

public class SEGYDumpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a SEG-Y file of two traces of 3 samples of 1000 us (IEEE floats 1, 2.5, -3) at
     * 147.5 and 147.6 E, 42.25 S.
     */
    public static File segy(File dir) throws Exception {
        // 3600 bytes of textual and binary file header, then per trace a 240 byte header and three
        // 4-byte samples, 252 bytes each.
        ByteBuffer b = ByteBuffer.allocate(3600 + 2 * (240 + 12));
        b.put(0, (byte) 'C');
        // binary header: 3 samples of 1000 us, format 5 (IEEE float)
        b.putShort(3216, (short) 1000).putShort(3220, (short) 3).putShort(3224, (short) 5);
        for (int t = 0; t < 2; t++) {
            int s = 3600 + t * 252;
            b.putInt(s, t + 1);
            // scalar -10000, source x and y, coordinate units 3 (degrees)
            b.putShort(s + 70, (short) -10000).putInt(s + 72, 1475000 + t * 1000)
                .putInt(s + 76, -422500).putShort(s + 88, (short) 3);
            // Trace header fields at their SEG-Y places: delay of 2 ms at 108, 3 samples at 114,
            // interval of 1000 us at 116.
            b.putShort(s + 108, (short) 2).putShort(s + 114, (short) 3).putShort(s + 116, (short) 1000);
            b.putFloat(s + 240, 1f).putFloat(s + 244, 2.5f).putFloat(s + 248, -3f);
        }
        File file = new File(dir, "small.segy");
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    public void dumpsEachTrace() throws Exception {
        File file = segy(tmp.getRoot());
        Mains.Result r = Mains.run(tmp.getRoot(), null, 60, SEGYDump.class.getName(), file.getPath());
        assertEquals(r.err, 0, r.code);
        String[] lines = r.out.split("\\R");
        assertEquals(3, lines.length);
        // With scalar -10000 the second trace's source x 1476000 divides to 147.6 and its y
        // -422500 to -42.25; the three sample values close the line.
        assertEquals("147.6\t-42.25\t2\t2000\t1000\t1.5\t3.75\t3\t1.0\t2.5\t-3.0\t", lines[2]);
    }

    /** IBM floats (format 1) give the same values, each trace read from its own offset. */
    @Test
    public void dumpsIbmFloatTraces() throws Exception {
        File file = segy(tmp.getRoot());
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        b.putShort(3224, (short) 1);
        for (int s = 3600 + 240; s < b.capacity(); s += 252) {
            // IBM hex floats: 0x41100000 is 16 x 1/16 = 1.0, 0x41280000 is 16 x 0x28/256 = 2.5,
            // and 0xC1300000 sets the sign bit on 16 x 0x30/256 = 3, giving -3.
            b.putInt(s, 0x41100000).putInt(s + 4, 0x41280000).putInt(s + 8, 0xC1300000);
        }
        Files.write(file.toPath(), b.array());
        Mains.Result r = Mains.run(tmp.getRoot(), null, 60, SEGYDump.class.getName(), file.getPath());
        assertEquals(r.err, 0, r.code);
        assertEquals("147.6\t-42.25\t2\t2000\t1000\t1.5\t3.75\t3\t1.0\t2.5\t-3.0\t", r.out.split("\\R")[2]);
    }
}
