package au.jalrara.marine.util;

import au.jalrara.dmpl.proj.LatLong;

import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 * Coordinate - Gathering of useful coordinate functions, e.g. distance and
 * bearing between two points.
 */
public class Coordinate
{
  public final static double DTR = Math.PI/180.0;
  
  /**
   * Series coefficients for metres per degree, used by m2deglongitude and m2deglatitude.
   */
  public final static double C1 = 111412.84; //ANGLINT 
  public final static double C2 = -93.5;     //ANGLINT 
  public final static double C3 = .118;      //ANGLINT
  public final static double C4 = 111132.92; //ANGLINT
  public final static double C5 = -559.82;   //ANGLINT
  public final static double C6 = 1.175;     //ANGLINT 
  public final static double C7 = 0.0023;     //ANGLINT 
  
  public double coord;
  
  protected Coordinate( double coord)
  {
    this.coord = coord;
  }
  
  protected Coordinate( String coordString)
  {
    coord = parse(coordString);
  }
 
  @Override
  public String toString()
  {
    int degree = (int) coord;
    double min = Math.abs((coord-degree)*60);
    
    NumberFormat minFormat = NumberFormat.getInstance();
    minFormat.setMaximumFractionDigits(4);
    minFormat.setMinimumFractionDigits(4);
    minFormat.setMinimumIntegerDigits(2);
    
    StringBuffer retval = new StringBuffer();
    retval.append( (degree < 0) ? -degree : degree);
    retval.append("  ");
    retval.append( minFormat.format(min));

    return retval.toString();
  }
  
  /**
   * Coordinate.parse
   * 
   * A valiant attempt at extracting a floating point coordinate value from
   * a string. The processing involves;
   *   1. strip leading or trailing sign indicator
   *   2. strip leading or trailing NESW direction indicator
   *   3. split the remainder into degrees, minutes and seconds
   *   
   * @param string
   * @return the coordinate in decimal degrees
   */
  public static double parse( String string )
  {
    double degrees = 0, minutes = 0, seconds = 0;
    if(string == null)
      return Double.NaN;
    
    string = string.trim().toUpperCase();
    if(string.length() < 1)
      return Double.NaN;
    
    boolean negative = false;
    // A leading sign or hemisphere letter is removed; the fall-through means S, W and - also strip
    // the character.
    switch(string.charAt(0))
    {
    case '-': case 'S': case 'W':
      negative = true;
    case 'E': case 'N':
      string = string.substring(1);
    }
    
    switch(string.charAt(string.length()-1))
    {
    case '-': case 'S': case 'W':
      negative = true;
    case 'E': case 'N':
      string = string.substring(0,string.length()-1);
    }
    StringTokenizer tokens = 
      new StringTokenizer(string, ": ,\u00b0\u00f8'\";");
    
    // An input made only of separators has no tokens, so nextToken throws here.
    String token = tokens.nextToken();
    degrees = Double.parseDouble(token);
    
    // A packed value with no separators is split by the position of its decimal point: 4 or 5
    // digits before the point give DDMM.m or DDDMM.m, and 6 or more give DDMMSS.s or DDDMMSS.s.
    // For example, "14230.5" gives 142 degrees and 30.5 minutes.
    int point = token.indexOf('.');
    if(point > 5)
    {
      seconds = degrees%100.0;
      minutes = ((int) (degrees / 100.))%100;
      degrees = (int) (degrees / 10000.);
    }
    else if( point > 3)
    {
      minutes = degrees%100.;
      degrees = (int) (degrees / 100.);
    }
    // Separate minute and second tokens override any minutes or seconds taken from a packed value.
    if( tokens.hasMoreTokens() )
      minutes = Double.parseDouble(tokens.nextToken());
    if( tokens.hasMoreTokens() )
      seconds = Double.parseDouble(tokens.nextToken());
    
    degrees += (minutes/60.) + (seconds/3600.);
    if( negative )
      degrees *= -1.;
    return degrees;
  }
  
  /**
   * Coordinate.distance - The distance between two points whose longitude
   * and latitude are known.
   * Given a rhumb line or straight line joining the points at either end 
   * of a track and a mean latitude of the entire track is applicable.
   * 
   * @param lon0 - first longitude
   * @param lat0 - first latitude
   * @param lon1 - second longitude
   * @param lat1 - second latitude
   * @return the distance between the two points in meters
   */
  public static double distance( double lon0, double lat0, 
                                 double lon1, double lat1 )
  {
    double pi_180 = Math.PI/180.;
    double dL = lat1-lat0;
    double dG = lon1-lon0;
    // The delta keeps term3 finite when both points share a latitude, so a purely east-west leg
    // still gets a length.
    double delta = 1e-10;  // Avoid division by zero
    
    if( dL < 0.0)
      dL *= -1.0;
    if( dG < 0.0)
      dG *= -1.0;
    
    double term1 = 111089.56 * (dL+delta);
    // term2 is taken at the mean latitude of the two points.
    double term2 = Math.cos( (lat0 + lat1)/2.0 * pi_180);
    double term3 = (dG+delta)/(dL+delta);
    
    // Since term1/cos(atan(k)) equals term1*sqrt(1+k^2), this is the latitude distance lengthened
    // by the scaled longitude part.
    double dist = term1/ Math.cos( Math.atan( term2 * term3));
    return dist;
  }
  
