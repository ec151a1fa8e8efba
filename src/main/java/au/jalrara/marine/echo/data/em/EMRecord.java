/*
 * Decodes and re-encodes the binary datagrams of a multibeam echo sounder log, and shows the
 * latest ones in a live Swing panel. Each record on disk is a 4-byte length word, a 16-byte header
 * parsed by EMHeader, then a body. The static read methods parse the header, pick a subclass by
 * the header's type byte, and pass the remaining bytes to readRecord. Body fields are decoded on
 * demand by the decode helpers, which follow the byte-order flag swap_ set during reading. The
 * nested Display panel takes records one at a time through display(), fills text fields for each
 * record kind, keeps a rolling history of depth profiles for the plot, and flags values outside
 * the limits taken from the latest runtime record.
 */
package au.jalrara.marine.echo.data.em;

import au.jalrara.app.ui.symbols.SampleSymbols;
import au.jalrara.app.ui.symbols.Symbol;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoPolylineSet;
import au.jalrara.dmpl.plot.primitives.GeogPolylineDataLayer;
import au.jalrara.dmpl.plot.primitives.PlotAxis;
import au.jalrara.dmpl.plot.primitives.PlotException;
import au.jalrara.dmpl.plot.primitives.PlotPanel;
import au.jalrara.dmpl.plot.primitives.PlotRegion;
import au.jalrara.dmpl.plot.primitives.StandardAxisView;
import au.jalrara.marine.util.NightViewable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * The base type is also used for datagram types that no subclass handles: it keeps the body as raw
 * bytes in data_ and supplies the byte-order-aware decoders for reading fields out of it.
 */
public class EMRecord {

    /**
     * Header size: start byte, type, model (2), date (4), time (4), count (2), serial (2). The
     * length word is not part of it, so a stored length equals HEADER_LENGTH plus the body size.
     */
    public static final int HEADER_LENGTH = 16;
    public static final byte MB57_DEPTH = (byte)0xe1;
    public static final byte MB57_SS = (byte)0xe2;
    public static final byte MB59_XYZ = (byte)0xe3;
    public static final byte MB59_SS = (byte)0xe4;
    public static final byte MB59_BATH3 = (byte)0xe5;

    /**
     * Bounds on a yyyymmdd date integer, covering dates from year 1970 up to 2100. The byte-array
     * header constructor uses them to judge whether a date was decoded in the right byte order.
     */
    public static final int START_EPOCH = 19700000;
    public static final int END_EPOCH = 21000000;

    /**
     * The type bytes that isPing() treats as pings. 'P', 'R', 'V', 'U', 'k' and 'K' are not among
     * them.
     */
    public static final byte[] PING_TYPES = new byte[]{
        'D', 'S', 'K', MB57_DEPTH, MB57_SS, 'X', MB59_XYZ, MB59_SS, MB59_BATH3};

    /**
     * Reverses the byte order of a 32-bit int, so 0x11223344 becomes 0x44332211. Each shifted term
     * is masked because >> copies the sign bit, which would otherwise spill into the upper bytes
     * whenever the top byte is 0x80 or more.
     */
    public static int swap(int x) {
        return (x >> 24) & 0xff | (x >> 8) & 0xff00
            | (x << 8) & 0xff0000 | (x << 24) & 0xff000000;
    }

    /**
     * Reads the full record, body included, for every type.
     */
    public static EMRecord read(DataInput in, EMFile emFile)
        throws IOException {

        return read(in, emFile, false);
    }

    /**
     * Reads one record at the current position of in, swapping the length word and header fields
     * when emFile asks for it. It returns null when the stream ends before the length word, or
     * part way through the header or body, so callers can loop until null. With posOnly set, only
     * 'P', MB57_DEPTH and MB57_SS records have their body read. Others are skipped and come back
     * with data_ null, so body decoders must not be used on them.
     */
    public static EMRecord read(DataInput in, EMFile emFile, boolean posOnly)
        throws IOException {

        boolean swap = emFile.swap();
        EMRecord retval = null;
        long filePointer = 0;

        // The position is taken before the length word, so getFilePointer() gives the offset of
        // the record's start. It stays 0 for other DataInput kinds, or when the query fails.
        if (in instanceof RandomAccessFile) {
            try { filePointer = ((RandomAccessFile)in).getFilePointer(); }
            catch (IOException ioe) { }
        }

        try {
            int len = in.readInt();
            if (swap) len = swap(len);

            // A length below the header size would give a negative body size further down.
            if (len < HEADER_LENGTH) {
                throw new IOException(
                    "Record length is too short:"+len);
            }

            // Reads exactly the 16 header bytes, which leaves the stream at the start of the body.
            EMHeader head = new EMHeader(in, swap);
            // An unknown type still yields a plain EMRecord. Its body is consumed by length like
            // any other, so the stream stays aligned on the next record.
            switch (head.getType()) {
                case 'D':
                case MB57_DEPTH:
                    retval = new EMDepth(); break;
                case 'S':
                case MB57_SS:
                    retval = new EMSideScan(); break;
                case 'X':
                case MB59_XYZ:
                case MB59_BATH3:
                    retval = new EMXYZ(); break;
                case 'V':
                case 'U':
                    retval = new EMSoundSpeedProfile(); break;
                case 'P':
                    retval = new EMPosition(); break;
                case 'R':
                    retval = new EMRuntime(); break;
                case 'k':
                    retval = new EMWaterColumn(); break;
                case 'K':
                    retval = new EMKechogram(); break;
                default:
                    retval = new EMRecord(); break;
            }

            // These are set before the body is read, so the record already has its header, file
            // and offset when readRecord runs.
            retval.header_ = head;
            retval.emFile_ = emFile;
            retval.filePointer_ = filePointer;

            if (posOnly
                && head.getType() != 'P'
                && head.getType() != MB57_DEPTH
                && head.getType() != MB57_SS) {
                // The body size is the stored length minus the header. A stored length of 100
                // skips 84 bytes.
                in.skipBytes(len - HEADER_LENGTH);
            } else {
                retval.readRecord(in, len - HEADER_LENGTH, swap);
            }
        } catch (EOFException eofe) {
            // On a truncated record, a header that was already parsed is discarded as well.
            retval = null;
        }
        return retval;
    }

