/*
 * Drives EMSurveyLoader through the window its main opens, feeding it small .all files that
 * EMFileTest.record writes into a temporary folder. Each test writes its files, starts main, finds
 * the window by its title and takes the first EMSurveyLoader panel inside it. It then loads data
 * either from a Properties selection or from a File array, and checks the loader's dataMap_, its
 * saved scene, its map layers or its data range. Every test disposes the frame in a finally block
 * so that a failed assertion does not leave the window open for the next test.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.data.em.EMFileTest;
import au.jalrara.marine.test.Gui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EMSurveyLoaderTest
{
    /**
     * TemporaryFolder gives each test a new folder for its .all and CSV files and deletes it when
     * the test ends.
     */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** Cancelling the load of a file while another file is loaded drops only the cancelled one. */
    @Test
    public void cancelKeepsTheLoadedFile() throws Exception
    {
        Properties selection = new Properties();
        // The two files are alike except for their names, so the interrupt is the only difference
        // between the two loads.
        for (String name : new String[] {"a_raw.all", "b_raw.all"})
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            EMFileTest.record(new DataOutputStream(bytes), 'R', 0, 0, new byte[32]);
            EMFileTest.record(new DataOutputStream(bytes), 'R', 1, 1000, new byte[32]);
            File all = tmp_.newFile(name);
            Files.write(all.toPath(), bytes.toByteArray());
            // A selection key is the loader's class name, the data set name and "path", which is
            // the form loadDataSet is given here with the data set name.
            selection.setProperty(EMSurveyLoader.class.getName() + "." + name + ".path", all.getPath());
        }
        EMSurveyLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("Example Survey Lab EMFiles", 20);
        try
        {
            EMSurveyLoader loader = Gui.all(frame.getContentPane(), EMSurveyLoader.class).get(0);
            loader.loadDataSet(selection, "a_raw.all");
            // Cancel interrupts the loading thread
            Thread.currentThread().interrupt();
            try
            {
                // With the interrupt flag set on the thread that runs loadDataSet, this load must
                // end in InterruptedException; returning normally fails the test.
                loader.loadDataSet(selection, "b_raw.all");
                fail("not cancelled");
            }
            catch (InterruptedException cancelled)
            {
            }
            // Only the file loaded before the cancel may stay in dataMap_; the cancelled b_raw.all
            // must leave no entry behind.
            assertEquals(1, loader.dataMap_.size());
            Properties scene = new Properties();
            loader.save(scene);
            // The scene lists the loaded data set names under the "datasets" key, and here that
            // value is exactly the one name.
            assertEquals("a_raw.all", scene.getProperty(EMSurveyLoader.class.getName() + ".datasets"));
        }
        finally
        {
            frame.dispose();
        }
    }

    /**
     * An EM .all file loaded through the panel of EMSurveyLoader's main draws its track with the
     * port coverage 10 m to the west (heading north) in the port colour shown on the panel (red),
     * and Save scene keeps that colour under the port key.
     */
    @Test
    public void mainDrawsCoverageInSideColours() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        EMFileTest.record(out, 'R', 0, 0, new byte[32]);
        // The two position fixes come before and after the ping record; the second is 0.01 degrees
        // further north at the same longitude 147, so the track heads north.
        EMFileTest.record(out, 'P', 0, 1000, EMFileTest.position(-42, 147));
        // heading 0, 2 beams at 1 cm resolution, 10 m to port and to starboard
        ByteBuffer ping = ByteBuffer.allocate(12 + 2 * 16 + 4).putShort(6, (short) 0x0202).putShort(8, (short) 0x0101)
            .putShort(12 + 2, (short) -1000).putShort(12 + 16 + 2, (short) 1000);
        EMFileTest.record(out, 'D', 1, 31000, ping.array());
        EMFileTest.record(out, 'P', 0, 61000, EMFileTest.position(-41.99, 147));
        File all = tmp_.newFile("0001_raw.all");
        Files.write(all.toPath(), bytes.toByteArray());

        EMSurveyLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("Example Survey Lab EMFiles", 20);
        try
        {
            EMSurveyLoader loader = Gui.all(frame.getContentPane(), EMSurveyLoader.class).get(0);
            // This test loads from a File array instead of a Properties selection.
            loader.load(new File[] {all});
            // the echogram display beside the map has a track layer of its own
            GeogPolylineDataLayer layer = Views.layer(Views.region(frame.getContentPane()), GeogPolylineDataLayer.class,
                l -> l.getNumberSets() == 7);
            // In this layer, set 0 is the track, with one point per position fix (2), and set 1 is
            // the port coverage, with one point for the one ping.
            GeoPolyline track = layer.getPolylineSet(0).getPolyline(0);
            GeoPolyline port = layer.getPolylineSet(1).getPolyline(0);
            assertEquals(2, track.npoints);
            assertEquals(1, port.npoints);
            // On a northward heading port lies to the west, so the port point's longitude must be
            // below the 147 of the fixes.
            assertTrue(port.xpoints[0] < 147);
            // getRGB puts alpha in the top byte, so masking with 0xffffff compares only red, green
            // and blue; sets 1 and 4 hold the port and starboard colours.
            assertEquals(0xff1010, layer.getColour(1).getRGB() & 0xffffff);
            assertEquals(0x10ff10, layer.getColour(4).getRGB() & 0xffffff);

            Properties scene = new Properties();
            loader.save(scene);
            // Per-file scene keys are the class name, the file name and then the setting, for
            // example "port1colour".
            String prefix = EMSurveyLoader.class.getName() + ".0001_raw.all.";
            assertEquals("ff1010", scene.getProperty(prefix + "port1colour"));
            assertEquals("10ff10", scene.getProperty(prefix + "stbd1colour"));
        }
        finally
        {
            frame.dispose();
        }
    }

    /** Save All as CSV writes the fixes of a file loaded with its track not shown. */
    @Test
    public void savesTheTrackOfAFileLoadedWithoutShowingIt() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        EMFileTest.record(out, 'R', 0, 0, new byte[32]);
        EMFileTest.record(out, 'P', 0, 1000, EMFileTest.position(-42, 147));
        // Two fixes and no ping, so the track is just these two points.
        EMFileTest.record(out, 'P', 0, 61000, EMFileTest.position(-41.99, 147));
        File all = tmp_.newFile("0001_raw.all");
        Files.write(all.toPath(), bytes.toByteArray());
        Properties selection = new Properties();
        selection.setProperty(EMSurveyLoader.class.getName() + ".0001_raw.all.path", all.getPath());
        // The track is not shown, but the CSV export must still include this file's fixes.
        selection.setProperty(EMSurveyLoader.class.getName() + ".0001_raw.all.track", "false");

        EMSurveyLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("Example Survey Lab EMFiles", 20);
        try
        {
            EMSurveyLoader loader = Gui.all(frame.getContentPane(), EMSurveyLoader.class).get(0);
            loader.loadDataSet(selection, "0001_raw.all");
            File csv = new File(tmp_.getRoot(), "track.csv");
            // The button opens a file chooser, the chosen file is the CSV target, and the "Save
            // complete" window marks that the write has finished before the file is read.
            Gui.press(frame, "Save All as CSV");
            Gui.choose(null, null, csv);
            Gui.window("Save complete", 20);
            // The two fixes give three lines, one more than the number of fixes.
            assertEquals(3, Files.readAllLines(csv.toPath()).size());
        }
        finally
        {
            frame.dispose();
        }
    }

    /** Removing a file sets the data range to the files left, one of them without times. */
    @Test
    public void removeBesideAFileWithoutTimes() throws Exception
    {
        EMSurveyLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("Example Survey Lab EMFiles", 20);
        try
        {
            EMSurveyLoader loader = Gui.all(frame.getContentPane(), EMSurveyLoader.class).get(0);
            String[] names = {"a_raw.all", "b_raw.all", "c_raw.all"};
            for (int i = 0; i < names.length; i++)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The fourth argument is 0, 60000 and 120000 for the three files, so their records
                // differ.
                EMFileTest.record(new DataOutputStream(bytes), 'R', 0, 60000 * i, new byte[32]);
                byte[] b = bytes.toByteArray();
                // b's date is 0: no time
                if (i == 1) ByteBuffer.wrap(b).putInt(8, 0);
                File all = tmp_.newFile(names[i]);
                Files.write(all.toPath(), b);
                Properties selection = new Properties();
                selection.setProperty(EMSurveyLoader.class.getName() + "." + names[i] + ".path", all.getPath());
                loader.loadDataSet(selection, names[i]);
            }
            // Removes the third key in dataMap_'s iteration order, which then leaves two of the
            // three files loaded.
            loader.removeDataSet(loader.dataMap_.keySet().toArray()[2]);
            // The empty task on the event thread lets range updates queued by the removal run
            // before startOfData_ and endOfData_ are read.
            Gui.onEdt(() -> { });
            assertEquals(loader.startOfData_.getDate(), loader.endOfData_.getDate());
        }
        finally
        {
            frame.dispose();
        }
    }
}
