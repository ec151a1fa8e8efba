/*
 * Decodes a packet made of a DrContext (device, timestamp, channel), a record tag and a DataRecord
 * body that takes its timestamp from the context. The packet's start offset is stored on the
 * record when reading from a RandomAccessFile, otherwise -1.
 */
package au.jalrara.marine.echo.data.echo;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class DataPacket {
	protected DrContext context_;
	protected DataRecord record_;

	public static DataPacket read(DataInput in) throws IOException {
		DataPacket retval = new DataPacket();
		long filePointer = -1; 
		if (in instanceof RandomAccessFile) {
			filePointer = ((RandomAccessFile) in).getFilePointer();
		}
		retval.context_ = DrContext.read(in);
		if (in.readShort() != 11) throw new IOException("DataRecord expected"); // record type tag
		retval.record_ = DataRecord.read(in, retval.context_.getTime());
		retval.record_.setFilePointer(filePointer);
		return retval;
	}
	public DataRecord getRecord() {
		return record_;
	}
	public int getChannel() {
		return context_.getChannel();
	}
	public Date getTime() {
		return context_.getTime();
	}
	public String getDevice() {
		return context_.getDevice();
	}
}
