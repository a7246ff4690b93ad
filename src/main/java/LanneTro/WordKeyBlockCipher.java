package LanneTro;

/**
 * Block cipher mode over 8 byte blocks with a 32 word key schedule.
 *
 */
class WordKeyBlockCipher extends BlockCipherMode4
{

    private int[] keySchedule = new int[32];

    /**
     * Constructor.
     *
     * @param s
     *            SecretKey
     * @param initVector
     *            Initialization vector
     * @param mode
     *            Cipher mode
     * @param rounds
     *            Number of rounds
     */
    WordKeyBlockCipher( byte[] s, byte[] initVector, int mode, int rounds )
    {
        super( initVector, 8, 8, mode, rounds );

        // Expand the key into the 32 schedule integers
        WordMixer.unpack( s, 0, keySchedule );

        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {

        WordMixer.encryptBlock( workingBlock, keySchedule );

    }

}
