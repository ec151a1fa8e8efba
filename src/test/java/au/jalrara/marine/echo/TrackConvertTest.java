/*
 * Runs TrackConvert as a separate program through run(), with the temporary folder as the first
 * argument to Mains.run and positional arguments after it, and checks the comma-separated lines it
 * prints. Input files are written by write(), which returns only the bare file name that each run
 * is then given.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.jalrara.marine.test.Mains;

public class TrackConvertTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String[] run(String... args) throws Exception {
        // A non-zero exit code fails the test with the program's error output as the message. The
        // trimmed output is split on any line break, one string per line.
        Mains.Result r = Mains.run(tmp.getRoot(), null, 60, TrackConvert.class.getName(), args);
        assertEquals(r.err, 0, r.code);
        return r.out.trim().split("\\R");
    }

    private String write(String name, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8"));
        return name;
    }

    /** Splits a "lon,lat,time,heading" line into longitude and latitude. */
    private static double[] lonLat(String line) {
        String[] f = line.split(",");
        return new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]) };
    }

    @Test
    public void convertsCsvToGpsCsvWithAndWithoutInterpolation() throws Exception {
        // The input has a comment line, two timed rows three seconds apart, and a row whose date
        // and time are x and y.
        String in = write("track.csv", "# lon,lat,date,time\n"
            + "147.0,-42.0,2020-01-02,10:00:00\n147.003,-42.003,2020-01-02,10:00:03\n"
            + "147.004,-42.004,x,y\n");
        String fmt = "yyyy-MM-dd HH:mm:ss";
        // Mode 1 prints date, time, milliseconds, latitude and longitude for each row. The row
        // with an unreadable time keeps its position but leaves the three time fields empty.
        assertArrayEquals(new String[] { "2020-01-02,10:00:00,000,-42.0,147.0",
            "2020-01-02,10:00:03,000,-42.003,147.003", ",,,-42.004,147.004" },
            run("1", "5", "0", "1", "2", "3", fmt, "-", in));
        // Mode 11 fills in one line per second: 10:00:00 to 10:00:03 give four lines, and the
        // untimed row makes five. At 10:00:02 the latitude is -42.0 plus two thirds of -0.003,
        // that is -42.002.
        String[] out = run("11", "5", "0", "1", "2", "3", fmt, "-", in);
        assertEquals(5, out.length);
        String[] mid = out[2].split(",");
        assertEquals("2020-01-02,10:00:02,000", out[2].substring(0, 23));
        assertEquals(-42.002, Double.parseDouble(mid[3]), 1e-9);
        // 99 writes the converted position back into the given columns of each line
        assertEquals("147.003,-42.003,2020-01-02,10:00:03",
            run("99", "1", "0", "5", "0", "1", "2", "3", fmt, "-", in)[1]);
    }

    @Test
    public void offsetsAndLaybackGoTheRightWay() throws Exception {
        String[] svid = new String[26];
        Arrays.fill(svid, "0");
        svid[7] = "10:00:00";
        svid[8] = "02/01/20";
        svid[9] = "-42.0";
        svid[10] = "147.0";
        svid[14] = "90";
        svid[23] = "10";
        // heading east, 10 m to starboard is 10 m south
        double[] p = lonLat(run("0", "4", "-", write("s.csv", String.join(",", svid)))[0]);
        assertEquals(147.0, p[0], 1e-7);
        // 111030 m per degree of latitude is the scale the checks use, so 10 m south lowers
        // latitude by about 0.00009 degrees while longitude stays at 147.0.
        assertEquals(-42.0 - 10 / 111030.0, p[1], 2e-7);

        String[] dvid = new String[22];
        Arrays.fill(dvid, "0");
        dvid[11] = "10:00:00.000";
        dvid[12] = "-42.0";
        dvid[13] = "147.0";
        dvid[20] = "100";
        String north = write("n.csv", String.join(",", dvid));
        dvid[17] = "90";
        String east = write("e.csv", String.join(",", dvid));
        double m = 111030.0;
        // A degree of longitude shrinks with cos 42 degrees to about 82,500 m, the scale for
        // east-west shifts at this latitude.
        double mlon = m * Math.cos(Math.toRadians(42));
        // 100 m of wire out at the surface: the body starts 100 m astern
        p = lonLat(run("0", "9", "100", "1", "0", "-", north)[0]);
        assertEquals(-42.0 - 100 / m, p[1], 1e-5);
        // With field 17 at 90 the offset turns from south to west: 100 m astern lowers longitude
        // by about 0.0012 degrees.
        p = lonLat(run("0", "9", "100", "1", "0", "-", east)[0]);
        assertEquals(147.0 - 100 / mlon, p[0], 1e-5);
        // and 10 m across moves it sideways only
        p = lonLat(run("0", "9", "100", "1", "10", "-", north)[0]);
        assertEquals(147.0 - 10 / mlon, p[0], 1e-5);
        assertEquals(-42.0 - 100 / m, p[1], 1e-5);
        // the day comes from the date column, so interpolation runs over midnight
        dvid[5] = "01-Jan-2020 23:59:58.000";
        dvid[11] = "23:59:58.000";
        String first = String.join(",", dvid);
        dvid[5] = "02-Jan-2020 00:00:01.000";
        dvid[11] = "00:00:01.000";
        // Rows three seconds apart across midnight interpolate to 23:59:58, 23:59:59, 00:00:00 and
        // 00:00:01. That makes four lines, the third at midnight of the following day.
        String[] out = run("11", "9", "0", "1", "0", "-", write("l.csv", first + "\n" + String.join(",", dvid)));
        assertEquals(4, out.length);
        assertEquals("2020-01-02,00:00:00", out[2].substring(0, 19));
    }
}
