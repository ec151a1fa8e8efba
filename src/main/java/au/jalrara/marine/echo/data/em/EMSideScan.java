/*
 * Reads side scan records and, for type -30, grows the buffer so it holds every beam's samples and
 * the per-pixel data; the getters decode absorption and normal range from fixed offsets.
 */
package au.jalrara.marine.echo.data.em;

import java.io.DataInput;
import java.io.IOException;

/** Parser for side scan record in .all file format.
*/


public class EMSideScan extends EMRecord
{

 protected boolean parsed_;


 protected double absorption_;


/*
 In m
*/

 protected double range_;


/** Reads record, extending it to hold the side scan samples if needed.
*/

 @Override protected void readRecord(DataInput in, int len, boolean swap)
  throws IOException
 {
  super.readRecord(in, len, swap);
  if (getType()==-30)
   {
    if (data_.length < 20)
     throw new IOException(new StringBuilder()
       .append("Side scan record too short: ").append(data_.length)
       .toString());
    int beams = 0xff&data_[15];
    int pixels = decodeUShort(18);
    // Each beam has a 6-byte entry whose sample count sits at offset 22+6*i.
    if (data_.length < 24+6*beams)
     throw new IOException(new StringBuilder()
       .append("Side scan record length ").append(data_.length)
       .append(" too short for ").append(beams).append(" beams")
       .toString());
    int ss = 0;
    for(int i = 0; i<beams; i++)
     ss += decodeUShort(22+6*i);
    // Two beams with 5 and 6 samples give ss=11, which is trimmed to 10; with 3 pixels, size is
    // 24+12+10+12=58.
    int size = 24+6*beams+ss-(ss%2)+4*pixels;
    if (size > len)
     {
      byte[] data2 = new byte[size];
      // Keeps the len bytes already read and reads only the rest from the stream.
      System.arraycopy(data_, 0, data2, 0, len);
      in.readFully(data2, len, size-len);
      data_ = data2;
     }
   }
  return;
 }


 public double getAbsorption()
 {
  // A raw value of 1234 gives 12.34.
  return 0.01*decodeUShort(0);
 }


 public int getNormalRange()
 {
  return decodeUShort(4);
 }


} // EMSideScan
