package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.plot.primitives.DataLayerIterator;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MIFLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** Counts the pixels of a colour in an image. */
    private static int count(BufferedImage image, int rgb)
    {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                n += (image.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * The MIF window from MIFLoader's main shows the shipped coastline, and a MIF/MID file loaded
     * through the loader's panel is drawn over it in the file's pen colour.
     */
    @Test
    public void mainShowsMifLinesOverTheCoast() throws Exception
    {
        File mif = tmp_.newFile("survey.mif");
        Files.write(mif.toPath(), ("Version 300\nDelimiter \",\"\nColumns 2\n  name Char(20)\n  depth Float\nData\n\n"
            + "Pline 3\n120 -30\n150 -10\n175 -40\n    Pen (2,2,16711680)\nPoint 147.5 -42.5\n").getBytes("US-ASCII"));
        Files.write(tmp_.newFile("survey.mid").toPath(), "\"track\",10\n\"buoy\",20\n".getBytes("US-ASCII"));
        System.setProperty("echo.coast", new File("coast/world.cst").getAbsolutePath());

        MIFLoader.main(new String[0]);
        JFrame frame = null;
        for (Frame f : Frame.getFrames())
        {
            if ("MIF".equals(f.getTitle()) && f.isVisible())
            {
                frame = (JFrame) f;
            }
        }
        try
        {
            final Container pane = frame.getContentPane();
            final MIFLoader loader = (MIFLoader) find(pane, MIFLoader.class::isInstance);
            final PlotRegion region = ((PlotPanel) find(pane, PlotPanel.class::isInstance)).getPlotRegions()[0];
            SwingUtilities.invokeAndWait(() -> {
                loader.fileName_.setText(mif.getPath());
                ((JButton) find(loader, c -> c instanceof JButton && "Load".equals(((JButton) c).getText()))).doClick();
            });
            for (int i = 0; i < 100 && layers(region) < 2; i++)
            {
                Thread.sleep(100);
            }
            assertEquals("coast and MIF layers", 2, layers(region));
            final BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> pane.paint(image.getGraphics()));
            assertTrue("land", count(image, 0xccffcc) > 10000);
            assertTrue("track", count(image, 0xff0000) > 50);
        }
        finally
        {
            frame.dispose();
            System.clearProperty("echo.coast");
        }
    }

    /** @return the number of layers in a region */
    private static int layers(PlotRegion region)
    {
        int n = 0;
        for (DataLayerIterator i = region.getDataLayerIterator(); i.hasNext(); i.nextDataLayer())
        {
            n++;
        }
        return n;
    }

    /** @return the first component in a container that passes a test */
    private static Component find(Container c, Predicate<Component> test)
    {
        for (Component child : c.getComponents())
        {
            Component found = test.test(child) ? child
                : child instanceof Container ? find((Container) child, test) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
