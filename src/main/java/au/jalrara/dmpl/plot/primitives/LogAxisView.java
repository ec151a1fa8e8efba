package au.jalrara.dmpl.plot.primitives;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis view for an axis with the {@link TransformFunction#LOG10} transform: major ticks at
 * powers of ten (every major step decades), minor ticks at the multiples of the power below
 * (with 10 minor bins: 2, 3 ... 9 times it).
 */
@SuppressWarnings("serial")
public class LogAxisView extends StandardAxisView
{
    /**
     * Create a view.
     *
     * @param panel the panel it will be added to
     * @param axis the axis shown
     * @param orientation 2 horizontal, 3 vertical
     * @param side where labels lie from the line: 0 right, 1 left, 2 below, 3 above
     */
    public LogAxisView(PlotPanel panel, PlotAxis axis, int orientation, int side)
    {
        super(panel, axis, orientation, side);
    }

    /**
     * The lowest and highest decade exponents of the axis.
     *
     * @return {low, high}
     */
    private int[] decades()
    {
        final double lo = Math.min(axis_.getMinimum(), axis_.getMaximum());
        final double hi = Math.max(axis_.getMinimum(), axis_.getMaximum());
        // A zero, negative or NaN end gives {0, -1}, so the decade loops run no times and the axis
        // gets no ticks.
        if (!(lo > 0))
        {
            return new int[] {0, -1};
        }
        // The 1e-9 keeps an exact power of ten computed a hair off from moving a decade out; lo =
        // 0.05, hi = 200 gives {-2, 3}.
        return new int[] {
            (int) Math.floor(Math.log10(lo) + 1e-9), (int) Math.ceil(Math.log10(hi) - 1e-9)};
    }

    /**
     * Whether a value is inside the axis interval.
     *
     * @param v the value
     * @return true if inside
     */
    private boolean inside(double v)
    {
        final double lo = Math.min(axis_.getMinimum(), axis_.getMaximum());
        final double hi = Math.max(axis_.getMinimum(), axis_.getMaximum());
        // The tolerance is relative, so an end lying on a tick up to rounding error still gets
        // that tick; decades() has already required positive ends.
        return v >= lo * (1 - 1e-9) && v <= hi * (1 + 1e-9);
    }

    /**
     * The decades between major ticks.
     *
     * @return at least 1
     */
    private int decadeStep()
    {
        // In auto mode every decade gets a major tick; otherwise the major step is read as a count
        // of decades, rounded and never below 1.
        return isAutoInterval() ? 1 : Math.max(1, (int) Math.round(getMajorStep()));
    }

    /** {@inheritDoc} */
    @Override
    protected double[] majorTicks(int pixels)
    {
        final int[] d = decades();
        final List<Double> values = new ArrayList<Double>();
        final int step = decadeStep();
        for (int e = d[0]; e <= d[1]; e++)
        {
            final double v = Math.pow(10, e);
            // floorMod keeps the pattern across negative exponents: with step 2, 10^-2, 10^0 and
            // 10^2 are ticked.
            if (Math.floorMod(e, step) == 0 && inside(v))
            {
                values.add(v);
            }
        }
        return toArray(values);
    }

    /** {@inheritDoc} */
    @Override
    protected double[] minorTicks(int pixels)
    {
        final int[] d = decades();
        final int bins = isAutoInterval() ? 10 : getMinorBins();
        final List<Double> values = new ArrayList<Double>();
        // The loop spans a decade below and one above the axis decades; inside() drops what falls
        // outside the interval.
        for (int e = d[0] - 1; e <= d[1]; e++)
        {
            final double next = Math.pow(10, e + 1);
            for (int j = 1; j < bins; j++)
            {
                // Decade e gives multiples of 10^e: with bins 10 and e = 0 the candidates are 1 to
                // 9, with bins 5 they are 2, 4, 6, 8.
                final double v = next * j / bins;
                // Excludes the power itself, which is a major tick.
                if (v > Math.pow(10, e) * (1 + 1e-9) && inside(v))
                {
                    values.add(v);
                }
            }
        }
        return toArray(values);
    }

    /** {@inheritDoc} */
    @Override
    protected String label(int index, double value)
    {
        // Plain decimals are rounded to 6 significant digits, so 0.1 prints as "0.1" rather than
        // its full binary expansion; outside this range 1e7 prints "1E7".
        if (value >= 1e-3 && value < 1e6)
        {
            return new java.math.BigDecimal(value).round(new java.math.MathContext(6))
                .stripTrailingZeros().toPlainString();
        }
        return String.format("1E%d", Math.round(Math.log10(value)));
    }
}
