package au.jalrara.marine.echo.data.segy;

import au.jalrara.marine.echo.data.Ping;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import javax.swing.JPanel;

/**
 * Implements a trace read from an SEG-Y format file.
 */
public class SEGYTrace extends Ping {

	public static final int dB = 0, UNSCALED = 1, SCALE100 = 2, SIGNED = -1;

	/**
	 * Shared by all traces; changing it changes every later getSv result.
	 */
	protected static int scale_ = dB;

	protected SEGYFile file_;

	/** The stream for the samples. */
	protected RandomAccessFile raf_;

	/** Offset into the stream for the samples of this trace. */
	protected long start_;

	/** Sequence number within file. */
	protected int seq_;

	/** One of the type codes. */
	protected int format_;

	/** The number of samples for this trace. */
	protected int nsamples_;

	/** Sample values for this trace. */
	protected double[] samples_;

	/** Sample interval in microseconds. */
	protected int interval_;

	/** The delay in microseconds. */
	protected int delay_;

	/** Converts two-way travel time in microseconds to range in metres. */
	protected double ttime_ = 0.00075;

	/**
	 * Read the next trace from the RandomAccessFile and leave the file positioned
	 * at the trace that follows.
	 * 
	 * @param file    The SEG-Y file the trace belongs to.
	 * @param in      The open file.
	 * @param format  The sample format (for the file).
	 * @param samples The number of samples, used when the trace header gives none.
	 * @throws IOException When a file read error occurs.
	 */
	public static SEGYTrace read(SEGYFile file, RandomAccessFile in, short format, int samples) throws IOException {

		SEGYTrace retval;

		// This is synchronized against the RandomAccessFile, rather than the
		// several separate operations that follow
		synchronized (in) {
			long start = in.getFilePointer();
			int sequence = in.readInt();
			// The coordinate scalar sits at byte 70 of the trace header, and coordinates follow
			// it.
			in.seek(start + 70);

			short coord_scalar = in.readShort();
			int source_x = in.readInt();
			int source_y = in.readInt();
			int group_x = in.readInt();
			int group_y = in.readInt();
			short coord_unit = in.readShort();
			// Source position (0,0) is taken to mean none, so the group position is used instead.
			if (source_x == 0 && source_y == 0) {
				source_x = group_x;
				source_y = group_y;
			}

			// A negative scalar divides and a positive one multiplies. A scalar of 0 gives 0.
			double source_longitude = coord_scalar < 0 ? (double) -source_x / coord_scalar
					: (double) source_x * coord_scalar;
			double source_latitude = coord_scalar < 0 ? (double) -source_y / coord_scalar
					: (double) source_y * coord_scalar;

			switch (coord_unit) {
			case 2:
				// Arc seconds - change to degrees
				source_longitude /= 3600;
				source_latitude /= 3600;
				break;
			case 4:
				// DDDMMSS
				source_longitude = (int) (source_longitude / 10000) + ((int) (source_longitude / 100) % 100) / 60.0
						+ (source_longitude % 100) / 3600;
				source_latitude = (int) (source_latitude / 10000) + ((int) (source_latitude / 100) % 100) / 60.0
						+ (source_latitude % 100) / 3600;
				break;
			}

			in.seek(start + 108);
			short delay_mS = in.readShort();

			in.seek(start + 114);
			// Sample count is read unsigned, so up to 65535; 0 keeps the count passed in.
			int nsamples = in.readShort() & 0xFFFF;
			int interval = in.readShort();
			if (nsamples > 0)
				samples = nsamples;

			in.seek(start + 156);
			short year = in.readShort();
			short jday = in.readShort();
			short hour = in.readShort();
			short min = in.readShort();
			short sec = in.readShort();

			GregorianCalendar cal = new GregorianCalendar(new SimpleTimeZone(0, "GMT"));
			// Day of year counted from the start of January
			cal.setTimeInMillis(0);
			cal.set(year, 0, jday, hour, min, sec);
			retval = new SEGYTrace(source_longitude, source_latitude, cal.getTime());
			retval.file_ = file;
			retval.interval_ = interval;
			retval.raf_ = in;
			retval.start_ = start;
			retval.seq_ = sequence;
			retval.format_ = format;
			// The header delay is in milliseconds and is kept in microseconds.
			retval.delay_ = delay_mS * 1000;
			retval.samples_ = null;
			retval.nsamples_ = samples;

			int size = samples;

			// Formats 1, 2, 4 and 5 are sized at 4 bytes per sample and format 3 at 2; any other
			// format is taken as 1 byte per sample when skipping.
			switch (format) {
			case 1:
			case 2:
			case 4:
			case 5:
				// IEEE floating point
				size *= 4;
				break;
			case 3:
				size *= 2;
				break;
			}

			// Skip the 240-byte trace header and the samples
			in.seek(start + 240 + size);
		}
		return retval;
	}

