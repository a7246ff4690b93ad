/*
 * Configures a Keccak2 instance with hashSize 256 and rateBits 136, and clones by building a fresh
 * instance and copying state into it.
 */
package LanneTro;

public class DefaultSettings5 extends Keccak2
{
    public DefaultSettings5() {
        hashSize = 256;
        rateBits = 136;
        try {
            reset();
        } catch (Exception e) {}
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        DefaultSettings5 copy = new DefaultSettings5();
        copyInto( copy );
        return copy;
    } 
}
