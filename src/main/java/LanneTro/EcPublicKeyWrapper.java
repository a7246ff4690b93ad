/*
 * Presents a stored elliptic-curve point, its domain parameters and a curve name as a standard
 * ECPublicKey. getW and getParams return the stored objects. getEncoded builds its bytes on each
 * call from the curve name and the point's affine coordinates.
 */
package LanneTro;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
*Helps to wrap information about the public key.
*
*/
class EcPublicKeyWrapper implements ECPublicKey
{

    private ECPoint point;
    private ECParameterSpec params;
    private String curveName;

    public EcPublicKeyWrapper(ECPoint point, ECParameterSpec params, String curveName)
    {
        this.point = point;
        this.params = params;
        this.curveName = curveName;
    }

    /* inherit */
    public ECPoint getW()
    {
        return point;
    }
    /* inherit */
    public String getAlgorithm()
    {
        return "ECC";
    }

    /* inherit */
    public String getFormat()
    {
        return "";
    }

    /* inherit */
    public byte[] getEncoded()
    {
        // The curve name is turned into an index for Command.encodePoint. The encoded point and
        // the curve name are then serialized by EcPublicKeyInfo2.
        int curveIndex = Command.curveIndex(curveName);
        byte[] encodedPoint = Command.encodePoint(point.getAffineX().toByteArray(), point.getAffineY().toByteArray(), curveIndex);
        EcPublicKeyInfo2 ecKeyInfo = new EcPublicKeyInfo2();
        ecKeyInfo.algorithmParams = this.curveName;
        ecKeyInfo.publicKeyBytes = encodedPoint;
        return ecKeyInfo.encode();
    }
    /*inherit*/
    public ECParameterSpec getParams()
    {
        return params;
    }
}
