package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LayerLoaderTest
{
    /**
     * LayerLoader's main: picking the cruise leads to its one survey, worksheet, run and layer;
     * Load draws a line from each interval of the run to the next with the layer's index there,
     * the x/y plot shows each index as 10log10(SA) against depth, and picking the loaded layer
     * there shows its details up to its worksheet. The layer row is made by the test, as MariaDB rejects the layer insert of
     * ResultDir (the column offset is a reserved word there).
     */
    @Test
    public void mainDrawsLayerOnMapAndPlot() throws Exception
    {
        // Uses the same ERMS rows as IndicesLoaderTest.
        IndicesLoaderTest.run();

        LayerLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("Surveys", 20);
        try
        {
            Gui.pick(frame, "C1");
            Gui.pick(frame, "bottom");
            Gui.press(frame, "Load");
            PolylineDataLayer lines = Views.layer(Views.region(frame.getContentPane()), PolylineDataLayer.class,
                l -> l.getNumberSets() == 3);
            // Set 2 is interval 3, whose line ends at interval 4, -42.03.
            IndexInterval last = (IndexInterval) lines.getPolylineByIndex(new int[] {2, 0});
            assertEquals(1000, last.getSA(), 0);
            assertEquals(-42.03, last.ypoints[1], 1e-9);

            LayerLoader.Display display = Gui.all(frame.getContentPane(), LayerLoader.Display.class).get(0);
            // The plot fills after the map, so it is waited for.
            Gui.waitFor("the plot", 30, () -> display.displayPlotData_.getNumberSets() == 1);
            GeoPoint[] plotted = display.displayPlotData_.getPointSet(0).toArray();
            assertEquals(3, plotted.length);
            // 10log10(1000) = 30 against the interval's mean depth of 100.
            assertEquals(30, plotted[2].x, 1e-9);
            assertEquals(100, plotted[2].y, 1e-9);

            // A Swing selection, made on the event thread.
            SwingUtilities.invokeAndWait(() -> display.displayLayers_.setSelectedIndex(0));
            Gui.await("W1", 10);
        }
        finally
        {
            frame.dispose();
        }
    }
}
