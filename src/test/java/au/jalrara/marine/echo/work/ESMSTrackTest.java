package au.jalrara.marine.echo.work;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.jalrara.marine.test.Mains;

public class ESMSTrackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsOneFixAMinute() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // header: DF, version, uid, rev, type, start and end day/ms, rows, index size; 256 bytes
        out.writeBytes("DF");
        out.write(new byte[] { 0, 1 });
        for (int v : new int[] { 1, 1, 0, 9000, 0, 9000, 0, 5, 0 }) {
            out.writeInt(v);
        }
        out.write(new byte[256 - out.size()]);
        // navigation records: day, ms of day, length 24, type 1500, 0, latitude, longitude (radians)
        int[] ms = { 36000000, 36030000, 36050000, 36060000, 36130000 };
        for (int i = 0; i < ms.length; i++) {
            out.writeInt(9000);
            out.writeInt(ms[i]);
            out.writeInt(24);
            out.writeInt(1500);
            out.writeInt(0);
            out.writeDouble(Math.toRadians(-42 - i * 0.001));
            out.writeDouble(Math.toRadians(147 + i * 0.001));
        }
        File file = new File(tmp.getRoot(), "nav.df");
        Files.write(file.toPath(), bytes.toByteArray());
        Mains.Result r = Mains.run(tmp.getRoot(), null, 60, ESMSTrack.class.getName(), file.getPath());
        assertEquals(r.err, 0, r.code);
        String[] lines = r.out.trim().split("\\R");
        assertEquals(3, lines.length);
        assertEquals("the first fix counts", "10 00 00.000",
            String.join(" ", java.util.Arrays.copyOfRange(lines[0].split("\t"), 3, 6)));
        String[] f = lines[1].split("\t");
        // day 9000 after 1990-01-01 is 2014-08-22
        assertEquals("2014 08 22 10 01 00.000", String.join(" ", java.util.Arrays.copyOf(f, 6)));
        assertEquals(147.003, Double.parseDouble(f[8]), 1e-9);
        assertEquals(-42.003, Double.parseDouble(f[9]), 1e-9);
    }
}
