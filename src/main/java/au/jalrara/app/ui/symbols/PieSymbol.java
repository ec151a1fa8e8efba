package au.jalrara.app.ui.symbols;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A pie chart symbol: one slice per value, in proportion to the value's
 * share of the sum, each slice in its own colour. NaN values get no slice.
 */
public class PieSymbol extends Symbol
{
    private final double[] values_;
    private final Color[] colours_;

    /**
     * Creates a sample pie with one equal slice per colour, for legends and icons.
     *
     * @param colours the slice colours
     */
    public PieSymbol(Color[] colours)
    {
        this(equal(colours.length), colours);
    }

    /**
     * Creates a pie of the given values.
     *
     * @param values the slice values; the array is copied
     * @param colours the colour of each slice
     */
    public PieSymbol(double[] values, Color[] colours)
    {
        values_ = values.clone();
        colours_ = colours.clone();
    }

    private static double[] equal(int n)
    {
        double[] v = new double[n];
        java.util.Arrays.fill(v, 1.0);
        return v;
    }

    /**
     * Draws the pie, starting at north and going clockwise, with an outline
     * in the current colour.
     */
    public void draw(Graphics g, int x, int y, int size)
    {
        double sum = 0;
        for (double v : values_)
        {
            if (!Double.isNaN(v))
            {
                sum += v;
            }
        }
        int h = size / 2;
        Color outline = g.getColor();
        if (sum > 0)
        {
            // Graphics arc angles start at three o'clock and run counter-clockwise, so 90 is north
            // and subtracting each arc moves clockwise.
            double start = 90;
            for (int i = 0; i < values_.length; i++)
            {
                // Zero and negative values get no slice.
                if (Double.isNaN(values_[i]) || values_[i] <= 0)
                {
                    continue;
                }
                double arc = 360 * values_[i] / sum;
                // Both ends are rounded from the running double start, so rounding never builds up
                // and each slice begins on the pixel angle where the last one ended. The extent a1
                // - a0 is negative, which draws clockwise.
                int a0 = (int)Math.round(start);
                int a1 = (int)Math.round(start - arc);
                if (colours_.length > 0)
                {
                    // Colours repeat when there are fewer colours than values; with no colours
                    // every slice takes the current colour.
                    g.setColor(colours_[i % colours_.length]);
                }
                g.fillArc(x - h, y - h, size, size, a0, a1 - a0);
                start -= arc;
            }
        }
        g.setColor(outline);
        g.drawOval(x - h, y - h, size, size);
    }

    /**
     * @return the name "pie"
     */
    public String toString()
    {
        return "pie";
    }
}
