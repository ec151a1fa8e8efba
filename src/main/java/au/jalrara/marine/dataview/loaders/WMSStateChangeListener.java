/*
 * Callback interface that receives WMSStateChangeEvent notifications through stateChange.
 */
package au.jalrara.marine.dataview.loaders;

import java.util.EventListener;

public interface WMSStateChangeListener extends EventListener
{
    public abstract void stateChange(WMSStateChangeEvent e);
}
