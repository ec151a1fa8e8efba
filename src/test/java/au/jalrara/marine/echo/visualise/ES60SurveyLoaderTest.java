package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.data.es60.RawFiles;
import au.jalrara.marine.test.Gui;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ES60SurveyLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Writes the EK60 file of RawFiles, whose GGA and RMC make one fix at 42 50.51 S 147 15.26 E,
     * then a GGA fix at 42 51 S 147 16 E the given seconds later (under 41) and a last fix a
     * minute later at 42 51.5 S 147 16.5 E.
     */
    static File raw(File dir, int... seconds) throws Exception
    {
        // The name follows the L-D-T-ES60 pattern that the survey loaders read files by.
        File raw = RawFiles.ek60(new File(dir, "L0001-D20200315-T123519-ES60.raw"));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(raw, true)))
        {
            for (int s : seconds)
            {
                // 19 + s gives the time, e.g. s = 20 gives 123539.00, 20 s after 12:35:19. s under
                // 41 keeps the field at most 59.
                gga(out, s, String.format("1235%02d.00,4251.0000,S,14716.0000,E", 19 + s));
            }
            // The last fix is at 60 s, 12:36:19, past the minute at which the display window ends.
            gga(out, 60, "123619.00,4251.5000,S,14716.5000,E");
        }
        return raw;
    }

    /** Writes a GGA datagram the given seconds after the file's start, with time and position. */
    private static void gga(DataOutputStream out, int seconds, String fix) throws Exception
    {
        String gga = "GPGGA," + fix + ",1,08,0.9,10.0,M,0.0,M,,";
        // The NMEA checksum is the XOR of every character between $ and *, written as two
        // upper-case hex digits.
        int sum = 0;
        for (char c : gga.toCharArray())
        {
            sum ^= c;
        }
        // Times are milliseconds after RawFiles.T0.
        RawFiles.datagram(out, "NME0", RawFiles.T0 + seconds * 1000L,
            String.format("$%s*%02X\r\n", gga, sum).getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * An EK60 .raw file loaded into the window of ES60SurveyLoader's main, as a saved scene loads
     * it, draws the track from the file's fixes.
     */
    @Test
    public void mainDrawsRawTrack() throws Exception
    {
        // Fixes at 12:35:39 and 12:35:49 are added, plus 12:36:19. With the file's own fix, that
        // makes four.
        File raw = raw(tmp_.getRoot(), 20, 30);
        ES60SurveyLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("CSIRO Marine Research ES60Files", 20);
        try
        {
            ES60SurveyLoader loader = Gui.all(frame.getContentPane(), ES60SurveyLoader.class).get(0);
            // Resolution 0 is passed as a saved scene would give it, keyed by the file name.
            loader.load(Views.scene(ES60SurveyLoader.class, raw.getName(), "path", raw.getPath(), "resolution", "0"));
            // the echogram display beside the map has a layer of its own, with no track
            GeoPolyline track = Views.layer(Views.region(frame.getContentPane()), GeogPolylineDataLayer.class,
                l -> l.getNumberSets() > 0).getPolylineSet(0).getPolyline(0);
            assertEquals(-(42 + 50.51 / 60), track.ypoints[0], 1e-6);
            assertEquals(147 + 15.26 / 60, track.xpoints[0], 1e-6);
            // the map shows the fixes inside the display window, which starts as the file's span
            // cut to whole minutes (12:35 to 12:36): all three before 12:36; the loaded line holds
            // all four
            Gui.waitFor("the fixes inside the window", 10, () -> Views.layer(Views.region(frame.getContentPane()),
                GeogPolylineDataLayer.class, l -> l.getNumberSets() > 0).getPolylineSet(0).getPolyline(0).npoints == 3);
            // dataMap_ keeps the whole loaded line, not only the part inside the display window.
            GeoPolyline line = loader.dataMap_.values().iterator().next();
            assertEquals(4, line.npoints);
            assertEquals(147 + 16.5 / 60, line.xpoints[3], 1e-6);
        }
        finally
        {
            frame.dispose();
        }
    }
}
