/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no package registry serves.
 * Only the members that this project calls.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * The image that an operation of {@link JAI#create} gives (stand-in for JAI's RenderedOp).
 */
public class RenderedOp extends PlanarImage {

    /**
     * @param image the result of the operation
     */
    RenderedOp(BufferedImage image) {
        // This holds a finished image, whereas JAI's RenderedOp renders lazily.
        super(image);
    }
}
