package au.jalrara.dmpl.plot.primitives;

import au.jalrara.dmpl.util.Screen;
import au.jalrara.dmpl.geom.GeoPoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

/**
 * A bar chart. The data are bars by categories: <code>data[bar][category]</code>. The x axis is
 * shared out evenly between the categories and, within a category, between the bars, each bar
 * drawn in its own colour from the bottom of the region up to its value. A bar is picked by the
 * index path {category, bar}.
 */
public class BarChartDataLayer extends DataLayer
{
    /** The share of a category's width taken by its bars. */
    private static final double FILL__ = 0.8;

    /** The values, by bar and category. */
    private double[][] data_;

    /** The colour of each bar, used cyclically; null for grey. */
    private final Color[] colours_;

    /** The legend label of each bar, or null for no legend. */
    private final String[] labels_;

    /** The axis along which categories are laid out. */
    private final PlotAxis xAxis_;

    /**
     * Create a bar chart.
     *
     * @param data the values, <code>data[bar][category]</code>
     * @param colours the colour of each bar, or null
     * @param labels the legend label of each bar, or null
     * @param xAxis the axis along which categories are laid out
     */
    public BarChartDataLayer(double[][] data, Color[] colours, String[] labels, PlotAxis xAxis)
    {
        data_ = data;
        colours_ = colours;
        labels_ = labels;
        xAxis_ = xAxis;
    }

    /**
     * Replace the values and draw again.
     *
     * @param data the values, <code>data[bar][category]</code>
     */
    public void setData(double[][] data)
    {
        data_ = data;
        markAsDirty();
    }

    /**
     * The rectangle of a bar in logical pixels.
     *
     * @param region the region
     * @param bar the bar
     * @param category the category
     * @param bars the number of bars
     * @param categories the number of categories
     * @return the rectangle, or null if the value is not a number
     */
    private Rectangle2D bar(PlotRegion region, int bar, int category, int bars, int categories)
    {
        // A NaN value has no bar, and its slot in the category stays empty.
        double value = data_[bar][category];
        if (Double.isNaN(value))
        {
            return null;
        }
        double lower = xAxis_.getMinimum();
        // Each category gets an equal share of the x interval. Its bars fill FILL__ of that share,
        // with the rest split evenly on both sides. For example, an axis of 0..10 with 5
        // categories and 2 bars gives width 2 and bar width 0.8, so bar 1 of category 3 spans
        // 7.0..7.8.
        double width = (xAxis_.getMaximum() - lower) / categories;
        double barWidth = width * FILL__ / bars;
        double x0 = lower + category * width + width * (1 - FILL__) / 2 + bar * barWidth;
        // Taking min and abs below keeps the rectangle valid when the x axis is inverted and sx1 <
        // sx0.
        double sx0 = region.toScreenX(x0);
        double sx1 = region.toScreenX(x0 + barWidth);
        double bottom = region.getSize().height;
        // Bars always rise from the bottom of the region, not from zero. The top is clamped so
        // values under the region draw with no height, and values above it stop 1 px beyond the
        // top edge.
        double top = Math.max(Math.min(region.toScreenY(value), bottom), -1);
        // Math.min and Math.max pass NaN through, so a value that cannot be placed gives a bar of
        // zero height.
        if (Double.isNaN(top))
        {
            top = bottom;
        }
        return new Rectangle2D.Double(Math.min(sx0, sx1), top, Math.abs(sx1 - sx0), bottom - top);
    }

    /** {@inheritDoc} */
    @Override
    protected void draw(Graphics2D g, PlotRegion region)
    {
        // The array is read once, so setData during painting cannot swap it partway through the
        // loops.
        double[][] data = data_;
        for (int b = 0; data != null && b < data.length; b++)
        {
            for (int c = 0; c < data[b].length; c++)
            {
                Rectangle2D r = bar(region, b, c, data.length, data[b].length);
                if (r != null)
                {
                    g.setColor(SetDataLayer.pick(colours_, b, Color.GRAY));
                    g.fill(r);
                    g.setColor(Color.BLACK);
                    g.draw(r);
                }
            }
        }
        SetDataLayer.drawLegend(g, region, labels_, colours_, null, 6, false);
    }

    /** {@inheritDoc} The bar under the point is selected. */
    @Override
    protected int[][] findSelection(Point point)
    {
        PlotRegion region = region_;
        double[][] data = data_;
        if (region == null || data == null)
        {
            return null;
        }
        // The mouse point is in device pixels, but bar rectangles are in logical pixels.
        GeoPoint m = Screen.toLogical(point);
        for (int b = 0; b < data.length; b++)
        {
            for (int c = 0; c < data[b].length; c++)
            {
                Rectangle2D r = bar(region, b, c, data.length, data[b].length);
                // The x test is half-open, so a point on the border between two bars picks only
                // one. The first match in bar order wins.
                if (r != null && r.getMinX() <= m.x && m.x < r.getMaxX() && r.getMinY() <= m.y)
                {
                    // The path is {category, bar}, which is the reverse of the data indices.
                    return new int[][] { { c, b } };
                }
            }
        }
        return null;
    }
}
