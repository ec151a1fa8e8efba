/*
 * Reads small EK60 and EK80 .raw files that RawFiles writes, and checks what ES60File gives back:
 * the class of each datagram, its byte offset and time, the per-index offset lists and random
 * access, and the values decoded from NMEA, RAW0 and RAW3 datagrams. open must be called before
 * read, and reading past the last datagram throws EOFException. The EK80 test also checks the
 * half-float encoding and decoding used for complex samples.
 */
package au.jalrara.marine.echo.data.es60;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ES60FileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Datagrams come back typed, positioned, timed and indexed; NMEA and RAW0 values decode. */
    @Test
    public void readsEK60File() throws Exception {
        File raw = RawFiles.ek60(tmp.newFile("a.raw"));
        assertTrue(ES60File.isES60File(raw));
        assertFalse(ES60File.isES80File(raw));
        ES60File f = new ES60File(raw);
        f.open(true);
        assertTrue(f.swap());
        assertArrayEquals(new String[] {"GPT  38 kHz 009072033fa2 1-1 ES38B"}, f.getChannelNames());
        // Six datagrams in file order: config, NMEA, ping, NMEA, ping, and a last datagram read as
        // plain ES60Record because its type has no class of its own.
        Class<?>[] types = {ES60CON.class, ES60NMEA.class, ES60RAW0.class, ES60NMEA.class, ES60RAW0.class,
            ES60Record.class};
        // The byte offset at which each datagram starts in the layout RawFiles writes, and its
        // time in milliseconds after T0. Any change to that layout shifts these values.
        long[] pos = {0, 856, 946, 1438, 1527, 1819};
        long[] dt = {0, 0, 500, 1000, 1500, 2000};
        ES60Record[] r = new ES60Record[6];
        for (int i = 0; i < 6; i++) {
            r[i] = f.read();
            assertEquals(types[i], r[i].getClass());
            assertEquals(pos[i], r[i].getFilePointer());
            assertEquals(RawFiles.T0 + dt[i], r[i].getTime().getTime());
        }
        // The end of the file is signalled by EOFException, not by a null record.
        try {
            f.read();
            fail("no EOF");
        } catch (EOFException expected) {
        }
        // getEnd equals the time of the last datagram, 2000 ms after T0.
        assertEquals(RawFiles.T0 + 2000, f.getEnd().getTime());
        // Index 0 holds the offsets of the two NMEA datagrams and index 1 those of the two
        // channel-1 pings. read(offset) reads the datagram that starts at such an offset.
        assertArrayEquals(new long[] {856, 1438}, f.getIndex(0));
        assertArrayEquals(new long[] {946, 1527}, f.getIndex(1));
        assertEquals(ES60RAW0.class, f.read(946).getClass());

        ES60NMEA gga = (ES60NMEA) r[1];
        ES60NMEA rmc = (ES60NMEA) r[3];
        assertEquals(4671297, gga.getSentence());
        assertTrue(gga.hasPos() && gga.hasTime() && !gga.hasDate());
        assertEquals(-42.8416667, gga.getLatitude(), 1e-6);
        assertEquals(147.2541667, gga.getLongitude(), 1e-6);
        // The modulus keeps only the time of day, because this GGA sentence has no date.
        assertEquals(45319000, gga.getNmeaTime().getTime() % 86400000);
        assertEquals(RawFiles.GGA.trim(), gga.toString());
        assertTrue(rmc.hasDate());
        assertEquals(RawFiles.T0 + 1000, rmc.getNmeaTime().getTime());
        // A CSV row written by toCSVString and parsed back by fromCSV must keep the position, the
        // NMEA time and the datagram time.
        ES60NMEA back = ES60NMEA.fromCSV(f, rmc.toCSVString(",", false, false).split(","));
        assertEquals(rmc.getLatitude(), back.getLatitude(), 1e-6);
        assertEquals(rmc.getNmeaTime(), back.getNmeaTime());
        assertEquals(rmc.getTime(), back.getTime());

        ES60RAW0 ping = (ES60RAW0) r[2];
        assertEquals(1, ping.getChannel());
        assertEquals(100, ping.getCount());
        // Index 99 is the last of the 100 samples. Index 100 lies past the count and reads as 0
        // instead of throwing.
        assertEquals(-5990, ping.getPowerByIndex(99));
        assertEquals(0, ping.getPowerByIndex(100));
        assertEquals(19.2, ping.getMaxRange(), 1e-4);
        assertEquals(-52.60916, ping.getSv(10.0), 1e-4);
        // 1000 m is past the 19.2 m maximum range, so Sv there is NaN.
        assertTrue(Double.isNaN(ping.getSv(1000.0)));
        assertEquals(-5000, ((ES60RAW0) r[4]).getPower()[0]);
        f.close();
    }

    /** An EK80 file reads through the ES80 classes with its parameters attached to the pings. */
    @Test
    public void readsEK80File() throws Exception {
        File raw = RawFiles.ek80(tmp.newFile("c.raw"));
        assertTrue(ES60File.isES80File(raw));
        ES60File f = new ES60File(raw);
        f.open(true);
        // The EK80 file gives no config object, yet its channel names are still read.
        assertNull(f.getConfig());
        assertArrayEquals(new String[] {"WBT 1-1 ES38-7"}, f.getChannelNames());
        ES60Record r;
        // Skips the other datagrams up to the first RAW3 ping; a file without one would end this
        // loop with EOFException.
        do {
            r = f.read();
        } while (!(r instanceof ES80RAW3));
        ES80RAW3 ping = (ES80RAW3) r;
        // the sum of samples 0 to 9 is the same read from the bytes and once parsed
        assertEquals(-50450, ping.getSum(0, 10));
        assertEquals(1, ping.getChannel());
        assertEquals(0, ping.getDouble("PulseForm"), 0);
        assertTrue(Double.isFinite(ping.getSv(10)));
        assertEquals(-50450, ping.getSum(0, 10));
        // Each of the two indices holds exactly one offset in this file.
        assertEquals(1, f.getIndex(1).length);
        assertEquals(1, f.getIndex(0).length);
        // half floats, used by complex EK80 samples: normal, subnormal, rounding and infinity
        ping.data_ = new byte[2];
        // Each value is exact in half precision: 0x1p-20 lies below the smallest normal (2^-14),
        // and 65504 is the largest finite value.
        for (float v : new float[] {-2.5f, 0x1p-20f, 65504f, Float.POSITIVE_INFINITY}) {
            ping.encodeFloat16(0, v);
            assertEquals(v, ping.decodeFloat16(0), 0);
        }
        // 1.0004883f is 1 + 2^-11, exactly halfway between 1 and the next half float 1 + 2^-10.
        // The tie rounds to the even value 1.0.
        ping.encodeFloat16(0, 1.0004883f);
        assertEquals(1.0f, ping.decodeFloat16(0), 0);
    }
}
