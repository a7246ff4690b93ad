/*
 * Block cipher with 8-byte blocks; the constructor expands the key into 52 round-key shorts, and
 * nextBlock transforms the shared block with them.
 */
package GardeZa;

class IdeaCipher
    extends CipherStreamBase
{
    private short roundKeys[] = new short[52];

    IdeaCipher(byte key[], byte vector[], int mode, int padding)
    {
        super(vector, 8, 8, mode, padding);

        IdeaCipher3.expandKey(key, roundKeys);

        finished = true;
        closed = true;
    }

    @Override
    protected void nextBlock() throws Exception
    {
        IdeaCipher3.cipherBlock(block, roundKeys);
    }
}
