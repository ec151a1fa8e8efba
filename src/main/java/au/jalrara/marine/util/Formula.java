package au.jalrara.marine.util;

/**
 * Formulas for acoustic absorption, sound speed and depth in sea water.
 *
 **/

public class Formula
{
    /** Francois and Garrison absorption formula */
    public static final int FRANCOIS = 0;
    /** Doonan absorption formula */
    public static final int DOONAN = 1;

    /**
     * Get the absorption using the requested formula
     *
     * @param depth     Depth
     * @param temp      Temperature in C
     * @param sal       Salinity in ppt
     * @param frequency Acoustic frequency
     * @param pH        pH
     * @param formula   DOONAN, else the Francois formula is used
     */
    public static double getAbsorption(double depth, double temp,
        double sal, double frequency, double pH, int formula)
    {
        // Any value other than DOONAN, including unknown ones, selects Francois and Garrison.
        if (formula == DOONAN)
            return getAbsorptionDoonan(depth, temp, sal, frequency);
        else
            return getAbsorptionFrancois(depth, temp, sal, frequency, pH);
    }

    /**
     * Calculate absorption using the Francois and Garrison formula,
     * from boric acid, magnesium sulphate and pure water contributions.
     *
     * @param depth     Depth
     * @param temp      Temperature in C
     * @param sal       Salinity in ppt
     * @param frequency Acoustic frequency
     * @param pH        pH
     */
    public static double getAbsorptionFrancois(double depth,
        double temp, double sal, double frequency, double pH)
    {
        double sspeed = getSoundSpeed(depth, temp, sal);
        // The boric acid term depends on pH; Doonan has no such term and so takes no pH.
        double a1 = 8.86 * Math.pow(10d, 0.78 * pH - 5d) / sspeed;
        double a2 = 21.44 * sal * (1 + (0.025 * temp)) / sspeed;
        // Pure water coefficient uses separate polynomials below and at or above 20 C; the same
        // split is repeated in the Doonan method.
        double a3 =
            (temp < 20d ?
                (0.0004937 -
                    temp * (0.00002590 -
                        temp * (0.00000091100 -
                            temp * 0.00000001500)))
            :
                (0.0003964 -
                    temp * (0.00001146 -
                        temp * (0.00000014500 -
                            temp * 0.00000000065))));

        // Pressure corrections are quadratics in depth, so depth must be in the unit the
        // coefficients assume.
        double p2 = 1 - (depth*(0.137 - (0.0062*depth)));
        double p3 = 1 - (depth*(0.0383 - (0.00049*depth)));

        // Relaxation frequencies rise with temperature through the 273 + temp Kelvin conversion.
        double f1 = 2.8*Math.sqrt(sal/35)*Math.pow(10d, (4 - (1245/(273 + temp))));
        double f2 =
            (8.17*Math.pow(10d, (8 - (1990/(273 + temp)))))
                /(1 + (0.0018*(sal - 35)));

        double freq2 = frequency*frequency;
        double boric = a1*f1/(freq2 + (f1*f1));
        double mgso4 = a2*p2*f2/(freq2 + (f2*f2));
        double water = a3*p3;

        // Each relaxation term has the form A * f_r * f^2 / (f^2 + f_r^2), so absorption grows
        // with f^2 well below f_r and levels off above it.
        double retval =  freq2*(boric+mgso4+water);
        return retval;
    }

    /**
     * Calculate absorption using the Doonan formula, from magnesium
     * sulphate and pure water contributions.
     *
     * @param depth     Depth
     * @param temp      Temperature in C
     * @param sal       Salinity in ppt
     * @param frequency Acoustic frequency
     */
    public static double getAbsorptionDoonan(double depth, double temp,
        double sal, double frequency)
    {
        double sspeed = getSoundSpeed(depth, temp, sal);

        double a2 = 22.19 * sal * (1 + 0.017*temp);
        // Uses 273.1 for Kelvin where the Francois method uses 273.
        double f2 = 1.8 * Math.pow(10d, 7 - (1518/(temp + 273.1)));
        // Pressure dependence here is exponential in depth rather than quadratic.
        double p2 = Math.exp(-0.176*depth);
        double a3 =
            (temp < 20d ?
                (0.0004937 -
                    temp * (0.00002590 -
                        temp * (0.00000091100 -
                            temp * 0.00000001500)))
            :
                (0.0003964 -
                    temp * (0.00001146 -
                        temp * (0.00000014500 -
                            temp * 0.00000000065))));
        double p3 = 1 - (depth*(0.0383 - (0.00049*depth)));

        double freq2 = frequency * frequency;
        // Here the sound speed divides only the magnesium sulphate term, after the relaxation
        // fraction.
        double mgso4 = a2 * p2 * f2 / (f2*f2+freq2) / sspeed;
        double water = a3 * p3;

        double retval =  freq2*(mgso4+water);
        return retval;
    }

    /**
     * Defines depth as a function of pressure and latitude.
     *
     * @return The depth in metres
     */
    public static double getDepth(double pressure, double latitude)
    {
        // Depth calculated from pressure and latitude using equations by
        // Leroy C.C., Robinson S.P. The Global Vertical Pressure Profile.
        // Latitude is +ve degrees for the northern hemisphere and -ve for
        // the southern, defaulting to 30deg if not specified
        final double c1 = 9.72659;
        final double c2 = -2.2512e-5;
        final double c3 = 2.279e-10;
        final double c4 = -1.82e-15;
        final double gam_dash = 2.184e-6;

        // NaN stands for an unknown latitude and falls back to 30 degrees.
        if (java.lang.Double.isNaN(latitude))
            latitude = 30d;

        // Change lat to radians and square the sine of this
        double x1 = Math.sin(latitude * Math.PI/180);
        x1 = x1 * x1;
        final double XR = gam_dash * pressure * 0.5e0;

        // DENOM = gravity at latitude + XR
        double denom = 9.780318 * (1.0e0 + ((5.2788e-3+2.36e-5*x1)*x1)) + XR;

        // NUM = P.(c1 + P.(c2 + P.(c3 + c4.P)))
        double num = (c4*pressure + c3)*pressure + c2;
        // Horner form of c1 P + c2 P^2 + c3 P^3 + c4 P^4.
        num = (num * pressure + c1) * pressure;

        return num/denom;
    }

    /**
     * Return sound speed (m/s) for the given depth, temperature and salinity.
     *
     * @param depth  Depth
     * @param temp   Temperature in deg C
     * @param sal    Salinity in ppt
     */
    public static double getSoundSpeed(double depth, double temp, double sal)
    {
        // Calculation of sspeed at Surface, T, S
        double sspeed = 1449.05 +
            (temp*(4.57 - temp *( 0.0521 - temp*0.00023))) +
            ((sal - 35) * (1.333 - temp*(0.0126 - (temp*0.00009))));

        // Zero or negative depth returns the surface value unchanged.
        if (depth <= 0)
            return sspeed;

        // Shallower than 1000 uses a linear depth term; the change of formula at 1000 makes the
        // result jump there.
        if (depth < 1000)
            return sspeed + 16.5*depth;

        // Keep the square root below real
        if (temp < -2)
            temp = -2;

        // Calculation of sound speed at depth
        return
            sspeed + depth*(16.3 + (depth*(0.22-(depth*0.003*Math.sqrt(temp+2)))));
    }
}
