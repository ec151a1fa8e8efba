/*
 * Parses RES telegrams and reassembles replies that arrive in several parts. A packet holds a
 * request number, a 22-byte control field "sequence,part,count" and a text body. Each Response
 * keeps a slot array sized by that count, with itself in its own slot. Callers merge packets that
 * share a sequence number, which makes them share one slot array, then check isComplete and read
 * the joined text with getMessage.
 */
package au.jalrara.marine.echo.er60.telegrams;

import java.net.DatagramPacket;
import java.util.logging.Logger;

public class Response extends AbstractTelegram implements ResponseTelegram {

    protected static final Logger log = Logger.getLogger(Response.class.getName());
    protected int request_;
    protected int seqNo_;
    protected int part_ = 0;
    protected Response[] parts_;
    protected String msgControl_;
    protected String msgResponse_;
    protected boolean complete_;

    public Response(DatagramPacket packet) {
        if (packet.getLength() != 1430) {
            log.warning("ServerInfo2 packet size:" + packet.getLength());
        }
        byte data[] = packet.getData();
        // Bytes 4 to 7 form a big-endian int; each byte is masked so a negative signed byte does
        // not spread sign bits.
        request_ = ((data[4] & 0xff) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
        msgControl_ = new String(data, 8, 22);
        // The control text fills bytes 8 to 29, and the body runs from byte 30 to the end of the
        // backing array.
        msgResponse_ = new String(data, 30, data.length - 30);
        String[] control = msgControl_.split(",");
        if (control.length != 3) {
            log.warning("Trouble parsing message control: " + this.msgControl_);
        }
        if (control.length > 0) {
            seqNo_ = Integer.parseInt(control[0]);
        }
        if (control.length > 1) {
            // Part numbers are 1-based in the packet and stored 0-based, e.g. "7,2,3" gives seqNo
            // 7, part 1 and count 3.
            part_ = Integer.parseInt(control[1]) - 1;
        }
        int count;
        if (control.length > 2) {
            count = Integer.parseInt(control[2].trim()); // the field is padded with zero bytes
        }
        else {
            // Without a count field, the packet is taken as the last part, just large enough to
            // hold its own index.
            count = part_ + 1;
        }
        // Rejects any index that would not fit the slot array, so the store into parts_[part_]
        // below cannot fail.
        if (part_ < 0 || count <= part_) {
            log.warning("Invalid message control: " + this.msgControl_);
            throw new ArrayIndexOutOfBoundsException();
        }
        parts_ = new Response[count];
        parts_[part_] = this;
        // A single-part reply is complete as soon as it is parsed.
        complete_ = parts_.length == 1;
    }

    public int getSeq() {
        return seqNo_;
    }

    public boolean isComplete() {
        return complete_;
    }

    public int getRequest() {
        return request_;
    }

    /**
     * Joins the parts of two responses to the same reply; a null response or one with another
     * sequence number changes nothing.
     */
    public Response merge(Response resp) {
        if (resp == null) {
            return this;
        }
        if (resp.seqNo_ != this.seqNo_) {
            return this;
        }
        Response[] parts = this.parts_;
        boolean complete = true;
        // If the other response expects more parts, its larger array is adopted and this one's
        // parts are copied in; otherwise the other's parts are copied into this array.
        if (resp.parts_.length > parts.length) {
            log.warning("Response length mismatch " + resp.parts_.length + " " + parts.length);
            parts = resp.parts_;
            for (int i = 0; i < parts_.length; i++) {
                if (parts_[i] != null) {
                    parts[i] = parts_[i];
                }
                if (parts[i] == null) {
                    complete = false;
                }
            }
        }
        else {
            for (int i = 0; i < resp.parts_.length; i++) {
                if (resp.parts_[i] != null) {
                    parts[i] = resp.parts_[i];
                }
                if (parts[i] == null) {
                    complete = false;
                }
            }
        }
        // Both responses now share one array, so a later merge through either one sees every part
        // gathered so far.
        this.parts_ = parts;
        this.complete_ = complete;
        resp.parts_ = parts;
        // Returns the lowest-indexed part held, so repeated merges give the same representative,
        // such as part 0 once it has arrived.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                return parts[i];
            }
        }
        return null;
    }

    /**
     * Every slot must be filled, since an empty one throws NullPointerException, so this is read
     * only once isComplete is true.
     */
    public String getMessage() {
        String retval = parts_[0].msgResponse_;
        for (int i = 1; i < parts_.length; i++) {
            retval += parts_[i].msgResponse_;
        }
        return retval;
    }
}
