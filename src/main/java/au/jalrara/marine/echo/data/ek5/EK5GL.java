/*
 * Builds a position record from an NMEA text telegram. The field just before each N, S, E or W
 * letter is read as a degrees-and-minutes value, and S and W make it negative. Both values are
 * then converted to decimal degrees. A coordinate whose letter never appears stays 0.
 */
package au.jalrara.marine.echo.data.ek5;

public class EK5GL extends EK5Record
{
    protected double latitude_;
    protected double longitude_;
    
    public EK5GL(EK5Telegram tele)
    {
        super(tele);
        
        String teleText = tele.getText();
        if (teleText != null) {
            String[] nmea = teleText.split(",");
            for (int i=1; i<nmea.length; i++) {
                if ("N".equals(nmea[i])) {
                    latitude_ = Double.parseDouble(nmea[i-1]);
                }
                else if ("S".equals(nmea[i])) {
                    latitude_ = -Double.parseDouble(nmea[i-1]);
                }
                else if ("E".equals(nmea[i])) {
                    longitude_ = Double.parseDouble(nmea[i-1]);
                }
                else if ("W".equals(nmea[i])) {
                    longitude_ = -Double.parseDouble(nmea[i-1]);
                }
            }
            // Convert NMEA degrees and minutes to decimal degrees
            latitude_ = (int)(latitude_ / 100.0) + (latitude_ % 100.0 / 60.0);
            // Java's remainder keeps the sign, so W with 15112.3 gives -151 + (-12.3 / 60) =
            // -151.205.
            longitude_ = (int)(longitude_ / 100.0) + (longitude_ % 100.0 / 60.0);
        }
    }

    public double getLatitude()
    {
        return latitude_;
    }

    public double getLongitude()
    {
        return longitude_;
    }
}
