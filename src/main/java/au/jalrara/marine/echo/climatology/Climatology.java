/*
 * Loads an ocean climatology grid from a NetCDF file and rebuilds temperature and salinity from it
 * for a chosen date or time, along with absorption and sound speed computed from them through
 * Formula. The constructor reads the depth, latitude and longitude axes and the land mask into
 * memory and keeps the opened file in ncFile_. Every later query reads slices of the listed
 * variables from that file on demand. Each value is rebuilt as a mean plus annual and semi-annual
 * sine and cosine terms, at a phase taken from the day of year or from a time in seconds. All
 * queries find their grid positions through latIndex, lonIndex and depthIndex.
 */
package au.jalrara.marine.echo.climatology;

import au.jalrara.marine.util.Formula;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.VariableDS;

/** Temperature and salinity climatology read from a NetCDF file.
 */
public class Climatology
{
    /**
     * Order matters here. Each quantity's six terms sit together as mean, standard deviation,
     * annual sine, annual cosine, semi-annual sine and semi-annual cosine, so vars_[base +
     * offset], with TEMP or SAL as base and the offsets below, picks one term. The constructor
     * throws if any of these names is missing from the file.
     */
    public static final String[] VARIABLES = {
        "temperature",
        "temperatureSD",
        "anSinTemperature",
        "anCosTemperature",
        "saSinTemperature",
        "saCosTemperature",
        "salinity",
        "salinitySD",
        "anSinSalinity",
        "anCosSalinity",
        "saSinSalinity",
        "saCosSalinity",
        "maxTemperatureInv",
        "maxTemperatureGrad"
    };

    /**
     * Base positions in VARIABLES: temperature terms start at 0 and salinity terms at 6.
     */
    public static final int TEMP = 0;
    public static final int SAL  = 6;
    /**
     * Offsets added to TEMP or SAL; for example SAL + AN_SIN = 8 selects anSinSalinity, and SAL +
     * SD = 7 selects salinitySD.
     */
    public static final int SD     = 1;
    public static final int AN_SIN = 2;
    public static final int AN_COS = 3;
    public static final int SA_SIN = 4;
    public static final int SA_COS = 5;

    /**
     * Reciprocal of the seconds in a 365-day year (365 × 86400 = 31536000), so a time in seconds
     * multiplied by this gives a fraction of a year.
     */
    public static final double YEARS_PER_SECOND = 0.000000031709791983764586;
    
    /**
     * Path given to the constructor; toString returns it.
     */
    protected String path_;
    /**
     * Must stay open after construction, because every query reads vars_ from it.
     */
    protected NetcdfFile ncFile_;
    /**
     * Axis values in file order. latIndex assumes evenly spaced latitudes starting at -90, and
     * lonIndex assumes evenly spaced longitudes starting at 0; both need at least two entries. The
     * getters hand out these same arrays, so a caller's changes alter later lookups.
     */
    protected double[] lat_;
    protected double[] lon_;
    /**
     * Assumed ascending by depthIndex's binary search and by the depth integration in the mean
     * methods.
     */
    protected double[] depth_;
    /**
     * One wrapped variable per VARIABLES entry, in the same order, each indexed as (depth,
     * latitude, longitude).
     */
    protected Variable[] vars_;

    /**
     * Indexed [latitude][longitude]; true where the file's land byte is positive.
     */
    private boolean[][] land_;

    /** Load a new climatology.
     *
     * @param  file  file to load
     */
    public Climatology(String file) throws IOException {
        // Throws IOException as soon as a required dimension or variable is missing, so a
        // constructed object always has all three axes, every VARIABLES entry and the land mask.
        path_ = file;
        ncFile_ = NetcdfFile.open(file);

        // Get depth
        Group group = ncFile_.getRootGroup();
        Dimension dim = group.findDimension("depth");
        if (dim == null)
            throw new IOException("Missing dimension: depth");
        // The array length comes from the dimension, while the values come from the coordinate
        // variable of the same name.
        depth_ = new double[dim.getLength()];
        Variable variable = ncFile_.findVariable("depth");
        if (variable == null)
            throw new IOException("Missing variable: depth");
        Array array = variable.read();
        Index index = array.getIndex();
        // Copies the coordinate values one by one into a plain double array for fast index
        // arithmetic later.
        for (int i = 0; i < depth_.length; i++)
            depth_[i] = array.getDouble(index.set(i));

        // Get latitude
        dim = group.findDimension("latitude");
        if (dim == null)
            throw new IOException("Missing dimension: latitude");
        lat_ = new double[dim.getLength()];
        variable = ncFile_.findVariable("latitude");
        if (variable == null)
            throw new IOException("Missing variable: latitude");
        array = variable.read();
        index = array.getIndex();
        for (int i = 0; i < lat_.length; i++)
            lat_[i] = array.getDouble(index.set(i));
        
        // Get longitude
        dim = group.findDimension("longitude");
        if (dim == null)
            throw new IOException("Missing dimension: longitude");
        lon_ = new double[dim.getLength()];
        variable = ncFile_.findVariable("longitude");
        if (variable == null)
            throw new IOException("Missing variable: longitude");
        array = variable.read();
        index = array.getIndex();
        for (int i = 0; i < lon_.length; i++)
            lon_[i] = array.getDouble(index.set(i));

        // Get variables
        vars_ = new Variable[VARIABLES.length];
        for (int i = 0; i < VARIABLES.length; i++) {
            variable = ncFile_.findVariable(VARIABLES[i]);
            if (variable == null)
                throw new IOException("Missing variable: " + VARIABLES[i]);
            // Each variable is kept as an enhanced VariableDS rather than read now, so only the
            // slices a query asks for are read later.
            vars_[i] = new VariableDS(null, variable, true);
        }

        // Get land
        land_ = new boolean[lat_.length][lon_.length];
        variable = ncFile_.findVariable("land");
        if (variable == null)
            throw new IOException("Missing variable: land");
        array = variable.read();
        index = array.getIndex();
        // Land is read as a (latitude, longitude) byte grid sized by the two axis lengths.
        for (int i = 0; i < lat_.length; i++)
            for (int j = 0; j < lon_.length; j++)
                land_[i][j] = array.getByte(index.set(i,j)) > 0;
    }

