package au.jalrara.marine.echo.data.ek5;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class EK5Sample extends EK5Record
{
    /**
     * Start at 0, end at data_.length-1
     * dB values are data_*SAMPLE_TO_DB
     *
     */
    protected int[] data_;
    
    /**
     * If the data_is split up over multiple telegrams.
     * complete_ will be false.
     *
     */
    protected boolean complete_ = false;
    
    /**
     * Maps block number to file position and keeps the blocks in order for readFully. A repeated
     * block number replaces the earlier position.
     */
    protected Map<Integer,Long> filepointer_ = new TreeMap<Integer,Long>();
    
    public EK5Sample(EK5Telegram tele)
    {
        super(tele);
        // The first telegram always matches its own key, so add always accepts it here.
        add(tele);
    }
    
    public boolean isComplete()
    {
        return complete_;
    }
    
    public double getMaxRange()
    {
        return data_ == null ? Double.NaN : data_.length;
    }
    
    public double getSv(int depth)
    {
        if (data_ == null || depth < 0 || depth >= data_.length) {
            return Double.NaN;
        }
        return data_[depth] * SAMPLE_TO_DB;
    }
    
    public boolean add(EK5Telegram tele)
    {
        // Verify the telegram can be combined with this one
        if (tele.getType() != type_ ||
            tele.getTime() != timestamp_ ||
            tele.getTransducer() != transducer_) {
            // Nope, its a new packet
            return false;
        }
        
        filepointer_.put(tele.getBlock(), tele.getFilePointer());
        
        // We are complete if this is the final fragment
        if (tele.isLastBlock()) {
            // Completion follows the last-block flag and not data coverage, so gaps from missing
            // fragments stay as zeros.
            complete_ = true;
        }
        
        int[] teleData = tele.getData();
        
        if (teleData != null) {
            if (data_ == null) {
                // First time we've added data, initialize the data_ array
                data_ = new int[0];
            }

            // The offset and count are in bytes, and each sample is 2 bytes.
            int offset = tele.getOffset() / 2;
            if (offset != data_.length) {
                Logger.getLogger(EK5Sample.class.getName()).fine("Telegrams out of order: "+data_.length+" "+offset);
            }
            
            int count = Math.min(tele.getCount() / 2, teleData.length);
            
            // Ignore fragments with a negative offset or count
            if (offset >= 0 && count >= 0 && offset <= Integer.MAX_VALUE - count) {
                // Resize if it is too small.
                if (data_.length < offset + count) {
                    int[] data = new int[offset+count];
                    System.arraycopy(data_, 0, data, 0, data_.length);
                    data_ = data;
                }
                
                // Accept data sent as fragmented packet
                System.arraycopy(teleData, 0, data_, offset, count);
            }
        }
        
        return true;
    }
    
    public void readFully(EK5File file) throws IOException
    {
        // This runs only when no payload was kept. Each block is re-read from the file and goes
        // through the same add path.
        if (data_ == null) {
            // Re-read each telegram of this sample
            
            for(long filepointer : filepointer_.values()) {
                add(file.read(filepointer));
            }
        }
    }
}
