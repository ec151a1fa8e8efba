package au.jalrara.dmpl.plot.primitives;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Base of the axis views: a strip beside a {@link PlotPanel}'s drawing component showing the
 * ticks, labels and title of a {@link PlotAxis}, lined up with the drawing component.
 *
 * <p>The orientation is 2 for a horizontal axis (an x axis, shown above or below the plot) and 3
 * for a vertical one. The label side says where ticks and labels lie from the axis line: 0 to
 * the right, 1 to the left, 2 below, 3 above (so a view on the left of the plot uses 1, one
 * above it 3).
 */
@SuppressWarnings("serial")
public abstract class AxisView extends JComponent
{
    /** Orientation code of a horizontal axis. */
    static final int HORIZONTAL = 2;

    /** Label side: to the left of the line. */
    static final int LEFT = 1;

    /** Label side: below the line. */
    static final int BELOW = 2;

    /** Length of a major tick in pixels. */
    private static final int MAJOR__ = 6;

    /** Length of a minor tick in pixels. */
    private static final int MINOR__ = 3;

    /** The panel whose drawing component the view lines up with. */
    protected final PlotPanel panel_;

    /** The axis shown. */
    protected final PlotAxis axis_;

    /** Whether the axis runs across the screen. */
    protected final boolean horizontal_;

    /** Where labels lie from the axis line. */
    protected final int side_;

    /** The title, or null. */
    private String title_;

    /**
     * Create a view.
     *
     * @param panel the panel it will be added to
     * @param axis the axis shown
     * @param orientation 2 horizontal, 3 vertical
     * @param side where labels lie from the line: 0 right, 1 left, 2 below, 3 above
     */
    protected AxisView(PlotPanel panel, PlotAxis axis, int orientation, int side)
    {
        panel_ = panel;
        axis_ = axis;
        horizontal_ = orientation == HORIZONTAL;
        side_ = side;
        // Any change to the axis (interval, inversion and so on) can move every tick, so the whole
        // strip is repainted.
        axis_.addPropertyChangeListener(pce -> repaint());
        // The ticks line up with the drawing component, not with this view. If that component is
        // resized or moved, this view's own bounds may stay the same, so it is told to repaint
        // here.
        panel_.getDrawingComponent().addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent ce)
            {
                repaint();
            }

