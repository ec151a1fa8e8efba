package au.jalrara.app.ui.symbols;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

/**
 * An icon showing one or more symbols side by side in a colour.
 */
public class SymbolIcon implements Icon
{
    private static final int DEFAULT_SIZE = 16;

    private final Symbol[] symbols_;
    private final Color colour_;
    private final int size_;
    private final int gap_;

    /**
     * Creates an icon of the default size, 16 pixels.
     *
     * @param s the symbol; null gives an empty icon
     * @param c the colour
     */
    public SymbolIcon(Symbol s, Color c)
    {
        this(s, c, DEFAULT_SIZE);
    }

    /**
     * Creates an icon.
     *
     * @param s the symbol; null gives an empty icon
     * @param c the colour
     * @param size the symbol size and icon height, in pixels
     */
    public SymbolIcon(Symbol s, Color c, int size)
    {
        // A null symbol becomes a one-entry array holding null. The icon is then blank but still
        // size + 1 pixels wide.
        this(new Symbol[]{s}, c, size, 0);
    }

    /**
     * Creates an icon of several symbols side by side.
     *
     * @param s the symbols, left to right
     * @param c the colour
     * @param size the size of each symbol, in pixels
     * @param gap the space between symbols, in pixels
     */
    public SymbolIcon(Symbol[] s, Color c, int size, int gap)
    {
        // The array is copied, so later changes to the caller's array do not show. Null entries
        // are skipped when painting.
        symbols_ = s.clone();
        colour_ = c;
        size_ = size;
        gap_ = gap;
    }

    /**
     * Draws the symbols.
     */
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Color old = g.getColor();
        // With no colour given, the component's foreground is used, or black when there is no
        // component.
        g.setColor(colour_ != null ? colour_ : (c != null ? c.getForeground() : Color.black));
        for (int i = 0; i < symbols_.length; i++)
        {
            if (symbols_[i] != null)
            {
                // Symbol i is centred at i * (size + gap) + size / 2. With size 16 and gap 4, the
                // centres fall at 8, 28 and 48.
                symbols_[i].draw(g, x + i * (size_ + gap_) + size_ / 2, y + size_ / 2, size_);
            }
        }
        // The colour is restored because the graphics context is shared with the caller.
        g.setColor(old);
    }

    /**
     * @return the width of all symbols and the gaps between them
     */
    public int getIconWidth()
    {
        // One extra pixel is added because a symbol centred at size / 2 with half-size h reaches
        // pixel size itself. Three symbols of size 16 with gap 4 give 48 + 8 + 1 = 57.
        return symbols_.length * size_ + Math.max(0, symbols_.length - 1) * gap_ + 1;
    }

    /**
     * @return the symbol size
     */
    public int getIconHeight()
    {
        return size_ + 1;
    }
}
