package GardeZa;

import java.math.BigInteger;

/**
 * Builds a DSA key from two buffers. It reads p, q, g and y from the parameter buffer and x from
 * the key buffer, in that fixed order, then passes the password to loadKeys.
 */
class EncryptedKeyParams extends DsaKeyBase3
{
    public EncryptedKeyParams(final PacketBuffer2 paramBuffer, final PacketBuffer2 keyBuffer, final String password) {
        try {
            this.prime = new BigInteger(1, paramBuffer.readLengthPrefixed());
            this.subprime = new BigInteger(1, paramBuffer.readLengthPrefixed());
            this.generator = new BigInteger(1, paramBuffer.readLengthPrefixed());
            this.publicValue = new BigInteger(1, paramBuffer.readLengthPrefixed());
            this.privateValue = new BigInteger(1, keyBuffer.readLengthPrefixed());
        }
        catch (Exception ex) {
            // Any failure while reading, of any kind, is reported with code 280 as a wrong
            // password.
            throw new CryptoException4(280, "Error decoding key: password was incorrect.");
        }
        this.loadKeys(password);
    }
}
