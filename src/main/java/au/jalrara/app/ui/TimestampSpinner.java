package au.jalrara.app.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A date and time entry: a spinner showing the chosen fields of a timestamp,
 * and optionally a time zone selector.
 * <p>
 * The fields shown are a bit mask: 1 year, 2 month, 4 day, 8 hour, 16 minute,
 * 32 second, 256 millisecond, 128 the time zone selector. The time zone only
 * changes how the time is shown, never the instant. When the zone changes the
 * panel fires a "TimeZone" property change with the old and new
 * {@link TimeZone}; as a listener of another spinner's "TimeZone" changes it
 * takes on that zone (and so passes it on).
 */
public class TimestampSpinner extends JPanel implements PropertyChangeListener
{
    /** Field bit for the year. */
    private static final int YEAR = 1;
    /** Field bit for the month. */
    private static final int MONTH = 2;
    /** Field bit for the day of the month. */
    private static final int DAY = 4;
    /** Field bit for the hour. */
    private static final int HOUR = 8;
    /** Field bit for the minute. */
    private static final int MINUTE = 16;
    /** Field bit for the second. */
    private static final int SECOND = 32;
    /** Field bit for the time zone selector. */
    private static final int ZONE = 128;
    /** Field bit for the millisecond. */
    private static final int MILLI = 256;

    /** Zone offsets offered by the selector, in hours. */
    private static final double[] OFFSETS = {
        -12, -11, -10, -9.5, -9, -8, -7, -6, -5, -4, -3.5, -3, -2, -1, 0, 1, 2, 3, 3.5, 4, 4.5,
        5, 5.5, 5.75, 6, 6.5, 7, 8, 8.75, 9, 9.5, 10, 10.5, 11, 12, 12.75, 13, 14
    };

    private final SpinnerDateModel model_;
    private final JSpinner spinner_;
    private final JSpinner.DateEditor editor_;
    /**
     * zones_ is null unless the ZONE bit was given.
     */
    private JComboBox<String> zones_;
    private TimeZone zone_;

    /**
     * Creates a spinner set to the current time, in UTC.
     *
     * @param fields the bit mask of the fields shown
     */
    public TimestampSpinner(int fields)
    {
        // An offset of 0.0 gives UTC. The tool tip is null.
        this(new Date(), 0.0, null, fields);
    }

    /**
     * Creates a spinner showing year to second.
     *
     * @param date the initial time
     * @param zone the zone offset from UTC, in hours
     * @param tooltip the tool tip
     */
    public TimestampSpinner(Date date, double zone, String tooltip)
    {
        this(date, zone, tooltip, YEAR | MONTH | DAY | HOUR | MINUTE | SECOND);
    }

