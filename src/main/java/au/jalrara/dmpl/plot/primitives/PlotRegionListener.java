package au.jalrara.dmpl.plot.primitives;

import java.util.EventListener;

/**
 * Receives changes to a plot region: its layers and its visible extent.
 */
public interface PlotRegionListener extends EventListener
{
    /**
     * A layer was added to the region.
     *
     * @param pre the event naming the layer
     */
    void dataLayerAdded(PlotRegionEvent pre);

    /**
     * A layer was removed from the region.
     *
     * @param pre the event naming the layer
     */
    void dataLayerRemoved(PlotRegionEvent pre);

    /**
     * A layer was moved one place up (drawn later).
     *
     * @param pre the event naming the layer
     */
    void dataLayerRaised(PlotRegionEvent pre);

    /**
     * A layer was moved one place down (drawn earlier).
     *
     * @param pre the event naming the layer
     */
    void dataLayerLowered(PlotRegionEvent pre);

    /**
     * The data or look of a layer changed.
     *
     * @param pre the event naming the layer
     */
    void dataLayerEvent(PlotRegionEvent pre);

    /**
     * The visible extent of the region changed (zoom, pan, resize).
     *
     * @param pre the event; it names no layer
     */
    void extentChanged(PlotRegionEvent pre);

    /**
     * The region was made editable or not editable.
     *
     * @param pre the event; it names no layer
     */
    void plotRegionEditable(PlotRegionEvent pre);
}
