/*
 * Fills the OPERATION_LOG table of the video test database with four operations and starts
 * OperationLoader through its main. It then loads a scene that asks for TRAWL operations inside a
 * box from latitude -30 to -50 and longitude 140 to 160, and counts the tracks drawn. The table is
 * cleared first so that rows left by earlier runs cannot change the count.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.sql.Connection;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

public class OperationLoaderTest
{
    /**
     * OperationLoader's main reads the operations of OPERATION_LOG; those of the chosen type
     * whose tow crosses the bounds go on the map as tracks.
     */
    @Test
    public void mainShowsTowsOfTypeWithinBounds() throws Exception
    {
        Connection conn = Db.connect("video");
        Db.clear(conn, "OPERATION_LOG");
        // The shared insert fixes the voyage, the times and the longitudes, so each row changes
        // only its operation number, its type and its four latitudes.
        String insert = "insert into OPERATION_LOG (voyage_id, operation_no, operation_type, operation_start,"
            + " operation_start_lat, operation_start_lon, operation_end, operation_end_lat, operation_end_lon,"
            + " deployment_start, deployment_start_lat, deployment_start_lon, deployment_end, deployment_end_lat,"
            + " deployment_end_lon) values ('SS0407', ?, ?, '2024-03-01 10:00:00', ?, 147.5, '2024-03-01 11:00:00',"
            + " ?, 147.6, '2024-03-01 10:10:00', ?, 147.52, '2024-03-01 10:50:00', ?, 147.58)";
        // Rows 1 and 2 are trawls inside the box, row 3 has the wrong type, and row 4 lies at 10 N
        // outside the box, so two tracks are expected.
        Db.exec(conn, insert, 1, "TRAWL", -42.0, -42.1, -42.01, -42.09);
        Db.exec(conn, insert, 2, "TRAWL", -43.0, -43.1, -43.01, -43.09);
        Db.exec(conn, insert, 3, "CTD", -42.5, -42.5, -42.5, -42.5);
        Db.exec(conn, insert, 4, "TRAWL", 10.0, 10.1, 10.01, 10.09);

        OperationLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("OperationOperations", 20);
        try
        {
            ProjectionPlotRegion region = Views.region(frame.getContentPane());
            Gui.all(frame.getContentPane(), OperationLoader.class).get(0).load(Views.scene(OperationLoader.class,
                "TRAWL.box", "type", "TRAWL", "north", "-30", "south", "-50", "west", "140", "east", "160"));
            List<GeogPolylineDataLayer> layers = Views.layers(region, GeogPolylineDataLayer.class, 1);
            assertEquals("trawls within the bounds", 2, layers.get(0).getNumberSets());
        }
        finally
        {
            frame.dispose();
        }
    }
}
