/*
 * Parses plain-text swath summary files into a closed rectangle covering the data's longitude and
 * latitude limits. Each summary also keeps its start and end track points, track length, channel
 * counts, settings and raw text. The static getInfo overloads walk a single file, a ".mb-1" list
 * or a directory tree and build one instance per summary, optionally keeping only those that pass
 * overlaps for bounds, time window and keywords. merge folds two summaries into one that spans
 * both, and write prints a summary using the labels the file constructor looks for. getDetailLine
 * finds a navigation file beside the data and reads it on a background thread into the inner
 * TrackLine, replacing the two-point start/end line and resetting the cached length. Display is a
 * Swing panel that shows the name and raw text of whichever summary or TrackLine it receives.
 */
package au.jalrara.marine.echo.data;

import au.jalrara.dmpl.geom.GeoBounds;
import au.jalrara.dmpl.geom.GeoExtent;
import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.geom.GeoRectangle;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.DataListener;
import au.jalrara.marine.util.TrackPoint;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SwathInfo
    extends GeoPolyline
    implements Comparable<SwathInfo>
{
    private static final long     serialVersionUID = 1L;
    protected static final Logger log = Logger.getLogger(SwathInfo.class.getName());
    
    /**
     * Summary file this instance was read from. It is null for instances built from track points
     * until write adopts a target. getName and getDetailLine depend on it.
     */
    protected transient File file_;
    /**
     * Raw text of the summary, untrimmed lines joined with newlines. Display shows it and keyword
     * filtering searches it. It stays null for instances built from track points.
     */
    protected transient String contents_;
    /**
     * Display label made of the parent directory name, the platform separator and the file name.
     */
    protected transient String name_;
    /**
     * First position: a "Start Position:" line, or a "Lon:" line seen before "End of Data:". Each
     * carries the most recent parsed time.
     */
    protected transient TrackPoint start_;
    /**
     * Last position: an "End Position:" line, or a "Lon:" line seen after "End of Data:".
     */
    protected transient TrackPoint end_;
    /**
     * Track polyline. It is created lazily with just the two endpoints and is replaced by the full
     * navigation track after readTrack.
     */
    protected TrackLine line_;
    /**
     * Track length in the unit the summary holds (kilometres times 1000). Zero means unknown, and
     * getTrackLength then recomputes it from line_.
     */
    protected double trackLength_;
    /**
     * Channel ids in order of first appearance, parallel to counts_. Both arrays always have the
     * same length.
     */
    protected String[] channels_;
    protected long[] counts_;
    /**
     * Setting lines kept in ascending string order by addSetting, with effective duplicates
     * dropped.
     */
    protected String[] settings_;
    
    /**
     * Collects summaries without filtering. A ".mb-1" path is read as a list of entries, each
     * resolved and scanned recursively. A regular file is parsed directly, and yields an empty
     * array when it has no extent. A directory yields every .inf, .info or .sinf file in it,
     * followed by the results of each subdirectory. The result is null when the path is none of
     * these, for example a missing entry. With processed set, an unprocessed summary is skipped
     * when its processed sibling exists.
     */
    public static SwathInfo[] getInfo
    (
        File file,
        final boolean processed
    )
        throws InterruptedException
    {
        SwathInfo retval[] = null;
        // Thread.interrupted clears the flag and cancels a long scan at every recursion level, not
        // just at the top call.
        if( Thread.interrupted() )
        {
            throw new InterruptedException();
        }
        
        if( file.getName().endsWith(".mb-1") )
        {
            ArrayList<SwathInfo> info = new ArrayList<SwathInfo>();
            try {
                BufferedReader list = new BufferedReader(new FileReader(file));
                String line;
                while( (line = list.readLine()) != null )
                {
                    // Lines starting with "$" or "#" and blank lines carry no entry.
                    if( line.startsWith("$") || line.startsWith("#") || "".equals(line.trim()) )
                    {
                        // do nothing
                    } else
                    {
                        String fields[];
                        // A quoted first field may hold spaces. For `"a b.all" 56`, substring from
                        // the closing quote gives "\" 56", which splits into ["\"", "56"].
                        // fields[0] then becomes the quoted text "a b.all" plus anything that
                        // followed the quote in that token.
                        if( line.startsWith("\"") )
                        {
                            int quote = line.lastIndexOf('"');
                            fields = line.substring(quote).split("\\s");
                            fields[0] = line.substring(1, quote) + fields[0].substring(1);
                        } else
                        {    
                            fields = line.split("\\s");
                        }
                        
                        String name = fields[0];
                        // A data entry is turned into its summary name, so "a.all 56" looks for
                        // "a.all.inf". A nested ".mb-1" list, or an entry whose second field is
                        // "-1", is used as written.
                        if( !name.endsWith(".mb-1") && (fields.length <= 1 || !"-1".equals(fields[1])) )
                        {
                            name += ".inf";
                        }
                        File infFile = new File(name);
                        // Relative entries resolve against the list's own directory, not the
                        // working directory.
                        if( !infFile.isAbsolute() )
                        {
                            infFile = new File(file.getParentFile(), name);
                        }
                        
                        // The recursive call returns null for entries that are neither list, file
                        // nor directory, so the result is checked before use.
                        SwathInfo infos[] = getInfo(infFile, processed);
                        if( infos != null )
                        {
                            for( SwathInfo inf : infos )
                            {
                                info.add(inf);
                            }
                        }
                    }                        
                }
                list.close();
            } catch( IOException ioe )
            {
                log.log(Level.INFO, "Unable to read info file "+file.getName(), ioe);
                retval = new SwathInfo[0];
            }
            // Anything gathered before a read failure is still returned, because this assignment
            // follows the catch.
            retval = info.toArray(new SwathInfo[0]);
        } else if( file.isFile() )
        {
            try
            {
                SwathInfo inf = new SwathInfo(file);
                // A summary with no limits has no points, and such files are left out.
                if( inf.npoints > 0 )
                {
                    retval = new SwathInfo[] { inf };
                } else
                {
                    retval = new SwathInfo[0];
                }
            } catch( IOException ioe )
            {
                log.log(Level.INFO, "Unable to read info file "+file.getName(), ioe);
                retval = new SwathInfo[0];
            }
        }
        // The directory branch runs after the file checks: files in this directory first, then the
        // results of each subdirectory.
        if( file.isDirectory() )
        {
            ArrayList<SwathInfo> info = new ArrayList<SwathInfo>();
            File infoFiles[] = file.listFiles(new FilenameFilter() 
            {
                public boolean accept( File dir, String name )
                {
                    if( !name.endsWith(".inf") && !name.endsWith(".info") && !name.endsWith(".sinf") )
                    {
                        return false;
                    }
                    return true;
                }
            });
            if( infoFiles != null )
            {
                for( int i = 0; i < infoFiles.length; i++ )
                {
                    try
                    {
                        boolean include = true;
                        // The processed sibling is found by inserting "p" before the
                        // second-to-last dot. For "x.all.inf", dot is 5 and dot2 is 1, giving
                        // "xp.all.inf". Names with only one dot, where dot2 is -1, are never
                        // skipped.
                        if( processed )
                        {
                            String name = infoFiles[i].getName();
                            int dot = name.lastIndexOf('.');
                            int dot2 = name.lastIndexOf('.', dot-1);
                            if( dot2 > 0 )
                            {
                                File pfile = new File(infoFiles[i].getParentFile(), name.substring(0, dot2)+"p"+name.substring(dot2));
                                if( pfile.isFile() )
                                {
                                    // if there is a processed version of this file, skip the unprocessed one
                                    include = false;
                                }
                            }
                        }
                        if( include )
                        {
                            info.add(new SwathInfo(infoFiles[i]));
                        }
                    } catch( IOException ioe )
                    {
                        log.log(Level.INFO, "Unable to read info file "+infoFiles[i].getName(), ioe);                    
                    }
                }
            }
            File infoDirs[] = file.listFiles(new FileFilter() 
            {
                public boolean accept( File pathname )
                {
                    return pathname.isDirectory();
                }
            });
            if( infoDirs != null )
            {
                for( int i = 0; i < infoDirs.length; i++ )
                {
                    // Recursing on a directory always lands in this branch, which assigns an
                    // array, so no null check is needed here.
                    SwathInfo infos[] = getInfo(infoDirs[i], processed);
                    for( SwathInfo inf : infos )
                    {
                        info.add(inf);
                    }
                }
            }
            retval = info.toArray(new SwathInfo[0]);
        }
        return retval;
    }

    /**
     * Same as the keyword overload, with no keyword filter.
     */
    public static SwathInfo[] getInfo
    (
        File file,
        boolean processed,
        GeoRectangle bounds,
        Date start,
        Date end
    )
        throws InterruptedException
    {
        return getInfo(file, processed, bounds, start, end, null);
    }
    
    /**
     * Filtered scan. It walks the same way as the unfiltered getInfo, but keeps only summaries
     * whose extent meets bounds, whose time span meets the start and end window, and whose text
     * contains every keyword. Null filters are not applied. A plain file that fails the test
     * returns null rather than an empty array.
     */
    public static SwathInfo[] getInfo
    (
        File file,
        boolean processed,
        GeoRectangle bounds,
        Date start,
        Date end,
        String keywords
    )
        throws InterruptedException
    {
        SwathInfo retval[] = null;
        if( Thread.interrupted() )
        {
            throw new InterruptedException();
        }
        
        // A sidecar "<name>.inf" lets a whole list, directory or data path be rejected from one
        // summary before anything under it is opened. Only bounds and time are tested here, not
        // keywords.
        File metaFile = new File(file.getParentFile(), file.getName()+".inf");
        if( metaFile.isFile() )
        {
            try {
                SwathInfo candidate = new SwathInfo(metaFile);
                if( !candidate.overlaps(bounds, start, end) )
                {
                    return new SwathInfo[0];
                }
            } catch( IOException ioe )
            {
                log.log(Level.INFO, "Unable to read info file "+metaFile.getName(), ioe);
            }
        }
        
        if( file.getName().endsWith(".mb-1") )
        {
            ArrayList<SwathInfo> info = new ArrayList<SwathInfo>();
            try {
                BufferedReader list = new BufferedReader(new FileReader(file));
                String line;
                while( (line = list.readLine()) != null )
                {
                    if( line.startsWith("$") || line.startsWith("#") || "".equals(line.trim()) )
                    {
                        // do nothing
                    } else
                    {
                        String fields[];
                        if( line.startsWith("\"") )
                        {
                            int quote = line.lastIndexOf('"');
                            fields = line.substring(quote).split("\\s");
                            fields[0] = line.substring(1, quote) + fields[0].substring(1);
                        } else
                        {    
                            fields = line.split("\\s");
                        }
                        
                        String name = fields[0];
                        if( !name.endsWith(".mb-1") && (fields.length <= 1 || !"-1".equals(fields[1])) )
                        {
                            name += ".inf";
                        }
                        File infFile = new File(name);
                        if( !infFile.isAbsolute() )
                        {
                            infFile = new File(file.getParentFile(), name);
                        }
                        // Filters pass down unchanged, so nested lists and directories apply the
                        // same test.
                        SwathInfo infos[] = getInfo(infFile, processed, bounds, start, end, keywords);
                        if( infos != null )
                        {
                            for( SwathInfo inf : infos )
                            {
                                info.add(inf);
                            }
                        }
                    }                        
                }
                list.close();
            } catch( IOException ioe )
            {
                log.log(Level.INFO, "Unable to read info file "+file.getName(), ioe);
                retval = new SwathInfo[0];
            }
            retval = info.toArray(new SwathInfo[0]);
        } else if( file.isFile() )
        {
            try
            {
                SwathInfo candidate = new SwathInfo(file);
                // Only a matching candidate is returned. Otherwise retval stays null, which the
                // list loop's null check absorbs.
                if( candidate.overlaps(bounds, start, end, keywords) )
                {
                    boolean accept = true;
                    if( accept )
                    {
                        retval = new SwathInfo[] { candidate };
                    }
                }
            } catch( IOException ioe )
            {
                log.log(Level.INFO, "Unable to read info file "+file.getName(), ioe);
                retval = new SwathInfo[0];
            }
        }
        // Unlike the unfiltered scan, subdirectory results are gathered before this directory's
        // own files.
        if( file.isDirectory() )
        {
            ArrayList<SwathInfo> info = new ArrayList<SwathInfo>();
            File infoDirs[] = file.listFiles(new FileFilter() 
            {
                public boolean accept( File pathname )
                {
                    return pathname.isDirectory();
                }
            });
            if( infoDirs != null )
            {
                for( int i = 0; i < infoDirs.length; i++ )
                {
                    SwathInfo infos[] = getInfo(infoDirs[i], processed, bounds, start, end, keywords);
                    for( SwathInfo inf : infos )
                    {
                        info.add(inf);
                    }
                }
            }
            File infoFiles[] = file.listFiles(new FilenameFilter() 
            {
                public boolean accept( File dir, String name )
                {
                    if( !name.endsWith(".inf") && !name.endsWith(".info") && !name.endsWith(".sinf") )
                    {
                        return false;
                    }
                    return true;
                }
            });
            if( infoFiles != null )
            {
                for( int i = 0; i < infoFiles.length; i++ )
                {
                    try
                    {
                        boolean include = true;
                        // Same processed-sibling rule as the unfiltered scan: "x.all.inf" is
                        // skipped when "xp.all.inf" exists.
                        if( processed )
                        {
                            String name = infoFiles[i].getName();
                            int dot = name.lastIndexOf('.');
                            int dot2 = name.lastIndexOf('.', dot-1);
                            if( dot2 > 0 )
                            {
                                File pfile = new File(infoFiles[i].getParentFile(), name.substring(0, dot2)+"p"+name.substring(dot2));
                                if( pfile.isFile() )
                                {
                                    // if there is a processed version of this file, skip the unprocessed one
                                    include = false;
                                }
                            }
                        }
                        if( include )
                        {
                            SwathInfo candidate = new SwathInfo(infoFiles[i]);
                            if( candidate.overlaps(bounds, start, end, keywords) )
                            {
                                info.add(candidate);
                            }
                        }
                    } catch( IOException ioe )
                    {
                        log.log(Level.INFO, "Unable to read info file "+infoFiles[i].getName(), ioe);                    
                    }
                }
            }
            retval = info.toArray(new SwathInfo[0]);
        }
        return retval;
    }

    public static SwathInfo[] getInfos
    (
        String filename
    )
        throws InterruptedException
    {
        // Path-string entry point for an unfiltered, unprocessed scan.
        return getInfo(new File(filename), false);
    }
    
    /**
     * Builds the filter from numeric parts. GregorianCalendar months are zero-based and use the
     * default time zone with minute zero, so a month of 0 means January in local time, not GMT.
     */
    public static SwathInfo[] getInfos
    (
        String filename,
        double west,
        double east,
        double south,
        double north,
        int startYear,
        int startMonth,
        int startDay,
        int startHour,
        int endYear,
        int endMonth,
        int endDay,
        int endHour,
        String keywords
    )
        throws InterruptedException
    {
        return getInfo
            (
                new File(filename), 
                false,
                new GeoBounds(west, east, south, north),
                new GregorianCalendar(startYear, startMonth, startDay, startHour, 0).getTime(),
                new GregorianCalendar(endYear, endMonth, endDay, endHour, 0).getTime(),
                keywords
            );
    }

    /**
     * Same as the overload above but without a geographic bound, so only time and keywords filter.
     */
    public static SwathInfo[] getInfos
    (
        String filename,
        int startYear,
        int startMonth,
        int startDay,
        int startHour,
        int endYear,
        int endMonth,
        int endDay,
        int endHour,
        String keywords
    )
        throws InterruptedException
    {
        return getInfo
            (
                new File(filename), 
                false,
                null,
                new GregorianCalendar(startYear, startMonth, startDay, startHour, 0).getTime(),
                new GregorianCalendar(endYear, endMonth, endDay, endHour, 0).getTime(),
                keywords
            );
    }
    
    /**
     * Filters by a box and by Date objects directly. Nulls for the dates or keywords disable those
     * tests.
     */
    public static SwathInfo[] getInfos
    (
        String filename,
        double west,
        double east,
        double south,
        double north,
        Date start,
        Date end,
        String keywords
    )
        throws InterruptedException
    {
        return getInfo(new File(filename), false, new GeoBounds(west, east, south, north), start, end, keywords);
    }
    
    /**
     * Geographic filter only: time and keyword tests are turned off with nulls.
     */
    public static SwathInfo[] getInfos
    (
        String filename,
        double west,
        double east,
        double south,
        double north
    )
        throws InterruptedException
    {
        return getInfo(new File(filename), false, new GeoBounds(west, east, south, north), null, null, null);
    }
    
    /**
     * Combines two summaries into a new one; neither input is changed. When both have a start,
     * they are first ordered so inf0 starts earlier. The extent becomes the union of both, the
     * track runs from inf0's start to the later of the two ends, and lengths add up. Channels and
     * settings from both are merged. A null input, or one without a start, adds only its channels
     * and settings. Two such inputs give an empty summary. An input with a start is assumed to
     * also have an end.
     */
    public static SwathInfo merge
    (
        SwathInfo inf0,
        SwathInfo inf1
    )
    {
        SwathInfo retval;
        if( inf0 != null && inf0.getStart() != null )
        {
            if( inf1 != null && inf1.getStart() != null )
            {
                boolean overlap = true;
                // inf0 finishes before inf1 begins: the spans are disjoint and already in order.
                if( inf0.getEnd().getTime().before(inf1.getStart().getTime()) )
                {
                    overlap = false;
                } else if( inf1.getEnd().getTime().before(inf0.getStart().getTime()) )
                {
                    overlap = false;
                    SwathInfo swap = inf0;
                    inf0 = inf1;
                    inf1 = swap;
                } else if( inf1.getStart().getTime().before(inf0.getStart().getTime()) )
                {
                    SwathInfo swap = inf0;
                    inf0 = inf1;
                    inf1 = swap;
                }
                
                Rectangle2D extent = inf0.getExtent();
                Rectangle2D extent1 = inf1.getExtent();
                // Compares west edges to handle the antimeridian. With inf0 at x=179 and inf1 at
                // x=-179, diff is 358, so inf1's box shifts to 181 and the union stays narrow
                // instead of spanning the globe.
                double diff = ((GeoExtent)extent).x - ((GeoExtent)extent1).x;
                if( diff > 180 )
                {
                    extent1 = new GeoBounds(extent1.getMinX() + 360, extent1.getMaxX() + 360, extent1.getMinY(), extent1.getMaxY());
                }
                if( diff < -180 )
                {
                    extent = new GeoBounds(extent.getMinX() + 360, extent.getMaxX() + 360, extent.getMinY(), extent.getMaxY());
                }                
                Rectangle2D extent2 = ((GeoExtent)extent).createUnion(extent1);
                
                // If inf1 lies entirely within inf0's span, inf0's own end is kept.
                TrackPoint track[] = 
                    inf0.getEnd().getTime().before(inf1.getEnd().getTime()) ?
                        new TrackPoint[] { inf0.getStart(), inf1.getEnd() } :
                        new TrackPoint[] { inf0.getStart(), inf0.getEnd() };
                retval = new SwathInfo(track, extent2, null);
                retval.trackLength_ = inf0.getTrackLength() + inf1.getTrackLength();
                if( !overlap )
                {
                  // For disjoint spans, the straight-line distance from the earlier end to the
                  // later start is added to cover the gap.
                  retval.trackLength_ += Coordinate.distance(inf0.getEnd(), inf1.getStart());
                }
                retval.addChannels(inf0.channels_, inf0.counts_);
                retval.addChannels(inf1.channels_, inf1.counts_);
                retval.addSettings(inf0.settings_);
                retval.addSettings(inf1.settings_);
            } else
            {
                // Only inf0 has positions, so its endpoints, extent and length are used. inf1
                // still contributes channels and settings.
                retval = new SwathInfo(new TrackPoint[] {inf0.start_, inf0.end_}, inf0.getExtent(), null);
                retval.trackLength_ = inf0.getTrackLength();
                retval.addChannels(inf0.channels_, inf0.counts_);
                retval.addSettings(inf0.settings_);
                if( inf1 != null)
                {
                    retval.addChannels(inf1.channels_, inf1.counts_);
                    retval.addSettings(inf1.settings_);
                }
            }
        } else
        {
            if( inf1 != null && inf1.getStart() != null )
            {
                // Only inf1 has positions. The channels of both are added below.
                retval = new SwathInfo(new TrackPoint[] {inf1.start_, inf1.end_}, inf1.getExtent(), null);
                retval.trackLength_ = inf1.getTrackLength();
            } else
            {
                // A null track gives a summary with no points and no endpoints.
                retval = new SwathInfo(null, null, null);
            }
            if( inf0 != null)
            {
                retval.addChannels(inf0.channels_, inf0.counts_);
                retval.addSettings(inf0.settings_);
            }
            if( inf1 != null)
            {
                retval.addChannels(inf1.channels_, inf1.counts_);
                retval.addSettings(inf1.settings_);
            }
        }
        return retval;
    }

    public SwathInfo
    (
        String filename
    )
        throws IOException
    {
        // Delegates to the File constructor.
        this(new File(filename));
    }

    /**
     * Reads a summary line by line, keeping the whole text in contents_ and picking out labelled
     * values. Positions take the most recent time parsed before them, so a "Time:" line must
     * precede its "Lon:" line. Extent values come from "Minimum Longitude/Latitude" or
     * "x_min/y_min" lines, and whichever appears last wins. The four extent corners are added only
     * if a longitude limit was found. A malformed "Minimum ..." number aborts with IOException;
     * other bad values are skipped or logged.
     */
    public SwathInfo
    (
        File file
    )
        throws IOException
    {
        // Three accepted time layouts, all read as GMT: month-day-year with a space, ISO with a
        // space, and ISO with 'T'.
        SimpleDateFormat mbformat = new SimpleDateFormat("MM dd yyyy HH:mm:ss.SSS");
        SimpleDateFormat isoformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat isotformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        mbformat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        isoformat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        isotformat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        Date time = null;
        double minLat = Double.NaN;
        double maxLat = Double.NaN;
        double minLon = Double.NaN;
        double maxLon = Double.NaN;
        boolean end = false;
        
        file_ = file;
        File parent = file.getParentFile();
        // No parent gives just the file name, for example for a bare relative name.
        name_ = (parent == null ? file.getName() : parent.getName() + System.getProperty("file.separator") + file.getName());
        
        BufferedReader in = new BufferedReader(new FileReader(file));
        try
        {
            String line = in.readLine();
            while( line != null )
            {
                // contents_ keeps each line before trimming, so Display shows the original
                // indentation.
                if( contents_ == null )
                {
                    contents_ = line;
                } else
                {
                    contents_ += "\n" + line;
                }
                line = line.trim();
                if( "".equals(line) )
                {
                    // do nothing
                }
                else
                {
                    // Once "End of Data:" is seen, later "Lon:" lines set end_ instead of start_.
                    if( line.startsWith("End of Data:") )
                    {
                        end = true;
                    }
                    
                    if( line.startsWith("Time: ") )
                    {                        
                        try
                        {
                            // A '(' marks an ISO 'T' time inside parentheses. Otherwise the text
                            // after "Time:  " (seven characters) is read as month-day-year if it
                            // has no '-', or as ISO. Parsing stops at the end of the pattern, so
                            // trailing text such as a day-of-year is ignored. A failed parse keeps
                            // the previous time.
                            if( line.indexOf('(') > 0 )
                            {
                                time = isotformat.parse(line.substring(line.indexOf('(')+1));
                            } else if( line.indexOf('-') < 0 )
                            {
                                time = mbformat.parse(line.substring(7));
                            } else
                            {
                                time = isoformat.parse(line.substring(7));
                            }
                        } catch( Exception e )
                        {
                            // do nothing
                        }
                    }
                                    
                    if( line.startsWith("Lon: ") )
                    {
                        try
                        {
                            // Expects "Lon: <lon> Lat: <lat>". The second and fourth tokens are
                            // the numbers.
                            StringTokenizer tokens = new StringTokenizer(line);
                            tokens.nextToken();
                            double lon = Double.valueOf(tokens.nextToken());
                            tokens.nextToken();
                            double lat = Double.valueOf(tokens.nextToken());
                            if( end )
                            {
                                end_ = new TrackPoint(lon, lat, time);
                            } else
                            {
                                start_ = new TrackPoint(lon, lat, time);
                            }
                        } catch( Exception e )
                        {
                            log.log(Level.FINE, "Unable to parse: "+line, e);
                        }
                    }
                    
                    if( line.startsWith("Start Position:") )
                    {
                        try
                        {
                            // Expects "Start Position: Lon: <lon> Lat: <lat>". Three label tokens
                            // are skipped before the longitude.
                            StringTokenizer tokens = new StringTokenizer(line);
                            tokens.nextToken();
                            tokens.nextToken();
                            tokens.nextToken();
                            double lon = Double.valueOf(tokens.nextToken());
                            tokens.nextToken();
                            double lat = Double.valueOf(tokens.nextToken());
                            start_ = new TrackPoint(lon, lat, time);
                        } catch( Exception e )
                        {
                            log.log(Level.FINE, "Unable to parse: "+line, e);
                        }
                    }
                    
                    if( line.startsWith("End Position:") )
                    {
                        try
                        {
                            StringTokenizer tokens = new StringTokenizer(line);
                            tokens.nextToken();
                            tokens.nextToken();
                            tokens.nextToken();
                            double lon = Double.valueOf(tokens.nextToken());
                            tokens.nextToken();
                            double lat = Double.valueOf(tokens.nextToken());
                            end_ = new TrackPoint(lon, lat, time);
                        } catch( Exception e )
                        {
                            log.log(Level.FINE, "Unable to parse: "+line, e);
                        }
                    }
                    
                    // Expects "Minimum Longitude: a Maximum Longitude: b", with a as the third
                    // token and b as the sixth. A bad number here fails the whole file.
                    try
                    {
                        if( line.startsWith("Minimum Longitude:") )
                        {
                            StringTokenizer tokens = new StringTokenizer(line);
                            tokens.nextToken();
                            tokens.nextToken();
                            minLon = Double.valueOf(tokens.nextToken());
                            tokens.nextToken();
                            tokens.nextToken();
                            maxLon = Double.valueOf(tokens.nextToken());
                        }
                        
                        if( line.startsWith("Minimum Latitude:") )
                        {
                            StringTokenizer tokens = new StringTokenizer(line);
                            tokens.nextToken();
                            tokens.nextToken();
                            minLat = Double.valueOf(tokens.nextToken());
                            tokens.nextToken();
                            tokens.nextToken();
                            maxLat = Double.valueOf(tokens.nextToken());
                        }
                    } catch( java.lang.NumberFormatException nfe )
                    {
                        log.log(Level.FINER, "Unable to parse: "+line, nfe);
                        throw new IOException("Swath info file contains empty or bad data: "+file.getAbsolutePath());
                    }
                    
                    if( line.startsWith("Total Track Length:") )
                    {
                        StringTokenizer tokens = new StringTokenizer(line);
                        tokens.nextToken();
                        tokens.nextToken();
                        tokens.nextToken();
                        try
                        {
                            // The summary states kilometres, and the stored value is times 1000:
                            // "Total Track Length: 12.5 km" gives 12500.
                            trackLength_ = Double.valueOf(tokens.nextToken())*1000;
                        } catch( java.lang.NumberFormatException nfe )
                        {
                            // do nothing
                        }
                    }
                    
                    // Matches "x_min:" anywhere after the line start, then takes the next token
                    // and the one after the following label. "... x_min: 150.1 x_max: 151.2" sets
                    // minLon to 150.1 and maxLon to 151.2, overriding earlier limits.
                    if( line.indexOf("x_min:") > 0 )
                    {
                        StringTokenizer tokens = new StringTokenizer(line);
                        String token = tokens.nextToken();
                        while( tokens.hasMoreTokens() && !"x_min:".equals(token) )
                        {
                            token = tokens.nextToken();
                        }
                        try
                        {
                            minLon = Double.valueOf(tokens.nextToken());
                            tokens.nextToken();
                            maxLon = Double.valueOf(tokens.nextToken());
                        } catch( java.lang.NumberFormatException nfe )
                        {
                            // do nothing
                        }                         
                    }
                    
                    if( line.indexOf("y_min:") > 0 )
                    {
                        StringTokenizer tokens = new StringTokenizer(line);
                        String token = tokens.nextToken();
                        while( tokens.hasMoreTokens() && !"y_min:".equals(token) )
                        {
                            token = tokens.nextToken();
                        }
                        try
                        {
                            minLat = Double.valueOf(tokens.nextToken());
                            tokens.nextToken();
                            maxLat = Double.valueOf(tokens.nextToken());
                        } catch( java.lang.NumberFormatException nfe )
                        {
                            // do nothing
                        }                         
                    }

                    // Indented lines after "Channels:" are consumed here, so the outer loop never
                    // tests them for labels. The first non-indented line ends the block and is
                    // appended to contents_. The outer loop then reads the next line, so that
                    // ending line is not itself checked for labels.
                    if( line.equals("Channels:") )
                    {
                        line = in.readLine();
                        
                        while( line != null && line.startsWith(" ") )
                        {
                            contents_ += "\n" + line;
                            line = line.trim();
                            int colon = line.indexOf(':');
                            // Only lines starting with GP, MBES, Q or W and containing a colon
                            // count as channels, so "MBES : 1200" adds 1200 to MBES. Any other
                            // non-blank indented line becomes a setting, and a non-numeric count
                            // is dropped.
                            if( colon > 0 && (line.startsWith("GP") || line.startsWith("MBES") || line.startsWith("Q") || line.startsWith("W")) )
                            {
                                try
                                {
                                    String channel = line.substring(0, colon).trim();
                                    long count = Long.parseLong(line.substring(colon+1).trim());
                                    addChannel(channel, count);
                                } catch( NumberFormatException nfe )
                                {
                                    // do nothing
                                }
                            } else
                            if( !"".equals(line) )
                            {
                                addSetting(line);
                            }
                            line = in.readLine();
                        }
                        if( line != null )
                        {
                            contents_ += "\n" + line;
                        }
                    }                    
                }
                
                line = in.readLine();
            }
        } finally
        {
            in.close();
        }
        
        // Corners are added in order (min,min), (min,max), (max,max), (max,min), and close() is
        // then called.
        if( !Double.isNaN(minLon) )
        {
            addPoint(minLon, minLat);
            addPoint(minLon, maxLat);
            addPoint(maxLon, maxLat);
            addPoint(maxLon, minLat);
        }

        close();
    }
    
    /**
     * Builds a summary from a track. Endpoints come from the first and last points, line_ holds
     * every point, and the rectangle comes from the given extent or from the points. A null or
     * empty track, or a null first point, leaves the summary with no points, no endpoints and no
     * line.
     */
    public SwathInfo
    (
        TrackPoint track[],
        Rectangle2D extent,
        String name
    )
    {
        super();
        if( track == null || track.length <= 0 || track[0] == null )
        {
            // do nothing
        } else
        {
            start_ = track[0];
            end_ = track[track.length-1];
            // TrackLine's constructor reads start_ and end_, so they are assigned first. setPoints
            // then replaces the two-point line with the whole track.
            line_ = new TrackLine();
            line_.setPoints(track);

            double minx;
            double maxx;
            double miny;
            double maxy;
            
            // Scans longitudes while keeping them on one side of the antimeridian. For points 179
            // then -179, minx - x is 358, so x becomes 181 and the extent is 179 to 181.
            if( extent == null )
            {
                // find extent from track points
                minx = maxx = track[0].x;
                miny = maxy = track[0].y;
                for( int i = 1; i < track.length; i++ )
                {
                    double x = track[i].x;
                    double y = track[i].y;
                    if( miny > y )
                    {
                        miny = y;
                    }
                    if( maxy < y )
                    {
                        maxy = y;
                    }
                    if( minx - x > 180 )
                    {
                        x += 360;
                    }
                    if( x - minx > 180 )
                    {
                        minx += 360;
                    }
                    if( minx > x )
                    {
                        minx = x;
                    }
                    if( maxx < x )
                    {
                        maxx = x;
                    }
                }
            } else
            {
                minx = extent.getMinX();
                maxx = extent.getMaxX();
                miny = extent.getMinY();
                maxy = extent.getMaxY();
            }
            
            // Five corners, ending where it started, so the rectangle is closed explicitly.
            addPoint(minx, miny);
            addPoint(minx, maxy);
            addPoint(maxx, maxy);
            addPoint(maxx, miny);
            addPoint(minx, miny);
        }

        // name_ is set even when null, so Display then shows an empty name.
        name_ = name;
    }

    /**
     * Writes the summary to disk. An existing file whose name does not end in "inf" is treated as
     * a data file, and its sidecar "<name>.inf" is written instead. Other paths are used as given
     * and overwritten. An instance without a source file adopts the target, so getName and
     * getDataFile work afterwards.
     */
    public void write
    (
        File file,
        String comment
    )
        throws IOException
    {        
        if( file.isFile() && !file.getName().toLowerCase().endsWith("inf") )
        {
            file = new File(file.getParentFile(), file.getName()+".inf");
        }
        if( file_ == null )
        {
            file_ = file;
            File parent = file.getParentFile();
            String fname = file.getName();
            name_ = (parent == null ? fname : parent.getName() + System.getProperty("file.separator") + fname);
        }
        
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        write(out, comment);
        out.close();
    }

    /**
     * Prints a summary under the labels the file constructor reads: data path, comment, channel
     * block with indented settings, navigation totals, start and end positions, and limits.
     * "NODATA" lines stand in for missing endpoints or limits.
     */
    public void write
    (
        PrintWriter out,
        String comment
    )
        throws IOException
    {
        // Times print as "Time:" followed by an ISO time in GMT and 'JD' plus the day of the year.
        // The reader ignores the trailing day.
        SimpleDateFormat dformat = new SimpleDateFormat("'Time:'  yyyy-MM-dd HH:mm:ss.SSS  'JD'DDD");
        dformat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        DecimalFormat nformat = new DecimalFormat("##0.0000");
        
        out.println();
        if( file_ != null )
        {
            out.println("Track Data File:     " + new File(getName()).getName());
            out.println("Track Data Path:     " + getName());
        }
        out.println();
        if( comment != null )
        {
            out.println(comment);
        }
        if( channels_ != null )
        {
            out.println("Channels:");
            for( int i = 0; i < channels_.length; i++ )
            {
                out.println("  "+channels_[i]+" : "+counts_[i]);
            }
            if( this.settings_ != null )
            {
                for( String setting : settings_ )
                {
                    out.println("    "+setting);
                }
            }
            out.println();            
        }
        if( start_ != null && end_ != null )
        {
            Date start = start_.getTime();
            Date end = end_.getTime();
            // Duration is in hours and length in kilometres. For 30 km over 3 hours, the speed
            // prints as 10.0000 km/hr and 5.3996 knots. A zero duration makes the speed Infinity
            // or NaN, following double division.
            double duration = (end.getTime() - start.getTime())/(1000.*60.*60.);
            double length = getTrackLength()/1000.;
            out.println("Navigation Totals:");
            out.println(
                "Total Time:           "+nformat.format(duration)+" hours"
            );
            out.println(
                "Total Track Length:   "+nformat.format(length)+" km"
            );
            out.println(
                "Average Speed:        "+
                nformat.format(length/duration)+" km/hr ("+
                nformat.format((length/duration)/1.852)+" knots)"
            );
            out.println();
            out.println("Start of Data:");
            out.println(dformat.format(start));
            out.println("Lon:  "+nformat.format(start_.x)+"     Lat: "+nformat.format(start_.y));
            out.println();
            out.println("End of Data:");
            out.println(dformat.format(end));
            out.println("Lon:  "+nformat.format(end_.x)+"     Lat: "+nformat.format(end_.y));
            out.println();
        } else
        {
            out.println("NODATA - start and end not found");
        }
        if( npoints > 0 )
        {
            GeoExtent extent = getExtent();
            out.println("Limits:");
            out.println(
                "Minimum Longitude:     "+nformat.format(extent.getMinX())+
                "   Maximum Longitude:     "+nformat.format(extent.getMaxX())
            );
            out.println(
                "Minimum Latitude:      "+nformat.format(extent.getMinY())+
                "   Maximum Latitude:      "+nformat.format(extent.getMaxY())
            );
            out.println();
        } else
        {
            out.println("NODATA - no bounds");
        }
    }

    /**
     * Get the speed of the vessel
     * @return the speed of the vessel in knots.
     */
    public double getSpeedKnots()
    {
      // Returns NaN if either endpoint is missing.
      if (end_==null || start_==null) return Double.NaN;
      
      long duration = end_.getTime().getTime()-start_.getTime().getTime();
      double length = getTrackLength();
      // Length divided by milliseconds, times 3600, gives km/h, and dividing by 1.852 gives knots.
      // For example, 18520 over 3,600,000 ms gives 18.52 km/h, which is 10 knots.
      return length/duration*3600.0/1.852;
    }    
    
    public Component getDisplay()
    {
        // Creates a new panel on each call.
        return new Display(this);
    }
    
    public GeoPolyline getTrackLine()
    {
        if( line_ == null )
        {
            // Creates the two-point start/end line on first use. It stays null while either
            // endpoint is missing, and is retried on the next call.
            line_ = (start_ == null || end_ == null) ?
            		null :
            		new TrackLine();
        }
        return line_;
    }
    
    public void getDetailLine()
    {
        // Loads the detailed track with no follow-up action.
        getDetailLine(null);
    }

    public void getDetailLine
    (
        final Runnable postProcess
    )
    {
        // Summaries not read from a file have no data path to look beside.
        if( file_ == null )
        {
            return;
        }
        String path = file_.getPath();
        if( path.endsWith(".inf") )
        {
            path = path.substring(0, path.length()-4);
        }
        if( path.endsWith(".sinf") )
        {
            path = path.substring(0, path.length()-5);
        }    
        
        // Tries ".fnv", then ".mb166", both with format code 2, then ".gps.csv" with code 1. The
        // code is passed through to TrackPoint's line parser.
        int format = 2;
        File nav = new File(path + ".fnv");
        if( !nav.isFile() )
        {
            nav = new File(path + ".mb166");
        }
        if( !nav.isFile() ){
            nav = new File(path + ".gps.csv"); 
            format=1;
        }
        if( !nav.isFile() ){
        	 
            JOptionPane.showMessageDialog(null, 
                "Navigation file not found for "+path,
                "Navigation not found",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Final copies let the anonymous Runnable capture the chosen file and format.
        final File fnv = nav;
        final int fmt = format;
                
        // read track in background thread
        new Thread(
            new Runnable()
            {
                public void run()
                {
                    // readTrack runs entirely on the new thread, so postProcess also runs there,
                    // not on the Swing event thread.
                    readTrack(fnv,fmt,postProcess);
                }
            }
        ).start();
    }

    /**
     * Replaces line_ with the navigation track and clears trackLength_ so the next getTrackLength
     * recomputes from the detailed points. On a read failure, an error dialog is shown and the old
     * line is kept. postProcess runs whether or not reading succeeded.
     */
    public void readTrack(final File fnv, int format, final Runnable postProcess)
    {
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(fnv));
            Vector<TrackPoint> points = new Vector<TrackPoint>();
            String line;
            TrackPoint last = null;
            TrackPoint tp = null;
            while( (line = in.readLine()) != null )
            {
                try
                {
                	tp = new TrackPoint(line,format);
                    // Keeps at most one point per whole minute. A point must have a numeric x,
                    // must not be at (0,0), and must fall in a later minute than the last kept
                    // point. Fixes at 5 s, 40 s and 62 s keep the first and third.
                    if( !Double.isNaN(tp.x) && (tp.x != 0.0 || tp.y != 0.0) &&
                        (last == null || tp.getTime().getTime()/(1000*60) > last.getTime().getTime()/(1000*60)) )
                    {
                        last = tp;
                        points.add(tp);
                    }
                } catch(NumberFormatException nfe) {
                } catch(ParseException e){}
            }
            // The final parsed fix is appended if the minute rule dropped it, so the line ends at
            // the last position.
            if( last != tp && tp != null )
            {
                if( tp.x != 0.0 || tp.y != 0.0 )
                {
                    points.add(tp);
                }
            }
            if( line_ == null )
            {
                line_ = new TrackLine();
            }
            // Overwrites any earlier line, including the two-point one from getTrackLine.
            line_.setPoints(points.toArray(new TrackPoint[0]));
            trackLength_ = 0.0;
            in.close();
        } catch( IOException ioe )
        {
            JOptionPane.showMessageDialog(null,
                fnv.getPath() + ": " + ioe,
                "Error reading swath navigation",
                JOptionPane.ERROR_MESSAGE);
            ioe.printStackTrace();
        }
        
        if( postProcess != null )
        {
            postProcess.run();
        }
    }
    
    public File getFile()
    {
        return file_;
    }

    /** 
     * Gets the file that is being referenced via this swath info file.  The 
     * file name is extracted from the swath info name.
     * @return the data file, or null if there is no info file
     */
    public File getDataFile() 
    {
      // Strips ".inf" or ".sinf" the same way as getDetailLine.
      if (file_ == null) return null;
      
      String path = file_.getPath();
      if( path.endsWith(".inf") )
      {
          path = path.substring(0, path.length()-4);
      }
      if( path.endsWith(".sinf") )
      {
          path = path.substring(0, path.length()-5);
      }  
      // We return the data file regardless of whether it exists
      return new File(path);
    }
    
    public TrackPoint getStart()
    {
        return start_;
    }

    public TrackPoint getEnd()
    {
        return end_;
    }

    public String getContents()
    {
        return contents_;
    }
    
    /**
     * A zero cached length is recomputed by summing Coordinate.distance over consecutive line_
     * vertices and is then cached. With no line, zero is returned.
     */
    public double getTrackLength()
    {
        double retval = trackLength_;
        if( retval == 0.0 && line_ != null )
        {            
            for( int i = 1; i < line_.npoints; i++ )
            {
                retval += Coordinate.distance(
                    line_.xpoints[i-1], line_.ypoints[i-1],
                    line_.xpoints[i], line_.ypoints[i]
                );
            }
            trackLength_ = retval;
            return retval;
        } else
        {
            return retval;
        }
    }

    public void setTrackLength(double length)
    {
        // Setting zero lets the next getTrackLength recompute from the line.
        trackLength_ = length;
    }
    
    /**
     * Adds to an existing id's count, or appends a new id and count by growing both arrays by one.
     * Starting with [MBES]=[10], adding MBES 5 gives 15, and adding GP1 3 gives [MBES,GP1]=[15,3].
     */
    public void addChannel
    (
        String id,
        long count
    )
    {
        if( channels_ != null )
        {
          for( int i = 0; i < channels_.length; i++ )
          {
            if( channels_[i].equals(id) )
            {
              counts_[i] += count;
              return;
            }
          }
          
          long counts[] = new long[channels_.length+1];
          System.arraycopy(counts_, 0, counts, 0, counts_.length);
          counts[channels_.length] = count;
          String channels[] = new String[channels_.length+1];
          System.arraycopy(channels_, 0, channels, 0, channels_.length);
          channels[channels_.length] = id;
          counts_ = counts;
          channels_ = channels;
        } else
        {
          channels_ = new String[] { id };
          counts_ = new long[] { count };
        }
    }

    public void addChannels
    (
        String ids[],
        long counts[]
    )
    {
        // Ignores null input or fewer counts than ids. Extra counts beyond the ids are not used.
        if( ids == null || counts == null || ids.length > counts.length )
        {
        } else
        {
            for( int i = 0; i < ids.length; i++ )
            {
                addChannel(ids[i], counts[i]);
            }
        }
    }
    
    /**
     * Adds one setting line, keeping settings_ sorted. A line with both ']' and ')' is compared
     * with the latest stored line for the same prefix (the text before ']') whose bracketed time
     * is not later. It is dropped if everything from ')' onward matches. Other lines are dropped
     * only when an exact copy exists. The new line's own ']' and ')' positions are used to slice
     * the stored lines.
     */
    public void addSetting
    (
        String setting
    )
    {
        boolean add = true;
        if( settings_ != null )
        {
            int channel = setting.indexOf(']');
            int timestamp = setting.indexOf(')');
            if( channel >= 0 && timestamp >= 0 )
            {
                String chnnl = setting.substring(0, channel);
                String time = setting.substring(channel, timestamp);
                // Scans from the end of the sorted array, so the first hit is the latest earlier
                // entry. Adding "[A](05) gain 3" after "[A](02) gain 3" compares "](02" with
                // "](05" and then ") gain 3" with ") gain 3", so nothing is added. "gain 4" would
                // be added.
                for( int i = settings_.length-1; i >= 0; i-- )
                {
                    if( settings_[i].startsWith(chnnl) && settings_[i].length() > timestamp )
                    {
                        int compare = settings_[i].substring(channel, timestamp).compareTo(time);
                        if( compare <= 0 )
                        {
                            // determine if there is an effective difference
                            if( settings_[i].substring(timestamp).equals(setting.substring(timestamp)) )
                            {
                                add = false;
                            }
                            break;
                        }
                    }
                }
            } else
            {
                for( int i = 0; i < settings_.length; i++ )
                {
                    if( settings_[i].equals(setting) )
                    {
                        add = false;
                        break;
                    }
                }
            }
        }
        if( add )
        {
            if( settings_ != null )
            {
                // Inserts before the first element not less than the new one, keeping ascending
                // order.
                String settings[] = new String[settings_.length+1];
                int i = 0;
                while( i < settings_.length && settings_[i].compareTo(setting) < 0 )
                {
                    settings[i] = settings_[i];
                    i++;
                }
                settings[i] = setting;
                while( i < settings_.length )
                {
                    settings[i+1] = settings_[i];
                    i++;
                }
                settings_ = settings;
            } else
            {
                settings_ = new String[] { setting };
            }
        }
    }
    
    public void addSettings
    (
        String settings[]
    )
    {
        // A null array adds nothing.
        if( settings != null )
        {        
            for( String setting : settings )
            {
                addSetting(setting);
            }
        }
    }
    
    /**
     * Reports a match only when the rectangle has points, the extent meets bounds, and the time
     * span meets the window. start must be strictly before end_'s time, and end strictly after
     * start_'s time. A null bounds, start or end skips that test, as does a missing endpoint.
     */
    public boolean overlaps
    (
        Rectangle2D bounds,
        Date start,
        Date end
    )
    {
        boolean retval = npoints > 0;
        
        if( retval && bounds != null )
        {
            GeoExtent extent = getExtent();
            // Shifts bounds by 360 when they lie over 180 degrees from the extent's west edge. An
            // extent at -179 and bounds 178 to 179 give 357, so the bounds move to -182 to -181
            // before intersecting.
            if( extent.x - bounds.getMaxX() > 180 )
            {
                bounds = new GeoBounds(bounds.getMinX() + 360, bounds.getMaxX() + 360, bounds.getMinY(), bounds.getMaxY());
            }
            if( bounds.getMinX() - extent.x > 180 )
            {
                bounds = new GeoBounds(bounds.getMinX() - 360, bounds.getMaxX() - 360, bounds.getMinY(), bounds.getMaxY());
            }                
            retval &= extent.intersects(bounds);
        }
        
        if( retval && start != null && end_ != null )
        {
            retval &= start.before(end_.getTime());
        }
        
        if( retval && end != null && start_ != null )
        {
            retval &= end.after(start_.getTime());
        }
        
        return retval;
    }
    
    /**
     * Adds a keyword test to overlaps: each comma-separated word must appear, case-sensitively, in
     * the raw text. Words are not trimmed, so "a, b" looks for " b". Summaries without text, and
     * null keywords, pass this test.
     */
    public boolean overlaps
    (
        Rectangle2D bounds,
        Date start,
        Date end,
        String keywords
    )
    {
        boolean retval = overlaps(bounds, start, end);
        if( retval && contents_ != null && keywords != null )
        {
            for( String word : keywords.split(",") )
            {
                if( contents_.indexOf(word) < 0 )
                {
                    retval = false;
                    break;
                }
            }
        }
        return retval;
    }
    
    public String getName()
    {
        // Needs file_ to be set. Only ".inf" is stripped, so a ".sinf" name is returned in full.
        String retval = file_.getPath();
        if( retval.endsWith(".inf") )
        {
            retval = retval.substring(0, retval.length()-4);
        }
        return retval;
    }    
    
    /**
     * Orders by start point when both have one, otherwise by file name, otherwise treats them as
     * equal. A null argument fails the instanceof test and yields -2.
     */
    public int compareTo(SwathInfo o)
    {
        if( o instanceof SwathInfo )
        {
            SwathInfo si = (SwathInfo)o;
            if( start_ != null && si.start_ != null )
            {
                return start_.compareTo(si.start_);
            } else
            if( file_ != null && si.file_ != null )
            {
                return file_.getName().compareTo(si.file_.getName());
            }
            return 0;
        } else
        {
            return -2;
        }
    }
    
    public String toString()
    {
        if( file_ == null )
        {
            // Summaries built from track points have no file, so their endpoints are shown
            // instead.
            return start_ + " - " + end_;
        } else
        {
            return getName();
        }
    }
    
    /**
     * Polyline tied to its enclosing summary. The constructor takes the outer start_ and end_, or
     * no points if start_ is null, and getInfo maps a line back to its summary.
     */
    public class TrackLine
        extends GeoPolyline
    {
        private static final long serialVersionUID = 1L;

        public TrackLine()
        {
            super(start_ == null ? new TrackPoint[0] : new TrackPoint[] { start_, end_ });
        }
        
        public SwathInfo getInfo()
        {
            // Display.receive uses this to show the summary behind a selected line.
            return SwathInfo.this;
        }
        
        /**
         * Copies only the coordinates into new arrays and sets the point count, replacing the old
         * vertices. Times in the points are not kept, and an empty array gives a line with no
         * points.
         */
        public void setPoints
        (
            TrackPoint points[]
        )
        {
            double x[] = new double[points.length];
            double y[] = new double[points.length];
            for( int i = 0; i < points.length; i++ )
            {
                x[i] = points[i].x;
                y[i] = points[i].y;
            }
            xpoints = x;
            ypoints = y;
            npoints = points.length;
        }
    }
    
    /**
     * Panel with a read-only name field above a scrolling read-only text area. It shows whichever
     * summary it is given, or the summary behind a received TrackLine.
     */
    public static class Display
        extends JComponent
        implements DataListener
    {
        private static final long serialVersionUID = 1L;

        protected SwathInfo displayed_;
        protected java.util.Vector<SwathInfo> selected_;
        /**
         * Starts as a single space rather than empty text.
         */
        protected JTextField nameField_ = new JTextField(" ");
        protected JTextArea contentField_;
        
        public Display
        (
            SwathInfo info
        )
        {
            this();
            // Builds the empty layout first, then fills it from info.
            display(info);
        }
        
        public Display()
        {
            super();
            
            nameField_.setEditable(false);
            nameField_.setToolTipText("Name");
            nameField_.setHorizontalAlignment(JTextField.CENTER);
            contentField_ = new JTextArea(" ");
            contentField_.setEditable(false);
            
            setLayout(new BorderLayout());
            add(nameField_, BorderLayout.NORTH);
            add(new JScrollPane(contentField_), BorderLayout.CENTER);
        }
        
        public void display
        (
            SwathInfo info
        )
        {
            // Null is ignored, as is the summary already shown, so repeated notifications do not
            // reset the text.
            if( info == null )
            {
                return;
            }
            if( displayed_ == info )
            {
                return;
            }
            displayed_ = info;
            nameField_.setText(info.name_);
            contentField_.setText(info.contents_);
        }
        
        public void receive
        (
            Object o
        )
        {
            // Other objects are ignored. A TrackLine is resolved to its enclosing summary.
            if( o instanceof SwathInfo )
            {
                display((SwathInfo)o);
            }
            if( o instanceof TrackLine )
            {
            	TrackLine tl = (TrackLine)o;
                display(tl.getInfo());
            }
        }
    }
    
}
