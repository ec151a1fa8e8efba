/*
 * Reads the SEG-Y textual and binary file headers into fields, then hands out traces one at a time
 * or as a cached array, and provides a Swing panel that shows the header values. open leaves the
 * shared RandomAccessFile positioned at the first trace, and each SEGYTrace.read advances it past
 * one trace, so reads are sequential. read and getTraces both call open on demand. getTraces
 * rewinds to the first trace and reads to the end while holding the stream's lock, and every trace
 * keeps a reference to that same stream. The nested Display receives SEGYFile objects as a
 * DataListener and fills read-only fields from their header values.
 */
package au.jalrara.marine.echo.data.segy;

import au.jalrara.marine.util.DataListener;

import java.awt.Font;
import java.awt.GridLayout;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Interface for reading an SEG-Y format file.
 */
public class SEGYFile {

	/**
	 * Values for encoding_, chosen in open from the first byte of the text header.
	 */
	public static final int ASCII = 0, EBCDIC = 1;
	/**
	 * Indexed by the binary header's format code, 0 to 8; Display shows the raw number for codes
	 * outside that range.
	 */
	public static final String[] FORMAT = new String[] { "0 = Unknown", "1 = 4-byte IBM floating-point",
			"2 = 4-byte, two's complement integer", "3 = 2-byte, two's complement integer",
			"4 = 4-byte fixed-point with gain (obsolete)", "5 = 4-byte IEEE floating-point", "6 = Not currently used",
			"7 = Not currently used", "8 = 1-byte, two's complement integer" };
	/**
	 * Indexed by sweep type codes 0 to 4 for Display.
	 */
	public static final String[] SWEEP = new String[] { "Unknown", "linear", "parabolic", "exponential", "other" };

	/** The file name */
	protected File file_;

	/** The stream from the file */
	protected RandomAccessFile raf_;

	/** ASCII or EBCDIC */
	protected int encoding_ = ASCII;

	/** The traces in this file. */
	protected List<SEGYTrace> traces_;

	/* Header data */
	protected String heading_;
	/**
	 * Binary header values, filled in open in file order starting at byte 3200 and read
	 * big-endian, as RandomAccessFile always reads.
	 */
	protected int job_, line_, reel_;
	protected short dataTraces_, auxTraces_;
	protected short interval_, fieldInterval_;
	protected short samples_, fieldSamples_;
	protected short format_;
	protected short fold_;
	protected short sort_, sum_;
	protected short sweepFreqStart_, sweepFreqEnd_, sweepLength_, sweepType_;

	/**
	 * Count of 3200-byte extended text headers, read at byte 3504; the traces start after these
	 * headers.
	 */
	protected short textHeaders_;;

	/**
	 * Create a SEG-Y file with the given name.
	 * 
	 * @param file
	 */
	public SEGYFile(File file) {
		file_ = file;
	}

	/**
	 * Open the file and read in the headers.
	 * 
	 * @throws IOException If the file couldn't be opened.
	 */
	public void open() throws IOException {
		// The stream is stored in raf_ only at the end, so if anything below throws, raf_ stays
		// null and a later read calls open again.
		RandomAccessFile raf = new RandomAccessFile(file_, "r");
		byte[] textHeader = new byte[3200];
		raf.read(textHeader, 0, 3200);

		// Each line of a SEG-Y text header starts with the letter C, which is 0x43 in ASCII and
		// 0xC3 in EBCDIC; any other first byte keeps the current encoding_, which is ASCII by
		// default.
		if (textHeader[0] == 0x43)
			encoding_ = ASCII;
		else if ((textHeader[0] & 0xFF) == 0xC3)
			encoding_ = EBCDIC;

		heading_ = "";
		// Splits the 3200 bytes into 40 lines of 80 characters, decoding EBCDIC with the Cp1047
		// charset and ASCII with the platform default.
		for (int i = 0; i < 40; i++)
			if (encoding_ == EBCDIC)
				heading_ += new String(textHeader, i * 80, 80, "Cp1047") + "\n";
			else
				heading_ += new String(textHeader, i * 80, 80) + "\n";

		/* Job, line and reel numbers*/
		job_ = raf.readInt();
		line_ = raf.readInt();
		reel_ = raf.readInt();

		// After the three ints at bytes 3200 to 3211, these shorts follow one another from byte
		// 3212.
		dataTraces_ = raf.readShort();
		auxTraces_ = raf.readShort();
		interval_ = raf.readShort();
		fieldInterval_ = raf.readShort();
		samples_ = raf.readShort();
		fieldSamples_ = raf.readShort();
		format_ = raf.readShort();
		fold_ = raf.readShort();
		sort_ = raf.readShort();
		sum_ = raf.readShort();
		sweepFreqStart_ = raf.readShort();
		sweepFreqEnd_ = raf.readShort();
		sweepLength_ = raf.readShort();
		sweepType_ = raf.readShort();
		raf.seek(3504);
		textHeaders_ = raf.readShort();
		// A negative count means a variable number of extended headers, which is rejected.
		if (textHeaders_ < 0)
			throw new IOException("Variable extended text header not yet supported");

		// The first trace follows the 3600 bytes of standard headers and each extended header;
		// with textHeaders_ = 2 it starts at 3600 + 6400 = 10000.
		raf.seek(3600 + 3200 * textHeaders_);

		raf_ = raf;
	}

