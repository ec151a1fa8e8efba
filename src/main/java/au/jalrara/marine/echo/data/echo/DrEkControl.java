/*
 * Control record holding a type, an index count, three index shorts and a 256-byte parameter
 * block, plus a short derived from the block's first two bytes; EKTemplate renders it as text.
 */
package au.jalrara.marine.echo.data.echo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DrEkControl extends DataRecord {
  protected int ecType_;
  protected short ecNumIndices_;
  public static DrEkControl read(DataInput in, int len) throws IOException {
    // 272 is the type int (4) plus ecType 4, count 2, three indices 6 and the 256-byte block; a
    // mismatch is only reported.
    if (len != 272) System.err.println("DrEkControl record length should be 272 not "+len);
    DrEkControl dr = new DrEkControl();
    dr.ecType_ = in.readInt();
    dr.ecNumIndices_ = in.readShort();
    dr.ecIndices_[0] = in.readShort();
    dr.ecIndices_[1] = in.readShort();
    dr.ecIndices_[2] = in.readShort();
    in.readFully(dr.pString_);
    dr.pInteger_ = (short)((dr.pString_[0]<<8) + dr.pString_[1]);
    return dr;
  }
  protected short[] ecIndices_ = new short[3];
  protected byte[] pString_ = new byte[256];
  protected short pInteger_;
  protected double pReal_;

  @Override
  public void write(DataOutput out) throws IOException {
    // For subclasses super.write emits only the timestamp, so the length, type and fields follow
    // here in read order.
    super.write(out);
    out.writeInt(272);
    out.writeInt(dr_type_);
    out.writeInt(ecType_);
    out.writeShort(ecNumIndices_);
    out.writeShort(ecIndices_[0]);
    out.writeShort(ecIndices_[1]);
    out.writeShort(ecIndices_[2]);
    out.write(pString_);
  }
  @Override
  public String toString() {
    return timestamp_+" "+EKTemplate.getTemplate().control(ecType_, ecIndices_, pString_);
  }
}
