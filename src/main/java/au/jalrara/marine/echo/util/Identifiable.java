package au.jalrara.marine.echo.util;

/**
 * Provides a number to identify a specific class of object. Intended for use primarily with classes created for
 * interfacing with databases, when an integer primary key field mapping each db entry to an object is needed.
 */
public interface Identifiable
{
    /**
     * The value is used as the ordering key by the comparators in this package and as the table's
     * primary key.
     */
    public int getID();
}
