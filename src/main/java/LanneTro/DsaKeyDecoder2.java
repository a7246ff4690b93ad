/*
 * Reads DSA domain parameters and key values from an ASN.1 byte stream, then hands setup to
 * buildKeys. stream2 starts as the same reader as stream, so reads advance one shared position
 * until stream2 is re-pointed at a wrapped parameter sequence.
 */
package LanneTro;

import java.math.BigInteger;

class DsaKeyDecoder2 extends DsaKey {
	/**
	 * Decodes a DSA key from its ASN.1 encoding.
	 * @param keyData The serialized key.
	 * @param helper Value passed on to the key setup.
	 */
	DsaKeyDecoder2(byte[] keyData, String helper) {
		try
		{
			// Any Exception thrown inside this outer try surfaces as the same code-280 message, so
			// format and read errors look alike to callers.
			FieldWriter stream = new FieldWriter(keyData);
			FieldWriter stream2 = stream;
			try
			{
				stream2.truncateToElement();
				// Reads and discards the leading integer before the parameters.
				stream2.readInteger();
			}
			catch (Exception ex)
			{
				throw new ServiceException(280, "Error decoding key: password was incorrect.");
			}
			byte[] version = stream2.readValue();
			// Bit 0x10 is set in the SEQUENCE tag 0x30. When it is set, the value holds an OID
			// followed by a nested p, q, g sequence, which stream2 then reads.
			if ((stream2.getLastTag() & 16) == 16) // It's a sequence...
			{
				FieldWriter wrapper = new FieldWriter(version);
				wrapper.readOidString();
				stream2 = new FieldWriter(wrapper.readValue());
				version = stream2.readValue();
			}

			// Tests only bit 0x02: INTEGER (0x02) passes, while SEQUENCE (0x30) fails.
			if ((stream2.getLastTag() & 2) != 2)
				throw new ServiceException(280, "Unknown ASN.1 format for DSA key.");
			prime = new BigInteger(1, version);
			version = stream2.readValue();
			subprime = new BigInteger(1, version);
			version = stream2.readValue();
			generator = new BigInteger(1, version);
			// Reads from the outer stream again, after the parameters. An OCTET STRING (bit 0x04)
			// is unwrapped to its inner integer.
			version = stream.readValue();
			if ((stream.getLastTag() & 4) == 4)
			{
				stream = new FieldWriter(version);
				version = stream.readValue();
			}

			if ((stream.getLastTag() & 2) != 2)
				throw new ServiceException(280, "Unknown ASN.1 format for DSA key.");
			// With two integers left, the first is the public key and the second the private key;
			// with one left, only privateKey is set.
			if (stream.hasMoreElements()) // another value follows
			{
				publicKey = new BigInteger(1, version);
				version = stream.readValue();

				if ((stream.getLastTag() & 2) != 2)
					throw new ServiceException(280, "Unknown ASN.1 format for DSA key.");
			}
			privateKey = new BigInteger(1, version);
		}
		catch (Exception ex)
		{
			throw new ServiceException(280, "Error decoding key: password was incorrect.");
		}
		// Runs after the try, so failures inside buildKeys are not rewrapped as the password
		// message.
		buildKeys(helper);
	}
}
