package au.jalrara.dmpl.plot.layers;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.DataLayer;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.proj.ScaleProjection;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.PlanarImage;

/**
 * A layer drawing a georeferenced raster image through the projection of its region. The image is
 * cut into cells of a few pixels; each cell's corners are taken to longitude/latitude by the
 * image's projection and then into the region, and the cell is drawn stretched between them.
 */
public class RasterDataLayer extends DataLayer
{
    /** Logger. */
    private static final Logger log__ = Logger.getLogger(RasterDataLayer.class.getName());

    /** The most cells along each side of the image. */
    private static final int CELLS__ = 64;

    /** The layer's name. */
    private final String name_;

    /** The image, or null for none. */
    private RasterImage image_;

    /** The projection from longitude/latitude to image pixels, or null. */
    private ScaleProjection projection_;

    /**
     * Create a layer.
     *
     * @param name the layer's name
     * @param image the image, or null to set one later
     * @param projection the projection from longitude/latitude to the image's pixel column and
     *        row, or null
     */
    public RasterDataLayer(String name, RasterImage image, ScaleProjection projection)
    {
        name_ = name;
        image_ = image;
        projection_ = projection;
    }

    /**
     * Show another image and draw again.
     *
     * @param image the image
     * @param projection the projection from longitude/latitude to its pixel column and row
     */
    public void setImage(RasterImage image, ScaleProjection projection)
    {
        image_ = image;
        projection_ = projection;
        markAsDirty();
    }

    /** {@inheritDoc} */
    @Override
    protected void draw(Graphics2D g, PlotRegion region)
    {
        // The fields are read once, so the null check and the drawing use the same image and
        // projection even if setImage runs meanwhile.
        RasterImage raster = image_;
        ScaleProjection projection = projection_;
        if (raster == null || projection == null)
        {
            return;
        }
        BufferedImage image;
        try
        {
            PlanarImage planar = raster.getImage();
            image = planar == null ? null : planar.getAsBufferedImage();
        }
        catch (InterruptedException ie)
        {
            // The interrupt status is restored and the layer is left undrawn.
            Thread.currentThread().interrupt();
            return;
        }
        if (image == null)
        {
            log__.log(Level.FINE, "No image for " + name_);
            return;
        }
        // Nearest neighbour keeps the image's pixels sharp when cells are stretched.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        int w = image.getWidth();
        int h = image.getHeight();
        // There are at most 64 cells per side, and never more than there are pixels. Every cell is
        // then at least one pixel wide and tall, and the divisors below are never zero.
        int nx = Math.min(CELLS__, w);
        int ny = Math.min(CELLS__, h);
        // Corner grids are indexed [row][column], with one more corner than cells each way.
        double[][] sx = new double[ny + 1][nx + 1];
        double[][] sy = new double[ny + 1][nx + 1];
        GeoPoint p = new GeoPoint();
        for (int j = 0; j <= ny; j++)
        {
            for (int i = 0; i <= nx; i++)
            {
                p.x = (double) w * i / nx;
                p.y = (double) h * j / ny;
                // The pixel corner becomes longitude/latitude, then region data coordinates, both
                // in place.
                projection.inverse(p, p);
                region.geogToData(p, p);
                sx[j][i] = region.toScreenX(p.x);
                sy[j][i] = region.toScreenY(p.y);
            }
        }
        Rectangle clip = g.getClipBounds();
        for (int j = 0; j < ny; j++)
        {
            // Integer division tiles the image with no gaps or overlaps. For h = 100 and ny = 64,
            // row 0 covers pixels 0 to 1, row 1 covers 1 to 3, and so on.
            int y0 = h * j / ny;
            int y1 = h * (j + 1) / ny;
            for (int i = 0; i < nx; i++)
            {
                int x0 = w * i / nx;
                int x1 = w * (i + 1) / nx;
                if (!isShown(sx, sy, i, j, clip))
                {
                    continue;
                }
                // The affine map taking the cell's top left, top right and bottom left pixel
                // corners to where they fall on the screen.
                double ax = (sx[j][i + 1] - sx[j][i]) / (x1 - x0);
                // ax and ay are the screen change per image pixel along the cell's top edge. bx
                // and by are the change per pixel down its left edge.
                double ay = (sy[j][i + 1] - sy[j][i]) / (x1 - x0);
                double bx = (sx[j + 1][i] - sx[j][i]) / (y1 - y0);
                double by = (sy[j + 1][i] - sy[j][i]) / (y1 - y0);
                // This maps pixel (x, y) of the cell to (ax*x + bx*y + sx, ay*x + by*y + sy). The
                // bottom-right corner is not used, so each cell is drawn as a parallelogram.
                AffineTransform at = new AffineTransform(ax, ay, bx, by, sx[j][i], sy[j][i]);
                // getSubimage shares the parent's pixel data, so no cell copies pixels.
                g.drawImage(image.getSubimage(x0, y0, x1 - x0, y1 - y0), at, null);
            }
        }
    }

    /**
     * Tell whether a cell is to be drawn.
     *
     * @param sx the screen columns of the cell corners
     * @param sy the screen rows of the cell corners
     * @param i the cell's column
     * @param j the cell's row
     * @param clip the area being drawn, or null for all
     * @return true if the corners are finite, the cell's east and west sides fall on the screen in
     *         the same order as in most of its row (not so where a projection wrapping around the
     *         world cuts the cell) and their box meets the clip
     */
    private static boolean isShown(double[][] sx, double[][] sy, int i, int j, Rectangle clip)
    {
        // The direction comes from the cell's top row of corners only. For a row at screen columns
        // 100, 110, 120, 5, 15, one cell of four runs backward. The row counts as forward, so the
        // cell from 120 to 5 is skipped.
        if (isReversed(sx[j])
            ? (sx[j][i + 1] > sx[j][i] || sx[j + 1][i + 1] > sx[j + 1][i])
            : (sx[j][i + 1] < sx[j][i] || sx[j + 1][i + 1] < sx[j + 1][i]))
        {
            return false;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int dj = 0; dj < 2; dj++)
        {
            for (int di = 0; di < 2; di++)
            {
                double x = sx[j + dj][i + di];
                double y = sy[j + dj][i + di];
                // A corner the projection can't place comes out as NaN or infinite, and its cell
                // is skipped.
                if (!Double.isFinite(x) || !Double.isFinite(y))
                {
                    return false;
                }
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        // The test uses the corners' bounding box. A null clip draws every remaining cell.
        return clip == null || (maxX >= clip.x && minX <= clip.x + clip.width
            && maxY >= clip.y && minY <= clip.y + clip.height);
    }

    /**
     * Tell whether screen columns mostly decrease along a row of cell corners.
     *
     * @param row the screen columns of a row of cell corners
     * @return true if more than half of the row's cells run right to left
     */
    private static boolean isReversed(double[] row)
    {
        int back = 0;
        for (int k = 0; k + 1 < row.length; k++)
        {
            if (row[k + 1] < row[k])
            {
                back++;
            }
        }
        // Strictly more than half is required, so a tie counts as forward. A row of 65 corners
        // needs 33 backward cells.
        return back * 2 > row.length - 1;
    }

    /** @return the layer's name */
    @Override
    public String toString()
    {
        return name_;
    }
}
