package au.jalrara.dmpl.plot.primitives;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.SwingConstants;

import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.proj.MapProjection;

/**
 * A map region: data coordinates are projected units (metres) of a {@link MapProjection}, with
 * the same scale along both axes. The view is held as an origin, a scale factor (projected units
 * per logical pixel) and a justification saying where in the region the origin lies, as one of
 * the compass constants of {@link SwingConstants} ({@code CENTER}, the default, puts it in the
 * middle; {@code NORTH_WEST} in the top left corner, and so on).
 *
 * <p>Until the drawing component has a size, the view is laid out for a 500 by 500 pixel area
 * and the width given to the constructor, or the last extent asked for with
 * {@link #fitToExtents}, is fitted again once the size is known.
 */
public class ProjectionPlotRegion extends PlotRegion
{
    /** Size assumed while the drawing component has none. */
    private static final int UNSIZED__ = 500;

    /** The projection from longitude/latitude to data coordinates. */
    private final MapProjection projection_;

    /** The projected point at the justification point of the region. */
    private final GeoPoint origin_ = new GeoPoint();

    /** Projected units per logical pixel. */
    private double scale_;

    /** Where in the region the origin lies. */
    private int justification_ = SwingConstants.CENTER;

    /** Whether the drawing component has had a size. */
    private boolean sized_;

    /** Width to show once the size is known, or NaN. */
    private double pendingWidth_;

    /** Extents to fit once the size is known, or null. */
    private AxisExtent[] pendingFit_;

    /**
     * Create a map region.
     *
     * @param panel the panel it will be drawn in
     * @param projection the projection of longitude/latitude to data coordinates
     * @param centre the projected point at the centre of the view
     * @param width the projected width to show across the region
     * @param fixedAspect whether both axes keep one scale; a map always does
     * @param editable whether the user may edit the region; the region offers no editing itself
     */
    public ProjectionPlotRegion(PlotPanel panel, MapProjection projection, GeoPoint centre,
        double width, boolean fixedAspect, boolean editable)
    {
        // The axes start centred on zero; updateAxes below replaces them with the real view around
        // the centre.
        super(new PlotAxis(-width / 2, width / 2), new PlotAxis(-width / 2, width / 2));
        panel_ = panel;
        projection_ = projection;
        origin_.x = centre.x;
        origin_.y = centre.y;
        // The width is kept so that the first real size can refit it across the actual pixel
        // width.
        pendingWidth_ = width;
        // This gives the scale over the assumed 500 pixels; a width of 100000 gives 200 units per
        // pixel.
        scale_ = width / UNSIZED__;
        updateAxes();
    }

    /**
     * The projection of this map.
     *
     * @return the projection
     */
    public MapProjection getProjection()
    {
        return projection_;
    }

    /**
     * Project a longitude/latitude.
     *
     * @param lonlat longitude (x) and latitude (y) in degrees
     * @param out receives the projected coordinates; may be the same object as lonlat
     */
    @Override
    public void geogToData(GeoPoint lonlat, GeoPoint out)
    {
        projection_.forward(lonlat, out);
    }

    /**
     * The size of the region, in logical pixels, as used for layout: that of the drawing
     * component, or 500 by 500 while it has none.
     *
     * @return the size
     */
    private Dimension viewSize()
    {
        final Dimension d = getSize();
        // Before layout the component is sized zero. fitToExtents divides by this size, so 500 by
        // 500 is used instead.
        if (d.width <= 0 || d.height <= 0)
        {
            return new Dimension(UNSIZED__, UNSIZED__);
        }
        return d;
    }

    /**
     * Fraction of the width from the left at which the origin lies.
     *
     * @return 0, 0.5 or 1
     */
    private double justX()
    {
        // CENTER, NORTH, SOUTH and any unknown value give 0.5.
        switch (justification_)
        {
            case SwingConstants.NORTH_WEST:
            case SwingConstants.WEST:
            case SwingConstants.SOUTH_WEST:
                return 0;
            case SwingConstants.NORTH_EAST:
            case SwingConstants.EAST:
            case SwingConstants.SOUTH_EAST:
                return 1;
            default:
                return 0.5;
        }
    }

    /**
     * Fraction of the height from the top at which the origin lies.
     *
     * @return 0, 0.5 or 1
     */
    private double justY()
    {
        switch (justification_)
        {
            case SwingConstants.NORTH_WEST:
            case SwingConstants.NORTH:
            case SwingConstants.NORTH_EAST:
                return 0;
            case SwingConstants.SOUTH_WEST:
            case SwingConstants.SOUTH:
            case SwingConstants.SOUTH_EAST:
                return 1;
            default:
                return 0.5;
        }
    }

