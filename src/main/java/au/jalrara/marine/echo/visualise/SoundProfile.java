/*
 * Holds one sound speed or absorption profile, placed at a geographic position and time, with its
 * depth/data pairs in an inner Profile subclass that links back to this object. The profile is
 * built only when the input arrays pass the constructor checks. When it was not built, the getters
 * return null, NaN or -1. The mean polyline is computed on first request and then reused.
 */
package au.jalrara.marine.echo.visualise;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.marine.echo.util.Profile;
import au.jalrara.marine.util.TrackPoint;

import java.util.Date;

/**
 * Represents a sound speed or absorption profile.  
 * 
 * It is a TrackPoint representing the geographic location
 * of the profile, holding a GeoPolyline representing the
 * data profile.
 * 
 */
public class SoundProfile extends TrackPoint {
  public static final int SOUND_SPEED = 0;
  public static final int SOUND_ABSORPTION = 1;

  protected DataProfile profile_;
  protected Profile meanProfile_;
  protected int type_;
  protected String name_;

  public SoundProfile(String name,double longitude,double latitude,Date time,
                      int type,double[] depth,double[] data) {
    super(longitude,latitude,time);
    name_ = name;
    type_ = type;
    // Arrays that are null or of unequal length leave profile_ null instead of throwing.
    if (depth != null && data != null && depth.length==data.length)
      profile_ = new DataProfile(data,depth,data.length);
  }
  
  public SoundProfile(String name,double longitude,double latitude,Date time,
                    int type,double[] depth,double[] data,int bins) {
    super(longitude,latitude,time);
    name_ = name;
    type_ = type;
    // The arrays may be longer than bins, but each must hold at least bins values; with 10 values
    // and bins of 8, only 8 is passed as the size.
    if (depth != null && data != null && depth.length>=bins 
                                                    && data.length>=bins)
      profile_ = new DataProfile(data,depth,bins);
  }
  
  public String toString() {
    return name_;
  }
  
  public boolean equals(Object o) {
    // Equality is identity only, so two profiles with the same name and data are still unequal.
    boolean retval = this == o;
    return retval;
  }
  
  public int compareTo(Object o) {
    int retval = 0;
    
    if (equals(o)) retval = 0;
    else if (o == null) {
      retval = -1;
    }
    else {
      // Orders by name first; a tied non-SoundProfile returns -1, and a tied SoundProfile falls
      // back to TrackPoint ordering.
      retval = name_.compareTo(o.toString());
      if (retval == 0) {
        if (o instanceof SoundProfile) retval = super.compareTo(o);
        else retval = -1;
      }
      
      if (retval == 0) {
        // Distinct objects never compare equal: order them by hashcode
        // so that they sort consistently
        retval = o.hashCode() < hashCode() ? -1 : 1;
      }
    }
    
    return retval;
  }

  public void setName(String name) { name_ = name; }
  
  public int getType() { return type_;}
  
  public GeoPolyline getPolyline() { return profile_; }
  
  public GeoPolyline getMeanPolyline() {
    // Cached after the first call; stays null while profile_ is null.
    if (meanProfile_ == null && profile_ != null) meanProfile_ = profile_.getMeanProfile();
    return meanProfile_;
  }
  
  public double getDepth(int bin) { 
    double retval = java.lang.Double.NaN;
    if (profile_ != null) retval = profile_.getDepth(bin);
    return retval;
  }
  
  public double getData(int bin) { 
    double retval = java.lang.Double.NaN;
    if (profile_ != null) retval = profile_.getData(bin);
    return retval;
  }
  public int getBin(double depth) { 
    int retval = -1;
    if (profile_ != null) retval = profile_.getBin(depth);
    return retval;
  }
  
  public double getMean(double depth) { 
    double retval = java.lang.Double.NaN;
    if (profile_ != null) retval = profile_.getMean(depth);
    return retval;
  }
  
  /**
   * A class to contain the depth/data pairs.
   */
  public class DataProfile extends Profile {

    public DataProfile (double[] data,double[] depth,int size) {
      super(data,depth,size);
    }
    
    /**
     * Lets code holding only the polyline reach the owning SoundProfile's name, type and position.
     */
    public SoundProfile getProfile() { return SoundProfile.this; }    
  }
}
