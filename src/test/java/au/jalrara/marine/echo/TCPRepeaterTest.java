/*
 * Starts the TCPRepeater window through main and points it at a local ServerSocket acting as the
 * line source, and at two free ports where it serves plain and filter clients. The test then feeds
 * lines and checks what each client, the counters and the log folder receive. Accepting on the
 * source socket hands the repeater its input stream, so closing that accepted socket ends a run.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Gui;
import au.jalrara.marine.test.Loopback;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;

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
     * leaves is dropped; the end of the stream ends the run, and Start then connects again; the log
     * holds every line.
     * @throws Exception on failure
     */
    @Test
    public void repeatsFiltersAndLogsUntilTheStreamEnds() throws Exception {
        List<String> lines = List.of("$GPGGA,120000,4301.0,S", "$PSONLLD,1,2,3", "$GPGGA,120001,4301.1,S");
        File logDir = tmp_.newFolder("log");
        TCPRepeater.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("Example Lab - TCP Logger", 20);
        TCPRepeater r = (TCPRepeater) frame.getContentPane();
        try (ServerSocket source = new ServerSocket(0)) {
            // Free ports are looked up in advance because the repeater itself listens on them,
            // while the source port comes from binding port 0.
            final int out = Loopback.freePort();
            final int filter = Loopback.freePort();
            Gui.onEdt(() -> {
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
                // Lines fed before both client lists are non-empty could miss a client, so feeding
                // waits until both connections are registered.
                Gui.waitFor("the clients", 2, () -> !r.outList_.isEmpty() && !r.filterList_.isEmpty());
                lines.forEach(feed::println);
                assertEquals(lines, Loopback.readLines(outClient, 3));
                assertEquals(List.of(lines.get(0), lines.get(2)), Loopback.readLines(filterClient, 2));

                filterClient.close();
                // Each poll feeds another $GPGGA line, so the repeater keeps writing while the
                // filter list is checked. These extra lines also reach the log and countIn_.
                Gui.waitFor("a departed filter client dropped", 2, () -> {
                    feed.println(lines.get(0));
                    return r.filterList_.isEmpty();
                });
            }
            // Leaving the try block closed the accepted source socket, and that end of stream is
            // what is awaited here.
            Gui.waitFor("the end of the stream ending the run", 3, r.startButton_::isEnabled);
            int before = r.countIn_;
            // The timeout makes the second accept fail after three seconds instead of blocking the
            // test if Start does not connect again.
            source.setSoTimeout(3000);
            Gui.onEdt(r::start);
            try (Socket s = source.accept(); PrintStream feed = new PrintStream(s.getOutputStream(), true)) {
                feed.println(lines.get(1));
                Gui.waitFor("a line over the new connection", 2, () -> r.countIn_ == before + 1);
            }
            Gui.waitFor("the end of the second stream", 3, r.startButton_::isEnabled);
            r.log_.close();
            File[] logs = logDir.listFiles();
            assertEquals(1, logs.length);
            List<String> logged = Files.readAllLines(logs[0].toPath());
            assertEquals(lines, logged.subList(0, 3));
            // One log file holds both runs. Its first three lines are the fed lines, and its
            // length equals countIn_, which includes the polling lines and the line of the second
            // run.
            assertEquals(r.countIn_, logged.size());
        } finally {
            frame.dispose();
        }
    }
}
