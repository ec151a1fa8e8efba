package au.jalrara.marine.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One parsed NMEA 0183 sentence (<code>$ttSSS,field,...*hh</code>, any talker), linked with the
 * other sentences of the same fix into a chain. GGA, RMC, GLL, VTG, ZDA and HDT sentences are
 * understood; any other sentence, or one whose checksum is wrong, is kept as text with no
 * position, time, date or heading. Values that a sentence lacks are NaN or null.
 */
public class NMEA
{
    /** The logger. */
    private static final Logger logger__ = Logger.getLogger(NMEA.class.getName());

    /** Milliseconds in a day. */
    private static final long MILLIS_PER_DAY__ = 24L * 60 * 60 * 1000;

    /** The sentence as given. */
    protected String sentence_;

    /** The sentence type, e.g. "GGA", or "" when there is none. */
    protected String type_ = "";

    /** Time the sentence was received (made). */
    protected Date receipt_ = new Date();

    /** Latitude in degrees, south negative. */
    protected double latitude_ = Double.NaN;

    /** Longitude in degrees, west negative. */
    protected double longitude_ = Double.NaN;

    /** Heading or course over ground in degrees true. */
    protected double heading_ = Double.NaN;

    /** Speed over ground in knots. */
    protected double sog_ = Double.NaN;

    /** UTC time of day in milliseconds, or -1. */
    protected long timeOfDay_ = -1;

    /** UTC date as milliseconds at midnight, or Long.MIN_VALUE. */
    protected long date_ = Long.MIN_VALUE;

    /** Whether the position is valid. */
    protected boolean hasPos_;

    /** The next sentence of the same fix. */
    protected NMEA next_;

    /**
     * Parse a sentence. Text before the leading '$' or '!' is skipped; a sentence that cannot be
     * parsed gives an object with no values, never an exception.
     *
     * @param sentence the sentence
     */
    public NMEA(String sentence)
    {
        // This is kept before parsing, so toString gives the sentence as given even when parsing
        // fails.
        sentence_ = sentence;
        try
        {
            parse(sentence);
        } catch (RuntimeException e)
        {
            // A failure part way through must not leave a half-read fix. Everything the has...
            // methods test goes back to "none".
            logger__.log(Level.FINE, "Unreadable NMEA sentence " + sentence, e);
            hasPos_ = false;
            heading_ = Double.NaN;
            sog_ = Double.NaN;
            timeOfDay_ = -1;
            date_ = Long.MIN_VALUE;
        }
    }

    /** @return true if the sentence holds a valid position */
    public boolean hasPos()
    {
        return hasPos_;
    }

    /** @return true if the sentence holds a UTC time of day */
    public boolean hasTime()
    {
        return timeOfDay_ >= 0;
    }

    /** @return true if the sentence holds a UTC date and time */
    public boolean hasDate()
    {
        return date_ != Long.MIN_VALUE && timeOfDay_ >= 0;
    }

    /** @return true if the sentence holds a heading or course over ground */
    public boolean hasHeading()
    {
        return !Double.isNaN(heading_);
    }

    /** @return the next sentence of the same fix, or null at the end of the chain */
    public NMEA next()
    {
        return next_;
    }

    /**
     * Join this sentence to the fix whose chain starts at <code>head</code>, if it belongs to it:
     * its type is not yet in the chain and, when both it and the chain carry a time of day, the
     * times are equal. If <code>prefer</code>, this sentence becomes the head of the chain (the
     * caller then takes it as the new head); otherwise it is appended to the chain's end.
     *
     * @param head the first sentence of the chain
     * @param prefer true to put this sentence at the head
     * @return true if linked; false if this sentence starts a new fix
     */
    public boolean link(NMEA head, boolean prefer)
    {
        NMEA last = null;
        for (NMEA n = head; n != null; n = n.next_)
        {
            // A second sentence of a type already in the chain starts a new fix. So does this
            // sentence when it is already in the chain, which also keeps the chain from looping.
            // Untyped sentences all have type "", so a chain holds at most one of them.
            if (n == this || n.type_.equals(type_))
            {
                return false;
            }
            // Times block a link only when both sides have one. A sentence without a time joins
            // any chain.
            if (hasTime() && n.hasTime() && n.timeOfDay_ != timeOfDay_)
            {
                return false;
            }
            last = n;
        }
        // A null head gives no chain to join.
        if (last == null)
        {
            return false;
        }
        if (prefer)
        {
            // This sentence may already head a chain of its own, so the old chain is hung after
            // its last element.
            NMEA end = this;
            while (end.next_ != null)
            {
                end = end.next_;
            }
            end.next_ = head;
        } else
        {
            last.next_ = this;
        }
        return true;
    }

