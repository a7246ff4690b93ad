/*
 * Wraps an elliptic-curve private scalar with its parameter spec and curve identifier behind the
 * standard ECPrivateKey interface.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

class EccPrivateKey implements ECPrivateKey {

	protected BigInteger secret = null;
	private ECParameterSpec params;
	private String curveName;

	public EccPrivateKey(BigInteger privateValue, ECParameterSpec params, String oid) {
		this.secret = privateValue;
		this.params = params;
		this.curveName = oid;
	}

	public BigInteger getS() {
		return secret;
	}

	public String getAlgorithm() {
		return "ECC";
	}

	public String getFormat() {
		return "";
	}

	public byte[] getEncoded() {
		// toByteArray gives big-endian two's complement, so a scalar with its top bit set gains a
		// leading zero byte; these bytes fill the publicKey field next to the curve name.
		byte[] d = secret.toByteArray();

		EcPublicKeyInfo3 obj = new EcPublicKeyInfo3();
		obj.curveName = this.curveName;
		obj.publicKey = d;

		return obj.getContent();
	}

	public ECParameterSpec getParams() {
		return params;
	}
}
