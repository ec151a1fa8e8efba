/*
 * Reads a data file of longitude/latitude lines into memory, then for each line of a locations
 * file writes every data line whose point lies within the given distance in meters of that
 * location, or, with -L, of the segment from it to a second point on the same line. Data
 * coordinates are parsed once into parallel arrays and scanned again for each location. Each
 * location converts degree offsets to local meters using scale factors taken at its own latitude.
 * A bounding rectangle in degrees rejects most points before the squared-distance test. Output
 * goes to one file per location in the chosen directory, or to standard output when the directory
 * is '-'.
 */
package au.jalrara.marine.echo.work;

import au.jalrara.dmpl.geom.GeometryUtilities;
import au.jalrara.marine.util.Coordinate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CloseData {
    
	 /**
     * Read a file into memory and search for lines near the locations in infile
     */
	public static void main(String[] args) {
	    if (args.length < 3) {
	        System.out.println("Usage: java "+CloseData.class.getName()+" [-L] locations data distance [directory [-P]]");
	        System.out.println("    locations - file of longitude latitude x points");
	        System.out.println("    data - file of long lat data points");
	        System.out.println("    distance - distance in meters (a number)");
	        System.out.println("    directory - directory to write output files (default .) '-' for stdout");
	        System.out.println("    -P - prepend each line of the output with the location and distance from location");
	        System.out.println("For each line of 'locations' a file directory/longitude_latitude_distance will be written");
	        System.out.println("containing each line of data where (long,lat) is within distance of (logitude,latitude)");
	        System.out.println("for example:  java "+CloseData.class.getName()+" op96.csv op96_closedata.xyzbgo 20 op96");
	        System.exit(0);
	    }
	    boolean lineSegment = false;
	    int arg = 0;
	    // The optional -L flag is only recognised as the first argument; it makes each location
	    // line carry an end longitude and latitude after the start point.
	    if (args[arg].equalsIgnoreCase("-L")) {
	        lineSegment = true;
	        arg++;
	    }
	    File loc = new File(args[arg++]);
	    if (!loc.isFile()) {
	        System.err.println("Can't find file" + loc.getPath());
	        System.exit(1);
	    }
        File data = new File(args[arg++]);
        if (!data.isFile()) {
            System.err.println("Can't find file" + data.getPath());
            System.exit(1);
        }
        double distance = Double.parseDouble(args[arg++]);
        // Comparing squared distances avoids a square root per point; for example, 20 m gives a
        // threshold of 400.
        double d2 = distance * distance;
        boolean stdout = false;
        File dir = new File(".");
        if (args.length > arg) {
            if ("-".equals(args[arg])) stdout = true; else {
                dir = new File(args[arg]);
                if ( !dir.isDirectory() && !dir.mkdirs()) {
                    System.err.println("Can't create directory " + dir.getPath());
                    System.exit(1);
                }
            }
        }
        // The increment happens even when no directory was given, so -P is only looked for in the
        // fifth position, and a directory or '-' must come before it.
        arg++;
        boolean prepend = args.length > arg && "-P".equalsIgnoreCase(args[arg++]);
        
        // read in data
        List<Double> latitude = new ArrayList<Double>();
        List<Double> longitude = new ArrayList<Double>();
        List<String> text = new ArrayList<String>();

        try {
            BufferedReader in = new BufferedReader(new FileReader(data));
            String line;
            // Each line is parsed on its own: a line with fewer than two tokens or a non-numeric
            // field throws, is printed and skipped, and the other lines are still read; the whole
            // original line is kept for output.
            while ((line=in.readLine()) != null) try {
                StringTokenizer tokens = new StringTokenizer(line, "\t ,");
                double lon = Double.parseDouble(tokens.nextToken());
                double lat = Double.parseDouble(tokens.nextToken());
                latitude.add(lat);
                longitude.add(lon);
                text.add(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            in.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Unboxed copies keep the inner loop, which runs once per location over every data point,
        // on primitive arrays.
        double dlat[] = new double[latitude.size()];
        double dlon[] = new double[dlat.length];
        for (int i=0; i<dlat.length; i++) {
            dlat[i] = latitude.get(i); 
            dlon[i] = longitude.get(i);
        }
        
        PrintWriter out = new PrintWriter(System.out);
        try {
            BufferedReader in = new BufferedReader(new FileReader(loc));
            String line;
            while ((line=in.readLine()) != null) try {
                StringTokenizer tokens = new StringTokenizer(line, "\t ,");
                // The raw tokens are kept as strings so that output file names and prepended
                // columns reproduce the input text exactly.
                final String ln = tokens.nextToken();
                final String lt = tokens.nextToken();
                String lne = "";
                String lte = "";
                double lon = Double.parseDouble(ln);
                double lat = Double.parseDouble(lt);
                double northEnd = 0d;
                double eastEnd = 0d;
                double westBnd = 0d;
                double eastBnd = 0d;
                double southBnd = 0d;
                double northBnd = 0d;

                if (!stdout) {
                    // The distance is concatenated as a double, so locations 147.5 and -42.1 with
                    // distance 20 give the file name 147.5_-42.1_20.0.
                    File output = new File(dir, ln+"_"+lt+"_"+distance);
                    out = new PrintWriter(output);
                }
                
                // These are used as meters per degree at this latitude: a degree difference
                // multiplied by them gives a northing or easting in meters.
                double mlat = 1.0 / Coordinate.m2deglatitude(lat);
                double mlon = 1.0 / Coordinate.m2deglongitude(lat);
                if (lineSegment) {
                    lne = tokens.nextToken();
                    lte = tokens.nextToken();
                    double lonEnd = Double.parseDouble(lne);
                    double latEnd = Double.parseDouble(lte);
                    eastEnd = (lonEnd - lon)*mlon;
                    northEnd = (latEnd - lat)*mlat;
                    // The segment end widens the box only on the side it points to. For example,
                    // an end 30 m east and 10 m south gives eastBnd 30 and southBnd -10, while
                    // west and north stay 0.
                    if (eastEnd > 0d) eastBnd = eastEnd; else westBnd = eastEnd;
                    if (northEnd > 0d) northBnd = northEnd; else southBnd = northEnd;
                }
                // The meter bounds, padded by the distance on every side, are converted back to
                // degrees around the location; without -L this gives a box of plus or minus the
                // distance.
                westBnd = lon + (westBnd-distance)/mlon;
                eastBnd = lon + (eastBnd+distance)/mlon;
                southBnd = lat + (southBnd-distance)/mlat;
                northBnd = lat + (northBnd+distance)/mlat;
                
                for (int i=0; i<dlat.length; i++) {
                    // Strict comparisons; a point exactly on the box edge is rejected, though it
                    // would also fail the strict distance test.
                    if ( // simple rectangle
                        westBnd < dlon[i] && dlon[i] < eastBnd &&
                        southBnd < dlat[i] && dlat[i] < northBnd ) {
                        
                        double easting = (dlon[i] - lon)*mlon;
                        double northing = (dlat[i] - lat)*mlat;
                        double dist2;
                        // A zero offset, either without -L or when the end equals the start, means
                        // a plain point distance. Otherwise the segment runs from the location at
                        // the origin to the end point, all in local meters.
                        if (eastEnd == 0d && northEnd == 0d) {
                            dist2 = easting*easting + northing*northing;
                        } else {
                            dist2 = GeometryUtilities.distanceOfflineSquared(0d, 0d, eastEnd, northEnd, easting, northing);
                        }
                        
                        if (dist2 < d2) {
                            // Prepended columns are the location tokens, the end tokens when -L is
                            // set, then the actual distance in meters, all tab separated.
                            if (prepend) out.print(ln + "\t" + lt + "\t" + (lineSegment ? (lne + "\t" + lte + "\t") : "") + Math.sqrt(dist2) + "\t");
                            out.println(text.get(i));
                        }
                    }
                }
                // keep stdout open for the following locations
                if (stdout) out.flush(); else out.close();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            in.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
	}

}
