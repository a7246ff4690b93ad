/*
 * Block mode that runs each working block through Rc2Algorithm with a key schedule expanded once,
 * at construction.
 */
package LanneTro;

class IntKeyedCipher extends BlockCipherMode3
{
    IntKeyedCipher(byte[] key, byte[] iv, int blockSize, int mode)
    {
        super(iv, 8, 8, blockSize, mode);
        if (this.mode == 4 || this.mode == 3)
        {
            keySchedule = Rc2Algorithm.expandKey(key);
        }
        else
        {
            keySchedule = Rc2Algorithm.expandKey(key);
        }
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        // Modes 3 and 4 encrypt the block; every other mode value decrypts it.
        if (this.mode == 4 || this.mode == 3)
        {
            Rc2Algorithm.encryptBlock(workingBlock, keySchedule);
        }
        else
        {
            Rc2Algorithm.decryptBlock(workingBlock, keySchedule);
        }
    }

    private int[] keySchedule;
}
