/*
 * Builds a small shapefile by hand and checks what ESRIShapeReader reads back from it. The file
 * holds a 100-byte header and three records: a point, a two-part polyline and a PolygonZ ring. The
 * test also checks that isValid refuses a text file and null.
 */
package au.jalrara.dmpl.geom.readers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.jalrara.dmpl.geom.GeoPolyline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ESRIShapeReaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * A record of content: shape type, then for parts a bounding box, part and point counts, part
     * starts and points.
     */
    private static byte[] record(int number, int type, int[] parts, double... xy)
    {
        // Content size in bytes. A point is the 4-byte type plus its coordinates, e.g. 4 + 8 * 2 =
        // 20. A shape with parts adds a 32-byte box and two 4-byte counts, 44 bytes in all, plus 4
        // bytes per part start.
        int size = parts == null ? 4 + 8 * xy.length : 44 + 4 * parts.length + 8 * xy.length;
        ByteBuffer b = ByteBuffer.allocate(8 + size);
        // The record number and the length in 16-bit words are big-endian; the switch to
        // little-endian holds for every later put, from the shape type on.
        b.putInt(number).putInt(size / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(type);
        if (parts != null)
        {
            // The bounding box is skipped and left as zeros.
            b.position(b.position() + 32);
            b.putInt(parts.length).putInt(xy.length / 2);
            for (int p : parts)
            {
                b.putInt(p);
            }
        }
        for (double v : xy)
        {
            b.putDouble(v);
        }
        return b.array();
    }

    /** Points, the parts of a polyline and a PolygonZ's ring are read; other files are refused. */
    @Test
    public void readsPointsLinesAndPolygons() throws IOException
    {
        byte[][] records = {
            record(1, 1, null, 147.5, -42.5),
            record(2, 3, new int[] { 0, 2 }, 140, -40, 141, -41, 150, -50, 151, -51, 152, -52),
            record(3, 15, new int[] { 0 }, 0, 0, 1, 0, 1, 1, 0, 0),
        };
        // Here 100 + 28 + 140 + 120 = 388 bytes, which is stored at offset 24 as 194 words.
        int length = 100 + Arrays.stream(records).mapToInt(r -> r.length).sum();
        ByteBuffer header = ByteBuffer.allocate(100);
        // File code and length are big-endian; version 1000 at offset 28 and shape type 3 at
        // offset 32 are little-endian.
        header.putInt(9994).putInt(24, length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 3);
        File shp = tmp_.newFile("small.shp");
        try (FileOutputStream out = new FileOutputStream(shp))
        {
            out.write(header.array());
            for (byte[] r : records)
            {
                out.write(r);
            }
        }

        assertTrue(ESRIShapeReader.isValid(shp.getPath()));
        ShapeManager shapes = new ESRIShapeReader(shp.getPath());
        assertEquals(1, shapes.getPoints().numberPoints());
        assertEquals(-42.5, shapes.getPoints().getPoint(0).y, 0);
        assertEquals(2, shapes.getPolylines().numberPolylines());
        GeoPolyline second = shapes.getPolylines().getPolyline(1);
        assertEquals(3, second.npoints);
        // Part starts 0 and 2 split the five points, so the second polyline holds the last three;
        // only its first npoints entries are compared.
        assertArrayEquals(new double[] { 150, 151, 152 }, Arrays.copyOf(second.xpoints, 3), 0);
        assertEquals(1, shapes.getPolygons().numberPolygons());
        // The ring's four points close on themselves, ending where they began at (0, 0).
        assertEquals(4, shapes.getPolygons().getPolygon(0).npoints);

        File text = tmp_.newFile("lines.sff");
        java.nio.file.Files.write(text.toPath(), "POINT (147 -42)\n".getBytes("US-ASCII"));
        assertFalse(ESRIShapeReader.isValid(text.getPath()));
        assertFalse(ESRIShapeReader.isValid(null));
    }
}