    /** Load a new climatology
     *
     * @param  file  file to load
     */
    public Climatology(File file) throws IOException {
        this(file.getPath());
    }

    /** Return depth
     *
     * @return depth (m)
     */
    public double[] getDepth() {
        // Returns the internal array itself.
        return depth_;
    }

    /** Return latitude
     *
     * @return latitude (degrees)
     */
    public double[] getLatitude() {
        return lat_;
    }

    /** Return longitude
     *
     * @return longitude (degrees)
     */
    public double[] getLongitude() {
        return lon_;
    }

    /** Return temperatures
     *
     * @param   lat       latitude (degrees)
     * @param   lon       longitude (degrees)
     * @param   date      date (ignoring year)
     * @return temperatures (deg C)
     * @throws IndexOutOfBoundsException invalid input
     */
    public double[] getTemperature(double lat, double lon, Date date)
            throws IndexOutOfBoundsException, IOException {
        // Returns one value per entry of depth_, for the grid cell holding lat and lon, through
        // the profile form of getParameter.
        return getParameter(lat, lon, date, TEMP);
    }

    /**
     * Returns a latitude by longitude grid at the level depthIndex picks for depth, with land and
     * missing cells set to NaN.
     */
    public double[][] getTemperature(double depth, Date date) throws IOException {
        return getParameter(depth, date, TEMP);
    }

    public double[] getTemperature(double lat, double lon, double depth)
            throws IndexOutOfBoundsException, IOException {
        // Builds 52 offsets spread evenly over a 365-day year in seconds: dt[i] = i × 31536000 /
        // 52, about 606461.5 s apart. The phase in getParameter then becomes 2πi/52, so i = 13 is
        // a quarter year.
        double[] dt = new double[52];
        for (int i = 0; i < 52; i++)
            dt[i] = (double) i * (double) 365 * (double) 24 * (double) 60 * (double) 60 / 52.0;
        return getParameter(lat, lon, depth, dt, TEMP);
    }

    /**
     * times are seconds from phase zero, and the results repeat every 31536000 s.
     */
    public double[] getTemperature(double lat, double lon, double depth,
                                   double[] times)
            throws IndexOutOfBoundsException, IOException {
        return getParameter(lat, lon, depth, times, TEMP);
    }

    /**
     * Reads only the stored mean term at one cell, with no seasonal terms added, at the level
     * depthIndex picks (the deepest one not below depth). Unlike getParameter, an
     * InvalidRangeException reaches the caller.
     */
    public double getTemperatureMean(double lat, double lon, double depth)
            throws IOException, InvalidRangeException {
        int latx = latIndex(lat);
        int lonx = lonIndex(lon);
        int depthx = depthIndex(depth);
        int[] origin = {depthx, latx, lonx};
        int[] shape = {1, 1, 1};
        Array mean = vars_[TEMP].read(origin, shape);
        Index meani = mean.getIndex();
        return mean.getDouble(meani.set(0,0,0));
    }

    /**
     * Same single-cell read as getTemperatureMean, but from temperatureSD.
     */
    public double getTemperatureSD(double lat, double lon, double depth)
            throws IOException, InvalidRangeException {
        int latx = latIndex(lat);
        int lonx = lonIndex(lon);
        int depthx = depthIndex(depth);
        int[] origin = {depthx, latx, lonx};
        int[] shape = {1, 1, 1};
        Array mean = vars_[SD].read(origin, shape);
        Index meani = mean.getIndex();
        return mean.getDouble(meani.set(0,0,0));
    }

