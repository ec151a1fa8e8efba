package au.jalrara.marine.echo.data.em;

import java.awt.GridLayout;
import java.io.DataInput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Parser for Water Column (k) record.
*/


public class EMWaterColumn extends EMRecord
{

/** k header size. */

 public static final int HEADER = 24;


/** Class logger. */

 protected static Logger log__;


/** Whether record has been parsed or not. */

 protected boolean parsed_ = false;


/** Sample/m. */

 protected double samplesPerM_ = 1;


/** Bottom detection. */

 protected EMXYZ depth_;


/** Runtime record. */

 protected EMRuntime runtime_;


/** Next k record (with more beams). */

 protected EMWaterColumn next_;


/** Offsets of beams data in array. */

 protected int[] start_;


/** Total number of samples in record. */

 protected int totalN_;


/** Current beam for getSv lookups. */

 protected int curbeam_ = -1;


/** Datagram no of top file 0-65535. */

 protected int noDatagram_;


/** Datagram no of this datagram 0-65535. */

 protected int datagramNo_;


/** Number of transmit sectors in datagram 0-n. */

 protected int sectors_;


/** Total number of beams in ping 1-n. */

 protected int totalBeams_;


/** Beams in this datagram 1-n. */

 protected int beams_;


/** Sound speed m/s. */

 protected double soundSpeed_;


/** Sample rate Hz. */

 protected double sampleRate_;


/** Heave in 0.01m re ref. point. */

 protected double heave_;


/** TVG eqn = n*Log(R)+2*α*R+γ. */

 protected int tvg_;


/** TVG gamma in dB. */

 protected int tvgOffset_;


/** Whether transducer is scanning or not. */

 protected int scanning_;


/** Spare. */

 protected int spare_;


/** Per sector: tilt deg. */

 protected double[] tilt_;


/** Per sector: frequency Hz. */

 protected int[] frequency_;


/** Per sector: transmit sector number. */

 protected int[] sector_;


/** Per sector: spare. */

 protected int[] spareTx_;


/** Per beam: beam pointing angle deg. */

 protected double[] angle_;


/** Per beam: start range in samples. */

 protected int[] startRange_;


/** Per beam: number of samples in data. */

 protected int[] nSamples_;


/** Per beam: detected range in samples. */

 protected int[] detection_;


/** Per beam: transmit sector number re tilt[]. */

 protected int[] txSector_;


/** Per beam: beam number. */

 protected int[] beamIndex_;


/** Sv 0.5 dB/bin, per sector. */

 protected byte[][] sample_;


 /**
  * The raw bytes are only stored here; parse runs lazily on first use.
  */
 public static EMRecord read(DataInput in, int len, boolean swap)
  throws IOException
 {
  EMWaterColumn retval = new EMWaterColumn();
  retval.swap_ = swap;
  retval.data_ = new byte[len];
  in.readFully(retval.data_);
  return retval;
 }


