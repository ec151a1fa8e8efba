package au.jalrara.app.ui.symbols;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageIO;

/**
 * A symbol drawn from an image file, scaled to the symbol size. Its name is
 * the image path, so a saved scene finds it again through
 * {@link SampleSymbols#getSymbol(String)}.
 */
public class ImageSymbol extends Symbol
{
    private static final Logger logger__ = Logger.getLogger(ImageSymbol.class.getName());

    /** Symbols already read, by path. */
    private static final Map<String, ImageSymbol> cache__ = new HashMap<String, ImageSymbol>();

    private final String path_;
    private final BufferedImage image_;

    private ImageSymbol(String path, BufferedImage image)
    {
        path_ = path;
        image_ = image;
    }

    /**
     * Gives the symbol for an image file, reading it on first use.
     *
     * @param imagePath the path of the image file
     * @return the symbol, or null if the image cannot be read
     */
    public static synchronized Symbol getSymbol(String imagePath)
    {
        if (imagePath == null)
        {
            return null;
        }
        ImageSymbol s = cache__.get(imagePath);
        if (s == null)
        {
            try
            {
                BufferedImage image = ImageIO.read(new File(imagePath));
                // ImageIO.read gives null, not an exception, when no reader knows the file's
                // format.
                if (image == null)
                {
                    return null;
                }
                s = new ImageSymbol(imagePath, image);
                cache__.put(imagePath, s);
            }
            catch (IOException e)
            {
                logger__.log(Level.FINE, "Cannot read symbol image " + imagePath, e);
                return null;
            }
        }
        return s;
    }

    /**
     * Gives the symbol for a name if the name is the path of a readable image file.
     */
    static Symbol find(String name)
    {
        // Checked first so that names which are not files, such as symbol names, are not read and
        // logged as failures.
        if (!new File(name).isFile())
        {
            return null;
        }
        return getSymbol(name);
    }

    /**
     * Draws the image centred on the point, its larger side {@code size} pixels.
     */
    public void draw(Graphics g, int x, int y, int size)
    {
        int w = image_.getWidth();
        int h = image_.getHeight();
        // The larger side becomes size. A 40 by 20 image at size 10 scales by 0.25 to 10 by 5. The
        // max of 1 guards against an empty image.
        double scale = (double)size / Math.max(1, Math.max(w, h));
        int sw = Math.max(1, (int)Math.round(w * scale));
        int sh = Math.max(1, (int)Math.round(h * scale));
        // No observer is needed because a BufferedImage is already fully loaded.
        g.drawImage(image_, x - sw / 2, y - sh / 2, sw, sh, null);
    }

    /**
     * @return the image path
     */
    public String toString()
    {
        return path_;
    }
}
