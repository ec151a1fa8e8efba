package au.jalrara.dmpl.plot.primitives;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Base of the point, polyline and polygon layers: data sets in the data coordinates of the region,
 * each set with its own colour and symbol (the arrays are used cyclically, so one colour or symbol
 * serves every set), drawn at the layer's symbol size. Labels, one per set, are shown as a legend.
 */
abstract class SetDataLayer extends DataLayer
{
    /** The size in pixels that symbols are drawn at unless set otherwise. */
    private static final float DEFAULT_SYMBOL_SIZE__ = 6;

    /** The colour of each set, or null for black. */
    protected Color[] colours_;

    /** The legend label of each set, or null for no legend. */
    protected String[] labels_;

    /** The symbol of each set, or null for none. */
    protected Symbol[] symbols_;

    /** The symbol size in pixels. */
    protected float symbolSize_ = DEFAULT_SYMBOL_SIZE__;

    /** Create a layer with no colours, labels or symbols. */
    SetDataLayer()
    {
    }

    /**
     * Create a layer.
     *
     * @param colours the colour of each set, or null
     * @param labels the legend label of each set, or null
     * @param symbols the symbol of each set, or null
     */
    SetDataLayer(Color[] colours, String[] labels, Symbol[] symbols)
    {
        // The arrays are kept as given, so a caller changing an entry afterwards changes what the
        // next drawing shows.
        colours_ = colours;
        labels_ = labels;
        symbols_ = symbols;
    }

    /**
     * Put a vertex into the region's plot coordinates. Vertices of this layer are already there;
     * geographic layers project them.
     *
     * @param region the region
     * @param x the vertex's x
     * @param y the vertex's y
     * @param out receives the plot coordinates
     */
    protected void toData(PlotRegion region, double x, double y, GeoPoint out)
    {
        // Plain data layers need no mapping, so x and y pass through unchanged.
        out.x = x;
        out.y = y;
    }

    /**
     * @param set a set index
     * @return the set's colour (black when the layer has no colours)
     */
    public Color getColour(int set)
    {
        return pick(colours_, set, Color.BLACK);
    }

    /** @return the colours, one per set, or null */
    public Color[] getColours()
    {
        return colours_;
    }

    /**
     * Set the colours and draw again.
     *
     * @param colours the colour of each set (used cyclically), or null for black
     */
    public void setColours(Color[] colours)
    {
        colours_ = colours;
        markAsDirty();
    }

    /**
     * @param set a set index
     * @return the set's symbol, or null
     */
    public Symbol getSymbol(int set)
    {
        return pick(symbols_, set, null);
    }

    /**
     * Set the symbols and draw again.
     *
     * @param symbols the symbol of each set (used cyclically), or null for none
     */
    public void setSymbols(Symbol[] symbols)
    {
        symbols_ = symbols;
        markAsDirty();
    }

    /** @return the symbol size in pixels */
    public float getSymbolSize()
    {
        return symbolSize_;
    }

    /**
     * Set the symbol size and draw again.
     *
     * @param size the size in pixels
     */
    public void setSymbolSize(float size)
    {
        symbolSize_ = size;
        markAsDirty();
    }

    /**
     * Set the legend labels and draw again.
     *
     * @param labels one label per set, or null for no legend
     */
    public void setLabels(String[] labels)
    {
        labels_ = labels;
        markAsDirty();
    }

    /**
     * Grow a bounding box by a point; NaN points are left out.
     *
     * @param e {minX, minY, maxX, maxY}, or null for none yet
     * @param x the point's x
     * @param y the point's y
     * @return the grown box
     */
    static double[] extend(double[] e, double x, double y)
    {
        // Math.min and Math.max return NaN if either argument is NaN, so a single NaN point would
        // make the whole box NaN.
        if (Double.isNaN(x) || Double.isNaN(y))
        {
            return e;
        }
        if (e == null)
        {
            // The first point gives a box of zero size, which later points grow in place.
            return new double[] { x, y, x, y };
        }
        // The passed array is changed and returned; callers must keep the return value, since a
        // null box comes back as a new array.
        e[0] = Math.min(e[0], x);
        e[1] = Math.min(e[1], y);
        e[2] = Math.max(e[2], x);
        e[3] = Math.max(e[3], y);
        return e;
    }

    /**
     * The entry of a per-set array for a set; the array is used cyclically.
     *
     * @param values the array, or null
     * @param set the set index
     * @param deflt the value for a null or empty array
     * @param <T> the type of the entries
     * @return the entry
     */
    static <T> T pick(T[] values, int set, T deflt)
    {
        // Returning early for an empty array also keeps the modulo below from dividing by zero.
        if (values == null || values.length == 0)
        {
            return deflt;
        }
        // Cyclic use: with 3 colours, set 4 takes entry 1. The set must be zero or more, as a
        // negative remainder gives an out-of-bounds index.
        T value = values[set % values.length];
        // A null entry falls back to the default as well.
        return value == null ? deflt : value;
    }

    /**
     * Draw a legend in the top right corner of the region: one row per label with the set's
     * colour as a line (or symbol) and the label.
     *
     * @param g the graphics
     * @param region the region
     * @param labels the labels, or null for no legend
     * @param colours the colours of the sets, or null
     * @param symbols the symbols of the sets, or null
     * @param size the symbol size
     * @param lines true to show a line for each set, false for its symbol
     */
    static void drawLegend(Graphics2D g, PlotRegion region, String[] labels, Color[] colours,
        Symbol[] symbols, int size, boolean lines)
    {
        if (labels == null || labels.length == 0)
        {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        int width = 0;
        for (String label : labels)
        {
            // Null labels measure as empty, so they take no width.
            width = Math.max(width, fm.stringWidth(label == null ? "" : label));
        }
        // Rows are at least as tall as the font, and at least one pixel above and below the
        // symbol.
        int row = Math.max(fm.getHeight(), size + 2);
        // The swatch column is at least 12 pixels wide, so a legend line stays visible with small
        // symbols.
        int box = Math.max(size, 12);
        // The panel's right edge lands at x + width + box + 12, which is the region width less 4
        // pixels.
        int x = region.getSize().width - width - box - 16;
        int y = 4;
        // Alpha 200 of 255 lets data behind the legend show faintly.
        g.setColor(new Color(255, 255, 255, 200));
        g.fillRect(x, y, width + box + 12, row * labels.length + 4);
        for (int i = 0; i < labels.length; i++)
        {
            // Vertical centre of row i; with a row of 16, row 1 is centred at 4 + 2 + 16 + 8 = 30.
            int cy = y + 2 + row * i + row / 2;
            g.setColor(pick(colours, i, Color.BLACK));
            Symbol symbol = pick(symbols, i, null);
            if (lines)
            {
                g.drawLine(x + 4, cy, x + 4 + box, cy);
            }
            if (symbol != null)
            {
                symbol.draw(g, x + 4 + box / 2, cy, size);
            }
            else if (!lines)
            {
                g.fillRect(x + 3 + box / 2, cy - 1, 3, 3);
            }
            // Labels are black whatever the set's colour.
            g.setColor(Color.BLACK);
            // Moving the baseline down by half the ascent centres the text on the row's centre
            // line.
            g.drawString(labels[i] == null ? "" : labels[i], x + box + 8, cy + fm.getAscent() / 2 - 1);
        }
    }
}
