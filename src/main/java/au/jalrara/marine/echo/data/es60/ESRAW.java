package au.jalrara.marine.echo.data.es60;

/**
 * An interface for manipulating data in the RAW format 0 used by ES60 and ES70
 * systems.
 */
public interface ESRAW {
	static final double LN_10 = Math.log(10.0);
	/**
	 * The reciprocal of ln 10, so that a division by ln 10 can be done as a multiplication.
	 */
	static final double _LN_10 = 1.0 / LN_10;
	/**
	 * One raw power unit in dB: 10*log10(2)/256, about 0.01176 dB.
	 */
	static final double SAMPLE_TO_DB = 10.0 * Math.log(2.0) / LN_10 / 256.0;

	/**
	 * @return an array of the power values of the echo, indexed by sample number.
	 */
	int[] getPower();

	/**
	 * @param depth the required range depth
	 * @return the power value of the echo, or 0 if depth is outside the bounds of
	 *         the data
	 */
	int getPower(double depth);

	/**
	 * @param i the sample index
	 * @return sample i of the power value of the echo, or the limiting sample value
	 *         if i is outside the bounds of the data
	 */
	int getPowerByIndex(int i);

	/**
	 * @return the minimum depth this echo was sampled for.
	 */
	double getMinRange();

	/**
	 * @return the maximum depth this echo was sampled for.
	 */
	double getMaxRange();

	/**
	 * Range in the same units as getMinRange for the given sample index.
	 */
	double getDepth(int index);

	double getSv(double depth);

	int getChannel();

	/**
	 * @param offset
	 * @param limit
	 * @return Sum of 10.0^(sample[i]/1024.0)
	 */
	int getSum(int offset, int limit);

	/**
	 * @return Number of samples in this data set
	 */
	int getCount();

	/**
	 * Utility method to adjust original ES60 raw data to maximise resolution in new
	 * 256 unit range
	 * 
	 * @param offset Reference value
	 */
	void es60adjust(int offset);
}
