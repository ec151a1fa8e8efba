package au.jalrara.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Icons are found along the registered paths, then among the shipped images; a missing one is
 * null, which GPSLoader and DatabaseLoader fall back on.
 */
public class GUIUtilitiesTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * A file in a registered folder, a shipped image, and a name found nowhere.
     * @throws Exception on failure
     */
    @Test
    public void findsImagesAlongThePaths() throws Exception {
        File dir = tmp_.newFolder("icons");
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB), "png",
            new File(dir, "centerfish.png"));
        // Before its folder is registered the file is not found, and the result is null rather
        // than an exception.
        assertNull(GUIUtilities.getImageIcon("centerfish.png", "Fish"));
        GUIUtilities.addImagePath(dir.getPath(), true);
        // A width of 5 shows the icon came from the image just written in the registered folder.
        assertEquals(5, GUIUtilities.getImageIcon("centerfish.png", "Fish").getIconWidth());
        assertEquals("Fish", GUIUtilities.getImageIcon("centerfish.png", "Fish").getDescription());
        // No registered folder holds this name, so it must come from the shipped images.
        assertNotNull(GUIUtilities.getImageIcon("centership.png", "Center on ship"));
        // A name found nowhere gives null.
        assertNull(GUIUtilities.getImageIcon("centernone.png", "None"));
    }
}
