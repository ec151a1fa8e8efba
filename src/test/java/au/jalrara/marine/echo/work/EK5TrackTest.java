package au.jalrara.marine.echo.work;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import au.jalrara.marine.echo.visualise.Echograms;
import au.jalrara.marine.test.Mains;

public class EK5TrackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsOneFixAMinute() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[][] fixes = { { "10000000", "4200.000,S,14700.000,E" },
            { "10003000", "4200.100,S,14700.100,E" }, { "10005000", "4200.150,S,14700.150,E" },
            { "10010000", "4200.200,S,14700.200,E" }, { "10021000", "4200.300,S,14700.300,E" } };
        for (String[] fix : fixes) {
            Echograms.telegram(out, "GL", fix[0], ("\u0000\u0080," + fix[1]).getBytes("ISO-8859-1"));
        }
        File file = new File(tmp.getRoot(), "nav.ek5");
        Files.write(file.toPath(), bytes.toByteArray());
        Mains.Result r = Mains.run(tmp.getRoot(), null, 60, EK5Track.class.getName(), file.getPath());
        assertEquals(r.err, 0, r.code);
        String[] lines = r.out.trim().split("\\R");
        assertEquals(3, lines.length);
        assertEquals("the first fix counts", "1970\t01\t01\t10\t00\t00.000", lines[0].substring(0, 23));
        assertArrayEquals(new String[] { "1970", "01", "01", "10", "01", "00.000", "", "36060.000",
            "147.00333333333336", "-42.00333333333333" }, lines[1].split("\t"));
    }
}
