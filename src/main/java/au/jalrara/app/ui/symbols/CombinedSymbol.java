package au.jalrara.app.ui.symbols;

import java.awt.Graphics;

/**
 * Two symbols drawn at the same point, the second over the first.
 */
public class CombinedSymbol extends Symbol
{
    private final Symbol first_;
    private final Symbol second_;

    /**
     * Creates a combined symbol.
     *
     * @param a the symbol drawn first
     * @param b the symbol drawn over it
     */
    public CombinedSymbol(Symbol a, Symbol b)
    {
        first_ = a;
        second_ = b;
    }

    /**
     * Draws both symbols centred on the point.
     */
    public void draw(Graphics g, int x, int y, int size)
    {
        // Order matters: the second symbol is drawn over the first.
        first_.draw(g, x, y, size);
        second_.draw(g, x, y, size);
    }

    /**
     * @return the two names joined by "+"
     */
    public String toString()
    {
        // Each part gives its own name, such as "ellipse+arrow".
        return first_ + "+" + second_;
    }
}
