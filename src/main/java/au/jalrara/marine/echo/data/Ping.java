/*
 * Combines a track point (longitude, latitude, time) with the Echogram contract; concrete
 * subclasses supply the echogram methods.
 */
package au.jalrara.marine.echo.data;

import au.jalrara.marine.util.TrackPoint;

import java.util.Date;

public abstract class Ping extends TrackPoint implements Echogram {

    public Ping(double longitude, double latitude, Date time) {
        super(longitude, latitude, time);
    }

}
