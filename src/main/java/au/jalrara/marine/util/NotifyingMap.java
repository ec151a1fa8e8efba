/*
 * Wraps another Map and passes every query and update straight through to it. After clear, put,
 * putAll and remove, it notifies each registered MapChangeListener with a MapChangeEvent whose
 * source is this wrapper. Listeners run on whichever thread made the change, in the order they
 * were added, and only after the wrapped map has been updated, so they see the new contents.
 */
package au.jalrara.marine.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class NotifyingMap<K, V> implements Map<K, V>
{
    protected Map<K, V> map_;

    /**
     * A Vector keeps listeners in the order they were added; a listener added twice is called
     * twice, and one remove call drops only its first occurrence.
     */
    protected Collection<MapChangeListener> listeners_;

    public NotifyingMap(Map<K, V> map)
    {
        this.map_ = map;
        this.listeners_ = new Vector<MapChangeListener>();
    }

    /**
     * Builds a single event for each change and hands that same instance to every listener in
     * turn.
     */
    protected void fireMapChange()
    {
        MapChangeEvent event = new MapChangeEvent(this);
        for (MapChangeListener listener : listeners_)
        {
            listener.mapChange(event);
        }
    }

    public void addMapChangeListener(MapChangeListener listener)
    {
        listeners_.add(listener);
    }

    public void removeMapChangeListener(MapChangeListener listener)
    {
        listeners_.remove(listener);
    }

    public void clear()
    {
        map_.clear();
        fireMapChange();
    }

    public boolean containsKey(Object key)
    {
        return map_.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        return map_.containsValue(value);
    }

    public Set<Map.Entry<K, V>> entrySet()
    {
        return map_.entrySet();
    }

    /**
     * Compares the wrapped contents, so two wrappers, or a wrapper and a plain map holding the
     * same entries, are equal; hashCode delegates the same way, so equal objects hash alike.
     */
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        else if (o instanceof NotifyingMap<?, ?>)
        {
            return map_.equals(((NotifyingMap<?, ?>) o).map_);
        }
        else
        {
            return map_.equals(o);
        }
    }

    public V get(Object key)
    {
        return map_.get(key);
    }

    public int hashCode()
    {
        return map_.hashCode();
    }

    public boolean isEmpty()
    {
        return map_.isEmpty();
    }

    public Set<K> keySet()
    {
        return map_.keySet();
    }

    public V put(K key, V value)
    {
        // Fires even when nothing changed, for example when an equal value is stored again under
        // the same key.
        V retval = map_.put(key, value);
        fireMapChange();
        return retval;
    }

    public void putAll(Map<? extends K, ? extends V> map)
    {
        map_.putAll(map);
        fireMapChange();
    }

    public V remove(Object key)
    {
        // Fires whether or not the key was present, so listeners must not assume an entry was
        // actually removed.
        V retval = map_.remove(key);
        fireMapChange();
        return retval;
    }

    public int size()
    {
        return map_.size();
    }

    public Collection<V> values()
    {
        return map_.values();
    }
}
