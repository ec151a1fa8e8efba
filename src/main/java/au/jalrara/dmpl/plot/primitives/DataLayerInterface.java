package au.jalrara.dmpl.plot.primitives;

/**
 * What every drawable data layer offers to code that only holds a reference to it, such as the
 * receiver of a selection or region event.
 */
public interface DataLayerInterface
{
    /**
     * The region this layer is currently drawn in.
     *
     * @return the region, or null if the layer is in no region
     */
    PlotRegion getPlotRegion();
}
