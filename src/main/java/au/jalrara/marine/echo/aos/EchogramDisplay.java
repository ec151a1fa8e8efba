package au.jalrara.marine.echo.aos;

import au.jalrara.marine.echo.data.Ping;

import java.awt.Graphics;
import java.util.Date;

/**
 * Echogram that can map a time onto its pixel column, for placing photo markers.
 */
public class EchogramDisplay extends au.jalrara.marine.echo.visualise.EchogramDisplay {
    public int getX(Date time) {
        Ping[] pings = pings_;
        if(pings == null || pings.length == 0 || pings[0] == null || pings[0].getTime() == null) return -1;
        int lo = 0;
        int hi = pings.length - 1;
        while (hi > lo && pings[hi] == null) hi--;
        long start = pings[lo].getTime().getTime();
        long end   = pings[hi].getTime().getTime();
        long tm = time.getTime();
        // Linear estimate from the first and last ping times; for example, 100 columns over 10 s
        // put a time 2.5 s in at column 25. Equal end times put an earlier time off-screen left, a
        // later one off-screen right, and the same time at the first column.
        int est = (end == start) ? (tm < start ? lo - 1 : (tm > end ? hi + 1 : lo))
                                 : (int)( ((hi - lo)*(tm - start)) / (end - start) );
        if(est < lo || hi < est) return est; // off-screen to left or right
        // else it lies on-screen
        while (hi - lo > 1) {
            int mid = (hi + lo) >>> 1;
            // An unread slot stops the search and leaves the linear estimate.
            if (pings[mid] == null) break;
            if (time.after(pings[mid].getTime())) lo = mid;
            else hi = mid;
        }
        // Picks whichever neighbour the time does not precede.
        if(hi - lo < 2) {
            est = time.before(pings[hi].getTime()) ? lo : hi;
        }
        return est;
    }

    public void paint(Graphics g) {
        super.paint(g);
    }
}
