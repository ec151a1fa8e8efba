/*
 * Wraps a 336-byte server information telegram and reads its fields on demand from the packet's
 * backing array. Text fields sit at fixed widths from offsets 4, 68, 132 and 272. Three
 * little-endian ints sit at 260, 264 and 268. The constructor only checks the size; all decoding
 * happens in the getters.
 */
package au.jalrara.marine.echo.er60.telegrams;

import java.net.DatagramPacket;
import java.util.logging.Logger;

public class ServerInfo2 extends AbstractTelegram implements ResponseTelegram {

    protected static final Logger log = Logger.getLogger(ServerInfo2.class.getName());
    byte[] data_;

    public ServerInfo2(DatagramPacket packet) {
        if (packet.getLength() != 336) {
            log.warning("ServerInfo2 packet size:" + packet.getLength());
            // Any other size is rejected, so every fixed offset below falls inside the array.
            throw new ArrayIndexOutOfBoundsException();
        }
        // The packet's own buffer is kept, not copied, so receiving into the same packet again
        // changes what these getters return.
        data_ = packet.getData();
    }

    public String getApplicationType() {
        if (data_ == null) {
            return null;
        }
        // Decoded in the default charset and not trimmed, so any padding bytes stay in the result,
        // unlike getHostName.
        return new String(data_, 4, 64);
    }

    public String getApplicationName() {
        if (data_ == null) {
            return null;
        }
        return new String(data_, 68, 64);
    }

    public String getApplicationDescription() {
        if (data_ == null) {
            return null;
        }
        return new String(data_, 132, 128);
    }

    public int getApplicationID() {
        if (data_ == null) {
            return 0;
        }
        // Little-endian, unlike the request number in Response: byte 260 is the least significant.
        return (data_[260] & 0xff) | ((data_[261] & 0xff) << 8) | ((data_[262] & 0xff) << 16) | ((data_[263] & 0xff) << 24);
    }

    public int getCommandPort() {
        if (data_ == null) {
            return 0;
        }
        return (data_[264] & 0xff) | ((data_[265] & 0xff) << 8) | ((data_[266] & 0xff) << 16) | ((data_[267] & 0xff) << 24);
    }

    public int getMode() {
        if (data_ == null) {
            return 0;
        }
        return (data_[268] & 0xff) | ((data_[269] & 0xff) << 8) | ((data_[270] & 0xff) << 16) | ((data_[271] & 0xff) << 24);
    }

    public String getHostName() {
        if (data_ == null) {
            return null;
        }
        return new String(data_, 272, 64).trim(); // the name is padded with zero bytes
    }
}
