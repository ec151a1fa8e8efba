package au.jalrara.dmpl.plot.primitives;

import java.util.EventObject;

/**
 * Tells a region that one of its layers has changed (for example its symbol size) so that the
 * region redraws it and passes the news on to its listeners.
 */
@SuppressWarnings("serial")
public class DataLayerEvent extends EventObject
{
    /**
     * Create an event.
     *
     * @param layer the layer that changed
     * @param type a code for the kind of change; the region redraws the layer whatever it is
     */
    public DataLayerEvent(DataLayer layer, int type)
    {
        // The kind code is not kept, so receivers cannot tell one kind of change from another.
        super(layer);
    }

    /**
     * The layer that changed.
     *
     * @return the layer
     */
    public DataLayer getDataLayer()
    {
        return (DataLayer) getSource();
    }
}
