package LanneTro;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * EC private key holding the scalar S, the domain parameters and a curve name.
 */
class EcPrivateKey6 implements ECPrivateKey {
    protected java.math.BigInteger scalar = null;
    private ECParameterSpec params;
    private String curveName;

    public EcPrivateKey6(BigInteger scalar, ECParameterSpec params, String curveName) {
        this.scalar = scalar;
        this.params = params;
        this.curveName = curveName;
    }

    /**
     * Returns the private value <i>S</i>.
     *
     * @return the private value <i>S</i>.
     */
    public BigInteger getS() {
        return scalar;
    }

    /**
     * Returns the algorithm name for this key.
     *
     * @return the name of the algorithm associated with this key.
     */
    public String getAlgorithm() {
        return "ECC";
    }

    /**
     * Returns the name of the encoding format of this key.
     *
     * @return an empty string.
     */
    public String getFormat() {
        // The empty format string pairs with the custom encoding that getEncoded produces.
        return "";
    }

    /**
     * Returns the private value encoded together with the curve name.
     *
     * @return the encoded key.
     */
    public byte[] getEncoded() {
        // toByteArray is signed two's complement, so a scalar with its top bit set gains a leading
        // zero byte. A 32-byte value can come out as 33 bytes.
        byte[] p8e = scalar.toByteArray();
        EcAlgorithmIdentifier algid =
                new EcAlgorithmIdentifier();

        // The curve name is stored in the OID slot and the raw scalar in the parameter slot of the
        // identifier that gets encoded.
        algid.curveOid = curveName;
        algid.curveParams = p8e;

        return algid.getEncoded();

    }

    /**
     * Returns the associated elliptic curve domain parameters.
     *
     * @return the EC parameters.
     */
    public ECParameterSpec getParams() {
        return params;
    }


}
