package au.jalrara.dmpl.plot.primitives;

/**
 * An axis view labelled with category names instead of numbers: the axis interval is split
 * into as many equal parts as there are labels, each label at the middle of its part.
 */
@SuppressWarnings("serial")
public class CategoricalAxisView extends AxisView
{
    /** The category labels. */
    private String[] labels_ = new String[0];

    /** Whether tick marks are drawn. */
    private boolean tickVisible_ = true;

    /**
     * Create a view.
     *
     * @param panel the panel it will be added to
     * @param axis the axis shown
     * @param orientation 2 horizontal, 3 vertical
     * @param side where labels lie from the line: 0 right, 1 left, 2 below, 3 above
     */
    public CategoricalAxisView(PlotPanel panel, PlotAxis axis, int orientation, int side)
    {
        super(panel, axis, orientation, side);
    }

    /**
     * Set the category labels, in axis order.
     *
     * @param labels the labels
     */
    public void setCategoryLabels(String[] labels)
    {
        // Null becomes no labels. The copy keeps later changes to the caller's array from showing.
        labels_ = labels == null ? new String[0] : labels.clone();
        repaint();
    }

    /**
     * Set whether tick marks are drawn at the categories.
     *
     * @param visible false for labels only
     */
    public void setTickVisible(boolean visible)
    {
        tickVisible_ = visible;
        repaint();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isTickVisible()
    {
        return tickVisible_;
    }

    /** {@inheritDoc} */
    @Override
    protected double[] majorTicks(int pixels)
    {
        final double min = axis_.getMinimum();
        // Math.max avoids dividing by zero when there are no labels. In that case the array below
        // is empty anyway.
        final double width = (axis_.getMaximum() - min) / Math.max(labels_.length, 1);
        final double[] values = new double[labels_.length];
        for (int i = 0; i < values.length; i++)
        {
            // Each label sits at the middle of its part. For example, an axis of 0..6 with 3
            // labels puts ticks at 1, 3 and 5.
            values[i] = min + (i + 0.5) * width;
        }
        return values;
    }

    /** {@inheritDoc} */
    @Override
    protected double[] minorTicks(int pixels)
    {
        return new double[0];
    }

    /** {@inheritDoc} */
    @Override
    protected String label(int index, double value)
    {
        // The index is always in range, because majorTicks makes exactly one tick per label.
        return labels_[index];
    }
}
