/*
 * Listener interface that NotifyingMap calls with a MapChangeEvent after each clear, put, putAll
 * or remove.
 */
package au.jalrara.marine.util;

import java.util.EventListener;

public interface MapChangeListener extends EventListener
{
    public void mapChange(MapChangeEvent event);
}
