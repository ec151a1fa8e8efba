package au.jalrara.dmpl.coast;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.MapProjection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * A layer drawing the coastline read by a {@link MultiTileCoastlineReader}, through the projection
 * of its region: land filled in the land colour and lakes in the lake colour, every shore outlined
 * a little darker than the land. With land drawing off only the shores are drawn.
 *
 * <p>A tile is drawn only where its projection is sound: tiles whose corners do not project and
 * come back to the same place (far outside a UTM zone, say), or that straddle the seam of a
 * wrapping projection, are left out, as are tiles outside the drawing area.</p>
 */
public class CoastlineDataLayer extends DataLayer
{
    /** The latitude limit of drawn vertices, keeping Mercator finite at the poles. */
    private static final double MAX_LAT__ = 89.5;

    /** How far, in degrees, vertices are moved into their tile so that none lies on a seam. */
    private static final double NUDGE__ = 1e-6;

    /** The tiles to draw. */
    private final MultiTileCoastlineReader.Tile[] tiles_;

    /** The land colour. */
    private Color landColour_ = new Color(0xcc, 0xff, 0xcc);

    /** The lake colour. */
    private Color lakeColour_ = Color.CYAN;

    /** Whether land and lakes are filled. */
    private boolean drawLand_ = true;

    /**
     * Create a layer showing the coastline a reader has read.
     *
     * @param reader the reader, already opened
     */
    public CoastlineDataLayer(MultiTileCoastlineReader reader)
    {
        // The reader's array is kept, not copied. A later open on the reader builds a new array,
        // so this layer keeps the tiles it was made with.
        tiles_ = reader.getTiles();
    }

    /**
     * Fill the land and lakes, or draw only the shores, and draw again.
     *
     * @param drawLand true to fill land and lakes
     */
    public void setDrawLand(boolean drawLand)
    {
        drawLand_ = drawLand;
        markAsDirty();
    }

    /**
     * Set the colour of land and draw again.
     *
     * @param colour the colour
     */
    public void setLandColor(Color colour)
    {
        landColour_ = colour;
        markAsDirty();
    }

    /**
     * Set the colour of lakes and draw again.
     *
     * @param colour the colour
     */
    public void setLakeColor(Color colour)
    {
        lakeColour_ = colour;
        markAsDirty();
    }

    /** {@inheritDoc} */
    @Override
    protected void draw(Graphics2D g, PlotRegion region)
    {
        // Fills are not antialiased, so that neighbouring tiles meet without a seam.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        Rectangle clip = g.getClipBounds();
        // Lakes get this land-derived shore colour too.
        Color shore = landColour_.darker();
        GeoPoint p = new GeoPoint();
        for (MultiTileCoastlineReader.Tile tile : tiles_)
        {
            if (!isDrawable(tile, region, clip))
            {
                continue;
            }
            // This is the tile's middle longitude, towards which vertices are pulled.
            double cx = (tile.west_ + tile.east_) / 2;
            for (int k = 0; k < tile.kinds_.length; k++)
            {
                double[] lons = tile.lons_[k];
                double[] lats = tile.lats_[k];
                Path2D.Double path = new Path2D.Double();
                Path2D.Double shoreline = new Path2D.Double();
                for (int i = 0; i < lons.length; i++)
                {
                    // Each vertex moves towards the tile's middle by a millionth of its distance
                    // from it. For a tile from 170 to 180, a vertex at 180 moves to 180 - 5e-6,
                    // off a possible projection seam and inside the tile.
                    p.x = lons[i] + (cx - lons[i]) * NUDGE__;
                    // Latitudes are clamped to ±89.5 so that poles never project to infinity.
                    p.y = Math.max(-MAX_LAT__, Math.min(MAX_LAT__, lats[i]));
                    // The point is converted in place and reused for every vertex.
                    region.geogToData(p, p);
                    double x = region.toScreenX(p.x);
                    double y = region.toScreenY(p.y);
                    if (i == 0)
                    {
                        path.moveTo(x, y);
                        shoreline.moveTo(x, y);
                    }
                    else
                    {
                        path.lineTo(x, y);
                        // This adds the edge from the previous vertex to this one.
                        addShore(shoreline, tile, lons, lats, i - 1, i, x, y);
                    }
                }
                path.closePath();
                // Polygons fill in file order, so a later polygon, such as an island in a lake,
                // paints over earlier ones.
                if (drawLand_)
                {
                    g.setColor(tile.kinds_[k] == MultiTileCoastlineReader.LAKE ? lakeColour_ : landColour_);
                    g.fill(path);
                }
                // A polygon of one vertex has no closing edge. The fill was already closed by
                // closePath.
                if (lons.length > 1)
                {
                    // The closing edge, back to the first vertex.
                    p.x = lons[0] + (cx - lons[0]) * NUDGE__;
                    p.y = Math.max(-MAX_LAT__, Math.min(MAX_LAT__, lats[0]));
                    region.geogToData(p, p);
                    addShore(shoreline, tile, lons, lats, lons.length - 1, 0,
                        region.toScreenX(p.x), region.toScreenY(p.y));
                }
                g.setColor(shore);
                g.draw(shoreline);
            }
        }
    }

