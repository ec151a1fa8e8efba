package au.jalrara.marine.echo.data.es60;

import au.jalrara.marine.echo.data.Ping;

public class ES60Point
    extends Ping
{
    protected ES60Record record_;


    /**
     * Create an ES60Point object from record(s) of an ES60File
     * 
     * @param file an ES60 file
     * @param line the String arrays found in <code>file.sequence</code>
     * @return the ES60Point object, or null if the line could not be converted
     */

    public static ES60Point fromCSV(
            ES60File file,
            String[] line)
    {
        try
        {
            // Any failure while building the NMEA record, not just a parse error, is turned into a
            // null result.
            return new ES60Point(ES60NMEA.fromCSV(file, line));
        }
        catch (Exception bad)
        {
            return null;
        }
    }


    /**
     * Construct a point from a GPS position of an <code>ES60File</code>. The time (and date) from
     * the GPS are copied into the point.
     * 
     * @param nmea the NMEA string
     */

    public ES60Point(
            ES60NMEA nmea)
    {
        super(nmea.getLongitude(), nmea.getLatitude(), nmea.getTime());
        record_ = nmea;
    }


    /**
     * Construct a point for a record at a given position, using the time of the record
     * 
     * @param record the record
     * @param longitude the longitude of the record
     * @param latitude the latitude of the record
     */

    public ES60Point(
            ES60Record record,
            double longitude,
            double latitude)
    {
        super(longitude, latitude, record.getTime());
        record_ = record;
    }


    public ES60NMEA getNmea()
    {
        // Null unless the point was built from an NMEA record.
        return (record_ instanceof ES60NMEA ? (ES60NMEA) record_ : null);
    }


    /**
     * Get the channel number. Zero is returned for NMEA records. For <code>ES80RAW3</code> records
     * the channel number is the position of the channel in the configuration, starting at one. A
     * value of negative one is returned if the index of the channel could not be found.
     * 
     * @return the channel number
     */

    public int getChannel()
    {
        // NMEA is tested before the raw record types, so NMEA records always report channel zero.
        if (record_ instanceof ES60NMEA)
        {
            return 0;
        }
        else if (record_ instanceof ESRAW)
        {
            return ((ESRAW) record_).getChannel();
        }
        else if (record_ instanceof ES80RAW3)
        {
            // ES80 records carry a channel ID string, so the number is found by its position in
            // the file configuration.
            String channelID = ((ES80RAW3) record_).getChannelID();
            String[] channels = record_.getFile().getConfiguration().getChannels();
            for (int i = 0; i < channels.length; i++)
            {
                if (channelID.equals(channels[i]))
                {
                    // One-based, so the first configured channel is 1 and zero stays free for
                    // NMEA.
                    return i + 1;
                }
            }
            // Neither the ID nor any other record type matches, so -1 is returned.
            return -1;
        }
        else
        {
            return -1;
        }
    }


    /**
     * @return the file containing the record
     */

    public ES60File getFile()
    {
        return record_.getFile();
    }


    /**
     * Not meaningful if <code>record_</code> is not from an ESRAW file.
     * 
     * @return the <code>filePointer</code> field of the <code>ESRAW</code> object
     */

    public long getFilePointer()
    {
        return record_.getFilePointer();
    }


    public int[] getPower()
    {
        return (record_ instanceof ESRAW ? ((ESRAW) record_).getPower() : null);
    }


    public int getPower(
            double depth)
    {
        // Zero rather than a sentinel for records without power data, so callers cannot tell a
        // missing value from a zero reading.
        return (record_ instanceof ESRAW ? ((ESRAW) record_).getPower(depth) : 0);
    }


    @Override
    public double getSv(
            double depth)
    {
        // NaN for any record that is not an ESRAW, so depth-based values only exist for raw pings.
        return (record_ instanceof ESRAW ? ((ESRAW) record_).getSv(depth) : Double.NaN);
    }


    @Override
    public double getMaxRange()
    {
        return (record_ instanceof ESRAW ? ((ESRAW) record_).getMaxRange() : Double.NaN);
    }


    @Override
    public double getMinRange()
    {
        return (record_ instanceof ESRAW ? ((ESRAW) record_).getMinRange() : Double.NaN);
    }


    public ES60CON getConfig()
    {
        return record_.getFile().getConfig();
    }


    public ES80Configuration getConfiguration()
    {
        return record_.getFile().getConfiguration();
    }


    public String toCSVString(
            String delim,
            boolean nmea,
            boolean speed)
    {
        if (record_ instanceof ES60NMEA)
        {
            // Only NMEA records take the speed flag; other records ignore it.
            return ((ES60NMEA) record_).toCSVString(delim, nmea, speed);
        }
        else
        {
            return record_.toCSVString(delim, nmea);
        }
    }


    @Override
    public String toGpsCsvString()
    {
        String retval = super.toGpsCsvString();
        if (record_ instanceof ES60NMEA && record_.hasTime())
        {
            // Only an ES60NMEA record carries the NMEA time needed for the offset; other records
            // get no offset.
            long utc_offset = record_.getTime().getTime() - ((ES60NMEA) record_).getNmeaTime().getTime();
            if (!record_.hasDate())
            {
                // Time without a date
                utc_offset %= (24 * 3600 * 1000);
                // Wraps a time-only offset into the range -12 h to +12 h, so 23 h becomes -1 h
                // (-3600 s).
                if (utc_offset > 12 * 3600 * 1000)
                {
                    utc_offset -= (24 * 3600 * 1000);
                }
            }
            // Print the UTC offset in seconds
            retval += "," + (utc_offset / 1000);
        }
        return retval;
    }


    public String getCSVHeader(
            String delim,
            boolean nmea,
            boolean speed)
    {
        if (record_ instanceof ES60NMEA)
        {
            return ((ES60NMEA) record_).getCSVHeader(delim, nmea, speed);
        }
        else
        {
            return record_.getCSVHeader(delim, nmea);
        }
    }


    @Override
    public double getBeamwidth()
    {
        ES60CON con = getConfig();
        if (con != null)
        {
            // The ES60 configuration is tried first; the ES80 lookup is used only when it is
            // absent.
            return getConfig().getBeamWidth(getChannel());
        }
        ES80Configuration config = getConfiguration();
        if (config != null && getChannel() > 0)
        {
            // getChannel is one-based, so one is taken off to index the channel array; a channel
            // of -1 or 0 has no entry and gives NaN.
            return config.getDouble(config.getChannels()[getChannel() - 1], "BeamWidthAlongship");
        }
        return Double.NaN;
    }
}
