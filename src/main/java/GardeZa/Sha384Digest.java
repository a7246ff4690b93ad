/*
 * Hmac fixed to SHA384; the no-argument constructor passes a null secret.
 */
package GardeZa;

public class Sha384Digest extends Hmac
{
    public Sha384Digest() throws CryptoException {
        this(null);
    }
    public Sha384Digest( byte[] secret) throws CryptoException {
        super("SHA384", secret);
    }
}
