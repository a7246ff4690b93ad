package LanneTro;

/**
 *  A class that compute hash values via the SHA256 algorithm or HMACSHA256.
 */
public class Sha256Digest extends BaseDigest2
{
    /**
     *  This is a convenience constructor for calculating
     *  the hash of data using SHA-256.
     *
     *  @throws   CryptoException2
     *     Error in SHA-256 algorithm.
     */
    public Sha256Digest( )
        throws
            CryptoException2 {

        // A null key gives a plain SHA-256 digest; a non-null key gives HMAC-SHA256.
        this( null );
    }

    /**
     *  This is a convenience constructor for calculating
     *  the hmac of data using HMACSHA-256 with the specified secret key.
     *
     *  @throws   CryptoException2
     *     Error in SHA-256 algorithm.
     */
    public Sha256Digest(
        byte [] secretKey )
        throws
            CryptoException2 {

        super( "SHA256", secretKey );
    }
}
