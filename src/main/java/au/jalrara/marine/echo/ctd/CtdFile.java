/*
 * Reads CTD data files in one of four layouts and hands out one CtdProfile per call to read().
 * open() decides the layout: files not ending in ".nc" are inspected by their first line, and
 * fixed-column text headers are parsed into the voyage, date, quantity, comment and station-list
 * fields; NetCDF files are classed by which dimension they hold. read() then dispatches on
 * fileFormat_, parsing one station per call from text or building a single profile from NetCDF.
 * The nested Display component shows the parsed header and lists the profiles. main() runs the
 * same open/read loop from the command line.
 */
package au.jalrara.marine.echo.ctd;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 *  This class represents a file of CTD data.  It must be opened
 *  (open()) before use, then the data for each station
 *  returned by successive calls to read().
 */
public class CtdFile implements Comparable<CtdFile> {

  // Possible file formats.
  public static final int TEXT_FILE = 0;
  /**
   * fileFormat_ holds one of these values. open() picks NETCDF_FILE when a "bin" dimension exists
   * and NETCDF_XBT_FILE when only "time" does.
   */
  public static final int NETCDF_FILE = 1;
  public static final int NETCDF_XBT_FILE = 2;
  public static final int DVID_FILE = 3;

  // File this structure refers to.
  protected File file_;
  /**
   * Defaults to the name of the directory holding the file; see the three-argument constructor.
   */
  protected String survey_;
  /**
   * Stays null for NetCDF files, because the NetCDF paths open and close the file inside each call
   * instead of keeping a reader.
   */
  protected BufferedReader stream_;
  /**
   * Index into profiles_ of the next listed station expected in the text data; it only advances
   * when an "S " line names that station.
   */
  protected int stationsRead_;
  protected int fileFormat_;
  /**
   * Set after the single NetCDF profile has been returned, so the next read() on a NetCDF file
   * returns null.
   */
  protected boolean read_;

  // The header details.
  protected String voyage_;
  /**
   * stations_ comes from the "H " line and is only displayed. It is not checked against the
   * profiles actually read.
   */
  protected int stations_;
  protected Date start_;
  protected Date end_;
  /**
   * Parsed from fixed header columns. In open(), qdr_ minus two sizes the quantity and unit arrays
   * and slr_ minus two sizes profiles_; cr_ and hr_ are only stored.
   */
  protected int qdr_;
  protected int cr_;
  protected int slr_;
  protected int hr_;
  protected String[] quantity_;
  protected String[] unit_;
  /**
   * Null until the first "C " line; later "C " lines are appended after a newline.
   */
  protected String comment_;

  // The stations present in the file.
  protected CtdProfile[] profiles_;

  /**
   *  Refer to the named file.  The file is not opened until open()
   *  or read() is called.
   */
  public CtdFile(String file) {
    this(new File(file));
  }

  /**
   *  Refer to the given file.  The file is not opened until open()
   *  or read() is called.
   */
  public CtdFile(File file) {
    this(file, null);
  }

  /**
   *  Refer to the given file.  If no survey is given, the name of the
   *  directory holding the file is used.
   */
  public CtdFile(File file, String survey) {
    file_ = file;
    // A null or empty survey falls back to the parent directory's name. For example,
    // /data/ss2004/cast.txt gives "ss2004". The absolute path is taken first so that a bare
    // relative name still has a parent.
    if (survey==null || "".equals(survey)) {
      if (file != null) {
        File parent = new File(file.getAbsolutePath()).getParentFile();
        if (parent != null) {
          survey = parent.getName();
        }
      }
    }
    survey_ = survey;
    // Empty arrays rather than null let getProfiles() and Display.display() work on a file that
    // has not been opened.
    quantity_ = new String[0];
    unit_ = new String[0];
    profiles_ = new CtdProfile[0];
  }

