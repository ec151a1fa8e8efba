/*
 * Reads a binary file made of a fixed 256-byte header, then a table of int record offsets, then a
 * run of records decoded by DataRecord. open parses the header and leaves the file pointer on the
 * first record, so read can walk the records in order. readIndex loads the offset table, which
 * read(int) and the time searches use to jump to a record. When the file is missing, open looks in
 * a shared static alternative directory and its tree before asking the user with a file chooser.
 * main reads the files of a cruise in order and prints one record per time period.
 */
package au.jalrara.marine.echo.data.echo;

import au.jalrara.marine.echo.esms.Cruise;
import au.jalrara.marine.echo.esms.SubSurvey;
import au.jalrara.marine.echo.esms.Survey;
import au.jalrara.marine.util.Config;
import au.jalrara.marine.util.SelectConnection;

import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

public class DataFile {
	/**
	 * The offset table starts at this byte; the header fields read by open fill only its first 40
	 * bytes (two signature bytes, two version bytes, nine ints).
	 */
	protected static final int DF_HEADER_SIZE = 256;
	/**
	 * Upper bound on the header's index count; open resets a larger or negative count to 0, which
	 * leaves read(int) and seek with an empty table.
	 */
	protected static final int MAX_INDEX = 32767;
	/**
	 * Shared by every DataFile: open looks here for missing files and changes it to the folder the
	 * user picks, so later missing files are looked for in the same place.
	 */
	protected static File altPath__;
	protected static final Logger LOG = Logger.getLogger(DataFile.class.getName());
	protected byte versionMajor_;
	protected byte versionMinor_;
    protected int uid_;
    protected short rev_;
    protected int dtype_;
    protected Date start_;
    protected Date end_;
    protected int rowCount_;
    protected int indexSize_;
    protected int[] index_;
    protected File file_;
    protected RandomAccessFile data_;
    /**
     * No setter is shown; when true, readIndex allocates cache_ and read(int) keeps each decoded
     * record, so repeat lookups skip the disk.
     */
    protected boolean cacheData_ = false;
    protected DataRecord[] cache_;
    /**
     * Timestamps of the first and last indexed records, read lazily by seek(DateTime) and kept for
     * later calls.
     */
    protected DateTime first_;
    protected DateTime last_;

    public static void setAlternativePath(File path) {
    	altPath__ = path;
    }

