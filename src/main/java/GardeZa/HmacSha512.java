/*
 * HMAC over SHA512 built on the Hmac base class; the no-argument form passes a null key.
 */
package GardeZa;

public class HmacSha512 extends Hmac {

    public HmacSha512() throws CryptoException {
        this((byte[]) null);
    }

    public HmacSha512(final byte[] key) throws CryptoException {
        super("SHA512", key);
    }
}
