package au.jalrara.marine.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * An InputStream intended for reading from a Datagram stream.
 *
 */
public class DatagramInputStream
extends InputStream
{
    /** The Socket being read from. */
    protected DatagramSocket socket_;

    /** A buffer of data just read. */
    protected byte[] buffer_;

    /** The next position to read from the buffer. */
    protected int position_;

    /** The number of bytes in the buffer. */
    protected int length_;

    /**
     * Create a DatagramInputStream.
     *
     * @param socket The UDP connection to read from.
     */
    public DatagramInputStream(DatagramSocket socket)
    {
        socket_ = socket;
        // 1536 bytes covers a standard Ethernet frame; longer datagrams are truncated by receive.
        buffer_ = new byte[1536];
        // Starting at 1 with length_ 0 skips the -1 end marker, so the first read goes straight to
        // receiving.
        position_ = 1;
    }

    /**
     * Read a byte from the input stream. The end of each datagram
     * is reported once as -1 before the next datagram is received.
     *
     * @throws IOException if something goes wrong reading.
     */
    public int read()
    throws IOException
    {
        // Reaching the end of a datagram returns -1 once and moves position_ past length_, so the
        // next call receives a new datagram.
        if (position_ == length_)
        {
            ++position_;
            return -1;
        }
        // A loop rather than an if, because an empty datagram leaves position_ equal to length_
        // and another one must be received.
        for(; position_ >= length_; )
        {
            DatagramPacket packet =
                new DatagramPacket(buffer_, buffer_.length);
            // Blocks until a datagram arrives; nothing here returns -1 for end of stream.
            socket_.receive(packet);
            buffer_ = packet.getData();
            length_ = packet.getLength();
            position_ = 0;
        }
        // Masks to 0 to 255 so data bytes are never confused with the -1 end marker.
        return buffer_[position_++] & 0xFF;
    }

    /**
     * Close the input stream.
     */
    public void close()
    throws IOException
    {
        socket_.close();
        super.close();
    }
}
