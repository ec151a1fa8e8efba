/*
 * Holds one raw position record and decodes it lazily into latitude, longitude, speed, course,
 * heading, a descriptor byte and a trailing text sentence. read copies the bytes, and parse fills
 * the fields on first use by a getter, toCSVString or toString.
 */
package au.jalrara.marine.echo.data.em;

import au.jalrara.dmpl.proj.LatLong;

import java.io.DataInput;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

public class EMPosition extends EMRecord {

   public static EMRecord read(DataInput in, int len, boolean swap) throws IOException {

      EMPosition retval = new EMPosition();
      retval.swap_ = swap;
      retval.data_ = new byte[len];
      in.readFully(retval.data_);
      return retval;
   }

   protected boolean parsed_;

   protected LatLong latlong_;
   protected int quality_;
   protected double sog_;
   protected double cog_;
   protected double heading_;
   protected byte descriptor_;
   protected String input_;

   public void parse() {

      // At least 20 bytes are needed for the fixed fields and the text length byte; a short record
      // is reported on standard error and stays unparsed.
      if (data_.length < 20) {

         System.err.println("Position length too small");
         return;
      }

      // Latitude and longitude use different scales, e.g. -675000000/2e7 = -33.75 and
      // 1512000000/1e7 = 151.2.
      double lat = decodeLong(0) / 20000000.0;
      double lon = decodeLong(4) / 10000000.0;

      latlong_ = new LatLong(lon, lat);

      quality_ = 0xFFFF & decodeShort(8);

      // Speed, course and heading are unsigned hundredths, e.g. 1234 becomes 12.34.
      sog_ = (0xFFFF & decodeShort(10)) / 100.0;
      cog_ = (0xFFFF & decodeShort(12)) / 100.0;
      heading_ = (0xFFFF & decodeShort(14)) / 100.0;

      descriptor_ = data_[16];

      int len = 0xFF & data_[17];

      // The text length byte sits at 17 and the text starts at 18; if the text does not fit,
      // latlong_ and the other numbers are already set but parsed_ stays false.
      if (data_.length < 20 + len) {

         System.err.println("Position length too small!");
         return;
      }

      // Decoded with the platform default charset.
      input_ = new String(data_, 18, len);

      parsed_ = true;
   }

   @Override public double getLatitude() {

      if (!parsed_) parse();

      // NaN when parsing stopped before the coordinates were set.
      if (latlong_ == null) return Double.NaN;

      return latlong_.y;
   }

   @Override public double getLongitude() {

      if (!parsed_) parse();

      if (latlong_ == null) return Double.NaN;

      return latlong_.x;
   }

   /**
    * Does not trigger parsing, so it returns null until something else has parsed the record.
    */
   public String getSentence() {

      return input_;
   }

   public String toCSVString(String delim, boolean input, boolean speed) {

      if (!parsed_) parse();

      NumberFormat latFormat = NumberFormat.getInstance();
      // Coordinates always print with exactly six decimals.
      latFormat.setMaximumFractionDigits(6);
      latFormat.setMinimumFractionDigits(6);

      StringBuffer retval = new StringBuffer(super.toCSVString(delim, input));

      retval.append(delim);
      retval.append(latFormat.format(getLatitude()));
      retval.append(delim);
      retval.append(latFormat.format(getLongitude()));

      // Date and time go in separate columns, both in GMT.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      format.setTimeZone(new SimpleTimeZone(0, "GMT"));

      retval.append(delim);
      retval.append(format.format(getTime()));

      format = new SimpleDateFormat("HH:mm:ss");
      format.setTimeZone(new SimpleTimeZone(0, "GMT"));

      retval.append(delim);
      retval.append(format.format(getTime()));

      if (speed) {

         retval.append(delim);
         retval.append(sog_);
      }

      if (input) {

         retval.append(delim);
         retval.append(input_);
      }

      return retval.toString();
   }

   @Override public String toString() {

      if (!parsed_) parse();

      return input_;
   }
}
