/*
 * Turns each non-empty byte array of a DsaKey3 into an unsigned BigInteger field, leaving null or
 * empty ones unset, then calls initKeys with the type.
 */
package LanneTro;

import java.math.BigInteger;

class PrivateKeyParams extends DsaKeyData3 {

    public PrivateKeyParams(DsaKey3 key, String type) {
        try {
            if (key.p != null && key.p.length > 0) {
                // Signum 1 reads the bytes as non-negative, so a leading 0x80 byte doesn't give a
                // negative value.
                prime = new BigInteger(1, key.p);
            }
            if (key.q != null && key.q.length > 0) {
                subprime = new BigInteger(1, key.q);
            }
            if (key.g != null && key.g.length > 0) {
                generator = new BigInteger(1, key.g);
            }
            if (key.publicValue != null && key.publicValue.length > 0) {
                publicValue = new BigInteger(1, key.publicValue);
            }
            if (key.privateValue != null && key.privateValue.length > 0) {
                privateValue = new BigInteger(1, key.privateValue);
            }

        } catch (Exception cause) {
            throw new EncodingException(280,
                    "Error decoding key: password was incorrect.");
        }
        initKeys(type);
    }
}
