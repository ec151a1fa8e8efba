package au.jalrara.marine.echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Mains;
import au.jalrara.marine.test.Threads;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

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
        String[] records = {"H1,12000000,240301,header", "GL,12000100,S 4301.000 E14715.000",
            "D1,12000200,  123.45", "GL,12000300,S 4301.100 E14715.100", "D1," + "9".repeat(600)};
        ByteArrayOutputStream ek5 = new ByteArrayOutputStream();
        for (String r : records) {
            byte[] b = r.getBytes(StandardCharsets.US_ASCII);
            ek5.write(b.length & 0xff);
            ek5.write(b.length >> 8);
            ek5.write(b);
        }
        File file = tmp_.newFile("in.ek5");
        Files.write(file.toPath(), ek5.toByteArray());
        File logDir = tmp_.newFolder("log");

        Set<Thread> before = Threads.now();
        EKLog.main(new String[0]);
        EKLog log = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof EKLog && f.isVisible()) {
                log = (EKLog) f;
            }
        }
        try (DatagramSocket repeat = new DatagramSocket(0); DatagramSocket filter = new DatagramSocket(0)) {
            final EKLog l = log;
            final int in = freePort();
            SwingUtilities.invokeAndWait(() -> {
                l.listenPort_.setValue(in);
                l.outPort_.setValue(freePort());
                l.outHost_.setText("127.0.0.1");
                l.outHostPort_.setValue(repeat.getLocalPort());
                l.filterPort_.setValue(freePort());
                l.filterHost_.setText("127.0.0.1");
                l.filterHostPort_.setValue(filter.getLocalPort());
                l.filterString_.setText("GL");
                l.logFile_.setText(logDir.getPath());
                l.applyButton_.doClick();
                l.startButton_.doClick();
            });
            Mains.Result r = Mains.run(tmp_.getRoot(), null, 10, EKReplay.class.getName(), "0", "127.0.0.1",
                "" + in, file.getPath(), "5");
            assertEquals(r.err, 0, r.code);
            for (int i = 0; i < 40 && log.countLog_ < records.length; i++) {
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(l.stopButton_::doClick);

            File[] logs = logDir.listFiles();
            assertEquals(1, logs.length);
            assertArrayEquals(ek5.toByteArray(), Files.readAllBytes(logs[0].toPath()));
            assertEquals(List.of(records), receive(repeat));
            assertEquals(List.of(records[1], records[3]), receive(filter));
        } finally {
            log.stop();
            for (int i = 0; i < 40 && !log.startButton_.isEnabled(); i++) {
                Thread.sleep(50);
            }
            log.in_.close();
            log.out_.close();
            log.filter_.close();
            log.log_.close();
            log.dispose();
            Threads.interruptNew(before);
        }
    }

    private static int freePort() {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> receive(DatagramSocket s) throws Exception {
        List<String> got = new ArrayList<>();
        s.setSoTimeout(300);
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                s.receive(p);
                got.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
            }
        } catch (SocketTimeoutException e) {
            return got;
        }
    }
}
