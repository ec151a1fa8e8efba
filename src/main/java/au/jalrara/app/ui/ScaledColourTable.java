package au.jalrara.app.ui;

import java.awt.Color;

/**
 * A colour table that maps data values to colours over a range.
 * <p>
 * Values at or below the range minimum get the first colour of the palette,
 * values at or above the maximum the last; a minimum above the maximum
 * reverses the scale. On a log scale the value's log10 is mapped between the
 * log10 of the ends. NaN, and on a log scale a negative value, gives a fixed
 * no-data colour. With the data range enabled, {@link #getColourArray(double[])}
 * first fits the range to the finite values it is given.
 */
public class ScaledColourTable extends ColourTable
{
    /**
     * Until a range is set, values 0 to 1 map linearly onto the palette, and the data range is
     * off.
     */
    private double min_ = 0.0;
    private double max_ = 1.0;
    private boolean log_ = false;
    private boolean dataRange_ = false;

    /**
     * Creates the default table (the first of {@link #getColourTableNames()}).
     */
    public ScaledColourTable()
    {
        this(getColourTableNames()[0]);
    }

    /**
     * Creates a table of a named palette.
     *
     * @param name one of {@link #getColourTableNames()}
     * @throws IllegalArgumentException if there is no palette of that name
     */
    public ScaledColourTable(String name)
    {
        super(name);
    }

    /**
     * Sets whether the range follows the data given to {@code getColourArray}.
     *
     * @param auto true to take the range from the data
     */
    public void enableDataRange(boolean auto)
    {
        dataRange_ = auto;
    }

    /**
     * @return whether the range follows the data
     */
    public boolean useDataRange()
    {
        return dataRange_;
    }

    /**
     * Sets a linear range.
     *
     * @param min the value given the first colour
     * @param max the value given the last colour
     */
    public void setRange(double min, double max)
    {
        setRange(min, max, false);
    }

    /**
     * Sets the range and scale.
     *
     * @param min the value given the first colour
     * @param max the value given the last colour
     * @param log true for a log10 scale
     */
    public void setRange(double min, double max, boolean log)
    {
        min_ = min;
        max_ = max;
        log_ = log;
    }

    /**
     * Sets the range, keeping the scale (linear or log) as it is.
     *
     * @param min the value given the first colour
     * @param max the value given the last colour
     */
    public void setDataRange(double min, double max)
    {
        min_ = min;
        max_ = max;
    }

    /**
     * Gives the colour of a value.
     *
     * @param value the data value
     * @return its colour, never null
     */
    public Color getColour(double value)
    {
        return getColourAt(fraction(value));
    }

    /**
     * Gives the colours of an array of values, fitting the range to them first
     * when the data range is enabled.
     *
     * @param values the data values
     * @return one colour per value
     */
    public Color[] getColourArray(double[] values)
    {
        return getColourArray(values, false);
    }

    /**
     * Gives the colours of an array of values, fitting the range to them first
     * when the data range is enabled.
     *
     * @param values the data values
     * @param flag not used; every caller passes false
     * @return one colour per value
     */
    public Color[] getColourArray(double[] values, boolean flag)
    {
        if (dataRange_)
        {
            // fitRange replaces the stored range, which then stays in force for later getColour
            // calls.
            fitRange(values);
        }
        Color[] retval = new Color[values.length];
        for (int i = 0; i < values.length; i++)
        {
            retval[i] = getColour(values[i]);
        }
        return retval;
    }

    /**
     * Gives the colour of a value as bytes.
     *
     * @param value the data value
     * @return {R,G,B}, or {R,G,B,A} when {@link #hasAlpha()}
     */
    public byte[] getColourValues(double value)
    {
        Color c = getColour(value);
        // Each channel, 0 to 255, is stored in a signed byte, so 255 reads back as -1. Mask with
        // 0xFF to recover the channel value.
        return new byte[]{(byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue()};
    }

    /**
     * @return false: the colours are opaque, so {@link #getColourValues(double)} gives RGB
     */
    public boolean hasAlpha()
    {
        return false;
    }

    /** Sets the range to the smallest and largest finite (on a log scale, positive) values. */
    private void fitRange(double[] values)
    {
        // Any accepted value replaces these starting values. If none is accepted, min stays above
        // max.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double v : values)
        {
            // On a log scale, zero and negative values have no finite log and take no part in the
            // fit.
            if (Double.isNaN(v) || Double.isInfinite(v) || (log_ && v <= 0))
            {
                continue;
            }
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // With no usable values, for example an empty array, the previous range is kept.
        if (min <= max)
        {
            min_ = min;
            max_ = max;
        }
    }

    /** Gives the palette position of a value: 0 at the minimum, 1 at the maximum. */
    private double fraction(double value)
    {
        double v = value;
        double lo = min_;
        double hi = max_;
        if (log_)
        {
            // Zero maps to negative infinity and clamps to an end colour. A negative value's log
            // is NaN, which gives the no-data colour.
            v = value == 0 ? Double.NEGATIVE_INFINITY : Math.log10(value);
            lo = Math.log10(lo);
            hi = Math.log10(hi);
        }
        if (Double.isNaN(v))
        {
            return Double.NaN;
        }
        // Equal ends would divide by zero. Instead, values below get the first colour, above the
        // last, and equal the middle.
        if (hi == lo)
        {
            return v < lo ? 0.0 : v > hi ? 1.0 : 0.5;
        }
        // For range 10 to 20, the value 15 gives 0.5. For the reversed range 20 to 10, the value
        // 12 gives 0.8. On a log scale with range 1 to 1000, the value 10 gives 1/3. Results
        // outside 0..1 are clamped by getColourAt.
        return (v - lo) / (hi - lo);
    }
}
