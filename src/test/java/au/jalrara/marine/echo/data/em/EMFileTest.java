package au.jalrara.marine.echo.data.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import au.jalrara.marine.test.Mains;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EMFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Appends one big-endian .all record: length word, 16 byte header (STX, type, model 300,
     * 2010-03-15, time, ping count, serial) and body.
     */
    public static void record(DataOutputStream out, char type, int count, int millis, byte[] body)
        throws IOException {
        out.writeInt(16 + body.length);
        out.writeByte(2);
        out.writeByte(type);
        out.writeShort(300);
        out.writeInt(20100315);
        out.writeInt(millis);
        out.writeShort(count);
        out.writeShort(1);
        out.write(body);
    }

    /**
     * The body of a position record: latitude and longitude, then an empty input sentence.
     */
    public static byte[] position(double lat, double lon) {
        return ByteBuffer.allocate(20).putInt((int) (lat * 2e7)).putInt((int) (lon * 1e7)).array();
    }

    /** Dumps each record with its type and time; with no file a browsing window opens. */
    @Test
    public void dumpsRecordsAndOpensTheBrowser() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        record(out, 'R', 0, 0, new byte[32]);
        record(out, 'D', 1, 61000, new byte[16]);
        File all = tmp.newFile("0001_raw.all");
        Files.write(all.toPath(), bytes.toByteArray());

        Mains.Result r = Mains.run(null, null, 30, EMFile.class.getName(), all.getPath());
        assertEquals(0, r.code);
        assertEquals(all.getPath() + "\n82 2010-03-15 00:00:00,82\n68 2010-03-15 00:01:01,68\n",
            r.out);

        r = Mains.run(null, null, 6, EMFile.class.getName());
        assertEquals("window still open", -1, r.code);
        assertFalse(r.err, r.err.contains("Exception"));
    }

    /** An extended XYZ ping (MB59) holds its heading after 16 leading bytes, as its other fields. */
    @Test
    public void readsTheHeadingOfAnExtendedPing() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 36 byte header with no beams and the end bytes; heading 90.00 degrees
        record(new DataOutputStream(bytes), (char) 0xe3, 1, 0,
            ByteBuffer.allocate(40).putShort(16, (short) 9000).array());
        EMRecord ping = EMRecord.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
            new EMFile(null));
        assertEquals(90.0, ((EMXYZ) ping).getHeading(), 1e-9);
    }
}
