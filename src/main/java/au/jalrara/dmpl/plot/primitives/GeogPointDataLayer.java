package au.jalrara.dmpl.plot.primitives;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPointSet;

import java.awt.Color;

/**
 * A point layer whose points are geographic (x = longitude, y = latitude), drawn through the
 * projection of its region.
 */
public class GeogPointDataLayer extends PointDataLayer
{
    /** Create an empty layer. */
    public GeogPointDataLayer()
    {
    }

    /**
     * Create a layer of point sets.
     *
     * @param sets the point sets, or null for none
     * @param colours the colour of each set, or null
     * @param labels the legend label of each set, or null
     * @param symbols the symbol of each set, or null
     */
    public GeogPointDataLayer(GeoPointSet[] sets, Color[] colours, String[] labels, Symbol[] symbols)
    {
        super(sets, colours, labels, symbols);
    }

    /** {@inheritDoc} The point is projected. */
    @Override
    protected void toData(PlotRegion region, double x, double y, GeoPoint out)
    {
        // x is longitude and y is latitude. On a map region they are projected into out. On a
        // plain x/y region they are copied unchanged.
        region.geogToData(new GeoPoint(x, y), out);
    }
}