    /**
     * Parses a record from a buffer that starts at the header, with no length word, and whose
     * first length bytes form the record. The swap argument is only a starting guess, because the
     * header constructor may reverse it after checking the date.
     */
    public static EMRecord read(byte[] data, int length, boolean swap) {

        EMHeader head = new EMHeader(data, swap);
        // The body is decoded in the byte order the header settled on, not in the order passed in.
        swap = head.getSwap();
        EMRecord retval = null;
        switch (head.getType()) {
            case 'D':
            case MB57_DEPTH:
                retval = new EMDepth(); break;
            case 'S':
            case MB57_SS:
                retval = new EMSideScan(); break;
            case 'X':
                retval = new EMXYZ(); break;
            case 'V':
            case 'U':
                retval = new EMSoundSpeedProfile(); break;
            case 'P':
                retval = new EMPosition(); break;
            case 'R':
                retval = new EMRuntime(); break;
            case 'k':
                retval = new EMWaterColumn(); break;
            case 'K':
                retval = new EMKechogram(); break;
            default:
                retval = new EMRecord(); break;
        }

        retval.header_ = head;
        // The body is data[16..length). For length 100 this gives an 84-byte data_.
        retval.readRecord(data, HEADER_LENGTH, length, swap);
        return retval;
    }

    /**
     * The byte order that the body decoders use for this record.
     */
    public boolean getSwap() { return swap_; }

    /**
     * Null only for a record that was not built by a read method. getTime and setTime check for
     * this, but getType, getCount and toString do not.
     */
    protected EMHeader header_;
    /**
     * Null for records parsed from a byte array. toCSVString then leaves out the survey and file
     * columns.
     */
    protected EMFile emFile_;
    /**
     * Offset of the length word in the file, or 0 when it is unknown.
     */
    protected long filePointer_;
    /**
     * The body without length word or header. It stays null when posOnly skipped the body, or when
     * the byte-array record was too short.
     */
    protected byte[] data_;
    protected boolean swap_;

    /**
     * Holds the 16 header fields as plain integers in host order, plus a timestamp that is
     * computed when first needed from date_ and time_.
     */
    protected static class EMHeader {
        /**
         * Reads big-endian through DataInput, then reverses each multi-byte field when swap is
         * set. A first byte other than 2 only logs a warning, and parsing carries on.
         */
        public EMHeader(DataInput in, boolean swap) throws IOException {
            int start = in.readByte();
            if (start != 2) {
                if (log__ == null) {
                    log__ = Logger.getLogger(getClass().getName());
                }
                log__.log(Level.WARNING,
                    "EMRecord did not start with 0x2");
            }

            type_ = in.readByte();
            model_ = in.readUnsignedShort();
            date_ = in.readInt();
            time_ = in.readInt();
            count_ = in.readUnsignedShort();
            serial_ = in.readUnsignedShort();

        // Each 16-bit field is swapped by exchanging its two bytes, so 0x1234 becomes 0x3412.
        // readUnsignedShort returns 0..65535, so the shift brings in no sign bits.
        if (swap) {
            model_ = (model_ >> 8) | ((model_ & 0xff) << 8);
            date_ = swap(date_);
            time_ = swap(time_);
            count_ = (count_ >> 8) | ((count_ & 0xff) << 8);
            serial_ = (serial_ >> 8) | ((serial_ & 0xff) << 8);
        }
    }

        /**
         * Decodes the header from the first 16 bytes of data, which must hold at least that many.
         * Unlike the stream constructor, it checks whether the date is plausible and can reverse
         * the requested byte order. A bad start byte also logs a dump of the header, first in hex
         * and then as characters.
         */
        public EMHeader(byte[] data, boolean swap) {
            if (data[0] != 2) {
                if (log__ == null) {
                    log__ = Logger.getLogger(getClass().getName());
                }
                log__.log(Level.WARNING,
                    "EMRecord did not start with 0x2");

                String dump = "";
                for (int i = 0; i < HEADER_LENGTH; i++) {
                    dump += " " + Integer.toHexString(data[i]);
                }

                dump += "    ";
                for (int i = 0; i < HEADER_LENGTH; i++) {
                    dump += (char)data[i];
                }

                log__.log(Level.WARNING, dump);
            }

            // The type is one byte, so byte order does not affect it.
            type_ = data[1];
            // data[3], data[13] and data[15] are masked, so a low byte of 0x80 or more does not
            // sign-extend into the high bits of the result.
            model_ = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
            // The top byte is left unmasked because shifting it by 24 pushes any sign-extension
            // bits out of the int.
            date_ = (data[4] << 24) | ((data[5] & 0xff) << 16)
                | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
            time_ = (data[8] << 24) | ((data[9] & 0xff) << 16)
                | ((data[10] & 0xff) << 8) | (data[11] & 0xff);
            count_ = ((data[12] & 0xff) << 8) | (data[13] & 0xff);
            serial_ = ((data[14] & 0xff) << 8) | (data[15] & 0xff);

            // Flip the byte order if the date only looks plausible
            // when read the other way round
            if (swap
                != ((date_ < START_EPOCH) || (date_ > END_EPOCH))) {

                // Reached when the order asked for disagrees with how the date looks as read. The
                // order is reversed only if the byte-reversed date gives the opposite verdict. For
                // example, with swap false, a date read out of range and a reversed date in range,
                // swap becomes true. If both readings are out of range, or both are in range, the
                // requested order stands.
                int swapDate = Integer.reverseBytes(date_);
                if (swap
                    == ((swapDate < START_EPOCH)
                        || (swapDate > END_EPOCH))) {

                    if (log__ == null) {
                        log__ = Logger.getLogger(getClass().getName());
                    }
                    log__.log(Level.WARNING, "reversing byte order");

                    swap = !swap;
                }
            }

            // Runs after the check, so whatever order was settled on governs every multi-byte
            // field.
            if (swap) {
                model_ = Short.reverseBytes((short)model_);
                date_ = Integer.reverseBytes(date_);
                time_ = Integer.reverseBytes(time_);
                count_ = Short.reverseBytes((short)count_);
                serial_ = Short.reverseBytes((short)serial_);
            }

            // Kept so that read(byte[], ...) decodes the body in the same order.
            swap_ = swap;
        }

