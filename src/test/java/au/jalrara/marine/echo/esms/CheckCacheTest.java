/*
 * Seeds the caches and storage_locations tables and a folder tree under a temporary cache_prefix,
 * runs CheckCache with fix, then checks what it printed and which rows it changed.
 */
package au.jalrara.marine.echo.esms;

import static org.junit.Assert.assertEquals;

import au.jalrara.marine.test.Db;
import au.jalrara.marine.test.Mains;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** With fix, a cached file missing under the cache_prefix is listed and reset; one there stays. */
    @Test
    public void listsAndResetsMissingCachedFiles() throws Exception {
        File prefix = tmp.newFolder("mnt");
        // Only a.dat exists on disk; b.dat, also recorded under cache 7, does not.
        new File(prefix, "data/c1").mkdirs();
        new File(prefix, "data/c1/a.dat").createNewFile();
        Connection conn = Db.connect("ESMS");
        Db.clear(conn, "storage_locations", "caches");
        Db.exec(conn, "insert into caches (cache_id, cache_label, cache_path) values (7, 'c1', '/data/c1')");
        // Row 3 has cache 0 and status 0 and is expected to stay unchanged.
        Db.exec(conn, "insert into storage_locations (storage_id, storage_file_name, cache_id, storage_cache_status)"
            + " values (1, 'a.dat', 7, 1), (2, 'b.dat', 7, 2), (3, 'c.dat', 0, 0)");

        Mains.Result r = Db.run(tmp.getRoot(), null, 60, "-Dcheckcache.driver=org.mariadb.jdbc.Driver",
            "-Dcheckcache.connect=jdbc:mariadb://127.0.0.1:3306/echo", "-Dcheckcache.password=habitat",
            "-Dcache_prefix=" + prefix, CheckCache.class.getName(), "habitat", "fix");

        // The missing file's path is the prefix joined to the cache path /data/c1 and the file
        // name; row 2 is reset to cache 0 and status 0 while row 1 keeps 7 and 1.
        assertEquals(r.err, new File(prefix, "data/c1/b.dat") + "\nFixing: 2\n", r.out);
        assertEquals(Arrays.asList("1|7|1", "2|0|0", "3|0|0"), Db.rows(conn,
            "select storage_id, cache_id, storage_cache_status from storage_locations order by storage_id"));
    }
}
