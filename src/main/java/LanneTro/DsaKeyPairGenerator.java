/*
 * Builds a safe prime p = 2·p2 + 1, a base value of length/2 bits and a private exponent, and
 * hands them out as unsigned byte arrays. The constructor sets the size to 1024 bits.
 * getParameters runs generateKeys on its first call, while subprime is still null, so later calls
 * return the same cached values.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Generates DSA-style group parameters and a key pair. The default key size
 * is 1024 bits.
 */
public class DsaKeyPairGenerator extends AbstractRecord
{
    /**
     * Safe prime whose bit size follows length; for 1024, p2 has 1023 bits, so the prime has
     * exactly 1024.
     */
    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;
    private BigInteger privateValue;

    private boolean includePrivate;

    /**
     * Creates a generator with the default settings.
     */
    public DsaKeyPairGenerator()
    {
        this( false );
    }

    /**
     * Creates a generator with the default key size.
     *
     * @param includePrivate True to include the private key value in parameters.
     */
    public DsaKeyPairGenerator( boolean includePrivate )
    {

        this.prime = null;
        this.subprime = null;
        this.generator = null;
        this.privateValue = null;

        this.includePrivate = false;

        this.includePrivate = includePrivate;
        this.entries = new Entry[1];

        this.entries[0] = new Entry( 512, 4096, 64 );
        // Key size in bits that generateKeys reads when it sizes every value.
        this.length = 1024;
    }

    /**
     * Get the DSA parameters for the key size set for this object.
     *
     * @param includePrivate True to include the private key, if it exists.
     */
    public DsaParams getParameters( boolean includePrivate ) throws ProcessingException
    {
        // A null subprime means no keys exist yet; generateKeys sets all four values in one pass.
        if ( this.subprime == null )
        {
            this.generateKeys( true );
        }

        DsaParams result = new DsaParams();

        result.prime = CryptoUtils.toUnsignedBytes( this.prime );
        result.subprime = CryptoUtils.toUnsignedBytes( this.subprime );
        result.generator = CryptoUtils.toUnsignedBytes( this.generator );

        if ( includePrivate )
        {
            // Copied only on request; otherwise the result carries no private value.
            result.privateValue = CryptoUtils.toUnsignedBytes( this.privateValue );
        }
        return result;
    }

    private void generateKeys( boolean newPrivate ) throws ProcessingException
    {
        Random random = new SecureRandom();
        // With newPrivate, p2 gets length - 1 bits, so doubling and adding one reaches length
        // bits; otherwise the table gives a smaller size, such as 165 for 1024.
        int primeSize = this.length - 1;

        if ( !newPrivate )
        {
            primeSize = this.estimateGroupSize( this.length );
        }

        BigInteger p2;
        do
        {
            // Each p2 is probably prime at certainty 100, and the loop repeats until 2·p2 + 1 also
            // passes.
            p2 = new BigInteger( primeSize, 100, random );
            this.prime = p2.shiftLeft( 1 ).add( BigInteger.ONE );
        }
        while ( !this.prime.isProbablePrime( 100 ) );

        do
        {
            // Draws a length/2-bit candidate and raises it to a random exponent from 0 to 3 and to
            // p2. It keeps the candidate only when neither result's low 32 bits, read through
            // intValue, equal 1. An exponent of 0 always gives 1 and forces another draw.
            this.subprime = new BigInteger( this.length / 2, random );
            BigInteger a = this.subprime.modPow( new BigInteger( 2, random ), this.prime );
            BigInteger b = this.subprime.modPow( p2, this.prime );

            if ( a.intValue() != 1 && b.intValue() != 1 )
            {
                break;
            }
        }
        while ( true );

        do
        {
            // Redrawn until below prime - 1; since the prime is at least 2^(length-1), at least
            // about half the draws pass.
            this.privateValue = new BigInteger( this.length, random );
        }
        while ( this.privateValue.compareTo( this.prime.subtract( BigInteger.ONE ) ) >= 0 );

        // The stored generator depends on privateValue, being the subprime raised to it modulo the
        // prime.
        this.generator = this.subprime.modPow( this.privateValue, this.prime );
    }

    private int estimateGroupSize( int exponentBitLength )
    {
        // Maps the size in 256-bit steps to a smaller bit count: 2048 gives 225, and 3000 gives
        // 259.
        if ( exponentBitLength <= 512 )
        {
            return 119;
        }

        if ( exponentBitLength <= 768 )
        {
            return 145;
        }

        if ( exponentBitLength <= 1024 )
        {
            return 165;
        }

        if ( exponentBitLength <= 1280 )
        {
            return 183;
        }

        if ( exponentBitLength <= 1536 )
        {
            return 198;
        }

        if ( exponentBitLength <= 1792 )
        {
            return 212;
        }

        if ( exponentBitLength <= 2048 )
        {
            return 225;
        }

        if ( exponentBitLength <= 2304 )
        {
            return 237;
        }

        if ( exponentBitLength <= 2560 )
        {
            return 249;
        }

        if ( exponentBitLength <= 2816 )
        {
            return 249;
        }

        if ( exponentBitLength <= 3072 )
        {
            return 259;
        }

        if ( exponentBitLength <= 3328 )
        {
            return 269;
        }

        if ( exponentBitLength <= 3584 )
        {
            return 279;
        }

        if ( exponentBitLength <= 3840 )
        {
            return 288;
        }

        if ( exponentBitLength <= 4096 )
        {
            return 296;
        }

        if ( exponentBitLength <= 4352 )
        {
            return 305;
        }

        if ( exponentBitLength <= 4608 )
        {
            return 313;
        }

        if ( exponentBitLength <= 4864 )
        {
            return 320;
        }

        // Sizes above 5120 fall through to length/8 + 200, so 6144 gives 968.
        if ( exponentBitLength <= 5120 )
        {
            return 328;
        }

        if ( exponentBitLength <= 2560 )
        {
            return 335;
        }

        // Use a reasonable estimate...
        return ( exponentBitLength / 8 ) + 200;
    }
}
