/*
 * Builds an RSA key from two buffers: the public one gives e then n, and the private one gives d,
 * p, q and the coefficient, each read as an unsigned big integer. buildKeys then runs with the
 * password.
 */
package LanneTro;

import java.math.BigInteger;

class EncryptedKeyDecoder3 extends RsaKeyData2 
{
    public EncryptedKeyDecoder3( SshBuffer publicBlob, SshBuffer privateBlob, String password )
    {
        try
        {
            publicExponent = new BigInteger( 1, publicBlob.readBytes() );
            modulus = new BigInteger( 1, publicBlob.readBytes() );
            privateExponent = new BigInteger( 1, privateBlob.readBytes() );
            prime1 = new BigInteger( 1, privateBlob.readBytes() );
            prime2 = new BigInteger( 1, privateBlob.readBytes() );
            coefficient = new BigInteger( 1, privateBlob.readBytes() );
        } catch ( Exception iae )
        {
            // Any failure while reading either buffer is reported as a wrong password.
            throw new ServiceException( 280, "Error decoding key: password was incorrect." );
        }
        buildKeys( password );
    }
}
