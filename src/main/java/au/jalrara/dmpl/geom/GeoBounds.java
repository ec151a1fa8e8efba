package au.jalrara.dmpl.geom;

import java.awt.geom.Rectangle2D;

/**
 * A geographic box in degrees given by its west, east, south and north edges. The edges are kept
 * as given: south may exceed north (rows ordered north first) and west may exceed east (a box
 * across the date line). As a rectangle, x is west, y is south, width is east - west and height is
 * north - south.
 */
@SuppressWarnings("serial")
public class GeoBounds extends GeoRectangle
{
    /**
     * Create a box.
     *
     * @param west the western longitude
     * @param east the eastern longitude
     * @param south the southern latitude
     * @param north the northern latitude
     */
    public GeoBounds(double west, double east, double south, double north)
    {
        // Width and height go negative when west exceeds east or south exceeds north, and the
        // getters add them back, so every edge comes back as given. For example, west 170 and east
        // -170 store width -340, and getEast gives 170 + -340 = -170.
        super(west, south, east - west, north - south);
    }

    /** @return the western longitude */
    public double getWest()
    {
        return x;
    }

    /** @return the eastern longitude */
    public double getEast()
    {
        return x + width;
    }

    /** @return the southern latitude */
    public double getSouth()
    {
        return y;
    }

    /** @return the northern latitude */
    public double getNorth()
    {
        return y + height;
    }

    /**
     * Whether a position lies in the box, edges included. A box whose west edge is east of its
     * east edge wraps across the date line.
     *
     * @param lon the longitude
     * @param lat the latitude
     * @return true if inside
     */
    public boolean includes(double lon, double lat)
    {
        // South may exceed north when rows run north first, so the latitude range is ordered
        // before the test.
        final double south = Math.min(getSouth(), getNorth());
        final double north = Math.max(getSouth(), getNorth());
        if (lat < south || lat > north)
        {
            return false;
        }
        final double west = getWest();
        final double east = getEast();
        if (west <= east)
        {
            return west <= lon && lon <= east;
        }
        // A box across the date line is two spans, so either test is enough. West 170 and east
        // -170 take 175 and -175 but not 0.
        return lon >= west || lon <= east;
    }

    /**
     * Whether a point (x = longitude, y = latitude) lies in the box.
     *
     * @param point the point
     * @return true if inside
     */
    public boolean contains(GeoPoint point)
    {
        return includes(point.x, point.y);
    }

    /**
     * The box common to this box and a rectangle; empty (zero width or height) when they do not
     * overlap.
     *
     * @param r the other rectangle
     * @return the intersection as a GeoBounds
     */
    @Override
    public GeoBounds createIntersection(Rectangle2D r)
    {
        final double west = Math.max(getMinX(), r.getMinX());
        final double east = Math.min(getMaxX(), r.getMaxX());
        final double south = Math.max(getMinY(), r.getMinY());
        final double north = Math.min(getMaxY(), r.getMaxY());
        if (east < west || north < south)
        {
            // With no overlap the result collapses to a zero-size box, so callers can test its
            // width or height for zero.
            return new GeoBounds(west, west, south, south);
        }
        return new GeoBounds(west, east, south, north);
    }

    /** @return the box as a plain rectangle (x, y, width, height) */
    public Rectangle2D getExtent()
    {
        // The result is a new GeoExtent, so editing it leaves this box unchanged.
        return new GeoExtent(getMinX(), getMinY(), getWidth(), getHeight());
    }
}
