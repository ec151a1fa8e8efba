package au.jalrara.dmpl.plot.primitives;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolygonSet;

import java.awt.Color;

/**
 * A polygon layer whose vertices are geographic (x = longitude, y = latitude), drawn through the
 * projection of its region.
 */
public class GeogPolygonDataLayer extends PolygonDataLayer
{
    /**
     * Create a layer of polygon sets.
     *
     * @param sets the polygon sets, or null for none
     * @param colours the colour of each set, or null
     * @param labels the legend label of each set, or null
     * @param symbols the legend symbol of each set, or null
     */
    public GeogPolygonDataLayer(GeoPolygonSet[] sets, Color[] colours, String[] labels, Symbol[] symbols)
    {
        super(sets, colours, labels, symbols);
    }

    /** {@inheritDoc} The vertex is projected. */
    @Override
    protected void toData(PlotRegion region, double x, double y, GeoPoint out)
    {
        // x is longitude and y is latitude. On a map region the vertex is projected into out. On a
        // plain x/y region it is copied unchanged.
        region.geogToData(new GeoPoint(x, y), out);
    }
}
