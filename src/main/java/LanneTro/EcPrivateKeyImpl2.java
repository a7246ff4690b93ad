/*
 * Holds an elliptic-curve private value together with its domain parameters and curve name,
 * exposed through the ECPrivateKey interface.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

class EcPrivateKeyImpl2 implements ECPrivateKey
{
    protected BigInteger s = null;
    private ECParameterSpec params;
    private String curveName;
    
    public EcPrivateKeyImpl2(BigInteger s, ECParameterSpec params, String curveName)
    {
        this.s = s;
        this.params = params;
        this.curveName = curveName;
    }
    
    public BigInteger getS()
    {
        return s;
    }

    public String getAlgorithm()
    {
        return "ECC";
    }

    public String getFormat()
    {
        return "";
    }

    /**
     * Encodes through EcSubjectPublicKeyInfo, with curveName as the curve OID and the
     * two's-complement bytes of s. Those bytes gain a leading zero byte when the top bit is set.
     */
    public byte[] getEncoded()
    {
        byte[] ret;
        ret = s.toByteArray();
        EcSubjectPublicKeyInfo pk = new EcSubjectPublicKeyInfo();
        pk.curveOid = curveName;
        pk.publicKey = ret;
        return pk.encode();
    }

    public ECParameterSpec getParams()
    {
        return params;
    }

}
