package au.jalrara.marine.util;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

/**
 * Class MapChangeEvent is intended to provide basic Map events
 *
 **/
public class MapChangeEvent
extends EventObject
{
    /**
     * Create an event for the given map.
     */
    public MapChangeEvent(Map<?,?> source)
    {
        super(source);
    }

    /**
     * Returns the live key set of the source map, so it reflects later changes to the map.
     */
    public Set<?> getKeySet()
    {
        return ((Map<?,?>) source).keySet();
    }
}
