package LanneTro;

/**
 * Block cipher mode using the XteaCipher4 key and block functions.
 *
 */
class XteaCipher3 extends BlockCipherMode5
{
    private int[] roundKeys = new int[4];

    /**
     * Constructor
     *
     * @param key key
     * @param iv initialization vector
     * @param mode mode
     * @param rounds rounds
     */
    XteaCipher3( byte[] key, byte[] iv, int mode, int rounds )
    {
        // The iv length is used for both block sizes, so the block size follows the iv given.
        super( iv, iv.length, iv.length, mode, rounds );

        // The key is loaded once here; processBlock uses the same four round keys for every block.
        XteaCipher4.loadKey( key, roundKeys );
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {

        // Modes 3 and 4 use the forward transform
        if( mode == 4 || mode == 3 )
        {

            XteaCipher4.encipher( workingBlock, roundKeys );

        }
        else
        {

            XteaCipher4.decipher( workingBlock, roundKeys );

        }

    }

}
