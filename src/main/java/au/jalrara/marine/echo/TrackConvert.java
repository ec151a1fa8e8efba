/*
 * Converts navigation logs, read line by line from standard input or a series of files, into track
 * points written in a chosen output format. The command line gives an output format (plus ten for
 * one-second interpolation), an input format whose code fixes the column positions and extra
 * parameters, an output file and then the input files. Each line becomes a TrackPoint: offset
 * formats shift the fix by a local easting and northing through one UTM projection made from the
 * first fix, and layback formats place a towed body behind the ship from wire length, depth and
 * the body position kept from the previous line. Points are written either as the input columns
 * with longitude and latitude replaced, or through TrackPoint's own formatting, with optional
 * interpolated points between timed fixes.
 */
package au.jalrara.marine.echo;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.proj.Ellipsoid;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.dmpl.proj.UTM;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.NMEA;
import au.jalrara.marine.util.TrackPoint;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Converts navigation logs between track formats, optionally applying a towed-body layback.
 */
@SuppressWarnings("deprecation")
public class TrackConvert {

    /**
     * Output format code: each input line is echoed with its longitude and latitude columns, given
     * as the next two arguments with latitude first, replaced by the computed position.
     */
    public static final int CSV_LL = 99;
	/**
	 * Input format codes; the usage text printed on bad arguments lists what each one takes.
	 * DVID_L, SVID_L, CSV_L and CSV_LC add layback parameters.
	 */
	public static final int DVID = 3;
	public static final int SVID = 4;
	public static final int CSV = 5;
	public static final int WSV = 6;
	public static final int DVID_F = 7;
	public static final int DVID_R = 8;
        public static final int DVID_L = 9;
        public static final int SVID_L = 10;
        public static final int DVID_NEW = 13;
	public static final int SVID_NEW = 14;
	public static final int CSV_L = 15;
	public static final int CSV_LC = 17;	
	
	/**
	 * Factor applied to the pressure column to give the depth used in the layback range.
	 */
	public static final double PRESSURE_TO_DEPTH =
	0.9954765545361874;
	
    /**
     * 86,400,000 ms; used to split a timestamp into its day and its time of day.
     */
    public static final long MILLIS_PER_DAY = 24*60*60*1000;

    public static final double D2R = Math.PI/180.0;

	/**
	 * Projection shared by all lines and input files; it is created once, from the first fix that
	 * needs it, so every later fix is projected in that fix's zone.
	 */
	protected static UTM utm_;

