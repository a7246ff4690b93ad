package LanneTro;

/**
 * 
 * <code>TwoPartRecord</code> is built from two parts.
 * 
 * @see CipherStream2
 */
public class TwoPartRecord extends CipherStream2 {
	/**
	 * Create TwoPartRecord from two parts.
	 * @param a
	 * @param b
	 */
    public TwoPartRecord(Object a, Object b) {
        // Passes both parts through with 0 as the third argument and adds nothing else.
        super(a, b, 0);
    }
}
