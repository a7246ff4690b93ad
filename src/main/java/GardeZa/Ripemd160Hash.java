package GardeZa;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * RIPEMD-160, a 20-byte digest, handing on to Bouncy Castle's RIPEMD160Digest.
 */
public class Ripemd160Hash extends HashAlgorithm
{
    private final RIPEMD160Digest hash = new RIPEMD160Digest();

    public Ripemd160Hash()
    {
        this.digestLength = 160;
    }

    @Override
    public void reset() throws CryptoException
    {
        hash.reset();
    }

    @Override
    protected void update(byte[] input, int offset, int length)
    {
        if (null == input) {
          throw new NullArgumentException("data");
        }

        hash.update(input, offset, length);
    }

    /** Writes the digest and starts over for the next message. */
    @Override
    protected byte[] finish()
    {
        this.digest = new byte[20];
        hash.doFinal(this.digest, 0);
        return this.digest;
    }
}
