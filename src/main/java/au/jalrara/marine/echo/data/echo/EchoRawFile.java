package au.jalrara.marine.echo.data.echo;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * EchoRawFile represents a EchoView data stream saved to raw-file.
 *
 */
public class EchoRawFile {
    protected File file_;
    protected String survey_;
    protected DataInputStream stream_;
    protected RandomAccessFile raFile_;
    protected DataInput in_;

    /** [device][channel][index] ek5 records */
    protected long indices_[][][];

    /** [device][] nav records */
    protected DrViNavigation[][] nav_;

    /** [device] device names */
    protected String[] devices_;

    /** Time of first record */
    protected Date start_;
    /** Time of last record */
    protected Date end_;

    /**
     * Create RawFile object from the give Java File object.
     */
    public EchoRawFile(File rawFile) {
	this(rawFile,null);
    }

    /**
     * Create RawFile object from the give Java File object.
     */
    public EchoRawFile(File rawFile, String survey) {
	file_ = rawFile;
        // With no survey name, the name of the directory holding the file is used.
        if( (survey == null || "".equals(survey)) && rawFile != null ) {
            File parent = new File(rawFile.getAbsolutePath()).getParentFile();
            if( parent != null ) {
                survey = parent.getName();
                }
            }
	survey_ = survey;
    }

    /**
     * Open the raw-file within the object.
     */
    public void open() throws IOException {
	if( file_ == null ) {
	    // A null file reads from standard input, which cannot seek or be indexed.
	    final BufferedInputStream buf = new BufferedInputStream(System.in);
	    stream_ = new DataInputStream(buf);
	    in_ = stream_;
	    }
	else {
	    raFile_ = new RandomAccessFile(file_, "r");
	    in_ = raFile_;
	    }
    }

    /**
     * Close the rawfile within the object.
     */
    public void close() throws IOException {
	final DataInputStream stream = stream_;
	if (stream != null) {
	    stream.close();
	    stream_ = null;
	}
	if (raFile_ != null) {
	    raFile_.close();
	    raFile_ = null;
	}
    }

    /**
     * Return navigation records for this file.
     */
    public DrViNavigation[] getPositions() throws IOException, InterruptedException {
	// index() leaves nav_ null for stdin input, and then no positions are returned.
	index();

        DrViNavigation[] retval = new DrViNavigation[0];
        for( int i = 0 ; nav_ != null && i < nav_.length ; i++ ) {
             // The device with the most navigation records wins; ties keep the earlier device.
             if( nav_[i] != null && nav_[i].length > retval.length ) {
                 retval = nav_[i];
                 }
             }

        return retval;
	}

    /**
     * Return navigation records for a device in this file.
     */
    public DrViNavigation[] getPositions(int device) {
        // Returns null before index() has run or when device is out of range.
        if( nav_ != null && device < nav_.length ) {
	    DrViNavigation[] retval = nav_[device];
            return retval;
	    }
        else {
            return null;
            }
    }

