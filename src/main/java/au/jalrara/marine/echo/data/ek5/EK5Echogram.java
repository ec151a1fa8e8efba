package au.jalrara.marine.echo.data.ek5;

import java.io.IOException;

public class EK5Echogram extends EK5Record
{
    /**
     * Time variable gain.
     */
    protected int tvg_;
    
    /**
     * Depth read from the telegram header.
     */
    protected double depth_;
    
    /**
     * Rows map to pelagic (0) and bottom (1).
     * Columns map to start range and end range respectively.
     */
    protected double[][] range_;
    
    /**
     * Number of samples in the pelagic and bottom echogram.
     */
    protected int[] count_;
    
    /**
     * Sample values; multiply by SAMPLE_TO_DB to get dB values.
     * Rows map to pelagic (0) and bottom (1). Columns map to samples
     */
    protected int[][] data_;
    
    public EK5Echogram(EK5Telegram tele, boolean swap)
    {
        super(tele);
        build(tele, swap);
    }
    
    protected void build(EK5Telegram tele, boolean swap)
    {
        byte[] data = tele.getBytes();
        
        if (data != null && data.length >= 32) {
            // The first 32 bytes form a fixed header. Shorter telegrams leave every field null,
            // which getSv and getMinRange/getMaxRange report as NaN.
            tvg_ = data[0] | data[3];
            depth_ = getFloat(data, 4, swap);
            
            range_ = new double[][] {
                    {getFloat(data, 8, swap), getFloat(data, 12, swap)},
                    {getFloat(data, 20, swap), getFloat(data, 24, swap)}};
            
            // Each count combines two byte pairs with OR, read in both byte orders, so the result
            // does not depend on swap.
            count_ = new int[] {
                    ((data[16] & 0xFF) | ((data[17] & 0xFF) << 8)) |
                    (data[19] & 0xFF) | ((data[18] & 0xFF) << 8), 
                    ((data[28] & 0xFF) | ((data[29] & 0xFF) << 8)) |
                    (data[31] & 0xFF) | ((data[30] & 0xFF) << 8)};
            
            // Each sample takes 2 bytes after the header. The bottom count is limited to what is
            // left once the pelagic samples are taken, so both loops stay within the array.
            int available = (data.length - 32) / 2;
            int pelagicCount = Math.min(count_[0], available);
            int bottomCount = Math.min(count_[1], available - pelagicCount);
            
            data_ = new int[][] {
                    new int[pelagicCount],
                    new int[bottomCount]};
            
            for (int i=0; i<pelagicCount; i++) {
                int offset = 32 + 2*i;
                // The high byte keeps its sign, so samples are signed 16-bit values.
                data_[0][i] = swap? ((data[offset+1] << 8) | (data[offset] & 0xFF)) :
                    ((data[offset] << 8) | (data[offset+1] & 0xFF));
            }
            
            for (int i=0; i<bottomCount; i++) {
                // The bottom block starts after the declared pelagic count, not the clamped one.
                // This matches the real layout when the whole pelagic block is present.
                int offset = 32 + 2*count_[0] + 2*i;
                data_[1][i] = swap? ((data[offset+1] << 8) | (data[offset] & 0xFF)) :
                    ((data[offset] << 8) | (data[offset+1] & 0xFF));
            }
        }
    }
    
    protected static double getFloat(byte[] data, int offset, boolean swap)
    {
        int tmp = 
            (data[offset] & 0xFF) << 24 |
            (data[offset+1] & 0xFF) << 16 |
            (data[offset+2] & 0xFF) << 8 |
            (data[offset+3] & 0xFF);
        
        if (swap) tmp = Integer.reverseBytes(tmp);
        return Float.intBitsToFloat(tmp);
    }
    
    public double getMaxRange(boolean pelagic)
    {
        return range_ == null? Double.NaN : range_[pelagic? 0 : 1][1];
    }
    
    public double getMinRange(boolean pelagic)
    {
        return range_ == null? Double.NaN : range_[pelagic? 0 : 1][0];
    }
    
    public double getSv(double depth, boolean pelagic)
    {
        int ds = pelagic? 0 : 1;
        if (range_ == null || depth < range_[ds][0] || depth > range_[ds][1] ||
            data_[ds].length == 0) {
            return Double.NaN;
        }
        
        // The depth is scaled linearly across the range using the declared count. For example,
        // range 0–100 with 500 samples puts depth 10 at index 50. The result is then clamped to
        // the samples actually stored.
        int i = (int)(((depth - range_[ds][0]) * count_[ds]) / (range_[ds][1] - range_[ds][0]));
        if (i < 0) i = 0;
        if (i >= data_[ds].length) i = data_[ds].length - 1;
        return data_[ds][i] * SAMPLE_TO_DB;
    }
    
    public boolean isComplete()
    {
        // This is a bit iffy considering we don't know for sure how many bytes there ought to be
        if(this.data_ != null)
            return true;
        return false;
    }
    
    public void readFully(EK5File file) throws IOException
    {
        // data_ is still null when the telegram was too short, so the telegram is read again from
        // its recorded file position.
        if (data_ == null) {
            // Only have the header so far
            EK5Telegram tele = file.read(filePointer_);
            build(tele, file.swap_);
        }
    }
}
