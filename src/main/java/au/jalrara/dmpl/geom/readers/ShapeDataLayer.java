package au.jalrara.dmpl.geom.readers;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.geom.GeoPolygonSet;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.PlotRegion;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * A layer drawing the geometry of a shape file through the projection of its region: polygon
 * rings and lines as outlines, points as small squares, all in one colour.
 */
public class ShapeDataLayer extends DataLayer
{
    /** The colour everything is drawn in. */
    private static final Color COLOUR__ = new Color(0x80, 0x00, 0x80);

    /** The shapes. */
    private final ShapeManager shapes_;

    /**
     * Create a layer showing a shape file's geometry.
     *
     * @param shapes the geometry read from the file
     */
    public ShapeDataLayer(ShapeManager shapes)
    {
        shapes_ = shapes;
    }

    /** {@inheritDoc} */
    @Override
    protected void draw(Graphics2D g, PlotRegion region)
    {
        g.setColor(COLOUR__);
        // d receives each point's data coordinates in turn, so no point is allocated per point.
        GeoPoint d = new GeoPoint();
        GeoPolygonSet polygons = shapes_.getPolygons();
        for (int i = 0; i < polygons.numberPolygons(); i++)
        {
            Path2D.Double path = path(region, polygons.getPolygon(i));
            // Only polygon rings are closed back to their first vertex. Lines stay open.
            path.closePath();
            g.draw(path);
        }
        GeoPolylineSet lines = shapes_.getPolylines();
        for (int i = 0; i < lines.numberPolylines(); i++)
        {
            g.draw(path(region, lines.getPolyline(i)));
        }
        GeoPointSet<GeoPoint> points = shapes_.getPoints();
        for (int i = 0; i < points.numberPoints(); i++)
        {
            region.geogToData(points.getPoint(i), d);
            // The -1 offset with width and height 3 centres a 3 by 3 pixel square on the rounded
            // position.
            g.fillRect((int) Math.round(region.toScreenX(d.x)) - 1,
                (int) Math.round(region.toScreenY(d.y)) - 1, 3, 3);
        }
    }

    /**
     * @param region the region
     * @param line a line of longitude/latitude vertices
     * @return the line in logical pixels
     */
    private static Path2D.Double path(PlotRegion region, GeoPolyline line)
    {
        Path2D.Double path = new Path2D.Double();
        GeoPoint d = new GeoPoint();
        for (int i = 0; i < line.npoints; i++)
        {
            d.x = line.xpoints[i];
            d.y = line.ypoints[i];
            // Converted in place: d holds longitude/latitude going in and data coordinates coming
            // out.
            region.geogToData(d, d);
            double x = region.toScreenX(d.x);
            double y = region.toScreenY(d.y);
            // The first vertex starts the subpath and every later one joins it. A line with no
            // vertices gives an empty path.
            if (i == 0)
            {
                path.moveTo(x, y);
            }
            else
            {
                path.lineTo(x, y);
            }
        }
        return path;
    }
}
