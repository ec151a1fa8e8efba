/*
 * Builds an EM .all file in memory through EMFileTest.record: one sound speed profile record
 * ('U'), then four pings, each a depth record ('D') and a sidescan record ('S') with the same ping
 * number and time. EMAbsorptionProfile runs on it with -sort, and its standard output must be an
 * absorption profile header followed by depth and absorption rows in depth order.
 */
package au.jalrara.marine.echo.work;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.echo.data.em.EMFileTest;
import au.jalrara.marine.test.Mains;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EMAbsorptionProfileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sound speed 1500 m/s, transducer at 0 m and a sample rate of 1500 Hz put each sidescan
     * range (samples) at the same depth in metres. A run of equal absorption keeps only its
     * shallowest and deepest entries (S25).
     */
    @Test
    public void tabulatesAbsorptionAgainstDepth() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteBuffer ssp = ByteBuffer.allocate(31);
        // ByteBuffer is big-endian by default, and these absolute puts fill a zeroed 31-byte body.
        ssp.putShort(8, (short) 2).putShort(10, (short) 1); // 2 entries, depth in cm
        // Both entries give the same speed value, 15000, one at depth 0 and one at 100000 cm.
        ssp.putInt(12, 0).putInt(16, 15000).putInt(20, 100000).putInt(24, 15000);
        EMFileTest.record(out, 'U', 0, 0, ssp.array());
        // Each pair is a sidescan range in samples and an absorption value; range 3 comes first,
        // so the unsorted order differs from the output's.
        double[][] pings = {{3, .2}, {1, .1}, {4, .2}, {2, .2}};
        for (int i = 0; i < pings.length; i++) {
            ByteBuffer depth = ByteBuffer.allocate(16);
            depth.putShort(2, (short) 15000).putShort(10, (short) 1500);
            EMFileTest.record(out, 'D', i + 1, 1000 * i, depth.array());
            ByteBuffer ss = ByteBuffer.allocate(24);
            // The absorption is stored as hundredths, so 0.2 becomes 20, and the range goes at
            // offset 4.
            ss.putShort(0, (short) Math.round(pings[i][1] * 100)).putShort(4, (short) pings[i][0]);
            EMFileTest.record(out, 'S', i + 1, 1000 * i, ss.array());
        }
        File all = tmp.newFile("0001_raw.all");
        Files.write(all.toPath(), bytes.toByteArray());

        Mains.Result r = Mains.run(null, null, 30, EMAbsorptionProfile.class.getName(), "-sort",
            all.getPath());
        assertEquals(r.err, 0, r.code);
        // Sorted by depth, the rows are 1 (0.1), 2, 3 and 4 (all 0.2); the equal run from 2 to 4
        // keeps only its ends, so depth 3 is dropped.
        assertEquals("( Absorption 1.01 4 200001010000 0.000000 0.000000 -1 0 0 Reconstruct PE 3 )\n"
            + "1.0\t0.1\n2.0\t0.2\n4.0\t0.2\n", r.out);
    }
}