    /** Return salinity
     *
     * @param   lat       latitude (degrees)
     * @param   lon       longitude (degrees)
     * @param   date      date (ignoring year)
     * @return salinity (PSU)
     * @throws IndexOutOfBoundsException invalid input
     */
    public double[] getSalinity(double lat, double lon, Date date)
            throws IndexOutOfBoundsException, IOException {
        // Salinity profile over every depth level at the cell holding lat and lon.
        return getParameter(lat, lon, date, SAL);
    }

    /**
     * Salinity grid at one level; land and missing cells are NaN.
     */
    public double[][] getSalinity(double depth, Date date) throws IOException {
        return getParameter(depth, date, SAL);
    }

    public double[] getSalinity(double lat, double lon, double depth,
                                double[] times)
            throws IndexOutOfBoundsException, IOException {
        return getParameter(lat, lon, depth, times, SAL);
    }

    /**
     * Stored mean salinity at one cell, with no seasonal terms added.
     */
    public double getSalinityMean(double lat, double lon, double depth)
            throws IOException, InvalidRangeException {
        int latx = latIndex(lat);
        int lonx = lonIndex(lon);
        int depthx = depthIndex(depth);
        int[] origin = {depthx, latx, lonx};
        int[] shape = {1, 1, 1};
        Array mean = vars_[SAL].read(origin, shape);
        Index meani = mean.getIndex();
        return mean.getDouble(meani.set(0,0,0));
    }

    /**
     * Uses SAL + SD, which is salinitySD.
     */
    public double getSalinitySD(double lat, double lon, double depth)
            throws IOException, InvalidRangeException {
        int latx = latIndex(lat);
        int lonx = lonIndex(lon);
        int depthx = depthIndex(depth);
        int[] origin = {depthx, latx, lonx};
        int[] shape = {1, 1, 1};
        Array mean = vars_[SAL+SD].read(origin, shape);
        Index meani = mean.getIndex();
        return mean.getDouble(meani.set(0,0,0));
    }

    /** Return absorption coefficients
     *
     * @param   lat       latitude (degrees)
     * @param   lon       longitude (degrees)
     * @param   date      date (ignoring year)
     * @param   frequency acoustic frequency (Hz)
     * @param   pH        pH
     * @return absorption (dB/km)
     * @throws IndexOutOfBoundsException invalid input
     */
    public double[] getAbsorption(double lat, double lon, Date date,
                                  double frequency, double pH)
            throws IndexOutOfBoundsException, IOException {
        // Uses formula number 0.
        return getAbsorption(lat, lon, date, frequency, pH, 0);
    }

    /** Return absorption coefficients
     *
     * @param   lat       latitude (degrees)
     * @param   lon       longitude (degrees)
     * @param   date      date (ignoring year)
     * @param   frequency acoustic frequency (Hz)
     * @param   pH        pH
     * @param   formula   number of formula to use
     * @return absorption (dB/km)
     * @throws IndexOutOfBoundsException invalid input
     */
    public double[] getAbsorption(double lat, double lon, Date date,
                                  double frequency, double pH, int formula)
            throws IndexOutOfBoundsException, IOException {
        // Both profiles follow depth_, so entry i of each belongs to depth_[i]. That depth is
        // converted from metres to kilometres for Formula.
        double[] tmp = getParameter(lat, lon, date, TEMP);
        double[] sal = getParameter(lat, lon, date, SAL);
        double[] retval = new double[tmp.length];
        for (int i = 0; i < tmp.length; i++)
            retval[i] = Formula.getAbsorption(depth_[i] * 0.001, tmp[i], sal[i],
                                              frequency, pH, formula);
        return retval;
    }

    /**
     * Every cell uses the one requested depth, in kilometres, while temperature and salinity come
     * from the level depthIndex picks. tmp[0] needs at least one latitude row.
     */
    public double[][] getAbsorption(double depth, Date date,
                                    double frequency, double pH, int formula)
            throws IOException {
        double[][] tmp = getParameter(depth, date, TEMP);
        double[][] sal = getParameter(depth, date, SAL);
        double[][] retval = new double[tmp.length][tmp[0].length];
        for (int i = 0; i < tmp.length; i++)
            for (int j = 0; j < tmp[0].length; j++)
                retval[i][j] = Formula.getAbsorption(depth * 0.001, tmp[i][j],
                        sal[i][j], frequency, pH, formula);
        return retval;
    }

