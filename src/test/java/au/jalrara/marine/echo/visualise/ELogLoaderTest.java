/*
 * Exercises ELogLoader and its ELogEntry reader. One test writes a two-entry log file, loads it
 * into the window from ELogLoader's main by a scene, and clicks the first entry's position to read
 * the display. The other reads entries straight from a string to check the field parsing, the NaN
 * position and the EOFException at the end.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ELogLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * A log file loaded into the window of ELogLoader's main, as a saved scene loads it, puts its
     * entries on the map, and a click on one shows that entry in the display.
     */
    @Test
    public void mainShowsClickedEntry() throws Exception
    {
        File log = tmp_.newFile("voyage.log");
        // The first entry gives its position in degrees and minutes with a hemisphere, so 42 30.0
        // S becomes -42.5; the second gives plain decimals. The indented continuation line is
        // expected back with its leading spaces dropped, and the extra blank lines between entries
        // are skipped.
        Files.write(log.toPath(), ("Time: 2024-03-01 10:15:00\nLatitude: 42 30.0 S\nLongitude: 147 30.0 E\n"
            + "Event: CTD deployed\nComment: cast 3\n  wire out 200 m\n\n\n"
            + "Time: 2024-03-01 12:00:00\nLatitude: -20.0\nLongitude: 110.0\nComment: net in\n").getBytes("US-ASCII"));
        ELogLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("ELogEntryOperations", 20);
        try
        {
            ELogLoader loader = Gui.all(frame.getContentPane(), ELogLoader.class).get(0);
            ProjectionPlotRegion region = Views.region(frame.getContentPane());
            loader.load(Views.scene(ELogLoader.class, "voyage.log", "path", log.getPath()));
            GeogPointDataLayer layer = Views.layer(region, GeogPointDataLayer.class, l -> true);
            assertEquals(2, layer.getPointSet(0).numberPoints());

            // LatLong takes longitude first, so this click lands on the first entry at 147.5E,
            // 42.5S.
            Views.click(region, new LatLong(147.5, -42.5));
            String shown = Gui.all(frame.getContentPane(), ELogEntry.Display.class).get(0).contentField_.getText();
            assertTrue(shown, shown.contains("Event: CTD deployed\nComment: cast 3\nwire out 200 m"));
        }
        finally
        {
            frame.dispose();
        }
    }

    /** An entry's time and position come from its fields; the end of the file ends the reading. */
    @Test
    public void readsFieldsTimeAndPosition() throws Exception
    {
        // A leading blank line comes before the first field, and a blank line splits the text into
        // two entries. After the second entry only a blank line and the end of the text remain,
        // which the third read must meet.
        BufferedReader in = new BufferedReader(new StringReader(
            "\nDate: 1970-01-02 00:00:00\nLatitude: bad\nEvent: x\n\nComment: none\n\n"));
        ELogEntry first = ELogEntry.read(in);
        // A Date field also sets the time, and 86400000 ms is exactly one day after the epoch, so
        // the time is read as UTC.
        assertEquals(86400000L, first.getTime().getTime());
        // A latitude that cannot be read leaves both coordinates as NaN, not only the latitude.
        assertTrue(Double.isNaN(first.y) && Double.isNaN(first.x));
        assertEquals("", first.getComment());
        assertEquals("Event", first.fields_[2]);
        assertEquals("none", ELogEntry.read(in).getComment());
        try
        {
            ELogEntry.read(in);
            // Fails the test if the read returns instead of throwing at the end of the text.
            assertTrue("no EOFException", false);
        }
        catch (EOFException e)
        {
            // the end of the file
        }
    }
}
