/*
 * Runs UDPRepeater as a separate program forwarding from a free local port to a test socket and
 * probes until forwarding works. It then sends a 3000 byte datagram and a short one and checks
 * that each arrives intact and in order.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.test.Loopback;
import au.jalrara.marine.test.Mains;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * UDPRepeater, started as a program, forwards loopback datagrams.
 */
public class UDPRepeaterTest {

    /**
     * Each datagram arrives unchanged and whole, a long one followed by a short one.
     * @throws Exception on failure
     */
    @Test
    public void datagramsAreForwardedWhole() throws Exception {
        int in = Loopback.freePort();
        try (DatagramSocket out = new DatagramSocket(0); DatagramSocket send = new DatagramSocket(0)) {
            // The repeater does not exit on its own, so it runs asynchronously and ends at its 4 s
            // limit, which gives code -1.
            CompletableFuture<Mains.Result> run = CompletableFuture.supplyAsync(() -> Mains.run(null, null, 4,
                UDPRepeater.class.getName(), "" + in, "127.0.0.1", "" + out.getLocalPort()));
            InetSocketAddress to = new InetSocketAddress("127.0.0.1", in);
            out.setSoTimeout(200);
            // 70000 bytes exceeds the largest UDP payload, so no datagram is cut short.
            DatagramPacket got = new DatagramPacket(new byte[70000], 70000);
            boolean through = false;
            // One-byte probes, up to 20 at 200 ms each, until one comes back, since the repeater
            // may not yet be bound.
            for (int i = 0; i < 20 && !through; i++) {
                send.send(new DatagramPacket(new byte[] {'x'}, 1, to));
                try {
                    out.receive(got);
                    through = true;
                } catch (SocketTimeoutException e) {
                    // not yet listening
                }
            }
            assertTrue("repeater never forwarded", through);
            out.setSoTimeout(2000);
            byte[] big = "0123456789".repeat(300).getBytes();
            send.send(new DatagramPacket(big, big.length, to));
            send.send(new DatagramPacket("GL,120000".getBytes(), 9, to));
            // Late probes still in flight arrive as one-byte datagrams and are skipped; setLength
            // restores the buffer because each receive shrinks the packet length to the datagram
            // it got.
            do {
                got.setLength(70000);
                out.receive(got);
            } while (got.getLength() == 1);
            assertEquals(new String(big), new String(got.getData(), 0, got.getLength()));
            got.setLength(70000);
            out.receive(got);
            assertEquals("GL,120000", new String(got.getData(), 0, got.getLength()));
            assertEquals(-1, run.get().code);
        }
    }
}
