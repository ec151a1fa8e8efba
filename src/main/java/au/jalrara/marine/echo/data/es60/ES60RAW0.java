package au.jalrara.marine.echo.data.es60;

import java.io.DataInput;
import java.io.IOException;

/**
 * The RAW0 datagram of an EK60/ES60 raw file: one ping of one channel, with its settings, power
 * samples and (for split beam transducers) alongship and athwartship angles. The body is parsed
 * only when a value that needs it is asked for, so an untouched record is written back unchanged.
 */
public class ES60RAW0 extends ES60Record implements ESRAW {

    /** Size of the fixed part of the body. */
    public static final int HEADER = 72;

    /** True when the fields hold the values (parsed, or set by a subclass); encode then uses them. */
    protected boolean parsed_;
    /** True if the record holds angles. */
    protected boolean hasAngles_;
    /** True once samplesPerM_ and svCorrection_ have been worked out. */
    protected boolean prepped_;

    /** 1-based channel. */
    protected int channel_;
    /** Bit 0: power present, bit 1: angles present. */
    protected int mode_;
    /** Index of the first sample. */
    protected int offset_;
    /** Number of samples. */
    protected int count_;

    protected float transducerDepth_;
    protected float frequency_;
    protected float transmitPower_;
    protected float pulseLength_;
    protected float bandWidth_;
    protected float sampleInterval_;
    protected float soundVelocity_;
    protected float absorptionCoefficient_;
    protected float heave_;
    protected float roll_;
    protected float pitch_;
    protected float temperature_;
    protected int spare1_;
    protected int spare2_;
    protected float rxRoll_;
    protected float rxPitch_;

    /** Samples per metre of range, 2 / (sample interval * sound velocity). */
    protected double samplesPerM_;
    /** The calibration term of Sv in dB, NaN until known. */
    protected double svCorrection_ = Double.NaN;

    /** Power samples in units of SAMPLE_TO_DB. */
    protected int[] power_;
    /** Electrical angles, 180/128 degrees per unit. */
    protected byte[] alongship_;
    protected byte[] athwartship_;

    /**
     * Read a RAW0 body; it is parsed later, when needed.
     *
     * @param in the stream, positioned at the start of the body
     * @param len the body length in bytes
     * @param swap true if the file is little-endian
     * @return the record
     * @throws IOException on a read error or end of file
     */
    public static ES60Record read(DataInput in, int len, boolean swap) throws IOException {
        ES60RAW0 retval = new ES60RAW0();
        retval.swap_ = swap;
        retval.data_ = new byte[len];
        in.readFully(retval.data_);
        return retval;
    }

    /**
     * Decode the body into the fields. A body shorter than its count gives fewer samples.
     */
    public void parse() {
        // A missing or short body still counts as parsed, with no samples, so the getters do not
        // try to parse it again.
        if (data_ == null || data_.length < HEADER) {
            parsed_ = true;
            power_ = new int[0];
            alongship_ = athwartship_ = new byte[0];
            return;
        }
        channel_ = decodeShort(0);
        mode_ = decodeShort(2);
        transducerDepth_ = decodeFloat(4);
        frequency_ = decodeFloat(8);
        transmitPower_ = decodeFloat(12);
        pulseLength_ = decodeFloat(16);
        bandWidth_ = decodeFloat(20);
        sampleInterval_ = decodeFloat(24);
        soundVelocity_ = decodeFloat(28);
        absorptionCoefficient_ = decodeFloat(32);
        heave_ = decodeFloat(36);
        roll_ = decodeFloat(40);
        pitch_ = decodeFloat(44);
        temperature_ = decodeFloat(48);
        spare1_ = decodeShort(52);
        spare2_ = decodeShort(54);
        rxRoll_ = decodeFloat(56);
        rxPitch_ = decodeFloat(60);
        offset_ = decodeLong(64);
        count_ = decodeLong(68);
        hasAngles_ = (mode_ & 2) != 0;
        int offset = HEADER;
        // A negative count in the body is read as no samples.
        int count = Math.max(count_, 0);
        if ((mode_ & 1) != 0) {
            // The count is clamped to the bytes present. For example, a 172-byte body claiming 100
            // samples gives (172 - 72) / 2 = 50 power samples.
            count = Math.min(count, (data_.length - offset) / 2);
            power_ = new int[count];
            for (int i = 0; i < count; i++, offset += 2) power_[i] = decodeShort(offset);
        } else {
            power_ = new int[0];
        }
        if (hasAngles_) {
            // Angles follow the power samples, two bytes per sample. When power is present, the
            // angle count can only shrink from the power count.
            count = Math.min(count, (data_.length - offset) / 2);
            alongship_ = new byte[count];
            athwartship_ = new byte[count];
            for (int i = 0; i < count; i++) {
                // The pair is one 16-bit word with alongship in the high byte, so the byte order
                // of the pair flips with the file's endianness.
                if (swap_) {
                    athwartship_[i] = data_[offset++];
                    alongship_[i] = data_[offset++];
                } else {
                    alongship_[i] = data_[offset++];
                    athwartship_[i] = data_[offset++];
                }
            }
        } else {
            alongship_ = athwartship_ = new byte[0];
        }
        parsed_ = true;
    }

