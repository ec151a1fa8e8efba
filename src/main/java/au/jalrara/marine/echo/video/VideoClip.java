package au.jalrara.marine.echo.video;

import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPointSet;
import au.jalrara.dmpl.plot.primitives.GeogPointDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Manager;
import javax.media.Player;
import javax.media.Time;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * A video clip of one camera of a video operation: a file covering a span of the tape counter
 * that the video scores of that operation and camera are recorded against. Clips are rows of the
 * table video_clips (operation_id, camera, clip = the file's path, counter_start, counter_end);
 * a relative path, or one not found as stored, is looked up under the folder named by the system
 * property clip_prefix.
 */
public class VideoClip {

    private static final Logger logger__ = Logger.getLogger(VideoClip.class.getName());

    /** Milliseconds in a day: tape counters are times of day. */
    protected static final long DAY = 24L * 3600 * 1000;

    protected VideoOperation operation_;
    protected int camera_;
    protected String path_;
    /** Tape counter at the clip's first frame, in ms. */
    protected long start_;
    /** Tape counter at the clip's end, in ms. */
    protected long end_;

    /**
     * Reads the clips of an operation, in the order of camera and start.
     * @param conn the database connection
     * @param op the operation
     * @return the clips, or null without a connection or operation, or when the query fails
     */
    public static VideoClip[] getClips(Connection conn, VideoOperation op) {
        if (conn == null || op == null) {
            return null;
        }
        List<VideoClip> clips = new ArrayList<VideoClip>();
        try (PreparedStatement query = conn.prepareStatement(
                "select * from video_clips where operation_id = ? order by camera, counter_start")) {
            query.setInt(1, op.getID());
            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    VideoClip clip = new VideoClip();
                    clip.operation_ = op;
                    clip.camera_ = rs.getInt("camera");
                    clip.path_ = rs.getString("clip");
                    clip.start_ = parseCounter(rs.getString("counter_start"));
                    clip.end_ = parseCounter(rs.getString("counter_end"));
                    clips.add(clip);
                }
            }
        } catch (SQLException e) {
            logger__.log(Level.WARNING, "Unable to read the clips of operation " + op.getID(), e);
            // Null means the query failed; an operation with no clips gives an empty array.
            return null;
        }
        return clips.toArray(new VideoClip[0]);
    }

    protected VideoClip() {
    }

    /**
     * Restores a clip stored by {@link #store(Properties, String)}.
     * @param p the properties
     * @param prefix the prefix of the clip's keys
     * @param op the operation of the clip
     * @throws IllegalArgumentException when the properties don't hold a clip
     */
    public VideoClip(Properties p, String prefix, VideoOperation op) {
        path_ = p.getProperty(prefix + "path");
        String camera = p.getProperty(prefix + "camera");
        if (path_ == null || camera == null) {
            throw new IllegalArgumentException("No video clip stored under " + prefix);
        }
        operation_ = op;
        // A bad number throws NumberFormatException, which is an IllegalArgumentException as
        // documented.
        camera_ = Integer.parseInt(camera.trim());
        // A missing start or end reads as 0.
        start_ = parseCounter(p.getProperty(prefix + "start"));
        end_ = parseCounter(p.getProperty(prefix + "end"));
    }

    /**
     * Stores the clip in properties, as the constructor reads it back.
     * @param p the properties
     * @param prefix the prefix of the clip's keys
     */
    public void store(Properties p, String prefix) {
        p.setProperty(prefix + "path", path_);
        p.setProperty(prefix + "camera", "" + camera_);
        // formatCounter drops milliseconds, so 01:02:03.500 is stored and read back as 3723000 ms.
        p.setProperty(prefix + "start", formatCounter(start_));
        p.setProperty(prefix + "end", formatCounter(end_));
    }

    /**
     * Reads a tape counter written as [H]H:mm:ss[.fff].
     * @param counter the text, may be null
     * @return milliseconds, 0 for null
     */
    protected static long parseCounter(String counter) {
        if (counter == null) {
            return 0;
        }
        double ms = 0;
        // Each field multiplies the total so far by 60. For example, "1:02:03.5" gives (1 * 60 +
        // 2) * 60 + 3.5 = 3723.5 s, which is 3723500 ms; a single field "90" reads as 90 s.
        for (StringTokenizer fields = new StringTokenizer(counter.trim(), ":"); fields.hasMoreTokens();) {
            ms = ms * 60 + Double.parseDouble(fields.nextToken());
        }
        return Math.round(ms * 1000);
    }

    /**
     * @param ms a tape counter in milliseconds
     * @return the counter as HH:mm:ss
     */
    protected static String formatCounter(long ms) {
        long s = ms / 1000;
        // Hours are not wrapped at 24. For example, 3723500 ms gives "01:02:03".
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** @return the operation of the clip */
    public VideoOperation getOperation() {
        return operation_;
    }

    /**
     * The clip's file: the path as stored where that file exists, else the path under the folder
     * of the system property clip_prefix.
     * @return the file
     */
    public File getFile() {
        File file = new File(path_);
        String prefix = System.getProperty("clip_prefix");
        // The stored path is returned unchanged when it exists or when no prefix is set, even if
        // that file is missing.
        if (!file.isFile() && prefix != null) {
            file = new File(prefix);
            // Stored paths are split on '/' and rebuilt with the platform separator. A leading '/'
            // is dropped, so the path is joined under the prefix.
            for (StringTokenizer path = new StringTokenizer(path_, "/"); path.hasMoreTokens();) {
                file = new File(file, path.nextToken());
            }
        }
        return file;
    }

    /**
     * Whether a score was recorded within this clip: same operation and camera, tape counter
     * within the clip's span.
     * @param score the score
     * @return true when the clip shows the score
     */
    public boolean shows(VideoScore score) {
        // The operation check is skipped for a clip without an operation.
        if (score == null || score.tape_counter_ == null || score.getCamera() != camera_
            || (operation_ != null && score.operation_id_ != operation_.getID())) {
            return false;
        }
        long counter = counter(score);
        // Both ends of the span are inclusive.
        return counter >= start_ && counter <= end_;
    }

    /**
     * @param score a score with a tape counter
     * @return its tape counter in ms since the start of the day
     */
    protected static long counter(VideoScore score) {
        // floorMod keeps the time of day non-negative even for times before the epoch. For
        // example, -1000 gives 86399000.
        return Math.floorMod(score.getTime(), DAY);
    }

    /**
     * @param score a score shown by this clip
     * @return the time in the clip at that score, in seconds
     */
    public double getClipTime(VideoScore score) {
        // Negative for a score counted before the clip's start.
        return (counter(score) - start_) / 1000.0;
    }

    /** @return a key unique among clips, with no commas: operation, camera and start */
    public String toFullString() {
        return "Operation " + (operation_ == null ? "?" : "" + operation_.getID()) + " camera " + camera_ + " "
            + formatCounter(start_);
    }

    /** @return the clip's file name and span */
    @Override
    public String toString() {
        return new File(path_).getName() + " (" + formatCounter(start_) + "-" + formatCounter(end_) + ")";
    }

    /**
     * Plays a clip through the Java Media Framework, with the score being played below it; the
     * position of that score is marked on the map. Displaying a score of the clip seeks to it.
     */
    public static class Display extends JComponent implements ScoreDisplay {

        protected VideoClip clip_;
        protected VideoScore[] scores_;
        protected ProjectionPlotRegion region_;
        protected Player player_;
        protected VideoScore.Display scoreDisplay_;
        protected JTextField clipTime_;
        protected GeogPointDataLayer marker_;
        protected VideoScore shown_;
        protected Timer timer_;

        /**
         * Opens the clip; when it can't be played the display says why.
         * @param clip the clip
         * @param scores the scores of the clip's operation; those the clip shows are followed
         * @param region the map on which to mark the score being played, may be null
         */
        public Display(VideoClip clip, VideoScore[] scores, ProjectionPlotRegion region) {
            clip_ = clip;
            region_ = region;
            List<VideoScore> shown = new ArrayList<VideoScore>();
            if (scores != null) {
                for (VideoScore score : scores) {
                    if (clip.shows(score)) {
                        shown.add(score);
                    }
                }
            }
            scores_ = shown.toArray(new VideoScore[0]);
            // Sorted by counter, so the scan in follow ends on the latest score at or before the
            // play time.
            Arrays.sort(scores_, new Comparator<VideoScore>() {
                @Override
                public int compare(VideoScore a, VideoScore b) {
                    return Long.compare(counter(a), counter(b));
                }
            });

            scoreDisplay_ = new VideoScore.Display();
            clipTime_ = new JTextField(" ");
            clipTime_.setEditable(false);
            clipTime_.setToolTipText("Time in the clip");

            Component video;
            JPanel bottom = new JPanel(new BorderLayout());
            File file = clip.getFile();
            try {
                // The hint must be set before createRealizedPlayer for it to apply to this player.
                Manager.setHint(Manager.LIGHTWEIGHT_RENDERER, Boolean.TRUE);
                player_ = Manager.createRealizedPlayer(file.toURI().toURL());
                video = player_.getVisualComponent();
                if (video == null) {
                    video = new JLabel("No video in " + file);
                }
                // JMF's own control panel calls Component.getPeer(), which Java 9 removed, so the
                // clip gets buttons of its own
                JPanel controls = new JPanel();
                JButton play = new JButton("Play");
                play.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        player_.start();
                    }
                });
                JButton stop = new JButton("Stop");
                stop.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        player_.stop();
                    }
                });
                controls.add(play);
                controls.add(stop);
                bottom.add(controls, BorderLayout.NORTH);
            } catch (Exception e) {
                logger__.log(Level.WARNING, "Unable to play " + file, e);
                video = new JLabel("Unable to play " + file + ": " + e.getMessage());
            }
            bottom.add(clipTime_, BorderLayout.SOUTH);
            bottom.add(scoreDisplay_, BorderLayout.CENTER);
            setLayout(new BorderLayout());
            add(new AspectPreservingPanel(JSplitPane.VERTICAL_SPLIT, video, bottom), BorderLayout.CENTER);

            // while the clip plays, the score at its tape counter is shown
            timer_ = new Timer(500, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    follow();
                }
            });
        }

        @Override
        public void addNotify() {
            super.addNotify();
            timer_.start();
        }

        @Override
        public void removeNotify() {
            timer_.stop();
            if (player_ != null) {
                player_.stop();
            }
            super.removeNotify();
        }

        /** Shows the time in the clip and the score last recorded at or before it. */
        protected void follow() {
            if (player_ == null) {
                return;
            }
            double seconds = player_.getMediaTime().getSeconds();
            clipTime_.setText(String.format("%.1f s  counter %s", seconds,
                formatCounter(clip_.start_ + Math.round(seconds * 1000))));
            VideoScore at = null;
            for (VideoScore score : scores_) {
                // A 1 ms tolerance keeps a score that was just seeked to from being missed through
                // rounding of the media time.
                if (clip_.getClipTime(score) <= seconds + 0.001) {
                    at = score;
                }
            }
            if (at != null) {
                show(at);
            }
        }

        /** Shows a score below the clip and marks it on the map. */
        protected void show(VideoScore score) {
            scoreDisplay_.display(score);
            // The score text is refreshed on every call, but the map marker is only rebuilt when
            // the score changes, not on every timer tick.
            if (score == shown_ || region_ == null) {
                return;
            }
            shown_ = score;
            GeogPointDataLayer marker = new GeogPointDataLayer(
                new GeoPointSet[] {new GeoPointSet(score)}, new Color[] {Color.magenta}, null,
                new Symbol[] {SampleSymbols.CROSSHAIR});
            try {
                // The old marker is removed first, so the map shows only one marker.
                if (marker_ != null) {
                    region_.removeDataLayer(marker_);
                }
                region_.addDataLayer(marker);
                marker_ = marker;
            } catch (PlotException e) {
                logger__.log(Level.INFO, "Unable to mark the score on the map", e);
            }
        }

        /**
         * Seeks the clip to a score it shows; other scores are ignored.
         * @param s the score
         */
        @Override
        public void display(VideoScore s) {
            if (player_ == null || !clip_.shows(s)) {
                return;
            }
            // Time(double) takes seconds, the unit getClipTime returns.
            player_.setMediaTime(new Time(clip_.getClipTime(s)));
            follow();
            // follow may pick another score with the same counter, so the requested score is shown
            // explicitly.
            show(s);
        }
    }
}
