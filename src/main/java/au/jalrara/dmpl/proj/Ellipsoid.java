package au.jalrara.dmpl.proj;

/**
 * An earth ellipsoid given by its semi-major axis and flattening. The default is WGS84.
 */
public class Ellipsoid
{
    /** WGS84 semi-major axis in metres. */
    private static final double WGS84_A = 6378137.0;

    /** WGS84 inverse flattening. */
    private static final double WGS84_INVF = 298.257223563;

    /** Semi-major axis in metres. */
    private final double a_;

    /** Flattening. */
    private final double f_;

    /** Create the WGS84 ellipsoid. */
    public Ellipsoid()
    {
        a_ = WGS84_A;
        // Stored as the flattening, about 0.00335, not its inverse.
        f_ = 1.0 / WGS84_INVF;
    }

    /** @return the semi-major axis in metres */
    public double getSemiMajorAxis()
    {
        return a_;
    }

    /** @return the flattening */
    public double getFlattening()
    {
        return f_;
    }

    /** @return the first eccentricity */
    public double getEccentricity()
    {
        // e squared is f(2 - f) = 2f - f squared; for WGS84, e is about 0.0818.
        return Math.sqrt(f_ * (2 - f_));
    }
}
