/*
 * Base for EdDSA public keys, naming the algorithm and an empty format; subclasses supply the key
 * bytes and the curve data.
 */
package LanneTro;

import java.security.PublicKey;

abstract class EdDsaPublicKey6
        implements PublicKey
{
    public String getAlgorithm()
    {
        return "EdDSA";
    }

    public String getFormat()
    {
        return "";
    }

    public abstract byte[] getKeyBytes();

    public abstract EdDsaCurveSpec getPoint();
}
