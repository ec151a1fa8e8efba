package au.jalrara.marine.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * For the network tests: free loopback ports, and the lines or datagrams a program sends to them.
 */
public final class Loopback {

    private Loopback() {
    }

    /**
     * @return a port that nothing listens on now
     */
    public static int freePort() {
        // Port 0 lets the system pick a free port. The socket closes on return, so the port is
        // only known to be free at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads lines from a TCP connection until there are enough or none comes for 2 s.
     * @param s the connection
     * @param count how many lines are expected
     * @return the lines read; fewer than expected when no more came
     * @throws Exception on a read error
     */
    public static List<String> readLines(Socket s, int count) throws Exception {
        // The 2 s limit applies to each read, not to the whole call.
        s.setSoTimeout(2000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        List<String> got = new ArrayList<>();
        try {
            while (got.size() < count) {
                // After the sender closes, readLine gives null, and nulls fill the rest of the
                // list.
                got.add(in.readLine());
            }
        } catch (SocketTimeoutException e) {
            // fewer than expected: the assertion shows what came
        }
        return got;
    }

    /**
     * Receives datagrams until there are enough or none comes for 3 s.
     * @param s the socket
     * @param count how many datagrams are expected
     * @return each datagram's text; fewer than expected when no more came
     * @throws Exception on a read error
     */
    public static List<String> receiveDatagrams(DatagramSocket s, int count) throws Exception {
        List<String> got = new ArrayList<>();
        // The 3 s limit applies to each receive, not to the whole call.
        s.setSoTimeout(3000);
        try {
            while (got.size() < count) {
                // A fresh 2000-byte packet each time; a longer datagram is cut to 2000 bytes.
                DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                s.receive(p);
                // Only the received length is decoded, not the whole buffer.
                got.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            }
        } catch (SocketTimeoutException e) {
            // fewer than expected: the assertion shows what came
        }
        return got;
    }
}