    /**
     * Projected x at the left edge.
     *
     * @return the x value
     */
    private double left()
    {
        // For CENTER, an 800 pixel width and a scale of 10, the left edge lies at origin.x - 4000.
        return origin_.x - justX() * viewSize().width * scale_;
    }

    /**
     * Projected y at the top edge.
     *
     * @return the y value
     */
    private double top()
    {
        // Projected y grows upward and screen y downward, so the top edge lies above the origin
        // and the term is added.
        return origin_.y + justY() * viewSize().height * scale_;
    }

    /** {@inheritDoc} */
    @Override
    public double toScreenX(double x)
    {
        return (x - left()) / scale_;
    }

    /** {@inheritDoc} */
    @Override
    public double toScreenY(double y)
    {
        // The y axis flips: a larger y gives a smaller pixel row.
        return (top() - y) / scale_;
    }

    /** {@inheritDoc} */
    @Override
    public GeoPoint fromScreen(GeoPoint screen)
    {
        // This is the inverse of toScreenX and toScreenY.
        return new GeoPoint(left() + screen.x * scale_, top() - screen.y * scale_);
    }

    /**
     * The longitude/latitude under a logical pixel.
     *
     * @param screen the pixel position (see {@code Screen.toLogical})
     * @return a new point, x longitude and y latitude in degrees
     */
    public GeoPoint geogFromScreen(GeoPoint screen)
    {
        final GeoPoint p = fromScreen(screen);
        // Inverting in place is allowed because p is the new point from fromScreen.
        projection_.inverse(p, p);
        return p;
    }

    /**
     * The logical pixel at which a longitude/latitude is drawn.
     *
     * @param lonlat x longitude and y latitude in degrees
     * @return a new point holding the pixel position (see {@code Screen.toDevice})
     */
    public GeoPoint geogToScreen(GeoPoint lonlat)
    {
        final GeoPoint p = new GeoPoint();
        projection_.forward(lonlat, p);
        p.x = toScreenX(p.x);
        p.y = toScreenY(p.y);
        return p;
    }

    /**
     * Draw a line through longitude/latitude vertices.
     *
     * @param g graphics in logical pixels, such as from {@link #getDrawingGraphics}
     * @param lon the longitudes
     * @param lat the latitudes
     * @param n the number of vertices
     */
    public void drawGeogPolyline(Graphics g, double[] lon, double[] lat, int n)
    {
        final int[] xs = new int[n];
        final int[] ys = new int[n];
        final GeoPoint p = new GeoPoint();
        for (int i = 0; i < n; i++)
        {
            p.x = lon[i];
            p.y = lat[i];
            // The projection is done in place, reusing one point for all vertices.
            projection_.forward(p, p);
            xs[i] = (int) Math.round(toScreenX(p.x));
            ys[i] = (int) Math.round(toScreenY(p.y));
        }
        // lon and lat must hold at least n values; vertices are rounded to whole pixels.
        g.drawPolyline(xs, ys, n);
    }

    /**
     * The projected area shown.
     *
     * @return a new extent in projected units
     */
    public GeoExtent getExtent()
    {
        final Dimension d = viewSize();
        // The arguments are min x, min y, width, height; the bottom edge is the top less the
        // height in projected units.
        return new GeoExtent(
            left(), top() - d.height * scale_, d.width * scale_, d.height * scale_);
    }

    /**
     * The geographic area shown, from the corners of the region. Where the view crosses the
     * antimeridian the eastern longitude is given above 180, so that the width stays positive.
     *
     * @return a new extent, x longitude and y latitude in degrees
     */
    public GeoExtent getGeogExtent()
    {
        final GeoExtent e = getExtent();
        final GeoPoint sw = new GeoPoint(e.getMinX(), e.getMinY());
        final GeoPoint ne = new GeoPoint(e.getMaxX(), e.getMaxY());
        projection_.inverse(sw, sw);
        projection_.inverse(ne, ne);
        // West 170 and east -170 become east 190, for a width of 20 degrees.
        while (ne.x < sw.x)
        {
            ne.x += 360;
        }
        return new GeoExtent(sw.x, sw.y, ne.x - sw.x, ne.y - sw.y);
    }

