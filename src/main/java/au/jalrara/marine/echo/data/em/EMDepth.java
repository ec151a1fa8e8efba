/*
 * Decodes a depth datagram whose raw bytes are held by the parent record. It supports two layouts:
 * a default one with a 12-byte head and 16-byte beam entries, and, for type -31, one with a
 * 22-byte head, 18-byte entries and head fields shifted by 10. Fields are decoded lazily: each
 * getter runs parse() on first use, which fixes the layout, the scaled header values, the beam
 * count and the beam index table. The per-beam getters then read straight from the raw bytes,
 * using the head and entry sizes that parse() chose.
 */
package au.jalrara.marine.echo.data.em;

import java.awt.geom.Point2D;
import java.io.DataInput;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EMDepth extends EMRecord {

    public static final int UNKNOWN = 0;
    public static final int MB56 = 'M' - 'A' + 44;
    public static final int MB57 = 'M' - 'A' + 45;

    protected boolean parsed_ = false;

    protected double heading_;
    protected double soundSpeed_;
    protected double transducerDepth_;
    /**
     * High part of the transducer depth, taken from the byte after the last beam entry.
     */
    protected double transducerDepthOffset_ = 0;
    protected int beams_;
    protected int zRes_;
    protected int xyRes_;
    protected int sampleRate_;
    protected int[] beamIndex_;

    /**
     * The defaults are the MB56 values; parse() switches all three to the MB57 ones.
     */
    protected int format_ = MB56;
    protected int headSize_ = 12;
    protected int beamSize_ = 16;

    protected void readRecord(DataInput in, int len, boolean swap) throws IOException {
        super.readRecord(in, len, swap);
        // For type -31 the beam count sits at byte 17, and the full record is 26 bytes plus 18 per
        // beam, so 100 beams need 1826 bytes.
        if(getType() == -31) {
            beams_ = (0xff & data_[17]);
            int size = 26 + 18 * beams_;
            // Extend the record when the beams reach past the given length.
            if(size > len) {
                byte[] data2 = new byte[size];
                System.arraycopy(data_, 0, data2, 0, len);
                // Only the missing tail is read from the same input, placed after the bytes
                // already held.
                in.readFully(data2, len, size - len);
                data_ = data2;
            }
        }
    }

    protected void parse() {
        int offset = 0;
        if(getType() == -31) {
            format_ = MB57;
            offset = 10;
            headSize_ = 22;
            beamSize_ = 18;
        }

        // Heading and transducer depth are stored in hundredths and sound speed in tenths;
        // getLocation treats the heading as degrees.
        heading_ = decodeUShort(0 + offset) * 0.01;
        soundSpeed_ = decodeUShort(2 + offset) * 0.1;
        transducerDepth_ = decodeUShort(4 + offset) * 0.01;

        beams_ = 0xff & data_[7 + offset];
        zRes_ = 0xff & data_[8 + offset];
        xyRes_ = 0xff & data_[9 + offset];
        sampleRate_ = decodeUShort(10 + offset);

        // The expected length is 4 bytes plus the head plus one entry per beam; on a mismatch the
        // count is rederived, so 500 bytes in the MB56 layout give (500 - 16) / 16 = 30 beams.
        if(data_.length != 4 + headSize_ + beamSize_ * beams_) {
            if(log__ == null) log__ = Logger.getLogger(getClass().getName());
            log__.log(Level.WARNING, "Size problem : " + 
                                   data_.length + " bytes " + 
                                    beams_ + " beams");

            beams_ = (data_.length - (4 + headSize_)) / beamSize_;
        }

        beamIndex_ = new int[beams_];
        for(int i = 0; i < beamIndex_.length; i++) {
            // Byte 15 of each beam entry holds that beam's index.
            beamIndex_[i] = 0xff & data_[headSize_ + 15 + (i * beamSize_)];
        }

        transducerDepthOffset_ = data_[headSize_ + beams_ * beamSize_];
        parsed_ = true;
    }

    public int getBeams() {
        if(!parsed_) parse();
        return beams_;
    }

    public int getBeamIndex(int beam) {
        if(!parsed_) parse();
        return beamIndex_[beam];
    }

    /**
     * Linear search for the beam whose index matches; -1 if none does.
     */
    public int getBeamOfIndex(int index) {
        if(!parsed_) parse();
        for(int i = 0; i < beams_; i++)
            if(beamIndex_[i] == index) return i;
        return -1;
    }

    public double getHeading() {
        // Decodes only the heading without a full parse; a later parse() sets the same value.
        if(!parsed_) heading_ = decodeUShort(0 + (getType() == -31 ? 10 : 0)) * 0.01;
        return heading_;
    }

    public double getSoundSpeed() {
        if(!parsed_) parse();
        return soundSpeed_;
    }

    public double getTransducerDepth() {
        if(!parsed_) parse();
        // The offset byte counts units of 655.36, that is 65536 hundredths: a depth field of 100
        // with offset 1 gives 1.00 + 655.36 = 656.36.
        return transducerDepth_ + transducerDepthOffset_ * 655.36;
    }

    public int getSampleRate() {
        if(!parsed_) parse();
        return sampleRate_;
    }

    public int getDepth(int beam) {
        // parse() runs before beams_ is checked, so the beam count is known when it is compared.
        if(!parsed_) parse();
        // Beams out of range give 0 rather than an exception; the depth is the raw field times
        // zRes_.
        if(beam < 0 || beam >= beams_) return 0;
        return zRes_ * decodeUShort(headSize_ + (beam * beamSize_));
    }

    public int getAcross(int beam) {
        if(!parsed_) parse();
        if(beam < 0 || beam >= beams_) return 0;
        return xyRes_ * decodeShort(headSize_ + 2 + (beam * beamSize_));
    }

    public int getAngle(int beam) {
        if(!parsed_) parse();
        if(beam < 0 || beam >= beams_) return 0;
        return 9000 - decodeShort(headSize_ + 6 + (beam * beamSize_));
    }

    public int getBackscatter(int beam) {
        if(!parsed_) parse();
        // Beams out of range give 127; MB57 holds backscatter in a 16-bit field, while MB56 holds
        // one signed byte at the same entry offset.
        if(beam < 0 || beam >= beams_) return 127;
        if(format_ == MB57)
            return decodeShort(headSize_ + 14 + (beam * beamSize_));
        return data_[headSize_ + 14 + (beam * beamSize_)];
    }

    public Point2D getCoverage(boolean port) {
        if(!parsed_) parse();
        // This will return the extremes of usable depths.
        int beam = (port) ? 0 : beams_ - 1;

        // In MB57 a zero byte at offset 16 of an entry marks a beam to pass over, so each walk
        // moves inward from its edge; if every beam is zero the port walk reaches beams_ and
        // getLocation returns (0, 0).
        if(format_ == MB57) {
            if(port) {
                while(beam < beams_ && data_[headSize_ + 
                                             beamSize_*beam + 
                                             16] == 0) beam++;
            }
            else {
                while(beam > 0 && data_[headSize_ + 
                                        beamSize_*beam + 
                                        16] == 0) beam--;
            }
        }

        return getLocation(beam);
    }

    public Point2D getLocation(int beam) {
        if(!parsed_) parse();
        Point2D retval = new Point2D.Double(0d, 0d);
        if(beam < 0 || beam >= beams_) return retval;
        // Across and along offsets are scaled by xyRes_ in hundredths.
        double across = decodeShort(headSize_ + beam*beamSize_ + 2) * xyRes_ * 0.01;
        double along = decodeShort(headSize_ + beam*beamSize_ + 4) * xyRes_ * 0.01;

        // Rotates the ship-frame offsets by the heading into east and north: at heading 90, east
        // equals along and north equals minus across.
        double cosh = java.lang.Math.cos(heading_ * Math.PI / 180d);
        double sinh = java.lang.Math.sin(heading_ * Math.PI / 180d);
        double north = -sinh * across + cosh * along;
        double east = cosh * across + sinh * along;
        retval.setLocation(east, north);

        return retval;
    }

}
