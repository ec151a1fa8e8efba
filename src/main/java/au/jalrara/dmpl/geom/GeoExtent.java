package au.jalrara.dmpl.geom;

import java.awt.geom.Rectangle2D;

/**
 * An axis-aligned extent (x, y, width, height). Its units are those of its producer: degrees for
 * geographic shapes, metres for projected ones.
 */
@SuppressWarnings("serial")
public class GeoExtent extends Rectangle2D.Double
{
    /** Create an empty extent at 0,0. */
    public GeoExtent()
    {
    }

    /**
     * Create an extent.
     *
     * @param x the minimum x
     * @param y the minimum y
     * @param width the width
     * @param height the height
     */
    public GeoExtent(double x, double y, double width, double height)
    {
        super(x, y, width, height);
    }

    /**
     * Set the extent to the box spanning two points.
     *
     * @param p1 one corner
     * @param p2 the opposite corner
     */
    public void setExtent(GeoPoint p1, GeoPoint p2)
    {
        // setFrameFromDiagonal orders the corners, so either diagonal gives the same extent with
        // non-negative width and height.
        setFrameFromDiagonal(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Grow the extent to include a point.
     *
     * @param p the point
     */
    public void add(GeoPoint p)
    {
        // Rectangle2D.add keeps the present corners, so an extent made by the no-argument
        // constructor also keeps covering 0,0.
        add(p.x, p.y);
    }
}
