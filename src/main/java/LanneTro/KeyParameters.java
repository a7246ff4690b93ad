/*
 * Reads six unsigned big integers in a fixed order into inherited fields, two from pub and then
 * four from priv, and then calls loadKey with the password.
 */
package LanneTro;

import java.math.BigInteger;

class KeyParameters extends KeyAgreementBase {
	public KeyParameters(ByteWriter2 pub, ByteWriter2 priv,
			String passwordString) {
		try {
			publicExponent = new BigInteger(1, pub.readBytes());
			this.modulus = new BigInteger(1, pub.readBytes());
			this.privateExponent = new BigInteger(1, priv.readBytes());
			this.prime1 = new BigInteger(1, priv.readBytes());
			this.prime2 = new BigInteger(1, priv.readBytes());
			this.coefficient = new BigInteger(1, priv.readBytes());
		} catch (Exception e) {
			// Any read failure, such as a short buffer, is reported as a wrong password.
			throw new Asn1Exception(
					280,
					"Error decoding key: password was incorrect.");
		}
		loadKey(passwordString);
	}
}
