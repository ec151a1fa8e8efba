package au.jalrara.dmpl.plot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.AxisExtent;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.util.Screen;

/**
 * A plot panel with a tool bar choosing what the mouse does on it: locate (clicks and drags are
 * left to the application), zoom (drag a box to show it; click to zoom in twice, click another
 * button to zoom out twice) or pan (drag the view).
 */
@SuppressWarnings("serial")
public class PlotPanelGroup extends JPanel
{
    /** Input mode in which the application handles the mouse. */
    private static final int LOCATE = 1;

    /** Input mode in which dragging a box zooms to it. */
    private static final int ZOOM = 2;

    /** Input mode in which dragging moves the view. */
    private static final int PAN = 3;

    /** Logger. */
    private static final Logger log__ = Logger.getLogger(PlotPanelGroup.class.getName());

    /** The plot. */
    private final PlotPanel panel_;

    /** The tool bar. */
    private final JToolBar toolBar_ = new JToolBar();

    /** The current input mode. */
    private int inputMode_ = LOCATE;

    /** Where a drag started, in device pixels, or null. */
    private Point dragStart_;

    /** Where a drag last was. */
    private Point dragLast_;

    /**
     * Create a group around a plot panel.
     *
     * @param panel the plot
     */
    public PlotPanelGroup(PlotPanel panel)
    {
        // BorderLayout puts the tool bar above the plot, which fills the rest.
        super(new BorderLayout());
        panel_ = panel;
        final ButtonGroup modes = new ButtonGroup();
        // This button starts selected because inputMode_ is already LOCATE when the constructor
        // body runs (see addMode).
        addMode(modes, "Locate", "Click to select data", LOCATE);
        addMode(modes, "Zoom", "Drag a box to zoom to it; click to zoom in, right click to zoom out",
            ZOOM);
        addMode(modes, "Pan", "Drag to move the view", PAN);
        // The separator divides the mode buttons from any buttons an application adds through
        // getToolBar.
        toolBar_.addSeparator();
        add(toolBar_, BorderLayout.NORTH);
        add(panel, BorderLayout.CENTER);

        final MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent me)
            {
                // In LOCATE no drag is recorded, so a release returns at once and the mouse is
                // left to the application's own listeners.
                if (inputMode_ != LOCATE)
                {
                    dragStart_ = me.getPoint();
                    // Starting dragLast_ at the press point gives the first mouseDragged a
                    // previous box to XOR over.
                    dragLast_ = dragStart_;
                }
            }

