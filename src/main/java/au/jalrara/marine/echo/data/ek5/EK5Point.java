/*
 * A Ping placed at the given position and at its record's time, answering range and Sv questions
 * for one channel. For an EK5Echogram the ranges come from the telegram header, chosen by the
 * channel's pelagic flag. For an EK5Sample they come from the channel's start range and
 * resolution. Any other record type gives NaN.
 */
package au.jalrara.marine.echo.data.ek5;

import au.jalrara.marine.echo.data.Ping;

public class EK5Point extends Ping
{
    protected Object record_;
    
    protected EK5Channel channel_;
    
    public EK5Point(EK5Channel channel, EK5Record record, double longitude, double latitude)
    {
        super(longitude, latitude, record.getTime());
        record_ = record;
        channel_ = channel;
    }

    public double getBeamwidth()
    {
        return channel_.getBeamwidth();
    }
    
    public double getMaxRange()
    {
        double retval = java.lang.Double.NaN;
        
        if (record_ instanceof EK5Echogram) {
            retval = ((EK5Echogram)record_).getMaxRange(channel_.isPelagic());
        }
        else if (record_ instanceof EK5Sample) {
            // With start range 0.0, resolution 0.1 and 500 samples, the maximum range is 50.0.
            retval = channel_.getStartRange() + (channel_.getResolution() * (((EK5Sample)record_).getMaxRange()));
        }
        
        return retval;
    }

    public double getMinRange()
    {
        double retval = java.lang.Double.NaN;
        if (record_ instanceof EK5Echogram) {
            retval = ((EK5Echogram)record_).getMinRange(channel_.isPelagic());
        }
        else if (record_ instanceof EK5Sample) {
            retval = channel_.getStartRange();
        }
        
        return retval;
    }

    public double getSv(double depth)
    {
        double retval = java.lang.Double.NaN;
        if (record_ instanceof EK5Echogram) {
            retval = ((EK5Echogram)record_).getSv(depth, channel_.isPelagic());
        }
        else if (record_ instanceof EK5Sample) {
            // The cast truncates toward zero, so depth 5.0 maps to index 50, and depths up to one
            // resolution step below the start range also map to 0. Indices outside the data give
            // NaN from EK5Sample.getSv.
            int i = (int)((depth - channel_.getStartRange()) / channel_.getResolution());
            retval = ((EK5Sample)record_).getSv(i);
        }
        
        return retval;
    }
    
    public EK5Channel getChannel()
    {
        return channel_;
    }
    
    public long getFilePointer()
    {
        long retval = -1;
        if (record_ instanceof EK5Record) {
            retval = ((EK5Record)record_).getFilePointer();
        }
        return retval;
    }
}
