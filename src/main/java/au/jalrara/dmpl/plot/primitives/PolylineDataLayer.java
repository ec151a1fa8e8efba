package au.jalrara.dmpl.plot.primitives;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.util.Screen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;

/**
 * A layer of polyline sets in the data coordinates of its region. Each set has its own colour and
 * symbol (the arrays are used cyclically, so one colour or symbol serves every set); symbols, when
 * given, are drawn at every vertex at the layer's symbol size. Lines are picked by index path
 * {set, line} and vertices by {set, line, vertex}. Labels, one per set, are shown as a legend.
 * Vertices with a NaN coordinate break a line.
 */
public class PolylineDataLayer extends SetDataLayer implements ComputableExtents
{
    /** The polyline sets; never null. */
    protected GeoPolylineSet[] polylineSets_ = new GeoPolylineSet[0];

    /** Create an empty layer. */
    public PolylineDataLayer()
    {
    }

    /**
     * Create a layer of polyline sets.
     *
     * @param sets the polyline sets, or null for none
     * @param colours the colour of each set, or null
     * @param labels the legend label of each set, or null
     * @param symbols the symbol drawn at the vertices of each set, or null for none
     */
    public PolylineDataLayer(GeoPolylineSet[] sets, Color[] colours, String[] labels, Symbol[] symbols)
    {
        super(colours, labels, symbols);
        polylineSets_ = sets == null ? new GeoPolylineSet[0] : sets;
    }

    /** {@inheritDoc} */
    @Override
    protected void draw(Graphics2D g, PlotRegion region)
    {
        GeoPoint d = new GeoPoint();
        int size = Math.round(symbolSize_);
        for (int s = 0; s < polylineSets_.length; s++)
        {
            GeoPolylineSet set = polylineSets_[s];
            if (set == null)
            {
                continue;
            }
            g.setColor(getColour(s));
            Symbol symbol = getSymbol(s);
            for (int l = 0; l < set.numberPolylines(); l++)
            {
                GeoPolyline line = set.getPolyline(l);
                if (line == null)
                {
                    continue;
                }
                Path2D.Double path = new Path2D.Double();
                // pen false makes the next finite vertex start a new subpath. A NaN vertex lowers
                // it, so the line is drawn in separate pieces.
                boolean pen = false;
                for (int i = 0; i < line.npoints; i++)
                {
                    toData(region, line.xpoints[i], line.ypoints[i], d);
                    if (Double.isNaN(d.x) || Double.isNaN(d.y))
                    {
                        pen = false;
                        continue;
                    }
                    double x = region.toScreenX(d.x);
                    double y = region.toScreenY(d.y);
                    if (pen)
                    {
                        path.lineTo(x, y);
                    }
                    else
                    {
                        path.moveTo(x, y);
                        pen = true;
                    }
                    // Symbols are drawn while the path is built, before g.draw below, so the line
                    // lies over them.
                    if (symbol != null)
                    {
                        symbol.draw(g, (int) Math.round(x), (int) Math.round(y), size);
                    }
                }
                // Each line is drawn as one stroke, with all its pieces in a single path.
                g.draw(path);
            }
        }
        drawLegend(g, region, labels_, colours_, symbols_, size, true);
    }

    /**
     * Find the line nearest a mouse point.
     *
     * @param point the mouse point in device pixels
     * @param maxPixels the greatest distance in pixels that counts
     * @return {set, line}, or null if no line is that close
     */
    public int[] findNearestLine(Point point, int maxPixels)
    {
        // Segment distances are used; the vertex index that starts the nearest segment is dropped.
        int[] which = findNearest(point, maxPixels, 0, true);
        return which == null ? null : new int[] { which[0], which[1] };
    }

    /**
     * Find the vertex nearest a mouse point.
     *
     * @param point the mouse point in device pixels
     * @param maxPixels the greatest distance in pixels that counts
     * @param firstSet the first set searched; sets before it are skipped
     * @return {set, line, vertex}, or null if no vertex is that close
     */
    public int[] findNearestPoint(Point point, float maxPixels, int firstSet)
    {
        // Measured to vertices only; the float distance is widened to double.
        return findNearest(point, maxPixels, firstSet, false);
    }

    /** {@inheritDoc} The nearest line within 10 pixels is selected. */
    @Override
    protected int[][] findSelection(Point point)
    {
        int[] which = findNearestLine(point, 10);
        return which == null ? null : new int[][] { which };
    }

