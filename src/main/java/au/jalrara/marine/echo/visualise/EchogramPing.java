package au.jalrara.marine.echo.visualise;

import au.jalrara.marine.echo.data.Echogram;
import au.jalrara.marine.echo.data.Ping;

/**
 * Adapts Echogram to Ping.
 */
public class EchogramPing extends Ping {

    /**
     * Source record; all Ping values other than position and time are taken from it.
     */
    protected Echogram echogram_;

    /**
     * Construct a Ping from an echogram record and a position. The longitude
     * and latitude are in degrees, and the time is taken from the echogram.
     *
     * @param echogram the echogram data record.
     * @param longitude the longitude of the ping.
     * @param latitude the latitude of the ping.
     */
    public EchogramPing(Echogram echogram, double longitude, double latitude) {
        // Time comes from the echogram record; position is supplied by the caller.
        super(longitude, latitude, echogram.getTime());
        echogram_ = echogram;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getSv(double depth) {
        return echogram_.getSv(depth);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getBeamwidth() {
        return echogram_.getBeamwidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMaxRange() {
        return echogram_.getMaxRange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMinRange() {
        return echogram_.getMinRange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return super.toString() + " " + echogram_.toString();
    }

}
