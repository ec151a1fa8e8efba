package au.jalrara.dmpl.geom.readers;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolygon;
import au.jalrara.dmpl.geom.GeoPolygonSet;
import au.jalrara.dmpl.geom.GeoPolyline;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Reader for a simple feature file (<code>.sff</code>): a text file holding one geometry per line
 * in well-known text, longitude before latitude. Blank lines and lines starting with
 * <code>#</code> are skipped. The geometries read are
 * <pre>
 *   POINT (lon lat)
 *   LINESTRING (lon lat, lon lat, ...)
 *   POLYGON ((lon lat, lon lat, ...), (hole ...), ...)
 * </pre>
 * Each ring of a polygon becomes a polygon. The whole file is read by the constructor.
 */
public class SFFReader extends ShapeManager
{
    /** Logger. */
    private static final Logger log__ = Logger.getLogger(SFFReader.class.getName());

    /**
     * Tell whether a file's first geometry line is a geometry this reader knows.
     *
     * @param path the file's path
     * @return true if the file looks like a simple feature file
     */
    public static boolean isValid(String path)
    {
        // A null path is not a file, so it is rejected before any reader is opened.
        if (path == null)
        {
            return false;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(path)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                // Only the first line that is neither blank nor a comment decides. Later lines are
                // never checked, so a file can pass here and still fail in the constructor.
                return keyword(line) != null;
            }
        }
        catch (IOException e)
        {
            // An unreadable file is not valid.
        }
        return false;
    }

    /**
     * Read a simple feature file.
     *
     * @param path the file's path
     * @throws IOException if the file can't be read or holds a line that is not a geometry
     */
    public SFFReader(String path) throws IOException
    {
        // The rings are gathered first and put into one GeoPolygonSet at the end. An empty file
        // therefore gives an empty set.
        List<GeoPolygon> rings = new ArrayList<GeoPolygon>();
        int lineNumber = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(path)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                // This is counted before blank and comment lines are skipped, so error messages
                // give the line's number in the file. The logged count includes those lines too.
                lineNumber++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                String key = keyword(line);
                if (key == null)
                {
                    throw new IOException(path + ":" + lineNumber + ": not a geometry: " + line);
                }
                String body = line.substring(key.length()).trim();
                try
                {
                    if (key.equals("POINT"))
                    {
                        // A POINT is read as a one-vertex ring. Any pairs after the first are
                        // ignored.
                        GeoPolyline p = readRing(stripParentheses(body));
                        points_.add(new GeoPoint(p.xpoints[0], p.ypoints[0]));
                    }
                    else if (key.equals("LINESTRING"))
                    {
                        lines_.add(readRing(stripParentheses(body)));
                    }
                    else
                    {
                        // For "((0 0, 4 0, 4 4), (1 1, 2 1, 2 2))", the outer strip leaves "(0 0,
                        // 4 0, 4 4), (1 1, 2 1, 2 2)". This split gives "(0 0, 4 0, 4 4" and "1 1,
                        // 2 1, 2 2)", and each loses its one remaining parenthesis below.
                        for (String ring : stripParentheses(body).split("\\)\\s*,\\s*\\("))
                        {
                            GeoPolyline r = readRing(stripParentheses(ring.trim()));
                            rings.add(new GeoPolygon(r.xpoints, r.ypoints, r.npoints));
                        }
                    }
                }
                catch (RuntimeException e)
                {
                    // NumberFormatException (an empty or non-numeric value) and
                    // ArrayIndexOutOfBoundsException (a pair with one number) both end up here.
                    // They are rethrown with the file name and line number.
                    throw new IOException(path + ":" + lineNumber + ": bad " + key + ": " + line, e);
                }
            }
        }
        // This is only reached once every line has been read. A bad line throws before polygons_
        // is set.
        polygons_ = new GeoPolygonSet(rings.toArray(new GeoPolygon[0]));
        log__.fine("Read " + lineNumber + " lines from " + path);
    }

    /**
     * @param line a trimmed line
     * @return the geometry keyword the line starts with, upper case, or null
     */
    private static String keyword(String line)
    {
        // Locale.ROOT keeps the keyword match from depending on the default locale, where
        // upper-casing "i" may not give "I". Keywords match in any case.
        String upper = line.toUpperCase(Locale.ROOT);
        for (String key : new String[] { "POINT", "LINESTRING", "POLYGON" })
        {
            // An opening parenthesis must follow the keyword. So "POINT EMPTY", "POINTZ (...)" and
            // "POINTS" all give null.
            if (upper.startsWith(key) && upper.substring(key.length()).trim().startsWith("("))
            {
                return key;
            }
        }
        return null;
    }

    /**
     * @param text text with one pair of outer parentheses, possibly with spaces outside them
     * @return the text inside them
     */
    private static String stripParentheses(String text)
    {
        text = text.trim();
        // Each side is removed only if present. This is what lets the halves split off for polygon
        // rings lose just their one parenthesis.
        int start = text.startsWith("(") ? 1 : 0;
        int end = text.endsWith(")") ? text.length() - 1 : text.length();
        return text.substring(start, end).trim();
    }

    /**
     * @param text comma-separated "lon lat" pairs
     * @return the vertices as a polyline
     */
    private static GeoPolyline readRing(String text)
    {
        GeoPolyline line = new GeoPolyline();
        // An empty text still yields one empty pair, which fails to parse. An empty geometry is
        // therefore an error, not an empty ring.
        for (String pair : text.split(","))
        {
            // Runs of spaces between the numbers are accepted. Values beyond the second, such as a
            // height, are ignored.
            String[] xy = pair.trim().split("\\s+");
            line.addPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
        }
        return line;
    }
}
