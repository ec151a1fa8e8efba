package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.test.Threads;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NetRepeater, started from a configuration with "start", redistributes a loopback line stream.
 */
public class NetRepeaterTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Clients get every line, filter clients only lines with the prefix, UDP every line; the log
     * holds timestamped lines; the end of the stream ends the run; the log size takes a k suffix.
     * @throws Exception on failure
     */
    @Test
    public void repeatsFiltersSendsAndLogsFromAConfiguration() throws Exception {
        List<String> lines = List.of("$GPGGA,120000,4301.0,S", "$PSONLLD,1,2,3", "$GPGGA,120001,4301.1,S");
        File logDir = tmp_.newFolder("log");
        Set<Thread> before = Threads.now();
        NetRepeater r = null;
        JFrame frame = null;
        try (ServerSocket source = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
            int out = freePort();
            int filter = freePort();
            File config = tmp_.newFile("repeater.properties");
            Files.write(config.toPath(), List.of("ship.input.method=tcp", "ship.input.host=127.0.0.1",
                "ship.input.port=" + source.getLocalPort(), "ship.port=" + out, "ship.filterport=" + filter,
                "ship.filter=$GPGGA", "ship.udp=" + udp.getLocalPort(), "ship.udpaddress=127.0.0.1",
                "ship.logfile=" + logDir.getPath().replace('\\', '/'), "ship.logsize=10k", "ship.timestamp=true"));
            NetRepeater.main(new String[] {config.getPath(), "ship", "start"});
            for (Frame f : Frame.getFrames()) {
                if (f.isVisible() && f instanceof JFrame && ((JFrame) f).getContentPane() instanceof NetRepeater) {
                    frame = (JFrame) f;
                }
            }
            r = (NetRepeater) frame.getContentPane();
            assertEquals(10240, r.logSize_.getValue());
            try (Socket s = source.accept(); PrintStream feed = new PrintStream(s.getOutputStream(), true);
                    Socket outClient = new Socket("127.0.0.1", out);
                    Socket filterClient = new Socket("127.0.0.1", filter)) {
                for (int i = 0; i < 40 && (r.outList_.isEmpty() || r.filterList_.isEmpty()); i++) {
                    Thread.sleep(50);
                }
                lines.forEach(feed::println);
                assertEquals(lines, read(outClient, 3));
                assertEquals(List.of(lines.get(0), lines.get(2)), read(filterClient, 2));
                assertEquals(lines, receive(udp, 3));
            }
            for (int i = 0; i < 60 && !r.startButton_.isEnabled(); i++) {
                Thread.sleep(50);
            }
            assertTrue("the end of the stream did not end the run", r.startButton_.isEnabled());
            r.log_.close();
            File[] logs = logDir.listFiles();
            assertEquals(1, logs.length);
            List<String> logged = Files.readAllLines(logs[0].toPath());
            assertEquals(3, logged.size());
            for (int i = 0; i < 3; i++) {
                assertTrue(logged.get(i), logged.get(i).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,"
                    + lines.get(i).replace("$", "\\$")));
            }
        } finally {
            if (r != null) {
                r.stop();
                r.input_.close();
                ServerSocket o = r.out_;
                ServerSocket f = r.filter_;
                r.out_ = null;
                r.filter_ = null;
                o.close();
                f.close();
                r.udpSocket_.close();
                frame.dispose();
            }
            Threads.interruptNew(before);
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> read(Socket s, int count) throws Exception {
        s.setSoTimeout(2000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        List<String> got = new ArrayList<>();
        try {
            while (got.size() < count) {
                got.add(in.readLine());
            }
        } catch (SocketTimeoutException e) {
            // fewer than expected: the assertion shows what came
        }
        return got;
    }

    private static List<String> receive(DatagramSocket s, int count) throws Exception {
        List<String> got = new ArrayList<>();
        s.setSoTimeout(2000);
        try {
            while (got.size() < count) {
                DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                s.receive(p);
                got.add(new String(p.getData(), 0, p.getLength()));
            }
        } catch (SocketTimeoutException e) {
            // fewer than expected: the assertion shows what came
        }
        return got;
    }
}
