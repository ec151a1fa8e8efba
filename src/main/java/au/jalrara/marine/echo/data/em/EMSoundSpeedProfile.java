package au.jalrara.marine.echo.data.em;

/** Parser for Sound speed profile record in .all file format.
*/


public class EMSoundSpeedProfile extends EMRecord
{

 protected boolean parsed_ = false;


 protected double[] depth_;


 protected double[] speed_;


 protected void parse()
 {
  // The entry count in the record is only trusted as far as the bytes actually present.
  int entries = decodeUShort(8);
  // Depth resolution is in centimetres: a raw 1 gives 0.01 m per unit.
  double res = 0.01*decodeUShort(10);
  // Type 0x56 packs depth and speed as two 16-bit values, 4 bytes per entry; the other form uses
  // two 32-bit values, 8 bytes.
  int stride = (getType() == 0x56)? 4: 8;
  // Clamped to what fits after the 12-byte header, so a short or corrupt record gives fewer
  // entries and never reads out of bounds; an empty record gives zero.
  entries = Math.max(0, Math.min(entries, (data_.length-12)/stride));
  depth_ = new double[entries];
  speed_ = new double[entries];
  if (getType() == 0x56)
   {
    for(int i = 0; i<entries; i++)
     {
      depth_[i] = res*decodeUShort(12+4*i);
      speed_[i] = 0.1*decodeUShort(14+4*i);
     }
   }
  else
   {
    for(int i = 0; i<entries; i++)
     {
      depth_[i] = res*decodeLong(12+8*i);
      speed_[i] = 0.1*decodeLong(16+8*i);
     }
   }
  parsed_ = true;
 }


/** Gets number of samples in record.
 @return number of samples
*/

 public int getNEntries()
 {
  if (!parsed_)
   parse();
  return depth_.length;
 }


/** Gets depth where sample is valid.
 @param i sample number
 @return depth (m) where sound speed is valid
*/

 public double getDepth(int i)
 {
  if (!parsed_)
   parse();
  // Indices past the end clamp to the last sample, which is the deepest if entries run downward.
  // With no entries the index becomes -1, and the zero return below covers it.
  if (i >= depth_.length)
   i = depth_.length-1;
  if (i < 0)
   return 0.0;
  return depth_[i];
 }


/** Gets sound speed for a sample.
 @param i sample number
 @return sound speed (m/s)
*/

 public double getSpeed(int i)
 {
  if (!parsed_)
   parse();
  // Same clamping as getDepth, so depth and speed for one index always come from the same entry.
  if (i >= depth_.length)
   i = depth_.length-1;
  if (i < 0)
   return 0.0;
  return speed_[i];
 }


} // EMSoundSpeedProfile