        /**
         * Splits date_ as year*10000 + month*100 + day. The month has 1 taken off because Calendar
         * months start at 0, so month 3 becomes 2. setTimeInMillis(0) first clears the clock
         * fields to midnight GMT. time_ is then added as milliseconds, so 3,600,000 gives
         * 01:00:00.
         */
        protected void setTime() {
            Calendar cal = Calendar.getInstance(
                new SimpleTimeZone(0, "GMT"));
            cal.setTimeInMillis(0);
            cal.set(date_ / 10000, date_ / 100 % 100 - 1, date_ % 100);

            timestamp_ = new Date(cal.getTimeInMillis() + time_);
        }

        public String toString() { return toCSVString(","); }

        /**
         * Produces the GMT timestamp followed by the type. append(byte) widens the byte to an int,
         * so 'P' appears as 80.
         */
        public String toCSVString(String delim) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            if (timestamp_ == null) setTime();

            StringBuffer retval = new StringBuffer(
                dateFormat.format(timestamp_));

            retval.append(delim);
            retval.append(type_);

            return retval.toString();
        }

        public byte getType() { return type_; }

        /**
         * The timestamp is cached, so later direct changes to date_ or time_ do not show up unless
         * setTime(Date) is used.
         */
        public Date getTime() {
            if (timestamp_ == null) setTime();
            return timestamp_;
        }

        /**
         * Keeps the cache and the raw fields in step. time_ becomes the milliseconds past midnight
         * GMT, so an epoch value of 90,000,000 gives 3,600,000. date_ is the GMT day formatted as
         * yyyyMMdd and parsed back into an int.
         */
        public void setTime(Date newTime) {
            timestamp_ = newTime;

            long time = newTime.getTime();
            time_ = (int)(time % (86400L * 1000L));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            date_ = Integer.parseInt(dateFormat.format(newTime));
        }

        public int getCount() { return count_; }
        public int getModel() { return model_; }
        public boolean getSwap() { return swap_; }

        /**
         * Writes the 16 header bytes in the layout the constructors read, with the start byte
         * always 2. With swap set, each 16-bit field goes out low byte first because
         * DataOutput.write(int) emits only the low 8 bits: model 0x1234 is written as 0x34 then
         * 0x12. The 32-bit fields pass through EMRecord.swap before writeInt.
         */
        public void write(DataOutput out, boolean swap)
            throws IOException {

            out.writeByte(2);
            out.writeByte(type_);
            if (swap) {
                out.write(model_);
                out.write(model_ >> 8);
                out.writeInt(EMRecord.swap(date_));
                out.writeInt(EMRecord.swap(time_));
                out.write(count_);
                out.write(count_ >> 8);
                out.write(serial_);
                out.write(serial_ >> 8);
            } else {
                out.writeShort(model_);
                out.writeInt(date_);
                out.writeInt(time_);
                out.writeShort(count_);
                out.writeShort(serial_);
            }
        }

