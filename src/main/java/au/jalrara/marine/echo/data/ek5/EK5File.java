/*
 * Reads EK5 telegrams from a file, or from standard input when no file is given, and turns them
 * into EK5Record objects. open works out the byte order and length width from the first four bytes
 * before any telegram is read. index makes one pass and groups records whose type plus transducer
 * matches INDICES into per-entry lists, and getPositions, getChannels and getChannel read those
 * lists. read returns records one at a time, while read(long) re-reads one full telegram at an
 * offset so records can load their data later. lastRecord_ is shared by index and read, so it
 * carries fragment state between them.
 */
package au.jalrara.marine.echo.data.ek5;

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

public class EK5File
{
    /**
     * Slot 0 holds the GL position records used by getPositions; every other entry is a type plus
     * transducer key, for example 0x5702 = 0x5700 + 2.
     */
    public final static int[] INDICES = new int[] { 0x474C, // NMEA GL messages
            0x5101,
            0x5102,
            0x5103,
            0x5701,
            0x5702,
            0x5703
    };

    protected File file_;

    protected boolean swap_;

    protected boolean shortLen_;

    protected String survey_;

    protected DataInputStream stream_;

    protected RandomAccessFile raFile_;

    protected DataInput in_;

    protected List<EK5Record>[] indices_;

    protected long[][] index_;

    protected Date start_;

    protected Date end_;

    /**
     * Stores the last record used for each channel so that we can determine if
     * a new sample telegram should be appended to the existing one.
     */
    protected Map<Integer, EK5Record> lastRecord_;

    public EK5File(File rawFile)
    {
        this(rawFile, null);
    }

    public EK5File(File rawFile, String survey)
    {
        file_ = rawFile;
        // When no survey name is given, it falls back to the name of the file's parent directory.
        if ((survey == null || "".equals(survey)) && rawFile != null) {
            File parent = new File(rawFile.getAbsolutePath()).getParentFile();
            if (parent != null)
                survey = parent.getName();
        }
        survey_ = survey;
        lastRecord_ = new TreeMap<Integer, EK5Record>();
    }

    public void open() throws IOException
    {
        if (file_ == null) {
            BufferedInputStream buf = new BufferedInputStream(System.in);
            stream_ = new DataInputStream(buf);
            in_ = stream_;

            // Standard input cannot seek, so the mark lets the four bytes read by determineSwap be
            // pushed back, and the first telegram still starts with its length word.
            buf.mark(10);
            determineSwap();
            buf.reset();
        }
        else {
            raFile_ = new RandomAccessFile(file_, "r");
            in_ = raFile_;

            determineSwap();
            // Rewinds so the first read sees the length word again.
            raFile_.seek(0);
        }
    }

    protected void determineSwap() throws IOException
    {
        // Read the initial bytes to determine swap and version
        byte[] len = new byte[4];
        in_.readFully(len);
        // A four-byte length with a small value has two zero bytes at one end: zeros first means
        // no swap, and zeros last means the bytes are reversed.
        if ((len[0] == 0) && (len[1] == 0)) {
            // No swapping
            swap_ = false;
            shortLen_ = false;
        }
        else if ((len[2] == 0) && (len[3] == 0)) {
            // Swapped
            swap_ = true;
            shortLen_ = false;
        }
        else {
            // short form
            shortLen_ = true;
            // For a two-byte length, bytes 2C 01 give swap true (0x2C >= 0x01), and bytes 01 2C
            // give false. A first byte of 0x80 or above always means swap.
            swap_ = len[0] < 0 || (len[1] >= 0 && len[0] >= len[1]) ? true
                    : false;
        }
    }

    public void close() throws IOException
    {
        // Setting the fields to null lets read(long) see that the file is closed and reopen it,
        // for example after index has closed it.
        if (stream_ != null) {
            stream_.close();
            stream_ = null;
        }
        if (raFile_ != null) {
            raFile_.close();
            raFile_ = null;
        }
    }

    public EK5GL[] getPositions() throws IOException, InterruptedException
    {
        // Each slot 0 entry comes from an 0x474C telegram, which getRecord turns into an EK5GL.
        // When the file has no GL telegrams the result is an empty array.
        index();
        EK5GL[] retval = new EK5GL[0];
        if (indices_[0] != null) {
            retval = indices_[0].toArray(retval);
        }
        return retval;
    }

