package au.jalrara.marine.echo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.test.Gui;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NetStreamLoader as a DataView tab from a program, reading a replay file.
 */
public class NetStreamLoaderTest {

    /** Working folder. */
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * Started from its tab, the loader shows the latest line in its own display, logs each line
     * with a timestamp under the program's log name, and tells of the end of the file.
     * @throws Exception on failure
     */
    @Test
    public void dataViewLogsAndShowsAStream() throws Exception {
        List<String> lines = List.of("$GPGGA,120000,4300.000,S,14730.000,E,1,8,1.0,5.0,M,,M,,", "ALT,12.5",
            "WIRE,830");
        File data = tmp_.newFile("stream.txt");
        Files.write(data.toPath(), lines);
        File logs = tmp_.newFolder("logs");
        File program = tmp_.newFile("net.properties");
        Files.write(program.toPath(), List.of("loaders=net", "net.class=" + NetStreamLoader.class.getName(),
            "net.method=file", "net.file=" + data.getPath().replace('\\', '/'),
            "net.logname=" + logs.getPath().replace('\\', '/') + "/net_", "net.log=true",
            "net.standalone=true"));
        DataView view = Views.start("-Dprogram=" + program.getPath());
        try {
            NetStreamLoader net = Gui.all(view, NetStreamLoader.class).get(0);
            Gui.press(net, "Start");
            // The end of the file raises a dialog, and it is dismissed before waiting for the
            // reader.
            Gui.press(Gui.window("End of file", 10), "OK");
            Gui.waitFor("the reader to stop", 5, () -> net.listener_ == null);
            assertEquals("End of file encountered", net.message_.getText());
            // The display shows the last line read.
            Gui.await(lines.get(2), 5);
            net.setLogging(false);
            File[] logged = logs.listFiles();
            assertEquals(1, logged.length);
            List<String> got = Files.readAllLines(logged[0].toPath());
            assertEquals(lines.size(), got.size());
            for (int i = 0; i < lines.size(); i++) {
                // A logged line is the timestamp, a comma, then the input line. Only "$" and "."
                // are escaped for the regex, so input with other regex characters needs more
                // escaping.
                assertTrue(got.get(i), got.get(i).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},"
                    + lines.get(i).replace("$", "\\$").replace(".", "\\.")));
            }
        } finally {
            Views.close(view);
        }
    }
}
