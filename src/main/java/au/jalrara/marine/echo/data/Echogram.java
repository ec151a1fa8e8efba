/*
 * Read access to a timed Sv profile by range, with beamwidth and range limits.
 */
package au.jalrara.marine.echo.data;

import java.util.Date;

public interface Echogram {
    public Date getTime();
    public double getSv(double range);
    public double getBeamwidth();
    public double getMaxRange();
    public double getMinRange();
}
