package au.jalrara.dmpl.plot.primitives;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;

/**
 * A numeric axis: the interval of values shown, its direction on screen, an optional value
 * transform and whether the interval follows the data. One axis may be shared by several regions
 * and axis views, which all follow its changes.
 */
public class PlotAxis
{
    /** Value shown at the low end. */
    private double minimum_;

    /** Value shown at the high end. */
    private double maximum_;

    /** Whether the interval is taken from the data of the regions using this axis. */
    private boolean autoScaling_;

    /** Whether values grow downwards (y) or leftwards (x). */
    private boolean inverted_;

    /** Transform applied before layout, or null for linear. */
    private TransformFunction transform_;

    /** Receivers of changes: the regions and views using the axis. */
    private final PropertyChangeSupport changes_ = new PropertyChangeSupport(this);

    /**
     * Create an axis with a fixed interval.
     *
     * @param minimum the value at the low end
     * @param maximum the value at the high end
     */
    public PlotAxis(double minimum, double maximum)
    {
        // A fixed interval: autoScaling is false.
        this(minimum, maximum, false);
    }

    /**
     * Create an axis.
     *
     * @param minimum the value at the low end
     * @param maximum the value at the high end
     * @param autoScaling true if the interval follows the data drawn against the axis
     */
    public PlotAxis(double minimum, double maximum, boolean autoScaling)
    {
        // No checks are made here, unlike in setAxisExtent.
        minimum_ = minimum;
        maximum_ = maximum;
        autoScaling_ = autoScaling;
    }

    /**
     * Set whether the interval follows the data.
     *
     * @param autoScaling true to follow the data
     * @throws PropertyVetoException never for this axis; declared as the property is constrained
     */
    public void setAutoScaling(boolean autoScaling) throws PropertyVetoException
    {
        // PropertyChangeSupport sends nothing when the old and new values are equal, so setting
        // the same value notifies no one.
        final boolean old = autoScaling_;
        autoScaling_ = autoScaling;
        changes_.firePropertyChange("autoScaling", old, autoScaling);
    }

    /**
     * Whether the interval follows the data.
     *
     * @return true if it does
     */
    public boolean isAutoScaling()
    {
        return autoScaling_;
    }

    /**
     * Set the interval shown.
     *
     * @param minimum the value at the low end
     * @param maximum the value at the high end
     * @throws PropertyVetoException if the interval is empty or not finite, or has values the
     *     transform cannot take
     */
    public void setAxisExtent(double minimum, double maximum) throws PropertyVetoException
    {
        final double tmin = transform(minimum);
        final double tmax = transform(maximum);
        // The checks apply to the transformed ends, so an end the transform sends to an infinity
        // or NaN is refused. Reversed ends pass; only ends equal after the transform are refused.
        if (!Double.isFinite(tmin) || !Double.isFinite(tmax) || tmin == tmax)
        {
            throw new PropertyVetoException(
                "Bad axis extent " + minimum + " to " + maximum,
                new PropertyChangeEvent(this, "axisExtent", null, null));
        }
        setRange(minimum, maximum);
    }

    /**
     * Set the interval without checks; used when scaling to data.
     *
     * @param minimum the value at the low end
     * @param maximum the value at the high end
     */
    void setRange(double minimum, double maximum)
    {
        // Without this early return, the setRange call in each paint would fire an event, the
        // region would repaint, and painting would never stop.
        if (minimum == minimum_ && maximum == maximum_)
        {
            return;
        }
        minimum_ = minimum;
        maximum_ = maximum;
        // With null old and new values the event is always delivered, so receivers must read the
        // axis again.
        changes_.firePropertyChange("axisExtent", null, null);
    }

    /**
     * The value at the low end.
     *
     * @return the minimum
     */
    public double getMinimum()
    {
        return minimum_;
    }

    /**
     * The value at the high end.
     *
     * @return the maximum
     */
    public double getMaximum()
    {
        return maximum_;
    }

    /**
     * Set whether values grow downwards (y axis) or leftwards (x axis).
     *
     * @param inverted true to invert
     */
    public void setInverted(boolean inverted)
    {
        final boolean old = inverted_;
        inverted_ = inverted;
        changes_.firePropertyChange("inverted", old, inverted);
    }

    /**
     * Whether the axis is inverted.
     *
     * @return true if inverted
     */
    public boolean isInverted()
    {
        return inverted_;
    }

    /**
     * Set a transform applied to values before they are laid out.
     *
     * @param transform the transform, or null for linear
     */
    public void setTransformFunction(TransformFunction transform)
    {
        transform_ = transform;
        // Fired with a null old value, so it is delivered even when the transform is unchanged.
        changes_.firePropertyChange("transformFunction", null, transform);
    }

    /**
     * Apply the axis transform.
     *
     * @param value an axis value
     * @return the transformed value
     */
    public double transform(double value)
    {
        return transform_ == null ? value : transform_.transform(value);
    }

    /**
     * Undo the axis transform.
     *
     * @param value a transformed value
     * @return the axis value
     */
    public double inverse(double value)
    {
        return transform_ == null ? value : transform_.inverse(value);
    }

    /**
     * The fraction of the way from the low end to the high end at which a value lies, after the
     * transform.
     *
     * @param value an axis value
     * @return 0 at the minimum, 1 at the maximum
     */
    public double toFraction(double value)
    {
        final double tmin = transform(minimum_);
        // With log10 on 1 to 1000, value 10 gives (1 - 0) / (3 - 0) = 1/3. Ends equal after the
        // transform divide by zero and give an infinity or NaN.
        return (transform(value) - tmin) / (transform(maximum_) - tmin);
    }

    /**
     * The value lying a fraction of the way from the low end to the high end.
     *
     * @param fraction 0 at the minimum, 1 at the maximum
     * @return the axis value
     */
    public double fromFraction(double fraction)
    {
        final double tmin = transform(minimum_);
        // This inverts toFraction: fromFraction(toFraction(v)) gives v up to rounding.
        return inverse(tmin + fraction * (transform(maximum_) - tmin));
    }

    /**
     * Add a receiver of changes.
     *
     * @param pcl the receiver
     */
    void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        changes_.addPropertyChangeListener(pcl);
    }
}