            @Override
            public void mouseDragged(MouseEvent me)
            {
                if (inputMode_ == ZOOM && dragStart_ != null)
                {
                    // With XOR drawing, drawing the same box again erases it. So the old box is
                    // drawn once more before the new one.
                    box(dragLast_);
                    dragLast_ = me.getPoint();
                    box(dragLast_);
                }
                else if (inputMode_ == PAN && dragStart_ != null)
                {
                    dragLast_ = me.getPoint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent me)
            {
                if (dragStart_ == null)
                {
                    return;
                }
                final Point start = dragStart_;
                final Point end = me.getPoint();
                if (inputMode_ == ZOOM)
                {
                    // This erases the last box while dragStart_ is still set, because box()
                    // measures from dragStart_.
                    box(dragLast_);
                }
                dragStart_ = null;
                // A move of under 4 device pixels counts as a click. The left button halves the
                // span (zoom in) and any other button doubles it.
                if (start.distance(end) < 4)
                {
                    if (inputMode_ == ZOOM)
                    {
                        zoom(end, SwingUtilities.isLeftMouseButton(me) ? 0.5 : 2);
                    }
                }
                else if (inputMode_ == ZOOM)
                {
                    zoomTo(start, end);
                }
                else if (inputMode_ == PAN)
                {
                    pan(start, end);
                }
            }
        };
        // The listeners sit on the drawing component, so event points are in its pixels. They are
        // passed through Screen.toLogical before region.fromScreen.
        panel_.getDrawingComponent().addMouseListener(mouse);
        panel_.getDrawingComponent().addMouseMotionListener(mouse);
    }

    /**
     * Add a mode button.
     *
     * @param modes the group of mode buttons
     * @param name the button text
     * @param tip the tool tip
     * @param mode the mode chosen
     */
    private void addMode(ButtonGroup modes, String name, String tip, int mode)
    {
        final JToggleButton button = new JToggleButton(name, mode == inputMode_);
        button.setToolTipText(tip);
        // Only the mode changes here. A drag already in progress is finished under the new mode.
        button.addActionListener(ae -> inputMode_ = mode);
        modes.add(button);
        toolBar_.add(button);
    }

    /**
     * The tool bar, to which applications may add their own buttons.
     *
     * @return the tool bar
     */
    public JToolBar getToolBar()
    {
        return toolBar_;
    }

    /**
     * What the mouse does on the plot.
     *
     * @return 1 locate (the application handles the mouse), 2 zoom, 3 pan
     */
    public int getInputMode()
    {
        return inputMode_;
    }

    /**
     * Draw or erase the zoom box from the drag start to a point.
     *
     * @param to the corner opposite the start
     */
    private void box(Point to)
    {
        final Component c = panel_.getDrawingComponent();
        final Graphics g = c.getGraphics();
        // getGraphics gives null when the component can't be drawn on. The box is then simply not
        // shown.
        if (g == null || to == null)
        {
            return;
        }
        g.setXORMode(c.getBackground());
        g.setColor(Color.black);
        g.drawRect(Math.min(dragStart_.x, to.x), Math.min(dragStart_.y, to.y),
            Math.abs(to.x - dragStart_.x), Math.abs(to.y - dragStart_.y));
        // Graphics from getGraphics must be disposed here, as no paint cycle owns it.
        g.dispose();
    }

    /**
     * The regions of the panel.
     *
     * @return the regions
     */
    private PlotRegion[] regions()
    {
        return panel_.getPlotRegions();
    }

    /**
     * Show the data between two device points in every region.
     *
     * @param a one corner
     * @param b the opposite corner
     */
    private void zoomTo(Point a, Point b)
    {
        for (PlotRegion region : regions())
        {
            final GeoPoint p = region.fromScreen(Screen.toLogical(a));
            final GeoPoint q = region.fromScreen(Screen.toLogical(b));
            // Sorting the corners makes the drag direction irrelevant.
            show(region, Math.min(p.x, q.x), Math.max(p.x, q.x),
                Math.min(p.y, q.y), Math.max(p.y, q.y));
        }
    }

    /**
     * Zoom every region about a point.
     *
     * @param at the device point kept in place
     * @param factor the new span over the old
     */
    private void zoom(Point at, double factor)
    {
        for (PlotRegion region : regions())
        {
            final GeoPoint p = region.fromScreen(Screen.toLogical(at));
            // lo and hi are the data values at the component's top-left and bottom-right corners,
            // so lo.y may be above hi.y. The extents are sorted in show.
            final GeoPoint lo = region.fromScreen(new GeoPoint(0, 0));
            final Component c = panel_.getDrawingComponent();
            final GeoPoint hi = region.fromScreen(new GeoPoint(c.getWidth(), c.getHeight()));
            // With factor 0.5, p.x = 10, lo.x = 0 and hi.x = 40, the new extent is 5 to 25. That
            // is half the span, with p still a quarter of the way across.
            show(region, p.x - (p.x - lo.x) * factor, p.x + (hi.x - p.x) * factor,
                p.y - (p.y - lo.y) * factor, p.y + (hi.y - p.y) * factor);
        }
    }

    /**
     * Move every region by a drag.
     *
     * @param from where the drag started
     * @param to where it ended
     */
    private void pan(Point from, Point to)
    {
        for (PlotRegion region : regions())
        {
            final GeoPoint p = region.fromScreen(Screen.toLogical(from));
            final GeoPoint q = region.fromScreen(Screen.toLogical(to));
            // The drag is measured in data units, so the content follows the cursor at any zoom.
            final double dx = q.x - p.x;
            final double dy = q.y - p.y;
            if (region instanceof ProjectionPlotRegion)
            {
                final ProjectionPlotRegion map = (ProjectionPlotRegion) region;
                final GeoPoint origin = map.getOrigin();
                // The origin moves against the drag. Dragging 3 units right moves origin.x 3 left,
                // so the map appears to shift right.
                origin.x -= dx;
                origin.y -= dy;
                map.setOrigin(origin);
            }
            else
            {
                final GeoPoint lo = region.fromScreen(new GeoPoint(0, 0));
                final Component c = panel_.getDrawingComponent();
                final GeoPoint hi = region.fromScreen(new GeoPoint(c.getWidth(), c.getHeight()));
                // Both ends move by the same amount, so the span is unchanged.
                show(region, lo.x - dx, hi.x - dx, lo.y - dy, hi.y - dy);
            }
        }
    }

    /**
     * Show an area of data in a region.
     *
     * @param region the region
     * @param x0 one x end
     * @param x1 the other x end
     * @param y0 one y end
     * @param y1 the other y end
     */
    private void show(PlotRegion region, double x0, double x1, double y0, double y1)
    {
        try
        {
            // Auto-scaling is turned off first, so the extent set below is not replaced by one
            // fitted to the layers' data.
            region.getXPlotAxis().setAutoScaling(false);
            region.getYPlotAxis().setAutoScaling(false);
            if (region instanceof ProjectionPlotRegion)
            {
                ((ProjectionPlotRegion) region).fitToExtents(
                    new AxisExtent(x0, x1), new AxisExtent(y0, y1));
            }
            else
            {
                region.getXPlotAxis().setAxisExtent(Math.min(x0, x1), Math.max(x0, x1));
                region.getYPlotAxis().setAxisExtent(Math.min(y0, y1), Math.max(y0, y1));
            }
        }
        catch (PropertyVetoException | IllegalArgumentException e)
        {
            // The view stays as it was, but auto-scaling stays off.
            log__.log(Level.INFO, "Cannot show that area", e);
        }
    }
}
