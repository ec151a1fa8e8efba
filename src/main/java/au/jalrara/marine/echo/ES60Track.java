/*
 * Command-line tool that reads ES60 data files and prints their NMEA records as delimited text,
 * one line per record. main walks the arguments left to right, updating the switch settings as it
 * goes. It calls process on each file, or on each entry of a directory, as soon as that file is
 * met, so a switch affects only the files named after it. process reads records until end of file
 * and filters them by sentence type and by time resolution. It prints to the shared output stream,
 * which main flushes at the end.
 */
package au.jalrara.marine.echo;

import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.ES60NMEA;
import au.jalrara.marine.echo.data.es60.ES60Record;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

public class ES60Track {

	/**
	 * Selector values for the process argument; ALL prints every NMEA record, and the others print
	 * one sentence type each.
	 */
	public static final int ALL = 0;

	public static final int GLL = 1;

	public static final int GGA = 2;

	public static final int RMC = 3;

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err
					.println("usage: java ES60Track [-L|-G|-M] [-N] [-Rn] [-C] [-Ofilespec] infile... ");
			System.err.println("    -L - print GLL records only");
			System.err.println("    -G - print GGA records only");
			System.err.println("    -M - print RMC records only");
			System.err
					.println("    -N - print parsed and raw NMEA string");
			System.err
					.println("    -S - calculate and print approximate speed (kn)");
			System.err.println("    -Rn - time resolution: every n seconds");
			System.err.println("    -C - comma seperated (default tab)");
			System.err.println("    -Ofilespec - send output to filespec");
			System.exit(1);
		}
		// Resolution is held in milliseconds; -1 means no thinning by time.
		int resolution = -1;
		int process = ALL;
		String sep = "\t";
		boolean raw = false;
		boolean speed = false;
		PrintStream out = System.out;
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {
				String arg = args[i].toUpperCase();
				// Several switches may share one argument, e.g. -CN. When L, G or M appear more
				// than once, the last one wins.
				for (int j = 1; j < arg.length(); j++) {
					char swtch = arg.charAt(j);
					if ('C' == swtch) {
						sep = ",";
					}
					if ('L' == swtch) {
						process = GLL;
					}
					if ('G' == swtch) {
						process = GGA;
					}
					if ('M' == swtch) {
						process = RMC;
					}
					if ('N' == swtch) {
						raw = true;
					}
					if ('S' == swtch) {
						speed = true;
					}
					if ('R' == swtch) {
						try {
							// The rest of the argument is read as seconds, so -R5 gives 5000 ms.
							// The break ends the scan because those digits are not switches. If
							// parsing fails, the remaining characters are still scanned as
							// switches.
							resolution = 1000 * Integer.parseInt(arg.substring(j + 1));
							break;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if ('O' == swtch) {
						try {
							// The file name comes from the original argument rather than the
							// upper-cased copy, so its case is kept. The break stops the name's
							// letters being read as switches.
							out = new PrintStream(
									new BufferedOutputStream(
											new FileOutputStream(args[i].substring(j + 1))));
							break;
						} catch (IOException ioe) {
							ioe.printStackTrace();
							System.exit(1);
						}
					}
				}
			} else {
				File inFile = new File(args[i]);
				if (inFile.isFile()) {
					process(inFile, out, resolution, sep, process, raw, speed);
				} else if (inFile.isDirectory()) {
					// Only the directory's direct entries are passed on, each with the settings
					// current at this point.
					File [] file = inFile.listFiles();
					for (int j = 0; j <file.length; j++) {
						process(file[j], out, resolution, sep, process, raw, speed);
					}
				} else {
					System.err.println("Can't find file: "+inFile);
				}
			}
		}
		// With -O the stream is buffered, so this flush writes out whatever is still held.
		out.flush();
	}

	public static void process(File inFile, PrintStream out, int resolution,
			String sep, int process, boolean raw, boolean speed) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(new SimpleTimeZone(0, "GMT"));
		try {
			ES60File esFile = new ES60File(inFile);
			String filename = inFile.getName();
			try {
				// Time of the last printed record, snapped down to a multiple of the resolution;
				// starting at zero lets the first record through.
				long time = 0;
				ES60Record rec = null;
				for (;;) {
					rec = esFile.read();
					if (rec instanceof ES60NMEA) {
						ES60NMEA nmea = (ES60NMEA) rec;
						long recTime = rec.getTime().getTime();
						// Example with -R5: a record at 12,345 ms is printed and time becomes
						// 10,000, so the next record printed must be at or after 15,000 ms.
						if (resolution < 0
								|| time + resolution <= recTime) {
							boolean output = true;
							// sentence ids are the three ASCII characters packed into an int
							switch (process) {
							case GLL:
								if (nmea.getSentence() == 4672588) { // "GLL"
									out.println(nmea.toCSVString(sep,
											raw, speed));
								} else {
									output = false;
								}
								break;
							case GGA:
								if (nmea.getSentence() == 4671297) { // "GGA"
									out.println(nmea.toCSVString(sep,
											raw, speed));
								} else {
									output = false;
								}
								break;
							case RMC:
								if (nmea.getSentence() == 5393731) { // "RMC"
									out.println(nmea.toCSVString(sep,
											raw, speed));
								} else {
									output = false;
								}
								break;
							default:
								if (raw) {
									out.println(nmea.toCSVString(sep,
											raw, speed));
								} else {
									out.println(filename
											+ sep
											+ format
													.format(rec.getTime())
											+ sep + rec.toString());
								}
								;
							}
							// Only printed records advance the time, so sentences rejected by the
							// type filter don't use up a time slot.
							if (output && resolution > 1) {
								time = recTime
										- (recTime % resolution);
							} else if (output) {
								time = recTime;
							}
						}
					}
				}
			} catch (EOFException e) {
				// Running off the end of the file is the normal way out of the read loop.
				esFile.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
