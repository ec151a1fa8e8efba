/*
 * Decodes and re-encodes one raw sample record: a 140-byte header holding a 128-byte channel name,
 * mode, spare, sample offset and sample count, followed by optional power, angle-pair and complex
 * sector sections whose presence is set by mode bits. read only copies the bytes, and parse fills
 * the fields and arrays on demand. prep pulls sound speed, sample interval and calibration values
 * from the owning file's environment, configuration and parameters to set up range and Sv
 * conversion. When no power section is stored, getPower derives power and angles from the complex
 * samples, first pulse-compressing them against a synthesized transmit chirp when PulseForm is 1.
 * encode writes the current arrays back into data_ in the same layout.
 */
package au.jalrara.marine.echo.data.es60;

import java.io.DataInput;
import java.io.IOException;
import java.text.NumberFormat;

public class ES80RAW3 extends ES60Record implements ESRAW
{
	/**
	 * Byte length of the fixed header. parse rejects shorter records, and every payload section
	 * starts right after it.
	 */
	public final static int HEADER = 140;
	/**
	 * Beam type codes are matched against the configuration's BeamType in getPower. The four
	 * 3-sector split variants share one branch.
	 */
	public final static int BEAM_TYPE_SINGLE = (int)0;
	public final static int BEAM_TYPE_SPLIT = (int)1;
	public final static int BEAM_TYPE_REF = (int)2;
	public final static int BEAM_TYPE_REF_B = (int)4;
	public final static int BEAM_TYPE_SPLIT_3 = (int)17;
	public final static int BEAM_TYPE_SPLIT_2 = (int)33;
	public final static int BEAM_TYPE_SPLIT_3C = (int)49;
	public final static int BEAM_TYPE_SPLIT_3CN = (int)65;
	public final static int BEAM_TYPE_SPLIT_3CW = (int)81;
	
	protected ES80Parameter parameters_;
	
	/**
	 * Set only after parse accepts a record whose length matches its mode. While it is false,
	 * several getters decode header fields straight from data_.
	 */
	protected boolean parsed_ = false;
	protected boolean prepped_ = false;
	/**
	 * Per-sample Sv cache filled lazily by getSv. NaN marks an entry not yet computed.
	 */
	protected double [] sv_;

	protected double soundSpeed_ = Double.NaN;
	protected double sampleInterval_ = Double.NaN;
	/**
	 * Samples per metre of range: 2/(interval·speed), because sound travels out and back. For
	 * example, 0.000256 s at 1500 m/s gives 2/0.384 ≈ 5.21.
	 */
	protected double samplesPerM_;
	protected double pulseLength_;
	protected double absorptionCoefficient_ = Double.NaN;
	protected double svCorrection_ = Double.NaN;
	
	protected String channelID_;
	/**
	 * Mode bits are 0x01 power, 0x02 angles, 0x04 16-bit complex and 0x08 32-bit complex. Bits
	 * 8–10 hold the number of complex values per sample.
	 */
	protected int mode_;
	protected int spare_;
	protected int offset_;
	protected int count_;
	protected int[] power_;
	/**
	 * Indexed as [sample][sector][0 = real, 1 = imaginary].
	 */
	protected double[][][] complex_;
	protected byte[] alongship_;
	protected byte[] athwartship_;
	
	boolean hasPower_;
	boolean hasAngle_;
	boolean complex16_;
	boolean complex32_;
	/**
	 * Taken from three mode bits, so it ranges from 0 to 7.
	 */
	int nComplex_;

	/**
	 * Reads exactly len bytes and stores them undecoded. The swap flag later steers the decode
	 * routines and the byte order of the angle pairs.
	 */
	public static ES60Record read( DataInput in, int len, boolean swap) throws IOException
	{
		ES80RAW3 retval = new ES80RAW3();
		retval.swap_ = swap;
		retval.data_ = new byte[len];
		in.readFully(retval.data_);
		
		return retval;
	}
	
	/**
	 * Maps degrees onto a signed byte at 128 steps per 180°, about 1.41° per step. For example,
	 * 45° gives round(32) = 32. A value of 180° gives 128, which the byte cast wraps to -128.
	 */
	final protected byte encodeAngle( double angle)
	{
		return (byte)Math.round( angle * 128 / 180);
	}
	
