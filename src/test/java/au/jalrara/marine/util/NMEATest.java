/*
 * Checks that NMEA reads GGA, RMC, VTG, HDT and ZDA sentences, and that bad input yields no values
 * and keeps its text. It also checks that link chains the sentences of one fix, which TrackPoint
 * then merges into one point.
 */
package au.jalrara.marine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

import org.junit.Test;

public class NMEATest {

    /**
     * Formats in UTC so the expected strings hold in any default time zone.
     */
    private static String utc(java.util.Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return f.format(d);
    }

    @Test
    public void readsTheFieldsOfEachSentence() {
        // Text before the '$' is skipped; 4807.038 N is 48 + 7.038/60 = 48.1173, and 01131.000 W
        // is -(11 + 31/60).
        NMEA gga = new NMEA("junk$GPGGA,123519.50,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*7E");
        assertTrue(gga.hasPos() && gga.hasTime());
        assertFalse(gga.hasDate() || gga.hasHeading());
        assertEquals(48.1173, gga.getLatitude(), 1e-9);
        assertEquals(-11.516666666, gga.getLongitude(), 1e-8);
        // GGA has no date, so only the time of day, with its .50 seconds, is compared.
        assertTrue(utc(gga.getNmeaTime()).endsWith(" 12:35:19.500"));

        NMEA rmc = new NMEA("$GPRMC,225446,A,4916.45,S,12311.12,E,000.5,054.7,191194,020.3,E");
        assertTrue(rmc.hasPos() && rmc.hasDate() && rmc.hasHeading());
        // 4916.45 S gives -(49 + 16.45/60) = -49.274167; the date 191194 reads as day, month,
        // year, giving 1994-11-19.
        assertEquals(-49.274166666, rmc.getLatitude(), 1e-8);
        assertEquals(0.5, rmc.getSOG(), 0);
        assertEquals(54.7, rmc.getHeading(), 0);
        assertEquals("1994-11-19 22:54:46.000", utc(rmc.getNmeaTime()));
        // Status V instead of A gives no position.
        assertFalse(new NMEA("$GPRMC,225446,V,4916.45,S,12311.12,E,,,191194,,").hasPos());

        NMEA vtg = new NMEA("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K");
        // Speed comes from the knots field 005.5, not 010.2 K, and heading from the true 054.7,
        // not the magnetic 034.4.
        assertEquals(5.5, vtg.getSOG(), 0);
        assertEquals(54.7, vtg.getHeading(), 0);
        NMEA hdt = new NMEA("$HEHDT,274.07,T");
        assertTrue(hdt.hasHeading() && Double.isNaN(hdt.getSOG()) && !hdt.hasPos());
        NMEA zda = new NMEA("$GPZDA,201530.00,04,07,2002,00,00");
        assertEquals("2002-07-04 20:15:30.000", utc(zda.getNmeaTime()));

        // a bad checksum, an unknown sentence and a broken one give no values and no exception
        for (String s : new String[] { "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*00",
            "$PSXN,1,2,3", "$GPGGA,12x519,48o7,N", "" }) {
            NMEA n = new NMEA(s);
            assertFalse(n.hasPos() || n.hasTime() || n.hasHeading());
            assertNull(n.getNmeaTime());
            assertEquals(s, n.toString());
        }
    }

    @Test
    public void linksTheSentencesOfOneFix() {
        NMEA head = new NMEA("$GPGGA,100000.00,4200.000,S,14700.000,E,1,08,0.9,10.0,M,0.0,M,,");
        NMEA hdt = new NMEA("$HEHDT,90.0,T");
        NMEA vtg = new NMEA("$GPVTG,91.0,T,,M,10.5,N,19.4,K");
        assertTrue(hdt.link(head, false));
        assertTrue(vtg.link(head, false));
        assertSame(hdt, head.next());
        assertSame(vtg, hdt.next());
        // a second GGA, or one at another time, starts a new fix
        assertFalse(new NMEA("$GPGGA,100000.00,4200.000,S,14700.000,E,1,08,0.9,10.0,M,0.0,M,,").link(head, false));
        assertFalse(new NMEA("$GPZDA,100001.00,04,07,2002,00,00").link(head, false));
        NMEA zda = new NMEA("$GPZDA,100000.00,04,07,2002,00,00");
        // With true the ZDA is linked in front, so the GGA follows it in the chain.
        assertTrue(zda.link(head, true));
        assertSame(head, zda.next());

        // the point takes position from GGA, heading from HDT, speed from VTG and date from ZDA
        TrackPoint tp = new TrackPoint(zda);
        assertEquals(-42, tp.getLatitude(), 0);
        assertEquals(90, tp.getHeading(), 0);
        assertEquals(10.5, tp.getSOG(), 0);
        // The date 2002-07-04 comes from the ZDA, and the 10:00:00 time is the one it shares with
        // the GGA.
        assertEquals("2002-07-04 10:00:00.000", utc(tp.getTime()));
    }
}