    /**
     * Creates a spinner.
     *
     * @param date the initial time
     * @param zone the zone offset from UTC, in hours
     * @param tooltip the tool tip
     * @param fields the bit mask of the fields shown
     */
    public TimestampSpinner(Date date, double zone, String tooltip, int fields)
    {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        // The zone must exist before the editor's format is given it below.
        zone_ = zoneOf(zone);
        // Steps by a day by default. The null bounds leave the date unbounded.
        model_ = new SpinnerDateModel(date, null, null, Calendar.DAY_OF_MONTH);
        spinner_ = new JSpinner(model_);
        editor_ = new JSpinner.DateEditor(spinner_, pattern(fields));
        // The format's zone changes only the text shown. The model always holds the same instant.
        editor_.getFormat().setTimeZone(zone_);
        spinner_.setEditor(editor_);
        // The spinner is added only if some bit other than ZONE is set, so a mask of 128 alone
        // shows just the selector.
        if ((fields & ~ZONE) != 0)
        {
            add(spinner_);
        }
        if ((fields & ZONE) != 0)
        {
            zones_ = new JComboBox<String>();
            for (double offset : OFFSETS)
            {
                // The items come from zoneOf, the same as zone_, so the IDs match exactly: "UTC",
                // "GMT+05:30" and so on.
                zones_.addItem(zoneOf(offset).getID());
            }
            zones_.setSelectedItem(zone_.getID());
            // The listener is added after the first selection, so building the panel does not call
            // setZone.
            zones_.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        setZone(TimeZone.getTimeZone((String)zones_.getSelectedItem()));
                    }
                });
            add(zones_);
        }
        setToolTipText(tooltip);
    }

    /** Builds the display pattern for the field mask. */
    private static String pattern(int fields)
    {
        StringBuilder date = new StringBuilder();
        if ((fields & YEAR) != 0)
        {
            date.append("yyyy");
        }
        if ((fields & MONTH) != 0)
        {
            date.append(date.length() > 0 ? "-" : "").append("MM");
        }
        if ((fields & DAY) != 0)
        {
            date.append(date.length() > 0 ? "-" : "").append("dd");
        }
        StringBuilder time = new StringBuilder();
        if ((fields & HOUR) != 0)
        {
            time.append("HH");
        }
        if ((fields & MINUTE) != 0)
        {
            time.append(time.length() > 0 ? ":" : "").append("mm");
        }
        if ((fields & SECOND) != 0)
        {
            time.append(time.length() > 0 ? ":" : "").append("ss");
        }
        if ((fields & MILLI) != 0)
        {
            time.append(time.length() > 0 ? "." : "").append("SSS");
        }
        // YEAR|MONTH|DAY|HOUR|MINUTE gives "yyyy-MM-dd HH:mm". MILLI alone gives "SSS".
        String p = date + (date.length() > 0 && time.length() > 0 ? " " : "") + time;
        // A mask with no field bits, such as ZONE alone, falls back to the full pattern.
        return p.isEmpty() ? "yyyy-MM-dd HH:mm:ss" : p;
    }

    /** Gives the fixed-offset zone for an offset in hours; 0 is UTC. */
    private static TimeZone zoneOf(double hours)
    {
        // Zero gives "UTC" rather than "GMT+00:00", matching the selector's item.
        if (hours == 0)
        {
            return TimeZone.getTimeZone("UTC");
        }
        // Rounded to whole minutes. For example, -3.5 gives 210 minutes, "GMT-03:30", and 5.75
        // gives 345 minutes, "GMT+05:45".
        int minutes = (int)Math.round(Math.abs(hours) * 60);
        return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", hours < 0 ? "-" : "+",
                                                  minutes / 60, minutes % 60));
    }

    /** Shows times in a new zone and tells the listeners. */
    private void setZone(TimeZone zone)
    {
        // Returning when the zone is unchanged ends the loop between spinners listening to each
        // other, and the selector's own event below.
        if (zone == null || zone.getID().equals(zone_.getID()))
        {
            return;
        }
        TimeZone old = zone_;
        // zone_ is updated before the selector is touched, so the action event from
        // setSelectedItem finds the zone unchanged and returns.
        zone_ = zone;
        SimpleDateFormat format = editor_.getFormat();
        format.setTimeZone(zone);
        // Re-show the same instant in the new zone.
        editor_.getTextField().setValue(model_.getDate());
        // A zone set from another spinner may not be the selected item. It is added to the list
        // and selected so the selector shows it.
        if (zones_ != null && !zone.getID().equals(zones_.getSelectedItem()))
        {
            zones_.addItem(zone.getID());
            zones_.setSelectedItem(zone.getID());
        }
        // Fired last, so listeners see this panel fully updated.
        firePropertyChange("TimeZone", old, zone);
    }

    /**
     * @return the model holding the time; always the same model
     */
    public SpinnerDateModel getModel()
    {
        return model_;
    }

    /**
     * @return the time
     */
    public Date getDate()
    {
        return model_.getDate();
    }

    /**
     * Sets the time.
     *
     * @param d the new time
     */
    public void setDate(Date d)
    {
        model_.setValue(d);
    }

    /**
     * Takes on the zone of a "TimeZone" change from another spinner.
     *
     * @param e the change; its new value is a {@link TimeZone}
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Other properties, and a new value that is null or not a TimeZone, are ignored.
        if ("TimeZone".equals(e.getPropertyName()) && e.getNewValue() instanceof TimeZone)
        {
            setZone((TimeZone)e.getNewValue());
        }
    }

    /**
     * Enables or disables the spinner and zone selector.
     *
     * @param enabled true to enable
     */
    public void setEnabled(boolean enabled)
    {
        // Disabling the panel does not disable its children, so each child is set directly.
        super.setEnabled(enabled);
        spinner_.setEnabled(enabled);
        if (zones_ != null)
        {
            zones_.setEnabled(enabled);
        }
    }

    /**
     * Sets the tool tip of the panel and its parts.
     *
     * @param text the tool tip
     */
    public void setToolTipText(String text)
    {
        super.setToolTipText(text);
        // spinner_ and editor_ are set together, so checking one covers both.
        if (spinner_ != null)
        {
            editor_.getTextField().setToolTipText(text);
        }
        if (zones_ != null)
        {
            zones_.setToolTipText(text);
        }
    }
}
