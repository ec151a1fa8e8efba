package au.jalrara.dmpl.proj;

import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPoint;

/**
 * A linear projection that maps one extent onto another, for instance the geographic box of a
 * raster onto its pixel grid. Optionally the y axis is flipped, so the north edge of the source
 * maps to the top row (y = minimum) of the target.
 */
public class ScaleProjection extends MapProjection
{
    /** The source extent (forward input). */
    private final GeoExtent from_;

    /** The target extent (forward output). */
    private final GeoExtent to_;

    /** Whether the y axis is reversed. */
    private final boolean flipY_;

    /**
     * Create the projection.
     *
     * @param from the source extent, e.g. longitude and latitude of a raster
     * @param to the target extent, e.g. 0, 0, width, height in pixels
     * @param flipY true if the maximum y of the source maps to the minimum y of the target
     */
    public ScaleProjection(GeoExtent from, GeoExtent to, boolean flipY)
    {
        from_ = from;
        to_ = to;
        flipY_ = flipY;
    }

    /** {@inheritDoc} */
    @Override
    public void forward(GeoPoint lonlat, GeoPoint out)
    {
        // Both axes work through the fraction of the way across the extent, 0 at its minimum and 1
        // at its maximum. A point outside the extent gives a fraction outside 0 to 1 and is
        // extrapolated, not clamped.
        final double fx = (lonlat.x - from_.x) / from_.width;
        double fy = (lonlat.y - from_.y) / from_.height;
        if (flipY_)
        {
            // With the flip, the top of the source lands on the minimum of the target. For y 40 to
            // 50 onto rows 0 to 100, y 50 gives fy 1, which flips to 0 (row 0), and y 42 gives row
            // 80.
            fy = 1 - fy;
        }
        out.x = to_.x + fx * to_.width;
        out.y = to_.y + fy * to_.height;
    }

    /** {@inheritDoc} */
    @Override
    public void inverse(GeoPoint en, GeoPoint lonlatOut)
    {
        final double fx = (en.x - to_.x) / to_.width;
        double fy = (en.y - to_.y) / to_.height;
        if (flipY_)
        {
            // The same flip undoes itself, since 1 - (1 - f) = f, so inverse returns the input of
            // forward.
            fy = 1 - fy;
        }
        lonlatOut.x = from_.x + fx * from_.width;
        lonlatOut.y = from_.y + fy * from_.height;
    }
}
