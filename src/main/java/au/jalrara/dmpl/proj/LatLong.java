package au.jalrara.dmpl.proj;

import au.jalrara.dmpl.geom.GeoPoint;

/**
 * A geographic position in degrees: x is the longitude, y the latitude. Equality and order are
 * by position, as for {@link GeoPoint}.
 */
public class LatLong extends GeoPoint
{
    /** Create a position at 0,0. */
    public LatLong()
    {
    }

    /**
     * Create a position; note the longitude comes first.
     *
     * @param lon the longitude in degrees
     * @param lat the latitude in degrees
     */
    public LatLong(double lon, double lat)
    {
        // x holds the longitude, so swapped arguments give a wrong position without any error.
        super(lon, lat);
    }

    /**
     * Create a copy of a point's position (x = longitude, y = latitude).
     *
     * @param point the point to copy
     */
    public LatLong(GeoPoint point)
    {
        super(point);
    }

    /** @return the latitude in degrees */
    public double getLatitude()
    {
        // The latitude is kept in y.
        return y;
    }

    /** @return the longitude in degrees */
    public double getLongitude()
    {
        // The longitude is kept in x.
        return x;
    }

    /** @param lat the latitude in degrees */
    public void setLatitude(double lat)
    {
        y = lat;
    }

    /** @param lon the longitude in degrees */
    public void setLongitude(double lon)
    {
        x = lon;
    }
}
