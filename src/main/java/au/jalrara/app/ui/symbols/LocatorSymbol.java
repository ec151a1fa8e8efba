package au.jalrara.app.ui.symbols;

import java.awt.Graphics;

/**
 * A symbol that points from its location in some direction.
 */
public abstract class LocatorSymbol extends Symbol
{
    /**
     * Creates a locator symbol.
     */
    protected LocatorSymbol()
    {
    }

    /**
     * An arrow from the point along an east/north vector. The unit vector is one
     * symbol size long.
     */
    public static class ArrowSymbol extends LocatorSymbol
    {
        private final double east_;
        private final double north_;

        /**
         * Creates an arrow.
         *
         * @param east the east component
         * @param north the north component
         */
        public ArrowSymbol(double east, double north)
        {
            east_ = east;
            north_ = north;
        }

        /**
         * Draws the arrow starting at the point, with a head at its tip.
         */
        public void draw(Graphics g, int x, int y, int size)
        {
            // A vector with a NaN component draws nothing.
            if (Double.isNaN(east_) || Double.isNaN(north_))
            {
                return;
            }
            double dx = east_ * size;
            // Screen y grows downward, so north is negated.
            double dy = -north_ * size;
            int x1 = x + (int)Math.round(dx);
            int y1 = y + (int)Math.round(dy);
            g.drawLine(x, y, x1, y1);
            double len = Math.hypot(dx, dy);
            // An arrow shorter than a pixel gets no head.
            if (len < 1)
            {
                return;
            }
            // The head is at most a third of the arrow, otherwise a quarter of the size but at
            // least 3 pixels. For size 20 and vector (1, 0), the length is 20 and the head is
            // min(6.7, 5) = 5.
            double head = Math.min(len / 3, Math.max(3, size / 4.0));
            double ux = dx / len;
            double uy = dy / len;
            // Two barbs at 30 degrees either side of the shaft.
            double c = Math.cos(Math.PI / 6);
            double s = Math.sin(Math.PI / 6);
            // Each barb is the shaft's unit vector rotated by +30 or -30 degrees and stepped back
            // from the tip.
            g.drawLine(x1, y1, x1 - (int)Math.round(head * (ux * c - uy * s)),
                       y1 - (int)Math.round(head * (ux * s + uy * c)));
            g.drawLine(x1, y1, x1 - (int)Math.round(head * (ux * c + uy * s)),
                       y1 - (int)Math.round(head * (-ux * s + uy * c)));
        }

        /**
         * @return the name "arrow"
         */
        public String toString()
        {
            return "arrow";
        }
    }
}
