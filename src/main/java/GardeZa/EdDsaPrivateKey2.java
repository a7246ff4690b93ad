/*
 * Fixes the algorithm name and an empty format string for EdDSA private keys, while subclasses
 * supply the raw key bytes and curve.
 */
package GardeZa;

import java.security.PrivateKey;

/**
 * Base class for EdDSA private keys.
 */
abstract class EdDsaPrivateKey2 implements PrivateKey {

    @Override
    public String getAlgorithm() {
        return "EdDSA";
    }

    @Override
    public String getFormat() {
        return "";
    }

    public abstract byte[] getRawKey();

    public abstract EdDSAParameterSpec2 getCurve();
}
