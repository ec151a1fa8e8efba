/*
 * Builds a polyline of sounding positions from an ES60 survey file, thinning the records read from
 * it to one per time interval, and offers time lookup and text export of the kept points. The
 * reading constructor walks the file in order and holds the first record of the current interval
 * as head. It emits head when a later positioned record falls in a new interval, then copies the
 * kept points into the inherited coordinate arrays as longitude and latitude. find assumes those
 * points are in ascending time order.
 */
package au.jalrara.marine.echo.data.es60;

import au.jalrara.dmpl.geom.GeoPolyline;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

public class ES60Line extends GeoPolyline {
    private static final long serialVersionUID = 1L;
    
    /**
     * 24 × 60 × 60 × 1000 milliseconds; used only as the modulus in the GPS-time test of include.
     */
    public static final long MILLIS_PER_DAY = 86400000;

    protected ES60File file_;
    protected ES60Point[] points_;
    
    public ES60Line(String filename) throws IOException, InterruptedException {
        this(new ES60File(new File(filename)));
    }

    public ES60Line(ES60File survey) throws IOException, InterruptedException {
        this(survey, 0, 0, false);
    }

    public ES60Line(ES60File survey, long sentences, long resolution, boolean resolve) 
            throws IOException, InterruptedException {
        
        file_ = survey;
        Vector<ES60Point> points = new Vector<ES60Point>();
        // Counts the debug lines printed for heads without a position across the whole read, so at
        // most 10 such lines are printed per constructor call.
        int headError = 0;
        
        survey.open(true);
        ES60NMEA dr = survey.readPoint(sentences);
        ES60NMEA head = dr;
        while (dr != null) {

            /* Check thread has not been cancelled */
            Thread.yield();
            // Thread.interrupted() also clears the interrupt flag, so the InterruptedException is
            // the only remaining signal of the cancel.
            if (Thread.interrupted()) throw new InterruptedException();

            dr = survey.readPoint(sentences);
            // At end of file the pending head is always added, so the last interval's first record
            // ends the line.
            if (dr == null) {
                points.add(new ES60Point(head));
            } else if (dr.hasPos() && include(head, dr, resolution, resolve)) {
                if (head.hasPos()) {
                    points.add(new ES60Point(head));
                } else if (headError < 10) {
                    ES60Record debug = head;
                    System.err.println("head problem, no position found:");
                    while (debug != null && headError++ < 10) {
                        System.err.println("     "+debug.toCSVString("\t", true));
                        debug = debug.getNext();
                    }
                }
                // The record that opened the new interval becomes the one kept for it. Example:
                // resolution 1000 ms and machine times 0, 400, 1200 keep the records at 0 and
                // 1200.
                head = dr;
            }            
        }
        survey.close();
        
        points_ = points.toArray(new ES60Point[0]);
        
        // Copy the coordinates from all the points to an internal buffer
        npoints = points_.length;
        xpoints = new double[npoints];
        ypoints = new double[npoints];        
        for (int i = 0; i < npoints; i++) {
            xpoints[i] = points_[i].getLongitude();
            ypoints[i] = points_[i].getLatitude();
        }
    }

    public ES60Line(ES60File survey, ES60Point[] vertices) {
        
        file_ = survey;
        // The array is stored as given, so points_ and the coordinate arrays share no later
        // updates.
        points_ = vertices;
        
        // Copy the coordinates from all the points to an internal buffer
        npoints = vertices.length;
        xpoints = new double[npoints];
        ypoints = new double[npoints];        
        for (int i = 0; i < npoints; i++) {
            xpoints[i] = vertices[i].getLongitude();
            ypoints[i] = vertices[i].getLatitude();
        }
    }
    
    public ES60Point getPoint(int i) {
        return points_[i];
    }
    
    public ES60Point[] getData() {
        return points_;
    }
    
    public ES60File getFile() {
        return file_;
    }
    
    /**
     * Returns the index of the last point whose time is not after the given time, clamped to the
     * first or last index. Example: times 10, 20, 30 and time 25 give lo 0 and hi 2; mid 1 moves
     * lo to 1, the gap becomes 1, and 1 is returned.
     */
    public int find(Date time) {
        
        // Check for out of range times
        if (time.before(points_[0].getTime())) return 0;
        if (!time.before(points_[npoints-1].getTime())) return npoints - 1;
        
        // Use binary search
        int lo = 0;
        int hi = npoints - 1;
        // Narrows to two neighbouring points and returns the last one not after the time.
        while (hi - lo > 1) {
            int mid = (lo+hi) / 2;
            if (!time.before(points_[mid].getTime())) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
    
    /**
     * True when dr falls in a different resolution-sized time bucket from head; a resolution of 0
     * keeps every record.
     */
    protected final boolean include(ES60NMEA head, ES60NMEA dr, long resolution, boolean gps) {
        if (resolution == 0) {
            
            /* Sample every point */
            return true;
            
        } else if (gps) {
            
            /* Sample on the basis of the GPS time, not the machine time */
            
            Date hd = head.getNmeaTime();
            long hdt = hd == null ? 0 : hd.getTime();
            Date drd = dr.getNmeaTime();
            long drt = drd == null ? 0 : drd.getTime();            
            // Bucket indices come from integer division, and a missing NMEA time counts as 0.
            // Example: resolution 1000, head 5500 and dr 6200 give 5 − 6 = −1, which is nonzero,
            // so the result is true.
            if (((hdt / resolution) - (drt / resolution)) % MILLIS_PER_DAY != 0) {
                return true;
            } else {
                return false;
            }
            
        } else if (head.getTime().getTime() / resolution != dr.getTime().getTime() / resolution) {
            
            /* Machine time has moved into a new resolution interval */
            return true;
        }
        
        return false;
    }
    
    public void save(String filename, int format) throws FileNotFoundException {

        File outFile = new File(filename);
        // Output is appended, so a header line is written only when the file does not exist yet.
        boolean header = !outFile.isFile();

        PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(outFile, true)));
        save(out, format, ",", false, header);
        out.close();
    }
    
    public void save(PrintStream out, int format, String delim, boolean speed, boolean header) {
        
        // Format 0 selects delimited CSV and any other format goes to the point's own formatter;
        // the header comes from the first point, so an empty line gets none.
        if (header && points_.length > 0) {
            if (format == 0)
                out.println(points_[0].getCSVHeader(delim, false, speed));
            else
                out.println(points_[0].getHeader(format));
        }
        for (int j = 0; j < points_.length; j++) {
            if (format == 0)
                out.println(points_[j].toCSVString(delim, false, speed));
            else
                out.println(points_[j].toString(format));
        }
    }
}
