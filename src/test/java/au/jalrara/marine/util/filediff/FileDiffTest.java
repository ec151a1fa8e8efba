/*
 * Tests FileDiff's folder comparison through the window its main opens, and FileListing's reading
 * of datalist files. The first test builds two folder trees, sets both folder choosers on the
 * event thread, presses "Difference" and waits for a count field to fill before it reads the three
 * lists. The second test reads a datalist that names another datalist and checks the files it
 * resolves.
 */
package au.jalrara.marine.util.filediff;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Gui;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDiffTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * In the window of FileDiff's main, two chosen folders compared by "Difference" give the .raw
     * names found only on the left, only on the right and in both (searching sub-folders; other
     * files are left out).
     */
    @Test
    public void mainComparesRawFolders() throws Exception
    {
        File left = tmp_.newFolder("left");
        File right = tmp_.newFolder("right");
        // Left holds a.raw, b.RAW and a text file; right holds a.raw one level down, plus c.raw
        // and d.raw. The expected split is b.RAW on the left only, c.raw and d.raw on the right
        // only, and a.raw in both.
        new File(left, "a.raw").createNewFile();
        new File(left, "b.RAW").createNewFile();
        new File(left, "notes.txt").createNewFile();
        new File(right, "sub").mkdir();
        new File(right, "sub/a.raw").createNewFile();
        new File(right, "c.raw").createNewFile();
        new File(right, "d.raw").createNewFile();

        FileDiff.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("File difference", 10);
        try
        {
            FileDiff diff = (FileDiff) frame.getContentPane();
            // The choosers are Swing components, so their selections are set on the event thread,
            // and invokeAndWait returns only after both are set.
            SwingUtilities.invokeAndWait(() -> {
                diff.getChooser(FileDiff.LEFT).setSelectedFiles(new File[] {left});
                diff.getChooser(FileDiff.RIGHT).setSelectedFiles(new File[] {right});
            });
            Gui.press(diff, "Difference");
            // The comparison finishes after the button press returns; a non-blank count for BOTH
            // marks that it is done.
            Gui.waitFor("the difference", 5, () -> !diff.count[FileDiff.BOTH].getText().trim().isEmpty());
            // b.RAW is listed, so the .raw match ignores the case of the extension, while
            // notes.txt appears in none of the lists.
            assertEquals("b.RAW", diff.getFileLists(FileDiff.UNIQUE_LEFT)[0].toString());
            assertEquals(1, diff.getFileLists(FileDiff.UNIQUE_LEFT).length);
            assertEquals("2", diff.count[FileDiff.UNIQUE_RIGHT].getText());
            assertEquals("a.raw", diff.getFileLists(FileDiff.BOTH)[0].toString());
        }
        finally
        {
            frame.dispose();
        }
    }

    /** A datalist's names, and those of a datalist it includes, are found in its own folder. */
    @Test
    public void datalistNamesAreTakenFromItsFolder() throws Exception
    {
        File lists = tmp_.newFolder("lists");
        // Each line is a name and a number; sub.mb-1 with -1 is the included datalist, and b.raw
        // with 0 is a data file.
        Files.write(new File(lists, "top.mb-1").toPath(), Arrays.asList("b.raw 0", "sub.mb-1 -1"));
        Files.write(new File(lists, "sub.mb-1").toPath(), Arrays.asList("a.raw 0"));
        FileListing listing = FileListing.readDatalist(new File(lists, "top.mb-1"), null);
        assertEquals(2, listing.size());
        // Both names are resolved against the lists folder, and a.raw from the included list comes
        // first.
        assertEquals(new File(lists, "a.raw"), listing.get(0).first());
        assertEquals(new File(lists, "b.raw"), listing.get(1).first());
    }
}
