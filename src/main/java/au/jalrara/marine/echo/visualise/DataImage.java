package au.jalrara.marine.echo.visualise;

import au.jalrara.app.ui.ScaledColourTable;
import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.plot.layers.RasterImage;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedImageAdapter;

/**
 * Extension of RasterImage class which converts data to colours before
 * displaying as an image. Note that creating such an image can be slow.
 */
public class DataImage extends RasterImage {
	protected int width_, height_;

	/**
	 * Constructs a new DataImage from the given data, covering the specified
	 * geographic bounds. NaN values are left transparent.
	 * 
	 * @param data
	 *            the data values to convert to colours, one array per row.
	 * @param bounds
	 *            the geographic bounds covered by the data.
	 * @param name
	 *            the name to give the image file.
	 * @param colour
	 *            the data to colour mapping.
	 */
	public DataImage(double[][] data, GeoBounds bounds, String name, ScaledColourTable colour) {
		// Expects a rectangular array with at least one row; row 0 sets the width.
		int height = height_ = data.length;
		int width = width_ = data[0].length;

		bounds_ = bounds;
		file_ = new File(name);

		int transparent[] = new int[4];

		// A NaN fails both comparisons, so it never changes max or min. Zero is excluded from min
		// but can still set max.
		if (colour.useDataRange()) {
			double max = -Double.MAX_VALUE;
			double min = Double.MAX_VALUE;

			for (int i = 0; i < data.length; i++) {
				for (int j = 0; j < data[i].length; j++) {
					if (data[i][j] > max) {
						max = data[i][j];
					}
					if (data[i][j] < min && data[i][j] != 0) {
						min = data[i][j];
					}
				}
			}

			colour.setRange(min, max);
		}

		BufferedImage bImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		WritableRaster wr = bImage.getRaster();

		// Four ints per pixel in ARGB raster band order. Without alpha, band 3 keeps the 255
		// written below.
		int samples[] = new int[width * height * 4];
		int size = (colour.hasAlpha() ? 4 : 3);

		int offset = 0;
		int pixelstride = 4;

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (!Double.isNaN(data[i][j])) {
					samples[offset + 3] = 255;
					byte sample[] = colour.getColourValues(data[i][j]);
					for (int k = 0; k < size; k++) {
						// A byte colour value is sign-extended, e.g. 200 arrives as -56. The
						// raster masks samples to 8 bits, which turns it back into 200.
						samples[k + offset] = sample[k];
					}
				} else {
					// Writes zero into all four bands, leaving the pixel fully transparent. Offset
					// is always a multiple of 4, so the mask does not move it.
					System.arraycopy(transparent, 0, samples, offset
							& (~1), 4);
				}
				offset += pixelstride;
			}
		}

		wr.setPixels(0, 0, width_, height_, samples);
		image_ = new RenderedImageAdapter(bImage);
	}

	public PlanarImage createImage() throws InterruptedException {
		return image_;
	}
}
