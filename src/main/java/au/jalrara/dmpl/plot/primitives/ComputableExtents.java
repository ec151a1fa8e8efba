package au.jalrara.dmpl.plot.primitives;

/**
 * Implemented by data layers that can report the extent of their data, in the plot units of the
 * region they are drawn in (projected metres on a map). Used to zoom to a layer and to scale
 * axes automatically.
 */
public interface ComputableExtents
{
    /**
     * The extent of the data along the x axis.
     *
     * @return the extent, or null if there is no data
     */
    AxisExtent computeXAxisExtent();

    /**
     * The extent of the data along the y axis.
     *
     * @return the extent, or null if there is no data
     */
    AxisExtent computeYAxisExtent();
}
