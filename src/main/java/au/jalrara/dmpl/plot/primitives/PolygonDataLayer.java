package au.jalrara.dmpl.plot.primitives;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolygon;
import au.jalrara.dmpl.geom.GeoPolygonSet;
import au.jalrara.dmpl.util.Screen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A layer of polygon sets in the data coordinates of its region, each set filled (unless fill is
 * turned off) and outlined in its own colour; the colours are used cyclically. Polygons are
 * picked by index path {set, polygon}. Labels, one per set, are shown as a legend.
 */
public class PolygonDataLayer extends SetDataLayer
{
    /** The polygon sets; never null. */
    protected GeoPolygonSet[] polygonSets_ = new GeoPolygonSet[0];

    /** Whether polygons are filled as well as outlined. */
    protected boolean fill_ = true;

    /**
     * Create a layer of polygon sets.
     *
     * @param sets the polygon sets, or null for none
     * @param colours the colour of each set, or null
     * @param labels the legend label of each set, or null
     * @param symbols the legend symbol of each set, or null
     */
    protected PolygonDataLayer(GeoPolygonSet[] sets, Color[] colours, String[] labels, Symbol[] symbols)
    {
        super(colours, labels, symbols);
        polygonSets_ = sets == null ? new GeoPolygonSet[0] : sets;
    }

    /**
     * The outline of a polygon in logical pixels.
     *
     * @param region the region
     * @param polygon the polygon
     * @return the closed outline; NaN vertices are left out
     */
    private Path2D.Double outline(PlotRegion region, GeoPolygon polygon)
    {
        Path2D.Double path = new Path2D.Double();
        GeoPoint d = new GeoPoint();
        boolean started = false;
        // NaN vertices are skipped, so the outline joins their neighbours directly rather than
        // breaking.
        for (int i = 0; i < polygon.npoints; i++)
        {
            toData(region, polygon.xpoints[i], polygon.ypoints[i], d);
            if (Double.isNaN(d.x) || Double.isNaN(d.y))
            {
                continue;
            }
            double x = region.toScreenX(d.x);
            double y = region.toScreenY(d.y);
            if (started)
            {
                path.lineTo(x, y);
            }
            else
            {
                path.moveTo(x, y);
                started = true;
            }
        }
        // If no vertex is finite the path stays empty; closePath needs a moveTo before it.
        if (started)
        {
            path.closePath();
        }
        return path;
    }

    /** {@inheritDoc} */
    @Override
    protected void draw(Graphics2D g, PlotRegion region)
    {
        for (int s = 0; s < polygonSets_.length; s++)
        {
            GeoPolygonSet set = polygonSets_[s];
            Color colour = getColour(s);
            for (int p = 0; set != null && p < set.numberPolygons(); p++)
            {
                if (set.getPolygon(p) == null)
                {
                    continue;
                }
                Path2D.Double path = outline(region, set.getPolygon(p));
                if (fill_)
                {
                    // The fill uses alpha 96 of 255, about 38% opaque, so overlapping polygons and
                    // layers beneath show through. The outline comes after it in full colour so
                    // the edge stays on top.
                    g.setColor(new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 96));
                    g.fill(path);
                }
                g.setColor(colour);
                g.draw(path);
            }
        }
        drawLegend(g, region, labels_, colours_, symbols_, Math.round(symbolSize_), true);
    }

    /**
     * Find every polygon that holds a mouse point.
     *
     * @param point the mouse point in device pixels
     * @return the index paths {set, polygon} of those polygons; empty if none
     */
    public int[][] findPolygons(Point point)
    {
        PlotRegion region = region_;
        if (region == null)
        {
            // With no region the result is an empty array, not null, so findSelection also gives
            // an empty selection.
            return new int[0][];
        }
        GeoPoint m = Screen.toLogical(point);
        List<int[]> found = new ArrayList<int[]>();
        for (int s = 0; s < polygonSets_.length; s++)
        {
            GeoPolygonSet set = polygonSets_[s];
            for (int p = 0; set != null && p < set.numberPolygons(); p++)
            {
                // The outline is rebuilt for each test, so hits follow the current view.
                // Overlapping polygons are all reported, in set then polygon order.
                if (set.getPolygon(p) != null && outline(region, set.getPolygon(p)).contains(m.x, m.y))
                {
                    found.add(new int[] { s, p });
                }
            }
        }
        return found.toArray(new int[0][]);
    }

    /** {@inheritDoc} Every polygon holding the point is selected. */
    @Override
    protected int[][] findSelection(Point point)
    {
        return findPolygons(point);
    }

    /**
     * @param which an index path {set, polygon}
     * @return the polygon, as given to the layer
     */
    public GeoPolygon getPolygonByIndex(int[] which)
    {
        // There is no bounds check; a path outside the sets or polygons throws.
        return polygonSets_[which[0]].getPolygon(which[1]);
    }

    /**
     * Fill polygons or only outline them, and draw again.
     *
     * @param fill true to fill
     */
    public void setFill(boolean fill)
    {
        fill_ = fill;
        markAsDirty();
    }
}
