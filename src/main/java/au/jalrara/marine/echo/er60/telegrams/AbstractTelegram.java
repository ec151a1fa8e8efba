/*
 * Turns a received datagram into the telegram class that matches its four-byte header, so a
 * receiver can work with typed telegrams instead of raw bytes.
 */
package au.jalrara.marine.echo.er60.telegrams;

import java.net.DatagramPacket;

public class AbstractTelegram implements Telegram {

    public static Telegram getTelegram(DatagramPacket packet) {
        byte data[] = packet.getData();
        int length = packet.getLength();

        // A packet too short to hold a header yields null, and so does any header not listed
        // below.
        if (length < 4) {
            return null;
        }
        Telegram retval = null;
        // The first four bytes are packed big-endian into one int to compare with the Telegram
        // constants, e.g. 'A','L','I',0 matches ALIVE_REPORT.
        int header = ((data[0] << 24) | (data[1] << 16) | (data[2] << 8) | (data[3]));

        switch (header) {
            case ALIVE_REPORT:
                retval = new AliveReport(packet);
                break;
            case SERVER_INFO_2:
                retval = new ServerInfo2(packet);
                break;
            case RESPONSE:
                retval = new Response(packet);
                break;
            default:
                break;
        }

        return retval;
    }
}
