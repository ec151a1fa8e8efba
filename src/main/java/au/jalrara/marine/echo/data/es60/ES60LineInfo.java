package au.jalrara.marine.echo.data.es60;

import au.jalrara.marine.echo.data.SwathInfo;
import au.jalrara.marine.echo.data.echo.DrViNavigation;
import au.jalrara.marine.echo.data.echo.EchoRawFile;
import au.jalrara.marine.echo.data.ek5.EK5Channel;
import au.jalrara.marine.echo.data.ek5.EK5File;
import au.jalrara.marine.echo.data.ek5.EK5GL;
import au.jalrara.marine.echo.data.ek5.EK5Record;
import au.jalrara.marine.util.Coordinate;
import au.jalrara.marine.util.TrackPoint;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * ES60LineInfo is an application for process raw files from the Simrad ES60
 * echosounder and extracts details on the survey line, the channel configuration
 * written by the ES60, and the NMEA positions written into the raw file datagrams.
 */
public class ES60LineInfo {

    /**
     * The number of milliseconds in one day.
     */
    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    /** The vessel that collected the data. */
    String vessel;
    /** The vessel's radio callsign. */
    String callsign;
    /** The voyage under which the data was collected. */
    String voyage;
    /** The transect name for the data. */
    String transect;
    /** Arbitrary comments */
    String comments;

    /**
     * Get the vessel (recorded on all files processed by this object).
     * @return The vessel that collected the data.
     */
    public String getVessel() {
        return vessel;
    }

    /**
     * Set the vessel (recorded on all files processed by this object).
     * @param vessel The vessel that collected the data.
     */
    public void setVessel(String vessel) {
        this.vessel = vessel;
    }

    /**
     * Get the callsign of the vessel (recorded on all files processed by this object).
     * @return The vessel's radio callsign.
     */
    public String getCallsign() {
        return callsign;
    }

    /**
     * Set the callsign of the vessel (recorded on all files processed by this object).
     * @param callsign The vessel's radio callsign.
     */
    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    /**
     * Get the voyage (recorded on all files processed by this object).
     * @return The voyage under which the data was collected.
     */
    public String getVoyage() {
        return voyage;
    }

    /**
     * Set the voyage (recorded on all files processed by this object).
     * @param voyage The voyage under which the data was collected.
     */
    public void setVoyage(String voyage) {
        this.voyage = voyage;
    }

    /**
     * Get the transect (recorded on all files processed by this object).
     * @return The transect name for the data.
     */
    public String getTransect() {
        return transect;
    }

    /**
     * Set the transect (recorded on all files processed by this object).
     * @param transect The transect name for the data.
     */
    public void setTransect(String transect) {
        this.transect = transect;
    }

    /**
     * Get the comments (recorded on all files processed by this object).
     * @return Arbitrary comments.
     */
    public String getComments() {
        return comments;
    }

    /**
     * Set the comments (recorded on all files processed by this object).
     * @param comments Arbitrary comments.
     */
    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Read a raw file and write the line information to the standard line information file.
     * @param filename The name of the file to read.
     * @return A summary of what was found in the file.
     * @throws java.io.IOException if there is a format problem or a read error.
     * @throws java.lang.InterruptedException if the processing task is interrupted.
     */
    public SwathInfo process(String filename) throws IOException, InterruptedException {
        // Defaults: recalculate raw files, use existing product summaries, drop old notes and
        // statistics, no interpolation, 10 ms resolution, no progress reporting.
        return process(filename, true, false, false, false, 0, 10, null);
    }

    /**
     * Read a raw file and write the line information to the standard line information file.
     * @param filename The name of the file to read.
     * @param doRaw If true, re-calculate the summary of the file, otherwise, read it from the stored file information (.inf file).
     * @param doOut If true, re-calculate the summary of the product files from the raw files, otherwise, assume they already exist.
     * @param keepDetails If true, preserve any detailed notes in the file (otherwise lose them)
     * @param keepStats If true, preserve any statistics fields in the file (otherwise lose them)
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes in milliseconds.
     * @param progress an object to handle progress messages. May be null.
     * @return A summary of what was found in the file.
     * @throws java.io.IOException if there is a format problem or a read error.
     * @throws java.lang.InterruptedException if the processing task is interrupted.
     */
    public SwathInfo process(String filename, boolean doRaw, boolean doOut, boolean keepDetails, boolean keepStats, int interpolate, int resolution, Progress progress) throws IOException, InterruptedException {
        SwathInfo retval = null;
        File infFile = new File(filename + ".inf");
        String text = "";
        // With keepDetails, the comment text comes from the existing .inf and the vessel, voyage
        // and other fields on this object are not used.
        if(keepDetails && infFile.isFile()) {
            SwathInfo inf = new SwathInfo(infFile);
            text = getComments(inf);
        } else {
            if(vessel != null && ! "".equals(vessel)) text += "  Vessel:   " + vessel + "\n";
            if(callsign != null && ! "".equals(callsign)) text += "  Callsign: " + callsign + "\n";
            if(voyage != null && ! "".equals(voyage)) text += "  Voyage:   " + voyage + "\n";
            if(transect != null && ! "".equals(transect)) text += "  Transect:   " + transect + "\n";
            if(comments != null && ! "".equals(comments)) text += comments + "\n";
        }
        File file = new File(filename);
        if(file.isFile()) {
            // The file type is chosen by extension first, then by file contents. Anything
            // unrecognised goes to the generic echo reader.
            if(filename.toLowerCase().endsWith(".mb-1") || filename.toLowerCase().endsWith(".txt")) {
                retval = processDatalist(file, doRaw, doOut, keepDetails, keepStats, interpolate, resolution, progress);
            } else if(keepStats && infFile.isFile()) {
                SwathInfo inf = new SwathInfo(infFile);
                retval = SwathInfo.merge(inf, null);
            } else if(filename.toLowerCase().endsWith(".ek5")) {
                retval = processEK5File(file, interpolate, resolution, progress);
            } else if(filename.toLowerCase().endsWith(".gps.csv")) {
                retval = processCSVFile(file, interpolate, resolution, progress);
            } else if(ES60File.isES60File(file)) {
                retval = processES60File(file, interpolate, resolution, progress);
            } else if(ES60File.isES80File(file)) {
                retval = processES80File(file, interpolate, resolution, progress);
            } else {
                retval = processEchoFile(file, interpolate, resolution, progress);
            }
        }
        if(file.isDirectory()) {
            retval = processDirectory(file, doRaw, doOut, keepDetails, keepStats, interpolate, resolution, progress);
        }
        // The .inf file is written only when a summary was produced, and it replaces the old one.
        if(retval != null) retval.write(infFile, text);
        // A directory's .inf changes its parents' totals, so any ancestors that already have an
        // .inf are rebuilt.
        if(file.isDirectory()) processParents(file.getParentFile());
        return retval;
    }

