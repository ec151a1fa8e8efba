package au.jalrara.dmpl.plot.layers;

import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.proj.ScaleProjection;

import java.io.File;

import javax.media.jai.PlanarImage;

/**
 * A raster image covering a geographic box, made when first needed. Subclasses set
 * {@link #bounds_} and {@link #file_} and make the image in {@link #createImage()}; row 0 of the
 * image lies at the north edge of the bounds and column 0 at their western edge.
 */
public abstract class RasterImage
{
    /** The geographic box covered. South may be given above north; the top row lies at north. */
    protected GeoBounds bounds_;

    /** The file the image is, or is named after. */
    protected File file_;

    /** The image, once made. */
    protected PlanarImage image_;

    /** Create a raster image with nothing set yet. */
    public RasterImage()
    {
    }

    /**
     * Make the image.
     *
     * @return the image
     * @throws InterruptedException if making it was interrupted
     */
    public abstract PlanarImage createImage() throws InterruptedException;

    /**
     * The image, made by {@link #createImage()} on first use.
     *
     * @return the image, or null if none could be made
     * @throws InterruptedException if making it was interrupted
     */
    public PlanarImage getImage() throws InterruptedException
    {
        // The image is made on first use. If createImage gives null, image_ stays null and the
        // next call tries again.
        if (image_ == null)
        {
            image_ = createImage();
        }
        return image_;
    }

    /**
     * The projection from longitude/latitude to pixel column/row of the image: the western edge
     * of {@link #bounds_} maps to column 0 and its north edge, even where it lies below south, to
     * row 0.
     *
     * @return the projection, or null if the image can't be made
     */
    public ScaleProjection getProjection()
    {
        PlanarImage image;
        try
        {
            image = getImage();
        }
        catch (InterruptedException ie)
        {
            // The interrupt status is restored, and the caller sees null as if no image could be
            // made.
            Thread.currentThread().interrupt();
            return null;
        }
        if (image == null)
        {
            return null;
        }
        // The extent runs from the west-south corner with width east minus west and height north
        // minus south. The height is negative when south lies above north.
        GeoExtent geog = new GeoExtent(bounds_.getWest(), bounds_.getSouth(),
            bounds_.getEast() - bounds_.getWest(), bounds_.getNorth() - bounds_.getSouth());
        // For bounds 110 to 160 east and an image 500 pixels wide, each column spans 0.1 degree.
        GeoExtent pixels = new GeoExtent(0, 0, image.getWidth(), image.getHeight());
        return new ScaleProjection(geog, pixels, true);
    }
}
