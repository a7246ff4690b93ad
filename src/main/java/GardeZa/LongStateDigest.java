/*
 * A LongWordDigest set to a 256-bit output, whose reset loads its own eight fixed 64-bit starting
 * words after the base reset.
 */
package GardeZa;

public class LongStateDigest extends LongWordDigest {
    public LongStateDigest() {
        super();
        this.digestBits = 256;
        
        try {
            // reset runs here so a new instance is ready to hash; its CryptoException is dropped.
            reset();
        } catch (Exception e) {
            // ignored
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone builds a new instance, which is already reset, before calling copyTo.
        LongStateDigest result = new LongStateDigest();
        copyTo(result);
        return result;
    }
    
    /**
     * Initialize the state hash.
     */
    @Override
    public void reset() throws CryptoException {
        super.reset();
        
        state[0] = 2463787394917988140L;
        state[1] = -6965556091613846334L;
        state[2] = 2563595384472711505L;
        state[3] = -7622211418569250115L;
        state[4] = -7626776825740460061L;
        state[5] = -4729309413028513390L;
        state[6] = 3098927326965381290L;
        state[7] = 1060366662362279074L;
    }
}
