/*
 * Event carrying its source together with the old and new codes of a state change.
 */
package au.jalrara.marine.dataview.loaders;

import java.util.EventObject;

public class WMSStateChangeEvent extends EventObject
{
    protected int oldState_;
    protected int newState_;

    public WMSStateChangeEvent(Object source, int oldState, int newState)
    {
        super(source);
        oldState_ = oldState;
        newState_ = newState;
    }
}
