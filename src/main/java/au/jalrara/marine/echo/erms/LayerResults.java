package au.jalrara.marine.echo.erms;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interval based results on Layer.
 */
public class LayerResults extends ProcessResults {
    public static final int LOG = 0;
    public static final int DEPTH = 1;
    public static final int UNKNOWN = -1;

    /**
     * The label for the layer.
     */
    protected String label_;
    /**
     * The layer.
     */
    protected Layer layer_;

    /**
     * Use the file to scan for layer details.
     */
    public LayerResults(ResultFile file) {
        // The layer comes from the result file and may be null; the label stays null in that case.
        super(file);
        layer_ = file.getLayer();
        if (layer_ != null) {
            label_ = layer_.getLabel();
        }
    }

    /**
     * Save the results and then the layer, if any.
     */
    @Override
    public void save(Connection conn, Run run) throws SQLException {
        // The results are saved before the layer, and save throws if the layer already has an ID.
        super.save(conn, run);
        if (layer_ != null) {
            layer_.save(conn, run);
        }
    }

    /**
     * Only write out intervals.
     */
    public void saveIntervals(Connection conn, Run run) throws SQLException {
        if (run != null) {
            run_ = run;
        }
        int interval = 0;
        // Intervals are numbered from 1 in the order they are read, and each pass uses up the
        // file's intervals.
        for (Interval pi = file_.readInterval(); pi != null;
             pi = file_.readInterval()) {
            interval++;
            pi.setRun(run_);
            pi.setID(interval);
            pi.save(conn, run_);
        }
    }

    /**
     * Save the sub-layer results of each interval, optionally saving the
     * intervals as well.
     */
    public void saveResults(Connection conn, boolean saveIntervals, Run run)
            throws SQLException {
        // Unlike saveIntervals, a run already set is kept and the passed run only fills a gap.
        if (run_ == null) {
            run_ = run;
        }
        int interval = 0;
        for (Interval pi = file_.readInterval(); pi != null;
             pi = file_.readInterval()) {
            interval++;
            pi.setRun(run_);
            pi.setID(interval);
            if (saveIntervals) {
                pi.save(conn, run_);
            }
            // Now write out the sub-layers
            int sl = layer_ != null ? layer_.getSubLayers() : 0;
            for (int i = 0; i < sl; i++) {
                Index si = file_.readSubLayer();
                if (si != null) {
                    si.setLayer(layer_);
                    si.setInterval(interval);
                    // A sub-layer number is set only when there are several; a lone sub-layer
                    // keeps its default.
                    if (sl > 1) {
                        si.setSubLayer(i);
                    }
                    si.save(conn);
                }
            }
        }
    }
}
