package au.jalrara.dmpl.plot.primitives;

import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolylineSet;

import java.awt.Color;

/**
 * A polyline layer whose vertices are geographic (x = longitude, y = latitude), drawn through the
 * projection of its region.
 */
public class GeogPolylineDataLayer extends PolylineDataLayer
{
    /** Create an empty layer. */
    public GeogPolylineDataLayer()
    {
    }

    /**
     * Create a layer of polyline sets.
     *
     * @param sets the polyline sets, or null for none
     * @param colours the colour of each set, or null
     * @param labels the legend label of each set, or null
     * @param symbols the symbol drawn at the vertices of each set, or null for none
     */
    public GeogPolylineDataLayer(GeoPolylineSet[] sets, Color[] colours, String[] labels, Symbol[] symbols)
    {
        super(sets, colours, labels, symbols);
    }

    /** {@inheritDoc} The vertex is projected. */
    @Override
    protected void toData(PlotRegion region, double x, double y, GeoPoint out)
    {
        // x is longitude and y is latitude. A new point is made for each vertex, and the region
        // writes the projected values, or the same ones on a plain region, into out.
        GeoPoint p = new GeoPoint(x, y);
        region.geogToData(p, out);
    }
}
