/*
 * Checks that ES60Monitor, run on a folder holding one EK60 and one EK80 file, writes an .inf
 * summary beside each file and one for the folder itself in the folder's parent, with the -V value
 * given as the vessel.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertTrue;

import au.jalrara.marine.echo.data.es60.RawFiles;
import au.jalrara.marine.test.Mains;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ES60MonitorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Files that stop changing get their .inf summaries, and the folder its own. */
    @Test
    public void summarisesStableFiles() throws Exception {
        File dir = tmp.newFolder("log");
        RawFiles.ek60(new File(dir, "a.raw"));
        RawFiles.ek80(new File(dir, "b.raw"));
        // the monitor runs until stopped
        Mains.Result r = Mains.run(tmp.getRoot(), null, 10, ES60Monitor.class.getName(), "-D", "1", "-K", "1",
            "-V", "ship", dir.getPath());
        String a = Files.readString(new File(dir, "a.raw.inf").toPath());
        // The error output and the summary text form the failure message, so a missing line shows
        // what the monitor did write.
        assertTrue(r.err + a, a.contains("GPT  38 kHz 009072033fa2 1-1 ES38B : 2") && a.contains("Vessel:   ship"));
        assertTrue(new File(dir, "b.raw.inf").length() > 0);
        assertTrue(Files.readString(new File(tmp.getRoot(), "log.inf").toPath()).contains("GPS fixes : 2"));
    }
}
