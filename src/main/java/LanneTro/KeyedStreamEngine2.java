/*
 * Runs a BlockCipherMode5 block step through BlockCipher3, using key, nonce and tweak word arrays
 * unpacked from the key material.
 */
package LanneTro;

class KeyedStreamEngine2 extends BlockCipherMode5
{
    private int[] key = new int[32];
    private int[] nonce = new int[32];
    private int[] tweakKey = new int[32];

    KeyedStreamEngine2(byte[] material, byte[] initVector, int setting, int iterations)
    {
        super(initVector, 8, 8, setting, iterations);
        // Unpacking starts at byte offsets 0 and 8. With 24 bytes of material, a third segment
        // from offset 16 fills tweakKey; otherwise tweakKey shares the key array.
        WordMixer.unpack(material, 0, this.key);
        WordMixer.unpack(material, 8, this.nonce);
        if (material.length == 24)
        {
            this.tweakKey = new int[32];
            WordMixer.unpack(material, 16, this.tweakKey);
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
        // Modes 3 and 4 encrypt workingBlock, and every other mode decrypts it.
        if (this.mode == 4 || this.mode == 3)
        {
            BlockCipher3.encryptBlock(this.workingBlock, this.key, this.nonce, this.tweakKey);
        }
        else
        {
            BlockCipher3.decryptBlock(this.workingBlock, this.key, this.nonce, this.tweakKey);
        }
    }
}
