/*
 * Relays every UDP datagram received on a local port to a fixed host and port, sending from the
 * same socket, and loops until an IOException ends it.
 */
package au.jalrara.marine.echo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/** Echo packets onto another UDP socket
 */
public class UDPRepeater {
	/** Main function
	 */
	public static void main(String[] args) {
		if(args.length!=3) {
			System.err.println("Usage java UDPRepeater inPort outAddr outPort");
			System.exit(1);
		}
		int in = Integer.parseInt(args[0]);
		int out = Integer.parseInt(args[2]);
		try {
			DatagramSocket socket = new DatagramSocket(in);
			// Receive times out after 1500 ms; the empty catch below just starts another wait.
			socket.setSoTimeout(1500);
			socket.setReceiveBufferSize(1024*1024);
			// 65536 bytes is enough for the largest UDP payload.
			byte[] buffer = new byte[65536];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			SocketAddress dest = new InetSocketAddress(args[1], out);
			while(true) {
				try {
					socket.receive(packet);
					// Only the received length of the shared buffer is forwarded.
					DatagramPacket pout = new DatagramPacket(
						packet.getData(),
						packet.getLength(),
						dest
					);
					socket.send(pout);
				} catch(SocketTimeoutException ste) {
				}
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
