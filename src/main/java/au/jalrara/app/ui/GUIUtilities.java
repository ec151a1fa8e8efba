package au.jalrara.app.ui;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import javax.swing.ImageIcon;

/**
 * Finds icon images along a list of search paths.
 * <p>
 * Each path registered with {@link #addImagePath(String, boolean)} is tried in
 * the order added, as a directory on disk and as a folder on the class path;
 * the folder {@code images} on the class path, where the program's own images
 * are, and the bare name on the class path are tried last.
 */
public final class GUIUtilities
{
    private static final Logger logger__ = Logger.getLogger(GUIUtilities.class.getName());

    /** The registered search paths, in search order. */
    private static final List<String> paths__ = new ArrayList<String>();

    private GUIUtilities()
    {
    }

    /**
     * Adds a place to look for images. A path already added is not added again.
     *
     * @param path a directory (relative to the working directory, or absolute),
     *        or a folder on the class path such as {@code "images"}
     * @param classPath not used: the path is always looked for on the class path
     *        as well as on disk (every caller passes true)
     */
    public static synchronized void addImagePath(String path, boolean classPath)
    {
        // Paths are compared as strings, so two spellings of the same directory are both kept.
        if (paths__.contains(path))
        {
            return;
        }
        paths__.add(path);
        logger__.fine("Image path " + path);
    }

    /**
     * Finds an image along the search paths.
     *
     * @param name the file name of the image, e.g. {@code "zoom_in.gif"}
     * @param description the icon's description
     * @return the icon, or null if no image of that name is found
     */
    public static synchronized ImageIcon getImageIcon(String name, String description)
    {
        ClassLoader cl = GUIUtilities.class.getClassLoader();
        for (String path : paths__)
        {
            // A relative path is resolved against the working directory. Within each path the disk
            // is tried before the class path.
            File file = new File(path, name);
            if (file.isFile())
            {
                return new ImageIcon(file.getPath(), description);
            }
            // Class path resource names always use "/", whatever the platform.
            URL url = cl.getResource(path + "/" + name);
            if (url != null)
            {
                return new ImageIcon(url, description);
            }
        }
        // Then the images shipped with the program, and the bare name, on the class path.
        URL url = cl.getResource("images/" + name);
        if (url == null)
        {
            url = cl.getResource(name);
        }
        if (url != null)
        {
            return new ImageIcon(url, description);
        }
        logger__.fine("No image " + name);
        // Callers get null, not an exception, when no image is found.
        return null;
    }
}