  /**
   *  Open the file and determine what profiles and data are available.
   *  After this call, profiles_, quantity_, and unit_ will be defined.
   */
  public void open() throws IOException {
    // Only the ".nc" extension routes to NetCDF; every other name is read as text and classified
    // by its first line.
    if (!file_.getName().endsWith(".nc")) {
      fileFormat_ = TEXT_FILE;
      stream_ = new BufferedReader(new FileReader(file_));
      // The mark lets the first line be pushed back for the layouts whose first line is data. A
      // reset may fail if that line runs past the 256-character read-ahead limit.
      stream_.mark(256);
      String line = stream_.readLine();
      // Unlike the colon case below, this branch does not reset, so the "Camera" line is consumed
      // before CtdProfile.readDvid sees the stream.
      if (line.length()>3 && line.startsWith("Camera")) {
        // Probably a DVID file.
        fileFormat_ = DVID_FILE;
        return;
      } else if (line.length()>3 && line.charAt(2)==':') {
        // Probably a DVID file.
        fileFormat_ = DVID_FILE;
        // A colon at the third character, as in a time such as "12:30:00", marks the first line as
        // DVID data, so it is pushed back for read().
        stream_.reset();
        return;
      } else if (line.startsWith("S ")) {
        // Headerless format
        stream_.reset();
        // Without a header, profiles_ stays empty, so every "S " line in read() creates a new
        // CtdProfile.
        return;
      }

      // Read the header line
      int q = 0;
      int l = 0;
      // The header uses fixed columns: voyage in 2-9, station count in 9-14, start and end dates
      // in 15-26 and 27-38, then four six-character counts from column 38 to 62. A line shorter
      // than 62 characters makes substring throw.
      if (line.startsWith("H ")) {
        voyage_ = line.substring(2, 9);
        stations_ = Integer.parseInt(line.substring(9, 14).trim());
        // Dates are parsed as GMT with English month names, so "01-Jan-2000" reads the same
        // whatever the default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        SimpleTimeZone zone = new SimpleTimeZone(0, "GMT");
        format.setTimeZone(zone);
        try {
          // A date that fails to parse is ignored; start_ or end_ then stays null and Display
          // shows it blank.
          start_ = format.parse(line.substring(15, 26));
          end_ = format.parse(line.substring(27, 38));
        } catch (Exception ex) {
        }
        qdr_ = Integer.parseInt(line.substring(38, 44).trim());
        cr_ = Integer.parseInt(line.substring(44, 50).trim());
        slr_ = Integer.parseInt(line.substring(50, 56).trim());
        hr_ = Integer.parseInt(line.substring(56, 62).trim());
        // The "Q " and "L " records below fill these arrays. They are only sized when an "H " line
        // was present; otherwise they remain the zero-length arrays from the constructor.
        quantity_ = new String[qdr_ - 2];
        unit_ = new String[qdr_ - 2];
        profiles_ = new CtdProfile[slr_ - 2];
        line = stream_.readLine();
      }

      // Read the header block
      if (line.startsWith("HH")) {
        // The "HH", "QQ", "CC" and "LL" lines are delimiters, each skipped once if present, so a
        // block may be bracketed or left bare.
        line = stream_.readLine();
      }

      // Read the quantities block
      if (line.startsWith("QQ")) {
        line = stream_.readLine();
      }
      // Each "Q " line holds a name in columns 4-24 and a unit from column 24 on, stored at the
      // same index in quantity_ and unit_.
      while (line.startsWith("Q ")) {
        quantity_[q] = line.substring(4, 24).trim();
        unit_[q++] = line.substring(24).trim();
        line = stream_.readLine();
      }

      // Read the comment block
      if (line.startsWith("QQ")) {
        line = stream_.readLine();
      }
      if (line.startsWith("CC")) {
        line = stream_.readLine();
      }
      // Comment text starts after the two-character "C " prefix.
      while (line.startsWith("C ")) {
        if (comment_ == null) {
          comment_ = line.substring(2);
        } else {
          comment_ += "\n" + line.substring(2);
        }
        line = stream_.readLine();
      }

      // Read the list of profiles
      if (line.startsWith("CC")) {
        line = stream_.readLine();
      }
      if (line.startsWith("LL")) {
        line = stream_.readLine();
      }
      // Each "L " line becomes a CtdProfile in file order; read() later matches "S " lines against
      // this order.
      while (line.startsWith("L ")) {
        profiles_[l++] = new CtdProfile(this, line);
        line = stream_.readLine();
      }

      // Skip the end of the profile list
      if (line.startsWith("LL")) {
        line = stream_.readLine();
      }
      // The stream is left positioned after the header, so read() continues with the first station
      // block.
      return;
    }

    // Assume this is CSIRO-format NetCDF.
    NetcdfFile nc = NetcdfFile.open(file_.getPath());

    // See if we can determine the file type, by searching for the
    // dimensions used to hold depth/altitude data.
    if (nc.findDimension("bin") != null) {
      // A "bin" dimension marks depth-binned CTD data; a file with neither dimension is closed
      // before the exception, so no handle is left open.
      fileFormat_ = NETCDF_FILE;
    } else if (nc.findDimension("time") != null) {
      fileFormat_ = NETCDF_XBT_FILE;
    } else {
      nc.close();
      throw new IOException("Confused about NetCDF file format");
    }
    nc.close();
  }

