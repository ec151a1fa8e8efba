/*
 * Tests the reader of tiled coastline files. One test writes a small file by hand and checks the
 * tiles read back; the other checks that each of three kinds of bad input makes open raise
 * IOException.
 */
package au.jalrara.dmpl.coast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiTileCoastlineReaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /** A tile with a land square and a lake inside it is read back in degrees, in file order. */
    @Test
    public void readsTilesOfLandAndLakes() throws IOException
    {
        File f = tmp_.newFile("small.cst");
        // The layout written is the magic "CST1" and a tile count. The tile follows: its four
        // bounds as shorts, a polygon count, then for each polygon a kind byte, a point count and
        // that many longitude, latitude short pairs.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
        {
            out.writeBytes("CST1");
            out.writeInt(1);
            // Shorts are hundredths of a degree: the asserts below expect 14000 to come back as
            // west 140.0 and -4000 as north -40.0.
            out.writeShort(14000); out.writeShort(-5000); out.writeShort(15000); out.writeShort(-4000);
            out.writeInt(2);
            out.writeByte(1); // land
            out.writeInt(4);
            for (int[] p : new int[][] { { 14100, -4900 }, { 14900, -4900 }, { 14900, -4100 }, { 14100, -4100 } })
            {
                out.writeShort(p[0]);
                out.writeShort(p[1]);
            }
            out.writeByte(MultiTileCoastlineReader.LAKE);
            out.writeInt(3);
            for (int[] p : new int[][] { { 14450, -4550 }, { 14550, -4550 }, { 14500, -4450 } })
            {
                out.writeShort(p[0]);
                out.writeShort(p[1]);
            }
        }
        MultiTileCoastlineReader reader = new MultiTileCoastlineReader();
        reader.open(f.getPath());
        MultiTileCoastlineReader.Tile[] tiles = reader.getTiles();
        assertEquals(1, tiles.length);
        MultiTileCoastlineReader.Tile t = tiles[0];
        assertEquals(140.0, t.west_, 1e-9);
        assertEquals(-40.0, t.north_, 1e-9);
        assertArrayEquals(new byte[] { 1, MultiTileCoastlineReader.LAKE }, t.kinds_);
        // Likewise 14100 and 14900 become the square's longitudes 141 and 149, and the lake's
        // -4550 and -4450 become latitudes -45.5 and -44.5.
        assertArrayEquals(new double[] { 141, 149, 149, 141 }, t.lons_[0], 1e-9);
        assertArrayEquals(new double[] { -45.5, -45.5, -44.5 }, t.lats_[1], 1e-9);
    }

    /** A missing file, a file of another kind and a cut-off file all raise IOException. */
    @Test
    public void refusesWhatIsNotACoastFile() throws IOException
    {
        File other = tmp_.newFile("other.cst");
        try (FileOutputStream out = new FileOutputStream(other))
        {
            out.write("not a coast".getBytes("US-ASCII"));
        }
        File cut = tmp_.newFile("cut.cst");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(cut)))
        {
            out.writeBytes("CST1");
            // The header promises three tiles but the file ends here, so reading must fail partway
            // through.
            out.writeInt(3);
        }
        String[] paths = { new File(tmp_.getRoot(), "missing.cst").getPath(), other.getPath(), cut.getPath() };
        for (String path : paths)
        {
            try
            {
                new MultiTileCoastlineReader().open(path);
                // Reached only if open returns normally, which fails the test for any of these
                // paths.
                fail("opened " + path);
            }
            catch (IOException expected)
            {
                // expected
            }
        }
    }
}
