package LanneTro;

/**
 * Block cipher mode over 8 byte blocks with a 52 entry 16-bit subkey schedule.
 *
 */
class ShortKeyBlockCipher extends BlockCipherMode3
{
    private short[] subkeys = new short[52];

    /**
     * Constructor.
     *
     * @param s secret key
     * @param vec initialization vector
     * @param md cipher mode
     * @param rounds
     *            Number of rounds
     */
    ShortKeyBlockCipher( byte[] s, byte[] vec, int md, int rounds )
    {
        super( vec, 8, 8, md, rounds );

        // Modes 3 and 4 use the forward key schedule.
        if( mode == 4 || mode == 3 )
        {

            IdeaAlgorithm.expandKey( s, subkeys );

        }
        else
        {

            IdeaAlgorithm.expandInverseKey( s, subkeys );
        }

        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {

        IdeaAlgorithm.transformBlock( workingBlock, subkeys );

    }
}
