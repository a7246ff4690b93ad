package LanneTro;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * Represents an elliptic curve (EC) private key.
 */
class EcPrivateKeyImpl implements ECPrivateKey {

    protected BigInteger s = null;
    private ECParameterSpec params;
    private String curveName;

    /**
     * Creates a new Private key.
     *
     * @param s      Private value.
     * @param params Curve parameters for the key.
     * @param name   Name of curve.
     */
    public EcPrivateKeyImpl(BigInteger s, ECParameterSpec params, String name) {
        this.s = s;
        this.params = params;
        this.curveName = name;
    }

    /**
     * Retrieves the private value.
     *
     * @return The private value is an integer between 1 and n-1, where "n" is
     * the order of the (cyclic) group underlying this elliptic curve.
     */
    public BigInteger getS() {
        return s;
    }

    @Override
    public String getAlgorithm() {
        // Reports "ECC" as the algorithm name and an empty format string.
        return "ECC";
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public byte[] getEncoded() {
        // toByteArray gives the two's-complement big-endian form, which may carry a leading zero
        // byte when the top bit is set.
        byte[] temp = s.toByteArray();
        EcPublicKeyInfo3 enc = new EcPublicKeyInfo3();
        // The curve name and raw private value together form the encoded key.
        enc.curveOid = this.curveName;
        enc.publicPoint = temp;
        return enc.getContent();
    }

    /**
     * Returns the associated parameter set.
     *
     * @return The associated parameter set.
     */
    public ECParameterSpec getParams() {
        return params;
    }

}
