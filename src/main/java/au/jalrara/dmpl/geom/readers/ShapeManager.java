package au.jalrara.dmpl.geom.readers;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolygonSet;
import au.jalrara.dmpl.geom.GeoPolylineSet;

/**
 * The geometry read from a shape file, in longitude (x) and latitude (y), as drawn by a
 * {@link ShapeDataLayer}. A reader fills it while it reads the file.
 */
public abstract class ShapeManager
{
    /** The points read. */
    protected final GeoPointSet<GeoPoint> points_ = new GeoPointSet<GeoPoint>();

    /** The open lines read. */
    protected final GeoPolylineSet lines_ = new GeoPolylineSet();

    /** The rings of the polygons read, each ring one polygon. */
    protected GeoPolygonSet polygons_;

    /**
     * @return the points of the file (none is an empty set)
     */
    public GeoPointSet<GeoPoint> getPoints()
    {
        // The field itself is returned, so a caller's changes to the set show up in the drawing.
        return points_;
    }

    /**
     * @return the open lines of the file (none is an empty set)
     */
    public GeoPolylineSet getPolylines()
    {
        return lines_;
    }

    /**
     * @return the rings of the file's polygons, each ring one polygon (none is an empty set)
     */
    public GeoPolygonSet getPolygons()
    {
        // Unlike points and lines, this field is assigned by the subclass and is null until it has
        // been.
        return polygons_;
    }
}
