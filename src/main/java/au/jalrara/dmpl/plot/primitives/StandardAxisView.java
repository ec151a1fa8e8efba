package au.jalrara.dmpl.plot.primitives;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

/**
 * A linear numeric axis view: major ticks with labels at a regular step, minor ticks between
 * them, and a title with units. The step is chosen to suit the length of the axis unless a fixed
 * step is set and automatic intervals are turned off.
 */
@SuppressWarnings("serial")
public class StandardAxisView extends AxisView
{
    /** Smallest spacing of major ticks in pixels when the step is automatic. */
    private static final int SPACING__ = 50;

    /** The units shown after the title, or null. */
    private String units_;

    /** Fixed major step. */
    private double majorStep_ = 1;

    /** Fixed number of minor intervals per major step. */
    private int minorBins_ = 5;

    /** Whether the step follows the axis length. */
    private boolean autoInterval_ = true;

    /** The major step of the ticks last laid out, which sets the form of the labels. */
    protected double lastStep_ = 1;

    /**
     * Create a view.
     *
     * @param panel the panel it will be added to
     * @param axis the axis shown
     * @param orientation 2 horizontal, 3 vertical
     * @param side where labels lie from the line: 0 right, 1 left, 2 below, 3 above
     */
    public StandardAxisView(PlotPanel panel, PlotAxis axis, int orientation, int side)
    {
        super(panel, axis, orientation, side);
    }

    /**
     * Set the units shown after the title.
     *
     * @param units the units, or null
     */
    public void setUnits(String units)
    {
        units_ = units;
        repaint();
    }

    /** {@inheritDoc} */
    @Override
    protected String getTitleText()
    {
        final String title = super.getTitleText();
        if (units_ == null || units_.isEmpty())
        {
            return title;
        }
        // With units but no title, the text is just the units in brackets.
        return (title == null ? "" : title + " ") + "(" + units_ + ")";
    }

    /**
     * Set the fixed step between major ticks, used once automatic intervals are off.
     *
     * @param step the step, in axis units (decades on a log axis)
     * @throws PropertyVetoException never; declared as the property is constrained
     */
    public void setMajorStep(double step) throws PropertyVetoException
    {
        majorStep_ = step;
        repaint();
    }

    /**
     * Set the number of minor intervals per major step, used once automatic intervals are off.
     *
     * @param bins the number of intervals
     * @throws PropertyVetoException never; declared as the property is constrained
     */
    public void setMinorBins(int bins) throws PropertyVetoException
    {
        minorBins_ = bins;
        repaint();
    }

    /**
     * Set whether the step follows the axis length.
     *
     * @param auto false to use the fixed step and minor bins
     * @throws PropertyVetoException never; declared as the property is constrained
     */
    public void setAutoInterval(boolean auto) throws PropertyVetoException
    {
        autoInterval_ = auto;
        repaint();
    }

    /**
     * Whether the step follows the axis length.
     *
     * @return true if automatic
     */
    protected boolean isAutoInterval()
    {
        return autoInterval_;
    }

    /**
     * The fixed major step.
     *
     * @return the step
     */
    protected double getMajorStep()
    {
        return majorStep_;
    }

    /**
     * The fixed number of minor intervals.
     *
     * @return the number
     */
    protected int getMinorBins()
    {
        return minorBins_;
    }

