/*
 * Builds a folder holding one EK60 raw file and runs ES60LineInfo on it in a separate process to
 * write the .inf summaries. It then opens SwathInfoLoader's window and loads the folder as a saved
 * scene would. The polyline layer is picked out by its three sets, and only the first set is
 * checked: it should hold the raw file's line, with its start near latitude -42.84.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.data.SwathInfo;
import au.jalrara.marine.echo.data.es60.ES60LineInfo;
import au.jalrara.marine.echo.data.es60.RawFiles;
import au.jalrara.marine.test.Gui;
import au.jalrara.marine.test.Mains;

import java.io.File;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwathInfoLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * A folder of line summaries (.inf, written by ES60LineInfo) loaded into the window of
     * SwathInfoLoader's main, as a saved scene loads it, draws the line of each data file (not
     * the folder's own summary).
     */
    @Test
    public void mainDrawsSummarisedLines() throws Exception
    {
        File dir = tmp_.newFolder("cruise1");
        RawFiles.ek60(new File(dir, "a.raw"));
        // The temporary root is the working folder, so "cruise1" is given as a relative path.
        Mains.Result r = Mains.run(tmp_.getRoot(), null, 60, ES60LineInfo.class.getName(), "cruise1");
        // The run's error output is the assertion message, so a failing run reports its own cause.
        assertEquals(r.err, 0, r.code);

        SwathInfoLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("SwathInfoOperations", 20);
        try
        {
            SwathInfoLoader loader = Gui.all(frame.getContentPane(), SwathInfoLoader.class).get(0);
            loader.load(Views.scene(SwathInfoLoader.class, "cruise1", "path", dir.getPath()));
            // Of the polyline layers in the region, the one with exactly three sets is taken.
            GeogPolylineDataLayer layer = Views.layer(Views.region(frame.getContentPane()), GeogPolylineDataLayer.class,
                l -> l.getNumberSets() == 3);
            // A single polyline in the first set shows that only the data file's line is drawn
            // there.
            assertEquals(1, layer.getPolylineSet(0).numberPolylines());
            SwathInfo info = (SwathInfo) layer.getPolylineSet(0).getPolyline(0);
            assertEquals(new File(dir, "a.raw"), info.getDataFile());
            assertEquals(-42.84, info.getStart().y, 0.01);
        }
        finally
        {
            // Disposed in finally so a failed assertion leaves no window for later tests.
            frame.dispose();
        }
    }
}
