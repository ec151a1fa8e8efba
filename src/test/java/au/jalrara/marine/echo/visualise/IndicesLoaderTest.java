package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.app.ui.DoubleSpinner;
import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.Timestamp;

import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class IndicesLoaderTest
{
    /**
     * Makes the ERMS rows of one run (51) of worksheet W1 (38 kHz) of survey S1 of cruise C1: four
     * intervals 0.01 degree apart going south from 42 S 147.5 E, and a layer 'bottom' (61) with
     * the indices of the first three, of sa (and SA*) 10, 100 and 1000.
     *
     * @return the ERMS connection
     * @throws Exception on a database error
     */
    public static Connection run() throws Exception
    {
        Connection conn = Db.connect("ERMS");
        Db.clear(conn, "cruises", "surveys", "class_worksheets", "frequencies", "worksheet_frequency", "runs",
            "layers", "intervals", "indices");
        Db.exec(conn, "insert into cruises (cruise_id, cruise_label) values (1, 'C1')");
        Db.exec(conn, "insert into surveys (survey_id, cruise_id, survey_label) values (11, 1, 'S1')");
        Db.exec(conn, "insert into class_worksheets (cw_id, survey_id, cw_label, cw_data_channel) values (41, 11, 'W1', 1)");
        Db.exec(conn, "insert into frequencies (frequency_id, frequency_khz) values (7, 38)");
        Db.exec(conn, "insert into worksheet_frequency (worksheet, frequency_id) values (41, 7)");
        Db.exec(conn, "insert into runs (run_id, run_date, run_cw_id, run_user) values (51, ?, 41, 'tester')",
            Timestamp.valueOf("2024-03-05 14:07:09"));
        Db.exec(conn, "insert into layers (layer_id, run_id, label, code, layer_start, layer_end, sublayers, quality)"
            + " values (61, 51, 'bottom', 'B', 0, 10, 1, 1)");
        for (int i = 1; i <= 4; i++)
        {
            Db.exec(conn, "insert into intervals (run_id, interval_id, time, latitude, longitude, mean_depth, quality)"
                + " values (51, ?, ?, ?, 147.5, 100, 1)", i, new Timestamp(1709647200000L + i * 60000L), -42.0 - (i - 1) * 0.01);
        }
        for (int i = 1; i <= 3; i++)
        {
            Db.exec(conn, "insert into indices (layer_id, interval_id, sub_layer, sa, sa_, pings, quality)"
                + " values (61, ?, 0, ?, ?, 20, 1)", i, Math.pow(10, i), Math.pow(10, i));
        }
        return conn;
    }

    private static void bound(JFrame frame, String which, double value) throws Exception
    {
        for (DoubleSpinner spinner : Gui.all(frame.getContentPane(), DoubleSpinner.class))
        {
            if (spinner.getToolTipText().startsWith(which))
            {
                SwingUtilities.invokeAndWait(() -> spinner.setValue(value));
            }
        }
    }

    /**
     * Zooms the map in to 2 m a pixel around a place, then clicks there, as a user does.
     *
     * @param region the map
     * @param place where to click
     * @throws Exception when the event thread fails
     */
    public static void click(ProjectionPlotRegion region, LatLong place) throws Exception
    {
        GeoPoint centre = new GeoPoint();
        region.geogToData(place, centre);
        SwingUtilities.invokeAndWait(() -> region.setExtent(SwingConstants.CENTER, centre, 2));
        Component drawing = region.getPlotPanel().getDrawingComponent();
        SwingUtilities.invokeAndWait(() -> {
            GeoPoint at = region.geogToScreen(place);
            drawing.dispatchEvent(new MouseEvent(drawing, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                (int) Math.round(at.x), (int) Math.round(at.y), 1, false));
        });
    }

    /**
     * IndicesLoader's main: choosing the layer, the frequency and bounds and pressing Load draws
     * each interval of the runs inside the bounds whose worksheet has that frequency as a line to
     * the next interval, with the layer's index there; a click on a line shows that index.
     */
    @Test
    public void mainDrawsIndicesOfLayer() throws Exception
    {
        run();

        IndicesLoader.main(new String[0]);
        JFrame frame = Frames.frame("Surveys");
        try
        {
            ProjectionPlotRegion region = Frames.region(frame.getContentPane());
            Gui.pick(frame, "bottom");
            Gui.pick(frame, "38");
            bound(frame, "Northern", -41);
            bound(frame, "Southern", -43);
            bound(frame, "Western", 147);
            bound(frame, "Eastern", 148);
            Gui.press(frame, "Load");
            PolylineDataLayer lines = Frames.layer(region, PolylineDataLayer.class, l -> l.getNumberSets() == 3);
            IndexInterval second = (IndexInterval) lines.getPolylineByIndex(new int[] {1, 0});
            assertEquals(100, second.getSA(), 0);
            assertEquals(-42.01, second.ypoints[0], 1e-9);
            assertEquals(-42.02, second.ypoints[1], 1e-9);

            click(region, new LatLong(147.5, -42.015));
            Gui.await("100 [20]", 10);
            Gui.await("W1", 10);
        }
        finally
        {
            frame.dispose();
        }
    }
}
