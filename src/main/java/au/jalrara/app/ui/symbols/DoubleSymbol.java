package au.jalrara.app.ui.symbols;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A highlighted symbol: the symbol enlarged in a given colour, with the symbol
 * at its normal size drawn over it in the current colour.
 */
public class DoubleSymbol extends Symbol
{
    private final Symbol symbol_;
    private final Color colour_;
    private final float factor_;

    /**
     * Creates a highlighted symbol.
     *
     * @param s the symbol
     * @param c the colour of the enlarged copy
     * @param f the enlargement factor
     */
    public DoubleSymbol(Symbol s, Color c, float f)
    {
        symbol_ = s;
        colour_ = c;
        factor_ = f;
    }

    /**
     * Draws the enlarged copy, then the symbol itself.
     */
    public void draw(Graphics g, int x, int y, int size)
    {
        // The caller's colour is saved so the normal-size symbol, and the caller, get it back.
        Color old = g.getColor();
        // With a null colour, the enlarged copy is drawn in the current colour.
        if (colour_ != null)
        {
            g.setColor(colour_);
        }
        // With size 10 and factor 1.5, the copy is drawn at 15.
        symbol_.draw(g, x, y, Math.round(size * factor_));
        g.setColor(old);
        symbol_.draw(g, x, y, size);
    }

    /**
     * @return the name of the symbol highlighted
     */
    public String toString()
    {
        return symbol_.toString();
    }
}