    /**
     * Index the data in the file.
     */
    public void index() throws IOException, InterruptedException {
	// Indexing is done once; later calls reuse the arrays.
	if( indices_ != null ) return;
	// Get filepointer to start of file (if supported)
	open();
	// Only random-access files can record file pointers, so stdin is left unindexed.
	if( in_ != raFile_ ) return;

	Map<String,List<Long>[]> deviceMap = new TreeMap<String,List<Long>[]>();
	Map<String,List<DrViNavigation>> navMap = new TreeMap<String,List<DrViNavigation>>();
	RandomAccessFile in = raFile_;
	try {
	    for(;;) {
		if (Thread.interrupted()) {
		    throw new InterruptedException();
		    }

		// Get filepointer to start of Packet (if supported)
		final long filePointer = in.getFilePointer();
		// Read Packet
		final Packet packet = Packet.read(in);
		// Record time of the earliest packet and latest packet
		final Date time = packet.getTime();
		// Start is the first packet's time; end is the latest time seen, as packets may be out of
		// order.
		if (start_ == null) start_ = time;
		if (end_ == null || end_.before(time)) end_ = time;
		// Record file index appropriate to the data stored
		final String device = packet.getDevice();
		final int type = packet.getRecord().getType();

		switch( type ) {
		    // Navigation record
		    case 1500 :
			List<DrViNavigation> nav = navMap.get(device);
			if( nav == null ) {
			    nav = new ArrayList<DrViNavigation>();
			    navMap.put(device,nav);
			    }
			DataRecord record = packet.getRecord();
			if( record instanceof DrViNavigation ) {
			    nav.add((DrViNavigation)record);
			    }
			break;

		    // Channel data record
		    case 1001 :
			List[] didx = deviceMap.get(device);
			if (didx == null) {
			    // Each device has four channel slots; a channel number of 4 or more would throw.
			    didx = new List[4];
			    deviceMap.put(device, didx);
			    }
			final int channel = packet.getChannel();
			List<Long> cidx = didx[channel];
			if (cidx == null) {
			    cidx = new ArrayList<Long>();
			    didx[channel] = cidx;
			    }
			// The pointer of the packet start is stored so read(long) can seek back to it.
			cidx.add(filePointer);
			break;

		    } // switch
		} // for(;;)
	    }
	catch (EOFException e) {
	    // End of file reached.
	    }
	finally {
	    close();
	    }

	// Convert index lists to indices_ long int [][][] array
	devices_ = deviceMap.keySet().toArray(new String[0]);
	// Devices come only from channel-data packets; a device with navigation but no channel data is
	// dropped from nav_.
	indices_ = new long[devices_.length][][];
	nav_ = new DrViNavigation[devices_.length][];
	for (int i = 0 ; i < devices_.length ; i++) {
	    List<DrViNavigation> nav = navMap.get(devices_[i]);
	    if( nav != null ) {
		nav_[i] = nav.toArray(new DrViNavigation[0]);
		}
	    final List[] didx = deviceMap.get(devices_[i]);
	    indices_[i] = new long[didx.length][];
	    for (int j = 0; j < didx.length; j++) {
		if (didx[j] != null) {
		    final int size = didx[j].size();
		    indices_[i][j] = new long[size];
		    for (int k = 0; k < size; k++) {
			indices_[i][j][k] = ((Long)didx[j].get(k)).longValue();
			}
		    }
		}
	    }
	}

    /**
     * Return list of devices within EchoRawFile.
     */
    public String[] getDevices() throws IOException, InterruptedException {
	index();
	return devices_;
	}

    /**
     * Return list of channels within a device in EchoRawFile.
     */
    public int[] getChannels(String device) {
	int[] retval = null;

	// Requires index() to have run first, otherwise devices_ is null.
	for( int i = 0 ; i < devices_.length ; i++ ) {
	    if( devices_[i].equals(device) ) {
		final ArrayList<Integer> channels = new ArrayList<Integer>();
		// Channel 0 is never listed; channels start at 1.
		for (int j = 1; j < indices_[i].length; j++) {
		    if( indices_[i][j] != null ) channels.add(Integer.valueOf(j));
		    }
		retval = new int[channels.size()];
		for( int j = 0 ; j < retval.length ; j++ ) {
		    retval[j] = ((Integer)channels.get(j)).intValue();
		    }
		}
	    }

	return retval;
	}

    /**
     * Return pointers to all data within a channel in the stream.
     */
    public long[] getChannel(String device,int channel) {
	for( int i = 0 ; i < devices_.length ; i++ ) {
	    if( devices_[i].equals(device) ) {
		// The channel index must be under four, and the result is null if that channel has no
		// data.
		return indices_[i][channel];
		}
	    }

	return null;
	}

    /**
     * Read a data packet from the stream.
     */
    public DataRecord read() throws IOException {
	if( in_ == null ) open();
	DataPacket packet = DataPacket.read(in_);
        return packet.getRecord();
	}

    /**
     * Read a data packet from the stream at the position given.
     */
    public DataRecord read(long pos) throws IOException {
	if( raFile_ == null ) open();
	// For stdin input there is no file to seek, so null is returned.
	if( raFile_ == null ) return null;
	raFile_.seek(pos);
	return read();
	}

    /**
     * Return file associated with object.
     */
    public File getFile(){ return file_; }

    /**
     * Return File object as a string.
     */
    public String toString() { return file_.getPath(); }
}
