package au.jalrara.dmpl.plot.primitives;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A horizontal axis view for values in seconds since 1970-01-01 UTC, labelled with dates or
 * times at round time steps.
 */
@SuppressWarnings("serial")
public class TimeSeriesAxisView extends StandardAxisView
{
    /** Round steps in seconds, shortest first. */
    private static final double[] STEPS__ = {
        1, 2, 5, 10, 30, 60, 120, 300, 600, 1800, 3600, 7200, 21600, 43200,
        86400, 2 * 86400, 7 * 86400, 14 * 86400, 30 * 86400, 91 * 86400, 365 * 86400};

    /** Smallest spacing of labels in pixels. */
    private static final int SPACING__ = 70;

    /**
     * Create a view.
     *
     * @param panel the panel it will be added to
     * @param axis the time axis, in seconds
     * @param side where labels lie from the line: 2 below, 3 above
     */
    public TimeSeriesAxisView(PlotPanel panel, PlotAxis axis, int side)
    {
        super(panel, axis, HORIZONTAL, side);
    }

    /** {@inheritDoc} */
    @Override
    protected double step(int pixels)
    {
        if (!isAutoInterval())
        {
            return getMajorStep();
        }
        final double range = Math.abs(axis_.getMaximum() - axis_.getMinimum());
        final double rough = range * SPACING__ / Math.max(pixels, 1);
        // The first round step at least rough is taken; one day over 700 pixels gives rough 8640
        // and a 6 hour step.
        for (double s : STEPS__)
        {
            if (s >= rough)
            {
                return s;
            }
        }
        // Past 365 days the decimal rule applies, with its own 50 pixel spacing, so steps are
        // round numbers of seconds rather than whole years.
        return super.step(pixels);
    }

    /** {@inheritDoc} */
    @Override
    protected String label(int index, double value)
    {
        final String pattern;
        // The pattern follows lastStep_ as set by the last majorTicks call.
        if (lastStep_ >= 365 * 86400)
        {
            pattern = "yyyy";
        }
        else if (lastStep_ >= 86400)
        {
            pattern = "dd MMM";
        }
        else if (lastStep_ >= 60)
        {
            pattern = "HH:mm";
        }
        else
        {
            pattern = "HH:mm:ss";
        }
        final SimpleDateFormat format = new SimpleDateFormat(pattern);
        // UTC keeps the labels independent of the default time zone of the JVM.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Axis values are seconds; Date takes milliseconds.
        return format.format(new Date(Math.round(value * 1000)));
    }
}
