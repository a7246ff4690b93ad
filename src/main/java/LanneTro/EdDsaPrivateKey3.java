/*
 * Leaves the curve and key bytes to subclasses, reporting algorithm EdDSA and an empty format
 * string.
 */
package LanneTro;

import java.security.PrivateKey;

abstract class EdDsaPrivateKey3 implements PrivateKey
{
    public abstract EdDsaParameterSpec getCurve( );

    public abstract byte [] getKeyBytes( );

    @Override
    public String getAlgorithm( ) {

        return "EdDSA";
    }

    @Override
    public String getFormat( ) {

        return "";
    }
}
