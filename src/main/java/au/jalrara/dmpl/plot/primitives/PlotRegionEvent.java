package au.jalrara.dmpl.plot.primitives;

import java.util.EventObject;

/**
 * A change to a plot region, passed to its {@link PlotRegionListener}s.
 */
@SuppressWarnings("serial")
public class PlotRegionEvent extends EventObject
{
    /** The layer concerned, or null for a change to the region as a whole. */
    private final DataLayer layer_;

    /**
     * Create an event.
     *
     * @param region the region that changed
     * @param layer the layer concerned, or null
     */
    PlotRegionEvent(PlotRegion region, DataLayer layer)
    {
        // The region becomes the event source, so getSource() returns it and listeners cast it
        // back to PlotRegion.
        super(region);
        layer_ = layer;
    }

    /**
     * The layer concerned.
     *
     * @return the layer added, removed, moved or changed; null for extent changes
     */
    public DataLayerInterface getDataLayer()
    {
        // Null for extent and editable changes.
        return layer_;
    }
}
