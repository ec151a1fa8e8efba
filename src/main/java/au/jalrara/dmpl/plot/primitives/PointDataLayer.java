package au.jalrara.dmpl.plot.primitives;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.util.Screen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A layer of point sets in the data coordinates of its region. Each set has its own colour and
 * symbol (the arrays are used cyclically, so one colour or symbol serves every set), drawn at the
 * layer's symbol size. Points are picked by index path {set, point}. Labels, one per set, are shown
 * as a legend.
 */
public class PointDataLayer extends SetDataLayer implements ComputableExtents
{
    /** The point sets; never null. */
    protected GeoPointSet[] pointSets_ = new GeoPointSet[0];

    /** Create an empty layer. */
    public PointDataLayer()
    {
    }

    /**
     * Create a layer of point sets.
     *
     * @param sets the point sets, or null for none
     * @param colours the colour of each set, or null
     * @param labels the legend label of each set, or null
     * @param symbols the symbol of each set, or null
     */
    public PointDataLayer(GeoPointSet[] sets, Color[] colours, String[] labels, Symbol[] symbols)
    {
        super(colours, labels, symbols);
        pointSets_ = sets == null ? new GeoPointSet[0] : sets;
    }

    /** {@inheritDoc} */
    @Override
    protected void draw(Graphics2D g, PlotRegion region)
    {
        GeoPoint d = new GeoPoint();
        // The float symbol size is rounded once per draw, and the same size is passed to the
        // legend.
        int size = Math.round(symbolSize_);
        for (int s = 0; s < pointSets_.length; s++)
        {
            GeoPointSet<?> set = pointSets_[s];
            // A null set is skipped, but s still advances, so every later set keeps the colour and
            // symbol of its own index.
            if (set == null)
            {
                continue;
            }
            g.setColor(getColour(s));
            Symbol symbol = getSymbol(s);
            for (int i = 0; i < set.numberPoints(); i++)
            {
                GeoPoint p = set.getPoint(i);
                if (p == null)
                {
                    continue;
                }
                // d is reused for every point, so no point object is made per vertex.
                toData(region, p.x, p.y, d);
                // A point with a NaN data coordinate has no position and is not drawn.
                if (Double.isNaN(d.x) || Double.isNaN(d.y))
                {
                    continue;
                }
                int x = (int) Math.round(region.toScreenX(d.x));
                int y = (int) Math.round(region.toScreenY(d.y));
                if (symbol == null)
                {
                    // With no symbol, a 3 by 3 pixel square is drawn centred on the point.
                    g.fillRect(x - 1, y - 1, 3, 3);
                }
                else
                {
                    symbol.draw(g, x, y, size);
                }
            }
        }
        // The legend is drawn after the points so that it lies on top of them.
        drawLegend(g, region, labels_, colours_, symbols_, size, false);
    }

    /**
     * Find the point nearest a mouse point.
     *
     * @param point the mouse point in device pixels
     * @param maxPixels the greatest distance in pixels that counts
     * @return {set, point}, or null if no point is that close
     */
    public int[] findNearestPoint(Point point, int maxPixels)
    {
        PlotRegion region = region_;
        if (region == null)
        {
            return null;
        }
        // The mouse comes in device pixels; toScreenX and toScreenY give logical pixels, so both
        // must be in the same units.
        GeoPoint m = Screen.toLogical(point);
        GeoPoint d = new GeoPoint();
        // Squared distances are compared, so no square root is taken; 10 pixels gives 100. The
        // cast to double comes before the multiply so a large maxPixels cannot overflow int.
        double best = (double) maxPixels * maxPixels;
        int[] found = null;
        for (int s = 0; s < pointSets_.length; s++)
        {
            GeoPointSet<?> set = pointSets_[s];
            for (int i = 0; set != null && i < set.numberPoints(); i++)
            {
                GeoPoint p = set.getPoint(i);
                if (p == null)
                {
                    continue;
                }
                toData(region, p.x, p.y, d);
                double dx = region.toScreenX(d.x) - m.x;
                double dy = region.toScreenY(d.y) - m.y;
                double dist = dx * dx + dy * dy;
                // With <=, a tie goes to the later point, which is the one drawn on top. A NaN
                // distance fails this test, so a NaN point is never found.
                if (dist <= best)
                {
                    best = dist;
                    found = new int[] { s, i };
                }
            }
        }
        return found;
    }

    /** {@inheritDoc} The nearest point within 10 pixels is selected. */
    @Override
    protected int[][] findSelection(Point point)
    {
        int[] which = findNearestPoint(point, 10);
        return which == null ? null : new int[][] { which };
    }

    /**
     * @param which an index path {set, point}
     * @return the point, as given to the layer
     */
    public GeoPoint getPointByIndex(int[] which)
    {
        // There is no bounds check; a path outside the sets or points throws.
        return pointSets_[which[0]].getPoint(which[1]);
    }

    /**
     * @param set a set index
     * @return the point set
     */
    public GeoPointSet getPointSet(int set)
    {
        return pointSets_[set];
    }

    /** @return the point sets */
    public GeoPointSet[] getPointSets()
    {
        // The array itself is returned, not a copy.
        return pointSets_;
    }

    /**
     * Replace the point sets and draw again.
     *
     * @param sets the new sets, or null for none
     */
    public void setPointSets(GeoPointSet[] sets)
    {
        pointSets_ = sets == null ? new GeoPointSet[0] : sets;
        markAsDirty();
    }

    /** @return the number of point sets */
    public int getNumberSets()
    {
        return pointSets_.length;
    }

    /** {@inheritDoc} */
    public AxisExtent computeXAxisExtent()
    {
        // e holds {minX, minY, maxX, maxY}, so x uses e[0] and e[2].
        double[] e = computeExtent();
        return e == null ? null : new AxisExtent(e[0], e[2]);
    }

    /** {@inheritDoc} */
    public AxisExtent computeYAxisExtent()
    {
        double[] e = computeExtent();
        return e == null ? null : new AxisExtent(e[1], e[3]);
    }

    /**
     * @return {minX, minY, maxX, maxY} of the points in plot coordinates, or null if there are
     *         none or the layer is in no region
     */
    private double[] computeExtent()
    {
        PlotRegion region = region_;
        if (region == null)
        {
            return null;
        }
        double[] e = null;
        GeoPoint d = new GeoPoint();
        for (GeoPointSet<?> set : pointSets_)
        {
            for (int i = 0; set != null && i < set.numberPoints(); i++)
            {
                GeoPoint p = set.getPoint(i);
                if (p == null)
                {
                    continue;
                }
                toData(region, p.x, p.y, d);
                // e stays null until the first point, so a layer with no points gives no extent.
                e = extend(e, d.x, d.y);
            }
        }
        return e;
    }
}
