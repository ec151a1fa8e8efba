/*
 * Stand-in for an EK60/ER60 echosounder's network interface, which is a device. It answers, on the
 * loopback address of this machine, the telegrams that echo.er60.Controller and Sounder send:
 * RequestServerInfo (RSI) with ServerInfo2 (SI2), ConnectRequest (CON) with a Response (RES) that
 * gives a client ID, AliveReport (ALI) with an AliveReport carrying the next expected sequence
 * number, and a Request (REQ) that sets a parameter with a Response.
 */
package au.jalrara.marine.echo.er60;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A sounder that listens on 127.0.0.1 for server information requests on one UDP port and for
 * commands on another.
 */
public class SounderStandIn {

    /** Logger for this class */
    protected static final Logger log = Logger.getLogger(SounderStandIn.class.getName());

    /** Socket answering server information requests */
    protected DatagramSocket info_;

    /** Socket taking command telegrams */
    protected DatagramSocket command_;

    /** Next client ID to hand out */
    protected int nextClient_ = 12;

    /** Next expected request sequence number, keyed by client ID */
    protected Map<Integer, Integer> clients_ = new HashMap<Integer, Integer>();

    /** Request parts received so far, keyed by sequence number and then part number */
    protected Map<Integer, Map<Integer, String>> parts_ = new HashMap<Integer, Map<Integer, String>>();

    /**
     * Opens both sockets on the loopback address and starts answering.
     * @param port UDP port for server information requests, 0 for any free port
     * @throws SocketException when a socket can't be opened
     */
    public SounderStandIn(int port) throws SocketException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        info_ = new DatagramSocket(new InetSocketAddress(loopback, port));
        command_ = new DatagramSocket(new InetSocketAddress(loopback, 0));
        serve(info_);
        serve(command_);
    }

    /**
     * The port for server information requests.
     * @return a UDP port
     */
    public int getPort() {
        return info_.getLocalPort();
    }

    /**
     * Answers every telegram arriving at the socket on a thread of its own, until it is closed.
     * @param socket the socket to read
     */
    protected void serve(final DatagramSocket socket) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[1536];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        byte[] reply = answer(new String(packet.getData(), 0, packet.getLength(),
                            StandardCharsets.ISO_8859_1));
                        if (reply != null) {
                            socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                        }
                    } catch (IOException ioe) {
                        if (!socket.isClosed()) {
                            log.warning(ioe.toString());
                        }
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * The reply to one telegram.
     * @param telegram the datagram's bytes, one char each
     * @return the reply datagram, or null for none
     */
    protected synchronized byte[] answer(String telegram) {
        String head = telegram.length() < 4 ? telegram : telegram.substring(0, 4);
        String body = telegram.length() < 4 ? "" : cString(telegram, 4, telegram.length() - 4);
        if ("RSI\0".equals(head)) {
            return serverInfo();
        }
        if ("CON\0".equals(head)) {
            int client = nextClient_++;
            clients_.put(client, 1);
            return response("CON\0", 0, "ResultCode:S_OK,Parameters:{ClientID:" + client + "}");
        }
        if ("ALI\0".equals(head)) {
            Matcher m = Pattern.compile("ClientID:(\\d+)").matcher(body);
            Integer next = m.find() ? clients_.get(Integer.valueOf(m.group(1))) : null;
            if (next == null) {
                log.warning("Alive report from unknown client: " + body);
                return null;
            }
            return padded("ALI\0" + "ClientID:" + m.group(1) + ",SeqNo:" + next, 1028);
        }
        if ("REQ\0".equals(head)) {
            String[] control = cString(telegram, 4, 22).split(",");
            int seq = Integer.parseInt(control[0]);
            Map<Integer, String> parts = parts_.get(seq);
            if (parts == null) {
                parts = new TreeMap<Integer, String>();
                parts_.put(seq, parts);
            }
            parts.put(Integer.valueOf(control[1]), cString(telegram, 26, telegram.length() - 26));
            if (parts.size() < Integer.parseInt(control[2])) {
                return null;
            }
            parts_.remove(seq);
            return response("REQ\0", seq, request(seq, String.join("", parts.values())));
        }
        log.warning("Unknown telegram " + head);
        return null;
    }

    /**
     * Carries out a whole request from a connected client.
     * @param seq its sequence number
     * @param xml the request
     * @return the response text
     */
    protected String request(int seq, String xml) {
        Integer client = Integer.valueOf(tag(xml, "cid", "-1"));
        if (!clients_.containsKey(client)) {
            return "<response><fault><detail><errorcode>E_ACCESSDENIED</errorcode>"
                + "<message>Unknown client " + client + "</message></detail></fault></response>";
        }
        clients_.put(client, seq + 1);
        String info = "<clientInfo><cid>" + client + "</cid><rid>" + tag(xml, "rid", "") + "</rid></clientInfo>";
        // Only SetParameter calls are carried out. Anything else, GetParameter included, gets
        // E_NOTIMPL, whereas the echosounder itself answers it.
        if (!"invokeMethod".equals(tag(xml, "type", "")) || !xml.contains("<SetParameter>")) {
            return "<response>" + info + "<fault><detail><errorcode>E_NOTIMPL</errorcode></detail></fault></response>";
        }
        String name = tag(xml, "paramName", "");
        String value = tag(xml, "paramValue", "");
        System.out.println(name + "=" + value + " (client " + client + ")");
        return "<response>" + info + "<SetParameterResponse>" + name + "=" + value
            + "</SetParameterResponse></response>";
    }

    /**
     * The ServerInfo2 telegram: type, name, description, ID, command port, mode and host name.
     * @return 336 bytes
     */
    protected byte[] serverInfo() {
        byte[] data = new byte[336];
        put(data, 0, "SI2\0");
        put(data, 4, "ER60");
        put(data, 68, "Stand-in sounder");
        put(data, 132, "Answers telegrams on this machine");
        putInt(data, 260, 1);
        putInt(data, 264, command_.getLocalPort());
        putInt(data, 268, 0);
        put(data, 272, command_.getLocalAddress().getHostAddress());
        return data;
    }

    /**
     * A one-part Response telegram: header, request type, message control and the message.
     * @param request the four byte request type
     * @param seq sequence number of the request
     * @param message the message
     * @return 1430 bytes
     */
    protected static byte[] response(String request, int seq, String message) {
        byte[] data = new byte[1430];
        put(data, 0, "RES\0");
        put(data, 4, request);
        put(data, 8, seq + ",1,1");
        put(data, 30, message);
        return data;
    }

    private static byte[] padded(String text, int length) {
        byte[] data = new byte[length];
        put(data, 0, text);
        return data;
    }

    private static void put(byte[] data, int offset, String text) {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, data, offset, b.length);
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static String cString(String text, int offset, int length) {
        String s = text.substring(Math.min(offset, text.length()), Math.min(offset + length, text.length()));
        int nul = s.indexOf('\0');
        return nul < 0 ? s : s.substring(0, nul);
    }

    private static String tag(String xml, String name, String missing) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : missing;
    }

    /**
     * Runs the stand-in until it is stopped.
     * @param args optional UDP port for server information requests (default 37655)
     * @throws Exception when the sockets can't be opened
     */
    public static void main(String[] args) throws Exception {
        SounderStandIn sounder = new SounderStandIn(args.length > 0 ? Integer.parseInt(args[0])
            : Controller.DEFAULT_PORT);
        System.out.println("Stand-in sounder on 127.0.0.1:" + sounder.getPort() + ", commands on port "
            + sounder.command_.getLocalPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
