package au.jalrara.marine.echo.esms;

import au.jalrara.marine.echo.util.Identifiable;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Map a cache path to a volume. This is a singular object that holds the
 * physical representation of a cache_path entry in the caches node of an ESMS
 * database. Prefixing for different systems is achieved through the use of a
 * 'cache_prefix' system property, under which the path elements of cache_path
 * are resolved.
 */
public class Cache implements CacheTable, Identifiable {

	/**
	 * Read from the cache_prefix system property on first use and shared by all caches. It stays
	 * null while the property is unset, so the property is checked again on each call.
	 */
	protected static File prefix__ = null;

	protected int cache_id_;
	protected String cache_label_;
	protected String cache_path_;
	protected int cache_priority_;
	protected int cache_type_;

	/**
	 * Filled only when a prefix applies. Unprefixed paths are rebuilt on every call.
	 */
	protected File alternativePath_; // set on first prefixed access

	public static Cache getCache(final Connection conn, final int id) {
		try {
			if (conn == null) {
				return null;
			}
			final Statement query = conn.createStatement();
			// The id is an int, so it goes straight into the SQL text.
			final String q = new StringBuilder(
					"select * from caches where cache_id = ").append(id)
					.toString();
			final ResultSet rs = query.executeQuery(q);

			Cache c = null;
			if (rs.next()) {
				c = new Cache();
				c.cache_id_ = rs.getInt("cache_id");
				c.cache_label_ = rs.getString("cache_label");
				c.cache_path_ = rs.getString("cache_path");
				c.cache_priority_ = rs.getInt("cache_priority");
				c.cache_type_ = rs.getInt("cache_type");
			}
			rs.close();
			query.close();
			return c;
		} catch (final SQLException e) {
			// Print every exception in the SQL chain, not only the first, then return null as if
			// nothing was found.
			for (SQLException sqle = e; sqle != null; sqle = sqle
					.getNextException()) {
				sqle.printStackTrace();
			}
			return null;
		}
	}

	protected Cache() {
	}

	/**
	 * Get physical address of this cache. The cache_path may have to be
	 * modified, depending on the cache_prefix (if one exists).
	 * 
	 * @return A File representing this cache, using the cache_prefix if
	 *         necessary.
	 */
	public File getPath() {
		if (alternativePath_ != null) {
			return alternativePath_;
		}
		if (prefix__ == null) {
			// lazy load of cache prefix.
			final String prefix = System.getProperty("cache_prefix");
			if (prefix != null) {
				prefix__ = new File(prefix);
			}
		}
		if (prefix__ == null) {
			return new File(cache_path_);
		}
		File cache = prefix__;
		// Each '/'-separated part of cache_path is joined under the prefix. This removes the
		// leading root, so "/data/c1" with prefix "/mnt" becomes "/mnt/data/c1"; empty parts from
		// repeated slashes are dropped.
		final StringTokenizer path = new StringTokenizer(cache_path_, "/");
		while (path.hasMoreTokens()) {
			cache = new File(cache, path.nextToken());
		}
		alternativePath_ = cache;
		return cache;
	}

	/**
	 * Get the ID for this object.
	 * 
	 * @return The ID for this object.
	 */
	@Override
	public int getID() {
		return cache_id_;
	}

}
