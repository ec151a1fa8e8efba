/*
 * Tests ProjectionPlotRegion on a Mercator projection about 150 E inside a PlotPanel: the extent
 * it shows, fitting to axis extents, converting between screen and geographic points, and the
 * drawing order and listener events of data layers. setUp builds the region, records every
 * listener call into events through a dynamic proxy, and sizes the drawing component to 400 by 200
 * pixels. Each test therefore starts from the same view, and the numbers it checks follow from
 * that size.
 */
package au.jalrara.dmpl.plot.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.proj.EastNorth;
import au.jalrara.dmpl.proj.Mercator;
import au.jalrara.dmpl.util.Screen;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.Before;
import org.junit.Test;

public class ProjectionPlotRegionTest {

    private ProjectionPlotRegion region;
    private Component drawing;
    /** Listener calls as "method layer", and layers drawn, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * Names of layers in the order their draw methods ran during a paint.
     */
    private final List<String> drawn = new ArrayList<>();

    /**
     * The returned layer adds its name to drawn each time it draws. Its toString gives the name,
     * so event strings and iterator order read as layer names.
     */
    private DataLayer layer(String name) {
        return new DataLayer() {
            @Override
            protected void draw(Graphics2D g, PlotRegion r) {
                drawn.add(name);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        PlotPanel panel = new PlotPanel();
        // The view is centred at easting 0, northing -3e6, and is 45e6 metres wide.
        region = new ProjectionPlotRegion(panel, new Mercator(150), new EastNorth(0, -3e6), 45e6,
            true, false);
        panel.addPlotRegion(region);
        // The proxy handles every PlotRegionListener method alike, recording "methodName layer".
        // It takes args[0] as a PlotRegionEvent, whose layer is null for extent changes.
        region.addPlotRegionListener((PlotRegionListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {PlotRegionListener.class},
            (proxy, method, args) -> events.add(method.getName() + " "
                + ((PlotRegionEvent) args[0]).getDataLayer())));
        drawing = panel.getDrawingComponent();
        drawing.setSize(400, 200);
        // An empty invokeAndWait returns only after events already queued on the event thread have
        // run, the resize from setSize among them, so the region knows its size before a test
        // reads its extent.
        SwingUtilities.invokeAndWait(() -> { }); // let the resize event arrive
    }

    /** The width given is shown once the size is known; a fit shows the box, centred. */
    @Test
    public void fitsTheViewToExtents() {
        GeoExtent e = region.getExtent();
        // A width of 45e6 centred on x 0 starts at x = -22.5e6.
        assertEquals(-22.5e6, e.x, 1);
        assertEquals(45e6, e.width, 1);
        assertEquals(-3e6, e.getCenterY(), 1);

        events.clear();
        // x spans 2e6 m over 400 pixels, which gives 5000 m a pixel. At that scale 200 pixels
        // cover 1e6 m, more than the 0.5e6 y span, so x sets the scale and y is centred at
        // -4.75e6.
        region.fitToExtents(new AxisExtent(1e6, 3e6), new AxisExtent(-5e6, -4.5e6));
        e = region.getExtent();
        assertEquals(1e6, e.x, 1);
        assertEquals(2e6, e.width, 1);
        assertEquals(-4.75e6, e.getCenterY(), 1); // x decides the scale, y is centred
        assertEquals(1e6, e.height, 1);
        assertEquals(5000, region.getScaleFactor(), 1e-6);
        // A fit fires only extentChanged, with no layer in the event.
        assertEquals(Arrays.asList("extentChanged null"), events);

        // With zero x span the y span sets the scale: 1e6 m over 200 pixels is 5000 m a pixel,
        // centred at -4.5e6.
        region.fitToExtents(new AxisExtent(1e6, 1e6), new AxisExtent(-5e6, -4e6));
        assertEquals("a north-south track fits by its height", -4.5e6, region.getExtent().getCenterY(), 1);
        try {
            region.fitToExtents(new AxisExtent(1e6, 1e6), new AxisExtent(0, 0));
            fail("an empty extent is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Screen to longitude/latitude and back lands on the same pixel. */
    @Test
    public void screenToGeographicAndBack() {
        // Both spans give 10000 m a pixel (4e6/400 and 2e6/200), so the view is centred exactly on
        // (0, -5e6).
        region.fitToExtents(new AxisExtent(-2e6, 2e6), new AxisExtent(-6e6, -4e6));
        GeoPoint lonlat = region.geogFromScreen(new GeoPoint(123, 45));
        GeoPoint back = region.geogToScreen(lonlat);
        assertEquals(123, back.x, 1e-6);
        assertEquals(45, back.y, 1e-6);
        // a mouse point, through Screen, comes back as the same device point
        Point mouse = new Point(123, 45);
        // Screen.toLogical and Screen.toDevice convert between mouse pixels and the region's
        // screen coordinates, so the full round trip must return the same Point.
        assertEquals(mouse, Screen.toDevice(region.geogToScreen(region.geogFromScreen(Screen.toLogical(mouse)))));
        // Pixel (200, 100) is the centre of the 400 by 200 component, so it maps to the fitted
        // centre, which lies on the 150 E central meridian.
        GeoPoint centre = region.fromScreen(new GeoPoint(200, 100));
        assertEquals(0, centre.x, 1e-6);
        assertEquals(-5e6, centre.y, 1e-6);
        assertEquals(150, region.geogFromScreen(new GeoPoint(200, 100)).x, 1e-9);
    }

    /** Layers draw by level, then in the order added; raising swaps with the layer above. */
    @Test
    public void drawsLayersInLevelOrder() throws Exception {
        DataLayer data = layer("data");
        DataLayer coast = layer("coast");
        DataLayer click = layer("click");
        DataLayer track = layer("track");
        // At stable level 0, data (no level given) and track both sit at level 0, in the order
        // added. Coast at -1 draws before them and click at 1 draws after.
        region.setStableLevel(0);
        region.addDataLayer(data);
        region.addDataLayer(click, 1);
        region.addDataLayer(coast, -1);
        region.addDataLayer(track, region.getStableLevel());
        // Painting into an offscreen image runs each layer's draw, which fills drawn in paint
        // order.
        drawing.paint(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB).createGraphics());
        assertEquals(Arrays.asList("coast", "data", "track", "click"), drawn);

        // Raising data swaps it with track, the next layer above, which gives track, data, click
        // once coast is gone. Raising click, already on top, changes nothing and fires no event.
        region.raiseDataLayer(data);
        region.raiseDataLayer(click); // already on top
        region.removeDataLayer(coast);
        List<String> order = new ArrayList<>();
        for (DataLayerIterator i = region.getDataLayerIterator(); i.hasNext();) {
            order.add(i.nextDataLayer().toString());
        }
        assertEquals(Arrays.asList("track", "data", "click"), order);
        assertFalse(region.contains(coast));
        // Removing a layer also clears the layer's link back to its region.
        assertEquals(null, coast.getPlotRegion());
        // Starting the sublist at the first added layer drops events fired earlier, such as extent
        // changes from setUp.
        assertEquals(Arrays.asList("dataLayerAdded data", "dataLayerAdded click",
            "dataLayerAdded coast", "dataLayerAdded track", "dataLayerRaised data",
            "dataLayerRemoved coast"), events.subList(events.indexOf("dataLayerAdded data"),
            events.size()));
    }
}