	public void parse() 
	{
		int size;
		
		// A record that is too short is reported and left unparsed, so parsed_ stays false.
		if(data_.length < HEADER) {
			System.out.println("Insufficient data to parse");
			return;
		}
		
		channelID_ = decodeString( 0, 128);
		mode_ = decodeShort( 128);
		spare_ = decodeShort( 130);
		offset_ = decodeLong( 132);
		count_ = decodeLong( 136);
		
		hasPower_ = ( mode_ & 0x01) != 0;
		hasAngle_ = ( mode_ & 0x02) != 0;
		complex16_ = ( mode_ & 0x04) != 0;
		complex32_ = ( mode_ & 0x08) != 0;
		nComplex_ = ( mode_ >> 8) & 0x07;

		// size is the expected payload in bytes. For example, mode 0x03 with count 1000 gives 2000
		// + 2000 = 4000, so the record must be 4140 bytes.
		size = 0;
		
		if( hasPower_) size += 2 * count_;
		if( hasAngle_) size += 2 * count_;
		if( complex16_) size += 4 * nComplex_ * count_;
		if( complex32_) size += 8 * nComplex_ * count_;

		// On a length mismatch the method dumps the mode, spare, offset and count bytes (128–139)
		// in hex and returns without setting parsed_.
		if( data_.length != HEADER + size) {
			System.err.println("Bad record length, expected: " + HEADER + " + " + size + " = " + 
				HEADER + " + " + count_ + " * " + (size/count_) + " = " + 
				(HEADER + size) + " got: " + data_.length + " = " + HEADER + " + " + count_ +
				" * " + ((data_.length - HEADER ) / count_));
			
			System.err.println("mode:  " + mode_ + " - " +
					Integer.toString( mode_ & 0x0F, 16) + ", " + nComplex_);
			for(int i = 128; i < 140; i++) {
				if( (i % 4) == 0) System.err.print("   ");
				if( (i % 16) == 0) System.err.println("");
				if( (data_[i] & 0xF0) == 0) System.err.print("0");
				System.err.print( Integer.toString( (int)data_[i] & 0xFF,16) + " ");
			}
			System.err.println();
			
			return;
		}
		
		// Arrays are reallocated on the first parse or when they are too small for count_, so a
		// re-parse reuses the existing buffers.
		if( hasPower_
				&& ( !parsed_ || power_.length < count_))
			power_ = new int[count_];
			
		if( hasAngle_
				&& ( !parsed_ || athwartship_.length < count_)) {
			athwartship_ = new byte[count_];
			alongship_ = new byte[count_];
		}
		if( ( complex16_ || complex32_) 
				&& ( !parsed_ || complex_.length < count_)) {
			complex_ = new double[count_][nComplex_][2];
		}
		
		// offset walks the byte position through the sections in a fixed order: power, angles,
		// 16-bit complex, then 32-bit complex. count is trimmed to whatever fits in the remaining
		// bytes.
		int offset = HEADER;
		int count = count_;
		
		if( hasPower_) {
			if((offset + 2 * count) >  data_.length) {
				count = (data_.length - offset) / 2;
			}
			// The position is halved to step in 2-byte units and doubled back afterwards. For
			// example, 140 becomes 70, reaches 1070 after 1000 shorts, and doubles back to byte
			// 2140.
			offset /= 2;
			for( int i = 0; i < count; i++) power_[i] = decodeShort( 2 * offset++);
			offset *= 2;
		}
		
		if( hasAngle_) {
			if((offset + 2 * count) >  data_.length) {
				count = (data_.length - offset) / 2;
			}
			for( int i = 0; i < count; i++) {
				// Each angle sample is two bytes, and swap_ decides which of the two comes first.
				if( swap_ ) {
					athwartship_[i] =  data_[ offset++];
					alongship_[i] =  data_[ offset++];
				} else {
					alongship_[i] =  data_[ offset++];
					athwartship_[i] =  data_[ offset++];
				}
			}
		} else {
			// Without an angle section, both arrays are left empty rather than null; encode tests
			// their length.
			alongship_ = new byte[0];
			athwartship_ = new byte[0];
		}
		
		if( complex16_) {
			if((offset + 4 * count * nComplex_) >  data_.length) {
				count = (data_.length - offset) / (4 * nComplex_);
			}
			// Each sector contributes a 16-bit real value followed by a 16-bit imaginary value.
			offset /= 2;
			for( int i = 0; i < count; i++) {
				for( int j = 0; j < nComplex_; j++) {
					complex_[i][j][0] = decodeFloat16( 2 * offset++);
					complex_[i][j][1] = decodeFloat16( 2 * offset++);
				}
			}
			offset *= 2;
		}
		
		if( complex32_) {
			if((offset + 8 * count * nComplex_) >  data_.length) {
				count = (data_.length - offset) / (8 * nComplex_);
			}
			// Same walk as above, stepping in 4-byte float units.
			offset /= 4;
			for( int i = 0; i < count; i++) {
				for( int j = 0; j < nComplex_; j++) {
					complex_[i][j][0] = decodeFloat( 4 * offset++);
					complex_[i][j][1] = decodeFloat( 4 * offset++);
				}
			}
			offset *= 4;
		}

		parsed_ = true;
	}
	
