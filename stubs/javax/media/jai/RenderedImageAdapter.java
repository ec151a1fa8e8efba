/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no package registry serves.
 * Only the members that this project calls.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Wraps a rendered image as a PlanarImage (stand-in for JAI's RenderedImageAdapter).
 */
public class RenderedImageAdapter extends PlanarImage {

    /**
     * @param image the image to wrap
     */
    public RenderedImageAdapter(BufferedImage image) {
        // Only a BufferedImage is taken, unlike JAI's RenderedImage.
        super(image);
    }
}
