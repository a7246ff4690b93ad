/*
 * A 384-bit digest built on LongWordDigest that sets digestBits and replaces the eight 64-bit
 * starting words after the parent's initialState. clone copies the running state into a fresh
 * instance.
 */
package GardeZa;

public class WideDigest384 extends LongWordDigest
{
    public WideDigest384()
    {
        super();
        this.digestBits = 384;
        try {
            // Any exception from initialState is discarded, so construction does not fail here.
            initialState();
        } catch (Exception e) {
        }

    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        WideDigest384 sha = new WideDigest384();
        copyTo(sha);
        return sha;
    }

    @Override
    public void initialState() throws CryptoException
    {
        // The parent runs first, so these eight words overwrite whatever starting values it sets.
        super.initialState();

        state[0] = 0xcbbb9d5dc1059ed8L;
        state[1] = 0x629a292a367cd507L;
        state[2] = 0x9159015a3070dd17L;
        state[3] = 0x152fecd8f70e5939L;
        state[4] = 0x67332667ffc00b31L;
        state[5] = 0x8eb44a8768581511L;
        state[6] = 0xdb0c2e0d64f98fa7L;
        state[7] = 0x47b5481dbefa4fa4L;

    }
}
