package GardeZa;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * DSA signing and verifying over p, q and g; y is the public key and x the private key.
 */
public class DsaSignature extends AsymmetricAlgorithm
{
	private static BigInteger TWO = BigInteger.valueOf( 2 );
	private static BigInteger TWO_POW_160 = TWO.pow( 160 );

	private int state = 0;

	private HashAlgorithm pseudoRandomGenerator = new Sha1Digest4();

	private BigInteger p = null;
	private BigInteger q = null;
	private BigInteger g2 = null;
	private BigInteger y = null;                    // public key
	private BigInteger x = null;                    // private key
	private BigInteger k = null;
	private boolean strict;
	private int signatureFormat;

	/* DEFAULT constructor */
	public DsaSignature()
	{
        this( false );
	}

    /**
     * Constructor for DSA Signature.
     * @param strict if true, imported keys are checked against the legal key sizes.
     */
	public DsaSignature( boolean strict )
	{
            this.strict = strict;

            // Set the permittable key sizes for DSA
            parameters = new DsaParamCache[] {
               new DsaParamCache( 512, 4096, 64 )
            };

            keySize = 1024; // key size used when generating

	}

	/**
	 *  Set the format of the signature: 0 for raw r and s, 1 for DER
	 */
    public void setSigFormat(int format) {
        signatureFormat  = format;
    }

    /** DSA only signs: it has no key-exchange algorithm, so there is no name to give. */
    public String getAlgorithmName() {
        return null;
    }

