/*
 * Runs WireLoader end to end as a DataView tab started from a generated program file. A flat 400 m
 * netCDF grid is written first, and four loopback server sockets stand in for the GPS, Sonardyne
 * and two towed-body streams; their ports go into the program, so each reader connects when the
 * view starts. The test then feeds sentences, polls the loader's field_ and valid_ arrays, and
 * paints the map to compare colours astern and ahead. It finishes by checking the beacon filter
 * and its CSV log.
 */
package au.jalrara.marine.echo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

/**
 * WireLoader as a DataView tab from a program: GPS, Sonardyne, wire-out and height streams on
 * loopback over a flat bathymetry grid.
 */
public class WireLoaderTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * With the ship at 43S 147.5E heading east, depth 300, wire 500 and height 100 over a 400 m
     * flat grid, the possible area (range 410 m, 30 degrees either side of astern) is painted
     * astern and not ahead; a beacon fix 300 m astern joins the filtered track and its timestamped
     * .gps.csv log, one 300 m ahead is dropped.
     * @throws Exception on failure
     */
    @Test
    public void dataViewPlacesTowedBodyOnBathymetry() throws Exception {
        File grid = grid();
        File logs = tmp_.newFolder("logs");
        System.setProperty("mountpoint", tmp_.getRoot().getPath());
        // Declared outside the try so the finally block can close the sockets and the view that
        // were opened before any failure.
        DataView view = null;
        List<ServerSocket> sources = new ArrayList<>();
        try {
            // Backslashes become forward slashes because the file is written as a .properties
            // file, where a backslash starts an escape. The log name is a prefix inside the logs
            // folder, and timestamp=true is what the final regex checks for at the start of the
            // logged line.
            List<String> program = new ArrayList<>(Arrays.asList("loaders=wire",
                "wire.class=" + WireLoader.class.getName(), "wire.path=" + grid.getPath().replace('\\', '/'),
                "wire.gpscsv.logname=" + logs.getPath().replace('\\', '/') + "/beacon_",
                "wire.gpscsv.timestamp=true"));
            // Each stream gets its own loopback socket on an ephemeral port with a backlog of one.
            // The order gps, sonardyne, tow, tow2 matters, because sources.get(0..3) below relies
            // on it.
            for (String stream : new String[] {"gps", "sonardyne", "tow", "tow2"}) {
                ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                sources.add(s);
                program.addAll(Arrays.asList("wire." + stream + ".method=tcp", "wire." + stream + ".host=127.0.0.1",
                    "wire." + stream + ".port=" + s.getLocalPort(), "wire." + stream + ".start=true"));
            }
            File file = tmp_.newFile("wire.properties");
            Files.write(file.toPath(), program);
            view = Views.start("-Dprogram=" + file.getPath());
            WireLoader wire = Gui.all(view, WireLoader.class).get(0);
            // Accepts in stream order, and each accept waits for its reader to connect. tow2
            // carries depth and wire out, and tow carries height, as the waitFor below pairs PATBD
            // 300, PAWIR 500 and SDDPT 100 with DEPTH, WIRE and ALTITUDE.
            try (PrintStream gps = feed(sources.get(0)); PrintStream sd = feed(sources.get(1));
                    PrintStream tow = feed(sources.get(2)); PrintStream tow2 = feed(sources.get(3))) {
                tow2.println("$PATBD,300");
                tow2.println("$PAWIR,500");
                tow.println("$SDDPT,100");
                Gui.waitFor("wire, depth, height", 5, () -> wire.field_[WireLoader.WIRE] == 500
                    && wire.field_[WireLoader.DEPTH] == 300 && wire.field_[WireLoader.ALTITUDE] == 100);
                // Two GGA fixes at the same spot one second apart, with an RMC at course 90
                // between them, give the ship its east heading. The towed-body values were already
                // in place before these fixes.
                gps.println("$GPGGA,120000,4300.000,S,14730.000,E,1,8,1.0,5.0,M,,M,,");
                gps.println("$GPRMC,120000,A,4300.000,S,14730.000,E,5.0,90.0,010124,,");
                gps.println("$GPGGA,120001,4300.000,S,14730.000,E,1,8,1.0,5.0,M,,M,,");
                Gui.waitFor("the possible area", 10, () -> wire.valid_ != null
                    && Arrays.stream(wire.valid_).anyMatch(v -> v == WireLoader.POSSIBLE));
                assertEquals(410, wire.field_[WireLoader.RANGE], 1e-9);

                // Zooms to 0.02 degree of latitude and 0.03 of longitude around the ship, then
                // sleeps so the zoom is repainted before the map is captured.
                Views.play(view, "0 zoom -42.99 -43.01 147.485 147.515\n");
                Thread.sleep(500);
                BufferedImage map = Views.paint(view);
                // Degrees of longitude per metre at 43S: 1/(111120 × 0.731) ≈ 1.23e-5. So 300 m is
                // about 0.0037 degree, which puts the two samples at about 147.4963 and 147.5037,
                // both inside the zoomed window.
                double east = 1.0 / (1852 * 60 * Math.cos(Math.toRadians(43)));
                int astern = colour(view, map, 147.5 - 300 * east);
                int ahead = colour(view, map, 147.5 + 300 * east);
                // Astern must be clearly blue, with blue more than 40 above red. Ahead must be
                // grey, with red and blue within 8 of each other.
                assertTrue(Integer.toHexString(astern) + " astern, ahead " + Integer.toHexString(ahead),
                    (astern & 0xff) > ((astern >> 16) & 0xff) + 40);
                assertEquals(Integer.toHexString(ahead), (ahead >> 16) & 0xff, ahead & 0xff, 8);

                // A header naming the columns, then two fixes 310 m down: east -300 is astern of
                // an east-heading ship, and +300 is ahead. The sleep gives the filter time after
                // both reach the raw beacon track, which is when track_ should hold only the
                // astern fix.
                sd.println("*selected,1,flag,filt_e,filt_n,filt_d");
                sd.println("1,1,-300,0,310");
                sd.println("1,1,300,0,310");
                Gui.waitFor("the beacon fixes", 5, () -> wire.sonardyne_.getBeaconTrack().count_ == 2);
                Thread.sleep(300);
                assertEquals("fixes kept", 1, wire.track_.count_);
                assertEquals(310, wire.field_[WireLoader.SONAR_DEPTH], 1e-9);
                assertEquals(90, wire.field_[WireLoader.BEARING], 1e-9);
                // Clicking each start button toggles its running reader off, and listener_ going
                // null shows that the reader has ended.
                NetStreamLoader[] readers = {wire.gps_, wire.sonardyne_, wire.towedBody_, wire.towedBody2_};
                for (NetStreamLoader r : readers) {
                    Gui.onEdt(r.startButton_::doClick);
                }
                Gui.waitFor("the readers to stop", 5, () -> Arrays.stream(readers).allMatch(r -> r.listener_ == null));
            }
            // Logging is switched off before the folder is read, so the log is read only once the
            // loader has stopped writing it. It must hold exactly the one kept fix, behind a
            // yyyy-MM-dd HH:mm:ss.SSS stamp.
            wire.gpsCsv_.setLogging(false);
            File[] logged = logs.listFiles();
            assertEquals(1, logged.length);
            List<String> lines = Files.readAllLines(logged[0].toPath());
            assertEquals(lines.toString(), 1, lines.size());
            assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},.*"));
        } finally {
            for (ServerSocket s : sources) {
                s.close();
            }
            Views.close(view);
        }
    }

    /** @return the colour painted at a longitude on the ship's latitude */
    private static int colour(DataView view, BufferedImage map, double lon) {
        // Maps the longitude at latitude -43 to a pixel, and the mask drops the alpha byte so only
        // RGB is compared.
        Point p = Views.screen(view, lon, -43);
        return map.getRGB(p.x, p.y) & 0xffffff;
    }

    private static PrintStream feed(ServerSocket source) throws Exception {
        // A 10 s accept timeout makes a reader that never connects fail the test rather than hang
        // it. The autoflushing stream sends each println at once, and closing it also closes the
        // accepted socket.
        source.setSoTimeout(10000);
        Socket s = source.accept();
        return new PrintStream(s.getOutputStream(), true);
    }

    /** @return a GMT grid 147.45..147.55E, 43.05..42.95S every 0.001 degree, 400 m deep */
    private File grid() throws Exception {
        File file = new File(tmp_.getRoot(), "flat.grd");
        NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(file.getPath(), false);
        // 101 points at 0.001 degree span 147.45..147.55 and -43.05..-42.95, so the ship and both
        // 300 m samples lie well inside the grid.
        int n = 101;
        Dimension x = nc.addDimension("x", n);
        Dimension y = nc.addDimension("y", n);
        nc.addVariable("x", DataType.DOUBLE, new Dimension[] {x});
        nc.addVariable("y", DataType.DOUBLE, new Dimension[] {y});
        nc.addVariable("z", DataType.FLOAT, new Dimension[] {y, x});
        // Ends define mode, so the coordinate and depth arrays can be written. Because every z
        // cell is 400, the grid is flat.
        nc.create();
        ArrayDouble.D1 lon = new ArrayDouble.D1(n);
        ArrayDouble.D1 lat = new ArrayDouble.D1(n);
        ArrayFloat.D2 z = new ArrayFloat.D2(n, n);
        for (int i = 0; i < n; i++) {
            lon.set(i, 147.45 + i * 0.001);
            lat.set(i, -43.05 + i * 0.001);
            for (int j = 0; j < n; j++) {
                z.set(i, j, 400f);
            }
        }
        nc.write("x", lon);
        nc.write("y", lat);
        nc.write("z", z);
        nc.close();
        return file;
    }
}
