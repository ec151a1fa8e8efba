package au.jalrara.marine.echo.asl;

import au.jalrara.marine.echo.data.es60.ES60CON;
import au.jalrara.marine.echo.data.es60.ES60Header;
import au.jalrara.marine.echo.data.es60.ES60RAW0;

/**
 * Wrapper for CSV Sv data as a series of RAW datagrams.
 * Creation of the RAW object only applies the calibration values,
 * for canonicalisation to ES60.
 */
public class Raw extends ES60RAW0
{
	/**
	 * Turns the current CSVReader line into power samples for one channel, using the calibration
	 * values from config.
	 */
	public Raw( final CSVReader csvReader, final ES60CON config, final int channel )
	{
		swap_ = true;
		parsed_ = true;
		header_ = new ES60Header( 1380013872, 0 );
		setTime( csvReader.getTimestamp() );
        channel_ = channel;
		mode_ = 1;
		frequency_ = config.getFrequency( channel );
		transmitPower_ = 2000;
		pulseLength_ = config.getPulseLength( channel, 0 );
		bandWidth_ = 1500;
		// With a sound speed of 1500 m/s and this sample interval, samplesPerM_ = 2 / (0.000256 *
		// 1500), about 5.21 samples per metre.
		sampleInterval_ = 0.000256F;
		soundVelocity_ = 1500;
		absorptionCoefficient_ = (float)0.010;
		count_ = csvReader.getCount();
		// getCount() returns -1 when there is no Sample_count column, and a negative array size
		// throws.
		power_ = new int[ count_ ];
		alongship_ = new byte[ count_ ];
		athwartship_ = new byte[ count_ ];
		hasAngles_ = false;
		samplesPerM_ = 2 / ( sampleInterval_ * soundVelocity_ );
		double gain = Math.pow( 10.0, config.getGain( channel_, pulseLength_ ) / 10.0 );
		float sa = config.getSaCorrection( channel_, pulseLength_ );
		double beamAngle = Math.pow( 10.0, config.getBeamAngle( channel_ ) / 10.0 );

		// Reverse the calibration applied to the Sv values so that power can be recovered.
		// 315.827... is 32 * pi^2
		svCorrection_ = -10 * Math.log(
			transmitPower_ *
			gain * gain *
			soundVelocity_ * soundVelocity_ * soundVelocity_ *
			pulseLength_ * beamAngle /
			( 315.82734083485946 * frequency_ * frequency_ ) ) * _LN_10 -
			2 * sa;

		for ( int i = 0; i < count_; i++ ) {
			// Sample 0 gives depth 0 when offset_ is 0, so log(depth) is -infinity for that
			// sample.
			final double depth = ( i + offset_ ) / samplesPerM_;
            // Removes the 20 log range and the two-way absorption terms, then the calibration
            // offset, and scales to raw sample units.
            power_[ i ] = (int) Math.round(
					( csvReader.getSv( i ) - 20 * Math.log( depth ) * _LN_10 -
					2 * absorptionCoefficient_ * depth - svCorrection_ ) / SAMPLE_TO_DB );
		}
	}
}
