/*
 * Parses one echogram record and answers Sv-by-depth queries for the Echogram interface. read
 * takes the header fields in stream order, then either loads the pelagic and bottom samples or
 * skips them, leaving the stream at the record's end either way. getSv maps a depth linearly onto
 * the pelagic samples only and scales the stored integer to dB.
 */
package au.jalrara.marine.echo.data.echo;

import au.jalrara.marine.echo.data.Echogram;

import java.io.DataInput;
import java.io.IOException;

public class DrEsEchogram extends DataRecord implements Echogram {
   public static final double LN_10 = Math.log(10.0);
   /**
    * Samples count in 1/256 steps of 10·log10(2) dB, about 0.01176 dB each, so a sample of 256
    * gives about 3.01 dB.
    */
   public static final double SAMPLE_TO_DB = 10.0 * Math.log(2.0) / LN_10 / 256.0;
   public static final int EK_TVG_TS = 0;
   public static final int EK_TVG_SV = 1;
   public static final int EK_TVG_NONE = 2;

   protected int tvg_;
   protected double depth_;
   protected double pelagicLower_;
   protected double pelagicUpper_;
   protected short pelagicCount_;
   protected double bottomLower_;
   protected double bottomUpper_;
   protected short bottomCount_;
   protected short echogram_[];

   /**
    *  read DrEsEchogram record  from DataInput.
   */
   public static DrEsEchogram read(DataInput in,int len, boolean readData) throws IOException {
      int i;
      DrEsEchogram retval = new DrEsEchogram();

      retval.tvg_ = in.readInt();
      retval.depth_ = in.readDouble();
      retval.pelagicLower_ = in.readDouble();
      retval.pelagicUpper_ = in.readDouble();
      retval.pelagicCount_ = in.readShort();

      // Six bytes between the pelagic and bottom fields are read and discarded to keep the read
      // aligned with the record layout.
      in.readShort();
      in.readInt();

      retval.bottomLower_ = in.readDouble();
      retval.bottomUpper_ = in.readDouble();
      retval.bottomCount_ = in.readShort();

      if( readData ) {
          if( retval.pelagicCount_ < 0 || retval.bottomCount_ < 0 ) {
             throw new IOException( "DrEsEchogram sample count is negative: " + retval.pelagicCount_ + "/" + retval.bottomCount_ );
             }
          retval.echogram_ = new short[ retval.pelagicCount_ + retval.bottomCount_ ];
          for( i=0 ; i < retval.echogram_.length ; i++ ) {
             retval.echogram_[i] = in.readShort();
             }
          }
      else {
         // Each sample is two bytes, and skipBytes may skip fewer than asked, so the loop repeats
         // until all are passed.
         int skip = 2 * (retval.pelagicCount_ + retval.bottomCount_);
         while( skip > 0 ) skip -= in.skipBytes( skip );
         }

      return retval;
      }

   /**
    *  Summarise echogram record as a String.
    */
   public String toString() {
      return timestamp_ + " " + pelagicUpper_ + "-" + pelagicLower_ + "/" + pelagicCount_;
      }

   /** Returns volume-backscattering strength (Sv) in dB, at a specified depth (m).
    *  @param depth Depth (metres) of the sample.
    *  @return Volume-backscattering strength of the sample at the depth
    *  specified.
    */
   public double getSv(double depth) {
      // Example: upper 10 m, lower 110 m, 100 samples and depth 60 m give 50.5, truncated to index
      // 50. Other indexes return NaN. This needs a record read with readData true.
      int d = (int)( (depth - pelagicUpper_) / (pelagicLower_ - pelagicUpper_) * pelagicCount_ + 0.5 );
      if( d >=0 && d < pelagicCount_ ) {
         return echogram_[d] * SAMPLE_TO_DB;
         }
      else return Double.NaN;
      }

   public double getBeamwidth() {
      return Double.NaN;
   }
   public double getMinRange() {
      return pelagicUpper_;
   }
   public double getMaxRange() {
      return pelagicLower_;
   }
}
