package au.jalrara.marine.echo.util;

import au.jalrara.dmpl.geom.GeoPoint;
import au.jalrara.dmpl.geom.GeoPolyline;

public class Profile
    extends GeoPolyline  
{
    public Profile()
    {
        super();
    }

    public Profile(double x1, double y1, double x2, double y2)
    {
        super(x1, y1, x2, y2);
    }

    public Profile(double[] xpoints, double[] ypoints, int npoints)
    {
        super(xpoints, ypoints, npoints);
    }

    public Profile(GeoPoint[] vertices)
    {
        super(vertices);
    }

    public Profile(GeoPolyline gp)
    {
        super(gp);
    }

    /**
     * Returns a profile whose data at each bin is the depth-weighted mean of the data from the
     * surface down to that bin's depth, treating each sample as constant over the interval above
     * it. Example: data 2 at depth 10 and 4 at depth 20 give means 2 and (20+40)/20 = 3.
     */
    public Profile getMeanProfile()
    {
        double[] mean = new double[xpoints.length];
        double sum = 0;
        if (npoints > 0)
        {
            mean[0] = xpoints[0];
            sum = xpoints[0] * ypoints[0];
        }
        for (int i = 1; i < npoints; i ++)
        {
            sum += xpoints[i] * (ypoints[i] - ypoints[i - 1]);
            // A depth of zero gives infinity or NaN here.
            mean[i] = sum / ypoints[i];
        }
        return(new Profile(mean, ypoints, npoints));
    }

    public double getDepth(int bin)
    {
        double retval = Double.NaN;
        if ((bin >= 0) && (bin < npoints))
        {
            retval = ypoints[bin];
        }
        return(retval);
    }

    public double getData(int bin)
    {
        double retval = Double.NaN;
        if ((bin >= 0) && (bin < npoints))
        {
            retval = xpoints[bin];
        }
        return(retval);
    }

    /**
     * Determines the bin number most representative of the specified depth.
     * The bin will be the one whose depth is closest to the target.
     * If the depth lies before the start given, then 0 is returned.
     * If the depth lies after the end given, then the last bin is returned.
     * @param depth  Any depth
     * @return The bin nearest that depth, or -1 if the profile is empty.
     */
    public int getBin(double depth)
    {
        // -1 signals an empty profile; depths are assumed to increase with bin number.
        int retval = -1;
        if (npoints > 0)
        {
            if (depth <= ypoints[0])
            {
                retval = 0;
            }
            else if (depth >= ypoints[npoints - 1])
            {
                retval = npoints - 1;
            }
            else
            {
                // Binary search for the depth samples either side of the target
                int lo = 0, hi = npoints - 1;
                // Keeps ypoints[lo] <= depth < ypoints[hi], ending with the two samples either
                // side of the target.
                while (lo + 1 < hi)
                {
                    int mid = (lo + hi) >>> 1;
                    if (ypoints[mid] <= depth) lo = mid;
                    else hi = mid;
                }
                if (lo == npoints - 1)
                    retval = lo;
                else if (depth - ypoints[lo] < ypoints[lo + 1] - depth)
                    retval = lo;
                else retval = lo + 1;
            }
        }
        return(retval);
    }

    /**
     * Trapezoidal mean of the data from depth 0 to the given depth, with the value at the first
     * sample held constant up to the surface. Example: data 2 at 10 and 4 at 20 give (40 +
     * 60)/2/20 = 2.5 at depth 20.
     */
    public double getMean(double depth)
    {
        // Zero or negative depth would divide by zero or give no interval.
        if ((npoints == 0) || (depth <= 0)) return(Double.NaN);
        int bin = 0;
        double sum = 0;
        double[] data = xpoints;
        double[] dpth = ypoints;
        while (bin < npoints && dpth[bin] <= depth)
        {
            if (bin == 0)
            {
                sum = 2 * data[0] * dpth[0];
            }
            else
            {
                sum += (data[bin] + data[bin - 1]) * (dpth[bin] - dpth[bin - 1]);
            }
            bin ++;
        }
        if (bin > 0)
        {
            // Linear interpolation between the bracketing samples; beyond the last sample the last
            // value is held.
            double d2 = (bin == npoints ? data[bin - 1] : (data[bin - 1] + (data[bin] - data[bin - 1])
                                                                           / (dpth[bin] - dpth[bin - 1])
                                                                           * (depth - dpth[bin - 1])));
            // When depth equals a sample depth this adds zero.
            sum += (d2 + data[bin - 1]) * (depth - dpth[bin - 1]);
        }
        else
        {
            sum = 2 * data[0] * depth;
        }
        return(0.5 * sum / depth);
    }

}
