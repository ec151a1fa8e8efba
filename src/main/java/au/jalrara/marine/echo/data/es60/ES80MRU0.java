/*
 * Holds one motion reading of heave, roll, pitch and heading, decoded from four floats at offsets
 * 0, 4, 8 and 12 of the datagram body and written back to the same offsets by encode.
 */
package au.jalrara.marine.echo.data.es60;

import java.io.DataInput;
import java.io.IOException;
import java.text.NumberFormat;

/**
 * ES80 MRU datagram
 */

public class ES80MRU0
    extends ES60Record
{
    /**
     * The heave offset, in metres.
     */

    public double heave;

    /**
     * The roll in degrees.
     */

    public double roll;

    /**
     * The pitch in degrees.
     */

    public double pitch;

    /**
     * The heading in degrees.
     */

    public double heading;


    public static ES60Record read(
            DataInput in,
            int len,
            boolean swap)
        throws IOException
    {
        ES80MRU0 retval = new ES80MRU0();
        retval.swap_ = swap;
        retval.data_ = new byte[len];
        in.readFully(retval.data_);
        retval.parse();
        return retval;
    }


    public void parse()
    {
        heave = decodeFloat(0);
        roll = decodeFloat(4);
        pitch = decodeFloat(8);
        heading = decodeFloat(12);
    }


    @Override
    public void encode()
    {
        // Values are narrowed to float, so extra double precision is lost on encoding.
        encodeFloat(0, (float) heave);
        encodeFloat(4, (float) roll);
        encodeFloat(8, (float) pitch);
        encodeFloat(12, (float) heading);
    }


    @Override
    public String toString()
    {
        // Uses the default locale, so the decimal separator can vary; at most three fraction
        // digits and no grouping, e.g. heave 1.23456 prints as 1.235.
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(3);
        format.setGroupingUsed(false);
        return format.format(heave) + ", " + format.format(roll) + ", " + format.format(pitch) + ", "
            + format.format(heading);
    }
}
