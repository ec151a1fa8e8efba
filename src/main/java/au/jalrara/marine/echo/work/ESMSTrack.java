/*
 * For each data file named on the command line, prints a navigation track from its DrViNavigation
 * records, keeping at most one fix per minute. Fixes are dropped if they are out of range, lie
 * within DELTA degrees of zero latitude or longitude, or imply a speed of 100 or more from the
 * last printed point. Each file is closed in the finally block, even after a read error.
 */
package au.jalrara.marine.echo.work;

import au.jalrara.marine.echo.data.echo.DataFile;
import au.jalrara.marine.echo.data.echo.DataRecord;
import au.jalrara.marine.echo.data.echo.DrViNavigation;
import au.jalrara.marine.util.TrackPoint;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ESMSTrack {
    /**
     * Fixes whose absolute latitude or longitude is at or below this many degrees are rejected.
     */
    public static final double DELTA = 1.0;
    
    public static void main(String[] args) {
        for (String name : args) {
            File file = new File(name);
            DataFile data = new DataFile(file);
            try {
                long last = 0;
                TrackPoint prev = null;
                data.open();
                for (DataRecord record = data.read(); record != null; record = data.read()) {
                    if (record instanceof DrViNavigation) {
                        DrViNavigation nav = (DrViNavigation)record;
                        Date time = nav.getTime();
                        // Whole minutes since the epoch; with last starting at 0, only the first
                        // accepted fix in each later minute is printed.
                        long tm = time.getTime()/60000;
                        if (tm > last) {
                            double lat = nav.getLatitude();
                            double lon = nav.getLongitude();
                            boolean ok = lat > -90.0 && lat < 90.0 && lon > -360.0 && lon < 360.0;
                            ok &= Math.abs(lat) > DELTA && Math.abs(lon) > DELTA;
                            if (ok) {
                                TrackPoint point = new TrackPoint(lon, lat, time);
                                // The first accepted fix is taken as it is.
                                if (prev == null) prev = point;
                                // A fix rejected for speed leaves last and prev unchanged, so a
                                // later fix in the same minute can still be tested against the
                                // last printed point.
                                if (point == prev || point.speedFrom(prev) < 100.0) {
                                    System.out.println(point.toString(2));
                                    last = tm;
                                    prev = point;
                                }
                            }
                        }
                    }
                }
            } catch (EOFException e) {
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    data.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
