package au.jalrara.marine.echo;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Appends to each position line the video timecode, interpolated from a DVID file, and the DVID
 * line matching that time.
 */
public class DvidMerge {
	public static final int GPS_TIME=11;
	public static final int VID_TIME=24;
	public static final long DELTA=300;
	
	protected BufferedReader in_;
	protected boolean codeChange_;
	protected SimpleDateFormat timeFormat_;
	protected SimpleDateFormat vtimeFormat_;
	protected DvidLine last_;
	protected DvidLine curr_;
	protected DvidLine next_;
	protected long lastCode_;
	
	protected int vidTime=VID_TIME;
	
	public DvidMerge(String dvidName) throws IOException {
		this(dvidName,VID_TIME);
	}
	
	public DvidMerge(String dvidName, int timeCodeField) throws IOException {
		vidTime=timeCodeField;
		if ("-".equals(dvidName))
			in_=new BufferedReader(new InputStreamReader(System.in));
		else
			in_=new BufferedReader(new FileReader(dvidName));
		TimeZone gmt=new SimpleTimeZone(0,"GMT");
		timeFormat_=new SimpleDateFormat("HH:mm:ss.SSS");
		timeFormat_.setTimeZone(gmt);
		vtimeFormat_=new SimpleDateFormat("HH:mm:ss");
		vtimeFormat_.setTimeZone(gmt);
		// read first line
		while (curr_==null) {
			String line=in_.readLine();
			if (line==null) {
				System.err.println("No DVID data");
				System.exit(2);
			}
			DvidLine dline=new DvidLine(line);
			if (dline.isValid()) {
				curr_=next_;
				next_=dline; 
			}
		}
	}

	/**
	 * Find the time containing the timestamp given
	 * @param time
	 * @throws IOException 
	 */
	public void find(long time) throws IOException {
		// Advances until curr_ is no longer before the time, keeping last_, curr_ and next_ as
		// three consecutive valid lines.
		while (curr_.isBefore(time)) {
			String line=in_.readLine();
			// At end of input the window shifts once with next_ empty; curr_ becomes null after
			// the last line, which ends the caller's loop.
			if (line==null) {
				// repeated code
				codeChange_=(last_!=null) && (last_.timecode!=curr_.timecode);
				last_=curr_;
				curr_=next_;
				next_=null;
				if (curr_==null) return;
			}
			DvidLine dline=new DvidLine(line);
			if (dline.isValid()) {
				// Lines sharing next_'s GPS time are collapsed into one, keeping the line with
				// more fields.
				if (dline.gpstime==next_.gpstime) {
					// for now use the longer line
					if (dline.fields.length>next_.fields.length) next_=dline;
					continue;
				}
				// test for timecode changes -1 is bogus code
				codeChange_=last_!=null && last_.timecode!=curr_.timecode;
				last_=curr_;
				curr_=next_;
				next_=dline;
			}
		}
	}
	
	/**
	 * Returns the DVID line for a time that obligingly falls
	 * close to a DVID entry.  Returns "" if the time doesn't 
	 * fall within 300 ms (DELTA) of the entry
	 * @param time
	 * @return A DVID line
	 */
	public String getLineFor(long time) {
		if (curr_==null) return "";
		// Matches only strictly within 300 ms either side; exactly 300 ms away gives "".
		if (curr_.gpstime-DELTA<time && curr_.gpstime+DELTA>time)
			return curr_.line;
		return "";
	}
	
/*
 * The timecode can behave in 3 different ways:
 * 1 no timecode changes - translate GPS time to timecode by addition
 * 2 timecode changes only when GPS time does - take the provided time,
 *   interpolating when the next GPS time and timecode both advance by one second
 * 3 timecode changes only between GPS times
 */
	public String interpolate(long time) {
		if (last_==null) return curr_.code;
		long lv = last_.timecode;
		long cv = curr_==null?0:curr_.timecode;
		long nv = next_==null?0:next_.timecode;
		// With the same timecode before and after, the code is taken as fixed and the current code
		// is returned.
		if (lv==nv) return curr_.code;
		if (lv==-1) return curr_.code;
		if (cv==-1) return "FF:FF:FF"; // everything gets lost
		// have 3 code lines
		long dvs = (cv-lv)/1000;
		long dgs = (curr_.gpstime+500-last_.gpstime)/1000;
		long dvxs = (nv-lv)/1000;
		long dgxs = next_==null?0:(next_.gpstime+500-last_.gpstime)/1000;
		// Whole seconds since last_, rounded: 1499 ms gives 1, 1500 ms gives 2.
		long secs=(time+500-last_.gpstime)/1000;
		long v;
		if (time-DELTA<curr_.gpstime && time+DELTA>curr_.gpstime) { 
			// might be time for a new line
			// test for the next timecode valid
			v=lv+secs*1000;
			// Near curr_'s GPS time, curr_'s timecode is rewritten as last_ plus elapsed seconds
			// only when next_ has advanced as many seconds of code as of GPS time.
			if (dvxs==dgxs && curr_.timecode!=v) {
				curr_.timecode=v;
				curr_.code=vtimeFormat_.format(new Date(curr_.timecode));
			} else {
				v=curr_.timecode;
			}
		} else if (dvs==dgs) { // no timecode change 
			v=lv+secs*1000;
		} else if (codeChange_) { // timecode changed, use the current code (normal case)
			if (secs < dvs) {
				v = lv + secs*1000;
			} else {
				v = curr_.timecode;
			}
		} else {
			// timecode missed
			if (secs>dvs) {
				v=lv+(secs-dvs)*1000;
			} else {
				v=last_.timecode;
			}
		}
		// Reports any step other than zero or one second from the previous result; the first
		// result is never reported.
		if (v!=lastCode_ && v!= lastCode_+1000 && lastCode_!=0)
			System.err.println(vtimeFormat_.format(new Date(v))+" jump "+(v-lastCode_));
		lastCode_=v;
		return (v==curr_.timecode?curr_.code:vtimeFormat_.format(new Date(v)));
	}
	