    /** @return the latitude in decimal degrees, south negative, or NaN */
    public double getLatitude()
    {
        return latitude_;
    }

    /** @return the longitude in decimal degrees, west negative, or NaN */
    public double getLongitude()
    {
        return longitude_;
    }

    /** @return the heading or course over ground in degrees true, or NaN */
    public double getHeading()
    {
        return heading_;
    }

    /** @return the speed over ground in knots, or NaN */
    public double getSOG()
    {
        return sog_;
    }

    /**
     * The UTC time of the sentence: the full date and time when it carries a date, otherwise its
     * time of day on the UTC date of receipt.
     *
     * @return the time, or null if the sentence has no time
     */
    public Date getNmeaTime()
    {
        if (!hasTime())
        {
            return null;
        }
        if (hasDate())
        {
            return new Date(date_ + timeOfDay_);
        }
        final long receipt = receipt_.getTime();
        // floorDiv rounds receipt times before 1970 down too. Example: a receipt at 129600000 ms
        // (1.5 days) gives 86400000 + timeOfDay_.
        return new Date(Math.floorDiv(receipt, MILLIS_PER_DAY__) * MILLIS_PER_DAY__ + timeOfDay_);
    }

    /** @return the time the sentence was received */
    public Date getTime()
    {
        return receipt_;
    }

    /** @return the sentence as given */
    @Override
    public String toString()
    {
        return sentence_;
    }

    /**
     * Read the fields of a sentence.
     *
     * @param sentence the sentence
     */
    private void parse(String sentence)
    {
        if (sentence == null)
        {
            return;
        }
        // '$' wins when both appear. '!' is looked for only when there is no '$'.
        int start = sentence.indexOf('$');
        if (start < 0)
        {
            start = sentence.indexOf('!');
        }
        if (start < 0)
        {
            return;
        }
        // trim drops the trailing CR/LF of a line read from a port.
        String body = sentence.substring(start + 1).trim();
        final int star = body.indexOf('*');
        if (star >= 0)
        {
            final String sum = body.substring(star + 1).trim();
            body = body.substring(0, star);
            // With fewer than two characters after '*' the sentence is read unchecked. A non-hex
            // sum throws, and the constructor catches it.
            if (sum.length() >= 2)
            {
                int check = 0;
                for (int i = 0; i < body.length(); i++)
                {
                    // The checksum is the XOR of every character between the start mark and '*'.
                    // Example: body "AB" gives 0x41 ^ 0x42 = 0x03, so "*03".
                    check ^= body.charAt(i);
                }
                if (check != Integer.parseInt(sum.substring(0, 2), 16))
                {
                    logger__.fine("Bad checksum in " + sentence);
                    return;
                }
            }
        }
        // The -1 keeps trailing empty fields, so field indices stay fixed when the last fields are
        // blank.
        final String[] field = body.split(",", -1);
        if (field[0].length() < 3)
        {
            return;
        }
        // The type is the last three characters of the address, whatever the talker prefix is.
        // Example: "GPGGA" and "GNGGA" both give "GGA".
        type_ = field[0].substring(field[0].length() - 3);
        switch (type_)
        {
        case "GGA":
            // time, lat, N/S, lon, E/W, quality, satellites, hdop, altitude, ...
            timeOfDay_ = time(field, 1);
            setPos(field, 2);
            // Fix quality "0" means no fix, so the position read just above is marked invalid.
            if (hasPos_ && "0".equals(get(field, 6)))
            {
                hasPos_ = false;
            }
            break;
        case "RMC":
            // time, status, lat, N/S, lon, E/W, sog, cog, ddmmyy, ...
            timeOfDay_ = time(field, 1);
            setPos(field, 3);
            // The &= keeps false when setPos found no position. Otherwise only status "A" counts
            // as valid.
            hasPos_ &= "A".equals(get(field, 2));
            sog_ = number(field, 7);
            heading_ = number(field, 8);
            date_ = date(field, 9);
            break;
        case "GLL":
            // lat, N/S, lon, E/W, time, status
            setPos(field, 1);
            timeOfDay_ = time(field, 5);
            // Only an explicit "V" clears the position. A missing status field leaves it valid.
            if ("V".equals(get(field, 6)))
            {
                hasPos_ = false;
            }
            break;
        case "VTG":
            // cog, T, cog magnetic, M, sog, N, sog km/h, K; or the older cog, cog magnetic, sog, sog km/h
            heading_ = number(field, 1);
            // In the newer form, field 2 is the "T" unit, and speed in knots is at 5. The older
            // form has it at 3.
            sog_ = "T".equals(get(field, 2)) ? number(field, 5) : number(field, 3);
            break;
        case "ZDA":
            // time, day, month, year, zone hours, zone minutes
            timeOfDay_ = time(field, 1);
            final String day = get(field, 2);
            final String month = get(field, 3);
            final String year = get(field, 4);
            // The date is set only when all three parts are present. Non-numeric parts throw, and
            // the constructor catches that.
            if (!day.isEmpty() && !month.isEmpty() && !year.isEmpty())
            {
                date_ = midnight(Integer.parseInt(year), Integer.parseInt(month),
                    Integer.parseInt(day));
            }
            break;
        case "HDT":
            heading_ = number(field, 1);
            break;
        default:
            break;
        }
    }

