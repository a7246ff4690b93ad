/*
 * Builds an elliptic-curve private key from encoded data. It skips two leading elements, maps the
 * curve name to its OID, reads the private value and derives the keys with the password.
 */
package LanneTro;

import java.math.BigInteger;

class EncryptedPrivateKey extends EccKeyData {

	public EncryptedPrivateKey(
		byte[] data,
		String pw
	) {

		String oid = null;
		WireStream bi = null;

		try {

			bi = new WireStream(data);
			bi.skipElement();
			bi.skipElement();

			oid = curveNameToOid(bi.readString());

		} catch (Exception ex) {
			throw new ServiceException(280, "Error decoding key: password was incorrect.");
		}

		curveSpec = getNamedCurveSpec(oid);

		try {
			// Sign 1 reads the bytes as a non-negative magnitude, so a high leading bit does not
			// make the value negative.
			privateValue = new BigInteger(1, bi.readBytes());
		} catch (Exception ex) {
			throw new ServiceException(280, "Error decoding key: password was incorrect.");
		}

		generateKeys(pw);

	}

}
