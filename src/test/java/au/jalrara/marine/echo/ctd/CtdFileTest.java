package au.jalrara.marine.echo.ctd;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Mains;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CtdFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A text CTD station gives a sound velocity (.asvp) file and an absorption file. */
    @Test
    public void writesSoundVelocityAndAbsorptionFiles() throws Exception {
        convert("18", "\n", true);
    }

    /** A station whose header gives no bottom time still gives both files, named without it. */
    @Test
    public void writesFilesOfStationWithoutBottomTime() throws Exception {
        convert("18", "\n", false);
    }

    /** A station file that ends at its last bin, short of its header's count, is read the same. */
    @Test
    public void readsStationEndingShortOfItsCount() throws Exception {
        convert("20", "", true);
    }

    /**
     * Converts a station of 3 bins with the given header count, file end and bottom time or none,
     * and checks both files.
     */
    private void convert(String count, String end, boolean bottom) throws Exception {
        File dir = tmp.newFolder("v0401");
        StringBuilder text = new StringBuilder("S st001      " + count + "\n" // 15 + 3 bins
            + "DATE: 05-MAR-2004\nSTART TIME: 1200\n" + (bottom ? "BOTTOM TIME: 1230\n" : "")
            + "START POSITION: 43 30.50 S 147 15.25 E\n\n  PRES   TEMP    SAL\n  ----\n");
        for (double[] bin : new double[][] {{10, 15, 35}, {100, 12, 35.1}, {500, 8, 34.6}}) {
            text.append(String.format("%6.1f%7.3f%7.3f%61s\n", bin[0], bin[1], bin[2], ""));
        }
        Files.write(new File(dir, "st.txt").toPath(), (text + end).getBytes("US-ASCII"));

        Mains.Result r = Mains.run(dir, null, 30, CtdFile.class.getName(), "-as", "st.txt");
        assertEquals(r.err, 0, r.code);
        String time = bottom ? "200403051230" : "0";
        String name = "ctd_v0401_st001_14725_-4350" + (bottom ? "_" + time : "");
        List<String> svp = Files.readAllLines(new File(dir, name + ".asvp").toPath());
        assertEquals(Arrays.asList(
            "( SoundVelocity 1.0 0 " + time + " -43.508333 147.254167 -1 0 0 CTD PE 3 )",
            "9.92  1506.8", "99.18  1498.5", "495.41  1490.1"), svp);
        List<String> abs = Files.readAllLines(
            new File(dir, "absorption.coef.EM300." + name).toPath());
        assertEquals("( Absorption 1.0 0 " + time + " -43.508333 147.254167 -1 0 0 CTD P 3 )",
            abs.get(0));
        assertEquals(4, abs.size());
    }
}
