/*
 * Splits an XML request body into 1400-byte chunks. Each chunk goes out as its own REQ telegram
 * with a text control field "sequence,part,total", and callers ask for parts 0 to partCount()-1.
 */
package au.jalrara.marine.echo.er60.telegrams;

public class Request extends AbstractTelegram implements CommandTelegram {

    protected int sequenceNo_;
    protected byte[] data_;
    public static final byte[] REQ = new byte[]{'R', 'E', 'Q', 0};


    /**
     * A request carrying an XML body, split into parts of 1400 bytes.
     */
    public Request(int seq, String xml) {
        sequenceNo_ = seq;
        data_ = xml.getBytes();
    }

    public int partCount() {
        // There is always at least one part; e.g. 3000 bytes gives 1 + 2 = 3 parts of 1400, 1400
        // and 200 bytes.
        return 1 + (data_.length / 1400);
    }

    public byte[] getPacketData(int part) {
        // Bytes left from this part's offset, capped at 1400; a part past the end gives a negative
        // count and null.
        int len = data_.length - (part * 1400);
        if (len > 1400) {
            len = 1400;
        }
        if (len < 0) {
            return null;
        }

        // Layout: 4-byte header, 22-byte control field at offset 4, body from offset 26; 1426 = 26
        // + 1400.
        byte[] retval = new byte[1426];
        System.arraycopy(REQ, 0, retval, 0, REQ.length);
        String cntrl = sequenceNo_ + "," + (part + 1) + "," + partCount();
        // Truncating keeps the control text from running into the body at offset 26.
        if (cntrl.length() > 22) {
           cntrl = cntrl.substring(0, 22);
        }
        byte[] ctl = cntrl.getBytes();
        System.arraycopy(ctl, 0, retval, 4, ctl.length);
        retval[5 + ctl.length] = 0;
        System.arraycopy(data_, part * 1400, retval, 26, len);
        if (len < 1400) {
            retval[26 + len] = 0;
        }
        return retval;
    }

    @Override
    public byte[] getPacketData() {
        return getPacketData(0);
    }
}
