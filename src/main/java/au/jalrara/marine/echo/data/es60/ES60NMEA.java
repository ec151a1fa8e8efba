package au.jalrara.marine.echo.data.es60;

import au.jalrara.marine.util.NMEA;

import java.io.DataInput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * An NME0 datagram: one NMEA sentence as logged by the echosounder, with the values parsed from it
 * (position, GPS time and date and speed by {@link NMEA}, and roll and pitch from motion
 * sentences).
 */
public class ES60NMEA extends ES60Record {

    /** Milliseconds in a day. */
    static final long DAY = 86400000L;

    /** Roll in degrees from a motion sentence, or NaN. */
    protected double roll_ = Double.NaN;

    /** Pitch in degrees from a motion sentence, or NaN. */
    protected double pitch_ = Double.NaN;

    /** The sentence text, without CR, LF and NUL. */
    protected String text_;

    /** The sentence id, three characters packed in an int. */
    protected int sentence_;

    /** Latitude and longitude in degrees, NaN if absent. */
    protected double latitude_ = Double.NaN;
    protected double longitude_ = Double.NaN;

    /** Speed over ground in knots, or NaN. */
    protected double speed_ = Double.NaN;

    /** Milliseconds of the day of the GPS time, or -1 if absent. */
    protected long timeOfDay_ = -1;

    /** Milliseconds of the GPS date at 00:00 UTC, or Long.MIN_VALUE if absent. */
    protected long date_ = Long.MIN_VALUE;

    /** Position and datagram time of the previous fix read from the same file, for speed. */
    double prevLatitude_ = Double.NaN;
    double prevLongitude_ = Double.NaN;
    long prevTime_;

    /**
     * Read an NME0 body and parse its sentence.
     *
     * @param in the stream, positioned at the start of the body
     * @param len the body length in bytes
     * @param swap true if the file is little-endian
     * @return the record
     * @throws IOException on a read error or end of file
     */
    public static ES60Record read(DataInput in, int len, boolean swap) throws IOException {
        ES60NMEA retval = new ES60NMEA();
        retval.swap_ = swap;
        retval.data_ = new byte[len];
        in.readFully(retval.data_);
        int end = 0;
        while (end < len && retval.data_[end] != 0) end++;
        retval.parse(new String(retval.data_, 0, end, StandardCharsets.ISO_8859_1));
        return retval;
    }

    /**
     * Rebuild a record from a CSV row written by toCSVString.
     *
     * @param file the file the row belongs to
     * @param line the columns: cruise, file name, PC time, latitude, longitude, GPS date, GPS time
     *            and optionally speed and the NMEA sentence
     * @return the record
     * @throws RuntimeException (or a wrapped ParseException) on a malformed row
     */
    public static ES60NMEA fromCSV(ES60File file, String[] line) {
        if (line.length < 5) throw new IllegalArgumentException("Too few columns: " + line.length);
        ES60NMEA retval = new ES60NMEA();
        retval.file_ = file;
        retval.header_ = new ES60Header(ES60File.NME0, 0);
        try {
            // The header time stays 0 until the PC time column sets it.
            retval.setTime(new Date(parseTime(line[2].trim(), true)));
            // A position needs both columns; one alone leaves both NaN.
            if (line[3].trim().length() > 0 && line[4].trim().length() > 0) {
                retval.latitude_ = Double.parseDouble(line[3].trim());
                retval.longitude_ = Double.parseDouble(line[4].trim());
            }
            if (line.length > 5 && line[5].trim().length() > 0) {
                retval.date_ = parseTime(line[5].trim(), false);
            }
            if (line.length > 6 && line[6].trim().length() > 0) {
                // Parsing the time on 1970-01-01 UTC gives its milliseconds of the day directly.
                retval.timeOfDay_ = parseTime("1970-01-01 " + line[6].trim(), true);
            }
        } catch (ParseException pe) {
            // Wrapped so a malformed row always throws IllegalArgumentException, as the
            // NumberFormatException of Double.parseDouble already is.
            throw new IllegalArgumentException(pe);
        }
        for (int i = 7; i < line.length; i++) {
            String col = line[i].trim();
            // Columns after the GPS time are an optional speed, then the sentence. The sentence's
            // own commas split it into more columns, so the rest are joined back with commas.
            if (col.startsWith("$") || col.startsWith("!")) {
                StringBuilder text = new StringBuilder(col);
                for (int j = i + 1; j < line.length; j++) text.append(',').append(line[j]);
                retval.text_ = text.toString().trim();
                retval.sentence_ = sentenceId(retval.text_);
                break;
            } else if (col.length() > 0) {
                retval.speed_ = Double.parseDouble(col);
            }
        }
        return retval;
    }

