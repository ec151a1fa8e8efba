package au.jalrara.marine.dataview;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.DataLayerIterator;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.test.Gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * For the tests: DataView started as its main starts it, scenes loaded into it, and the map of
 * DataView or of a loader's own window: its layers, clicks on it and its painting.
 */
public final class Views
{
    private Views()
    {
    }

    /**
     * Runs DataView's main, waits for its window and cancels the scene chooser it opens. A program
     * (-Dprogram=file) of an earlier start in this JVM is forgotten first.
     *
     * @param args the program's arguments (options and scene files)
     * @return the DataView shown
     */
    public static DataView start(String... args)
    {
        System.clearProperty("DataView_program");
        DataView.main(args);
        JFrame frame = (JFrame) Gui.window("DataView", 60);
        // main opens a Load scene chooser, which must be cancelled before the view can be used.
        Gui.press(Gui.window("Load scene", 60), "Cancel");
        // The DataView is the frame's content pane.
        return (DataView) frame.getContentPane();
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
            // The window holding the view is disposed, not the view.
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
        // The scene loads on the event thread. Loaders may go on in the background, hence settle.
        SwingUtilities.invokeAndWait(() -> view.load(scene));
        settle(view);
    }

    /**
     * Runs script commands in a DataView, as its -play option does, and waits for them.
     *
     * @param view the DataView
     * @param script the commands, one a line
     * @throws Exception if waiting is interrupted
     */
    public static void play(DataView view, String script) throws Exception
    {
        view.play(new ByteArrayInputStream(script.getBytes(StandardCharsets.US_ASCII)), new Properties());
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
        // Polls at most 200 × 50 ms = 10 s, then goes on without failing, even if loaders are
        // still busy.
        for (int i = 0; i < 200 && view.loadCount_ > 0; i++)
        {
            Thread.sleep(50);
        }
        // The first empty task lets queued events run. The second lets tasks that those events
        // queued, such as repaints, run too.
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
        // null when the view has no loader of that type.
        return null;
    }

    /**
     * A scene of one data set of a loader, as Save scene writes it: the loader's data sets, and
     * the data set's settings under the loader's class name and the data set's name.
     *
     * @param loader the loader's class
     * @param dataset the data set's name
     * @param settings names and values, in turn
     * @return the scene
     */
    public static Properties scene(Class<?> loader, String dataset, String... settings)
    {
        Properties scene = new Properties();
        scene.setProperty(loader.getName() + ".datasets", dataset);
        // Settings come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        // For CSVLoader, data set "stations" and name "path", the key is
        // "au.jalrara.marine.dataview.loaders.CSVLoader.stations.path".
        for (int i = 0; i < settings.length; i += 2)
        {
            scene.setProperty(loader.getName() + "." + dataset + "." + settings[i], settings[i + 1]);
        }
        return scene;
    }

    /**
     * @param loader a loader
     * @return the number of data sets it shows
     */
    public static int dataSetCount(AbstractDataLoader loader)
    {
        return loader.trackMap_.size();
    }

    /**
     * @param c a window's content, or a DataView
     * @return its map region: the first region of its plot panels that has a map projection
     */
    public static ProjectionPlotRegion region(Container c)
    {
        for (PlotPanel panel : Gui.all(c, PlotPanel.class))
        {
            for (Object region : panel.getPlotRegions())
            {
                if (region instanceof ProjectionPlotRegion)
                {
                    return (ProjectionPlotRegion) region;
                }
            }
        }
        // null when no panel has such a region.
        return null;
    }

    /**
     * Waits until a region holds n layers of a type.
     *
     * @param region the region
     * @param type the layers' type
     * @param n how many
     * @return the layers of that type
     */
    public static <T> List<T> layers(ProjectionPlotRegion region, Class<T> type, int n)
    {
        return Gui.waitFor(n + " " + type.getSimpleName(), 30, () -> {
            List<T> found = layersNow(region, type);
            // At least n, not exactly n. null means keep waiting.
            return found.size() >= n ? found : null;
        });
    }

    /**
     * Waits until a region holds a layer of a type that passes a test.
     *
     * @param region the region
     * @param type the layer's type
     * @param test the test
     * @return the first such layer
     */
    public static <T> T layer(ProjectionPlotRegion region, Class<T> type, Predicate<T> test)
    {
        return Gui.waitFor("a " + type.getSimpleName(), 30,
            () -> layersNow(region, type).stream().filter(test).findFirst().orElse(null));
    }

    /**
     * Reads the layers once, without waiting.
     */
    private static <T> List<T> layersNow(ProjectionPlotRegion region, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (DataLayerIterator it = region.getDataLayerIterator(); it.hasNext();)
        {
            Object layer = it.nextDataLayer();
            if (type.isInstance(layer))
            {
                found.add(type.cast(layer));
            }
        }
        return found;
    }

    /**
     * Zooms a map in to 2 m a pixel around a place, then clicks there, as a user does.
     *
     * @param region the map
     * @param place where to click
     */
    public static void click(ProjectionPlotRegion region, LatLong place)
    {
        GeoPoint centre = new GeoPoint();
        region.geogToData(place, centre);
        // The screen point is taken after this zoom, so it matches the map as it will be clicked.
        Gui.onEdt(() -> region.setExtent(SwingConstants.CENTER, centre, 2));
        GeoPoint at = region.geogToScreen(place);
        click(region.getPlotPanel().getDrawingComponent(), (int) Math.round(at.x), (int) Math.round(at.y));
    }

    /**
     * Clicks a component at a point.
     *
     * @param c the component
     * @param x across
     * @param y down
     */
    public static void click(Component c, int x, int y)
    {
        // Only a MOUSE_CLICKED event is sent, with no press or release: no modifiers, one click,
        // not a popup trigger.
        Gui.onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
            x, y, 1, false)));
    }

    /**
     * @param view a DataView
     * @param lon a longitude
     * @param lat a latitude
     * @return where that point lies on the painted map
     */
    public static Point screen(DataView view, double lon, double lat)
    {
        // The region's screen point converted to device pixels, as the painted image has them.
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
        // Painted on the event thread, at the component's current size.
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
                // A pixel counts only if each of its three 8-bit channels is within 48 of the
                // colour's; alpha is not compared. For example, 0xc0f0c0 differs from 0xccffcc by
                // 12, 15 and 12, so it counts.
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
}