    public String getKeyFormat() {
        return "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    }

    /**
     * Signs a hash using DSA and returns a given signature.
     * @param rgbHash Hash to be signed.
     * @return Signed hash.
     * @throws CryptoException3
     */
    public byte[] sign( byte[] rgbHash ) throws CryptoException3
    {
    	if ( rgbHash == null )
        {
            throw new NullArgumentException( "rgbHash" );
        }

        if ( g2 == null )
        {
            throw new CryptoException3( "DSA parameters not set." );
        }

        if ( x == null )
        {
            throw new CryptoException3( "Cannot sign without a private key." );
        }

        // Signature parts are a fixed qBytes long; e.g. a 160-bit q gives 20 bytes each.
        int qBytes = q.bitLength() / 8;

        // pick a random k for the signature where 0 < k < q
        while( true )
        {
            byte[] k_bytes = CryptoFactory.randomBytes( qBytes );

            BigInteger k = new BigInteger( 1, k_bytes );

            // k must lie strictly between 0 and q, so out-of-range values are drawn again.
            if ( k.equals( BigInteger.ZERO ) || k.compareTo( q ) >= 0 )
            {
                continue;
            }

            // otherwise k is good

            BigInteger m = new BigInteger( 1, rgbHash ).shiftRight( Math.max( 0, rgbHash.length * 8 - q.bitLength() ) );

            BigInteger r = g2.modPow( k, p ).mod( q );

            BigInteger n = k.modInverse( q );
            BigInteger s = n.multiply( m.add( x.multiply( r ) ) ).mod( q );

            byte[] r_bytes = CryptoFactory.toBytes( r );
            byte[] s_bytes = CryptoFactory.toBytes( s );

            // An r or s that encodes shorter than q is thrown away and signing starts again with a
            // new k, so the raw format always has two equal halves.
            if ( r_bytes.length != qBytes || s_bytes.length != qBytes )
            {
                continue;
            }

            byte[] ret = null;

            if ( signatureFormat == 0 )
            {
                // raw byte concatenation of r and s
            	ret = new byte[ r_bytes.length + s_bytes.length ];

                System.arraycopy( r_bytes, 0, ret, 0, r_bytes.length );
                System.arraycopy( s_bytes, 0, ret, r_bytes.length, s_bytes.length );
            }
            else if ( signatureFormat == 1 )
            {
                // ASN.1 DER format
                r_bytes = r.toByteArray();
                s_bytes = s.toByteArray();
            	ret = new byte[ 2 + 2 + r_bytes.length + 2 + s_bytes.length ];
            	
                int p = 0;
                ret[ p++ ] = 0x30;                          // SEQUENCE
                // The length fits in one byte only while both parts together stay under 124 bytes.
                ret[ p++ ] = (byte)( ( r_bytes.length +
                                     s_bytes.length + 4 ) & 0xFF ); // total length
                ret[ p++ ] = 0x02;                          // INTEGER
                ret[ p++ ] = (byte)( r_bytes.length & 0xFF );
                System.arraycopy( r_bytes, 0, ret, p, r_bytes.length );
                p += r_bytes.length;

                ret[ p++ ] = 0x02;                          // INTEGER
                ret[ p++ ] = (byte)( s_bytes.length & 0xFF );
                System.arraycopy( s_bytes, 0, ret, p, s_bytes.length );
            }
            else
            {
                throw new CryptoException3( "Unknown signature format" );
            }

            return ret;
        }
    }

    /**
     * Generates Parameters for DSA.
     */
    private void generateParameters() throws CryptoException3
    {
    	int qSize = 0;
        Random rand = new SecureRandom();

        // Select the appropriate bit size for the group order q
        if ( keySize < 512 || keySize > 4096 || keySize % 64 != 0 )
        {
                // qSize stays 0 for unsupported key sizes
        }
        else if( keySize < 2048 )
        {
                qSize = 160;
        }
        else if( keySize < 3072 )
        {
                qSize = 224;
        }
        else
        {
                qSize = 256;
        }

        // set up the minimum and maximum possible values of q and p
        BigInteger minQ = TWO.pow( qSize - 1 );
        BigInteger maxQ = TWO.pow( qSize ).subtract( BigInteger.ONE );

        BigInteger minP = TWO.pow( keySize - 1 );
        BigInteger maxP = TWO.pow( keySize ).subtract( BigInteger.ONE );

        // Generate q, then p
        do
        {
            // q is searched for first and p is built from q, retrying until a p is found.
            q = CryptoFactory.generatePrime( minQ, maxQ, BigInteger.ZERO, BigInteger.ONE, rand );
            p = CryptoFactory.generatePrime( minP, maxP, BigInteger.ONE, q, rand );
        }
        while( p == null );

        // Pick the first h so that g = h^((p-1)/q) mod p > 1
        BigInteger h = TWO;

        BigInteger t = p.subtract( BigInteger.ONE ).divide( q );

        // Tries h = 2, 3 and so on until g = h^((p-1)/q) mod p is greater than 1.
        for( ; h.compareTo( p.subtract( BigInteger.ONE ) ) < 0; h = h.add( BigInteger.ONE ) )
        {
            g2 = h.modPow( t, p );
            if ( g2.compareTo( BigInteger.ONE ) > 0 )
            {
                break;
            }
        }

        // generate a random private key of the appropriate size
        x = new BigInteger( qSize, rand );
        // The private key must lie strictly between 0 and q.
        while ( x.compareTo( BigInteger.ZERO ) <= 0 ||
                    x.compareTo( q ) >= 0 )
        {
            x = new BigInteger( qSize, rand );
        }

        // generate the public key
        y = g2.modPow( x, p );
    }

    /**
     * Exports key data. If no parameters are set, new ones are generated first.
     *
     * @param includePrivateParameters Whether to include private parameters.
     * @return Key data.
     * @throws CryptoException3 If an internal error occurs.
     */
    public DsaParams exportKey( boolean includePrivateParameters )
            throws CryptoException3
    {
        // Exporting before any key is set generates new parameters and a new key pair.
        if ( g2 == null )
        {
            generateParameters();
        }

        DsaParams fields = new DsaParams();
        fields.p = CryptoFactory.toBytes( p );
        fields.q = CryptoFactory.toBytes( q );
        fields.g = CryptoFactory.toBytes( g2 );

        if ( y != null )
        {
            fields.y = CryptoFactory.toBytes( y );
        }

        if ( includePrivateParameters )
        {
            fields.x = CryptoFactory.toBytes( x );
        }

        return fields;
    }

    /**
     * Imports key data.
     * @param fields Key data.
     * @throws CryptoException3 If specified parameters are invalid.
     */
    public void importKey( DsaParams fields ) throws CryptoException3
    {
        BigInteger p = null;
        BigInteger q = null;

        // p and q must be present and non-zero, g and either y or x present
        if ( fields.p != null && ( p = new BigInteger( 1, fields.p ) ).intValue() != 0 &&
                fields.q != null && ( q = new BigInteger( 1, fields.q ) ).intValue() != 0 &&
                fields.g != null && ( fields.y != null || fields.x != null ) )
        {
            if ( strict )
            {
                if ( !CipherUtil.isValidKeySize( parameters, p.bitLength() ) )
                {
                	CipherUtil.throwInvalidKeySize( parameters );
                }
            }

            // The key size follows the imported p.
            keySize = p.bitLength();
            this.p = p;
            this.q = q;
            g2 = new BigInteger( 1, fields.g );
            if ( fields.y != null )
            {
                y = new BigInteger( 1, fields.y );
            }
            else
            {
                y = g2.modPow( new BigInteger( 1, fields.x ), p );
            }
            if ( fields.x != null )
            {
                x = new BigInteger( 1, fields.x );
            }
            else
            {
                x = null;
            }
        }
        else
        {
            throw new CryptoException3( "Specified DSA parameters are invalid." );
        }
    }

    /**
     * Signs a hash using DSA.
     * @param rgbHash Hash.
     * @return Signed hash.
     * @throws CryptoException3
     */
    public byte[] signHash( byte[] rgbHash, String jdkHashAlgName )
            throws CryptoException3
    {
        if ( rgbHash == null )
        {
            throw new NullArgumentException( "rgbHash" );
        }
        // Only these hash names and OIDs are accepted; the hash bytes themselves are not checked.
        if ( jdkHashAlgName == null ||
                 !( jdkHashAlgName.equals( "SHA1" )         ||
                    jdkHashAlgName.equals( "1.3.14.3.2.26" )   ||
                    jdkHashAlgName.equals( "SHA256" )         ||
                    jdkHashAlgName.equals( "2.16.840.1.101.3.4.2.1" ) ||
                    jdkHashAlgName.equals( "SHA384" )         ||
                    jdkHashAlgName.equals( "2.16.840.1.101.3.4.2.2" ) ||
                    jdkHashAlgName.equals( "SHA512" )         ||
                    jdkHashAlgName.equals( "2.16.840.1.101.3.4.2.3" ) ||
                    jdkHashAlgName.equals( "SHA224" )         ||
                    jdkHashAlgName.equals( "2.16.840.1.101.3.4.2.4" ) ||
                    jdkHashAlgName.equals( "RIPEMD160" ) ) )
        {
            throw new CryptoException3( "DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160." );
        }
        return sign( rgbHash );
    }

    /**
     * Verifies hash with DSA.
     * @param rgbHash Hash.
     * @param jdkHashAlgName Hash function.
     * @param rgbSignature Signature.
     * @return True if signature agrees with the hash and false otherwise.
     * @throws CryptoException3
     */
    public boolean verifyHash( byte[] rgbHash, String jdkHashAlgName, byte[] rgbSignature )
            throws CryptoException3
    {
        if ( rgbHash == null )
        {
            throw new NullArgumentException( "rgbHash" );
        }

        if ( jdkHashAlgName == null ||
            !( jdkHashAlgName.equals( "SHA1" )          ||
        	   jdkHashAlgName.equals( "1.3.14.3.2.26" )    ||
        	   jdkHashAlgName.equals( "SHA256" )          ||
        	   jdkHashAlgName.equals( "2.16.840.1.101.3.4.2.1" )  ||
        	   jdkHashAlgName.equals( "SHA384" )          ||
        	   jdkHashAlgName.equals( "2.16.840.1.101.3.4.2.2" )  ||
        	   jdkHashAlgName.equals( "SHA512" )          ||
        	   jdkHashAlgName.equals( "2.16.840.1.101.3.4.2.3" )  ||
        	   jdkHashAlgName.equals( "SHA224" )          ||
        	   jdkHashAlgName.equals( "2.16.840.1.101.3.4.2.4" )  ||
        	   jdkHashAlgName.equals( "RIPEMD160" ) ) )
        {
            throw new CryptoException3( "DSA signatures require SHA1, SHA256, SHA384, SHA512, SHA224, or RIPEMD160." );
        }

        return verify( rgbHash, rgbSignature );
    }

    /**
     * Verifies hash with DSA and returns a boolean to indicate if signature is
     * valid.
     * @param rgbHash Hash.
     * @param rgbSignature Signature.
     * @return True if signature agrees with the hash and false otherwise.
     *
     * @throws CryptoException3
     */
    public boolean verify( byte[] rgbHash, byte[] rgbSignature )
            throws CryptoException3
    {
        if ( rgbHash == null )
        {
            throw new NullArgumentException( "rgbHash" );
        }

        if ( rgbSignature == null )
        {
            throw new NullArgumentException( "rgbSignature" );
        }

        if ( g2 == null )
        {
            throw new CryptoException3( "DSA parameters not set." );
        }

        // if the passed in signature is not of the correct length, then return false
        if ( !isDerEncoded( rgbSignature ) && rgbSignature.length < q.bitLength() / 8 )
        {
            return false;
        }

        byte[] r_bytes = null;
        byte[] s_bytes = null;

        if ( !isDerEncoded( rgbSignature ) )
        {
            // Raw byte encoded
            int half = rgbSignature.length / 2;
            r_bytes = new byte[ half ];

            System.arraycopy( rgbSignature, 0, r_bytes, 0, half );

            if ( rgbSignature.length - half > 0 )
            {
                s_bytes = new byte[ ( rgbSignature.length - half ) ];

                System.arraycopy( rgbSignature, half, s_bytes, 0, rgbSignature.length - half );
            }
            else
            {
                return false;
            }
        }
        else
        {
            // DER format
            int pos = 0;

            // Takes the SEQUENCE length, then skips the tag, length and INTEGER tag to reach the
            // length of r.
            int totalLength = rgbSignature[ 1 ] & 0xff;

            pos++;
            pos++;
            pos++;

            int rLength = rgbSignature[ pos++ ] & 0xff;

            // r must leave room for the tag and length of s
            if ( pos + rLength + 2 > rgbSignature.length )
            {
                return false;
            }

            r_bytes = new byte[ rLength ];

            System.arraycopy( rgbSignature, pos, r_bytes, 0, r_bytes.length );

            pos += r_bytes.length;

            pos++;

            int sLength = rgbSignature[ pos++ ] & 0xff;

            if ( pos + sLength > rgbSignature.length )
            {
                return false;
            }

            if ( sLength > 0 )
            {
                s_bytes = new byte[ sLength ];

                System.arraycopy( rgbSignature, pos, s_bytes, 0, s_bytes.length );
            }
            else
            {
                return false;
            }

            // sanity check
            if ( totalLength != rLength + sLength + 4 )
            {
                return false;
            }
        }

        // Create the biginteger from r and s
        BigInteger r = new BigInteger( 1, r_bytes );
        BigInteger s = new BigInteger( 1, s_bytes );

        // r and s must each lie strictly between 0 and q.
        if ( !( BigInteger.ZERO.compareTo( r ) < 0 && q.compareTo( r ) > 0 ) )
        {
            return false;
        }

        if ( !( BigInteger.ZERO.compareTo( s ) < 0 && q.compareTo( s ) > 0 ) )
        {
            return false;
        }

        BigInteger m = new BigInteger( 1, rgbHash ).shiftRight( Math.max( 0, rgbHash.length * 8 - q.bitLength() ) );
        BigInteger w = s.modInverse( q );
        BigInteger u1 = m.multiply( w ).mod( q );
        BigInteger u2 = r.multiply( w ).mod( q );

        // The signature holds when (g^u1 * y^u2 mod p) mod q equals r.
        BigInteger v = g2.modPow( u1, p ).multiply( y.modPow( u2, p ) ).mod( p ).mod( q );

        return v.equals( r );
    }

    /**
     * Helper method to check if a byte array is DER-encoded ASN.1
     */
    private static boolean isDerEncoded( byte[] sig )
    {
        if ( sig == null || sig.length < 6 )
        {
            return false;
        }

        int pos = 0;

        if ( sig[ pos++ ] != 0x30 )
        {
            return false;
        }
        if ( pos + ( sig[ pos++ ] & 0xff ) > sig.length )
        {
            return false;
        }
        if ( sig[ pos++ ] != 0x02 )
        {
            return false;
        }
        pos += ( sig[ pos ] & 0xff ) + 1;
        if ( pos >= sig.length )
        {
            return false;
        }
        if ( sig[ pos++ ] != 0x02 )
        {
            return false;
        }
        if ( pos >= sig.length )
        {
            return false;
        }
        pos += sig[ pos ] & 0xff;
        if ( pos >= sig.length )
        {
            return false;
        }

        return true;
    }

    /**
     * Clears the key and its parameters, so the next export generates new ones.
     */
    public void reset()
    {
        state = 0;
        pseudoRandomGenerator = new Sha1Digest4();
        p = null;
        q = null;
        g2 = null;
        y = null;
        x = null;
        k = null;
    }
}