	public void close() throws IOException {
		// Does nothing if open never completed.
		if (raf_ != null)
			raf_.close();
	}

	/**
	 * @return The next trace in the file.
	 */
	public SEGYTrace read() throws IOException {
		// Opens the file on first use; each call reads the trace at the current file position and
		// leaves the stream at the next one.
		if (raf_ == null)
			open();
		return SEGYTrace.read(this, raf_, format_, samples_);
	}

	/**
	 * Reads every trace once and caches the list; later calls return a new array over the same
	 * cached trace objects.
	 */
	public SEGYTrace[] getTraces() throws IOException, InterruptedException {
		if (traces_ == null) {
			List<SEGYTrace> traces = new ArrayList<SEGYTrace>();

			if (raf_ == null)
				open();

			// Holds the stream's lock for the whole scan; SEGYTrace.read locks the same object,
			// which Java allows because locks are reentrant, and other users of the stream wait
			// until the scan ends.
			synchronized (raf_) {
				// Rewinds to the first trace, so traces already handed out by read() are read
				// again here as new objects.
				raf_.seek(3600 + 3200 * textHeaders_);
				try {
					// Stops at the end of the file; an EOFException from a trace header cut short
					// also ends the loop, and the traces read before it are kept.
					while (raf_.getFilePointer() < raf_.length()) {
						// Thread.interrupted clears the flag; the throw leaves traces_ null, so
						// the next call starts the scan over.
						if (Thread.interrupted())
							throw new InterruptedException();

						SEGYTrace trace = read();
						traces.add(trace);
					}
				} catch (EOFException e) {
				}
			}
			traces_ = traces;
		}
		return traces_.toArray(new SEGYTrace[0]);
	}

	@Override
	public String toString() {
		return file_.getPath();
	}

	/**
	 * Read-only Swing view of one file's header values: a scrolling heading area above a column of
	 * labels and a column of values.
	 */
	public static class Display extends JComponent implements DataListener {

		protected SEGYFile current_;

		protected JTextArea headingField_ = new JTextArea(" ");
		protected JTextField jobField_, traceField_, intervalField_, samplesField_, formatField_, foldField_,
				sweepFrequencyField_, sweepField_;

