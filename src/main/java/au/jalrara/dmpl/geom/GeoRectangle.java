package au.jalrara.dmpl.geom;

/**
 * A rectangle given by its lower left corner, width and height, in geographic or projected units.
 * It is also an extent, so a rectangle can stand where callers cast an extent to GeoExtent.
 */
@SuppressWarnings("serial")
public class GeoRectangle extends GeoExtent
{
    /**
     * Create a rectangle.
     *
     * @param x the minimum x
     * @param y the minimum y
     * @param width the width
     * @param height the height
     */
    public GeoRectangle(double x, double y, double width, double height)
    {
        // Width and height are stored as given, so GeoBounds can pass negative values.
        super(x, y, width, height);
    }
}