  public static double distance( LatLong from, LatLong to )
  {
    return ((to == null || from == null) ? Double.NaN :
             distance( from.x, from.y, to.x, to.y));
  }
  
  /**
   * Coordinate.bearing - the initial bearing in degrees (0-360) from the
   * first point to the second.
   */
  public static double bearing(double lon0,double lat0, double lon1,double lat1)
  {
    lat0 *= DTR;
    lat1 *= DTR;
    lon0 *= DTR;
    lon1 *= DTR;
    // Adding 360 before the modulo maps atan2's range of -180 to 180 into 0 to 360.
    return 
      (Math.atan2(Math.sin(lon1-lon0)*Math.cos(lat1),
              Math.cos(lat0)*Math.sin(lat1)-Math.sin(lat0)*
                Math.cos(lat1)*Math.cos(lon1-lon0)) * ((double) 180.)/Math.PI
        + ((double) 360.)) % ((double) 360.);
  }
  
  public static double bearing( LatLong from, LatLong to )
  {
    return ((to == null || from == null) ? Double.NaN :
             bearing( from.x, from.y, to.x, to.y));
  }
  
  /**
   * Coordinate.acrosstrack - the difference between the bearing to the point and
   * the track multiplied by the distance
   */
  public static double acrosstrack(double lon, double lat, 
          double startLon, double startLat, double endLon, double endLat)
  {
    double dist = distance(startLon, startLat, lon, lat );
    double bearp = bearing(startLon, startLat, lon, lat );
    double bearl = bearing(startLon, startLat, endLon, endLat );
    double R = 6371000; //earth's radius in m
    // Uses the spherical cross-track formula; its sign depends on which side of the track the
    // point lies.
    return Math.asin(Math.sin(dist/R)*Math.sin((bearp-bearl)*DTR))*R;
  }

  /**
   * Coordinate.shift - Shift a location by some units (m) in the x and y
   * direction.
   */  
  public static LatLong shift ( LatLong start, double east, double north )
  {
    // The longitude is scaled by dividing by cos(lat).
    double x = start.x + ( east/111089.56 )/Math.cos(start.y *DTR);
    double y = start.y + north/111089.56;
    
    return new LatLong(x,y);
  }
  
  /**
   * Coordinate.m2deglongitude - return the degrees of longitude in one metre
   *   at this latitude.
   * 1meter East,West to degrees East,West.
   */
  public static double m2deglongitude(double latitude)
  {
    double radlat = DTR * latitude;
    return 1.0/Math.abs(C1 * Math.cos( radlat) +
           C2 * Math.cos(3.0 * radlat) +
           C3 * Math.cos(5.0 * radlat));
  }
 
  /**
   * Coordinate.m2deglatitude - return the degrees of latitude in one metre
   *  at this latitude.
   */
  public static double m2deglatitude(double latitude)
  {
    double radlat = DTR * latitude;

    return 1.0/Math.abs(C4 + C5 * Math.cos(2.0 * radlat) +
           C6 * Math.cos(4.0 * radlat) +
           C7 * Math.cos(6.0 * radlat));
  }

  /**
   * Coordinate.area( ) - Return the area of a polygon representing a degree
   * point polygon scaled to meters.
   * 
   * The polygon is closed by joining the last point to the first, which
   * permits correct processing of boxes.
   * 
   * @param xpoints - longitude points
   * @param ypoints - latitude points
   * @param npoints - number of points
   * @return double - area in square meters
   */
  static public double area(double[] xpoints, double[] ypoints, int npoints)
  {
    double area = 0.0;
    double cy = 0.0;

    for(int i = 0; i < npoints; i++ )
    {
      // Wraps the last vertex to the first, so the polygon is closed without repeating a point.
      int j = (i+1) % npoints;
      double cross = xpoints[i]*ypoints[j] - xpoints[j]*ypoints[i];
      area += cross;
      cy += cross*(ypoints[i]+ypoints[j]);
    }

    area /= 2.0;
    // cy is the centroid latitude, which sets the metre scale. When the area is zero this divides
    // by zero, but the result is not used.
    cy /= 6.0 * area;
    if(area != 0.0)
    {
      area /= m2deglatitude(cy)*m2deglongitude(cy);
    }
    return ((area < 0.0) ? -area : area);
  }

}
