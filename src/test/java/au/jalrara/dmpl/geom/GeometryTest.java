/*
 * Checks point equality and ordering, bounds that cross the date line, polyline extents and
 * distances, and the extent of a box after Mercator projection.
 */
package au.jalrara.dmpl.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.proj.Mercator;

public class GeometryTest {

    @Test
    public void pointsCompareByPosition() {
        GeoPoint a = new GeoPoint(147, -42);
        assertEquals(a, new LatLong(147, -42));
        assertEquals(a.hashCode(), new LatLong(147, -42).hashCode());
        assertNotEquals(a, new GeoPoint(147, -41));
        // Longitude is compared first: 147 < 148 gives a negative result although -42 > -50, and
        // only with equal longitudes does -42 > -43 give a positive one.
        assertTrue(a.compareTo(new GeoPoint(148, -50)) < 0);
        assertTrue(a.compareTo(new GeoPoint(147, -43)) > 0);
        assertEquals(0, a.compareTo(new LatLong(147, -42)));
    }

    @Test
    public void boundsWrapTheDateLine() {
        // West 170 and east -170 span the date line, so 175 and -175 are inside and 0 is not;
        // latitude 11 lies past the northern limit of 10.
        GeoBounds b = new GeoBounds(170, -170, -10, 10);
        assertTrue(b.includes(175, 0));
        assertTrue(b.includes(-175, 0));
        assertFalse(b.includes(0, 0));
        assertFalse(b.contains(new GeoPoint(175, 11)));
        GeoBounds i = new GeoBounds(0, 10, 0, 10).createIntersection(new GeoExtent(5, 5, 10, 10));
        assertEquals(5, i.getWest(), 0);
        assertEquals(10, i.getNorth(), 0);
    }

    @Test
    public void polylineExtentFollowsEditsAndSegmentDistance() {
        GeoPolyline line = new GeoPolyline(0, 0, 10, 0);
        assertEquals(10, line.getExtent().width, 0);
        line.xpoints[1] = 20;
        // The extent is cached, so after a direct write to xpoints it is cleared to make getExtent
        // recompute.
        line.extent = null;
        assertEquals(20, line.getExtent().getMaxX(), 0);
        line.addPoint(20, 5);
        assertEquals(5, line.getExtent().height, 0);
        // beside a segment, and beyond its end
        assertEquals(3, line.distanceFromLine(new GeoPoint(7, 3)), 1e-12);
        // Point (-3, 4) lies before the segment's start, so its nearest point is (0, 0) and the
        // squared distance is 9 + 16 = 25.
        assertEquals(25, GeometryUtilities.distanceOfflineSquared(0, 0, 10, 0, -3, 4), 1e-12);
        line.reverse();
        assertEquals(20, line.xpoints[0], 0);
        assertEquals(5, line.ypoints[0], 0);
    }

    @Test
    public void projectedExtentBoundsTheBox() {
        GeoExtent e = GeometryUtilities.getProjExtent(new GeoBounds(140, 160, -50, -10),
            new Mercator(150));
        assertEquals(-e.getMaxX(), e.getMinX(), 1e-6);
        // The box is 20 degrees wide and centred on 150, the constructor's argument, so it
        // projects symmetrically about x = 0 with a width of 20 degrees of arc on a radius of
        // 6378137.
        assertEquals(20 * 6378137 * Math.PI / 180, e.width, 1e-6);
        assertTrue(e.getMinY() < e.getMaxY() && e.getMaxY() < 0);
    }
}
