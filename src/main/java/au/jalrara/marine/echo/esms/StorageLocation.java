/*
 * Loads one storage_locations row by id into a StorageLocation and resolves its file path. When
 * the row's cache status is not CS_NONE, the file name is joined onto a Cache directory.
 * getStorageLocation is how instances are built outside this package, since the constructor is
 * protected, and getPath(conn, id) chains the two steps.
 */
package au.jalrara.marine.echo.esms;

import au.jalrara.marine.echo.util.Identifiable;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

public class StorageLocation implements Identifiable {
	public static final int CS_NONE = 0;
	public static final int CS_ON_CACHE = 1;
	public static final int CS_VOLATILE_ON_CACHE = 2;
	public static final int CS_ON_REGISTRATION = 3;
	
	public static File
	getPath( Connection conn, int id ) {
		StorageLocation sl = getStorageLocation(conn,id);
		// Throws NullPointerException when no row matches or conn is null, because
		// getStorageLocation then returns null.
		return sl.getPath();
	}
	
	public static StorageLocation
	getStorageLocation( Connection conn, int id ) {
		try {
			if( conn == null ) return null;
			Statement query = conn.createStatement();
			String q = new StringBuilder("select * from storage_locations where storage_id = ").append(id).toString();
		    ResultSet rs = query.executeQuery(q);
		    StorageLocation sl = null;
		    if( rs.next() ) {
		    	sl = new StorageLocation();
				sl.conn_ = conn;
				sl.storage_id_ = rs.getInt( "storage_id" );
				sl.storage_file_name_ = rs.getString( "storage_file_name" );
				// the remaining columns are optional
				try {
					// Stops at the first missing column, and the later fields keep 0 or null; if
					// storage_cache_status was never reached it stays CS_NONE, so the path is the
					// bare file name.
					sl.cache_id_ = rs.getInt( "cache_id" );
					sl.storage_cache_status_ = rs.getInt( "storage_cache_status" );
					sl.cruise_id_ = rs.getInt( "cruise_id" );
					sl.media_id_ = rs.getInt( "media_id" );
					sl.storage_creation_ = rs.getTimestamp( "storage_creation" );
					sl.storage_media_volume_ = rs.getInt( "storage_media_volume" );
					sl.storage_previous_id_ = rs.getInt( "storage_previous_id" );
					sl.storage_revision_ = rs.getInt( "storage_revision" );
					sl.storage_size_ = rs.getInt( "storage_size" );
					sl.storage_size_on_media_ = rs.getInt( "storage_size_on_media" );
					sl.storage_compression_ = rs.getInt( "storage_compression" );
				} catch( SQLException e ) {
				}
		    }
		    rs.close();
		    query.close();
		    // Runs after rs and query are closed; any nonzero status, including
		    // CS_ON_REGISTRATION, attaches the Cache found by cache_id_.
		    if( sl != null && sl.storage_cache_status_ != CS_NONE ) sl.cache_ = Cache.getCache(conn,sl.cache_id_);
		    return sl;
		} catch( SQLException e ) {
			SQLException sqle = e;
			do {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			} while( sqle != null );
		}
		return null;
	}
	
	protected int storage_id_;
	protected int cruise_id_;
	protected int media_id_;
	protected int cache_id_;
	protected Date storage_creation_;
	protected int storage_cache_status_;
	protected int storage_media_volume_;
	protected int storage_previous_id_;
	protected int storage_revision_;
	protected int storage_size_;
	protected String storage_file_name_;
	protected int storage_size_on_media_;
	protected int storage_compression_;
	
	protected Cruise cruise_;
	protected Cache cache_;
	
	protected Connection conn_;

	protected StorageLocation() {}
	
	public File getPath() {
		// Without a cache the stored name is used as given; with one it is resolved under the
		// cache's path, so the name a.raw under /data gives /data/a.raw.
		if( cache_ == null ) return new File( storage_file_name_ );
		return new File( cache_.getPath(), storage_file_name_ );
	}

	@Override
    public int getID() {
		return storage_id_;
	}
}
