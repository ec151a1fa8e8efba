package au.jalrara.dmpl.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An ordered, mutable list of polylines: one data set of a polyline layer. The caller's own
 * objects are kept, so results may be cast back to the caller's subclasses.
 */
public class GeoPolylineSet
{
    /** The polylines in order. */
    private final List<GeoPolyline> lines_ = new ArrayList<GeoPolyline>();

    /** Create an empty set. */
    public GeoPolylineSet()
    {
    }

    /**
     * Create a set holding one polyline.
     *
     * @param line the polyline
     */
    public GeoPolylineSet(GeoPolyline line)
    {
        // The caller's object is stored as given, not copied.
        lines_.add(line);
    }

    /**
     * Create a set holding polylines.
     *
     * @param lines the polylines in order
     */
    public GeoPolylineSet(GeoPolyline[] lines)
    {
        // The array's references are copied, so later changes to the array don't reach the set,
        // but the lines are shared.
        lines_.addAll(Arrays.asList(lines));
    }

    /**
     * Create a set holding polylines.
     *
     * @param lines the polylines in order
     */
    public GeoPolylineSet(Collection<? extends GeoPolyline> lines)
    {
        lines_.addAll(lines);
    }

    /**
     * Append a polyline.
     *
     * @param line the polyline
     */
    public void add(GeoPolyline line)
    {
        lines_.add(line);
    }

    /**
     * @param i the index
     * @return polyline i
     */
    public GeoPolyline getPolyline(int i)
    {
        return lines_.get(i);
    }

    /**
     * Replace a polyline.
     *
     * @param i the index
     * @param line the new polyline
     */
    public void setPolyline(int i, GeoPolyline line)
    {
        // The index must already exist. set never grows the list and throws
        // IndexOutOfBoundsException otherwise.
        lines_.set(i, line);
    }

    /** @return the number of polylines */
    public int numberPolylines()
    {
        return lines_.size();
    }

    /** @return the polylines as an array */
    public GeoPolyline[] toArray()
    {
        // A new array is made on each call. Changing it doesn't reach the set, but the polylines
        // inside are shared.
        return lines_.toArray(new GeoPolyline[lines_.size()]);
    }
}
