package au.jalrara.dmpl.plot.primitives;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The plot canvas: a drawing component on which its regions are drawn, one over another, with
 * axis views on its four sides and a title above.
 *
 * <p>Axis view positions: 0 left, 1 right, 2 top, 3 bottom. Several views at one position are
 * placed outwards from the drawing component in the order they are added.
 */
@SuppressWarnings("serial")
public class PlotPanel extends JPanel
{
    /** Position of views to the left of the drawing component. */
    static final int LEFT = 0;

    /** Position of views to the right. */
    static final int RIGHT = 1;

    /** Position of views above. */
    static final int TOP = 2;

    /** Position of views below. */
    static final int BOTTOM = 3;

    /** The title above the plot. */
    private final JLabel title_ = new JLabel("", SwingConstants.CENTER);

    /** The component the regions are drawn on. */
    private final DrawingComponent drawing_ = new DrawingComponent();

    /** Holders of the axis views, by position. */
    private final JPanel[] sides_ = new JPanel[4];

    /** The regions, drawn in this order. */
    private final List<PlotRegion> regions_ = new CopyOnWriteArrayList<PlotRegion>();

    /**
     * Create an empty plot panel.
     */
    public PlotPanel()
    {
        super(new BorderLayout());
        // The title stays hidden while empty, so it takes no room above the plot.
        title_.setVisible(false);
        add(title_, BorderLayout.NORTH);

        final JPanel plot = new JPanel(new BorderLayout());
        // This order must match LEFT, RIGHT, TOP and BOTTOM, because sides_ is indexed by
        // position.
        final String[] places = {
            BorderLayout.WEST, BorderLayout.EAST, BorderLayout.NORTH, BorderLayout.SOUTH};
        for (int i = 0; i < sides_.length; i++)
        {
            sides_[i] = new JPanel();
            // Left and right views lie side by side; top and bottom views are stacked.
            sides_[i].setLayout(new BoxLayout(sides_[i],
                i == LEFT || i == RIGHT ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
            plot.add(sides_[i], places[i]);
        }
        plot.add(drawing_, BorderLayout.CENTER);
        add(plot, BorderLayout.CENTER);

        // A resize changes the pixel scale, so every region reports an extent change to its
        // listeners.
        drawing_.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent ce)
            {
                for (PlotRegion region : regions_)
                {
                    region.sizeChanged();
                }
            }
        });
        // One adapter serves as both mouse and motion listener. Presses, releases, enters and
        // exits are not passed on.
        final MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                toRegions(me);
            }

            @Override
            public void mouseMoved(MouseEvent me)
            {
                toRegions(me);
            }

            @Override
            public void mouseDragged(MouseEvent me)
            {
                toRegions(me);
            }
        };
        drawing_.addMouseListener(mouse);
        drawing_.addMouseMotionListener(mouse);
    }

    /**
     * Pass a mouse event to the regions so their layers can report selections.
     *
     * @param me the event
     */
    private void toRegions(MouseEvent me)
    {
        // regions_ is copy-on-write, so a region added during the loop does not disturb it.
        for (PlotRegion region : regions_)
        {
            region.mouseEvent(me);
        }
    }

    /**
     * Set the title shown above the plot.
     *
     * @param title the title; null or empty for none
     */
    public void setTitle(String title)
    {
        title_.setText(title);
        // A null or empty title hides the label.
        title_.setVisible(title != null && !title.isEmpty());
    }

    /**
     * The component the regions are drawn on; it receives the mouse.
     *
     * @return the drawing component
     */
    public Component getDrawingComponent()
    {
        return drawing_;
    }

    /**
     * Add a region; it covers the whole drawing component, over the regions added before.
     *
     * @param region the region
     * @throws PlotException if the region is null or already in another panel
     */
    public void addPlotRegion(PlotRegion region) throws PlotException
    {
        if (region == null)
        {
            throw new PlotException("Cannot add a null region");
        }
        // A region already in this panel may be added again; that does nothing below.
        if (region.getPlotPanel() != null && region.getPlotPanel() != this)
        {
            throw new PlotException("Region belongs to another panel");
        }
        // Adding twice does not draw the region twice.
        if (!regions_.contains(region))
        {
            region.setPlotPanel(this);
            regions_.add(region);
            // No resize event will come for a newly added region, so its listeners are told the
            // extent now.
            region.sizeChanged();
            drawing_.repaint();
        }
    }

    /**
     * The regions of the panel.
     *
     * @return the regions in drawing order
     */
    public PlotRegion[] getPlotRegions()
    {
        return regions_.toArray(new PlotRegion[0]);
    }

    /**
     * Add an axis view at a side of the drawing component.
     *
     * @param view the view, made for this panel
     * @param position 0 left, 1 right, 2 top, 3 bottom
     * @throws PlotException if the view is null, made for another panel or the position unknown
     */
    public void addPlotAxisView(AxisView view, int position) throws PlotException
    {
        if (view == null)
        {
            throw new PlotException("Cannot add a null axis view");
        }
        if (view.getPlotPanel() != this)
        {
            throw new PlotException("Axis view was made for another panel");
        }
        if (position < LEFT || position > BOTTOM)
        {
            throw new PlotException("Unknown axis view position " + position);
        }
        // Views nearest the drawing component come first, so the left and top sides add inwards.
        sides_[position].add(view, position == LEFT || position == TOP ? 0 : -1);
        // The side holder changes size, so the layout must be redone.
        revalidate();
        repaint();
    }

    /**
     * Set axes that scale automatically to the extents of the layers drawn against them.
     */
    private void scaleAxes()
    {
        // Axes are keyed by identity, so an axis shared by several regions gets the union of all
        // their layers' extents.
        final Map<PlotAxis, double[]> ranges = new IdentityHashMap<PlotAxis, double[]>();
        for (PlotRegion region : regions_)
        {
            if (!region.scalesToData())
            {
                continue;
            }
            for (DataLayer layer : region.getDataLayers())
            {
                // Layers that cannot compute extents do not affect scaling.
                if (layer instanceof ComputableExtents)
                {
                    final ComputableExtents ce = (ComputableExtents) layer;
                    if (region.getXPlotAxis().isAutoScaling())
                    {
                        include(ranges, region.getXPlotAxis(), ce.computeXAxisExtent());
                    }
                    if (region.getYPlotAxis().isAutoScaling())
                    {
                        include(ranges, region.getYPlotAxis(), ce.computeYAxisExtent());
                    }
                }
            }
        }
        for (Map.Entry<PlotAxis, double[]> e : ranges.entrySet())
        {
            double lo = e.getValue()[0];
            double hi = e.getValue()[1];
            // All-equal data would give an empty interval, so it is padded by a tenth of the
            // value, or by 1 at zero: 50 gives 45 to 55, and 0 gives -1 to 1.
            if (lo == hi)
            {
                final double pad = lo == 0 ? 1 : Math.abs(lo) / 10;
                lo -= pad;
                hi += pad;
            }
            // setRange skips the checks and fires only on a real change, so the call from paint
            // does not keep scheduling repaints.
            e.getKey().setRange(lo, hi);
        }
    }

    /**
     * Widen the range gathered for an axis by an extent.
     *
     * @param ranges the ranges so far
     * @param axis the axis
     * @param extent the extent, or null
     */
    private static void include(Map<PlotAxis, double[]> ranges, PlotAxis axis, AxisExtent extent)
    {
        // A missing or non-finite extent, such as from an empty layer, leaves the range as it is.
        if (extent == null || !Double.isFinite(extent.getLower())
            || !Double.isFinite(extent.getUpper()))
        {
            return;
        }
        // Bounds are accepted in either order.
        final double lo = Math.min(extent.getLower(), extent.getUpper());
        final double hi = Math.max(extent.getLower(), extent.getUpper());
        final double[] r = ranges.get(axis);
        if (r == null)
        {
            ranges.put(axis, new double[] {lo, hi});
        }
        else
        {
            // The stored array is widened in place, so nothing needs to be put back into the map.
            r[0] = Math.min(r[0], lo);
            r[1] = Math.max(r[1], hi);
        }
    }

    /** The component on which the regions are drawn. */
    private final class DrawingComponent extends JComponent
    {
        /** Make it opaque with a white background. */
        private DrawingComponent()
        {
            setOpaque(true);
            setBackground(Color.white);
            setForeground(Color.black);
        }

        /**
         * A small default, so a plot beside other panes in a split pane leaves them their
         * preferred room; callers that want a larger plot set the panel's preferred size.
         */
        @Override
        public Dimension getPreferredSize()
        {
            return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(150, 150);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // Axes are scaled before any region draws, so all regions use ranges from the current
            // data; a changed range asks for one more repaint.
            scaleAxes();
            // A copy is used so the hints and colours set here do not reach Swing's graphics; it
            // is disposed in the finally block.
            final Graphics2D g2 = (Graphics2D) g.create();
            try
            {
                g2.setColor(getBackground());
                // An opaque component must paint every one of its pixels.
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getForeground());
                for (PlotRegion region : regions_)
                {
                    region.paint(g2);
                }
            }
            finally
            {
                g2.dispose();
            }
        }
    }
}
