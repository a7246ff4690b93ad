/*
 * Runs an 8-byte block transform on the BlockCipherMode4 base. The constructor expands the key
 * once into an 18-word subkey array and four 256-word tables. processBlock then transforms
 * workingBlock in place with XorUtil.transformBlock and those tables.
 */
package LanneTro;

class BlowfishCipher3 extends BlockCipherMode4
{
    private int[] pSubkeys = new int[18];
    private int[] sBox0 = new int[256];
    private int[] sBox1 = new int[256];
    private int[] sBox2 = new int[256];
    private int[] sBox3 = new int[256];

    BlowfishCipher3(byte[] key, byte[] iv, int mode, int padding)
    {
        super(iv, 8, 8, mode, padding);
        // The tables are filled before started and finished are set, so they are complete before
        // any block is processed.
        XorUtil.expandKey(key, pSubkeys, sBox0, sBox1, sBox2, sBox3);
        started = true; finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        XorUtil.transformBlock(workingBlock, pSubkeys, sBox0, sBox1, sBox2, sBox3);
    }
}
