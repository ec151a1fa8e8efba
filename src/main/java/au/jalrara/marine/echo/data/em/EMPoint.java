/*
 * Represents a ping tied to one decoded record and, optionally, runtime settings. The constructor
 * position stays fixed as the ping location, while setBeam moves the inherited x and y onto the
 * chosen beam's footprint. Sv, range, beamwidth, CSV and text output each dispatch on the record's
 * type, giving NaN or the base behaviour for other types.
 */
package au.jalrara.marine.echo.data.em;

import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.util.Coordinate;

import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.Date;

public class EMPoint extends Ping {

   /**
    * Each record-taking constructor stores this before calling setBeam, because setBeam reads it
    * to pick the geometry.
    */
   protected EMRecord record_;

   protected EMRuntime runtime_;

   /**
    * The ping's own position, kept separately because setBeam overwrites x and y.
    */
   protected double latitude_;
   protected double longitude_;

   protected int beam_;

   public EMPoint(EMPosition pos) {

      this(pos.getLongitude(), pos.getLatitude(), pos.getTime());
      record_ = pos;
   }

   public EMPoint(EMRecord record, double longitude, double latitude, int beam) {

      this(longitude, latitude, record.getTime());
      record_ = record;
      setBeam(beam);
   }

   public EMPoint(EMRecord record, EMRuntime runtime, double longitude, double latitude) {

      this(longitude, latitude, record.getTime());
      record_ = record;
      runtime_ = runtime;
      setBeam();
   }

   public EMPoint(EMRecord record, EMRuntime runtime, double longitude, double latitude, int beam) {

      this(longitude, latitude, record.getTime());
      record_ = record;
      runtime_ = runtime;
      setBeam(beam);
   }

   public EMPoint(double longitude, double latitude, Date timestamp) {

      super(longitude, latitude, timestamp);

      longitude_ = longitude;
      latitude_ = latitude;
   }

   public EMPosition getPosition() {

      if (record_ instanceof EMPosition) return (EMPosition)record_;

      return null;
   }

   public EMFile getFile() {

      return record_.getFile();
   }

   /**
    * For water column records the pointer comes from the linked depth record when there is one,
    * otherwise from the record itself.
    */
   public long getFilePointer() {

      EMRecord record = record_;

      if (record instanceof EMWaterColumn) {

         record = ((EMWaterColumn)record_).getDepth();

         if (record == null) record = record_;
      }

      return record.getFilePointer();
   }

   @Override public double getSv(double depth) {

      if (record_ instanceof EMWaterColumn) {

         return ((EMWaterColumn)record_).getSv(beam_, depth);
      }

      if (record_ instanceof EMKechogram) {

         return ((EMKechogram)record_).getSv(beam_, depth);
      }

      return Double.NaN;
   }

   @Override public double getMaxRange() {

      if (record_ instanceof EMWaterColumn) {

         return ((EMWaterColumn)record_).getMaxRange(beam_);
      }

      if (record_ instanceof EMKechogram) {

         return ((EMKechogram)record_).getMaxRange(beam_);
      }

      return Double.NaN;
   }

   @Override public double getMinRange() {

      if (record_ instanceof EMWaterColumn) {

         return ((EMWaterColumn)record_).getMinRange(beam_);
      }

      if (record_ instanceof EMKechogram) {

         return ((EMKechogram)record_).getMinRange(beam_);
      }

      return Double.NaN;
   }

   /**
    * Runtime settings take precedence: transmit 1 and receive 2 give 1.5; otherwise a K echogram's
    * own width is used.
    */
   @Override public double getBeamwidth() {

      if (runtime_ != null) {

         return (runtime_.getTxBeamwidth() + runtime_.getRxBeamwidth()) / 2.0;
      }

      if (record_ instanceof EMKechogram) {

         return ((EMKechogram)record_).getBeamWidth();
      }

      return Double.NaN;
   }

   public EMRecord getRecord() {

      return record_;
   }

   public String toCSVString(String delim, boolean pos, boolean speed) {

      if (record_ instanceof EMPosition) {

         return ((EMPosition)record_).toCSVString(delim, pos, speed);
      }

      return record_.toCSVString(delim, pos);
   }

