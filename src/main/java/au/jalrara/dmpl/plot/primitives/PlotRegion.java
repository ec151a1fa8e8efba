package au.jalrara.dmpl.plot.primitives;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import au.jalrara.dmpl.geom.GeoPoint;

/**
 * A plotting area of a {@link PlotPanel}: an x and a y {@link PlotAxis} and an ordered stack of
 * data layers. The region covers the whole drawing component of its panel; several regions of a
 * panel are drawn over one another in the order they were added.
 *
 * <p>Each layer has a level: layers are drawn from the lowest level up, and within a level in the
 * order they were added, so a layer added later covers those added before it. The coastline goes
 * at level -1, ordinary data at the default level 0, and temporary layers above the stable level.
 */
public class PlotRegion
{
    /** Level of layers added without one. */
    private static final int DEFAULT_LEVEL__ = 0;

    /** Logger. */
    private static final Logger log__ = Logger.getLogger(PlotRegion.class.getName());

    /** The x axis. */
    protected PlotAxis xAxis_;

    /** The y axis. */
    protected PlotAxis yAxis_;

    /** The panel the region is drawn in, or null before it is added to one. */
    protected PlotPanel panel_;

    /** The layers in drawing order, bottom first. */
    private final List<Entry> layers_ = new ArrayList<Entry>();

    /** Receivers of region changes. */
    private final List<PlotRegionListener> listeners_ =
        new CopyOnWriteArrayList<PlotRegionListener>();

    /** Level at and below which layers are stable (not temporary). */
    private int stableLevel_ = DEFAULT_LEVEL__;

    /** Repaints the panel when an axis changes. */
    private final PropertyChangeListener axisListener_ = pce -> axisChanged();

    /**
     * Create a region.
     *
     * @param xAxis the x axis
     * @param yAxis the y axis
     */
    public PlotRegion(PlotAxis xAxis, PlotAxis yAxis)
    {
        xAxis_ = xAxis;
        yAxis_ = yAxis;
        // When x and y are the same axis, it is listened to once, so one change does not repaint
        // twice.
        xAxis_.addPropertyChangeListener(axisListener_);
        if (yAxis_ != xAxis_)
        {
            yAxis_.addPropertyChangeListener(axisListener_);
        }
    }

    /**
     * Called when either axis changes: the view has moved.
     */
    protected void axisChanged()
    {
        repaint();
    }

    /**
     * Set the panel the region is drawn in; called by the panel.
     *
     * @param panel the panel
     */
    void setPlotPanel(PlotPanel panel)
    {
        panel_ = panel;
    }

    /**
     * The panel the region is drawn in.
     *
     * @return the panel, or null before the region is added to one
     */
    public PlotPanel getPlotPanel()
    {
        return panel_;
    }

    /**
     * The component the region is drawn on and which receives the mouse.
     *
     * @return the panel's drawing component, or null before the region is added to a panel
     */
    public Component getDrawingComponent()
    {
        return panel_ == null ? null : panel_.getDrawingComponent();
    }

    /**
     * The x axis.
     *
     * @return the axis
     */
    public PlotAxis getXPlotAxis()
    {
        return xAxis_;
    }

    /**
     * The y axis.
     *
     * @return the axis
     */
    public PlotAxis getYPlotAxis()
    {
        return yAxis_;
    }

    /**
     * The size of the region in logical pixels.
     *
     * @return the size of the drawing component
     */
    public Dimension getSize()
    {
        final Component c = getDrawingComponent();
        // Before the region is added to a panel, its size is 0 by 0.
        return c == null ? new Dimension() : c.getSize();
    }

    /**
     * The width of the region in logical pixels.
     *
     * @return the width of the drawing component, 0 if there is none
     */
    private int width()
    {
        final Component c = getDrawingComponent();
        return c == null ? 0 : c.getWidth();
    }

    /**
     * The height of the region in logical pixels.
     *
     * @return the height of the drawing component, 0 if there is none
     */
    private int height()
    {
        final Component c = getDrawingComponent();
        return c == null ? 0 : c.getHeight();
    }

    // ---------------------------------------------------------------- coordinates

