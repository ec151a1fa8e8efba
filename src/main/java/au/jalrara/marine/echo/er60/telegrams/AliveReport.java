/*
 * Models the keep-alive telegram, which travels both ways. One constructor builds it from a client
 * ID and sequence number for sending. The other parses the comma-separated text of a received
 * packet, and getPacketData writes the same text format back out.
 */
package au.jalrara.marine.echo.er60.telegrams;

import java.net.DatagramPacket;

public class AliveReport extends AbstractTelegram implements CommandTelegram, ResponseTelegram {

    protected int id_;
    protected int seq_;

    /**
     * Alive reports are sent to and from the client.
     */
    public AliveReport(int clientID, int sequenceNo) {
        seq_ = sequenceNo;
        id_ = clientID;
    }

    public AliveReport(DatagramPacket packet) {
        byte data[] = packet.getData();
        // The text starts after the four-byte header and runs to the end of the backing array, not
        // to the packet length.
        String info = new String(data, 4, data.length - 4);
        String fields[] = info.split(",");
        if (fields.length > 0 && fields[0].startsWith("ClientID:")) {
            // substring(9) skips the "ClientID:" prefix; a missing or mislabelled field leaves the
            // ID at zero.
            id_ = Integer.parseInt(fields[0].substring(9));
        }
        if (fields.length > 1 && fields[1].startsWith("SeqNo:")) {
            // the last field is followed by the zero padding of the packet
            seq_ = Integer.parseInt(fields[1].substring(6).trim());
        }
    }

    @Override
    public byte[] getPacketData() {

        // The buffer is a fixed 1028 bytes: the header, then text such as "ClientID:3,SeqNo:17",
        // then zeros to the end.
        byte[] retval = new byte[1028];
        byte[] bs = new byte[]{'A', 'L', 'I', 0};

        System.arraycopy(bs, 0, retval, 0, 4);
        String info = "ClientID:" + id_ + ",SeqNo:" + seq_;
        byte[] retinfo = info.getBytes();
        System.arraycopy(retinfo, 0, retval, 4, retinfo.length);
        for (int i = 4 + retinfo.length; i < retval.length; i++) {
            retval[i] = 0;
        }

        return retval;
    }

    public int getClientID() {
        return id_;
    }

    public int getSeqNo() {
        return seq_;
    }
}
