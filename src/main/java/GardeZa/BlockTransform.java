/*
 * Abstract base for transforms that map a byte array and an integer argument to a new byte array.
 */
package GardeZa;

public abstract class BlockTransform
{
    protected BlockTransform() {
    }
    
    public abstract byte[] transform(final byte[] p0, final int p1) throws CryptoException3;
}
