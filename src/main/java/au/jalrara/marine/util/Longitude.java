package au.jalrara.marine.util;

/**
 * A simple class to encapsulate longitude values.
 *
 **/
public class Longitude
extends Coordinate
{
    /**
     * Create a Longitude for the given value.
     *
     * @param lon Longitude, in decimal degrees.
     */
    public Longitude(double lon)
    {
        super(lon);
    }

    /**
     * Create a Longitude for the given human-readable string.
     *
     * @param lon Longitude as a string.
     */
    public Longitude(String lon)
    {
        super(lon);
    }

    /** Get the string representation of this longitude. */
    public String toString()
    {
        // Negative values are marked W and zero or positive E.
        return super.toString() + (coord < 0 ? "W" : "E");
    }
}
