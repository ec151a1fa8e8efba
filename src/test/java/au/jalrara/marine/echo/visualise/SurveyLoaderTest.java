package au.jalrara.marine.echo.visualise;

import static org.junit.Assert.assertEquals;

import au.jalrara.dmpl.geom.GeoPolyline;
import au.jalrara.dmpl.plot.primitives.ProjectionPlotRegion;
import au.jalrara.dmpl.proj.LatLong;
import au.jalrara.marine.dataview.Views;
import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.echo.data.echo.DataRecord;
import au.jalrara.marine.echo.data.echo.DateTime;
import au.jalrara.marine.echo.data.echo.DrEsEchogram;
import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Gui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SurveyLoaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 2024-03-05 14:00:00 UTC */
    private static final long T0 = 1709647200000L;

    /**
     * Writes an ESMS data file: the "DF" header with its record count and index size, the index
     * of record offsets, then each record as day, time of day and the record's own bytes.
     * @param file the file
     * @param type the record type it holds
     * @param times each record's time, in ms
     * @param records each record's bytes after its time
     * @throws IOException on a write error
     */
    private static void dataFile(File file, int type, long[] times, byte[][] records) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
        {
            out.write(new byte[] {'D', 'F', 0, 1});
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(type);
            // The header carries the first and last record times, so times must hold at least one
            // entry.
            for (long t : new long[] {times[0], times[times.length - 1]})
            {
                // Each time is stored as whole days since DateTime.EPOCH plus the milliseconds
                // into that day, both cut to int.
                out.writeInt((int) ((t - DateTime.EPOCH) / DateTime.MILLI_PER_DAY));
                out.writeInt((int) ((t - DateTime.EPOCH) % DateTime.MILLI_PER_DAY));
            }
            out.writeInt(times.length);
            out.writeInt(times.length);
            // The header so far is 40 bytes: 4 of magic, 3 ints, 2 day/time pairs and 2 counts.
            // The padding brings it to 256.
            out.write(new byte[256 - 40]);
            // The first record starts after the 256-byte header and a 4-byte index entry per
            // record. With 12 records that is 304.
            int offset = 256 + 4 * times.length;
            // records must be as long as times: the index is built from records, and the bodies
            // are written by times' indexes.
            for (byte[] record : records)
            {
                out.writeInt(offset);
                // Each record takes 8 bytes for its day and time, plus its own bytes.
                offset += 8 + record.length;
            }
            for (int i = 0; i < times.length; i++)
            {
                out.writeInt((int) ((times[i] - DateTime.EPOCH) / DateTime.MILLI_PER_DAY));
                out.writeInt((int) ((times[i] - DateTime.EPOCH) % DateTime.MILLI_PER_DAY));
                out.write(records[i]);
            }
        }
    }

    /**
     * Writes nav1.dat, an ESMS navigation file: fixes every 20 s from 14:00:00, moving 0.0001
     * degree north each time from 42 S 147.5 E, but for a wild fix at 100 s.
     * @param dir the folder
     * @return the file
     * @throws IOException on a write error
     */
    public static File navigationFile(File dir) throws IOException
    {
        long[] times = new long[12];
        byte[][] nav = new byte[12][];
        for (int i = 0; i < 12; i++)
        {
            // Twelve fixes, from 0 s to 220 s after T0.
            times[i] = T0 + i * 20000L;
            // Index 5 is the fix at 100 s, and -30 makes it the wild one. The kept one-a-minute
            // fixes are i = 0, 3, 6, 9, which gives the -42.0, -41.9997 and -41.9991 the test
            // checks.
            nav[i] = navigation(i == 5 ? -30.0 : -42.0 + i * 0.0001, 147.5);
        }
        File file = new File(dir, "nav1.dat");
        dataFile(file, DataRecord.DR_VI_NAVIGATION, times, nav);
        return file;
    }

    /**
     * Makes the ESMS rows of cruise C1 with its one survey S1, whose navigation sub-survey is the
     * file of navigationFile in a cache folder.
     * @param cache the cache folder
     * @return the ESMS connection
     * @throws Exception on a write or database error
     */
    public static Connection survey(File cache) throws Exception
    {
        navigationFile(cache);
        Connection conn = Db.connect("ESMS");
        // Emptied first so the fixed ids below can be inserted again on every run.
        Db.clear(conn, "cruises", "surveys", "sub_surveys", "storage_locations", "caches");
        Db.exec(conn, "insert into cruises (cruise_id, cruise_label) values (1, 'C1')");
        Db.exec(conn, "insert into surveys (survey_id, cruise_id, survey_label) values (11, 1, 'S1')");
        // The cache path is the temporary folder, where navigationFile wrote nav1.dat.
        Db.exec(conn, "insert into caches (cache_id, cache_label, cache_path) values (5, 'disk', ?)", cache.getPath());
        Db.exec(conn, "insert into storage_locations (storage_id, storage_file_name, cache_id, storage_cache_status)"
            + " values (21, 'nav1.dat', 5, 1)");
        // The count of 12 and the start and end (T0 to T0 + 220 s) match the twelve fixes of
        // navigationFile.
        Db.exec(conn, "insert into sub_surveys (sub_survey_id, survey_id, sub_survey_data_type, sub_survey_data_channel,"
            + " storage_id, sub_survey_count, sub_survey_start, sub_survey_end) values (31, 11, 1500, -1, 21, 12, ?, ?)",
            new Timestamp(T0), new Timestamp(T0 + 11 * 20000L));
        return conn;
    }

    private static byte[] navigation(double lat, double lon) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 24 is the byte count after this field: type 4, int 4, two doubles 16.
        out.writeInt(24);
        out.writeInt(DataRecord.DR_VI_NAVIGATION);
        out.writeInt(0);
        // Positions are stored in radians.
        out.writeDouble(Math.toRadians(lat));
        out.writeDouble(Math.toRadians(lon));
        return bytes.toByteArray();
    }

    private static byte[] echogram(short sample) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 58 bytes of fixed fields after the length (4+4+24+2+2+4+16+2), plus four 2-byte samples.
        out.writeInt(58 + 2 * 4);
        out.writeInt(DataRecord.DR_ES_ECHOGRAM);
        out.writeInt(1);
        out.writeDouble(50);
        out.writeDouble(40);
        out.writeDouble(0);
        out.writeShort(4);
        out.writeShort(0);
        out.writeInt(0);
        out.writeDouble(0);
        out.writeDouble(0);
        out.writeShort(0);
        for (int i = 0; i < 4; i++)
        {
            out.writeShort(sample);
        }
        return bytes.toByteArray();
    }

    /**
     * SurveyLoader's main: picking the cruise selects its survey, Load draws the survey's track
     * from its ESMS navigation file at one point a minute, leaving out a wild fix; a click on the
     * track shows the point, and with channel 1 chosen, the pings of the survey's echogram file.
     */
    @Test
    public void mainDrawsSurveyTrackAndEchogram() throws Exception
    {
        File cache = tmp.newFolder("cache");
        Connection conn = survey(cache);
        long[] pingTimes = new long[20];
        byte[][] pings = new byte[20][];
        for (int i = 0; i < 20; i++)
        {
            // Pings at 5 s, 15 s … 195 s, all inside the navigation span of 0–220 s.
            pingTimes[i] = T0 + 5000L + i * 10000L;
            // Each ping's samples are -5120 - i, so the pings differ. Ping 0's value is the one
            // getSv(20) is checked against.
            pings[i] = echogram((short) (-20 * 256 - i));
        }
        dataFile(new File(cache, "ping1.dat"), DataRecord.DR_ES_ECHOGRAM, pingTimes, pings);
        Db.exec(conn, "insert into storage_locations (storage_id, storage_file_name, cache_id, storage_cache_status)"
            + " values (22, 'ping1.dat', 5, 1)");
        // Channel 1 here is the "1" chosen in the channel box below. The count and the start and
        // end match the 20 ping times.
        Db.exec(conn, "insert into sub_surveys (sub_survey_id, survey_id, sub_survey_data_type, sub_survey_data_channel,"
            + " storage_id, sub_survey_count, sub_survey_start, sub_survey_end) values (32, 11, 1001, 1, 22, 20, ?, ?)",
            new Timestamp(pingTimes[0]), new Timestamp(pingTimes[19]));

        SurveyLoader.main(new String[0]);
        JFrame frame = (JFrame) Gui.window("Surveys", 20);
        try
        {
            ProjectionPlotRegion region = Views.region(frame.getContentPane());
            Gui.pick(frame, "C1");
            Gui.press(frame, "Load");
            SurveyLoader loader = Gui.all(frame.getContentPane(), SurveyLoader.class).get(0);
            // The track is not there yet when Load returns, so it is polled for.
            Gui.waitFor("the track", 30, () -> loader.trackData_.getNumberSets() == 1);
            GeoPolyline track = loader.trackData_.getPolylineByIndex(new int[] {0, 0});
            // fixes every 20 s, one a minute kept; the wild fix at 100 s left out
            assertEquals(4, track.npoints);
            // Point 0 is fix 0, point 1 is fix 3 (60 s) and point 3 is fix 9 (180 s).
            assertEquals(-42.0, track.ypoints[0], 1e-9);
            assertEquals(-41.9997, track.ypoints[1], 1e-9);
            assertEquals(-41.9991, track.ypoints[3], 1e-9);

            for (JComboBox<?> channels : Gui.all(frame.getContentPane(), JComboBox.class))
            {
                // The frame has several combo boxes. The channel box is the one whose first item
                // is "None".
                if ("None".equals(channels.getItemAt(0)))
                {
                    // Set on the event thread and waited for, so the channel is chosen before the
                    // click below.
                    SwingUtilities.invokeAndWait(() -> channels.setSelectedItem("1"));
                }
            }
            // LatLong takes longitude first. This clicks the first fix, whose time of day is T0's
            // 14:00:00.
            Views.click(region, new LatLong(147.5, -42.0));
            Gui.await("14:00:00", 10);
            EchogramDisplay echogram = Gui.all(frame.getContentPane(), EchogramDisplay.class).get(0);
            Gui.waitFor("the pings", 30, () -> Echograms.pings(echogram).length == 20);
            // a ping 5 s after the first fix, placed a quarter of the way to the next
            Ping first = Echograms.pings(echogram)[0];
            assertEquals(-41.999975, first.getLatitude(), 1e-9);
            assertEquals(-20 * 256 * DrEsEchogram.SAMPLE_TO_DB, first.getSv(20), 1e-9);
        }
        finally
        {
            frame.dispose();
        }
    }
}