	public String getChannelID()
	{
		// Before parse, the name is decoded directly from the first 128 header bytes.
		if( !parsed_) channelID_ = decodeString( 0, 128);
		return channelID_;
	}

	public void setParameters( ES80Parameter param)
	{
		parameters_ = param;
	}
	
	/**
	 * Looks up a per-channel attribute in parameters_ and returns NaN when no parameters have been
	 * set.
	 */
	public double getDouble( String attribute)
	{
		if( parameters_ != null)
			return parameters_.getDouble( channelID_, attribute);

		return Double.NaN;
	}
	
	protected void prep()
	{
		// parse must run first so that channelID_ is set for the configuration lookups below.
		if( !parsed_) parse();
		
		ES80Configuration config = getFile().getConfiguration();
		ES80Environment environ = getFile().getEnvironment();

		soundSpeed_ = environ.getDouble( "SoundSpeed");
		sampleInterval_ = getDouble( "SampleInterval");
		samplesPerM_ = 2 / (sampleInterval_ * soundSpeed_);

		pulseLength_ = getDouble( "PulseDuration");
		
		// Gain is stored in dB and converted to linear as 10^(g/10). For example, 27 dB gives
		// about 501, and it is squared below for the two-way path.
		double gain = Math.pow( 10, config.getDouble( channelID_, "Gain", pulseLength_) / 10);
		double sa = config.getDouble( channelID_, "SaCorrection", pulseLength_);
		double beamAngle = Math.pow( 10, config.getDouble( channelID_, "EquivalentBeamAngle") / 10);
		double transmitPower = getDouble( "TransmitPower");
		double pulseForm = getDouble( "PulseForm");
		// CW pulses (PulseForm 0) use Frequency. Otherwise the midpoint of the sweep is used; for
		// example, 45 and 90 kHz give 67.5 kHz.
		double frequency = Double.NaN;
		if( pulseForm == 0) {
			frequency = getDouble( "Frequency");
		} else {
			frequency = (getDouble( "FrequencyStart") + getDouble( "FrequencyEnd"))/2;
		}
		
		// The correction is the negative log of transmit power·gain²·c³·pulse length·beam angle
		// over a constant times f², scaled by -10 and _LN_10, minus twice the Sa correction. getSv
		// adds it to every value.
		svCorrection_ = - 10 * Math.log(transmitPower * gain * gain * soundSpeed_ * soundSpeed_ * 
				soundSpeed_ * pulseLength_ * beamAngle / 
				(315.82734083485946 * frequency * frequency)) * _LN_10 - 2 * sa;
		
		// Absorption at the chosen frequency enters getSv as 2·α·range.
		absorptionCoefficient_ = environ.getAbsorption( frequency);
		prepped_ = true;
	}
	
