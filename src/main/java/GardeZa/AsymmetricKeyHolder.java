/*
 * Base holder for a private/public key pair and a size value, all empty (null keys, size 0) until
 * a subclass fills them. Subclasses report a variant number, and a shared helper builds a JCA
 * KeyFactory for them.
 */
package GardeZa;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class AsymmetricKeyHolder {
    protected PrivateKey privateKey;
    protected PublicKey publicKey;
    protected int keySize;

    protected AsymmetricKeyHolder() {
        this.privateKey = null;
        this.publicKey = null;
        this.keySize = 0;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    public int getKeySize() {
        return this.keySize;
    }

    /** The key kind held in keySize: 1 RSA, 2 DSA, 3 EC, 4 EdDSA. */
    public int getKeyType() {
        return this.keySize;
    }

    public abstract int getVariant();

    protected static KeyFactory createKeyFactory(String algorithm, String providerName) throws Exception {
        // A null or empty provider name falls back to the default provider lookup; either path
        // throws if the algorithm or provider is unknown.
        return providerName != null && providerName.length() > 0 ? KeyFactory.getInstance(algorithm, providerName) : KeyFactory.getInstance(algorithm);
    }
}
