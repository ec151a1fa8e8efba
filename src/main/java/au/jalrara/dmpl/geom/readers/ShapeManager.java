package au.jalrara.dmpl.geom.readers;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolygonSet;
import au.jalrara.dmpl.geom.GeoPolylineSet;

/**
 * The geometry read from a shape file, in longitude (x) and latitude (y), as drawn by a
 * {@link ShapeDataLayer}.
 */
public interface ShapeManager
{
    /**
     * @return the points of the file (none is an empty set)
     */
    GeoPointSet<GeoPoint> getPoints();

    /**
     * @return the open lines of the file (none is an empty set)
     */
    GeoPolylineSet getPolylines();

    /**
     * @return the rings of the file's polygons, each ring one polygon (none is an empty set)
     */
    GeoPolygonSet getPolygons();
}
