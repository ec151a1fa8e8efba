package au.jalrara.dmpl.plot.primitives;

import java.util.EventListener;

/**
 * Receives selections of data made with the mouse in a data layer.
 */
public interface DataSelectionListener extends EventListener
{
    /**
     * Data in a layer was clicked or the mouse moved over it.
     *
     * @param dse the selection
     */
    void dataSelected(DataSelectionEvent dse);
}