 public void parse()
 {
  // The fixed 24-byte header must be present. Returning without setting parsed_ means every getter
  // retries the parse and warns again.
  if (data_.length < 24)
   {
    if (log__ == null)
     log__ = Logger.getLogger(getClass().getName());
    log__.warning(new StringBuilder().append(
      "Insufficient data to parse k record: ").append(data_.length)
      .toString());
    return;
   }
  noDatagram_ = 0xffff&decodeShort(0);
  datagramNo_ = 0xffff&decodeShort(2);
  sectors_ = 0xffff&decodeShort(4);
  totalBeams_ = 0xffff&decodeShort(6);
  beams_ = 0xffff&decodeShort(8);
  soundSpeed_ = 0.1*(0xffff&decodeShort(10));
  // The 32-bit field is masked so it reads as unsigned, giving Hz in hundredths.
  sampleRate_ = 0.01*(0xffffffff&decodeLong(12));
  // Two-way travel: at 1500 m/s and 15000 Hz this gives 20 samples per metre of range.
  samplesPerM_ = 2*sampleRate_/soundSpeed_;
  heave_ = decodeShort(16);
  tvg_ = 0xff&data_[18];
  // Kept signed because the TVG offset in dB may be negative.
  tvgOffset_ = data_[19];
  scanning_ = 0xff&data_[20];
  // The sector table and fixed beam headers must fit before any sample data is checked.
  if (data_.length < 24+6*sectors_+10*beams_)
   {
    if (log__ == null)
     log__ = Logger.getLogger(getClass().getName());
    log__.warning(new StringBuilder().append("Bad k record length ")
      .append(data_.length).append(" too short for ")
      .append(sectors_).append(" sectors and ")
      .append(beams_).append(" beams in ping ").append(getCount())
      .toString());
    return;
   }
  tilt_ = new double[sectors_];
  frequency_ = new int[sectors_];
  sector_ = new int[sectors_];
  for (int i = 0; i<sectors_; i++)
   {
    tilt_[i] = 0.01*decodeShort(24+6*i);
    frequency_[i] = 10*(0xffff&decodeShort(24+6*i+2));
    sector_[i] = 0xff&data_[24+6*i+4];
   }
  angle_ = new double[beams_];
  startRange_ = new int[beams_];
  nSamples_ = new int[beams_];
  detection_ = new int[beams_];
  txSector_ = new int[beams_];
  beamIndex_ = new int[beams_];
  start_ = new int[beams_];
  int position = 24+6*sectors_;
  totalN_ = 0;
  for (int i = 0; i<beams_; i++)
   {
    // Each beam's 10-byte header and its sample count must fit before fields are read. A short
    // record stops here with parsed_ false, leaving later arrays partly filled.
    if ((position+10 > data_.length)
      ||(position+10+(0xffff&decodeShort(position+4)) > data_.length))
     {
      if (log__ == null)
       log__ = Logger.getLogger(getClass().getName());
      log__.warning(new StringBuilder().append("Bad k record length ")
        .append(data_.length).append(" too short for samples of beam ")
        .append(i).append(" in ping ").append(getCount()).toString());
      return;
     }
    angle_[i] = 0.01*decodeShort(position+0);
    startRange_[i] = 0xffff&decodeShort(position+2);
    nSamples_[i] = 0xffff&decodeShort(position+4);
    detection_[i] = 0xffff&decodeShort(position+6);
    txSector_[i] = 0xff&data_[position+8];
    beamIndex_[i] = 0xff&data_[position+9];
    // Samples for beam i start right after its header; start_ lets lookups jump straight to them.
    start_[i] = position+10;
    position += 10+nSamples_[i];
    totalN_ += nSamples_[i];
   }
  // Four bytes are expected after the last beam; a mismatch is only logged and the data is still
  // used.
  if (data_.length!= position+4)
   {
    if (log__ == null)
     log__ = Logger.getLogger(getClass().getName());
    log__.info(new StringBuilder().append("Incorrect k record length: ")
      .append(data_.length).append(" expected: ").append(position)
      .append(" in ping ").append(getCount()).toString());
   }
  parsed_ = true;
 }


 public void setDepth(EMXYZ depth)
 {
  depth_ = depth;
  // Taking the rate from the bottom detection replaces the value from parse with a two-way scale
  // at a nominal 1500 m/s.
  if (depth != null)
   setSampleRate(depth.getSampleRate());
 }


 public EMXYZ getDepth()
 {
  return depth_;
 }


 public void setRuntime(EMRuntime runtime)
 {
  runtime_ = runtime;
 }


 public EMRuntime getRuntime()
 {
  return runtime_;
 }


/** Chains a k record of the same ping, ordered by datagram number.
 @return head of the chain, or null if pings differ
*/

 public EMWaterColumn setNext(EMWaterColumn column)
 {
  // Records from different pings cannot be chained; a null return tells the caller to start a new
  // chain.
  if (column.header_.count_ != header_.count_)
   return null;
  // Ordered by the first header field, so the record with the smaller value becomes head and the
  // returned head may not be this object.
  if ((decodeShort(0)&0xffff) > (column.decodeShort(0)&0xffff))
   return column.setNext(this);
  if (next_ == null)
   next_ = column;
  else
   next_ = next_.setNext(column);
  return this;
 }


