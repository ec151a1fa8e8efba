package au.jalrara.dmpl.geom;

/**
 * A mutable two-dimensional point. The same type holds geographic positions (x = longitude,
 * y = latitude, degrees), projected positions (x = easting, y = northing, metres) and logical
 * screen positions (pixels). Points are equal when their positions are equal and are ordered by
 * position: by x, then by y.
 */
@SuppressWarnings("rawtypes")
public class GeoPoint implements Comparable
{
    /** Horizontal coordinate: longitude, easting or screen x. */
    public double x;

    /** Vertical coordinate: latitude, northing or screen y. */
    public double y;

    /** Create a point at 0,0. */
    public GeoPoint()
    {
    }

    /**
     * Create a point.
     *
     * @param x longitude, easting or screen x
     * @param y latitude, northing or screen y
     */
    public GeoPoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Create a copy of a point's position.
     *
     * @param point the point to copy
     */
    public GeoPoint(GeoPoint point)
    {
        // Only the two coordinates are copied, so later edits to either point leave the other
        // alone.
        this(point.x, point.y);
    }

    /** @return the x coordinate */
    public double getX()
    {
        return x;
    }

    /** @return the y coordinate */
    public double getY()
    {
        return y;
    }

    /**
     * Euclidean distance to another point, in the units of the coordinates.
     *
     * @param point the other point
     * @return the distance
     */
    public double distance(GeoPoint point)
    {
        final double dx = point.x - x;
        final double dy = point.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Two points are equal when both are GeoPoints at the same position. */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof GeoPoint))
        {
            return false;
        }
        final GeoPoint p = (GeoPoint) o;
        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0.
        // This keeps equals in step with hashCode and compareTo.
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    /** A hash code consistent with {@link #equals(Object)}. */
    @Override
    public int hashCode()
    {
        // Double.hashCode hashes the same bit patterns that Double.compare tells apart, so equal
        // points hash alike.
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    /**
     * Order by position: by x, then by y.
     *
     * @param o a GeoPoint
     * @return negative, zero or positive as this point is before, at or after o
     * @throws ClassCastException if o is not a GeoPoint
     */
    @Override
    public int compareTo(Object o)
    {
        // Comparable is raw here, so a non-GeoPoint argument fails on this cast with
        // ClassCastException.
        final GeoPoint p = (GeoPoint) o;
        final int retval = Double.compare(x, p.x);
        return retval != 0 ? retval : Double.compare(y, p.y);
    }

    /** @return the position as "x,y" */
    @Override
    public String toString()
    {
        return x + "," + y;
    }
}
