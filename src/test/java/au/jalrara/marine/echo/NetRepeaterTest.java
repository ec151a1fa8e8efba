/*
 * Starts NetRepeater from a properties file whose keys carry the "ship." prefix named on its
 * command line, with a local TCP source feeding it three lines. The test connects one plain and
 * one filtering client and receives the UDP copies itself. It then closes the source and checks
 * that the run stops and that the log holds each line with a timestamp.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import au.jalrara.marine.test.Gui;
import au.jalrara.marine.test.Loopback;

import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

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
        // Two GPGGA lines around one that the $GPGGA filter drops, so the filter client expects
        // only the first and third.
        List<String> lines = List.of("$GPGGA,120000,4301.0,S", "$PSONLLD,1,2,3", "$GPGGA,120001,4301.1,S");
        File logDir = tmp_.newFolder("log");
        JFrame frame = null;
        // Port 0 picks free ports: the server socket is the source the repeater connects to, the
        // datagram socket takes its UDP copies.
        try (ServerSocket source = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
            int out = Loopback.freePort();
            int filter = Loopback.freePort();
            File config = tmp_.newFile("repeater.properties");
            // Backslashes become slashes because a properties file reads a backslash as an escape
            // and would drop it from a Windows path.
            Files.write(config.toPath(), List.of("ship.input.method=tcp", "ship.input.host=127.0.0.1",
                "ship.input.port=" + source.getLocalPort(), "ship.port=" + out, "ship.filterport=" + filter,
                "ship.filter=$GPGGA", "ship.udp=" + udp.getLocalPort(), "ship.udpaddress=127.0.0.1",
                "ship.logfile=" + logDir.getPath().replace('\\', '/'), "ship.logsize=10k", "ship.timestamp=true"));
            NetRepeater.main(new String[] {config.getPath(), "ship", "start"});
            frame = (JFrame) Gui.window("Example Ocean Lab - TCP Logger", 20);
            NetRepeater r = (NetRepeater) frame.getContentPane();
            assertEquals(10240, r.logSize_.getValue());
            try (Socket s = source.accept(); PrintStream feed = new PrintStream(s.getOutputStream(), true);
                    Socket outClient = new Socket("127.0.0.1", out);
                    Socket filterClient = new Socket("127.0.0.1", filter)) {
                // Lines fed before both clients are registered would not reach them, so the feed
                // waits for both lists to be non-empty.
                Gui.waitFor("the clients", 2, () -> !r.outList_.isEmpty() && !r.filterList_.isEmpty());
                lines.forEach(feed::println);
                assertEquals(lines, Loopback.readLines(outClient, 3));
                assertEquals(List.of(lines.get(0), lines.get(2)), Loopback.readLines(filterClient, 2));
                assertEquals(lines, Loopback.receiveDatagrams(udp, 3));
            }
            // Leaving the try closes the source socket; the end of its stream should stop the run
            // and enable Start again.
            Gui.waitFor("the end of the stream ending the run", 3, r.startButton_::isEnabled);
            r.log_.close();
            File[] logs = logDir.listFiles();
            assertEquals(1, logs.length);
            List<String> logged = Files.readAllLines(logs[0].toPath());
            assertEquals(3, logged.size());
            for (int i = 0; i < 3; i++) {
                // A date and time, a comma, then the line itself, with $ escaped because it is a
                // regex anchor.
                assertTrue(logged.get(i), logged.get(i).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,"
                    + lines.get(i).replace("$", "\\$")));
            }
        } finally {
            if (frame != null) {
                frame.dispose();
            }
        }
    }
}