 public EMWaterColumn getNext()
 {
  return next_;
 }


/** Sets beam for getSv.
*/

 public void setBeam(int beam)
 {
  curbeam_ = beam;
 }


 public int getNBeams()
 {
  if (!parsed_)
   parse();
  return totalBeams_;
 }


 public int getNSamples()
 {
  if (!parsed_)
   parse();
  return totalN_;
 }


 public int getTVGx()
 {
  if (!parsed_)
   parse();
  return tvg_;
 }


 public int getTVGoffset()
 {
  if (!parsed_)
   parse();
  return tvgOffset_;
 }


 public int getBeamIndex(int beam)
 {
  if (!parsed_)
   parse();
  // The bound accepts beam == totalBeams_, one past the last, which falls through to the chain and
  // returns -1 at its end.
  if ((beam < 0)||(beam > totalBeams_))
   return -1;
  if (beam < beams_)
   return beam;
  else if (next_ == null)
   return -1;
  // Beam numbers continue across the chain: with 128 beams here, beam 130 is beam 2 of the next
  // record.
  return next_.getBeamIndex(beam-beams_);
 }


 public byte[] getPower(int beam)
 {
  if (!parsed_)
   parse();
  byte[] retval = null;
  // An out-of-range beam with no next record gives an empty array, never null.
  if ((beam >= 0)&&(beam < beams_))
   {
    retval = new byte[nSamples_[beam]];
    System.arraycopy(data_, start_[beam], retval, 0, retval.length);
   }
  else if (next_ != null)
   retval = next_.getPower(beam-beams_);
  if (retval == null)
   retval = new byte[0];
  return retval;
 }


 public byte getPower(int beam, double range)
 {
  if (!parsed_)
   parse();
  byte retval = 0;
  if ((beam >= 0)&&(beam < beams_))
   {
    // Range is turned into a sample index relative to the first stored sample, rounding to
    // nearest.
    int d = (int) (range*samplesPerM_+0.5)-startRange_[beam];
    if ((d >= 0)&&(d < nSamples_[beam]))
     retval = data_[d+start_[beam]];
   }
  else if (next_ != null)
   retval = next_.getPower(beam-beams_, range);
  return retval;
 }


/** Gets Sv at depth in current beam.
 This assumes range in detection agrees with angle.
*/

 public double getSv(double depth)
 {
  // With no beam set, the middle beam of the whole ping is used and remembered for later calls.
  if (!parsed_)
   parse();
  if (curbeam_ < 0)
   curbeam_ = totalBeams_/2;
  return getSv(curbeam_, depth);
 }


/** Gets Sv at depth in beam.
 This assumes range in detection agrees with angle.
*/

 public double getSv(int beam, double depth)
 {
  if (!parsed_)
   parse();
  double retval = Double.NaN;
  if ((beam >= 0)&&(beam < beams_))
   {
    // x = r*Cos(a) => r = x/Cos(a)
    int d = (int) (depth*samplesPerM_
      /Math.cos(Math.PI*angle_[beam]/180)+0.5)-startRange_[beam];
    // Depths outside the stored samples give NaN rather than a value.
    if ((d >= 0)&&(d < nSamples_[beam]))
     retval = data_[d+start_[beam]]/2.0;
   }
  else if (next_ != null)
   retval = next_.getSv(beam-beams_, depth);
  return retval;
 }


 public double getAngle(int beam)
 {
  double retval = Double.NaN;
  if (!parsed_)
   parse();
  if ((beam >= 0)&&(beam < beams_))
   retval = angle_[beam];
  else if (next_ != null)
   retval = next_.getAngle(beam-beams_);
  return retval;
 }


 public int getDetection(int beam)
 {
  int retval = 0;
  if (!parsed_)
   parse();
  if ((beam >= 0)&&(beam < beams_))
   retval = detection_[beam];
  else if (next_ != null)
   retval = next_.getDetection(beam-beams_);
  return retval;
 }


 public double getRange(int beam)
 {
  // Gives zero when the beam is absent, since getDetection then returns 0.
  return getDetection(beam)/samplesPerM_;
 }


/** Gets maximum depth covered by the current beam.
*/

