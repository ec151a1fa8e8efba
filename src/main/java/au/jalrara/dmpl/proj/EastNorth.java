package au.jalrara.dmpl.proj;

import au.jalrara.dmpl.geom.GeoPoint;

/**
 * A projected position in metres: x is the easting, y the northing.
 */
public class EastNorth extends GeoPoint
{
    /** Create a position at 0,0. */
    public EastNorth()
    {
    }

    /**
     * Create a position.
     *
     * @param easting the easting in metres
     * @param northing the northing in metres
     */
    public EastNorth(double easting, double northing)
    {
        // x holds the easting and y the northing, so projections can write into it as into any
        // GeoPoint.
        super(easting, northing);
    }
}
