package au.jalrara.marine.echo.data.es60;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A Simrad EK60/ES60 (or EK80) raw file: a sequence of length-framed datagrams. Reading builds an
 * index of the positioned NMEA records (channel 0) and the pings of each channel, keeps the start
 * and end times, and keeps the configuration (CON0, or the EK80 XML configuration, environment,
 * filters and parameters) that the ping records need.
 */
public class ES60File implements Comparable<ES60File> {
    private static final Logger LOG__ = Logger.getLogger(ES60File.class.getName());

    static final int CON0 = 0x434F4E30;
    static final int NME0 = 0x4E4D4530;
    static final int RAW0 = 0x52415730;
    static final int XML0 = 0x584D4C30;
    static final int RAW3 = 0x52415733;
    static final int FIL1 = 0x46494C31;
    static final int MRU0 = 0x4D525530;

    /** Times outside 100 years either side of now are not taken as start or end. */
    static final long SENSIBLE__ = 100L * 365 * 86400000L;

    /** The file. */
    protected File file_;
    /** The cruise (survey) label used in CSV output. */
    protected String cruise_;
    /** The open file, or null. */
    protected RandomAccessFile raFile_;
    /** True if the file is little-endian. */
    protected boolean swap_;
    /** The first CON0 of the file. */
    protected ES60CON config_;
    /** The first EK80 configuration of the file. */
    protected ES80Configuration configuration_;
    /** The latest EK80 environment. */
    protected ES80Environment environment_;
    /** EK80 filters by channel id, indexed by stage - 1. */
    protected Map<String, ES80FIL1[]> filters_ = new HashMap<String, ES80FIL1[]>();
    /** The latest EK80 parameter datagram of each channel id. */
    protected Map<String, ES80Parameter> parameters_ = new HashMap<String, ES80Parameter>();
    /** Datagram positions: channel 0 for positioned NMEA, channel n for its pings; null if not indexing. */
    protected List<long[]> index_;
    /** Number of positions held in each index_ entry. */
    protected List<Integer> indexCount_;
    protected Date start_;
    protected Date end_;
    /** The NMEA record that opens the next group of readPoint. */
    protected ES60NMEA pending_;
    /** The last fix read, for the approximate speed of the next one. */
    protected ES60NMEA lastFix_;

    /**
     * @param file the raw file (not opened yet)
     */
    public ES60File(File file) {
        this(file, null);
    }

    /**
     * @param file the raw file (not opened yet)
     * @param cruise the cruise label for CSV output; if null or empty, the name of the file's
     *            directory
     */
    public ES60File(File file, String cruise) {
        file_ = file;
        if (cruise == null || cruise.length() == 0) {
            File parent = file.getAbsoluteFile().getParentFile();
            // A file with no parent directory gets an empty label.
            cruise = parent == null ? "" : parent.getName();
        }
        cruise_ = cruise;
    }

