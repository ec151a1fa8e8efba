package au.jalrara.marine.dataview.loaders;

import au.jalrara.dmpl.geom.GeoPolygon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * An image record class for use in the DataView package
 */
public class ImageRecord extends GeoPolygon {

	/**
	 * Logger for this class.
	 */
	protected static final Logger log = Logger.getLogger(ImageRecord.class
                       .getName());

	/**
	 * The connection that ins__ was prepared on, shared by every instance; getInsert compares
	 * against it to decide whether the cached statement can be reused.
	 */
	protected static Connection conn__;
	protected static PreparedStatement ins__;
	/**
	 * Directory joined in front of stored relative paths by getPath; it is filled once from system
	 * properties, and replaced by the directory the user picks in the file chooser.
	 */
	protected static File prefix__;
	
	/**
	 * Reads the row at the result set's current position using the columns name, path, west, east,
	 * south and north. On an SQLException the chained exceptions are printed and the record is
	 * still returned, holding whatever was read before the failure.
	 */
	static public ImageRecord getImage( Connection conn, ResultSet rs ){
		ImageRecord image = new ImageRecord();
		try {
			image.name_		= rs.getString( "name" );
			image.path_		= rs.getString( "path" );
			double west 	= rs.getDouble( "west" );
			double east 	= rs.getDouble( "east" );
			double south 	= rs.getDouble( "south" );
			double north 	= rs.getDouble( "north" );
			// Corners run north-east, north-west, south-west, south-east; for example west 140,
			// east 150, south -40, north -30 gives (150,-30), (140,-30), (140,-40), (150,-40).
			image.addPoints( new double[]{east, west, west, east}, new double[]{north, north, south, south}, 0, 4, true );
		} catch (SQLException e) {
			for( SQLException sqle = e; sqle != null; sqle = sqle.getNextException()){
				sqle.printStackTrace();
			}
		}
		return image;
	}
	
	/**
	 * Builds one record per row of the images table, in the order the driver returns them. A null
	 * connection gives an empty array, and an SQL error also gives an empty array, dropping rows
	 * already read.
	 */
	static public ImageRecord[] getImages( Connection conn ){
		try {
			if( conn == null ) {
				return new ImageRecord[0];
			}
			Statement query = conn.createStatement();
			String q = "select * from images";
			ResultSet rs = query.executeQuery(q);
		
			Collection<ImageRecord> images = new Vector<ImageRecord>();
		
			while( rs.next() ){
				ImageRecord image = getImage( conn, rs );
				images.add( image );
			}
	
			rs.close();
			query.close();
		
			return images.toArray( new ImageRecord[0]);
		} catch (SQLException e) {
			for( SQLException sqle = e; sqle != null; sqle = sqle.getNextException()){
				sqle.printStackTrace();
			}
		}
		return new ImageRecord[0];
	}
	
	/**
	 * Parses a text file of bound lines such as "north -30.5" into a four-corner record. Lines
	 * that start with none of the four keys are ignored, and a later line for the same key
	 * overwrites an earlier one.
	 */
	static public ImageRecord readRegion( File file ) throws IOException {
		BufferedReader list = new BufferedReader(new FileReader(file));

		try {
			double[] bound = new double[4];
			String[] compass = {"west", "east", "south", "north"};
			
			String line;
			while((line = list.readLine()) != null ){
				for( int i = 0; i < compass.length; i++ ){
					if( line.startsWith( compass[i] )){
						// The value is everything after the first space on the line, so a line
						// such as "west 145.2" gives 145.2. A line with no space makes indexOf
						// return -1, and substring then throws; that and an unparsable value are
						// reported as an IOException. A bound missing from the file stays 0.
						try {
							bound[i] = Double.parseDouble( line.substring( line.indexOf( ' ' )).trim());
						} catch( RuntimeException e ){
							throw new IOException( "Region bound not valid: " + line, e );
						}
						break;
					}
				}
				
			}
			
			// Rejects a box with no width or height, which also covers a file missing both bounds
			// of a pair, since both stay 0.
			if( bound[0] == bound[1] || bound[2] == bound[3] ){
				throw new IOException( "Region bounds not valid" );
			}
			// Corners run south-west, south-east, north-east, north-west.
			double[] lon = {bound[0], bound[1], bound[1], bound[0]};
			double[] lat = {bound[2], bound[2], bound[3], bound[3]};

			// The image is expected beside the region file with ".tif" in place of the
			// seven-character ".region" suffix, so data/reef.region maps to data/reef.tif and a
			// file named plain "reef" maps to reef.tif.
			String path = file.getPath();
			if( path.endsWith( ".region" )) {
				path = path.substring( 0, path.length()-7 );
			}
			path = path + ".tif";
			
			return new ImageRecord( new File( path ), lon, lat, 4 );
		} finally {
			list.close();
		}
	}
	
