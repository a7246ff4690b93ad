package GardeZa;

import java.security.PublicKey;

/**
* Base class for an Edwards curve public key.
*/
abstract class EdDsaPublicKey
    implements PublicKey
{
    /**
    * Return the Edwards curve this key is associated with.
    *
    * @return the underlying Edwards curve for this key.
    */
    public abstract EdDSAParameterSpec getParameters();

    /**
    * Return the raw key this Edwards public key contains.
    *
    * @return a byte array containing the raw key.
    */
    public abstract byte[] getRawKey();

    /**
    * Return the primitive algorithm string (EdDSA).
    *
    * @return EdDSA
    */
    public String getAlgorithm()
    {
        return "EdDSA";
    }

    public String getFormat()
    {
        return "";
    }
}
