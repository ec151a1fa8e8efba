/*
 * Drives the TcpUdp logger window, created by main and found by its title, against a local
 * ServerSocket that plays the TCP line source. Settings are typed into its fields on the event
 * thread, and Apply is clicked before Start; the test then accepts the logger's connection and
 * writes lines to it. Results are read from UDP sockets bound to port 0, from the countLog_ and
 * countIn_ counters, from the Start button's enabled state and from the files in a temporary log
 * folder. Each test disposes the window in finally.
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
     * A data-stream time shorter than six characters names the log file whole.
     * @throws Exception on failure
     */
    @Test
    public void aShortDataTimeNamesTheLog() throws Exception {
        File logDir = tmp_.newFolder("log");
        TcpUdp.main(new String[0]);
        TcpUdp t = (TcpUdp) Gui.window("CSIRO Marine Research - EK Logger", 20);
        try (ServerSocket source = new ServerSocket(0)) {
            Gui.onEdt(() -> {
                t.listenHost_.setText("127.0.0.1");
                t.listenPort_.setValue(source.getLocalPort());
                // No UDP output host is given, so this run exercises only reading and logging.
                t.outHost_.setText("");
                t.logFile_.setText(logDir.getPath());
                t.useDataTime_.setSelected(true);
                // The data time 1230 has four characters, fewer than six, and appears whole in the
                // log name, checked below as ending in -1230.ek5.
                t.dataTime_.setText("1230");
                t.applyButton_.doClick();
                t.startButton_.doClick();
            });
            try (Socket s = source.accept(); PrintStream out = new PrintStream(s.getOutputStream(), true)) {
                out.println("$SDDPT,123.4");
                // Waiting for countLog_ and then for Start to be enabled again means the line is
                // logged and the run stopped before the folder is listed.
                Gui.waitFor("the line logged", 2, () -> t.countLog_ == 1);
                Gui.onEdt(t.stopButton_::doClick);
                Gui.waitFor("the logger to stop", 2, t.startButton_::isEnabled);
            }
            assertTrue(logDir.listFiles()[0].getName().endsWith("-1230.ek5"));
        } finally {
            t.dispose();
        }
    }

    /**
     * Every line is repeated and logged; only lines with the filter prefix reach the filter host.
     * @throws Exception on failure
     */
    @Test
    public void linesAreRepeatedFilteredAndLogged() throws Exception {
        List<String> lines = List.of("$GPGGA,120000,4301.0,S,14715.0,E", "$SDDPT,123.4", "$GPGGA,120001,4301.1,S");
        File logDir = tmp_.newFolder("log");
        TcpUdp.main(new String[0]);
        TcpUdp t = (TcpUdp) Gui.window("CSIRO Marine Research - EK Logger", 20);
        try (ServerSocket source = new ServerSocket(0); DatagramSocket repeat = new DatagramSocket(0);
                DatagramSocket filter = new DatagramSocket(0)) {
            Gui.onEdt(() -> {
                t.listenHost_.setText("127.0.0.1");
                t.listenPort_.setValue(source.getLocalPort());
                // The receivers bind to port 0 and their actual ports go into the host-port
                // fields, so the test needs no fixed ports.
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
                // The repeat receiver gets all three lines as datagrams in order. The filter
                // receiver gets only the first and third, the two starting with $GPGGA.
                assertEquals(lines, Loopback.receiveDatagrams(repeat, lines.size()));
                assertEquals(List.of(lines.get(0), lines.get(2)), Loopback.receiveDatagrams(filter, 2));
                Gui.waitFor("the lines logged", 2, () -> t.countLog_ >= lines.size());
                // The file is read while the logger still runs, so each line must already be on
                // disk at this point, not only after closing.
                assertEquals("on disk while logging", lines, Files.readAllLines(logDir.listFiles()[0].toPath()));
                Gui.onEdt(t.stopButton_::doClick);
                Gui.waitFor("the logger to stop", 2, t.startButton_::isEnabled);
            }
            // The log is closed before the final read; the single file ends in .ek5 and holds the
            // three lines.
            t.log_.close();
            File[] logs = logDir.listFiles();
            assertEquals(1, logs.length);
            assertTrue(logs[0].getName().endsWith(".ek5"));
            assertEquals(lines, Files.readAllLines(logs[0].toPath()));
        } finally {
            t.dispose();
        }
    }

    /**
     * The end of the source's stream ends the run, and Start then connects again.
     * @throws Exception on failure
     */
    @Test
    public void theEndOfTheStreamEndsTheRunAndStartConnectsAgain() throws Exception {
        TcpUdp.main(new String[0]);
        TcpUdp t = (TcpUdp) Gui.window("CSIRO Marine Research - EK Logger", 20);
        try (ServerSocket source = new ServerSocket(0)) {
            // The timeout makes each accept fail after three seconds instead of hanging if the
            // logger does not connect.
            source.setSoTimeout(3000);
            Gui.onEdt(() -> {
                t.listenHost_.setText("127.0.0.1");
                t.listenPort_.setValue(source.getLocalPort());
                t.outHost_.setText("");
                t.logFile_.setText("");
                t.applyButton_.doClick();
                t.startButton_.doClick();
            });
            // Accepting and closing at once gives the logger a stream that ends without any lines.
            source.accept().close();
            Gui.waitFor("the end of the stream ending the run", 3, t.startButton_::isEnabled);
            Gui.onEdt(t.startButton_::doClick);
            try (Socket s = source.accept(); PrintStream out = new PrintStream(s.getOutputStream(), true)) {
                out.println("$SDDPT,123.4");
                // countIn_ reaching exactly 1 shows the second connection was read and the empty
                // first one added nothing.
                Gui.waitFor("a line over the new connection", 2, () -> t.countIn_ == 1);
            }
        } finally {
            t.dispose();
        }
    }
}
