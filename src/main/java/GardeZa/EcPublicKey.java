/*
 * Immutable ECPublicKey holding a point, its parameters and a curve name, which getEncoded treats
 * as the curve OID.
 */
package GardeZa;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

class EcPublicKey implements ECPublicKey {
    private ECPoint point;
    private ECParameterSpec params;
    private String curveName;

    public EcPublicKey( ECPoint point, ECParameterSpec params, String curveName) {
        this.point = point;
        this.params = params;
        this.curveName = curveName;
    }

    public ECPoint getW() {return this.point;}

    public String getAlgorithm() {return "ECC";}

    public String getFormat() {return "";}

    /**
     * Turns the curve name into an ID and packs the affine X and Y, as two's-complement big-endian
     * bytes from toByteArray, into an uncompressed point. It then wraps that point with the OID in
     * an EcAlgorithmIdentifier.
     */
    public byte[] getEncoded() {
        int curveId = EcKeyMaterial.oidToCurveId(this.curveName);
        byte[] encodedPoint = EcKeyMaterial.encodeUncompressedPoint(this.point.getAffineX().toByteArray(), this.point.getAffineY().toByteArray(), curveId);
        EcAlgorithmIdentifier identifier = new EcAlgorithmIdentifier();
        identifier.curveOid = this.curveName;
        identifier.publicKeyBits = encodedPoint;
        return identifier.getEncoded();
    }

    public ECParameterSpec getParams() {
        return this.params;
    }
}
