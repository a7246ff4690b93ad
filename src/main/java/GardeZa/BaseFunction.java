package GardeZa;

import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

/**
 * Base for the decoded keys of a key store: the key pair built by a subclass and its type (1 RSA,
 * 2 DSA, 3 EC).
 */
abstract class BaseFunction extends AsymmetricKeyHolder {
    protected int keyType;

    public int getKeyType() {
        return this.keyType;
    }

    public int getKeySize() {
        return getBitLength();
    }

    public int getVariant() {
        return getKeySize();
    }

    /**
     * The bit length of the key's modulus, prime or curve order, taken from whichever key is set.
     */
    public int getBitLength() {
        Key key = (this.publicKey != null) ? this.publicKey : this.privateKey;
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        }
        if (key instanceof DSAKey) {
            return ((DSAKey) key).getParams().getP().bitLength();
        }
        if (key instanceof ECKey) {
            return ((ECKey) key).getParams().getOrder().bitLength();
        }
        return 0;
    }

    protected static KeyFactory getKeyFactory(String algorithm, String providerName) throws Exception {
        return createKeyFactory(algorithm, providerName);
    }
}