    /**
     * Turn a longitude/latitude into data coordinates of this region. A plain region plots
     * geographic values as they are; a map region projects them.
     *
     * @param lonlat longitude (x) and latitude (y) in degrees
     * @param out receives the data coordinates; may be the same object as lonlat
     */
    public void geogToData(GeoPoint lonlat, GeoPoint out)
    {
        // Copying field by field allows out to be the same object as lonlat.
        out.x = lonlat.x;
        out.y = lonlat.y;
    }

    /**
     * The logical pixel column of an x data value.
     *
     * @param x the value
     * @return the pixel column, from the left of the drawing component
     */
    public double toScreenX(double x)
    {
        final double f = xAxis_.toFraction(x);
        // With width 200, fraction 0.25 gives column 50, or 150 when the axis is inverted.
        return (xAxis_.isInverted() ? 1 - f : f) * width();
    }

    /**
     * The logical pixel row of a y data value.
     *
     * @param y the value
     * @return the pixel row, from the top of the drawing component
     */
    public double toScreenY(double y)
    {
        final double f = yAxis_.toFraction(y);
        // Rows grow downwards, so a normal y axis is flipped: fraction 0.25 on height 200 gives
        // row 150, or 50 when the axis is inverted.
        return (yAxis_.isInverted() ? f : 1 - f) * height();
    }

    /**
     * Turn logical pixels into data coordinates.
     *
     * @param screen the pixel position (see {@code Screen.toLogical})
     * @return a new point holding the data coordinates
     */
    public GeoPoint fromScreen(GeoPoint screen)
    {
        // A zero width or height, before the region is in a panel or laid out, gives an infinity
        // or NaN.
        final double fx = screen.x / width();
        final double fy = screen.y / height();
        // This is the inverse of toScreenX and toScreenY.
        return new GeoPoint(
            xAxis_.fromFraction(xAxis_.isInverted() ? 1 - fx : fx),
            yAxis_.fromFraction(yAxis_.isInverted() ? fy : 1 - fy));
    }

    // ---------------------------------------------------------------- layers

    /**
     * Add a layer at the default level 0, above the layers already at that level.
     *
     * @param layer the layer
     * @throws PlotException if the layer is null
     */
    public void addDataLayer(DataLayer layer) throws PlotException
    {
        addDataLayer(layer, DEFAULT_LEVEL__);
    }

    /**
     * Add a layer at a level: above all layers of lower or equal level and below those of higher
     * level. A layer already in this region is moved to the level; one in another region is taken
     * out of it.
     *
     * @param layer the layer
     * @param level the level; higher levels are drawn on top
     * @throws PlotException if the layer is null
     */
    public void addDataLayer(DataLayer layer, int level) throws PlotException
    {
        if (layer == null)
        {
            throw new PlotException("Cannot add a null data layer");
        }
        // A layer is in at most one region, so it is taken out of the old one first, whose
        // listeners are told.
        final PlotRegion old = layer.getPlotRegion();
        if (old != null && old != this)
        {
            old.removeDataLayer(layer);
        }
        // layers_ is a plain list; every access holds its lock. Repaints and listener calls happen
        // after the lock is released.
        synchronized (layers_)
        {
            // Removing first means a layer already here is re-placed, at the top of its new level.
            final int at = indexOf(layer);
            if (at >= 0)
            {
                layers_.remove(at);
            }
            int i = 0;
            // Stopping after all equal levels puts the newest layer on top of its level: adding at
            // 0 to levels [-1, 0, 0, 2] inserts at index 3.
            while (i < layers_.size() && layers_.get(i).level_ <= level)
            {
                i++;
            }
            layers_.add(i, new Entry(layer, level));
        }
        layer.setPlotRegion(this);
        repaint();
        fire(PlotRegionListener::dataLayerAdded, layer);
    }

    /**
     * Take a layer out of the region. Nothing happens if it is not in it.
     *
     * @param layer the layer
     */
    public void removeDataLayer(DataLayer layer)
    {
        synchronized (layers_)
        {
            final int at = indexOf(layer);
            if (at < 0)
            {
                return;
            }
            layers_.remove(at);
        }
        // A link to another region is left alone.
        if (layer.getPlotRegion() == this)
        {
            layer.setPlotRegion(null);
        }
        repaint();
        fire(PlotRegionListener::dataLayerRemoved, layer);
    }

