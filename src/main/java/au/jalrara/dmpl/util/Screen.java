package au.jalrara.dmpl.util;

import java.awt.Point;

import au.jalrara.dmpl.geom.GeoPoint;

/**
 * Converts between the points carried by mouse events (device points) and the logical pixels in
 * which plots are laid out and painted. Swing (Java 9 and later) scales painting for high
 * resolution screens itself and reports mouse events in the same user-space units it paints in,
 * so the two agree one to one: a logical point is the device point as a GeoPoint, and a device
 * point is the logical point rounded to the nearest pixel.
 */
public final class Screen
{
    /** Not instantiated. */
    private Screen()
    {
    }

    /**
     * Turn a device point into logical pixels.
     *
     * @param device the point, as in a MouseEvent
     * @return the point in logical pixels
     */
    public static GeoPoint toLogical(Point device)
    {
        // No scale factor is applied: Swing reports mouse points in the units it paints in, so the
        // logical point equals the device point.
        return new GeoPoint(device.x, device.y);
    }

    /**
     * Turn a logical point into a device point, rounded to the nearest pixel.
     *
     * @param logical the point in logical pixels
     * @return the device point
     */
    public static Point toDevice(GeoPoint logical)
    {
        // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2, so a point exactly between
        // pixels always goes to the higher one.
        return new Point((int) Math.round(logical.x), (int) Math.round(logical.y));
    }
}
