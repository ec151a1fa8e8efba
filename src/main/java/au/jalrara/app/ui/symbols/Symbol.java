package au.jalrara.app.ui.symbols;

import java.awt.Graphics;

/**
 * A marker drawn at a point on a plot, map, list or icon.
 * <p>
 * A symbol is drawn centred on a screen point at a size given in pixels, in the
 * current colour and paint mode of the graphics context. Drawing is
 * deterministic, so a symbol drawn twice in XOR mode at the same spot erases
 * itself. The value of {@link #toString()} is the symbol's stable name: scenes
 * save it and find the symbol again through {@link SampleSymbols#getSymbol(String)}.
 */
public abstract class Symbol
{
    /**
     * Creates a symbol.
     */
    protected Symbol()
    {
    }

    /**
     * Draws the symbol centred on a point.
     *
     * @param g the graphics context, whose colour and paint mode are used
     * @param x the x coordinate of the centre, in pixels
     * @param y the y coordinate of the centre, in pixels
     * @param size the size of the symbol, in pixels
     */
    public abstract void draw(Graphics g, int x, int y, int size);
}