    /**
     * Rebuild the body from the fields; an unparsed record keeps its body as read.
     */
    @Override
    public void encode() {
        if (!parsed_) return;
        // Mode bits 0 and 1 are rebuilt from what the record actually holds; the other mode bits
        // are kept as they were.
        boolean power = power_ != null && (mode_ & 1) != 0;
        boolean angles = hasAngles_ && alongship_ != null && athwartship_ != null;
        int mode = (mode_ & ~3) | (power ? 1 : 0) | (angles ? 2 : 0);
        // The body size comes from count_, not from the arrays. For example, count_ 100 with power
        // and angles gives 72 + 200 + 200 = 472 bytes; arrays shorter than count_ are padded with
        // zeros.
        data_ = new byte[HEADER + (power ? 2 * count_ : 0) + (angles ? 2 * count_ : 0)];
        encodeShort(0, channel_);
        encodeShort(2, mode);
        encodeFloat(4, transducerDepth_);
        encodeFloat(8, frequency_);
        encodeFloat(12, transmitPower_);
        encodeFloat(16, pulseLength_);
        encodeFloat(20, bandWidth_);
        encodeFloat(24, sampleInterval_);
        encodeFloat(28, soundVelocity_);
        encodeFloat(32, absorptionCoefficient_);
        encodeFloat(36, heave_);
        encodeFloat(40, roll_);
        encodeFloat(44, pitch_);
        encodeFloat(48, temperature_);
        encodeShort(52, spare1_);
        encodeShort(54, spare2_);
        encodeFloat(56, rxRoll_);
        encodeFloat(60, rxPitch_);
        encodeLong(64, offset_);
        // encodeLong returns 72 here, the start of the samples.
        int offset = encodeLong(68, count_);
        if (power) {
            for (int i = 0; i < count_; i++) offset = encodeShort(offset, i < power_.length ? power_[i] : 0);
        }
        if (angles) {
            for (int i = 0; i < count_; i++) {
                byte along = i < alongship_.length ? alongship_[i] : 0;
                byte athwart = i < athwartship_.length ? athwartship_[i] : 0;
                data_[offset++] = swap_ ? athwart : along;
                data_[offset++] = swap_ ? along : athwart;
            }
        }
    }

    /**
     * Work out the samples per metre and, from the file's configuration, the Sv calibration term,
     * unless they are already set.
     */
    protected void prep() {
        if (!parsed_) parse();
        // The !(x > 0) test also catches NaN. A value already set by a subclass is kept. For
        // example, a 0.000256 s interval at 1500 m/s gives 2 / 0.384 = 5.208 samples per metre.
        if (!(samplesPerM_ > 0)) samplesPerM_ = 2 / ((double) sampleInterval_ * soundVelocity_);
        // Without a file configuration the correction stays NaN, so getSv gives NaN. prepped_ is
        // set anyway, so the getters do not run prep again.
        if (Double.isNaN(svCorrection_) && getFile() != null && getFile().getConfig() != null) {
            ES60CON con = getFile().getConfig();
            double gain = Math.pow(10, con.getGain(channel_, pulseLength_) / 10.0);
            double psi = Math.pow(10, con.getBeamAngle(channel_) / 10.0);
            double sa = con.getSaCorrection(channel_, pulseLength_);
            double c = soundVelocity_;
            // 315.827... is 32 * pi^2
            svCorrection_ = -10 * Math.log(transmitPower_ * gain * gain * c * c * c * pulseLength_ * psi
                / (315.82734083485946 * frequency_ * frequency_)) * _LN_10 - 2 * sa;
        }
        // Set even when svCorrection_ is still NaN, so no getter calls prep a second time.
        prepped_ = true;
    }

