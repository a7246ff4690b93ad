/*
 * Plugs IdeaAlgorithm into an eight-byte block mode: the constructor expands the key into 52
 * subkeys, which processBlock applies to workingBlock.
 */
package LanneTro;

/**
 * Block cipher shell using 52 16-bit subkeys on 8-byte blocks.
 */
class Asn1Encoder extends BlockCipherMode3
{
    private short[] subkeys = new short[52];

    Asn1Encoder(byte[] key, byte[] iv, int r, int w)
    {
        super(iv, 8, 8, r, w);

        IdeaAlgorithm.expandKey(key, subkeys);

        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        IdeaAlgorithm.processBlock(workingBlock, subkeys);
    }
}
