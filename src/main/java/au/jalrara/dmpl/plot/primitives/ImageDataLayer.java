package au.jalrara.dmpl.plot.primitives;

import au.jalrara.dmpl.geom.GeoRectangle;

import java.awt.Graphics2D;
import java.awt.Image;

/**
 * A layer drawing an image stretched over a rectangle in the plot coordinates of its region
 * (projected units on a map).
 */
public class ImageDataLayer extends DataLayer
{
    /** The image. */
    private final Image image_;

    /** Where the image lies, in plot coordinates; y grows upwards. */
    private final GeoRectangle bounds_;

    /**
     * Create an image layer.
     *
     * @param image the image, which may still be loading
     * @param bounds where the image lies: x, y is the lower left corner in plot coordinates
     */
    public ImageDataLayer(Image image, GeoRectangle bounds)
    {
        image_ = image;
        bounds_ = bounds;
    }

    /** {@inheritDoc} */
    @Override
    protected void draw(Graphics2D g, PlotRegion region)
    {
        double x0 = region.toScreenX(bounds_.getMinX());
        double x1 = region.toScreenX(bounds_.getMaxX());
        // Screen y grows downward, so the top edge comes from the maximum y. Taking min and abs
        // below covers axes that run the other way.
        double y0 = region.toScreenY(bounds_.getMaxY());
        double y1 = region.toScreenY(bounds_.getMinY());
        int x = (int) Math.round(Math.min(x0, x1));
        int y = (int) Math.round(Math.min(y0, y1));
        int w = (int) Math.round(Math.abs(x1 - x0));
        int h = (int) Math.round(Math.abs(y1 - y0));
        // A rectangle that rounds to zero pixels in either direction is not drawn.
        if (w > 0 && h > 0)
        {
            // The drawing component serves as the image observer, so an image still loading is
            // repainted as more of it arrives.
            g.drawImage(image_, x, y, w, h, region.getDrawingComponent());
        }
    }
}
