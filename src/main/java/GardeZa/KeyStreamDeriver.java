/*
 * Derives a byte string of a requested length by hashing a 64-byte fill block together with a
 * padded seed and an optional personalization text, over as many rounds as the length needs.
 * Callers set the algorithm, personalization and seed first, then call one of the three derive
 * methods. Those methods differ only in the byte that fills the block, and each passes an
 * iteration count and the wanted length to deriveKey.
 */
package GardeZa;

public class KeyStreamDeriver
{

    private String algorithm;
    private String personalization;

    /**
     * Defaults are the MD5 digest name, no personalization and an empty seed array.
     */
    public KeyStreamDeriver()
    {
        algorithm = "MD5";
        personalization = "";
        seed = new byte[0];
    }

    public void setAlgorithm(String algorithm1)
    {
        algorithm = algorithm1;
    }

    public void setPersonalization(String personalization1)
    {
        personalization = personalization1;
    }

    public void setSeed(byte seed1[])
    {
        seed = seed1;
    }

    /**
     * Fills a 64-byte block with 1 and derives j bytes with i hash iterations per round.
     */
    public byte[] deriveOnes(int i, int j)
    throws Exception
    {
        byte abyte0[] = new byte[64];
        for(int k = 0; k < 64; k++)
            abyte0[k] = 1;

        return deriveKey(i, abyte0, j);
    }

    public byte[] deriveTwos(int i, int j)
    throws Exception
    {
        byte abyte0[] = new byte[64];
        for(int k = 0; k < 64; k++)
            abyte0[k] = 2;

        return deriveKey(i, abyte0, j);
    }

    public byte[] deriveThrees(int i, int j)
    throws Exception
    {
        byte abyte0[] = new byte[64];
        for(int k = 0; k < 64; k++)
            abyte0[k] = 3;

        return deriveKey(i, abyte0, j);
    }

    private byte[] deriveKey(int iterations, byte firstXorValue[], int byteLength)
        throws Exception
    {
        HashAlgorithm hashCipher = BinaryCodec.getCipher(algorithm);
        // hlen is the digest length divided by 8 and is the number of bytes each round adds to the
        // result.
        int hlen = hashCipher.getDigestLength() / 8;
        byte nonce[] = null;
        byte seedBytes[];
        if(seed != null && seed.length != 0)
        {
            // Repeats the seed cyclically up to the next multiple of 64 bytes: a 20-byte seed
            // becomes 64 bytes and a 70-byte seed becomes 128.
            int i1 = 64 * (int)Math.ceil((double)seed.length / 64D);
            seedBytes = new byte[i1];
            for(int j1 = 0; j1 < seedBytes.length; j1++)
                seedBytes[j1] = seed[j1 % seed.length];

        } else
        {
            seedBytes = SecurityConfig.emptyBytes;
        }
        byte personalizationBytes[] = encodePersonalization();
        byte personalizationString[];
        if(personalizationBytes != null && personalizationBytes.length != 0)
        {
            int i2 = 64 * (int)Math.ceil((double)personalizationBytes.length / 64D);
            personalizationString = new byte[i2];
            for(int j2 = 0; j2 < personalizationString.length; j2++)
                personalizationString[j2] = personalizationBytes[j2 % personalizationBytes.length];

        } else
        {
            personalizationString = SecurityConfig.emptyBytes;
        }
        ByteArrayBuilder ms = null;
        ms = new ByteArrayBuilder();
        ms.appendBytes(seedBytes);
        ms.appendBytes(personalizationString);
        byte xorBytes[] = ms.toByteArray();
        // Rounds equal the wanted length divided by hlen, rounded up. With hlen 16 and byteLength
        // 24 there are 2 rounds, which build 32 bytes, and the final copyRange keeps the first 24.
        int counter = (int)Math.ceil((double)byteLength / (double)hlen);
        byte result[] = SecurityConfig.emptyBytes;
        for(int cntr = 0; cntr < counter; cntr++)
        {
            hashCipher.reset();
            // Each round hashes the fill block and then the current xorBytes. The further
            // iterations rehash only the previous digest, so an iteration count of 1 or less means
            // a single digest per round.
            hashCipher.updateTo(firstXorValue, 0, firstXorValue.length, firstXorValue, 0);
            hashCipher.digestRange(xorBytes, 0, xorBytes.length);
            nonce = BinaryCodec.getNonce(hashCipher);
            for(int iteration = 1; iteration < iterations; iteration++)
            {
                hashCipher.reset();
                nonce = hashCipher.digest(nonce);
            }

            // Spreads the round digest over 64 bytes by repetition, so a 16-byte digest appears
            // four times.
            byte xorValue[] = new byte[64];
            for(int i = 0; i < xorValue.length; i++)
                xorValue[i] = nonce[i % nonce.length];

            // Adds xorValue plus one to every 64-byte block of xorBytes as a big-endian unsigned
            // number. Starting with carry set supplies the plus one, and a carry out of the first
            // byte is dropped. For example, a last byte of 0xFF plus 0x00 plus the carry gives 0
            // and carries on. This changes xorBytes, so the next round hashes different input.
            for(int i = 0; i < xorBytes.length / 64; i++)
            {
                boolean carry = true;
                for(int j = 63; j >= 0; j--)
                {
                    int sum = (xorBytes[i * 64 + j] & 0xff) + (xorValue[j] & 0xff);
                    if(carry == true)
                        sum++;
                    if(sum > 255)
                    {
                        carry = true;
                        sum -= 256;
                    } else
                    {
                        carry = false;
                    }
                    xorBytes[i * 64 + j] = (byte)sum;
                }

            }

            // Appends this round's digest to the result built so far.
            byte oldResult[] = ByteArrays3.copy(result);
            result = new byte[oldResult.length + nonce.length];
            System.arraycopy(oldResult, 0, result, 0, oldResult.length);
            System.arraycopy(nonce, 0, result, oldResult.length, nonce.length);
        }

        ms = new ByteArrayBuilder();
        ms.appendBytes(result);
        return ms.copyRange(0, byteLength);
    }

    private byte[] encodePersonalization()
        throws Exception
    {
        // For the text "ab" the array is 6 bytes: four bytes of text and then the two zero bytes.
        // deriveKey then repeats these bytes up to 64.
        if(personalization.length() == 0)
        {
            return SecurityConfig.emptyBytes;
        } else
        {
            // UTF-16BE text followed by a two-byte zero terminator
            byte personalizationBytes[] = new byte[(personalization.length() + 1) * 2];
            byte personalizationTemp[] = personalization.getBytes("UTF-16BE");
            System.arraycopy(personalizationTemp, 0, personalizationBytes, 0, personalizationTemp.length);
            return personalizationBytes;
        }
    }

    /**
     * setSeed stores this reference. When it is null or empty, no seed bytes enter the hash.
     */
    private byte seed[];
}
