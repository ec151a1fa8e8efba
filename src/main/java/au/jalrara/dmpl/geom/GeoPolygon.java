package au.jalrara.dmpl.geom;

/**
 * A closed polygon, held like a polyline; the last vertex joins back to the first.
 */
public class GeoPolygon extends GeoPolyline
{
    /** Create an empty polygon. */
    public GeoPolygon()
    {
    }

    /**
     * Create a polygon from the first n values of two coordinate arrays, which are copied.
     *
     * @param xs the x coordinates
     * @param ys the y coordinates
     * @param n the number of vertices
     */
    public GeoPolygon(double[] xs, double[] ys, int n)
    {
        // No vertex is added here. The closing edge is implied, and close() repeats the first
        // vertex if an explicit one is needed.
        super(xs, ys, n);
    }
}
