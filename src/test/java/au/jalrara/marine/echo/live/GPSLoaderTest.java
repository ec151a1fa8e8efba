/*
 * Starts DataView from a program file with a GPS tab and a SonarDyne tab, each reading a loopback
 * TCP socket that the test serves. The test feeds each socket a few lines, stops each reader with
 * its start button, and checks the tracks, the displayed values and the GPS log. The GPS socket is
 * served and checked before the SonarDyne socket is accepted.
 */
package au.jalrara.marine.echo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GPSLoader and SonarDyneLoader as DataView tabs from a program, reading loopback TCP streams.
 */
public class GPSLoaderTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * The GPS tab tracks each fix and logs the track with timestamps as its program asks; the
     * SonarDyne tab, its columns named by "*selected" lines, tracks the ship from a type 2 line
     * and the beacon 500 m from it (300 m east, 400 m north) from a type 1 line.
     * @throws Exception on failure
     */
    @Test
    public void dataViewTracksGpsAndSonardyneStreams() throws Exception {
        System.setProperty("mountpoint", tmp_.getRoot().getPath());
        DataView view = null;
        // Port 0 picks free ports bound to loopback; the loaders connect to them as clients.
        try (ServerSocket gpsSource = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerSocket sdSource = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            File logs = tmp_.newFolder("logs");
            File program = tmp_.newFile("live.properties");
            // Log paths use forward slashes, so a Windows path puts no backslashes in the program
            // text.
            Files.write(program.toPath(), List.of("loaders=gps,sd",
                "gps.class=" + GPSLoader.class.getName(), "gps.method=tcp", "gps.host=127.0.0.1",
                "gps.port=" + gpsSource.getLocalPort(), "gps.start=true", "gps.shiptrack.show=true",
                "gps.shiptrack.logname=" + logs.getPath().replace('\\', '/') + "/ship_",
                "gps.shiptrack.timestamp=true", "gps.shiptrack.log=true",
                "sd.class=" + SonarDyneLoader.class.getName(), "sd.method=tcp", "sd.host=127.0.0.1",
                "sd.port=" + sdSource.getLocalPort(), "sd.start=true", "sd.shiptrack.show=true",
                "sd.beacontrack.show=true"));
            view = Views.start("-Dprogram=" + program.getPath());
            GPSLoader gps = Gui.all(view, GPSLoader.class).get(0);
            SonarDyneLoader sd = Gui.all(view, SonarDyneLoader.class).get(0);
            // accept blocks until the GPS loader connects.
            try (Socket g = gpsSource.accept(); PrintStream out = new PrintStream(g.getOutputStream(), true)) {
                // Three distinct positions at 147°30.000', 30.100' and 30.200' E; the RMC repeats
                // the first, and three track points are expected in all.
                out.println("$GPGGA,120000,4300.000,S,14730.000,E,1,8,1.0,5.0,M,,M,,");
                out.println("$GPRMC,120000,A,4300.000,S,14730.000,E,10.0,90.0,010124,,");
                out.println("$GPGGA,120010,4300.000,S,14730.100,E,1,8,1.0,5.0,M,,M,,");
                out.println("$GPGGA,120020,4300.000,S,14730.200,E,1,8,1.0,5.0,M,,M,,");
                Gui.waitFor("the fixes tracked", 5, () -> gps.getTrack().points_.size() == 2);
                Gui.onEdt(() -> gps.startButton_.doClick());
                Gui.waitFor("the reader to stop", 5, () -> gps.listener_ == null);
            }
            assertEquals(3, gps.getTrack().points_.size());
            // 30.200 minutes east is 147.5 + 0.2/60 degrees, the third point's longitude.
            assertEquals(147.5 + 0.2 / 60, gps.getTrack().points_.get(2).x, 1e-9);
            // Logging is switched off before the log is read, so no line is added during the
            // check.
            gps.getTrack().setLogging(false);
            File[] logged = logs.listFiles();
            assertEquals(1, logged.length);
            List<String> lines = Files.readAllLines(logged[0].toPath());
            assertEquals(3, lines.size());
            for (String line : lines) {
                // Each log line starts with a yyyy-MM-dd HH:mm:ss.SSS timestamp and a comma.
                assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},.*"));
            }

            try (Socket s = sdSource.accept(); PrintStream out = new PrintStream(s.getOutputStream(), true)) {
                // Each *selected line names the columns of the record type it gives: easting and
                // northing for type 2, plus depth for type 1.
                out.println("*selected,2,flag,filt_e,filt_n");
                out.println("2,1,500000,5240000");
                out.println("*selected,1,flag,filt_e,filt_n,filt_d");
                out.println("1,1,300,400,50");
                Gui.waitFor("the beacon tracked", 5, () -> sd.getBeaconTrack().points_.size() == 1);
                Gui.onEdt(() -> sd.startButton_.doClick());
                Gui.waitFor("the reader to stop", 5, () -> sd.listener_ == null);
            }
            assertEquals(1, sd.getShipTrack().points_.size());
            // Depth 50 comes from the filt_d column; the bearing atan(300/400) = 36.87 degrees is
            // displayed as 36.
            assertEquals("50.0", sd.depth_.getText());
            assertEquals("36", sd.bearing_.getText());
            SonarDyneFix b = (SonarDyneFix) sd.getBeaconTrack().points_.get(0);
            // Degrees become metres at 1852 m per minute and 60 minutes per degree, with longitude
            // scaled by the cosine of latitude.
            double dx = (b.x - sd.getShipTrack().points_.get(0).x) * 1852 * 60 * Math.cos(Math.toRadians(b.y));
            double dy = (b.y - sd.getShipTrack().points_.get(0).y) * 1852 * 60;
            assertEquals(300, dx, 6);
            assertEquals(400, dy, 6);
        } finally {
            // Closes the view even when an assertion fails.
            Views.close(view);
        }
    }
}
