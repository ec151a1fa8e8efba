/*
 * Finds files the database marks as cached that are missing on disk, and can optionally reset
 * their cache status. It selects every storage_locations row whose storage_cache_status is above
 * 0, joined to its cache's cache_path. For each row it builds the file path from cache_path,
 * resolved under the cache_prefix system property when that is set, plus storage_file_name, and
 * prints any path that does not exist. With the fix argument it also sets that row's status and
 * cache_id to 0. The driver, URL and password come from system properties, each with a default.
 */
package au.jalrara.marine.echo.esms;

import au.jalrara.marine.util.Config;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Checks that files marked as cached exist in their cache and, when asked to,
 * resets the cache status of files that were not found.
 */
public class CheckCache {

	/**
	 * args[0] is the database user; fix mode is on only when a second argument exactly equals
	 * "fix".
	 */
	public static void main(final String[] args) {
		Config.loadDefaults();
		boolean fixit = false;
		if (args.length == 0) {
			System.out.println("Usage: java au.jalrara.marine.echo."
					+ "esms.CheckCache user ['fix']");
			System.out
					.println("  where: user is the name of oracle user (habitat or biomass)");
			System.out
					.println("         fix  indicates that the program should set the cache status");
			System.out
					.println("              of files not found to 0 (not in cache)");
			System.out
					.println("ALWAYS run without 'fix' first, to check what it will do.");
			System.exit(0);
		}
		if (args.length > 1 && args[1].equals("fix")) {
			fixit = true;
		}

		try {
			// Register the JDBC driver for Oracle (or the one named by checkcache.driver)
			Class.forName(System.getProperty("checkcache.driver", "oracle.jdbc.driver.OracleDriver"));

			// Now connect to the database; checkcache.connect and checkcache.password override
			final Connection conn = DriverManager.getConnection(
					System.getProperty("checkcache.connect", "jdbc:oracle:thin:@db.example:1521:echo"),
					args[0], System.getProperty("checkcache.password", "PASSWORD"));

			if (conn == null) {
				System.err.println("Unable to open database connection.");
				System.exit(1);
			}

			final Statement query = conn.createStatement();
			// Rows with status 0 are already marked not cached, so they are skipped.
			final String q = "select storage_id, storage_file_name,"
					+ " cache_path from storage_locations s, caches c "
					+ "where s.storage_cache_status > 0 and "
					+ "s.cache_id = c.cache_id";

			final String fix = "update storage_locations set "
					+ "storage_cache_status = 0, cache_id = 0 "
					+ "where storage_id = ?";
			// The update is prepared once and reused for each missing file, with only the
			// storage_id rebound.
			final PreparedStatement update = conn.prepareStatement(fix);
			final ResultSet rs = query.executeQuery(q);

			while (rs.next()) {
				final String path = rs.getString("cache_path");
				final String name = rs.getString("storage_file_name");
				// The cache_path is resolved under the cache_prefix, as Cache.getPath does.
				final String prefix = System.getProperty("cache_prefix");
				// For example, prefix /mnt, cache_path a/b and name x.dat give /mnt/a/b/x.dat;
				// with no prefix they give a/b/x.dat.
				final File file = new File(prefix == null ? new File(path) : new File(prefix, path), name);
				if (!file.exists()) {
					System.out.println(file);
					if (fixit) {
						final int id = rs.getInt("storage_id");
						System.out.println(new StringBuilder("Fixing: ").append(
								id).toString());
						update.setInt(1, id);
						// A new JDBC connection auto-commits by default, so each reset is applied
						// as soon as it runs.
						update.executeUpdate();
					}
				}
			}
			rs.close();
			query.close();
			conn.close();
		} catch (final SQLException e) {
			// Prints every exception in the chained SQLException list, not just the first.
			for (SQLException sqle = e; sqle != null; sqle = sqle
					.getNextException()) {
				sqle.printStackTrace();
			}
		} catch (final ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
	}

}
