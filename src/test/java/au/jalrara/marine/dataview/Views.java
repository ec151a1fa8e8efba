package au.jalrara.marine.dataview;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.util.Screen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * For the tests: a DataView built as its main builds it, scenes loaded into it, its map painted,
 * and answers to its file dialogs.
 */
public final class Views
{
    private Views()
    {
    }

    /**
     * Builds a DataView with the basic loaders, as main does without a program, in a shown frame.
     *
     * @return the DataView
     * @throws Exception if it can't be built
     */
    public static DataView open() throws Exception
    {
        final DataView[] view = new DataView[1];
        SwingUtilities.invokeAndWait(() -> {
            DataView.setDefaults(new String[0]);
            view[0] = new DataView();
            DataView.basic(view[0]);
            JFrame frame = new JFrame(DataView.title__);
            frame.setContentPane(view[0]);
            frame.setJMenuBar(view[0].getMenuBar());
            frame.setSize(1000, 700);
            frame.setVisible(true);
        });
        return view[0];
    }

    /**
     * Closes the frame of a DataView.
     *
     * @param view the DataView
     */
    public static void close(DataView view)
    {
        if (view != null)
        {
            SwingUtilities.getWindowAncestor(view).dispose();
        }
    }

    /**
     * Loads a scene as File › Load scene does, and waits until every loader has finished.
     *
     * @param view the DataView
     * @param scene the scene
     * @throws Exception if waiting is interrupted
     */
    public static void load(DataView view, Properties scene) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> view.load(scene));
        settle(view);
    }

    /**
     * Waits until no loader of a DataView is loading and the event queue has run.
     *
     * @param view the DataView
     * @throws Exception if waiting is interrupted
     */
    public static void settle(DataView view) throws Exception
    {
        for (int i = 0; i < 200 && view.loadCount_ > 0; i++)
        {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * @param view the DataView
     * @param type the loader's class
     * @return the DataView's loader of that class
     */
    public static <T> T loader(DataView view, Class<T> type)
    {
        for (DataLoader loader : view.loaders_)
        {
            if (type.isInstance(loader))
            {
                return type.cast(loader);
            }
        }
        return null;
    }

    /**
     * @param loader a loader
     * @return the number of data sets it shows
     */
    public static int layers(AbstractDataLoader loader)
    {
        return loader.trackMap_.size();
    }

    /**
     * @param loader a loader
     * @return the first data set it shows
     */
    public static Object first(AbstractDataLoader loader)
    {
        return loader.trackMap_.keySet().iterator().next();
    }

    /**
     * @param view a DataView
     * @return its map region
     */
    public static ProjectionPlotRegion region(DataView view)
    {
        return view.region_;
    }

    /**
     * @param view a DataView
     * @param lon a longitude
     * @param lat a latitude
     * @return where that point lies on the painted map
     */
    public static Point screen(DataView view, double lon, double lat)
    {
        return Screen.toDevice(view.region_.geogToScreen(new GeoPoint(lon, lat)));
    }

    /**
     * Paints the map of a DataView.
     *
     * @param view the DataView
     * @return the map as painted
     * @throws Exception if painting is interrupted
     */
    public static BufferedImage paint(DataView view) throws Exception
    {
        Component map = view.region_.getDrawingComponent();
        BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(),
            BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> map.paint(image.getGraphics()));
        return image;
    }

    /**
     * @param image an image
     * @param rgb a colour
     * @return the number of pixels of about that colour (lines are drawn smoothed)
     */
    public static int count(BufferedImage image, int rgb)
    {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                int near = 1;
                for (int shift = 0; shift < 24; shift += 8)
                {
                    int d = ((image.getRGB(x, y) >> shift) & 0xff) - ((rgb >> shift) & 0xff);
                    near &= Math.abs(d) <= 48 ? 1 : 0;
                }
                n += near;
            }
        }
        return n;
    }

    /**
     * Answers the file dialog with the given title, as a user would.
     *
     * @param title the dialog's title
     * @param file the file to choose, or null to cancel
     * @param filter the start of the description of the file type to pick, or null
     * @throws Exception if no such dialog shows
     */
    public static void choose(String title, File file, String filter) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                {
                    JFileChooser chooser = (JFileChooser) find(w, JFileChooser.class::isInstance);
                    SwingUtilities.invokeAndWait(() -> {
                        for (FileFilter f : chooser.getChoosableFileFilters())
                        {
                            if (filter != null && f.getDescription().startsWith(filter))
                            {
                                chooser.setFileFilter(f);
                            }
                        }
                        if (file == null)
                        {
                            chooser.cancelSelection();
                        }
                        else
                        {
                            chooser.setSelectedFile(file);
                            chooser.setSelectedFiles(new File[] {file});
                            chooser.approveSelection();
                        }
                    });
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog " + title);
    }

    /**
     * @param c a container
     * @param test the test
     * @return the first component within that passes the test, or null
     */
    public static Component find(Container c, Predicate<Component> test)
    {
        for (Component child : c.getComponents())
        {
            Component found = test.test(child) ? child
                : child instanceof Container ? find((Container) child, test) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
