/*
 * Reads a MIF file, takes its line with the most points, and reports, for each input point, how
 * far along that line its nearest vertex lies. Cumulative distances are computed once, vertex by
 * vertex from the first vertex. Input lines come from an optional file or from standard input, as
 * "lon lat" or, with -4, as a west east north south box whose centre is used. Each input line is
 * echoed with the distance appended, truncated to whole units.
 */
package au.jalrara.marine.echo.work;

import au.jalrara.marine.dataview.loaders.MIFLine;
import au.jalrara.marine.util.Coordinate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RibbonPlot
{
  public static void main( String[] args )
  {
    int arg=0;
    boolean latLon = true;

    if(args.length < 1)
    {
      System.err.println("usage: RibbonPlot miffile { xyfile | -4 wesnfile }");
      System.exit(0);
    }

    // The first argument is always the MIF file; arg is advanced so that args[arg-1] names it in
    // the error message.
    MIFLine[] lines = MIFLine.read( new File( args[arg++]));

    if(lines == null)
    {
      System.err.print("Couldn't read MIF file: ");
      System.err.println(args[arg-1]);
      System.exit(1);
    }

    // Use the line with the most points
    int line = 0;

    // The strict comparison keeps the earliest line when several share the largest point count.
    for(int i=1; i < lines.length; i++)
    {
      if(lines[line].npoints < lines[i].npoints)
        line = i;
    }

    // Switches must follow the MIF file; only -4 is recognised, and any other switch is consumed
    // and ignored.
    while( arg < args.length && args[arg].startsWith("-"))
    {
      String swtch = args[arg++];
      if( "-4".equals(swtch))
      {
        latLon = false;
      }
    }
    int n = lines[line].npoints;
    double[] x = lines[line].xpoints;
    double[] y = lines[line].ypoints;
    double[] dist = new double[n];
    // dist[0] stays 0, so dist[i] is the distance along the line from the first vertex to vertex
    // i.
    for(int i=1; i < n; i++)
    {
      dist[i] = dist[i-1] + Coordinate.distance(x[i-1], y[i-1], x[i], y[i]);
    }
    try
    {
      BufferedReader in;

      // Any remaining argument is read as the point file; otherwise points come from standard
      // input.
      if(arg < args.length )
      {
        in = new BufferedReader( new FileReader(new File(args[arg++])));
      }
      else
      {
        in = new BufferedReader( new InputStreamReader(System.in) );
      }

      String input;

      while( (input = in.readLine()) != null)
      {
        if( input.trim().length() == 0)
          continue;

        // Splits on each single space or comma, so two adjacent separators yield an empty field
        // that fails to parse.
        String[] fields = input.split("[ ,]");
        double lon, lat;
        int closest = 0;

        // This placeholder is printed when there are too few fields or a field is not a number.
        String retval = "distance";

        try
        {
          if( latLon )
          {
            lon = Double.parseDouble(fields[0]);
            lat = Double.parseDouble(fields[1]);
          }
          else
          {
            double west = Double.parseDouble(fields[0]);
            double east = Double.parseDouble(fields[1]);
            double north = Double.parseDouble(fields[2]);
            double south = Double.parseDouble(fields[3]);
            lat = (north + south)/2.0;
            lon = (west + east)/2.0;
          }

          // A linear scan over every vertex; on ties the earlier vertex wins.
          double distance = Coordinate.distance(x[0], y[0], lon, lat);
          for(int i=1; i < n; i++)
          {
            double d = Coordinate.distance( x[i], y[i], lon, lat);
            if( d < distance)
            {
              closest = i;
              distance = d;
            }
          }

          // The cast truncates, e.g. 1234.9 becomes "1234".
          retval = Integer.toString((int) dist[closest]);
        }
        catch(NumberFormatException e) {}
        catch(ArrayIndexOutOfBoundsException e) {}

        System.out.println(input + ' ' + retval);
      }
    }

    catch (FileNotFoundException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }
  }
}
