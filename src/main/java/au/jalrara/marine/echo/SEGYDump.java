/*
 * Prints the traces of SEG-Y files as tab-separated text on standard output, one row per trace
 * under a single header row. Arguments are handled in order. -L, in any case, makes later files
 * break their sample list every 100 samples, and other options are ignored. Each other argument is
 * read as a file until end of file.
 */
package au.jalrara.marine.echo;

import au.jalrara.marine.echo.data.segy.SEGYFile;
import au.jalrara.marine.echo.data.segy.SEGYTrace;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class SEGYDump
{
   public static void main(String[] args)
   {
      boolean breakLines = false;

      System.out.println("Longitude\tLatitude\tTrace_No.\tDelay(us)\t" +
	    "Sample_interval(us)\tMinRange(m@1500m/s)\tMaxRange(m@1500m/s)\t" +
	    "No.samples\tsamples...");	    
      for (String arg : args)
      {
	 if (arg.startsWith("-"))
	 {
	    if ("-L".equalsIgnoreCase(arg))
	       breakLines = true;
	 }
	 else
	 {
	    try
	    {
	       SEGYFile sfile = new SEGYFile(new File(arg));
	       sfile.open();

	       // The loop ends when read throws. EOFException closes out the file quietly, and other
	       // IO errors print a trace and move on to the next argument.
	       for (;;)
	       {
		  SEGYTrace trace = sfile.read();

		  System.out.print(trace.getLongitude());
		  System.out.print('\t');
		  System.out.print(trace.getLatitude());
		  System.out.print('\t');
		  System.out.print(trace.getTraceNo());
		  System.out.print('\t');
		  System.out.print(trace.getDelay());
		  System.out.print('\t');
		  System.out.print(trace.getInterval());
		  System.out.print('\t');
		  System.out.print(trace.getMinRange());
		  System.out.print('\t');
		  System.out.print(trace.getMaxRange());
		  System.out.print('\t');

		  double[] samples = trace.getSamples();
		  System.out.print(samples.length);
		  System.out.print('\t');
		  for (int sampleIndex = 0; sampleIndex < samples.length;
			sampleIndex++)
		  {
		     // The break also comes before sample 0, so 250 samples give lines of 100, 100 and 50.
		     if (breakLines)
			if (sampleIndex % 100 == 0)
			   System.out.println();
		     System.out.print(samples[sampleIndex]);
		     System.out.print('\t');
		  }
		  System.out.println();
	       }
	    }
	    catch (EOFException eofe)
	    { ; }
	    catch (IOException ioe)
	    { ioe.printStackTrace(); }
	 }
      }
   }
}
