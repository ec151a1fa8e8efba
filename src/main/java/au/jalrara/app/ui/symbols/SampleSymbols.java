package au.jalrara.app.ui.symbols;

import java.awt.Graphics;

/**
 * The built-in set of vector symbols, with look-up by name.
 * <p>
 * Each symbol's name (its {@code toString()}) is the key that saved scenes
 * and database rows store; {@link #getSymbol(String)} turns it back into the
 * same instance.
 */
public final class SampleSymbols
{
    /** A single small dot; its name is ".". */
    public static final Symbol DOT = new Sample(".")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                // A quarter of the size, but never less than one pixel: size 16 gives a 4 by 4
                // square, size 2 gives 1 by 1.
                int d = Math.max(1, size / 4);
                g.fillRect(x - d / 2, y - d / 2, d, d);
            }
        };

    /** A filled circle. */
    public static final Symbol SOLID_CIRCLE = new Sample("circle")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                g.fillOval(x - h, y - h, size, size);
            }
        };

    /** A diagonal cross (other operations). */
    public static final Symbol X = new Sample("x")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                g.drawLine(x - h, y - h, x + h, y + h);
                g.drawLine(x - h, y + h, x + h, y - h);
            }
        };

    /** An upright cross (gravity core). */
    public static final Symbol PLUS = new Sample("+")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                g.drawLine(x - h, y, x + h, y);
                g.drawLine(x, y - h, x, y + h);
            }
        };

    /** A diagonal and an upright cross together (rock dredge). */
    public static final Symbol XPLUS = new Sample("*")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                // 0.7071 is about cos 45°, so the diagonal arms end on the circle through the
                // upright arms' ends. With size 20, h is 10 and d is 7.
                int d = (int)Math.round(h * 0.7071);
                g.drawLine(x - h, y, x + h, y);
                g.drawLine(x, y - h, x, y + h);
                g.drawLine(x - d, y - d, x + d, y + d);
                g.drawLine(x - d, y + d, x + d, y - d);
            }
        };

    /** A filled square (benthic sled). */
    public static final Symbol BLOCK = new Sample("block")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                g.fillRect(x - h, y - h, size, size);
            }
        };

    /** A square with five dots, as on a die (plankton sample). */
    public static final Symbol BLOCK5 = new Sample("block5")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                int q = size / 4;
                // The pips sit a quarter of the size from the centre, as on a die. Each pip is at
                // least one pixel wide.
                int d = Math.max(1, size / 6);
                g.drawRect(x - h, y - h, size, size);
                g.fillRect(x - d / 2, y - d / 2, d, d);
                g.fillRect(x - q - d / 2, y - q - d / 2, d, d);
                g.fillRect(x + q - d / 2, y - q - d / 2, d, d);
                g.fillRect(x - q - d / 2, y + q - d / 2, d, d);
                g.fillRect(x + q - d / 2, y + q - d / 2, d, d);
            }
        };

    /** A circle with cross hairs. */
    public static final Symbol CROSSHAIR = new Sample("crosshair")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                // The circle has radius size / 3 and the hairs run from the edge to half that
                // radius. With size 18, h is 9 and r is 6, so each hair spans 9 to 3 pixels out
                // and crosses the circle, leaving the centre open.
                int r = size / 3;
                g.drawOval(x - r, y - r, 2 * r, 2 * r);
                g.drawLine(x - h, y, x - r / 2, y);
                g.drawLine(x + r / 2, y, x + h, y);
                g.drawLine(x, y - h, x, y - r / 2);
                g.drawLine(x, y + r / 2, x, y + h);
            }
        };

    /** A downward pointing V (video transect). */
    public static final Symbol V = new Sample("v")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                g.drawLine(x - h, y - h, x, y + h);
                g.drawLine(x, y + h, x + h, y - h);
            }
        };

    /** A camera body with lens (drop camera). */
    public static final Symbol CAMERA = new Sample("camera")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                int t = size / 3;
                int r = Math.max(1, size / 5);
                g.drawRect(x - h, y - t, size, 2 * t);
                // This small box sits on the body's top edge. Its height is at least one pixel so
                // that it never vanishes at small sizes.
                g.drawRect(x - h / 2, y - t - Math.max(1, size / 8), h / 2, Math.max(1, size / 8));
                g.drawOval(x - r, y - r, 2 * r, 2 * r);
            }
        };

    /** A film frame with sprocket holes (photo with an image). */
    public static final Symbol FILM = new Sample("film")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                int w = Math.max(1, size / 5);
                g.drawRect(x - h, y - h, size, size);
                g.drawRect(x - h + w, y - h / 2, size - 2 * w, h);
                for (int i = 0; i < 3; i++)
                {
                    // Three holes run evenly down each side, inset one pixel from the frame.
                    int yy = y - h + (i * size) / 3 + 1;
                    g.fillRect(x - h + 1, yy, Math.max(1, w / 2), Math.max(1, w / 2));
                    g.fillRect(x + h - w + 1, yy, Math.max(1, w / 2), Math.max(1, w / 2));
                }
            }
        };

    /** A net: a funnel with a mesh (trawl). */
    public static final Symbol NET = new Sample("net")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                int q = size / 4;
                g.drawLine(x - h, y - h, x - q / 2, y + h);
                g.drawLine(x + h, y - h, x + q / 2, y + h);
                g.drawLine(x - h, y - h, x + h, y - h);
                g.drawLine(x - q / 2, y + h, x + q / 2, y + h);
                g.drawLine(x - h, y - h, x + q / 2, y + h);
                g.drawLine(x + h, y - h, x - q / 2, y + h);
            }
        };

    /** A bottle on a line (CTD cast). */
    public static final Symbol CTD = new Sample("ctd")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                // The body is at least two pixels wide so that it stays wider than the line above
                // it.
                int w = Math.max(2, size / 3);
                g.drawLine(x, y - h, x, y - h / 2);
                g.fillRect(x - w / 2, y - h / 2, w, h + h / 2);
            }
        };

    /** An open grab: two jaws (sediment grab). */
    public static final Symbol GRAB = new Sample("grab")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                g.drawLine(x, y - h, x, y);
                // Each jaw is the inner half of an ellipse half the size wide. The left arc runs
                // from 270 through 0 to 90, the right one from 90 through 180 to 270, so the two
                // bulge towards each other and touch at the centre point.
                g.drawArc(x - h, y - h, h, size, 270, 180);
                g.drawArc(x, y - h, h, size, 90, 180);
            }
        };

    /** A fan of beams under a line (acoustic/swath transect). */
    public static final Symbol SWATH = new Sample("swath")
        {
            public void draw(Graphics g, int x, int y, int size)
            {
                int h = size / 2;
                g.drawLine(x - h, y - h, x + h, y - h);
                g.drawLine(x, y - h, x - h, y + h);
                g.drawLine(x, y - h, x, y + h);
                g.drawLine(x, y - h, x + h, y + h);
                g.drawLine(x - h, y + h, x + h, y + h);
            }
        };

    /** The general markers offered by every loader's symbol chooser. */
    public static final Symbol[] SYMBOLS = {
        DOT, SOLID_CIRCLE, X, PLUS, XPLUS, BLOCK, BLOCK5, CROSSHAIR
    };

    /**
     * Every symbol. Slot 0 is a text placeholder that the annotation editor
     * replaces with the current name at run time.
     */
    public static final Symbol[] ALL_SYMBOLS = {
        new TextSymbol("text"), DOT, SOLID_CIRCLE, X, PLUS, XPLUS, BLOCK, BLOCK5,
        CROSSHAIR, V, CAMERA, FILM, NET, CTD, GRAB, SWATH
    };

    /**
     * There are no instances; the class only holds the shared symbols.
     */
    private SampleSymbols()
    {
    }

    /**
     * Finds a symbol by its name. The built-in symbols are searched first;
     * a name that is the path of a readable image gives an image symbol.
     *
     * @param name the name saved from {@code Symbol.toString()}; may be null
     * @return the symbol, or null when none has that name
     */
    public static Symbol getSymbol(String name)
    {
        // Null gives null at once, before any search.
        if (name == null)
        {
            return null;
        }
        // Slot 0 of ALL_SYMBOLS is a changing text placeholder, not a named symbol.
        for (int i = 1; i < ALL_SYMBOLS.length; i++)
        {
            // Names match exactly and case matters. The first match wins, so built-in names must
            // stay unique. Renaming one stops saved scenes from finding it. ALL_SYMBOLS holds the
            // instances only because it is declared after the symbol fields; moved above them, it
            // would be filled with nulls.
            if (ALL_SYMBOLS[i].toString().equals(name))
            {
                return ALL_SYMBOLS[i];
            }
        }
        // Names that are not built in go to ImageSymbol.find, and its result is returned as is.
        return ImageSymbol.find(name);
    }

    /**
     * Finds a symbol by its name, or gives a default.
     *
     * @param name the name saved from {@code Symbol.toString()}; may be null
     * @param deflt the symbol to return when the name is unknown or null
     * @return the symbol with that name, or {@code deflt}
     */
    public static Symbol getSymbol(String name, Symbol deflt)
    {
        Symbol s = getSymbol(name);
        // deflt may itself be null, which then comes back for unknown names.
        return s == null ? deflt : s;
    }

    /**
     * A built-in symbol with a fixed name.
     */
    private abstract static class Sample extends Symbol
    {
        private final String name_;

        /**
         * The name is fixed here and serves as the saved key.
         */
        Sample(String name)
        {
            name_ = name;
        }

        public String toString()
        {
            return name_;
        }
    }
}
