/*
 * Reads the sub_surveys rows that match a survey, data type and channel, either as storage file
 * paths or as SubSurvey objects bound to a DataFile. Seeks by time and record reads are then
 * forwarded to that file. Both static queries build their SQL from int values and the survey's id.
 * Each storage_id is resolved through StorageLocation.getPath, which runs one more query per row.
 * getSubSurvey builds a SubSurvey from the current row of a result set that selected every column.
 */
package au.jalrara.marine.echo.esms;

import au.jalrara.marine.echo.data.echo.DataFile;
import au.jalrara.marine.echo.data.echo.DataRecord;
import au.jalrara.marine.echo.data.echo.DateTime;
import au.jalrara.marine.echo.util.Identifiable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

public class SubSurvey implements Identifiable {	
	public static File[] 
	getDataFiles(Connection conn, 
					  Survey survey, 
					  int dataType, 
					  int channel ) {
		try {
			// Returns null for a null connection or any SQL failure, but an empty array when no
			// rows match.
			if( conn == null ) return null;
			Statement query = conn.createStatement();
			String q = new StringBuilder( "select storage_id from sub_surveys where " )
				.append("survey_id = ").append( survey.getID() )
				.append(" and sub_survey_data_type = ").append(dataType)
				.append(" and sub_survey_data_channel = ").append(channel).toString();
		    ResultSet rs = query.executeQuery(q);
		    Vector <File> v = new Vector<File>();
		    while( rs.next() ) {
		    	int sid = rs.getInt(1);
		    	// A storage_id with no storage_locations row makes getPath throw
		    	// NullPointerException, which is not caught here.
		    	File f = StorageLocation.getPath(conn,sid);
		    	v.addElement(f);
		    }
		    rs.close();
		    query.close();
		    return v.toArray(new File[0]);
		} catch( SQLException e ) {
			SQLException sqle = e;
			do {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			} while( sqle != null );
		}
		return null;
	}
	
	public static SubSurvey[] 
	getSubSurveys( Connection conn, Survey survey, int dataType, int channel ) {
		try {
			if( conn == null ) return null;
			Statement query = conn.createStatement();
			String q = new StringBuilder( "select * from sub_surveys where " )
				.append("survey_id = ").append( survey.getID() )
				.append(" and sub_survey_data_type = ").append(dataType)
				.append(" and sub_survey_data_channel = ").append(channel).toString();
		    ResultSet rs = query.executeQuery(q);
		    Vector <SubSurvey> v = new Vector<SubSurvey>();
		    while( rs.next() ) {
		    	// getSubSurvey reads the current row by column name, so this query selects every
		    	// column.
		    	v.addElement(getSubSurvey(conn,rs));
		    }
		    rs.close();
		    query.close();
		    return v.toArray(new SubSurvey[0]);
		} catch( SQLException e ) {
			SQLException sqle = e;
			do {
				sqle.printStackTrace();
				sqle = sqle.getNextException();
			} while( sqle != null );
		}
		return null;
	}
	
	/**
	 * The caller must already have moved rs onto a row; an SQLException from any column passes
	 * straight to the caller.
	 */
	public static SubSurvey 
	getSubSurvey( Connection conn, ResultSet rs ) throws SQLException {
		SubSurvey retval = new SubSurvey();
		retval.sub_survey_id_ = rs.getInt("sub_survey_id");
		retval.survey_id_ = rs.getInt("survey_id");
		retval.sub_survey_data_type_ = rs.getInt("sub_survey_data_type");
		retval.sub_survey_data_channel_ = rs.getInt("sub_survey_data_channel");
		retval.inst_id_ = rs.getInt("inst_id");
		retval.storage_id_ = rs.getInt("storage_id");
		retval.sub_survey_count_ = rs.getInt("sub_survey_count");
		retval.sub_survey_attribute1_ = rs.getInt("sub_survey_attribute1");
		retval.sub_survey_attribute2_ = rs.getInt("sub_survey_attribute2");
		retval.sub_survey_start_ = rs.getTimestamp("sub_survey_start");
		retval.sub_survey_end_ = rs.getTimestamp("sub_survey_end");
		// Opens the data file right away through its storage location, so building each SubSurvey
		// costs one more query.
		retval.file_ = new DataFile(StorageLocation.getPath(conn,retval.storage_id_));
		return retval;
	}
	
	protected DataFile file_;
	protected int sub_survey_id_;
	protected int survey_id_;
	protected int sub_survey_data_type_;
	protected int sub_survey_data_channel_;
	protected int inst_id_;
	protected int storage_id_;
	protected int sub_survey_count_;
	protected int sub_survey_attribute1_;
	protected int sub_survey_attribute2_;
	protected Date sub_survey_start_;
	protected Date sub_survey_end_;
	
	public Date getStart() { return sub_survey_start_; }
	public Date getEnd() { return sub_survey_end_; }
	public int getCount() { return sub_survey_count_; }
	
	public int 
	seek(Date target) throws IOException {
		// Wraps the Date in a DateTime and returns whatever int DataFile.seek gives for it.
		return file_.seek(new DateTime(target));
	}

	public int 
	seek(DateTime target, int low, int hi) throws IOException {
		// Forwards the bounded form, passing low and hi to DataFile unchanged.
		return file_.seek(target,low,hi);
	}

	public DataRecord 
	read(int i) throws IOException {
		return file_.read(i);
	}
	
	@Override
    public int getID() {
		return sub_survey_id_;
	}
}
