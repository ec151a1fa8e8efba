package au.jalrara.marine.echo.visualise;

import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.test.Gui;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JSplitPane;

/**
 * Test side help for the echogram viewers: lays out their echogram, counts the pings an echogram
 * holds, and writes EK500 telegrams.
 */
public final class Echograms {

    /**
     * Static helpers only, so no instances.
     */
    private Echograms() {
    }

    /**
     * Waits until an echogram is wide enough to show pings, meanwhile dragging each side-by-side
     * split divider of the window to where its left side gets its preferred width, as a user does
     * when a viewer opens with its echogram side closed.
     * @param frame the window
     * @param echogram the echogram
     */
    public static void showLeft(Container frame, EchogramDisplay echogram) {
        Gui.waitFor("the echogram laid out", 30, () -> {
            // Divider changes touch Swing, so they run on the event thread. They are redone on
            // every poll until the echogram is wider than 2.
            Gui.onEdt(() -> {
                for (JSplitPane split : Gui.all(frame, JSplitPane.class)) {
                    // Only side-by-side splits are dragged. Top-bottom splits are left as they
                    // are.
                    if (split.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                        split.setDividerLocation(split.getLeftComponent().getPreferredSize().width);
                    }
                }
            });
            return echogram.getDataWidth() > 2;
        });
    }

    /**
     * The pings an echogram display holds now.
     * @param display the display
     * @return its non-null pings, in order
     */
    public static Ping[] pings(EchogramDisplay display) {
        // pings_ can hold null slots. Filtering drops them and keeps the order of the rest.
        return Arrays.stream(display.pings_).filter(Objects::nonNull).toArray(Ping[]::new);
    }

    /**
     * Writes one EK500 telegram as the .ek5 readers take it: a big-endian int length, a 12 byte
     * header (type, comma, HHMMSShh time, comma) and the body, whose first two bytes are the block
     * number.
     * @param out where to write
     * @param type the two character type, such as "GL" or "Q1"
     * @param time the time of day as HHMMSShh
     * @param body the body
     * @throws IOException on a write error
     */
    public static void telegram(DataOutputStream out, String type, String time, byte[] body)
        throws IOException {
        // The length counts the 12 header bytes plus the body, e.g. "GL" + "," + "12000000" + ","
        // is 12. The type must be two characters and the time eight, or the length no longer
        // matches.
        out.writeInt(12 + body.length);
        out.write((type + "," + time + ",").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /**
     * EK500 telegrams as EKLog logs them and EKFilter and EKReplay read them: each a two-byte
     * little-endian length, then the telegram.
     * @param telegrams the telegrams
     * @return the log's bytes
     */
    public static byte[] loggedTelegrams(String... telegrams) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String t : telegrams) {
            // Low byte then high byte, e.g. 300 gives 0x2C then 0x01. Lengths of 65536 or more do
            // not fit. The length counts characters, which is one byte each in ISO-8859-1.
            out.write(t.length() & 0xff);
            out.write(t.length() >> 8);
            out.writeBytes(t.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out.toByteArray();
    }
}
