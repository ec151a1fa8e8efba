package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.test.Threads;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TCPRepeater takes a loopback line stream and hands it to its TCP clients, its filter clients and
 * a rolling log.
 */
public class TCPRepeaterTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Clients get every line, filter clients only lines with the prefix; a filter client that
     * leaves is dropped; the end of the stream ends the run; the log holds every line.
     * @throws Exception on failure
     */
    @Test
    public void repeatsFiltersAndLogsUntilTheStreamEnds() throws Exception {
        List<String> lines = List.of("$GPGGA,120000,4301.0,S", "$PSONLLD,1,2,3", "$GPGGA,120001,4301.1,S");
        File logDir = tmp_.newFolder("log");
        Set<Thread> before = Threads.now();
        TCPRepeater.main(new String[0]);
        JFrame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f instanceof JFrame && ((JFrame) f).getContentPane() instanceof TCPRepeater) {
                frame = (JFrame) f;
            }
        }
        final TCPRepeater r = (TCPRepeater) frame.getContentPane();
        try (ServerSocket source = new ServerSocket(0)) {
            final int out = freePort();
            final int filter = freePort();
            SwingUtilities.invokeAndWait(() -> {
                r.listenHost_.setText("127.0.0.1");
                r.listenPort_.setValue(source.getLocalPort());
                r.outPort_.setValue(out);
                r.filterPort_.setValue(filter);
                r.filterString_.setText("$GPGGA");
                r.logFile_.setText(logDir.getPath());
                r.start();
            });
            try (Socket s = source.accept(); PrintStream feed = new PrintStream(s.getOutputStream(), true);
                    Socket outClient = new Socket("127.0.0.1", out);
                    Socket filterClient = new Socket("127.0.0.1", filter)) {
                for (int i = 0; i < 40 && (r.outList_.isEmpty() || r.filterList_.isEmpty()); i++) {
                    Thread.sleep(50);
                }
                lines.forEach(feed::println);
                assertEquals(lines, read(outClient, 3));
                assertEquals(List.of(lines.get(0), lines.get(2)), read(filterClient, 2));

                filterClient.close();
                for (int i = 0; i < 40 && !r.filterList_.isEmpty(); i++) {
                    feed.println(lines.get(0));
                    Thread.sleep(50);
                }
                assertTrue("a departed filter client is still written to", r.filterList_.isEmpty());
            }
            for (int i = 0; i < 60 && !r.startButton_.isEnabled(); i++) {
                Thread.sleep(50);
            }
            assertTrue("the end of the stream did not end the run", r.startButton_.isEnabled());
            r.log_.close();
            File[] logs = logDir.listFiles();
            assertEquals(1, logs.length);
            List<String> logged = Files.readAllLines(logs[0].toPath());
            assertEquals(lines, logged.subList(0, 3));
            assertEquals(r.countIn_, logged.size());
        } finally {
            r.stop();
            r.in_.close();
            ServerSocketsClosed(r);
            frame.dispose();
            Threads.interruptNew(before);
        }
    }

    private static void ServerSocketsClosed(TCPRepeater r) throws Exception {
        ServerSocket out = r.out_;
        ServerSocket filter = r.filter_;
        r.out_ = null;
        r.filter_ = null;
        out.close();
        filter.close();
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
        } catch (java.net.SocketTimeoutException e) {
            // fewer than expected: the assertion shows what came
        }
        return got;
    }
}
