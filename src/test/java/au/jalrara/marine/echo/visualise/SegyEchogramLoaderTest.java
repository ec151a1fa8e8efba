package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.test.Gui;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The SEG-Y viewer, started as a program, shows a chosen file's traces and their track. */
public class SegyEchogramLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTracesAndTrack() throws Exception {
        // binary header: 3 samples of 1000 us, format 5 (IEEE float); traces at 147.5 and 147.6 E
        ByteBuffer b = ByteBuffer.allocate(3600 + 2 * (240 + 12));
        b.putShort(3216, (short) 1000).putShort(3220, (short) 3).putShort(3224, (short) 5);
        for (int t = 0; t < 2; t++) {
            int s = 3600 + t * 252;
            b.putInt(s, t + 1);
            b.putShort(s + 70, (short) -10000).putInt(s + 72, 1475000 + t * 1000)
                .putInt(s + 76, -422500).putShort(s + 88, (short) 3);
            b.putShort(s + 114, (short) 3).putShort(s + 116, (short) 1000);
            b.putFloat(s + 240, 1f).putFloat(s + 244, 0.1f).putFloat(s + 248, -3f);
        }
        File file = new File(tmp.getRoot(), "small.segy");
        Files.write(file.toPath(), b.array());
        System.setProperty("echo.coast", new File("coast/world.cst").getAbsolutePath());
        SegyEchogramLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("CSIRO Marine Research SEGY Files", 20);
        try {
            SegyEchogramLoader loader = Echograms.find(frame.getContentPane(), SegyEchogramLoader.class);
            Echograms.showLeft(frame, loader.echogram_);
            Gui.press(frame, "Browse");
            Echograms.choose(file);
            Echograms.await("the track", () -> loader.trackLayer_ != null && loader.trackLayer_.getNumberSets() == 1);
            GeoPolyline track = loader.trackLayer_.getPolylineSet(0).getPolyline(0);
            assertEquals(2, track.numberPoints());
            assertEquals(147.6, track.xpoints[1], 1e-9);
            Echograms.await("two traces", () -> Echograms.pings(loader.echogram_).length == 2);
            Ping trace = Echograms.pings(loader.echogram_)[0];
            assertEquals(3, trace.getMaxRange() - trace.getMinRange(), 1);
        } finally {
            frame.dispose();
            System.clearProperty("echo.coast");
        }
    }
}
