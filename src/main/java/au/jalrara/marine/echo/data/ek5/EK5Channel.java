/*
 * Describes one EK5 channel as either a system channel, keyed by a telegram type, or a device
 * channel, keyed by a device name, each with a transducer number. The range, resolution, pelagic
 * and beamwidth settings start with defaults and can be changed by callers. EK5Point reads those
 * settings to turn depths into sample positions. getChannel adds type and transducer into one key,
 * the same sum that EK5File stores in INDICES and matches in its getChannel lookups.
 */
package au.jalrara.marine.echo.data.ek5;

public class EK5Channel
{
    /**
     * Transducer name. Null if its a system channel
     */
    protected String device_;
    
    /**
     * Type of channel. Only set if it is a system channel.
     */
    protected int type_;
    
    /**
     * Channel number.
     */
    protected int transducer_;
    
    
    /**
     * With these defaults EK5Point maps depth 5.0 to sample index (5.0 - 0.0) / 0.1 = 50.
     */
    protected double startRange_ = 0.0;
    protected double resolution_ = 0.1;
    protected boolean pelagic_ = true;
    protected double frequency_;
    protected double beamwidth_ = 7.0;
    
    public EK5Channel(int type, int channel)
    {
        // device_ stays null here, so toString and equals treat this as a system channel.
        type_ = type;
        transducer_ = channel;
    }
    
    public EK5Channel(String device, int channel)
    {
        // type_ stays 0 here, so getChannel returns just the transducer number.
        device_ = device;
        transducer_ = channel;
    }
    
    public String toString()
    {
        // A system channel prints the high byte of its type as a character, followed by the
        // transducer number; a device channel prints "device:transducer".
        String retval = device_ == null ? String.valueOf((char)(type_ >> 8)) + transducer_ : device_+":"+transducer_;
        if (!pelagic_) retval += " bottom";
        return retval;
    }

    public double getStartRange()
    {
        return startRange_;
    }

    public void setStartRange(double startRange)
    {
        startRange_ = startRange;
    }

    public double getResolution()
    {
        return resolution_;
    }

    public void setResolution(double resolution)
    {
        resolution_ = resolution;
    }

    public boolean isPelagic()
    {
        return pelagic_;
    }

    public void setPelagic(boolean pelagic)
    {
        pelagic_ = pelagic;
    }

    public double getFrequency()
    {
        return frequency_;
    }

    public void setFrequency(double frequency)
    {
        frequency_ = frequency;
    }

    public double getBeamwidth()
    {
        return beamwidth_;
    }

    public void setBeamwidth(double beamwidth)
    {
        beamwidth_ = beamwidth;
    }

    public int getType()
    {
        return type_;
    }

    public String getDevice()
    {
        return device_;
    }

    public int getChannel()
    {
        // EK5File.getChannels builds type 0x5700 and transducer 2 from the INDICES entry 0x5702,
        // and this sum rebuilds 0x5702.
        return type_ + transducer_;
    }

    public int getTransducer()
    {
        return transducer_;
    }

    public boolean equals(Object o)
    {
        if (o instanceof EK5Channel) {
            EK5Channel c = (EK5Channel)o;
            // Two null devices match through the reference test; a non-null device needs equals.
            if (type_ == c.type_ &&
                transducer_ == c.transducer_ &&
                (device_ == c.device_ ||
                 (device_ != null && device_.equals(c.device_)))) {
                return true;
            }
            return false;
        }
        return false;
    }

}
