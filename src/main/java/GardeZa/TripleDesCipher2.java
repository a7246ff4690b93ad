/*
 * Triple-DES block transform on top of CipherStreamBase with 8-byte blocks: the constructor
 * expands two or three subkeys from the key, and nextBlock passes each buffered block through
 * BlockCipherOps.encryptBlock with them.
 */
package GardeZa;

class TripleDesCipher2 extends CipherStreamBase {
    private int[] subkey1 = new int[32];
    private int[] subkey2 = new int[32];
    private int[] subkey3 = new int[32];

    TripleDesCipher2(byte[] key, byte[] iv, int cipher_mode, int padding_algorithm) {
        super(iv, 8, 8, cipher_mode, padding_algorithm);

        IntKeyCipher.expandKey(key, 0, subkey1);
        IntKeyCipher.expandKey(key, 8, subkey2);

        // A 24-byte key yields three independent subkeys; any other length reuses subkey1 as the
        // third, the two-key form.
        if (key.length == 24) {
            subkey3 = new int[32];
            IntKeyCipher.expandKey(key, 16, subkey3);
        } else {  // don't create subkey3
            subkey3 = subkey1;
        }

        finished = true;
        closed = true;

    }

    @Override
    protected void nextBlock() throws Exception  {
        BlockCipherOps.encryptBlock(block, subkey1, subkey2, subkey3);
    }
}