    /**
     * Averages absorption from the surface down to depth for every ocean cell. It integrates with
     * the trapezoid rule over the levels down to depth and divides by depth.
     */
    public double[][] getMeanAbsorption(double depth, Date date,
                                        double frequency, double pH, int formula)
            throws IOException {
        // Allocate array
        double[][] retval = new double[lat_.length][lon_.length];

        // Set phase
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The phase makes one full turn over 365 days of Calendar.DAY_OF_YEAR, which is taken in
        // the default time zone. Day 1 gives 2π/365, and day 366 of a leap year runs just past 2π.
        double phase = 2.0 * Math.PI * (double) cal.get(Calendar.DAY_OF_YEAR) / 365.0;

        // Get depth index
        int depthx = depthIndex(depth);
        // Moves from the level at or above depth to the first level at or below it, so the last
        // integration step can reach depth. With levels 0, 10, 20 and 30 m and a depth of 25,
        // depthIndex gives 2 and this makes it 3; a depth of exactly 20 stays at 2.
        if (depth > depth_[depthx])
            depthx++;
        // If depth falls below the last level, step back one level so the final
        // interpolation step always has a level k-1 below it.
        if (depthx == depth_.length)
            depthx--;

        // Read temperature and salinity
        int[] origin = new int[3];
        // Reads levels 0 through depthx over the whole grid in one request per variable, ten
        // arrays in all.
        int[] shape = {depthx + 1, lat_.length, lon_.length};
        try {
            Array array = vars_[TEMP].read(origin, shape);
            Index index = array.getIndex();
            Array anSinArray = vars_[AN_SIN].read(origin, shape);
            Index anSinIndex = anSinArray.getIndex();
            Array anCosArray = vars_[AN_COS].read(origin, shape);
            Index anCosIndex = anCosArray.getIndex();
            Array saSinArray = vars_[SA_SIN].read(origin, shape);
            Index saSinIndex = saSinArray.getIndex();
            Array saCosArray = vars_[SA_COS].read(origin, shape);
            Index saCosIndex = saCosArray.getIndex();
            Array sal = vars_[SAL].read(origin, shape);
            Index salIndex = sal.getIndex();
            Array salanSinArray = vars_[AN_SIN+SAL].read(origin, shape);
            Index salanSinIndex = salanSinArray.getIndex();
            Array salanCosArray = vars_[AN_COS+SAL].read(origin, shape);
            Index salanCosIndex = salanCosArray.getIndex();
            Array salsaSinArray = vars_[SA_SIN+SAL].read(origin, shape);
            Index salsaSinIndex = salsaSinArray.getIndex();
            Array salsaCosArray = vars_[SA_COS+SAL].read(origin, shape);
            Index salsaCosIndex = salsaCosArray.getIndex();

            // Fill array
            for (int i = 0; i < lat_.length; i++)
                for (int j = 0; j < lon_.length; j++) {
                    // Land cells are not integrated and are set to NaN.
                    if (!land_[i][j]) {
                        double sum = 0.0;
                        double lastabs = Double.NaN;
                        for (int k = 0; k <= depthx; k++) {
                            // Temperature at level k is rebuilt as the mean plus annual harmonics
                            // at phase and semi-annual harmonics at twice the phase; salinity
                            // below uses the same form.
                            double temp = array.getDouble(index.set(k,i,j)) +
                                          anSinArray.getDouble(anSinIndex.set(k,i,j))
                                              * Math.sin(phase) +
                                          anCosArray.getDouble(anCosIndex.set(k,i,j))
                                              * Math.cos(phase) +
                                          saSinArray.getDouble(saSinIndex.set(k,i,j))
                                              * Math.sin(2*phase) +
                                          saCosArray.getDouble(saCosIndex.set(k,i,j))
                                              * Math.cos(2*phase);
                            double sal1 = sal.getDouble(salIndex.set(k,i,j)) +
                                          salanSinArray.getDouble(salanSinIndex.set(k,i,j))
                                              * Math.sin(phase) +
                                          salanCosArray.getDouble(salanCosIndex.set(k,i,j))
                                              * Math.cos(phase) +
                                          salsaSinArray.getDouble(salsaSinIndex.set(k,i,j))
                                              * Math.sin(2*phase) +
                                          salsaCosArray.getDouble(salsaCosIndex.set(k,i,j))
                                              * Math.cos(2*phase);
                            // The level's own depth in kilometres goes into the formula, not the
                            // requested depth.
                            double abs = Formula.getAbsorption(depth_[k] * 0.001, temp, sal1,
                                                               frequency, pH, formula);
                            // The layer from the surface to the first level takes the first
                            // level's value all the way through. If depth is shallower than the
                            // first level, only depth metres of it count, so the average is just
                            // that level's value.
                            if (k == 0) {
                                sum = depth_[0] * abs;
                                lastabs = abs;
                                if (depth < depth_[0])
                                    sum = depth * abs;
                            } else if (k < depthx) {
                                // Trapezoid over the full layer between levels k-1 and k.
                                sum += (depth_[k] - depth_[k-1]) * (abs + lastabs) * 0.5;
                                lastabs = abs;
                            } else {
                                // Interpolate to the correct depth
                                double endabs = lastabs + (abs - lastabs) * (depth - depth_[k-1]) /
                                                              (depth_[k] - depth_[k-1]);
                                // The last layer is cut off at depth, using endabs linearly
                                // interpolated between levels k-1 and k. With levels at 20 and 30
                                // m and a depth of 25, endabs is the midpoint and the layer adds 5
                                // × (endabs + lastabs) / 2. Past the last level, the same straight
                                // line is extended.
                                sum += (depth - depth_[k-1]) * (endabs + lastabs) * 0.5;
                            }
                        }
                        // Dividing the integral by depth gives the average; a depth of 0 makes
                        // this 0 / 0.
                        retval[i][j] = sum / depth;
                    } else
                        retval[i][j] = Double.NaN;
                }
        } catch (InvalidRangeException e) {
            // A range error is logged and the array is still returned. Because all reads come
            // before any filling, every cell is then 0.
            Logger.getLogger(Climatology.class.getName()).log(Level.SEVERE,
                "Problem with climatology ranges", e);
        }

        return retval;
    }

