/*
 * Writes a SEG-Y file with SEGYDumpTest and starts SegyEchogramLoader through its main, with
 * echo.coast pointing at the world coastline file. The test opens the file through the Browse
 * button and the file chooser. It then waits for the track layer to hold a single two-point line
 * and for the echogram to hold two traces.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.marine.echo.SEGYDumpTest;
import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.test.Gui;

import java.io.File;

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
        File file = SEGYDumpTest.segy(tmp.getRoot());
        System.setProperty("echo.coast", new File("coast/world.cst").getAbsolutePath());
        SegyEchogramLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("CSIRO Marine Research SEGY Files", 20);
        try {
            SegyEchogramLoader loader = Gui.all(frame.getContentPane(), SegyEchogramLoader.class).get(0);
            // The echogram side is widened first, so the display has room for traces before the
            // file is opened.
            Echograms.showLeft(frame, loader.echogram_);
            Gui.press(frame, "Browse");
            Gui.choose(null, null, file);
            // trackLayer_ may still be null, so it is checked before its sets are counted.
            Gui.waitFor("the track", 30, () -> loader.trackLayer_ != null && loader.trackLayer_.getNumberSets() == 1);
            GeoPolyline track = loader.trackLayer_.getPolylineSet(0).getPolyline(0);
            assertEquals(2, track.numberPoints());
            assertEquals(147.6, track.xpoints[1], 1e-9);
            Gui.waitFor("two traces", 30, () -> Echograms.pings(loader.echogram_).length == 2);
            Ping trace = Echograms.pings(loader.echogram_)[0];
            assertEquals(3, trace.getMaxRange() - trace.getMinRange(), 1);
        } finally {
            frame.dispose();
            System.clearProperty("echo.coast");
        }
    }
}
