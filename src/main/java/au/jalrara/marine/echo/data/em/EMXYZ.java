package au.jalrara.marine.echo.data.em;

import java.awt.geom.Point2D;
import java.io.DataInput;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Specific class for unprocessed bathy and backscatter data.
 */
public class EMXYZ extends EMRecord {
  public static final int UNKNOWN = 0;
  public static final int MB58 = 58;
  public static final int MB59 = 59;

  protected boolean parsed_ = false;
  protected double heading_;
  protected double soundSpeed_;
  protected double transducerDepth_;
  protected int beams_;
  protected double sampleRate_;

  protected int format_ = MB58;
  protected int headSize_ = 20;
  protected int beamSize_ = 20;

  @Override
  protected void readRecord( DataInput in, int len, boolean swap ) throws IOException {
    super.readRecord( in, len, swap );

    // Extend the record when the beam count needs more bytes than were read
    if( getType() == -0x1f ) {
      beams_ = 0xff & data_[17]; // No need to swap a byte
      // Extended length is a 26-byte header plus 18 bytes per beam. With 100 beams that is 26 +
      // 1800 = 1826 bytes, and only the shortfall past len is read from the stream.
      int size = 26 + 18 * beams_;
      if( size > len ) {
	byte[] data2 = new byte[size];
	// Keeps the len bytes already read so that the rest of the record lands directly after them.
	System.arraycopy( data_, 0, data2, 0, len );
	in.readFully( data2, len, size - len );
	data_ = data2;
      }
    }
  }


  /**
   * Decodes the header fields and validates the number of beams.
   */
  protected void parse() {
    int offset = 0;

    // Longer record formats
    if( getType() == -0x1d ) {
      format_ = MB59;
      offset = 16;
      headSize_ = 36;
      beamSize_ = 34;
    }

    if( getType() == -0x1b ) {
      format_ = MB59;
      offset = 16;
      headSize_ = 36;
      beamSize_ = 38;
    }

    heading_ = 0.01 * decodeUShort( 0 + offset );
    soundSpeed_ = 0.1 * decodeUShort( 2 + offset );
    transducerDepth_ = decodeFloat( 4 + offset );
    beams_ = decodeUShort( 8 + offset );
    sampleRate_ = decodeFloat( 12 + offset );

    // The expected length is 4 bytes plus the header plus one entry per beam. With headSize_ 20,
    // beamSize_ 20 and 10 beams that is 224 bytes.
    if( data_.length != 4 + headSize_ + beamSize_ * beams_ ) {
      if( log__ == null )
	log__ = Logger.getLogger( getClass().getName() );
      log__.log( Level.WARNING, "Size problem : " + data_.length + " bytes " + 
		 beams_ + " beams" );
      // Fix any inconsistency in #beams
      beams_ = ( data_.length - ( 4 + headSize_ ) ) / beamSize_;
    }

    parsed_ = true;
  }


  /**
   * Returns the number of beams in this Ping.
   */
  public int getBeams() {
    if( ! parsed_ )
      parse();
    return beams_;
  }

  public int getBeamIndex( int beam ) { return beam; }

  public int getBeamOfIndex( int index ) { 
    // getBeams() parses first, so the count is decoded before the check.
    if( index < 0 || index >= getBeams() )
      return -1;
    return index;
  }

  public double getHeading() {
    // The heading is decoded by parse(), at the same position for every call.
    if( ! parsed_ )
      parse();
    return heading_;
  }

  public double getSoundSpeed() {
    if( ! parsed_ )
      parse();
    return soundSpeed_;
  }

  public double getTransducerDepth() {
    if( ! parsed_ )
      parse();
    return transducerDepth_;
  }

  public double getSampleRate() {
    if( ! parsed_ )
      parse();
    return sampleRate_;
  }


  /**
   * Returns the depth for a specific beam in m.
   */
  public double getDepth( int beam ) {
    // parse() runs before the bounds check, so the beam count is decoded.
    if( ! parsed_ )
      parse();
    if( beam < 0 || beam >= beams_ )
      return 0;
    return decodeFloat( headSize_ + beam * beamSize_ );
  }

  /**
   * Returns the distance of a specific beam from transducer, left is negative, in m.
   */
  public double getAcross( int beam ) {
    if( ! parsed_ )
      parse();
    if( beam < 0 || beam >= beams_ )
      return 0;
    return decodeFloat( headSize_ + 4 + beam * beamSize_ );
  }

  /**
   * Returns the depression angle of a specific beam, nadir is 0, left is negative, in &deg;.
   */
  public double getAngle( int beam ) {
    if( ! parsed_ )
      parse();
    if( beam < 0 || beam >= beams_ )
      return 0;
    double depth = decodeFloat( headSize_ + 0 + beam * beamSize_ );
    double across = decodeFloat( headSize_ + 4 + beam * beamSize_ );
    return Math.atan2( across, depth ) / Math.PI * 180;
  }


  /**
   * Returns the detection status of the beam.
   */
  public int getDetection( int beam ) {
    if( ! parsed_ )
      parse();
    if( beam < 0 || beam >= beams_ )
      return 0;
    return data_[headSize_ + 16 + beam * beamSize_];
  }

  /**
   * Returns the filter status of the beam.
   */
  public int getClean( int beam ) {
    if( ! parsed_ )
      parse();
    if( beam < 0 || beam >= beams_ )
      return 0;
    return data_[headSize_ + 17 + beam * beamSize_];
  }


  /**
   * Returns the backscatter reading for a specific beam in dB
   */
  public double getBackscatter( int beam ) {
    // An out-of-range beam returns 127 rather than 0.
    if( ! parsed_ )
      parse();
    if( beam < 0 || beam >= beams_ )
      return 127;
    return 0.1 * decodeShort( headSize_ + 18 + beam * beamSize_ );
  }


  /**
   * Returns the northing/easting coordinate of the coverage of the Ping
   *  at port (on the left) or at starboard (port == false) in m.
   */
  public Point2D getCoverage( boolean port ) {
    if( ! parsed_ )
      parse();

    // Find first valid beam from side
    int beam = port ? 0 : beams_ - 1;
    if( port ) {
      // If every beam is negative on the port side, beam reaches beams_, and getLocation then
      // returns (0, 0).
      while( beam < beams_ && getDetection(beam) < 0 )
	++ beam;
    }
    else {
      while( beam > 0 && getDetection(beam) < 0 )
	-- beam;
    }
    return getLocation( beam );
  }


  /**
   * Returns the northing/easting coordinate of a specific beam in m.
   */
  public Point2D getLocation( int beam ) {
    Point2D retval = new Point2D.Double( 0, 0 );
    if( ! parsed_ )
      parse();
    if( beam < 0 || beam >= beams_ )
      return retval;

    // Lateral and longitudinal location without heading contribution
    double across = decodeFloat( headSize_ + beam * beamSize_ + 4 );
    double along = decodeFloat( headSize_ + beam * beamSize_ + 8 );

    // Cosine and sine of heading
    double cosh = Math.cos( heading_ * Math.PI / 180 );
    double sinh = Math.sin( heading_ * Math.PI / 180 );

    // Northing (Y) & easting (X)
    double north = -sinh * across + cosh * along;
    double east = cosh * across + sinh * along;

    retval.setLocation( east, north );
    return retval;
  }
}
