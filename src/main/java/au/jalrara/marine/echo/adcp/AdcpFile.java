/*
 * Reads ADCP velocity profiles one at a time from NetCDF or text files. open() first tries NetCDF,
 * telling two variable layouts apart by whether a "bins" dimension exists. If that fails, it
 * reopens the file as text: one known first line marks a header-bearing format read through
 * AdcpProfile.read, and anything else is read as one bin per line. Each read() then returns the
 * next AdcpProfile with its bins, or null at the end, advancing a line or profile cursor kept in
 * the object. Header values set in open drive getDepth and getBin, and close() releases whichever
 * source was opened.
 */
package au.jalrara.marine.echo.adcp;

import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class AdcpFile implements Comparable<AdcpFile> {

    /**
     * Values of fileFormat_ chosen by open(); ANY_FILE marks the header-bearing text format.
     */
    public static final int TEXT_FILE = 0;
    public static final int NETCDF_FILE = 1;

    public static final int ANY_FILE = 2;

    /**
     * Date prefix of each plain-text line; its pattern length (19 characters) is also how many
     * leading characters read() compares to group lines into one profile.
     */
    public static final String TEXT_DATE_FORMAT = "dd MM yyyy HH:mm:ss";

    /**
     * Values of netcdfFormat_: NETCDF_SS for files with bins/profiles dimensions, NETCDF_SOEST for
     * files with depth_cell/time dimensions.
     */
    public static final int NETCDF_SS = 4;
    public static final int NETCDF_SOEST = 5;

    /**
     * Milliseconds per day (86,400,000), used to turn SOEST fractional day offsets into times.
     */
    public static final long DAY_MS = 24*60*60*1000;

    protected File file_;

    protected int fileFormat_ ;

    /**
     * Survey name, defaulted by the constructor to the name of the file's parent directory.
     */
    protected String survey_;

    /**
     * The stream for text files.
     */
    protected BufferedReader stream_;

    /**
     * The last line read from the stream.
     */
    protected String lastLine_;

    /**
     * NETCDF_SS or NETCDF_SOEST; decides the order of dimensions when read() slices variables.
     */
    protected int netcdfFormat_;

    /**
     * The file for netcdf files.
     */
    protected NetcdfFile ncFile_;

    /**
     * Number of bins per profile, taken from the NetCDF dimension length.
     */
    protected int binDimension_;

    /**
     * Number of profiles in the NetCDF file; read() returns null once lastProfile_ reaches it.
     */
    protected int profileDimension_;

    protected Variable latVariable_;

    protected Variable longVariable_;

    protected Variable timeVariable_;

    protected Variable depthVariable_;
    
    protected Variable uVariable_;
    
    protected Variable vVariable_;

    protected Attribute[] attributes_;

    /**
     * Index of the next NetCDF profile to read, starting at 0.
     */
    protected int lastProfile_;

    /**
     * The base time for SOEST time in milliseconds since 1970-01-01.
     */
    protected long baseTime_;

    /**
     * The value used for undetected depth in SOEST netcdf files.
     */
    protected double missingValue_ = Double.NaN;

    /**
     * First header line of the header-bearing text format.
     */
    protected String version_;

// C                                     Optimum bin, parameter 101
    protected int ibin_;

// C                                     Bin length, meters, parm 103
    protected int iblen_;

// C                                     Pulse length, meters, parm 102
    protected int iplen_;

// C                                     Time between pulse and echo, par 105
    protected int idelay_;

// C                                     Time between pings, parm 120
    protected int tping_; 

// C                                     Include bottom track flag
    protected boolean ibt_; 

// C                                     Heading correction, parm 403
    protected double hcor_; 

// C                                     Transducer draft correction, parm 404
    protected double xcor_; 

// C                                     Include transducer heading flag
    protected boolean ichead_; 

// C                                     Use reference layer for profile offset
    protected boolean refon_; 

// C                                     Lower limit (1500 suggested)
    protected int refb1_; 

// C                                     Upper limit (1800 suggested)
    protected int refb2_; 

    protected double evmax_; 

    protected double wmax_; 

    protected int bwmax_; 

    protected double alnang_; 

    protected double scfact_; 

    protected boolean lcor_; 

// C                                     Use reference layer to correct profiles
    protected boolean lref_; 

// C                                     Minimum % good data on M command
    protected int irefmin_; 

// C                                     Lower range limit, min-1
    protected int iref1_; 

// C                                     Upper range limit, min-1
    protected int iref_; 
 
// C                                     Scattering layer bin
    protected int isrbin_; 

// C                                     Minumum number of correlator counts
    protected int atndmin_; 

// C                                     Min % correlation to consider valid
    protected int icovmin_; 

// C                                     Min % good data to process profile
    protected int minpcbt_; 

// C                                     Max allowable bottom reference offset
    protected int maxdel_; 

// C                                     BT Horizontal error (m/s)
    protected double btemax_; 

// C                                     Require time sync flag
    protected boolean lreqts_; 

// C                                     QC flags (101) subset to test for bad values
    protected String code_; 

    public AdcpFile(String filename) {
        this(new File(filename));
    }

    public AdcpFile(File file) {
        this( file, null );
    }

    /**
     * A null or empty survey is replaced by the name of the directory holding the file, e.g.
     * /data/voyage1/a.txt gives "voyage1"; a relative path is first made absolute so its parent
     * can be found.
     */
    public AdcpFile(File file, String survey) {
        file_ = file;
        if (((survey == null) || ("".equals(survey)))&&
            (file != null)){
            File parent = new File(file.getAbsolutePath()).getParentFile();
            if (parent != null) {
                survey = parent.getName();
            }
        }
        survey_ = survey;
    }

    /**
     * Any exception from the NetCDF attempt, including a missing dimension or variable, sends
     * control to the text path, so a damaged NetCDF file is then read as text.
     */
    public void open()
            throws IOException {
        try {
            NetcdfFile nc = NetcdfFile.open(file_.getPath());
            Dimension bins = nc.findDimension("bins");
            if (bins == null) {
                // No "bins" dimension means the SOEST layout, whose variables are indexed [time,
                // depth_cell].
                binDimension_ = nc.findDimension("depth_cell").getLength();
                profileDimension_ = nc.findDimension("time").getLength();
                latVariable_ = nc.findVariable("lat");
                longVariable_ = nc.findVariable("lon");
                timeVariable_ = nc.findVariable("time");
                depthVariable_ = nc.findVariable("depth");
                uVariable_ = nc.findVariable("u");
                vVariable_ = nc.findVariable("v");
                netcdfFormat_ = NETCDF_SOEST;

                Attribute timeUnits = timeVariable_.findAttribute("units");
                String tunit = timeUnits.getStringValue();
                // The time origin follows "days since " and is parsed in GMT; if the units lack
                // that prefix, baseTime_ stays 0, so times count from 1970-01-01.
                if ((tunit != null) && (tunit.startsWith("days since "))) {
                    SimpleDateFormat tformat = 
                        new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
                    tformat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                    baseTime_ = tformat.parse(tunit.substring(10)).getTime();
                }

                // Without a missing_value attribute, missingValue_ stays NaN, and since NaN never
                // compares equal, only the size limits in read() can mark bins invalid.
                Attribute missing = depthVariable_.findAttribute("missing_value");
                if (missing != null) {
                    missingValue_ = missing.getNumericValue().doubleValue();
                }
            }
            else {
                // SS layout: variables are indexed [bins, profiles], and time is a six-row array
                // per profile.
                binDimension_ = nc.findDimension("bins").getLength();
                profileDimension_ = nc.findDimension("profiles").getLength();
                latVariable_ = nc.findVariable("latitude");
                longVariable_ = nc.findVariable("longitude");
                timeVariable_ = nc.findVariable("time");
                depthVariable_ = nc.findVariable("depth");
                uVariable_ = nc.findVariable("u");
                vVariable_ = nc.findVariable("v");
                netcdfFormat_ = NETCDF_SS;
            }
            // fileFormat_ and ncFile_ are assigned last, so a failure earlier in the block leaves
            // them for the text path to set.
            attributes_ = (Attribute[] )nc.getGlobalAttributes().
                toArray(new Attribute[0]);
            fileFormat_ = NETCDF_FILE;
            ncFile_ = nc;

            return;
        }
        catch (Exception e) {
            // Probably a text file, fall to default below.
        }

        // The first line is read here and kept in lastLine_; in plain-text mode it is the first
        // data line of the first profile.
        stream_ = new BufferedReader(new FileReader(file_));
        lastLine_ = stream_.readLine();
        // Only this exact first line selects the header-bearing format. The next two lines are
        // parsed as fixed-width columns, and a short or non-numeric line throws a runtime
        // exception out of open().
        if (" 2.0 - processing sware version".equals(lastLine_)) {
            fileFormat_ = ANY_FILE;

            // Decode the header
            version_ = lastLine_;
            String rec2 = stream_.readLine();
            ibin_ = Integer.parseInt(rec2.substring(1, 5).trim());
// C                                     Bin length, meters, parm 103
            iblen_ = Integer.parseInt(rec2.substring(5, 9).trim());
// C                                     Pulse length, meters, parm 102
            iplen_ = Integer.parseInt(rec2.substring(9, 13).trim());
// C                                     Time between pulse and echo, par 105
            idelay_ = Integer.parseInt(rec2.substring(13, 17).trim());
// C                                     Time between pings, parm 120
            tping_ = Integer.parseInt(rec2.substring(17, 22).trim());
// C                                     Include bottom track flag
            ibt_ = " 1".equals(rec2.substring(28, 30));
// C                                     Heading correction, parm 403
            hcor_ = Double.valueOf(rec2.substring(30, 36).trim()).doubleValue();
// C                                     Transducer draft correction, parm 404
            xcor_ = Double.valueOf(rec2.substring(36, 42).trim()).doubleValue();
// C                                     Include transducer heading flag
            ichead_ = " 1".equals(rec2.substring(42, 44));
// C                                     Use reference layer for profile offset
            refon_ = " 1".equals(rec2.substring(44, 46));
// C                                     Lower limit (1500 suggested)
            refb1_ = Integer.parseInt(rec2.substring(46, 50).trim());
// C                                     Upper limit (1800 suggested)
            refb2_ = Integer.parseInt(rec2.substring(50, 54).trim());
            evmax_ = Double.valueOf(rec2.substring(54, 60).trim()).doubleValue();
            wmax_ = Double.valueOf(rec2.substring(60, 66).trim()).doubleValue();
            bwmax_ = Integer.parseInt(rec2.substring(66, 71).trim());
            
            // Third header line; after it the stream is positioned at the first record for
            // AdcpProfile.read.
            String rec3 = stream_.readLine();
            alnang_ = Double.valueOf(rec3.substring(0,5).trim());
            scfact_ = Double.valueOf(rec3.substring(5,12).trim());
            lcor_ = "T".equals(rec3.substring(13,14));
// C                                     Use reference layer to correct profiles
            lref_ = "T".equals(rec3.substring(15,16));
// C                                     Minimum % good data on M command
            irefmin_ = Integer.parseInt(rec3.substring(16,18).trim());
// C                                     Lower range limit, min-1
            iref1_ = Integer.parseInt(rec3.substring(18,21).trim());
// C                                     Upper range limit, min-1
            iref_ = Integer.parseInt(rec3.substring(21,24).trim());
// C                                     Scattering layer bin
            isrbin_ = Integer.parseInt(rec3.substring(24,28).trim());
// C                                     Minumum number of correlator counts
            atndmin_ = Integer.parseInt(rec3.substring(28,32).trim());
// C                                     Min % correlation to consider valid
            icovmin_ = Integer.parseInt(rec3.substring(32,36).trim());
// C                                     Min % good data to process profile
            minpcbt_ = Integer.parseInt(rec3.substring(36,39).trim());
// C                                     Max allowable bottom reference offset
            maxdel_ = Integer.parseInt(rec3.substring(39,42).trim());
// C                                     BT Horizontal error (m/s)
            btemax_ = Double.valueOf(rec3.substring(42,47).trim()).doubleValue();
// C                                     Require time sync flag
            lreqts_ = "T".equals(rec3.substring(48,49));
// C                                     QC flags (101) subset to test for bad values
            code_ = rec3.substring(50);

       }
        else {
            // Any other first line is taken as plain text with one bin per line.
            fileFormat_ = TEXT_FILE;
        }
    }

    /**
     * Closes the text stream and the netcdf file, if open.
     */
    public void close()
            throws IOException {
        if (stream_ != null) {
            stream_.close();
        }
        if (ncFile_ != null) {
            ncFile_.close();
        }
    }

    /**
     * Dispatches on fileFormat_, which open() sets; the text branches call open() themselves when
     * no stream exists yet, but the NetCDF branch relies on open() having been called.
     */
    public AdcpProfile read()
            throws IOException {
        if (fileFormat_ == ANY_FILE) {
            if (stream_ == null) {
                open();
            }
            // Header-bearing format: record parsing is left to AdcpProfile.read, which reads from
            // the shared stream_.
            return( AdcpProfile.read(stream_, this) );
        }
        else if (fileFormat_ == TEXT_FILE) {
            if (stream_ == null) {
                open();
            }
            
            SimpleDateFormat dateFormat = 
                new SimpleDateFormat(TEXT_DATE_FORMAT);
            String lastDate = "NONE";
            String line;

            AdcpProfile profile = null;
            Vector<AdcpBin> bins = new Vector<AdcpBin>();
            int binno = 0;

            // lastLine_ holds the line that ended the previous profile, or the first data line
            // after open; null means the stream is exhausted.
            if (lastLine_ == null) {
                return( null );
            }
            line = lastLine_;
            // A line whose date cannot be parsed leaves time null and still yields a profile.
            lastDate = line.substring(0,TEXT_DATE_FORMAT.length());
            Date time = null;
            try {
                time = dateFormat.parse(lastDate);
            }
            catch (ParseException pe) {
                pe.printStackTrace();
            }
            // Splitting on runs of spaces puts the date in tokens 0-3, then latitude, longitude,
            // depth, u and v in tokens 4-8, so a usable line needs at least nine tokens.
            String[] tokens = line.split(" +");
            
            double lon = Double.parseDouble(tokens[5]);
            double lat = Double.parseDouble(tokens[4]);
            profile = new AdcpProfile(time, lon, lat, this);

            // Consecutive lines with the same date prefix form one profile; the first line with a
            // different prefix stops the loop and is kept in lastLine_ for the next call.
            while ((line != null) && (line.startsWith(lastDate))) {
                tokens = line.split(" +");
                // Short lines are reported and skipped without using up a bin number, so bin
                // indexes stay consecutive.
                if (tokens.length < 9) {
                    System.err.println("Can't read: " + line);
                }
                else {
                    double dpth = Double.parseDouble(tokens[6]);
                    double u = Double.parseDouble(tokens[7]);
                    double v = Double.parseDouble(tokens[8]);
                    
                    AdcpBin bin = new AdcpBin( profile, binno++, u, v, dpth );
                    bins.add(bin);
                }
                line = stream_.readLine();
            }
            lastLine_ = line;
            
            profile.setBins(bins.toArray(new AdcpBin[0]));
            return( profile );
        }
        else if (fileFormat_ == NETCDF_FILE) {
            // NetCDF: each call reads the one profile at lastProfile_, and returns null once all
            // profileDimension_ profiles have been read.
            if (lastProfile_ >= profileDimension_) {
                return( null );                
            }
            int[] origin1d = new int[] { lastProfile_ };
            int[] shape1d = new int[] { 1 };
            // The defaults slice the SS layout: a column of binDimension_ values at this profile
            // and six time values. SOEST swaps to a row at this profile and a single time value.
            int[] origin2d = new int[] { 0, lastProfile_ };
            int[] shape2d = new int[] { binDimension_, 1 };
            int[] shapeTime = new int[] { 6, 1 };
            if (netcdfFormat_ == NETCDF_SOEST) {
                origin2d = new int[] { lastProfile_, 0 };
                shape2d = new int[] { 1, binDimension_ };
                shapeTime = new int[] { 1 };                
            }
            // Advanced before reading, so a profile whose read fails is skipped on the next call
            // rather than retried.
            lastProfile_++;
            try {
                Array lat = latVariable_.read(origin1d, shape1d);
                double latitude = lat.getDouble(lat.getIndex().set(0));
                Array lon = longVariable_.read(origin1d, shape1d);
                double longitude = lon.getDouble(lon.getIndex().set(0));
                Date timestamp = new Date();

                Array time = timeVariable_.read(origin2d, shapeTime);
                if (netcdfFormat_ == NETCDF_SOEST) {    
                    double since = time.getDouble(time.getIndex().set(0));
                    // SOEST time is days after baseTime_, e.g. 1.5 days adds 129,600,000 ms.
                    timestamp = new Date( baseTime_ + (long )(since * DAY_MS) );
                }
                else {
                    Index timeI = time.getIndex();
                    GregorianCalendar cal = 
                        new GregorianCalendar(new SimpleTimeZone(0, "GMT"));
                    // SS time rows are year, month, day, hour, minute and second. The month is
                    // reduced by one because Calendar months start at 0, and milliseconds are
                    // cleared so equal rows give equal times.
                    cal.set(time.getInt(timeI.set(0, 0)),
                            time.getInt(timeI.set(1, 0))-1,
                            time.getInt(timeI.set(2, 0)),
                            time.getInt(timeI.set(3, 0)),
                            time.getInt(timeI.set(4, 0)),
                            time.getInt(timeI.set(5, 0)));
                    cal.set(Calendar.MILLISECOND, 0);
                    timestamp = cal.getTime();
                }


                AdcpProfile retval = 
                    new AdcpProfile(timestamp, longitude, latitude, this);

                Array depth = depthVariable_.read(origin2d, shape2d);
                Array u = uVariable_.read(origin2d, shape2d);
                Array v = vVariable_.read(origin2d, shape2d);
                double dpth;
                double bu;
                double bv;

                Index depthI = depth.getIndex();
                Index uI = u.getIndex();
                Index vI = v.getIndex();

                AdcpBin[] bins = new AdcpBin[binDimension_];
                for (int i = 0; i < binDimension_; i++) {
                    // Swapping the index pair lets one loop read bin i from either layout: [0, i]
                    // for SOEST, [i, 0] for SS.
                    int index0 = ((netcdfFormat_ == NETCDF_SOEST)?0:i);
                    int index1 = ((netcdfFormat_ == NETCDF_SOEST)?i:0);
                    dpth = depth.getDouble(depthI.set(index0, index1));
                    bu = u.getDouble(uI.set(index0, index1));
                    bv = v.getDouble(vI.set(index0, index1));
                    int valid = 1;
                    // A bin is marked invalid when depth, u or v equals the file's missing value
                    // or is above the fixed limits; the bin is still stored so indexes match the
                    // file.
                    if ((dpth == missingValue_) || (dpth > 100000)){
                        valid = 0;
                    }
                    if ((bu == missingValue_) || (bu > 1000)){
                        valid = 0;
                    }
                    if ((bv == missingValue_) || (bv > 1000)){
                        valid = 0;
                    }

                    bins[i] = new AdcpBin( retval, i, bu, bv, dpth );
                    bins[i].setValid(valid);
                }
                retval.setBins( bins );
                return( retval );
            }
            catch (InvalidRangeException ire) {
                // A bad slice is printed and null is returned, which callers see the same way as
                // end of data.
                ire.printStackTrace();
            }
            return( null );
        }
        else {
            return( null );
        }
    }

    public String getSurvey() {
        return( survey_ );
    }

    public void setSurvey(String survey) {
        survey_ = survey;
    }

    public File getFile() {
        return( file_ );
    }

    /**
     * Uses just the file name; null when no file is set.
     */
    @Override
    public String toString() {
        if (file_ == null) {
            return( null );
        }
        return( file_.getName() );
    }

    /**
     * Two AdcpFiles are equal when their File objects are equal; an instance without a file equals
     * nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if (file_ == null) {
            return( false );
        }
        if (o instanceof AdcpFile) {
            AdcpFile f = (AdcpFile )o;
            return( file_.equals(f.file_ ));
        }
        return( false );
    }

    /**
     * Swing panel for an AdcpFile; display() records the file shown and skips a repeat of the same
     * reference.
     */
    public static class Display extends JComponent {
        
        public static final int FULL = 0;
        public static final int SUMMARY = 1;

        protected AdcpFile displayed_;
    
        protected NumberFormat format_ = NumberFormat.getInstance();

        public Display( ) {
            this( SUMMARY );
        }

        public Display( int detail ) {
            format_.setMaximumFractionDigits(3);

            // Data labels
            JPanel dataLabelPane = new JPanel(new GridLayout(0,1));
            JPanel dataValuePane = new JPanel(new GridLayout(0,1));

            setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
            add(dataLabelPane);
            add(dataValuePane);
        }
        
        /**
         * Displays a detailed view of the AdcpFile.
         */
        protected void displayFull() {
            if (displayed_ == null) {
                return;
            }
            
            AdcpFile.Display display = 
                new AdcpFile.Display(AdcpFile.Display.FULL);
            display.display( displayed_ );
            JFrame frame = new JFrame("Profile details ");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(display);
            frame.pack();
            frame.setVisible(true);
        }
        
        public void display( AdcpFile record ) {
            if (displayed_ == record) {
                return;
            }
            displayed_ = record;
        }
    }

    /**
     * Orders by the text of the absolute path; a missing own file or a null argument gives -1.
     */
    @Override
    public int compareTo(AdcpFile o) {
        if (file_ == null) {
            return( -1 );
        }
        if (o == null) {
            return( -1 );
        }
        if (o instanceof AdcpFile) {
            return( file_.getAbsolutePath().compareTo(o.file_.getAbsolutePath()));
        }
        return( -2 );
    }

    /**
     * Inverse of getDepth: subtracts idelay_, 4 and a tenth of the bin length, divides by iblen_
     * and truncates. With idelay_=2 and iblen_=8, depth 36 gives (36-2-4-0.8)/8 = 3.65, so bin 3.
     */
    public int getBin(double depth) {
        return( (int )(((depth - idelay_ - 4.0 - ((double )iblen_)/10) / (double )iblen_)));
    }

    /**
     * Depth of bin i from the header values, using integer arithmetic, so (iplen_+iblen_)/2 and
     * iblen_/10 drop fractions. With iplen_=4, iblen_=8, idelay_=2 and i=3: 4 + 6 + 2 + 24 + 0 =
     * 36.
     */
    public double getDepth( int i ) {
        return( 4 + (iplen_ + iblen_)/2 + idelay_ + iblen_*i + iblen_/10 );
    }
}
