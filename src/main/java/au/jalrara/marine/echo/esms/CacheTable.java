package au.jalrara.marine.echo.esms;

/**
 * CacheTable class contains constants specifically for accessing caches node of
 * ESMS database.
 */
public interface CacheTable {
	/**
	 * Type of Cache: volatile files.
	 */
	int CT_VOLATILE = 0;
	/**
	 * Type of Cache: non-volatile files (i.e. do not get overwritten).
	 */
	int CT_NON_VOLATILE = 1;
	/**
	 * Type of Cache: files on registration media (tape, CD, etc);
	 * move-on-demand.
	 */
	int CT_REGISTRATION = 2;

	/**
	 * State of a file in cache: not cached.
	 */
	int CS_NONE = 0;
	/**
	 * State of a file in cache: file exists in a cache, and is a copy of the
	 * registered master.
	 */
	int CS_ON_CACHE = 1;
	/**
	 * State of a file in cache: file exists in a volatile cache, and is newer
	 * than the registered master (i.e. it has been edited/modified). Writing
	 * the file back to registration will cause the volatile file to be marked
	 * CacheTable.CS_ON_CACHE.
	 */
	int CS_VOLATILE_ON_CACHE = 2;
	/**
	 * State of a file in cache: not in cache, registered copy only.
	 */
	int CS_ON_REGISTRATION = 3;

}
