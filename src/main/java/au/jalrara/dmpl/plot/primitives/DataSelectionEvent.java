package au.jalrara.dmpl.plot.primitives;

import java.awt.event.InputEvent;
import java.util.EventObject;

/**
 * A selection of data in a layer made with the mouse.
 */
@SuppressWarnings("serial")
public class DataSelectionEvent extends EventObject
{
    /** The mouse event that made the selection. */
    private final InputEvent inputEvent_;

    /** Whether the selection is still changing (a drag in progress). */
    private final boolean adjusting_;

    /**
     * Create an event.
     *
     * @param layer the layer in which data was selected
     * @param inputEvent the mouse event that made the selection
     * @param adjusting true while the selection is still changing
     */
    public DataSelectionEvent(DataLayer layer, InputEvent inputEvent, boolean adjusting)
    {
        // The layer is the event source, and getDataLayer returns it.
        super(layer);
        inputEvent_ = inputEvent;
        // True only for a selection made by a drag.
        adjusting_ = adjusting;
    }

    /**
     * The layer in which data was selected.
     *
     * @return the layer
     */
    public DataLayerInterface getDataLayer()
    {
        return (DataLayerInterface) getSource();
    }

    /**
     * The mouse event that made the selection.
     *
     * @return the event; its id tells a click from a move
     */
    public InputEvent getInputEvent()
    {
        // The event may be a click, a move or a drag. Its id tells which.
        return inputEvent_;
    }

    /**
     * Whether the selection is still changing, as during a drag.
     *
     * @return true while adjusting
     */
    public boolean isAdjusting()
    {
        return adjusting_;
    }
}
