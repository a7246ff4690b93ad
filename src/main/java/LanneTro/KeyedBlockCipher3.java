/*
 * Block cipher mode over 8-byte blocks whose per-block step runs XteaCipher2 with a key schedule
 * loaded from the key and the round count the caller gives.
 */
package LanneTro;

class KeyedBlockCipher3 extends BlockCipherMode3
{
    private int keySchedule[] = new int[4];
    private int rounds;

    KeyedBlockCipher3(byte key[], byte iv[], int mode, int padding, int roundCount)
    {
        super(iv, 8, 8, mode, padding);
        rounds = 32;
        XteaCipher2.loadKey(key, keySchedule);
        rounds = roundCount;
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        // Mode values 3 and 4 decrypt, and every other mode encrypts.
        if(mode == 4 || mode == 3)
            XteaCipher2.decipher(workingBlock, keySchedule, rounds);
        else
            XteaCipher2.encipher(workingBlock, keySchedule, rounds);
    }
}