    /**
     * Read a position from four fields: ddmm.mmm, N/S, dddmm.mmm, E/W.
     *
     * @param field the fields
     * @param i index of the latitude field
     */
    private void setPos(String[] field, int i)
    {
        final String lat = get(field, i);
        final String lon = get(field, i + 2);
        // Without both coordinates hasPos_ stays as it was, false on a fresh object.
        if (lat.isEmpty() || lon.isEmpty())
        {
            return;
        }
        latitude_ = degrees(Double.parseDouble(lat));
        longitude_ = degrees(Double.parseDouble(lon));
        // Hemisphere letters match in either case. Anything other than S or W leaves the value
        // positive.
        if ("S".equalsIgnoreCase(get(field, i + 1)))
        {
            latitude_ = -latitude_;
        }
        if ("W".equalsIgnoreCase(get(field, i + 3)))
        {
            longitude_ = -longitude_;
        }
        hasPos_ = true;
    }

    /**
     * @param value degrees times 100 plus minutes, e.g. 4230.5 for 42 degrees 30.5 minutes
     * @return decimal degrees
     */
    private static double degrees(double value)
    {
        final double deg = Math.floor(value / 100);
        // Example: 4230.5 gives floor(42.305) = 42, plus 30.5 / 60, which is 42.508333 degrees.
        return deg + (value - deg * 100) / 60;
    }

    /**
     * @param field the fields
     * @param i the index
     * @return field i trimmed, or "" if there is none
     */
    private static String get(String[] field, int i)
    {
        // Missing trailing fields read as "" rather than throwing, so short sentences just lack
        // values.
        return i < field.length ? field[i].trim() : "";
    }

    /**
     * @param field the fields
     * @param i the index
     * @return field i as a number, or NaN if empty
     */
    private static double number(String[] field, int i)
    {
        final String s = get(field, i);
        return s.isEmpty() ? Double.NaN : Double.parseDouble(s);
    }

    /**
     * @param field the fields
     * @param i index of an hhmmss.sss field
     * @return the time of day in milliseconds, or -1 if empty
     */
    private static long time(String[] field, int i)
    {
        final String s = get(field, i);
        // Fewer than six characters cannot hold hhmmss, so there is no time.
        if (s.length() < 6)
        {
            return -1;
        }
        final int h = Integer.parseInt(s.substring(0, 2));
        final int m = Integer.parseInt(s.substring(2, 4));
        final double sec = Double.parseDouble(s.substring(4));
        // Example: "123519.50" gives (12*3600 + 35*60)*1000 + 19500 = 45319500 ms.
        return (h * 3600L + m * 60L) * 1000L + Math.round(sec * 1000);
    }

    /**
     * @param field the fields
     * @param i index of a ddmmyy field
     * @return UTC midnight of the date in milliseconds, or Long.MIN_VALUE if empty
     */
    private static long date(String[] field, int i)
    {
        final String s = get(field, i);
        if (s.length() < 6)
        {
            return Long.MIN_VALUE;
        }
        // The field is ddmmyy: day in 0-2, month in 2-4, year in 4-6.
        final int yy = Integer.parseInt(s.substring(4, 6));
        // Two-digit years: 80-99 are 1980-1999, the rest 2000-2079.
        return midnight(yy < 80 ? 2000 + yy : 1900 + yy, Integer.parseInt(s.substring(2, 4)),
            Integer.parseInt(s.substring(0, 2)));
    }

    /**
     * @param year the year
     * @param month the month, 1 to 12
     * @param day the day of the month
     * @return UTC midnight of the date in milliseconds
     */
    private static long midnight(int year, int month, int day)
    {
        // An explicit UTC zone keeps midnight independent of the default time zone. clear() zeroes
        // the hour, minute, second and millisecond.
        final Calendar cal = new GregorianCalendar(new SimpleTimeZone(0, "UTC"));
        cal.clear();
        // Calendar months count from 0. A lenient calendar rolls an out-of-range day or month into
        // the next one rather than failing.
        cal.set(year, month - 1, day);
        return cal.getTimeInMillis();
    }
}
