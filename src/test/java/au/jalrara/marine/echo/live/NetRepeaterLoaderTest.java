package au.jalrara.marine.echo.live;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;
import au.jalrara.marine.test.Loopback;
import au.jalrara.marine.test.Mains;

import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NetRepeaterLoader as a DataView tab from a program, in a JVM of its own, repeating a loopback
 * TCP line stream.
 */
public class NetRepeaterLoaderTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * The tab, given its input and send port by the program and its UDP address and filter port
     * in the window, repeats each line to a TCP client and over UDP and logs it; the end of the
     * stream ends the run.
     * @throws Exception on failure
     */
    @Test
    public void dataViewRepeatsAStream() throws Exception {
        // The lines are of mixed types, and each is expected back unchanged on every output.
        List<String> lines = List.of("$GPGGA,120000,4300.0,S", "$PSONLLD,1,2,3", "$GPGGA,120001,4300.1,S");
        File logs = tmp_.newFolder("logs");
        try (ServerSocket source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The repeater serves TCP clients on this port. It is only found free here; the child
            // JVM binds it later.
            int out = Loopback.freePort();
            File program = tmp_.newFile("repeater.properties");
            Files.write(program.toPath(), List.of("loaders=rep", "rep.class=" + NetRepeaterLoader.class.getName(),
                "rep.method=tcp", "rep.host=127.0.0.1", "rep.port=" + source.getLocalPort(), "rep.outPort=" + out,
                "rep.log=" + logs.getPath().replace('\\', '/')));
            // This runs asynchronously so the test can serve the source while User starts in its
            // own JVM. The last argument is the filter port.
            CompletableFuture<Mains.Result> run = CompletableFuture.supplyAsync(() -> Mains.run(tmp_.getRoot(), null,
                60, User.class.getName(), program.getPath(), "" + udp.getLocalPort(), "" + Loopback.freePort()));
            // 40 s covers the child JVM's start and the 30 s waits in User.
            source.setSoTimeout(40000);
            List<String> got;
            try (Socket s = source.accept(); PrintStream feed = new PrintStream(s.getOutputStream(), true);
                    Socket client = connect(out)) {
                // The pause lets the repeater take the client before the first line flows.
                Thread.sleep(500);
                lines.forEach(feed::println);
                got = Loopback.readLines(client, lines.size());
            } catch (Exception e) {
                Mains.Result r = run.get();
                throw new AssertionError(r.out + r.err, e);
            }
            // Closing the feed ends the stream, which ends the child's run.
            Mains.Result r = run.get();
            // Code 0 comes only from User's System.exit(0), reached after the run ends.
            assertEquals(r.out + r.err, 0, r.code);
            assertEquals(lines, got);
            assertEquals(lines, Loopback.receiveDatagrams(udp, lines.size()));
            File[] logged = logs.listFiles();
            assertEquals(1, logged.length);
            // The log holds the lines verbatim, with no timestamp prefix.
            assertEquals(lines, Files.readAllLines(logged[0].toPath()));
        }
    }

    /**
     * Connection is tried up to 102 times, 100 ms apart, which is about 10 s.
     */
    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Runs DataView with the program given first, points the repeater's UDP output (second
     * argument) and filter (third) at loopback in the window, starts it and ends when the run
     * ends.
     */
    public static class User {
        /**
         * @param args program file, UDP port, filter port
         */
        public static void main(String[] args) {
            NetRepeaterLoader loader = Gui.all(Views.start("-Dprogram=" + args[0]), NetRepeaterLoader.class).get(0);
            Gui.onEdt(() -> {
                for (JTextField f : Gui.all(loader, JTextField.class)) {
                    // The UDP address field is found by its broadcast default and pointed at
                    // loopback so the test's socket receives the datagrams.
                    if ("255.255.255.255".equals(f.getText())) {
                        f.setText("127.0.0.1");
                    }
                }
                for (JSpinner s : Gui.all(loader, JSpinner.class)) {
                    // The spinners are found by their default values, 7010 and 7015, not by name.
                    if (Integer.valueOf(7010).equals(s.getValue())) {
                        s.setValue(Integer.parseInt(args[1]));
                    }
                    if (Integer.valueOf(7015).equals(s.getValue())) {
                        s.setValue(Integer.parseInt(args[2]));
                    }
                }
                for (JButton b : Gui.all(loader, JButton.class)) {
                    // Apply commits the edited address and ports.
                    if ("Apply".equals(b.getText())) {
                        b.doClick();
                    }
                }
            });
            JButton start = Gui.all(loader, JButton.class).stream().filter(b -> "Start".equals(b.getText()))
                .findFirst().get();
            // Start stays disabled while a run is active, so enabled, then disabled, then enabled
            // again marks one whole run.
            Gui.waitFor("the repeater ready", 30, start::isEnabled);
            Gui.press(loader, "Start");
            Gui.waitFor("the run to start", 30, () -> !start.isEnabled());
            Gui.waitFor("the run to end", 30, start::isEnabled);
            // The exit is explicit because Swing's threads would keep the JVM alive; the test
            // checks its code.
            System.exit(0);
        }
    }
}
