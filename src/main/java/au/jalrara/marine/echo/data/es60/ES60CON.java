package au.jalrara.marine.echo.data.es60;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.DataInput;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The CON0 datagram of an EK60/ES60 raw file: survey, transect and sounder names and the
 * configuration of each transducer. Transducer i is the channel i+1 of the RAW0 datagrams.
 */
public class ES60CON extends ES60Record {

    /** Size of the fixed part of the body. */
    static final int HEADER = 516;

    /** Size of one transducer configuration. */
    static final int TRANSDUCER = 320;

    /** The survey name. */
    protected String survey_;

    /** The transect name. */
    protected String transect_;

    /** The sounder name. */
    protected String sounder_;

    /** The software version. */
    protected String version_;

    /** The 98 spare bytes of the fixed part. */
    protected byte[] spare_ = new byte[98];

    /** The fixed part as read (strings with any bytes after their NUL), or null. */
    byte[] fixed_;

    /** The transducers, in channel order; null means none. */
    protected Transducer[] transducers_;

    /**
     * Read a CON0 body and parse it.
     *
     * @param in the stream, positioned at the start of the body
     * @param len the body length in bytes
     * @param swap true if the file is little-endian
     * @return the record
     * @throws IOException on a read error or end of file
     */
    public static ES60Record read(DataInput in, int len, boolean swap) throws IOException {
        // The whole body is kept in data_ so encode can start from it.
        ES60CON retval = new ES60CON();
        retval.swap_ = swap;
        retval.data_ = new byte[len];
        in.readFully(retval.data_);
        retval.parse();
        return retval;
    }

    /**
     * Decode the body into the fields.
     */
    protected void parse() {
        // fixed_ is always HEADER bytes long and zero-filled past a short body, so encode can copy
        // it whole.
        fixed_ = new byte[HEADER];
        System.arraycopy(data_, 0, fixed_, 0, Math.min(HEADER, data_.length));
        // The fixed part holds three 128-byte names at 0, 128 and 256, the version at 384 for 30
        // bytes, the spare bytes at 414 for 98, and the transducer count at 512. 512 + 4 = 516 =
        // HEADER.
        survey_ = decodeString(0, 128);
        transect_ = decodeString(128, 128);
        sounder_ = decodeString(256, 128);
        version_ = decodeString(384, 30);
        System.arraycopy(data_, 414, spare_, 0, 98);
        int n = decodeLong(512);
        // a short body holds fewer transducers than it claims
        n = Math.max(0, Math.min(n, (data_.length - HEADER) / TRANSDUCER));
        transducers_ = new Transducer[n];
        for (int i = 0; i < n; i++) {
            Transducer t = new Transducer();
            int o = HEADER + TRANSDUCER * i;
            // Each transducer's 320 bytes are kept, so the bytes not parsed (212 to 220, 240 to
            // 248 and 268 to 320) are written back unchanged.
            t.raw_ = new byte[TRANSDUCER];
            System.arraycopy(data_, o, t.raw_, 0, TRANSDUCER);
            // Within a transducer, the id takes 128 bytes and the beam type sits at 128. Then come
            // 15 floats from 132, and the pulse length, gain and Sa correction tables of 5 floats
            // at 192, 220 and 248.
            t.channelId_ = decodeString(o, 128);
            t.beamType_ = decodeLong(o + 128);
            float[] v = new float[15];
            for (int j = 0; j < v.length; j++) v[j] = decodeFloat(o + 132 + 4 * j);
            t.setValues(v);
            for (int j = 0; j < 5; j++) {
                t.pulseLengthTable_[j] = decodeFloat(o + 192 + 4 * j);
                t.gainTable_[j] = decodeFloat(o + 220 + 4 * j);
                t.saCorrectionTable_[j] = decodeFloat(o + 248 + 4 * j);
            }
            transducers_[i] = t;
        }
    }

