/*
 * Holds one track position (longitude in x, latitude in y) with an optional time and heading, and
 * reads and writes it as text lines in three layouts chosen by the int constants. A point is built
 * from plain values, from a parsed line, or from a chain of NMEA sentences. When a chain is given,
 * the heading, speed and time getters search it through next() and take precedence over the stored
 * fields. The date and number formatters are static, created lazily on first use, set to GMT and
 * shared by all instances, so each use of a SimpleDateFormat is wrapped in a synchronized block on
 * it.
 */
package au.jalrara.marine.util;

import au.jalrara.dmpl.proj.LatLong;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

public class TrackPoint
    extends LatLong
{

    /**
     * Format selectors accepted by the parsing constructor, toString(int) and getHeader(int);
     * TRACKPOINT is the comma-separated lon,lat,time,heading layout of toString().
     */
    public static final int TRACKPOINT = 0;

    public static final int GPS_CSV = 1;

    public static final int MB166 = 2;

    /** a format for .gpscsv files */
    public static final String GPS_CSV_FORMAT = "yyyy-MM-dd,HH:mm:ss,SSS";

    /**
     * The trailing tab matters both ways: parseMb166 must rebuild the timestamp with a final tab,
     * and toMB166String output gains an empty column before the unix time.
     */
    public static final String MB166_FORMAT = "yyyy\tMM\tdd\tHH\tmm\tss.SSS\t";

    /**
     * Formats to exactly 23 characters; parseTrackPoint compares a field's length with this to
     * choose between it and SHORT_TIME_FORMAT.
     */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static final String SHORT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Formats lon, lat and heading in toString with up to 8 fraction digits; its null check there
     * also decides when timeFormat__ is created.
     */
    protected static NumberFormat format__;

    protected static SimpleDateFormat timeFormat__;

    protected static SimpleDateFormat shortTimeFormat__;

    protected static SimpleDateFormat csvDateFormat__;

    protected static SimpleDateFormat mb166Format__;

    /**
     * Writes MB166 unix seconds with exactly three decimals and no grouping, so 1500 ms gives 1.5
     * seconds written to three places.
     */
    protected static NumberFormat unixtimeFormat__;

    /**
     * Head of the sentence chain given to the constructor; the getters walk from here, not from
     * the sentence that supplied the position.
     */
    protected NMEA nmea_;

    protected LatLong sonardyne_;

    /**
     * Read by getTime only when nmea_ is null; equals and compareTo read this field directly.
     */
    protected Date time_;

    /**
     * NaN means no heading; only the sonardyne constructor sets it.
     */
    protected double heading_ = Double.NaN;

    protected String comment_;

    /** Constructor */
    public TrackPoint(double lon, double lat, Date time)
    {
        super(lon, lat);
        time_ = time;
    }

    public TrackPoint(NMEA nmea)
    {
        this(nmea, null);
    }

    public TrackPoint(NMEA nmea, LatLong sonardyne)
    {
        nmea_ = nmea;
        sonardyne_ = sonardyne;
        // Skips to the first sentence with a position; if none has one, x and y stay as the
        // implicit superclass constructor left them, while nmea_ still keeps the head.
        while (nmea != null && !nmea.hasPos())
        {
            nmea = nmea.next();
        }
        if (nmea != null)
        {
            x = nmea.getLongitude();
            y = nmea.getLatitude();
        }
    }

    /**
     * Create a point by parsing <code>line</code> in the given format.
     */
    public TrackPoint(String line, int format) throws ParseException,
        NumberFormatException
    {
        // A format value matching no case leaves the point unparsed and throws nothing.
        switch (format)
        {
        case TRACKPOINT:
            parseTrackPoint(line);
            break;

        case GPS_CSV:
            parseGpsCsv(line);
            break;

        case MB166:
            parseMb166(line);
            break;

        }
    }

    /** Constructor for sonardyne points */
    public TrackPoint(LatLong sonardyne, Date timestamp, double heading)
    {
        super(sonardyne);
        time_ = timestamp;
        heading_ = heading;
    }

    public double getHeading()
    {
        // With a chain, the first sentence that has a heading wins; heading_ is only the fallback,
        // and it is NaN for NMEA-built points.
        if (nmea_ != null)
        {
            NMEA nmea;
            for (nmea = nmea_; nmea != null && !nmea.hasHeading(); nmea = nmea
                .next())
            {
            }
            if (nmea != null)
            {
                return nmea.getHeading();
            }
        }
        return heading_;
    }

    public double getSOG()
    {
        if (nmea_ != null)
        {
            NMEA nmea;
            // Speed comes from the first sentence that has a speed. With no such sentence the
            // result is NaN, even when heading_ is set.
            for (nmea = nmea_; nmea != null && Double.isNaN(nmea.getSOG()); nmea = nmea
                .next())
            {
            }
            if (nmea != null)
            {
                return nmea.getSOG();
            }
        }
        return Double.NaN;
    }

    /**
     * @return the time
     */
    public Date getTime()
    {
        // Order of preference: the first sentence carrying a date, else the first carrying a time,
        // else the head sentence's own getTime(); time_ is ignored while nmea_ is set.
        if (nmea_ != null)
        {
            NMEA timeNMEA;
            for (timeNMEA = nmea_; timeNMEA != null && !timeNMEA.hasDate(); timeNMEA = timeNMEA
                .next())
            {
            }
            if (timeNMEA != null)
            {
                return timeNMEA.getNmeaTime();
            }
            for (timeNMEA = nmea_; timeNMEA != null && !timeNMEA.hasTime(); timeNMEA = timeNMEA
                .next())
            {
            }
            if (timeNMEA != null)
            {
                return timeNMEA.getNmeaTime();
            }
            return nmea_.getTime();
        }
        return time_;
    }

    /**
     * @param comment
     *            the comment to set
     */
    public void setComment(String comment)
    {
        this.comment_ = comment;
    }

    /**
     * @return the comment
     */
    public String getComment()
    {
        return comment_;
    }

    /**
     * Distance times 1000 over the millisecond gap gives distance per second in whatever unit
     * Coordinate.distance returns, always non-negative. NaN if either time is missing; equal times
     * divide by zero, giving infinity, or NaN when the positions also coincide.
     */
    public double speedFrom(TrackPoint from)
    {
        if (from == null)
        {
            return Double.NaN;
        }
        Date time = getTime();
        Date fromTime = from.getTime();
        if (time == null || fromTime == null)
        {
            return Double.NaN;
        }
        return Math
            .abs(Coordinate.distance(this, from) * 1000.
                / (time.getTime() - fromTime.getTime()));
    }

    /**
     * An extra header for the first line of a file with .gpscsv files
     */
    public static String getGpsCsvHeader()
    {
        return "GPS_date,GPS_time,GPS_milliseconds,Latitude,Longitude";
    }

    /**
     * A string representation of the point, useful for tracks.
     */
    public String toGpsCsvString()
    {
        // Columns are date, time, milliseconds, latitude, longitude; latitude comes first here,
        // unlike toString. A missing time leaves the first three columns empty.
        if (csvDateFormat__ == null)
        {
            csvDateFormat__ = new SimpleDateFormat(GPS_CSV_FORMAT);
            csvDateFormat__.setTimeZone(new SimpleTimeZone(0, "GMT"));
        }
        synchronized (csvDateFormat__)
        {
            Date time = getTime();
            if (time == null)
            {
                return ",,," + y + "," + x;
            }
            return csvDateFormat__.format(time) + "," + y + "," + x;
        }
    }

    public void parseGpsCsv(String line) throws ParseException
    {
        if (csvDateFormat__ == null)
        {
            csvDateFormat__ = new SimpleDateFormat(GPS_CSV_FORMAT);
            csvDateFormat__.setTimeZone(new SimpleTimeZone(0, "GMT"));
        }
        // The timestamp alone takes 23 characters, so a shorter line than 27 cannot also hold two
        // coordinates.
        if (line.length() < GPS_CSV_FORMAT.length() + 4)
        {
            throw new ParseException("Line too short :" + line, line.length());
        }
        // The timestamp's own two commas lie before index 23, so searching from there finds the
        // comma that separates it from the latitude.
        int comma = line.indexOf(',', GPS_CSV_FORMAT.length());
        synchronized (csvDateFormat__)
        {
            String timestamp = line.substring(0, comma);
            time_ = csvDateFormat__.parse(timestamp);
        }
        String fields = line.substring(comma + 1);
        // field[0] is latitude and field[1] longitude, the order toGpsCsvString writes; any
        // further columns are ignored.
        String[] field = fields.split(",");
        if (field.length < 2)
        {
            throw new ParseException("Couldn't find lon,lat in " + line,
                GPS_CSV_FORMAT.length() + 1);
        }
        y = Double.parseDouble(field[0]);
        x = Double.parseDouble(field[1]);
    }

    public static String getMB166Header()
    {
        return "#yyyy\tMM\tdd\tHH\tmm\tss.SSS\t\tunix_time\tlongitude\tlatitude";
    }

    public String toMB166String()
    {
        // Both formatters are created together, so either one being null recreates both.
        if (mb166Format__ == null || unixtimeFormat__ == null)
        {
            mb166Format__ = new SimpleDateFormat(MB166_FORMAT);
            mb166Format__.setTimeZone(new SimpleTimeZone(0, "GMT"));
            unixtimeFormat__ = NumberFormat.getInstance();
            unixtimeFormat__.setMinimumFractionDigits(3);
            unixtimeFormat__.setMaximumFractionDigits(3);
            unixtimeFormat__.setGroupingUsed(false);
        }
        Date time = getTime();
        String retval;
        if (time == null)
        {
            retval = "0\t0\t0\t0\t0\t0\tnan\t" + x + "\t" + y;
        } else
        {
            synchronized (mb166Format__)
            {
                retval = mb166Format__.format(time);
            }
            // Milliseconds to seconds, for example 1500 ms becomes 1.5.
            double unix = time.getTime() / 1000.;
            retval += "\t" + unixtimeFormat__.format(unix) + "\t" + x + "\t"
                + y;
        }
        return retval;
    }

    public void parseMb166(String line) throws ParseException,
        NumberFormatException
    {
        // Default delimiters split on any whitespace and drop empty tokens, so the empty column
        // toMB166String writes is skipped; the six date tokens are rejoined with tabs to match
        // MB166_FORMAT, trailing tab included.
        StringTokenizer tokens = new StringTokenizer(line);
        String timestamp = tokens.nextToken() + "\t" + tokens.nextToken()
            + "\t" + tokens.nextToken() + "\t" + tokens.nextToken() + "\t"
            + tokens.nextToken() + "\t" + tokens.nextToken() + "\t";
        long time = (long) (Double.parseDouble(tokens.nextToken()) * 1000.);
        // A unix time that truncates to zero milliseconds, such as 0, makes the date columns the
        // source of the time; any other value overrides them.
        if (time == 0)
        {
            if (mb166Format__ == null)
            {
                mb166Format__ = new SimpleDateFormat(MB166_FORMAT);
                mb166Format__.setTimeZone(new SimpleTimeZone(0, "GMT"));
            }
            synchronized (mb166Format__)
            {
                time_ = mb166Format__.parse(timestamp);
            }
        } else
        {
            time_ = new Date(time);
        }
        // Longitude then latitude, the order toMB166String writes.
        x = Double.parseDouble(tokens.nextToken());
        y = Double.parseDouble(tokens.nextToken());
    }

    public String getHeader()
    {
        return "Longitude,Latitude,Timestamp,Heading";
    }

    /**
     * A string representation of the point, useful for tracks.
     */
    @Override
    public String toString()
    {
        if (format__ == null)
        {
            timeFormat__ = new SimpleDateFormat(TIME_FORMAT);
            timeFormat__.setTimeZone(new SimpleTimeZone(0, "GMT"));
            format__ = NumberFormat.getNumberInstance();
            format__.setMaximumFractionDigits(8);
        }
        Date time = getTime();
        double heading = getHeading();
        String retval;
        // Output is lon,lat,time,heading, with an empty column for a missing time and nothing
        // after the last comma when the heading is NaN.
        synchronized (format__)
        {
            retval = format__.format(x) + "," + format__.format(y) + ",";
            if (time == null)
            {
                retval += ",";
            } else
            {
                synchronized (timeFormat__)
                {
                    retval += timeFormat__.format(getTime()) + ",";
                }
            }

            if (!Double.isNaN(heading))
            {
                retval += format__.format(heading);
            }
        }
        return retval;
    }

    /** Equality includes time. */
    @Override
    public boolean equals(Object o)
    {
        // Positions must match first; then both time_ fields must be equal or both null.
        // NMEA-built points keep time_ null, so their sentence times play no part here.
        boolean retval = super.equals(o);
        if (retval && o instanceof TrackPoint)
        {
            if (time_ != null)
            {
                retval = time_.equals(((TrackPoint) o).time_);
            } else
            {
                retval = ((TrackPoint) o).time_ == null;
            }

        }
        return retval;
    }

    /**
     * sorts by time, then by position
     */
    @Override
    public int compareTo(Object o)
    {
        // Time decides only when both points carry time_; a tie, a missing time or a
        // non-TrackPoint argument falls back to the superclass position order.
        int retval = 0;
        if (o instanceof TrackPoint)
        {
            TrackPoint point = (TrackPoint) o;
            if (this.time_ != null && point.time_ != null)
            {
                retval = time_.compareTo(point.time_);
            }
        }
        if (retval == 0)
        {
            retval = super.compareTo(o);
        }
        return retval;
    }

    /**
     * Create a position from <code>line</code>.
     * 
     * @param line
     *            a string with format lon,lat,yyyy-MM-dd HH:mm:ss.SSS
     */
    public void parseTrackPoint(String line) throws ParseException
    {
        if (timeFormat__ == null || shortTimeFormat__ == null)
        {
            timeFormat__ = new SimpleDateFormat(TIME_FORMAT);
            timeFormat__.setTimeZone(new SimpleTimeZone(0, "GMT"));
            shortTimeFormat__ = new SimpleDateFormat(SHORT_TIME_FORMAT);
            shortTimeFormat__.setTimeZone(new SimpleTimeZone(0, "GMT"));
        }
        // The check uses the 23-character millisecond layout, so with a 19-character short
        // timestamp the longitude and latitude text together must still be at least 6 characters.
        if (line.length() < TIME_FORMAT.length() + 4)
        {
            throw new ParseException("Line too short :" + line, line.length());
        }
        String[] field = line.split(",");
        if (field.length < 3)
        {
            throw new ParseException("Couldn't find lon,lat,time in " + line, 0);
        }
        x = Double.parseDouble(field[0]);
        y = Double.parseDouble(field[1]);
        // A 23-character field carries milliseconds and uses timeFormat__; any other length, such
        // as the 19-character form without them, goes to shortTimeFormat__.
        if (field[2].length() == TIME_FORMAT.length())
        {
            synchronized (timeFormat__)
            {
                time_ = timeFormat__.parse(field[2]);
            }
        } else
        {
            synchronized (shortTimeFormat__)
            {
                time_ = shortTimeFormat__.parse(field[2]);
            }
        }
    }

    /**
     * TRACKPOINT and any unknown value fall back to toString(); getHeader(int) below chooses the
     * same way.
     */
    public String toString(int format)
    {
        switch (format)
        {
        case GPS_CSV:
            return toGpsCsvString();
        case MB166:
            return toMB166String();
        default:
            return toString();
        }
    }

    public String getHeader(int format)
    {
        switch (format)
        {
        case GPS_CSV:
            return getGpsCsvHeader();
        case MB166:
            return getMB166Header();
        default:
            return getHeader();
        }
    }

    /**
     * Null when no sentence chain is held.
     */
    public String getNMEAString()
    {
        return nmea_ == null ? null : nmea_.toString();
    }

}
