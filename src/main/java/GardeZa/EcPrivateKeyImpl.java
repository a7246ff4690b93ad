/*
 * Holds an elliptic-curve private scalar together with its curve parameters and curve OID, and
 * exposes them through the standard ECPrivateKey interface.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

class EcPrivateKeyImpl implements ECPrivateKey {

	protected BigInteger
			secretScalar = null;

	private String curveOid;
	private ECParameterSpec curveParams;

	public EcPrivateKeyImpl(
			BigInteger secretScalar,
			ECParameterSpec curveParams,
			String oid) {
		this.secretScalar = secretScalar;

		this.curveParams = curveParams;
		this.curveOid = oid;
	}

	public BigInteger getS() {
		return this.secretScalar;
	}

	public String getAlgorithm() {
		return "ECC";
	}

	public String getFormat() {
		return "";
	}

	public byte[] getEncoded() {

		// toByteArray gives the big-endian two's-complement form, so a scalar whose top bit is set
		// gains a leading zero byte; those raw bytes are stored as the wrapper's key field beside
		// the curve OID, and the wrapper's content is returned.
		byte[] s = this.secretScalar
				.toByteArray();

		EcPublicKeyInfo3 spki = new EcPublicKeyInfo3();
		spki.curveName = this.curveOid;
		spki.publicKey = s;

		return spki.getContent();
	}

	public ECParameterSpec getParams() {
		return this.curveParams;
	}

}
