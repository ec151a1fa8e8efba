package au.jalrara.dmpl.coast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Reader for a tiled coastline file (<code>.cst</code>). The world is cut into tiles; each tile
 * holds the closed land and lake polygons that lie within it, so that a tile can be drawn (and
 * filled) on its own and tiles outside the visible area can be skipped.
 *
 * <p>The file is binary, big-endian (as written by {@link java.io.DataOutputStream}):</p>
 * <pre>
 *   byte[4]  magic "CST1"
 *   int      number of tiles
 *   for each tile:
 *     short  west, south, east, north   bounds of the tile in hundredths of a degree
 *     int    number of polygons
 *     for each polygon:
 *       byte   kind: 1 = land, 2 = lake
 *       int    number of vertices n (the polygon is closed implicitly, last to first)
 *       n x (short lon, short lat)      vertices in hundredths of a degree, -18000..18000, -9000..9000
 * </pre>
 * <p>Polygons are listed in drawing order: an island in a lake follows the lake, so filling each
 * polygon in its kind's colour in file order paints the right picture. Longitudes of every tile lie
 * within -180..180.</p>
 *
 * <p>The shipped <code>coast/world.cst</code> was made once from the low resolution GSHHG
 * shorelines (polygons smaller than 500 km<sup>2</sup> left out), in 10 degree tiles.</p>
 */
public class MultiTileCoastlineReader
{
    /** Polygon kind: lake (land is 1). */
    static final int LAKE = 2;

    /** Logger. */
    private static final Logger log__ = Logger.getLogger(MultiTileCoastlineReader.class.getName());

    /** The file's magic number. */
    private static final byte[] MAGIC__ = { 'C', 'S', 'T', '1' };

    /** The tiles read by the last successful open, or none. */
    private Tile[] tiles_ = new Tile[0];

    /** Create a reader with no tiles; {@link #open(String)} reads a file. */
    public MultiTileCoastlineReader()
    {
    }

    /**
     * Read all tiles of a coastline file.
     *
     * @param path the file's path
     * @throws IOException if the file is missing or unreadable, or is not a coastline file
     */
    public void open(String path) throws IOException
    {
        try (DataInputStream in =
                 new DataInputStream(new BufferedInputStream(new FileInputStream(path))))
        {
            byte[] magic = new byte[4];
            // A file shorter than four bytes raises EOFException, which is reported below as
            // truncated.
            in.readFully(magic);
            for (int i = 0; i < MAGIC__.length; i++)
            {
                if (magic[i] != MAGIC__[i])
                {
                    throw new IOException(path + " is not a coastline file");
                }
            }
            int ntiles = in.readInt();
            // A negative count is rejected before it reaches the array size, which would otherwise
            // throw a runtime exception rather than an IOException.
            if (ntiles < 0)
            {
                throw new IOException(path + ": bad tile count " + ntiles);
            }
            Tile[] tiles = new Tile[ntiles];
            for (int t = 0; t < ntiles; t++)
            {
                tiles[t] = readTile(in, path);
            }
            // The tiles are replaced only after every tile has been read, so a failed open keeps
            // the tiles of the previous one.
            tiles_ = tiles;
            log__.fine("Read " + ntiles + " coastline tiles from " + path);
        }
        catch (EOFException eof)
        {
            // An end of file anywhere in the tiles is reported as truncation, with the original
            // exception kept as the cause.
            throw new IOException(path + ": coastline file is truncated", eof);
        }
    }

    /**
     * @return the tiles read by the last {@link #open(String)}
     */
    Tile[] getTiles()
    {
        // This returns the reader's own array, not a copy.
        return tiles_;
    }

    /**
     * Read one tile.
     *
     * @param in the stream, positioned at the tile
     * @param path the file's path for messages
     * @return the tile
     * @throws IOException on a read error or bad counts
     */
    private static Tile readTile(DataInputStream in, String path) throws IOException
    {
        // Bounds are read in file order: west, south, east, north. Hundredths fit a short for all
        // of ±180; 17950 gives 179.5.
        double west = in.readShort() / 100.0;
        double south = in.readShort() / 100.0;
        double east = in.readShort() / 100.0;
        double north = in.readShort() / 100.0;
        int npolys = in.readInt();
        if (npolys < 0)
        {
            throw new IOException(path + ": bad polygon count " + npolys);
        }
        Tile tile = new Tile(west, south, east, north, npolys);
        for (int p = 0; p < npolys; p++)
        {
            // The kind is stored unchecked, and anything other than LAKE is filled as land.
            tile.kinds_[p] = in.readByte();
            int n = in.readInt();
            // A negative count is rejected before it sizes the arrays. Zero is allowed and gives
            // an empty polygon.
            if (n < 0)
            {
                throw new IOException(path + ": bad vertex count " + n);
            }
            double[] lons = new double[n];
            double[] lats = new double[n];
            for (int i = 0; i < n; i++)
            {
                // Each vertex is stored as longitude then latitude, interleaved.
                lons[i] = in.readShort() / 100.0;
                lats[i] = in.readShort() / 100.0;
            }
            tile.lons_[p] = lons;
            tile.lats_[p] = lats;
        }
        return tile;
    }

    /** One tile: its bounds and its polygons in drawing order. */
    static final class Tile
    {
        /** The bounds in degrees. */
        final double west_, south_, east_, north_;

        /** The kind of each polygon, 1 for land or {@link #LAKE}. */
        final byte[] kinds_;

        /** The longitudes of each polygon's vertices. */
        final double[][] lons_;

        /** The latitudes of each polygon's vertices. */
        final double[][] lats_;

        /**
         * Create a tile with room for its polygons.
         *
         * @param west the western bound
         * @param south the southern bound
         * @param east the eastern bound
         * @param north the northern bound
         * @param npolys the number of polygons
         */
        Tile(double west, double south, double east, double north, int npolys)
        {
            west_ = west;
            south_ = south;
            east_ = east;
            north_ = north;
            // The arrays are sized for every polygon here and filled by readTile.
            kinds_ = new byte[npolys];
            lons_ = new double[npolys][];
            lats_ = new double[npolys][];
        }
    }
}