  /**
   *  Close the file.
   */
  public void close() throws IOException {
    if (stream_ != null)
      stream_.close();
  }

  /**
   *  Read a profile from the CTD file.  Null will be returned if
   *  there is no further data to be read.  Profiles must be read
   *  sequentially, and must be returned in station order.
   */
  public CtdProfile read() throws IOException {
    CtdProfile profile;
    // For NetCDF files stream_ is always null, so each read() reruns open() to re-detect the
    // format; read_ is what ends the sequence.
    if (stream_ == null)
      open();

    switch (fileFormat_) {
    case TEXT_FILE:
      CtdProfile station = null;
      // A null line means end of file and ends the text sequence.
      String line = stream_.readLine();
      if (line==null) {
        // There is no further data.
        return null;
      } else if (line.startsWith("S ")) {
        // Get the Station and expected record count
        String file = line.substring(2, 13).trim();
        // The "S " line has the station name in columns 2-13 and the expected record count after
        // column 13.
        int nrecs = Integer.parseInt(line.substring(13).trim());
        // The header profile is reused only when the station at stationsRead_ has the same name.
        // For example, with header list A, B and data stations A, C, B, station A reuses profile
        // 0, C gets a new profile, and B then reuses profile 1.
        if (profiles_ != null && stationsRead_ < profiles_.length
            && profiles_[stationsRead_].getStation().equals(file)) {
          station = profiles_[stationsRead_++];
        } else {
          // A station not matched in order gets a new profile sized from the "S " line's record
          // count.
          station = new CtdProfile(this, file, nrecs);
        }
      }
      // When the line read was not an "S " line, station is still null and CtdProfile.read
      // receives null.
      profile = CtdProfile.read(stream_, this, station);
      break;

    case NETCDF_FILE:
      // The whole NetCDF file is one profile, so a second call ends the sequence.
      if (read_)
        return null;

      // This assumes a CSIRO-format NetCDF file.
      NetcdfFile nc = NetcdfFile.open(file_.getPath());
      Attribute voyageAtt;
      voyageAtt = nc.findGlobalAttributeIgnoreCase("Voyage");
      if (voyageAtt != null) {
        voyage_ = voyageAtt.getStringValue();
      }
      String stationNo = null;
      Attribute stationAtt = nc.findGlobalAttributeIgnoreCase("StationNo");
      if (stationAtt != null) {
        // A numeric StationNo is turned into text by string concatenation, and later replaces the
        // file name as the profile's station.
        stationNo = "" + stationAtt.getNumericValue();
      }
      Variable latitudeVar = nc.findVariable("latitude");
      // The casts require latitude, longitude and time to be one-dimensional double variables.
      ArrayDouble.D1 latitudeArray = (ArrayDouble.D1)latitudeVar.read();
      Variable longitudeVar = nc.findVariable("longitude");
      ArrayDouble.D1 longitudeArray = (ArrayDouble.D1)longitudeVar.read();
      Variable timeVar = nc.findVariable("time");
      ArrayDouble.D1 timeArray = (ArrayDouble.D1)timeVar.read();
      String timeUnits = timeVar.findAttribute("units").getStringValue();
      // Stays 0 when the units lack the "seconds since " prefix, so times are then counted from
      // the Java epoch.
      long time0 = 0;
      String prezone = "seconds since ";
      String zoneFormat = "yyyy-MM-dd HH:mm:ss";
      if (timeUnits.toLowerCase().startsWith(prezone)) {
        try {
          // The formatter uses GMT, like the header dates. The text after the prefix must hold at
          // least 19 characters, e.g. "seconds since
          // 2000-01-01 00:00:00", or the substring throws and is caught.
          SimpleDateFormat sdf = new SimpleDateFormat(zoneFormat);
          sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
          Date date0 = sdf.parse(
              timeUnits.substring(prezone.length(), prezone.length() + zoneFormat.length()));
          time0 = date0.getTime();
        } catch (Exception ex) {
          System.out.println(timeUnits);
          ex.printStackTrace();
        }
      }
      Date[] dates = new Date[3];
      for (int i = 0; i<dates.length; i++) {
        // The time variable needs at least three values. Seconds are converted to milliseconds
        // from time0: with units "seconds since 2000-01-01 00:00:00", a value of 3600 gives 01:00
        // GMT that day.
        dates[i] = new Date(time0 + (long)(timeArray.get(i)*1000));
      }
      Vector<String> paramv = new Vector<String>();
      Vector<String> valuev = new Vector<String>();
      // Every global attribute becomes one parallel entry in param and value, with numbers stored
      // as text.
      for (Object attrb : nc.getGlobalAttributes()) {
        Attribute att = (Attribute)attrb;
        paramv.add(att.getName());
        if (att.isString()) {
          valuev.add(att.getStringValue());
        } else {
          valuev.add("" + att.getNumericValue());
        }
      }
      String[] param = paramv.toArray(new String[paramv.size()]);
      String[] value = valuev.toArray(new String[valuev.size()]);

      // Get the depth/altitude dimension.
      Dimension bins = nc.findDimension("bin");
      // Repeats open()'s check, so reading stops with an error if the "bin" dimension is absent.
      if (bins == null) {
        throw new IOException("Unrecognised data format");
      }
      int bindim = bins.getLength();

      // Load all relevant variables.
      Vector<Variable> binVariables = new Vector<Variable>();
      for (Object var : nc.getVariables()) {
        Variable v = (Variable)var;
        // A variable becomes a data column when it is one-dimensional, float or double, and
        // exactly as long as the bin dimension.
        if (v.getRank()==1 && v.getSize()==bindim && (v.getDataType()==DataType.FLOAT || v.getDataType() == DataType.DOUBLE)) {
          binVariables.add(v);
        }
      }
      Variable[] vars = binVariables.toArray(new Variable[binVariables.size()]);
      String[] var = new String[vars.length];
      String[] units = new String[vars.length];
      String[] desc = new String[vars.length];
      // Each row is one bin and each column one selected variable; 100 bins and 3 variables give
      // data[100][3].
      double[][] data = new double[bindim][vars.length];

      for (int i = 0; i<vars.length; i++) {
        // The "dataType" attribute is preferred as the column's name, falling back to the variable
        // name. Missing "name" or "units" attributes become empty strings.
        Attribute dtype = vars[i].findAttribute("dataType");
        if (dtype != null) {
          var[i] = dtype.getStringValue();
        } else {
          var[i] = vars[i].getName();
        }
        Attribute nameAtt = vars[i].findAttribute("name");
        desc[i] = nameAtt == null ? "" : (String)nameAtt.getStringValue();
        Attribute unitAtt = vars[i].findAttribute("units");
        units[i] = unitAtt == null ? "" : (String)unitAtt.getStringValue();

        Array array = vars[i].read();
        Index index = array.getIndex();
        for (int j = 0; j<bindim; j++) {
          data[j][i] = array.getDouble(index.set(j));
        }
      }

      // Position is taken from the second element of latitude and longitude, so those arrays need
      // at least two entries.
      double lat = latitudeArray.get(1);
      double lon = longitudeArray.get(1);
      CtdProfile retval = new CtdProfile(this, file_.getName(), lat, lon, dates, param, value, var, units, desc, data);
      if (stationNo != null) retval.setStation(stationNo);

      nc.close();

      // profiles_ is replaced with this single profile, so any list left from an earlier open is
      // discarded.
      profiles_ = new CtdProfile[] {retval};
      read_ = true;
      profile = retval;
      break;

    case NETCDF_XBT_FILE:
      if (read_)
        return null;

      nc = NetcdfFile.open(file_.getPath());

      // lat and lon are the locals declared in the NETCDF_FILE case.
      Attribute latitudeAtt = nc.findGlobalAttribute("Latitude");
      // A "Latitude" global attribute is parsed as text. Without it, position comes from the first
      // element of the latitude and longitude variables.
      if (latitudeAtt == null) {
        // Give it one last chance.
        latitudeVar = nc.findVariable("latitude");
        latitudeArray = (ArrayDouble.D1)latitudeVar.read();
        lat = latitudeArray.get(0);
        longitudeVar = nc.findVariable("longitude");
        longitudeArray = (ArrayDouble.D1)longitudeVar.read();
        lon = longitudeArray.get(0);
      } else {
        lat = parseLat(latitudeAtt.getStringValue());
        Attribute longitudeAtt = nc.findGlobalAttribute("Longitude");
        lon = parseLon(longitudeAtt.getStringValue());
      }

      paramv = new Vector<String>();
      valuev = new Vector<String>();
      for (Object attrb : nc.getGlobalAttributes()) {
        Attribute att = (Attribute)attrb;
        paramv.add(att.getName());
        if (att.isString()) {
          valuev.add(att.getStringValue());
        } else {
          valuev.add("" + att.getNumericValue());
        }
      }
      param = paramv.toArray(new String[paramv.size()]);
      value = valuev.toArray(new String[valuev.size()]);

      // Get the depth/altitude dimension.
      bins = nc.findDimension("time");
      // For this layout the "time" dimension is the depth axis, and columns are chosen by length
      // against it.
      if (bins == null) {
        throw new IOException("Unrecognised data format");
      }
      bindim = bins.getLength();

      // Load all relevant variables.
      binVariables = new Vector<Variable>();
      for (Object ncVar : nc.getVariables()) {
        Variable v = (Variable)ncVar;
        if (v.getRank()==1 && v.getSize()==bindim && (v.getDataType()==DataType.FLOAT || v.getDataType() == DataType.DOUBLE)) {
          binVariables.add(v);
        }
      }
      vars = binVariables.toArray(new Variable[binVariables.size()]);
      var = new String[vars.length];
      units = new String[vars.length];
      desc = new String[vars.length];
      data = new double[bindim][vars.length];

      for (int i = 0; i<vars.length; i++) {
        var[i] = vars[i].getName();
        // Each selected variable must carry "long_name" and "units" attributes, because their
        // results are used without a null check.
        desc[i] = vars[i].findAttribute("long_name").getStringValue();
        if (var[i]==null) var[i] = desc[i];
        if (var[i]==null) {
          desc[i] = "?";
          var[i] = "?";
        }
        units[i] = vars[i].findAttribute("units").getStringValue();
        if (units[i]==null) units[i] = "?";

        Array array = vars[i].read();
        Index index = array.getIndex();
        for (int j = 0; j<bindim; j++) {
          data[j][i] = array.getDouble(index.set(j));
        }
      }

      nc.close();

      // This layout supplies no dates, so the profile is built with a null date array.
      retval = new CtdProfile(this, file_.getName(), lat, lon, null, param, value, var, units, desc, data);

      profiles_ = new CtdProfile[] {retval};
      read_ = true;
      profile = retval;
      break;

    case DVID_FILE:
      // profiles_ is replaced on each call with the profile just read; when the sequence ends is
      // up to CtdProfile.readDvid.
      profile = CtdProfile.readDvid(stream_, this);
      profiles_ = new CtdProfile[] {profile};
      break;

    default:
      throw new IOException("CTD file format not supported");
    }

    return profile;
  }

