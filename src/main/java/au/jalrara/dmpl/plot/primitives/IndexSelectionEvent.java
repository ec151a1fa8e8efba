package au.jalrara.dmpl.plot.primitives;

import java.awt.event.InputEvent;

/**
 * A selection that names the selected items by their index paths in the layer, such as
 * {set, point} in a point layer or {set, bar} in a bar chart.
 */
@SuppressWarnings("serial")
public class IndexSelectionEvent extends DataSelectionEvent
{
    /** The index paths of the selected items. */
    private final int[][] indices_;

    /**
     * Create an event.
     *
     * @param layer the layer in which data was selected
     * @param inputEvent the mouse event that made the selection
     * @param adjusting true while the selection is still changing
     * @param indices the index paths of the selected items, nearest first
     */
    public IndexSelectionEvent(
        DataLayer layer, InputEvent inputEvent, boolean adjusting, int[][] indices)
    {
        super(layer, inputEvent, adjusting);
        // The array is stored as given, not copied, and getIndices returns this same array, so a
        // change made through either shows in the event.
        indices_ = indices;
    }

    /**
     * The index paths of all selected items.
     *
     * @return the paths, nearest first
     */
    public int[][] getIndices()
    {
        return indices_;
    }

    /**
     * One index path.
     *
     * @param i which selected item
     * @return its index path
     */
    public int[] getIndex(int i)
    {
        // Index 0 is the nearest item; an i outside 0 to getIndices().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        return indices_[i];
    }
}
