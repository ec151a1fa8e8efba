/*
 * Builds vertical profiles of temperature, salinity, sound speed and two absorption variants for
 * one position and date from a Climatology, holding values as x points against the climatology's
 * depths as y points. A profile is filled either from data passed in or by fetching the chosen
 * parameter in the constructor. extend() cuts the data at its first NaN and appends fixed
 * deep-water values down to 12000 m. writeProfile extends the profile, thins out repeated rows and
 * writes a one-line header followed by depth/value rows. getProfiles derives all five profiles
 * from a single temperature and salinity fetch, and main writes them from the command line.
 */
package au.jalrara.marine.echo.climatology;

import au.jalrara.marine.echo.util.Profile;
import au.jalrara.marine.util.Formula;
import au.jalrara.marine.util.TrackPoint;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * A vertical profile based on data from a climatology file.
 *
 */
public class ClimatologyProfile extends Profile
{
    /** Indices of different climatology profile types. */
    public static final int PARAM_TEMP = 0;
    public static final int PARAM_SAL = 1;
    public static final int PARAM_SS = 2;
    public static final int PARAM_ABS_F = 3;
    public static final int PARAM_ABS_D = 4;
    /**
     * PARAMS is the number of indices above; COLOURS, NAMES, EXTN and PAR each hold exactly this
     * many entries, indexed by param_.
     */
    public static final int PARAMS = 5;

    /** Default absorption parameters. */
    public static final double FREQ = 31.5;
    public static final double PH = 8.0;

    /** Default colours for each parameter. */
    public static final Color[] COLOURS =
        { Color.RED, Color.GREEN, Color.BLUE, Color.DARK_GRAY, Color.LIGHT_GRAY };

    /** Names for each climatology profile type. */
    public static final String[] NAMES =
        { "Temperature", "Salinity", "Sound Speed", "Absorption F&G", "Absorption DC&M" };

    /** Extension for PRING format output file names. */
    public static final String[] EXTN =
        { ".temp", ".sal", ".asvp", ".asap", "_dcm.asap" };

    /** Parameter "class" for PRING format output file. */
    public static final String[] PAR =
        { "Temperature", "Salinity", "SoundVelocity", "Absorption", "Absorption" };

    /** Depths for default profile extension. */
    public static final double[] EXT_DEPTH =
        { 50.0, 1000.0, 1500.0, 2000.0, 2500.0, 3000.0, 4000.0, 5000.0, 6000.0, 9000.0, 12000.0 };

    /** Temperatures corresponding to EXT_DEPTH. */
    public static final double[] EXT_TEMP =
        { 15.0, 4.5, 2.9, 2.3, 2.0, 1.6, 1.2, 1.0, 1.0, 1.0, 1.0 };

    /** Salinities corresponding to EXT_DEPTH. */
    public static final double[] EXT_SAL =
        { 34.7, 34.7, 34.7, 34.7, 34.7, 34.7, 34.7, 34.7, 34.7, 34.7, 34.7 };

    /** Source of profile data. */
    protected Climatology clim_;

    /** Location of originating climatology data. */
    protected TrackPoint where_;

    /** Parameter represented by this profile. */
    protected int param_;

    /** Mean profile to which this profile may be compared. */
    protected Profile meanProfile_;

    /** Underwater sound parameters used to determine absorption. */
    protected double freq_ = FREQ;
    /**
     * Only the constructors taking freq and pH overwrite these defaults; the constructor copying
     * another profile's depths leaves them, clim_ and where_ unset and param_ at 0.
     */
    protected double pH_ = PH;

    /**
     * Construct a ClimatologyProfile from data from the given Climatology.
     */
    public ClimatologyProfile(Climatology clim, double[] data, double lat, double lon,
                              Date date, int param, boolean extend)
    {
        // Delegates with the default absorption frequency and pH.
        this(clim, data, lat, lon, date, param, extend, FREQ, PH);
    }

    /**
     * Construct a ClimatologyProfile from data from the given Climatology.
     */
    public ClimatologyProfile(Climatology clim, double[] data, double lat, double lon,
                              Date date, int param, boolean extend, double freq, double pH)
    {
        // The point count comes from data.length, so only that many depths from the climatology
        // grid are used.
        super(data, clim.getDepth(), data.length);
        clim_ = clim;
        param_ = param;
        where_ = new TrackPoint(lon, lat, date); 
        freq_ = freq;
        pH_ = pH;
        // Runs last because extend() reads param_, freq_ and pH_ for the appended values.
        if (extend)
            extend();
    }

