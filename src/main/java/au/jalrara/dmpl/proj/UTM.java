package au.jalrara.dmpl.proj;

import au.jalrara.dmpl.geom.GeoPoint;

/**
 * Universal Transverse Mercator projection for one zone, in metres (scale 0.9996 on the central
 * meridian, false easting 500 km, false northing 10000 km in the southern hemisphere). Uses the
 * Krüger series, accurate to well under a millimetre within the zone.
 */
public class UTM extends MapProjection
{
    /** Scale factor on the central meridian. */
    private static final double K0__ = 0.9996;

    /** False easting in metres. */
    private static final double FALSE_EASTING__ = 500000.0;

    /** False northing in metres for the southern hemisphere. */
    private static final double FALSE_NORTHING_SOUTH__ = 10000000.0;

    /** Whether northings are for the southern hemisphere. */
    private final boolean south_;

    /** Central meridian in degrees. */
    private final double centralMeridian_;

    /** Eccentricity of the ellipsoid. */
    private double e_;

    /** k0 times the rectifying radius. */
    private double k0A_;

    /** Forward series coefficients. */
    private double[] alpha_;

    /** Inverse series coefficients. */
    private double[] beta_;

    /** Conformal to geodetic latitude coefficients. */
    private double[] delta_;

    /**
     * Create the projection for a zone, on the WGS84 ellipsoid.
     *
     * @param zone the zone, 1 to 60 (central meridian 6 * zone - 183 degrees)
     * @param south true for southern hemisphere northings
     */
    public UTM(int zone, boolean south)
    {
        south_ = south;
        // Zones are 6 degrees wide starting at 180 west: zone 1 gives -177 and zone 55 gives 147.
        centralMeridian_ = 6.0 * zone - 183.0;
        setEllipsoid(new Ellipsoid());
    }

    /**
     * Set the ellipsoid.
     *
     * @param ellipsoid the ellipsoid
     */
    public void setEllipsoid(Ellipsoid ellipsoid)
    {
        final double f = ellipsoid.getFlattening();
        // n is the third flattening. Every series below is cut after n cubed, so the coefficients
        // must all be recomputed together whenever the ellipsoid changes.
        final double n = f / (2 - f);
        final double n2 = n * n;
        final double n3 = n2 * n;
        e_ = ellipsoid.getEccentricity();
        // This is the rectifying radius a / (1 + n) * (1 + n^2/4 + n^4/64) scaled by k0, so that
        // k0A_ times a dimensionless xi or eta gives metres on the grid.
        k0A_ = K0__ * ellipsoid.getSemiMajorAxis() / (1 + n)
            * (1 + n2 / 4 + n2 * n2 / 64);
        alpha_ = new double[] { n / 2 - 2 * n2 / 3 + 5 * n3 / 16,
            13 * n2 / 48 - 3 * n3 / 5, 61 * n3 / 240 };
        beta_ = new double[] { n / 2 - 2 * n2 / 3 + 37 * n3 / 96,
            n2 / 48 + n3 / 15, 17 * n3 / 480 };
        delta_ = new double[] { 2 * n - 2 * n2 / 3 - 2 * n3,
            7 * n2 / 3 - 8 * n3 / 5, 56 * n3 / 15 };
    }

    /** {@inheritDoc} */
    @Override
    public void forward(GeoPoint lonlat, GeoPoint out)
    {
        final double lat = Math.toRadians(lonlat.y);
        final double dlon = Math.toRadians(wrap(lonlat.x - centralMeridian_));
        final double sin = Math.sin(lat);
        // t is the tangent of the conformal latitude. At a pole atanh(1) is infinite and so is t,
        // but atan2 still gives xi = ±90 degrees and eta 0, so the poles project without NaN.
        final double t = Math.sinh(atanh(sin) - e_ * atanh(e_ * sin));
        final double xi = Math.atan2(t, Math.cos(dlon));
        // eta grows without bound as dlon nears 90 degrees on the equator, so input longitudes
        // must stay well within 90 degrees of the central meridian.
        final double eta = atanh(Math.sin(dlon) / Math.sqrt(1 + t * t));
        double e = eta;
        double nn = xi;
        for (int j = 1; j <= 3; j++)
        {
            // These are three terms of the Krüger series, with alpha_ indexed from 0 for j = 1.
            e += alpha_[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
            nn += alpha_[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
        }
        out.x = FALSE_EASTING__ + k0A_ * e;
        // Southern northings are offset by 10000 km so points south of the equator stay positive.
        // The inverse subtracts the same offset, so it needs the same south_ to recover the
        // latitude.
        out.y = (south_ ? FALSE_NORTHING_SOUTH__ : 0) + k0A_ * nn;
    }

    /** {@inheritDoc} */
    @Override
    public void inverse(GeoPoint en, GeoPoint lonlatOut)
    {
        final double xi = (en.y - (south_ ? FALSE_NORTHING_SOUTH__ : 0)) / k0A_;
        final double eta = (en.x - FALSE_EASTING__) / k0A_;
        double xip = xi;
        double etap = eta;
        for (int j = 1; j <= 3; j++)
        {
            // Each term is evaluated at the uncorrected xi and eta, not at the running xip and
            // etap.
            xip -= beta_[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etap -= beta_[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        // chi is the conformal latitude; the delta_ series below turns it into geodetic latitude.
        final double chi = Math.asin(Math.sin(xip) / Math.cosh(etap));
        double lat = chi;
        for (int j = 1; j <= 3; j++)
        {
            lat += delta_[j - 1] * Math.sin(2 * j * chi);
        }
        final double lon = centralMeridian_
            + Math.toDegrees(Math.atan2(Math.sinh(etap), Math.cos(xip)));
        lonlatOut.x = wrap(lon);
        lonlatOut.y = Math.toDegrees(lat);
    }

    /**
     * Inverse hyperbolic tangent.
     *
     * @param x the value, |x| < 1
     * @return atanh(x)
     */
    private static double atanh(double x)
    {
        // The result is infinite at x = ±1 and NaN beyond; forward reaches ±1 only at the poles.
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
