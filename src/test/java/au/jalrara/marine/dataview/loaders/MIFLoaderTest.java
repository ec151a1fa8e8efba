/*
 * Runs MIFLoader as a standalone program and checks that its window paints both the coastline and
 * a loaded MIF line. The test writes a MIF file and its MID file, sets the coast property, starts
 * main, loads the file through the panel and counts colours in an off-screen paint of the window.
 */
package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MIFLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * The MIF window from MIFLoader's main shows the shipped coastline, and a MIF/MID file loaded
     * through the loader's panel is drawn over it in the file's pen colour.
     */
    @Test
    public void mainShowsMifLinesOverTheCoast() throws Exception
    {
        File mif = tmp_.newFile("survey.mif");
        // The Pen's third number is a decimal colour: 16711680 is 0xff0000, the red counted below.
        Files.write(mif.toPath(), ("Version 300\nDelimiter \",\"\nColumns 2\n  name Char(20)\n  depth Float\nData\n\n"
            + "Pline 3\n120 -30\n150 -10\n175 -40\n    Pen (2,2,16711680)\nPoint 147.5 -42.5\n").getBytes("US-ASCII"));
        // One MID row for each MIF object, in the same order: the polyline, then the point.
        Files.write(tmp_.newFile("survey.mid").toPath(), "\"track\",10\n\"buoy\",20\n".getBytes("US-ASCII"));
        // Cleared again in the finally block so the property does not leak into later tests in the
        // same JVM.
        System.setProperty("echo.coast", new File("coast/world.cst").getAbsolutePath());

        MIFLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("MIF", 20);
        try
        {
            Container pane = frame.getContentPane();
            MIFLoader loader = Gui.all(pane, MIFLoader.class).get(0);
            // The field is set on the event thread, as Swing requires.
            Gui.onEdt(() -> loader.fileName_.setText(mif.getPath()));
            Gui.press(loader, "Load");
            // Requires two data layers in the region before painting, so the paint includes the
            // loaded file.
            Views.layers(Views.region(pane), DataLayer.class, 2);
            BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Painting into a BufferedImage lets the test count colours without a screen capture.
            Gui.onEdt(() -> pane.paint(image.getGraphics()));
            // Thresholds are pixel counts: over 10000 land-coloured 0xccffcc pixels, and over 50
            // red ones from the polyline.
            assertTrue("land", Views.count(image, 0xccffcc) > 10000);
            assertTrue("track", Views.count(image, 0xff0000) > 50);
        }
        finally
        {
            frame.dispose();
            System.clearProperty("echo.coast");
        }
    }
}
