package au.jalrara.marine.echo.live;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Gui;
import au.jalrara.marine.util.InputSelecter;

import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TrackLoader's main: the ship's track from a replay file and the beacon from a loopback Sonardyne
 * stream.
 */
public class TrackLoaderTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Pointed through its window at a replay file, the ship track gets one point per fix (GGA
     * with its VTG); pointed at a TCP Sonardyne stream, a type 1 line puts the beacon 300 m east
     * and 400 m north of the last fix, at range 500 and bearing 36; the end of each stream
     * ends its reader.
     * @throws Exception on failure
     */
    @Test
    public void mainTracksShipFromFileAndBeaconFromTcp() throws Exception {
        File gpd = tmp_.newFile("ship.gpd");
        // There are three GGA fixes with VTGs between them; the VTGs add no points, so the track
        // gets 3 points.
        Files.write(gpd.toPath(), List.of("$GPGGA,120000,4300.000,S,14730.000,E,1,8,1.0,5.0,M,,M,,",
            "$GPVTG,90.0,T,,M,10.0,N,,K", "$GPGGA,120010,4300.000,S,14730.100,E,1,8,1.0,5.0,M,,M,,",
            "$GPVTG,90.0,T,,M,10.0,N,,K", "$GPGGA,120020,4300.000,S,14730.200,E,1,8,1.0,5.0,M,,M,,"));
        TrackLoader.main(new String[0]);
        Window frame = Gui.window("Track", 20);
        try (ServerSocket sonardyne = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TrackLoader t = Gui.all(frame, TrackLoader.class).get(0);
            List<JCheckBox> plot = Gui.all(frame, JCheckBox.class);
            // Two "Plot track" boxes remain. The first is used for the ship and the second for the
            // beacon.
            plot.removeIf(b -> !"Plot track".equals(b.getText()));
            // The source, the plot box and the start are all set on the event thread, with
            // plotting turned on before the start.
            Gui.onEdt(() -> {
                t.gpsIn_.setFile(gpd.getPath());
                t.gpsIn_.setInput(InputSelecter.FILE);
                plot.get(0).doClick();
                t.startButton_.doClick();
            });
            Gui.waitFor("the fixes tracked", 5, () -> t.shipTrack_.npoints == 3);
            // 14730.200 E is 147.5 + 0.2 / 60 degrees.
            assertEquals(147.5 + 0.2 / 60, t.shipTrack_.xpoints[2], 1e-9);
            Gui.waitFor("the end of the file ending its reader", 5, () -> t.listener_ == null);

            Gui.onEdt(() -> {
                t.sdIn_.setHosts("127.0.0.1");
                t.sdIn_.setPorts(sonardyne.getLocalPort());
                t.sdIn_.setInput(InputSelecter.TCP);
                plot.get(1).doClick();
                t.startButtonSd_.doClick();
            });
            try (Socket s = sonardyne.accept(); PrintStream out = new PrintStream(s.getOutputStream(), true)) {
                // With no "*selected" line, the fields are positional: type 1, two fields, then
                // east 300 and north 400.
                out.println("1,ok,x,300,400");
                Gui.waitFor("the beacon tracked", 5, () -> t.sdTrack_.npoints == 1);
            }
            assertEquals("500.0", t.range_.getText());
            // The bearing of 36.87 degrees shows as "36.0", not "36.9".
            assertEquals("36.0", t.bearing_.getText());
            // A fixed 43 degrees is used for the cosine, which is close enough for the 6 m
            // tolerance.
            double dx = (t.sdTrack_.xpoints[0] - t.shipTrack_.xpoints[2]) * 1852 * 60 * Math.cos(Math.toRadians(43));
            double dy = (t.sdTrack_.ypoints[0] - t.shipTrack_.ypoints[2]) * 1852 * 60;
            assertEquals(300, dx, 6);
            assertEquals(400, dy, 6);
            // Closing the socket ends the stream, which ends the Sonardyne reader.
            Gui.waitFor("the end of the stream ending the reader", 5, () -> t.listenerSd_ == null);
        } finally {
            frame.dispose();
        }
    }

    /**
     * In a program, the Sonardyne source takes its method from its own key, apart from the GPS
     * source's.
     */
    @Test
    public void programSetsGpsAndSonardyneMethodsApart() {
        Properties p = new Properties();
        p.setProperty("t.method", "file");
        p.setProperty("t.sonardyne.method", "tcp");
        TrackLoader t = new TrackLoader();
        // Under the prefix "t", "t.method" sets the GPS source and "t.sonardyne.method" sets the
        // Sonardyne source.
        t.initialise(p, "t");
        assertEquals(InputSelecter.FILE, t.gpsIn_.getInput());
        assertEquals(InputSelecter.TCP, t.sdIn_.getInput());
    }
}