    /**
     * Show at least the given projected intervals, keeping one scale on both axes and centring
     * them in the region.
     *
     * @param x the x interval
     * @param y the y interval
     * @throws IllegalArgumentException if both intervals are empty, or one is reversed or not finite
     */
    public void fitToExtents(AxisExtent x, AxisExtent y)
    {
        final double xr = x.getRange();
        final double yr = y.getRange();
        // The negated >= tests also reject NaN ranges. One range may be zero, since the other sets
        // the scale, but both zero would give a zero scale.
        if (!(xr >= 0) || !(yr >= 0) || !(xr + yr > 0) || Double.isInfinite(xr)
            || Double.isInfinite(yr) || !Double.isFinite(x.getLower()) || !Double.isFinite(y.getLower()))
        {
            throw new IllegalArgumentException(
                "Cannot fit to extents " + x.getLower() + "+" + xr + ", " + y.getLower() + "+" + yr);
        }
        // Before sizing, the fit is kept for sizeChanged to repeat, and is also applied now
        // against the assumed 500 by 500 so the view is usable meanwhile.
        if (!sized_)
        {
            pendingFit_ = new AxisExtent[] {x, y};
        }
        final Dimension d = viewSize();
        // The larger ratio makes both intervals fit. For an 800 by 400 region, x 8000 gives 10 and
        // y 6000 gives 15, so the scale is 15 and 12000 of x shows.
        scale_ = Math.max(xr / d.width, yr / d.height);
        final double cx = x.getLower() + xr / 2;
        final double cy = y.getLower() + yr / 2;
        // The origin is moved from the centre by the justification. NORTH_WEST gives justX 0,
        // which puts the origin half a width left of the centre, at the left edge.
        origin_.x = cx + (justX() - 0.5) * d.width * scale_;
        // The sign is opposite to x because y flips: NORTH_WEST gives justY 0, which puts the
        // origin at the top edge.
        origin_.y = cy - (justY() - 0.5) * d.height * scale_;
        viewChanged();
    }

    /**
     * Move the view so that a projected point lies at the justification point.
     *
     * @param origin the projected point
     */
    public void setOrigin(GeoPoint origin)
    {
        // An explicit origin cancels a pending fit so the first sizing does not override it. The
        // pending width is kept, so the first size still sets the scale from it.
        pendingFit_ = null;
        origin_.x = origin.x;
        origin_.y = origin.y;
        viewChanged();
    }

    /**
     * The projected point at the justification point.
     *
     * @return a copy of the origin
     */
    public GeoPoint getOrigin()
    {
        return new GeoPoint(origin_);
    }

    /**
     * Set the scale, keeping the origin where it is.
     *
     * @param scale projected units per logical pixel
     */
    public void setScaleFactor(double scale)
    {
        pendingFit_ = null;
        // A scale given outright replaces both the pending fit and the pending width.
        pendingWidth_ = Double.NaN;
        scale_ = scale;
        viewChanged();
    }

    /**
     * The scale.
     *
     * @return projected units per logical pixel
     */
    public double getScaleFactor()
    {
        return scale_;
    }

    /**
     * Where in the region the origin lies.
     *
     * @return a compass constant of {@link SwingConstants}
     */
    public int getJustification()
    {
        return justification_;
    }

    /**
     * Set the view in one step.
     *
     * @param justification where in the region the origin lies (see {@link #getJustification})
     * @param origin the projected point at that place
     * @param scale projected units per logical pixel
     */
    public void setExtent(int justification, GeoPoint origin, double scale)
    {
        pendingFit_ = null;
        pendingWidth_ = Double.NaN;
        // The value is not checked; an unknown value places the origin as CENTER does.
        justification_ = justification;
        origin_.x = origin.x;
        origin_.y = origin.y;
        scale_ = scale;
        viewChanged();
    }

    /**
     * On the first real size, fit what was asked for before; on later sizes, keep origin and
     * scale so that more or less of the map shows.
     */
    @Override
    void sizeChanged()
    {
        final Dimension d = getSize();
        // Zero sizes are ignored and sized_ stays false, so the pending view waits for a real
        // size.
        if (d.width <= 0 || d.height <= 0)
        {
            return;
        }
        if (!sized_)
        {
            sized_ = true;
            if (pendingFit_ != null)
            {
                // The fit is cleared and sized_ is already set, so fitToExtents does not store it
                // again. It calls viewChanged itself, hence the return.
                final AxisExtent[] fit = pendingFit_;
                pendingFit_ = null;
                fitToExtents(fit[0], fit[1]);
                return;
            }
            if (!Double.isNaN(pendingWidth_))
            {
                // The origin is kept, and the width asked for is spread over the real pixel width.
                scale_ = pendingWidth_ / d.width;
            }
        }
        // Later sizes keep origin and scale, so the axes cover more or less of the map.
        viewChanged();
    }

    /**
     * The map is not scaled to its layers; its view is set by origin and scale.
     *
     * @return false
     */
    @Override
    boolean scalesToData()
    {
        return false;
    }

    /**
     * Bring the axes into line with the view, redraw and tell the listeners.
     */
    private void viewChanged()
    {
        // The axes are updated first so that painting and listeners see the new ranges.
        updateAxes();
        repaint();
        fireExtentChanged();
    }

    /**
     * Set the axes to the projected area shown.
     */
    private void updateAxes()
    {
        final GeoExtent e = getExtent();
        xAxis_.setRange(e.getMinX(), e.getMaxX());
        yAxis_.setRange(e.getMinY(), e.getMaxY());
    }
}
