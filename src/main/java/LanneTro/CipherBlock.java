package LanneTro;

class CipherBlock extends AbstractBlockCipher
{
    private int[] keyWords = new int[16];
    private byte[] keyBytes = new byte[16];
    private int rounds = 16;

    CipherBlock(byte[] data, byte[] key, int paddingMode, int cipherMode)
    {
        super(key, 8, 8, paddingMode, cipherMode);

        this.rounds = Cast5Cipher.expandKey(data, keyWords, keyBytes);

        this.initialized = true;
        this.ready = true;
    }

    @Override
    protected void process() throws Exception
    {
        KeySchedule.processBlock(this.block, keyWords, keyBytes, rounds);
    }
}
