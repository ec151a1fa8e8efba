/*
 * Drives the EKFilter window through its controls and compares the file it writes with the
 * expected telegrams. The test writes an .ek5 input and starts main. It sets the channel
 * translation and type ticks on the event thread and chooses the file. It then waits for the
 * status FINISHED and reads filtered_a.ek5 beside the input.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.echo.visualise.Echograms;
import au.jalrara.marine.test.Gui;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EKFilter, started as a program, copies the ticked telegram types and renumbers channels. */
public class EKFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Swapping channels 1 and 2 swaps both; an unticked type and an unknown one are left out. */
    @Test
    public void copiesChosenTelegramsAndSwapsChannels() throws Exception {
        File in = tmp.newFile("a.ek5");
        Files.write(in.toPath(), Echograms.loggedTelegrams("Q1,10000000,ping one", "GL,10000000,4200.0,S",
            "Q2,10000001,ping two", "XX,10000002,other", "D3,10000003,depth"));
        EKFilter.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("EK Filter", 20);
        try {
            EKFilter filter = Gui.all(frame.getContentPane(), EKFilter.class).get(0);
            SwingUtilities.invokeAndWait(() -> {
                // translate_[0] and [1] map channels 1 and 2 to 2 and 1; unticking accept_[1] is
                // what leaves GL out of the expected file, alongside the unknown XX.
                filter.translate_[0].setValue(2);
                filter.translate_[1].setValue(1);
                filter.accept_[1].setSelected(false);
            });
            Gui.press(frame, "Select Files");
            Gui.choose(null, null, in);
            // Waits until the status label reads FINISHED, with 30 as the limit.
            Gui.waitFor("the filter", 30, () -> "FINISHED".equals(filter.currentFile_.getText()));
            // Compared as ISO-8859-1 strings so each byte maps to one char; each ping keeps its
            // timestamp and text while its channel number swaps.
            assertEquals(new String(Echograms.loggedTelegrams("Q2,10000000,ping one", "Q1,10000001,ping two",
                "D3,10000003,depth"), StandardCharsets.ISO_8859_1),
                new String(Files.readAllBytes(new File(tmp.getRoot(), "filtered_a.ek5").toPath()),
                    StandardCharsets.ISO_8859_1));
        } finally {
            frame.dispose();
        }
    }
}