	public double[][][] getPulseCompressedData( double[][][] complexSamples)
	{
		// Pulse Compression
		double [][] transmitSignal = getTransmitSignal();
		// Builds a matched filter by reversing the transmit signal in time and conjugating it.
		// normSq, the sum of |s|², scales the result.
		double [][] invTransmitSignal = new double[transmitSignal.length][2];
		int tail = transmitSignal.length - 1;
		double normSq = 0;
		
		for(int i = 0; i < transmitSignal.length; i++) {
			// Each term adds the squared magnitude re² + im²; it is used to scale the
			// compressed output.
			double absSq = transmitSignal[i][0]*transmitSignal[i][0];
			absSq += transmitSignal[i][1]*transmitSignal[i][1];
			normSq += (absSq<0? -absSq : absSq);
			invTransmitSignal[tail - i][0] = transmitSignal[i][0];
			invTransmitSignal[tail - i][1] = -transmitSignal[i][1];
		}

		double[][][] pulseCompressedData = new double[complexSamples.length][][];
		// The sector count is read from the first sample, so empty input gives empty output.
		int nSectors = complexSamples.length > 0 ? complexSamples[0].length : 0;
		for(int i = 0; i < complexSamples.length; i++)
			pulseCompressedData[i] = new double[nSectors][2];
		
		// Each sector is compressed separately through conv, which keeps the output the same
		// length as the input samples.
		for(int j = 0; j < nSectors; j++) {
			double[][] samples = new double[complexSamples.length][];
			for(int i = 0; i < complexSamples.length; i++) samples[i] = complexSamples[i][j];
			double[][] pulse = conv( invTransmitSignal, samples);
			for( int i = 0; i < pulse.length; i++) {
				pulseCompressedData[i][j][0] = pulse[i][0] / normSq;
				pulseCompressedData[i][j][1] = pulse[i][1] / normSq;
			}
		}
		
		return pulseCompressedData;
	}
	
	public double[][] getTransmitSignal()
	{
		// The signal is synthesized at a fixed 1.5 MHz. For example, a 1.024 ms pulse gives 1536
		// samples.
		double sampleFrequency = 1500000.;
		int transmitSamples = (int)(getDouble( "PulseDuration") * sampleFrequency);
		double[] timeVector = new double[transmitSamples];
		
		for(int i = 0; i < transmitSamples; i++)
			timeVector[i] = (double)i / sampleFrequency;
		
		// Slope is the fraction of the pulse tapered at each end. For example, 0.1 of 1536 gives
		// 153 samples: a 306-point Hann window supplies the rise and the fall, and the middle
		// stays at 1.
		int shapingSamples = (int)(getDouble( "Slope") * transmitSamples);
		double[] windowFunction = hanning( 2 * shapingSamples);
		
		double[] shapingWindow = new double[transmitSamples];
		int tail = transmitSamples - shapingSamples;
		for(int i = shapingSamples; i < tail; i++) shapingWindow[i] = 1.;
		for(int i = 0; i < shapingSamples; i++) {
			shapingWindow[i] = windowFunction[i]; 
			shapingWindow[tail + i] = windowFunction[shapingSamples + i]; 
		}
		
		double[] chirp = chirp( timeVector, getDouble( "FrequencyStart"), 
			getDouble( "PulseDuration"), getDouble( "FrequencyEnd"));
		
		
		// The chirp is real-valued, so every imaginary part starts at zero.
		double[][] transmitSignal = new double[transmitSamples][2];
		for(int i = 0; i < transmitSamples; i++) {
			transmitSignal[i][0] =  chirp[i] * shapingWindow[i];
			transmitSignal[i][1] = 0.;
		}
		
		// Channel filters 1 and 2, when the file has them, are applied in that order to the
		// windowed chirp.
		for(int f = 1; f < 3; f++ ) {
			ES80FIL1 filter = getFile().getFilter( channelID_, f);
			if( filter != null) transmitSignal = filter.applyTo( transmitSignal);
		}
		
		return transmitSignal;
	}
	
	public int getChannel()
	{
		// Returns a 1-based number from the configuration's channel index.
		return getFile().getConfiguration().channelNo( getChannelID()) + 1;
	}