    /**
     * @return the packed type of the first datagram of a file, or 0
     */
    private static int firstType(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[8];
            // A file shorter than a length word plus a type gives 0.
            if (in.readNBytes(b, 0, 8) < 8) return 0;
            // The type is read big-endian whatever the file's byte order, as ES60Header reads it,
            // so it compares directly with the constants.
            return new DataInputStream(new ByteArrayInputStream(b, 4, 4)).readInt();
        } catch (IOException ioe) {
            return 0;
        }
    }

    /**
     * @return true if the file starts with a CON0 (EK60/ES60) datagram
     */
    public static boolean isES60File(File f) {
        return firstType(f) == CON0;
    }

    /**
     * @return true if the file starts with an XML0 (EK80) datagram
     */
    public static boolean isES80File(File f) {
        return firstType(f) == XML0;
    }

    /**
     * Open (or reopen) the file at its start, detect its byte order and take its configuration
     * from the first datagram. The index and times are kept.
     *
     * @throws IOException if it cannot be opened
     */
    public void open() throws IOException {
        close();
        raFile_ = new RandomAccessFile(file_, "r");
        if (raFile_.length() >= 4) {
            int len = raFile_.readInt();
            int swapped = Integer.reverseBytes(len);
            // The first word is a datagram length, a small positive number; read in the wrong byte
            // order it is usually negative or larger. E.g. a length of 416 stored little-endian
            // reads big-endian as 0xA0010000, which is negative, so swap_ is set. Stored
            // big-endian it reads 416 and its reverse is negative, so it is not. Equal values
            // count as little-endian.
            swap_ = len < 0 || (swapped >= 0 && len >= swapped);
            raFile_.seek(0);
            try {
                // Read without the sequential flag so the first datagram is neither indexed nor
                // timed here; the seek back to 0 lets the next read() take it again in order.
                ES60Record first = readRecord(false);
                // Only the first configuration is kept, so reopening never replaces it.
                if (first instanceof ES60CON && config_ == null) config_ = (ES60CON) first;
                if (first instanceof ES80Configuration && configuration_ == null)
                    configuration_ = (ES80Configuration) first;
            } catch (IOException ioe) {
                // an empty or broken first datagram shows when reading
            }
            raFile_.seek(0);
        }
    }

    /**
     * Open the file, optionally starting a fresh index.
     *
     * @param index true to index the records read from now on
     * @throws IOException if it cannot be opened
     */
    public void open(boolean index) throws IOException {
        open();
        if (index) {
            index_ = new ArrayList<long[]>();
            indexCount_ = new ArrayList<Integer>();
            start_ = null;
            end_ = null;
        } else {
            index_ = null;
            indexCount_ = null;
        }
    }

    /**
     * Close the file; what has been learnt from it (configuration, index, times) is kept.
     *
     * @throws IOException on a close error
     */
    public void close() throws IOException {
        // A group cannot continue across a reopen, so the held record is dropped.
        pending_ = null;
        if (raFile_ != null) {
            RandomAccessFile f = raFile_;
            // Cleared before closing so the file counts as closed even if close() throws.
            raFile_ = null;
            f.close();
        }
    }

    /**
     * @return the next datagram
     * @throws EOFException at the end of the file
     * @throws IOException on a read error or a broken datagram
     */
    public ES60Record read() throws IOException {
        return read(false);
    }

    /**
     * @param nmeaOnly if true, only NMEA (and MRU motion) records are returned, though every
     *            datagram is still indexed
     * @return the next (NMEA) datagram
     * @throws EOFException at the end of the file
     * @throws IOException on a read error or a broken datagram
     */
    public synchronized ES60Record read(boolean nmeaOnly) throws IOException {
        // Opens lazily; synchronized so another read cannot move the shared file pointer in
        // between.
        if (raFile_ == null) open();
        for (;;) {
            ES60Record r = readRecord(true);
            if (!nmeaOnly || r instanceof ES60NMEA || r instanceof ES80MRU0) return r;
        }
    }

    /**
     * Read the datagram whose leading length word is at a position, without indexing it and
     * without moving the sequential read position.
     *
     * @param position the file offset of the datagram
     * @return the datagram
     * @throws IOException on a read error or a broken datagram
     */
    public synchronized ES60Record read(long position) throws IOException {
        if (raFile_ == null) open();
        long here = raFile_.getFilePointer();
        try {
            raFile_.seek(position);
            return readRecord(false);
        } finally {
            // Restored even on an error, so sequential reading continues where it was.
            raFile_.seek(here);
        }
    }

    /**
     * Read the next group of NMEA records that describe one fix; the head of the group is the one
     * with a position (and time) if any.
     *
     * @param sentence the sentence id to read (e.g. 4671297 for GGA), or 0 for all
     * @return the head of the group, or null at the end of the file or on an error
     */
    public ES60NMEA readPoint(long sentence) {
        // The record that ended the previous group starts this one.
        ES60NMEA head = pending_;
        pending_ = null;
        try {
            for (;;) {
                ES60Record rec = read(true);
                if (!(rec instanceof ES60NMEA)) continue;
                ES60NMEA r = (ES60NMEA) rec;
                if (sentence != 0 && r.getSentence() != sentence) continue;
                if (head == null) {
                    head = r;
                    continue;
                }
                // A new record becomes the head if it has a position the head lacks, or, with the
                // same position state, a time or date the head lacks.
                boolean prefer = (r.hasPos() && !head.hasPos()) || (r.hasPos() == head.hasPos()
                    && ((r.hasTime() && !head.hasTime()) || (r.hasDate() && !head.hasDate())));
                if (r.link(head, prefer)) {
                    if (prefer) head = r;
                } else {
                    // A record that will not join ends this group and is held as the head of the
                    // next call.
                    pending_ = r;
                    return head;
                }
            }
        } catch (EOFException eof) {
            // At the end of the file or on an error, the group read so far is returned; null if
            // nothing was read.
            return head;
        } catch (IOException ioe) {
            LOG__.warning(file_ + ": " + ioe);
            return head;
        }
    }

    /**
     * Read one datagram at the current position and note what it tells about the file.
     *
     * @param sequential true for the sequential read path (indexing and speed)
     */
    private ES60Record readRecord(boolean sequential) throws IOException {
        long pos = raFile_.getFilePointer();
        byte[] head = new byte[16];
        raFile_.readFully(head);
        DataInputStream hin = new DataInputStream(new ByteArrayInputStream(head));
        int len = hin.readInt();
        if (swap_) len = Integer.reverseBytes(len);
        // The length counts the 12-byte header, so anything shorter cannot hold one.
        if (len < 12) throw new IOException("Bad datagram length " + len + " at " + pos + " in " + file_);
        // a datagram cut short at the end of the file (e.g. one still being logged) ends the file
        if (pos + 8 + len > raFile_.length()) throw new EOFException("Truncated datagram at " + pos + " in " + file_);
        ES60Header header = new ES60Header(hin, swap_);
        int body = len - 12;
        ES60Record r;
        switch (header.getType()) {
        case CON0:
            r = ES60CON.read(raFile_, body, swap_);
            break;
        case NME0:
            r = ES60NMEA.read(raFile_, body, swap_);
            break;
        case RAW0:
            r = ES60RAW0.read(raFile_, body, swap_);
            break;
        case XML0:
            r = ES80XML0.read(raFile_, body, swap_);
            break;
        case RAW3:
            r = ES80RAW3.read(raFile_, body, swap_);
            break;
        case FIL1:
            r = ES80FIL1.read(raFile_, body, swap_);
            break;
        case MRU0:
            r = ES80MRU0.read(raFile_, body, swap_);
            break;
        default:
            r = ES60Record.read(raFile_, body, swap_);
        }
        byte[] tail = new byte[4];
        raFile_.readFully(tail);
        int len2 = new DataInputStream(new ByteArrayInputStream(tail)).readInt();
        if (swap_) len2 = Integer.reverseBytes(len2);
        // A differing trailing length is only reported; the datagram is still returned and reading
        // goes on after it.
        if (len2 != len) System.err.println("Trailing length " + len2 + " differs from " + len + " at " + pos + " in " + file_);
        r.header_ = header;
        r.file_ = this;
        r.filePointer_ = pos;
        r.swap_ = swap_;
        // Done before indexing so a RAW3 is returned carrying the parameters known at this point.
        capture(r, sequential);
        if (sequential) {
            long t = r.getTime().getTime();
            long now = System.currentTimeMillis();
            // Times of 0 or less, or more than SENSIBLE__ from now, never move start or end.
            if (t > 0 && Math.abs(t - now) < SENSIBLE__) {
                if (start_ == null || start_.getTime() > t) start_ = new Date(t);
                if (end_ == null || end_.getTime() < t) end_ = new Date(t);
            }
            if (r instanceof ES60NMEA && r.hasPos()) {
                ES60NMEA nmea = (ES60NMEA) r;
                // Each fix keeps the previous fix of this file so getSpeed can estimate a speed
                // when the sentence has none.
                if (lastFix_ != null) {
                    nmea.prevLatitude_ = lastFix_.getLatitude();
                    nmea.prevLongitude_ = lastFix_.getLongitude();
                    nmea.prevTime_ = lastFix_.getTime().getTime();
                }
                lastFix_ = nmea;
                index(0, pos);
            } else if (r instanceof ES60RAW0) {
                index(((ES60RAW0) r).getChannel(), pos);
            } else if (r instanceof ES80RAW3 && configuration_ != null) {
                index(((ES80RAW3) r).getChannel(), pos);
            }
        }
        return r;
    }

    /**
     * Keep the EK80 context that later records need.
     */
    private void capture(ES60Record r, boolean sequential) {
        if (r instanceof ES80RAW3) {
            // Parameters are attached on every read, including reads by position, from what the
            // sequential reads have gathered so far.
            ES80RAW3 raw = (ES80RAW3) r;
            raw.setParameters(parameters_.get(raw.getChannelID()));
        } else if (!sequential) {
            return;
        } else if (r instanceof ES80Configuration) {
            if (configuration_ == null) configuration_ = (ES80Configuration) r;
        } else if (r instanceof ES80Environment) {
            environment_ = (ES80Environment) r;
        } else if (r instanceof ES80FIL1) {
            ES80FIL1 f = (ES80FIL1) r;
            // Stages outside 1..MAX_STAGES are dropped rather than stored.
            if (f.stage >= 1 && f.stage <= ES80FIL1.MAX_STAGES) {
                ES80FIL1[] stages = filters_.get(f.channelID);
                if (stages == null) filters_.put(f.channelID, stages = new ES80FIL1[ES80FIL1.MAX_STAGES]);
                stages[f.stage - 1] = f;
            }
        } else if (r instanceof ES80Parameter) {
            ES80Parameter p = (ES80Parameter) r;
            // One parameter datagram may list several channels and is kept under each of them.
            for (int i = 0; i < p.getChannelCount(); i++) parameters_.put(p.getChannelID(i), p);
        }
    }

    /**
     * Add a datagram position to a channel's index, if indexing.
     */
    private void index(int channel, long pos) {
        if (index_ == null || channel < 0) return;
        // Empty lists are made for every channel up to this one, so index_.get(channel) works for
        // channels without pings.
        while (index_.size() <= channel) {
            index_.add(new long[16]);
            indexCount_.add(0);
        }
        long[] list = index_.get(channel);
        int n = indexCount_.get(channel);
        // positions only grow, so a datagram read twice is indexed once
        if (n > 0 && list[n - 1] >= pos) return;
        // Capacity doubles from 16: 16, 32, 64 and so on.
        if (n == list.length) index_.set(channel, list = Arrays.copyOf(list, 2 * n));
        list[n] = pos;
        indexCount_.set(channel, n + 1);
    }

    /**
     * @param channel 0 for positioned NMEA records, n for the pings of channel n
     * @return the ascending datagram positions, or null if the file was not opened for indexing
     */
    public long[] getIndex(int channel) {
        if (index_ == null) return null;
        // An unknown channel gives an empty array; null stays reserved for a file not opened for
        // indexing.
        if (channel < 0 || channel >= index_.size()) return new long[0];
        // A copy trimmed to the count, so callers cannot change the index.
        return Arrays.copyOf(index_.get(channel), indexCount_.get(channel));
    }

    /**
     * @return true if the file is little-endian
     */
    public boolean swap() {
        return swap_;
    }

    /**
     * @return the file
     */
    public File getFile() {
        return file_;
    }

    /**
     * @return the cruise label
     */
    String getCruise() {
        return cruise_;
    }

    /**
     * @return the file's CON0 configuration, or null (e.g. for an EK80 file)
     */
    public ES60CON getConfig() {
        return config_;
    }

    /**
     * @return the file's EK80 configuration, or null
     */
    public ES80Configuration getConfiguration() {
        return configuration_;
    }

    /**
     * @return the latest EK80 environment read, or null
     */
    public ES80Environment getEnvironment() {
        return environment_;
    }

    /**
     * @param channelID the EK80 channel id
     * @param stage the filter stage (1 or 2)
     * @return the filter, or null
     */
    public ES80FIL1 getFilter(String channelID, int stage) {
        ES80FIL1[] stages = filters_.get(channelID);
        return stages == null || stage < 1 || stage > stages.length ? null : stages[stage - 1];
    }

    /**
     * @return the channel names, index channel - 1
     */
    public String[] getChannelNames() {
        if (config_ != null) {
            ES60CON.Transducer[] t = config_.getChannels();
            String[] retval = new String[t.length];
            for (int i = 0; i < t.length; i++) retval[i] = t[i].toString();
            return retval;
        }
        if (configuration_ != null) return configuration_.getChannels();
        return new String[0];
    }

    /**
     * @return the earliest record time seen, or as set
     */
    public Date getStart() {
        return start_;
    }

    /**
     * @return the latest record time seen, or as set
     */
    public Date getEnd() {
        return end_;
    }

    /**
     * @param start the start time (e.g. of a file rebuilt from CSV)
     */
    public void setStart(Date start) {
        start_ = start;
    }

    /**
     * @param end the end time (e.g. of a file rebuilt from CSV)
     */
    public void setEnd(Date end) {
        end_ = end;
    }

    @Override
    public int compareTo(ES60File o) {
        return file_.getAbsolutePath().compareTo(o.file_.getAbsolutePath());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ES60File && file_.getAbsoluteFile().equals(((ES60File) o).file_.getAbsoluteFile());
    }

    @Override
    public int hashCode() {
        return file_.getAbsoluteFile().hashCode();
    }

    /**
     * @return the file name
     */
    @Override
    public String toString() {
        return file_.getName();
    }
}
