package au.jalrara.marine.echo.er60.telegrams;

/**
 * Telegrams the client can send, each one turned into packet bytes.
 */
public interface CommandTelegram extends Telegram {

    /**
     * Returns the datagram which represents this telegram.
     *
     * @return the packet bytes
     */
    public byte[] getPacketData();
}
