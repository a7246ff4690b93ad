/*
 * Derives cbReturn bytes from a seed by hashing the seed followed by a 4-byte big-endian counter,
 * one digest per block, and concatenating the digests, with the last one cut to fit. The hash is
 * chosen by algorithmName, SHA1 unless set otherwise.
 */
package GardeZa;

// Derives output bytes by hashing the seed together with a big-endian counter.
public class DigestKdfGenerator extends BlockTransform
{

    private String algorithmName = "SHA1";

    public String getAlgorithmName()
    {
        return algorithmName;
    }

    public void setAlgorithmName(String value) throws Exception
    {
        if (value == null)
        {
            throw new NullParameterException("value");
        }

        algorithmName = value;
    }

    @Override
    public byte[] transform(byte[] rgbSeed, int cbReturn) throws CryptoException3
    {
        if (rgbSeed == null)
        {
            throw new NullParameterException("rgbSeed");
        }

        if (cbReturn < 0)
        {
            throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
        }

        byte[] rgbOut = new byte[cbReturn];
        HashAlgorithm kg = CipherUtil.createKeyAlgorithm(algorithmName);
        byte[] cid = new byte[4];

        int blockSize = CipherUtil.getKeySize(kg) / 8;

        int counter = 0;

        // Example: with a 20-byte digest and cbReturn 50, counters 0, 1 and 2 fill bytes 0–19,
        // 20–39 and 40–49, the last digest giving only its first 10 bytes; cbReturn 0 returns an
        // empty array.
        for (int i = 0; i < cbReturn; i += blockSize)
        {
            cid[0] = (byte) (counter >> 24);
            cid[1] = (byte) (counter >> 16);
            cid[2] = (byte) (counter >> 8);
            cid[3] = (byte) counter;

            byte[] rgbSeedClone = new byte[rgbSeed.length];
            kg.transformBlock(rgbSeed, 0, rgbSeed.length, rgbSeedClone, 0);
            kg.processBytes(cid, 0, 4);

            byte[] rgb = CipherUtil.getKeyBytes(kg);

            // Suppose we want to block at 9 and we are currently at 7, then we can only read 2 bytes. 
            if (blockSize <= cbReturn - i)
            {
                System.arraycopy(rgb, 0, rgbOut, i, blockSize);
            }
            else
            {
                System.arraycopy(rgb, 0, rgbOut, i, cbReturn - i);
            }

            // Resetting lets the next block hash the seed again with the next counter instead of
            // continuing the previous digest.
            kg.reset();
            counter++;
        }

        return rgbOut;
    }
}
