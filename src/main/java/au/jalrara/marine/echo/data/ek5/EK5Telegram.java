/*
 * Reads one telegram from a recorded echo-sounder stream: a 2- or 4-byte length, a 12-byte ASCII
 * header holding a two-character type and a time as digit pairs, then a body. The static read
 * method fills a new instance and either loads the whole body or reads only its first two bytes as
 * the block word and skips the rest. Body getters therefore return -1 or null unless the telegram
 * was read in full. The swap flag chosen at read time is kept and sets the byte order for every
 * later multi-byte decode of the body.
 */
package au.jalrara.marine.echo.data.ek5;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class EK5Telegram {
    /**
     * Type codes put the first header character in the high byte and the second in the low byte;
     * codes with a zero low byte are those whose second character is a transducer digit.
     */
    public static final int PARAMETER_REQUEST = 'P' << 8 | 'R';
    public static final int PARAMETER_ENTER = 'P' << 8 | 'E';
    public static final int COMMENT = 'C' << 8 | 'S';
    public static final int LOCATION = 'G' << 8 | 'L';

    public static final int STATUS = 'S' << 8 | 'T';
    public static final int DEPTH = 'D' << 8;
    public static final int MOTION = 'M' << 8 | 'S';
    public static final int ECHOTRACE = 'E' << 8;
    public static final int MEAN_SV = 'S' << 8;
    public static final int ECHOGRAM = 'Q' << 8;

    public static final int SAMPLE_ANGLE = 'B' << 8;
    public static final int SAMPLE_POWER = 'W' << 8;
    public static final int SAMPLE_SV = 'V' << 8;
    public static final int SAMPLE_TS = 'P' << 8;

    public static final int SOUND_VELOCITY = 'S' << 8 | 'V';
    public static final int VESSEL_LOG = 'V' << 8 | 'L';
    public static final int LAYER = 'L' << 8 | 'L';

    public static final int TABLE_SA = 'A' << 8;
    public static final int TABLE_TS = 'H' << 8;

    protected int type_;
    protected int transducer_;
    protected long time_;
    /**
     * Position of the length prefix when the input is a RandomAccessFile, so the telegram can be
     * found again; zero for other inputs.
     */
    protected long filePointer_;
    protected int length_;
    /**
     * Raw block word: bit 7 marks the last block and the low seven bits hold the block number.
     */
    protected int block_;
    protected byte[] data_;
    protected boolean swap_;

    public static EK5Telegram read(DataInput in, 
                                    boolean shortLength, 
                                    boolean swap,
                                    boolean fully) throws IOException {
        EK5Telegram retval = new EK5Telegram();
        retval.swap_ = swap;
        if(in instanceof RandomAccessFile)
            retval.filePointer_ = ((RandomAccessFile)in).getFilePointer();

        // The length counts the 12 header bytes plus the body, in the byte order given by swap.
        if(shortLength) {
            short len = in.readShort();

            if(swap)
                len = Short.reverseBytes(len);
            retval.length_ = len;
        }
        else {
            int len = in.readInt();
            if(swap)
                len = Integer.reverseBytes(len);
            retval.length_ = len;
        }

        byte[] header = new byte[12];
        in.readFully(header);

        retval.type_ = (header[0] & 0xff) << 8 | (header[1] & 0xff);
        
        // A second character from '1' to '3' is a transducer number, not part of the type: "D2"
        // gives DEPTH with transducer 2.
        if('0' < header[1] && header[1] < '4') {
            retval.transducer_ = header[1] - '0';
            retval.type_ = (header[0] & 0xff) << 8;
        }
        else
            retval.type_ = (header[0] & 0xff) << 8 | (header[1] & 0xff);
        // Location telegrams are always read in full so their body is kept.
        if(retval.type_ == LOCATION)
            fully = true;
        
        // Header bytes 3 to 10 are decimal digit pairs for hours, minutes, seconds and hundredths.
        int hr = (header[3] - '0') * 10 + (header[4] - '0');
        int mn = (header[5] - '0') * 10 + (header[6] - '0');
        int sc = (header[7] - '0') * 10 + (header[8] - '0');
        int hd = (header[9] - '0') * 10 + (header[10] - '0');

        // Milliseconds since midnight: digits "12345607" give 43200000 + 2040000 + 56000 + 70 =
        // 45296070.
        retval.time_ = hr * 60 * 60 * 1000 + 
                        mn * 60 * 1000 + 
                        sc * 1000 + 
                        hd * 10;

        if(fully) {
            retval.data_ = readData(in, retval.length_ - 12);
            retval.block_ = (swap)
                          ? (retval.data_[1] & 0xff) << 8 | 
                             (retval.data_[0] & 0xff)
                          : (retval.data_[0] & 0xff) << 8 |
                             (retval.data_[1] & 0xff);
        }
        else {
            // Without a full read only the block word is consumed, and the length minus 12 header
            // and 2 block bytes is skipped, leaving the input at the next telegram.
            retval.block_ = in.readShort();
            if(swap)
                retval.block_ = Short.reverseBytes((short) retval.block_) & 
                                                                    0xffff;
            in.skipBytes(retval.length_ - 14);
        }

        return retval;
    }

    /**
     * Lengths under 2 are refused so the block word always exists; error messages add the 12
     * header bytes back to report the whole telegram length.
     */
    private static byte[] readData(DataInput in, int len) throws IOException {
        if(len < 2)
            throw new IOException("Invalid telegram length " + (len + 12));
        if(in instanceof RandomAccessFile) {
            RandomAccessFile raf = (RandomAccessFile) in;
            // On a file the declared length is checked against the bytes left before the array is
            // allocated.
            if(len > raf.length() - raf.getFilePointer())
                throw new EOFException("Telegram length " + (len + 12) +
                                       " exceeds remaining file size");
            byte[] data = new byte[len];
            in.readFully(data);
            return data;
        }
        // Other inputs are read in chunks of at most 64 KiB, so memory grows only as bytes
        // actually arrive and a short stream ends in EOFException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(len, 65536)];
        int remaining = len;
        while(remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public int getType() { return type_; }

    public int getTransducer() { return transducer_; }

    public long getTime() { return time_; }

    public long getFilePointer() { return filePointer_; }

    public int getBlock() { return block_ & 0x7f; }

    public boolean isLastBlock() { if((block_ & 0x80) != 0) return true; return false; }

    /**
     * Body bytes 2 and 3 as an unsigned 16-bit value in the telegram's byte order; -1 when the
     * body was not read or has fewer than 6 bytes.
     */
    public int getOffset() { 
        if(data_ == null || data_.length < 6) return -1; 
        return (swap_)
                ? (data_[3] & 0xff) << 8 | (data_[2] & 0xff)
                : (data_[2] & 0xff) << 8 | (data_[3] & 0xff);
    }

    /**
     * Body bytes 4 and 5, decoded the same way as the offset.
     */
    public int getCount() {
        if(data_ == null || data_.length < 6) return -1; 
        return (swap_)
                ? (data_[5] & 0xff) << 8 | (data_[4] & 0xff)
                : (data_[4] & 0xff) << 8 | (data_[5] & 0xff);
    }

    /**
     * Samples follow the 6-byte head as signed 16-bit values, since only the low byte is masked;
     * the count is capped by the bytes present and halved, so a count of 100 with 206 body bytes
     * gives 50 samples.
     */
    public int[] getData() {
        if(data_ == null || data_.length < 6) return null; 
        int count = Math.min(getCount(), data_.length - 6) / 2;
        if(count < 0) return null;
        int[] retval = new int[count];
        for(int i = 0; i < count; i++) {
            retval[i] = (swap_)
                        ? (data_[7 + 2*i]) << 8 | (data_[6 + 2*i] & 0xff)
                        : (data_[6 + 2*i]) << 8 | (data_[7 + 2*i] & 0xff);
        }

        return retval;
    }

    /**
     * Decodes the body with the platform default charset.
     */
    public String getText() { if(data_ == null) return null; return new String(data_);}

    /**
     * Returns the internal array itself, so changes to it show through every getter.
     */
    public byte[] getBytes() { return data_; }
}
