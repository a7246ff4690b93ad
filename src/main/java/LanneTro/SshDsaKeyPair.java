package LanneTro;

import java.math.BigInteger;

/**
 * Reads DSA values from a public blob (p, q, g, y) and a private blob (x) in that fixed order.
 */
class SshDsaKeyPair extends DsaKey
{
    public SshDsaKeyPair( SshBuffer publicBlob, SshBuffer privateBlob, String password )
    {
        try
        {
            prime = new BigInteger( 1, publicBlob.readBytes() );
            subprime = new BigInteger( 1, publicBlob.readBytes() );
            generator = new BigInteger( 1, publicBlob.readBytes() );
            publicKey = new BigInteger( 1, publicBlob.readBytes() );
            privateKey = new BigInteger( 1, privateBlob.readBytes() );
        } catch ( Exception iae )
        {
            throw new ServiceException( 280, "Error decoding key: password was incorrect." );
        }
        buildKeys( password );
    }
}
