package LanneTro;

class KeyedStreamEngine2 extends BlockCipherMode5
{
    private int[] key = new int[32];
    private int[] nonce = new int[32];
    private int[] tweakKey = new int[32];

    KeyedStreamEngine2(byte[] material, byte[] initVector, int setting, int iterations)
    {
        super(initVector, 8, 8, setting, iterations);
        KeyLoader.expandKey(material, 0, this.key);
        KeyLoader.expandKey(material, 8, this.nonce);
        if (material.length == 24)
        {
            this.tweakKey = new int[32];
            KeyLoader.expandKey(material, 16, this.tweakKey);
        }
        else
        {
            this.tweakKey = this.key;
        }
        this.started = true;
        this.finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        if (this.mode == 4 || this.mode == 3)
        {
            CipherCore2.forwardBlock(this.workingBlock, this.key, this.nonce, this.tweakKey);
        }
        else
        {
            CipherCore2.reverseBlock(this.workingBlock, this.key, this.nonce, this.tweakKey);
        }
    }
}
