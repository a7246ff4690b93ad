/*
 * Public mutable fields hold an encoder's working state and carry no behaviour: arrays start null,
 * numeric fields start at zero, enabled starts true and limit starts at -1.
 */
package LanneTro;

/**
 * Class holds state of the encoder.
 *
 */
public class EncoderState {
    
    public byte[] firstBytes = null;

    public byte[] secondBytes = null;
    
    public byte[] thirdBytes = null;
    
    public byte[] fourthBytes = null;
    
    public int firstCount = 0;
    
    public int secondCount = 0;   
    
    public boolean enabled = true;

    public long firstValue = 0;
    
    public long secondValue = 0;
    
    public long[] firstLongs = null;
    
    public long[] secondLongs = null;
    
    public byte[] extraBytes = null;
    
    public int[] intValues = null;
    
    public int count = 0;
    
    public int limit = -1;

}
