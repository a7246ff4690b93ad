/*
 * Base for Edwards-curve public keys that reports the algorithm as EdDSA and an empty format,
 * leaving parameters and encoding to subclasses.
 */
package LanneTro;

import java.security.PublicKey;

/*
 * An Edwards public key
 */
abstract class EdDsaPublicKey3 implements PublicKey {

    public abstract EdCurveParameterSpec getParams();

    public abstract byte[] getEncoded2();

    @Override
    public String getAlgorithm() {
        return "EdDSA";
    }

    @Override
    public String getFormat() {
        return ""; // not implemented
    }

}
