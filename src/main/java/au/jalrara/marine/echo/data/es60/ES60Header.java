package au.jalrara.marine.echo.data.es60;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * The 12-byte header that follows the length word of every Simrad raw datagram: a 4-character
 * type and an NT time (100 ns ticks since 1601-01-01 UTC, low word first).
 */
public class ES60Header {

    /**
     * Milliseconds from 1601-01-01 (NT epoch) to 1970-01-01 (Java epoch).
     */
    static final long NT_EPOCH_MILLIS = 11644473600000L;

    /**
     * The datagram type, the four ASCII characters packed big-endian (first character highest).
     */
    protected int type_;

    /**
     * The NT time in 100 ns ticks.
     */
    protected long ntTime_;

    /**
     * Create a header of a given type and time.
     *
     * @param type the packed 4-character type, e.g. 1380013872 for "RAW0"
     * @param ntTime the NT time in 100 ns ticks since 1601
     */
    public ES60Header(int type, long ntTime) {
        type_ = type;
        ntTime_ = ntTime;
    }

    /**
     * Read a header (type, low and high time words) from a stream.
     *
     * @param in the stream, positioned just after the leading length word
     * @param swap true if the file is little-endian
     * @throws IOException on a read error or end of file
     */
    public ES60Header(DataInput in, boolean swap) throws IOException {
        // The type is never byte-swapped; only the two time words are.
        type_ = in.readInt();
        int low = in.readInt();
        int high = in.readInt();
        if (swap) {
            low = Integer.reverseBytes(low);
            high = Integer.reverseBytes(high);
        }
        // The low word is masked so its sign bit does not spread into the high word: a low word of
        // 0xFFFFFFFF must add 4294967295, not -1.
        ntTime_ = ((long) high << 32) | (low & 0xFFFFFFFFL);
    }

    /**
     * @return the packed 4-character type
     */
    public int getType() {
        return type_;
    }

    /**
     * @return the type as its four ASCII characters
     */
    public String getTypeString() {
        char[] c = new char[4];
        for (int i = 0; i < 4; i++) {
            // First character from the highest byte, matching how the type is read.
            c[i] = (char) ((type_ >>> (24 - 8 * i)) & 0xFF);
        }
        return new String(c);
    }

    /**
     * @return the time of the datagram
     */
    public Date getTime() {
        // 10000 ticks make a millisecond; sub-millisecond ticks are dropped, so setTime(getTime())
        // can change ntTime_.
        return new Date(ntTime_ / 10000 - NT_EPOCH_MILLIS);
    }

    /**
     * @param time the new time of the datagram
     */
    public void setTime(Date time) {
        ntTime_ = (time.getTime() + NT_EPOCH_MILLIS) * 10000;
    }

    /**
     * Write the type and the time words.
     *
     * @param out the destination
     * @param swap true to write the time words little-endian
     * @throws IOException on a write error
     */
    public void write(DataOutput out, boolean swap) throws IOException {
        // Same word order as the reading constructor; no length word is written.
        int low = (int) ntTime_;
        int high = (int) (ntTime_ >>> 32);
        out.writeInt(type_);
        out.writeInt(swap ? Integer.reverseBytes(low) : low);
        out.writeInt(swap ? Integer.reverseBytes(high) : high);
    }
}
