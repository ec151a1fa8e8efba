package au.jalrara.dmpl.geom.readers;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolygon;
import au.jalrara.dmpl.geom.GeoPolygonSet;
import au.jalrara.dmpl.geom.GeoPolyline;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reader for the main file (<code>.shp</code>) of an ESRI shapefile. Points, multipoints,
 * polylines and polygons are read, including their Z and M variants (whose extra values are
 * skipped); each part of a polyline becomes a line and each ring of a polygon a polygon.
 * The whole file is read by the constructor.
 */
public class ESRIShapeReader extends ShapeManager
{
    /** Logger. */
    private static final Logger log__ = Logger.getLogger(ESRIShapeReader.class.getName());

    /** The file code that starts every shapefile. */
    private static final int FILE_CODE__ = 9994;

    /** The shapefile version. */
    private static final int VERSION__ = 1000;

    /** The length of the file header in bytes. */
    private static final int HEADER__ = 100;

    /**
     * Tell whether a file starts like a shapefile.
     *
     * @param path the file's path
     * @return true if the file holds a shapefile header
     */
    public static boolean isValid(String path)
    {
        if (path == null)
        {
            return false;
        }
        try (InputStream in = new FileInputStream(path))
        {
            byte[] header = new byte[HEADER__];
            // A file shorter than 100 bytes makes readFully throw EOFException, which is an
            // IOException, so the file is reported invalid.
            new DataInputStream(in).readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header);
            // The header mixes byte orders: the file code at byte 0 is big-endian, which is the
            // buffer's default, and the version at byte 28 is little-endian.
            return b.getInt(0) == FILE_CODE__
                && b.order(ByteOrder.LITTLE_ENDIAN).getInt(28) == VERSION__;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Read a shapefile.
     *
     * @param path the path of the <code>.shp</code> file
     * @throws IOException if the file can't be read or is not a shapefile
     */
    public ESRIShapeReader(String path) throws IOException
    {
        // A null path or a file without a shapefile header fails here, before the file is read in
        // full.
        if (!isValid(path))
        {
            throw new IOException(path + " is not an ESRI shape file");
        }
        // The whole file is held in memory and addressed by int offsets.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()));
        List<GeoPolygon> rings = new ArrayList<GeoPolygon>();
        int pos = HEADER__;
        int records = 0;
        // Each record starts with an 8-byte big-endian header holding the record number and then
        // the content length. Fewer than 8 trailing bytes are ignored.
        while (pos + 8 <= b.limit())
        {
            b.order(ByteOrder.BIG_ENDIAN);
            // The length is counted in 16-bit words, so a field of 10 means 20 bytes of content.
            int length = 2 * b.getInt(pos + 4);
            int start = pos + 8;
            // The content must hold at least the 4-byte shape type and end inside the file. Any
            // bad record fails the whole read.
            if (length < 4 || start + length > b.limit())
            {
                throw new IOException(path + ": bad record length at byte " + pos);
            }
            // Content fields are little-endian, and the order is set back to big-endian at the top
            // of each pass for the next header.
            b.order(ByteOrder.LITTLE_ENDIAN);
            readRecord(b, start, rings);
            pos = start + length;
            records++;
        }
        // Rings are gathered in a list and stored once, after every record has been read.
        polygons_ = new GeoPolygonSet(rings.toArray(new GeoPolygon[0]));
        log__.fine("Read " + records + " shapes from " + path);
    }

    /**
     * Read one record's shape.
     *
     * @param b the file, little-endian
     * @param at the start of the record's content
     * @param rings the list the polygon rings are added to
     */
    private void readRecord(ByteBuffer b, int at, List<GeoPolygon> rings)
    {
        // Z and M variants (11, 13, 15, 18 and 21, 23, 25, 28) keep x and y where the plain
        // types have them; multipatches (31) are not drawn.
        int raw = b.getInt(at);
        // raw % 10 maps 11 and 21 to 1, 13 and 23 to 3, 15 and 25 to 5, and 18 and 28 to 8. Type
        // 31 would also map to 1, so it is sent to the default case first.
        int type = raw == 31 ? 0 : raw % 10;
        switch (type)
        {
        case 1:
            // The content of a point is its type, then x at offset 4 and y at offset 12.
            points_.add(new GeoPoint(b.getDouble(at + 4), b.getDouble(at + 12)));
            break;
        case 8:
        {
            // A multipoint has a 32-byte box at offset 4, its count at 36 and its x,y pairs from
            // 40. Any Z or M values come after the pairs and are not read.
            int n = b.getInt(at + 36);
            for (int i = 0; i < n; i++)
            {
                int p = at + 40 + 16 * i;
                points_.add(new GeoPoint(b.getDouble(p), b.getDouble(p + 8)));
            }
            break;
        }
        case 3:
        case 5:
        {
            // The box is at offset 4, the part count at 36 and the point count at 40. Part start
            // indices follow, then every x,y pair. With 2 parts the pairs start at offset 52.
            int nparts = b.getInt(at + 36);
            int npoints = b.getInt(at + 40);
            int xy = at + 44 + 4 * nparts;
            for (int part = 0; part < nparts; part++)
            {
                int first = b.getInt(at + 44 + 4 * part);
                // A part ends where the next one begins, and the last part ends at the total point
                // count.
                int end = part + 1 < nparts ? b.getInt(at + 48 + 4 * part) : npoints;
                int n = end - first;
                double[] xs = new double[n];
                double[] ys = new double[n];
                for (int i = 0; i < n; i++)
                {
                    // first indexes the record's whole point array, and each pair takes 16 bytes.
                    int p = xy + 16 * (first + i);
                    xs[i] = b.getDouble(p);
                    ys[i] = b.getDouble(p + 8);
                }
                if (type == 3)
                {
                    lines_.add(new GeoPolyline(xs, ys, n));
                }
                else
                {
                    // Each ring, hole or outer, becomes its own polygon.
                    rings.add(new GeoPolygon(xs, ys, n));
                }
            }
            break;
        }
        default:
            // Null shapes and multipatches have nothing to draw.
            break;
        }
    }
}
