/*
 * Computes an MD5 and a SHA-1 digest over the same input and returns the two values joined, MD5
 * first. reset creates fresh algorithm objects, update passes each chunk to both, and finish
 * closes both and copies their values into a new array that also becomes the digest field. The
 * constructor calls reset so both objects exist before any update.
 */
package GardeZa;

/**
 * Digest whose value is the value of a 128-bit digest followed by the SHA-1 value.
 */
public class ConcatDigest extends HashAlgorithm
{
    private HashAlgorithm digest1;
    private HashAlgorithm digest2;

    /**
     * Standard constructor
     */
    public ConcatDigest()
    {
        // 288 bits is 36 bytes: room for a 16-byte MD5 value followed by a 20-byte SHA-1 value.
        digestLength = 288;

        try
        {
            reset();
        }
        catch (Exception e)
        { // ignore
        }
    }

    @Override
    protected void update(byte[] message, int offset, int count) throws CryptoException
    {
        if (message == null)
            throw new NullParameterException("data");

        digest1.updateTo(message, offset, count, message, offset);
        digest2.updateTo(message, offset, count, message, offset);
    }

    @Override
    protected byte[] finish() throws CryptoException
    {
        byte[] dummy = new byte[0];

        digest1.digestRange(dummy, 0, dummy.length);
        digest2.digestRange(dummy, 0, dummy.length);

        byte[] digestValue1 = BinaryCodec.getNonce(digest1);
        byte[] digestValue2 = BinaryCodec.getNonce(digest2);

        digest = new byte[digestLength / 8];

        System.arraycopy(digestValue1, 0, digest, 0, digestValue1.length);
        // The second value starts right after the first, at byte 16 for MD5.
        System.arraycopy(digestValue2, 0, digest, digestValue1.length, digestValue2.length);

        return digest;
    }

    @Override
    public void reset() throws CryptoException
    {
        digest1 = new MessageDigestAlgorithm("MD5");
        digest2 = HashAlgorithm.forName("SHA1");
    }
}
