package au.jalrara.marine.echo.data.echo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.NumberFormat;

/**
 *  DrViNavigation represents a position reported by an echo-sounder and
 *  stored as part of a EchoView data stream.
 */
public class DrViNavigation extends DataRecord
 {
   /**
    * Stored coordinates are radians and are converted to degrees for callers.
    */
   public static final double RADIANS_TO_DEGREES = 360.0 / (2.0*Math.PI);
   public static final double RADIANS_TO_METRES = 6.366707019493707E06;

   protected double lat_;
   protected double lon_;

   /**
    * read DrViNavigation record  from DataInput.
    */
   public static DrViNavigation read(DataInput in,int len) throws IOException {
     if( len != 24 ) {
         System.err.println( "DrViNavigation record length should be 24 not " + len );
         }
     DrViNavigation dr = new DrViNavigation();
     // A four-byte field before the coordinates is skipped; write() emits zero in its place.
     in.readInt();

     dr.lat_ = in.readDouble();
     dr.lon_ = in.readDouble();
     return dr;
     }

   /**
    *  write DrViNavigation record to DataOutput using EchoView raw-file format.
    */
   public void write(DataOutput out) throws IOException {
     super.write(out);
     out.writeInt(24);
     out.writeInt(dr_type_);
     out.writeInt(0);
     out.writeDouble(lat_);
     out.writeDouble(lon_);
   }

   /**
    *  Get latitude (degrees) from position.
    */
   public final double getLatitude() { return lat_ * RADIANS_TO_DEGREES; }

   /**
    *  Get longitude (degrees) from position.
    */
   public final double getLongitude() { return lon_ * RADIANS_TO_DEGREES; }

   /**
    *  Get distance (m) from a Position.
    */
   public final double getDistance(DrViNavigation d) {
     // Equirectangular approximation: longitude difference is scaled by the cosine of the mean
     // latitude, fine only for short distances.
     double dlong = (lon_ - d.lon_)*Math.cos((lat_ + d.lat_)/2.0);
     double dlat = (lat_ - d.lat_);
     // The constant converts an angle in radians to metres of arc on the earth's surface.
     return RADIANS_TO_METRES * Math.sqrt(dlat*dlat+dlong*dlong);
   }

   /**
    *  Get speed (m/s) to a Position.
    */
   public final double getSpeed(DrViNavigation d) {
     // Timestamps are in milliseconds, hence the factor of 1000 below; equal timestamps divide by
     // zero.
     long dtime = timestamp_.getTime() - d.timestamp_.getTime();
     if( dtime < 0 ) dtime = -dtime;
     return getDistance(d) * 1000.0 / dtime;
   }

   /**
    *  Summarise navigation record as a String.
    */
   public String toString() {
       NumberFormat format = NumberFormat.getInstance();
       format.setMaximumFractionDigits(6);
       format.setMinimumFractionDigits(6);
     return timestamp_ + " " + format.format(getLatitude()) + " " + format.format(getLongitude());
   }
}