    /**
     * Rebuild the body from the fields.
     */
    @Override
    public void encode() {
        Transducer[] t = getChannels();
        // The size follows the channels now held, not the body read: two channels give 516 + 2 *
        // 320 = 1156 bytes.
        data_ = new byte[HEADER + TRANSDUCER * t.length];
        // Without fixed_, the record was built in memory and its fixed part starts as zeros.
        if (fixed_ != null) System.arraycopy(fixed_, 0, data_, 0, HEADER);
        // strings are rewritten only when changed, so that bytes after their NUL survive
        encodeChanged(0, 128, survey_);
        encodeChanged(128, 128, transect_);
        encodeChanged(256, 128, sounder_);
        encodeChanged(384, 30, version_);
        System.arraycopy(spare_, 0, data_, 414, 98);
        // The count is written from the array, so it always matches the transducers that follow,
        // even after setChannels or clamping.
        encodeLong(512, t.length);
        for (int i = 0; i < t.length; i++) {
            int o = HEADER + TRANSDUCER * i;
            // Raw bytes go first and the parsed fields over them, so edits win while unparsed
            // bytes survive. A transducer built in memory gets zeros there, with only its id
            // written.
            if (t[i].raw_ != null) System.arraycopy(t[i].raw_, 0, data_, o, TRANSDUCER);
            else encodeString(o, 128, t[i].channelId_);
            encodeLong(o + 128, t[i].beamType_);
            float[] v = t[i].getValues();
            for (int j = 0; j < v.length; j++) encodeFloat(o + 132 + 4 * j, v[j]);
            for (int j = 0; j < 5; j++) {
                encodeFloat(o + 192 + 4 * j, t[i].pulseLengthTable_[j]);
                encodeFloat(o + 220 + 4 * j, t[i].gainTable_[j]);
                encodeFloat(o + 248 + 4 * j, t[i].saCorrectionTable_[j]);
            }
        }
    }

    /**
     * Encode a string unless the body already holds it.
     */
    private void encodeChanged(int off, int len, String s) {
        // A null string is always passed to encodeString. Any other string is written only if it
        // differs from what the body decodes to at that place.
        if (s == null || !s.equals(decodeString(off, len))) encodeString(off, len, s);
    }

    /**
     * @return the transducers in channel order (never null)
     */
    public Transducer[] getChannels() {
        // The live array is returned, so changes to its elements change the record; setChannels
        // takes a copy instead.
        return transducers_ == null ? new Transducer[0] : transducers_;
    }

    /**
     * Replace the transducers, e.g. with a subset or reordering (possibly taken from another
     * file's configuration).
     *
     * @param channels the new transducers in channel order
     */
    public void setChannels(Transducer[] channels) {
        // The copy is shallow: the Transducer objects themselves are shared with the caller's
        // array.
        transducers_ = channels == null ? null : channels.clone();
    }

    /**
     * @return the transducer of a 1-based channel, or null
     */
    protected Transducer get(int channel) {
        Transducer[] t = getChannels();
        // Channels count from 1, so channel 1 is t[0].
        return channel < 1 || channel > t.length ? null : t[channel - 1];
    }

    /**
     * @param channel the 1-based channel
     * @return the transducer frequency in Hz, or NaN for an unknown channel
     */
    public float getFrequency(int channel) {
        Transducer t = get(channel);
        return t == null ? Float.NaN : t.frequency_;
    }

    /**
     * @param channel the 1-based channel
     * @param index the index in the pulse length table (0 to 4)
     * @return the pulse length in seconds, or NaN
     */
    public float getPulseLength(int channel, int index) {
        Transducer t = get(channel);
        return t == null || index < 0 || index >= 5 ? Float.NaN : t.pulseLengthTable_[index];
    }

    /**
     * @param channel the 1-based channel
     * @param pulseLength the pulse length in seconds
     * @return the gain in dB for the pulse length from the gain table, else the transducer gain,
     *         or NaN for an unknown channel
     */
    public float getGain(int channel, float pulseLength) {
        Transducer t = get(channel);
        if (t == null) return Float.NaN;
        for (int i = 0; i < 5; i++) {
            // The float must match exactly: the pulse length has to be the very value in the
            // table, not one recomputed or rounded. Without a match, the transducer's own gain is
            // used.
            if (t.pulseLengthTable_[i] == pulseLength) return t.gainTable_[i];
        }
        return t.gain_;
    }

