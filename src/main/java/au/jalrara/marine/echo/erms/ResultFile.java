/*
 * Parses a comma-separated result file into a cruise/survey/worksheet block, a parameter summary
 * block and a body whose header's first cell picks a classification, layers or bottom type. The
 * constructor runs readHeaders, which leaves the reader in_ just before the first body data row;
 * readResults then streams the remaining rows, realigned to the body header by compress. For
 * layers files readInterval parses the leading columns of a row and leaves a field cursor that
 * readSubLayer advances seven fields at a time, so readSubLayer must follow readInterval on the
 * same row. The layer and summary accessors work from the blocks kept by readHeaders.
 */
package au.jalrara.marine.echo.erms;

import au.jalrara.marine.echo.esms.ClassWorksheet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class ResultFile {

	/**
	 * Type codes returned by getType; type_ starts at UNKNOWN and stays there when the body
	 * header's first cell matches none of the known labels, while CORRUPT is set on a read failure
	 * or by the layer accessors when the layer block is malformed.
	 */
	public static final int CORRUPT = -2;
	public static final int UNKNOWN = -1;
	public static final int CLASSIFICATION = 0;
	public static final int LAYERS = 1;
	public static final int BOTTOM = 2;

	/**
	 * Reader shared by readHeaders and readResults; readResults closes it and sets it to null at
	 * end of file, and the next call reopens the file through readHeaders, restarting at the first
	 * data row.
	 */
	protected BufferedReader in_;
	protected File file_;

	/**
	 * Each block keeps its header row at index 0 and its data rows after it; checkCSW and
	 * getParameters expect exactly one data row, layer_ holds its header and one row, and
	 * readHeaders stores only the header row in results_.
	 */
	protected String[][] csw_;
	protected String[][] summary_;
	protected String[][] layer_;
	protected String[][] results_;
	/**
	 * Compressed copy of layer_[1], filled by whichever layer accessor runs first and reused after
	 * that.
	 */
	protected String[] clayer_;

	protected String label_;
	protected int type_ = UNKNOWN;

	protected DateFormat timestampFormat_;
	/**
	 * Cursor over the row last parsed by readInterval; once readInterval returns, curField_ points
	 * at the first sub-layer column and readSubLayer advances it.
	 */
	protected String[] curLine_;
	protected int curField_;

	public ResultFile(File f) {
		file_ = f;
		readHeaders(f);
	}

	/**
	 * Reads all four blocks in one pass with its own local reader, leaving in_ untouched. When
	 * only three blocks exist, the last one read becomes results_ and layer_ is cleared; the type
	 * is then chosen from the first header cell using labels that differ from the ones readHeaders
	 * checks.
	 */
	protected void readFile(File f) {
		try {
			label_ = f.getName();
			BufferedReader in = new BufferedReader(new FileReader(f));

			csw_ = readBlock(in); // cruise_name, survey_name, worksheet_name
			summary_ = readBlock(in); // Param name/value pairs
			layer_ = readBlock(in); // Label, Integ. Mode, Integ. Interval
			results_ = readBlock(in); // Param name = header row for values, or
										// layer
			in.close();

			if (results_ == null) {
				results_ = layer_;
				layer_ = null;
			}

			if (results_ == null) {
				type_ = CORRUPT;
				return;
			}

			String determiner = results_[0][0];

			if (determiner.equals("Class Name")) {
				type_ = CLASSIFICATION;
			} else if (determiner.equals("Worksheet")) {
				type_ = LAYERS;
			} else if (determiner.equals("Start Ping")) {
				type_ = BOTTOM;
			}
		} catch (IOException ioe) {
			type_ = CORRUPT;
			ioe.printStackTrace();
		}
	}

	/**
	 * Opens the file, reads the worksheet and summary blocks, then skips blank lines to the body
	 * header and picks the type from its first cell. It stops right before the first data row so
	 * readResults can stream the body, and any reader already open is closed first so a repeat
	 * call starts again from the top.
	 */
	protected void readHeaders(File f) {
		try {
			label_ = f.getName();
			if (in_ != null)
				in_.close();
			in_ = new BufferedReader(new FileReader(f));

			csw_ = readBlock(in_); // cruise_name, survey_name, worksheet_name
			summary_ = readBlock(in_); // Param name/value pairs

			String[] header;

			// Skip blank lines between the summary block and the body header; a null here means
			// the file ended before any body.
			while (true) {
				header = readLine(in_);
				if (header == null)
					break;
				if (header.length != 0)
					break;
			}

			if (header == null) {
				type_ = CORRUPT;
				return;
			}

			// Only the header row is stored; data rows are read on demand by readResults.
			results_ = new String[1][];
			String determiner = header[0];

			if (determiner.equals("Class Name")) {
				type_ = CLASSIFICATION;
				results_[0] = header;
				return;
			}

			if (determiner.equals("Label")) {
				type_ = LAYERS;
				layer_ = new String[2][];
				layer_[0] = header; // Label, Integ. Mode, Integ. Interval, Number Sub-Layers
				// The single layer row is compressed so that a label containing commas still lines
				// up with the four header columns.
				layer_[1] = compress(header, readLine(in_));

				// Search for header (blank line may come after layer)
				while (true) {
					results_[0] = readLine(in_);
					if (results_[0] == null)
						break;
					if (results_[0].length != 0)
						break;
				}

				return;
			}

			// For this type the header line is kept in results_[0], so later rows are realigned
			// to it.
			if (determiner.equals("Number of Pings Averaged")) {
				type_ = BOTTOM;
				results_[0] = header;
				return;
			}

		} catch (IOException ioe) {
			type_ = CORRUPT;
			ioe.printStackTrace();
		}
	}

	/**
	 * Compress collapses multiple comma delimited strings that should have been
	 * quoted but weren't.
	 */
	protected String[] compress(String[] header, String[] line) {
		if (header == null || line == null)
			return null;

		// Example: with a 4-column header and the line A,B,Log,5,3 (5 fields), d is 1, so the
		// label becomes "A,B" and the rest shift left, giving A,B | Log | 5 | 3. Because readLine
		// trims each field, spaces after the joined commas are lost. A row no longer than the
		// header, including a short one, is returned unchanged.
		int len = header.length;
		int d = line.length - len; // Delta

		if (d <= 0)
			return line;

		StringBuffer label = new StringBuffer(line[0]);

		for (int i = 0; i < d; ++i)
			label.append(",").append(line[i + 1]);

		String[] result = new String[len];
		result[0] = label.toString();

		for (int i = 1; i < len; ++i)
			result[i] = line[i + d];

		return result;
	}

	/**
	 * Read a comma delimited line and return it as a String[]. Values will be
	 * trim()'ed.
	 */
	protected String[] readLine(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null)
			return null;
		// A blank or whitespace-only line yields an empty array, which readBlock and the header
		// searches treat as a section separator; only end of file yields null.
		if (line.trim().equals(""))
			return new String[0];

		// Empty cells are kept, so ",," yields an empty field and a row with blank cells keeps
		// its columns.
		String[] tokens = line.split(",", -1);

		int len = tokens.length;
		String[] retval = new String[len];
		for (int i = 0; i < retval.length; ++i) {
			retval[i] = tokens[i].trim();
		}

		return retval;
	}

	/**
	 * A simple section reader. It returns null on EOF
	 */
	protected String[][] readBlock(BufferedReader in) throws IOException {
		String[] header;

		// Leading blank lines are skipped, and the first non-empty row becomes the header. Rows
		// are then collected up to the next blank line or end of file, and the blank line that
		// ends the block is consumed with it.
		while (true) {
			header = readLine(in);
			if (header == null)
				return null;
			if (header.length != 0)
				break;
		}

		Vector<String[]> block = new Vector<String[]>();
		String[] line = readLine(in);

		while (line != null && line.length > 0) {
			String[] row = compress(header, line);
			block.add(row);
			line = readLine(in);
		}

		// A header with no data rows gives a one-row array.
		String[][] result = new String[block.size() + 1][];
		result[0] = header;
		for (int i = 0; i < block.size(); ++i)
			result[i + 1] = block.elementAt(i);

		return result;
	}

	/**
	 * Read the next line of the Result file.
	 */
	public String[] readResults() {
		// After end of file in_ is null, so the next call reopens the file and starts over from
		// the first data row.
		if (in_ == null && file_ != null)
			readHeaders(file_);

		try {
			String[] line = readLine(in_);
			if (line == null) {
				in_.close();
				in_ = null;
				return null;
			}

			// Realign to the body header so that a label with embedded commas stays one field.
			if (results_ != null)
				line = compress(results_[0], line);

			return line;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return null;
	}

	/**
	 * Read the next integration interval from a Layers result file.
	 */
	public Interval readInterval() {
		// Rows that fail to parse are reported on standard error and skipped, so the loop ends
		// only with an Interval or at end of file. Values that a row leaves blank stay NaN.
		if (type_ != LAYERS)
			return null;

		Interval retval = null;
		double vlog = Double.NaN;
		double glog = Double.NaN;
		double lat = Double.NaN;
		double lon = Double.NaN;
		double abd = Double.NaN;
		double mabd = Double.NaN;
		double mtbd = Double.NaN;

		while (retval == null) {
			String[] line = readResults();

			if (line == null)
				return null;
			curLine_ = line;
			curField_ = 0;

			try {
				Date timestamp;

				// A row shorter than the body header has no layer column and no bottom depth pair,
				// so it is read with the shorter layout starting at field 0.
				if (line.length < results_[0].length)
				{
					// The format is created once and reused across rows. The parse below joins two
					// fields with a space; Java evaluates the operands left to right, so date and
					// time come from fields 0 and 1 here and from fields 1 and 2 in the other
					// branch.
					if (timestampFormat_ == null)
						timestampFormat_ = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

					// Date
					timestamp = timestampFormat_.parse(line[curField_++] + " " + line[curField_++]);

					// Bottom tracking used flag
					if (line[curField_].equals(""))
						++curField_;
					else
						vlog = Double.valueOf(line[curField_++]).doubleValue();

					glog = Double.valueOf(line[curField_++]).doubleValue();

					// A blank latitude skips both the latitude and longitude fields, leaving both
					// NaN.
					if (line[curField_].equals(""))
						curField_ += 2;
					else {
						lat = Double.valueOf(line[curField_++]).doubleValue();
						lon = Double.valueOf(line[curField_++]).doubleValue();
					}

					abd = Double.valueOf(line[curField_++]).doubleValue();
				}

				else {
					++curField_; // Ignore layer

					if (timestampFormat_ == null)
						timestampFormat_ = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

					// Date
					timestamp = timestampFormat_.parse(line[curField_++] + " " + line[curField_++]);

					// Bottom tracking used flag
					if (line[curField_].equals(""))
						++curField_;
					else
						vlog = Double.valueOf(line[curField_++]).doubleValue();

					glog = Double.valueOf(line[curField_++]).doubleValue();

					if (line[curField_].equals(""))
						curField_ += 2;
					else {
						lat = Double.valueOf(line[curField_++]).doubleValue();
						lon = Double.valueOf(line[curField_++]).doubleValue();
					}

					abd = Double.valueOf(line[curField_++]).doubleValue();

					// The two bottom depth values are optional; when blank both are skipped so the
					// sub-layers start after them.
					if (!line[curField_].equals("")) {
						mabd = Double.valueOf(line[curField_++]).doubleValue();
						mtbd = Double.valueOf(line[curField_++]).doubleValue();
					} else
						curField_ += 2;
				}

				// The cursor now sits at the first sub-layer column, ready for readSubLayer.
				retval = new Interval(timestamp, vlog, glog, lat, lon, abd, mabd, mtbd);
			} catch (NumberFormatException nfe) {
				System.err.println("ResultFile.readInterval NumberFormatException: " + line[curField_]);
				System.err.println(line[3] + " " + curField_);
			} catch (ParseException pe) {
				System.err.println("ResultFile.readInterval DateFormat ParseException: " + line[curField_]);
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				System.err.println("ResultFile.readInterval ArrayIndexOutOfBoundsException: " + curField_ + " > "
						+ line.length);
				for (int i = 0; i < line.length; ++i)
					System.err.print(line[i] + ",");
				System.err.println();
			}
		}

		return retval;
	}

	/**
	 * Read the subsequent sub-layer from a Layers result file.
	 */
	public Index readSubLayer() {
		// Each sub-layer takes seven consecutive fields. Example: with curField_ at 10 and a
		// 24-field row, the first call reads fields 10 to 16 and the second reads 17 to 23; the
		// third needs 24 + 7 = 31 fields, finds only 24 and returns null.
		if (curLine_ == null)
			return null;

		if (curLine_.length < curField_ + 7) {
			return null;
		}

		// A blank first field marks an empty sub-layer: all seven fields are skipped and an Index
		// of NaN values with zero pixels and pings is returned.
		if (curLine_[curField_].equals("")) {
			curField_ += 7;
			return new Index(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0, 0);
		}

		try {
			double sa = Double.valueOf(curLine_[curField_++]).doubleValue();
			double saStar = Double.valueOf(curLine_[curField_++]).doubleValue();
			double stdDev = Double.valueOf(curLine_[curField_++]).doubleValue();
			double depth = Double.valueOf(curLine_[curField_++]).doubleValue();
			double height = Double.valueOf(curLine_[curField_++]).doubleValue();
			int pixels = Integer.parseInt(curLine_[curField_++]);
			int pings = Integer.parseInt(curLine_[curField_++]);

			return new Index(sa, saStar, stdDev, depth, height, pixels, pings);
		} catch (NumberFormatException nfe) {
			System.err.println("ResultFile.readSubLayer NumberFormatException: " + curLine_[curField_]);
			System.err.println(curLine_[3] + " " + curField_);
		}

		// After a parse failure the cursor is left part-way through this sub-layer's fields.
		return null;
	}

	/**
	 * Validates the layer block before use. A header without exactly four columns marks the file
	 * CORRUPT, but parsing still continues. A layer label that differs from the file name is only
	 * reported, and an unparsable sub-layer count falls back to 0.
	 */
	public Layer getLayer() {
		if (type_ != LAYERS)
			return null;

		String method = "ResultFile.getLayer";

		if (layer_ == null || layer_.length != 2) {
			System.err.println("Corrupt ResultFile: Couldn't read layer information");
			System.err.println("Refer: " + method + ", POAsciiLayers::WriteEGLayer");
			type_ = CORRUPT;
			return null;
		}

		if (layer_[0].length != 4) {
			System.err.println("Corrupt ResultFile: expected: 'Label, Integ. Mode, Integ. Interval, Number Sub-Layers'");
			System.err.print("                     got:      '");
			for (int i = 0; i < layer_[0].length; ++i) {
				if (i != 0)
					System.err.print(",");
				System.err.print(layer_[0][i]);
			}
			System.err.println("'");
			System.err.println("Refer: " + method + ", POAsciiLayers::WriteEGLayer");
			type_ = CORRUPT;
		}

		// When readHeaders already realigned the row, its length equals the header's, so compress
		// returns it unchanged.
		if (clayer_ == null)
			clayer_ = compress(layer_[0], layer_[1]);

		if (!clayer_[0].equals(label_))
			System.err.println("Corrupt ResultFile: file name doesn't match layer name");

		int sublayers = 0;

		// Tolerate a malformed sub-layer count
		try {
			sublayers = Integer.parseInt(clayer_[3].trim());
		} catch (NumberFormatException nfe) {
			System.err.println("Corrupt ResultFile: sublayers = " + clayer_[3]);
		}

		return new Layer(clayer_[0], sublayers);
	}

	/**
	 * Maps the mode text to a code: Log gives 0, Depth Changing gives 1, and any other text, a
	 * non-layers file or a missing layer block gives -1. Besides the column count, the second
	 * header cell must read Integ. Mode.
	 */
	public int getIntegMode() {
		if (type_ != LAYERS)
			return -1;

		String method = "ResultFile.getIntegMode";

		if (layer_ == null || layer_.length != 2) {
			System.err.println("Corrupt ResultFile: Couldn't read layer information");
			System.err.println("Refer: " + method + ", POAsciiLayers::WriteEGLayer");
			type_ = CORRUPT;
			return -1;
		}

		if (layer_[0].length != 4 || !layer_[0][1].equals("Integ. Mode")) {
			System.err.println("Corrupt ResultFile: expected: 'Label, Integ. Mode, Integ. Interval, Number Sub-Layers'");
			System.err.print("                     got:      '");
			for (int i = 0; i < layer_[0].length; ++i) {
				if (i != 0)
					System.err.print(", ");
				System.err.print(layer_[0][i]);
			}
			System.err.print(layer_[0].length + layer_[0][1]);
			System.err.println("'");
			System.err.println("Refer: " + method + ", POAsciiLayers::WriteEGLayer");
			type_ = CORRUPT;
		}

		if (clayer_ == null)
			clayer_ = compress(layer_[0], layer_[1]);

		if ("Log".equals(clayer_[1]))
			return 0;
		if ("Depth Changing".equals(clayer_[1]))
			return 1;

		return -1;
	}

	/**
	 * Same checks as getIntegMode, applied to the third header cell. The interval is parsed from
	 * the third field of the compressed layer row, and NaN is returned for a non-layers file or a
	 * missing layer block.
	 */
	public double getIntegInterval() {
		if (type_ != LAYERS)
			return Double.NaN;

		String method = "ResultFile.getIntegInterval";

		if (layer_ == null || layer_.length != 2) {
			System.err.println("Corrupt ResultFile: Couldn't read layer information");
			System.err.println("Refer: " + method + ", POAsciiLayers::WriteEGLayer");
			type_ = CORRUPT;
			return Double.NaN;
		}

		if (layer_[0].length != 4 || !layer_[0][2].equals("Integ. Interval")) {
			System.err.println("Corrupt ResultFile: expected: 'Label, Integ. Mode, Integ. Interval, Number Sub-Layers'");
			System.err.print("                     got:      '");
			for (int i = 0; i < layer_[0].length; ++i) {
				if (i != 0)
					System.err.print(",");
				System.err.print(layer_[0][i]);
			}
			System.err.println("'");
			System.err.println("Refer: " + method + ", POAsciiLayers::WriteEGLayer");
			type_ = CORRUPT;
		}

		if (clayer_ == null)
			clayer_ = compress(layer_[0], layer_[1]);

		return Double.valueOf(clayer_[2]).doubleValue();
	}

	/**
	 * The summary must be one header row of names over one row of values of equal length. Each
	 * name/value pair goes through Parameter.getParam, and pairs it returns null for are dropped.
	 * Layers files also append the integration mode and interval taken from the layer block.
	 */
	public Parameter[] getParameters() {
		if (summary_ == null)
			return null;

		if (summary_.length != 2) {
			System.err.println("ResultFile.getParameters: summary_.length = " + summary_.length);
			return null;
		}

		if (summary_[0].length != summary_[1].length) {
			System.err.println("ResultFile.getParameters: summary_[0].length = " + summary_[0].length
					+ "summary_[1].length = " + summary_[1].length);
			return null;
		}

		Vector<Parameter> params = new Vector<Parameter>();

		for (int i = 0; i < summary_[0].length; ++i) {
			Parameter p = Parameter.getParam(summary_[0][i], summary_[1][i]);
			if (p != null)
				params.add(p);
		}

		if (type_ == LAYERS) {
			Parameter integMode = Parameter.getParam(layer_[0][1], layer_[1][1]);
			Parameter integIntv = Parameter.getParam(layer_[0][2], layer_[1][2]);

			params.add(integMode);
			params.add(integIntv);
		}

		return params.toArray(new Parameter[0]);
	}

	/**
	 * Reflects the last read; the layer accessors may change it to CORRUPT.
	 */
	public int getType() {
		return type_;
	}

	/**
	 * Looks the worksheet up by the three names in the worksheet block's data row; a malformed
	 * block or an SQLException yields null.
	 */
	public ClassWorksheet getWorksheet(Connection conn) {
		try {
			if (!checkCSW())
				return null;

			return ClassWorksheet.getWorksheet(conn, csw_[1][0], csw_[1][1], csw_[1][2]);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Like the two getters below, returns an empty string when the worksheet block is malformed.
	 */
	public String getCruiseName() {
		return checkCSW() ? csw_[1][0] : "";
	}

	public String getSurveyName() {
		return checkCSW() ? csw_[1][1] : "";
	}

	public String getWorksheetName() {
		return checkCSW() ? csw_[1][2] : "";
	}

	/**
	 * The block must hold exactly a header and one row of three values, read by the getters as
	 * cruise, survey and worksheet names in that order.
	 */
	protected boolean checkCSW() {
		if (csw_ == null)
			return false;

		if (csw_.length != 2 || csw_[1].length != 3) {
			System.err.println("ResultFile.checkCSW: worksheet info not correctly formatted.");
			return false;
		}

		return true;
	}
}
