/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no package registry serves.
 * Only the members that this project calls; images are held as java.awt.image.BufferedImage.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * An image held in memory (stand-in for JAI's PlanarImage).
 */
public abstract class PlanarImage {

    /** The image's pixels, or null once disposed. */
    protected BufferedImage image_;

    /**
     * Holds an image.
     * @param image the image
     */
    protected PlanarImage(BufferedImage image) {
        image_ = image;
    }

    /**
     * @return the image as a BufferedImage
     */
    public BufferedImage getAsBufferedImage() {
        // This gives the held image itself, unlike JAI, which returns a copy.
        return image_;
    }

    /**
     * @return the width in pixels
     */
    public int getWidth() {
        return image_.getWidth();
    }

    /**
     * @return the height in pixels
     */
    public int getHeight() {
        return image_.getHeight();
    }

    /**
     * Releases the pixels.
     */
    public void dispose() {
        if (image_ != null) {
            image_.flush();
        }
        image_ = null;
    }
}
