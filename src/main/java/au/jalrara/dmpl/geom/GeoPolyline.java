package au.jalrara.dmpl.geom;

import java.io.Serializable;

/**
 * An editable polyline. Like {@link java.awt.Polygon} its vertices are held in the public arrays
 * {@link #xpoints} and {@link #ypoints}, of which the first {@link #npoints} entries are used.
 * Code that edits the arrays directly sets {@link #extent} to null so that {@link #getExtent()}
 * computes it again.
 */
public class GeoPolyline implements Serializable
{
    /**
     * Changing this makes lines serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** The number of vertices. */
    public int npoints;

    /** The x coordinates of the vertices; may be longer than npoints. */
    public double[] xpoints;

    /** The y coordinates of the vertices; may be longer than npoints. */
    public double[] ypoints;

    /** The cached bounding box, or null when it must be computed again. */
    public GeoExtent extent;

    /** Create an empty polyline. */
    public GeoPolyline()
    {
        // The arrays start with room for four vertices, so the first four addPoint calls need no
        // growth.
        xpoints = new double[4];
        ypoints = new double[4];
    }

    /**
     * Create a polyline from the first n values of two coordinate arrays, which are copied.
     *
     * @param xs the x coordinates
     * @param ys the y coordinates
     * @param n the number of vertices
     */
    public GeoPolyline(double[] xs, double[] ys, int n)
    {
        // There are at least four slots even for fewer vertices. n must not exceed either source
        // length, or arraycopy throws IndexOutOfBoundsException.
        xpoints = new double[Math.max(n, 4)];
        ypoints = new double[xpoints.length];
        System.arraycopy(xs, 0, xpoints, 0, n);
        System.arraycopy(ys, 0, ypoints, 0, n);
        npoints = n;
    }

    /**
     * Create a two-point line.
     *
     * @param x1 x of the first vertex
     * @param y1 y of the first vertex
     * @param x2 x of the second vertex
     * @param y2 y of the second vertex
     */
    public GeoPolyline(double x1, double y1, double x2, double y2)
    {
        this(new double[] { x1, x2 }, new double[] { y1, y2 }, 2);
    }

    /**
     * Create a polyline through points.
     *
     * @param points the vertices in order
     */
    public GeoPolyline(GeoPoint[] points)
    {
        // this() supplies the small arrays that addPoint grows. For 10 points the capacity goes 4,
        // then 8, then 16.
        this();
        for (GeoPoint p : points)
        {
            addPoint(p.x, p.y);
        }
    }

    /**
     * Create a copy of another polyline's vertices.
     *
     * @param line the line to copy
     */
    public GeoPolyline(GeoPolyline line)
    {
        // Only the first npoints values are copied into new arrays, so the two lines never share
        // storage.
        this(line.xpoints, line.ypoints, line.npoints);
    }

    /**
     * Append a vertex.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public void addPoint(double x, double y)
    {
        // The arrays must be grown before writing at index npoints.
        ensureCapacity(npoints + 1);
        xpoints[npoints] = x;
        ypoints[npoints] = y;
        npoints++;
        // Clearing the cache makes getExtent include the new vertex.
        extent = null;
    }

    /**
     * Append a vertex.
     *
     * @param point the vertex
     */
    public void addPoint(GeoPoint point)
    {
        addPoint(point.x, point.y);
    }

    /**
     * Add a range of vertices.
     *
     * @param xs the x coordinates
     * @param ys the y coordinates
     * @param start the index of the first vertex to take
     * @param count the number of vertices to take
     * @param append true to append them after the present vertices, false to replace those
     */
    public void addPoints(double[] xs, double[] ys, int start, int count, boolean append)
    {
        if (!append)
        {
            // Only the count is reset. Old values past the new end stay in the arrays but are no
            // longer vertices.
            npoints = 0;
        }
        // ensureCapacity copies only the first npoints entries, so resetting npoints first means
        // replaced vertices are never copied on growth. start + count must lie within xs and ys.
        ensureCapacity(npoints + count);
        System.arraycopy(xs, start, xpoints, npoints, count);
        System.arraycopy(ys, start, ypoints, npoints, count);
        npoints += count;
        extent = null;
    }

    /** Close the line into a ring by repeating the first vertex at the end, if it is not there. */
    public void close()
    {
        // The comparison is exact. An empty line stays empty, and a one-point line already counts
        // as closed, so nothing is added to it.
        if (npoints > 0
            && (xpoints[0] != xpoints[npoints - 1] || ypoints[0] != ypoints[npoints - 1]))
        {
            addPoint(xpoints[0], ypoints[0]);
        }
    }

