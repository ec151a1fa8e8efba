/*
 * Checks that one scene can load both an ESRI shapefile and a MIF file through their separate
 * loaders, and that both lines are painted. The test builds a one-record polyline shapefile byte
 * by byte and writes a MIF/MID pair with a blue pen. It merges the two loaders' scene properties,
 * loads them into a zoomed view and counts each line's colour.
 */
package au.jalrara.marine.dataview.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.jalrara.marine.dataview.DataView;
import au.jalrara.marine.dataview.Views;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShapeLoaderTest
{
    @Rule
    public TemporaryFolder tmp_ = new TemporaryFolder();

    /**
     * DataView's Shapes and MIFs tabs draw the polyline of an ESRI .shp file and of a .mif file
     * loaded from one scene.
     */
    @Test
    public void showsShapeAndMifLines() throws Exception
    {
        // One polyline record: header, shape type 3, box, one part of two points
        ByteBuffer shape = ByteBuffer.allocate(100 + 8 + 80);
        // File header: code 9994 big-endian, and file length 94 in 16-bit words (188 bytes = 100
        // header + 8 record header + 80 content). Then come version 1000 and shape type 3
        // (polyline), little-endian.
        shape.putInt(9994).putInt(24, 94).order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 3);
        // Record header, big-endian: record number 1, and content length 40 words, the 80 bytes
        // from offset 108.
        shape.order(ByteOrder.BIG_ENDIAN).putInt(100, 1).putInt(104, 40).order(ByteOrder.LITTLE_ENDIAN);
        shape.position(108);
        // Record content starts with shape type 3; the bounding box at bytes 112 to 143 is skipped
        // and left as zeros.
        shape.putInt(3).position(144);
        // One part, starting at point 0, of two points given as x then y: (141, -40) and (151,
        // -45).
        shape.putInt(1).putInt(2).putInt(0).putDouble(141).putDouble(-40).putDouble(151).putDouble(-45);
        File shp = tmp_.newFile("cable.shp");
        Files.write(shp.toPath(), shape.array());
        File mif = tmp_.newFile("zone.mif");
        Files.write(mif.toPath(), ("Version 300\nColumns 1\n  name Char(20)\nData\n\n"
            + "Pline 2\n141 -45\n151 -40\n    Pen (2,2,255)\n").getBytes("US-ASCII"));
        Files.write(tmp_.newFile("zone.mid").toPath(), "\"zone\"\n".getBytes("US-ASCII"));

        // Merging the two loaders' scene properties lets a single load feed both loaders.
        Properties scene = Views.scene(ShapeLoader.class, "cable.shp", "path", shp.getPath());
        scene.putAll(Views.scene(MIFLoader.class, "zone.mif", "path", mif.getPath()));

        DataView view = Views.start();
        try
        {
            Views.play(view, "0 zoom -38 -46 140 154\n");
            Views.load(view, scene);
            assertEquals(1, Views.dataSetCount(Views.loader(view, ShapeLoader.class)));
            assertEquals(1, Views.dataSetCount(Views.loader(view, MIFLoader.class)));
            BufferedImage map = Views.paint(view);
            // A line counts as drawn when over 50 pixels have its colour.
            assertTrue("shape line", Views.count(map, 0x800080) > 50);
            assertTrue("MIF line", Views.count(map, 0x0000ff) > 50);
        }
        finally
        {
            Views.close(view);
        }
    }
}
