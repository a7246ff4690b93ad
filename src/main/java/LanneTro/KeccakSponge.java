package LanneTro;

/**
 * Keccak sponge with SHAKE padding and a configurable output length.
 *
 */
class KeccakSponge extends BaseSettings
{

    protected int defaultBits = 256;

    /**
     * Constructor
     */
    public KeccakSponge()
    {
        super();
        outputBits = 512;
        // The rate is in bytes: 1088 bits / 8 = 136 bytes.
        rate = 1088 / 8;
    }

    /**
     * sets the hash size.
     *
     * @param n hash size in bits
     */
    public void setOutputBits( int n ) throws ProcessingException
    {
        // No check is made; a value that is not a multiple of 8 is truncated to whole bytes by
        // computeDigest.
        this.outputBits = n;
    }

    @Override
    protected byte[] computeDigest()
    {
        // Padding is built from bufferLength, so only the buffered bytes take part.
        byte[] input = pad( buffer, bufferLength );

        int t = 0;

        hash = new byte[this.outputBits / 8];

        while( t < this.outputBits / 8 )
        {
            absorb( input, rate );

            // Squeeze bytes out of the state lanes
            for( int y = 0; y < 5; y++ )
            {

                for( int x = 0; x < 5; x++ )
                {

                    // Only lanes inside the rate are output: 136 / 8 = 17 lanes per squeeze.
                    if( x + 5 * y < rate / 8 )
                    {

                        long lane = state[x][y];

                        for( int k = 0; k < 8; k++ )
                        {

                            if( t >= this.outputBits / 8 )
                            {
                                break;
                            }

                            hash[t] = (byte) ( lane & (long) 0xFF );

                            t++;

                            lane >>= 8;

                        }

                    }

                }

            }

            // Later passes absorb an all-zero block, so each loop permutes the state once more
            // before squeezing.
            input = new byte[rate];

        }

        return hash;
    }

    // Pads the input up to a multiple of the rate
    private byte[] pad( byte[] input, int length )
    {

        // Always adds at least one byte: with length 136 the result is 272 bytes, never 136.
        byte[] p = new byte[length + rate - length % rate];

        System.arraycopy( input, 0, p, 0, length );

        // If the padding is a single byte, this byte and 0x80 are combined into 0x9F by the next
        // line.
        p[length] = 0x1F;
        p[p.length - 1] ^= 0x80;

        return p;
    }

}
