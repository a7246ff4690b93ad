package LanneTro;

class IntKeyedCipher extends BlockCipherMode3
{
    IntKeyedCipher(byte[] key, byte[] iv, int blockSize, int mode)
    {
        super(iv, 8, 8, blockSize, mode);
        if (this.mode == 4 || this.mode == 3)
        {
            keySchedule = BlockCipherCore.keyToInts(key);
        }
        else
        {
            keySchedule = BlockCipherCore.keyToInts(key);
        }
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        if (this.mode == 4 || this.mode == 3)
        {
            BlockCipherCore.encryptBlock(workingBlock, keySchedule);
        }
        else
        {
            BlockCipherCore.decryptBlock(workingBlock, keySchedule);
        }
    }

    private int[] keySchedule;
}
