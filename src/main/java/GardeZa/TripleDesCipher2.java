package GardeZa;

class TripleDesCipher2 extends CipherEngineBase {
    private int[] subkey1 = new int[32];
    private int[] subkey2 = new int[32];
    private int[] subkey3 = new int[32];

    TripleDesCipher2(byte[] key, byte[] iv, int cipher_mode, int padding_algorithm) {
        super(iv, 8, 8, cipher_mode, padding_algorithm);

        DesKeySchedule.expand(key, 0, subkey1);
        DesKeySchedule.expand(key, 8, subkey2);

        if (key.length == 24) {
            subkey3 = new int[32];
            DesKeySchedule.expand(key, 16, subkey3);
        } else {  // don't create subkey3
            subkey3 = subkey1;
        }

        isBlockCipher = true;
        hasInitVector = true;

    }

    @Override
    protected void processBlock() throws Exception  {
        DesCore.tripleCrypt(block, subkey1, subkey2, subkey3);
    }
}
