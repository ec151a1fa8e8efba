package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.marine.echo.data.es60.RawFiles;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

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
     * with a second fix (GGA) a minute later at 42 51.5 S 147 16.5 E.
     */
    static File raw(File dir) throws Exception
    {
        File raw = RawFiles.ek60(new File(dir, "L0001-D20200315-T123519-ES60.raw"));
        String gga = "GPGGA,123619.00,4251.5000,S,14716.5000,E,1,08,0.9,10.0,M,0.0,M,,";
        int sum = 0;
        for (char c : gga.toCharArray())
        {
            sum ^= c;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(raw, true)))
        {
            RawFiles.datagram(out, "NME0", RawFiles.T0 + 60000,
                String.format("$%s*%02X\r\n", gga, sum).getBytes(StandardCharsets.ISO_8859_1));
        }
        return raw;
    }

    /**
     * An EK60 .raw file loaded into the window of ES60SurveyLoader's main, as a saved scene loads
     * it, draws the track from the file's fixes.
     */
    @Test
    public void mainDrawsRawTrack() throws Exception
    {
        File raw = raw(tmp_.getRoot());
        ES60SurveyLoader.main(new String[0]);
        JFrame frame = Frames.frame("CSIRO Marine Research ES60Files");
        try
        {
            ES60SurveyLoader loader = Frames.find(frame.getContentPane(), ES60SurveyLoader.class);
            Properties scene = new Properties();
            String prefix = ES60SurveyLoader.class.getName() + "." + raw.getName() + ".";
            scene.setProperty(ES60SurveyLoader.class.getName() + ".datasets", raw.getName());
            scene.setProperty(prefix + "path", raw.getPath());
            scene.setProperty(prefix + "resolution", "0");
            loader.load(scene);
            // the echogram display beside the map has a layer of its own, with no track
            GeoPolyline track = Frames.layer(Frames.region(frame.getContentPane()), GeogPolylineDataLayer.class,
                l -> l.getNumberSets() > 0).getPolylineSet(0).getPolyline(0);
            assertEquals(-(42 + 50.51 / 60), track.ypoints[0], 1e-6);
            assertEquals(147 + 15.26 / 60, track.xpoints[0], 1e-6);
            // the map shows the fixes inside the display window, which starts as the file's span
            // cut to whole minutes; the loaded line holds them all
            GeoPolyline line = loader.dataMap_.values().iterator().next();
            assertEquals(2, line.npoints);
            assertEquals(147 + 16.5 / 60, line.xpoints[1], 1e-6);
        }
        finally
        {
            frame.dispose();
        }
    }
}