    /**
     * Search the lines for the one nearest a mouse point.
     *
     * @param point the mouse point in device pixels
     * @param maxPixels the greatest distance in pixels that counts
     * @param firstSet the first set searched
     * @param segments true to measure to the segments, false to the vertices
     * @return {set, line, vertex} (for segments the vertex starting the nearest segment), or null
     */
    private int[] findNearest(Point point, double maxPixels, int firstSet, boolean segments)
    {
        PlotRegion region = region_;
        if (region == null)
        {
            return null;
        }
        GeoPoint m = Screen.toLogical(point);
        GeoPoint d = new GeoPoint();
        // The limit is compared squared; 10 pixels gives 100.
        double best = maxPixels * maxPixels;
        int[] found = null;
        // Sets before firstSet are never searched, so a caller can continue a search past an
        // earlier hit.
        for (int s = firstSet; s < polylineSets_.length; s++)
        {
            GeoPolylineSet set = polylineSets_[s];
            for (int l = 0; set != null && l < set.numberPolylines(); l++)
            {
                GeoPolyline line = set.getPolyline(l);
                // NaN previous coordinates make the first vertex of each line measured as a point.
                double px = Double.NaN;
                double py = Double.NaN;
                for (int i = 0; line != null && i < line.npoints; i++)
                {
                    toData(region, line.xpoints[i], line.ypoints[i], d);
                    double x = region.toScreenX(d.x);
                    double y = region.toScreenY(d.y);
                    double dist;
                    // If either end of the segment is NaN, the NaN sum sends it to the vertex
                    // distance. A NaN vertex then gives a NaN distance, which fails the <= test.
                    if (segments && i > 0 && !Double.isNaN(px + py + x + y))
                    {
                        dist = java.awt.geom.Line2D.ptSegDistSq(px, py, x, y, m.x, m.y);
                    }
                    else
                    {
                        dist = (x - m.x) * (x - m.x) + (y - m.y) * (y - m.y);
                    }
                    // With <=, a tie goes to the later vertex or line.
                    if (dist <= best)
                    {
                        best = dist;
                        // For a segment hit, the index recorded is that of the segment's first
                        // vertex.
                        found = new int[] { s, l, segments && i > 0 ? i - 1 : i };
                    }
                    // The previous point is kept even when NaN, so the segment after a gap is not
                    // measured.
                    px = x;
                    py = y;
                }
            }
        }
        return found;
    }

    /**
     * @param which an index path {set, line, ...}
     * @return the line, as given to the layer
     */
    public GeoPolyline getPolylineByIndex(int[] which)
    {
        return polylineSets_[which[0]].getPolyline(which[1]);
    }

    /**
     * @param set a set index
     * @return the set itself; after changing it call {@link #markAsDirty()}
     */
    public GeoPolylineSet getPolylineSet(int set)
    {
        // Changes made to the returned set are not drawn until markAsDirty is called.
        return polylineSets_[set];
    }

    /**
     * Replace one set and draw again. Setting the set just past the last adds a set.
     *
     * @param i the set index
     * @param set the new set
     */
    public void setPolylineSet(int i, GeoPolylineSet set)
    {
        if (i >= polylineSets_.length)
        {
            // The array grows to exactly i + 1. If i is more than one past the end, the sets
            // between stay null, and draw and search skip null sets.
            GeoPolylineSet[] sets = new GeoPolylineSet[i + 1];
            // Existing sets keep their indices, so their colours, labels and symbols stay with
            // them.
            System.arraycopy(polylineSets_, 0, sets, 0, polylineSets_.length);
            polylineSets_ = sets;
        }
        polylineSets_[i] = set;
        markAsDirty();
    }

    /**
     * Replace the polyline sets and draw again.
     *
     * @param sets the new sets, or null for none
     */
    public void setPolylineSets(GeoPolylineSet[] sets)
    {
        polylineSets_ = sets == null ? new GeoPolylineSet[0] : sets;
        markAsDirty();
    }

    /** @return the number of polyline sets */
    public int getNumberSets()
    {
        return polylineSets_.length;
    }

    /** {@inheritDoc} */
    public AxisExtent computeXAxisExtent()
    {
        double[] e = computeExtent();
        // e holds {minX, minY, maxX, maxY}, so x uses e[0] and e[2].
        return e == null ? null : new AxisExtent(e[0], e[2]);
    }

    /** {@inheritDoc} */
    public AxisExtent computeYAxisExtent()
    {
        double[] e = computeExtent();
        return e == null ? null : new AxisExtent(e[1], e[3]);
    }

    /**
     * @return {minX, minY, maxX, maxY} of the vertices in plot coordinates, or null if there are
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
        for (GeoPolylineSet set : polylineSets_)
        {
            for (int l = 0; set != null && l < set.numberPolylines(); l++)
            {
                GeoPolyline line = set.getPolyline(l);
                for (int i = 0; line != null && i < line.npoints; i++)
                {
                    toData(region, line.xpoints[i], line.ypoints[i], d);
                    e = extend(e, d.x, d.y);
                }
            }
        }
        return e;
    }
}