  public String getVoyage() {
    return voyage_;
  }

  public String getSurvey() {
    return survey_;
  }

  public void setSurvey(String survey) {
    survey_ = survey;
  }

  public File getFile() {
    return file_;
  }

  public CtdProfile[] getProfiles() {
    return profiles_;
  }

  /**
   * The file name is what the Display frame title shows.
   */
  public String toString() {
    if (file_ == null) {
      return null;
    } else {
      return file_.getName();
    }
  }

  /**
   * Equality is by File, so two CtdFile objects on the same path are equal whatever their survey
   * or read state.
   */
  public boolean equals(Object o) {
    if (file_ == null) {
      return false;
    }
    if (o instanceof CtdFile) {
      CtdFile f = (CtdFile)o;
      return file_.equals(f.file_);
    }
    return false;
  }

  /**
   * Ordering is by absolute path string. A CtdFile without a file, or a null argument, compares as
   * less (-1).
   */
  public int compareTo(CtdFile o) {
    if (file_ == null) {
      return -1;
    }
    if (o == null) {
      return -1;
    }
    if (o instanceof CtdFile) {
      return file_.getAbsolutePath().compareTo(o.file_.getAbsolutePath());
    }
    return -2;
  }

  /**
   * Main program.  Read every profile of each named file, optionally
   * creating absorption and sound velocity profiles.
   */
  public static void main(String[] args) {
    boolean abs = false;
    boolean abs_d = false;
    boolean svp = false;
    boolean extend = false;
    double freq = 31.5;
    double pH = 8.0;
    if (args.length == 0) {
      usage();
    }

    // Arguments are handled in order, so flags only affect files named after them. For "a.txt -s
    // b.txt", only b.txt gets a sound profile. Letters may be combined, as in "-as".
    for (int i = 0; i<args.length; i++) {
      if (args[i].startsWith("-")) {
        String options = args[i].substring(1).trim().toLowerCase();
        while (options.length() > 0) {
          String opt = options.substring(0, 1);
          options = options.substring(1);
          if ("a".equals(opt))
            abs = true;
          if ("d".equals(opt))
            abs_d = true;
          if ("s".equals(opt))
            svp = true;
          if ("x".equals(opt))
            extend = true;
        }
      } else {
        // An EOFException quietly ends the current file, while other I/O errors are printed;
        // either way the loop moves on to the next argument.
        try {
          CtdFile ctd = new CtdFile(args[i]);
          ctd.open();
          while (true) {
            CtdProfile profile = ctd.read();
            if (profile == null)
              break;
            if (abs)
              profile.createAbsProfile(null, extend, null, freq, pH, 0);
            if (abs_d)
              profile.createAbsProfile(null, extend, null, freq, pH, 1);
            if (svp)
              profile.createSoundProfile(null, extend, null);
          }
        } catch (EOFException eof) {
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
  }

  public static void usage() {
    System.out.println("Usage: java au.jalrara.marine.echo.ctd.CtdFile [-a] [-d] [-s] [-x] ctdfile.txt...");
    System.out.println("or     java -jar ctd.jar [-a] [-s] [-x] ctdfile.txt...");
    System.out.println("       -a output absorption profile");
    System.out.println("       -d output absorption profile (Doonan et al 2003)");
    System.out.println("       -s output sound velocity profile");
    System.out.println("       -x extend profile to 12000m using default values");
    // Exits the JVM, so running with no arguments prints this text and stops.
    System.exit(0);
  }

  /**
   *  Display details of CTD data.
   */
  public static class Display extends JComponent {

    /**
     *  Full display details - voyage and stations.
     */
    public static final int FULL     = 0;
    /**
     *  Summary display details.
     */
    public static final int SUMMARY = 1;

    /**
     *  Data to be displayed.
     */
    protected CtdFile displayed_;

    /**
     * For formatting numeric values.
     */
    protected NumberFormat format_;

    /**
     * Display the survey name.
     */
    protected JTextField surveyField_;
    /**
     * Display the voyage name.
     */
    protected JTextField voyageField_;
    /**
     * Display the number of stations.
     */
    protected JTextField stationsField_;
    /**
     * Display the voyage start date.
     */
    protected JTextField startField_;
    /**
     * Display the voyage end date.
     */
    protected JTextField endField_;
    /**
     * Display the CTD quantities (name).
     */
    protected JLabel[] quantityField_;
    /**
     * Display the CTD quantities (unit).
     */
    protected JTextField[] unitField_;
    /**
     * Display the comments.
     */
    protected JTextArea commentField_;
    /**
     * Display the profiles.
     */
    protected JList profilesList_;

    /**
     *  Panel holding labels.
     */
    protected JPanel dataLabelPane_;

    /**
     *  Panel holding values.
     */
    protected JPanel dataValuePane_;

    public Display() {
      this(SUMMARY);
    }

    /**
     * In SUMMARY mode the directory and station rows are left out, and clicking the voyage field
     * opens a FULL view of the same file.
     */
    public Display(final int detail) {
      format_ = NumberFormat.getInstance();
      format_.setMaximumFractionDigits(3);

      // Routed through Display.this so the click acts on whichever file this summary is showing at
      // that moment.
      MouseAdapter displayFull = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          Display.this.displayFull();
        }
      };

      surveyField_ = new JTextField(" ");
      surveyField_.setEditable(false);
      surveyField_.setToolTipText("Name of directory holding data");
      voyageField_ = new JTextField(" ");
      voyageField_.setEditable(false);
      if (detail == FULL) {
        voyageField_.setToolTipText("Voyage name");
      } else {
        voyageField_.setToolTipText("Voyage name (click for details)");
        voyageField_.addMouseListener(displayFull);
      }
      stationsField_ = new JTextField(" ");
      stationsField_.setEditable(false);
      stationsField_.setToolTipText("Number of stations");
      startField_ = new JTextField(" ");
      startField_.setEditable(false);
      startField_.setToolTipText("Start of voyage");
      endField_ = new JTextField(" ");
      endField_.setEditable(false);
      endField_.setToolTipText("End of voyage");
      quantityField_ = new JLabel[0];
      unitField_ = new JTextField[0];
      commentField_ = new JTextArea(" ");
      commentField_.setEditable(false);
      commentField_.setToolTipText("Comments");
      profilesList_ = new JList();
      profilesList_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      profilesList_.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          // Ignores intermediate events while a selection is still being made, then opens a
          // separate window for the chosen profile.
          if (e.getValueIsAdjusting()) {
            return;
          }
          CtdProfile profile = (CtdProfile)profilesList_.getSelectedValue();
          if (profile == null) {
            return;
          }
          CtdProfile.Display display = new CtdProfile.Display(0);
          display.display(profile);

          javax.swing.JFrame frame = new JFrame("CTD station " + profile);
          frame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
          frame.getContentPane().add(display);
          frame.pack();
          frame.setVisible(true);
        }
      });

