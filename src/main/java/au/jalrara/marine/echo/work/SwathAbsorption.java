/*
 * Builds and writes one absorption profile per swath, taking its position and time as the midpoint
 * of the swath's start and end. Arguments are handled strictly left to right, and each non-option
 * argument is processed at once, so options affect only the swath files that follow them. If no
 * climatology has been given with -c when the first swath is reached, the default climatology file
 * is opened. Output goes to the -o name if set, otherwise to the swath's string form plus the
 * extension; with -o, every swath writes to the same name.
 */
package au.jalrara.marine.echo.work;

import au.jalrara.marine.echo.climatology.Climatology;
import au.jalrara.marine.echo.climatology.ClimatologyProfile;
import au.jalrara.marine.echo.data.SwathInfo;
import au.jalrara.marine.util.TrackPoint;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * SwathAbsorption - Generate a set of Absorption profiles along the
 * path of a swath.
 */
public class SwathAbsorption
{
  /**
   * SwathAbsorption.main
   * 
   *   -c climatology - name of the climatology file
   *   -f formula - Francois|Doonan
   *   -o outfile - name of the output file
   *   -p pH - pH value
   *   -q frequency - frequency
   *   -x extension - extension of the output file
   *   file(s) - Swath to generate profiles for
   *
   * @param args
   */
  public static void main( String[] args )
  {
    if(args.length == 0)
    {
      usage();
      return;
    }
    
    int argcount = 0;
    Climatology clim = null;
    String outfile = null;
    String extn = ".prf";
    double frequency = 31.5;
    double pH = 8.0;
    // Formula codes used below: 3 for Francois, 4 for Doonan, which is the default.
    int formula = 4;
    SwathInfo[] swaths = null;
    
    while( argcount < args.length)
    {
      String arg = args[argcount++];
      if( "-c".equalsIgnoreCase(arg))
      {
        try
        {
          // If opening fails, clim keeps its previous value; if that is null, the default file is
          // opened at the first swath.
          clim = new Climatology( args[argcount++]);
        }
        catch (IOException e)
        {
          System.err.println("Can't open climatology");
          e.printStackTrace();
        }
      }
      else if( "-f".equalsIgnoreCase(arg))
      {
        // Only the first letter is checked, so any value not starting with f or d leaves the
        // formula unchanged.
        arg = args[argcount++];
        if( arg.startsWith("f") || arg.startsWith("F"))
          formula = 3;
        if( arg.startsWith("d") || arg.startsWith("D"))
          formula = 4;
      }
      else if( "-o".equalsIgnoreCase(arg))
      {
        outfile = args[argcount++];
      }
      else if( "-p".equalsIgnoreCase(arg))
      {
        // A non-numeric value throws NumberFormatException out of main; the same holds for -q.
        pH = Double.parseDouble(args[argcount++]);
      }
      else if( "-q".equalsIgnoreCase(arg))
      {
        frequency = Double.parseDouble(args[argcount++]);
      }
      else if( "-x".equalsIgnoreCase(arg))
      {
        extn = args[argcount++];
      }
      else
      {
        try
        {
          // Every argument that is not an option is treated as a swath file and processed
          // immediately with the settings read so far.
          swaths = SwathInfo.getInfo( new File(arg), true);
        }
        catch (InterruptedException e)
        {
          System.err.println("Processing interrupted");
          return;
        }
        
        for ( SwathInfo swath : swaths )
        {
          if(clim == null)
          {
            try
            {
              clim = new Climatology("woa98Climatology.nc");
            }
            catch (IOException e)
            {
              System.err.println("Can't open climatology");
              e.printStackTrace();
              return;
            }
          }
          
          TrackPoint start = swath.getStart();
          TrackPoint end = swath.getEnd();
          
          // A missing start, or one at longitude exactly 0.0, falls back to the end point, so the
          // profile is taken at the end. If end is null, nothing is written for that swath.
          if(start == null || 0.0 == start.x)
            start = end;
          
          if(end != null)
          {
            double lon = (start.x+end.x) * 0.5;
            double lat = (start.y+end.y) * 0.5;
            
            // Averages the two times in milliseconds, e.g. 1000 and 3000 give 2000; >>> 1 halves
            // the sum as an unsigned value.
            Date date = new Date( ((start.getTime().getTime()+
                end.getTime().getTime()) >>> 1));
            
            try
            {
              ClimatologyProfile profile = new ClimatologyProfile(clim, 
                  lat, lon, date, formula, frequency, pH);
              
              String out = ((outfile == null) ? (swath + extn) : outfile);
              
              profile.writeProfile(out);
            }
            catch (IndexOutOfBoundsException e)
            {
              e.printStackTrace();
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }
  
  private static void usage()
  {
    System.out.println( "Usage: java " +
        SwathAbsorption.class.getCanonicalName()
        + "\n\t[-c climatology] [-f FRANCOIS|DOONAN] [-o outfilename] "
        + "\n\t[-p pH] [-q frequency] [-x file.extension] swathfile..."
    );
  }

}
