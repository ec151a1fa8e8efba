/*
 * Checks Coordinate.parse on packed and spaced forms, and that Coordinate.distance is symmetric
 * and close to a flat estimate.
 */
package au.jalrara.marine.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateTest {

    @Test
    public void parsesPackedDegreesAndMinutes() {
        // 14230.5 is 142 degrees 30.5 minutes: 142 + 30.5/60 = 142.508333; S negates, and 423030.5
        // adds 30.5 seconds.
        assertEquals(142.508333333, Coordinate.parse("14230.5"), 1e-8);
        assertEquals(-42.508333333, Coordinate.parse("4230.5S"), 1e-8);
        assertEquals(42.508472222, Coordinate.parse("423030.5"), 1e-8);
        assertEquals(-42.5, Coordinate.parse("-42 30"), 1e-8);
    }

    @Test
    public void distanceIsTheSameBothWays() {
        double d = Coordinate.distance(147, -42, 148, -43);
        assertEquals(d, Coordinate.distance(148, -43, 147, -42), 1e-6);
        // one degree of latitude and one of longitude at 42.5 S
        assertEquals(Math.hypot(111089.56, 111089.56 * Math.cos(Math.toRadians(42.5))), d, 1);
    }
}
