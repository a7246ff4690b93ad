package LanneTro;

/**
 * Cipher initialization parameters
 *
 */
class CipherParams3
{

    public int mode = 0;

    public int offset = 0;

    /**
     * Every mode runs one round unless the constructor changes it.
     */
    public int rounds = 1;

    /**
     * Constructor
     *
     * @param md
     *            The cipher mode.
     */
    public CipherParams3( int md )
    {
        mode = md;

        // Mode 1 uses three rounds
        if( mode == 1 )
        {

            rounds = 3;

        }

    }

}