      // Both panes are single-column grids, so the i-th label lines up with the i-th value. Labels
      // and values must therefore always be added in pairs.
      dataLabelPane_ = new JPanel(new GridLayout(0, 1));
      dataValuePane_ = new JPanel(new GridLayout(0, 1));
      if (detail == FULL) {
        dataLabelPane_.add(new JLabel("Directory: "));
        dataValuePane_.add(surveyField_);
      }
      dataLabelPane_.add(new JLabel("Voyage: "));
      dataValuePane_.add(voyageField_);
      if (detail == FULL) {
        dataLabelPane_.add(new JLabel("Stations: "));
        dataValuePane_.add(stationsField_);
      }
      dataLabelPane_.add(new JLabel("Start: "));
      dataValuePane_.add(startField_);
      dataLabelPane_.add(new JLabel("End: "));
      dataValuePane_.add(endField_);

      Box box = new Box(BoxLayout.X_AXIS);
      box.add(dataLabelPane_);
      box.add(dataValuePane_);

      Box box2 = new Box(BoxLayout.Y_AXIS);
      box2.add(box);
      box2.add(new JScrollPane(commentField_));

      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(box2);
      add(new JScrollPane(profilesList_));
    }

    /**
     * Does nothing until a file has been displayed.
     */
    protected void displayFull() {
      if (displayed_ == null) {
        return;
      }
      Display display = new Display(FULL);
      display.display(displayed_);

      javax.swing.JFrame frame = new JFrame("CTD file " + displayed_);
      frame.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
      frame.getContentPane().add(display);
      frame.pack();
      frame.setVisible(true);
    }

    /**
     *  Display the CTD record.
     */
    public void display(CtdFile record) {
      // Returns early on the same object, so changes made to a record already shown are not
      // refreshed unless another record or null is displayed first.
      if (displayed_ == record) {
        return;
      }
      displayed_ = record;
      if (record != null) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleTimeZone zone = new SimpleTimeZone(0, "GMT");
        format.setTimeZone(zone);
        surveyField_.setText(record.survey_);
        voyageField_.setText(record.voyage_);
        stationsField_.setText(record.stations_ + " ");
        if (record.start_ == null) {
          startField_.setText(" ");
        } else {
          startField_.setText(format.format(record.start_));
        }
        if (record.end_ == null) {
          endField_.setText(" ");
        } else {
          endField_.setText(format.format(record.end_));
        }
        // Quantity rows are only ever added, never removed. A file with three quantities after one
        // with five keeps five rows.
        if (record.quantity_.length > quantityField_.length) {
          JLabel[] qf = new JLabel[record.quantity_.length];
          JTextField[] uf = new JTextField[record.quantity_.length];
          System.arraycopy(quantityField_, 0, qf, 0, quantityField_.length);
          System.arraycopy(unitField_, 0, uf, 0, unitField_.length);
          for (int i = quantityField_.length; i<record.quantity_.length; i++) {
            qf[i] = new JLabel(" ");
            uf[i] = new JTextField(" ");
            uf[i].setEditable(false);
            dataLabelPane_.add(qf[i]);
            dataValuePane_.add(uf[i]);
          }
          quantityField_ = qf;
          unitField_ = uf;
        }
        for (int i = 0; i<record.quantity_.length; i++) {
          quantityField_[i].setText(record.quantity_[i]);
          unitField_[i].setText(record.unit_[i]);
        }
        // Rows beyond the current file's quantities are blanked rather than removed.
        for (int i = record.quantity_.length; i<quantityField_.length; i++) {
          quantityField_[i].setText(" ");
          unitField_[i].setText(" ");
        }
        commentField_.setText(record.comment_);
        // The list is given the profile array itself, so a later open() or read() that replaces
        // profiles_ is not reflected until display() is called with another record first.
        profilesList_.setListData(record.profiles_);
      } else {
        surveyField_.setText(" ");
        voyageField_.setText(" ");
        stationsField_.setText(" ");
        startField_.setText(" ");
        endField_.setText(" ");
        for (int i = 0; i<quantityField_.length; i++) {
          quantityField_[i].setText(" ");
          unitField_[i].setText(" ");
        }
        commentField_.setText(" ");
        profilesList_.setListData(new CtdProfile[0]);
      }
    }
  }


  /**
   * Accepts an E or W letter at either end and degrees, minutes and seconds separated by spaces or
   * colons. For example, "147 15 E" gives 147 + 15/60 = 147.25, and a W letter makes it negative.
   * Missing parts count as zero.
   */
  protected double parseLon(String string) {
    boolean west = false;
    string = string.trim().toLowerCase();
    if (string.startsWith("e")) {
      string = string.substring(1);
    }
    if (string.startsWith("w")) {
      string = string.substring(1);
      west = true;
    }
    if (string.endsWith("e")) {
      string = string.substring(0, string.length()-1);
    }
    if (string.endsWith("w")) {
      string = string.substring(0, string.length()-1);
      west = true;
    }
    double degrees = 0;
    double minutes = 0;
    double seconds = 0;

    // Leading spaces left after stripping a hemisphere letter are removed by this trim, as in "E
    // 147".
    StringTokenizer tokens = new StringTokenizer(string.trim(), " :");
    if (tokens.hasMoreTokens()) {
      degrees = Double.parseDouble(tokens.nextToken());
    }
    if (tokens.hasMoreTokens()) {
      minutes = Double.parseDouble(tokens.nextToken());
    }
    if (tokens.hasMoreTokens()) {
      seconds = Double.parseDouble(tokens.nextToken());
    }
    degrees += minutes/60.0 + seconds/3600.0;
    if (west) {
      degrees *= -1;
    }
    return degrees;
  }

  /**
   * Same rules as parseLon, with N or S letters; for example, "S 43:30:00" gives -(43 + 30/60) =
   * -43.5.
   */
  public static double parseLat(String string) {
    boolean south = false;
    string = string.trim().toLowerCase();
    if (string.startsWith("n")) {
      string = string.substring(1);
    }
    if (string.startsWith("s")) {
      string = string.substring(1);
      south = true;
    }
    if (string.endsWith("n")) {
      string = string.substring(0, string.length()-1);
    }
    if (string.endsWith("s")) {
      string = string.substring(0, string.length()-1);
      south = true;
    }
    double degrees = 0;
    double minutes = 0;
    double seconds = 0;

    StringTokenizer tokens = new StringTokenizer(string.trim(), " :");
    if (tokens.hasMoreTokens()) {
      degrees = Double.parseDouble(tokens.nextToken());
    }
    if (tokens.hasMoreTokens()) {
      minutes = Double.parseDouble(tokens.nextToken());
    }
    if (tokens.hasMoreTokens()) {
      seconds = Double.parseDouble(tokens.nextToken());
    }
    // Minutes and seconds are added before the hemisphere sign is applied, so they always move the
    // value away from zero for S positions.
    degrees += minutes/60.0 + seconds/3600.0;
    if (south) {
      degrees *= -1;
    }
    return degrees;
  }

}
