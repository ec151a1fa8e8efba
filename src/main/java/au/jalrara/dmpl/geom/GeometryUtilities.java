package au.jalrara.dmpl.geom;

import au.jalrara.dmpl.proj.MapProjection;

/**
 * Static geometry helpers.
 */
public final class GeometryUtilities
{
    /** Number of steps along each edge when a box is projected, so curved edges are followed. */
    private static final int EDGE_STEPS__ = 16;

    /** Not instantiated. */
    private GeometryUtilities()
    {
    }

    /**
     * The squared distance from a point to the segment between two ends. Where the foot of the
     * perpendicular falls beyond an end, the distance to that end is used.
     *
     * @param x1 x of the first end
     * @param y1 y of the first end
     * @param x2 x of the second end
     * @param y2 y of the second end
     * @param px x of the point
     * @param py y of the point
     * @return the squared distance, in the squared units of the coordinates
     */
    public static double distanceOfflineSquared(double x1, double y1, double x2, double y2,
        double px, double py)
    {
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        final double len2 = dx * dx + dy * dy;
        double t = 0;
        // A zero-length segment keeps t at 0, which gives the squared distance to x1,y1.
        if (len2 > 0)
        {
            t = ((px - x1) * dx + (py - y1) * dy) / len2;
            // Clamping moves the foot to the nearer end. For the segment 0,0 to 10,0 and the point
            // 15,3, t is 1.5 and clamps to 1, giving 25 + 9 = 34.
            t = Math.max(0, Math.min(1, t));
        }
        final double ex = px - (x1 + t * dx);
        final double ey = py - (y1 + t * dy);
        return ex * ex + ey * ey;
    }

    /**
     * Project a geographic box (degrees, west to east and south to north) and return the bounding
     * box of the result in projected units. A box whose east edge is less than its west edge runs
     * east across the date line.
     *
     * @param bounds the geographic box (x = west, y = south, width, height)
     * @param projection the projection
     * @return the projected bounding box
     */
    public static GeoExtent getProjExtent(GeoRectangle bounds, MapProjection projection)
    {
        // The overload is chosen by the static type, so a GeoBounds declared as GeoExtent goes to
        // the other method. When west exceeds east the width is negative, and x + width gives the
        // east edge back.
        return project(bounds.getX(), bounds.getX() + bounds.getWidth(), bounds.getY(),
            bounds.getY() + bounds.getHeight(), projection);
    }

    /**
     * Project a geographic extent (degrees) and return the bounding box of the result in
     * projected units.
     *
     * @param extent the geographic extent
     * @param projection the projection
     * @return the projected bounding box
     */
    public static GeoExtent getProjExtent(GeoExtent extent, MapProjection projection)
    {
        return project(extent.getMinX(), extent.getMaxX(), extent.getMinY(), extent.getMaxY(),
            projection);
    }

    /**
     * Project points along the edges of a box and bound them.
     *
     * @param west the west edge
     * @param east the east edge
     * @param south one latitude edge
     * @param north the other latitude edge
     * @param projection the projection
     * @return the projected bounding box
     */
    private static GeoExtent project(double west, double east, double south, double north,
        MapProjection projection)
    {
        // Adding 360 unwraps the date line. West 170 and east -170 become 170 to 190, a span of 20
        // degrees, so longitudes above 180 reach the projection.
        if (east < west)
        {
            east += 360;
        }
        // Four edges of 16 samples each make 64 points.
        final int n = 4 * EDGE_STEPS__;
        final double[] lon = new double[n];
        final double[] lat = new double[n];
        for (int i = 0; i < EDGE_STEPS__; i++)
        {
            // f runs from 0 to 15/16, so each edge stops short of its far corner. Every edge
            // starts at a different corner, so all four corners come from i = 0.
            final double f = (double) i / EDGE_STEPS__;
            final double ln = west + f * (east - west);
            final double lt = south + f * (north - south);
            lon[4 * i] = ln;
            lat[4 * i] = south;
            lon[4 * i + 1] = east - (ln - west);
            lat[4 * i + 1] = north;
            lon[4 * i + 2] = west;
            lat[4 * i + 2] = north - (lt - south);
            lon[4 * i + 3] = east;
            lat[4 * i + 3] = lt;
        }
        final double[] x = new double[n];
        final double[] y = new double[n];
        projection.forward(lon, lat, n, x, y);
        double minx = Double.POSITIVE_INFINITY;
        double maxx = Double.NEGATIVE_INFINITY;
        double miny = Double.POSITIVE_INFINITY;
        double maxy = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++)
        {
            // Samples projected to NaN, or with an infinite y, are left out of the bounds.
            if (Double.isNaN(x[i]) || Double.isNaN(y[i]) || Double.isInfinite(y[i]))
            {
                continue;
            }
            minx = Math.min(minx, x[i]);
            maxx = Math.max(maxx, x[i]);
            miny = Math.min(miny, y[i]);
            maxy = Math.max(maxy, y[i]);
        }
        // If every sample was left out, min stays above max and an empty extent at 0,0 is
        // returned.
        if (minx > maxx)
        {
            return new GeoExtent();
        }
        return new GeoExtent(minx, miny, maxx - minx, maxy - miny);
    }
}
