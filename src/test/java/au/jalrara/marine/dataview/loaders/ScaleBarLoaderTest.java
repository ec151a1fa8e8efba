/*
 * Checks that scale bars from a scene are drawn, and that saving and reloading keeps the fixed bar
 * tied to map coordinates and the floating bar tied to the view. The test paints, saves, clears,
 * reloads and then zooms far away, where only the floating bar should still show.
 */
package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;

import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ScaleBarLoaderTest
{
    /**
     * DataView's Scalebar tab draws a fixed bar at its place and a floating one that follows the
     * view, and a saved scene brings the floating bar back as floating and vertical.
     */
    @Test
    public void savedSceneKeepsFixedAndFloatingBars() throws Exception
    {
        // Scene keys are the loader's class name, a dot, the data set name, a dot and the setting;
        // datasets lists the names fixed and float.
        String id = ScaleBarLoader.class.getName() + ".";
        Properties scene = new Properties();
        scene.setProperty(id + "datasets", "fixed,float");
        scene.setProperty(id + "fixed.latitude", "-42");
        scene.setProperty(id + "fixed.longitude", "147");
        scene.setProperty(id + "fixed.scale", "100");
        scene.setProperty(id + "fixed.colour", "ff0000");
        // Unlike the fixed bar's map position -42, 147 and scale 100, the floating bar's values
        // are all below one.
        scene.setProperty(id + "float.latitude", "0.5");
        scene.setProperty(id + "float.longitude", "0.2");
        scene.setProperty(id + "float.scale", "0.2");
        scene.setProperty(id + "float.colour", "0000ff");
        scene.setProperty(id + "float.direction", "vertical");
        scene.setProperty(id + "float.location", "floating");
        scene.setProperty(id + "float.size", "floating");

        DataView view = Views.start();
        try
        {
            Views.play(view, "0 zoom -38 -46 140 154\n");
            Views.load(view, scene);
            ScaleBarLoader loader = Views.loader(view, ScaleBarLoader.class);
            // Each colour is counted in a fresh paint; over 20 pixels of red or blue shows that
            // bar was drawn.
            assertTrue("fixed bar", Views.count(Views.paint(view), 0xff0000) > 20);
            assertTrue("floating bar", Views.count(Views.paint(view), 0x0000ff) > 20);

            Properties saved = new Properties();
            // Saving into an empty Properties captures what the loader now holds, so the reload
            // below tests the saved form rather than the hand-written scene.
            loader.save(saved);
            // Clearing the view on the event thread means the two data sets counted after
            // reloading come from the saved properties.
            SwingUtilities.invokeAndWait(view::clear);
            Views.load(view, saved);
            assertEquals(2, Views.dataSetCount(loader));
            // Latitudes 10 to -10 and longitudes 100 to 120 leave the fixed bar at -42, 147 off
            // the map, while the floating bar must still be drawn.
            Views.play(view, "0 zoom 10 -10 100 120\n");
            assertEquals("fixed bar out of view", 0, Views.count(Views.paint(view), 0xff0000));
            assertTrue("floating bar follows", Views.count(Views.paint(view), 0x0000ff) > 20);
        }
        finally
        {
            Views.close(view);
        }
    }
}
