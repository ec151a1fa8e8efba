package au.jalrara.dmpl.proj;

import au.jalrara.dmpl.geom.GeoPoint;

/**
 * A map projection between geographic positions (x = longitude, y = latitude, degrees) and
 * projected positions (x, y, usually metres).
 */
public abstract class MapProjection
{
    /**
     * Project a geographic position.
     *
     * @param lonlat the position (x = longitude, y = latitude, degrees)
     * @param out receives the projected x and y; may be lonlat itself
     */
    public abstract void forward(GeoPoint lonlat, GeoPoint out);

    /**
     * Turn a projected position back into a geographic one.
     *
     * @param en the projected position
     * @param lonlatOut receives x = longitude and y = latitude in degrees; may be en itself
     */
    public abstract void inverse(GeoPoint en, GeoPoint lonlatOut);

    /**
     * Project n geographic positions.
     *
     * @param lon the longitudes in degrees
     * @param lat the latitudes in degrees
     * @param n the number of positions
     * @param x receives the projected x values
     * @param y receives the projected y values
     */
    public void forward(double[] lon, double[] lat, int n, double[] x, double[] y)
    {
        // One point is reused for all n positions and projected in place, which the out contract
        // allows.
        final GeoPoint p = new GeoPoint();
        // All four arrays must hold at least n entries; n of zero writes nothing.
        for (int i = 0; i < n; i++)
        {
            p.x = lon[i];
            p.y = lat[i];
            forward(p, p);
            x[i] = p.x;
            y[i] = p.y;
        }
    }

    /**
     * Bring a longitude difference into [-180, 180).
     *
     * @param dlon the difference in degrees
     * @return the same direction within one turn
     */
    protected static double wrap(double dlon)
    {
        // Values already in range are returned as they are, free of the formula's rounding.
        if (dlon >= -180 && dlon < 180)
        {
            return dlon;
        }
        // 190 gives 190 - 360 = -170, and 180 gives -180; NaN stays NaN.
        return dlon - 360 * Math.floor((dlon + 180) / 360);
    }
}
