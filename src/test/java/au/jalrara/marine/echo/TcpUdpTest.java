package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.test.Threads;

import java.awt.Frame;
import java.io.File;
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

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TcpUdp reads a loopback TCP line stream and sends it on as UDP, filtered, and to a log.
 */
public class TcpUdpTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Every line is repeated and logged; only lines with the filter prefix reach the filter host.
     * @throws Exception on failure
     */
    @Test
    public void linesAreRepeatedFilteredAndLogged() throws Exception {
        List<String> lines = List.of("$GPGGA,120000,4301.0,S,14715.0,E", "$SDDPT,123.4", "$GPGGA,120001,4301.1,S");
        File logDir = tmp_.newFolder("log");
        Set<Thread> before = Threads.now();
        TcpUdp.main(new String[0]);
        TcpUdp tu = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof TcpUdp && f.isVisible()) {
                tu = (TcpUdp) f;
            }
        }
        final TcpUdp t = tu;
        try (ServerSocket source = new ServerSocket(0); DatagramSocket repeat = new DatagramSocket(0);
                DatagramSocket filter = new DatagramSocket(0)) {
            SwingUtilities.invokeAndWait(() -> {
                t.listenHost_.setText("127.0.0.1");
                t.listenPort_.setValue(source.getLocalPort());
                t.outPort_.setValue(0);
                t.outHost_.setText("127.0.0.1");
                t.outHostPort_.setValue(repeat.getLocalPort());
                t.filterPort_.setValue(0);
                t.filterHost_.setText("127.0.0.1");
                t.filterHostPort_.setValue(filter.getLocalPort());
                t.filterString_.setText("$GPGGA");
                t.logFile_.setText(logDir.getPath());
                t.applyButton_.doClick();
                t.startButton_.doClick();
            });
            try (Socket s = source.accept(); PrintStream out = new PrintStream(s.getOutputStream(), true)) {
                lines.forEach(out::println);
                assertEquals(lines, receive(repeat, lines.size()));
                assertEquals(List.of(lines.get(0), lines.get(2)), receive(filter, 2));
                for (int i = 0; i < 40 && t.countLog_ < lines.size(); i++) {
                    Thread.sleep(50);
                }
                SwingUtilities.invokeAndWait(t.stopButton_::doClick);
                for (int i = 0; i < 40 && !t.startButton_.isEnabled(); i++) {
                    Thread.sleep(50);
                }
            }
            t.log_.close();
            File[] logs = logDir.listFiles();
            assertEquals(1, logs.length);
            assertTrue(logs[0].getName().endsWith(".ek5"));
            assertEquals(lines, Files.readAllLines(logs[0].toPath()));
        } finally {
            t.stop();
            t.in_.close();
            t.out_.close();
            t.filter_.close();
            t.dispose();
            Threads.interruptNew(before);
        }
    }

    private static List<String> receive(DatagramSocket s, int count) throws Exception {
        List<String> got = new ArrayList<>();
        s.setSoTimeout(3000);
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
