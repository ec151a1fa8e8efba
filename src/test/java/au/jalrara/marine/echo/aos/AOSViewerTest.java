/*
 * Two Swing tests drive the AOS viewer on files written into a temporary folder. The first starts
 * it through main, opens a two-channel raw file from the File menu, and checks the echograms and
 * the photo strip built from the images beside that file. The second puts a viewer in its own
 * frame, opens a long file directly and moves the time scroll bar. Loading is polled with
 * Gui.waitFor, and each test disposes its frame in a finally block.
 */
package au.jalrara.marine.echo.aos;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.RawFiles;
import au.jalrara.marine.echo.visualise.Echograms;
import au.jalrara.marine.test.Gui;
import au.jalrara.marine.util.TimeRangeModel;

import java.awt.Color;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The AOS viewer, started as a program, stacks one echogram per channel over the photos beside the file. */
public class AOSViewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsEachChannelAndThePhotos() throws Exception {
        // The raw file and the photos share the temporary folder, which is where the viewer finds
        // the photos for the strip.
        File raw = RawFiles.twoChannels(tmp.newFile("a.raw"));
        File photo = tmp.newFile("p0001.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The photo's time comes from its last-modified time, set two seconds after T0, and the
        // second photo one second later; the marker check below depends on these offsets.
        photo.setLastModified(RawFiles.T0 + 2000);
        File photo2 = tmp.newFile("p0002.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", photo2);
        photo2.setLastModified(RawFiles.T0 + 3000);
        // A file that is not an image sits beside the photos, yet the strip is expected to hold
        // exactly two, so it must be passed over.
        tmp.newFile("notes.txt");

        AOSViewer.main(new String[0]);
        // main gives no reference to its frame, so the frame is looked up through Gui, and its
        // content pane is the viewer itself.
        JFrame frame = (JFrame) Gui.window("", 20);
        try {
            AOSViewer aos = (AOSViewer) frame.getContentPane();
            MenuItem file = frame.getMenuBar().getMenu(0).getItem(0);
            // invokeLater returns at once, which leaves this thread free to answer the file dialog
            // that the menu action opens through Gui.choose; a direct call could block here while
            // that dialog is up.
            SwingUtilities.invokeLater(() -> file.getActionListeners()[0].actionPerformed(
                new ActionEvent(file, ActionEvent.ACTION_PERFORMED, "File")));
            Gui.choose(null, null, raw);
            Gui.waitFor("two echograms of three pings", 30, () -> aos.echograms_.length == 2
                && Echograms.pings(aos.echograms_[0]).length == 3 && Echograms.pings(aos.echograms_[1]).length == 3);
            // The second echogram's first ping comes from channel 2, so the echograms are stacked
            // in channel order.
            assertEquals(2, ((au.jalrara.marine.echo.data.es60.ES60Point) Echograms.pings(aos.echograms_[1])[0]).getChannel());
            PhotoDisplay strip = aos.photos_[0];
            assertEquals(2, strip.photos_.length);
            assertEquals(photo, strip.photos_[0].getImageFile());
            // the photo's marker sits at the second ping of the top echogram
            assertEquals(1, strip.timer_.getX(strip.photos_[0].getTimestamp()));
            // painted 260 px high, the (black) photos are 150 px wide, side by side from 50 px down
            BufferedImage painted = new BufferedImage(400, 260, BufferedImage.TYPE_INT_RGB);
            // Painting is retried inside the poll because a photo's image_ stays null until it has
            // loaded; resizing and painting run on the EDT.
            Gui.waitFor("the photos painted", 10, () -> {
                Gui.onEdt(() -> {
                    strip.setSize(400, 260);
                    strip.paint(painted.getGraphics());
                });
                // Both conditions must hold together: the second photo's image has loaded and the
                // pixel inside the photo area is black.
                return strip.photos_[1].image_ != null && painted.getRGB(225, 55) == Color.BLACK.getRGB();
            });
            // Below the photos the strip's own white background shows, which sets the painted
            // photo area apart from the strip around it.
            assertEquals(Color.WHITE.getRGB(), painted.getRGB(225, 255));
        } finally {
            // Disposing in finally keeps a failed assertion from leaving a window open for later
            // tests.
            frame.dispose();
        }
    }

    /** Dragging the scroll bar ten minutes (ticks) into a file of twenty minutes of pings shows that time. */
    @Test
    public void scrollBarMovesTheDisplay() throws Exception {
        // One CON0 datagram, then 1200 RAW0 pings one second apart, which makes the twenty minutes
        // of pings.
        File raw = tmp.newFile("b.raw");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(raw))) {
            RawFiles.datagram(out, "CON0", RawFiles.T0, RawFiles.con0("A"));
            for (int i = 0; i < 1200; i++) RawFiles.datagram(out, "RAW0", RawFiles.T0 + 1000 * i, RawFiles.raw0(1, 1, 1000));
        }
        AOSViewer aos = new AOSViewer();
        JFrame frame = new JFrame();
        try {
            Gui.onEdt(() -> { frame.setContentPane(aos); frame.pack(); frame.setVisible(true); });
            // The file is opened directly on this thread, without the menu and its dialog.
            aos.es60FileOpen(new ES60File(raw));
            Gui.waitFor("pings shown", 30, () -> Echograms.pings(aos.echograms_[0]).length > 1);
            // Only the scroll bar with a TimeRangeModel moves through time, so any other scroll
            // bar in the viewer is skipped.
            JScrollBar bar = Gui.all(aos, JScrollBar.class).stream().filter(b -> b.getModel() instanceof TimeRangeModel).findFirst().get();
            Gui.onEdt(() -> bar.setValue(bar.getMinimum() + 10));
            // The bound is half of ten minutes, which leaves room for how the display places its
            // start around the chosen tick.
            Gui.waitFor("the display at ten minutes in", 10,
                () -> aos.startOfDisplay_.getDate().getTime() > RawFiles.T0 + 5 * 60000);
        } finally {
            frame.dispose();
        }
    }
}
