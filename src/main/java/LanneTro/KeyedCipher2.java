/*
 * Runs XteaCipher2.encipher on the base class's working block for each processBlock call, with
 * four key words loaded from the key bytes and a caller-given round count in place of the default
 * 32.
 */
package LanneTro;

class KeyedCipher2 extends BlockCipherBase
{
    private int[] subkeys = new int[4];
    private int rounds = 32;
    KeyedCipher2(byte[] subsecretBytes, byte[] initialValue, int offset, int bytesToHandle, int roundCount)
    {
        super(initialValue,8,8,offset,bytesToHandle);
        XteaCipher2.loadKey(subsecretBytes,subkeys);
        rounds = roundCount;
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        XteaCipher2.encipher(workingBlock,subkeys,rounds);
    }

}
