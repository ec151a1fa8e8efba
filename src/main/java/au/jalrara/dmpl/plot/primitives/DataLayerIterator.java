package au.jalrara.dmpl.plot.primitives;

import java.util.Iterator;
import java.util.List;

/**
 * Steps through the layers of a region in drawing order, bottom layer first. It works on a copy
 * of the layer list taken when it was made, so the region may change while it is in use.
 */
public class DataLayerIterator
{
    /** The layers still to visit. */
    private final Iterator<DataLayer> layers_;

    /**
     * Create an iterator.
     *
     * @param layers a copy of the layers in drawing order
     */
    DataLayerIterator(List<DataLayer> layers)
    {
        // The list is not copied here. The caller must pass a list the region does not change
        // afterwards.
        layers_ = layers.iterator();
    }

    /**
     * Whether there is another layer.
     *
     * @return true if {@link #nextDataLayer()} will return a layer
     */
    public boolean hasNext()
    {
        return layers_.hasNext();
    }

    /**
     * The next layer, one drawn above the layer returned before it.
     *
     * @return the layer
     */
    public DataLayerInterface nextDataLayer()
    {
        // As with any Iterator, this throws NoSuchElementException once hasNext is false.
        return layers_.next();
    }
}
