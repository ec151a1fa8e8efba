package au.jalrara.dmpl.ui;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;

import java.awt.Graphics;

/**
 * A map symbol showing the ground a range covers: a ring whose radius is a distance on the ground,
 * scaled through the projection and zoom of a map region, so it grows and shrinks with the map.
 * The symbol size is not used.
 */
public class FootprintSymbol extends Symbol
{
    /** Metres per degree of latitude on a sphere of the Earth's mean radius. */
    private static final double METRES_PER_DEGREE__ = 6371000 * Math.PI / 180;

    /** The region the symbol is drawn on. */
    private final ProjectionPlotRegion region_;

    /** The radius on the ground in metres. */
    private final double range_;

    /**
     * Create a footprint.
     *
     * @param region the map region the symbol is drawn on
     * @param range the radius on the ground in metres
     */
    public FootprintSymbol(ProjectionPlotRegion region, double range)
    {
        region_ = region;
        range_ = range;
    }

    /**
     * Draw the ring centred on a point of the region.
     *
     * @param g the graphics, in the region's logical pixels
     * @param x the column of the centre
     * @param y the row of the centre
     * @param size not used
     */
    @Override
    public void draw(Graphics g, int x, int y, int size)
    {
        // The centre is taken back to geographic coordinates so the ground distance can be laid
        // off in degrees from it.
        GeoPoint centre = region_.geogFromScreen(new GeoPoint(x, y));
        // There are about 111195 m per degree, so a 1000 m range is about 0.009 degrees of
        // latitude.
        double dlat = range_ / METRES_PER_DEGREE__;
        // A degree of longitude shrinks with the cosine of latitude, so at 60 degrees dlon is
        // twice dlat. The floor of 1e-6 keeps the division finite at the poles.
        double dlon = dlat / Math.max(Math.cos(Math.toRadians(centre.y)), 1e-6);
        GeoPoint north = region_.geogToScreen(new GeoPoint(centre.x, centre.y + dlat));
        GeoPoint east = region_.geogToScreen(new GeoPoint(centre.x + dlon, centre.y));
        // The radii are measured separately along each axis, so the ring becomes an ellipse where
        // the projection stretches one axis more. abs covers rows that run downward.
        int ry = (int) Math.round(Math.abs(north.y - y));
        int rx = (int) Math.round(Math.abs(east.x - x));
        // An oval more than a million pixels across is skipped. Such radii arise near the poles,
        // where dlon is divided by a cosine near zero.
        if (rx > 1e6 || ry > 1e6)
        {
            return;
        }
        g.drawOval(x - rx, y - ry, 2 * rx, 2 * ry);
    }

    /** @return the symbol's name */
    @Override
    public String toString()
    {
        return "footprint";
    }
}
