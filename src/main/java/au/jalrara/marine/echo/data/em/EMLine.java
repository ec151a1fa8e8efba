/*
 * Builds a geographic polyline from survey points, using each point's longitude as x and latitude
 * as y, and keeps the points and their file for lookups by index or time.
 */
package au.jalrara.marine.echo.data.em;

import au.jalrara.dmpl.geom.GeoPolyline;

import java.util.Date;
import java.util.Vector;

public class EMLine extends GeoPolyline {

   protected EMFile file_;

   protected EMPoint[] points_;

   public EMLine(EMFile survey, Vector<EMPoint> vertices) {

      this(survey, vertices.toArray(new EMPoint[0]));
   }

   public EMLine(EMFile survey, EMPoint[] vertices) {

      file_ = survey;

      // Keeps the given array itself, so later changes to it show through getPoint and getData.
      points_ = vertices;

      npoints = vertices.length;

      xpoints = new double[npoints];
      ypoints = new double[npoints];

      for (int i = 0; i < npoints; i++) {

         xpoints[i] = vertices[i].getLongitude();
         ypoints[i] = vertices[i].getLatitude();
      }
   }

   public EMPoint getPoint(int i) {

      return points_[i];
   }

   public EMPoint[] getData() {

      return points_;
   }

   public EMFile getFile() {

      return file_;
   }

   /**
    * Binary search over points assumed sorted by time; times outside the range clamp to the first
    * or last index. The loop stops once hi-lo is 2 or less, so with times 0..9 and time 5.5 it
    * narrows lo=4, hi=6 and returns 4.
    */
   public int find(Date time) {

      if (time.before(points_[0].getTime())) return 0;
      if (time.after(points_[npoints-1].getTime())) return npoints-1;

      int lo = 0;
      int hi = npoints-1;
      while (hi - lo > 2) {

         int mid = (lo + hi)/2;

         if (time.after(points_[mid].getTime())) {

            lo = mid;

         } else {

            hi = mid;
         }
      }

      return lo;
   }
}
