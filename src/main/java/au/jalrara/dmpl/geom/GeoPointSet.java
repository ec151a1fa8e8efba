package au.jalrara.dmpl.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An ordered set of points: one data set of a point layer. The caller's own objects are kept, so
 * results may be cast back to the caller's subclasses.
 *
 * @param <T> the type of point
 */
public class GeoPointSet<T extends GeoPoint>
{
    /** The points in order. */
    private final List<T> points_ = new ArrayList<T>();

    /** Create an empty set. */
    public GeoPointSet()
    {
    }

    /**
     * Create a set holding one point.
     *
     * @param point the point
     */
    public GeoPointSet(T point)
    {
        // The caller's object is stored as given, not copied.
        points_.add(point);
    }

    /**
     * Create a set holding points.
     *
     * @param points the points in order
     */
    public GeoPointSet(T[] points)
    {
        // addAll copies the references out of the list view, so later changes to the array don't
        // reach the set. The points themselves stay shared.
        points_.addAll(Arrays.asList(points));
    }

    /**
     * Create a set holding points.
     *
     * @param points the points in order
     */
    public GeoPointSet(Collection<? extends T> points)
    {
        points_.addAll(points);
    }

    /**
     * Append a point.
     *
     * @param point the point
     */
    public void add(T point)
    {
        points_.add(point);
    }

    /**
     * @param i the index
     * @return point i
     */
    public T getPoint(int i)
    {
        // An index outside 0 to numberPoints() - 1 throws IndexOutOfBoundsException.
        return points_.get(i);
    }

    /** @return the number of points */
    public int numberPoints()
    {
        return points_.size();
    }

    /** @return the points as an array */
    public GeoPoint[] toArray()
    {
        // The array is typed GeoPoint[] because T[] can't be created. The elements are still the
        // caller's objects and can be cast back.
        return points_.toArray(new GeoPoint[points_.size()]);
    }
}
