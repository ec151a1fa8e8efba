/*
 * Starts ES60SurveyView through its main, loads .raw files directly with loadFiles, and checks the
 * first polyline of the first map layer that holds any data. The first test reuses the fix-writing
 * helper of ES60SurveyLoaderTest with no extra seconds, so the file holds the header fix and the
 * fix a minute later. The second uses RawFiles.track with a 20000 ms resolution and the flag set
 * to true. Each test disposes its frame in finally.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.data.es60.RawFiles;
import au.jalrara.marine.test.Gui;

import java.io.File;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ES60SurveyViewTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * An EK60 .raw file loaded into the view of ES60SurveyView's main, as its Load button does,
     * is listed and drawn as a track through the file's fixes.
     */
    @Test
    public void mainDrawsRawTrack() throws Exception
    {
        File raw = ES60SurveyLoaderTest.raw(tmp_.getRoot());
        ES60SurveyView.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("CSIRO Marine Research ES60Files", 20);
        try
        {
            ES60SurveyView view = Gui.all(frame.getContentPane(), ES60SurveyView.class).get(0);
            // With resolution 0 and the flag false, both of the file's fixes stay as track points,
            // as the count below checks.
            view.loadFiles(new File[] {raw}, "ss2020", 0, false, 0);
            GeogPolylineDataLayer layer = Views.layer(Views.region(frame.getContentPane()), GeogPolylineDataLayer.class,
                l -> l.getNumberSets() > 0);
            GeoPolyline track = layer.getPolylineSet(0).getPolyline(0);
            assertEquals(2, track.npoints);
            // The second point is the fix written a minute after the file's start, 42 51.5 S,
            // which gives -(42 + 51.5 / 60).
            assertEquals(-(42 + 51.5 / 60), track.ypoints[1], 1e-6);
            assertEquals(raw.getName(), view.files_.getModel().getElementAt(0).toString());
        }
        finally
        {
            frame.dispose();
        }
    }

    /** With GPS-time resolution, the track keeps the first fix of each 20 s bucket. */
    @Test
    public void gpsResolutionKeepsAFixPerBucket() throws Exception
    {
        File raw = RawFiles.track(tmp_.newFile("t.raw"));
        ES60SurveyView.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("CSIRO Marine Research ES60Files", 20);
        try
        {
            ES60SurveyView view = Gui.all(frame.getContentPane(), ES60SurveyView.class).get(0);
            // A resolution of 20000 ms with the flag true gives the 20 s buckets that the test's
            // comment names.
            view.loadFiles(new File[] {raw}, "ss2020", 20000, true, 0);
            GeogPolylineDataLayer layer = Views.layer(Views.region(frame.getContentPane()), GeogPolylineDataLayer.class,
                l -> l.getNumberSets() > 0);
            GeoPolyline track = layer.getPolylineSet(0).getPolyline(0);
            // Three points survive the bucketing, and the last lies at 147 15.274 E.
            assertEquals(3, track.npoints);
            assertEquals(147 + 15.274 / 60, track.xpoints[2], 1e-6);
        }
        finally
        {
            frame.dispose();
        }
    }
}
