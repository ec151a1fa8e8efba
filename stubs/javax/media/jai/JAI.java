/*
 * Stand-in for Java Advanced Imaging (javax.media.jai), which no package registry serves.
 * Only the operations that this project calls, "fileload" and "filestore", done through
 * javax.imageio.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Runs the image operations "fileload" and "filestore" (stand-in for JAI).
 */
public final class JAI {

    private JAI() {
    }

    /**
     * Loads an image file: operation "fileload" with the file's path.
     * @param operation must be "fileload"
     * @param path the image file
     * @return the loaded image
     */
    public static RenderedOp create(String operation, Object path) {
        if (!"fileload".equalsIgnoreCase(operation)) {
            throw new IllegalArgumentException("Unsupported operation " + operation);
        }
        try {
            BufferedImage image = ImageIO.read(new File(path.toString()));
            if (image == null) {
                throw new IllegalArgumentException("No reader for " + path);
            }
            return new RenderedOp(image);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Stores an image: operation "filestore" with the image, the file name and the format name.
     * @param operation must be "filestore"
     * @param image the BufferedImage to write
     * @param file the file's path
     * @param format the image format, such as "PNG" or "TIFF"
     * @param param encoding parameters, ignored
     * @return the stored image
     */
    public static RenderedOp create(String operation, Object image, Object file, Object format,
        Object param) {
        if (!"filestore".equalsIgnoreCase(operation)) {
            throw new IllegalArgumentException("Unsupported operation " + operation);
        }
        // Only a BufferedImage is taken, where JAI accepts any RenderedImage, and the encoding
        // parameters are ignored, unlike JAI.
        BufferedImage source = (BufferedImage) image;
        try {
            if (!ImageIO.write(source, format.toString(), new File(file.toString()))) {
                throw new IllegalArgumentException("No writer for " + format);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return new RenderedOp(source);
    }
}
