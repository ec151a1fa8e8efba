package au.jalrara.marine.echo.data.es60;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One datagram of a Simrad EK60/ES60/EK80 raw file: the header (type and time) and the body bytes.
 * Datagrams of types that are not modelled are held as plain records and written back unchanged.
 */
public class ES60Record {

    /** The datagram header (type and time). */
    protected ES60Header header_;

    /** The body bytes, in the byte order given by swap_. */
    protected byte[] data_;

    /** True if the body is little-endian. */
    protected boolean swap_;

    /** The next record of the group this record heads or belongs to. */
    protected ES60Record next_;

    /** The file this record was read from, or null. */
    ES60File file_;

    /** The file offset of the leading length word of this datagram. */
    long filePointer_;

    /**
     * Read a datagram body of a type that is not modelled.
     *
     * @param in the stream, positioned at the start of the body
     * @param len the body length in bytes
     * @param swap true if the body is little-endian
     * @return a record holding the body
     * @throws IOException on a read error or end of file
     */
    public static ES60Record read(DataInput in, int len, boolean swap) throws IOException {
        ES60Record retval = new ES60Record();
        retval.swap_ = swap;
        retval.data_ = new byte[len];
        in.readFully(retval.data_);
        return retval;
    }

    /**
     * @return the time of the datagram, or null if it has no header
     */
    public Date getTime() {
        if (header_ == null) return null;
        return header_.getTime();
    }

    /**
     * @param time the new datagram time; ignored if the record has no header
     */
    public void setTime(Date time) {
        if (header_ != null) header_.setTime(time);
    }

    /**
     * @return the file offset of the datagram's leading length word
     */
    public long getFilePointer() {
        return filePointer_;
    }

    /**
     * @return the file the record was read from, or null for a record built in memory
     */
    public ES60File getFile() {
        return file_;
    }

    /**
     * @return the next record of this record's group, or null
     */
    public ES60Record getNext() {
        return next_;
    }

    /**
     * Add this record to the group that starts at head.
     *
     * @param head the first record of the group
     * @param prepend if true, this record is put in front of head (and becomes the new head);
     *            otherwise it is appended to the end of the group
     * @return false if this record cannot join the group (it starts a new one)
     */
    public boolean link(ES60Record head, boolean prepend) {
        // A null head means there is no group to join.
        if (head == null) return false;
        ES60Record last = head;
        // The walk both finds the tail and detects a record that is already in the group, which is
        // left unchanged and reported as joined.
        for (ES60Record r = head; r != null; r = r.next_) {
            if (r == this) return true;
            last = r;
        }
        if (prepend) {
            // Any previous next_ of this record is replaced; the caller must use this record as
            // the new head.
            next_ = head;
        } else {
            last.next_ = this;
        }
        return true;
    }

    /**
     * @return true if the record carries a position
     */
    public boolean hasPos() {
        return false;
    }

    /**
     * @return true if the record carries a time of day
     */
    public boolean hasTime() {
        return false;
    }

    /**
     * @return true if the record carries a date
     */
    public boolean hasDate() {
        return false;
    }

    /**
     * @return the latitude in degrees, or NaN
     */
    public double getLatitude() {
        return Double.NaN;
    }

    /**
     * @return the longitude in degrees, or NaN
     */
    public double getLongitude() {
        return Double.NaN;
    }

    /**
     * Re-serialise the record's fields into its body. A plain record has nothing to encode.
     */
    public void encode() {
    }

    /**
     * Write the whole datagram (length, header, body, length), encoding it first.
     *
     * @param out the destination
     * @param swap true to write little-endian
     * @throws IOException on a write error
     */
    public void write(DataOutput out, boolean swap) throws IOException {
        write(out, swap, true);
    }

    /**
     * Write the whole datagram (length, header, body, length).
     *
     * @param out the destination
     * @param swap true to write little-endian
     * @param encode if true, the fields are encoded into the body first; otherwise the body is
     *            written as it is held
     * @throws IOException on a write error
     */
    public void write(DataOutput out, boolean swap, boolean encode) throws IOException {
        if (encode) {
            // swap_ is set before encode so the rebuilt body matches the requested byte order.
            // With encode false, the body keeps the order it was read in, and only the length
            // words follow swap.
            swap_ = swap;
            encode();
        }
        // The length counts the 12 header bytes and the body, but not the two length words
        // themselves.
        int len = 12 + (data_ == null ? 0 : data_.length);
        out.writeInt(swap ? Integer.reverseBytes(len) : len);
        // Writing needs a header, unlike getTime and getTypeString, which allow a missing one.
        header_.write(out, swap);
        if (data_ != null) out.write(data_);
        // The length is written again after the body, as the datagram framing requires.
        out.writeInt(swap ? Integer.reverseBytes(len) : len);
    }