	public int getCount()
	{
		// Before parse, the count is read straight from header offset 136.
		if(!parsed_) count_ = decodeShort( 136);
		return count_;
	}
	
	public int[] getPower()
	{
		if( !parsed_) parse();
		// Power is derived only when the record stored none. Derived angles replace alongship_ and
		// athwartship_, which become null when there are fewer than 3 sectors.
		if( power_ == null) {
			double[][][] complexSamples = complex_;
			int nSectors = nComplex_;

			int[] samplePower = new int[complex_.length];
			byte[] alongship = null;
			byte[] athwartship = null;
			if( nSectors >= 3) {
				athwartship = new byte[complex_.length];
				alongship = new byte[complex_.length];
			}

			ES80Configuration config = getFile().getConfiguration();
			double impedance = config.getDouble( channelID_, "Impedance");
			int beamType = (int)config.getDouble( channelID_, "BeamType");
			double _sqrt3 = 1/Math.sqrt( 3.);
			double nominalTransducerImpedance = 75.0;
			// Scale from mean complex sample to received power
			double const0 = (impedance + nominalTransducerImpedance) / impedance;
			double const1 = nSectors / 8.0 * const0 * const0 / nominalTransducerImpedance;
			
			// If using pulse compression change the data....
			if( getDouble( "PulseForm") == 1.0) {
				complexSamples = getPulseCompressedData( complexSamples);
			}



			for( int i = 0; i < complexSamples.length; i++) {
				// Power comes from the squared magnitude of the mean across sectors, is converted
				// to dB, and is stored in SAMPLE_TO_DB units.
				double[] mean = avg( complexSamples[i]);
				double abs2 = mean[0] * mean[0] + mean[1] * mean[1];
				double power = abs2 * const1;
			    power = 10 * _LN_10 * Math.log( power);
				samplePower[i] = (int)Math.round( power / SAMPLE_TO_DB);
				
				// The cases fall through. A 3-sector type with fewer than 3 sectors drops to the
				// single-beam case, which skips only when there is exactly one sector. Anything
				// else reaches the 4-sector path, which writes angles only when there are at least
				// 4 sectors.
				switch( beamType) {
				
				case BEAM_TYPE_SPLIT_3:	// Split beam, 3 sectors
				case BEAM_TYPE_SPLIT_3C:
				case BEAM_TYPE_SPLIT_3CN:
				case BEAM_TYPE_SPLIT_3CW:
					if( nComplex_ >= 3) {
						double[] stbd = complexSamples[i][0];
						double[] port = complexSamples[i][1];
						double[] fore = complexSamples[i][2];
						
						// With a fourth sector, the centre value is added to each of the three
						// outer ones.
						if( nComplex_ == 4) {
							double[] centre = complexSamples[i][3];

							stbd =  sum( stbd, centre);
							port =  sum( port, centre);
							fore =  sum( fore, centre);
						}

						// Phase differences against the fore sector give alongship as their sum
						// over √3 and athwartship as their difference.
						double phi31 = angle( mulconj( fore, stbd));
						double phi32 = angle( mulconj( fore, port));
						double along = (phi31 + phi32) * _sqrt3; 
						double athwt = (phi32 - phi31);
						alongship[i] = encodeAngle( along);
						athwartship[i] = encodeAngle( athwt);
						
						continue;
					}
				
				case BEAM_TYPE_SINGLE:	// Single beam
					if( nComplex_ == 1) continue;
					
				default:				// Split beam, 4 sectors
					if( nComplex_ >= 4) {
						// Pairs sectors 2+3 as fore, 0+1 as aft, 0+3 as starboard and 1+2 as port.
						// Each angle is the phase of one pair against its opposite.
						double[] fore =  avg2( complexSamples[i][2], complexSamples[i][3]);
						double[] aft =  avg2( complexSamples[i][0], complexSamples[i][1]);
						double[] stbd =  avg2( complexSamples[i][0], complexSamples[i][3]);
						double[] port =  avg2( complexSamples[i][1], complexSamples[i][2]);
						double along = angle( mulconj( fore, aft));
						double athwt = angle( mulconj(stbd, port));
						alongship[i] = encodeAngle( along);
						athwartship[i] = encodeAngle( athwt);
					}
					break;
				}
			}
			alongship_ = alongship;
			athwartship_ = athwartship;
			power_ = samplePower;
		}
		
		return power_;
	}
	
