package au.jalrara.app.ui.symbols;

import java.awt.Graphics;

/**
 * An ellipse whose width and height are factors of the symbol size.
 */
public class EllipseSymbol extends Symbol
{
    private final float width_;
    private final float height_;
    private final boolean filled_;

    /**
     * Creates an ellipse symbol.
     *
     * @param widthFactor the width as a multiple of the symbol size
     * @param heightFactor the height as a multiple of the symbol size
     * @param filled whether the ellipse is filled
     */
    public EllipseSymbol(float widthFactor, float heightFactor, boolean filled)
    {
        width_ = widthFactor;
        height_ = heightFactor;
        filled_ = filled;
    }

    /**
     * Draws the ellipse centred on the point.
     */
    public void draw(Graphics g, int x, int y, int size)
    {
        // Never smaller than 1 pixel. For example, width factor 0.2 at size 2 rounds to 0 and is
        // raised to 1.
        int w = Math.max(1, Math.round(width_ * size));
        int h = Math.max(1, Math.round(height_ * size));
        if (filled_)
        {
            // The top-left corner is the centre less half the size. A 5-pixel width spans x-2 to
            // x+2.
            g.fillOval(x - w / 2, y - h / 2, w, h);
        }
        else
        {
            g.drawOval(x - w / 2, y - h / 2, w, h);
        }
    }

    /**
     * @return the name "ellipse"
     */
    public String toString()
    {
        return "ellipse";
    }
}
