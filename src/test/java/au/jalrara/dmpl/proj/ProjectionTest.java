package au.jalrara.dmpl.proj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPoint;

public class ProjectionTest {

    /** Projects a point, checks where it went when expected is given, and projects it back. */
    private static void roundTrip(MapProjection p, double lon, double lat, double[] expected,
        double tol) {
        GeoPoint en = new GeoPoint();
        // LatLong takes longitude first.
        p.forward(new LatLong(lon, lat), en);
        if (expected != null) {
            assertEquals(expected[0], en.x, tol);
            assertEquals(expected[1], en.y, tol);
        }
        LatLong back = new LatLong();
        p.inverse(en, back);
        // The inverse must come back to 1e-8 degrees, whatever tol allows forward.
        assertEquals(lon, back.getLongitude(), 1e-8);
        assertEquals(lat, back.getLatitude(), 1e-8);
    }

    @Test
    public void utmGivesKnownValuesAndInvertsThem() {
        // Zone 17's central meridian is 81 W, and zone 55's is 147 E. The second argument marks
        // the southern hemisphere.
        UTM utm = new UTM(17, false);
        utm.setEllipsoid(new Ellipsoid());
        // CN Tower, 43°38'33.24"N 79°23'13.7"W: UTM 17N 630084 E 4833438 N
        roundTrip(utm, -(79 + 23 / 60.0 + 13.7 / 3600), 43 + 38 / 60.0 + 33.24 / 3600,
            new double[] { 630084, 4833438 }, 1.0);
        // on the central meridian at the equator: the false origin
        roundTrip(new UTM(55, false), 147, 0, new double[] { 500000, 0 }, 1e-6);
        // southern hemisphere, off the central meridian
        roundTrip(new UTM(55, true), 149.5, -42.8, null, 0);
    }

    @Test
    public void mercatorIsAboutItsCentralMeridian() {
        Mercator m = new Mercator(150);
        roundTrip(m, 150, 0, new double[] { 0, 0 }, 1e-6);
        // one degree east is a 111 km step on the equator (WGS84 a = 6378137 m)
        roundTrip(m, 151, 0, new double[] { 6378137 * Math.PI / 180, 0 }, 1e-6);
        roundTrip(m, 140.25, -43.5, null, 0);
        // 170 W lies 40 degrees east of the central meridian, not 320 degrees west, and comes
        // back as 190 E
        roundTrip(m, 190, 10, null, 0);
        GeoPoint en = new GeoPoint();
        m.forward(new LatLong(-170, 10), en);
        // 40 × 6378137 × π / 180 is about 4,452,780 m.
        assertEquals(40 * 6378137 * Math.PI / 180, en.x, 1e-6);
    }

    @Test
    public void scaleProjectionMapsExtentsAndFlipsRows() {
        // Longitudes 140 to 150 and latitudes -50 to -45 map onto 100 × 50 pixels, 10 pixels a
        // degree. true puts the north edge on row 0.
        ScaleProjection p = new ScaleProjection(new GeoExtent(140, -50, 10, 5),
            new GeoExtent(0, 0, 100, 50), true);
        // the north-west corner is the top left pixel
        roundTrip(p, 140, -45, new double[] { 0, 0 }, 1e-9);
        // The south-east corner is the bottom right pixel.
        roundTrip(p, 150, -50, new double[] { 100, 50 }, 1e-9);
    }
}