	public int getPowerByIndex( int i)
	{
		if(power_ == null) getPower();
		// Out-of-range indices return 0 instead of throwing.
		if( i >= 0 && i < power_.length)
			return (int)power_[i];

		return 0;
	}
	
	public double getDepth( int sample)
	{
		if( !prepped_) prep();
		// For example, offset 0 and sample 521 at 5.21 samples per metre gives 100 m.
		return (offset_ + sample) / samplesPerM_;
	}
	
	public double getMaxRange()
	{
		if( !prepped_) prep();
		// Uses the same out-and-back conversion as getDepth, taken at the last sample edge.
		return (offset_ + count_) * soundSpeed_ * sampleInterval_ / 2;
	}
	
	public double getMinRange()
	{
		if( !prepped_) prep();
		return offset_ * soundSpeed_ * sampleInterval_ / 2;
	}

	public int getPower( double depth)
	{
		int i;
		
		if( !prepped_) prep();
		// Rounds to the nearest sample before removing the offset. For example, 10 m × 5.21 =
		// 52.1, plus 0.5 truncates to 52.
		i = (int)( depth * samplesPerM_ + 0.5) - offset_;
		return getPowerByIndex( i);
	}

	public double getSv( double depth)
	{
		if( !prepped_) prep();
		if( power_ == null) getPower();
		// Indices outside the power array return NaN.
		int d = (int)( depth * samplesPerM_ + 0.5) - offset_;
		if( power_ == null || d >= power_.length || d < 0) return Double.NaN;
		
		if( sv_ == null) {
			sv_ = new double[power_.length];
			for(int i = 0; i < sv_.length; i++) sv_[i] = Double.NaN;
		}
		
		// Sv = power dB + 20·log(range) (omitted below 1 m) + 2αr + svCorrection_. The cache is
		// keyed by sample index, so depths that round to the same sample share the value from the
		// first call.
		if( Double.isNaN( sv_[d]))
			sv_[d] = power_[d] * SAMPLE_TO_DB 
			+ ((depth < 1)? 0 : 20 * Math.log( depth) * _LN_10) 
			+ 2 * absorptionCoefficient_ * depth + svCorrection_;
				
		return sv_[d];
	}
	
	public void es60adjust( int adjustment)
	{
		// Derives power first if needed, then lowers every value by the same number of units.
		getPower();
		
		for(int i = 0; i < power_.length; i++) {
			power_[i] -= adjustment;
		}
	}

	public int getSum( int first, int last) throws ArrayIndexOutOfBoundsException
	{
	    int retval = 0;
	    // Fast path: when not yet parsed and the power bit is set, sums straight from the raw
	    // bytes. Like the path below, this covers first up to but not including last.
	    if( !parsed_ && (decodeShort( 128) & 1) != 0) {
	    	
	    	if(data_.length < HEADER) {
				throw new ArrayIndexOutOfBoundsException("ES80RAW3 record too small");
			}
	    	
	    	// Requesting more samples than the header count raises InsufficientSamplesException.
	    	if( getCount() < last) {
				throw new InsufficientSamplesException();
			}
	    	int end = HEADER + 2 * last;
			if(data_.length < end) {
				throw new ArrayIndexOutOfBoundsException("ES80RAW3 insufficient data in record");
			}
			
			for( int i = HEADER + 2 * first; i < end; i += 2) {
				retval += decodeShort( i);
			}
		
			return retval;
	    }		

	    // In this path, out-of-range indices contribute 0 through getPowerByIndex.
	    for(int i = first; i < last; i++) retval += (int)getPowerByIndex( i);
	    return retval;
	}
	
	public boolean link( ES60Record head, boolean prepend)
	{
		// Ensures channelID_ is set before comparing. The method returns false without linking
		// when the chain already holds a record for the same channel.
		getChannelID();
		ES60Record next = head;
		
		while( next != null) {
			if( next instanceof ES80RAW3
					&& ((ES80RAW3)next).getChannelID().equals( channelID_))
				return false;
			
			next = next.next_;
		}
		
		return super.link( head, prepend);
	}
	