    /** Return sound speed
     *
     * @param   lat       latitude (degrees)
     * @param   lon       longitude (degrees)
     * @param   date      date (ignoring year)
     * @return sound speed (m/s)
     * @throws IndexOutOfBoundsException invalid input
     */
    public double[] getSoundSpeed(double lat, double lon, Date date)
        throws IndexOutOfBoundsException, IOException {

        // Get temperature and salinity
        double[] tmp = getParameter(lat, lon, date, TEMP);
        // Both profiles follow depth_, so their entries line up by level.
        double[] sal = getParameter(lat, lon, date, SAL);

        // Calculate sound speed
        double[] retval = new double[tmp.length];
        // Each level's sound speed uses that level's depth in kilometres.
        for (int i = 0; i < tmp.length; i++)
            retval[i] = Formula.getSoundSpeed(depth_[i] * 0.001, tmp[i], sal[i]);
        return retval;
    }

    /**
     * Applies the same trapezoid averaging as getMeanAbsorption to Formula.getSoundSpeed; here abs
     * and lastabs hold sound speeds.
     */
    public double[][] getMeanSoundSpeed(double depth, Date date)
            throws IOException {
        // Allocate array
        double[][] retval = new double[lat_.length][lon_.length];

        // Set phase
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        double phase = 2.0 * Math.PI * (double) cal.get(Calendar.DAY_OF_YEAR) / 365.0;

        // Get depth index
        int depthx = depthIndex(depth);
        // Steps to the first level at or below depth, as in getMeanAbsorption.
        if (depth > depth_[depthx])
            depthx++;
        // Keeps the index inside the array when depth lies past the last level; the last step then
        // extrapolates.
        if (depthx == depth_.length)
            depthx--;

        // Read temperature and salinity
        int[] origin = new int[3];
        int[] shape = {depthx + 1, lat_.length, lon_.length};
        try {
            Array array = vars_[TEMP].read(origin, shape);
            Index index = array.getIndex();
            Array anSinArray = vars_[AN_SIN].read(origin, shape);
            Index anSinIndex = anSinArray.getIndex();
            Array anCosArray = vars_[AN_COS].read(origin, shape);
            Index anCosIndex = anCosArray.getIndex();
            Array saSinArray = vars_[SA_SIN].read(origin, shape);
            Index saSinIndex = saSinArray.getIndex();
            Array saCosArray = vars_[SA_COS].read(origin, shape);
            Index saCosIndex = saCosArray.getIndex();
            Array sal = vars_[SAL].read(origin, shape);
            Index salIndex = sal.getIndex();
            Array salanSinArray = vars_[AN_SIN+SAL].read(origin, shape);
            Index salanSinIndex = salanSinArray.getIndex();
            Array salanCosArray = vars_[AN_COS+SAL].read(origin, shape);
            Index salanCosIndex = salanCosArray.getIndex();
            Array salsaSinArray = vars_[SA_SIN+SAL].read(origin, shape);
            Index salsaSinIndex = salsaSinArray.getIndex();
            Array salsaCosArray = vars_[SA_COS+SAL].read(origin, shape);
            Index salsaCosIndex = salsaCosArray.getIndex();

            // Fill array
            for (int i = 0; i < lat_.length; i++)
                for (int j = 0; j < lon_.length; j++) {
                    if (!land_[i][j]) {
                        double sum = 0.0;
                        double lastabs = Double.NaN;
                        for (int k = 0; k <= depthx; k++) {
                            double temp = array.getDouble(index.set(k,i,j)) +
                                          anSinArray.getDouble(anSinIndex.set(k,i,j))
                                              * Math.sin(phase) +
                                          anCosArray.getDouble(anCosIndex.set(k,i,j))
                                              * Math.cos(phase) +
                                          saSinArray.getDouble(saSinIndex.set(k,i,j))
                                              * Math.sin(2*phase) +
                                          saCosArray.getDouble(saCosIndex.set(k,i,j))
                                              * Math.cos(2*phase);
                            double sal1 = sal.getDouble(salIndex.set(k,i,j)) +
                                          salanSinArray.getDouble(salanSinIndex.set(k,i,j))
                                              * Math.sin(phase) +
                                          salanCosArray.getDouble(salanCosIndex.set(k,i,j))
                                              * Math.cos(phase) +
                                          salsaSinArray.getDouble(salsaSinIndex.set(k,i,j))
                                              * Math.sin(2*phase) +
                                          salsaCosArray.getDouble(salsaCosIndex.set(k,i,j))
                                              * Math.cos(2*phase);
                            // Sound speed at level k, from that level's depth in kilometres and
                            // the rebuilt temperature and salinity.
                            double abs = Formula.getSoundSpeed(depth_[k] * 0.001, temp, sal1);
                            if (k == 0) {
                                sum = depth_[0] * abs;
                                lastabs = abs;
                                if (depth < depth_[0])
                                    sum = depth * abs;
                            } else if (k < depthx) {
                                // Trapezoid over the full layer between levels k-1 and k.
                                sum += (depth_[k] - depth_[k-1]) * (abs + lastabs) * 0.5;
                                lastabs = abs;
                            } else {
                                // Interpolate to the correct depth
                                double endabs = lastabs + (abs - lastabs) * (depth - depth_[k-1]) /
                                                              (depth_[k] - depth_[k-1]);
                                // The last layer ends at the interpolated or extrapolated value at
                                // depth.
                                sum += (depth - depth_[k-1]) * (endabs + lastabs) * 0.5;
                            }
                        }
                        // Average speed over 0 to depth metres.
                        retval[i][j] = sum / depth;
                    } else
                        retval[i][j] = Double.NaN;
                }
        } catch (InvalidRangeException e) {
            // On a range error every cell stays 0.
            Logger.getLogger(Climatology.class.getName()).log(Level.SEVERE,
                "Problem with climatology ranges", e);
        }

        return retval;
    }