    /**
     * True only for an existing regular file whose first two bytes are 'D' and 'F'; open failures,
     * I/O errors and files shorter than two bytes (read returns -1) all give false.
     */
    public static boolean isDataFile(File file) {
    	boolean retval = false;
    	if (file.isFile()) {
	    	RandomAccessFile data = null;
	    	try {
	    		try {
					data = new RandomAccessFile(file, "r");
					retval = (data.read() == 'D') && (data.read() == 'F');
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
	    	}
	    	finally {
	    		try {
					if (data != null) {
						data.close();
					}
				} catch (IOException e) {
				}
	    	}
    	}
		return retval;
	}

	public DataFile(File f) {
        file_ = f;
    }

    public void open() throws IOException {
       this.open("r");
    }

    /**
     * Depth-first: returns the first file in path accepted by the filter, otherwise the first
     * match in its subdirectories in listing order, or null when nothing matches.
     */
    protected File find(File path, final FilenameFilter filter) {
    	// listFiles returns null if path is not a readable directory; that directory is skipped.
    	File[] files = path.listFiles(filter);
    	if (files == null) return null;
    	if (files.length > 0) return files[0];
    	File[] dirs = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File d) {
				return d.isDirectory();
			}
    		
    	});
    	for (File dir : dirs) {
    		File retval = find(dir, filter);
    		if (retval != null) return retval;
    	}
    	return null;
    }
    
    public void open(String mode) throws IOException {
        // Lookup order for a missing file: the same name directly in altPath__, then anywhere
        // under altPath__'s parent, then the file chooser.
        if (!file_.isFile()) {
        	if (altPath__ != null) {
        		final String name = file_.getName();
        		File altFile = new File(altPath__, name);
        		if (altFile.isFile()) {
        			file_ = altFile;
        		}
        		else {
                	altFile = find(altPath__.getParentFile(), new FilenameFilter() {
        				@Override
        				public boolean accept(File dir, String filename) {
        					return filename.equals(name);
        				}
                	});
                	if (altFile != null) {
            			file_ = altFile;
                	}
                	
        		}
        	}
        	if (!file_.isFile()) {
		        // Offer to relocate
		    	if (altPath__ == null) altPath__ = file_.getParentFile();
		        JFileChooser chooser = new JFileChooser(altPath__);
		        System.out.println("Please locate file: " + file_.getPath());
		        chooser.setDialogTitle("Please locate file: " + file_.getName());
		        chooser.setToolTipText("Please locate file: " + file_.getPath());
		        chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
					@Override
					public String getDescription() {
						return "Data files *.dat";
					}
					@Override
					public boolean accept(File f) {
						if (f.isDirectory() || f.getName().toLowerCase().endsWith(".dat")) {
							return true;
						}
						return false;
					}        	
		        });
		        chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {
					@Override
					public String getDescription() {
						return file_.getName();
					}
					@Override
					public boolean accept(File f) {
						if (f.isDirectory() || f.getName().equals(file_.getName())) {
							return true;
						}
						return false;
					}        	
		        });
		        int returnVal = chooser.showOpenDialog(null);
		        // Keeping the chosen folder lets the next missing file be found there without
		        // another dialog.
		        if (returnVal == JFileChooser.APPROVE_OPTION) {
		        	file_ = chooser.getSelectedFile();
		        	altPath__ = file_.getParentFile();
		        }
		        else {
		        	// Cancelling ends open with FileNotFoundException, which main reports for that
		        	// file before moving on to the next.
		        	throw new FileNotFoundException(file_+" not found.");
		        }
        	}
        }
        data_ = new RandomAccessFile(file_, mode);
        // A wrong signature is only reported; parsing continues, so a file that does not start
        // with DF yields meaningless header values rather than an exception.
        if (data_.read() != 'D') System.err.println("Should start with D");
        if (data_.read() != 'F') System.err.println("Should start with DF");
        // Byte 2 holds the minor version and byte 3 the major.
        versionMinor_ = (byte)data_.read();
        versionMajor_ = (byte)data_.read();
        // From byte 4 every field is a big-endian int: uid, rev (kept as a short), type, start day
        // and time, end day and time, row count and index size, ending at byte 40.
        uid_ = data_.readInt();
        rev_ = (short) data_.readInt();
        dtype_ = data_.readInt();
        long days = data_.readInt();
        long time = data_.readInt();
        start_ = new DateTime(days, time);
        days = data_.readInt();
        time = data_.readInt();
        end_ = new DateTime(days, time);
        rowCount_ = data_.readInt();
        indexSize_ = data_.readInt();

        LOG.info(versionMajor_+"."+versionMinor_);
        LOG.info("uid:"+uid_);
        LOG.info("rev "+rev_);
        LOG.info("type "+dtype_);
        LOG.info(start_+" - "+end_);
        LOG.info("rows "+rowCount_);
        LOG.info("index "+indexSize_);
    	if ((indexSize_ < 0) || (indexSize_ > MAX_INDEX)){
    		System.err.println("Bad DataFile index size: "+indexSize_);
    		indexSize_ = 0;
    	}
        // Skips the offset table: with indexSize_ 100 the first record starts at 256 + 4*100 =
        // 656, which is where read() begins.
        data_.seek(DF_HEADER_SIZE + 4*(long)indexSize_);
    }

    /**
     * Only min(rowCount_, indexSize_) offsets are read and later slots stay 0; the file pointer
     * ends just past the last offset read, which is the first record only when all indexSize_
     * entries were read.
     */
    public void readIndex() throws IOException {
        if (data_ == null)
        	open();
        index_ = new int[indexSize_];
        if (cacheData_)
        	cache_ = new DataRecord[indexSize_];
        data_.seek(DF_HEADER_SIZE);
    	int rows = Math.min(rowCount_, indexSize_);
    	for (int i = 0; i < rows; i++) {
    		index_[i] = data_.readInt();
    	}
    }

    /**
     * Decodes the record at the current file position, which open leaves at the first record; past
     * the last record the underlying readInt throws EOFException, which main uses to end its loop.
     */
    public DataRecord read() throws IOException {
		if (data_ == null)
			open();
		return DataRecord.read(data_);
    }

	/**
	 * i must lie in 0..indexSize_-1; a cached record is returned without touching the file,
	 * otherwise the pointer moves to index_[i] and the record is decoded there.
	 */
	public DataRecord read(int i) throws IOException {
		if (index_ == null)
			readIndex();
    	if (cacheData_ && cache_[i] != null) {
    		return cache_[i];
    	}
		data_.seek(index_[i]);
		DataRecord dr = DataRecord.read(data_);
		if (cacheData_) {
			cache_[i] = dr;
		}
		return dr;
	}

    /**
     * Close the file if it is open.
     * @throws IOException
     */
    public void close() throws IOException {
        if (data_ != null)
            data_.close();
    }

    /**
     * Seeks the data record measured closest before the target time
     * @param target the DateTime sought
     * @return index of data before target, or -1 if before start and -2 if after end
     * @throws IOException
     */
    public int seek(DateTime target) throws IOException {
		if (data_ == null)
			open();
		if (index_ == null)
			readIndex();
    	// Check against the first and last records before searching
    	if (first_ == null) {
    		// Each record begins with its day int and time-of-day int, so reading just those two
    		// gives its timestamp without decoding the body.
    		data_.seek(index_[0]);
    		int day = data_.readInt();
			int sec = data_.readInt();
			first_ = new DateTime(day, sec);
    	}
    	if (first_.compareTo(target) > 0)
    		return -1;
    	if (last_ == null) {
    		// The table's final slot is taken as the last record.
    		data_.seek(index_[index_.length-1]);
    		int day = data_.readInt();
			int sec = data_.readInt();
			last_ = new DateTime(day, sec);
    	}
    	if (last_.compareTo(target) < 0)
    		return -2;
    	return seek(target, 0, index_.length-1);
    }

    // Binary search for target
	public int seek(DateTime target, int low, int hi) throws IOException {
		if (index_ == null)
			readIndex();
    	int date = target.getDays();
    	int time = target.getTimeOfDay();
		while (low+1 < hi) { // Run until we find the one to the left not the right
    		// The unsigned shift averages correctly even if low+hi overflows to a negative int.
    		int mid = (low+hi)>>>1;
    		data_.seek(index_[mid]);
    		int day = data_.readInt();
			// Days are compared first and the time-of-day int is read only on a tie, saving a read
			// on most probes.
			if (day < date) {
				low = mid;
				continue;
			}
			if (day > date) {
				hi = mid;
				continue;
			}
			// if equal, check time
			int sec = data_.readInt();
			if (sec == time) return mid;
			if (sec < time) {
				low = mid;
			}
			else {
				hi = mid;
			}
		}
		return low;
	}

    /**
     * Positional arguments are cruise, survey, datatype, channel, period in ms and maximum speed,
     * with '-' keeping the default; each argument beyond the sixth raises Config.verbosity by one,
     * so 8 arguments give verbosity 2.
     */
    public static void main(String args[]) {
    	Survey[] surveys = null;
    	int datatype = 1500;
    	int channel = -1;
    	long period = 60000;
    	double maxSpeed = 20;
    	Connection conn = null;
    	boolean parseOK = true;
    	Cruise c = null;
    	if (args.length < 1) {
    		parseOK = false;
    	}
    	else
    	try {
    		if ((args.length > 2) && (!args[2].equals("-")))
    			datatype = Integer.parseInt(args[2]);
    		if ((args.length > 3) && (!args[3].equals("-")))
    			channel = Integer.parseInt(args[3]);
    		if ((args.length > 4) && (!args[4].equals("-")))
    			period = Integer.parseInt(args[4]);
    		if ((args.length > 5) && (!args[5].equals("-")))
    			maxSpeed = Double.valueOf(args[5]);
    		if ((args.length > 6))
    			Config.verbosity = (args.length - 6); // verbose
        	// The cruise, its surveys and their data file lists all come from this database
        	// connection.
        	conn = SelectConnection.getConnection("ESMS");
	    	// Get survey(s)
	    	c = Cruise.getCruise(conn, args[0]);
	    	if (c == null) {
	    		System.out.println("Cruise "+args[0]+" not found.");
	    		parseOK = false;
	    	}
	    	else
	    	if ((args.length == 1) || (args[1].equals("-"))) {
	    		surveys = Survey.getSurveys(conn, c);
	    	}
	    	else {
	    		surveys = new Survey[1];
	    		surveys[0] = Survey.getSurvey(conn, c, args[1]);
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		parseOK = false;
    	} catch (NoClassDefFoundError ncdfe) {
    		System.out.println("Check DISPLAY environment");
    		System.exit(1);
    	} catch (Throwable t) {
    		System.out.println("Check DISPLAY environment");
    		t.printStackTrace();
    		System.exit(1);
    	}
    	if (!parseOK) {
    		System.out.println("Usage java au.jalrara.marine.echo.data.echo.DataFile cruise [survey|- [datatype|- [channel|- timegap|- [maxspeed|- [verbose...]]]]");
    		System.out.println("  Default survey '-' is all surveys in the cruise");
    		System.out.println("  datatype is an integer, default datatype '-' is 1500 - GPS data");
    		System.out.println("  channel is an integer, -1, 1, 2 or 3 (default -1)");
    		System.out.println("  timegap is an integer in milliseconds (Default 60000 = 1 minute)");
    		System.out.println("  maxspeed is in metres per second (default 20) for datatype 1500");
    		System.exit(0);
    	}
    	// last and first carry over between files and surveys, so time buckets continue across
    	// file boundaries.
    	DataRecord last = null;
    	boolean first = true;
    	for (int s = 0; s < surveys.length; s++) {
	    	if (Config.verbosity > 0) System.err.println(surveys[s].toString());
	    	File[] data = SubSurvey.getDataFiles(conn, surveys[s], datatype, channel);
	    	for (int i = 0; i < data.length; i++) {
	    		DataFile df = null;
	    		try {
		    		df = new DataFile(data[i]);
			    	if (Config.verbosity > 1) System.err.println(data[i].toString());
		    		df.open();
		    		DataRecord dr;
		    		while(true) {
		    			dr = df.read();
		    			// The very first record seeds last without being tested.
		    			if (last == null) {
		    				last = dr;
		    			}
		    			else
		    			if (dr.getLTime() == 0L) {
		    				// Do nothing for 0 times
		    			}
		    			else
		    			if ((dr instanceof DrViNavigation) && (((DrViNavigation)dr).getSpeed((DrViNavigation) last) >= maxSpeed)) { // Too fast to be sensible
		    				if (Config.verbosity > 4) System.err.println("Bad data: " + dr.toString()+" "+((DrViNavigation)dr).getSpeed((DrViNavigation) last));
		    				if (first) last = dr; // Discard first points if too fast
		    			}
		    			else
		    			if (dr.getLTime()/period != last.getLTime()/period) {
			    			System.out.println(last.toString());
			    			last = dr;
			    			first = false;
			    		}
		    			else {
			    			if (Config.verbosity > 5) System.err.println("skipped: " + dr +" "+dr.getLTime()/period+" "+last.getLTime()/period);
		    			}
		    		}
		    	} catch (EOFException eofe) {
		    	} catch (FileNotFoundException fnfe) {
		    		System.err.println("DataFile "+data[i]+" does not exist on disk - please use esms_admin");
		    	} catch (IOException ioe) {
		    		ioe.printStackTrace();
		    	} finally {
		    		try {
		    			if (df != null) df.close();
		    		} catch (IOException e) {
		    		}
		    	}
	    	}
    	}
    	// Prints the record still held for the final period.
    	if (last != null) System.out.println(""+last);
    	System.exit(0);
    } 
}
