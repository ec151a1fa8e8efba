/*
 * Reads the tagged header in front of a packet record: a length-prefixed device string decoded
 * with the platform charset, a day/time stamp and a short channel. Each field is preceded by a
 * short tag that must match, or an IOException stops parsing.
 */
package au.jalrara.marine.echo.data.echo;

import java.io.DataInput;
import java.io.IOException;

public class DrContext {
	protected String device_;
	protected DateTime time_;
	protected short channel_;
	
	public static DrContext read(DataInput in) throws IOException {
		DrContext retval = new DrContext();
		if (in.readShort() != 2) throw new IOException("String expected"); // string type tag
		short len = in.readShort();
		// Checked before the array is allocated, since a negative size would fail there.
		if (len < 0) throw new IOException("Bad string length " + len);
		byte[] stringData = new byte[len];
		in.readFully(stringData);
		retval.device_ = new String(stringData);
		if (in.readShort() != 10) throw new IOException("Timestamp expected"); // timestamp type tag
		long days = in.readInt();
		long time = in.readInt();
		retval.time_ = new DateTime(days, time);
		if (in.readShort() != 6) throw new IOException("Channel expected"); // channel type tag
		retval.channel_ = in.readShort();
		return retval;
	}

	public int getChannel() {
		return channel_;
	}

	public DateTime getTime() {
		return time_;
	}

	public String getDevice() {
		return device_;
	}
	
}