    /**
     * The major step in use: the fixed one, or a round number (1, 2 or 5 times a power of ten)
     * giving ticks at least 50 pixels apart.
     *
     * @param pixels the length of the axis on screen
     * @return the step
     */
    protected double step(int pixels)
    {
        if (!autoInterval_)
        {
            return majorStep_;
        }
        // abs lets a reversed axis, with its maximum below its minimum, get a positive step.
        final double range = Math.abs(axis_.getMaximum() - axis_.getMinimum());
        // Axis units per 50 pixels; Math.max keeps a zero-length axis from dividing by zero. A
        // zero range gives a step of 0, for which multiples returns no ticks.
        final double rough = range * SPACING__ / Math.max(pixels, 1);
        // Range 100 over 400 pixels: rough 12.5, power 10; 10 is too small and 20 is taken.
        final double power = Math.pow(10, Math.floor(Math.log10(rough)));
        for (double m : new double[] {1, 2, 5})
        {
            if (m * power >= rough)
            {
                return m * power;
            }
        }
        // Reached when rough is above 5 times the power, e.g. rough 7 gives 10.
        return 10 * power;
    }

    /**
     * The minor intervals per major step in use.
     *
     * @param step the major step
     * @return the number of intervals
     */
    protected int bins(double step)
    {
        if (!autoInterval_)
        {
            return minorBins_;
        }
        // A step of 20 has mantissa 2 and gets 4 minor intervals of 5; a step of 1 or 5 gets 5
        // intervals.
        final double mantissa = step / Math.pow(10, Math.floor(Math.log10(step)));
        return Math.round(mantissa) == 2 ? 4 : 5;
    }

    /**
     * Multiples of a step inside the axis interval.
     *
     * @param step the step
     * @return the values, ascending
     */
    protected double[] multiples(double step)
    {
        final double lo = Math.min(axis_.getMinimum(), axis_.getMaximum());
        final double hi = Math.max(axis_.getMinimum(), axis_.getMaximum());
        final List<Double> values = new ArrayList<Double>();
        // A zero, negative or NaN step yields no ticks. So does one giving 10000 or more ticks, so
        // a tiny fixed step on a wide axis cannot build a huge list.
        if (step > 0 && (hi - lo) / step < 10000)
        {
            // The tolerance admits ends that are multiples apart from rounding: 3 * 0.1 is
            // slightly above 0.3.
            final double tolerance = step * 1e-9;
            for (double k = Math.ceil((lo - tolerance) / step); k * step <= hi + tolerance; k++)
            {
                // Each value is k * step rather than a running sum, so error does not build up
                // along the axis.
                values.add(k * step);
            }
        }
        return toArray(values);
    }

    /**
     * Copy values into an array.
     *
     * @param values the values
     * @return the array
     */
    protected static double[] toArray(List<Double> values)
    {
        final double[] array = new double[values.size()];
        for (int i = 0; i < array.length; i++)
        {
            array[i] = values.get(i);
        }
        return array;
    }

    /** {@inheritDoc} */
    @Override
    protected double[] majorTicks(int pixels)
    {
        // label reads lastStep_, so majorTicks must run before the labels are made.
        lastStep_ = step(pixels);
        return multiples(lastStep_);
    }

    /** {@inheritDoc} */
    @Override
    protected double[] minorTicks(int pixels)
    {
        final double step = step(pixels);
        return multiples(step / bins(step));
    }

    /** {@inheritDoc} */
    @Override
    protected String label(int index, double value)
    {
        // Start from the step's magnitude: a step of 0.25 starts at 1 decimal and the loop raises
        // it to 2. The 1e-9 keeps log10(0.1) landing just below -1 from adding a decimal.
        int decimals = (int) Math.max(0, -Math.floor(Math.log10(lastStep_) + 1e-9));
        // 15 decimals is about the precision of a double, so the search stops there.
        while (decimals < 15)
        {
            final double scaled = lastStep_ * Math.pow(10, decimals);
            // The relative tolerance accepts steps such as 0.1 whose scaled value is only nearly
            // whole.
            if (Math.abs(scaled - Math.rint(scaled)) <= 1e-6 * Math.abs(scaled))
            {
                break;
            }
            decimals++;
        }
        final String text = String.format("%." + decimals + "f", value);
        // Rounding a small negative value can give "-0.00"; the sign is dropped.
        return text.matches("-0(\\.0*)?") ? text.substring(1) : text;
    }
}