            @Override
            public void componentMoved(ComponentEvent ce)
            {
                repaint();
            }
        });
    }

    /**
     * The panel the view was made for.
     *
     * @return the panel
     */
    PlotPanel getPlotPanel()
    {
        return panel_;
    }

    /**
     * Set the title shown along the axis.
     *
     * @param title the title, or null for none
     */
    public void setTitle(String title)
    {
        title_ = title;
        revalidate();
        repaint();
    }

    /**
     * The text shown as the title; subclasses may add units.
     *
     * @return the text, or null for none
     */
    protected String getTitleText()
    {
        return title_;
    }

    /**
     * The values at which major ticks with labels are drawn.
     *
     * @param pixels the length of the axis on screen
     * @return the values, within the axis interval
     */
    protected abstract double[] majorTicks(int pixels);

    /**
     * The values at which minor ticks are drawn.
     *
     * @param pixels the length of the axis on screen
     * @return the values
     */
    protected abstract double[] minorTicks(int pixels);

    /**
     * The label of a major tick.
     *
     * @param index which major tick
     * @param value its value
     * @return the label
     */
    protected abstract String label(int index, double value);

    /**
     * Whether tick marks are drawn.
     *
     * @return true for marks
     */
    protected boolean isTickVisible()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getPreferredSize()
    {
        // An explicit preferred size takes priority over the size worked out from the font.
        if (isPreferredSizeSet())
        {
            return super.getPreferredSize();
        }
        final FontMetrics fm = getFontMetrics(getFont());
        final int line = fm.getHeight();
        if (horizontal_)
        {
            // Height is the major tick, one text line for the labels, one for the title, and 6 px
            // spare. For example, a 15 px line gives 6 + 30 + 6 = 42. The width of 10 is only
            // nominal, because the maximum size lets the strip stretch.
            return new Dimension(10, MAJOR__ + 2 * line + 6);
        }
        // Width is the major tick, one line height for the rotated title, the width of a sample
        // label and 6 px spare. Labels wider than the sample are not allowed for.
        return new Dimension(MAJOR__ + line + fm.stringWidth("-0000.00") + 6, 10);
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getMinimumSize()
    {
        // Layouts may not squeeze the strip below the room it needs for its text.
        return getPreferredSize();
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getMaximumSize()
    {
        final Dimension d = getPreferredSize();
        // The strip stretches only along its axis. Across the axis it stays at its preferred
        // thickness.
        return horizontal_ ? new Dimension(Integer.MAX_VALUE, d.height)
            : new Dimension(d.width, Integer.MAX_VALUE);
    }

    /** {@inheritDoc} */
    @Override
    protected void paintComponent(Graphics g)
    {
        final Component drawing = panel_.getDrawingComponent();
        // The drawing component's origin is found in this view's coordinates, so tick pixels match
        // the plot even though the two components sit side by side.
        final Point at = SwingUtilities.convertPoint(drawing, 0, 0, this);
        final int start = horizontal_ ? at.x : at.y;
        final int pixels = horizontal_ ? drawing.getWidth() : drawing.getHeight();
        // Before the drawing component is laid out it has no length. There is nothing to line up
        // with, so nothing is drawn.
        if (pixels <= 0)
        {
            return;
        }
        // A copy keeps the colour and font changes out of the caller's graphics. It is disposed in
        // the finally block.
        final Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setColor(getForeground());
            g2.setFont(getFont());
            final FontMetrics fm = g2.getFontMetrics();
            final int w = getWidth();
            final int h = getHeight();
            // The line lies on the edge nearest the plot; dir points away from the plot.
            final int line;
            final int dir;
            if (horizontal_)
            {
                // A view below the plot has its line on its top edge, with ticks going down. A
                // view above the plot has its line on the bottom edge, with ticks going up.
                line = side_ == BELOW ? 0 : h - 1;
                dir = side_ == BELOW ? 1 : -1;
                g2.drawLine(start, line, start + pixels, line);
            }
            else
            {
                // A view left of the plot has its line on its right edge, with ticks going left.
                line = side_ == LEFT ? w - 1 : 0;
                dir = side_ == LEFT ? -1 : 1;
                g2.drawLine(line, start, line, start + pixels);
            }
            if (isTickVisible())
            {
                for (double v : minorTicks(pixels))
                {
                    // Minor ticks are drawn before the majors, so a major tick at the same pixel
                    // covers its minor tick.
                    tick(g2, position(v, start, pixels), line, dir * MINOR__);
                }
            }
            final double[] majors = majorTicks(pixels);
            for (int i = 0; i < majors.length; i++)
            {
                final int p = position(majors[i], start, pixels);
                if (isTickVisible())
                {
                    tick(g2, p, line, dir * MAJOR__);
                }
                final String text = label(i, majors[i]);
                // A null label leaves the major tick without text.
                if (text == null)
                {
                    continue;
                }
                final int tw = fm.stringWidth(text);
                final int off = MAJOR__ + 2;
                if (horizontal_)
                {
                    // Labels start 2 px past the end of a major tick. Below the line, the ascent
                    // is added so the top of the text sits there. Above the line, the descent is
                    // taken off so the bottom of the text sits there.
                    final int y = dir > 0 ? line + off + fm.getAscent() : line - off - fm.getDescent();
                    g2.drawString(text, p - tw / 2, y);
                }
                else
                {
                    // On the left side the label is right-aligned against the tick. On the right
                    // side it is left-aligned.
                    final int x = dir > 0 ? line + off : line - off - tw;
                    g2.drawString(text, x, p + fm.getAscent() / 2);
                }
            }
            final String title = getTitleText();
            if (title != null && !title.isEmpty())
            {
                final int tw = fm.stringWidth(title);
                if (horizontal_)
                {
                    // The title sits on the edge away from the line, beyond the labels.
                    final int y = dir > 0 ? h - fm.getDescent() : fm.getAscent();
                    g2.drawString(title, start + (pixels - tw) / 2, y);
                }
                else
                {
                    final int x = dir > 0 ? w - fm.getDescent() : fm.getAscent();
                    // The rotation is applied to a separate copy so it does not stay on g2.
                    final Graphics2D rg = (Graphics2D) g2.create();
                    // After turning by -90 degrees the text runs upward from this point, so it is
                    // centred. For example, with pixels 200 and tw 60, the text runs from start +
                    // 130 up to start + 70, centred on start + 100.
                    rg.translate(x, start + (pixels + tw) / 2);
                    rg.rotate(-Math.PI / 2);
                    rg.drawString(title, 0, 0);
                    rg.dispose();
                }
            }
        }
        finally
        {
            g2.dispose();
        }
    }

    /**
     * Draw one tick.
     *
     * @param g the graphics
     * @param p position along the axis
     * @param line position of the axis line across it
     * @param length signed length away from the plot
     */
    private void tick(Graphics2D g, int p, int line, int length)
    {
        if (horizontal_)
        {
            g.drawLine(p, line, p, line + length);
        }
        else
        {
            g.drawLine(line, p, line + length, p);
        }
    }

    /**
     * Where a value lies along the view.
     *
     * @param value the value
     * @param start pixel at which the drawing component starts
     * @param pixels length of the drawing component
     * @return the pixel
     */
    private int position(double value, int start, int pixels)
    {
        final double f = axis_.toFraction(value);
        // Screen y grows downward, so on a vertical axis that is not inverted the fraction is
        // flipped to put low values at the bottom. For example, f = 0.25 over 200 px gives start +
        // 50 across and start + 150 down.
        final double along = horizontal_ ? (axis_.isInverted() ? 1 - f : f)
            : (axis_.isInverted() ? f : 1 - f);
        return start + (int) Math.round(along * pixels);
    }
}
