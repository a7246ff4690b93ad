package LanneTro;

import java.security.PrivateKey;

/**
 * Subclasses supply key bytes and curve parameters; the algorithm name is always EdDSA.
 */
abstract class EdDsaPrivateKey4 implements PrivateKey {
    public abstract byte[] getKeyBytes();

    public abstract EdCurveParameterSpec getParameters();

    public String getAlgorithm() {
        return "EdDSA";
    }

    public String getFormat() {
        return "";
    }
}
