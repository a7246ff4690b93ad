/*
 * Reads DSA domain parameters and the public value from an ASN.1 structure, then calls initKeys.
 * Parameters sit either inline or inside an OID-tagged sequence. The public value sits either
 * directly after them or inside a BIT STRING.
 */
package LanneTro;

import java.math.BigInteger;

/**
 * Decodes a DSA key from its ASN.1 encoding.
 *
 */
class DsaPrivateKeyDecoder extends DsaKeyData3 {
	DsaPrivateKeyDecoder(byte[] keyData, String keyName) {
		try {
			AsnCodec stream = new AsnCodec(keyData);
			AsnCodec stream2 = stream;
			byte[] privateKeyData;
			try
			{
				stream2.trimToElement();
				privateKeyData = stream2.readContent();
			}
			catch (Exception ex)
			{
				throw new PgpException(280, "Error decoding key: password was incorrect.");
			}
			// Bit 0x10 marks a SEQUENCE. Its content holds an OID and then the parameter sequence,
			// whose first integer becomes privateKeyData.
			if ((stream2.getTag() & 16) == 16)
			{
				AsnCodec wrapper = new AsnCodec(privateKeyData);
				wrapper.readOidString();
				stream2 = new AsnCodec(wrapper.readContent());
				privateKeyData = stream2.readContent();
			}

			if ((stream2.getTag() & 2) != 2)
				throw new PgpException(280, "Unknown ASN.1 format for DSA key.");
			prime = new BigInteger(1, privateKeyData);
			privateKeyData = stream2.readContent();
			subprime = new BigInteger(1, privateKeyData);
			privateKeyData = stream2.readContent();
			generator = new BigInteger(1, privateKeyData);
			// The outer stream is read here, which also continues the inline case because stream2
			// is the same reader.
			privateKeyData = stream.readContent();
			// For a BIT STRING (0x03), the first content byte is the unused-bit count. The bytes
			// after it are parsed as a new encoding that holds the integer.
			if ((stream.getTag() & 3) == 3)
			{
				byte unusedBits = privateKeyData[0];
				stream = new AsnCodec(ByteUtils.slice(privateKeyData, 1, privateKeyData.length - 1));
				privateKeyData = stream.readContent();
			}
			if ((stream.getTag() & 2) != 2)
				throw new PgpException(280, "Unknown ASN.1 format for DSA key.");
			this.publicValue = new BigInteger(1, privateKeyData);
		}
		catch (Exception ex)
		{
			throw new PgpException(280, "Error decoding key: password was incorrect.");
		}
		// Called outside the try, so its exceptions pass through unchanged.
		initKeys(keyName);
	}
}