    @SuppressWarnings("unchecked")
    public void index() throws IOException, InterruptedException
    {
        // The index is built only once, and later calls reuse indices_.
        if (indices_ == null) {
            List[] indices = new ArrayList[INDICES.length];
            open();

            try {
                while( true) {
                    if (Thread.interrupted())
                        throw new InterruptedException();

                    // The loop ends only through EOFException, which is the normal way the index
                    // finishes. Any other IOException leaves indices_ null.
                    EK5Telegram tele = EK5Telegram.read(in_, shortLen_, swap_,
                            false);
                    int type = tele.getType() + tele.getTransducer();

                    for (int i = 0; i < INDICES.length; i++) {
                        if (type == INDICES[i]) {
                            EK5Record last = lastRecord_.get(type);
                            EK5Record record = null;
                            // With no earlier record for this key, the telegram starts a new
                            // record. If the last record is an EK5Sample that accepts the telegram
                            // (same type, time and transducer), the fragment is merged and nothing
                            // new is listed. Unlike read, this does not check isComplete first.
                            if (last == null) {
                                record = EK5Record.getRecord(tele, swap_);
                            }
                            else if (last instanceof EK5Sample) {
                                if (!((EK5Sample)last).add(tele)) {
                                    record = EK5Record.getRecord(tele, swap_);
                                }
                            }
                            else {
                                record = EK5Record.getRecord(tele, swap_);
                            }

                            if (record != null) {
                                if (indices[i] == null)
                                    indices[i] = new ArrayList<EK5Record>();
                                indices[i].add(record);
                                lastRecord_.put(type, record);
                            }
                            break;
                        }
                    }
                }
            }
            catch(EOFException e) {
                indices_ = indices;
            }
            finally {
                // The stream is closed even on success, so later random reads must reopen the
                // file.
                close();
            }
        }
    }

    public EK5Channel[] getChannels() throws IOException, InterruptedException
    {
        index();

        List<EK5Channel> channels = new ArrayList<EK5Channel>();
        // Starts at 1 to skip the GL slot, so only the echo channels that actually had records are
        // returned.
        for (int i = 1; i < indices_.length; i++) {
            if (indices_[i] != null) {
                EK5Channel channel = new EK5Channel(INDICES[i] & 0xFF00,
                        INDICES[i] & 3);
                channels.add(channel);
            }
        }
        return channels.toArray(new EK5Channel[0]);
    }

    public EK5Record[] getChannel(EK5Channel channel)
    {
        // Returns null until index has run, and also when the channel key matches no INDICES
        // entry.
        if (channel == null || indices_ == null)
            return null;

        for (int i = 1; i < indices_.length; i++) {
            if (channel.getChannel() == INDICES[i]) {
                EK5Record[] retval = null;
                if (indices_ != null && indices_[i] != null) {
                    retval = indices_[i].toArray(new EK5Record[0]);
                }
                return retval;
            }
        }
        return null;
    }

    public EK5Record[] getChannel(int type, int channel)
    {
        if (indices_ == null)
            return null;

        for (int i = 1; i < indices_.length; i++) {
            // type 0x5100 with channel 3 matches the INDICES entry 0x5103.
            if (type + channel == INDICES[i]) {
                EK5Record[] retval = null;
                if (indices_ != null && indices_[i] != null) {
                    retval = indices_[i].toArray(new EK5Record[0]);
                }
                return retval;
            }
        }
        return null;
    }

    public EK5Record read() throws IOException
    {
        if (in_ == null) {
            open();
        }

        EK5Record retval = null;
        int type = 0;
        // A telegram that is merged into the previous incomplete sample yields no record, so the
        // loop reads on. At end of input, EOFException is passed to the caller.
        while (retval == null) {
            EK5Telegram tele = EK5Telegram.read(in_, shortLen_, swap_, false);
            type = tele.getType() + tele.getTransducer();
            EK5Record last = lastRecord_.get(type);
            if (last == null || last.isComplete()) {
                retval = EK5Record.getRecord(tele, swap_);
            }
            else if (last instanceof EK5Sample) {
                if (!((EK5Sample)last).add(tele)) {
                    retval = EK5Record.getRecord(tele, swap_);
                }
            }
        }

        // Recording the result lets the next fragment with the same key be merged into it.
        lastRecord_.put(type, retval);
        return retval;
    }

    public EK5Telegram read(long pos) throws IOException
    {
        if (raFile_ == null) {
            open();
        }

        // Random access is only possible on a file, not on standard input
        if (raFile_ == null) {
            return null;
        }

        // Seeking moves the same position that sequential read() uses, so mixing the two changes
        // where read() continues. The last argument asks for the full telegram, which
        // EK5Echogram.readFully and EK5Sample.readFully rely on.
        raFile_.seek(pos);
        return EK5Telegram.read(in_, shortLen_, swap_, true);
    }

    public File getFile()
    {
        return file_;
    }

    public String toString()
    {
        return file_.getPath();
    }
}