    /**
     * @return the 1-based channel number
     */
    public int getChannel() {
        // Reads the raw bytes, so an unparsed record can be sorted by channel without parsing it.
        return parsed_ ? channel_ : decodeShort(0);
    }

    /**
     * Renumber the record's channel.
     *
     * @param channel the new 1-based channel
     */
    public void setChannel(int channel) {
        // The body bytes are updated too, because encode leaves an unparsed body as it is.
        channel_ = channel;
        if (data_ != null) encodeShort(0, channel);
    }

    /**
     * @return the pulse length in seconds
     */
    public float getPulseLength() {
        return parsed_ ? pulseLength_ : decodeFloat(16);
    }

    /**
     * @return the transmit power in watts
     */
    public float getTransmitPower() {
        return parsed_ ? transmitPower_ : decodeFloat(12);
    }

    public int getCount() {
        if (!parsed_) parse();
        return count_;
    }

    public int[] getPower() {
        if (!parsed_) parse();
        return power_;
    }

    public int getPowerByIndex(int i) {
        int[] power = getPower();
        return power != null && i >= 0 && i < power.length ? power[i] : 0;
    }

    public int getPower(double depth) {
        if (!prepped_) prep();
        // Depth is rounded to the nearest sample and then shifted by the offset. At 5.208
        // samples/m, 10 m gives 52; an index out of range gives 0.
        return getPowerByIndex((int) (depth * samplesPerM_ + 0.5) - offset_);
    }

    public double getDepth(int i) {
        if (!prepped_) prep();
        // A zero, negative or NaN interval or sound velocity has no meaningful depth.
        if (!(sampleInterval_ > 0) || !(soundVelocity_ > 0)) return Double.NaN;
        return (offset_ + i) / samplesPerM_;
    }

    public double getMinRange() {
        if (!parsed_) parse();
        // One-way range, offset * c * interval / 2. For example, offset 100 at 1500 m/s and
        // 0.000256 s gives 19.2 m.
        return offset_ * (double) soundVelocity_ * sampleInterval_ / 2;
    }

    public double getMaxRange() {
        if (!parsed_) parse();
        return (offset_ + count_) * (double) soundVelocity_ * sampleInterval_ / 2;
    }

    public double getSv(double depth) {
        if (!prepped_) prep();
        int i = (int) (depth * samplesPerM_ + 0.5) - offset_;
        // Out of range gives NaN, unlike getPower(double), which gives 0.
        if (power_ == null || i < 0 || i >= power_.length) return Double.NaN;
        // The 20 log r term is dropped below 1 m, where the log would turn negative; 2 alpha r is
        // added for absorption.
        return power_[i] * SAMPLE_TO_DB + (depth < 1 ? 0 : 20 * Math.log(depth) * _LN_10)
            + 2 * absorptionCoefficient_ * depth + svCorrection_;
    }

    public int getSum(int first, int last) {
        // The sum covers [first, last), last exclusive; it throws when fewer than last samples are
        // held.
        if (getCount() < last || power_.length < last) throw new InsufficientSamplesException();
        int retval = 0;
        for (int i = first; i < last; i++) retval += power_[i];
        return retval;
    }

    public void es60adjust(int adjustment) {
        int[] power = getPower();
        // This changes the held array in place, so later reads and encode see the adjusted values.
        for (int i = 0; i < power.length; i++) power[i] -= adjustment;
    }

    @Override
    public String toString() {
        if (!parsed_) parse();
        return "RAW0 channel " + channel_ + ", " + frequency_ + " Hz, " + transmitPower_ + " W, " + pulseLength_
            + " s, " + count_ + " samples";
    }
}
