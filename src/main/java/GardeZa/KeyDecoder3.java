/*
 * Builds DSA private-key data from the raw byte arrays in DsaParams, then stores the passphrase.
 */
package GardeZa;

import java.math.BigInteger;

class KeyDecoder3 extends DsaPrivateKeyData {
	public KeyDecoder3(DsaParams dsaKeys, String passphrase) {
		try {
			// Each component is read as an unsigned big-endian magnitude, and a null or empty
			// array leaves that component unset.
			if (dsaKeys.p != null && dsaKeys.p.length > 0)
				p = new BigInteger(1, dsaKeys.p);
			if (dsaKeys.q != null && dsaKeys.q.length > 0)
				q = new BigInteger(1, dsaKeys.q);
			if (dsaKeys.g != null && dsaKeys.g.length > 0)
				g = new BigInteger(1, dsaKeys.g);
			if (dsaKeys.y != null && dsaKeys.y.length > 0)
				this.y = new BigInteger(1, dsaKeys.y);
			if (dsaKeys.x != null && dsaKeys.x.length > 0)
				x = new BigInteger(1, dsaKeys.x);
		} catch (Exception ex) {
			// Any failure while converting is reported as a wrong password, with code 280.
			throw new ProtocolException(280, "Error decoding key: password was incorrect.");
		}

		setPassphrase(passphrase);
	}
}
