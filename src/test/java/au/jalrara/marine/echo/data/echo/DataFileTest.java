package au.jalrara.marine.echo.data.echo;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Mains;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The navigation of a survey, read from the ESMS data file that the database names. */
    @Test
    public void printsSurveyNavigationAtTimeGap() throws Exception {
        File cache = tmp.newFolder("cache");
        // 2024-03-05 14:00:00 UTC, fixes every 20 s moving 0.0001 degree north each time
        long t0 = 1709647200000L;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(cache, "nav1.dat")))) {
            out.write(new byte[] {'D', 'F', 0, 1});
            out.write(new byte[DataFile.DF_HEADER_SIZE - 4]);
            for (int i = 0; i < 8; i++) {
                long t = t0 + i * 20000L;
                double lat = i == 5 ? -30.0 : -42.0 + i * 0.0001; // the fix at 100 s is too fast
                out.writeInt((int) ((t - DateTime.EPOCH) / DateTime.MILLI_PER_DAY));
                out.writeInt((int) ((t - DateTime.EPOCH) % DateTime.MILLI_PER_DAY));
                out.writeInt(24);
                out.writeInt(DataRecord.DR_VI_NAVIGATION);
                out.writeInt(0);
                out.writeDouble(Math.toRadians(lat));
                out.writeDouble(Math.toRadians(147.5));
            }
        }
        Connection conn = Db.connect("ESMS");
        Db.clear(conn, "cruises", "surveys", "sub_surveys", "storage_locations", "caches");
        Db.exec(conn, "insert into cruises (cruise_id, cruise_label) values (1, 'C1')");
        Db.exec(conn, "insert into surveys (survey_id, cruise_id, survey_label) values (11, 1, 'S1')");
        Db.exec(conn, "insert into caches (cache_id, cache_label, cache_path) values (5, 'disk', ?)", cache.getPath());
        Db.exec(conn, "insert into storage_locations (storage_id, storage_file_name, cache_id, storage_cache_status)"
            + " values (21, 'nav1.dat', 5, 1)");
        Db.exec(conn, "insert into sub_surveys (sub_survey_id, survey_id, sub_survey_data_type, sub_survey_data_channel,"
            + " storage_id) values (31, 11, 1500, -1, 21)");

        Mains.Result r = Db.run(tmp.getRoot(), null, 60, DataFile.class.getName(), "C1", "S1");

        assertEquals(r.err, "2024-03-05 14:00:00 -42.000000 147.500000\n"
            + "2024-03-05 14:01:00 -41.999700 147.500000\n"
            + "2024-03-05 14:02:00 -41.999400 147.500000\n", r.out);
        assertEquals(0, r.code);
    }
}