    /**
     * Process an Simrad ES60/70 raw file.
     * @param file the file to process
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes in milliseconds.
     * @return A summary of what was found in the file.
     * @throws IOException if there is a format problem or a read error.
     * @throws InterruptedException if the processing task is interrupted.
     */
    protected SwathInfo processES60File(File file, int interpolate, int resolution, Progress progress) throws IOException, InterruptedException {
        SwathInfo retval = null;
        long filesize = file.length();
        int percent = 0;
        String message = getFileDescription(file);
        int fixes = 0;
        double tracklength = 0.0;
        TrackPoint bounds[] = new TrackPoint[4]; // first fix, min, max & last fix
        TreeSet<String> settings = new TreeSet<String>();
        ES60CON.Transducer channels[] = new ES60CON.Transducer[0];
        ES60TrackPoint lastPos = null;

        ES60File esf = new ES60File(file);
        // The GPS CSV is written next to the raw file, replacing any existing one.
        PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath() + ".gps.csv")));
        out.println(ES60TrackPoint.getGpsCsvHeader());
        esf.open(true);
        // The channel list is read once after opening, and it sizes the per-channel arrays below.
        channels = esf.getConfig().getChannels();
        try {
            double latitude = java.lang.Double.NaN;
            double longitude = java.lang.Double.NaN;
            Date drTime = null;
            Date gpsTime = null;
            Date gpsDateTime = null;
            Date lastTime = new Date();
            long lastout = Long.MIN_VALUE;
            double pulseLength[] = new double[channels.length];
            double txpower[] = new double[channels.length];
            ES60NMEA head = null;
            ES60Record dr = esf.read();
            try {
                while(dr != null) {
                    // Multiply before dividing in long arithmetic; dividing first would truncate
                    // to 0 for every record.
                    int pcnt = (int)(100 * dr.getFilePointer() / filesize);
                    // Progress is reported only when the whole percentage rises, at most 100 calls
                    // per file.
                    if(pcnt > percent && progress != null) {
                        percent = pcnt;
                        progress.progress(true, percent, 100, message);
                    }
                    if(dr instanceof ES60RAW0) {
                        ES60RAW0 raw = (ES60RAW0)dr;
                        // Channels in RAW0 records are numbered from 1; the arrays are indexed
                        // from 0.
                        int channel = raw.getChannel()-1;
                        double pulse = raw.getPulseLength();
                        double power = raw.getTransmitPower();
                        // Records for channels beyond the configured list are skipped. A setting
                        // line is added only when pulse length or power changes, and only for a
                        // positive record time. The arrays start at 0, so the first valid record
                        // of each channel is always logged.
                        if(pulseLength.length > channel
                            && (pulseLength[channel] != pulse || txpower[channel] != power)
                            && dr.getTime().getTime() > 0) {
                            pulseLength[channel] = pulse;
                            txpower[channel] = power;
                            // Setting times are written in UTC regardless of the machine's time
                            // zone.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                            String setting = "[" + channels[channel] + "]"
                                + "  ("
                                + dateFormat.format(dr.getTime())
                                + ")"
                                + "  "
                                + ((int)(pulse * 1e6 + 0.5))
                                + " us   "
                                + ((int)(power+0.5))
                                + " W"
                                ;
                            // A TreeSet drops identical lines and keeps them sorted, which for one
                            // channel is time order.
                            settings.add(setting);
                        }
                    }
                    if(dr instanceof ES60NMEA) {
                        ES60NMEA nmea = (ES60NMEA)dr;
                        // The first NMEA message only starts a group; nothing can be emitted yet.
                        if(head == null) {
                            head = nmea;
                            drTime = dr.getTime();
                        } else {
                            // A false result from link marks the start of a new group of NMEA
                            // messages. The position and time gathered from the previous group are
                            // emitted as one fix before this message's own fields are absorbed
                            // further down. Absorbing them first would mix two groups into one
                            // fix.
                            if(! nmea.link(head, false)) {
                                if(! java.lang.Double.isNaN(longitude)) {
                                    Date time = getBestTime(gpsDateTime, gpsTime, drTime);
                                    // Consecutive groups that resolve to the same time produce one
                                    // fix. lastTime starts at the current clock time, so in effect
                                    // only a repeat of an emitted time is dropped.
                                    if(! time.equals(lastTime)) {
                                        ES60TrackPoint tp = new ES60TrackPoint(longitude, latitude, drTime, time);
                                        if(interpolate > 0 && lastPos != null) lastout = writeInterpolated(out, lastPos, tp, interpolate, resolution, lastout);
                                        // The real fix goes through the same resolution bucket
                                        // test as the interpolated ones, so it is skipped if an
                                        // interpolated fix already used its bucket.
                                        long timer = drTime.getTime();
                                        if(resolution != 0) timer /= resolution;
                                        if(timer > lastout) {
                                            out.println(tp.toGpsCsvString());
                                            lastout = timer;
                                        }
                                        // Fixes are counted and bounded even when the resolution
                                        // filter kept them out of the CSV.
                                        fixes++;
                                        tracklength += bound(bounds, tp);
                                        lastTime = time;
                                        lastPos = tp;
                                    }
                                    // Clear the NMEA times so the next group cannot reuse a stale
                                    // date or time from this one.
                                    gpsDateTime = null;
                                    gpsTime = null;
                                }

                                head = nmea;
                                drTime = dr.getTime();
                            }
                        }

                        // A zero latitude or longitude is treated as no fix, so the last good
                        // position is kept.
                        if(dr.hasPos() && dr.getLatitude() != 0.0 && dr.getLongitude() != 0.0) {
                            latitude = dr.getLatitude();
                            longitude = dr.getLongitude();
                        }
                        // A message with a date supplies the full time. A time-only message is
                        // used only when it has no date.
                        if(dr.hasDate()) {
                            gpsDateTime = nmea.getNmeaTime();
                        } else if(dr.hasTime()) {
                            gpsTime = nmea.getNmeaTime();
                        }
                    }
                    dr = esf.read();
                }
            } catch(java.io.EOFException eof) {
                // Ignore
            } catch(Exception e) {
                e.printStackTrace();
            }
            // The last group is never closed by a following message, so it is emitted here. If no
            // position was ever seen, the summary gets null bounds.
            if(java.lang.Double.isNaN(latitude)) {
                bounds = null;
            } else {
                Date time = getBestTime(gpsDateTime, gpsTime, drTime);
                ES60TrackPoint tp = new ES60TrackPoint(longitude, latitude, drTime, time);
                if(interpolate > 0 && lastPos != null) writeInterpolated(out, lastPos, tp, interpolate, resolution, lastout);
                out.println(tp.toGpsCsvString());
                fixes++;
                tracklength += bound(bounds, tp);
            }
            retval = new SwathInfo(bounds, null, file.getName());
            retval.setTrackLength(tracklength);
            for(int i=0; i<channels.length; i++) {
                // The file index is addressed by channel number, which starts at 1.
                retval.addChannel(channels[i].toString(), esf.getIndex(i+1).length);
            }
            retval.addChannel("GPS fixes", fixes);
            for(String setting: settings) {
                retval.addSetting(setting);
            }
            if(fixes == 0 && progress != null) progress.alert("NO GPS found in " + file.getName());
        } finally {
            out.close();
            esf.close();
        }

        return retval;
    }

    /**
     * Write the interpolated fixes that fall on whole multiples of interpolate strictly between two
     * fixes, at the linearly interpolated positions and UTC offsets.
     * @param out the GPS CSV stream
     * @param lastPos the previous fix
     * @param tp this fix
     * @param interpolate the duration between interpolated fixes in milliseconds
     * @param resolution the temporal resolution of written fixes in milliseconds
     * @param lastout the resolution bucket of the last fix written
     * @return the resolution bucket of the last fix written
     */
    private static long writeInterpolated(PrintStream out, ES60TrackPoint lastPos, ES60TrackPoint tp, int interpolate, int resolution, long lastout) {
        long time0 = lastPos.getTime().getTime()/interpolate;
        long time1 = tp.getTime().getTime()/interpolate;
        for(long t = time0+1; t < time1; t++) {
            long timex = t*interpolate;
            long timer = resolution == 0 ? timex : timex/resolution;
            if(timer > lastout) {
                double weight = (double)(timex - lastPos.getTime().getTime())/(double)(tp.getTime().getTime() - lastPos.getTime().getTime());
                ES60TrackPoint interp = new ES60TrackPoint(lastPos.x + weight*(tp.x - lastPos.x),
                    lastPos.y + weight*(tp.y - lastPos.y),
                    new Date(timex),
                    null
                );
                interp.utc_offset = (long)(lastPos.utc_offset + weight*(tp.utc_offset - lastPos.utc_offset));
                out.println(interp.toGpsCsvString());
                lastout = timer;
            }
        }
        return lastout;
    }

    /**
     * Process an Simrad ES80 raw file.
     * @param file the file to process
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes in milliseconds.
     * @return A summary of what was found in the file.
     * @throws IOException if there is a format problem or a read error.
     * @throws InterruptedException if the processing task is interrupted.
     */
    protected SwathInfo processES80File(File file, int interpolate, int resolution, Progress progress) throws IOException, InterruptedException {
        SwathInfo retval = null;
        long filesize = file.length();
        int percent = 0;
        // The formatter is built once and shared by both setting paths, always in UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        String message = getFileDescription(file);
        int fixes = 0;
        double tracklength = 0.0;
        TrackPoint bounds[] = new TrackPoint[4]; // first fix, min, max & last fix
        TreeSet<String> settings = new TreeSet<String>();
        ES60TrackPoint lastPos = null;

        ES60File esf = new ES60File(file);
        PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath() + ".gps.csv")));
        out.println(ES60TrackPoint.getGpsCsvHeader());
        esf.open(true);
        String channels[] = esf.getConfiguration().getChannels();
        try {
            double latitude = java.lang.Double.NaN;
            double longitude = java.lang.Double.NaN;
            Date drTime = null;
            Date gpsTime = null;
            Date gpsDateTime = null;
            Date lastTime = new Date();
            long lastout = Long.MIN_VALUE;
            String parameters[] = new String[channels.length];
            double pulseLength[] = new double[channels.length];
            double txpower[] = new double[channels.length];
            ES60NMEA head = null;
            ES60Record dr = esf.read();
            try {
                while(dr != null) {
                    int pcnt = (int)(100 * dr.getFilePointer() / filesize);
                    if(pcnt > percent && progress != null) {
                        percent = pcnt;
                        progress.progress(true, percent, 100, message);
                    }
                    if(dr instanceof ES80Parameter) {
                        ES80Parameter parameter = (ES80Parameter)dr;
                        int no = parameter.getChannelCount();
                        // ES80 parameter datagrams can carry several channels. Each one is matched
                        // to the configured channel list by ID, and unmatched IDs are ignored.
                        for(int c = 0; c < no; c++) {
                            String channel = parameter.getChannelID(c);
                            double pulse = parameter.getDouble(c, "PulseDuration");
                            double power = parameter.getDouble(c, "TransmitPower");
                            // For example, a pulse of 0.001024 s at 1000.4 W gives "1024 us   1000
                            // W".
                            String param = "" + ((int)(pulse * 1e6 + 0.5)) + " us   " + ((int)(power + 0.5)) + " W";
                            for(int i=0; i<channels.length; i++) {
                                if(channels[i].equals(channel)) {
                                    // Only a change from the last text recorded for that channel
                                    // adds a setting line. parameters[i] starts null, so the first
                                    // value always does.
                                    if(! param.equals(parameters[i])) {
                                        parameters[i] = param;
                                        String setting = "[" + channel + "]"
                                            + "  ("
                                            + dateFormat.format(dr.getTime())
                                            + ")  "
                                            + param;
                                        settings.add(setting);
                                    }
                                    // Channel IDs are assumed unique, so the search stops at the
                                    // first match.
                                    break;
                                }
                            }
                        }
                    }
                    if(dr instanceof ES60RAW0) {
                        ES60RAW0 raw = (ES60RAW0)dr;
                        int channel = raw.getChannel()-1;
                        double pulse = raw.getPulseLength();
                        double power = raw.getTransmitPower();
                        if(pulseLength.length > channel
                            && (pulseLength[channel] != pulse || txpower[channel] != power)
                            && dr.getTime().getTime() > 0) {
                            pulseLength[channel] = pulse;
                            txpower[channel] = power;
                            String setting = "[" + channels[channel] + "]"
                                + "  ("
                                + dateFormat.format(dr.getTime())
                                + ")"
                                + "  "
                                + ((int)(pulse * 1e6 + 0.5))
                                + " us   "
                                + ((int)(power+0.5))
                                + " W"
                                ;
                            settings.add(setting);
                        }
                    }
                    if(dr instanceof ES60NMEA) {
                        ES60NMEA nmea = (ES60NMEA)dr;
                        if(head == null) {
                            head = nmea;
                            drTime = dr.getTime();
                        } else {
                            if(! nmea.link(head, false)) {
                                if(! java.lang.Double.isNaN(longitude)) {
                                    Date time = getBestTime(gpsDateTime, gpsTime, drTime);
                                    if(! time.equals(lastTime)) {
                                        ES60TrackPoint tp = new ES60TrackPoint(longitude, latitude, drTime, time);
                                        if(interpolate > 0 && lastPos != null) lastout = writeInterpolated(out, lastPos, tp, interpolate, resolution, lastout);
                                        long timer = drTime.getTime();
                                        if(resolution != 0) timer /= resolution;
                                        if(timer > lastout) {
                                            out.println(tp.toGpsCsvString());
                                            lastout = timer;
                                        }
                                        fixes++;
                                        tracklength += bound(bounds, tp);
                                        lastTime = time;
                                        lastPos = tp;
                                    }
                                    gpsDateTime = null;
                                    gpsTime = null;
                                }

                                head = nmea;
                                drTime = dr.getTime();
                            }
                        }

                        if(dr.hasPos() && dr.getLatitude() != 0.0 && dr.getLongitude() != 0.0) {
                            latitude = dr.getLatitude();
                            longitude = dr.getLongitude();
                        }
                        if(dr.hasDate()) {
                            gpsDateTime = nmea.getNmeaTime();
                        } else if(dr.hasTime()) {
                            gpsTime = nmea.getNmeaTime();
                        }
                    }
                    dr = esf.read();
                }
            } catch(java.io.EOFException eof) {
                // Ignore
            } catch(Exception e) {
                e.printStackTrace();
            }
            if(java.lang.Double.isNaN(latitude)) {
                bounds = null;
            } else {
                Date time = getBestTime(gpsDateTime, gpsTime, drTime);
                ES60TrackPoint tp = new ES60TrackPoint(longitude, latitude, drTime, time);
                if(interpolate > 0 && lastPos != null) writeInterpolated(out, lastPos, tp, interpolate, resolution, lastout);
                out.println(tp.toGpsCsvString());
                fixes++;
                tracklength += bound(bounds, tp);
            }
            retval = new SwathInfo(bounds, null, file.getName());
            retval.setTrackLength(tracklength);
            for(int i=0; i<channels.length; i++) {
                retval.addChannel(channels[i].toString(), esf.getIndex(i+1).length);
            }
            retval.addChannel("GPS fixes", fixes);
            for(String setting: settings) {
                retval.addSetting(setting);
            }
            if(fixes == 0 && progress != null) progress.alert("NO GPS found in " + file.getName());
        } finally {
            out.close();
            esf.close();
        }

        return retval;
    }

    /**
     * Process an Simrad EK5 ping file.
     * @param file the file to process
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes in milliseconds.
     * @return A summary of what was found in the file.
     * @throws IOException if there is a format problem or a read error.
     * @throws InterruptedException if the processing task is interrupted.
     */
    protected SwathInfo processEK5File(File file, int interpolate, int resolution, Progress progress) throws IOException, InterruptedException {
        SwathInfo retval = null;
        String filename = file.getName();
        long date = 0;
        int percent = 0;
        TrackPoint last = null;
        String message = getFileDescription(file);
        try { // Guess the date from the file name
            SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMdd");
            dformat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            // The date is taken from the first 8 characters starting at "20" in the file name.
            // "19" is used instead only when it appears before a "20" that is also present. For
            // example, "D20150312-T101500" gives 2015-03-12 00:00 UTC.
            int d20 = filename.indexOf("20");
            int d19 = filename.indexOf("19");
            if(d19 >= 0 && d19 < d20) d20 = d19;
            // If no 8-digit date parses, date stays 0 and the times are measured from the epoch.
            if(d20 >= 0) {
                date = dformat.parse(filename.substring(d20, d20+8)).getTime();
            }
        } catch(Exception ignore) {

        }
        int fixes = 0;
        double tracklength = 0.0;
        TrackPoint bounds[] = new TrackPoint[4]; // first fix, min, max & last fix
        long lastTime = 0;
        // Long.MIN_VALUE guarantees that the first fix is always written.
        long lastout = Long.MIN_VALUE;
        EK5File ek5 = new EK5File(file);
        PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath() + ".gps.csv")));
        out.println(TrackPoint.getGpsCsvHeader());
        try {
            EK5GL positions[] = ek5.getPositions();
            for(int i=0; i<positions.length; i++) {
                int pcnt = (100 * i / positions.length);
                if(pcnt > percent && progress != null) {
                    percent = pcnt;
                    progress.progress(true, percent, 100, message);
                }
                EK5GL pos = positions[i];
                long time = pos.getTimestamp();
                // EK5 timestamps are read as time of day added to a date. When a timestamp goes
                // backwards, the day is assumed to have rolled over, so one day is added.
                if(time < lastTime) date += MILLIS_PER_DAY;
                double latitude = pos.getLatitude();
                double longitude = pos.getLongitude();
                if(interpolate > 0 && last != null) {
                    long timeLast = last.getTime().getTime();
                    // Interpolated fixes fall on whole multiples of interpolate, strictly between
                    // the previous fix and this one. For example, with interpolate 1000, a
                    // previous fix at 10.4 s and this fix at 13.2 s give time0 = 10 and time1 =
                    // 13, so fixes are written at 11.0 s and 12.0 s.
                    long time0 = timeLast/interpolate;
                    long time1 = (date + time)/interpolate;
                    for(long t = time0+1; t<time1; t++) {
                        long timex = t*interpolate;
                        // lastout holds a resolution bucket index, not a time, so at most one fix
                        // is written per resolution period. With resolution 0 the raw milliseconds
                        // are compared instead.
                        long timer = resolution == 0 ? timex : timex/resolution;
                        if(timer > lastout) {
                            lastout = timer;
                            // This is the fraction of the way from the previous fix to this one.
                            // For example, for 11.0 s between 10.4 s and 13.2 s it is (11000 -
                            // 10400) / (13200 - 10400) = 0.214.
                            double weight = (double)(timex - timeLast)/(double)(date + time - timeLast);
                            TrackPoint interp = new TrackPoint(last.x + weight*(longitude - last.x),
                                last.y + weight*(latitude - last.y),
                                new Date(timex));
                            out.println(interp.toGpsCsvString());
                        }
                    }
                }
                TrackPoint tp = new TrackPoint(longitude, latitude, new Date(date + time));
                // With resolution 0 every real fix is written. Otherwise a fix is written only if
                // its bucket is later than the last one written, including interpolated fixes.
                if(resolution == 0 || (date + time)/resolution > lastout) {
                    lastout = resolution == 0 ? date + time : (date + time)/resolution;
                    out.println(tp.toGpsCsvString());
                }
                fixes++;
                tracklength += bound(bounds, tp);
                lastTime = time;
                last = tp;
            }
            retval = new SwathInfo(bounds, null, file.getName());
            retval.setTrackLength(tracklength);
            EK5Channel channels[] = ek5.getChannels();
            for(int i=0; i<channels.length; i++) {
                EK5Record channel[] = ek5.getChannel(channels[i]);
                retval.addChannel(channels[i].toString(), channel.length);
            }
            retval.addChannel("GPS fixes", fixes);
            if(fixes == 0 && progress != null) progress.alert("NO GPS found in " + file.getName());
        } finally {
            out.close();
            ek5.close();
        }
        return retval;
    }

    /**
     * Process any other echo sounder raw file.
     * @param file the file to process
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes in milliseconds.
     * @return A summary of what was found in the file.
     * @throws IOException if there is a format problem or a read error.
     * @throws InterruptedException if the processing task is interrupted.
     */
    protected SwathInfo processEchoFile(File file, int interpolate, int resolution, Progress progress) throws IOException, InterruptedException {
        SwathInfo retval = null;
        int percent = 0;
        String message = getFileDescription(file);
        int fixes = 0;
        double tracklength = 0.0;
        TrackPoint bounds[] = new TrackPoint[4]; // first fix, min, max & last fix
        TrackPoint last = null;
        long lastout = Long.MIN_VALUE;

        EchoRawFile rawFile = new EchoRawFile(file);
        PrintStream out = null;
        try {
            rawFile.index();
            // The output stream is opened only after indexing succeeds; the finally block checks
            // for null.
            out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath() + ".gps.csv")));
            out.println(TrackPoint.getGpsCsvHeader());
            DrViNavigation positions[] = rawFile.getPositions();
            // getPositions may return null when there is no navigation. The summary is still
            // built, with empty bounds and channel counts.
            if(positions != null) {
                for(int i=0; i<positions.length; i++) {
                    int pcnt = (100 * i / positions.length);
                    if(pcnt > percent && progress != null) {
                        percent = pcnt;
                        progress.progress(true, percent, 100, message);
                    }
                    DrViNavigation pos = positions[i];
                    TrackPoint tp = new TrackPoint(pos.getLongitude(), pos.getLatitude(), pos.getTime());
                    // Points outside the coordinate ranges, at the origin, or implausibly fast
                    // relative to the last accepted point are dropped. They do not count as fixes
                    // and do not move the bounds.
                    if(sensible(tp, bounds)) {
                        if(interpolate > 0 && last != null) {
                            long time1 = tp.getTime().getTime()/interpolate;
                            long time0 = last.getTime().getTime()/interpolate;
                            for(long t = time0+1; t<time1; t++) {
                                long timex = t*interpolate;
                                long timer = resolution == 0 ? timex : timex/resolution;
                                if(timer > lastout) {
                                    lastout = timer;
                                    double weight = (double)(timex - last.getTime().getTime())/(double)(tp.getTime().getTime() - last.getTime().getTime());
                                    TrackPoint interp = new TrackPoint(last.x + weight*(tp.x - last.x),
                                        last.y + weight*(tp.y - last.y),
                                        new Date(timex));
                                    out.println(interp.toGpsCsvString());
                                }
                            }
                        }
                        // With resolution 0 every accepted fix is written and lastout is left
                        // unchanged.
                        if(resolution == 0) {
                            out.println(tp.toGpsCsvString());
                        } else {
                            long timer = tp.getTime().getTime()/resolution;
                            if(timer > lastout) {
                                lastout = timer;
                                out.println(tp.toGpsCsvString());
                            }
                        }
                        fixes++;
                        tracklength += bound(bounds, tp);
                        last = tp;
                    }
                }
            } else if(progress != null) progress.alert("NO GPS found in " + file.getName());
            retval = new SwathInfo(bounds, null, file.getName());
            retval.setTrackLength(tracklength);
            String devices[] = rawFile.getDevices();
            // Channels are labelled "device:channel" because channel numbers repeat across
            // devices.
            for(String device: devices) {
                int channels[] = rawFile.getChannels(device);
                for(int i=0; i<channels.length; i++) {
                    long channel[] = rawFile.getChannel(device, channels[i]);
                    retval.addChannel(device + ":" + channels[i], channel.length);
                }
            }
            retval.addChannel("GPS fixes", fixes);
            if(fixes == 0 && progress != null) progress.alert("NO GPS found in " + file.getName());
        } finally {
            if(out != null) out.close();
            rawFile.close();
        }
        return retval;
    }

    /**
     * Process a comma-separated GPS ("*.gps.csv" file).
     * @param file the file to process
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes in milliseconds.
     * @return A summary of what was found in the file.
     * @throws IOException if there is a format problem or a read error.
     * @throws InterruptedException if the processing task is interrupted.
     */
    protected SwathInfo processCSVFile(File file, int interpolate, int resolution, Progress progress) throws IOException, InterruptedException {
        SwathInfo retval = null;
        int fixes = 0;
        double tracklength = 0.0;
        TrackPoint bounds[] = new TrackPoint[4]; // first fix, min, max & last fix

        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line = in.readLine();
            while(line != null) {
                try {
                    // Lines that do not parse, including the header, are skipped, so one bad line
                    // does not end the read.
                    TrackPoint tp = new TrackPoint(line, 1);
                    fixes++;
                    tracklength += bound(bounds, tp);
                } catch(NumberFormatException | ParseException e) {
                    // ignore bad formats
                }
                line = in.readLine();
            }
            // If every line was skipped, the summary is built from empty bounds with zero fixes.
            retval = new SwathInfo(bounds, null, file.getName());
            retval.setTrackLength(tracklength);
            retval.addChannel("GPS fixes", fixes);
            if(fixes == 0 && progress != null) progress.alert("NO GPS found in " + file.getName());
        } finally {
            in.close();
        }
        return retval;
    }

    /**
     * Process a data list file (MBSystem dialect).
     * @param file the file to process
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes in milliseconds.
     * @return A summary of what was found in the file.
     * @throws IOException if there is a format problem or a read error.
     * @throws InterruptedException if the processing task is interrupted.
     */
    protected SwathInfo processDatalist(File file, boolean doRaw, boolean doOut, boolean keepDetails, boolean keepStats, int interpolate, int resolution, Progress progress) throws IOException, InterruptedException {
        SwathInfo retval = null;
        BufferedReader datalist = new BufferedReader(new FileReader(file));
        SwathInfo lineInf;
        String line = datalist.readLine();
        while(line != null) {
            line = line.trim();
            // Blank lines and '#' comment lines are skipped.
            if("".equals(line) || line.startsWith("#")) {
                line = datalist.readLine();
                continue;
            }
            // A quoted entry is reduced to the text between the quotes. An unquoted line is used
            // whole as the file name.
            if(line.startsWith("\"")) {
                int quote = line.indexOf('\"', 1);
                if(quote > 0) {
                    line = line.substring(1, quote);
                }
            }

            lineInf = null;
            // The cached .inf is used only when the matching recalculation flag is off. If it
            // cannot be read, the IOException leaves lineInf null and the file is processed in
            // full.
            if(    (line.endsWith(".raw") || line.endsWith(".ek5")) && ! doRaw
                || line.endsWith(".out") && ! doOut ) {
                try {
                    lineInf = new SwathInfo(line+".inf");
                } catch(IOException ioe) {
                    // Ignore, process this line below
                }
            }
            if(lineInf == null) {
                lineInf = process(line, doRaw, doOut, keepDetails, keepStats, interpolate, resolution, progress);
            }

            // merge starts from a null summary on the first entry.
            retval = SwathInfo.merge(retval, lineInf);

            line = datalist.readLine();
        }
        datalist.close();
        return retval;
    }

    /**
     * Process a directory of raw and product files.
     * @param file the file to process
     * @param doRaw If true, re-calculate the summary of the file, otherwise, read it from the stored file information (.inf file).
     * @param doOut If true, re-calculate the summary of the product files from the raw files, otherwise, assume they already exist.
     * @param keepDetails If true, preserve any detailed notes in the file (otherwise lose them)
     * @param keepStats If true, preserve any statistics fields in the file (otherwise lose them)
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes in milliseconds.
     * @return A summary of what was found in the files in the directory.
     * @throws IOException if there is a format problem or a read error.
     * @throws InterruptedException if the processing task is interrupted.
     */
    protected SwathInfo processDirectory(File file, boolean doRaw, boolean doOut, boolean keepDetails, boolean keepStats, int interpolate, int resolution, Progress progress) throws IOException, InterruptedException {
        SwathInfo retval = null;
        FileFilter ofilter = new FileFilter() {
                public boolean accept(File candidate) {
                    return candidate.getName().endsWith(".out");
                }
            };
        File ofiles[] = file.listFiles(ofilter);

        FileFilter rfilter = new FileFilter() {
                public boolean accept(File candidate) {
                    return candidate.getName().endsWith(".raw");
                }
            };
        File rfiles[] = file.listFiles(rfilter);

        FileFilter ek5filter = new FileFilter() {
                public boolean accept(File candidate) {
                    return candidate.getName().endsWith(".ek5");
                }
            };
        File ek5files[] = file.listFiles(ek5filter);

        FileFilter dfilter = new FileFilter() {
                public boolean accept(File candidate) {
                    return candidate.isDirectory();
                }
            };
        File dirs[] = file.listFiles(dfilter);

        int todo = rfiles.length + ofiles.length + ek5files.length + dirs.length;
        int done = 0;
        // Product (.out) summaries are kept apart and used only when no raw file produced a
        // summary.
        SwathInfo outInf = null;
        for(File ofile: ofiles) {
            try {
                if(progress != null) progress.progress(false, done++, todo, ofile.getName());
                if(doOut) {
                    // Recalculation flags are passed as false, so a nested directory scan reuses
                    // existing summaries.
                    SwathInfo inf = process(ofile.getCanonicalPath(), false, false, keepDetails, keepStats, interpolate, resolution, progress);
                    outInf = SwathInfo.merge(outInf, inf);
                } else {
                    File oinfo = new File(ofile.getCanonicalPath()+".inf");
                    if(oinfo.isFile()) {
                        SwathInfo inf = new SwathInfo(oinfo);
                        outInf = SwathInfo.merge(outInf, inf);
                    }
                }
            } catch(IOException ignore) {

            }
        }
        // A TreeSet puts the raw files in path order, because listFiles order is unspecified.
        TreeSet<File> rawFiles = new TreeSet<File>();
        for(File rfile: rfiles) rawFiles.add(rfile);
        for(File rfile: rawFiles) {
            try {
                if(progress != null) progress.progress(false, done++, todo, rfile.getName());
                if(doRaw) {
                    SwathInfo inf = process(rfile.getCanonicalPath(), false, false, keepDetails, keepStats, interpolate, resolution, progress);
                    retval = SwathInfo.merge(retval, inf);
                } else {
                    File rinfo = new File(rfile.getCanonicalPath()+".inf");
                    if(rinfo.isFile()) {
                        SwathInfo inf = new SwathInfo(rinfo);
                        retval = SwathInfo.merge(retval, inf);
                    }
                }
            } catch(IOException ignore) {

            }
        }
        if(retval == null) retval = outInf;
        TreeSet<File> ek5Files = new TreeSet<File>();
        for(File ek5file: ek5files) ek5Files.add(ek5file);
        for(File ek5file: ek5Files) {
            try {
                if(progress != null) progress.progress(false, done++, todo, ek5file.getName());
                if(doRaw) {
                    SwathInfo inf = process(ek5file.getCanonicalPath(), false, false, keepDetails, keepStats, interpolate, resolution, progress);
                    retval = SwathInfo.merge(retval, inf);
                } else {
                    File ek5info = new File(ek5file.getCanonicalPath()+".inf");
                    if(ek5info.isFile()) {
                        SwathInfo inf = new SwathInfo(ek5info);
                        retval = SwathInfo.merge(retval, inf);
                    }
                }
            } catch(IOException ignore) {

            }
        }
        // Subdirectories contribute only through their existing .inf files; they are not scanned
        // here.
        for(File dir: dirs) {
            File dinfo = new File(dir.getCanonicalPath()+".inf");
            if(dinfo.isFile()) {
                try {
                    if(progress != null) progress.progress(false, done++, todo, dinfo.getName());
                    SwathInfo inf = new SwathInfo(dinfo);
                    retval = SwathInfo.merge(retval, inf);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return retval;
    }

    /**
     * Update the survey summary of a parent directory that already has an information file, which in turn updates its own parents.
     * @param parent The directory above the one that has changed.
     * @throws IOException
     */
    public void processParents(File parent) throws IOException, InterruptedException {
        if(parent == null) return;
        File parentInf = new File(parent.getAbsolutePath()+".inf");
        // The climb stops at the first ancestor that has no .inf file.
        if(parentInf.isFile()) {
            SwathInfo parentInfo = new SwathInfo(parentInf);
            String pComment = getComments(parentInfo);
            ES60LineInfo parentli = new ES60LineInfo();
            parentli.setComments(pComment);
            // Children are read from their cached summaries and the existing notes are kept. Each
            // parent then updates its own parent through process().
            parentli.process(parent.getAbsolutePath(), false, false, true, false, 0, 0, null);
        }
    }

    /**
     * Extract the comment from the contents field of a SwathInfo object.
     * If the contents field contains two new lines, then the comment is everything after them.
     * Anything from "Channels:" or "Navigation Totals:" onwards is dropped.
     * @param info the SwathInfo whose contents is to be read.
     * @return the comment.
     */
    protected String getComments(SwathInfo info) {
        String retval = info.getContents();
        if(retval == null) return "";
        // Only text after the first blank line is kept. For example, "Totals\n\nmy note\nChannels:
        // 2" gives "my note".
        int br = retval.indexOf("\n\n");
        if(br > 0) retval = retval.substring(br+2);
        int channel = retval.indexOf("Channels:");
        // channel-1 also drops the newline just before the heading. A heading at position 0 is not
        // cut.
        if(channel > 0) retval = retval.substring(0, channel-1);
        int nav = retval.indexOf("Navigation Totals:");
        if(nav > 0) retval = retval.substring(0, nav-1);
        while(retval.endsWith("\n")) retval = retval.substring(0, retval.length()-1);
        return retval;
    }

    /**
     * Extract just the NMEA GPS positions and time from an ES60 file.
     * @param file The file to read.
     * @param progress How the user should be informed of progress.
     * @return an array of track points.
     * @throws IOException
     */
    public static TrackPoint[] getES60Track(File file, Progress progress) throws IOException {
        ArrayList<TrackPoint> track = new ArrayList<TrackPoint>();
        long filesize = file.length();
        int percent = 0;
        String message = getFileDescription(file);

        ES60File esf = new ES60File(file);
        esf.open(false);
        try {
            double latitude = java.lang.Double.NaN;
            double longitude = java.lang.Double.NaN;
            Date drTime = null;
            Date gpsTime = null;
            Date gpsDateTime = null;
            Date lastTime = new Date();
            ES60NMEA head = null;
            ES60Record dr = esf.read(true);
            try {
                while(dr != null) {
                    int pcnt = (int)(100 * dr.getFilePointer() / filesize);
                    if(pcnt > percent && progress != null) {
                        percent = pcnt;
                        progress.progress(true, percent, 100, message);
                    }
                    if(dr instanceof ES60NMEA) {
                        ES60NMEA nmea = (ES60NMEA)dr;
                        if(head == null) {
                            head = nmea;
                            // Here drTime is set only when a group starts, so each fix carries the
                            // time of its group's first datagram.
                            drTime = dr.getTime();
                        } else {
                            if(! nmea.link(head, false)) {
                                if(! java.lang.Double.isNaN(longitude)) {
                                    Date time = getBestTime(gpsDateTime, gpsTime, drTime);
                                    if(! time.equals(lastTime)) {
                                        TrackPoint tp = new ES60TrackPoint(longitude, latitude, drTime, time);
                                        track.add(tp);
                                        lastTime = time;
                                    }
                                }
                                head = nmea;
                                drTime = dr.getTime();
                            }
                        }
                        // Unlike the summary readers, this one keeps zero positions.
                        if(dr.hasPos()) {
                            latitude = dr.getLatitude();
                            longitude = dr.getLongitude();
                        }
                        if(dr.hasDate()) {
                            gpsDateTime = nmea.getNmeaTime();
                        } else if(dr.hasTime()) {
                            gpsTime = nmea.getNmeaTime();
                        }
                    }
                    dr = esf.read();
                }
            } catch(java.io.EOFException eof) {
                // Ignore
            } catch(Exception e) {
                e.printStackTrace();
            }
            // The final group has no following message to close it, so it is added after the loop.
            if(!java.lang.Double.isNaN(latitude)) {
                TrackPoint tp = new ES60TrackPoint(longitude, latitude, drTime, getBestTime(gpsDateTime, gpsTime, drTime));
                track.add(tp);
            }
            if(track.size() == 0 && progress != null) progress.alert("NO GPS found in " + file.getName());
        } finally {
            esf.close();
        }
        return track.toArray(new TrackPoint[track.size()]);
    }

    /**
     * Extract just the times and positions from an EK5GL file.
     * @param file The file to read.
     * @param progress How the user should be informed of progress.
     * @return an array of track points.
     * @throws IOException
     */
    public static TrackPoint[] getEK5Track(File file, Progress progress) throws IOException, InterruptedException {
        ArrayList<TrackPoint> track = new ArrayList<TrackPoint>();
        String filename = file.getName();
        long date = 0;
        int percent = 0;
        String message = getFileDescription(file);
        try { // Guess the date from the file name
            SimpleDateFormat dformat = new SimpleDateFormat("yyyyMMdd");
            dformat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            int d20 = filename.indexOf("20");
            int d19 = filename.indexOf("19");
            if(d19 >= 0 && d19 < d20) d20 = d19;
            if(d20 >= 0) {
                date = dformat.parse(filename.substring(d20, d20+8)).getTime();
            }
        } catch(Exception ignore) {

        }
        long lastTime = 0;
        EK5File ek5 = new EK5File(file);
        try {
            EK5GL positions[] = ek5.getPositions();
            for(int i=0; i<positions.length; i++) {
                int pcnt = (100 * i / positions.length);
                if(pcnt > percent && progress != null) {
                    percent = pcnt;
                    progress.progress(true, percent, 100, message);
                }
                EK5GL pos = positions[i];
                long time = pos.getTimestamp();
                if(time < lastTime) date += MILLIS_PER_DAY;
                // lastTime is updated before the point is built, and the rollover check above uses
                // the previous timestamp.
                lastTime = time;
                TrackPoint tp = new TrackPoint(pos.getLongitude(), pos.getLatitude(), new Date(date + time));
                track.add(tp);
            }
            if(track.size() == 0 && progress != null) progress.alert("NO GPS found in " + file.getName());
        } finally {
            ek5.close();
        }
        return track.toArray(new TrackPoint[track.size()]);
    }

    /**
     * Extract just the times and positions from any other echo sounder raw file.
     * @param file The file to read.
     * @param progress How the user should be informed of progress.
     * @return an array of track points.
     * @throws IOException
     */
    public static TrackPoint[] getEchoTrack(File file, Progress progress) throws InterruptedException, IOException {
        ArrayList<TrackPoint> track = new ArrayList<TrackPoint>();
        int percent = 0;
        String message = getFileDescription(file);
        // These bounds serve only the speed check in sensible().
        TrackPoint bounds[] = new TrackPoint[4]; // first fix, min, max & last fix

        EchoRawFile rawFile = new EchoRawFile(file);
        try {
            rawFile.index();
            DrViNavigation positions[] = rawFile.getPositions();
            if(positions != null) {
                for(int i=0; i<positions.length; i++) {
                    int pcnt = (100 * i / positions.length);
                    if(pcnt > percent && progress != null) {
                        percent = pcnt;
                        progress.progress(true, percent, 100, message);
                    }
                    DrViNavigation pos = positions[i];
                    TrackPoint tp = new TrackPoint(pos.getLongitude(), pos.getLatitude(), pos.getTime());
                    if(sensible(tp, bounds)) {
                        track.add(tp);
                        bound(bounds, tp);
                    }
                }
            } else if(progress != null) progress.alert("NO GPS found in " + file.getName());
            if(track.size() == 0 && progress != null) progress.alert("NO GPS found in " + file.getName());
        } finally {
            rawFile.close();
        }
        return track.toArray(new TrackPoint[track.size()]);
    }

    /**
     * Extract the track points from a comma-separated GPS file; lines that cannot be parsed are skipped.
     * @param file The file to read.
     * @param progress How the user should be informed of progress.
     * @return an array of track points.
     * @throws IOException
     */
    public static TrackPoint[] getCSVTrack(File file, Progress progress) throws IOException {
        ArrayList<TrackPoint> track = new ArrayList<TrackPoint>();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    TrackPoint tp = new TrackPoint(line, 1);
                    track.add(tp);
                } catch(NumberFormatException | ParseException e) {
                    // ignore bad formats
                }
            }
            if(track.size() == 0 && progress != null) progress.alert("NO GPS found in " + file.getName());
        } finally {
            in.close();
        }
        return track.toArray(new TrackPoint[track.size()]);
    }

    /**
     * Extract just the times and positions from the files in a data list.
     * @param file The file to read.
     * @param progress How the user should be informed of progress.
     * @return an array of track points.
     * @throws IOException
     * @throws InterruptedException
     */
    public static TrackPoint[] getDatalistTrack(File file, Progress progress) throws IOException, InterruptedException {
        ArrayList<File> tracks = new ArrayList<File>();
        BufferedReader datalist = new BufferedReader(new FileReader(file));
        String line = datalist.readLine();
        while(line != null) {
            line = line.trim();
            if("".equals(line) || line.startsWith("#")) {
                line = datalist.readLine();
                continue;
            }
            if(line.startsWith("\"")) {
                int quote = line.indexOf('\"', 1);
                if(quote > 0) {
                    line = line.substring(1, quote);
                }
            } else {
                // Unquoted entries use only their first whitespace-separated token, so any
                // trailing columns are ignored.
                StringTokenizer tokens = new StringTokenizer(line);
                line = tokens.nextToken();
            }
            tracks.add(new File(line));
            line = datalist.readLine();
        }
        datalist.close();

        return getTrack(tracks.toArray(new File[tracks.size()]), progress);
    }

    /**
     * Defer to the read routine appropriate to the file type.
     * Get the GPS track points in a data list, EK5, CSV, ES60/70 or other echo sounder file.
     * @param file The file to read.
     * @param progress How the user should be informed of progress.
     * @return The extracted track points.
     * @throws IOException
     * @throws InterruptedException
     */
    public static TrackPoint[] getTrack(File file, Progress progress) throws IOException, InterruptedException {
        String filename = file.getName();
        TrackPoint track[] = null;
        if(filename.toLowerCase().endsWith(".mb-1") || filename.toLowerCase().endsWith(".txt")) {
            track = getDatalistTrack(file, progress);
        } else if(filename.toLowerCase().endsWith(".ek5")) {
            track = getEK5Track(file, progress);
        } else if(filename.toLowerCase().endsWith(".gps.csv")) {
            track = getCSVTrack(file, progress);
        } else if(ES60File.isES60File(file)) {
            track = getES60Track(file, progress);
        } else {
            track = getEchoTrack(file, progress);
        }

        return track;
    }

    /**
     * Get the GPS track points in a list of files.
     * @param files The file to read.
     * @param progress How the user should be informed of progress.
     * @return The extracted track points.
     * @throws IOException
     * @throws InterruptedException
     */
    public static TrackPoint[] getTrack(File[] files, Progress progress) throws IOException, InterruptedException {
        ArrayList<TrackPoint[]> tracks = new ArrayList<TrackPoint[]>();
        for(File file: files) {
            tracks.add(getTrack(file, progress));
        }
        int size = 0;
        // Tracks are concatenated in file order, with no sorting or removal of duplicates.
        for(TrackPoint[] track: tracks) size += track.length;
        TrackPoint retval[] = new TrackPoint[size];
        int i = 0;
        for(TrackPoint track[]: tracks) {
            System.arraycopy(track, 0, retval, i, track.length);
            i += track.length;
        }
        return retval;
    }

    /** Write an interpolated track file.
     * @param files The files to read to get a list of track points.
     * @param out The track file to write.
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes in milliseconds.
     * @param progress How the user should be informed of progress.
     * @throws IOException
     * @throws InterruptedException
     */
    public static void writeTrack(File[] files, File out, int interpolate, int resolution, Progress progress) throws IOException, InterruptedException {
        // last is shared across all files, so the bucket filter carries across file boundaries.
        // Each file's points must be later than the previous file's to be written.
        long last = Long.MIN_VALUE;
        PrintStream print = new PrintStream(new BufferedOutputStream(new FileOutputStream(out)));
        try {
            print.println(ES60TrackPoint.getGpsCsvHeader());
            for(int f=0; f<files.length; f++) {
                if(progress != null) progress.progress(false, f, files.length, files[f].getName());
                // The inner readers get no progress object, so per-file alerts are not reported
                // here.
                TrackPoint[] track = getTrack(files[f], (Progress)null);
                for(int i=0; i < track.length; i++) {
                    long time = track[i].getTime().getTime();
                    // Interpolation runs only between points from the same file, never across a
                    // file boundary.
                    if(interpolate > 0 && i > 0) {
                        long time1 = time/interpolate;
                        long time0 = track[i-1].getTime().getTime()/interpolate;
                        for(long t = time0+1; t<time1; t++) {
                            long timex = t*interpolate;
                            long timer = resolution == 0 ? timex : timex/resolution;
                            if(timer > last) {
                                last = timer;
                                double weight = (double)(timex - track[i-1].getTime().getTime())/(double)(time - track[i-1].getTime().getTime());
                                TrackPoint interp = new TrackPoint(track[i-1].x + weight*(track[i].x - track[i-1].x),
                                    track[i-1].y + weight*(track[i].y - track[i-1].y),
                                    new Date(timex));
                                String interpline = interp.toGpsCsvString();
                                print.println(interpline);
                            }
                        }
                    }
                    // time is turned into a bucket index only after it has been used for
                    // interpolation above.
                    if(resolution != 0) time /= resolution;
                    if(time > last) {
                        last = time;
                        print.println(track[i].toGpsCsvString());
                    }
                }
            }
        } finally {
            print.close();
        }
    }

    /** Create a list of the source files and CSV files for GPS positions and payload motion, 
     * maximum power per channel at each position fix ('*.interval.power.csv')
     * and maximum power per channel through time ('*.power.csv'), taken over the samples shallower than 1.
     * @param files the files to process.
     * @param out The file to write the datalist, with appropriate extensions.
     * @param interpolate the duration between interpolated fixes to write in milliseconds (if zero or negative, then no interpolation).
     * @param resolution the temporal resolution of written fixes, in milliseconds.
     * @param outputNMEAMotion true if pitch and roll from NMEA messages should be written.
     * @param outputMRUMotion true if pitch and roll from MRU datagrams should be written.
     * @param outputPowerPos true if interval.power.csv files (max power per channel per position fix) should be written.
     * @param outputPowerTime true if power.csv files (max power per channel per time stamp) should be written.
     * @param progress How the user should be informed of progress.
     * @throws IOException
     * @throws InterruptedException
     */
    public static void writeMotion(File[] files, File out, int interpolate, int resolution, boolean outputNMEAMotion, boolean outputMRUMotion, boolean outputPowerPos, boolean outputPowerTime, Progress progress) throws IOException, InterruptedException {
        // When no power output is asked for, the reader is told to return only NMEA records.
        boolean nmeaOnly = ! (outputPowerPos || outputPowerTime);
        String path = out.getPath();
        // Suffix handling example: "survey.gps.csv" gives the base "survey", so the outputs become
        // "survey_datalist.txt", "survey.gps.csv" and so on.
        if(path.toLowerCase().endsWith(".gps.csv")) path = path.substring(0, path.length() - ".gps.csv".length());
        PrintStream list = new PrintStream(new BufferedOutputStream(new FileOutputStream(path + "_datalist.txt")));
        PrintStream gps = new PrintStream(new BufferedOutputStream(new FileOutputStream(path + ".gps.csv")));
        PrintStream pitch = null;
        PrintStream roll  = null;
        PrintStream powp[] = null;
        PrintStream powc[] = null;
        gps.println("GPS_date,GPS_time,GPS_milliseconds,Latitude,Longitude,UTC_offset_seconds");

        pitch = new PrintStream(new BufferedOutputStream(new FileOutputStream(path + ".pitch.csv")));
        pitch.println("Pitch_date,Pitch_time,Pitch_milliseconds,Pitch_angle");
        roll  = new PrintStream(new BufferedOutputStream(new FileOutputStream(path + ".roll.csv")));
        roll.println("Roll_date,Roll_time,Roll_milliseconds,Roll_angle");

        int troll = 0;

        SimpleDateFormat tformat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss,SSS,");
        tformat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        NumberFormat lformat = NumberFormat.getInstance();
        lformat.setMaximumFractionDigits(5);
        NumberFormat mformat = NumberFormat.getInstance();
        mformat.setMaximumFractionDigits(2);
        mformat.setGroupingUsed(false);
        double maxPower[] = null;
        try {
            for(int f=0; f<files.length; f++) {
                if(progress != null) progress.progress(false, f, files.length, files[f].getName());
                list.println(files[f].getPath());
                long filesize = files[f].length();
                int percent = 0;
                String message = getFileDescription(files[f]);

                boolean haveGPS = false;
                File infFile = new File(files[f].getPath()+".inf");
                File gpsFile = new File(files[f].getPath()+".gps.csv");
                File pitchFile = new File(files[f].getPath()+".pitch.csv");
                File rollFile = new File(files[f].getPath()+".roll.csv");
                haveGPS &= infFile.exists();
                haveGPS &= gpsFile.exists();
                haveGPS &= pitchFile.exists();
                haveGPS &= rollFile.exists();

                if(haveGPS) {
                    try {
                        copyFileContents(gpsFile,  gps);
                        copyFileContents(pitchFile,pitch);
                        copyFileContents(rollFile, roll);
                    } catch(IOException ignore) {
                    }
                } else {
                    try {
                        ES60File esf = new ES60File(files[f]);
                        esf.open(false);
                        double latitude = java.lang.Double.NaN;
                        double longitude = java.lang.Double.NaN;
                        long lastTime = Long.MIN_VALUE;
                        long utc_offset = 0;
                        long lag = 0;
                        boolean haveDates = false;
                        int ngps = 0;
                        int nroll = 0;
                        ES60NMEA lastPos = null;

                        ES60Record dr = null;
                        try {
                            dr = esf.read(nmeaOnly);
                            while(dr != null) {
                                int pcnt = (int)(100 * dr.getFilePointer() / filesize);
                                if(pcnt > percent && progress != null) {
                                    percent = pcnt;
                                    progress.progress(true, percent, 100, message);
                                }
                                if(dr instanceof ES60NMEA) {
                                    ES60NMEA nmea = (ES60NMEA)dr;
                                    Date drTime = dr.getTime();
                                    long time = drTime.getTime();
                                    if(nmea.hasDate()) {
                                        haveDates = true;
                                        // A dated NMEA message gives the full offset of the
                                        // datagram clock from UTC. After that, time-only messages
                                        // no longer change it.
                                        utc_offset = time - nmea.getNmeaTime().getTime();
                                    } else if(! haveDates && nmea.hasTime()) {
                                        lag = utc_offset;
                                        // A time-only message gives the offset only modulo a day,
                                        // so it is kept within 12 hours of the previous value. For
                                        // example, a previous offset of 0 and a raw value of
                                        // 86,390,000 become -10,000, that is 10 s.
                                        utc_offset = (time - nmea.getNmeaTime().getTime()) % MILLIS_PER_DAY;
                                        if(utc_offset - lag > 12*60*60*1000) {
                                            utc_offset -= MILLIS_PER_DAY;
                                        }
                                        if(lag - utc_offset > 12*60*60*1000) {
                                            utc_offset += MILLIS_PER_DAY;
                                        }
                                    }
                                    if(nmea.hasPos()) {
                                        latitude = dr.getLatitude();
                                        longitude = dr.getLongitude();
                                        // Positions with a zero latitude or longitude are not
                                        // written.
                                        if(latitude != 0.0 && longitude != 0.0) {
                                            if(interpolate > 0 && lastPos != null) {
                                                long time0 = lastPos.getTime().getTime();
                                                for(long t = time0/interpolate + 1; t < time/interpolate; t++) {
                                                    long timex = t*interpolate;
                                                    long timer = resolution == 0 ? timex : timex/resolution;
                                                    if(timer > lastTime) {
                                                        lastTime = timer;
                                                        double weight = (double)(timex - time)/(double)(time - time0);
                                                        gps.print(tformat.format(timex));
                                                        gps.print(lformat.format(latitude+weight*(latitude-lastPos.getLatitude())));
                                                        gps.print(",");
                                                        gps.print(lformat.format(longitude+weight*(longitude-lastPos.getLongitude())));
                                                        gps.print(",");
                                                        gps.println(((int)(utc_offset+weight*(utc_offset-lag)))/1000);
                                                    }
                                                }
                                            }
                                            // From here time is a bucket index when resolution is
                                            // non-zero.
                                            if(resolution != 0) time /= (long)resolution;
                                            if(time > lastTime) {
                                                lastTime = time;
                                                gps.print(tformat.format(drTime));
                                                gps.print(lformat.format(latitude));
                                                gps.print(",");
                                                gps.print(lformat.format(longitude));
                                                gps.print(",");
                                                gps.println(utc_offset/1000);
                                                ngps++;
                                                if(outputPowerPos && maxPower != null) {
                                                    if(powp == null) powp = new PrintStream[esf.getChannelNames().length];
                                                    for(int i=0; i<maxPower.length; i++) {
                                                        // Channels with no samples since the last fix are
                                                        // still at negative infinity and get no row.
                                                        if(    ! java.lang.Double.isNaN(maxPower[i]) 
                                                            && ! java.lang.Double.isInfinite(maxPower[i])) {
                                                            if(powp[i] == null) {
                                                                // Channel names are made safe for file names: spaces
                                                                // become '_' and '|', '/' and '\' become '!'.
                                                                String fname = path + "." + esf.getChannelNames()[i].replace(' ', '_').replace('|', '!').replace('/', '!').replace('\\', '!') + ".interval.power.csv";
                                                                powp[i] = new PrintStream(new BufferedOutputStream(new FileOutputStream(fname)));
                                                                powp[i].println("Date,Time,Millisecond,Latitude,Longitude,MaxPower");
                                                            }
                                                            powp[i].print(tformat.format(drTime));
                                                            powp[i].print(lformat.format(latitude));
                                                            powp[i].print(",");
                                                            powp[i].print(lformat.format(longitude));
                                                            powp[i].print(",");
                                                            powp[i].print(mformat.format(maxPower[i]*ESRAW.SAMPLE_TO_DB));
                                                            // Each channel's maximum restarts after every
                                                            // written fix, so a row covers only the interval
                                                            // since the previous fix.
                                                            maxPower[i] = java.lang.Double.NEGATIVE_INFINITY;
                                                            powp[i].println();
                                                        }
                                                    }
                                                }
                                            }
                                            lastPos = nmea;
                                        }
                                    }
                                    if(outputNMEAMotion && nmea.hasMotion()) {
                                        if(pitch == null) {
                                            pitch = new PrintStream(new BufferedOutputStream(new FileOutputStream(path + ".pitch.csv")));
                                            pitch.println("Pitch_date,Pitch_time,Pitch_milliseconds,Pitch_angle");
                                            roll  = new PrintStream(new BufferedOutputStream(new FileOutputStream(path + ".roll.csv")));
                                            roll.println("Roll_date,Roll_time,Roll_milliseconds,Roll_angle");
                                            for(int i=0; i<f; i++) {
                                                progress.alert("No motion data found in " + files[i]);
                                            }
                                        }
                                        roll.print(tformat.format(drTime));
                                        roll.println(mformat.format(nmea.roll_));
                                        pitch.print(tformat.format(drTime));
                                        pitch.println(mformat.format(nmea.pitch_));
                                        nroll++;
                                    }
                                }
                                if(outputMRUMotion && dr instanceof ES80MRU0) {
                                    if(pitch == null) {
                                        pitch = new PrintStream(new BufferedOutputStream(new FileOutputStream(path + ".pitch.csv")));
                                        pitch.println("Pitch_date,Pitch_time,Pitch_milliseconds,Pitch_angle");
                                        roll  = new PrintStream(new BufferedOutputStream(new FileOutputStream(path + ".roll.csv")));
                                        roll.println("Roll_date,Roll_time,Roll_milliseconds,Roll_angle");
                                        for(int i=0; i<f; i++) {
                                            progress.alert("No motion data found in " + files[i]);
                                        }
                                    }
                                    ES80MRU0 mru = (ES80MRU0)dr;
                                    Date drTime = dr.getTime();
                                    roll.print(tformat.format(drTime));
                                    roll.println(mformat.format(mru.roll));
                                    pitch.print(tformat.format(drTime));
                                    pitch.println(mformat.format(mru.pitch));
                                    nroll++;
                                }
                                if((outputPowerTime || outputPowerPos) && dr instanceof ESRAW) {
                                    ESRAW raw = (ESRAW)dr;
                                    int channel = raw.getChannel() - 1;
                                    double max = raw.getPowerByIndex(0);
                                    // Only samples shallower than depth 1.0 count toward the
                                    // maximum, starting from sample 0.
                                    for(int i=1; raw.getDepth(i) < 1.0; i++) {
                                        int p = raw.getPowerByIndex(i);
                                        if(max < p) max = p;
                                    }
                                    if(outputPowerPos) {
                                        if(maxPower == null) {
                                            maxPower = new double[esf.getChannelNames().length];
                                            for(int i=0; i<maxPower.length; i++) {
                                                maxPower[i] = java.lang.Double.NEGATIVE_INFINITY;
                                            }
                                            maxPower[channel] = max;
                                        }
                                        if(maxPower[channel] < max) {
                                            maxPower[channel] = max;
                                        }
                                    }
                                    if(outputPowerTime) {
                                        if(powc == null) powc = new PrintStream[esf.getChannelNames().length];
                                        if(powc[channel] == null) {
                                            String fname = path + "." + esf.getChannelNames()[channel].replace(' ', '_').replace('|', '!').replace('/', '!').replace('\\', '!') + ".power.csv";
                                            powc[channel] = new PrintStream(new BufferedOutputStream(new FileOutputStream(fname)));
                                            powc[channel].println("Date,Time,Millisecond,MaxPower");
                                        }
                                        powc[channel].print(tformat.format(dr.getTime()));
                                        // The raw sample maximum is converted to dB only when
                                        // written.
                                        powc[channel].println(mformat.format(max*ESRAW.SAMPLE_TO_DB));
                                    }
                                }
                                dr = esf.read(nmeaOnly);
                            }
                        } catch(java.io.EOFException eof) {
                            // Ignore
                        } catch(IOException ioe) {
                            progress.alert(ioe + ": " + files[f]);
                        } finally {
                            esf.close();
                        }
                        if(ngps == 0 && progress != null) {
                            progress.alert("No GPS found in " + files[f]);
                        }
                        if(nroll == 0 && pitch != null && progress != null) {
                            progress.alert("No motion data found in " + files[f]);
                        }
                        troll += nroll;
                    } catch(IOException ioe) {
                        progress.alert(ioe + ": " + files[f]);
                    }
                }
            }
            if(troll == 0) {
                // A placeholder row is written when no motion was found, so the pitch and roll
                // files have data beyond the header.
                pitch.println("2000-01-01,00:00:00,000,0.0");
                roll.println("2000-01-01,00:00:00,000,0.0");
            }
            if(progress != null) {
                if(troll == 0) {
                    progress.alert("No motion data found");
                }
                // Report the whole file list as complete.
                progress.progress(false, files.length, files.length, "DONE");
            }
        } finally {
            list.close();
            gps.close();
            if(pitch != null) pitch.close();
            if(roll != null) roll.close();
            if(powp != null) {
                for(int i=0; i<powp.length; i++) {
                    if(powp[i] != null) powp[i].close();
                }
            }
            if(powc != null) {
                for(int i=0; i<powc.length; i++) {
                    if(powc[i] != null) powc[i].close();
                }
            }
        }
    }

    /**
     * Copy the files one to the other, or at least all but the first line of them.
     * @param in
     * @param out
     * @throws IOException
     */
    protected static void copyFileContents(File in, PrintStream out) throws IOException {
        // A missing input file is silently skipped.
        if(in.exists()) {
            BufferedReader gpsin = new BufferedReader(new FileReader(in));
            // The first line is taken as a header and not copied, so each appended file does not
            // repeat it.
            String line = gpsin.readLine(); // Throw out the headers
            line = gpsin.readLine();
            while(line != null) {
                out.println(line);
                line = gpsin.readLine();
            }
            gpsin.close();
        }
    }

    /**
     * Decide if this TrackPoint is sensible, given the current total bounds.
     * Reject nonsense values:
     * <ul>
     * <li> lon or lat out of range;
     * <li> origin (but not real positions along the 0-0 meridian or parallel);
     * <li> an implausibly high speed from the last bounds point (if bounds != null).
     * </ul>
     * @param tp a track point to assess
     * @param bounds The first point, the minimum, the maximum and the last point so far.
     * @return true if the point looks sensible.
     */
    protected static boolean sensible(TrackPoint tp, TrackPoint[] bounds) {
        // Both ranges are exclusive. Longitude is allowed from -360 to 360, not just -180 to 180.
        boolean retval = (-360.0 < tp.x) && (tp.x < 360.0)
                      && (   -90.0 < tp.y) && (tp.y <  90.0);
        // The exact origin is rejected as an empty position. A fix on only the equator or only the
        // prime meridian still passes.
        if(tp.x == 0.0 && tp.y == 0.0) retval = false;
        // The speed check runs only once at least one point is in bounds, and compares against the
        // last accepted point in slot 3.
        if(retval && bounds != null && bounds[0] != null) {
            double distance = Coordinate.distance(tp, bounds[3]);
            long time = tp.getTime().getTime() - bounds[3].getTime().getTime();
            if(distance/time > .02) retval = false; // Reject speeds above .02 distance units per millisecond
        }
        return retval;
    }

    /**
     * Get the best time representation we can, but NMEA transmits time and date as separate messages,
     * so this turns them into a correct Date/Time object we can write to our files.
     * @param gpsDate a date from an NMEA message
     * @param gpsTime a time in the day from an NMEA message
     * @param drTime a time from the .raw datagram
     * @return the full date, or the datagram day with the NMEA time of day, or the datagram time.
     */
    protected static Date getBestTime(Date gpsDate, Date gpsTime, Date drTime) {
        // A full NMEA date wins outright; time-only NMEA comes next; the raw datagram time is used
        // only when neither NMEA value is present.
        Date retval = gpsDate;
        if(retval == null) {
            if(gpsTime == null) {
                retval = drTime;
            } else {
                // NMEA time-of-day and the datagram clock can sit on opposite sides of midnight,
                // so the time of day is moved by a day when the two differ by more than half a
                // day. For example, datagram at 00:05 (dt = 300,000) and NMEA at 23:59 (gt =
                // 86,340,000): gt - dt exceeds 43,200,000, so gt becomes -60,000 and the result is
                // 23:59 on the previous day.
                long gt = gpsTime.getTime() % MILLIS_PER_DAY;
                long dt = drTime.getTime() % MILLIS_PER_DAY;
                if(dt - gt > MILLIS_PER_DAY/2) {
                    gt += MILLIS_PER_DAY;
                } else if(gt - dt > MILLIS_PER_DAY/2) {
                    gt -= MILLIS_PER_DAY;
                }
                // Keep the datagram's calendar day and replace only its time of day with the
                // adjusted NMEA one.
                retval = new Date(drTime.getTime() - dt + gt);
            }
        }
        return retval;
    }

    /**
     * Keep a running box within bounds, and return the distance from the previous bounds point.
     * @param bounds the first point, the minimum, the maximum, and the last point.
     * @param tp The point to add
     * @return the distance from the previous bounds point
     */
    protected static double bound(TrackPoint[] bounds, TrackPoint tp) {
        if(bounds[0] == null) {
            // The first, minimum and maximum slots are separate copies because the minimum and
            // maximum are changed in place below. Slot 3 holds the caller's own point.
            bounds[0] = new TrackPoint(tp.x, tp.y, tp.getTime());
            bounds[1] = new TrackPoint(tp.x, tp.y, tp.getTime());
            bounds[2] = new TrackPoint(tp.x, tp.y, tp.getTime());
            bounds[3] = new TrackPoint(tp.x, tp.y, tp.getTime());
        }
        // The distance is measured from the previous last point before slot 3 is replaced. On the
        // first call that previous point is a copy of tp itself.
        double retval = Coordinate.distance(bounds[3], tp);
        double x = tp.x;
        double y = tp.y;
        // Longitudes are kept unwrapped so a track crossing the antimeridian stays one box. For
        // example, with a maximum of 179 and a new x of -179, 179 - (-179) = 358 > 180, so x is
        // treated as 181.
        if(bounds[2].x - x > 180) x += 360;
        // If the new point lies more than 180 degrees east of the minimum, the minimum is moved
        // into the same unwrapped range before the comparison.
        if(x - bounds[1].x > 180) bounds[1].x += 360;
        if(bounds[1].x > x) bounds[1].x = x;
        if(bounds[1].y > y) bounds[1].y = y;
        if(bounds[2].x < x) bounds[2].x = x;
        if(bounds[2].y < y) bounds[2].y = y;
        // The next call measures its distance from this point, and sensible() uses it for its
        // speed check.
        bounds[3] = tp;
        return retval;
    }

    /**
     * Create a description for the Task Bar.
     * @param file the file to describe
     * @return the file name followed by its size
     */
    protected static String getFileDescription(File file) {
        String filename = file.getName();
        long displaysize = file.length();
        int magnitude = 0;
        // Scale by 1024 until the number has at most 5 digits, and use the step count to pick the
        // unit letter. For example, 123,456,789 bytes becomes 120,563 and then 117, giving "117
        // MB". A small file keeps index 0, the space, which prints as " B".
        while(displaysize > 10000) {
            displaysize /= 1024;
            magnitude++;
        }
        return filename + "   " + NumberFormat.getInstance().format(displaysize) + " " + " kMGTPX".substring(magnitude, magnitude+1) + "B";
    }

    /**
     * Console utility program to look at files in the ES60/70 format and pull out useful summary information.
     * @param args items with a leading '-' are options.
     */
    public static void main(String args[]) {
        if(args.length != 0) {
            ES60LineInfo li = new ES60LineInfo();
            boolean doRaw = true;
            boolean doOut = false;
            boolean keepDetails = false;
            boolean keepStats = false;
            int interp = 0;
            int resolution = 0;
            for (int arg = 0; arg < args.length; arg++) {
                String token = args[arg];
                // Options may carry their value attached, as in "-Vname", or in the next argument.
                if (token.startsWith("-") && token.length() > 1) {
                    char opt = token.charAt(1);
                    String optarg = null;
                    int used = 0;
                    if (token.length() > 2) {
                        optarg = args[arg].substring(2);
                    } else if (arg+1 < args.length) {
                        optarg = args[arg+1];
                        used = 1;
                    }
                    switch (opt) {
                        case 'V':
                        case 'v':
                            li.vessel = optarg;
                            arg += used;
                            break;
                        case 'C':
                        case 'c':
                            li.callsign = optarg;
                            arg += used;
                            break;
                        case 'Y':
                        case 'y':
                            li.voyage = optarg;
                            arg += used;
                            break;
                        case 'T':
                        case 't':
                            li.transect = optarg;
                            arg += used;
                            break;
                        case 'R':
                        case 'r':
                            doRaw = false;
                            break;
                        case 'O':
                        case 'o':
                            doOut = true;
                            break;
                        case 'D':
                        case 'd':
                            keepDetails = true;
                            break;
                        case 'S':
                        case 's':
                            keepStats = true;
                            break;
                        case 'P':
                        case 'p':
                            // Durations are given in seconds and stored in milliseconds. For
                            // example, "-P1.5" gives 1500.
                            interp = (int)(java.lang.Double.parseDouble(optarg)*1000.0);
                            arg += used;
                            break;
                        case 'L':
                        case 'l':
                            resolution = (int)(java.lang.Double.parseDouble(optarg)*1000.0);
                            arg += used;
                            break;
                        case 'h':
                        case 'H':
                        case '?':
                            usage();
                            // Help prints the usage and exits at once, ignoring any remaining
                            // arguments.
                            System.exit(0);
                    }
                } else {
                    try {
                        // Files are processed as they are met, so an option applies only to the
                        // files that follow it.
                        li.process(args[arg], doRaw, doOut, keepDetails, keepStats, interp, resolution, null);
                    } catch(java.io.IOException e) {
                        e.printStackTrace();
                    } catch(java.lang.InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            usage();
        }
    }

    /**
     * Tell the user how to use this console interface.
     */
    public static void usage() {
        System.err.println("Usage: java " + ES60LineInfo.class.getCanonicalName() + " [-V vessel] [-C callsign] [-Y voyage] es60file...");
    }

    /**
     * An object that handles progress through an operation.
     */
    public static interface Progress {
        /**
         * Inform the user of progress.
         * @param inner true if the progress is within a single file.
         * @param done The portion of the operation that is finished.
         * @param total The total number of operation elements.
         * @param message An informative message
         */
        void progress(boolean inner, int done, int total, String message) throws InterruptedException;
        /** Inform the user of an alert/mistake/problem message.
         * @param message A possibly informative message
         */
        void alert(String message);
    }

    public static class ES60TrackPoint extends TrackPoint {
        /**
         * The raw datagram time minus the NMEA UTC time, in milliseconds. It stays 0 when either
         * time is null.
         */
        protected long utc_offset;
        public ES60TrackPoint(double lon, double lat, Date time, Date utctime) {
            super(lon, lat, time);
            // A positive offset means the datagram clock is ahead of NMEA UTC.
            if(time != null && utctime != null) utc_offset = time.getTime() - utctime.getTime();
        }
        public String toGpsCsvString() {
            // The offset is written in whole seconds and truncated toward zero. For example, 2,500
            // ms prints 2 and -2,500 ms prints -2.
            return super.toGpsCsvString() + "," + (utc_offset/1000);
        }
        public static String getGpsCsvHeader() {
            // This extra column matches the extra field appended by toGpsCsvString.
            return TrackPoint.getGpsCsvHeader() + ",UTC_offset_seconds";
        }
    }
}
