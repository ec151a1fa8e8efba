package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.DataLayerIterator;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.test.DataViews;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.util.Properties;
import java.util.function.ToIntFunction;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** @return the first layer of a type in the region with some data, waited for up to 30 s */
    static <T> T layer(ProjectionPlotRegion region, Class<T> type, ToIntFunction<T> sets) throws InterruptedException
    {
        for (int i = 0; i < 300; i++)
        {
            for (DataLayerIterator it = region.getDataLayerIterator(); it.hasNext();)
            {
                Object layer = it.nextDataLayer();
                if (type.isInstance(layer) && sets.applyAsInt(type.cast(layer)) > 0)
                {
                    return type.cast(layer);
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("No " + type.getSimpleName());
    }

    /**
     * In DataView's Database tab a query by connection name is shown as points, as a track and
     * as a table; a click on a point shows its row, and the image link of a path shows the image.
     */
    @Test
    public void dataViewShowsQueryAsPointsTrackTableAndImage() throws Exception
    {
        File png = new File(tmp_.getRoot(), "grab.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        Connection conn = Db.connect("video");
        Db.clear(conn, "photos");
        Db.exec(conn, "insert into photos (name, latitude, longitude, path) values ('a', -42.0, 147.5, ?),"
            + " ('b', -42.5, 148.0, ?), ('c', -43.0, 148.5, ?)", png.getPath(), png.getPath(), png.getPath());

        Window frame = DataViews.start();
        try
        {
            DatabaseLoader loader = Gui.all(frame, DatabaseLoader.class).get(0);
            String query = "select name, latitude, longitude, path from photos order by name";
            Properties scene = new Properties();
            String ident = DatabaseLoader.class.getName();
            scene.setProperty(ident + ".datasets", "pts,tab");
            for (String set : new String[] {"pts", "trk", "tab"})
            {
                scene.setProperty(ident + "." + set + ".connect", "video");
                scene.setProperty(ident + "." + set + ".query", query);
                scene.setProperty(ident + "." + set + ".latitude", "latitude");
                scene.setProperty(ident + "." + set + ".longitude", "longitude");
                scene.setProperty(ident + "." + set + ".variable", "");
            }
            scene.setProperty(ident + ".trk.layer", "" + DatabaseLoader.SHOW_TRACK);
            scene.setProperty(ident + ".tab.layer", "" + DatabaseLoader.SHOW_TABLE);
            DatabaseLoader.Display display = (DatabaseLoader.Display) loader.getDisplay();
            loader.load(scene);

            JTable table = Gui.all(Gui.window("Query results", 30), JTable.class).get(0);
            assertEquals("b", table.getValueAt(1, 0));
            ProjectionPlotRegion region = null;
            for (PlotPanel panel : Gui.all(frame, PlotPanel.class))
            {
                region = region == null && panel.getPlotRegions()[0] instanceof ProjectionPlotRegion
                    ? (ProjectionPlotRegion) panel.getPlotRegions()[0] : region;
            }
            assertEquals(3, layer(region, GeogPointDataLayer.class, GeogPointDataLayer::getNumberSets).getNumberSets());

            GeoPoint at = region.geogToScreen(new LatLong(148.0, -42.5));
            Component canvas = region.getDrawingComponent();
            SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, (int) Math.round(at.x), (int) Math.round(at.y), 1, false)));
            for (int i = 0; i < 100 && display.valueField_ == null; i++)
            {
                Thread.sleep(100);
            }
            assertEquals("b", display.valueField_[0].getText());
            SwingUtilities.invokeAndWait(() -> Gui.all(display, DatabaseLoader.Display.ImageButton.class).get(3).doClick());
            assertNotNull(display.imageLabel_.getIcon());

            scene.setProperty(ident + ".datasets", "trk");
            loader.load(scene);
            assertEquals(3, layer(region, GeogPolylineDataLayer.class, GeogPolylineDataLayer::getNumberSets)
                .getPolylineSet(0).getPolyline(0).numberPoints());
        }
        finally
        {
            for (Window w : Window.getWindows())
            {
                w.dispose();
            }
        }
    }
}