    /**
     * @param channel the 1-based channel
     * @param pulseLength the pulse length in seconds
     * @return the Sa correction in dB for the pulse length, 0 if it is not in the table, or NaN
     *         for an unknown channel
     */
    public float getSaCorrection(int channel, float pulseLength) {
        Transducer t = get(channel);
        if (t == null) return Float.NaN;
        for (int i = 0; i < 5; i++) {
            if (t.pulseLengthTable_[i] == pulseLength) return t.saCorrectionTable_[i];
        }
        // A pulse length not in the table means no correction.
        return 0f;
    }

    /**
     * @param channel the 1-based channel
     * @return the equivalent beam angle in dB, or NaN
     */
    public float getBeamAngle(int channel) {
        Transducer t = get(channel);
        return t == null ? Float.NaN : t.equivalentBeamAngle_;
    }

    /**
     * @param channel the 1-based channel
     * @return the alongship beam width in degrees, or NaN
     */
    public float getBeamWidth(int channel) {
        Transducer t = get(channel);
        return t == null ? Float.NaN : t.beamWidthAlongship_;
    }

    /**
     * The configuration of one transducer (channel) of a CON0 datagram.
     */
    public static class Transducer {
        /** The 320 bytes it was read from, keeping the spares; null if built in memory. */
        byte[] raw_;
        String channelId_;
        int beamType_;
        float frequency_;
        float gain_;
        float equivalentBeamAngle_;
        float beamWidthAlongship_;
        float beamWidthAthwartship_;
        float angleSensitivityAlongship_;
        float angleSensitivityAthwartship_;
        float angleOffsetAlongship_;
        float angleOffsetAthwartship_;
        float posX_, posY_, posZ_;
        float dirX_, dirY_, dirZ_;
        float[] pulseLengthTable_ = new float[5];
        float[] gainTable_ = new float[5];
        float[] saCorrectionTable_ = new float[5];

        /**
         * Create a transducer known only by its frequency and pulse length (gains, beam angle and
         * corrections 0 dB).
         *
         * @param channelId the channel id
         * @param frequency the frequency in Hz
         * @param pulseLength the pulse length in seconds, the first of the pulse length table
         */
        public Transducer(String channelId, float frequency, float pulseLength) {
            channelId_ = channelId;
            frequency_ = frequency;
            // The rest of the tables stay 0, so any other pulse length falls back to gain_ (0) and
            // no Sa correction.
            pulseLengthTable_[0] = pulseLength;
        }

        /**
         * Create an empty transducer, to be filled by parsing.
         */
        Transducer() {
        }

        /**
         * @return the 15 floats at offsets 132 to 188, in file order
         */
        float[] getValues() {
            // This order is both the file order and the order of Editor.NAMES. Value i sits at
            // offset 132 + 4 * i, so the gain (index 1) is at 136.
            return new float[] { frequency_, gain_, equivalentBeamAngle_, beamWidthAlongship_,
                beamWidthAthwartship_, angleSensitivityAlongship_, angleSensitivityAthwartship_,
                angleOffsetAlongship_, angleOffsetAthwartship_, posX_, posY_, posZ_, dirX_, dirY_, dirZ_ };
        }

        /**
         * Set the 15 floats at offsets 132 to 188, in file order.
         */
        void setValues(float[] v) {
            frequency_ = v[0];
            gain_ = v[1];
            equivalentBeamAngle_ = v[2];
            beamWidthAlongship_ = v[3];
            beamWidthAthwartship_ = v[4];
            angleSensitivityAlongship_ = v[5];
            angleSensitivityAthwartship_ = v[6];
            angleOffsetAlongship_ = v[7];
            angleOffsetAthwartship_ = v[8];
            posX_ = v[9];
            posY_ = v[10];
            posZ_ = v[11];
            dirX_ = v[12];
            dirY_ = v[13];
            dirZ_ = v[14];
        }

