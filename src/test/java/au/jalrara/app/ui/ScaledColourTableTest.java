package au.jalrara.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Arrays;

import org.junit.Test;

/**
 * The value to colour mapping that loaders and echograms rest on.
 */
public class ScaledColourTableTest {

    /**
     * Ends, middle and beyond; a reversed range; a log scale; NaN.
     */
    @Test
    public void mapsRangeToPalette() {
        ScaledColourTable t = new ScaledColourTable("Black to white");
        t.setRange(10, 20);
        assertEquals(Color.black, t.getColour(10));
        // Values below the range take the first end's colour, and values above it the last end's.
        assertEquals(Color.black, t.getColour(-5));
        assertEquals(Color.white, t.getColour(20));
        assertEquals(Color.white, t.getColour(99));
        // 15 is midway through 10..20, so red is about 128, within 1.
        assertEquals(128, t.getColour(15).getRed(), 1);
        assertArrayEquals(new byte[]{(byte) 255, (byte) 255, (byte) 255}, t.getColourValues(20));

        // The range may run downwards. The first argument still maps to black.
        t.setRange(0, -20);
        assertEquals(Color.black, t.getColour(0));
        assertEquals(Color.white, t.getColour(-20));

        // On a log scale 10 is midway between 1 and 100, since log10 runs 0..2.
        t.setRange(1, 100, true);
        assertEquals(128, t.getColour(10).getRed(), 1);
        // setDataRange keeps the log scale. 100 is midway in 1..10000, where log10 runs 0..4.
        t.setDataRange(1, 10000);
        assertEquals(128, t.getColour(100).getRed(), 1);

        // NaN still maps to some colour, never null.
        assertNotNull(t.getColour(Double.NaN));
    }

    /**
     * With the data range on, an array sets the range from its finite values first.
     */
    @Test
    public void dataRangeFollowsTheValues() {
        ScaledColourTable t = new ScaledColourTable("Black to white");
        t.setRange(0, 1000);
        t.enableDataRange(true);
        // The range becomes 5..7, taken from the finite values only, and NaN is skipped. 6 is then
        // midway.
        Color[] c = t.getColourArray(new double[]{5, Double.NaN, 7, 6});
        assertEquals(Color.black, c[0]);
        assertEquals(Color.white, c[2]);
        assertEquals(128, c[3].getRed(), 1);
        // The range taken from the array stays after the call, so 7 is still the top.
        assertEquals(Color.white, t.getColour(7));
    }

    /**
     * The names offered are the names accepted; the echogram table is stepped, and an unknown
     * name is a RuntimeException (SegyEchogramLoader falls back on it).
     */
    @Test
    public void tablesByName() {
        String[] names = ScaledColourTable.getColourTableNames();
        assertTrue(Arrays.asList(names).containsAll(Arrays.asList("Simrad echogram", "Black to white")));
        for (String n : names) {
            assertEquals(n, new ScaledColourTable(n).getName());
        }
        // The default table is the first name offered.
        assertEquals(names[0], new ScaledColourTable().getName());
        ScaledColourTable sv = new ScaledColourTable("Simrad echogram");
        sv.setDataRange(-78, -30);
        // The echogram table is stepped, so -78 and -77.5 fall in the same step and share a
        // colour.
        assertEquals(sv.getColour(-78), sv.getColour(-77.5));
        try {
            new ScaledColourTable("No such table");
            throw new AssertionError("accepted an unknown name");
        } catch (RuntimeException e) {
            // expected
        }
    }
}