    /**
     * Computes the grid at one depth in kilometres; land and missing cells come in as NaN from
     * getParameter.
     */
    public double[][] getSoundSpeed(double depth, Date date)
            throws IndexOutOfBoundsException, IOException {

        // Get temperature and salinity
        double[][] tmp = getParameter(depth, date, TEMP);
        double[][] sal = getParameter(depth, date, SAL);

        // Calculate sound speed
        double[][] retval = new double[tmp.length][tmp[0].length];
        for (int i = 0; i < tmp.length; i++)
            for (int j = 0; j < tmp[0].length; j++)
                retval[i][j] = Formula.getSoundSpeed(depth * 0.001, tmp[i][j], sal[i][j]);
        return retval;
    }

    // Get parameter
    protected double[] getParameter(double lat, double lon, Date date, int param)
            throws IndexOutOfBoundsException, IOException {

        // Allocate array
        double[] retval = new double[depth_.length];

        // Set phase
        Calendar cal = Calendar.getInstance();
        // The phase comes from the day of year over 365, as in the other date methods.
        cal.setTime(date);
        double phase = 2.0 * Math.PI * (double) cal.get(Calendar.DAY_OF_YEAR) / 365.0;

        // Get lat and lon index
        int latx = latIndex(lat);
        // Uses the grid cell whose lower edge is nearest below; out-of-range coordinates throw
        // before anything is read.
        int lonx = lonIndex(lon);

        // Read variables
        int[] origin = {0, latx, lonx};
        // Reads the full depth column at that one cell for each of five terms, param plus each
        // offset, so param must be TEMP or SAL.
        int[] shape = {depth_.length, 1, 1};
        try {
            Array mean = vars_[param].read(origin, shape);
            Index meani = mean.getIndex();
            // Each index is placed at (0,0,0) before the loop moves it along depth with set(i).
            meani.set(0,0,0);
            Array anSin = vars_[param+AN_SIN].read(origin, shape);
            Index ansini = anSin.getIndex();
            ansini.set(0,0,0);
            Array anCos = vars_[param+AN_COS].read(origin, shape);
            Index ancosi = anCos.getIndex();
            ancosi.set(0,0,0);
            Array saSin = vars_[param+SA_SIN].read(origin, shape);
            Index sasini = saSin.getIndex();
            sasini.set(0,0,0);
            Array saCos = vars_[param+SA_COS].read(origin, shape);
            Index sacosi = saCos.getIndex();
            sacosi.set(0,0,0);

            // Fill array
            for (int i = 0; i < depth_.length; i++) {
                // At phase π/2 this sum is the mean plus the annual sine term minus the
                // semi-annual cosine term.
                retval[i] =   mean.getDouble(meani.set(i))
                            + anSin.getDouble(ansini.set(i)) * Math.sin(phase)
                            + anCos.getDouble(ancosi.set(i)) * Math.cos(phase)
                            + saSin.getDouble(sasini.set(i)) * Math.sin(2*phase)
                            + saCos.getDouble(sacosi.set(i)) * Math.cos(2*phase);
            }
        } catch (InvalidRangeException e) {
            // On a range error the profile is returned as all zeros.
            Logger.getLogger(Climatology.class.getName()).log(Level.SEVERE,
                "Problem with climatology ranges", e);
        }

        return retval;
    }

