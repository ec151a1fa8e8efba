/*
 * Decodes and encodes typed records laid out as a day int, a time int, a length int, a type int
 * and a body. Four types are parsed by their own subclasses; every other type is kept as raw
 * bytes, so records of unlisted types can still be read and written back. DataFile and DataPacket
 * call the static read methods.
 */
package au.jalrara.marine.echo.data.echo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

// ALL Record IDs should be added here.
public class DataRecord {
  public static final int DR_NONE = -1;

  public static final int DR_SI_START_SURVEY = 0;
  public static final int DR_SI_STOP_SURVEY = 1;
  public static final int DR_SI_CONTINUE_SURVEY = 2;
  public static final int DR_SI_START_TRANSECT = 3;
  public static final int DR_SI_STOP_TRANSECT = 4;
  public static final int DR_SI_EVENT = 5;

  public static final int DR_EK_COMMENT = 500;
  public static final int DR_EK_STATUS = 501;
  public static final int DR_EK_LAYERS = 502;
  public static final int DR_EK_ANGLE = 503;
  public static final int DR_EK_POWER = 504;
  public static final int DR_EK_SV = 505;
  public static final int DR_EK_TS = 506;
  public static final int DR_EK_TABLE_SA = 507;
  public static final int DR_EK_TABLE_TS = 508;
  public static final int DR_EK_MEANSV = 509;
  public static final int DR_EK_SOUND_VELOCITY = 510;
  public static final int DR_EK_CONTROL = 511;
  public static final int DR_EK_REQUEST = 512;

  public static final int DR_EY_ANGLE = 513;
  public static final int DR_EY_POWER = 514;
  public static final int DR_EY_SV = 515;
  public static final int DR_EY_TS = 516;

  public static final int DR_ES_BOTTOM = 1000;
  public static final int DR_ES_ECHOGRAM = 1001;
  public static final int DR_ES_TARGETS = 1002;
  public static final int DR_ES_EY_TARGETS = 1003;

  public static final int DR_VI_NAVIGATION = 1500;
  public static final int DR_VI_HEADING = 1501;
  public static final int DR_VI_MOTION = 1502;
  public static final int DR_VI_LOG = 1503;

  public static final int DR_TB_DEPTH = 2000;
  public static final int DR_TB_MOTION = 2001;

  public static final int DR_TEST = 64000;

  protected DateTime timestamp_;
  protected int dr_type_ = DR_NONE;
  protected byte[] data_;
  protected long filePointer_;

  /**
   * Reads the day and time ints that precede the record, then the rest through read(in,
   * timestamp).
   */
  public static DataRecord read(DataInput in) throws IOException {
    long days = in.readInt();
    long time = in.readInt();

    return read(in, new DateTime(days, time));
  }

  /**
   * len counts the type int plus the body, so a 10-byte body has len 14. A negative len is
   * reported and gives null, which callers must check before using the result.
   */
  public static DataRecord read(DataInput in, DateTime timestamp)
      throws IOException {
    DataRecord dr = null;
    int len = in.readInt();
    int drType = in.readInt();
    if (len < 0) {
      System.err.println("Read Error: len = " + len + " drType = " + drType
          + " timestamp = " + timestamp);
      return null;
    }

    switch (drType) {
    case DR_EK_CONTROL:
      dr = DrEkControl.read(in, len);
      break;
    case DR_EK_REQUEST:
      dr = DrEkRequest.read(in, len);
      break;
    case DR_ES_ECHOGRAM:
      dr = DrEsEchogram.read(in, len, true);
      break;
    case DR_VI_NAVIGATION:
      dr = DrViNavigation.read(in, len);
      break;
    default:
      // A raw record needs len of at least 4 to cover its type field.
      if (len < 4) {
        throw new IOException("Bad record length " + len + " for drType " + drType);
      }
      // Checked before allocating, so a length greater than what is left in a RandomAccessFile
      // ends reading with EOFException instead of a large array and a failed read.
      checkAvailable(in, len - 4L);
      dr = new DataRecord();
      dr.data_ = new byte[len - 4];
      in.readFully(dr.data_);
      break;
    }
    // Set after the switch so subclass records get the timestamp and type just like raw ones.
    dr.timestamp_ = timestamp;
    dr.dr_type_ = drType;
    return dr;
  }

  /**
   * Only a RandomAccessFile can report its remaining bytes; other inputs pass unchecked.
   */
  private static void checkAvailable(DataInput in, long needed) throws IOException {
    if (in instanceof RandomAccessFile) {
      RandomAccessFile raf = (RandomAccessFile) in;
      if (needed > raf.length() - raf.getFilePointer()) {
        throw new EOFException();
      }
    }
  }

  /**
   * Always writes the timestamp; only a plain DataRecord also writes length, type and body here,
   * while subclasses call this and then write their own length, type and fields. A null body is
   * written as an empty one with len 4.
   */
  public void write(DataOutput out) throws IOException {
    int days = timestamp_.getDays();
    int time = timestamp_.getTimeOfDay();
    out.writeInt(days);
    out.writeInt(time);

    if (getClass() == DataRecord.class) {
      if (data_ == null)
        data_ = new byte[0];
      out.writeInt(4 + data_.length);
      out.writeInt(dr_type_);
      out.write(data_);
    }
  }

  /**
   * Returns the stored DateTime itself, so changes made through the returned Date alter this
   * record.
   */
  public Date getTime() {
    return timestamp_;
  }

  /**
   * Milliseconds since 1970, which main divides into period buckets.
   */
  public long getLTime() {
    return timestamp_.getTime();
  }

  public int getType() {
    return dr_type_;
  }

  public DateTime getDateTime() {
    return timestamp_;
  }

  public String getDateString() {
    return timestamp_.getDateString();
  }

  public String getTimeString() {
    return timestamp_.getTimeString();
  }

  public long getFilePointer() {
    return filePointer_;
  }

  public void setFilePointer(long filePointer) {
    this.filePointer_ = filePointer;
  }

  @Override
  public String toString() {
    // Output is the type, the timestamp if set, then the body length and each byte as a signed
    // decimal.
    StringBuffer retval = new StringBuffer(dr_type_ + " ");
    if (timestamp_ != null) {
      retval.append(timestamp_.toString()).append(" ");
    }
    if (data_ != null) {
      retval.append(data_.length).append(" ");
      for (int i = 0; i < data_.length; i++) {
        retval.append(data_[i]).append(" ");
      }
    }
    return retval.toString();
  }

}
