package au.jalrara.marine.echo.visualise;

import au.jalrara.dmpl.plot.primitives.DataLayerIterator;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Finds the parts of a loader's test frame, as its main built it (or DataView with the survey
 * loaders' program), and waits for a layer a load adds to the map.
 */
final class Frames
{
    private Frames()
    {
    }

    /** @return the showing frame with this title, waited for up to 20 s */
    static JFrame frame(String title) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            for (Frame f : Frame.getFrames())
            {
                if (title.equals(f.getTitle()) && f.isShowing())
                {
                    return (JFrame) f;
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("No frame " + title);
    }

    /** @return the first component of a type in a container */
    static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
            {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** @return the map region of the frame: the first region that has a map projection */
    static ProjectionPlotRegion region(Container c)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof PlotPanel)
            {
                for (Object region : ((PlotPanel) child).getPlotRegions())
                {
                    if (region instanceof ProjectionPlotRegion)
                    {
                        return (ProjectionPlotRegion) region;
                    }
                }
            }
            ProjectionPlotRegion found = child instanceof Container ? region((Container) child) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** @return the layers of a region of a type, once there are n of them (waited for up to 30 s) */
    static <T> List<T> layers(ProjectionPlotRegion region, Class<T> type, int n) throws InterruptedException
    {
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < 300 && found.size() < n; i++)
        {
            Thread.sleep(100);
            found.clear();
            for (DataLayerIterator it = region.getDataLayerIterator(); it.hasNext();)
            {
                Object layer = it.nextDataLayer();
                if (type.isInstance(layer))
                {
                    found.add(type.cast(layer));
                }
            }
        }
        return found;
    }

    /** @return the first layer of a region of a type that passes a test, waited for up to 30 s */
    static <T> T layer(ProjectionPlotRegion region, Class<T> type, Predicate<T> test) throws InterruptedException
    {
        for (int i = 0; i < 300; i++)
        {
            for (DataLayerIterator it = region.getDataLayerIterator(); it.hasNext();)
            {
                Object layer = it.nextDataLayer();
                if (type.isInstance(layer) && test.test(type.cast(layer)))
                {
                    return type.cast(layer);
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("No layer");
    }

    /**
     * Starts DataView as its main does, with the README program file of survey loaders, and
     * cancels the scene chooser it opens.
     *
     * @return the DataView shown
     */
    static DataView dataView() throws Exception
    {
        System.setProperty("DataView_program", new File("src/main/resources/survey-loaders.properties").getPath());
        try
        {
            SwingUtilities.invokeLater(() -> DataView.launchDataView(new String[0]));
            Views.choose("Load scene", null, null);
            for (int i = 0; i < 100; i++)
            {
                for (Frame f : Frame.getFrames())
                {
                    if (f.isShowing() && f instanceof JFrame && ((JFrame) f).getContentPane() instanceof DataView)
                    {
                        return (DataView) ((JFrame) f).getContentPane();
                    }
                }
                Thread.sleep(100);
            }
            throw new IllegalStateException("No DataView");
        }
        finally
        {
            System.clearProperty("DataView_program");
        }
    }
}
