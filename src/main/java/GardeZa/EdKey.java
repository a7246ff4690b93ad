package GardeZa;

import java.security.PublicKey;

/**
 * Base class for EdDSA public keys: the raw key data with its curve.
 */
abstract class EdKey implements PublicKey {

    @Override
    public String getAlgorithm() {
        return "EdDSA";
    }

    @Override
    public String getFormat() {
        // Returns an empty string instead of a format name, as the private key base does.
        return "";
    }

    public abstract EdDSAParameterSpec2 getParameters();

    public abstract byte[] getKeyData();
}