    /**
     * Add an edge of a polygon to its shoreline, unless the edge runs along the tile's border,
     * where it is no shore but where the tile's polygon was cut.
     *
     * @param shoreline the shoreline drawn so far, whose pen is at vertex from
     * @param tile the tile
     * @param lons the polygon's longitudes
     * @param lats the polygon's latitudes
     * @param from the vertex the edge starts at
     * @param to the vertex the edge ends at
     * @param x the logical pixel column of vertex to
     * @param y the logical pixel row of vertex to
     */
    private static void addShore(Path2D.Double shoreline, MultiTileCoastlineReader.Tile tile,
        double[] lons, double[] lats, int from, int to, double x, double y)
    {
        // Exact comparison works because vertices and tile bounds both come from the same short /
        // 100.0 conversion, so points on a border are equal bit for bit.
        boolean border = (lons[from] == tile.west_ && lons[to] == tile.west_)
            || (lons[from] == tile.east_ && lons[to] == tile.east_)
            || (lats[from] == tile.south_ && lats[to] == tile.south_)
            || (lats[from] == tile.north_ && lats[to] == tile.north_);
        if (border)
        {
            // The line is broken here, but the pen still moves to the vertex, so the next real
            // shore edge starts in the right place.
            shoreline.moveTo(x, y);
        }
        else
        {
            shoreline.lineTo(x, y);
        }
    }

    /**
     * Tell whether a tile can be drawn and may show.
     *
     * @param tile the tile
     * @param region the region drawn in
     * @param clip the area being drawn, or null for all
     * @return true if the tile projects soundly and its corners' box meets the clip
     */
    private boolean isDrawable(MultiTileCoastlineReader.Tile tile, PlotRegion region, Rectangle clip)
    {
        // The round-trip test is only possible when the region has a map projection; other regions
        // only check that the corners are finite.
        MapProjection projection = region instanceof ProjectionPlotRegion
            ? ((ProjectionPlotRegion) region).getProjection() : null;
        double south = Math.max(-MAX_LAT__, tile.south_);
        double north = Math.min(MAX_LAT__, tile.north_);
        // The corners are moved 1e-6 degrees inside the tile so that edges lying on ±180 do not
        // fall on a seam.
        double west = tile.west_ + NUDGE__;
        double east = tile.east_ - NUDGE__;
        double[][] corners = { { west, south }, { east, south }, { east, north }, { west, north } };
        Rectangle2D.Double box = null;
        double[] xs = new double[4];
        for (int i = 0; i < corners.length; i++)
        {
            GeoPoint p = new GeoPoint(corners[i][0], corners[i][1]);
            region.geogToData(p, p);
            if (!Double.isFinite(p.x) || !Double.isFinite(p.y))
            {
                return false;
            }
            if (projection != null)
            {
                GeoPoint back = new GeoPoint();
                projection.inverse(p, back);
                // The longitude difference is taken modulo 360 and the shorter way round, so
                // 179.999999 coming back as -180.000001 counts as no difference.
                double dlon = Math.abs(back.x - corners[i][0]) % 360;
                // A corner that comes back more than 0.01 degrees away means the projection does
                // not hold there.
                if (Math.min(dlon, 360 - dlon) > 0.01 || Math.abs(back.y - corners[i][1]) > 0.01)
                {
                    return false;
                }
            }
            double x = region.toScreenX(p.x);
            double y = region.toScreenY(p.y);
            xs[i] = x;
            if (box == null)
            {
                box = new Rectangle2D.Double(x, y, 0, 0);
            }
            else
            {
                box.add(x, y);
            }
        }
        // The east edge must lie east of the west edge (to the left of it on screen where the x
        // axis is inverted); otherwise the tile straddles the seam of a projection that wraps
        // around the world.
        if (region.getXPlotAxis().isInverted() ? (xs[1] > xs[0] || xs[2] > xs[3])
            : (xs[1] < xs[0] || xs[2] < xs[3]))
        {
            return false;
        }
        // The box is never null here because all four corners set it. The clip is widened by one
        // pixel on each side so that shores on its edge still draw. A null clip draws every tile.
        return clip == null || box.intersects(clip.x - 1, clip.y - 1, clip.width + 2, clip.height + 2);
    }
}