	public void encode()
	{
		// Does nothing on an unparsed record. Otherwise it rewrites the same sections that were
		// read.
		if( !parsed_) return;
		encode(hasPower_, hasAngle_, complex16_, complex32_);
	}
	
	public void encode( boolean writePower, boolean writeAngle, boolean writeComplex16, boolean writeComplex32)
	{
		int len, offset, count;
		int mode, nComplex;
		
		if( !parsed_) parse();
		
		// Angles are only derived alongside power, so a request for either fills power_ first.
		if( (writePower || writeAngle) 
				&& power_ == null) getPower();
		
		// A requested section is dropped when its array is null or empty, and its mode bit stays
		// clear.
		writeAngle &= athwartship_ != null && athwartship_.length > 0; 
		writeComplex16 &= complex_ != null && complex_.length > 0;
		writeComplex32 &= complex_ != null && complex_.length > 0;
		len = HEADER;
		mode = 0;
		nComplex = 0;
		count = count_;
		
		if( writePower) {
			mode |= 0x01;
			count = power_.length;
			len += 2 * count;
		}
		
		if( writeAngle) {
			mode |= 0x02;
			len += 2 * athwartship_.length;
		}
		
		if( writeComplex16) {
			count = complex_.length;
			nComplex = complex_[0].length;
			mode |= 0x04;
			mode |= nComplex << 8;
			len += 4 * nComplex * count;
		}
		
		if( writeComplex32) {
			count = complex_.length;
			nComplex = complex_[0].length;
			mode |= 0x08;
			mode |= nComplex << 8;
			len += 8 * nComplex * count;
		}
		
		// The buffer is reallocated only when the required length changes. Sections are then
		// written in the same order parse reads them.
		if( data_ == null || data_.length != len)
			data_ = new byte[len];
		offset = 0;
		
		offset = encodeString( 0, 128, channelID_);
		offset = encodeShort( 128, mode);
		offset = encodeShort( 130, spare_);
		offset = encodeLong( 132, offset_);
		offset = encodeLong( 136, count_);
		
		if( writePower) {
			for( int i = 0; i < power_.length; i++) offset = encodeShort( offset, power_[i]);
		}
		if( writeAngle) {
			for( int i = 0; i < athwartship_.length; i++) {
				if( swap_ ) {
					data_[offset++] = athwartship_[i];
					data_[offset++] = alongship_[i];
				} else {
					data_[offset++] = alongship_[i];
					data_[offset++] = athwartship_[i];
				}
			}
		}
		if( writeComplex16) {
			for( int i = 0; i < complex_.length; i++) {
				for( int j = 0; j < nComplex_; j++) {
					offset = encodeFloat16( offset, (float)complex_[i][j][0]);
					offset = encodeFloat16( offset, (float)complex_[i][j][1]);
				}
			}
		}
		if( writeComplex32) {
			for( int i = 0; i < complex_.length; i++) {
				for( int j = 0; j < nComplex_; j++) {
					offset = encodeFloat( offset, (float)complex_[i][j][0]);
					offset = encodeFloat( offset, (float)complex_[i][j][1]);
				}
			}
		}
	}
	
	public String toString()
	{
		// Emits channel, low mode bits, complex count, offset, count, first power and Sv at depth
		// 0. The Sv value triggers prep and needs the owning file.
		if( !parsed_) parse();
		
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits( 8);
		format.setMinimumFractionDigits( 0);
		format.setGroupingUsed( false);

		StringBuffer retval = new StringBuffer();
		
		retval.append( channelID_).append(',');
		retval.append( format.format( mode_ & 0x0F)).append(',');
		retval.append( format.format( mode_ >> 8)).append(',');
		retval.append( format.format( offset_)).append(',');
		retval.append( format.format( count_)).append(',');
		retval.append( format.format( getPowerByIndex( 0))).append(',');
		retval.append( format.format( getSv( 0.0))).append(',');
		
		return retval.toString();
	}