	public static void main (String[] args) {
		if (args.length<3 || args.length>4) {
			System.err.println("Usage: DvidMerge DVID_file Position_file OutFileName [TimeCountColumn]");
			System.exit(1);
		}
		TimeZone gmt=new SimpleTimeZone(0,"GMT");
		SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm:ss.SSS");
		timeFormat.setTimeZone(gmt);
		try {
			String dvidName=args[0];
			String posName=args[1];
			String outName=args[2];
			DvidMerge dvid;
			if (args.length==3)
				dvid=new DvidMerge(dvidName);
			else
				dvid=new DvidMerge(dvidName,Integer.parseInt(args[3]));
			BufferedReader pos;
			if ("-".equals(posName))
				pos=new BufferedReader(new InputStreamReader(System.in));
			else
				pos=new BufferedReader(new FileReader(posName));
			PrintStream out;
			if ("-".equals(outName))
				out=System.out;
			else
				out=new PrintStream(new FileOutputStream(outName));
			long lastTime=0;
			for (;;) {
				String position=pos.readLine();
				if (position==null) break;
				String[] fields=position.split(",");
				if (fields.length<3) continue;
				try {
					if (fields[2].length()<22) continue;
					// remove millis
					String timef=fields[2].substring(11,22);
					// Characters 11 to 21 of the third field hold the time; a trailing "0" is
					// appended so it parses as milliseconds.
					long time=timeFormat.parse(timef+"0").getTime();
					// Repeated times are skipped, so each time produces one output line.
					if (time==lastTime) continue;
					lastTime=time;
					dvid.find(time);
					if (dvid.curr_!=null)
						out.println(position+","+dvid.interpolate(time)+","+dvid.getLineFor(time));
					else
						break;
				} catch (ParseException e) {
					continue;
				}
			}
			out.close();
			pos.close();
			dvid.in_.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public class DvidLine {
		public String code;
		public String line;
		public String[] fields;
		public long timecode;
		public long gpstime;
		protected boolean valid_;
		
		public DvidLine(String line) {
			this.line=line;
			valid_=false;
			if (line!=null) {
				fields=line.split(",");
				if (fields.length>vidTime) {
					code=fields[vidTime];
					if (code.indexOf(':')>0) {
						try {
							String gpsTimeString=fields[GPS_TIME]; 
							if (gpsTimeString.length()>8) {
								// Pads or cuts the GPS time to HH:mm:ss.SSS; a time with no
								// fraction gets ".000".
								gpsTimeString=(gpsTimeString+"000").substring(0,12);
							} else {
								gpsTimeString+=".000";
							}
							gpstime=timeFormat_.parse(gpsTimeString).getTime();
							if ("FF:FF:FF".equals(code)) {
								// "FF:FF:FF" marks a missing timecode and is stored as -1.
								timecode=-1L;
								valid_=true;
							} else {
								timecode=vtimeFormat_.parse(code).getTime();
								valid_=true;
							}
						} catch (ParseException e) {
						} 
					}
				}
			}
		}
		
		public boolean isValid() {
			return valid_;
		}
		
		public boolean isBefore(long time) {
			if ((time-DELTA)>gpstime) return true;
			// A line more than 20 hours ahead of the time also counts as before it, for times that
			// cross midnight.
			if ((gpstime-time)>20*60*60*1000) return true;
			return false;
		}
	}


}
