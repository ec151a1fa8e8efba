package au.jalrara.marine.echo.data.echo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *  DrEkRequest represents a EchoView echo-sounder command stored as part of a EchoView
 *  data stream.
 */
public class DrEkRequest extends DataRecord
 {
   protected int ecType_;
   protected short ecNumIndices_;

   /**
    *  read DrEkRequest record  from DataInput.
    */
   public static DrEkRequest read(DataInput in,int len) throws IOException {
     // A mismatched length is only reported; the fixed 14-byte body is still read, so a longer
     // record leaves its tail unread in the stream.
     if( len != 24 ) {
         System.err.println( "DrEkRequest record length should be 24 not " + len );
         }
     DrEkRequest dr = new DrEkRequest();
     dr.ecType_ = in.readInt();
     dr.ecNumIndices_ = in.readShort();
     // The three index slots are always read, even when ecNumIndices_ is smaller.
     dr.ecIndices_[0] = in.readShort();
     dr.ecIndices_[1] = in.readShort();
     dr.ecIndices_[2] = in.readShort();
     return dr;
     }

   /**
    *  Set of indices associated with this operation.
    */
   protected short[] ecIndices_ = new short[3];

   /**
    *  write DrEkRequest record to DataOutput using EchoView raw-file format.
    */
   public void write(DataOutput out) throws IOException {
     super.write(out);
     // The length written is 24 whatever the body size, matching the value read() expects.
     out.writeInt(24);
     out.writeInt(dr_type_);
     out.writeInt(ecType_);
     out.writeShort(ecNumIndices_);
     out.writeShort(ecIndices_[0]);
     out.writeShort(ecIndices_[1]);
     out.writeShort(ecIndices_[2]);
     }

   /**
    *  Summarise request record as a String.
    */
   public String toString() {
     return timestamp_ + " " + ecType_;
     }
}
