package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.visualise.SurveyLoaderTest;
import au.jalrara.marine.test.Gui;

import java.awt.Window;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackPlotTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TrackPlot's main: picking the cruise selects its survey, Load draws the survey's track from
     * its ESMS navigation file at one point a minute without the wild fix (as SurveyLoaderTest
     * details), and a click on the track names the survey and the nearest fix.
     */
    @Test
    public void mainDrawsSurveyTrack() throws Exception
    {
        // The survey is written to the cache folder before main starts, so Load can find it.
        SurveyLoaderTest.survey(tmp.newFolder("cache"));

        TrackPlot.main(new String[0]);
        Window frame = Gui.window("Track Plot", 20);
        try
        {
            TrackPlot plot = Gui.all(frame, TrackPlot.class).get(0);
            Gui.pick(frame, "C1");
            Gui.press(frame, "Load");
            // The track loads asynchronously, so the test polls until a data set appears.
            Gui.waitFor("the track", 30, () -> plot.trackData_.getNumberSets() > 0);
            GeoPolyline track = plot.trackData_.getPolylineByIndex(new int[] {0, 0});
            assertEquals(4, track.npoints);
            assertEquals(-41.9991, track.ypoints[3], 1e-9);

            // LatLong takes the longitude first here, as the reported fix shows.
            Views.click(plot.region_, new LatLong(147.5, -41.9997));
            // The click lies nearest the 14:01:00 fix, which is named with its cruise and survey.
            assertEquals("Nearest: C1 S1 2024-03-05 14:01:00 -41.999700 147.500000", plot.currData_.getText());
        }
        finally
        {
            frame.dispose();
        }
    }
}
