/*
 * Wraps an elliptic-curve point, its parameter spec and a curve name as a java.security
 * ECPublicKey. getEncoded builds the encoding anew on each call from the curve name and the point,
 * while the other getters return the stored values.
 */
package LanneTro;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

class EcPublicKeyImpl2 implements ECPublicKey {

	private ECPoint point;
	private ECParameterSpec params;
	private String curveName;

	public EcPublicKeyImpl2(ECPoint point, ECParameterSpec params, String curveName) {
		this.point = point;
		this.params = params;
		this.curveName = curveName;
	}

	public ECPoint getW() {
		return this.point;
	}

	public String getAlgorithm() {
		return "ECC";
	}

	public String getFormat() {
		return "";
	}

	public byte[] getEncoded() {
		// Builds the encoded public key manually from the curve and point.

		int ecCurve = EcKeyBase2.curveIndex(this.curveName);

		// BigInteger.toByteArray gives minimal big-endian two's-complement bytes, so a coordinate
		// with its top bit set carries an extra leading zero byte.
		byte[] encodedPoint = EcKeyBase2.encodePoint(point.getAffineX().toByteArray(),
				point.getAffineY().toByteArray(), ecCurve);

		EcPublicKeyInfo node = new EcPublicKeyInfo();

		node.curveOid = this.curveName;
		node.publicKey = encodedPoint;

		return node.encode();
	}

	public ECParameterSpec getParams() {
		return this.params;
	}

}
