package LanneTro;

class RoundCipher extends BaseCipher {
    private int[] keyWords = new int[4];
    private int rounds = 32;
    private int variant = 0;

    RoundCipher(byte[] key,
                byte[] iv,
                int numBitsInBlock,
                int numBitsInBlockInit,
                int roundsInit,
                int variantInit)
    {
        super(iv, 8, 8, numBitsInBlock, numBitsInBlockInit);

        RoundFunctions.expandKey(key, keyWords);
        rounds = roundsInit;
        variant = variantInit;

        canDecrypt = canEncrypt = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        RoundFunctions.transform(block, keyWords, rounds, variant);
    }
}
