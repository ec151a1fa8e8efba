/*
 * Runs ASL as a program on two channels of Sv CSV exports and reads the single raw file it writes
 * back through ES60File. The first record must be a configuration with two channels. Then come
 * pings alternating between channel 1 and channel 2 in time order, until end of file.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.echo.data.es60.ES60CON;
import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.ES60RAW0;
import au.jalrara.marine.echo.data.es60.ES60Record;
import au.jalrara.marine.test.Mains;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ASLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two interleaved channels go into one raw file, in time order, with their Sv recoverable. */
    @Test
    public void convertsSvCsvToRaw() throws Exception {
        File in = tmp.newFolder("in");
        File out = tmp.newFolder("out");
        for (int c = 0; c < 2; c++) {
            StringBuilder sb = new StringBuilder("Ping_date,Ping_time,Ping_milliseconds,Range_start,Range_stop,"
                + "Sample_count\n");
            for (int p = 0; p < 3; p++) {
                // Channel 0 pings at whole seconds 19, 20 and 21 and channel 1 half a second
                // later, so in time order the six pings alternate between the files.
                sb.append("2020-03-15,12:35:").append(19 + p).append(c == 0 ? ",000" : ",500").append(",0,3.84,20");
                // Twenty samples from -60, falling by 0.5 each: sample 10 is -60 - 5 = -65, the
                // value checked after conversion.
                for (int i = 0; i < 20; i++) sb.append(',').append(-60 - 0.5 * i);
                sb.append('\n');
            }
            // The two names differ in their 01/02 and 038/120 parts; channel 2 reads back at
            // 120000, matching the second file's 120.
            Files.writeString(new File(in, c == 0 ? "55038_01_038.sv.csv" : "55038_02_120.sv.csv").toPath(),
                sb.toString());
        }
        // Runs ASL's main with config, the input folder and the output folder; the error text is
        // the assertion message if the exit code is not 0.
        Mains.Result r = Mains.run(tmp.getRoot(), null, 30, ASL.class.getName(), "config", in.getPath(),
            out.getPath());
        assertEquals(r.err, 0, r.code);
        File[] raw = out.listFiles();
        assertEquals(1, raw.length);
        // The name carries the first ping's date and time, 2020-03-15 12:35:19.
        assertEquals("L0000-D20200315-T123519-ASL.raw", raw[0].getName());
        ES60File f = new ES60File(raw[0]);
        ES60CON con = (ES60CON) f.read();
        assertEquals(2, con.getChannels().length);
        assertEquals(120000f, con.getFrequency(2), 0);
        int n = 0;
        try {
            for (;;) {
                ES60Record rec = f.read();
                ES60RAW0 ping = (ES60RAW0) rec;
                assertEquals(1 + n % 2, ping.getChannel());
                // Sv read back at getDepth(10) must be -65, the value written for sample index 10,
                // within 0.01.
                assertEquals(-65, ping.getSv(ping.getDepth(10)), 0.01);
                n++;
            }
        } catch (EOFException end) {
            f.close();
        }
        // Three pings from each of the two channels.
        assertEquals(6, n);
        assertTrue(f.getIndex(1) == null);
    }
}
