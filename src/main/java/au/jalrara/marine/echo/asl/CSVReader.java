/*
 * Turns a comma separated file into a cursor over its data rows. The constructor reads the header
 * line, finds the date, time and milliseconds columns, builds a matching pattern, then moves to
 * the first data row. Each next() call replaces the current row and its timestamp, and every
 * getter reads that row.
 */
package au.jalrara.marine.echo.asl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Reads comma separated Sv data line by line.
 * The first line holds the column headers; columns ending in _date, _time and
 * _milliseconds form the timestamp, Range_start and Sample_count describe the samples.
 */
public class CSVReader
{
	BufferedReader in;
	String[] headers;
	String currline, currfields[];
	int datefields[];
	DateFormat dateformat;
	Date timestamp;
	int rangeStart = -1;
	int sampleCount = -1;
	String[] dateheaders = new String[] { "_date", "_time", "_milliseconds" };
	String[] dateformats = new String[] { "yyyy-MM-dd", "HH:mm:ss", "SSS" };

	public CSVReader(final File file)
			throws IOException {
		in = new BufferedReader(new FileReader(file));
		final String header = in.readLine();
		// Fields are split on every comma with no quoting, and an empty file gives a null header,
		// so split throws NullPointerException.
		headers = header.split(",");
		datefields = new int[ dateheaders.length ];
		for (int i=0; i<datefields.length; i++) datefields[i] = -1;
		for (int i=0; i<headers.length; i++) {
			for (int j=0; j<dateheaders.length; j++) {
				// When several headers end in the same suffix, the last one wins.
				if (headers[i].endsWith(dateheaders[j])) {
					datefields[j] = i;
				}
			}
		}
        String dformat = "";
		// With all three parts present the pattern is "yyyy-MM-dd HH:mm:ss SSS ", trailing space
		// included, which next() mirrors by appending a space after each value.
		for (int i=0; i<datefields.length; i++)	{
			if (datefields[i] >= 0) {
				dformat += dateformats[i] + " ";
			}
		}
		dateformat = new SimpleDateFormat(dformat);
		// Zero offset, so parsed times do not depend on the default time zone.
		dateformat.setTimeZone(new SimpleTimeZone( 0, "GMT" ));
		next();
	}

	public String next()
			throws IOException {
		currline = in.readLine();
		if (currline != null) {
			currfields = currline.split(",");
			String dates = "";
			for (int i=0; i<datefields.length; i++)
				if (datefields[i] >= 0) {
					dates += currfields[datefields[i]] + " ";
				}
			try {
				timestamp = dateformat.parse(dates);
			}
			catch (final ParseException e) {
				// A bad timestamp is printed and nulled, but the row is still returned, so callers
				// must check getTimestamp() for null.
				e.printStackTrace();
				timestamp = null;
			}
		}
		else {
			timestamp = null;
		}
		return currline;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public int findField(final String name, final boolean suffix) {
		if (suffix) {
			for (int i = 0; i < headers.length; i++) {
				if (headers[i].endsWith(name)) {
					return i;
				}
			}
		}
		else {
			for (int i = 0; i < headers.length; i++) {
				if (headers[i].equals(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	public String get(final String field) {
		final int fld = findField(field, false);
		if (fld < 0) {
			return null;
		}
		return currfields[fld];
	}

	public int getRangeStart() {
		// -1 means the column has not been found, so a missing Range_start column is searched
		// again on every call.
		if (rangeStart < 0) {
			rangeStart = findField("Range_start", false);
		}
		if (rangeStart < 0) {
			return -1;
		}
		return Integer.parseInt(currfields[rangeStart]);
	}

	public int getCount() {
		if (sampleCount < 0) {
			sampleCount = findField("Sample_count", false);
		}
		if (sampleCount < 0) {
			return -1;
		}
		return Integer.parseInt(currfields[sampleCount]);
	}

	/**
	 * Sample values sit after all named columns, so with six headers getSv(0) reads field 6; i is
	 * zero-based.
	 */
	public double getSv(final int i) {
		return Double.valueOf(currfields[headers.length + i]);
	}
}