	/**
	 * Arguments are read in a fixed order: output format, CSV_LL columns, input format, the input
	 * format's own parameters, output file, then input files.
	 */
	public static void main(String[] args) {
		int arg = 0;
		int inFormat = 0;
		int outFormat = 2;
		// Column indexes; -1 means the chosen input format does not use that column.
		int lonField = -1;
		int latField = -1;
		int dateField = -1;
		int timeField = -1;
		int pressField = -1;
		int headField = -1;
		int wireField = -1;
		int sdField = -1;
		int xField = -1;
		int yField = -1;
		int zField = -1;
		int llonField = -1;
		int llatField = -1;
		int bearingField = -1;
		int pitchField=-1;
		int rollField = -1;
		// Default used only by DVID, which skips lines with fewer fields; DVID_F and DVID_R
		// recompute it.
		int minFields = 39;
		// Layback parameters: a fixed range added to the wire-derived range, a multiplier on that
		// range, and a sideways offset of the towed body; the defaults add no extra range and no
		// sideways offset.
		double wireZero = 0.0;
		double catenery = 1.0;
		double across = 0.0;
		// Current speed and direction in degrees; currX and currY are its east and north
		// components, set only for CSV_LC.
		double current = 0.0;
		double currentDir = 0.0;
		double currX = 0.0;
		double currY = 0.0;
		
		// Last towed-body position in projected coordinates, carried from line to line and across
		// input files for the layback formats; null until the first layback fix.
		GeoPoint prev = null;
		// Time of the last timed CSV_L or CSV_LC fix, used to find the drift interval.
		Date lasttime = null;
               
		boolean interpolate = false;
		// Set when a longitude or latitude column index is given negative, meaning the column
		// holds degrees and minutes packed as DDDMM.mmm.
		boolean gpslat = false;
		boolean gpslon = false;
                // Default date-time pattern; CSV-style formats replace it from the arguments, and
                // SVID and DVID_NEW override it after parsing.
                String timeString = "dd-MMM-yyyy HH:mm:ss.SSS";
		try {
			outFormat = Integer.parseInt(args[arg++]);
			// Adding 10 to the output format requests one-second interpolation; the flag is taken
			// off before the format is compared. CSV_LL (99) is a format of its own.
			if (outFormat >= 10 && outFormat != CSV_LL) {
				// For example 12 becomes output format 2 with interpolation.
				interpolate = true;
				outFormat -= 10;
			}
			
			if (outFormat == CSV_LL) {
				llatField = Integer.parseInt(args[arg++]);
				llonField = Integer.parseInt(args[arg++]);
			}
				
			inFormat = Integer.parseInt(args[arg++]);
			
		    switch (inFormat) {
	            // DVID_L reads its three layback parameters, then falls through to take the fixed
	            // DVID column layout.
	            case DVID_L:
		            wireZero = Double.parseDouble(args[arg++]);
		            catenery = Double.parseDouble(args[arg++]);
		            across = Double.parseDouble(args[arg++]);
			// Fall through
		    case DVID:
                        // Fixed DVID columns; the x, y and date columns are read relative to a
                        // selector column found on each line, so xField 13 means 13 past it.
                        pressField = 1;
                        timeField = 11;
                        latField = 12;
                        lonField = 13;
                        headField = 17;
                        wireField = 20;
                        xField = 13;
                        yField = 14;
                        dateField = 5;
                        break;
		    // SVID_L works like DVID_L: three layback parameters, then the SVID layout.
		    case SVID_L:
                        wireZero = Double.parseDouble(args[arg++]);
	                    catenery = Double.parseDouble(args[arg++]);
	                    across = Double.parseDouble(args[arg++]);
			// Fall through
                    case SVID:
	                    // Fixed SVID columns; the x and y columns hold body offsets rotated by the
	                    // heading column.
	                    timeField = 7;
	                    dateField = 8;
	                    latField = 9;
	                    lonField = 10;
	                    headField = 14;
	                    xField = 23;
	                    yField = 24;
	                    wireField = 20;
	                    break;
		    case CSV:
		    case WSV:
			// A negative longitude or latitude index flags packed degrees and minutes, and its
			// sign is removed to get the real index; a negative date or time index leaves that
			// column out of the parsed date-time string.
			lonField = Integer.parseInt(args[arg++]);
			latField = Integer.parseInt(args[arg++]);
			dateField = Integer.parseInt(args[arg++]);
			timeField = Integer.parseInt(args[arg++]);
			timeString = args[arg++];
                        if (lonField < 0) {
                            gpslon = true;
                            lonField = - lonField;
                        }
                        if (latField < 0) {
                            gpslat = true;
                            latField = - latField;
                        }
			break;
		    case DVID_F:
		    case DVID_R:
			// Column order: select column, position columns, offset columns, then for DVID_R the
			// depth, bearing, pitch and roll columns, then date and time columns.
			sdField = Integer.parseInt(args[arg++]);
			lonField = Integer.parseInt(args[arg++]);
			latField = Integer.parseInt(args[arg++]);
			xField = Integer.parseInt(args[arg++]);
			yField = Integer.parseInt(args[arg++]);
			if (inFormat == DVID_R) {
			    zField = Integer.parseInt(args[arg++]);
			    bearingField = Integer.parseInt(args[arg++]);
			    pitchField = Integer.parseInt(args[arg++]);
			    rollField = Integer.parseInt(args[arg++]);
			}
			dateField = Integer.parseInt(args[arg++]);
			timeField = Integer.parseInt(args[arg++]);
			// minFields is the largest configured column index; lines with no field at that
			// index are skipped.
			minFields = lonField > latField ? lonField : latField;
			minFields = minFields > xField ? minFields : xField;
			minFields = minFields > yField ? minFields : yField;
			minFields = minFields > bearingField ? minFields : bearingField;
			minFields = minFields > timeField ? minFields : timeField;
			break;
			case CSV_L:
			case CSV_LC:
			    // CSV_L and CSV_LC take the CSV columns and pattern, then heading, pressure and
			    // wire-out columns and the three layback parameters; CSV_LC adds current speed and
			    // direction.
			    lonField = Integer.parseInt(args[arg++]);
			    latField = Integer.parseInt(args[arg++]);
			    dateField = Integer.parseInt(args[arg++]);
			    timeField = Integer.parseInt(args[arg++]);
			    timeString = args[arg++];
			    headField = Integer.parseInt(args[arg++]);
			    pressField = Integer.parseInt(args[arg++]);
			    wireField = Integer.parseInt(args[arg++]);
			    wireZero = Double.parseDouble(args[arg++]);
			    catenery = Double.parseDouble(args[arg++]);
			    across = Double.parseDouble(args[arg++]);
			    if (inFormat == CSV_LC) {
			    	current = Double.parseDouble(args[arg++]);
			    	currentDir = Double.parseDouble(args[arg++]);
			        // Direction acts as the bearing the current flows towards: 0.5 m/s towards 90
			        // degrees gives currX 0.5 and currY about 0.
			        currX = current*Math.sin(currentDir*D2R);
			        currY = current*Math.cos(currentDir*D2R);
			    }

	                if (lonField < 0) {
	                    gpslon = true;
	                    lonField = - lonField;
	                }
	                if (latField < 0) {
	                    gpslat = true;
	                    latField = - latField;
	                }
			    
			    break;
		    }
                } catch (RuntimeException re) {
		    // args[arg++] advances arg before the parse or array access fails, so arg-1 is the
		    // failing argument; when the list ran out it equals args.length and only the index is
		    // printed.
		    System.err.println("unrecognised argument " + (arg-1) + (arg < args.length ? ": " + args[arg-1] : ""));
		    System.err.println("Usage: TrackConvert outformat informat outfile infile...");
		    System.err.println("informat or outformat:\n\t0 - TrackPoint,\n\t" +
		    		"1 - .gps.csv\n\t" +
		    		"2 - .mb166\n\t" +
		    		"3 - Dvid (in only)\n\t" +
                    "4 - Svid (in only)\n\t" +
		    		"5 LonColumn LatColumn DateColumn TimeColumn DateTimeFormat - comma separated variable (in only)\n\t" +
		    		"6 LonColumn LatColumn DateColumn TimeColumn DateTimeFormat - whitespace separated (in only)\n\t" +
		    		"7 SelectCol LonColumn LatColumn FiltEColumn FiltNColumn DateColumn TimeColumn - DVID non-standard format (in only)\n\t" +
		    		"8 SelectCol LonColumn LatColumn RawXColumn RawYColumn RawZColumn\n\t\t" +
		    		"BearingColumn pitchColumn rollColumn DateColumn TimeColumn - DVID non-standard format (in only)\n\t" +
                    "9 WireZero[0m] Catenery[1.0] Across[0.0] - Dvid layback calculation\n\t" +
                    "13 - New Dvid format (Sonardyne provides GGA string)\n\t" +
                    "15 LonColumn LatColumn DateColumn TimeColumn DateTimeFormat HeadingColumn PressureColumn WireOutColumn\n\t\t" +
                    "WireZero[0m] Catenery[1.0] Across[0.0] - comma separated variable with layback (in only)\n\t" +
                    "17 LonColumn LatColumn DateColumn TimeColumn DateTimeFormat HeadingColumn PressureColumn WireOutColumn\n\t\t" +
                    "WireZero[0m] Catenery[1.0] Across[0.0] Current(m/s)[0] CurrentHeading- comma separated variable with layback (in only)");
		    System.err.println("add 10 to outformat for 1 second interpolation");
		    
		    System.exit(1);
		}

		// These two formats have fixed timestamp layouts that replace the default.
		if (inFormat == SVID)
			timeString = "dd/MM/yy HH:mm:ss";
		if (inFormat == DVID_NEW)
			timeString = "yyyy-MM-dd HH:mm:ss.SSS";
		
		// All parsing is in GMT, so day boundaries found with MILLIS_PER_DAY fall at midnight GMT.
		TimeZone gmt = new SimpleTimeZone(0,"GMT");
                
		// Locale.ENGLISH lets MMM month names parse whatever the system locale.
		SimpleDateFormat timeFormat = new SimpleDateFormat(timeString, Locale.ENGLISH);
		timeFormat.setTimeZone(gmt);
		
		String gpsFormat = "HH:mm:ss.SSS";
		// Parses a bare time of day; with GMT and no date it yields milliseconds since midnight of
		// the epoch day, which is then added to a separately found day start.
		SimpleDateFormat gpsTimeFormat = new SimpleDateFormat(gpsFormat);
		gpsTimeFormat.setTimeZone(gmt);

		// US locale and at most six decimals for the CSV_LL output columns.
		NumberFormat llFormat = NumberFormat.getInstance(Locale.US);
		llFormat.setMaximumFractionDigits(6);
		
		try {
		    
		    BufferedReader in;
			TrackPoint last = null;
			String line;
		    PrintStream out;
		    
		    // With no argument left the output goes to standard output; arg is advanced either way
		    // so it then points at the first input.
		    String outFile = args.length <= arg ? "-" : args[arg];
		    arg++;

		    // The first input is standard input when none is given or it is "-"; later inputs are
		    // always opened as files.
		    if ((args.length <= arg) || ("-".equals(args[arg])))
		    	in = new BufferedReader(new InputStreamReader(System.in));
		    else
		    	in = new BufferedReader(new FileReader(args[arg]));
		    arg++;
		    
		    if ("-".equals(outFile))
		    	out = System.out;
		    else
		    	out = new PrintStream(new BufferedOutputStream(new FileOutputStream(outFile)));

		    while (true) {
				line = in.readLine();
		    	// At the end of an input the next file argument is opened, or, once the arguments
		    	// are used up, the output is flushed and the loop ends.
		    	if (line == null) {
		    		in.close();
		    		if (args.length <= arg) {
		    			out.flush();
		    			break;
		    		}
		    		in = new BufferedReader(new FileReader(args[arg++]));
		    	}
		    	else {

		    		// Empty lines and lines starting with '#' produce no output.
		    		if ((line.length() == 0) || (line.charAt(0) == '#'))
		    			continue;

		    		try {
				    	// Split by commas for every format, WSV included, because CSV_LL output is
				    	// rebuilt from these fields.
				    	String[] fields = line.split(",");
				    	TrackPoint point;
				    	switch (inFormat) {
						    case DVID: {
						    	// The selector is whichever of columns 26 or 27 holds exactly "1";
						    	// lines with neither are skipped, and the offsets and date are
						    	// then read relative to it.
						    	if (fields.length < minFields)
						    		continue;
						    	int sd;
						    	if ("1".equals(fields[26]))
						    		sd = 26;
						    	else if ("1".equals(fields[27]))
						    		sd = 27;
						    	else
						    		continue;
						    	// sd + yField is the highest relative column read, so a shorter
						    	// line is skipped.
						    	if (fields.length <= sd + yField)
						    		continue;
						    	double lat = Double.parseDouble(fields[latField]);
								double lon = Double.parseDouble(fields[lonField]);
								double easting = Double.parseDouble(fields[sd + xField]);
								double northing = Double.parseDouble(fields[sd + yField]);
								Date time = null;
								try {
									// The date is padded with zeros and cut to the pattern length,
									// so a short fraction such as ".5" still fits. Its day start
									// is joined to the time-column time of day: a date of 3 days
									// plus 5 s and a time of 3,600,000 ms give 3 days plus 1 hour.
									time = timeFormat.parse((fields[sd + dateField] + "000").substring(0, timeString.length()));
									Date gpsTime = gpsTimeFormat.parse((fields[timeField] + "000").substring(0, gpsFormat.length()));
									long timeM =  (time.getTime() / MILLIS_PER_DAY) * MILLIS_PER_DAY + (gpsTime.getTime() % MILLIS_PER_DAY);
									time.setTime(timeM);
								} catch (ParseException pe) {
                                } catch (StringIndexOutOfBoundsException sioobe) {
                                    // A field too short for its pattern lands here; time keeps
                                    // what was parsed before the failure, possibly null, and the
                                    // point is still written.
                                    System.err.println("Bad timestamp: " + fields[sd + dateField] + " " + timeString + " " + fields[timeField] + " " + gpsFormat);
                                }
	
								LatLong ll = new LatLong(lon, lat);
								if (utm_ == null) {
									// Zone from longitude: 147.0 gives (int)(24.5 + 31) = 55. The
									// boolean passed is whether this first latitude is negative.
									utm_ = new UTM((int)(lon/6.0 + 31.0), lat < 0.0);
									utm_.setEllipsoid(new Ellipsoid());
								}
								GeoPoint pos = new GeoPoint();
								// Projects the fix, adds the offsets in projected units and
								// projects back, so the TrackPoint holds the offset position
								// rather than the fix.
								utm_.forward(ll, pos);
								GeoPoint up = new GeoPoint(pos.x + easting, pos.y + northing);
								utm_.inverse(up, ll);
								point = new TrackPoint(ll.x, ll.y, time);
								break;
						    }

						    case SVID: {
						    	// Lines with fewer than 26 fields are skipped before any column is
						    	// read.
						    	if (fields.length < 26)
						    		continue;
						    	double lat = Double.parseDouble(fields[latField]);
								double lon = Double.parseDouble(fields[lonField]);
								double compass = Double.parseDouble(fields[headField])*D2R;
								double x = Double.parseDouble(fields[xField]);
								double y = Double.parseDouble(fields[yField]);
								// Rotates the body-frame offset by the heading: at 90 degrees, x =
								// 10 and y = 0 give northing -10 and easting 0.
								double northing = -x*Math.sin(compass) + y*Math.cos(compass);
								double easting = x*Math.cos(compass) + y*Math.sin(compass);
								Date time = null;
								try {
									// Date and time columns joined by a space, padded and cut to
									// the 17 characters of "dd/MM/yy HH:mm:ss"; an unparsable time
									// leaves time null.
									time = timeFormat.parse((fields[dateField] + " " + fields[timeField] + "000").substring(0, timeString.length()));
								} catch (ParseException pe) {
								}

								LatLong ll = new LatLong(lon, lat);
								if (utm_ == null) {
									utm_ = new UTM((int)(lon/6.0 + 31.0), lat < 0.0);
									utm_.setEllipsoid(new Ellipsoid());
								}
								GeoPoint pos = new GeoPoint();
								utm_.forward(ll, pos);
								GeoPoint up = new GeoPoint(pos.x + easting, pos.y + northing);
								utm_.inverse(up, ll);
								point = new TrackPoint(ll.x, ll.y, time);
								break;
						    }
	
							case DVID_NEW: {
								// Lines without a GGA sentence are skipped; the sentence and
								// everything after it go to NMEA for the position.
								int gga = line.indexOf("$GPGGA,");
								if (gga < 0) continue;
									
								NMEA nmea = new NMEA(line.substring(gga));
								
						    	// The line starts with the computer timestamp in the fixed
						    	// pattern; field 11 holds the GPS time of day, padded with one
						    	// zero for the millisecond pattern.
						    	long pcTime = timeFormat.parse(line.substring(0, timeString.length())).getTime();
						    	String[] gfields = line.split(",");
						    	long gpsTime = gpsTimeFormat.parse(gfields[11] + "0").getTime();
						    	
						    	// Keeps the computer's day but takes the GPS time of day, then
						    	// moves a day either way when that lands more than half a day off.
						    	// Example: computer 23:59:50 and GPS 00:00:05 give a delta of
						    	// about minus 23:59:45, so a day is added.
						    	long linetime = pcTime - (pcTime % TrackConvert.MILLIS_PER_DAY) + gpsTime;
						    	long delta = linetime - pcTime;
						    	
						    	if (delta > TrackConvert.MILLIS_PER_DAY/2)
						    	    linetime -= TrackConvert.MILLIS_PER_DAY;
						    	
						    	if (TrackConvert.MILLIS_PER_DAY/2 < -delta)
						    	    linetime +=  TrackConvert.MILLIS_PER_DAY;
	
						    	
						        // Use the time given on the new Sonardyne format
						        // (which is composed of the computer timestamp and the
						        // time supplied from the GPGGA), in case the computer
						        // clock and GPS clock are out of sync.
						        point = new TrackPoint(nmea.getLongitude(), nmea.getLatitude(), new Date(linetime));
						    	break;
							}
	
						    case CSV:
						    	try {
									double lat = Double.parseDouble(fields[latField]);
									double lon = Double.parseDouble(fields[lonField]);
									// Packed degrees and minutes: 3345.1234 gives -33 - 45.1234/60
									// = -33.752057; latitudes always come out negative and
									// longitudes positive.
									if (gpslat) lat = - (int) (lat/100) - (lat % 100)/60.0;
									if (gpslon) lon = (int) (lon/100) + (lon % 100)/60.0;
									// Starts as a space so that with no date column the result
									// trims to just the time; with both it becomes "date time".
									String dateTime = " ";
									if (dateField >= 0)
									    dateTime = fields[dateField].trim() + " ";
									
									if (timeField >= 0)
									    dateTime += fields[timeField];

									dateTime = dateTime.trim();
									Date time = null;
									
									try {
										// An unparsable time gives a point with a null time rather
										// than skipping the line.
										time = timeFormat.parse(dateTime);
									} catch (ParseException pe) {
										
									}
									
									point = new TrackPoint(lon, lat, time);
								} catch (RuntimeException re) {
									// Bad numbers or missing columns skip only this line, with a
									// stack trace.
									System.err.println("Skipping line: " + line);
									re.printStackTrace();
									continue;
								}
								break;
	
						    case WSV: {
						    	// Columns are whitespace tokens counted from 0; a missing
						    	// longitude or latitude column leaves NaN.
						    	StringTokenizer tokens = new StringTokenizer(line);
						    	double lat = Double.NaN;
						    	double lon = Double.NaN;
						    	Date time = null;
						    	String dateTime = " ";
						    	int i = 0;
						    	while (tokens.hasMoreTokens()) {
						    		String token = tokens.nextToken();
						    		if (i == lonField)
						    			lon = Double.parseDouble(token);
						    		if (i == latField)
						    			lat = Double.parseDouble(token);
						    		// Prepending the date and appending the time builds "date
						    		// time" whichever column comes first, because dateTime starts
						    		// as a single space.
						    		if (i == dateField)
						    			dateTime = token + dateTime;
						    		if (i == timeField)
						    			dateTime += token;
						    		i++;
						    	}
						    	if (gpslat) lat = - (int) (lat/100) - (lat % 100)/60.0;
						    	if (gpslon) lon = (int) (lon/100) + (lon % 100)/60.0;
								try {
									time = timeFormat.parse(dateTime.trim());
								} catch (ParseException pe) {
									
								}
								point = new TrackPoint(lon, lat, time);
								break;
						    }
							case DVID_F:
							case DVID_R: {
								// Skipped unless the line has a field past minFields and the
								// select column holds exactly "1".
								if ((fields.length <= minFields) || (! "1".equals(fields[sdField])))
									continue;
								double lat = Double.parseDouble(fields[latField]);
								double lon = Double.parseDouble(fields[lonField]);
								double easting;
								double northing;
								// DVID_F columns already hold easting and northing offsets; DVID_R
								// holds body-frame x and y that are first tilted by pitch and roll
								// with the depth, then rotated by the bearing as in SVID.
								if (inFormat == DVID_F) {
									easting = Double.parseDouble(fields[xField]);
			                        northing = Double.parseDouble(fields[yField]);
								} else {
									double x = Double.parseDouble(fields[xField]);
									double y = Double.parseDouble(fields[yField]);
									double b = D2R*Double.parseDouble(fields[bearingField]);
									double depth = zField < 0 ? 0.0 : Double.parseDouble(fields[zField]);
									double pitch = pitchField < 0 ? 0.0 : D2R*Double.parseDouble(fields[pitchField]);
									double roll = rollField < 0 ? 0.0 : D2R*Double.parseDouble(fields[rollField]);
									// With zero pitch and roll the tilt leaves x and y unchanged;
									// depth is 0 when no depth column is given.
									y = y*Math.cos(pitch) + depth*Math.sin(pitch);
									x = x*Math.cos(roll) + depth*Math.sin(roll);
									northing = -x*Math.sin(b) + y*Math.cos(b);
									easting = x*Math.cos(b) + y*Math.sin(b);
								}
								Date time = null;
								try {
									// Unlike DVID the date field is cut without padding, so a
									// shorter one throws StringIndexOutOfBoundsException and
									// prints "Bad timestamp".
									time = timeFormat.parse(fields[dateField].substring(0, timeString.length()));
									Date gpsTime = gpsTimeFormat.parse((fields[timeField] + "000").substring(0, gpsFormat.length()));
									long timeM =  (time.getTime() / MILLIS_PER_DAY) * MILLIS_PER_DAY + (gpsTime.getTime() % MILLIS_PER_DAY);
									time.setTime(timeM);
								} catch (ParseException pe) {
								} catch (StringIndexOutOfBoundsException sioobe) {
									System.err.println("Bad timestamp: " + fields[dateField] + " " + timeString + " " + fields[timeField] + " " + gpsFormat);
								}
	
								LatLong ll = new LatLong(lon, lat);
								if (utm_ == null) {
									utm_ = new UTM((int)(lon/6.0 + 31.0), lat < 0.0);
									utm_.setEllipsoid(new Ellipsoid());
								}
								GeoPoint pos = new GeoPoint();
								utm_.forward(ll, pos);
								GeoPoint up = new GeoPoint(pos.x + easting, pos.y + northing);
								utm_.inverse(up, ll);
								point = new TrackPoint(ll.x, ll.y, time);
								break;
							}
	
							case DVID_L: {
								// Lines with fewer than 22 fields, or an unparsable latitude, are
								// skipped.
								if (fields.length < 22)
									continue;
								double lat = Double.NaN;
								try {
									lat = Double.parseDouble(fields[latField]);
								} catch (NumberFormatException nfe) {
									// Lat not available, so ignore this entry
									continue;
								}
								double lon = Double.parseDouble(fields[lonField]);
								double head = Double.parseDouble(fields[headField]);
								// An unparsable time here throws ParseException to the per-line
								// handler, which prints it and writes nothing for the line.
								Date gpsTime = gpsTimeFormat.parse((fields[timeField] + "000").substring(0, gpsFormat.length()));
								// The day comes from the date column, as for DVID; without one the
								// time of day alone is kept.
								try {
									Date date = timeFormat.parse((fields[dateField] + "000").substring(0, timeString.length()));
									gpsTime.setTime((date.getTime() / MILLIS_PER_DAY) * MILLIS_PER_DAY + (gpsTime.getTime() % MILLIS_PER_DAY));
								} catch (ParseException pe) {
								} catch (StringIndexOutOfBoundsException sioobe) {
									System.err.println("Bad timestamp: " + fields[dateField] + " " + timeString + " " + fields[timeField] + " " + gpsFormat);
								}
								
								TrackPoint ship = new TrackPoint(lon, lat, gpsTime);
								double depth = Double.parseDouble(fields[pressField]) * PRESSURE_TO_DEPTH;
								double wire = Double.parseDouble(fields[wireField]);
								// Layback range: horizontal span of the wire from its length and
								// the depth, scaled by catenery, plus wireZero. Example: wire 100,
								// depth 60, catenery 0.9 and wireZero 5 give 5 + 0.9*80 = 77. When
								// depth is not between 0 and the wire length only wireZero is
								// used.
								double range = wireZero + catenery * (depth < wire && 0.0 < depth ? Math.sqrt(wire*wire - depth*depth) : 0.0);
								double headr = head*D2R;
								if (utm_ == null) {
								    utm_ = new UTM((int)(lon/6.0 + 31.0), lat < 0.0);
								    utm_.setEllipsoid(new Ellipsoid());
								}
								GeoPoint pos = new GeoPoint();
								utm_.forward(ship, pos);
								// On the first fix the body is placed range behind the ship along
								// the reversed heading.
								if (prev == null) {
								    LatLong start = Coordinate.shift(ship, -range*Math.sin(headr), -range*Math.cos(headr));
								    prev = new GeoPoint();
								    utm_.forward(start, prev);
								}
								// The tow bearing is from the ship to the previous body position,
								// so the body trails along the ship's path rather than straight
								// astern.
								double east = prev.x - pos.x;
								double north = prev.y - pos.y;
								headr = Math.atan2(east, north);
								if (Double.isNaN(headr))
								    headr = 0.0;
								
								// If the previous body position is nearer than range, range
								// shrinks to that distance and the body stays where it was instead
								// of being pushed out.
								double dist2 = east*east + north*north;
								if (dist2 < range*range)
								    range = Math.sqrt(dist2);
								GeoPoint up;
								if (across == 0.0)
								    up = new GeoPoint(pos.x + range*Math.sin(headr),
										      pos.y + range*Math.cos(headr));
								else {
								    // across moves the body 90 degrees clockwise from the tow
								    // bearing: with the body due north of the ship, headr 0, a
								    // positive across shifts it east.
								    up = new GeoPoint(pos.x + across*Math.cos(headr) + range*Math.sin(headr),
										      pos.y - across*Math.sin(headr) + range*Math.cos(headr));
								}
								if (Double.isNaN(up.x))
								    headr = 0.0;
								// The output point is built from the ship fix, time and heading,
								// then utm_.inverse writes the body position into it, as with ll
								// above; prev keeps the body for the next line.
								point = new TrackPoint(ship, gpsTime, head);
								utm_.inverse(up, point);
								
								prev = up;
								break;
							}

						    case CSV_L:
						    case CSV_LC:
						    	try {
									double lat = Double.parseDouble(fields[latField]);
									double lon = Double.parseDouble(fields[lonField]);
									if (gpslat) lat = - (int) (lat/100) - (lat % 100)/60.0;
									if (gpslon) lon = (int) (lon/100) + (lon % 100)/60.0;
									String dateTime = " ";
									if (dateField >= 0)
									    dateTime = fields[dateField].trim() + " ";
									
									if (timeField >= 0)
									    dateTime += fields[timeField];

									dateTime = dateTime.trim();
									Date time = null;
									
									try {
										time = timeFormat.parse(dateTime);
									} catch (ParseException pe) {
										
									}

									TrackPoint ship = new TrackPoint(lon, lat, time);
									double depth = Double.parseDouble(fields[pressField]) * PRESSURE_TO_DEPTH;
									double wire = Double.parseDouble(fields[wireField]);
									// The wire reading's sign is dropped before the range is
									// found.
									if (wire < 0.0)
									    wire = -wire;
									double range = wireZero + catenery * (depth < wire && 0.0 < depth ? Math.sqrt(wire*wire - depth*depth) : 0.0);
									// Without a heading column head stays NaN, so the first body
									// position is the ship itself.
									double head = Double.NaN;
									if (headField >= 0)
									    head = Double.parseDouble(fields[headField]);
									double headr = head*D2R;
									if (utm_ == null) {
									    utm_ = new UTM((int)(lon/6.0 + 31.0), lat < 0.0);
									    utm_.setEllipsoid(new Ellipsoid());
									}
									GeoPoint pos = new GeoPoint();
									utm_.forward(ship, pos);
									if (prev == null) {
									    prev = new GeoPoint();
									    if (Double.isNaN(headr))
									        utm_.forward(ship, prev);
									    else {
									        LatLong start = Coordinate.shift(ship, -range*Math.sin(headr), -range*Math.cos(headr));
									        utm_.forward(start, prev);
									    }
									}
									// Seconds the towed body has drifted with the current since the last fix
									double driftTime = 0.0;
									// Drift applies only with a current and two timed fixes; 10 s
									// at 0.5 m/s towards 90 degrees moves the previous body
									// position 5 east before the tow bearing is found.
									if (current != 0.0 && lasttime != null && time != null)
									    driftTime = (time.getTime() - lasttime.getTime())*0.001;
									// Untimed lines leave lasttime alone, so the next interval
									// reaches back to the last timed fix.
									if (time != null)
									    lasttime = time;
									double east = prev.x + currX*driftTime - pos.x;
									double north = prev.y + currY*driftTime - pos.y;
									headr = Math.atan2(east, north);
									if (Double.isNaN(headr))
									    headr = 0.0;

									double dist2 = east*east + north*north;
									if (dist2 < range*range)
									    range = Math.sqrt(dist2);
									GeoPoint up;
									if (across == 0.0)
									    up = new GeoPoint(pos.x + range*Math.sin(headr),
											      pos.y + range*Math.cos(headr));
									else {
									    up = new GeoPoint(pos.x + across*Math.cos(headr) + range*Math.sin(headr),
											      pos.y - across*Math.sin(headr) + range*Math.cos(headr));
									}
									if (Double.isNaN(up.x))
									    headr = 0.0;
									point = new TrackPoint(ship, time, head);
									utm_.inverse(up, point);

									prev = up;
								} catch (RuntimeException re) {
									System.err.println("Skipping line: " + line);
									re.printStackTrace();
									continue;
								}
								break;
		
				    	default:
				    		// Other input codes, including 0, 1, 2 and SVID_L, are parsed by
				    		// TrackPoint from the line and the format code.
				    		point = new TrackPoint(line, inFormat);
				    		break;
				    	}
						// The computed position replaces the chosen columns and the split fields
						// are written back joined by commas; interpolation is not applied here.
						if (outFormat == CSV_LL) {
							fields[llonField] = llFormat.format(point.getLongitude());
							fields[llatField] = llFormat.format(point.getLatitude());
							out.print(fields[0]);
							for (int i=1; i<fields.length; i++) {
								out.print(',');
								out.print(fields[i]);
							}
							out.println();
						} else {
							Date pointDate = point.getTime();
							if (interpolate) {
								// The first point, or one following an untimed last, becomes last;
								// later untimed points are written without moving last.
								if ((last == null) || (last.getTime() == null))
									last = point;
								else if (pointDate != null) {
									long lastTime = last.getTime().getTime();
									long pointTime = pointDate.getTime();
									// Assume that time is in msec and we want to
									// interpolate between important points
									for (long t=lastTime+1000; t<pointTime - pointTime%1000; t+=1000) {
										double weight = (t - lastTime)/(double)(pointTime - lastTime); 
										TrackPoint mid = new TrackPoint(last.x + weight*(point.x - last.x),
												last.y + weight*(point.y - last.y), new Date(t));
										out.println(mid.toString(outFormat));
									}
									last = point;
								}
							}
							out.println(point.toString(outFormat));
						}
				    } catch (ParseException pe) {
				    	// Parse and number errors from any format print a stack trace and skip the
				    	// line; other runtime exceptions are not caught here.
				    	pe.printStackTrace();
				    } catch (NumberFormatException nfe) {
				    	nfe.printStackTrace();
				    }
		    	}
		    }
		} catch (IOException ioe) {
			// A failure opening or reading a file ends the conversion after printing the stack
			// trace.
			ioe.printStackTrace();
		}
	}

}
