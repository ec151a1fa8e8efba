package au.jalrara.marine.echo.data.echo;

import au.jalrara.marine.echo.data.Ping;
import au.jalrara.marine.echo.data.ek5.EK5Channel;

public class EchoPing extends Ping {
	protected DrEsEchogram record_;
	protected EK5Channel channel_;

	public EchoPing(EK5Channel channel, DrEsEchogram record, double longitude, double latitude) {
		// Time comes from the record; position is supplied by the caller.
		super(longitude, latitude, record.getTime());
		channel_ = channel;
		record_ = record;
	}

	/** Returns volume-backscattering strength (Sv) in dB, at a specified depth (m).
	 *  @param depth Depth (metres) of the sample.
	 *  @return Volume-backscattering strength of the sample
	 */
	public double getSv(double depth) { return record_.getSv(depth); }

	/**
	 * These delegate to the echogram record; beamwidth is always NaN there.
	 */
	public double getBeamwidth() { return record_.getBeamwidth(); }
	public double getMaxRange() { return record_.getMaxRange(); }
	public double getMinRange() { return record_.getMinRange(); }
	public long getFilePointer() { return record_.getFilePointer(); }
	public EK5Channel getChannel() { return channel_; }
}
