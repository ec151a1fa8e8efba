package au.jalrara.app.ui;

import java.awt.Image;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * A window that shows an image, scrolling when it is larger than the window.
 * Closing it disposes the window only.
 */
public class ImageFrame extends JFrame
{
    /**
     * Creates the window, sized to the image up to 800 by 600 pixels.
     *
     * @param image the image to show
     * @param title the window title
     */
    public ImageFrame(Image image, String title)
    {
        super(title);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JScrollPane scroll = new JScrollPane(new JLabel(new ImageIcon(image)));
        getContentPane().add(scroll);
        // pack sizes the window to the whole image first.
        pack();
        // Larger images are capped at 800 by 600 and scroll. Smaller ones keep their packed size.
        setSize(Math.min(getWidth(), 800), Math.min(getHeight(), 600));
    }
}
