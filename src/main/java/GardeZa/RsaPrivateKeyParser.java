package GardeZa;

import java.math.BigInteger;

// Reads an RSA key from its ASN.1 encoding.
class RsaPrivateKeyParser extends RsaKeyData {
	public RsaPrivateKeyParser(byte[] keyValue, String pwd) {
		DerBuffer rd = new DerBuffer(keyValue);

		byte[] value;
		try {
			rd.truncateToValue();
			value = rd.readValueBytes();
		} catch (Exception ex) {
			throw new ProtocolException(280,
					"Error decoding key: password was incorrect.");
		}

		// skip the algorithm identifier and read the next value
		if ((rd.getTag() & 0x10) == 16) {
			DerBuffer prd = new DerBuffer(value);
			prd.readOidString();
			prd.readNull();
			value = rd.readValueBytes();
		}

		// strip the leading byte and read the inner value
		if ((rd.getTag() & 3) == 3) {
			byte alg = value[0];
			rd = new DerBuffer(
					StringUtil4.copyRange(value, 1, value.length - 1));
			rd.truncateToValue();
			value = rd.readValueBytes();
		}

		// must be integer
		if ((rd.getTag() & 2) != 2) {
			throw new ProtocolException(280, "Unknown ASN.1 format for RSA key.");
		}

		try {
			// got the key values
			modulus = new BigInteger(1, value);
			publicExponent = new BigInteger(1, rd.readValueBytes());
		} catch (Exception ex) {
			throw new ProtocolException(280,
					"Error decoding key: password was incorrect.");
		}

		// apply the password
		buildKeys(pwd);
	}

}