    /**
     * @param delim the column delimiter
     * @param nmea unused by a plain record
     * @return the cruise, file name, PC time and datagram type of this record
     */
    public String toCSVString(String delim, boolean nmea) {
        return csvPrefix(delim) + delim + getTypeString();
    }

    /**
     * @param delim the column delimiter
     * @param nmea unused by a plain record
     * @return the column names matching toCSVString
     */
    public String getCSVHeader(String delim, boolean nmea) {
        return "Cruise" + delim + "Filename" + delim + "PCDateTime" + delim + "Type";
    }

    /**
     * @return the cruise, file name and PC time columns shared by all CSV rows
     */
    String csvPrefix(String delim) {
        // Missing values give empty columns, so every row keeps the column count of getCSVHeader.
        String cruise = file_ == null || file_.getCruise() == null ? "" : file_.getCruise();
        String name = file_ == null ? "" : file_.toString();
        Date time = getTime();
        return cruise + delim + name + delim + (time == null ? "" : format("yyyy-MM-dd HH:mm:ss.SSS", time));
    }

    /**
     * Format a time in UTC.
     */
    static String format(String pattern, Date time) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return sdf.format(time);
    }

    /**
     * @return the 4-character datagram type, or an empty string without a header
     */
    public String getTypeString() {
        return header_ == null ? "" : header_.getTypeString();
    }

    @Override
    public String toString() {
        Date time = getTime();
        return getTypeString() + " " + (time == null ? "" : format("yyyy-MM-dd HH:mm:ss.SSS", time));
    }

    /**
     * @return the bytes [off, off+len) of the body up to the first NUL
     */
    protected String decodeString(int off, int len) {
        int end = off;
        while (end < off + len && end < data_.length && data_[end] != 0) end++;
        // ISO-8859-1 maps each byte to one char, so any byte decodes without error.
        return new String(data_, off, end - off, StandardCharsets.ISO_8859_1);
    }

    /**
     * @return the signed 16-bit value at off
     */
    protected int decodeShort(int off) {
        int a = data_[off] & 0xFF;
        int b = data_[off + 1] & 0xFF;
        // The cast sign-extends. For example, bytes FF FE in big-endian order give 0xFFFE, which
        // is -2.
        return (short) (swap_ ? (b << 8) | a : (a << 8) | b);
    }

    /**
     * @return the signed 32-bit value at off
     */
    protected int decodeLong(int off) {
        int v = ((data_[off] & 0xFF) << 24) | ((data_[off + 1] & 0xFF) << 16) | ((data_[off + 2] & 0xFF) << 8)
            | (data_[off + 3] & 0xFF);
        // The value is always built big-endian and reversed for little-endian bodies.
        return swap_ ? Integer.reverseBytes(v) : v;
    }

    /**
     * @return the 32-bit float at off
     */
    protected float decodeFloat(int off) {
        return Float.intBitsToFloat(decodeLong(off));
    }

    /**
     * @return the IEEE 754 half-precision float at off
     */
    protected float decodeFloat16(int off) {
        int h = decodeShort(off) & 0xFFFF;
        int sign = (h & 0x8000) << 16;
        int exp = (h >>> 10) & 0x1F;
        int mant = h & 0x3FF;
        // An all-ones exponent is infinity or NaN; the 10-bit mantissa moves up 13 bits into the
        // float's 23-bit mantissa.
        if (exp == 0x1F) return Float.intBitsToFloat(sign | 0x7F800000 | (mant << 13));
        if (exp == 0) {
            // subnormal (or zero): mant * 2^-24
            float v = mant * 0x1p-24f;
            return sign != 0 ? -v : v;
        }
        // The exponent bias changes from 15 to 127, hence + 112. For example, 0x3C00 has exponent
        // 15, which becomes 127 and gives 1.0.
        return Float.intBitsToFloat(sign | ((exp + 112) << 23) | (mant << 13));
    }

    /**
     * Write s at off, truncated to len bytes and NUL padded.
     *
     * @return off + len
     */
    protected int encodeString(int off, int len, String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
        // Longer strings are truncated; a string of exactly len bytes gets no NUL terminator.
        for (int i = 0; i < len; i++) data_[off + i] = i < b.length ? b[i] : 0;
        return off + len;
    }

    /**
     * Write the low 16 bits of v at off.
     *
     * @return off + 2
     */
    protected int encodeShort(int off, int v) {
        // Bits above 16 of v are dropped.
        if (swap_) {
            data_[off] = (byte) v;
            data_[off + 1] = (byte) (v >> 8);
        } else {
            data_[off] = (byte) (v >> 8);
            data_[off + 1] = (byte) v;
        }
        return off + 2;
    }

    /**
     * Write the 32-bit value v at off.
     *
     * @return off + 4
     */
    protected int encodeLong(int off, int v) {
        if (swap_) v = Integer.reverseBytes(v);
        data_[off] = (byte) (v >> 24);
        data_[off + 1] = (byte) (v >> 16);
        data_[off + 2] = (byte) (v >> 8);
        data_[off + 3] = (byte) v;
        return off + 4;
    }

    /**
     * Write the 32-bit float v at off.
     *
     * @return off + 4
     */
    protected int encodeFloat(int off, float v) {
        // Raw bits keep any NaN payload, so a decoded float encodes back bit for bit.
        return encodeLong(off, Float.floatToRawIntBits(v));
    }

    /**
     * Write v at off as an IEEE 754 half-precision float, rounded to nearest even.
     *
     * @return off + 2
     */
    protected int encodeFloat16(int off, float v) {
        int f = Float.floatToIntBits(v);
        int sign = (f >>> 16) & 0x8000;
        int exp = (f >>> 23) & 0xFF;
        int mant = f & 0x7FFFFF;
        int h;
        if (exp == 0xFF) {
            // 0x200 keeps a NaN a NaN even when its top mantissa bits are all zero after the
            // shift.
            h = sign | 0x7C00 | (mant != 0 ? 0x200 | (mant >>> 13) : 0);
        } else {
            // Rebias from float (127) to half (15); e is the half exponent.
            int e = exp - 112;
            // Too large for a half, so the value becomes signed infinity.
            if (e >= 0x1F) {
                h = sign | 0x7C00;
            } else if (e <= 0) {
                // Below half the smallest subnormal, so the value becomes signed zero.
                if (e < -10) {
                    h = sign;
                } else {
                    // subnormal half: shift the mantissa (with its hidden bit) into place
                    int m = mant | 0x800000;
                    // For e = 0 the shift is 14, leaving at most 10 bits of the 24-bit mantissa.
                    int shift = 14 - e;
                    int half = m >>> shift;
                    int rem = m & ((1 << shift) - 1);
                    int mid = 1 << (shift - 1);
                    // Rounds half to even. A carry to 0x400 gives the smallest normal half, which
                    // is still correct.
                    if (rem > mid || (rem == mid && (half & 1) != 0)) half++;
                    h = sign | half;
                }
            } else {
                int half = (e << 10) | (mant >>> 13);
                int rem = mant & 0x1FFF;
                // A rounding carry may spill into the exponent. For example, 0x7BFF + 1 gives
                // 0x7C00, infinity.
                if (rem > 0x1000 || (rem == 0x1000 && (half & 1) != 0)) half++;
                h = sign | half;
            }
        }
        return encodeShort(off, h);
    }

    /**
     * A panel that shows the main values of a record.
     */
    public static class Display extends JPanel {
        private static final long serialVersionUID = 1L;

        /** The datagram time. */
        protected JTextField time_ = new JTextField(20);
        /** The datagram type. */
        protected JTextField type_ = new JTextField(20);
        /** The latitude, if the record has a position. */
        protected JTextField latitude_ = new JTextField(20);
        /** The longitude, if the record has a position. */
        protected JTextField longitude_ = new JTextField(20);
        /** The record's text. */
        protected JTextField text_ = new JTextField(20);

        /**
         * Create an empty display.
         */
        public Display() {
            super(new GridBagLayout());
            String[] labels = { "Time", "Type", "Latitude", "Longitude", "Record" };
            JTextField[] fields = { time_, type_, latitude_, longitude_, text_ };
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(1, 2, 1, 2);
            for (int i = 0; i < fields.length; i++) {
                // Read-only: the panel only shows values.
                fields[i].setEditable(false);
                gbc.gridy = i;
                gbc.gridx = 0;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.anchor = GridBagConstraints.EAST;
                add(new JLabel(labels[i]), gbc);
                gbc.gridx = 1;
                gbc.weightx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                add(fields[i], gbc);
            }
        }

        /**
         * Show a record's values.
         *
         * @param r the record; null clears the fields
         */
        public void display(ES60Record r) {
            if (r == null) {
                time_.setText("");
                type_.setText("");
                latitude_.setText("");
                longitude_.setText("");
                text_.setText("");
                return;
            }
            Date time = r.getTime();
            time_.setText(time == null ? "" : format("yyyy-MM-dd HH:mm:ss.SSS", time));
            type_.setText(r.getTypeString());
            // Position fields are blank unless the record carries a position.
            latitude_.setText(r.hasPos() ? String.format("%.6f", r.getLatitude()) : "");
            longitude_.setText(r.hasPos() ? String.format("%.6f", r.getLongitude()) : "");
            text_.setText(r.toString());
            // Keeps the start of a long record text in view.
            text_.setCaretPosition(0);
        }
    }
}