    /**
     * Whether a layer is in this region.
     *
     * @param layer the layer
     * @return true if it is drawn here
     */
    public boolean contains(DataLayer layer)
    {
        synchronized (layers_)
        {
            // Layers are matched by identity, not equals.
            return indexOf(layer) >= 0;
        }
    }

    /**
     * An iterator over the layers in drawing order, bottom first.
     *
     * @return the iterator
     */
    public DataLayerIterator getDataLayerIterator()
    {
        // The iterator runs over a copy, so later changes to the region do not show in it.
        return new DataLayerIterator(getDataLayers());
    }

    /**
     * Move a layer one place up, so that it is drawn after the layer now above it (taking that
     * layer's level). Nothing happens for the top layer or a layer not in the region.
     *
     * @param layer the layer
     */
    public void raiseDataLayer(DataLayer layer)
    {
        if (move(layer, 1))
        {
            fire(PlotRegionListener::dataLayerRaised, layer);
        }
    }

    /**
     * Move a layer one place down, so that it is drawn before the layer now below it (taking
     * that layer's level). Nothing happens for the bottom layer or a layer not in the region.
     *
     * @param layer the layer
     */
    public void lowerDataLayer(DataLayer layer)
    {
        if (move(layer, -1))
        {
            fire(PlotRegionListener::dataLayerLowered, layer);
        }
    }

    /**
     * Swap a layer with its neighbour.
     *
     * @param layer the layer
     * @param step 1 to go up, -1 to go down
     * @return true if it moved
     */
    private boolean move(DataLayer layer, int step)
    {
        synchronized (layers_)
        {
            final int at = indexOf(layer);
            final int to = at + step;
            if (at < 0 || to < 0 || to >= layers_.size())
            {
                return false;
            }
            final Entry moving = layers_.get(at);
            final Entry other = layers_.get(to);
            // Taking the neighbour's level keeps the list ordered by level: raising A in [A:0,
            // B:2] gives [B:2, A:2].
            moving.level_ = other.level_;
            layers_.set(to, moving);
            layers_.set(at, other);
        }
        repaint();
        return true;
    }

    /**
     * The level at and below which layers are stable. Temporary layers, such as one showing a
     * vertex being moved, go above it so that they are drawn over everything else.
     *
     * @return the stable level
     */
    public int getStableLevel()
    {
        return stableLevel_;
    }

    /**
     * Set the level at and below which layers are stable.
     *
     * @param level the level
     */
    public void setStableLevel(int level)
    {
        // No layers are moved here; the value is only stored for callers.
        stableLevel_ = level;
    }

    /**
     * Note that a layer of this region changed: redraw and tell the listeners.
     *
     * @param dle the change
     */
    public void dataLayerChanged(DataLayerEvent dle)
    {
        final DataLayer layer = dle.getDataLayer();
        // Events from layers not in this region, or no longer in it, are ignored.
        if (!contains(layer))
        {
            return;
        }
        repaint();
        fire(PlotRegionListener::dataLayerEvent, layer);
    }

    /**
     * The layers in drawing order.
     *
     * @return a copy of the list
     */
    protected List<DataLayer> getDataLayers()
    {
        synchronized (layers_)
        {
            // A copy is made under the lock so that painting and mouse handling can call the
            // layers without holding it.
            final List<DataLayer> list = new ArrayList<DataLayer>(layers_.size());
            for (Entry e : layers_)
            {
                list.add(e.layer_);
            }
            return list;
        }
    }