    /**
     * Replace this line's vertices by a copy of another line's.
     *
     * @param line the line to copy
     */
    public void copy(GeoPolyline line)
    {
        // Fresh arrays are made rather than reused, so this line never shares storage with line.
        xpoints = new double[Math.max(line.npoints, 4)];
        ypoints = new double[xpoints.length];
        System.arraycopy(line.xpoints, 0, xpoints, 0, line.npoints);
        System.arraycopy(line.ypoints, 0, ypoints, 0, line.npoints);
        npoints = line.npoints;
        extent = null;
    }

    /** Reverse the order of the vertices. */
    public void reverse()
    {
        // The extent is left alone because reversing doesn't change the bounding box.
        for (int i = 0, j = npoints - 1; i < j; i++, j--)
        {
            double t = xpoints[i];
            xpoints[i] = xpoints[j];
            xpoints[j] = t;
            t = ypoints[i];
            ypoints[i] = ypoints[j];
            ypoints[j] = t;
        }
    }

    /** @return the number of vertices */
    public int numberPoints()
    {
        return npoints;
    }

    /**
     * @param i the vertex index
     * @return a new point at vertex i
     */
    public GeoPoint getVertex(int i)
    {
        // The arrays may be longer than npoints, so without this check slots past the last vertex
        // would be read silently.
        if (i < 0 || i >= npoints)
        {
            throw new IndexOutOfBoundsException("Vertex " + i + " of " + npoints);
        }
        return new GeoPoint(xpoints[i], ypoints[i]);
    }

    /** @return the vertices as new points */
    public GeoPoint[] toArray()
    {
        // New points are made on each call, so editing them doesn't change the line.
        final GeoPoint[] retval = new GeoPoint[npoints];
        for (int i = 0; i < npoints; i++)
        {
            retval[i] = new GeoPoint(xpoints[i], ypoints[i]);
        }
        return retval;
    }

    /**
     * The distance from a point to the nearest segment of the line (to the vertex for a one-point
     * line), in the units of the coordinates.
     *
     * @param point the point
     * @return the distance, or infinity for an empty line
     */
    public double distanceFromLine(GeoPoint point)
    {
        if (npoints == 0)
        {
            return Double.POSITIVE_INFINITY;
        }
        // The first term is a zero-length segment at vertex 0, which gives the distance to that
        // vertex and covers a one-point line. Squared values are compared, and one square root is
        // taken at the end.
        double min = GeometryUtilities.distanceOfflineSquared(xpoints[0], ypoints[0],
            xpoints[0], ypoints[0], point.x, point.y);
        for (int i = 1; i < npoints; i++)
        {
            min = Math.min(min, GeometryUtilities.distanceOfflineSquared(xpoints[i - 1],
                ypoints[i - 1], xpoints[i], ypoints[i], point.x, point.y));
        }
        return Math.sqrt(min);
    }

    /**
     * The bounding box of the vertices, computed when {@link #extent} is null. Vertices with a NaN
     * coordinate are left out.
     *
     * @return the bounding box (empty at 0,0 for a line with no vertices)
     */
    public GeoExtent getExtent()
    {
        if (extent == null)
        {
            GeoExtent e = null;
            for (int i = 0; i < npoints; i++)
            {
                // Vertices with a NaN coordinate add nothing. If every vertex has one, the extent
                // is empty at 0,0.
                if (Double.isNaN(xpoints[i]) || Double.isNaN(ypoints[i]))
                {
                    continue;
                }
                if (e == null)
                {
                    // The extent starts as a zero-size box at the first valid vertex rather than
                    // at 0,0, so the origin is not pulled in.
                    e = new GeoExtent(xpoints[i], ypoints[i], 0, 0);
                } else
                {
                    e.add(xpoints[i], ypoints[i]);
                }
            }
            // The empty result is cached as well. The same object is returned until an edit or the
            // caller sets extent to null.
            extent = e == null ? new GeoExtent() : e;
        }
        return extent;
    }

    /**
     * Make the arrays hold at least n vertices.
     *
     * @param n the number of vertices needed
     */
    private void ensureCapacity(int n)
    {
        // Both arrays are checked because code may replace them directly.
        if (xpoints.length < n || ypoints.length < n)
        {
            // Capacity at least doubles. With npoints 4, adding one gives 8, and adding 20 gives
            // 24.
            final int size = Math.max(n, Math.max(4, 2 * npoints));
            final double[] xs = new double[size];
            final double[] ys = new double[size];
            System.arraycopy(xpoints, 0, xs, 0, npoints);
            System.arraycopy(ypoints, 0, ys, 0, npoints);
            xpoints = xs;
            ypoints = ys;
        }
    }
}
