package au.jalrara.app.ui.symbols;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A symbol that draws a text label centred on the point. The font size
 * follows the symbol size.
 */
public class TextSymbol extends Symbol
{
    private String text_;

    /**
     * Creates a text symbol.
     *
     * @param text the text to draw
     */
    public TextSymbol(String text)
    {
        text_ = text;
    }

    /**
     * Changes the text drawn.
     *
     * @param text the new text
     */
    public void setText(String text)
    {
        text_ = text;
    }

    /**
     * Draws the text centred on the point, in a font as tall as {@code size}.
     */
    public void draw(Graphics g, int x, int y, int size)
    {
        // Null or empty text draws nothing and leaves the font untouched.
        if (text_ == null || text_.isEmpty())
        {
            return;
        }
        Font old = g.getFont();
        // With no font set, a 12 point sans serif is the base. The size is never below 6 points.
        Font font = (old == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 12) : old)
            .deriveFont((float)Math.max(6, size));
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(text_);
        // The baseline sits (ascent - descent) / 2 below the centre, which centres the glyph box.
        // With ascent 12 and descent 4, the baseline is at y + 4 and the box spans y - 8 to y + 8.
        g.drawString(text_, x - w / 2, y + (fm.getAscent() - fm.getDescent()) / 2);
        // The caller's font is restored.
        g.setFont(old);
    }

    /**
     * @return the text
     */
    public String toString()
    {
        return text_ == null ? "" : text_;
    }
}