    /** Construct a profile with the same depths as the given profile. */
    public ClimatologyProfile(ClimatologyProfile profile, double[] data)
    {
        // Reuses the given profile's depth array for the new values.
        super(data, profile.ypoints, data.length);
    }

    /**
     * Construct a clim profile of the given type and orientation using the
     * underwater sound parameters provided. The profile is left empty for
     * unsupported types.
     */
    public ClimatologyProfile(Climatology clim, double lat, double lon,
                              Date date, int param, double freq, double pH)
            throws IndexOutOfBoundsException, IOException
    {
        // The implicit Profile() superclass constructor runs first, so points exist only if
        // addPoints below is reached.
        double[] data = null;
        clim_ = clim;
        param_ = param;
        where_ = new TrackPoint(lon, lat, date);
        freq_ = freq;
        pH_ = pH;
        switch (param)
        {
        case PARAM_TEMP:
            data = clim.getParameter(lat, lon, date, 0);
            break;
        case PARAM_SAL:
            data = clim.getParameter(lat, lon, date, 6);
            break;
        case PARAM_SS:
            data = clim.getSoundSpeed(lat, lon, date);
            break;
        case PARAM_ABS_F:
            // formula 0: Francois & Garrison
            data = clim.getAbsorption(lat, lon, date, freq, pH, 0);
            break;
        case PARAM_ABS_D:
            // formula 1: Doonan et al
            data = clim.getAbsorption(lat, lon, date, freq, pH, 1);
            break;
        }
        // An unsupported param leaves data null, so the profile stays empty.
        if (data != null)
            addPoints(data, clim.getDepth(), 0, data.length, true);
    }

    /** Get the location at which the profile was took. */
    public TrackPoint where() { return where_; }

    /** Extend the profile data to full ocean depth. */
    public void extend()
    {
        // Counts the leading non-NaN values; npoints is then cut there, which drops everything
        // after the first NaN.
        int i=0;
        for (i=0; i < npoints && !Double.isNaN(xpoints[i]); i++)
            ;
        npoints = i;
        // cdepth is the deepest kept depth, or 0 when no value survives.
        double cdepth = (i>0) ? ypoints[i-1] : 0.0;
        // Skips extension depths at or above cdepth. With a last valid depth of 1200, i stops at 2
        // (1500), so the nine depths 1500 to 12000 are appended. A second call finds cdepth 12000
        // and appends nothing.
        for (i=0; i < EXT_DEPTH.length && EXT_DEPTH[i] <= cdepth; i++)
            ;
        while (i < EXT_DEPTH.length)
        {
            // An unknown param_ appends 0.0 at each extension depth.
            double val = 0.0;
            switch (param_)
            {
            case PARAM_TEMP:
                val = EXT_TEMP[i];
                break;
            case PARAM_SAL:
                val = EXT_SAL[i];
                break;
            case PARAM_SS:
                // Depth is scaled by 0.001 before every Formula call here, as in getProfiles.
                val = Formula.getSoundSpeed(EXT_DEPTH[i] * 0.001, EXT_TEMP[i], EXT_SAL[i]);
                break;
            case PARAM_ABS_F:
                val = Formula.getAbsorption(EXT_DEPTH[i] * 0.001, EXT_TEMP[i], EXT_SAL[i], freq_, pH_, 0);
                break;
            case PARAM_ABS_D:
                val = Formula.getAbsorption(EXT_DEPTH[i] * 0.001, EXT_TEMP[i], EXT_SAL[i], freq_, pH_, 1);
                break;
            }
            addPoint(val, EXT_DEPTH[i]);
            i++;
        }
    }

    /** Generate and return a Mean Profile of this profile's type. */
    @Override
    public Profile getMeanProfile()
    {
        // Cached on first call, so later changes such as extend() do not refresh the returned
        // mean.
        if (meanProfile_ == null)
            meanProfile_ = super.getMeanProfile();
        return meanProfile_;
    }