    /**
     * Returns a grid at a single level chosen by depthIndex: the deepest level not below depth, or
     * level 0 when depth is shallower than every level. There is no vertical interpolation.
     */
    protected double[][] getParameter(double depth, Date date, int param)
            throws IOException {
        // Allocate array
        double[][] retval = new double[lat_.length][lon_.length];

        // Set phase
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        double phase = 2.0 * Math.PI * (double) cal.get(Calendar.DAY_OF_YEAR) / 365.0;

        // Get depth index
        int depthx = depthIndex(depth);

        // Read array
        int[] origin = {depthx, 0, 0};
        // One level, whole latitude-longitude grid.
        int[] shape = {1, lat_.length, lon_.length};
        try {
            Array mean = vars_[param].read(origin, shape);
            Index meani = mean.getIndex();
            Array anSin = vars_[param+AN_SIN].read(origin, shape);
            Index ansini = anSin.getIndex();
            Array anCos = vars_[param+AN_COS].read(origin, shape);
            Index ancosi = anCos.getIndex();
            Array saSin = vars_[param+SA_SIN].read(origin, shape);
            Index sasini = saSin.getIndex();
            Array saCos = vars_[param+SA_COS].read(origin, shape);
            Index sacosi = saCos.getIndex();

            // Fill array
            for (int i = 0; i < lat_.length; i++)
                for (int j = 0; j < lon_.length; j++) {
                    // Land cells are NaN without looking at the data.
                    if (land_[i][j])
                        retval[i][j] = Double.NaN;
                    else {
                        double val = mean.getDouble(meani.set(0,i,j));
                        // A stored mean of exactly -32767.0 is treated as missing, so the cell
                        // becomes NaN and no seasonal terms are added.
                        if (val == -32767.0)
                            retval[i][j] = Double.NaN;
                        else {
                            // Annual terms use the phase and semi-annual terms use twice the
                            // phase.
                            val += anSin.getDouble(ansini.set(0,i,j)) * Math.sin(phase);
                            val += anCos.getDouble(ancosi.set(0,i,j)) * Math.cos(phase);
                            val += saSin.getDouble(sasini.set(0,i,j)) * Math.sin(2*phase);
                            val += saCos.getDouble(sacosi.set(0,i,j)) * Math.cos(2*phase);
                            retval[i][j] = val;
                        }
                    }
                }
        } catch (InvalidRangeException e) {
            // On a range error all cells stay 0, including land.
            Logger.getLogger(Climatology.class.getName()).log(Level.SEVERE,
                "Problem with climatology ranges", e);
        }
        return retval;
    }

    /**
     * Time series at one cell and one level: the five terms are read once and then evaluated at
     * each offset in dt, given in seconds.
     */
    protected double[] getParameter(double lat, double lon, double depth,
                                    double[] dt, int param)
            throws IndexOutOfBoundsException, IOException {
        // Allocate array
        double[] retval = new double[dt.length];

        // Get lat, lon and depth index
        int latx = latIndex(lat);
        int lonx = lonIndex(lon);
        int depthx = depthIndex(depth);

        // Read variables
        int[] origin = {depthx, latx, lonx};
        // One depth, one latitude, one longitude.
        int[] shape = {1, 1, 1};
        try {
            // Get mean
            Array mean = vars_[param].read(origin, shape);
            Index meani = mean.getIndex();
            double mn = mean.getDouble(meani.set(0,0,0));

            // Get annual sine
            Array anSin = vars_[param+AN_SIN].read(origin, shape);
            Index ansini = anSin.getIndex();
            double as = anSin.getDouble(ansini.set(0,0,0));

            // Get annual cosine
            Array anCos = vars_[param+AN_COS].read(origin, shape);
            Index ancosi = anCos.getIndex();
            double ac = anCos.getDouble(ancosi.set(0,0,0));

            // Get semi-annual sine
            Array saSin = vars_[param+SA_SIN].read(origin, shape);
            Index sasini = saSin.getIndex();
            double ss = saSin.getDouble(sasini.set(0,0,0));

            // Get semi-annual cosine
            Array saCos = vars_[param+SA_COS].read(origin, shape);
            Index sacosi = saCos.getIndex();
            double sc = saCos.getDouble(sacosi.set(0,0,0));

            // Fill array
            for (int i = 0; i < dt.length; i++) {
                // Example: dt = 15768000 s, half of 31536000, gives phase π, so the value is mn −
                // ac + sc.
                double phase = 2.0 * Math.PI * YEARS_PER_SECOND * dt[i];
                retval[i] =  mn
                           + as * Math.sin(phase)
                           + ac * Math.cos(phase)
                           + ss * Math.sin(2*phase)
                           + sc * Math.cos(2*phase);
            }
        } catch (InvalidRangeException e) {
            // On a range error the series is returned as all zeros.
            Logger.getLogger(Climatology.class.getName()).log(Level.SEVERE,
                "Problem with climatology ranges", e);
        }
        return retval;
    }