    /**
     * Parse a UTC date, or date and time with or without milliseconds.
     */
    private static long parseTime(String text, boolean time) throws ParseException {
        // Milliseconds are expected only when the text has a '.'.
        String pattern = !time ? "yyyy-MM-dd" : text.indexOf('.') > 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
        // A new formatter on each call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return sdf.parse(text).getTime();
    }

    /**
     * @return the three characters after the talker id of the sentence address, packed in an int
     */
    static int sentenceId(String text) {
        int comma = text.indexOf(',');
        String address = comma < 0 ? text : text.substring(0, comma);
        if (address.length() < 6) return 0;
        // For "$GPGGA" these are the characters at indices 3 to 5, after '$' and the two-letter
        // talker id. An address under six characters gives 0.
        return (address.charAt(3) << 16) | (address.charAt(4) << 8) | address.charAt(5);
    }

    /**
     * Parse the sentence text into the record's values: position, GPS time and date and speed as
     * {@link NMEA} reads them (a sentence with a wrong checksum gives none of them, an invalid fix
     * no position), then the time, roll and pitch of the motion sentences, which NMEA does not read.
     */
    protected void parse(String text) {
        text_ = text.trim();
        sentence_ = sentenceId(text_);
        NMEA nmea = new NMEA(text_);
        if (nmea.hasPos()) {
            latitude_ = nmea.getLatitude();
            longitude_ = nmea.getLongitude();
        }
        speed_ = nmea.getSOG();
        if (nmea.hasTime()) {
            // without a date, NMEA puts the time of day on the date of receipt
            long time = nmea.getNmeaTime().getTime();
            // floorMod keeps the time of day within 0..DAY-1 even for times before 1970.
            timeOfDay_ = Math.floorMod(time, DAY);
            if (nmea.hasDate()) date_ = time - timeOfDay_;
        }
        int star = text_.lastIndexOf('*');
        // The checksum is cut off first so it does not stick to the last field; limit -1 keeps
        // trailing empty fields.
        String[] f = (star > 0 ? text_.substring(0, star) : text_).split(",", -1);
        try {
            if (f[0].equals("$PASHR")) {
                // The $PASHR time replaces any time NMEA found.
                timeOfDay_ = parseTimeOfDay(field(f, 1));
                roll_ = parseDouble(field(f, 4));
                pitch_ = parseDouble(field(f, 5));
            } else if (f[0].equals("$PSXN") && "23".equals(field(f, 1))) {
                roll_ = parseDouble(field(f, 2));
                pitch_ = parseDouble(field(f, 3));
            }
        } catch (RuntimeException bad) {
            // a malformed field leaves the values found so far
        }
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    private static double parseDouble(String s) {
        return s.length() == 0 ? Double.NaN : Double.parseDouble(s);
    }

    /**
     * @return milliseconds of the day of an hhmmss.ss field, or -1 if it is empty
     */
    private static long parseTimeOfDay(String s) {
        // Anything shorter than hhmmss counts as no time.
        if (s.length() < 6) return -1;
        // E.g. "123456.78" gives 12 * 3600000 + 34 * 60000 + 56780 = 45296780 ms.
        long ms = Integer.parseInt(s.substring(0, 2)) * 3600000L + Integer.parseInt(s.substring(2, 4)) * 60000L;
        return ms + Math.round(Double.parseDouble(s.substring(4)) * 1000);
    }

    /**
     * @return the sentence id: the three characters after the talker id packed in an int (e.g.
     *         4671297 for "GGA"), or 0 if unknown
     */
    public int getSentence() {
        return sentence_;
    }

    /**
     * @return the UTC time of the sentence: the full date and time if it has a date, the time of
     *         day on 1970-01-01 if it has only a time, otherwise null
     */
    public Date getNmeaTime() {
        if (timeOfDay_ < 0) return null;
        // Without a date the time of day falls on 1970-01-01.
        return new Date((hasDate() ? date_ : 0) + timeOfDay_);
    }

    @Override
    public boolean hasPos() {
        return !Double.isNaN(latitude_) && !Double.isNaN(longitude_);
    }

    @Override
    public boolean hasTime() {
        return timeOfDay_ >= 0;
    }

    @Override
    public boolean hasDate() {
        return date_ != Long.MIN_VALUE;
    }

    @Override
    public double getLatitude() {
        return latitude_;
    }

    @Override
    public double getLongitude() {
        return longitude_;
    }

    /**
     * @return true if the sentence carried roll and pitch
     */
    public boolean hasMotion() {
        return !Double.isNaN(roll_) && !Double.isNaN(pitch_);
    }

    /**
     * @return the speed over ground in knots from the sentence, or else approximated from the
     *         previous fix in the same file, or NaN
     */
    double getSpeed() {
        // The sentence's own speed wins; with no position or no previous fix, speed_ is returned
        // unchanged.
        if (!Double.isNaN(speed_) || !hasPos() || Double.isNaN(prevLatitude_)) return speed_;
        long dt = getTime().getTime() - prevTime_;
        // Equal or backwards times give NaN rather than an infinite or negative speed.
        if (dt <= 0) return Double.NaN;
        double dy = latitude_ - prevLatitude_;
        // A degree of longitude shrinks with the cosine of latitude; the mean latitude of the two
        // fixes is used.
        double dx = (longitude_ - prevLongitude_) * Math.cos(Math.toRadians((latitude_ + prevLatitude_) / 2));
        // one minute of arc is a nautical mile
        return Math.sqrt(dx * dx + dy * dy) * 60 / (dt / 3600000.0);
    }

    /**
     * Refuse to join a group that already holds a sentence of the same id.
     */
    @Override
    public boolean link(ES60Record head, boolean prepend) {
        for (ES60Record r = head; r != null; r = r.next_) {
            // A sentence id already in the group refuses the join, so in readPoint a repeated
            // sentence starts the next fix.
            if (r != this && r instanceof ES60NMEA && ((ES60NMEA) r).getSentence() == getSentence()) return false;
        }
        return super.link(head, prepend);
    }

    /**
     * @param delim the column delimiter
     * @param nmea true to add the NMEA sentence column
     * @param speed true to add a speed column (knots)
     * @return the row: cruise, file name, PC time, latitude, longitude, GPS date, GPS time [, speed]
     *         [, sentence]
     */
    public String toCSVString(String delim, boolean nmea, boolean speed) {
        StringBuilder sb = new StringBuilder(csvPrefix(delim));
        sb.append(delim);
        // Empty values still get their delimiter so the columns line up with getCSVHeader;
        // Locale.ROOT keeps '.' as the decimal point.
        if (hasPos()) sb.append(String.format(Locale.ROOT, "%.6f", latitude_));
        sb.append(delim);
        if (hasPos()) sb.append(String.format(Locale.ROOT, "%.6f", longitude_));
        sb.append(delim);
        if (hasDate()) sb.append(format("yyyy-MM-dd", getNmeaTime()));
        sb.append(delim);
        if (hasTime()) sb.append(format("HH:mm:ss.SSS", getNmeaTime()));
        if (speed) {
            sb.append(delim);
            double sog = getSpeed();
            if (!Double.isNaN(sog)) sb.append(String.format(Locale.ROOT, "%.2f", sog));
        }
        if (nmea) sb.append(delim).append(text_ == null ? "" : text_);
        return sb.toString();
    }

    @Override
    public String toCSVString(String delim, boolean nmea) {
        return toCSVString(delim, nmea, false);
    }

    /**
     * @return the column names matching toCSVString(delim, nmea, speed)
     */
    public String getCSVHeader(String delim, boolean nmea, boolean speed) {
        return "Cruise" + delim + "Filename" + delim + "PCDateTime" + delim + "Lat" + delim + "Lon" + delim
            + "GPSDate" + delim + "GPSTime" + (speed ? delim + "Speed_kn" : "") + (nmea ? delim + "NMEA" : "");
    }

    @Override
    public String getCSVHeader(String delim, boolean nmea) {
        return getCSVHeader(delim, nmea, false);
    }

    /**
     * @return the sentence text
     */
    @Override
    public String toString() {
        return text_ == null ? "" : text_;
    }
}