    /** Write profile to given output file or directory.
        Pass null to write to "climatology_<lat>_<lon>_<mmdd><extension>". */
    public void writeProfile(String name) throws IOException
    {
        // Extends this profile in place, so later use of the object sees the deep-water points.
        extend();
        // Locale.US keeps the decimal point a full stop in coordinates and values.
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(4);
        format.setMinimumFractionDigits(1);
        format.setGroupingUsed(false);
        // The 12-character stamp's characters 4 to 8, the month and day, are used in default file
        // names.
        SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMddHHmm");
        String lat = format.format(where_.getLatitude());
        String lon = format.format(where_.getLongitude());
        String date = dformat.format(where_.getTime());
        Vector<String> profile = new Vector<String>();
        // Depths and values use 0 to 2 fraction digits, whereas lat and lon above use 1 to 4.
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(0);
        String lastDepth = null;
        String lastVal = null;
        String dupLine = null;
        // Rows whose formatted depth equals the previous one are skipped. In a run of equal
        // values, the first row is written and only the last is kept. Values 5, 5, 5, 4 at depths
        // 10, 20, 30, 40 give rows 10/5, 30/5, 40/4.
        for (int j=0; j < npoints; j++)
        {
            String depth = format.format(ypoints[j]);
            String val = format.format(xpoints[j]);
            if (!depth.equals(lastDepth))
            {
                String line = depth + "\t " + val;
                if (val.equals(lastVal))
                    dupLine = line;
                else
                {
                    // Flushes the held end of the previous run before the new value's row.
                    if (dupLine != null)
                    {
                        profile.add(dupLine);
                        dupLine = null;
                    }
                    profile.add(line);
                }
                lastDepth = depth;
                lastVal = val;
            }
        }
        // Emits a run that lasts to the bottom.
        if (dupLine != null)
            profile.add(dupLine);
        // With no name, the file is created in the working directory.
        if (name == null)
            name = "climatology_" + lat + "_" + lon + "_" + date.substring(4, 8) + EXTN[param_];
        else
        {
            // A directory gets the default file name inside it; any other name is used as the file
            // path.
            File file = new File(name);
            if (file.isDirectory())
                name = file.getPath() + File.separator + "climatology_"
                     + lat + "_" + lon + "_" + date.substring(4, 8) + EXTN[param_];
        }
        // The name "-" writes to standard output, which is flushed but not closed so System.out
        // stays usable.
        PrintWriter out = ("-".equals(name) ? new PrintWriter(System.out)
                         : new PrintWriter(new FileWriter(name)));
        // Header fields are the parameter class, date stamp, lat, lon and the row count after
        // thinning.
        out.print("( ");
        out.print(PAR[param_]);
        out.print(" 1.0 0 ");
        out.print(date);
        out.print(" ");
        out.print(lat);
        out.print(" ");
        out.print(lon);
        out.print(" -1 0 0 CLIM P ");
        out.print(profile.size());
        out.println(" )");
        for (String line : profile)
            out.println(line);
        out.flush();
        if (!"-".equals(name))
            out.close();
    }

    /**
     * Combines the climatology's own text form with the parameter name.
     */
    @Override
    public String toString()
    {
        return clim_ + " " + NAMES[param_];
    }

    /** Create profile array for specified position and date */
    public static ClimatologyProfile[] getProfiles(Climatology clim,
            double lat, double lon, Date date, double freq, double pH)
            throws IndexOutOfBoundsException, IOException
    {
        ClimatologyProfile[] retval = new ClimatologyProfile[PARAMS];
        double[][] data = new double[PARAMS][];
        double[] depth = clim.getDepth();
        // Temperature and salinity are fetched once, and all derived profiles are computed from
        // them.
        double[] temp = clim.getTemperature(lat, lon, date);
        double[] sal = clim.getSalinity(lat, lon, date);
        data[PARAM_TEMP] = temp;
        data[PARAM_SAL] = sal;
        data[PARAM_SS] = new double[depth.length];
        data[PARAM_ABS_F] = new double[depth.length];
        data[PARAM_ABS_D] = new double[depth.length];
        // Loops over temp.length while indexing depth and sal, so both must be at least that long.
        for (int i=0; i < temp.length; i++)
        {
            data[PARAM_SS][i] = Formula.getSoundSpeed(depth[i] * 0.001, temp[i], sal[i]);
            data[PARAM_ABS_F][i] = Formula.getAbsorptionFrancois(depth[i] * 0.001, temp[i], sal[i], freq, pH);
            // The Doonan variant takes no pH, unlike the Francois one.
            data[PARAM_ABS_D][i] = Formula.getAbsorptionDoonan(depth[i] * 0.001, temp[i], sal[i], freq);
        }
        for (int i=0; i < PARAMS; i++)
            retval[i] = new ClimatologyProfile(clim, data[i], lat, lon, date, i, false, freq, pH);
        return retval;
    }