    /** return whether a point is on land
     *
     * @param   ln  longitude
     * @param   lt  latitude
     * @return is land
     */
    public boolean isLand(double ln, double lt) throws IndexOutOfBoundsException {
        // Takes longitude first, unlike the other lookups, and maps both through the same index
        // methods.
        int lon = lonIndex(ln);
        int lat = latIndex(lt);
        return land_[lat][lon];
    }

    /** Return the climatology version number
     *
     * @param   file  file to check
     * @return version
     */
    public static String getVersion(String file) {
        // Returns the "Version" global attribute's string. It returns the empty string if the
        // attribute is absent or if opening or reading fails in any way.
        try {
            NetcdfFile nc = NetcdfFile.open(file);
            Attribute att = nc.findGlobalAttribute("Version");
            if (att == null)
                return "";
            return att.getStringValue();
        } catch (Exception e) {
            return "";
        }
    }

    /** Return whether a file is a valid climatology file
     *
     * @param   file  file to check
     */
    public static boolean isValid(String file) {
        NetcdfFile nc = null;
        try {
            // A file that cannot be opened is reported as invalid.
            nc = NetcdfFile.open(file);
        } catch (Exception e) {
            return false;
        }
        // Checks only the three axes (each as a dimension and a variable) and the land variable.
        // The constructor also needs every VARIABLES entry, so a file accepted here can still fail
        // to load.
        Group group = nc.getRootGroup();

        // Check depth
        Dimension dim = group.findDimension("depth");
        if (dim == null)
            return false;
        Variable variable = nc.findVariable("depth");
        if (variable == null)
            return false;

        // Check latitude
        dim = group.findDimension("latitude");
        if (dim == null)
            return false;
        variable = nc.findVariable("latitude");
        if (variable == null)
            return false;

        // Check longitude
        dim = group.findDimension("longitude");
        if (dim == null)
            return false;
        variable = nc.findVariable("longitude");
        if (variable == null)
            return false;

        // Check land
        variable = nc.findVariable("land");
        if (variable == null)
            return false;

        try {
            // Errors while closing are ignored, and the result stays true.
            nc.close();
        } catch (Exception e) { }
        return true;
    }

    /** Return latitude index
     *
     * @param   lat       latitude (degrees)
     * @return  latitude index
     * @throws IndexOutOfBoundsException invalid latitude
     */
    public int latIndex(double lat) throws IndexOutOfBoundsException {
        // Divides the distance from -90 by the spacing lat_[1] − lat_[0]. With 0.5° spacing, -33.9
        // gives floor(56.1 / 0.5) = 112.
        int retval = (int) Math.floor((lat + 90.0) / (lat_[1] - lat_[0]));
        // Only indices inside the latitude array are returned; any other value throws.
        if (retval >= 0 && retval < lat_.length)
            return retval;
        throw new IndexOutOfBoundsException("Invalid latitude (-90 <= latitude <= 90");
    }

    /** Return longitude index
     *
     * @param   lon       longitude (degrees)
     * @return  longitude index
     * @throws IndexOutOfBoundsException invalid longitude
     */
    public int lonIndex(double lon) throws IndexOutOfBoundsException {
        // Negative longitudes are shifted into the 0 to 360 range; with 0.5° spacing, -10 becomes
        // 350 and then index 700.
        if (lon < 0.0)
            lon += 360.0;
        // Counts steps of lon_[1] − lon_[0] from 0.
        int retval = (int) Math.floor(lon / (lon_[1] - lon_[0]));
        if (retval >= 0 && retval <= lon_.length)
            return retval;
        throw new IndexOutOfBoundsException("Invalid longitude (0 <= longitude <= 360");
    }

    /** Return first depth index above
     *
     * @param   depth       depth (m)
     * @return  depth index
     */
    public int depthIndex(double depth) {
        // Binary search
        int lo = 0;
        // Binary search over ascending depth_. Once lo moves it keeps depth > depth_[lo], and once
        // hi moves it keeps depth <= depth_[hi]; it ends with lo and hi adjacent.
        int hi = depth_.length - 1;
        while (hi - lo > 1) {
            // The unsigned shift halves the sum without giving a negative index, even if hi + lo
            // overflows.
            int mid = (hi + lo) >>> 1;
            if (depth > depth_[mid])
                lo = mid;
            else
                hi = mid;
        }

        // Select if at bottom
        if (depth >= depth_[hi])
            lo = hi;
        // The result is the deepest level not below depth. With levels 0, 10, 20, 30 and 50 m, a
        // depth of 25 gives 2, 30 gives 3, anything past 50 gives 4, and anything shallower than
        // the first level gives 0.
        return lo;
    }

    /**
     * Return a textual representation of this climatology.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        // Falls back to Object's form when path_ is null.
        String retval = super.toString();
        if (path_ != null)
            retval = path_;
        return retval;
    }
}
