/*
 * Drives ES60LineInfoUI through its main as a user would: a generated EK60 .raw file is selected
 * in the window's chooser, Process is pressed, and the test waits for the status window to report
 * DONE before reading the .inf summary. The frame and the status window are disposed in finally so
 * a failing assertion leaves no window open for later GUI tests.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.echo.data.es60.RawFiles;
import au.jalrara.marine.test.Gui;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ES60LineInfoUITest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * ES60LineInfoUI's main takes the vessel (value attached) and voyage from its arguments, and
     * Process summarises the chosen .raw file into a .inf file that names them.
     */
    @Test
    public void mainSummarisesChosenFile() throws Exception
    {
        // The raw file goes straight into the temporary root because the summary is then read from
        // that same folder, under the raw file's name plus .inf.
        File raw = RawFiles.ek60(new File(tmp_.getRoot(), "a.raw"));
        ES60LineInfoUI.main(new String[] {"-vInvestigator", "-y", "in2020_v01"});
        JFrame frame = (JFrame) Gui.window("ES60 Registration", 10);
        // Starts null so the finally block disposes the status window only if it was found.
        Window progress = null;
        try
        {
            ES60LineInfoUI ui = (ES60LineInfoUI) frame.getContentPane();
            assertEquals("in2020_v01", ui.voyage_.getText());
            SwingUtilities.invokeAndWait(() -> ui.chooser_.setSelectedFiles(new File[] {raw}));
            Gui.press(ui, "Process");
            progress = Gui.window("ES60 processing status", 10);
            Gui.await("DONE", 30);
            String inf = new String(Files.readAllBytes(new File(tmp_.getRoot(), "a.raw.inf").toPath()), "UTF-8");
            assertTrue(inf, inf.contains("Vessel:   Investigator"));
            assertTrue(inf, inf.contains("in2020_v01"));
        }
        finally
        {
            frame.dispose();
            if (progress != null)
            {
                progress.dispose();
            }
        }
    }
}
