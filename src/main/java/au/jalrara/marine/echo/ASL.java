/*
 * Converts a set of .sv.csv files into ES60-style raw output files. The configuration comes from
 * an XML file, or is built from the CSV file names when no XML is found or it fails to parse. The
 * main loop repeatedly picks the earliest pending timestamp across all CSV readers and writes one
 * record for each reader at that time. A new output file, with a configuration header stamped at
 * its first time, starts whenever the timeline breaks.
 */
package au.jalrara.marine.echo;

import au.jalrara.marine.echo.asl.CSVReader;
import au.jalrara.marine.echo.asl.Config;
import au.jalrara.marine.echo.asl.Raw;
import au.jalrara.marine.echo.data.es60.ES60CON;
import au.jalrara.marine.echo.data.es60.ES60RAW0;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ASL {
	/**
	 * Value in milliseconds (600000 ms is 10 minutes). A reader whose next timestamp is earlier
	 * than the last written time, or at least this far after it, is left out of the current file.
	 */
	public static final long MAX_JUMP=600000;
	
	public static void usage () {
		System.out.println("usage: ASL config [indir] [outdir]");
	}

	public static void main(String[] args) {
		ES60CON con=null;
		if (args.length==0) usage();
		File confile=null,indir=null,outdir=null;
		if (args.length>0) {
			confile=new File(args[0]);
			if (!confile.isFile())
				confile=null;
		}
		indir=new File(args.length>1?args[1]:".");
		if (!indir.isDirectory()) {
			System.err.println("Can't find input directory "+indir.getPath());
			System.exit(1);
		}
		outdir=new File(args.length>2?args[2]:".");
		if (!outdir.isDirectory()) {
			System.err.println("Can't find output directory "+outdir.getPath());
			System.exit(1);
		}
		if (confile==null) {
			FilenameFilter xmlfilter=new FilenameFilter() {
				public boolean accept(File dir,String name) {
					return name.toLowerCase().endsWith(".xml");
				}
			};
			File[] xml=indir.listFiles(xmlfilter);
			// Takes the first match, and listFiles returns files in no guaranteed order, so with
			// several XML files the choice is unspecified.
			if (xml.length>0) confile=xml[0];
		}
		FilenameFilter svcsvfilter=new FilenameFilter() {
			public boolean accept(File dir,String name) {
				return name.toLowerCase().endsWith(".sv.csv");
			}
		};
		File[] csv=indir.listFiles(svcsvfilter);
		
		// read configuration
		con=getConfig(confile,csv);
		// read pitch and roll
		CSVReader pitch=null;
		CSVReader roll=null;
		try { pitch=new CSVReader(new File("55038_Y.pitch.csv")); 
		} catch (IOException e) {}
		try { roll=new CSVReader(new File("55038_X.roll.csv"));
		} catch (IOException e) {}
		// open all sv.csv files
		CSVReader[] sv=new CSVReader[csv.length];
		for (int i=0; i<sv.length; i++) {
			try { sv[i]=new CSVReader(csv[i]); }
			catch (IOException e) { e.printStackTrace(); }
		}

		// read
		Date next=null;
		Date last=null;
		DataOutputStream out=null;
		for(;;) {
			next=null;
			for (int i=0; i<sv.length; i++) {
				Date time=sv[i]==null?null:sv[i].getTimestamp();
				if (time==null) continue;
				// Example: with last at 12:00:00, a row at 12:09:59 is kept, while rows at
				// 12:10:00 or 11:59:59 wait for a later file.
				if (last!=null && (last.compareTo(time) > 0 || time.getTime()-last.getTime()>=MAX_JUMP)) // huge time jump
					continue; // filter out
				// Among the remaining readers, the earliest timestamp is taken as the next one to
				// write.
				if (next==null) next=time;
				else if (next.compareTo(time)>0) next=time;
			}
			// Reached when every reader is exhausted or filtered. If a file is open, clearing last
			// lets the filtered readers start a fresh file on the next pass. Otherwise nothing
			// remains and the loop ends.
			if (next==null) {
				if (last==null) break; // finish if nothing left to do
				// otherwise reset last so the next pass starts a new file
				last=null;
				continue;
			}
			if (last==null) {
				// The output file name encodes the first record time in GMT.
				DateFormat form=new SimpleDateFormat("'L0000-D'yyyyMMdd'-T'HHmmss'-ASL.raw'");
				form.setTimeZone(new SimpleTimeZone(0,"GMT"));
				String name=form.format(next);
				try {
					if (out!=null) out.close();
					out=new DataOutputStream(new FileOutputStream(new File(outdir,name)));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The header carries the file's first timestamp and must be written before any
				// records.
				con.setTime(next);
				try {
					con.write(out,true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			last=next;
			for (int i=0; i<sv.length; i++) {
				Date time=sv[i]==null?null:sv[i].getTimestamp();
				// Every reader sitting exactly at the chosen time contributes one record, numbered
				// i+1 starting at 1. The Raw record is built from the current row before next()
				// advances the reader.
				if (next.equals(time)) {
					try {
						ES60RAW0 raw=new Raw(sv[i],con,i+1);
						sv[i].next();
						raw.write(out,true);
					} catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
		try {
			if (out!=null) out.close();
		} catch (IOException e) { e.printStackTrace(); }
	}

	private static ES60CON getConfig(File name,File[]csv) {
		ES60CON retval=null;
		if (name!=null) try {
			retval=new Config(name);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// Fallback when there is no config file or it could not be parsed. Each CSV file gets one
		// channel, in the same order as the readers.
		if (retval==null) {
			double[] freqs=new double[csv.length];
			for (int i=0; i<csv.length; i++) {
				String fname=csv[i].getName();
				// Characters 9 to 11 of the file name are read as kHz and scaled to Hz, so "038"
				// gives 38000.
				freqs[i]=1000*Double.parseDouble(fname.substring(9,12));
			}
			retval=new Config(freqs);
		}
		return retval;
	}

}
