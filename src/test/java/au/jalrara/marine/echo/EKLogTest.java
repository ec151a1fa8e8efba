/*
 * Starts EKLog's window and wires its listen, repeat and filter settings to loopback sockets owned
 * by the test. It then runs EKReplay as a program to send a logged .ek5 file in. Once EKLog's
 * record count is reached, logging stops. The test then compares the single log file with the
 * input bytes, and the datagrams on both test sockets with the records sent.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import au.jalrara.marine.echo.visualise.Echograms;
import au.jalrara.marine.test.Gui;
import au.jalrara.marine.test.Loopback;
import au.jalrara.marine.test.Mains;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EKReplay sends an .ek5 file over loopback UDP into a running EKLog, which repeats, filters and
 * logs it.
 */
public class EKLogTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Replays a file into EKLog: the log is the file, byte for byte; every datagram is repeated,
     * only those starting with the filter string are forwarded.
     * @throws Exception on failure
     */
    @Test
    public void replayIntoLogGivesTheSameFile() throws Exception {
        // The last record, over 600 characters long, checks that a long telegram is logged and
        // repeated whole.
        String[] records = {"H1,12000000,240301,header", "GL,12000100,S 4301.000 E14715.000",
            "D1,12000200,  123.45", "GL,12000300,S 4301.100 E14715.100", "D1," + "9".repeat(600)};
        byte[] ek5 = Echograms.loggedTelegrams(records);
        File file = tmp_.newFile("in.ek5");
        Files.write(file.toPath(), ek5);
        File logDir = tmp_.newFolder("log");

        EKLog.main(new String[0]);
        EKLog log = (EKLog) Gui.window("CSIRO Marine Research - EK Logger", 20);
        // Sockets bound to port 0 get free ports; one receives what EKLog repeats, the other what
        // its filter forwards.
        try (DatagramSocket repeat = new DatagramSocket(0); DatagramSocket filter = new DatagramSocket(0)) {
            // The port EKLog listens on, also given to EKReplay as its target.
            final int in = Loopback.freePort();
            Gui.onEdt(() -> {
                log.listenPort_.setValue(in);
                // EKLog's own output and filter ports get free ports, separate from the test
                // sockets' ports that datagrams are sent to.
                log.outPort_.setValue(Loopback.freePort());
                log.outHost_.setText("127.0.0.1");
                log.outHostPort_.setValue(repeat.getLocalPort());
                log.filterPort_.setValue(Loopback.freePort());
                log.filterHost_.setText("127.0.0.1");
                log.filterHostPort_.setValue(filter.getLocalPort());
                log.filterString_.setText("GL");
                log.logFile_.setText(logDir.getPath());
                // All settings are set, applied and then started in one event-thread task, so no
                // field changes after Start.
                log.applyButton_.doClick();
                log.startButton_.doClick();
            });
            // EKReplay runs with 0, the loopback host, EKLog's listen port, the file and 5; a
            // non-zero exit code fails with its error text.
            Mains.Result r = Mains.run(tmp_.getRoot(), null, 10, EKReplay.class.getName(), "0", "127.0.0.1",
                "" + in, file.getPath(), "5");
            assertEquals(r.err, 0, r.code);
            // Polls countLog_ until it reaches the five records sent.
            Gui.waitFor("the records logged", 2, () -> log.countLog_ >= records.length);
            // Logging is stopped before the log folder is read.
            Gui.onEdt(log.stopButton_::doClick);

            File[] logs = logDir.listFiles();
            assertEquals(1, logs.length);
            // Exactly one log file, byte for byte equal to the replayed .ek5.
            assertArrayEquals(ek5, Files.readAllBytes(logs[0].toPath()));
            assertEquals(List.of(records), Loopback.receiveDatagrams(repeat, records.length));
            // Only the two GL records, the second and fourth, reach the filter socket.
            assertEquals(List.of(records[1], records[3]), Loopback.receiveDatagrams(filter, 2));
        } finally {
            log.dispose();
        }
    }
}