    /** Driver for writing profiles from a Climatology file */
    public static void main(String[] args)
    {
        // At least one option is needed after the four positional arguments; otherwise usage()
        // prints help and exits.
        if (args.length < 5)
            usage();
        SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMdd");
        int arg = 0;
        try
        {
            double freq = FREQ;
            double pH = PH;
            Climatology clim = null;
            String name = null;
            // Positional arguments are the climatology path, latitude, longitude and yyyyMMdd
            // date.
            clim = new Climatology(args[arg++]);
            double lat = Double.parseDouble(args[arg++]);
            double lon = Double.parseDouble(args[arg++]);
            Date date = dformat.parse(args[arg++]);
            // Options run left to right and each output flag writes at once with the current
            // settings, so "-f 38 -a" and "-a -f 38" produce different absorption profiles.
            // Unrecognised arguments are ignored.
            for (; arg < args.length; arg++)
            {
                if ("-a".equalsIgnoreCase(args[arg]))
                    new ClimatologyProfile(clim, lat, lon, date, PARAM_ABS_F, freq, pH).writeProfile(name);
                else if ("-d".equalsIgnoreCase(args[arg]))
                    new ClimatologyProfile(clim, lat, lon, date, PARAM_ABS_D, freq, pH).writeProfile(name);
                else if ("-s".equalsIgnoreCase(args[arg]))
                    new ClimatologyProfile(clim, lat, lon, date, PARAM_SAL, freq, pH).writeProfile(name);
                else if ("-t".equalsIgnoreCase(args[arg]))
                    new ClimatologyProfile(clim, lat, lon, date, PARAM_TEMP, freq, pH).writeProfile(name);
                else if ("-v".equalsIgnoreCase(args[arg]))
                    new ClimatologyProfile(clim, lat, lon, date, PARAM_SS, freq, pH).writeProfile(name);

                else if ("-e".equalsIgnoreCase(args[arg]))
                {
                    // Options that take a value consume the next argument.
                    arg++;
                    date = dformat.parse(args[arg]);
                }
                else if ("-f".equalsIgnoreCase(args[arg]))
                    freq = Double.parseDouble(args[++arg]);
                else if ("-g".equalsIgnoreCase(args[arg]))
                    lon = Double.parseDouble(args[++arg]);
                else if ("-l".equalsIgnoreCase(args[arg]))
                    lat = Double.parseDouble(args[++arg]);
                else if ("-p".equalsIgnoreCase(args[arg]))
                    pH = Double.parseDouble(args[++arg]);
                else if ("-n".equalsIgnoreCase(args[arg]))
                    name = args[++arg];
            }
        }
        catch (IOException e)
        {
            // A failure reading the climatology or writing a file prints the trace and ends the
            // run.
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /** Driver usage */
    public static void usage()
    {
        System.out.println("Usage: java " + ClimatologyProfile.class.getCanonicalName() + " climatology.nc lat lon yyyymmdd [-a] [-d] [-s] [-x] ...");
        System.out.println("       -a output absorption profile");
        System.out.println("       -d output absorption profile (Doonan et al 2003)");
        System.out.println("       -e yyyymmdd - change date");
        System.out.println("       -f freq - set absorption frequency");
        System.out.println("       -g lon - change longitude");
        System.out.println("       -l lat - change latitude");
        System.out.println("       -n name - change output file or directory name");
        System.out.println("       -p pH - set absorption pH");
        System.out.println("       -s salinity profile");
        System.out.println("       -t temperature profile");
        System.out.println("       -v output sound velocity profile");
        // Exits with status 0 after printing the help.
        System.exit(0);
    }
}