   @Override public String toString() {

      NumberFormat format = NumberFormat.getInstance();
      format.setMaximumFractionDigits(2);

      String retval = super.toString();

      if (record_ instanceof EMKechogram) {

         EMKechogram emke = (EMKechogram)record_;

         retval += " " + beam_;

         EMDepth depth = emke.getDepth();

         if (depth != null) {

            int db = depth.getBeamOfIndex(emke.getBeamIndex(beam_));

            double dpth = depth.getDepth(db);

            double bs = depth.getBackscatter(db);

            retval += " @ " + format.format(dpth) + "m "
                      + format.format(bs) + "dB";
         }
      }

      if (record_ instanceof EMWaterColumn) {

         EMWaterColumn emwc = (EMWaterColumn)record_;

         double range = emwc.getRange(beam_);
         double angle = emwc.getAngle(beam_);

         // Slant range projected to vertical, e.g. 100 m at 60 degrees gives 50 m.
         double depth = range * Math.cos(angle * Math.PI / 180.0);

         retval += " " + beam_ + " " + format.format(angle) + '\u00B0'
                   + " TVG " + emwc.getTVGx() + "logR"
                   + " + " + emwc.getTVGoffset()
                   + " @ " + format.format(depth) + "m "
                   + format.format(emwc.getSv(beam_, depth)) + "dB";
      }

      return retval;
   }

   public EMRuntime getRuntime() {

      return runtime_;
   }

   public void setRuntime(EMRuntime runtime) {

      runtime_ = runtime;
   }

   /**
    * Picks the middle beam by integer division, e.g. 11 beams gives beam 5.
    */
   public void setBeam() {

      if (record_ instanceof EMWaterColumn) {

         setBeam(((EMWaterColumn)record_).totalBeams_/2);
      }

      if (record_ instanceof EMKechogram) {

         setBeam(((EMKechogram)record_).getNBeams()/2);
      }
   }

   public void setBeam(int beam) {

      beam_ = beam;

      if (record_ instanceof EMKechogram) {

         EMKechogram emke = (EMKechogram)record_;

         int beamNo = emke.getBeamIndex(beam);

         EMDepth depth = emke.getDepth();

         if (depth != null) {

            // The echogram's beam index is mapped to the matching beam of its depth record, whose
            // location in metres is scaled into degree offsets at this latitude.
            int db = depth.getBeamOfIndex(beamNo);

            Point2D point = depth.getLocation(db);

            x = longitude_ + point.getX() * Coordinate.m2deglongitude(latitude_);
            y = latitude_ + point.getY() * Coordinate.m2deglatitude(latitude_);
         }
      }

      if (record_ instanceof EMWaterColumn) {

         EMWaterColumn emwc = (EMWaterColumn)record_;

         EMXYZ depth = emwc.getDepth();

         double heading = 0.0;

         // Without a depth record the heading is taken as 0, so across maps to x and along to y
         // directly.
         if (depth != null) heading = depth.getHeading() * Math.PI / 180.0;

         int sector = emwc.getSector(beam);

         double tilt = emwc.getTilt(sector) * Math.PI / 180.0;

         double range = emwc.getRange(beam);

         double angle = emwc.getAngle(beam) * Math.PI / 180.0;

         // Across-track offset comes from the beam angle and along-track offset from the sector's
         // tilt, both in metres.
         double across = range * Math.sin(angle);
         double along = range * Math.sin(tilt);

         // The offsets are rotated by heading. At heading 0 this gives x = lon - across scaled and
         // y = lat + along scaled, while at 90 degrees along moves x and across moves y.
         x = longitude_ - (across * Math.cos(heading) - along * Math.sin(heading)) * Coordinate.m2deglongitude(latitude_);
         y = latitude_ + (across * Math.sin(heading) + along * Math.cos(heading)) * Coordinate.m2deglatitude(latitude_);
      }
   }

   public double getPingLongitude() {

      return longitude_;
   }

   public double getPingLatitude() {

      return latitude_;
   }
}
