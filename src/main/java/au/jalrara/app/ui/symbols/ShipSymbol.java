package au.jalrara.app.ui.symbols;

import java.awt.Graphics;
import java.awt.Polygon;

/**
 * A ship outline pointing along a heading. The size is the ship's length in pixels.
 */
public class ShipSymbol extends Symbol
{
    /** Outline in units of the ship length, bow up (towards negative y). */
    private static final double[] OUTLINE_X = {0.0, 0.12, 0.15, 0.15, 0.12, -0.12, -0.15, -0.15, -0.12};
    /**
     * Bow at -0.5 and stern at 0.5, so the ship spans exactly size pixels. OUTLINE_X and OUTLINE_Y
     * must have the same length, one entry per vertex.
     */
    private static final double[] OUTLINE_Y = {-0.5, -0.3, -0.1, 0.4, 0.5, 0.5, 0.4, -0.1, -0.3};

    private double heading_;

    /**
     * Creates a ship heading north.
     */
    public ShipSymbol()
    {
        this(0.0);
    }

    /**
     * Creates a ship on a heading.
     *
     * @param headingDeg the heading in degrees clockwise from north
     */
    public ShipSymbol(double headingDeg)
    {
        heading_ = headingDeg;
    }

    /**
     * Sets the heading.
     *
     * @param headingDeg the heading in degrees clockwise from north
     */
    public void setHeading(double headingDeg)
    {
        heading_ = headingDeg;
    }

    /**
     * Draws the ship outline centred on the point, rotated to the heading.
     */
    public void draw(Graphics g, int x, int y, int size)
    {
        // The heading needs no normalising; any number of degrees gives the same sine and cosine
        // as its value modulo 360.
        double a = Math.toRadians(heading_);
        double c = Math.cos(a);
        double s = Math.sin(a);
        Polygon p = new Polygon();
        for (int i = 0; i < OUTLINE_X.length; i++)
        {
            // For example, at heading 90, c is 0 and s is 1, so the bow point (0, -0.5 size) maps
            // to (x + 0.5 size, y) and points east.
            double px = OUTLINE_X[i] * size;
            double py = OUTLINE_Y[i] * size;
            // Clockwise rotation on screen (y down).
            p.addPoint(x + (int)Math.round(px * c - py * s),
                       y + (int)Math.round(px * s + py * c));
        }
        // Only the outline is drawn; the ship is never filled.
        g.drawPolygon(p);
    }

    /**
     * @return the name "ship"
     */
    public String toString()
    {
        return "ship";
    }
}
