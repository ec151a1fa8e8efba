package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.echo.data.es60.RawFiles;
import au.jalrara.marine.test.Gui;

import java.io.File;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The ES60 viewer, started as a program, shows the Sv echogram and map track of a chosen file. */
public class ES60EchogramLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An EK60 file and then an EK80 file with one fix (which is warned of) are browsed to and shown. */
    @Test
    public void showsEK60AndEK80Echograms() throws Exception {
        File ek60 = RawFiles.ek60(tmp.newFile("a.raw"));
        File ek80 = RawFiles.ek80(tmp.newFile("b.raw"));
        // Set before main and cleared in finally, so the coast file does not carry over into other
        // tests.
        System.setProperty("echo.coast", new File("coast/world.cst").getAbsolutePath());
        ES60EchogramLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("Example Ocean Lab ES60Files", 20);
        try {
            ES60EchogramLoader loader = Gui.all(frame.getContentPane(), ES60EchogramLoader.class).get(0);
            EchogramDisplay echogram = loader.echogram_;
            // the echogram side of the split opens wide enough to show pings
            Gui.waitFor("the echogram laid out", 30, () -> echogram.getDataWidth() > 2);
            Gui.press(frame, "Browse");
            Gui.choose(null, null, ek60);
            Gui.waitFor("two EK60 pings", 30, () -> Echograms.pings(echogram).length == 2);
            Ping[] pings = Echograms.pings(echogram);
            // the first ping lies half way between the two fixes
            assertEquals(-(42 + 50.505 / 60), pings[0].getLatitude(), 1e-6);
            // A non-NaN Sv at sample 5 shows that the ping carries sample values as well as a
            // position.
            assertFalse(Double.isNaN(pings[0].getSv(5)));
            // Two data sets on the map once the pings are placed.
            Gui.waitFor("the pings on the map", 30, () -> echogram.dlayer_.getNumberSets() == 2);

            Gui.press(frame, "Browse");
            Gui.choose(null, null, ek80);
            // The EK80 file has only one fix, so a Message dialog warns of it. OK is pressed
            // before the pings are awaited.
            Gui.press(Gui.window("Message", 20), "OK");
            Gui.waitFor("the EK80 ping with its Sv", 30, () -> Echograms.pings(echogram).length == 1
                && !Double.isNaN(Echograms.pings(echogram)[0].getSv(5)));
            // After the EK80 load, the channel box names that file's transceiver.
            assertEquals("WBT 1-1 ES38-7", String.valueOf(loader.channels_.getSelectedItem()));
        } finally {
            frame.dispose();
            // Runs after dispose even when an assertion fails.
            System.clearProperty("echo.coast");
        }
    }
}