    /**
     * Where a layer is in the list; caller holds the lock.
     *
     * @param layer the layer
     * @return its index or -1
     */
    private int indexOf(DataLayer layer)
    {
        // The caller must hold the lock on layers_.
        for (int i = 0; i < layers_.size(); i++)
        {
            if (layers_.get(i).layer_ == layer)
            {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * A graphics for drawing straight onto the region outside a repaint, such as a new segment of
     * a growing track. What is drawn stays until the next repaint.
     *
     * @param layer the layer on whose behalf drawing is done
     * @return graphics in logical pixels clipped to the region; one drawing into an off-screen
     *     image if the region is not on screen
     */
    public Graphics getDrawingGraphics(DataLayer layer)
    {
        final Component c = getDrawingComponent();
        // getGraphics gives null while the component is not displayable; drawing then goes into a
        // 1 by 1 image and is lost.
        Graphics g = c == null ? null : c.getGraphics();
        if (g == null)
        {
            g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
        }
        final Dimension d = getSize();
        // With no panel the size is 0 by 0, so the clip admits nothing.
        g.clipRect(0, 0, d.width, d.height);
        return g;
    }

    /**
     * Draw the layers, bottom first.
     *
     * @param g graphics in logical pixels of the drawing component
     */
    void paint(Graphics2D g)
    {
        final Dimension d = getSize();
        for (DataLayer layer : getDataLayers())
        {
            // Each layer gets its own copy, so the clip, transform or colour one layer sets does
            // not carry over to the next.
            final Graphics2D lg = (Graphics2D) g.create();
            try
            {
                lg.clipRect(0, 0, d.width, d.height);
                layer.draw(lg, this);
            }
            catch (RuntimeException re)
            {
                // A failing layer is logged and skipped, so the layers above it still draw.
                log__.log(Level.WARNING, "Failed to draw layer " + layer, re);
            }
            finally
            {
                lg.dispose();
            }
        }
    }

    /**
     * Pass a mouse event to the layers, top first.
     *
     * @param me a click, move or drag over the drawing component
     */
    void mouseEvent(MouseEvent me)
    {
        final List<DataLayer> layers = getDataLayers();
        // The top layer sees the event first. Every layer gets it; the loop does not check whether
        // it was consumed.
        for (int i = layers.size() - 1; i >= 0; i--)
        {
            layers.get(i).mouseEvent(me);
        }
    }

    /**
     * Called by the panel when the drawing component changes size.
     */
    void sizeChanged()
    {
        fireExtentChanged();
    }

    /**
     * Whether the panel should set this region's axes from its layers' extents when the axes
     * scale automatically.
     *
     * @return true for a plain region
     */
    boolean scalesToData()
    {
        return true;
    }

    /**
     * Ask for the region to be drawn again.
     */
    void repaint()
    {
        final Component c = getDrawingComponent();
        if (c != null)
        {
            c.repaint();
        }
    }

    // ---------------------------------------------------------------- listeners

    /**
     * Add a receiver of region changes.
     *
     * @param prl the receiver
     */
    public void addPlotRegionListener(PlotRegionListener prl)
    {
        // Null listeners and duplicates are ignored.
        if (prl != null && !listeners_.contains(prl))
        {
            listeners_.add(prl);
        }
    }

    /**
     * Remove a receiver of region changes.
     *
     * @param prl the receiver
     */
    public void removePlotRegionListener(PlotRegionListener prl)
    {
        listeners_.remove(prl);
    }

    /**
     * Tell the listeners that the visible extent changed.
     */
    protected void fireExtentChanged()
    {
        fire(PlotRegionListener::extentChanged, null);
    }

    /**
     * Send an event to every listener.
     *
     * @param method the listener method
     * @param layer the layer concerned, or null
     */
    private void fire(BiConsumer<PlotRegionListener, PlotRegionEvent> method, DataLayer layer)
    {
        // One event object is shared by all listeners.
        final PlotRegionEvent pre = new PlotRegionEvent(this, layer);
        // listeners_ is copy-on-write, so a listener may remove itself while events are being
        // sent.
        for (PlotRegionListener prl : listeners_)
        {
            method.accept(prl, pre);
        }
    }

    /** A layer and its level. */
    private static final class Entry
    {
        /** The layer. */
        private final DataLayer layer_;

        /** Its level. */
        private int level_;

        /**
         * Create an entry.
         *
         * @param layer the layer
         * @param level its level
         */
        private Entry(DataLayer layer, int level)
        {
            layer_ = layer;
            level_ = level;
        }
    }
}
