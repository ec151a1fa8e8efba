package au.jalrara.marine.echo.live;

import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.util.TrackPoint;

import java.util.Date;

/**
 * A specialised {@link TrackPoint} for a SonarDyne transponder fix.
 * The inherited position is the position of the sampling vessel,
 * while the other fields capture the position of the transponder
 * relative to that vessel.
 * <p>
 * The getRange method returns the range calculated from the raw
 * X and Y offsets, which may differ from the reported range.
 */
public class SonarDyneFix extends TrackPoint {

  public double easting =
      java.lang.Double.NaN;

  public double northing =
      java.lang.Double.NaN;

  public double depth =
      java.lang.Double.NaN;

  public double rawX =
      java.lang.Double.NaN;

  public double rawY =
      java.lang.Double.NaN;

  public double range =
      java.lang.Double.NaN;

  public double bearing =
      java.lang.Double.NaN;

  public SonarDyneFix(double easting, double northing, Date timestamp) {
    super(easting, northing, timestamp);
  }

  public SonarDyneFix(LatLong location, Date timestamp) {
    super(location.x, location.y, timestamp);
  }

  /**
   * Computed from rawX and rawY rather than the stored range field; for example rawX 3 and rawY 4
   * give 5.
   */
  public double getRange() {
    return Math.sqrt(rawX*rawX + rawY*rawY);
  }

  /**
   * Get bearing in degrees (0-360), from easting and northing.
   */
  public double getBearing() {
    double degrees;
    // Avoids dividing by zero: due east or west is given directly.
    if (northing == 0) {
      degrees = easting < 0 ? 270 : 90;
    } else {
      degrees = Math.atan(easting/northing)*180/Math.PI;
      // atan only spans -90 to 90, so southern points are turned by 180 degrees and negatives
      // wrapped into 0-360; easting -1, northing 1 gives -45, reported as 315.
      if (northing < 0) degrees = 180 + degrees;
      if (degrees < 0) degrees = 360 + degrees;
    }
    return degrees;
  }

}
