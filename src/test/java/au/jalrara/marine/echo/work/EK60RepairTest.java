/*
 * Builds raw files out of fake telegrams and runs EK60Repair on them in a separate process. The
 * expected output is built with the same helper from only the intact telegrams. The first test
 * also runs the program a second time onto the output it just wrote and expects exit code 2.
 */
package au.jalrara.marine.echo.work;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Mains;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EK60RepairTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the length as four little-endian bytes, then payload bytes 0, 1, 2 and so on, then
     * the trailer as four bytes; with a length of -1 the payload loop writes nothing and the
     * length bytes are all 0xFF.
     */
    private static void telegram(ByteArrayOutputStream out, int length, int trailer) {
        int[] lens = {length, trailer};
        for (int pass = 0; pass < 2; pass++) {
            for (int b = 0; b < 4; b++) {
                // Shifts of 0, 8, 16 and 24 bits, with write keeping only the low 8 bits, put the
                // least significant byte first.
                out.write(lens[pass] >> (8 * b));
            }
            if (pass == 0) {
                for (int i = 0; i < length; i++) {
                    // write keeps the low 8 bits, so a 300-byte payload wraps back to 0 after 255.
                    out.write(i);
                }
            }
        }
    }

    /** Copies whole telegrams, mends a wrong trailer, drops the broken last one. */
    @Test
    public void copiesTelegramsUpToTheFirstBrokenOne() throws Exception {
        ByteArrayOutputStream good = new ByteArrayOutputStream();
        telegram(good, 300, 300);
        telegram(good, 12, 12);
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        telegram(src, 300, 300);
        // Its trailer of 99 does not match its length; the expected output has 12 there, so the
        // copy must mend it.
        telegram(src, 12, 99);
        // The first 20 bytes of a valid stream are a length of 300 and only 16 payload bytes, so
        // this telegram is too short and must be dropped.
        src.write(good.toByteArray(), 0, 20); // a telegram cut short
        File in = tmp.newFile("in.raw");
        Files.write(in.toPath(), src.toByteArray());
        File out = new File(tmp.getRoot(), "out.raw");

        Mains.Result r = Mains.run(null, null, 30, EK60Repair.class.getName(), in.getPath(),
            out.getPath());
        assertEquals(0, r.code);
        assertArrayEquals(good.toByteArray(), Files.readAllBytes(out.toPath()));

        r = Mains.run(null, null, 30, EK60Repair.class.getName(), in.getPath(), out.getPath());
        assertEquals("an existing destination is refused", 2, r.code);
    }

    /** A damaged length field (-1) ends the copy after the telegrams before it. */
    @Test
    public void stopsAtADamagedLength() throws Exception {
        ByteArrayOutputStream good = new ByteArrayOutputStream();
        telegram(good, 300, 300);
        ByteArrayOutputStream src = new ByteArrayOutputStream();
        telegram(src, 300, 300);
        // The damaged telegram is the length bytes 0xFF four times followed by a trailer of 12,
        // with no payload.
        telegram(src, -1, 12);
        File in = tmp.newFile("in.raw");
        Files.write(in.toPath(), src.toByteArray());
        File out = new File(tmp.getRoot(), "out.raw");

        assertEquals(0, Mains.run(null, null, 30, EK60Repair.class.getName(), in.getPath(), out.getPath()).code);
        assertArrayEquals(good.toByteArray(), Files.readAllBytes(out.toPath()));
    }
}
