/*
 * Draws a geographic line from the start interval's longitude and latitude to the end interval's,
 * and keeps the Index record that belongs to that stretch. The constructor ties the index to its
 * start interval. The nested Display is a data listener that shows the Index of whatever
 * IndexInterval or Index it receives.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.marine.echo.erms.Index;
import au.jalrara.marine.echo.erms.Interval;
import au.jalrara.marine.util.DataListener;

import java.awt.GridLayout;

import javax.swing.JComponent;

/**
 * A display of an Index record between two geographical positions.
 */
public class IndexInterval extends GeoPolyline {

    /**
     * Index record at this position.
     */
    protected Index index_;

    /**
     * Start interval record.
     */
    protected Interval start_;

    /**
     * End interval record.
     */
    protected Interval end_;

    /**
     * Create an index interval from the three data records.
     */
    public IndexInterval(Index index, Interval start, Interval end) {
        super(start.getLon(), start.getLat(), end.getLon(), end.getLat());
        index_ = index;
        start_ = start;
        end_ = end;
        // A mismatched interval ID only prints a warning to standard error; the object is still
        // built and the index is still linked to the start interval.
        if (index.getIntervalID() != start.getID()) {
            System.err.println("IndexInterval interval ID's don't match");
        }
        index.setInterval(start);
    }

    public double getSA() {
        return index_.getSA();
    }

    /**
     * Depth is taken from the start interval alone; the end interval's depth is not used.
     */
    public double getDepth() {
        return start_.getDepth();
    }

    public Index getIndex() {
        return index_;
    }

    public Interval getStart() {
        return start_;
    }

    public Interval getEnd() {
        return end_;
    }

    public static class Display extends JComponent implements DataListener {

        protected Index.Display display_;

        public Display() {
            setLayout(new GridLayout(1, 1));
            display_ = new Index.Display();
            add(display_);
        }

        /**
         * Display Index relevant to this part.
         */
        @Override
        public void receive(Object o) {
            // Null input is ignored, as is any object that is neither an IndexInterval nor an
            // Index.
            if (o == null) {
                return;
            }
            if (o instanceof IndexInterval) {
                display_.display(((IndexInterval) o).index_);
            }
            if (o instanceof Index) {
                display_.display((Index) o);
            }
        }
    }
}