	public static double[] sum( double[] a, double[] b)
	{
		double[] retval = new double[2];
		
		retval[0] = a[0] + b[0]; 
		retval[1] = a[1] + b[1]; 

		return retval;
	}

	/**
	 * Component-wise mean. An empty array gives NaN from 0/0.
	 */
	public static double[] avg( double[][] c)
	{
		double[] retval = new double[2];
		
		for( int i = 0; i < c.length; i++) {
			retval[0] += c[i][0];
			retval[1] += c[i][1];
		}

		retval[0] /= c.length;
		retval[1] /= c.length;
		
		return retval;
	}

	public static double[] avg2( double[] a, double[] b)
	{
		double[] retval = new double[2];
		
		retval[0] = (a[0] + b[0]) / 2.0; 
		retval[1] = (a[1] + b[1]) / 2.0; 

		return retval;
	}
	
	/**
	 * Returns a·conj(b). For example, (1,1)·conj(1,0) = (1,1), whose angle is 45°.
	 */
	public static double[] mulconj( double[] compl, double[] compconj)
	{
		double[] retval = new double[2];
		
		retval[0] = compl[0] * compconj[0] + compl[1] * compconj[1]; 
		retval[1] = compl[1] * compconj[0] - compl[0] * compconj[1]; 

		return retval;
	}
	
	public static double angle( double[] complex)
	{
		// Result is in degrees, within (-180, 180].
		return Math.toDegrees( Math.atan2( complex[ 1], complex[ 0]));
	}
	
	/**
	 * Computes the full convolution but keeps only indices head to head+samples−1, shifted to
	 * start at 0. This aligns the output with the input, dropping the filter's lead-in and cutting
	 * the tail.
	 */
	public static double[][] conv( double[][] pulse, double[][] samples)
	{
		double[][] retval = new double[samples.length][2];

		int head = pulse.length - 1;
		for(int i = 0; i < pulse.length; i++) {
			for(int j = head - i; j < samples.length; j++) {
				int k = i + j - head;
				retval[k][0] += pulse[i][0] * samples[j][0];
				retval[k][0] -= pulse[i][1] * samples[j][1];
				retval[k][1] += pulse[i][1] * samples[j][0];
				retval[k][1] += pulse[i][0] * samples[j][1];
			}
		}
		
		return retval;
	}
	
	public static double[][] convolve( double[][] pulse, double[][] samples)
	{
		// Full linear convolution of length p+s−1.
		double[][] retval = new double[pulse.length + samples.length - 1][2];

		for(int i = 0; i < pulse.length; i++) {
			for(int j = 0; j < samples.length; j++) {
				retval[i+j][0] += pulse[i][0] * samples[j][0];
				retval[i+j][0] -= pulse[i][1] * samples[j][1];
				retval[i+j][1] += pulse[i][1] * samples[j][0];
				retval[i+j][1] += pulse[i][0] * samples[j][1];
			}
		}
		
		return retval;
	}
	
	/**
	 * Symmetric window 0.5−0.5·cos(2πi/(m−1)). For example, m = 3 gives 0, 1, 0. m = 1 gives [1],
	 * and m = 0 gives an empty array.
	 */
	public static double[] hanning( int m)
	{
		double retval[] = new double[ m];
		
		if( m != 1) {
			int n = m - 1;
			for(int i = 0; i < m; i++) {
				retval[ i] = 0.5 - 0.5 * Math.cos( 2 * Math.PI * i / n);
			}
		} else retval[0] = 1.;
		
		return retval;
	}
	
	public static double[] chirp( double[] timeVector, double freq0, double length, double freq1)
	{
		// The phase a·t² + b·t gives an instantaneous frequency f0 + (f1−f0)·t/T, sweeping
		// linearly from f0 at t = 0 to f1 at t = T.
		double a = Math.PI * (freq1 - freq0) / length;
		double b = 2 * Math.PI * freq0;
		double retval[] = new double[ timeVector.length];
		for(int i = 0; i < timeVector.length; i++)
			retval[ i] = Math.cos( a * timeVector[i] * timeVector[i] + b * timeVector[i]); 
		
		return retval;
	}
}
