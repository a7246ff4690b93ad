package LanneTro;

/**
 * Block cipher mode over 8 byte blocks with a 32 word key schedule.
 *
 */
class WordKeyBlockCipher extends CtsBlockMode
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
        DesAlgorithm.expandKey( s, 0, keySchedule );

        keyReady = true;
        ivReady = true;
    }

    @Override
    protected void cryptBlock() throws Exception
    {

        DesAlgorithm.cipherBlock( block, keySchedule );

    }

}
