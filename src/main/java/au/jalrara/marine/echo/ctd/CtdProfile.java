/*
 * Holds one oceanographic cast as a position, with header parameters, start, bottom and end times
 * and an array of CtdBin records, and turns it into depth profiles, files and plots. The position
 * is the inherited LatLong, with x as longitude and y as latitude. A profile is filled in one of
 * three ways: read() parses a colon-separated header followed by fixed-width bin lines, readDvid()
 * parses comma-separated rows and averages their positions, and a constructor takes in-memory
 * arrays; the station-line constructor fills only header fields for a later read() call.
 * getSSProfile and getAbsProfile turn the bins into depth/value lines, which can be continued
 * below the last bin from climatology and the built-in tables, and createSoundProfile and
 * createAbsProfile write those lines to files. The nested Display shows a profile's header fields
 * and plots its bins against depth.
 */
package au.jalrara.marine.echo.ctd;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.primitives.PlotAxis;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.PolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.StandardAxisView;
import au.jalrara.dmpl.proj.Ellipsoid;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.proj.UTM;
import au.jalrara.dmpl.util.Screen;
import au.jalrara.marine.echo.climatology.Climatology;
import au.jalrara.marine.echo.climatology.ClimatologyProfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class CtdProfile
    extends LatLong
{

    /**
     * Profile type codes held in type_. They choose the prefix in getFilename, and Display blanks
     * the sound speed and absorption curves for XBT. readDvid sets DVID, and the array constructor
     * sets XBT when its first variable is "depth".
     */
    public static final int CTD = 0;
    public static final int XBT = 1;
    public static final int DVID = 2;

    /**
     * Table of depth (first column) against sound speed (second column), used by getSSProfile when
     * extend is set, to continue a profile below its deepest point. Rows must stay in increasing
     * depth order, because the search stops at the first row whose depth is at or below the depth
     * reached.
     */
    public static double[][] SS_PROFILE = {
        { 0, 1511.23 },
        { 10, 1511 },
        { 20, 1510.85 },
        { 30, 1509.91 },
        { 50, 1508.77 },
        { 75, 1508.91 },
        { 100, 1508.37 },
        { 125, 1507.08 },
        { 150, 1506.55 },
        { 266.67, 1504.08 },
        { 383.33, 1501.6 },
        { 500, 1498 },
        { 700, 1486.2 },
        { 1000, 1483 },
        { 1500, 1487.2 },
        { 2500, 1500 },
        { 4000, 1524.1 },
        { 6000, 1558.2 },
        { 8500, 1602.8 },
        { 12000, 1669 }
    };
    /**
     * Table of depth against absorption, used by getAbsProfile in the same way as SS_PROFILE, and
     * likewise kept in increasing depth order.
     */
    public static double[][] ABS_EM300_PROFILE = {
        { 0, 5.04 },
        { 100, 5.82 },
        { 200, 6.25 },
        { 500, 6.3 },
        { 700, 6.68 },
        { 1000, 6.59 },
        { 1050, 6.2 },
        { 2050, 5.35 },
        { 4000, 4.28 },
        { 6000, 3.15 },
        { 8500, 2.26 },
        { 12000, 1.93 }
    };

    /**
     * Parent file; it may be null, and getFilename, displayFile and display() check for that
     * before using it.
     */
    protected CtdFile ctdFile_;
    /**
     * Changed only by readDvid, to DVID, and by the array constructor, to XBT; every other path
     * keeps CTD.
     */
    protected int type_ = CTD;
    protected String station_;
    /**
     * Cast start in GMT. read() builds bottom_ and end_ on the same calendar day as this, moving
     * them a day later when their clock time falls before it.
     */
    protected Date start_;
    protected Date bottom_;
    protected Date end_;
    /**
     * Filled only by the station-line constructor, from fixed-width columns.
     */
    protected int depth_;
    protected int maxPressure_;
    /**
     * Parallel arrays of header names and values, indexed together. read() writes one slot per
     * header line into the 12 slots made by the base constructor, and Display shows one row per
     * slot.
     */
    protected String[] params_;
    protected String[] values_;
    /**
     * Holds the bins in depth order with each bin's index matching its slot. getBin returns null
     * until a loader has set hasBins_.
     */
    protected CtdBin[] bins_;
    protected boolean hasBins_ = false;
    /**
     * This count may come from a header; read() sets it to the number of bins read, and bins_ may
     * hold trailing null entries past it.
     */
    protected int nBins_;
    /**
     * These default to CtdBin's shared arrays. The array constructor replaces them, and
     * Display.displayFull compares fields_ by identity with CtdBin.FIELDS to decide whether to
     * build its plot sets from these arrays.
     */
    protected String[] fields_ = CtdBin.FIELDS;
    protected String[] descriptions_ = CtdBin.DESCRIPTION;
    protected String[] units_ = CtdBin.UNITS;

    /**
     * Reads one profile starting at its header. The header is a run of "NAME: value" lines, ended
     * by the first line that has no colon after position 0. Next come skipped lines, then bin
     * lines whose first character is a space or a digit. It returns null at end of input or when a
     * fixed-width field is too short, and wraps date parse errors in IOException. When profile is
     * null a new one is made for ctdFile; a profile that is passed in is filled in place, and its
     * nBins_ becomes the initial array length.
     */
    public static CtdProfile read(BufferedReader in, CtdFile ctdFile, CtdProfile profile)
        throws IOException
    {
        // A null first line means no profile is left, so nothing is created.
        String line = in.readLine();
        if (line == null)
        {
            return null;
        }

        if (profile == null)
        {
            profile = new CtdProfile(ctdFile);
        }
        try
        {
            // A mismatch is only reported; the profile keeps its own file reference.
            if (profile.ctdFile_ != ctdFile)
            {
                System.err.println("CtdProfile.read file difference: " + profile.ctdFile_ + " " + ctdFile);
            }
            // Dates are parsed in GMT with English month names, so results do not depend on the
            // machine's zone or locale.
            SimpleTimeZone gmt = new SimpleTimeZone(0, "GMT");
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            format.setTimeZone(gmt);
            int i = 0;
            // The loop ends on a line with no colon or one that starts with a colon, since indexOf
            // then gives -1 or 0.
            int colon = line.indexOf(":");
            while ((line != null) && (colon > 0))
            {
                // The name and value go into the next slot, and the next line is read before the
                // value is parsed, so the loop test always looks at the line after this one.
                String param = profile.params_[i] = line.substring(0, colon).trim();
                String value = profile.values_[i++] = line.substring(colon + 1).trim();
                line = in.readLine();
                colon = line.indexOf(":");
                try
                {
                    // Only the first 11 characters, the day-month-year part, are parsed. DATE must
                    // come before the three time lines, because they copy start_'s day and replace
                    // only the hour and minute.
                    if ("DATE".equals(param))
                    {
                        profile.start_ = format.parse(value.substring(0, 11));
                    }
                    if ("START TIME".equals(param))
                    {
                        // Times are "HHMM": for example "1432" sets hour 14 and minute 32 on
                        // start_'s day, and the seconds keep the value parsed from DATE.
                        GregorianCalendar cal = new GregorianCalendar(gmt);
                        cal.setTime(profile.start_);
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
                        cal.set(Calendar.MINUTE, Integer.parseInt(value.substring(2, 4)));
                        profile.start_ = cal.getTime();
                    }
                    if ("BOTTOM TIME".equals(param))
                    {
                        GregorianCalendar cal = new GregorianCalendar(gmt);
                        cal.setTime(profile.start_);
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
                        cal.set(Calendar.MINUTE, Integer.parseInt(value.substring(2, 4)));
                        profile.bottom_ = cal.getTime();
                        // A clock time before start means the cast crossed midnight. For example,
                        // a start at 23:50 and a bottom at 00:20 first give 00:20 on the start
                        // day, which is earlier than the start, so 24 hours are added.
                        if (profile.bottom_.before(profile.start_))
                        {
                            profile.bottom_ = new Date(profile.bottom_.getTime() + 24 * 60 * 60 * 1000);
                        }
                    }
                    if ("FINISH TIME".equals(param))
                    {
                        GregorianCalendar cal = new GregorianCalendar(gmt);
                        cal.setTime(profile.start_);
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
                        cal.set(Calendar.MINUTE, Integer.parseInt(value.substring(2, 4)));
                        profile.end_ = cal.getTime();
                        if (profile.end_.before(profile.start_))
                        {
                            profile.end_ = new Date(profile.end_.getTime() + 24 * 60 * 60 * 1000);
                        }
                    }
                    // Two fixed-width layouts are told apart by length. Under 21 characters, the
                    // minutes take 5 characters: "43 30.50S 147 15.25E" gives y = -(43 + 30.50/60)
                    // ≈ -43.5083 and x = 147 + 15.25/60 ≈ 147.2542. Longer values have 6-character
                    // minutes, and every later index moves by one.
                    if ("START POSITION".equals(param))
                    {
                        if (value.length() < 21)
                        {
                            profile.y = Integer.parseInt(value.substring(0, 2)) + java.lang.Double.valueOf(value.substring(3, 8)).doubleValue() / 60.0;
                            if ("S".equals(value.substring(8, 9)))
                            {
                                profile.y = -profile.y;
                            }
                            profile.x = Integer.parseInt(value.substring(10, 13)) + java.lang.Double.valueOf(value.substring(14, 19)).doubleValue() / 60.0;
                            if ("W".equals(value.substring(19, 20)))
                            {
                                profile.x = -profile.x;
                            }
                        }
                        else
                        {
                            profile.y = Integer.parseInt(value.substring(0, 2)) + java.lang.Double.valueOf(value.substring(3, 9)).doubleValue() / 60.0;
                            if ("S".equals(value.substring(9, 10)))
                            {
                                profile.y = -profile.y;
                            }
                            profile.x = Integer.parseInt(value.substring(11, 14)) + java.lang.Double.valueOf(value.substring(15, 21)).doubleValue() / 60.0;
                            if ("W".equals(value.substring(21, 22)))
                            {
                                profile.x = -profile.x;
                            }
                        }
                    }
                }
                catch (ParseException pe)
                {
                    // Only ParseException, which comes from DATE, is converted here.
                    // NumberFormatException from the time or position fields is not caught in this
                    // method.
                    throw new IOException(
                        "Invalid " + param + ": " + value + "  " + pe);
                }
            }
            // The line that ended the header is always dropped, along with the next line. When the
            // ending line is blank, one more line is dropped, so the first bin candidate is two or
            // three lines after the header.
            if ("".equals(line.trim()))
            {
                line = in.readLine();
            }
            // skip two lines before the bin records
            line = in.readLine();
            line = in.readLine();
            Vector<CtdBin> bins = new Vector<CtdBin>();
            // A bin line must be longer than one character and start with a space or a digit. The
            // first line that fails this test, or end of input, ends the profile; that line is
            // consumed here and is not seen by the next read() call. Each CtdBin gets its position
            // in the list as its index.
            while ((line != null) && (line.length() > 1) && (" 0123456789".indexOf(line.substring(0, 1)) >= 0))
            {
                bins.add(new CtdBin(profile, bins.size(), line));
                line = in.readLine();
            }
            // When nBins_ from a header is larger than the number of records read, the array keeps
            // that length. The slot after the last bin is set to null by Vector.toArray, and any
            // later slots are also null; nBins_ then counts only the records read.
            profile.bins_ = bins.toArray(new CtdBin[profile.nBins_]);
            profile.nBins_ = bins.size();
            // Set even when no bin lines were found, so getBin then returns null because nBins_ is
            // 0, rather than because bins are missing.
            profile.hasBins_ = true;

            return profile;
        }
        catch (StringIndexOutOfBoundsException sioobe)
        {
            // The current line and its length are printed to help find the short field; the caller
            // gets null, the same as at end of input.
            System.err.println(line);
            System.err.println("length: " + line.length());
            sioobe.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a DVID profile from comma-separated rows. A row is kept when it has at least 24
     * fields and field 21 is non-empty and starts with a digit or a character at or below '-' in
     * character order, such as '-' or '+'. Each kept row adds a bin and adds its latitude and
     * longitude, from fields 12 and 13, to running sums. Rows flagged "1" in field 26 or 27 also
     * add a UTM position shifted by their easting and northing fields. The final position is the
     * mean of those shifted positions when there is any, otherwise the mean latitude and
     * longitude.
     */
    public static CtdProfile readDvid(BufferedReader in, CtdFile file)
        throws IOException
    {
        CtdProfile retval = new CtdProfile(file);
        retval.type_ = DVID;
        Vector<CtdBin> bins = new Vector<CtdBin>();
        String line = in.readLine();
        if (line == null)
        {
            return null;
        }

        // There are two separate averages: plain latitude/longitude over every kept row, and
        // easting/northing only over rows that carry an offset.
        double sumLat = 0;
        double sumLon = 0;
        int countll = 0;
        double sumEast = 0;
        double sumNorth = 0;
        int counten = 0;
        UTM utm = null;
        GeoPoint pos = new GeoPoint();
        LatLong ll = new LatLong();

        while (line != null)
        {
            String[] fields = line.split(",");
            if ((fields.length > 23) && (!"".equals(fields[21])) &&
                ((('0' <= fields[21].charAt(0)) && (fields[21].charAt(0) <= '9')) || (fields[21].charAt(0) <= '-')))
            {
                // These parses sit outside the try below, so a bad field 12 or 13 passes
                // NumberFormatException to the caller.
                double lat = java.lang.Double.parseDouble(fields[12]);
                double lon = java.lang.Double.parseDouble(fields[13]);
                sumLat += lat;
                sumLon += lon;
                countll++;

                // Bin values are stored as fields 23, 22 and 21 in that order. A row whose values
                // fail to parse is printed and gives no bin, but its position is already in the
                // sums.
                double data[] = new double[3];
                try
                {
                    data[0] = java.lang.Double.parseDouble(fields[23]);
                    data[1] = java.lang.Double.parseDouble(fields[22]);
                    data[2] = java.lang.Double.parseDouble(fields[21]);
                    bins.add(new CtdBin(retval, bins.size(), data));
                }
                catch (NumberFormatException nfe)
                {
                    System.err.println(line);
                    nfe.printStackTrace();
                }
                // sd is 26 when field 26 is "1", otherwise 27. The offsets are read at sd+13 and
                // sd+14, that is fields 39/40 or 40/41, which is why more than 41 fields are
                // required.
                if ((fields.length > 41) && (("1".equals(fields[26])) || ("1".equals(fields[27]))))
                {
                    int sd = ("1".equals(fields[26])) ? 26 : 27;
                    double easting = java.lang.Double.parseDouble(fields[sd + 13]);
                    double northing = java.lang.Double.parseDouble(fields[sd + 14]);
                    if (utm == null)
                    {
                        // The zone comes from the first offset row only: lon/6 + 31, truncated.
                        // For example, lon 147.25 gives 24.54 + 31 = 55.54, so zone 55, southern
                        // when lat is below 0. Every later row is projected into this same zone,
                        // so their metres can be averaged together.
                        utm = new UTM((int) (lon / 6 + 31), lat < 0);
                        utm.setEllipsoid(new Ellipsoid());
                    }
                    ll.x = lon;
                    ll.y = lat;
                    // The ship position is projected, and the row's easting and northing offsets
                    // are added to give one position in metres for that row.
                    utm.forward(ll, pos);
                    sumEast += pos.x + easting;
                    sumNorth += pos.y + northing;
                    counten++;
                }
            }
            line = in.readLine();
        }
        // The single header entry, "Position", records which of the two averages produced x and y.
        retval.params_ = new String[]
                         { "Position" };
        retval.values_ = new String[1];
        retval.bins_ = bins.toArray(new CtdBin[0]);
        retval.hasBins_ = true;
        retval.nBins_ = retval.bins_.length;

        // With no offset rows the plain means are used; countll then counts the kept rows, and
        // when it is 0 both divisions give NaN.
        if (counten == 0)
        {
            retval.x = sumLon / countll;
            retval.y = sumLat / countll;
            retval.values_[0] = "Average ship position";
        }
        else
        {
            // The mean easting and northing are converted back to latitude and longitude through
            // the same zone used to sum them.
            pos.x = sumEast / counten;
            pos.y = sumNorth / counten;
            utm.inverse(pos, ll);
            retval.x = ll.x;
            retval.y = ll.y;
            retval.values_[0] = "Average raw sonardyne";
        }

        return retval;
    }

    /**
     * Base for the other loaders: 12 header slots, while bins, times and station stay unset and
     * hasBins_ stays false until a loader fills them.
     */
    protected CtdProfile(CtdFile file)
    {
        ctdFile_ = file;
        params_ = new String[12];
        values_ = new String[12];
    }

    /**
     * Parses one station summary line without reading any bins. The name runs from index 2 to the
     * next space; the rest holds a fixed-width position, start time, depth, maximum pressure and
     * bin count. When the rest is under 70 characters, the minutes take 5 characters and the time
     * uses "dd-MMM-yyyy  HHmm"; longer lines use 6-character minutes and "yyyy-MM-dd HH:mm:ss".
     * nBins_ from here becomes the initial array length if this profile is later passed to read().
     */
    protected CtdProfile(CtdFile file, String line)
    {
        this(file);
        // The search starts at index 2 so that the name's own start is skipped. The line is then
        // cut at that space, and every offset below counts from it.
        int space = line.indexOf(" ", 2);
        station_ = line.substring(2, space).trim();
        line = line.substring(space);
        try
        {
            if (line.length() < 70)
            {
                y = Integer.parseInt(line.substring(2, 4).trim()) + java.lang.Double.valueOf(line.substring(5, 10)).doubleValue() / 60.0;
                if ("S".equals(line.substring(10, 11)))
                {
                    y = -y;
                }
                x = Integer.parseInt(line.substring(13, 16).trim()) + java.lang.Double.valueOf(line.substring(17, 22)).doubleValue() / 60.0;
                if ("W".equals(line.substring(22, 23)))
                {
                    x = -x;
                }

                SimpleTimeZone gmt = new SimpleTimeZone(0, "GMT");
                SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy  HHmm", Locale.ENGLISH);
                format.setTimeZone(gmt);
                try
                {
                    // A bad time only prints a trace and leaves start_ null; the other fields are
                    // still parsed.
                    start_ = format.parse(line.substring(25, 42));
                }
                catch (ParseException pe)
                {
                    pe.printStackTrace();
                }
                depth_ = Integer.parseInt(line.substring(43, 49).trim());
                maxPressure_ = Integer.parseInt(line.substring(49, 55).trim());
                nBins_ = Integer.parseInt(line.substring(55, 61).trim());
            }
            else
            {
                y = Integer.parseInt(line.substring(2, 4).trim()) + java.lang.Double.valueOf(line.substring(5, 11)).doubleValue() / 60.0;
                if ("S".equals(line.substring(11, 12)))
                {
                    y = -y;
                }
                x = Integer.parseInt(line.substring(14, 17).trim()) + java.lang.Double.valueOf(line.substring(18, 24)).doubleValue() / 60.0;
                if ("W".equals(line.substring(24, 25)))
                {
                    x = -x;
                }

                SimpleTimeZone gmt = new SimpleTimeZone(0, "GMT");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(gmt);
                try
                {
                    start_ = format.parse(line.substring(40, 59));
                }
                catch (ParseException pe)
                {
                    pe.printStackTrace();
                }
                depth_ = Integer.parseInt(line.substring(61, 67).trim());
                maxPressure_ = Integer.parseInt(line.substring(67, 72).trim());
                nBins_ = Integer.parseInt(line.substring(72, 78).trim());
            }
        }
        catch (NumberFormatException nfe)
        {
            // A bad number stops parsing at that field: fields parsed earlier keep their values
            // and later ones keep their defaults.
            System.err.println(line);
            nfe.printStackTrace();
        }
    }

    protected CtdProfile(CtdFile file, String name, int nrecs)
    {
        this(file);
        station_ = name;
        // The bin count is the record count less 15; for example, 115 records give nBins_ 100.
        nBins_ = nrecs - 15;
    }

    /**
     * Creates a profile from in-memory data, keeping only rows whose first value is not NaN.
     *
     * @param file CtdFile The source profile's parent file.
     * @param latitude double The profile latitude.
     * @param longitude double The profile longitude.
     */
    protected CtdProfile(CtdFile file, String name, double latitude, double longitude, Date[] times, String[] params, String[] values, String[] variables, String[] units,
               String[] desc, double[][] data)
    {
        // LatLong takes longitude first, so x holds longitude and y latitude, as in the other
        // constructors.
        super(longitude, latitude);
        ctdFile_ = file;
        // Times are used only when exactly three are given, as start, bottom and end; otherwise
        // all three stay null.
        if ((times != null) && (times.length == 3))
        {
            start_ = times[0];
            bottom_ = times[1];
            end_ = times[2];
        }
        // These arrays are stored by reference, so later changes the caller makes to them also
        // show in this profile.
        params_ = params;
        values_ = values;
        fields_ = variables;
        units_ = units;
        descriptions_ = desc;

        // Rows whose first value is NaN are dropped, and indices count only the rows kept: rows
        // NaN, 5, NaN, 7 give bins 0 and 1.
        Vector<CtdBin> bins = new Vector<CtdBin>();
        for (int i = 0; i < data.length; i++)
        {
            if (!java.lang.Double.isNaN(data[i][0]))
            {
                bins.add(new CtdBin(this, bins.size(), data[i]));
            }
        }
        nBins_ = bins.size();
        bins_ = bins.toArray(new CtdBin[nBins_]);
        hasBins_ = true;
        // variables must be non-null with at least one entry; a first name of "depth", in any
        // case, marks the profile as XBT.
        if ("depth".equalsIgnoreCase(variables[0]))
        {
            type_ = XBT;
        }
    }

    public String toString()
    {
        // A profile with no station prints as "null" before the LatLong text.
        return station_ + " [" + super.toString() + "]";
    }

    public Date getTime()
    {
        return start_;
    }

    public int getBinCount()
    {
        // This can be the count from a header before any bins are read, not the array length.
        return nBins_;
    }

    public void setBinCount(int bins)
    {
        // getBin, getBinNo and the profile builders all loop up to this count, so it must not
        // exceed bins_.length.
        nBins_ = bins;
    }

    public String getStation()
    {
        return station_;
    }

    public void setStation(String station)
    {
        station_ = station;
    }

    public int getProfileType()
    {
        return type_;
    }

    public CtdFile getFile()
    {
        return ctdFile_;
    }

    /**
     * Returns null before bins are loaded and for indices at or past nBins_, while a negative
     * index is clamped to the first bin.
     */
    public CtdBin getBin(int i)
    {
        if (!hasBins_)
        {
            return null;
        }
        if (i < 0)
        {
            i = 0;
        }
        if (i >= nBins_)
        {
            return null;
        }
        return bins_[i];
    }

    /**
     * Returns the first bin whose column 0 value is strictly greater than pressure, otherwise the
     * last index; the bins must be in increasing column 0 order. With values 2, 4, 6, pressure 4
     * gives 2 and pressure 10 also gives 2. With no bins it returns -1, which getBin(int) clamps
     * to 0 and then answers null.
     */
    public int getBinNo(double pressure)
    {
        for (int i = 0; i < nBins_; i++)
        {
            if (bins_[i].getValue(0) > pressure)
            {
                return i;
            }
        }
        return nBins_ - 1;
    }

    public CtdBin getBin(double pressure)
    {
        // Compares against bin column 0; Display's click handler passes a depth taken from the
        // plot.
        return getBin(getBinNo(pressure));
    }

    /**
     * With near set, searches outward from getBinNo's result and returns the first non-null bin.
     * Offset 0 is tried twice, then +1, -1, +2, -2 and so on; for example, from 5 it tries 5, 5,
     * 6, 4, 7, 3. Negative indices are clamped to 0 by getBin(int), so the search returns null
     * only when no bin is found within nBins_ steps.
     */
    public CtdBin getBin(double pressure, boolean near)
    {
        if (!near)
        {
            return getBin(pressure);
        }
        int bin = getBinNo(pressure);
        if (bin < 0)
        {
            bin = 0;
        }
        if (bin > nBins_)
        {
            bin = nBins_;
        }

        for (int i = 0; i < nBins_; i++)
        {
            for (int j = 1; j > -2; j -= 2)
            {
                CtdBin retval = getBin(bin + i * j);
                if (retval != null)
                {
                    return retval;
                }
            }
        }
        return null;
    }

    /**
     * Builds a name like "ctd_<survey>_<station>_<x*100>_<y*100>_<bottom time>", without the
     * bottom time when the profile has none. Spaces in the survey become underscores and slashes
     * are dropped. The coordinates are truncated toward zero, so x=147.2542 and y=-43.5083 give
     * "14725_-4350".
     */
    public String getFilename()
    {
        // The bottom time is formatted in GMT, so the name does not depend on the machine's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        SimpleTimeZone gmt = new SimpleTimeZone(0, "GMT");
        format.setTimeZone(gmt);

        String retval;
        // An unknown type gives no prefix, so the name then starts with the survey or station.
        switch (type_)
        {
        case CTD:
            retval = "ctd_";
            break;
        case XBT:
            retval = "xbt_";
            break;
        case DVID:
            retval = "dvid_";
            break;
        default:
            retval = "";
            break;
        }
        // The voyage is preferred and the survey is the fallback; with neither, or with no file,
        // that part and its underscore are left out.
        String survey = null;
        if (ctdFile_ != null)
        {
            survey = ctdFile_.getVoyage();
            if (survey == null)
            {
                survey = ctdFile_.getSurvey();
            }
        }
        if (survey != null)
        {
            // Each pass changes the first remaining space and searches again from the start, so
            // all spaces are replaced; slashes are then removed the same way.
            int space = survey.indexOf(' ');
            while (space >= 0)
            {
                survey = survey.substring(0, space) + "_" + survey.substring(space + 1);
                space = survey.indexOf(' ');
            }
            int slash = survey.indexOf('/');
            while (slash >= 0)
            {
                survey = survey.substring(0, slash) + survey.substring(slash + 1);
                slash = survey.indexOf('/');
            }
            retval += survey + '_';
        }

        if (station_ != null)
        {
            retval += station_ + '_';
        }
        retval += (int) (x * 100) + "_" + (int) (y * 100) + (bottom_ == null ? "" : "_" + format.format(bottom_));
        return retval;
    }

    public void printSSProfile(PrintWriter out)
    {
        int ssdm = 0;
        for (int i = 0; i < nBins_; i++)
        {
            // Speeds are rounded to 0.1: 1510.84 gives (int)(15108.4 + 0.5) = 15108, printed as
            // 1510.8. A bin is printed only when its rounded value differs from the last one
            // printed, and because ssdm starts at 0 the first bin prints unless it rounds to 0.
            int ss = (int) (10 * bins_[i].getSoundSpeed(y) + 0.5);
            if (ss != ssdm)
            {
                out.println(bins_[i].getDepth(y) + "  " + (ss / 10.0));
                ssdm = ss;
            }
        }
    }

    public void printAbsProfile(PrintWriter out, double freq, double pH, int formula)
    {
        int abs = 0;
        for (int i = 0; i < nBins_; i++)
        {
            // Same scheme as printSSProfile, applied to absorption rounded to 0.1.
            int ab = (int) (10 * bins_[i].getAbsorption(y, freq, pH, formula) + 0.5);
            if (ab != abs)
            {
                out.println(bins_[i].getDepth(y) + "  " + (ab / 10.0));
                abs = ab;
            }
        }
    }

    /**
     * Returns "depth  speed" lines from bins with a non-NaN speed, with depth to 0.01 and speed to
     * 0.1, using US-locale patterns so the decimal separator is always a dot. When clim is given
     * and the position is at sea, climatology speeds continue the profile below the last bin; with
     * extend, SS_PROFILE continues it further. Both continuations are shifted to meet the measured
     * end value.
     */
    public String[] getSSProfile(boolean extend, Climatology clim)
    {
        Vector<String> prof = new Vector<String>();

        NumberFormat format = new DecimalFormat("####.##", new DecimalFormatSymbols(Locale.US));
        NumberFormat sformat = new DecimalFormat("####.#", new DecimalFormatSymbols(Locale.US));

        String lastSpeed = "";
        String lastDepth = "";
        for (int i = 0; i < nBins_; i++)
        {
            double ss = bins_[i].getSoundSpeed(y);
            if (!java.lang.Double.isNaN(ss))
            {
                String depth = format.format(bins_[i].getDepth(y));
                String speed = sformat.format(ss);
                // A bin is kept only when both its depth text and its speed text differ from the
                // last kept line, so a repeated depth or a repeated speed drops the bin.
                if (!depth.equals(lastDepth) && !speed.equals(lastSpeed))
                {
                    prof.add(depth + "  " + speed);
                    lastDepth = depth;
                    lastSpeed = speed;
                }
            }
        }

        // The continuation starts from the last bin's depth and value even when that bin's speed
        // was NaN and it was left out above. With no bins, both are 0.
        double below = (nBins_ > 0) ? bins_[nBins_ - 1].getDepth(y) : 0.0;
        double endDepth = below;
        double endData = (nBins_ > 0) ? bins_[nBins_ - 1].getSoundSpeed(y) : 0.0;

        // Climatology is used only at sea. Any index or IO error inside this block silently ends
        // the climatology part, keeping the lines already added.
        if ((clim != null) && !clim.isLand(x, y))
        {
            try
            {
                ClimatologyProfile cprofile = new ClimatologyProfile(clim, y, x, getTime(), 2, 0.0, 0.0);
                if (extend)
                {
                    cprofile.extend();
                }

                double[] cDepth = clim.getDepth();
                double[] css = clim.getSoundSpeed(y, x, getTime());

                // d ends at the first climatology level at or below the last measured depth.
                int d = 0;
                for (; (d < cDepth.length) && (cDepth[d] < below); d++)
                {
                }

                // The shift is the measured end value minus the climatology value interpolated at
                // that depth. With levels 100 and 150 at 1508 and 1506 and a last depth of 120,
                // interp = 1508 + (-2 × 20)/50 = 1507.2, and a measured 1507.5 gives a shift of
                // 0.3. When d is 0 there is no level above, so the shift stays 0.
                double shift = 0;
                if (d > 0)
                {
                    double interp = css[d - 1] + ((css[d] - css[d - 1]) * (below - cDepth[d - 1])) / (cDepth[d] - cDepth[d - 1]);
                    shift = endData - interp;
                }

                for (; (d < cDepth.length) && !java.lang.Double.isNaN(css[d]); d++)
                {
                    double spd = css[d];
                    // The shift fades linearly to zero at twice the last measured depth. With
                    // endDepth 120 and shift 0.3, a level at 180 gets 0.3 × (240 - 180)/120 =
                    // 0.15, and levels from 240 down get none. When endDepth is 0 the test fails
                    // for non-negative depths, so there is no division by zero.
                    if (cDepth[d] < 2 * endDepth)
                    {
                        spd += shift * (2 * endDepth - cDepth[d]) / endDepth;
                    }
                    String speed = sformat.format(spd);
                    // Only repeated speeds are dropped here. The loop stops at the first NaN
                    // speed, which marks where climatology data ends.
                    if (!speed.equals(lastSpeed))
                    {
                        prof.add(format.format(cDepth[d]) + "  " + speed);
                        lastSpeed = speed;
                    }
                    // below follows the deepest level written, so the table extension starts
                    // beneath the climatology lines.
                    below = cDepth[d];
                }
            }
            catch (IndexOutOfBoundsException ioobe)
            {
            }
            catch (IOException ioe)
            {
            }
        }

        // The table part uses the same blend, but its shift is still taken against the measured
        // end value endData, interpolated at the deepest depth reached so far. These rows are
        // never de-duplicated, and their depth uses Java's default double text with a single
        // space: for example "1500.0 1487.2".
        if (extend)
        {
            int d = 0;
            for (; (d < SS_PROFILE.length) && (SS_PROFILE[d][0] < below); d++)
            {
            }
            double shift = 0;
            if (d > 0)
            {
                double interp = SS_PROFILE[d - 1][1] + ((SS_PROFILE[d][1] - SS_PROFILE[d - 1][1]) * (below - SS_PROFILE[d - 1][0])) / (SS_PROFILE[d][0] - SS_PROFILE[d - 1][0]);
                shift = endData - interp;
            }

            for (; d < SS_PROFILE.length; d++)
            {
                double spd = SS_PROFILE[d][1];
                double depth = SS_PROFILE[d][0];
                if (depth < 2 * endDepth)
                {
                    spd += shift * (2 * endDepth - depth) / endDepth;
                }
                prof.add(depth + " " + sformat.format(spd));
            }
        }
        return prof.toArray(new String[0]);
    }

    /**
     * Same scheme as getSSProfile, applied to absorption. Depth and value are both written to
     * 0.01, and the table used is ABS_EM300_PROFILE. freq and pH go to both the bins and the
     * climatology, while formula goes only to the bins.
     */
    public String[] getAbsProfile(boolean extend, Climatology clim, double freq, double pH, int formula)
    {
        Vector<String> prof = new Vector<String>();

        NumberFormat format = new DecimalFormat("####.##", new DecimalFormatSymbols(Locale.US));

        String lastAbsorb = "";
        String lastDepth = "";
        for (int i = 0; i < nBins_; i++)
        {
            double ab = bins_[i].getAbsorption(y, freq, pH, formula);
            if (!java.lang.Double.isNaN(ab))
            {
                String depth = format.format(bins_[i].getDepth(y));
                String absorb = format.format(ab);
                if (!depth.equals(lastDepth) && !absorb.equals(lastAbsorb))
                {
                    prof.add(depth + "  " + absorb);
                    lastDepth = depth;
                    lastAbsorb = absorb;
                }
            }
        }

        double below = (nBins_ > 0) ? bins_[nBins_ - 1].getDepth(y) : 0.0;
        double endDepth = below;
        double endData = (nBins_ > 0) ? bins_[nBins_ - 1].getAbsorption(y, freq, pH, formula) : 0.0;

        if ((clim != null) && !clim.isLand(x, y))
        {
            try
            {
                ClimatologyProfile cprofile = new ClimatologyProfile(clim, y, x, getTime(), 2, 0.0, 0.0);
                if (extend)
                {
                    cprofile.extend();
                }

                double[] cDepth = clim.getDepth();
                double[] cab = clim.getAbsorption(y, x, getTime(), freq, pH);

                int d = 0;
                for (; (d < cDepth.length) && (cDepth[d] < below); d++)
                {
                }

                double shift = 0;
                if (d > 0)
                {
                    double interp = cab[d - 1] + ((cab[d] - cab[d - 1]) * (below - cDepth[d - 1])) / (cDepth[d] - cDepth[d - 1]);
                    shift = endData - interp;
                }

                for (; (d < cDepth.length) && !java.lang.Double.isNaN(cab[d]); d++)
                {
                    double absrb = cab[d];
                    if (cDepth[d] < 2 * endDepth)
                    {
                        absrb += shift * (2 * endDepth - cDepth[d]) / endDepth;
                    }
                    String absorb = format.format(absrb);
                    if (!absorb.equals(lastAbsorb))
                    {
                        prof.add(format.format(cDepth[d]) + "  " + absorb);
                        lastAbsorb = absorb;
                    }
                    below = cDepth[d];
                }
            }
            catch (IndexOutOfBoundsException ioobe)
            {
            }
            catch (IOException ioe)
            {
            }
        }

        if (extend)
        {
            int d = 0;
            for (; (d < ABS_EM300_PROFILE.length) && (ABS_EM300_PROFILE[d][0] < below); d++)
            {
            }
            double shift = 0;
            if (d > 0)
            {
                double interp = ABS_EM300_PROFILE[d - 1][1] +
                                ((ABS_EM300_PROFILE[d][1] - ABS_EM300_PROFILE[d - 1][1]) * (below - ABS_EM300_PROFILE[d - 1][0])) /
                                (ABS_EM300_PROFILE[d][0] - ABS_EM300_PROFILE[d - 1][0]);
                shift = endData - interp;
            }

            for (; d < ABS_EM300_PROFILE.length; d++)
            {
                double absrb = ABS_EM300_PROFILE[d][1];
                double depth = ABS_EM300_PROFILE[d][0];
                if (depth < 2 * endDepth)
                {
                    absrb += shift * (2 * endDepth - depth) / endDepth;
                }
                prof.add(depth + " " + format.format(absrb));
            }
        }
        return prof.toArray(new String[0]);
    }

    /**
     * Writes the getSSProfile lines under a one-line header that holds the bottom time (0 when
     * the profile has none), lat, lon and line count. When file is null or a directory, the name
     * comes from getFilename() with ".asvp" inside that directory.
     */
    public void createSoundProfile(File file, boolean extend, Climatology clim)
    {

        SimpleTimeZone gmt = new SimpleTimeZone(0, "GMT");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(gmt);

        if ((file == null) || file.isDirectory())
        {
            String filename = getFilename() + ".asvp";
            // When file is null, File(null, name) gives a name relative to the working directory.
            file = new File(file, filename);
        }
        try
        {
            // Only opening the file can reach the catch, since PrintWriter records write errors
            // instead of throwing them. On failure nothing is written and the caller is not told.
            PrintWriter out = new PrintWriter(new FileWriter(file));
            // The line count in the header is the number of lines from getSSProfile, so the header
            // is built after the profile.
            String[] profile = getSSProfile(extend, clim);
            out.print("( SoundVelocity 1.0 0 ");
            out.print(bottom_ == null ? "0" : format.format(bottom_));
            out.print(" ");
            NumberFormat lformat = NumberFormat.getInstance(Locale.US);
            lformat.setMaximumFractionDigits(6);
            // Latitude is written before longitude, with up to 6 decimals, using a US number
            // format with a dot as decimal separator.
            out.print(lformat.format(y));
            out.print(" ");
            out.print(lformat.format(x));
            out.print(" ");
            out.print("-1 0 0");
            out.print(" CTD PE ");
            out.print(profile.length);
            out.println(" )");

            for (int i = 0; i < profile.length; i++)
            {
                out.println(profile[i]);
            }

            out.close();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    public void createAbsProfile(File file, boolean extend, Climatology clim, double freq, double pH, int formula)
    {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        SimpleTimeZone gmt = new SimpleTimeZone(0, "GMT");
        format.setTimeZone(gmt);

        if ((file == null) || file.isDirectory())
        {
            // The name is "absorption.coef.EM300." followed by getFilename(), with no extension,
            // placed inside the directory when one is given.
            String filename = "absorption.coef.EM300." + getFilename();
            file = new File(file, filename);
        }
        try
        {
            // Same file layout as createSoundProfile, with an "Absorption" header and "CTD P"
            // before the line count.
            PrintWriter out = new PrintWriter(new FileWriter(file));
            String[] profile = getAbsProfile(extend, clim, freq, pH, formula);
            out.print("( Absorption 1.0 0 ");
            out.print(bottom_ == null ? "0" : format.format(bottom_));
            out.print(" ");
            NumberFormat lformat = NumberFormat.getInstance(Locale.US);
            lformat.setMaximumFractionDigits(6);
            out.print(lformat.format(y));
            out.print(" ");
            out.print(lformat.format(x));
            out.print(" ");
            out.print("-1 0 0");
            out.print(" CTD P ");
            out.print(profile.length);
            out.println(" )");

            for (int i = 0; i < profile.length; i++)
            {
                out.println(profile[i]);
            }

            out.close();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Swing component that shows a profile. It always shows text fields for file, station, time
     * and position. At SUMMARY and FULL it adds a plot of each PlotSet's bin column against depth
     * and a CtdBin.Display for the bin under a click; BRIEF shows only the text.
     */
    public static class Display
        extends JComponent
    {
        /**
         * FULL adds the survey field, header parameter rows, the sound speed and absorption curves
         * and a split pane. SUMMARY stacks the text, the plot and the bin view, and BRIEF has no
         * plot.
         */
        public static final int FULL = 0;
        public static final int SUMMARY = 1;
        public static final int BRIEF = 2;

        protected PlotSet[] plotSets_ = PLOT_SETS_SUMMARY;
        protected int detail_ = SUMMARY;
        protected NumberFormat latFormat_;

        protected CtdProfile displayed_;
        /**
         * Bin index passed to getBin when a new profile is first shown.
         */
        protected int currentBin_;

        /**
         * One layer per plot set, in the same order. This is null at BRIEF, which tells display()
         * to fill only the text.
         */
        protected PolylineDataLayer[] dataLayer_;
        protected PolylineDataLayer ssLayer_;
        protected PolylineDataLayer safLayer_;
        protected PolylineDataLayer sadLayer_;

        protected JTextField surveyField_;
        protected JTextField ctdFileField_;
        protected JTextField stationField_;
        protected JTextField timeField_;
        protected JTextField latField_;
        protected JTextField lonField_;

        protected Container paramPane_;
        protected Container valuePane_;
        protected JLabel[] paramField_;
        protected JTextField[] valueField_;

        protected CtdBin.Display binDisplay_;

        public Display()
        {
            this(SUMMARY);
        }

        public Display(int detail)
        {
            // FULL defaults to the three-set PLOT_SETS; every other level uses the two-set
            // summary.
            this(detail, (detail == FULL) ? PLOT_SETS : PLOT_SETS_SUMMARY);
        }

        public Display(int detail, PlotSet[] plotSets)
        {
            detail_ = detail;
            // A null plotSets keeps the summary default.
            if (plotSets != null)
            {
                plotSets_ = plotSets;
            }

            dataLayer_ = new PolylineDataLayer[plotSets_.length];
            // Clicks on the survey or file fields open a file view, and clicks on the station,
            // time or position fields open a FULL view of the profile in a new frame.
            MouseAdapter displayFile = new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    displayFile();
                }
            };
            MouseAdapter displayFull = new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    displayFull();
                }
            };

            // Default-locale format with up to 4 decimals, used for both the latitude and
            // longitude fields.
            latFormat_ = NumberFormat.getInstance();
            latFormat_.setMaximumFractionDigits(4);

            surveyField_ = new JTextField(" ");
            surveyField_.setEditable(false);
            surveyField_.setToolTipText("Survey");
            surveyField_.addMouseListener(displayFile);
            ctdFileField_ = new JTextField(" ");
            ctdFileField_.setEditable(false);
            ctdFileField_.setToolTipText("File");
            ctdFileField_.addMouseListener(displayFile);

            stationField_ = new JTextField(" ");
            stationField_.setEditable(false);
            stationField_.setToolTipText("Station");
            stationField_.addMouseListener(displayFull);
            timeField_ = new JTextField(" ");
            timeField_.setEditable(false);
            timeField_.setToolTipText("Time");
            timeField_.addMouseListener(displayFull);
            latField_ = new JTextField(10);
            latField_.setEditable(false);
            latField_.setToolTipText("Latitude");
            latField_.addMouseListener(displayFull);
            lonField_ = new JTextField(10);
            lonField_.setEditable(false);
            lonField_.setToolTipText("Longitude");
            lonField_.addMouseListener(displayFull);

            paramField_ = new JLabel[0];
            valueField_ = new JTextField[0];
            paramPane_ = new JPanel(new GridLayout(0, 1));
            valuePane_ = new JPanel(new GridLayout(0, 1));
            // A zero minimum size lets the split pane at FULL shrink the value column.
            valuePane_.setMinimumSize(new Dimension(0, 0));

            binDisplay_ = new CtdBin.Display(detail);

            JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
            JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
            if (detail == FULL)
            {
                dataLabelPane.add(new JLabel("Survey: "));
                dataValuePane.add(surveyField_);
            }
            dataLabelPane.add(new JLabel("File: "));
            dataValuePane.add(ctdFileField_);
            dataLabelPane.add(new JLabel("Station: "));
            dataValuePane.add(stationField_);
            dataLabelPane.add(new JLabel("Time: "));
            dataValuePane.add(timeField_);
            dataLabelPane.add(new JLabel("Latitude: "));
            dataValuePane.add(latField_);
            dataLabelPane.add(new JLabel("Longitude: "));
            dataValuePane.add(lonField_);

            Box filePane = new Box(BoxLayout.LINE_AXIS);
            if (detail == FULL)
            {
                JPanel labelBox = new JPanel(new GridLayout(0, 1));
                labelBox.add(dataLabelPane);
                labelBox.add(paramPane_);
                JPanel valueBox = new JPanel(new GridLayout(0, 1));
                valueBox.add(dataValuePane);
                valueBox.add(valuePane_);
                filePane.add(labelBox);
                filePane.add(valueBox);
            }
            else
            {
                filePane.add(dataLabelPane);
                filePane.add(dataValuePane);
            }

            // At BRIEF only the text pane is added. dataLayer_ is set to null so that display()
            // skips plotting.
            if (BRIEF == detail)
            {
                add(filePane);
                dataLayer_ = null;
                return;
            }

            JPanel top = new JPanel(new BorderLayout());
            top.add(filePane, BorderLayout.NORTH);

            PlotPanel displayPlot = new PlotPanel();
            displayPlot.setPreferredSize(new Dimension(300, 300));

            // The depth axis is inverted so depth increases downward, and every region shares it
            // so all curves use one vertical scale.
            PlotAxis depthAxis = new PlotAxis(0, 100, true);
            depthAxis.setInverted(true);

            PlotAxis[] axes = new PlotAxis[plotSets_.length];
            StandardAxisView[] axesView = new StandardAxisView[plotSets_.length];
            PlotRegion[] regions = new PlotRegion[plotSets_.length];
            for (int i = 0; i < plotSets_.length; i++)
            {
                axes[i] = new PlotAxis(0, 1, true);
                // The first plot set's axis view is built and placed with different arguments from
                // the rest. regions[0] also serves the click handler, which converts screen points
                // to depth.
                if (i == 0)
                {
                    axesView[i] = new StandardAxisView(displayPlot, axes[i], 2, 2);
                }
                else
                {
                    axesView[i] = new StandardAxisView(displayPlot, axes[i], 2, 3);
                }
                axesView[i].setTitle(plotSets_[i].name);
                axesView[i].setUnits(plotSets_[i].unit);
                axesView[i].setForeground(plotSets_[i].colour);

                regions[i] = new PlotRegion(axes[i], depthAxis);
                dataLayer_[i] = new PolylineDataLayer();
                dataLayer_[i].setColours(new Color[]
                                         { plotSets_[i].colour });
                try
                {
                    displayPlot.addPlotRegion(regions[i]);
                    if (i == 0)
                    {
                        displayPlot.addPlotAxisView(axesView[i], 3);
                    }
                    else
                    {
                        displayPlot.addPlotAxisView(axesView[i], 2);
                    }
                    regions[i].addDataLayer(dataLayer_[i]);
                }
                catch (PlotException pe)
                {
                    pe.printStackTrace();
                }
            }
            PlotAxis ssAxis = new PlotAxis(0, 1, true);
            StandardAxisView ssAxisView = new StandardAxisView(displayPlot, ssAxis, 2, 3);
            ssAxisView.setTitle("Sound speed");
            ssAxisView.setUnits("m/s");
            ssAxisView.setForeground(Color.BLUE);
            PlotRegion ssRegion = new PlotRegion(ssAxis, depthAxis);
            ssLayer_ = new PolylineDataLayer();
            ssLayer_.setColours(new Color[]
                                { Color.BLUE });
            // Added only at FULL and when the second plot set's name is not "procTemperaturey", so
            // FULL needs at least two plot sets. The layer exists either way, so display() can set
            // its data without a null check.
            if ((detail == FULL) && !plotSets_[1].name.equals("procTemperaturey"))
            {
                try
                {
                    displayPlot.addPlotRegion(ssRegion);
                    displayPlot.addPlotAxisView(ssAxisView, 2);
                    ssRegion.addDataLayer(ssLayer_);
                }
                catch (PlotException pe)
                {
                    pe.printStackTrace();
                }
            }

            PlotAxis saAxis = new PlotAxis(0, 1, true);
            StandardAxisView saAxisView = new StandardAxisView(displayPlot, saAxis, 2, 3);
            saAxisView.setTitle("Sound absorption");
            saAxisView.setUnits("dB/km");
            saAxisView.setForeground(Color.GRAY);
            PlotRegion saRegion = new PlotRegion(saAxis, depthAxis);
            safLayer_ = new PolylineDataLayer();
            safLayer_.setColours(new Color[]
                                 { Color.GRAY });
            // Two absorption layers share one region; display() fills them using formula 0 and
            // formula 1.
            sadLayer_ = new PolylineDataLayer();
            sadLayer_.setColours(new Color[]
                                 { Color.GRAY });
            if ((detail == FULL) && !plotSets_[1].name.equals("procTemperaturey"))
            {
                try
                {
                    displayPlot.addPlotRegion(saRegion);
                    displayPlot.addPlotAxisView(saAxisView, 2);
                    saRegion.addDataLayer(safLayer_);
                    saRegion.addDataLayer(sadLayer_);
                }
                catch (PlotException pe)
                {
                    pe.printStackTrace();
                }
            }

            StandardAxisView depthView = new StandardAxisView(displayPlot, depthAxis, 3, 1);
            depthView.setTitle("Depth");
            depthView.setUnits("m");
            try
            {
                displayPlot.addPlotAxisView(depthView, 0);
            }
            catch (PlotException pe)
            {
                pe.printStackTrace();
            }

            displayPlot.getDrawingComponent().addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent me)
                {
                    if (displayed_ != null)
                    {
                        // The click point is mapped through the first region to data coordinates,
                        // and its y value is used as the depth passed to getBin(double).
                        double depth = regions[0].fromScreen(Screen.toLogical(me.getPoint())).y;
                        binDisplay_.display(displayed_.getBin(depth));
                    }
                }
            });

            // SUMMARY stacks the text, plot and bin view vertically; FULL puts the text beside the
            // plot and bin view in a split pane.
            if (SUMMARY == detail)
            {
                setLayout(new BorderLayout());
                add(top, BorderLayout.NORTH);
                add(displayPlot, BorderLayout.CENTER);
                add(binDisplay_, BorderLayout.SOUTH);
            }
            else
            {
                Box plotPane = new Box(BoxLayout.Y_AXIS);
                plotPane.add(displayPlot);
                plotPane.add(binDisplay_);
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, top, plotPane));
            }
        }

        protected void displayFull()
        {
            if (displayed_ == null)
            {
                return;
            }
            // Profiles using CtdBin's shared fields get the standard three plot sets.
            PlotSet[] plots = PLOT_SETS;
            if (displayed_.fields_ != CtdBin.FIELDS)
            {
                // Profiles with their own field arrays get one plot set per field after the first,
                // with column index i and colours cycling through PLOT_COLOURS. For example, four
                // fields give three sets coloured RED, GREEN and YELLOW, and an eighth field would
                // wrap to 7 % 7 = 0, CYAN.
                plots = new PlotSet[displayed_.fields_.length - 1];
                for (int i = 1; i <= plots.length; i++)
                {
                    plots[i - 1] = new PlotSet(displayed_.fields_[i], displayed_.descriptions_[i], displayed_.units_[i], i, PLOT_COLOURS[i % PLOT_COLOURS.length]);
                }
            }
            Display display = new Display(FULL, plots);
            display.display(displayed_);
            JFrame frame = new JFrame("Profile details ");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(display);
            frame.pack();
            frame.setVisible(true);
        }

        protected void displayFile()
        {
            // Without an attached file there is nothing to show, so clicks are ignored.
            if ((displayed_ == null) || (displayed_.ctdFile_ == null))
            {
                return;
            }
            CtdFile.Display display = new CtdFile.Display();
            display.display(displayed_.ctdFile_);
            JFrame frame = new JFrame("CTD file");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(display);
            frame.pack();
            frame.setVisible(true);
        }

        public void display(CtdProfile record)
        {

            // Passing the profile already shown does nothing, so changes to that profile appear
            // only after another profile has been shown.
            if (displayed_ == record)
            {
                return;
            }
            displayed_ = record;
            // A null record clears the bin view but leaves the previous text and plots in place.
            binDisplay_.display((record == null) ? null : record.getBin(currentBin_));

            if (record == null)
            {
                return;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));

            if (record.ctdFile_ == null)
            {
                surveyField_.setText(" ");
                ctdFileField_.setText(" ");
            }
            else
            {
                surveyField_.setText(record.ctdFile_.getSurvey());
                ctdFileField_.setText(record.ctdFile_.toString());
            }
            stationField_.setText(record.station_);
            Date time = record.getTime();
            // A profile with no time leaves the previous time text in the field.
            if (time != null)
            {
                timeField_.setText(dateFormat.format(time));
            }
            latField_.setText(latFormat_.format(record.getLatitude()));
            lonField_.setText(latFormat_.format(record.getLongitude()));

            // The rows are rebuilt only when the parameter count changes; otherwise the existing
            // labels and fields are updated in place.
            if (paramField_.length != record.params_.length)
            {
                paramPane_.removeAll();
                valuePane_.removeAll();
                paramField_ = new JLabel[record.params_.length];
                valueField_ = new JTextField[record.params_.length];
                for (int i = 0; i < paramField_.length; i++)
                {
                    paramField_[i] = new JLabel(record.params_[i]);
                    paramPane_.add(paramField_[i]);
                    valueField_[i] = new JTextField(record.values_[i]);
                    valueField_[i].setEditable(false);
                    valuePane_.add(valueField_[i]);
                }
            }
            else
            {
                for (int i = 0; i < paramField_.length; i++)
                {
                    paramField_[i].setText(record.params_[i]);
                    valueField_[i].setText(record.values_[i]);
                }
            }

            // Plots are filled only when layers exist, meaning the level is not BRIEF, and the
            // profile has loaded bins.
            if ((dataLayer_ != null) && record.hasBins_)
            {
                Vector[] points = new Vector[plotSets_.length];
                for (int i = 0; i < plotSets_.length; i++)
                {
                    points[i] = new Vector<GeoPoint>();
                }
                Vector<GeoPoint> ssPoints = new Vector<GeoPoint>();
                Vector<GeoPoint> sfPoints = new Vector<GeoPoint>();
                Vector<GeoPoint> sdPoints = new Vector<GeoPoint>();
                for (int i = 0; i < record.nBins_; i++)
                {
                    CtdBin bin = record.bins_[i];
                    // Null slots are reported and skipped, so each curve just has fewer points.
                    if (bin != null)
                    {
                        double depth = bin.getDepth(record.y);
                        double ss = bin.getSoundSpeed(record.y);
                        // Absorption is computed with fixed arguments, using formula 0 for one
                        // layer and formula 1 for the other.
                        double saf = bin.getAbsorption(31.5, 8.0, 0);
                        double sad = bin.getAbsorption(31.5, 8.0, 1);

                        for (int j = 0; j < plotSets_.length; j++)
                        {
                            // Each plot set reads its own bin column; every curve uses the same
                            // depth, computed with the profile's latitude.
                            points[j].add(new GeoPoint(bin.getValue(plotSets_[j].index), depth));
                        }
                        ssPoints.add(new GeoPoint(ss, depth));
                        sfPoints.add(new GeoPoint(saf, depth));
                        sdPoints.add(new GeoPoint(sad, depth));
                    }
                    else
                    {
                        System.err.println("bin " + i + " of " + record.nBins_ + " is null in " + record);
                    }
                }

                for (int i = 0; i < plotSets_.length; i++)
                {
                    dataLayer_[i].setPolylineSets(new GeoPolylineSet[]
                                                  { new GeoPolylineSet(new GeoPolyline((GeoPoint[]) points[i].toArray(new GeoPoint[0]))) });
                }
                // XBT profiles get empty sound speed and absorption curves, replacing whatever the
                // previous profile showed.
                if (record.type_ == XBT)
                {
                    ssLayer_.setPolylineSets(new GeoPolylineSet[]
                                             { new GeoPolylineSet(new GeoPolyline()) });
                    safLayer_.setPolylineSets(new GeoPolylineSet[]
                                              { new GeoPolylineSet(new GeoPolyline()) });
                    sadLayer_.setPolylineSets(new GeoPolylineSet[]
                                              { new GeoPolylineSet(new GeoPolyline()) });
                }
                else
                {
                    ssLayer_.setPolylineSets(new GeoPolylineSet[]
                                             { new GeoPolylineSet(new GeoPolyline(ssPoints.toArray(new GeoPoint[0]))) });
                    safLayer_.setPolylineSets(new GeoPolylineSet[]
                                              { new GeoPolylineSet(new GeoPolyline(sfPoints.toArray(new GeoPoint[0]))) });
                    sadLayer_.setPolylineSets(new GeoPolylineSet[]
                                              { new GeoPolylineSet(new GeoPolyline(sdPoints.toArray(new GeoPoint[0]))) });
                }
            }
        }

    }

    /**
     * Describes one curve: name is the axis title, unit the axis units, index the CtdBin column
     * plotted, and colour is used for both the axis and the curve.
     */
    public static class PlotSet
    {
        String name;
        String tooltip;
        String unit;
        public int index;
        Color colour;

        public PlotSet(String name, String tooltip, String unit, int index, Color color)
        {
            this.name = name;
            this.tooltip = tooltip;
            this.unit = unit;
            this.index = index;
            this.colour = color;
        }

        public String toString()
        {
            // The name doubles as the text shown when a PlotSet appears in a list.
            return name;
        }

    }

    /**
     * Plots columns 1 to 3 at FULL detail.
     */
    public static final PlotSet[] PLOT_SETS =
    {
        new PlotSet("Temperature", "temparture", "TS-68", 1, Color.red),
        new PlotSet("Salinity", "salinity", "", 2, Color.green),
        new PlotSet("Sigma-T", "sigma-T", "", 3, Color.yellow),
    };

    /**
     * Plots columns 1 and 2; this is the default for SUMMARY and BRIEF.
     */
    public static final PlotSet[] PLOT_SETS_SUMMARY =
    {
        new PlotSet("Temperature", "temparture", "TS-68", 1, Color.red),
        new PlotSet("Salinity", "salinity", "", 2, Color.green)
    };

    /**
     * displayFull picks colour i % 7 for field i, so the list wraps after seven fields.
     */
    public static final Color[] PLOT_COLOURS =
    {
        Color.CYAN,
        Color.RED,
        Color.GREEN,
        Color.YELLOW,
        Color.ORANGE,
        Color.GRAY,
        Color.MAGENTA
    };
}
