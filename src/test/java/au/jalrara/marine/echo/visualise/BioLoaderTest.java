/*
 * Checks BioLoader against the video test database. Each test clears and seeds the station tables,
 * starts BioLoader through main, finds its StationOperations frame and loads a scene whose box
 * spans latitudes -30 to -50 and longitudes 140 to 160. The first test checks the map layers, a
 * click on a station and sorting of the catch table; the second checks that a load that fails can
 * be repeated.
 */
package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.app.ui.symbols.PieSymbol;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.bio.Station;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.Test;

public class BioLoaderTest
{
    /**
     * BioLoader's main puts the stations inside the bounds on the map, as functional-unit pies
     * with their tows; a click shows a station's catch, and a click on a column header of the
     * catch table sorts it.
     */
    @Test
    public void mainShowsStationCatchSorted() throws Exception
    {
        Connection conn = Db.connect("video");
        // Clearing these four tables first keeps rows from other tests out of the counts.
        Db.clear(conn, "stations", "catch", "species", "fu");
        Db.exec(conn, "insert into fu values (1, 'a', 'mud', 'soft', 'filter'), (2, 'b', 'rock', 'hard', 'grazer')");
        Db.exec(conn, "insert into species values (101, 'sponge', 'x', 1, 'a', 'Porifera', null),"
            + " (102, 'urchin', 'y', 2, 'b', 'Echinodermata', null), (103, 'coral', 'z', 1, 'a', 'Cnidaria', null)");
        // S1 lies inside the box and has both tow ends. S2, at 20, 10, lies outside it and has no
        // tow ends, so one station and one tow are expected.
        Db.exec(conn, "insert into stations values ('S1', 'SS0407', 3, 147.5, -42.5, 147.4, -42.4, 147.6, -42.6, 'RD'),"
            + " ('S2', 'SS0407', 4, 20, 10, null, null, null, null, 'T')");
        // S1's three catches have 5, 2 and 9 in the column the table shows at index 3. An
        // ascending sort gives 2, 5, 9, so urchin moves to the top.
        Db.exec(conn, "insert into catch values ('S1', 101, 'a', 5), ('S1', 102, 'b', 2), ('S1', 103, 'a', 9)");

        BioLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("StationOperations", 20);
        try
        {
            ProjectionPlotRegion region = Views.region(frame.getContentPane());
            // Views.scene builds the properties of a "box" dataset for BioLoader from the key and
            // value pairs.
            Gui.all(frame.getContentPane(), BioLoader.class).get(0).load(Views.scene(BioLoader.class, "box", "north",
                "-30", "south", "-50", "west", "140", "east", "160"));
            List<GeogPointDataLayer> stations = Views.layers(region, GeogPointDataLayer.class, 1);
            assertEquals("stations within the bounds", 1, stations.get(0).getNumberSets());
            assertTrue(stations.get(0).getSymbol(0) instanceof PieSymbol);
            // One polyline layer holds S1's tow line.
            assertEquals(1, Views.layers(region, GeogPolylineDataLayer.class, 1).size());

            // The click falls on S1's position, which opens its catch in a Station.Display.
            Views.click(region, new LatLong(147.5, -42.5));
            Station.Display display = Gui.all(frame.getContentPane(), Station.Display.class).get(0);
            JTable catchTable = Gui.all(display, JTable.class).get(0);
            assertEquals(3, catchTable.getRowCount());
            Rectangle biomass = catchTable.getTableHeader().getHeaderRect(3);
            // One click just inside the header rectangle of column 3 sorts the table by that
            // column, ascending.
            Views.click(catchTable.getTableHeader(), biomass.x + 2, biomass.y + 2);
            assertEquals(2.0, catchTable.getValueAt(0, 3));
            assertEquals("102 urchin", String.valueOf(catchTable.getValueAt(0, 1)));
            assertEquals(9.0, catchTable.getValueAt(2, 3));
        }
        finally
        {
            frame.dispose();
        }
    }

    /** A load whose station query fails leaves its bounds unloaded, so loading them again shows the stations. */
    @Test
    public void loadsAgainAfterAFailedQuery() throws Exception
    {
        Connection conn = Db.connect("video");
        Db.clear(conn, "stations", "catch", "species", "fu");
        Db.exec(conn, "insert into stations values ('S1', 'SS0407', 3, 147.5, -42.5, 147.4, -42.4, 147.6, -42.6, 'RD')");
        BioLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("StationOperations", 20);
        try
        {
            BioLoader loader = Gui.all(frame.getContentPane(), BioLoader.class).get(0);
            Properties box = Views.scene(BioLoader.class, "box", "north", "-30", "south", "-50", "west", "140", "east", "160");
            // A connection that is closed before use makes the station query fail.
            Connection lost = Db.connect("video");
            lost.close();
            loader.setConnection(lost);
            // The failed load must leave the box unloaded. Otherwise the load below would skip it
            // and find no station sets.
            loader.loadDataSet(box, "box");
            loader.setConnection(conn);
            loader.load(box);
            assertEquals(1, Views.layers(Views.region(frame.getContentPane()), GeogPointDataLayer.class, 1).get(0).getNumberSets());
        }
        finally
        {
            frame.dispose();
        }
    }
}
