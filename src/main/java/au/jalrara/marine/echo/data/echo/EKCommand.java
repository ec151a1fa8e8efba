package au.jalrara.marine.echo.data.echo;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 * EKCommand defines an echo-sounder command.
 */
public class EKCommand
 {
   /* String format (not necessarily a string, may be ASCII data) */
   public static final int FT_STRING = 0;
   /* Integer format */
   public static final int FT_INTEGER = 1;
   /* Real format */
   public static final int FT_REAL = 2;
   /* OFF | ON format */
   public static final int FT_SWITCH = 3;
   /* One of a fixed number of possibles */
   public static final int FT_ENUM = 4;
   /* Unknown format */
   public static final int FT_UNKNOWN = 5;

   /** Type of command */
   protected int ecType_;
   /** Primary menu index */
   protected short ecPrimary_;
   /** Secondary menu index */
   protected short ecSecondary_;
   /** Command label */
   protected String ecLabel_;
   /** Command format */
   protected int ecFormat_;
   /** Parameterised names? */
   protected boolean ecParameterised_;
   /** List of enumerated possibilities */
   protected String[] ecEnums_;

   /**
    *  read echo-sounder command from DataInput.
    */
   public static EKCommand read(DataInput in) throws IOException {
     EKCommand ekc = new EKCommand();
     ekc.ecPrimary_ = in.readShort();
     ekc.ecSecondary_ = in.readShort();
     ekc.ecType_ = in.readInt();
     // The label is length-prefixed; readBytes rejects negative lengths.
     int len = in.readInt();
     byte[] buffer = readBytes(in, len);
     ekc.ecLabel_ = new String(buffer);
     ekc.ecFormat_ = in.readInt();
     if( ekc.ecFormat_ == FT_ENUM ) {
	  // An enumeration list is present only for FT_ENUM commands.
	  int enums = in.readShort();
	  if( enums < 0 ) {
	      throw new IOException("EKCommand enumeration count is negative: " + enums);
	      }
	  ekc.ecEnums_ = new String[enums];
	  for (int i = 0; i < enums ; i++) {
	      int elen = in.readInt();
	      byte[] ebuffer = readBytes(in, elen);
	      ekc.ecEnums_[i] = new String(ebuffer);
	      }
	  }
     int p = in.readInt();
     ekc.ecParameterised_ = (p != 0);
     return ekc;
   }

   /**
    *  Read len bytes from DataInput, growing the buffer as data arrives.
    */
   private static byte[] readBytes(DataInput in, int len) throws IOException {
     if( len < 0 ) {
         throw new IOException("EKCommand string length is negative: " + len);
         }
     // Reading in chunks of at most 8192 bytes stops a corrupt large length from allocating the
     // whole buffer before any data arrives.
     byte[] chunk = new byte[Math.min(len, 8192)];
     ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
     int remaining = len;
     while( remaining > 0 ) {
         int n = Math.min(remaining, chunk.length);
         in.readFully(chunk, 0, n);
         out.write(chunk, 0, n);
         remaining -= n;
         }
     return out.toByteArray();
   }

   /**
    *  Return menu primary.
    */
   public int getPrimary() { return ecPrimary_; }

   /**
    *  Return menu secondary.
    */
   public int getSecondary() { return ecSecondary_; }

   /**
    *  Return menu item label.
    */
   public String getLabel() { return ecLabel_; }

   /**
    *  Format a byte buffer as a String.
    */
   public String format( byte[] buffer ) {
	switch (ecFormat_) {
	    case FT_STRING :
		return new String(buffer);
	    case FT_INTEGER :
		// Integer values are a signed big-endian 16-bit value in the first two bytes.
		return	"" + ((buffer[0] << 8) + buffer[1]);
	    case FT_REAL :
		return "real not handled yet - EKCommand.java";
	    case FT_SWITCH :
		// Switch state is taken from the fourth byte only; the buffer needs at least four bytes.
		return buffer[3] == 0 ? "OFF" : "ON";
	    case FT_ENUM :
		if( ecEnums_ == null ) {
		    return "enumeration unknown";
		    }
		else {
		    // The enumeration index is the third byte, bounds-checked against the list.
		    if( buffer[2] >=0 && ecEnums_.length > buffer[2] ) {
			return ecEnums_[buffer[2]];
			}
		    else {
			return "enumeration out of range: " + buffer[2];
			}
		    }
	    default :
		return "unknown value";
	    }
	}

   /**
    *  Return EKCommand as a String.
    */
   public String toString(){ return ecLabel_; }

   /**
    *  Return list of enumerated command options
    */
   public String[] getEnums() { return ecEnums_; }

  /**
   * Return command id
   */
  public int getType() { return ecType_; }

  /**
   * Return command format
   */
  public int getFormat() { return ecFormat_; }

  /**
   * Return command format name
   */
  public String getFormatName() {
      switch( ecFormat_ ) {
	  case FT_STRING : return "String";
	  case FT_INTEGER : return "Integer";
	  case FT_REAL : return "Real";
	  case FT_SWITCH : return "On/Off";
	  case FT_ENUM : return "Enum";
	  default : return "Unknown";
	  }
      }

   }
