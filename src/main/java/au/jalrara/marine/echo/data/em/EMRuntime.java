package au.jalrara.marine.echo.data.em;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Parser for Runtime record.
*/


public class EMRuntime extends EMRecord
{

/** UI mode string.
*/

 public static final String[] MODES
   = {"Very shallow", "Shallow", "Medium", "Deep", "Very deep",
      "Extra deep", };


/** Type of transmit pulse. */

 public static final String[] PULSE
   = { "", " Mixed Pulse", " FM Pulse", " UNKNOWN Pulse" };


/** Extra mode bits. */

 public static final String[] DUAL
   = {"", " Dual Fixed", " Dual Dynamic", " Dual UNKNOWN" };


/** Array of yaw stabilization modes. */

 public static final String[] YAW
   = { "Off", "Survey", "Filtered heading", "Manual" };


/** Array of beam spacing modes. */

 public static final String[] SPACING
   = { "Beamwidth", "Equidistant", "Equiangle", "In between" };


/** Array of sound speed transducer/source modes. */

 public static final String[] SS_TRANSDUCER
   = { "Sensor", "Manual", "Profile" };


/** Whether record has been parsed or not. */

 protected boolean parsed_;


/** Mode code. */

 protected int mode_;


/** Minimal depth where detections are tried. */

 protected int minDepth_;


/** Maximum depth where detections are tried. */

 protected int maxDepth_;


/** Absorption coefficient 100ths/km. */

 protected int absCoef_;


/** Transmit pulse length (µs - 956). */

 protected int txPulselength_;


/** Transmit beam width deg. */

 protected double txBeamwidth_;


/** Transmit power -dB rel 1W. */

 protected int txPower_;


/** Receiver beam width deg. */

 protected double rxBeamwidth_;


/** Receiver bandwidth Hz. */

 protected int rxBandwidth_;


/** Port swath width m. */

 protected int portSwath_;


/** Starboard swath width m. */

 protected int stbdSwath_;


/** Port coverage deg. */

 protected int portAngle_;


/** Starboard swath coverage deg. */

 protected int stbdAngle_;


/** Yaw stabilization mode. */

 protected int yaw_;


/** Pitch stabilization mode. */

 protected int pitch_;


/** Beam spacing mode code. */

 protected int spacing_;


/** Sound speed transducer/source code. */

 protected int ssT_;


 public void parse()
 {
  // Bytes are masked with 0xff so values 128-255 read as positive codes rather than negative Java
  // bytes.
  mode_ = 0xff&data_[4];
  minDepth_ = decodeUShort(6);
  maxDepth_ = decodeUShort(8);
  absCoef_ = decodeUShort(10);
  txPulselength_ = decodeUShort(12);
  txBeamwidth_ = 0.1*decodeUShort(14);
  // Left signed on purpose, unlike the other single bytes, so power can be a negative dB value.
  txPower_ = data_[16];
  rxBeamwidth_ = 0.1*(0xff&data_[17]);
  // Bandwidth is stored in units of 50 Hz, so a raw byte of 20 gives 1000 Hz.
  rxBandwidth_ = 50*(0xff&data_[18]);
  ssT_ = 0xff&data_[21];
  portSwath_ = decodeUShort(22);
  spacing_ = 0xff&data_[24];
  portAngle_ = 0xff&data_[25];
  // Only the low two bits select yaw mode, giving 0-3, which always indexes YAW.
  yaw_ = 3&data_[26];
  // The top bit alone is the pitch flag; masking first keeps the shift from dragging in sign bits.
  pitch_ = (0xff&data_[26])>>7;
  stbdAngle_ = 0xff&data_[27];
  stbdSwath_ = decodeUShort(28);
  // Set last so the lazy getters reparse if any decode above throws part way.
  parsed_ = true;
 }


 public double getAbsorptionCoefficient()
 {
  if (!parsed_)
   parse();
  return 0.01*absCoef_;
 }


/** Gets mode string.
 @return mode string
*/

 public String getMode()
 {
  if (!parsed_)
   parse();
  // The raw code is printed in hex before the decoded text, so an unknown mode can still be read
  // off.
  String retval = new StringBuilder().append(Integer.toHexString(mode_))
    .append(":").toString();
  // The low three bits select the depth mode; values 6 and 7 have no entry and print INVALID.
  int mode = mode_&7;
  if (mode < MODES.length)
   retval = new StringBuilder().append(retval).append(MODES[mode]).toString();
  else
   retval = new StringBuilder().append(retval).append("INVALID").toString();
  // Bits 4-5 give the pulse type; masking to two bits keeps the index within PULSE.
  int pulse = (mode_>>4)&3;
  retval = new StringBuilder().append(retval).append(PULSE[pulse]).toString();
  // For this model the low nibble is read as frequency: code 0x03 gives 180+30 = 210 kHz. This
  // replaces the text built so far, leaving only frequency, pulse and the dual suffix.
  if (header_.getModel() == 2045)
   {
    int freq = 180+10*(mode_&0x0f);
    retval = new StringBuilder().append(freq).append("kHz ")
      .append(((mode_&0x10) == 0)?"CW":"FM").toString();
   }
  // mode_ is at most 0xff, so shifting by 6 leaves 0-3, always within DUAL.
  int dual = mode_>>6;
  retval = new StringBuilder().append(retval).append(DUAL[dual]).toString();
  return retval;
 }


 public String getTxRxParameters()
 {
  if (!parsed_)
   parse();
  // The stored value is offset by 956, so a raw 44 prints as 1000.
  String retval = new StringBuilder().append(txPulselength_+956).append("s/")
    .append(txBeamwidth_).append('\u00b0').append("/").append(txPower_)
    .append("dB/").append(rxBeamwidth_).append('\u00b0').append("/")
    .append(rxBandwidth_).append("Hz").toString();
  return retval;
 }


 public String getYaw()
 {
  if (!parsed_)
   parse();
  if (yaw_ < YAW.length)
    return YAW[yaw_];
  return "INVALID";
 }


 public String getSst()
 {
  if (!parsed_)
   parse();
  if (ssT_ < SS_TRANSDUCER.length)
    return SS_TRANSDUCER[ssT_];
  return "INVALID";
 }


 public double getTxBeamwidth()
 {
  // Decodes only this field without setting parsed_, so a later call to another getter still runs
  // the full parse.
  if (!parsed_)
   txBeamwidth_ = 0.1*decodeUShort(14);
  return txBeamwidth_;
 }


 public double getRxBeamwidth()
 {
  // Same partial decode as the transmit beamwidth: the field is filled but parsed_ stays false.
  if (!parsed_)
   rxBeamwidth_ = 0.1*(0xff&data_[17]);
  return rxBeamwidth_;
 }


 public String getSpacing()
 {
  if (!parsed_)
   parse();
  if (spacing_ < SPACING.length)
    return SPACING[spacing_];
  return "INVALID";
 }


/** Display component.
*/

 public class Display extends JPanel
 {

  public Display()
  {
   JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
   JPanel dataValuePane = new JPanel(new GridLayout(0, 1));
   dataLabelPane.add(new JLabel("Model"));
   dataValuePane.add(new JLabel(""));
   add(dataLabelPane);
   add(dataValuePane);
  }


  /**
   * Fields start as a single space so the layout reserves a line height before any text is set.
   */
  protected JTextField getField(String tooltip)
  {
   JTextField retval = new JTextField(" ");
   retval.setEditable(false);
   retval.setToolTipText(tooltip);
   return retval;
  }
 } // EMRuntime.Display

} // EMRuntime
