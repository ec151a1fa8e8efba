package au.jalrara.marine.echo.visualise;

import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

/**
 * One entry of an electronic log (eLog) read from a <code>*.log</code> file.
 * <p>
 * An entry is a block of <code>field: value</code> lines ended by a blank line or the end of
 * the file. A line that starts with white space continues the value of the line before it.
 * Field names are matched without regard to case:
 * <ul>
 * <li><code>Time</code> or <code>Date</code>: the UTC time, written as
 * <code>yyyy-MM-dd HH:mm:ss</code>;</li>
 * <li><code>Latitude</code> and <code>Longitude</code>: the position in any form that
 * {@link Coordinate#parse(String)} reads, e.g. <code>42 53.20 S</code>;</li>
 * <li><code>Comment</code> or <code>Comments</code>: the free text of the entry.</li>
 * </ul>
 * Every field, these included, is kept in {@link #fields_} and {@link #values_}.
 */
public class ELogEntry
    extends TrackPoint
{
    private static final Logger logger__ = Logger.getLogger(ELogEntry.class.getName());

    /** Format of the entry times, in UTC */
    public static final String ELOG_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Field names, in the order read */
    String[] fields_;

    /** Field values, parallel to fields_ */
    String[] values_;

    /**
     * Creates an entry from its fields, taking the time, position and comment from them.
     *
     * @param fields the field names
     * @param values the field values, parallel to the names
     */
    protected ELogEntry(String[] fields, String[] values)
    {
        // The position starts as NaN so an entry with no readable Latitude or Longitude field
        // keeps it unknown.
        super(Double.NaN, Double.NaN, null);
        fields_ = fields;
        values_ = values;
        // An entry with no Comment field has an empty comment rather than null.
        comment_ = "";
        SimpleDateFormat format = new SimpleDateFormat(ELOG_TIME_FORMAT);
        // Times are read as UTC whatever the default time zone of the machine.
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        for (int i = 0; i < fields.length; i++)
        {
            String field = fields[i].toLowerCase();
            // Only this trimmed copy is parsed; the comment keeps the value as stored, line breaks
            // included.
            String value = values[i].trim();
            try
            {
                if (field.equals("time") || field.equals("date"))
                {
                    // When several time, latitude or longitude fields appear, the last readable
                    // one wins.
                    time_ = format.parse(value);
                } else if (field.equals("latitude"))
                {
                    // Latitude goes to y and longitude to x.
                    y = Coordinate.parse(value);
                } else if (field.equals("longitude"))
                {
                    x = Coordinate.parse(value);
                } else if (field.equals("comment") || field.equals("comments"))
                {
                    // A continued comment keeps its line breaks, one per continuation line.
                    comment_ = values[i];
                }
            } catch (ParseException | RuntimeException e)
            {
                // An unreadable value leaves the time or position as it was, and the remaining
                // fields are still read.
                logger__.log(Level.FINE, "Unreadable " + fields[i] + ": " + value, e);
            }
        }
    }

    /**
     * Reads the next entry from a log file.
     *
     * @param in the log file, positioned at an entry or at blank lines before one
     * @return the entry, never null
     * @throws EOFException when the file holds no further entry
     * @throws IOException when the file cannot be read
     */
    public static ELogEntry read(BufferedReader in) throws IOException
    {
        ArrayList<String> fields = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.trim().length() == 0)
            {
                // Blank lines before the first field are skipped, so runs of blank lines between
                // entries are harmless.
                if (fields.isEmpty())
                {
                    continue;
                }
                // The blank line that ends the entry is consumed, leaving the reader at the next
                // entry.
                break;
            }
            int colon = line.indexOf(':');
            // The blank-line test above ensures the line is not empty here. A line starting with
            // white space before any field has nothing to continue, so it goes to the colon test.
            if (Character.isWhitespace(line.charAt(0)) && !fields.isEmpty())
            {
                int last = values.size() - 1;
                values.set(last, values.get(last) + "\n" + line.trim());
            } else if (colon > 0)
            {
                fields.add(line.substring(0, colon).trim());
                values.add(line.substring(colon + 1).trim());
            } else
            {
                logger__.fine("Line with no field name skipped: " + line);
            }
        }
        if (fields.isEmpty())
        {
            // Reached only when the stream ends before any field, so callers can read entries
            // until EOFException.
            throw new EOFException();
        }
        return new ELogEntry(fields.toArray(new String[0]), values.toArray(new String[0]));
    }

    /**
     * Shows the fields of one entry: its time above and every field below.
     */
    public static class Display
        extends JComponent
        implements DataListener
    {
        private static final long serialVersionUID = 1L;

        protected JTextField nameField_ = new JTextField(" ");
        protected JTextArea contentField_;
        protected EventListenerList listeners_ = new EventListenerList();

        /** Creates an empty display. */
        public Display()
        {
            super();

            nameField_.setEditable(false);
            nameField_.setToolTipText("Time");
            nameField_.setHorizontalAlignment(JTextField.CENTER);
            contentField_ = new JTextArea(" ");
            contentField_.setEditable(false);

            setLayout(new BorderLayout());
            add(nameField_, BorderLayout.NORTH);
            add(new JScrollPane(contentField_), BorderLayout.CENTER);
        }

        /**
         * Adds a listener told each time this display shows an entry. It receives the heading
         * shown (the entry's time as text), a String, so a listener that keys its layers by
         * dataset name can look it up safely.
         *
         * @param l the listener
         */
        public void addDataListener(DataListener l)
        {
            listeners_.add(DataListener.class, l);
        }

        /**
         * Shows an entry and tells the listeners.
         *
         * @param entry the entry
         */
        public void display(ELogEntry entry)
        {
            Date time = entry.getTime();
            if (time == null)
            {
                // A single space, the same text a new display starts with, stands for an entry
                // with no time.
                nameField_.setText(" ");
            } else
            {
                SimpleDateFormat format = new SimpleDateFormat(ELOG_TIME_FORMAT);
                format.setTimeZone(new SimpleTimeZone(0, "GMT"));
                nameField_.setText(format.format(time));
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < entry.fields_.length; i++)
            {
                text.append(entry.fields_[i]).append(": ").append(entry.values_[i]).append('\n');
            }
            contentField_.setText(text.toString());
            // Moves the view back to the first field after replacing the text.
            contentField_.setCaretPosition(0);
            for (DataListener l : listeners_.getListeners(DataListener.class))
            {
                // Listeners get the heading text, " " for an entry with no time, not the entry
                // itself.
                l.receive(nameField_.getText());
            }
        }

        /**
         * Shows the object if it is an ELogEntry.
         *
         * @param o the object received
         */
        public void receive(Object o)
        {
            if (o instanceof ELogEntry)
            {
                display((ELogEntry) o);
            }
        }
    }
}
