package au.jalrara.dmpl.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered set of polygons: one data set of a polygon layer. The caller's own objects are kept.
 */
public class GeoPolygonSet
{
    /** The polygons in order. */
    private final List<GeoPolygon> polygons_ = new ArrayList<GeoPolygon>();

    /**
     * Create a set holding polygons.
     *
     * @param polygons the polygons
     */
    public GeoPolygonSet(GeoPolygon[] polygons)
    {
        // The array's references are copied, so later changes to the array leave the set
        // unchanged, but the polygons are shared.
        polygons_.addAll(Arrays.asList(polygons));
    }

    /** @return the number of polygons */
    public int numberPolygons()
    {
        return polygons_.size();
    }

    /**
     * @param i the index
     * @return polygon i
     */
    public GeoPolygon getPolygon(int i)
    {
        // An index outside 0 to numberPolygons() - 1 throws IndexOutOfBoundsException.
        return polygons_.get(i);
    }
}
