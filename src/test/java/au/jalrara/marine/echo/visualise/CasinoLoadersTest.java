/*
 * Checks the CASINO loaders against the video test database. The first test builds the voyage's
 * event and parameter tables, a t_cruise row and sediment photos. It then writes a program
 * properties file naming three loaders and a scene file of their datasets, starts DataView with
 * both, and sorts the point layers it shows by symbol type and set count. The second test reads
 * one parameter row twice, once with an empty extra-column array and once with null, and checks
 * that the record display holds and lays out every column.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.app.ui.symbols.PieSymbol;
import au.jalrara.app.ui.symbols.TextSymbol;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.casino.Parameter;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CasinoLoadersTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView started with a program file adds the CASINO event and parameter loaders and the
     * sediment loader on their connections; a scene given to it loads a cruise's events (one
     * labelled layer each, without ACQAUTO ones), its underway parameters, and the sediment
     * photos as pies.
     */
    @Test
    public void programLoadsCruiseEventsParametersAndSediments() throws Exception
    {
        Connection conn = Db.connect("video");
        Db.clear(conn, "t_cruise", "photos");
        // The tables are named after the voyage. They are dropped and created again so that each
        // run starts from the same schema and rows.
        Db.exec(conn, "drop table if exists t_cruiseeventIN2024_V01");
        Db.exec(conn, "drop table if exists t_parameterIN2024_V01");
        Db.exec(conn, "create table t_cruiseeventIN2024_V01 (CruiseEventId varchar(8), CruiseFullName varchar(16),"
            + " Date datetime, Latitude double, Longitude double, PhaseFullName varchar(32), PhaseType varchar(8),"
            + " Type varchar(16), DeviceFullName varchar(32), DeviceCode varchar(8), ActionFullName varchar(32),"
            + " ActionCode varchar(16), OperationId varchar(8), Observation varchar(64), Field1 varchar(8),"
            + " Field2 varchar(8), ActionLevel varchar(8))");
        Db.exec(conn, "create table t_parameterIN2024_V01 (CreatedDateTime datetime, SHIPNAV_LAT double,"
            + " SHIPNAV_LONG double, WaterTemp double)");
        // The t_cruise row gives the voyage and its date range; the events and parameter rows fall
        // inside it.
        Db.exec(conn, "insert into t_cruise values ('IN2024_V01', '01/03/24', '20/03/24')");
        // The bound values are the event ID, latitude, type and action code; longitude, date and
        // operation are shared.
        String event = "insert into t_cruiseeventIN2024_V01 (CruiseEventId, CruiseFullName, Date, Latitude, Longitude,"
            + " Type, ActionCode, OperationId) values (?, 'IN2024_V01', '2024-03-02 10:00:00', ?, 147.5, ?, ?, '0042')";
        Db.exec(conn, event, "1", -42.0, "OPERATION", "CTDDEPLOY");
        Db.exec(conn, event, "2", -42.2, "OPERATION", "CTDRECOVER");
        // The ACQAUTO event is expected to be left out, which leaves two event layers.
        Db.exec(conn, event, "3", -42.4, "ACQAUTO", null);
        for (int i = 0; i < 3; i++)
        {
            // Three rows one minute apart, with latitudes -42.0, -42.1 and -42.2 and water
            // temperatures 14, 15 and 16. They are expected to form one layer of three sets.
            Db.exec(conn, "insert into t_parameterIN2024_V01 values (?, ?, 147.5, ?)", "2024-03-02 10:0" + i + ":00",
                -42.0 - i * 0.1, 14.0 + i);
        }
        // grab 1 lists three fractions and grab 2 only one. The assertions below expect a pie for
        // the first set and none for the second.
        Db.exec(conn, "insert into photos (name, longitude, latitude, attributes) values"
            + " ('grab 1', 147.6, -42.5, '%Gravel=10;%Sand=60;%Mud=30'), ('grab 2', 147.7, -42.6, '%Sand=100')");

        File program = tmp_.newFile("casino.properties");
        String visualise = "au.jalrara.marine.echo.visualise.";
        // loaders lists the loader IDs. Each ID gives its class and connection, and sed.table
        // names the photos table.
        Files.write(program.toPath(), ("loaders=ev,par,sed\n"
            + "ev.class=" + visualise + "CasinoEventLoader\nev.connection=video\n"
            + "par.class=" + visualise + "CasinoParameterLoader\npar.connection=video\n"
            + "sed.class=" + visualise + "SedimentLoader\nsed.connection=video\nsed.table=photos\n").getBytes("UTF-8"));
        File scene = tmp_.newFile("cruise.scene");
        String ev = visualise + "CasinoEventLoader.";
        String par = visualise + "CasinoParameterLoader.IN2024_V01.";
        String sed = visualise + "SedimentLoader.photos.";
        // Scene keys begin with the loader's full class name. The parameter dataset also names the
        // table's latitude, longitude and timestamp columns.
        Files.write(scene.toPath(), (ev + "datasets=IN2024_V01\n" + ev + "IN2024_V01.voyage=IN2024_V01\n"
            + visualise + "CasinoParameterLoader.datasets=IN2024_V01\n" + par + "voyage=IN2024_V01\n"
            + par + "latitude=SHIPNAV_LAT\n" + par + "longitude=SHIPNAV_LONG\n" + par + "timestamp=CreatedDateTime\n"
            + sed + "datasets=all\n").getBytes("UTF-8"));

        DataView view = Views.start("-Dprogram=" + program.getPath(), scene.getPath());
        try
        {
            ProjectionPlotRegion region = Views.region(view);
            List<GeogPointDataLayer> layers = Views.layers(region, GeogPointDataLayer.class, 5);
            int events = 0, parameters = 0, sediments = 0;
            for (GeogPointDataLayer layer : layers)
            {
                // Empty layers are skipped, so only layers that hold points are counted.
                if (layer.getNumberSets() == 0)
                {
                    continue;
                }
                // Layers are sorted in this order: a text symbol marks an event, three sets mark
                // the parameters, and anything else counts as sediments. A sediment layer with
                // three sets would therefore be counted as parameters.
                if (layer.getSymbol(0) instanceof TextSymbol)
                {
                    events++;
                }
                else if (layer.getNumberSets() == 3)
                {
                    parameters++;
                }
                else
                {
                    sediments++;
                    assertTrue("pie of a full composition", layer.getSymbol(0) instanceof PieSymbol);
                    assertTrue("no pie otherwise", !(layer.getSymbol(1) instanceof PieSymbol));
                }
            }
            assertEquals("event layers", 2, events);
            assertEquals("parameter layers", 1, parameters);
            assertEquals("sediment layers", 1, sediments);
        }
        finally
        {
            Views.close(view);
        }
    }

    /**
     * Underway parameters read with no extra columns hold every column of the table, and the
     * record display, shown with fewer fields before, lays them all out.
     */
    @Test
    public void parametersWithoutExtraColumnsHoldAndShowAllColumns() throws Exception
    {
        Connection conn = Db.connect("video");
        Db.exec(conn, "drop table if exists t_parameterIN2024_V02");
        Db.exec(conn, "create table t_parameterIN2024_V02 (CreatedDateTime datetime, SHIPNAV_LAT double,"
            + " SHIPNAV_LONG double, WaterTemp double)");
        Db.exec(conn, "insert into t_parameterIN2024_V02 values ('2024-03-02 10:00:00', -42.0, 147.5, 14.0)");
        // An empty array and null are the two ways given here of passing no extra columns.
        String[][] extras = {new String[0], null};
        Parameter[] params = new Parameter[2];
        for (int i = 0; i < 2; i++)
        {
            // [0] takes the Parameter of the table's only row.
            params[i] = Parameter.getParameters(conn, "IN2024_V02", "SHIPNAV_LAT", "SHIPNAV_LONG", "CreatedDateTime",
                null, extras[i], null, null, null)[0];
        }
        Parameter.Display display = new Parameter.Display();
        JFrame frame = new JFrame();
        try
        {
            Gui.onEdt(() -> {
                frame.add(display);
                display.display(params[0]);
                frame.pack();
                frame.setVisible(true);
            });
            // The pause lets the first display be shown and laid out before the second one
            // replaces it.
            Thread.sleep(500);
            Gui.onEdt(() -> display.display(params[1]));
            // An empty EDT task, run after the work queued before it, so that the checks see the
            // second display's result.
            Gui.onEdt(() -> { });
            JPanel values = (JPanel) display.getComponent(1);
            // Four fields match the table's four columns. Field 3 is WaterTemp, whose 14.0 shows
            // as "14".
            assertEquals("fields", 4, values.getComponentCount());
            assertEquals("14", ((JTextField) values.getComponent(3)).getText());
            // A height above zero shows that the new fields were laid out.
            assertTrue("laid out", values.getComponent(3).getHeight() > 0);
        }
        finally
        {
            // Disposing in finally closes the frame even when an assertion fails.
            frame.dispose();
        }
    }
}
