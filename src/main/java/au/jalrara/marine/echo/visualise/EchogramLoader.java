package au.jalrara.marine.echo.visualise;

import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.echo.data.echo.DataRecord;
import au.jalrara.marine.echo.data.echo.DateTime;
import au.jalrara.marine.echo.data.echo.DrEsEchogram;
import au.jalrara.marine.echo.data.echo.DrViNavigation;
import au.jalrara.marine.echo.esms.SubSurvey;
import au.jalrara.marine.echo.esms.Survey;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.EOFException;
import java.io.IOException;
import java.sql.Connection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

/**
 * Loads gps and echom data in a synchronous manner while paging through a
 * survey.
 */
public class EchogramLoader extends AbstractDataLoader {

    /**
     * Current survey data file.
     */
    protected Survey survey_;

    /**
     * Currently displayed channel.
     */
    protected int channel_;

    /**
     * Next set of Pings to display. Null for missing pings.
     */
    protected Ping[] pings_ = new Ping[1];

    /**
     * Position in echogram of ping at start of pings_.
     */
    protected int currPos_;

    /**
     * Navigation sub-surveys.
     */
    protected SubSurvey[] navigation_;

    /**
     * Ping data sub-surveys.
     */
    protected SubSurvey[] pingData_ = new SubSurvey[0];

    /**
     * The current data file for display.
     */
    protected JTextField surveyName_;

    /**
     * Echogram display.
     */
    protected EchogramDisplay echogram_;

    /**
     * Scroll bar to change display position.
     */
    protected JScrollBar position_;

    /**
     * Selects the frequency channel.
     */
    protected JComboBox channels_;

    public EchogramLoader(ProjectionPlotRegion region) {
        this();
        setRegion(region);
    }

