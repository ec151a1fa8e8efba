/*
 * Reads sea conditions from the attributes of an ES80 environment XML document and derives sound
 * absorption at a frequency from them, caching one result per frequency. The document element is
 * looked up once and kept in environment_; numeric reads give NaN for text that does not parse.
 */
package au.jalrara.marine.echo.data.es60;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ES80Environment
    extends ES80XML0
{
    protected Element environment_;
    protected Map<Double, Double> absorption;


    public ES80Environment(
            byte[] data)
    {
        super(data);
    }


    public String getAttribute(
            String attribute)
    {
        if (environment_ == null)
        {
            if (doc == null)
            {
                parse();
            }
            environment_ = doc.getDocumentElement();
        }
        return environment_.getAttribute(attribute);
    }


    public double getDouble(
            String attribute)
    {
        try
        {
            return Double.parseDouble(getAttribute(attribute));
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
            return Double.NaN;
        }

    }


    /**
     * Computed once per frequency and cached, so later changes to the document are not seen. Depth
     * and frequency are scaled by 0.001 before the call and the result by 0.001 after it, as from
     * metres to kilometres, hertz to kilohertz and per kilometre to per metre.
     */
    public double getAbsorption(
            double frequency)
    {
        if (absorption == null)
        {
            absorption = new HashMap<Double, Double>();
        }
        Double retval = absorption.get(frequency);
        if (retval == null)
        {
            double soundSpeed = getDouble("SoundSpeed");
            double salinity = getDouble("Salinity");
            double temperature = getDouble("Temperature");
            double pH = getDouble("Acidity");
            double depth = getDouble("Depth");
            retval =
                    0.001 * getAbsorptionFrancois(soundSpeed, 0.001 * depth, temperature, salinity, 0.001 * frequency, pH);
            absorption.put(frequency, retval);
        }
        return retval;
    }


    /**
     * Sum of boric acid, magnesium sulphate and pure water terms, each scaled by frequency
     * squared; f1 and f2 are relaxation frequencies set by temperature and salinity, p2 and p3 are
     * depth factors, and a3 switches to a second temperature polynomial at 20 degrees and above.
     */
    public static double getAbsorptionFrancois(
            double soundSpeed,
            double depth,
            double temp,
            double sal,
            double frequency,
            double pH)
    {
        double a1 = 8.86 * Math.pow(10.0, 0.78 * pH - 5.0) / soundSpeed;
        double a2 = 21.44 * sal * (1.0 + 0.025 * temp) / soundSpeed;
        double a3 =
                temp < 20.0 ? 4.937e-4 - temp * (2.59e-5 - temp * (9.11e-7 - temp * 1.5e-8)) : 3.964e-4 - temp
                    * (1.146e-5 - temp * (1.45e-7 - temp * 6.5e-10));
        double p2 = 1.0 - depth * (1.37e-1 - depth * 6.2e-3);
        double p3 = 1.0 - depth * (3.83e-2 - depth * 4.9e-4);
        double f1 = 2.8 * Math.sqrt(sal / 35.0) * Math.pow(10.0, 4 - 1245 / (273.0 + temp));
        double f2 = 8.17 * Math.pow(10.0, 8 - 1990 / (273.0 + temp)) / (1 + 1.8e-3 * (sal - 35));
        double freq2 = frequency * frequency;
        double boric = a1 * f1 / (freq2 + f1 * f1);
        double mgso4 = a2 * p2 * f2 / (freq2 + f2 * f2);
        double water = a3 * p3;
        return freq2 * (boric + mgso4 + water);
    }

}
