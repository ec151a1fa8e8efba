package au.jalrara.app.ui;

import java.awt.Color;

/**
 * A named colour palette. A position between 0 (first colour) and 1 (last
 * colour) picks a colour; smooth palettes blend between their colours and
 * stepped ones, like the echogram palette, do not.
 */
public abstract class ColourTable
{
    /** The colour given for a value that has no colour, such as NaN. */
    protected static final Color NO_DATA = new Color(192, 192, 192);

    /** The names of the palettes, in the order offered to the user; the first is the default. */
    private static final String[] NAMES = {
        "Rainbow", "Simrad echogram", "Black to white", "White to black", "Blue to red"
    };

    /** The colours of each palette, in the order of {@link #NAMES}. */
    private static final Color[][] PALETTES = {
        {Color.blue, Color.cyan, Color.green, Color.yellow, Color.red},
        // The customary 13-step echosounder Sv scale, weakest to strongest.
        {new Color(255, 255, 255), new Color(159, 159, 159), new Color(95, 95, 95),
         new Color(0, 0, 255), new Color(0, 0, 127), new Color(0, 191, 0),
         new Color(0, 127, 0), new Color(255, 255, 0), new Color(255, 127, 0),
         new Color(255, 0, 191), new Color(255, 0, 0), new Color(166, 83, 60),
         new Color(120, 60, 40)},
        {Color.black, Color.white},
        {Color.white, Color.black},
        {Color.blue, Color.white, Color.red}
    };

    /** Whether each palette blends between its colours. */
    private static final boolean[] SMOOTH = {true, false, true, true, true};

    /**
     * colours_ refers to the shared palette array, not a copy, so it must not be written to.
     */
    private final String name_;
    private final Color[] colours_;
    private final boolean smooth_;

    /**
     * Creates the table of the named palette.
     *
     * @param name one of {@link #getColourTableNames()}
     * @throws IllegalArgumentException if there is no palette of that name
     */
    protected ColourTable(String name)
    {
        // Searches from the last name down; i ends at -1 when no name matches, including for a
        // null name.
        int i = NAMES.length - 1;
        while (i >= 0 && !NAMES[i].equals(name))
        {
            i--;
        }
        if (i < 0)
        {
            throw new IllegalArgumentException("No colour table named " + name);
        }
        name_ = NAMES[i];
        colours_ = PALETTES[i];
        smooth_ = SMOOTH[i];
    }

    /**
     * @return the names of the colour tables; the first is the default
     */
    public static String[] getColourTableNames()
    {
        // A copy, so callers cannot reorder or rename the palettes.
        return NAMES.clone();
    }

    /**
     * Gives the colour at a position in the palette.
     *
     * @param fraction 0 for the first colour, 1 for the last; values outside are
     *        clamped, NaN gives the no-data colour
     * @return the colour
     */
    protected Color getColourAt(double fraction)
    {
        if (Double.isNaN(fraction))
        {
            return NO_DATA;
        }
        // Values outside 0..1, including the infinities, clamp to the end colours.
        double f = Math.max(0.0, Math.min(1.0, fraction));
        int n = colours_.length;
        if (!smooth_)
        {
            // Each of the n colours covers an equal share of 0..1. With the 13-colour palette, 0.5
            // gives 6; 1.0 gives 13, which the clamp turns into the last index, 12.
            return colours_[Math.min(n - 1, (int)(f * n))];
        }
        // With 5 colours, f = 0.6 gives pos 2.4, so the result is 40% of the way from colour 2 to
        // colour 3. Smooth palettes need at least two colours.
        double pos = f * (n - 1);
        // At f = 1, pos is n-1. Capping i at n-2 keeps i+1 in range, and t = 1 then gives exactly
        // the last colour.
        int i = Math.min(n - 2, (int)pos);
        double t = pos - i;
        Color a = colours_[i];
        Color b = colours_[i + 1];
        return new Color((int)Math.round(a.getRed() + t * (b.getRed() - a.getRed())),
                         (int)Math.round(a.getGreen() + t * (b.getGreen() - a.getGreen())),
                         (int)Math.round(a.getBlue() + t * (b.getBlue() - a.getBlue())));
    }

    /**
     * Gives the colours of an array of values.
     *
     * @param values the values
     * @param flag not used; every caller passes false
     * @return one colour per value
     */
    public abstract Color[] getColourArray(double[] values, boolean flag);

    /**
     * @return the name of this table, as in {@link #getColourTableNames()}
     */
    public String getName()
    {
        return name_;
    }
}
