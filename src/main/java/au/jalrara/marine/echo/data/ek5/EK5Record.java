/*
 * The base record keeps the type, transducer, timestamp and file offset copied from one telegram.
 * getRecord chooses the subclass from the telegram type, and subclasses override isComplete and
 * readFully to merge or load their data. A plain record counts as complete, and its readFully does
 * nothing.
 */
package au.jalrara.marine.echo.data.ek5;

import java.io.IOException;
import java.util.Date;

public class EK5Record
{
    /**
     * A raw sample of 256 equals 10·log10(2) ≈ 3.01 dB.
     */
    public final static double SAMPLE_TO_DB = 10.0 * Math.log10(2) / 256;;

    /**
     * Telegram type.
     */
    protected int type_;

    /**
     * Channel number.
     */
    protected int transducer_;

    /**
     * Timestamp in milliseconds since Jan 1 1970 UTC+0.
     */
    protected long timestamp_;

    protected long filePointer_;

    public static EK5Record getRecord(EK5Telegram tele, boolean swap)
    {
        EK5Record retval = null;

        int type = tele.getType();
        // Only the type is tested here, so every transducer of a listed type gets the same
        // subclass; unknown types fall back to a plain EK5Record.
        switch (type) {
        case 0x4200:
        case 0x5000:
        case 0x5600:
        case 0x5700:
            retval = new EK5Sample(tele);
            break;
        case 0x474C: // NMEA GL messages
            retval = new EK5GL(tele);
            break;
        case 0x5100:
            retval = new EK5Echogram(tele, swap);
            break;
        default:
            retval = new EK5Record(tele);
            break;
        }
        return retval;
    }

    public EK5Record(EK5Telegram tele)
    {
        type_ = tele.getType();
        transducer_ = tele.getTransducer();
        timestamp_ = tele.getTime();
        filePointer_ = tele.getFilePointer();
    }

    public int getType()
    {
        return type_;
    }

    public int getChannel()
    {
        // This gives the same type plus transducer key that EK5File uses in INDICES and
        // lastRecord_.
        return type_ + transducer_;
    }

    public Date getTime()
    {
        return new Date(timestamp_);
    }

    public long getTimestamp()
    {
        return timestamp_;
    }

    public boolean isComplete()
    {
        return true;
    }

    public long getFilePointer()
    {
        return filePointer_;
    }

    /**
     * The file pointer is ignored, so two telegram fragments with equal time, type and transducer
     * give equal records.
     */
    public boolean equals(Object o)
    {
        if (o instanceof EK5Record) {
            EK5Record rec = (EK5Record)o;
            if (rec.timestamp_ == timestamp_ && rec.type_ == type_
                    && rec.transducer_ == transducer_) {
                return true;
            }
            return false;
        }
        return false;
    }

    public void readFully(EK5File file) throws IOException
    {

    }
}
