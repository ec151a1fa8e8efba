package au.jalrara.dmpl.proj;

import au.jalrara.dmpl.geom.GeoPoint;

/**
 * Mercator projection on the WGS84 ellipsoid about a central meridian, in metres. Longitudes are
 * taken within 180 degrees of the central meridian, so the map of Mercator(150) runs from 30
 * degrees west eastwards to 30 degrees west again; inverse longitudes are given within 180 degrees
 * of the central meridian, so the map's corners keep their order (for Mercator(150), -30 to 330).
 */
public class Mercator extends MapProjection
{
    /** The ellipsoid. */
    private final Ellipsoid ellipsoid_ = new Ellipsoid();

    /** The central meridian in degrees. */
    private final double centralMeridian_;

    /**
     * Create the projection.
     *
     * @param centralMeridian the longitude in degrees that maps to x = 0
     */
    public Mercator(double centralMeridian)
    {
        centralMeridian_ = centralMeridian;
    }

    /** {@inheritDoc} */
    @Override
    public void forward(GeoPoint lonlat, GeoPoint out)
    {
        final double a = ellipsoid_.getSemiMajorAxis();
        final double e = ellipsoid_.getEccentricity();
        final double lat = Math.toRadians(lonlat.y);
        // Wrapping about the central meridian keeps x within half the equator either side of 0.
        final double lon = Math.toRadians(wrap(lonlat.x - centralMeridian_));
        final double esin = e * Math.sin(lat);
        // Latitudes near 90 degrees either way give unbounded northings.
        final double y = a * (Math.log(Math.tan(Math.PI / 4 + lat / 2))
            + e / 2 * Math.log((1 - esin) / (1 + esin)));
        out.x = a * lon;
        out.y = y;
    }

    /** {@inheritDoc} */
    @Override
    public void inverse(GeoPoint en, GeoPoint lonlatOut)
    {
        final double a = ellipsoid_.getSemiMajorAxis();
        final double e = ellipsoid_.getEccentricity();
        // The first guess is the spherical latitude, which the loop corrects for the ellipsoid.
        final double t = Math.exp(-en.y / a);
        double lat = Math.PI / 2 - 2 * Math.atan(t);
        // Fixed-point iteration of at most 15 rounds, stopping once a round moves the latitude by
        // less than 1e-12 radians, a few micrometres on the ground.
        for (int i = 0; i < 15; i++)
        {
            final double esin = e * Math.sin(lat);
            final double next = Math.PI / 2
                - 2 * Math.atan(t * Math.pow((1 - esin) / (1 + esin), e / 2));
            if (Math.abs(next - lat) < 1e-12)
            {
                lat = next;
                break;
            }
            lat = next;
        }
        // The longitude lies within 180 degrees of the central meridian; for Mercator(150), x for
        // -170 degrees gives -20.
        final double lon = centralMeridian_ + wrap(Math.toDegrees(en.x / a));
        lonlatOut.x = lon;
        lonlatOut.y = Math.toDegrees(lat);
    }
}
