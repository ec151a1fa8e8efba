package au.jalrara.marine.echo.data.es60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.test.Mains;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ES60LineInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A folder of an EK60 and an EK80 file gets .inf and .gps.csv summaries; an attached option
     * value (-Vship) and a separate one (-P 5) do not eat or become file names. Each fix has the
     * time of its group's first datagram, and -P 5 adds fixes every 5 s between the real ones.
     */
    @Test
    public void summarisesFolder() throws Exception {
        File dir = tmp.newFolder("cruise1");
        RawFiles.ek60(new File(dir, "a.raw"));
        RawFiles.ek80(new File(dir, "b.raw"));
        RawFiles.track(new File(dir, "t.raw"));
        // This folder is named 5, like the -P value, and its file must not get a summary.
        RawFiles.ek60(new File(tmp.newFolder("5"), "c.raw"));
        // -Vship is one argument while -P and 5 are two, and only cruise1 is a file name.
        Mains.Result r = Mains.run(tmp.getRoot(), null, 60, ES60LineInfo.class.getName(), "-P", "5", "-Vship",
            "cruise1");
        assertEquals(r.err, 0, r.code);
        assertFalse(new File(tmp.getRoot(), "5/c.raw.inf").exists());
        String inf = Files.readString(new File(tmp.getRoot(), "cruise1.inf").toPath());
        assertTrue(inf, inf.contains("Vessel:   ship"));
        String a = Files.readString(new File(dir, "a.raw.inf").toPath());
        assertTrue(a, a.contains("GPT  38 kHz 009072033fa2 1-1 ES38B : 2"));
        assertTrue(a, a.contains("1024 us   1000 W"));
        String b = Files.readString(new File(dir, "b.raw.inf").toPath());
        assertTrue(b, b.contains("WBT 1-1 ES38-7 : 1"));
        List<String> gps = Files.readAllLines(new File(dir, "a.raw.gps.csv").toPath());
        // The position comes from the RMC (50.51 minutes) and the time from the GGA that opens the
        // group.
        assertEquals("2020-03-15,12:35:19,000,-42.841833333333334,147.25433333333334,-1", gps.get(1));
        gps = Files.readAllLines(new File(dir, "b.raw.gps.csv").toPath());
        assertEquals("2020-03-15,12:35:19,000,-42.84166666666667,147.25416666666666,0", gps.get(1));
        gps = Files.readAllLines(new File(dir, "t.raw.gps.csv").toPath());
        // The header, six fixes and the five added between them.
        assertEquals(12, gps.size());
        // This fix is midway between the first two fixes, in both time and longitude.
        assertEquals("2020-03-15,12:35:25,000,-42.84166666666667,147.25421666666665,0", gps.get(2));
        assertEquals("2020-03-15,12:36:10,000,-42.84166666666667,147.25466666666668,0", gps.get(11));
        String t = Files.readString(new File(dir, "t.raw.inf").toPath());
        // From the first to the last fix is 50 s, which is 0.0139 hours.
        assertTrue(t, t.contains("Total Time:           0.0139 hours"));
    }
}