 public double getMaxRange()
 {
  if (!parsed_)
   parse();
  if (curbeam_ < 0)
   curbeam_ = totalBeams_/2;
  return getMaxRange(curbeam_);
 }


 public double getMaxRange(int beam)
 {
  if (!parsed_)
   parse();
  double retval = Double.NaN;
  if ((beam >= 0)&&(beam < beams_))
   retval = (startRange_[beam]+nSamples_[beam])/samplesPerM_
     *Math.cos(Math.PI*angle_[beam]/180);
  else if (next_ != null)
   retval = next_.getMaxRange(beam-beams_);
  return retval;
 }


/** Gets minimum depth covered by the current beam.
*/

 public double getMinRange()
 {
  if (!parsed_)
   parse();
  if (curbeam_ < 0)
   curbeam_ = totalBeams_/2;
  return getMinRange(curbeam_);
 }


 public double getMinRange(int beam)
 {
  if (!parsed_)
   parse();
  double retval = Double.NaN;
  if ((beam >= 0)&&(beam < beams_))
   retval = (startRange_[beam])/samplesPerM_
     *Math.cos(Math.PI*angle_[beam]/180);
  else if (next_ != null)
   retval = next_.getMinRange(beam-beams_);
  return retval;
 }


 public int getSector(int beam)
 {
  if (!parsed_)
   parse();
  int retval = -1;
  if ((beam >= 0)&&(beam < beams_))
   retval = txSector_[beam];
  else if (next_ != null)
   retval = next_.getSector(beam-beams_);
  return retval;
 }


 public double getTilt(int sector)
 {
  if (!parsed_)
   parse();
  double retval = Double.NaN;
  // Sector numbers are local to this record and are not passed along the chain.
  if ((sector >= 0)&&(sector < sectors_))
   retval = tilt_[sector];
  return retval;
 }


 public void setSampleRate(double hertz)
 {
  samplesPerM_ = 2*hertz/1500;
 }


/** Display component.
*/

 public static class Display extends JComponent
 {

/** Current raw record for display. */

 protected EMWaterColumn current_;


/** Survey TextField. */

 protected JTextField surveyField_ = new JTextField(" ");


/** Raw file TextField. */

 protected JTextField esFileField_;


/** Time TextField. */

 protected JTextField timeField_;


  public Display()
  {
   surveyField_.setEditable(false);
   surveyField_.setToolTipText("Survey");
   esFileField_ = new JTextField(" ");
   esFileField_.setEditable(false);
   esFileField_.setToolTipText("File");
   timeField_ = new JTextField(" ");
   timeField_.setEditable(false);
   timeField_.setToolTipText("Time");
   JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
   JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
   dataLabelPane.add(new JLabel("Survey: "));
   dataValuePane.add(surveyField_);
   dataLabelPane.add(new JLabel("File: "));
   dataValuePane.add(esFileField_);
   dataLabelPane.add(new JLabel("Time: "));
   dataValuePane.add(timeField_);
   dataLabelPane.add(new JLabel(" "));
   setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
   add(dataLabelPane);
   add(dataValuePane);
  }


  public void display(EMWaterColumn raw)
  {
   current_ = raw;
   if (raw != null)
    {
     SimpleDateFormat dateFormat
       = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
     // Times are shown in UTC regardless of the local zone.
     dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
     // Parsing first fills the fields shown; a failed parse still lets the time be displayed.
     if (!raw.parsed_)
      raw.parse();
     if (raw.emFile_ == null)
      {
       surveyField_.setText(" ");
       esFileField_.setText(" ");
      }
     else
      {
       surveyField_.setText(raw.emFile_.getSurvey());
       esFileField_.setText(raw.emFile_.toString());
      }
     timeField_.setText(dateFormat.format(raw.getTime()));
    }
   else
    {
     surveyField_.setText(" ");
     esFileField_.setText(" ");
     timeField_.setText(" ");
    }
  }
 } // EMWaterColumn.Display

} // EMWaterColumn
