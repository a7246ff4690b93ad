/*
 * Produces an AES counter-mode keystream and XORs it into caller buffers in place, so the same
 * calls serve for encryption and decryption. The constructor builds an encryptor from the key and
 * a zero-filled 16-byte array, then sets the 16-byte counter to 1 in byte 0. Each keystream block
 * is the encryption of the current counter, after which the counter advances. The counter is
 * shared state, so xorBlock and xorData take keystream in call order, and matching output needs
 * the same sequence of calls on both sides.
 */
package GardeZa;

import java.io.IOException;

class AesCtrKeystream
{
    BlockCipher2 f = null;
    BlockTransform2 cipher = null;
    byte[] counter = new byte[16];
    int blockSize = 16;

    public AesCtrKeystream(byte[] key) throws CryptoException6, CryptoException3
    {
        this.f = CipherUtil.createSymmetricCipher("aes");
        CipherUtil.setBlockSize (this.f, 2);

        this.cipher = this.f.createEncryptor(key, new byte[blockSize]);
        for(int i = 1; i < counter.length; i++)
            counter[i] = 0x00;
        counter[0] = 1;
    }

    public int getBlockSize()
    {
        return this.blockSize;
    }

    /**
     * Increments the counter as a little-endian number: byte 0 is lowest, and a byte that wraps to
     * 0 carries into the next one. For example, {0xFF, 0x01, 0, ...} becomes {0x00, 0x02, 0, ...}.
     * If all 16 bytes wrap, the counter ends at all zeros.
     */
    private void incrementCounter()
    {
        for(int i = 0; i < counter.length; i++)
        {
            counter[i] = (byte) ((counter[i] + 1) & 0xFF);
            if (counter[i] != 0x00)
                return;
        }
    }

    public byte[] nextKeystreamBlock() throws Exception
    {
        byte[] block = new byte[counter.length];
        // The counter is encrypted before it is advanced, so the first block comes from counter
        // value 1.
        this.cipher.transformBlock(counter, 0, 16, block, 0);
        incrementCounter();
        return block;
    }

    public void xorBlock(byte[] decrypted) throws IOException
    {
        // Only an array of exactly 16 bytes is accepted, and it is changed in place.
        if (decrypted.length != counter.length)
            throw new IOException("Wrong data size for AES encryption.");

        try
        {
            byte[] cipher = nextKeystreamBlock();
            for (int i = 0; i < decrypted.length; i++)
            {
                decrypted[i] ^= cipher[i];
            }
        }
        catch(Exception e)
        {
            throw new IOException("Unable to get keystream block.");
        }
    }


    public void xorAll(byte[] data) throws IOException
    {
        xorData(data, 0, data.length);
    }

    public void xorData(byte[] data, int offset, int size) throws IOException
    {
        // size must be a multiple of 16. A size of 0 passes and uses no keystream. An index past
        // the end of data is caught below and reported as an IOException, after keystream has
        // already been consumed.
        if ((size % this.blockSize) != 0)
            throw new IOException("EncryptData: Block size mismatch.");

        try
        {
            while (size > 0)
            {
                byte[] cipher = nextKeystreamBlock();

                for (int i = 0; i < cipher.length; i++)
                {
                    data[offset + i] ^= cipher[i];
                }

                offset += this.blockSize;
                size -= this.blockSize;
            }
        }
        catch(Exception e)
        {
            throw new IOException("EncryptData: Unable to encrypt data.");
        }
    }
}