	/**
	 * Collects records from a path, recursing through directories. A .region file gives one record
	 * and any other file is read as a comma-separated index. In a directory an images.csv index
	 * wins outright; otherwise every .region file is read and then each subdirectory is searched.
	 * Unreadable files are logged and skipped.
	 */
	static public ImageRecord[] getImages( File file ) throws InterruptedException {
		ArrayList<ImageRecord> retval = new ArrayList<ImageRecord>();
		
		// Thread.interrupted clears the interrupt flag, so it is reported only once, through the
		// exception.
		if( Thread.interrupted() )
			throw new InterruptedException();
		
		if( file.isFile()){
			if( file.getName().endsWith( ".region" )){
				try {
					retval.add( readRegion( file ));
				} catch( IOException ioe ){
					log.log( Level.INFO, "Unable to read info file " + file.getName(), ioe );
				}
			} else {
				// Index paths are tried relative to the index file's own directory.
				File dir = file.getParentFile();
				try {
					BufferedReader list = new BufferedReader(new FileReader(file));
					String line = list.readLine();
					while( line != null ){
						if( Thread.interrupted() ){
							// Closed here because the close after the loop is skipped when the
							// exception leaves the method.
							list.close();
							throw new InterruptedException();
						}
						try {
							// Fields are name, path, west, east, south and north; extra fields are
							// ignored and lines with fewer than six are skipped.
							String[] fields = line.split(",");
							if( fields.length >= 6 ){
								// A path that names an existing file next to the index becomes
								// absolute; otherwise it is kept as written, so getPath can later
								// resolve it against the prefix.
								File test = new File( dir, fields[1] );
								if( test.isFile() ){
									fields[1] = test.getAbsolutePath();
								}
								retval.add(new ImageRecord(fields[0], fields[1], Double.parseDouble(fields[2]), Double.parseDouble(fields[3]), Double.parseDouble(fields[4]), Double.parseDouble(fields[5])));
							}
						} catch( RuntimeException e ){}
						line = list.readLine();
					}
					list.close();
				} catch( IOException ioe ){
					log.log( Level.INFO, "Unable to read info file " + file.getName(), ioe );
				}
			}
		}

		if( file.isDirectory() ){
			
			File index = new File( file, "images.csv" );
			
			if( index.isFile() ){
				// Returning here means subdirectories of an indexed directory are not scanned.
				return getImages( index );
			}
	
			File[] infoFiles = file.listFiles( new FilenameFilter(){
				public boolean accept(File dir, String name) {
					return name.endsWith( ".region" );
				}} );
			
			if( infoFiles != null ){
				for( int i = 0; i < infoFiles.length; i++ ){
					if( Thread.interrupted() ) 
						throw new InterruptedException();
					try {
						retval.add( readRegion( infoFiles[i] ));
					} catch( IOException ioe ){
						log.log( Level.INFO, "Unable to read info file " + infoFiles[i].getName(), ioe );
					}
				}
			}
			
			File[] infoDirs = file.listFiles( new FileFilter(){
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}} );
			
			if( infoDirs != null ){
				for( int i = 0; i < infoDirs.length; i++ ){
					// Each subdirectory is searched with the same rules, and an interrupt inside
					// it propagates out of every level.
					for( ImageRecord inf : getImages( infoDirs[i]) ){
						retval.add( inf );
					}
				}
			}
		}
		return retval.toArray(new ImageRecord[retval.size()]);
	}

	/**
	 * Keeps a single prepared insert. The connection is compared by identity, and when it changes
	 * the old statement is closed before a new one is prepared.
	 */
	static protected PreparedStatement getInsert( Connection conn ) throws SQLException {
		if( conn != conn__ ){
			if( ins__ != null ) ins__.close();
			ins__ = conn.prepareStatement( "insert into images (name, path, west, east, south, north )"+
					" values (?, ?, ?, ?, ?, ?)");
			conn__ = conn;
		}
		return ins__;
	}

	protected String name_;
	protected String path_;
	protected File file_;
	
	protected ImageRecord() {
		super();
	}
	
	public ImageRecord( String name, String path, double west, double east, double south, double north ){
		super( new double[]{east, west, west, east}, new double[]{north, north, south, south}, 4 );
		name_ = name;
		path_ = path;
	}
	
	/**
	 * Name and path both come from the file, and keeping the file lets getPath return it without
	 * searching.
	 */
	public ImageRecord( File file, double[]xpoints, double[]ypoints, int npoints ){
		super( xpoints, ypoints, npoints );
		name_ = file.getName();
		file_ = file;
		path_ = file.getPath();
	}
	
	/**
	 * Prefers the stored name, then the known file's name, then the last element of the stored
	 * path.
	 */
	public String toString(){
	    if ( name_ != null ) {
	        return name_;
	    }
	    else if ( file_ != null ) {
	        return file_.getName();
	    }
	    else {
	        return new File( path_ ).getName();
	    }
	}
	
	public String toFullString(){
	    String path = ( file_ == null ) ? new File( path_ ).getName() : file_.getName() ; 
		return name_ + "(" + path + ")";
	}
	
	/**
	 * Name and path are wrapped in double quotes and the bounds are read back from the polygon's
	 * extent.
	 */
	public String toCsvString(){
		return "\"" + name_ + "\",\"" + path_ + "\"," + getWest() + "," + getEast() + "," + getSouth() + "," + getNorth(); 
	}
	
	/**
	 * Resolves the image location in this order: http URLs as stored, an already known file, the
	 * stored path as is, the prefix joined with the stored path, and finally a file chooser. It
	 * returns null if the user cancels the chooser. Any file found is cached in file_, so later
	 * calls return at once.
	 */
	public String getPath(){
		if( path_.startsWith("http:") ){
			return path_;
		}
		if( file_ != null ){
			return file_.getAbsolutePath();
		}
		// The image_prefix property takes precedence over mountpoint; both are consulted only
		// while no prefix is set.
		if( prefix__ == null ){
			String prefix = System.getProperty( "image_prefix" );

			if( prefix == null ){
				prefix = System.getProperty( "mountpoint" );
			}
			if( prefix != null ){
				prefix__ = new File( prefix );
			}
		}
		File image =new File( path_ );
		if( !image.isFile() && prefix__ != null ){
			image = prefix__;
			// Splitting on "/" re-roots even absolute stored paths; for example prefix /mnt/data
			// and path_ "/survey/a.tif" give /mnt/data/survey/a.tif.
			for( StringTokenizer path = new StringTokenizer( path_, "/" ); path.hasMoreTokens(); ){
				image = new File( image, path.nextToken() );
			}
		}
		if ( image.isFile()) {
			file_ = image;
		}
		else {
			File dir = image.getParentFile();
			if ( dir == null || !dir.isDirectory() ) dir = new File( "." );
			final javax.swing.JFileChooser chooser = new javax.swing.JFileChooser( dir );
			String name = image.getName();
			chooser.setDialogTitle( "Please locate file: " + name );
			final javax.swing.filechooser.FileFilter awtFilter = new javax.swing.filechooser.FileFilter(){
				public String getDescription() {
					return "Raster images *.png *.jpg *.gif";
				}

				public boolean accept(File f) {
					return f.isDirectory() || 
					f.getName().toLowerCase().endsWith( ".png" ) || 
					f.getName().toLowerCase().endsWith( ".jpg" ) || 
					f.getName().toLowerCase().endsWith( ".gif" );
				} 
			};
			final javax.swing.filechooser.FileFilter jaiFilter = new javax.swing.filechooser.FileFilter(){
				public String getDescription() {
					return "Raster images *.png *.jpg *.gif *.tif";
				}

				public boolean accept(File f) {
					return f.isDirectory() || 
					f.getName().toLowerCase().endsWith( ".png" ) || 
					f.getName().toLowerCase().endsWith( ".jpg" ) || 
					f.getName().toLowerCase().endsWith( ".gif" )||
					f.getName().toLowerCase().endsWith( ".tiff" )||
					f.getName().toLowerCase().endsWith( ".tif" );
				} 
			};
			final javax.swing.filechooser.FileFilter grdFilter = new javax.swing.filechooser.FileFilter(){
				public String getDescription() {
					return "GMT grid *.grd";
				}

				public boolean accept(File f) {
					return f.isDirectory() || 
					f.getName().toLowerCase().endsWith( ".grd" ) ;
				} 
			};

			chooser.addChoosableFileFilter( awtFilter );
			chooser.addChoosableFileFilter( jaiFilter );
			chooser.addChoosableFileFilter( grdFilter );
			// The initially selected filter follows the missing file's extension, with the
			// three-format raster filter as the default.
			name = name.toLowerCase();
			if( name.endsWith("grd")){
				chooser.setFileFilter( grdFilter );
			} else if( name.endsWith("tif")){
				chooser.setFileFilter( jaiFilter );
			} else {
				chooser.setFileFilter( awtFilter );
			}
			int returnVal = chooser.showOpenDialog(null);
			if( returnVal != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			file_ = chooser.getSelectedFile();
			// For example, a stored /old/data/survey/a.tif and a chosen /mnt/x/survey/a.tif match
			// on "survey", stop at "data" versus "x", and leave /mnt/x as the prefix for later
			// lookups.
			File pre = file_.getParentFile();
			// walk up both paths while directory names match; what remains of the chosen path is the new prefix
			for( image = image.getParentFile(); image != null && image.getName().equals( pre.getName()); image = image.getParentFile(), pre = pre.getParentFile()){
				;
			}
			// The new prefix is kept only if it is an existing directory.
			if( pre.isDirectory() ){
				prefix__ = pre;
			}
		}
		return file_.getAbsolutePath();
	}

    /**
     * All four bounds are the min or max of the extent, so they hold whatever order the corners
     * were added in.
     */
    public double getNorth() {
		return getExtent().getMaxY();
	}

	public double getSouth() {
		return getExtent().getMinY();
	}

	public double getEast() {
		return getExtent().getMaxX();
	}

	public double getWest() {
		return getExtent().getMinX();
	}
	
	/**
	 * Divides by 1024 while the size exceeds 2048 and appends the matching letter from " kMGTP".
	 * For example, 5,000,000 bytes becomes 4882 and then 4 at scale 2, giving "4M"; at scale 0 the
	 * suffix is a space. It returns " " until a file is known, which needs the file constructor or
	 * a successful getPath.
	 */
	public String getSizeString(){
		String retval = " ";
		if(  file_ != null && file_.isFile() ){
			long size = file_.length();
			int scale = 0;

			while( size > 2048 ){
				scale++;
				size /= 1024;
			}
			retval = "" + size + " kMGTP".substring(scale,scale+1);
		}
		return retval;
	}

	/**
	 * Does nothing for a null connection. Alternating between two connections re-prepares the
	 * cached statement on each switch.
	 */
	public void insert( Connection conn ) throws SQLException {
		if( conn == null ) return;
		final PreparedStatement ins = getInsert(conn);

		ins.setString(1, name_);
		ins.setString(2, path_);
		ins.setDouble(3, getWest());
		ins.setDouble(4, getEast());
		ins.setDouble(5, getSouth());
		ins.setDouble(6, getNorth());

		if( ins.executeUpdate() != 1 ){
			log.warning( "ImageRecord.insert executeUpdate did not return 1" );
		}

	}
	
	/**
	 * Create a DB table for storing this class. 
	 *  
	 * @param conn The target connection
	 */
	
	static public void create( Connection conn ) {
		// Creates the images table, choosing the DDL by the connection's class name. Errors are
		// printed along with the statement text and are not rethrown.
		if( conn == null ) return;
		String create = "CREATE TABLE images (" +
		"name              varchar2(32),"+
		"path              varchar2(256),"+
		"west              number,"+
		"east              number,"+
		"south             number,"+
		"north             number)";
		
		
		String connClass = conn.getClass().toString();
		
		Statement cr = null;
		try {
			cr = conn.createStatement();
			
			if (connClass.equals( "class org.hsqldb.jdbcConnection" )) {
				create = "CREATE TEXT TABLE images (" + 
				"name              varchar,"+
				"path              varchar,"+
				"west              number,"+
				"east              number,"+
				"south             number,"+
				"north             number)";
				int rows = cr.executeUpdate(create);
				// Binds the text table to a file named images.csv, the same name getImages(File)
				// treats as a directory's index.
				rows = cr.executeUpdate("set table images source \"images.csv\" ");
			} else if(connClass.equals("class com.oracle.Connection")){
				cr.executeUpdate(create);
			} else {
				log.warning("Unrecognised Connection in ImageRecord.create(): " + connClass);
				cr.executeUpdate(create);
			}
				
			cr.close();
						
		} catch (SQLException e) {
			System.err.println( create );
			for( SQLException sqle = e; sqle != null; sqle = sqle.getNextException()){
				sqle.printStackTrace();
			}
			if( cr != null ){
				try {
					cr.close();
				} catch (SQLException e1) {
					for( SQLException sqle = e1; sqle != null; sqle = sqle.getNextException()){
						sqle.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Display information about an ImageRecord object.
	 */
	static public class Display extends javax.swing.JComponent {
		
		/**
		 * The record currently shown; null after display(null).
		 */
		protected ImageRecord displayed_;
		protected DateFormat format_;
		protected JTextField nameField_;
		protected JTextField pathField_;
		protected JTextField fileField_;
		protected JTextField dirField_;
		protected JTextField dateField_;
		protected JTextField sizeField_;
		protected JTextField regionField_;
		public Display() {
			// A single column, so the seven read-only fields stack one per row.
			setLayout( new java.awt.GridLayout(0,1) );
			nameField_ = new JTextField(" ");
		    pathField_ = new JTextField(" ");
			fileField_ = new JTextField(" ");
			dirField_ = new JTextField(" ");
			dateField_ = new JTextField(" ");
			sizeField_ = new JTextField(" ");
			regionField_ = new JTextField(" ");
			nameField_.setEditable( false );
			pathField_.setEditable( false );
			fileField_.setEditable( false );
			dirField_.setEditable( false );
			dateField_.setEditable( false );
			sizeField_.setEditable( false );
			regionField_.setEditable( false );
			format_ = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z");
			add( nameField_ );
			add( pathField_ );
			add( fileField_ );
			add( dirField_ );
			add( sizeField_ );
			add( dateField_ );
			add( regionField_ );
		}
		
		public void receive( Object o){
 	      	// Anything other than an ImageRecord is ignored and leaves the current display
 	      	// unchanged.
 	      	if( o != null && o instanceof ImageRecord ) display( (ImageRecord) o ); 
		}
		
		/**
		 * Every field is blanked first so nothing stale remains from the previous record. Calling
		 * getPath may open the file chooser when the image cannot be found; a cancel leaves the
		 * file, directory, size and date fields blank.
		 */
		public void display( ImageRecord image ){
			displayed_ = image;
			dateField_.setText(" ");
			sizeField_.setText(" ");
			dirField_.setText(" ");
			fileField_.setText(" ");
			regionField_.setText( " ");
			if( image == null ){
			    nameField_.setText( " " ); 
			    pathField_.setText( " " ); 
			} else {
			    nameField_.setText( image.name_ );
			    pathField_.setText( image.path_ );
				String path = image.getPath();
				if( path != null ){
					File file = new File( path );
					fileField_.setText( file.getName() );
					dirField_.setText( file.getParent());
					if( file.isFile()){
						// Shows the short form followed by the exact byte count, for example "4M
						// 5000000".
						sizeField_.setText( image.getSizeString() + "  " + file.length());
						dateField_.setText( format_.format( new Date( file.lastModified()) ));
					}
				}
				if( image.getExtent() != null ){
					String region =	"" + image.getWest() + "/" + image.getEast() + 
					"/" + image.getSouth() + "/" + image.getNorth();
					regionField_.setText( region );
				}
			}
		}
	}
}
