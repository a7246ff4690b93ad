/*
 * Abstract base that holds a private key, a public key and a key size, which stay null or 0 until
 * a subclass fills them. Each subclass must report an algorithm id, and subclasses share one
 * KeyFactory lookup helper.
 */
package GardeZa;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class KeyHolder {
    protected PrivateKey privateKey = null;
    protected PublicKey publicKey = null;
    protected int keySize = 0;

    public abstract int getAlgorithmId();

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    public int getKeySize() {
        return this.keySize;
    }

    /**
     * Uses the named provider only when the string is non-empty; null or an empty string falls
     * back to the default provider lookup for the algorithm.
     */
    protected static KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
        if (provider != null && provider.length() > 0) {
            return KeyFactory.getInstance(algorithm, provider);
        }
        return KeyFactory.getInstance(algorithm);
    }
}
