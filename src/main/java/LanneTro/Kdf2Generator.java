/*
 * Derives cbReturn bytes from a seed. For each output block it hashes the seed together with a
 * 4-byte counter, then concatenates the digests and truncates the last one.
 */
package LanneTro;

public class Kdf2Generator extends AbstractBase
{
    /**
     * Digest name handed to CryptoUtils.getDigestEngine. setHashName rejects null.
     */
    private String hashName = "SHA1";

    /**
     * @param value Hash name (e.g. SHA1)
     */
    public void setHashName(String value) throws Exception
    {
        if (value == null)
            throw new NullParameterException("value");

        this.hashName = value;
    }

    public byte[] generateKey(byte[] rgbSeed, int cbReturn)
        throws ProcessingException
    {
        if (rgbSeed == null)
        {
            throw new NullParameterException("rgbSeed");
        }

        if (cbReturn < 0)
        {
            throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
        }

        byte[] output = new byte[cbReturn];
        HashAlgorithm digest = CryptoUtils.getDigestEngine(this.hashName);
        byte[] cntr = new byte[4];

        // hLen is the number of bytes per block. With hLen 20 and cbReturn 50, the loop fills
        // offsets 0, 20 and 40, and the last block copies only 10 bytes. A cbReturn of 0 returns
        // an empty array.
        int hLen = CryptoUtils.getParamSize(digest) / 8;

        int counter = 0;
        for (int outOff = 0; outOff < cbReturn; outOff += hLen)
        {
            // The counter starts at 0 and is written most significant byte first, so the second
            // block uses 00 00 00 01.
            cntr[0] = (byte)(counter >>> 24);
            cntr[1] = (byte)(counter >>> 16);
            cntr[2] = (byte)(counter >>> 8);
            cntr[3] = (byte)counter;

            byte[] hashBuf = new byte[rgbSeed.length];

            digest.processInto(rgbSeed, 0, rgbSeed.length, hashBuf, 0);

            digest.process(cntr, 0, cntr.length);

            byte[] dig = CryptoUtils.getParamBytes(digest);

            if (hLen <= (cbReturn - outOff)) // we have space 
            {
                System.arraycopy(dig, 0, output, outOff, hLen);
            }
            else
            {
                System.arraycopy(dig, 0, output, outOff, cbReturn - outOff);
            }

            // Resetting here makes each block's digest start from a fresh state.
            digest.reset();

            counter++;
        }

        return output;
    }
}
