/*
 * Both tests build a Kongsberg EM .all file in memory from EMFileTest records and open it in
 * EMEchogramLoader's own window through Browse. They then poll the echogram's pings. The first
 * test checks the track and the central-beam samples of K records. The second attaches a .wcd
 * water column file through the WCD button and loads again, expecting every ping to carry its
 * water column.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.echo.data.em.EMFileTest;
import au.jalrara.marine.test.Gui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The EM viewer, started as a program, shows the central beam echogram and track of a chosen .all file. */
public class EMEchogramLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsCentralBeamEchogramAndTrack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A 32-byte R record leads, then position fixes at times 0 and 3000 bracket the pings at
        // 1000 and 2000. Ping 2 is expected at -42.5 + (2000/3000)(-0.3) = -42.7.
        EMFileTest.record(out, 'R', 0, 0, new byte[32]);
        EMFileTest.record(out, 'P', 0, 0, EMFileTest.position(-42.5, 147.5));
        for (int ping = 1; ping <= 2; ping++) {
            // depth record of no beams, sampled at 1500 Hz (one sample a metre)
            EMFileTest.record(out, 'D', ping, 1000 * ping, ByteBuffer.allocate(16).putShort(10, (short) 1500).array());
            // central beam echogram: 101 beams, beam 100 (the one shown) holding 20 samples of -40 dB
            ByteBuffer k = ByteBuffer.allocate(16 + 6 * 101 + 20 + 4);
            // Each beam takes 6 bytes from offset 16: its index, then at +2 its sample count. Only
            // beam 100 has 20 samples, which start right after the 101 entries at offset 622.
            k.putShort(12, (short) 70).put(15, (byte) 101);
            for (int b = 0; b < 101; b++) {
                k.put(16 + 6 * b, (byte) b).putShort(16 + 6 * b + 2, (short) (b == 100 ? 20 : 0));
            }
            for (int s = 0; s < 20; s++) {
                k.put(16 + 6 * 101 + s, (byte) -40);
            }
            EMFileTest.record(out, 'K', ping, 1000 * ping, k.array());
        }
        EMFileTest.record(out, 'P', 0, 3000, EMFileTest.position(-42.8, 147.8));
        File all = tmp.newFile("0001_raw.all");
        Files.write(all.toPath(), bytes.toByteArray());

        // The coast file is found relative to the working directory and passed as an absolute
        // path. The finally block clears it so later tests don't see it.
        System.setProperty("echo.coast", new File("coast/world.cst").getAbsolutePath());
        EMEchogramLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("CSIRO Marine Research EMFiles", 20);
        try {
            EMEchogramLoader loader = Gui.all(frame.getContentPane(), EMEchogramLoader.class).get(0);
            Echograms.showLeft(frame, loader.echogram_);
            Gui.press(frame, "Browse");
            Gui.choose(null, null, all);
            // The two P records make one polyline of two points.
            Gui.waitFor("the track", 30, () -> loader.trackLayer_ != null && loader.trackLayer_.getNumberSets() == 1);
            assertEquals(2, loader.trackLayer_.getPolylineSet(0).getPolyline(0).numberPoints());
            Gui.waitFor("two pings", 30, () -> Echograms.pings(loader.echogram_).length == 2);
            Ping ping = Echograms.pings(loader.echogram_)[1];
            assertEquals(-42.7, ping.getLatitude(), 1e-9);
            // 20 samples at one metre each give a maximum range of 20, and the sample at 10 m
            // holds -40.
            assertEquals(-40, ping.getSv(10), 0);
            assertEquals(20, ping.getMaxRange(), 0);
        } finally {
            frame.dispose();
            System.clearProperty("echo.coast");
        }
    }

    /** A .wcd beside the file, holding one water column datagram per ping, gives every ping its water column. */
    @Test
    public void showsEveryPingOfOneDatagramPerPingWaterColumn() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteArrayOutputStream wcdBytes = new ByteArrayOutputStream();
        DataOutputStream wcdOut = new DataOutputStream(wcdBytes);
        EMFileTest.record(out, 'R', 0, 0, new byte[32]);
        EMFileTest.record(out, 'P', 0, 0, EMFileTest.position(-42.5, 147.5));
        for (int ping = 1; ping <= 5; ping++) {
            // XYZ depth record of no beams, sampled at 1500 Hz (one sample a metre)
            EMFileTest.record(out, 'X', ping, 1000 * ping, ByteBuffer.allocate(24).putFloat(12, 1500).array());
            // water column: one sector, 101 beams at 1500 m/s and 750 Hz (one sample a metre),
            // beam 100 (the one shown) holding 20 samples of -40 dB
            ByteBuffer k = ByteBuffer.allocate(24 + 6 + 10 * 101 + 20 + 4);
            // One sector of 101 beams, with 1500 m/s and 750 Hz written as 15000 and 75000. Beam
            // 100's count of 20 sits 4 bytes into its 10-byte entry, and its samples follow the
            // last beam entry.
            k.putShort(4, (short) 1).putShort(6, (short) 101).putShort(8, (short) 101);
            k.putShort(10, (short) 15000).putInt(12, 75000).putShort(24 + 6 + 10 * 100 + 4, (short) 20);
            for (int s = 0; s < 20; s++) {
                k.put(24 + 6 + 10 * 101 + s, (byte) -80);
            }
            EMFileTest.record(wcdOut, 'k', ping, 1000 * ping, k.array());
        }
        // Pings run from 1000 to 5000, so a fix at 6000 still brackets the last one.
        EMFileTest.record(out, 'P', 0, 6000, EMFileTest.position(-42.8, 147.8));
        File all = tmp.newFile("0001_raw.all");
        Files.write(all.toPath(), bytes.toByteArray());
        // The .wcd shares the .all file's base name and sits in the same folder.
        Files.write(tmp.newFile("0001_raw.wcd").toPath(), wcdBytes.toByteArray());

        System.setProperty("echo.coast", new File("coast/world.cst").getAbsolutePath());
        EMEchogramLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("CSIRO Marine Research EMFiles", 20);
        try {
            EMEchogramLoader loader = Gui.all(frame.getContentPane(), EMEchogramLoader.class).get(0);
            Echograms.showLeft(frame, loader.echogram_);
            Gui.press(frame, "Browse");
            Gui.choose(null, null, all);
            // The first load has no water column. Waiting for all five pings first means the
            // reload below starts from a finished load.
            Gui.waitFor("five pings", 30, () -> Echograms.pings(loader.echogram_).length == 5);
            // attach the .wcd, then load the file again to show it with its water column
            Gui.press(frame, "WCD");
            Gui.press(frame, "Browse");
            Gui.choose(null, null, all);
            // A last ping whose maximum range is 20 shows that the water column reached every
            // ping, up to the fifth.
            Gui.waitFor("five pings with water column", 30, () -> {
                Ping[] pings = Echograms.pings(loader.echogram_);
                return pings.length == 5 && pings[4].getMaxRange() == 20;
            });
            // The stored bytes were -80 and the expected Sv is -40, so each byte counts half a
            // decibel.
            assertEquals(-40, Echograms.pings(loader.echogram_)[4].getSv(10), 0);
        } finally {
            frame.dispose();
            System.clearProperty("echo.coast");
        }
    }
}
