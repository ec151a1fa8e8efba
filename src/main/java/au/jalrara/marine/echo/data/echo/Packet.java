package au.jalrara.marine.echo.data.echo;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Packet contains the fields directly from a packet.
 */
public class Packet
{

    // Field types.

    public final static int PD_GROUP = 0x0000;
    public final static int PD_TYPE = 0x0001;
    public final static int PD_STRING = 0x0002;
    public final static int PD_REAL = 0x0003;
    public final static int PD_LONG = 0x0004;
    public final static int PD_ULONG = 0x0005;
    public final static int PD_SHORT = 0x0006;
    public final static int PD_USHORT = 0x0007;
    public final static int PD_BYTE = 0x0008;
    public final static int PD_BOOLEAN = 0x0009;
    public final static int PD_DATETIME = 0x000A;
    public final static int PD_ARRAY = 0x000B;

    // Packet Groups
    public final static int PG_NONE = 0;
    public final static int PG_CLIENT_SERVER = 1;
    public final static int PG_EK_INPUT = 2;
    public final static int PG_EK_OUTPUT = 3;
    public final static int PG_ES_INPUT = 4;
    public final static int PG_VI_INPUT = 5;
    public final static int PG_MONITOR = 6;
    public final static int PG_LOGGING_REQUEST = 7;
    public final static int PG_COORD_COMMAND = 8;

    // Packet Types. Note that these are distinct only within groups!

    public final static int PT_NONE = 0;
    public final static int PT_TEST = 1;

    public final static int PT_CS_REGISTER = 1;
    public final static int PT_CS_DEREGISTER = 2;

    public final static int PT_ESI_BOTTOM = 1;
    public final static int PT_ESI_TARGETS = 2;
    public final static int PT_ESI_ECHOGRAM = 3;

    public final static int PT_EKI_COMMENT = 1;
    public final static int PT_EKI_STATUS = 2;
    public final static int PT_EKI_MEANSV = 3;
    public final static int PT_EKI_ANGLE = 4;
    public final static int PT_EKI_POWER = 5;
    public final static int PT_EKI_SV = 6;
    public final static int PT_EKI_TS = 7;
    public final static int PT_EKI_SOUND_VELOCITY = 8;
    public final static int PT_EKI_LAYERS = 9;
    public final static int PT_EKI_TABLE_SA = 10;
    public final static int PT_EKI_TABLE_TS = 11;
    public final static int PT_EKI_CONTROL = 12;

    public final static int PT_EKO_COMMENT = 1;
    public final static int PT_EKO_CONTROL = 2;
    public final static int PT_EKO_REQUEST = 3;

    public final static int PT_VI_NAVIGATION = 1;
    public final static int PT_VI_MOTION = 2;
    public final static int PT_VI_LOG = 3;
    public final static int PT_VI_HEADING = 4;

    public final static int PT_MON_EK = 1;

    public final static int PT_LOG_SURVEY = 1;
    public final static int PT_LOG_TRANSECT = 2;
    public final static int PT_LOG_EVENT = 3;

    public final static int PT_CC_REPLY = 1;
    public final static int PT_CC_GET_STATUS = 2;
    public final static int PT_CC_STATUS = 3;
    public final static int PT_CC_START_SURVEY = 4;
    public final static int PT_CC_STOP_SURVEY = 5;
    public final static int PT_CC_START_TRANSECT = 6;
    public final static int PT_CC_STOP_TRANSECT = 7;
    public final static int PT_CC_EVENT = 8;
    public final static int PT_CC_COMMENT = 9;
    public final static int PT_CC_REMOTE_ENABLE = 10;
    public final static int PT_CC_REMOTE_DISABLE = 11;
    public final static int PT_CC_FREE_SPACE = 12;

    /**
     * File pointer where this packet starts
     */
    protected long filepointer_;

    /**
     * Total length of the packet.
     */
    protected int len_;

    /**
     * Group.
     */
    protected int group_;

    /**
     * Type.
     */
    protected int type_;

    /**
     * Data contained in the packet.
     */
    protected DataPacket data_;

    /**
     * Static factory method that reads a new Packet from a stream.
     * 
     * @param in
     *            The stream to read from.
     * @return A new Packet instance.
     */
    public static Packet read(DataInput in) throws IOException
    {
        // filepointer_ stays 0 unless the stream is a RandomAccessFile, so it is only meaningful
        // for packets read from a file.
        Packet retval = new Packet();
        if (in instanceof RandomAccessFile) {
            // Taken before any bytes are read, so it points at the length word that starts this
            // packet.
            retval.filepointer_ = ((RandomAccessFile)in).getFilePointer();
        }

        // First word is packet length.
        retval.len_ = in.readShort();

        // Packet must start with PD_GROUP
        if (in.readShort() != Packet.PD_GROUP)
            throw new IOException("Group expected");

        // The group is read as a signed short, so values at or above 0x8000 come back negative.
        retval.group_ = in.readShort();

        // And then is the PD_TYPE next.
        if (in.readShort() != Packet.PD_TYPE)
            throw new IOException("Type expected");

        // Type codes repeat across groups (PT_CS_REGISTER, PT_ESI_BOTTOM and others are all 1), so
        // type_ must always be compared together with group_.
        retval.type_ = in.readShort();

        // The header must already be consumed here; DataPacket.read continues from the stream
        // position right after the type value.
        retval.data_ = DataPacket.read(in);

        return retval;
    }

    /**
     * Get the record in the data packet.
     * 
     * @return The data record contained within this packet's data packet.
     */
    public DataRecord getRecord()
    {
        // data_ is always set by read, so these delegates are only null-safe for packets built
        // through read.
        return data_.getRecord();
    }

    /**
     * 
     * @return channel number this packet carries data for.
     */
    public int getChannel()
    {
        return data_.getChannel();
    }

    /**
     * 
     * @return Time that this packet was created at
     */
    public Date getTime()
    {
        return data_.getTime();
    }

    /**
     * 
     * @return the device that this packet originated from
     */
    public String getDevice()
    {
        return data_.getDevice();
    }

}
