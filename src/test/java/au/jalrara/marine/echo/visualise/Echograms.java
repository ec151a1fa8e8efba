package au.jalrara.marine.echo.visualise;

import au.jalrara.marine.echo.data.Ping;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Test side help for the echogram viewers: answers their file choosers, finds their parts, counts
 * the pings an echogram holds, and writes EK500 telegrams.
 */
public final class Echograms {

    private Echograms() {
    }

    /**
     * Waits for a showing file chooser, selects the files in it and presses its approve button; with
     * no files, presses its cancel button.
     * @param files the files to choose
     */
    public static void choose(File... files) {
        JFileChooser chooser = null;
        for (int i = 0; i < 200 && chooser == null; i++) {
            for (Window w : Window.getWindows()) {
                JFileChooser c = w.isShowing() ? find(w, JFileChooser.class) : null;
                chooser = c != null ? c : chooser;
            }
            pause();
        }
        if (chooser == null) {
            throw new IllegalStateException("No file chooser");
        }
        JFileChooser found = chooser;
        onEdt(() -> {
            if (files.length == 0) {
                found.cancelSelection();
            } else if (found.isMultiSelectionEnabled()) {
                found.setSelectedFiles(files);
            } else {
                found.setSelectedFile(files[0]);
            }
            if (files.length > 0) {
                found.approveSelection();
            }
        });
    }

    /**
     * Waits until an echogram is wide enough to show pings, meanwhile dragging each side-by-side
     * split divider of the window to where its left side gets its preferred width, as a user does
     * when a viewer opens with its echogram side closed.
     * @param frame the window
     * @param echogram the echogram
     */
    public static void showLeft(java.awt.Container frame, EchogramDisplay echogram) {
        await("the echogram laid out", () -> {
            onEdt(() -> {
                for (javax.swing.JSplitPane split : au.jalrara.marine.test.Gui.all(frame, javax.swing.JSplitPane.class)) {
                    if (split.getOrientation() == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
                        split.setDividerLocation(split.getLeftComponent().getPreferredSize().width);
                    }
                }
            });
            return echogram.getDataWidth() > 2;
        });
    }

    /**
     * The first component of a type in a container.
     * @param c where to look
     * @param type the type
     * @param <T> the type
     * @return the component, or null
     */
    public static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            T found = type.isInstance(child) ? type.cast(child)
                : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Waits until a condition holds.
     * @param what what is awaited, for the failure message
     * @param test the condition
     */
    public static void await(String what, BooleanSupplier test) {
        for (int i = 0; i < 300; i++) {
            if (test.getAsBoolean()) {
                return;
            }
            pause();
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * The pings an echogram display holds now.
     * @param display the display
     * @return its non-null pings, in order
     */
    public static Ping[] pings(EchogramDisplay display) {
        return java.util.Arrays.stream(display.pings_).filter(p -> p != null).toArray(Ping[]::new);
    }

    /**
     * Writes one EK500 telegram: a big-endian int length, a 12 byte header (type, comma, HHMMSShh
     * time, comma) and the body, whose first two bytes are the block number.
     * @param out where to write
     * @param type the two character type, such as "GL" or "Q1"
     * @param time the time of day as HHMMSShh
     * @param body the body
     * @throws IOException on a write error
     */
    public static void telegram(DataOutputStream out, String type, String time, byte[] body)
        throws IOException {
        out.writeInt(12 + body.length);
        out.write((type + "," + time + ",").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