        /**
         * @return the channel id, which identifies the channel
         */
        @Override
        public String toString() {
            String s = channelId_ == null ? "" : channelId_;
            int end = s.length();
            while (end > 0 && (s.charAt(end - 1) <= ' ')) end--;
            return s.substring(0, end);
        }

        /**
         * A panel to edit the calibration values of a transducer; the values are copied back by
         * {@link #get()}.
         */
        public static class Editor extends JPanel {
            private static final long serialVersionUID = 1L;

            /** Names of the 15 values of getValues(). */
            static final String[] NAMES = { "Frequency (Hz)", "Gain (dB)", "Equivalent beam angle (dB)",
                "Beam width alongship (deg)", "Beam width athwartship (deg)", "Angle sensitivity alongship",
                "Angle sensitivity athwartship", "Angle offset alongship (deg)", "Angle offset athwartship (deg)",
                "Position X (m)", "Position Y (m)", "Position Z (m)", "Direction X", "Direction Y", "Direction Z" };

            /** The transducer being edited. */
            protected Transducer transducer_;
            /** One field per value of getValues(). */
            protected JTextField[] values_ = new JTextField[NAMES.length];
            /** The pulse length (s), gain (dB) and Sa correction (dB) tables. */
            protected JTextField[][] tables_ = new JTextField[3][5];

            /**
             * @param t the transducer to edit
             */
            public Editor(Transducer t) {
                super(new GridBagLayout());
                transducer_ = t;
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.insets = new Insets(1, 2, 1, 2);
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridy = 0;
                gbc.gridx = 0;
                add(new JLabel("Channel"), gbc);
                gbc.gridx = 1;
                // The id spans the five table columns.
                gbc.gridwidth = 5;
                JTextField id = new JTextField(t.toString());
                id.setEditable(false);
                add(id, gbc);
                gbc.gridwidth = 1;
                float[] v = t.getValues();
                for (int i = 0; i < NAMES.length; i++) {
                    gbc.gridy++;
                    gbc.gridx = 0;
                    add(new JLabel(NAMES[i]), gbc);
                    gbc.gridx = 1;
                    values_[i] = new JTextField(Float.toString(v[i]), 10);
                    add(values_[i], gbc);
                }
                String[] tables = { "Pulse length (s)", "Gain (dB)", "Sa correction (dB)" };
                float[][] tv = { t.pulseLengthTable_, t.gainTable_, t.saCorrectionTable_ };
                for (int i = 0; i < 3; i++) {
                    gbc.gridy++;
                    gbc.gridx = 0;
                    add(new JLabel(tables[i]), gbc);
                    for (int j = 0; j < 5; j++) {
                        // Table entries take columns 1 to 5, beside the label in column 0.
                        gbc.gridx = j + 1;
                        tables_[i][j] = new JTextField(Float.toString(tv[i][j]), 8);
                        add(tables_[i][j], gbc);
                    }
                }
            }

            /**
             * Copy the edited values into the transducer; a value that does not parse keeps its
             * old value.
             */
            public void get() {
                // Starting from the current values lets a field that does not parse keep its old
                // value.
                float[] v = transducer_.getValues();
                for (int i = 0; i < v.length; i++) v[i] = parse(values_[i], v[i]);
                transducer_.setValues(v);
                // tv holds the transducer's own arrays, so the tables are written in place without
                // a setter.
                float[][] tv = { transducer_.pulseLengthTable_, transducer_.gainTable_,
                    transducer_.saCorrectionTable_ };
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 5; j++) tv[i][j] = parse(tables_[i][j], tv[i][j]);
                }
            }

            private static float parse(JTextField field, float old) {
                try {
                    // Locale.ROOT keeps the lowercasing independent of the user's locale, and
                    // surrounding blanks are ignored.
                    return Float.parseFloat(field.getText().trim().toLowerCase(Locale.ROOT));
                } catch (NumberFormatException nfe) {
                    return old;
                }
            }
        }
    }
}
