/*
 * Sends each record of an .ek5 file as one UDP datagram to host:hostport from a socket bound to
 * the given local port, pausing delay milliseconds (10 by default) before each record. Records are
 * framed by a two-byte little-endian length, and only the body is sent, without that length.
 */
package au.jalrara.marine.echo;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Replay a EK .ek5 file, sending the telegrams via Udp.
 * If no delay is given, a default delay of 10 milliseconds is used between records.
 */
public class EKReplay {

    public static void main(String[] args) {
        // With fewer than four arguments it prints usage and exits with status 0.
        if ( args.length < 4 ) {
            System.err.println("Usage: java EKReplay port host hostport file [delay]");
            System.err.println("    port and hostport are integer port numbers");
            System.err.println("    host is an IP address or hostname");
            System.err.println("    file is the name of an ek5 file to be replayed.");
            System.err.println("    delay is the time in milliseconds to sleep between records");
            System.exit(0);
        }
        int port = Integer.parseInt(args[0]);
        int hostPort = Integer.parseInt(args[2]);

        int delay = 10;
        if ( args.length > 4 ) {
            delay = Integer.parseInt(args[4]);
        }

        try {
            DatagramSocket out = new DatagramSocket(port);
            SocketAddress dest = new InetSocketAddress(args[1], hostPort);

            FileInputStream in = new FileInputStream(args[3]);

            while ( true ) {
                // A delay of 0 or below sends records as fast as they are read; an interrupt
                // during the sleep ends the replay.
                if ( delay > 0 ) {
                    try { Thread.sleep(delay); }
                    catch ( InterruptedException ie ) {break;}
                }
                int l1 = in.read();
                if ( l1 == -1 ) break;
                // Low byte first: the bytes 0x20 then 0x01 give 256 + 32 = 288.
                int len = (in.read()<<8) + l1;
                byte buffer[] = new byte[len];
                // A record is sent only when a single read returns all len bytes.
                if ( len == in.read(buffer) ) {
                    DatagramPacket pout = new DatagramPacket(buffer, len, dest);
                    out.send(pout);
                }
            }
        }
        catch ( IOException ioe ) {
            ioe.printStackTrace();
        }
    }

}
