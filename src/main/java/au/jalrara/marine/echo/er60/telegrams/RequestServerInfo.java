package au.jalrara.marine.echo.er60.telegrams;

/**
 * RequestServerInfo - The RequestServerInfo requests information regarding the
 * server configuration.
 *
 */
public class RequestServerInfo extends AbstractTelegram implements CommandTelegram {

    /**
     * This telegram is just the 4-byte header, with no body.
     */
    @Override
    public byte[] getPacketData() {
        byte[] bs = new byte[]{'R', 'S', 'I', 0};

        return bs;
    }
}
