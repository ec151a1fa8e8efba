package au.jalrara.dmpl.plot.primitives;

/**
 * An immutable interval of values along an axis.
 */
public class AxisExtent
{
    /** The lower value. */
    private final double lower_;

    /** The upper value. */
    private final double upper_;

    /**
     * Create an extent.
     *
     * @param lower the lower value
     * @param upper the upper value
     */
    public AxisExtent(double lower, double upper)
    {
        // No order is enforced, so getRange is negative when lower is greater than upper.
        lower_ = lower;
        upper_ = upper;
    }

    /**
     * The lower value.
     *
     * @return the lower value
     */
    public double getLower()
    {
        return lower_;
    }

    /**
     * The upper value.
     *
     * @return the upper value
     */
    public double getUpper()
    {
        return upper_;
    }

    /**
     * The length of the interval.
     *
     * @return upper minus lower
     */
    public double getRange()
    {
        return upper_ - lower_;
    }
}
