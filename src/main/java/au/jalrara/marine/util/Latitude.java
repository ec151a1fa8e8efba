package au.jalrara.marine.util;

/**
 * A simple class to encapsulate latitude values.
 *
 **/
public class Latitude
extends Coordinate
{
    /**
     * Create a Latitude with the give value.
     * @param lat Latitude in decimal degrees.
     */
    public Latitude(double lat)
    {
        super(lat);
    }

    /**
     * Create a Latitude for the given string.
     * @param lat Latitude as a human-readable string.
     */
    public Latitude(String lat)
    {
        super(lat);
    }

    /** Get the string representation of this latitude. */
    public String toString()
    {
        // Negative values are marked S and zero or positive N; the sign of the base string is not
        // shown here.
        return super.toString() + (coord < 0 ? "S" : "N");
    }
}
