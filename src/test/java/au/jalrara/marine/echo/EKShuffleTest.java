/*
 * Runs the static rewrite methods of EKShuffle and EK80Shuffle on small EK60 and EK80 raw files
 * made by RawFiles in a temporary folder. The output is read back record by record with records(),
 * then compared by bytes, record counts, channels, ping times and configuration values.
 */
package au.jalrara.marine.echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import au.jalrara.marine.echo.data.es60.ES60CON;
import au.jalrara.marine.echo.data.es60.ES60File;
import au.jalrara.marine.echo.data.es60.ES60RAW0;
import au.jalrara.marine.echo.data.es60.ES60Record;
import au.jalrara.marine.echo.data.es60.ES80Configuration;
import au.jalrara.marine.echo.data.es60.RawFiles;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** Drives the rewrite code that the EKShuffle and EK80Shuffle windows call. */
public class EKShuffleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads records until read() throws EOFException, the only way out of the loop; the file is
     * closed on that path.
     */
    private static List<ES60Record> records(File file) throws Exception {
        ES60File f = new ES60File(file);
        List<ES60Record> list = new ArrayList<>();
        try {
            for (;;) list.add(f.read());
        } catch (EOFException end) {
            f.close();
        }
        return list;
    }

    /** All channels unchanged give a byte-identical copy; one channel split by time is renumbered. */
    @Test
    public void extractsAndSplitsEK60Channels() throws Exception {
        File in = RawFiles.ek60(tmp.newFile("a.raw"));
        File out = tmp.newFolder("out");
        ES60File f = new ES60File(in);
        f.open();
        // Passing every channel, single-element zero arrays and both limits zero must reproduce
        // the input byte for byte.
        EKShuffle.rewrite(in, new File(out, "a.raw"), f.getConfig().getChannels(), new float[1], new float[1], 0, 0,
            null);
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(new File(out, "a.raw").toPath()));

        File two = RawFiles.twoChannels(tmp.newFile("b.raw"));
        ES60File b = new ES60File(two);
        b.open();
        // Only the second of the two channels is kept, so the configuration read back lists only B
        // and the kept pings carry channel 1.
        ES60CON.Transducer[] only = {b.getConfig().getChannels()[1]};
        // With 2000 as the first per-channel value and 1000 as the last limit, output is split
        // over two files. The first holds four records. The second holds the pings at T0 + 2000
        // and T0 + 3500 ms.
        EKShuffle.rewrite(two, new File(out, "b.raw"), only, new float[] {2000}, new float[1], 0, 1000, null);
        List<ES60Record> first = records(new File(out, "b.raw"));
        List<ES60Record> second = records(new File(out, "D20200315-T123521.raw"));
        // the ping that passes the time limit closes its file
        assertEquals(4, first.size());
        assertEquals("B", Arrays.toString(((ES60CON) first.get(0)).getChannels()).replaceAll("[\\[\\]]", ""));
        assertEquals(1, ((ES60RAW0) first.get(2)).getChannel());
        assertEquals(2000f, ((ES60RAW0) first.get(2)).getTransmitPower(), 0);
        assertEquals(2, second.size());
        assertEquals(RawFiles.T0 + 2000, second.get(0).getTime().getTime());
        assertEquals(RawFiles.T0 + 3500, second.get(1).getTime().getTime());

        // The same channel with 500 and a zero last limit writes a single file of two records.
        EKShuffle.rewrite(two, new File(out, "c.raw"), only, new float[] {500}, new float[1], 0, 0, null);
        assertEquals(2, records(new File(out, "c.raw")).size());
    }

    /**
     * An EK80 file rewritten with all its channels reads back; the records after the configuration are unchanged.
     * An edited configuration is written even when the channels stay as they were.
     */
    @Test
    public void rewritesEK80File() throws Exception {
        File in = RawFiles.ek80(tmp.newFile("a.raw"));
        File out = new File(tmp.newFolder("out"), "a.raw");
        // The first record of an EK80 file is its XML configuration, read here to supply both the
        // channel list and the configuration to write.
        ES80Configuration con = (ES80Configuration) new ES60File(in).read();
        EK80Shuffle.rewrite(in, out, con.getChannels(), new ES80Configuration[] {con}, false, new int[1], new int[1],
            new boolean[1], 0, 0, null);
        List<ES60Record> back = records(out);
        assertEquals(5, back.size());
        assertArrayEquals(con.getChannels(), ((ES80Configuration) back.get(0)).getChannels());
        byte[] a = Files.readAllBytes(in.toPath());
        byte[] b = Files.readAllBytes(out.toPath());
        // The check treats the length difference as coming from the configuration record alone, so
        // the second record starts in the input at its output offset plus that difference. For
        // example, if the copy were 40 bytes shorter, the input's record would start 40 bytes
        // later.
        long headA = back.get(1).getFilePointer() + a.length - b.length;
        assertArrayEquals(Arrays.copyOfRange(a, (int) headA, a.length),
            Arrays.copyOfRange(b, (int) back.get(1).getFilePointer(), b.length));

        // the copy's configuration is indented, as the sounder writes it
        String id = con.getChannels()[0];
        ((Element) con.getChannel(id).getElementsByTagName("Transducer").item(0)).setAttribute("Gain", "24;24.5;25");
        // The edited gain list is written from out, the first copy, with the true flag. Reading
        // back the gain for 0.001024 gives 24.5, the middle entry of the edited list, showing the
        // edit reached the file.
        File edited = new File(tmp.getRoot(), "edited.raw");
        EK80Shuffle.rewrite(out, edited, con.getChannels(), new ES80Configuration[] {con}, true, new int[1],
            new int[1], new boolean[1], 0, 0, null);
        assertEquals(24.5, ((ES80Configuration) records(edited).get(0)).getGain(id, 0.001024), 0);
    }
}