	/**
	 * Set default scale.
	 * @param scale One of dB, UNSCALED, SIGNED or SCALE100
	 */
	public static void setScale(int scale) {
		scale_ = scale;
	}

	private static double ibmToDouble(int bits) {
		int fraction = bits & 0x00FFFFFF;
		if (fraction == 0)
			return 0;
		int exponent = ((bits >>> 24) & 0x7F) - 64;
		double value = fraction / (double) 0x1000000 * Math.pow(16, exponent);
		return bits < 0 ? -value : value;
	}

	/**
	 * Create a ping at the specified longitude and latitude, and time.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param time
	 */
	protected SEGYTrace(double longitude, double latitude, Date time) {
		super(longitude, latitude, time);
	}

	/**
	 * @return The sample values of this trace, read from the file on first use.
	 */
	public double[] getSamples() {
		if (samples_ != null)
			return samples_;

		double[] samples = new double[nsamples_];

		try {
			synchronized (raf_) {
				raf_.seek(start_ + 240);

				for (int i = 0; i < nsamples_; i += 1) {
					switch (format_) {
					case 1:
						samples[i] = ibmToDouble(raf_.readInt());
						break;
					case 2:
						samples[i] = raf_.readInt();
						break;
					case 3:
						samples[i] = raf_.readShort();
						break;
					case 5:
						samples[i] = raf_.readFloat();
						break;
					case 8:
						samples[i] = raf_.readByte();
						break;
					}
				}
			}
		} catch (IOException e) {
			// A failed read is not cached; its samples read as NaN.
			Arrays.fill(samples, java.lang.Double.NaN);
			return samples;
		}
		samples_ = samples;
		return samples;
	}

	/**
	 * @return The trace number within the file.
	 */
	public int getTraceNo() {
		return seq_;
	}

	/**
	 * @return Delay to first sample, microseconds.
	 */
	public int getDelay() {
		return delay_;
	}

	/**
	 * @return Interval between samples, microseconds.
	 */
	public int getInterval() {
		return interval_;
	}

	@Override
	public double getBeamwidth() {
		return 4;
	}

	@Override
	public double getMaxRange() {
		return (delay_ + nsamples_ * interval_) * ttime_;
	}

	@Override
	public double getMinRange() {
		return delay_ * ttime_;
	}

	@Override
	public double getSv(double depth) {
		return getSv(depth, false);
	}

	public double getSv(double depth, boolean force) {
		// Rounds to the nearest sample, e.g. depth 1.5 m, delay 0, interval 1000 gives 2000/1000 =
		// sample 2.
		int sample = (int) (0.5 + (depth / ttime_ - delay_) / interval_);
		if (sample < 0 || sample >= nsamples_)
			return java.lang.Double.NaN;

		// Unless force is set, samples not yet loaded give NaN without touching the file.
		if (samples_ == null)
			if (force)
				getSamples();
			else
				return java.lang.Double.NaN;
		if (samples_ == null)
			return java.lang.Double.NaN;

		// Every scale except SIGNED uses the magnitude; in dB a zero sample gives negative
		// infinity.
		double retval = samples_[sample] > 0 ? samples_[sample] : -samples_[sample];

		switch (scale_) {
		case SIGNED:
			retval = samples_[sample];
			break;
		case dB:
			retval = 10 * Math.log10(retval);
			break;
		case SCALE100:
			retval = retval * 100;
			break;
		}
		return retval;
	}

	public boolean hasSamples() {
		if (samples_ != null)
			return true;

		return false;
	}

	public static class Display extends JPanel {
		public void display(SEGYTrace trace) {
		}
	}
}