        protected byte type_;
        protected int model_;
        /**
         * The date as a decimal yyyymmdd integer, split apart in setTime().
         */
        protected int date_;
        /**
         * Milliseconds after midnight GMT, added to the date in setTime().
         */
        protected int time_;
        protected int count_;
        protected int serial_;
        protected boolean swap_;
        /**
         * The result of setTime(), null until it is first needed.
         */
        protected Date timestamp_;
    }

    /**
     * Reads exactly len body bytes. If the stream ends first, the EOFException goes back to
     * read(), which then returns null.
     */
    protected void readRecord(DataInput in, int len, boolean swap)
        throws IOException {

        swap_ = swap;
        data_ = new byte[len];
        in.readFully(data_);
    }

    /**
     * Here length is an end index into data, not a body size, so the body is data[start..length).
     * When length is not past start, data_ is left unchanged and only a warning is logged.
     */
    protected void readRecord(byte[] data, int start, int length,
        boolean swap) {

        swap_ = swap;
        if (length > start) {
            data_ = new byte[length - start];
            System.arraycopy(data, start, data_, 0, data_.length);
        } else {
            if (log__ == null) {
                log__ = Logger.getLogger(getClass().getName());
            }
            log__.log(Level.WARNING,
                "Short record: " + length);
        }
    }

    /**
     * Returns null when the record has no header.
     */
    public Date getTime() {
        if (header_ == null) return null;
        return header_.getTime();
    }

    public void setTime(Date newTime) {
        if (header_ == null) {
            return;
        }
        header_.setTime(newTime);
    }

    public String toCSVString() { return toCSVString(",", false); }

    public EMFile getFile() { return emFile_; }
    public long getFilePointer() { return filePointer_; }

    /**
     * Unlike getTime, there is no null check here, so header_ must be set.
     */
    public byte getType() { return header_.getType(); }

    /**
     * The type prints as its decimal byte value, followed by the header's CSV form.
     */
    public String toString() { return getType() + " " + header_; }

    public int getCount() { return header_.getCount(); }

    /**
     * Joins the survey and the file (each through its toString) with the GMT timestamp, separated
     * by delim. The survey is left out when it is null, and both are left out when the record has
     * no file.
     */
    public String toCSVString(String delim, boolean pos) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        StringBuffer retval = new StringBuffer();
        if (emFile_ != null) {
            if (emFile_.getSurvey() != null) {
                retval.append(emFile_.getSurvey());
                retval.append(delim);
            }
            retval.append(emFile_);
            retval.append(delim);
        }
        retval.append(dateFormat.format(getTime()));
        return retval.toString();
    }

    /**
     * Writes the length word, the header and then the body, mirroring read(DataInput, ...). data_
     * must therefore be non-null.
     */
    public void write(DataOutput out, boolean swap)
        throws IOException {

        // The length counts everything after the 4-byte length word: the 16-byte header and the
        // data.
        int len = HEADER_LENGTH + data_.length;
        // The length word follows the same byte order as the header fields.
        if (swap) len = swap(len);
        out.writeInt(len);
        header_.write(out, swap);
        out.write(data_);
    }

    /**
     * Only 'P' records count as carrying a position.
     */
    public boolean hasPos() {
        if (header_.getType() == 'P') return true;
        return false;
    }

    /**
     * A linear scan over the nine PING_TYPES entries.
     */
    public boolean isPing() {
        for (byte pingType : PING_TYPES) {
            if (header_.getType() == pingType) return true;
        }
        return false;
    }

    /**
     * A base record has no position, so the coordinates are NaN.
     */
    public double getLatitude() { return Double.NaN; }

    public double getLongitude() { return Double.NaN; }

    /**
     * Reads a signed 16-bit value at body offset i. The high byte is not masked, so it
     * sign-extends: bytes 0xFF 0xFE in big-endian give -2. With swap_ set, byte i+1 is the high
     * byte.
     */
    protected int decodeShort(int i) {
        if (swap_)
            return (data_[i + 1] << 8) | (data_[i] & 0xff);
        return (data_[i] << 8) | (data_[i + 1] & 0xff);
    }

    /**
     * Reads the same two bytes unsigned, so 0xFF 0xFE gives 65534.
     */
    protected int decodeUShort(int i) {
        if (swap_)
            return ((data_[i + 1] & 0xff) << 8) | (data_[i] & 0xff);
        return ((data_[i] & 0xff) << 8) | (data_[i + 1] & 0xff);
    }

    /**
     * Stores the low 16 bits of val at offset i in swap_ order, the inverse of the decoders.
     * Higher bits are dropped, so 70000 (0x11170) is stored as 0x1170.
     */
    protected void encodeShort(int i, int val) {
        if (swap_) {
            data_[i + 1] = (byte)((val >> 8) & 0xff);
            data_[i] = (byte)((val >> 0) & 0xff);
        } else {
            data_[i] = (byte)((val >> 8) & 0xff);
            data_[i + 1] = (byte)((val >> 0) & 0xff);
        }
    }

    /**
     * Reads a signed 32-bit int at offset i. Bytes 01 02 03 04 give 0x01020304, or 0x04030201 when
     * swap_ is set.
     */
    protected int decodeLong(int i) {
        if (swap_)
            return ((data_[i + 3] & 0xff) << 24)
                | ((data_[i + 2] & 0xff) << 16)
                | ((data_[i + 1] & 0xff) << 8)
                | ((data_[i] & 0xff) << 0);
        return ((data_[i] & 0xff) << 24)
            | ((data_[i + 1] & 0xff) << 16)
            | ((data_[i + 2] & 0xff) << 8)
            | ((data_[i + 3] & 0xff) << 0);
    }

    /**
     * Reinterprets the decoded 32 bits as an IEEE 754 single-precision float.
     */
    protected float decodeFloat(int i) {
        int bits = decodeLong(i);
        return Float.intBitsToFloat(bits);
    }

    /**
     * Takes up to len bytes from start and stops at the first zero byte, decoding with the
     * platform default charset. Bytes 'A', 'B', 0, 'C' with len 4 give "AB".
     */
    protected String decodeString(int start, int len) {
        int end = 0;
        while ((end < len) && (data_[start + end] != 0)) end++;
        return new String(data_, start, end);
    }

    /**
     * A logger shared across the class and created when first needed. It is named after the
     * runtime class of its first user.
     */
    protected static Logger log__;

    /**
     * Status panel with text fields in the top half of a split pane and a depth/backscatter plot
     * in the bottom half. It is fed one record at a time through display(), and setNightMode()
     * recolours it.
     */
    public static class Display extends JPanel
        implements NightViewable {

        public Display() {
            latFormat_ = NumberFormat.getInstance();
            latFormat_.setMaximumFractionDigits(6);

            // Number of pings kept in the plot history. Index pings-1 holds the newest ping and
            // index 0 the oldest.
            final int pings = 16;

            pings_ = new GeoPolylineSet[pings];
            back_ = new GeoPolylineSet[pings];
            qual_ = new GeoPolylineSet[pings];
            Color[] pingColor = new Color[pings];
            Color[] backColor = new Color[pings];
            Color[] qualColor = new Color[pings];

            for (int i = 0; i < pings; i++) {
				pings_[i] = new GeoPolylineSet();
				back_[i] = new GeoPolylineSet();
				qual_[i] = new GeoPolylineSet();
				// Older pings are paler: index 0 gives fade 255 (white), index 8 gives 255-64=191,
				// and index 15 would give 135.
				int fade = 255 - (i * 128 / pings);
				pingColor[i] = new Color(255, fade, fade);
				backColor[i] = new Color(fade, fade, 255);
				qualColor[i] = new Color(fade, 255, fade);
			}

            // The newest ping is always drawn in full-strength colour instead of its fade value.
            pingColor[pings - 1] = new Color(255, 0, 0);
            backColor[pings - 1] = new Color(0, 0, 255);
            qualColor[pings - 1] = new Color(0, 255, 0);

			// Each layer is given its history array. display() replaces the entries and then hands
			// the array back through setPolylineSets.
			pingLayer_ = new GeogPolylineDataLayer(pings_,
				pingColor, null, new Symbol[] { SampleSymbols.BLOCK });
			backLayer_ = new GeogPolylineDataLayer(back_,
				backColor, null, new Symbol[] { SampleSymbols.BLOCK });
			qualLayer_ = new GeogPolylineDataLayer(qual_,
				qualColor, null, new Symbol[] { SampleSymbols.BLOCK });

            // Three background colours cycled on each update, so a new record changes the field's
            // colour even when its text is the same.
            heartbeat_ = new Color[] {
                new Color(196, 255, 255),
                new Color(255, 196, 255),
                new Color(255, 255, 196)};

            timeField_ = getField("Time");
            datagramField_ = getField("Datagram type");
            statusField_ = getField("Logging status");
            posSentenceField_ = getField("NMEA sentence");
            // Pins the preferred size to that of the one-space placeholder, so a long NMEA
            // sentence does not widen the value column.
            posSentenceField_.setPreferredSize(posSentenceField_.getPreferredSize());
            posLatField_ = getField("Latitude");
            posLonField_ = getField("Longitude");
            posTimeField_ = getField("Time of most recent position telegram");
            runTimeField_ = getField("Time of most recent runtime telegram");
            dptTimeField_ = getField("Time of most recent depth telegram");
            dptRangeField_ = getField("Range of depths in this ping (m)");
            dptAngleField_ = getField("90 - valid beam depression angle port/stbd (degrees)");
            dptAcrossField_ = getField("Across track coverage (m)");
            dptBeamsField_ = getField("Number of valid beams (max 135 for EM300)");
            dptSstField_ = getField("Speed of sound at transducer (m/s)");
            runModeField_ = getField("Operating mode");
            runTxRxField_ = getField("Tx centre pulse length/beamwidth/power re max/Rx beamwidth/bandwidth");
            runRangeField_ = getField("Depth range (m)");
            runAngleField_ = getField("Maximum beam angle range (degrees)");
            runAcrossField_ = getField("Maximum across track range (m)");
            runYawField_ = getField("Yaw stabilisation mode");
            runSstField_ = getField("Sound speed at transducer source");
            runSpacingField_ = getField("Beam spacing");
            runAbsorptionField_ = getField("Absorption setting");
            ssAbsorptionField_ = getField("Mean absorption coefficient");
            maxBeamsField_ = getField("Maximum number of beams for this sounder");

            PlotPanel plot = new PlotPanel();
            plot.setPreferredSize(new Dimension(200, 200));

			// Inverted so that greater depths are drawn lower down.
			PlotAxis depthAxis = new PlotAxis(0.0, 100.0, true);
			depthAxis.setInverted(true);

			StandardAxisView depthView = new StandardAxisView(
                plot, depthAxis, 3, 1);
            depthView.setTitle("Depth");
            depthView.setUnits("m");

			// The backscatter axis spans -45 to -15 dB.
			PlotAxis backAxis = new PlotAxis(-45.0, -15.0, true);
			StandardAxisView backView = new StandardAxisView(
                plot, backAxis, 3, 0);
            backView.setTitle("Backscatter");
            backView.setUnits("dB");

			PlotAxis qualAxis = new PlotAxis(0.0, 100.0, false);
			StandardAxisView qualView = new StandardAxisView(
                plot, qualAxis, 3, 0);
            qualView.setTitle("Quality");

			PlotAxis acrossAxis = new PlotAxis(-100.0, 100.0, true);
			StandardAxisView acrossView = new StandardAxisView(
                plot, acrossAxis, 2, 3);
            acrossView.setTitle("Acrosstrack");
            acrossView.setUnits("m");

			// Both regions share the across-track axis, so depth and backscatter points for a beam
			// line up horizontally.
			final PlotRegion region = new PlotRegion(acrossAxis, depthAxis);
			final PlotRegion backRegion = new PlotRegion(acrossAxis, backAxis);

            // A failure here is only logged, and the rest of the panel is still built.
            try {
				plot.addPlotRegion(backRegion);
				plot.addPlotRegion(region);
				plot.addPlotAxisView(depthView, 0);
				plot.addPlotAxisView(backView, 1);
				plot.addPlotAxisView(acrossView, 2);
				region.addDataLayer(pingLayer_);
			} catch (PlotException pe) {
                if (log__ == null) {
                    log__ = Logger.getLogger(getClass().getName());
                }
                log__.log(Level.WARNING, "Problem building plot", pe);
			}

			// Adds or removes the depth layer. An exception when adding it back is ignored.
			final JCheckBox showDepth = new JCheckBox("Depth");
            showDepth.setToolTipText("Display plot of ping depth");
			showDepth.setSelected(true);
			showDepth.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (showDepth.isSelected()) {
                        try { region.addDataLayer(pingLayer_); }
                        catch (PlotException pe) { }
					} else {
						region.removeDataLayer(pingLayer_);
					}
				}
			});

			// Starts unchecked because the backscatter layer is not added while the plot is being
			// built.
			final JCheckBox showBack = new JCheckBox("Backscatter");
            showBack.setToolTipText("Display plot of ping backscatter");
			showBack.setSelected(false);
			showBack.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (showBack.isSelected()) {
                        try { backRegion.addDataLayer(backLayer_); }
                        catch (PlotException pe) { }
					} else {
						backRegion.removeDataLayer(backLayer_);
					}
				}
			});

			// Replaces every history slot with an empty set.
			JButton clear = new JButton("Clear");
            clear.setToolTipText("Clear history in plot");
			clear.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    for (int i = 0; i < pings_.length; i++) {
						pings_[i] = new GeoPolylineSet();
						back_[i] = new GeoPolylineSet();
						qual_[i] = new GeoPolylineSet();
					}
				}
			});

            // Two parallel one-column grids: row n of the labels lines up with row n of the
            // values, so each label add must be paired with a value add.
            JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
            JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
            dataLabelPane.add(new JLabel("Time: "));
            dataValuePane.add(timeField_);
            dataLabelPane.add(new JLabel("Datagram: "));
            dataValuePane.add(datagramField_);
            dataLabelPane.add(new JLabel(" "));
            dataValuePane.add(statusField_);
            dataLabelPane.add(new JLabel("Position "));
            dataValuePane.add(new JLabel(" "));
            dataLabelPane.add(new JLabel("Time: "));
            dataValuePane.add(posTimeField_);
            dataLabelPane.add(new JLabel("Latitude: "));
            dataValuePane.add(posLatField_);
            dataLabelPane.add(new JLabel("Longitude: "));
            dataValuePane.add(posLonField_);
            dataLabelPane.add(new JLabel("NMEA: "));
            dataValuePane.add(posSentenceField_);
            dataLabelPane.add(new JLabel("Runtime "));
            dataValuePane.add(new JLabel(" "));
            dataLabelPane.add(new JLabel("Time: "));
            dataValuePane.add(runTimeField_);
            dataLabelPane.add(new JLabel("Mode: "));
            dataValuePane.add(runModeField_);
            dataLabelPane.add(new JLabel("Tx/Rx: "));
            dataValuePane.add(runTxRxField_);
            dataLabelPane.add(new JLabel("Yaw: "));
            dataValuePane.add(runYawField_);
            dataLabelPane.add(new JLabel("Beam spacing: "));
            dataValuePane.add(runSpacingField_);
            dataLabelPane.add(new JLabel("Depth "));
            // Column headings for the pairs below: the left column shows the latest depth record,
            // the right column the runtime limits.
            dataValuePane.add(pair(new JLabel("Data "), new JLabel("Limits")));
            dataLabelPane.add(new JLabel("Depth "));
            dataValuePane.add(pair(dptRangeField_, runRangeField_));
            dataLabelPane.add(new JLabel("Beams "));
            dataValuePane.add(pair(dptBeamsField_, maxBeamsField_));
            dataLabelPane.add(new JLabel("Angle "));
            dataValuePane.add(pair(dptAngleField_, runAngleField_));
            dataLabelPane.add(new JLabel("Acrosstrack "));
            dataValuePane.add(pair(dptAcrossField_, runAcrossField_));
            dataLabelPane.add(new JLabel("SS at trans: "));
            dataValuePane.add(pair(dptSstField_, runSstField_));
            dataLabelPane.add(new JLabel("Absorption: "));
            dataValuePane.add(pair(ssAbsorptionField_, runAbsorptionField_));
            dataLabelPane.add(new JLabel("Time: "));
            dataValuePane.add(dptTimeField_);

            // Caps the label column at its minimum width with unlimited height, so BoxLayout gives
            // the extra width to the values.
            Dimension labelSize = dataLabelPane.getMinimumSize();
            labelSize.height = Short.MAX_VALUE;
            dataLabelPane.setMaximumSize(labelSize);

            JComponent dataPane = new Box(BoxLayout.LINE_AXIS);
            dataPane.add(dataLabelPane);
            dataPane.add(dataValuePane);

            JComponent plotButtonPane = new JPanel(new GridLayout(1, 0));
			plotButtonPane.add(showDepth);
			plotButtonPane.add(showBack);
			plotButtonPane.add(clear);

            JComponent plotPane = new JPanel(new BorderLayout());
            plotPane.add(plotButtonPane, BorderLayout.NORTH);
            plotPane.add(plot, BorderLayout.CENTER);

            JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                dataPane, plotPane);

            setLayout(new GridLayout(1, 1));
            add(splitPane);
		}

        /**
         * Creates a read-only field that starts with a single space, with the tooltip explaining
         * its value.
         */
        protected static JTextField getField(String tooltip) {
            JTextField retval = new JTextField(" ");
            retval.setEditable(false);
            retval.setToolTipText(tooltip);
            return retval;
        }

        /**
         * Places two components side by side at equal widths.
         */
        protected static Component pair(Component a, Component b) {
            JPanel retval = new JPanel(new GridLayout(1, 2));
            retval.add(a);
            retval.add(b);

            return retval;
        }

        /**
         * Does nothing when handed the record already shown. Otherwise it updates the time and
         * type, then the field group for the record's kind. Each kind remembers its own last
         * record and returns early on a repeat. Runtime records set minRange_ and maxRange_, which
         * later depth records are checked against. A null record only blanks the time field.
         */
        public void display(EMRecord record) {
            if (current_ == record) return;
            current_ = record;
            if (record != null) {

                SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                String timestamp = dateFormat.format(record.getTime()); 
                timeField_.setText(timestamp);
                // Counter modulo 3 cycles the heartbeat colours 0, 1, 2, 0 and so on.
                timeField_.setBackground(heartbeat_[
                    recCount_++ % heartbeat_.length]);

                if (record.header_ != null) {
                    // The type shows as its decimal byte value.
                    datagramField_.setText("" + record.header_.getType());
                }

                if (record instanceof EMPosition) {
                    EMPosition pos = (EMPosition)record;
                    if (currentPos_ == record) { return; }
                    currentPos_ = pos;

                    posTimeField_.setText(timestamp);
                    posTimeField_.setBackground(heartbeat_[
                        posCount_++ % heartbeat_.length]);
                    posLatField_.setText(latFormat_.format(pos.getLatitude()));
                    posSentenceField_.setText(pos.getSentence());
                    posLonField_.setText(latFormat_.format(pos.getLongitude()));
                } else if (record instanceof EMRuntime) {
                    EMRuntime run = (EMRuntime)record;
                    if (currentRun_ == record) { return; }
                    currentRun_ = run;

                    runTimeField_.setText(timestamp);
                    runTimeField_.setBackground(heartbeat_[
                        runCount_++ % heartbeat_.length]);
                    runModeField_.setText(run.getMode());
                    runTxRxField_.setText(run.getTxRxParameters());

                    String yaw = run.getYaw();
                    runYawField_.setText(yaw);
                    // Red when the yaw text equals the first entry of EMRuntime.YAW.
                    if (yaw.equals(EMRuntime.YAW[0])) {
                        runYawField_.setBackground(Color.RED);
                    } else {
                        runYawField_.setBackground(getBackground());
                    }

                    runSpacingField_.setText(run.getSpacing());

                    String sst = run.getSst();
                    runSstField_.setText(sst);
                    // The opposite sense from yaw: red unless the text equals the first entry of
                    // SS_TRANSDUCER.
                    if (sst.equals(EMRuntime.SS_TRANSDUCER[0])) {
                        runSstField_.setBackground(getBackground());
                    } else {
                        runSstField_.setBackground(Color.RED);
                    }
                    // absCoef_ is scaled by 0.01, so 350 shows as 3.5. It is flagged red outside
                    // minAbsorption_..maxAbsorption_.
                    double abs = run.absCoef_ * 0.01;
                    runAbsorptionField_.setText("" + abs);

                    if ((abs < minAbsorption_) || (abs > maxAbsorption_)) {
                        runAbsorptionField_.setBackground(Color.RED);
                    } else {
                        runAbsorptionField_.setBackground(null);
                    }

                    // Kept as the limits that later depth records are flagged against.
                    minRange_ = run.minDepth_;
                    maxRange_ = run.maxDepth_;

                    runRangeField_.setText(run.minDepth_
                        + "/" + run.maxDepth_);
                    runAngleField_.setText(run.portAngle_
                        + "/" + run.stbdAngle_);
                    // The port swath is negated for display.
                    runAcrossField_.setText(-run.portSwath_
                        + "/" + run.stbdSwath_);
                } else if (record instanceof EMDepth) {
                    EMDepth depth = (EMDepth)record;
                    if (currentDpt_ == record) { return; }
                    currentDpt_ = depth;

                    dptTimeField_.setText(timestamp);
                    dptTimeField_.setBackground(heartbeat_[
                        dptCount_++ % heartbeat_.length]);

                    // parse() runs before any beam accessor is read.
                    depth.parse();
                    int beam = depth.getBeams();
                    dptBeamsField_.setText("" + beam);
                    dptSstField_.setText("" + depth.getSoundSpeed());

                    final GeoPolyline ping = new GeoPolyline();
                    final GeoPolyline back = new GeoPolyline();
                    // Raw depths and across-track values are divided by 100 for the metre axes. A
                    // raw depth of 2345 plots at 23.45, while the integer division in the range
                    // check and text gives 23.
                    int min = depth.getDepth(0);
                    int max = min;

                    for (int i = 0; i < beam; i++) {
                        int d = depth.getDepth(i);
                        if (d < min) min = d;
                        if (d > max) max = d;
                        double across = depth.getAcross(i) / 100.0;
                        ping.addPoint(across, d / 100.0);
                        // The raw backscatter is halved for the dB axis, so -60 plots at -30.0.
                        back.addPoint(across, depth.getBackscatter(i) / 2.0);
                    }

                    if ((min / 100 < minRange_)
                        || (max / 100 > maxRange_)) {

                        runRangeField_.setBackground(Color.RED);
                    } else {
                        runRangeField_.setBackground(null);
                    }
                    dptRangeField_.setText((min / 100) + "/" + (max / 100));
                    // The angles of the first and last beam, divided by 100 in integer arithmetic.
                    dptAngleField_.setText(depth.getAngle(0) / 100
                        + "/" + depth.getAngle(beam - 1) / 100);
                    dptAcrossField_.setText(
                        (depth.getAcross(0) / 100)
                        + "/" + (depth.getAcross(beam - 1) / 100));

                    // Shifts the history one slot toward index 0, dropping the oldest, so the
                    // newest ping can go in the last slot.
                    for (int i = 1; i < pings_.length; i++) {
						pings_[i - 1] = pings_[i];
						back_[i - 1] = back_[i];
					}

                    pings_[pings_.length - 1] = new GeoPolylineSet(ping);
					pingLayer_.setPolylineSets(pings_);
					back_[back_.length - 1] = new GeoPolylineSet(back);
					backLayer_.setPolylineSets(back_);

                    // Model 300 shows 135, the beam maximum named in the field's tooltip. Other
                    // models show a blank.
                    switch (depth.header_.getModel()) {
                        case 300:
                            maxBeamsField_.setText("135");
                            break;
                        default:
                            maxBeamsField_.setText(" ");
                            break;
                    }
                } else if (record instanceof EMXYZ) {
                    // Here depth, across-track, angle and backscatter are used unscaled, as
                    // doubles.
                    EMXYZ depth = (EMXYZ)record;
                    if (currentDpt_ == record) { return; }
                    currentDpt_ = depth;

                    dptTimeField_.setText(timestamp);
                    dptTimeField_.setBackground(heartbeat_[
                        dptCount_++ % heartbeat_.length]);

                    depth.parse();
                    int beam = depth.getBeams();
                    dptBeamsField_.setText("" + beam);
                    dptSstField_.setText("" + depth.getSoundSpeed());

                    final GeoPolyline ping = new GeoPolyline();
                    final GeoPolyline back = new GeoPolyline();
                    double min = Double.NaN;
                    double max = min;
                    int pt = -1;
                    int stb = pt;

                    for (int i = 0; i < beam; i++) {
                        // Beams with a negative detection or clean value are skipped. pt ends up
                        // as the first valid beam and stb as the last, and these supply the angle
                        // and across-track ends.
                        if ((depth.getDetection(i) < 0)
                            || (depth.getClean(i) < 0)) continue;

                        double d = depth.getDepth(i);

                        if (pt < 0) {
                            pt = i;
                            min = d;
                            max = d;
                        }

                        stb = i;
                        if (d < min) min = d;
                        if (d > max) max = d;
                        double across = depth.getAcross(i);
                        ping.addPoint(across, d);
                        back.addPoint(across, depth.getBackscatter(i));
                    }

                    // When no beam is valid, min and max stay NaN. Every comparison with NaN is
                    // false, so the range field is not flagged.
                    if ((min < minRange_)
                        || (max > maxRange_)) {

                        runRangeField_.setBackground(Color.RED);
                    } else {
                        runRangeField_.setBackground(null);
                    }

                    // Decimal places depend on the deepest value: a max of 150 shows 0 places, 50
                    // shows 1, and 10 shows 2.
                    NumberFormat format = NumberFormat.getInstance();
                    format.setMaximumFractionDigits(0);
                    if (max < 100.) format.setMaximumFractionDigits(1);
                    if (max < 20.) format.setMaximumFractionDigits(2);

                    dptRangeField_.setText(format.format(min)
                        + "/" + format.format(max));
                    dptAngleField_.setText(format.format(depth.getAngle(pt))
                        + "/" + format.format(depth.getAngle(stb)));
                    dptAcrossField_.setText(format.format(depth.getAcross(pt))
                        + "/" + format.format(depth.getAcross(stb)));

                    for (int i = 1; i < pings_.length; i++) {
						pings_[i - 1] = pings_[i];
						back_[i - 1] = back_[i];
					}

                    pings_[pings_.length - 1] = new GeoPolylineSet(ping);
					pingLayer_.setPolylineSets(pings_);
					back_[back_.length - 1] = new GeoPolylineSet(back);
					backLayer_.setPolylineSets(back_);

                    // Shows the model number after an "EM" prefix, so model 300 gives "EM300".
                    maxBeamsField_.setText("EM" + depth.header_.getModel());
                } else if (record instanceof EMSideScan) {
                    EMSideScan depth = (EMSideScan)record;
                    // Side-scan absorption is checked against the same limits as the runtime
                    // absorption.
                    double abs = depth.getAbsorption();

                    ssAbsorptionField_.setText("" + abs);

                    if ((abs < minAbsorption_) || (abs > maxAbsorption_)) {
                        ssAbsorptionField_.setBackground(Color.RED);
                    } else {
                        ssAbsorptionField_.setBackground(null);
                    }
                } else if (record.getType() == 'I') {
                    // Shows the header count. A count of 9999 turns the field red, any other count
                    // green.
                    int count = record.getCount();
                    statusField_.setText("Logging " + count);
                    statusField_.setBackground(
                        (count == 9999) ? Color.RED : Color.GREEN);
                } else if (record.getType() == 'i') {
                    statusField_.setText("NOT Logging");
                    statusField_.setBackground(Color.RED);
                }
            } else {
                timeField_.setText(" ");
            }
        }

        /**
         * Recolours the ping history and the heartbeat. At night the fade is i*128/16 without
         * inversion, so index 0 is pure red and index 8 is (255, 64, 64). In the day it is 255
         * minus that, as in the constructor. The last slot stays pure red. The new heartbeat
         * colours take effect on the next update, and the method always returns false.
         */
        public boolean setNightMode(boolean night) {
            int pings = pings_.length;
            Color[] pingColor = new Color[pings];
            for (int i = 0; i < (pings - 1); i++) {
				int fade = (i * 128 / pings);
				if (!night) fade = 255 - fade;
				pingColor[i] = new Color(255, fade, fade);
			}

            pingColor[pings_.length - 1] = new Color(255, 0, 0);
			pingLayer_.setColours(pingColor);

            if (night) {
                heartbeat_ = new Color[] {
                    new Color(64, 0, 0), new Color(0, 64, 0), new Color(0, 0, 64)};
            } else {
                heartbeat_ = new Color[] {
                    new Color(196, 255, 255),
                    new Color(255, 196, 255),
                    new Color(255, 255, 196)};
            }

            return false;
        }

        /**
         * Formats latitude and longitude with up to 6 decimal places.
         */
        protected NumberFormat latFormat_;

        /**
         * The last record passed in, used to ignore repeats.
         */
        protected EMRecord current_;
        /**
         * The last record of each kind. A repeat of one stops display() after the common fields.
         */
        protected EMPosition currentPos_;
        protected EMRuntime currentRun_;
        protected EMRecord currentDpt_;
        protected GeoPolylineSet[] pings_;
        protected GeoPolylineSet[] back_;
        protected GeoPolylineSet[] qual_;
        protected GeogPolylineDataLayer pingLayer_;
        protected GeogPolylineDataLayer backLayer_;
        protected GeogPolylineDataLayer qualLayer_;

        /**
         * Update counters, one per field group, each selecting the next heartbeat colour.
         */
        protected int recCount_;
        protected int runCount_;
        protected int posCount_;
        protected int dptCount_;

        /**
         * The range limits start at 0..12000 and are replaced by each runtime record. The
         * absorption limits are only assigned here.
         */
        protected int minRange_ = 0;
        protected int maxRange_ = 12000;
        protected double minAbsorption_ = 0;
        protected double maxAbsorption_ = 999;

        /**
         * Replaced wholesale by setNightMode().
         */
        protected Color[] heartbeat_;

        protected JTextField timeField_;
        protected JTextField datagramField_;
        protected JTextField statusField_;
        protected JTextField posTimeField_;
        protected JTextField posSentenceField_;
        protected JTextField posLatField_;
        protected JTextField posLonField_;
        protected JTextField dptTimeField_;
        protected JTextField dptRangeField_;
        protected JTextField dptAngleField_;
        protected JTextField dptAcrossField_;
        protected JTextField dptBeamsField_;
        protected JTextField dptSstField_;
        protected JTextField runTimeField_;
        protected JTextField runModeField_;
        protected JTextField runTxRxField_;
        protected JTextField runRangeField_;
        protected JTextField runAngleField_;
        protected JTextField runAcrossField_;
        protected JTextField runYawField_;
        protected JTextField runSstField_;
        protected JTextField runSpacingField_;
        protected JTextField runAbsorptionField_;
        protected JTextField ssAbsorptionField_;
        protected JTextField maxBeamsField_;
    }
}
