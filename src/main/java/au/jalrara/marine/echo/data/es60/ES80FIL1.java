/*
 * Holds one filter stage from an ES80 raw file, decoded from a datagram body into public fields
 * and written back by encode. It can also run its complex coefficients over a complex signal with
 * decimation. The body is a 136-byte header followed by nCoeffs pairs of real and imaginary
 * floats.
 */
package au.jalrara.marine.echo.data.es60;

import java.io.DataInput;
import java.io.IOException;

/**
 * ES80 Raw data FIL datagram
 */

public class ES80FIL1
    extends ES60Record
{

    /**
     * Maximum number of stages defined
     * 
     */

    public final static int MAX_STAGES = 2;
    /**
     * Filter types
     */
    public final static int FILTER_TYPE_LOW_NOISE = 0;
    public final static int FILTER_TYPE_LOW_RESOLUTION = 1;
    public final static int FILTER_TYPE_STANDARD_RESOLUTION = 2;
    public final static int FILTER_TYPE_HIGH_RESOLUTION = 3;
    public final static int FILTER_TYPE_FULL_RESOLUTION = 4;
    public final static int FILTER_TYPE_HYDROPHONE = 5;
    public final static int FILTER_TYPE_HIGH_RESOLUTION_REDUCED_ATTENUATION = 6;

    /**
     * The filter stage.
     */

    public int stage;
    public int spare;
    /**
     * Filter type, one of the FILTER_TYPE_ constants
     */
    public int filterType;
    /**
     * Channel identifier
     */
    public String channelID;
    /**
     * Number of complex coefficients
     */
    public int nCoeffs;
    /*
     * Decimation factor (0-1 return no decimation)
     */
    public int decimate;
    /*
     * The complex coefficients, [nCoeffs][2] (real part, imaginary part)
     */

    public double[][] coefficients;


    /**
     * Reads exactly len body bytes and parses them at once, after storing swap.
     */
    public static ES60Record read(
            DataInput in,
            int len,
            boolean swap)
        throws IOException
    {
        ES80FIL1 retval = new ES80FIL1();
        retval.swap_ = swap;
        retval.data_ = new byte[len];
        in.readFully(retval.data_);
        retval.parse();
        return retval;
    }


    /**
     * Layout: stage short at 0, spare byte 2, filterType byte 3, 128-byte channelID at 4, nCoeffs
     * short at 132, decimate short at 134, then 8 bytes per coefficient from 136; nCoeffs 3, for
     * example, means 160 bytes.
     */
    public void parse()
    {
        stage = decodeShort(0);
        spare = data_[2];
        filterType = data_[3];
        channelID = decodeString(4, 128);
        nCoeffs = decodeShort(132);
        decimate = decodeShort(134);
        coefficients = new double[nCoeffs][2];
        // A length mismatch is only reported; decoding still goes by nCoeffs.
        if (data_.length != 136 + 8 * nCoeffs)
        {
            System.err.println("FIL1 length problem, expected " + (136 + 8 * nCoeffs) + " got " + data_.length);
        }
        for (int i = 0; i < nCoeffs; i++)
        {
            coefficients[i][0] = decodeFloat(136 + 8 * i); // Real part
            coefficients[i][1] = decodeFloat(140 + 8 * i); // Imaginary part
        }
    }


    @Override
    public void encode()
    {
        // nCoeffs is cut to the number of coefficients held, and data_ resized to 136 + 8 *
        // nCoeffs when it differs, before any field is written.
        if (coefficients == null)
        {
            nCoeffs = 0;
        }
        else if (coefficients.length < nCoeffs)
        {
            nCoeffs = coefficients.length;
        }
        if (data_.length != 136 + 8 * nCoeffs)
        {
            data_ = new byte[136 + 8 * nCoeffs];
        }
        encodeShort(0, stage);
        encodeShort(2, spare);
        // spare is written as a short over bytes 2 and 3, so filterType must be stored after it to
        // claim byte 3.
        data_[3] = (byte) filterType;
        encodeString(4, 128, channelID);
        encodeShort(132, nCoeffs);
        encodeShort(134, decimate);
        for (int i = 0; i < nCoeffs; i++)
        {
            encodeFloat(136 + 8 * i, (float) coefficients[i][0]); // Real part
            encodeFloat(140 + 8 * i, (float) coefficients[i][1]); // Imaginary part
        }
    }


    /**
     * Apply this filter to a sample of complex values (such as from an <code>ES60ChannelRecord</code>)
     * 
     * @param signal the signal, organised like <code>complexSamples_</code> of an
     *            <code>ES60ChannelRecord</code>
     * @return the filtered signal
     */

    public double[][] applyTo(
            double[][] signal)
    {
        // Convolves the signal with the coefficients and keeps every dec-th output; a decimate
        // below 1 counts as 1. Output length is (n + clen - 1) / dec with integer division.
        double[][] coeffs = coefficients;
        int dec = decimate;
        int clen = coeffs.length;
        if (dec < 1)
        {
            dec = 1;
        }
        double[][] retval = new double[(signal.length + clen - 1) / dec][2];
        for (int i = 0; i < signal.length; i++)
        {
            // j starts at dec - i % dec and steps by dec, so i + j is always a positive multiple
            // of dec and k is never negative. Example with dec 2 and clen 4: sample 1 uses
            // coefficients 1 and 3, landing in outputs 0 and 1.
            for (int j = dec - i % dec; j < clen; j += dec)
            {
                int k = (i + j) / dec - 1;
                // These four lines add the complex product (a + ib)(c + id) = (ac - bd) + i(bc +
                // ad) of sample and coefficient.
                retval[k][0] += signal[i][0] * coeffs[j][0];
                retval[k][0] -= signal[i][1] * coeffs[j][1];
                retval[k][1] += signal[i][1] * coeffs[j][0];
                retval[k][1] += signal[i][0] * coeffs[j][1];
            }
        }
        return retval;
    }


    @Override
    public String toString()
    {
        return channelID + "," + stage + "," + filterType + "," + decimate + "," + nCoeffs;
    }
}
