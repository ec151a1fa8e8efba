/*
 * Holds one raw echogram record of per-beam sample bytes and decodes it lazily. read only copies
 * the bytes, and every getter calls parse first if it has not yet succeeded. parse reads a 16-byte
 * header, then a 6-byte entry per beam, then all beams' samples back to back, recording where each
 * beam's samples start. Depth queries turn metres into sample indices through samplesPerM_, which
 * setDepth or setSampleRate must set beforehand or it stays 1.0. The nested Display panel shows
 * the record's survey, file and time.
 */
package au.jalrara.marine.echo.data.em;

import java.awt.GridLayout;
import java.io.DataInput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EMKechogram extends EMRecord {

   /**
    * Size in bytes of the fixed fields that parse decodes before the per-beam table.
    */
   public static final int HEADER = 16;

   protected static Logger log__;

   /**
    * Reads exactly len bytes without decoding them; swap is stored for the decodeShort calls made
    * later by parse.
    */
   public static EMRecord read(DataInput in, int len, boolean swap) throws IOException {

      EMKechogram retval = new EMKechogram();
      retval.swap_ = swap;
      retval.data_ = new byte[len];
      in.readFully(retval.data_);
      return retval;
   }

   /**
    * Set only at the end of a parse that got past both length checks, so getters keep retrying
    * parse until one succeeds.
    */
   protected boolean parsed_ = false;

   /**
    * Sample-index units per metre; a depth in metres times this value, minus a beam's startRange_,
    * gives the index into that beam's samples.
    */
   protected double samplesPerM_ = 1.0;

   protected EMDepth depth_;

   /**
    * Absolute offset into data_ of each beam's first sample byte, filled in by parse.
    */
   protected int[] start_;
   protected int totalN_;

   protected int absorption_;
   protected int pulseLength_;
   protected int rangeNormal_;
   protected int startTVG_;
   protected int stopTVG_;
   protected int normalBS_;
   protected int obliqueBS_;
   protected int beamwidth_;

   protected int crossoverTVG_;
   protected int beams_;

   protected int[] beamIndex_;
   protected int[] nSamples_;
   protected int[] startRange_;

   protected byte[][] sample_;

   /**
    * Fields are read in a fixed order at fixed offsets, and each beam entry holds an index byte,
    * an unused byte, a sample count and a start range.
    */
   public void parse() {

      if (data_.length < HEADER) {

         if (log__ == null) log__ = Logger.getLogger(getClass().getName());
         log__.warning("Insufficient data to parse K record: " + data_.length);
         return;
      }

      absorption_ = 0xFFFF & decodeShort(0);
      pulseLength_ = 0xFFFF & decodeShort(2);
      rangeNormal_ = 0xFFFF & decodeShort(4);
      startTVG_ = 0xFFFF & decodeShort(6);
      stopTVG_ = 0xFFFF & decodeShort(8);
      // These two bytes keep their sign, unlike the masked unsigned fields around them.
      normalBS_ = data_[10];
      obliqueBS_ = data_[11];
      beamwidth_ = 0xFFFF & decodeShort(12);
      crossoverTVG_ = 0xFF & data_[14];
      beams_ = 0xFF & data_[15];

      // The beam count must be checked against the data length before the 6-byte beam entries are
      // read, or they would run past the array.
      if (data_.length < HEADER + 6 * beams_) {

         if (log__ == null) log__ = Logger.getLogger(getClass().getName());
         log__.warning("Bad K record length " + data_.length
                       + " too short for " + beams_ + " beams in ping "
                       + getCount());
         return;
      }

      beamIndex_ = new int[beams_];
      nSamples_ = new int[beams_];
      startRange_ = new int[beams_];
      start_ = new int[beams_];

      int len = HEADER + 6 * beams_;

      totalN_ = 0;

      for (int i = 0; i < beams_; i++) {

         beamIndex_[i] = 0xFF & data_[HEADER+6*i];
         nSamples_[i] = 0xFFFF & decodeShort(HEADER+6*i+2);
         startRange_[i] = 0xFFFF & decodeShort(HEADER+6*i+4);

         // Samples follow the beam table in beam order, so each beam starts after the table plus
         // all earlier beams' samples.
         start_[i] = len + totalN_;

         totalN_ += nSamples_[i];
      }

      // Example with 2 beams of 100 and 101 samples: the table ends at 28, start_ is 28 and 128,
      // and the expected length is 28+201+3=232, already even; with 200 samples 231 would round up
      // to 232.
      len += totalN_ + 3;
      if (len % 2 == 1) len++;

      // A length mismatch is only logged, and the record still counts as parsed.
      if (data_.length != len) {

         if (log__ == null) log__ = Logger.getLogger(getClass().getName());
         log__.info("Incorrect K record length: " + data_.length + " expected: " + len
                    + " in ping " + getCount());
      }

      parsed_ = true;
   }

   public void setDepth(EMDepth depth) {

      depth_ = depth;

      if (depth != null) {

         setSampleRate(depth.getSampleRate());
      }
   }

   public EMDepth getDepth() {

      return depth_;
   }

   public int getNBeams() {

      if (!parsed_) parse();
      return beams_;
   }

   public int getNSamples() {

      if (!parsed_) parse();
      return totalN_;
   }

   public int getBeamIndex(int beam) {

      if (!parsed_) parse();
      return beamIndex_[beam];
   }

   /**
    * Maps a beam index value back to its position in this record, giving -1 when no beam carries
    * it.
    */
   public int getBeamOfIndex(int index) {

      if (!parsed_) parse();

      for (int i = 0; i < beams_; i++) {

         if (beamIndex_[i] == index) return i;
      }

      return -1;
   }

   /**
    * Returns a copy of the beam's samples, or an empty array for a beam number outside
    * 0..beams_-1.
    */
   public byte[] getPower(int beam) {

      if (!parsed_) parse();

      if (beams_ > beam && beam >= 0) {

         byte[] retval = new byte[nSamples_[beam]];
         System.arraycopy(data_, start_[beam], retval, 0, retval.length);
         return retval;
      }

      return new byte[0];
   }

   public byte getPower(int beam, double depth) {

      if (!parsed_) parse();

      // With samplesPerM_ 10 and startRange_ 100, depth 12.34 gives (int)(123.9)=123, then index
      // 23 into the beam.
      int d = (int)(depth * samplesPerM_ + 0.5) - startRange_[beam];

      if (d >= 0 && d < nSamples_[beam]) {

         return data_[d + start_[beam]];
      }

      return 0;
   }

   public double getSv(double depth) {

      return getSv(getNBeams() / 2, depth);
   }

   /**
    * The value is the raw signed sample byte widened to double, or NaN when the depth falls
    * outside the beam's samples.
    */
   public double getSv(int beam, double depth) {

      if (!parsed_) parse();

      int d = (int)(depth * samplesPerM_ + 0.5) - startRange_[beam];

      if (d >= 0 && d < nSamples_[beam]) {

         // guard against a record shorter than its header claims
         if (data_.length <= d + start_[beam]) return Double.NaN;

         return data_[d + start_[beam]];
      }

      return Double.NaN;
   }

   public double getMaxRange() {

      return getMaxRange(getNBeams() / 2);
   }

   public double getMaxRange(int beam) {

      if (!parsed_) parse();
      // Range of the sample just past the beam's last one, e.g. (100+400)/10 = 50.
      return (startRange_[beam] + nSamples_[beam]) / samplesPerM_;
   }

   public double getMinRange() {

      return getMinRange(getNBeams() / 2);
   }

   public double getMinRange(int beam) {

      if (!parsed_) parse();
      return startRange_[beam] / samplesPerM_;
   }

   public double getBeamWidth() {

      if (!parsed_) parse();
      // Stored in tenths, so 25 gives 2.5.
      return beamwidth_ * 0.1;
   }

   public void setSampleRate(double hertz) {

      // Divides the rate by 1500, so 15000 Hz gives 10 samples per metre.
      samplesPerM_ = hertz / 1500.0;
   }

   /**
    * Read-only Swing panel with a column of labels beside a column of matching value fields.
    */
   public static class Display extends JComponent {

      protected EMKechogram current_;
      protected JTextField surveyField_ = new JTextField(" "),
         esFileField_, timeField_;

      public Display() {

         surveyField_.setEditable(false);
         surveyField_.setToolTipText("Survey");

         esFileField_ = new JTextField(" ");
         esFileField_.setEditable(false);
         esFileField_.setToolTipText("File");

         timeField_ = new JTextField(" ");
         timeField_.setEditable(false);
         timeField_.setToolTipText("Time");

         JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
         JPanel dataValuePane = new JPanel(new GridLayout(0, 1));

         dataLabelPane.add(new JLabel("Survey: "));
         dataValuePane.add(surveyField_);

         dataLabelPane.add(new JLabel("File: "));
         dataValuePane.add(esFileField_);

         dataLabelPane.add(new JLabel("Time: "));
         dataValuePane.add(timeField_);

         dataLabelPane.add(new JLabel(" "));

         setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
         add(dataLabelPane);
         add(dataValuePane);
      }

      public void display(EMKechogram raw) {

         current_ = raw;
         if (raw != null) {

            // Time is shown in GMT regardless of the local zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));

            if (!raw.parsed_) raw.parse();

            if (raw.emFile_ == null) {

               surveyField_.setText(" ");
               esFileField_.setText(" ");

            } else {

               surveyField_.setText(raw.emFile_.getSurvey());

               esFileField_.setText(raw.emFile_.toString());
            }

            // Only the time comes from the record itself; survey and file text are blank whenever
            // the record has no file.
            timeField_.setText(dateFormat.format(raw.getTime()));

         } else {

            // A null record clears all fields to a single space.
            surveyField_.setText(" ");
            esFileField_.setText(" ");
            timeField_.setText(" ");
         }
      }
   }
}