		public Display() {
			headingField_.setEditable(false);
			headingField_.setToolTipText("Header strings");
			headingField_.setFont(new Font("monospaced", Font.PLAIN, 12));

			jobField_ = new JTextField(" ");
			jobField_.setEditable(false);
			jobField_.setToolTipText("Job / Line / Reel");

			traceField_ = new JTextField(" ");
			traceField_.setEditable(false);
			traceField_.setToolTipText("Number of data traces / auxillary traces per ensemble");

			intervalField_ = new JTextField(" ");
			intervalField_.setEditable(false);
			intervalField_.setToolTipText("Sample interval in microseconds / original field recording");

			samplesField_ = new JTextField(" ");
			samplesField_.setEditable(false);
			samplesField_.setToolTipText("Number of samples per data trace / original field recording");

			formatField_ = new JTextField(" ");
			formatField_.setEditable(false);
			formatField_.setToolTipText("Data sample format code");

			foldField_ = new JTextField(" ");
			foldField_.setEditable(false);
			foldField_.setToolTipText("Ensemble fold - The expected number of data traces per trace ensemble (e.g. the CMP fold)");

			sweepFrequencyField_ = new JTextField(" ");
			sweepFrequencyField_.setEditable(false);
			sweepFrequencyField_.setToolTipText("Sweep frequency at start - end (Hz)");

			sweepField_ = new JTextField(" ");
			sweepField_.setEditable(false);
			sweepField_.setToolTipText("Sweep length (ms)");

			// GridLayout(0, 1) gives one row per added component, so each label lines up with the
			// value added in the same step.
			JPanel dataLabelPane = new JPanel(new GridLayout(0, 1));
			JPanel dataValuePane = new JPanel(new GridLayout(0, 1));

			dataLabelPane.add(new JLabel("Job/Line/Reel: "));
			dataValuePane.add(jobField_);

			dataLabelPane.add(new JLabel("Traces: "));
			dataValuePane.add(traceField_);

			dataLabelPane.add(new JLabel("Interval: "));
			dataValuePane.add(intervalField_);

			dataLabelPane.add(new JLabel("Samples: "));
			dataValuePane.add(samplesField_);

			dataLabelPane.add(new JLabel("Format: "));
			dataValuePane.add(formatField_);

			dataLabelPane.add(new JLabel("Fold: "));
			dataValuePane.add(foldField_);

			dataLabelPane.add(new JLabel("Sweep freq: "));
			dataValuePane.add(sweepFrequencyField_);

			dataLabelPane.add(new JLabel("Sweep len: "));
			dataValuePane.add(sweepField_);

			JComponent FieldPane = new Box(BoxLayout.X_AXIS);
			FieldPane.add(dataLabelPane);
			FieldPane.add(dataValuePane);

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			add(new JScrollPane(headingField_));
			add(FieldPane);
		}

		public void display(SEGYFile record) {
			// Showing the record that is already displayed does nothing.
			if (record == current_)
				return;

			current_ = record;
			// A null record, or one not yet opened (heading_ still null), blanks every field with
			// a single space.
			if (record == null || record.heading_ == null) {
				headingField_.setText(" ");
				jobField_.setText(" ");
				traceField_.setText(" ");
				intervalField_.setText(" ");
				samplesField_.setText(" ");
				formatField_.setText(" ");
				foldField_.setText(" ");
				sweepFrequencyField_.setText(" ");
				sweepField_.setText(" ");
			} else {
				headingField_.setText(record.heading_);

				jobField_.setText(record.job_ + " / " + record.line_ + " / " + record.reel_);
				traceField_.setText(record.dataTraces_ + " / " + record.auxTraces_);
				intervalField_.setText(record.interval_ + " / " + record.fieldInterval_);
				samplesField_.setText(record.samples_ + " / " + record.fieldSamples_);

				// Shows the raw code first, then replaces it with the FORMAT text when the code is
				// 0 to 8; code 5 shows "5 = 4-byte IEEE floating-point".
				formatField_.setText(record.format_ + "");
				if (record.format_ >= 0 && record.format_ < FORMAT.length)
					formatField_.setText(FORMAT[record.format_]);

				foldField_.setText(record.fold_ + "");

				sweepFrequencyField_.setText(record.sweepFreqStart_ + " - " + record.sweepFreqEnd_);
				// The sweep type name follows the sweep length only for codes 0 to 4; for example,
				// length 100 with type 1 shows "100  linear".
				if (record.sweepType_ >= 0 && record.sweepType_ < SWEEP.length)
					sweepField_.setText(record.sweepLength_ + "  " + SWEEP[record.sweepType_]);
				else
					sweepField_.setText(record.sweepLength_ + "  ");
			}
		}

		/**
		 * Listener entry point; objects other than a SEGYFile, including null, are ignored.
		 */
		@Override
		public void receive(Object o) {
			if (o instanceof SEGYFile)
				display((SEGYFile) o);
		}
	}
}