    /**
     * Create a display panel.
     */
    public EchogramLoader() {
        // The constructor leaves channel_ at -2 so it never equals a combo index or the -1 set on
        // a survey change, forcing the first show(Connection, ...) call to load ping data.
        channel_ = -2; // the first time through show(), channel will be set divergent from this
        surveyName_ = new JTextField("");
        position_ = new JScrollBar(JScrollBar.HORIZONTAL);
        position_.addAdjustmentListener(new AdjustmentListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                show(position_.getValue());
            }
        });
        final JLabel record = new JLabel(" ");
        echogram_ = new EchogramDisplay();
        echogram_.setPreferredSize(new Dimension(10, Short.MAX_VALUE));
        echogram_.setMinimumSize(new Dimension(0, 0));
        echogram_.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
                // The x pixel is used directly as an index into pings_, one ping per data column.
                int ping = me.getX();
                if (ping < pings_.length && pings_[ping] != null) {
                    record.setText("" + pings_[ping]);
                } else {
                    record.setText(" ");
                }

            }
        });

        channels_ = new JComboBox(new String[]{"None", "1", "2", "3"});
        channels_.addActionListener(new ActionListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed(ActionEvent ae) {
            }

        });

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        Box filePane = new Box(BoxLayout.Y_AXIS);
        filePane.add(surveyName_);
        surveyName_.setEditable(false);
        add(filePane);
        JComponent echogramPane = new JPanel(new GridLayout(1, 1));
        echogramPane.add(echogram_);
        add(echogramPane);
        add(position_);
        add(new JPanel(new GridLayout(1, 1)).add(record));
        add(echogram_.getControlPane());
        add(channels_);
    }

    /**
     * Show the given time in the echogram, loading necessary new data.
     *
     * @param conn a connection to the database to get file lists (unused if
     * everything is cached).
     * @param survey the survey to show.
     * @param target the time in the show to move to.
     */
    public void show(Connection conn, Survey survey, DateTime target) {
        // A null survey also passes this test, so it clears survey_ without loading navigation.
        if (survey == null || !survey.equals(survey_)) {
            if (survey_ != null) {
                pings_ = new Ping[1]; // not cached
            }
            if (survey != null) {
                surveyName_.setText(survey.toString());
                navigation_ = SubSurvey.getSubSurveys(conn, survey, 1500, -1);
                channel_ = -1; // make sure this is loaded next
            }
            survey_ = survey;
        }
        if (channel_ != channels_.getSelectedIndex()) {
            channel_ = channels_.getSelectedIndex();
            pings_ = new Ping[1]; // cached pings belong to the previous channel
            if (channel_ == 0) {
                // Index 0 is the "None" entry, which has no ping data.
                pingData_ = new SubSurvey[0]; // channel 0 has no data
            } else {
                pingData_ = SubSurvey.getSubSurveys(conn, survey, 1001, channel_); // single channel
            }

        }
        show(target);
    }

    /**
     * Show the given time in the echogram, loading necessary new data.
     *
     * @param target the time in the echogram to move to.
     */
    public void show(DateTime target) {
        int pingno = 0, ss = 0;
        // Skip whole sub-surveys ending before the target, summing their ping counts to get a
        // global ping number.
        while (ss < pingData_.length && target.after(pingData_[ss].getEnd())) {
            pingno += pingData_[ss++].getCount();
        }
        if (ss < pingData_.length) {
            try {
                // If the seek fails, the start of this sub-survey is used.
                pingno += pingData_[ss].seek(target);
            } catch (IOException ioe) {
            }
        }
        // Centre the target time in the window; show(int) clamps the result.
        show(pingno - echogram_.getDataWidth() / 2);
    }

    /**
     * Show the given ping number in the echogram, loading necessary new data.
     *
     * @param pingno the ping number to move to.
     */
    public void show(int pingno) {
        int size = echogram_.getDataWidth();
        if (size < 1) {
            size = 1;
        }
        int totalpings = 0;
        for (int i = 0; i < pingData_.length; ++i) {
            totalpings += pingData_[i].getCount();
        }
        // Clamp so the window ends at the last ping, then at zero; with fewer pings than the
        // window width the start is 0 and trailing slots stay null.
        if (pingno + size > totalpings) {
            pingno = totalpings - size;
        }
        if (pingno < 0) {
            pingno = 0;
        }
        int startping = pingno;
        int ss = 0;
        // Convert the global ping number into a sub-survey index ss and an offset pingno within
        // that sub-survey.
        while (ss < pingData_.length && pingno >= pingData_[ss].getCount()) {
            pingno -= pingData_[ss].getCount();
            ss++;
        }
        Ping pings[] = new Ping[size];
        Ping oldPings[] = pings_;
        // pings_ starts as a one-element array of null, so this check also skips reuse before any
        // data is loaded or after a survey change.
        if (oldPings[0] != null) {
            int old = currPos_;
            // Reuse only pings from the previous window that overlap the new one; e.g. old window
            // at 100 with 50 pings and new window at 120 with 50 pings copies old[20..49] into
            // new[0..29].
            if (startping < old + oldPings.length && old < startping + size) {
                for (int i = 0; i < oldPings.length; ++i) {
                    if (startping <= old + i && old + i < startping + size) {
                        pings[old - startping + i] = oldPings[i];
                    }
                }
            }
        }
        echogram_.setData(pings); // this could be cached too

        if (pingData_.length == 0) {
            return;
        }

        int gg = 0, gps = 0, gpsi;
        DrViNavigation gps0 = null, gps1 = null;
        try {
            for (int i = 0; i < size; ++i, ++pingno) {
                // Roll into the next sub-survey once the offset passes its count; the loop then
                // stops when sub-surveys run out, leaving the rest of the window null.
                if (pingno >= pingData_[ss].getCount()) {
                    pingno -= pingData_[ss].getCount();
                    ss++;
                }
                if (ss >= pingData_.length) {
                    break;
                }

                if (pings[i] == null) {
                    DataRecord record = pingData_[ss].read(pingno);
                    // An interrupt ends loading early; pings read so far are still installed
                    // below.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    DateTime time = record.getDateTime();
                    // Navigation is walked forward only, as ping times rise through the window;
                    // moving to a new navigation sub-survey resets the cached fix pair.
                    while (gg < navigation_.length && time.after(navigation_[gg].getEnd())) {
                        gg++;
                        gps = 0;
                        gps0 = null;
                    }
                    if (gg < navigation_.length) {
                        gpsi = navigation_[gg].seek(time, gps, navigation_[gg].getCount() - 1);
                    } else {
                        // Pings after the last navigation record use the final two fixes of the
                        // last sub-survey, so the position is extrapolated.
                        gg = navigation_.length - 1;
                        gpsi = navigation_[gg].getCount() - 2;
                    }
                    // gps0 and gps1 bracket the ping time; when the index moves forward by exactly
                    // one the old upper fix becomes the lower one, saving a read.
                    if (gps != gpsi || gps0 == null) { // possibly a big enough chunk change
                        if (gps + 1 == gpsi && gps1 != null) {
                            gps0 = gps1; // shift the window
                        } else {
                            gps0 = (DrViNavigation) navigation_[gg].read(gpsi);
                        }
                        if (gpsi + 1 < navigation_[gg].getCount()) {
                            gps1 = (DrViNavigation) navigation_[gg].read(gpsi + 1);
                        } else if (gg < navigation_.length - 1) {
                            gps1 = (DrViNavigation) navigation_[gg + 1].read(0);
                        } else {
                            // At the very end of navigation the previous fix stands in for the
                            // next one, so interpolation still has two distinct points.
                            gps1 = (DrViNavigation) navigation_[gg].read(gpsi - 1);
                        }
                        gps = gpsi;
                    }
                    long t0 = gps0.getLTime(), t1 = gps1.getLTime(), t = record.getLTime();
                    double lon0 = gps0.getLongitude(), lon1 = gps1.getLongitude();
                    double lat0 = gps0.getLatitude(), lat1 = gps1.getLatitude();
                    // Linear interpolation by time; e.g. t0=0, t1=10, t=5, lat0=-40, lat1=-42
                    // gives -41.
                    double lat = lat0 + (lat1 - lat0) * (t - t0) / (t1 - t0);
                    double lon = lon0 + (lon1 - lon0) * (t - t0) / (t1 - t0);
                    // Out-of-range results, such as from extrapolation or equal fix times, become
                    // NaN rather than a bogus position.
                    if (lat < -90 || lat > 90 || lon < -180 || lon > 360) {
                        lat = Double.NaN;
                        lon = Double.NaN;
                    }
                    pings[i] = new EchogramPing((DrEsEchogram) record, lon, lat);
                }
            }
        } catch (InterruptedException | EOFException unused) {
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // State is only updated here, after loading, so currPos_ always matches the start of
        // pings_.
        pings_ = pings;
        currPos_ = startping;
        position_.setValues(startping, size, 0, totalpings);
        // A block scroll moves by four fifths of the window, keeping one fifth of the old pings on
        // screen for reuse.
        position_.setBlockIncrement(size * 4 / 5);
        echogram_.repaint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRegion(ProjectionPlotRegion region) {
        super.setRegion(region);
        echogram_.setRegion(region);
    }
}
