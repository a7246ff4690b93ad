package LanneTro;

/**
 * XTEA block cipher shell on 8-byte blocks with a configurable round count.
 */
class XteaCipherMode extends BlockCipherMode4
{
    private int[] key = new int[4];
    private int rounds = 32;

    /**
     * The key is loaded into four ints, and rounds is passed straight through to each block
     * encipher.
     */
    XteaCipherMode(byte[] key, byte[] iv, int r, int w, int rounds)
    {

        super(iv, 8, 8, r, w);

        XteaCipher2.loadKey(key, this.key);
        this.rounds = rounds;

        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        XteaCipher2.encipher(workingBlock, key, rounds);
    }
}
