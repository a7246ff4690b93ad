/*
 * Processes each block through XteaCipher2 with a key loaded from the password and a caller-chosen
 * round count. Modes 3 and 4 encipher and any other mode deciphers.
 */
package LanneTro;

class KeyedBlockCipher7 extends BlockCipherMode
{
    private int [] k = new int [4];
    /**
     * Always replaced by the constructor argument.
     */
    private int rounds = 32;

    KeyedBlockCipher7(
      byte[] password,
      byte[] challenge,
      int mode,
      int iterationCount,
      int rounds)
    {
        super(challenge, 8, 8, mode, iterationCount);
        XteaCipher2.loadKey(password, k);
        this.rounds = rounds;

        // these are set by default
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        if (mode == 4 || mode == 3)
        {
            XteaCipher2.encipher(workingBlock, k, rounds);
        }
        else
        {
            XteaCipher2.decipher(workingBlock, k, rounds);
        }
    }
}
