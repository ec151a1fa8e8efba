package au.jalrara.dmpl.plot.primitives;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every drawable data layer.
 *
 * <p>How a subclass draws and picks:
 * <ul>
 * <li>Override {@link #draw(Graphics2D, PlotRegion)}. The region calls it on the Swing thread each
 * time it paints, bottom layer first. The graphics is in logical pixels of the region's drawing
 * component (the same units as {@link PlotRegion#fromScreen}), already clipped to the region; the
 * layer may change its colour, stroke and clip freely, since it gets its own copy.</li>
 * <li>Data coordinates go to logical pixels with {@link PlotRegion#toScreenX(double)} and
 * {@link PlotRegion#toScreenY(double)}.
 * A layer holding longitude/latitude first calls
 * {@link PlotRegion#geogToData(au.jalrara.dmpl.geom.GeoPoint, au.jalrara.dmpl.geom.GeoPoint)}:
 * on a map region this projects, on a plain x/y region it copies the values unchanged.</li>
 * <li>After changing its data or look, a layer calls {@link #markAsDirty()}: the region repaints
 * and tells its listeners. {@link #region_} is the region it is in (null when in none).</li>
 * <li>Mouse picking: override {@link #findSelection(Point)}. The region passes it the mouse point
 * (device pixels, as in MouseEvent; {@code au.jalrara.dmpl.util.Screen.toLogical} converts) of
 * each click, move and drag over the region while this layer has selection listeners; a non-empty
 * result is sent to them as an {@link IndexSelectionEvent}. Computed extents for zooming are
 * offered by implementing {@link ComputableExtents}.</li>
 * </ul>
 */
public abstract class DataLayer implements DataLayerInterface
{
    /** The region this layer is in, or null. Set by the region. */
    protected PlotRegion region_;

    /** Receivers of data selections. */
    private final List<DataSelectionListener> selectionListeners_ =
        new CopyOnWriteArrayList<DataSelectionListener>();

    /**
     * Draw the layer.
     *
     * @param g graphics in logical pixels of the drawing component, clipped to the region
     * @param region the region being drawn (the same as {@link #region_})
     */
    protected abstract void draw(Graphics2D g, PlotRegion region);

    /**
     * Find the data under a mouse point. The default finds nothing.
     *
     * @param point the mouse point in device pixels
     * @return index paths of the data near the point, nearest first, or null for none
     */
    protected int[][] findSelection(Point point)
    {
        return null;
    }

    /**
     * The region this layer is in.
     *
     * @return the region or null
     */
    public PlotRegion getPlotRegion()
    {
        return region_;
    }

    /**
     * Set the region this layer is in; called by the region.
     *
     * @param region the region or null
     */
    void setPlotRegion(PlotRegion region)
    {
        region_ = region;
    }

    /**
     * Add a receiver of selections made in this layer.
     *
     * @param dsl the receiver
     */
    public void addDataSelectionListener(DataSelectionListener dsl)
    {
        // Null and duplicate listeners are ignored, so each listener receives a selection only
        // once.
        if (dsl != null && !selectionListeners_.contains(dsl))
        {
            selectionListeners_.add(dsl);
        }
    }

    /**
     * Remove a receiver of selections.
     *
     * @param dsl the receiver
     */
    public void removeDataSelectionListener(DataSelectionListener dsl)
    {
        selectionListeners_.remove(dsl);
    }

    /**
     * Note that the layer's data or look changed in place, so that it is drawn again and the
     * region's listeners hear of it.
     */
    public void markAsDirty()
    {
        // The region is read once, so clearing region_ between the check and the call cannot cause
        // a NullPointerException.
        final PlotRegion region = region_;
        if (region != null)
        {
            // The kind code is 0. The region redraws the layer whatever the code is.
            region.dataLayerChanged(new DataLayerEvent(this, 0));
        }
    }

    /**
     * Send a selection to every selection listener.
     *
     * @param dse the selection
     */
    protected void fireDataSelected(DataSelectionEvent dse)
    {
        // The copy-on-write list lets a listener add or remove listeners during this loop. The
        // loop keeps to the listeners present when it began.
        for (DataSelectionListener dsl : selectionListeners_)
        {
            dsl.dataSelected(dse);
        }
    }

    /**
     * Handle a mouse event over the region: look for data under it and report any found.
     *
     * @param me a click, move or drag
     */
    void mouseEvent(MouseEvent me)
    {
        // With no listeners, the hit test is skipped.
        if (selectionListeners_.isEmpty())
        {
            return;
        }
        final int[][] found = findSelection(me.getPoint());
        // An empty result counts the same as null, and nothing is sent.
        if (found != null && found.length > 0)
        {
            // Drags are reported as adjusting. Clicks and moves are reported as settled.
            fireDataSelected(new IndexSelectionEvent(
                this, me, me.getID() == MouseEvent.MOUSE_DRAGGED, found));
        }
    }
}
