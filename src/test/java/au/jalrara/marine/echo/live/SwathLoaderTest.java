package au.jalrara.marine.echo.live;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SwathLoader as a DataView tab from a program, receiving EM datagrams over loopback UDP.
 */
public class SwathLoaderTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * On the program's port, two position datagrams make the ship's track; a depth datagram
     * between them, heading east with its outer beams 100 m to port and starboard, is placed at
     * the interpolated position with its coverage 100 m north (port), 200 m north (twice) and
     * 100 m south (starboard).
     * @throws Exception on failure
     */
    @Test
    public void dataViewTracksShipAndSwathCoverage() throws Exception {
        int port;
        // The probe only finds a free UDP port and is closed, so the loader can bind it.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        File program = tmp_.newFile("swath.properties");
        Files.write(program.toPath(), List.of("loaders=sw", "sw.class=" + SwathLoader.class.getName(),
            "sw.port=" + port, "sw.start=true", "sw.track0.show=true", "sw.track1.show=true",
            "sw.track2.show=true", "sw.track4.show=true"));
        DataView view = Views.start("-Dprogram=" + program.getPath());
        try (DatagramSocket em = new DatagramSocket()) {
            SwathLoader sw = Gui.all(view, SwathLoader.class).get(0);
            Gui.waitFor("the listener", 5, () -> sw.listener_ != null);
            // This pause comes after the listener appears, because a datagram sent before the
            // socket is receiving is dropped.
            Thread.sleep(200);
            // The depth datagram at 500 ms falls halfway between the positions at 0 and 1000 ms,
            // so its longitude is 147.5005.
            for (byte[] d : new byte[][] {position(1, 0, 147.5), depth(2, 500), position(3, 1000, 147.501)}) {
                em.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), port));
                Thread.sleep(50);
            }
            Gui.waitFor("the coverage", 5, () -> sw.tracks_[4].points_.size() == 1);
            assertEquals(2, sw.tracks_[0].points_.size());
            GeoPoint p = sw.tracks_[1].points_.get(0);
            GeoPoint p2 = sw.tracks_[2].points_.get(0);
            GeoPoint s = sw.tracks_[4].points_.get(0);
            assertEquals(147.5005, p.x, 1e-9);
            assertEquals(147.5005, s.x, 1e-9);
            double m = 1852 * 60;
            // Heading east, port is north. The outer beams at 100 m across put the coverage 100 m
            // north and 100 m south of 43S, with track 2 at twice that.
            assertEquals(100, (p.y + 43) * m, 2);
            assertEquals(200, (p2.y + 43) * m, 4);
            assertEquals(-100, (s.y + 43) * m, 2);
            Gui.onEdt(sw.startButton_::doClick);
            Gui.waitFor("the reader to stop", 5, () -> "Start".equals(sw.startButton_.getText()));
        } finally {
            Views.close(view);
        }
    }

    /** @return the 16-byte header of an EM datagram of a type, count and time (ms after 12:00) */
    private static ByteBuffer header(int size, char type, int count, int millis) {
        // ByteBuffer defaults to big-endian, so every field is written in that order. 43200000 ms
        // is 12 hours, which is noon.
        ByteBuffer b = ByteBuffer.allocate(16 + size);
        b.put((byte) 2).put((byte) type).putShort((short) 300).putInt(20240101).putInt(43200000 + millis)
            .putShort((short) count).putShort((short) 100);
        return b;
    }

    /** @return a position datagram at 43S, heading east */
    private static byte[] position(int count, int millis, double lon) {
        byte[] nmea = "$GPGGA".getBytes(StandardCharsets.US_ASCII);
        // The 18 bytes are two ints, four shorts and two bytes, then the NMEA text, then 2
        // trailing zero bytes.
        ByteBuffer b = header(18 + nmea.length + 2, 'P', count, millis);
        // Latitude is written in units of 1/20,000,000 degree and longitude in units of
        // 1/10,000,000 degree.
        b.putInt(-43 * 20000000).putInt((int) Math.round(lon * 1e7)).putShort((short) 1).putShort((short) 500)
            .putShort((short) 9000).putShort((short) 9000).put((byte) 0).put((byte) nmea.length).put(nmea);
        return b.array();
    }

    /** @return a depth datagram of two beams 100 m to port and starboard, heading east */
    private static byte[] depth(int count, int millis) {
        // A 12-byte block of three shorts, four bytes and one short comes first, then two 16-byte
        // beams, then 4 trailing zero bytes.
        ByteBuffer b = header(12 + 2 * 16 + 4, 'D', count, millis);
        b.putShort((short) 9000).putShort((short) 15000).putShort((short) 500).put((byte) 2).put((byte) 2)
            .put((byte) 10).put((byte) 1).putShort((short) 0);
        for (int across : new int[] {-10000, 10000}) {
            // Across-track is in centimetres: -10000 is 100 m to port and 10000 is 100 m to
            // starboard. The skip fills each beam to 16 bytes.
            b.putShort((short) 5000).putShort((short) across).putShort((short) 0);
            b.position(b.position() + 10);
        }
        return b.array();
    }
}
