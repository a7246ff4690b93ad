/*
 * Decodes a DER-encoded DSA key into the inherited p, q, g and y fields, then passes the password
 * to buildKeys. The outer reader is read in a fixed order: first a parameter element, then the
 * public value. Any parsing failure becomes a ConfigException with code 280.
 */
package LanneTro;

import java.math.BigInteger;

class DsaPrivateKeyDecoder2 extends DsaKeyBase
{
	DsaPrivateKeyDecoder2(byte[] derKey, String password)
	{
		try
		{
		DerWriter3 asn = new DerWriter3(derKey);
		DerWriter3 keyNode = asn;
		int rawKeyType = 0;
		byte[] derKeyData = derKey;

		try
		{
			asn.truncateToLength();
			derKeyData = asn.readContent();
		}

		catch (Exception e)
		{
			throw new ConfigException(280, "Error decoding key: password was incorrect.");
		}

		rawKeyType = asn.getTag();

		// Tag bit 16 marks a constructed element. Its content holds an OID followed by a nested
		// node, and the first integer of that node becomes p.
		if (((rawKeyType & 16) == 16))
		{
			DerWriter3 wrappedKeyNode = new DerWriter3(derKeyData);
			wrappedKeyNode.readOid();
			DerWriter3 rawKey = new DerWriter3(wrappedKeyNode.readContent());
			keyNode = rawKey;
			derKeyData = rawKey.readContent();
		}

		rawKeyType = keyNode.getTag();

		if (((rawKeyType & 2) == 2))
		{
			this.prime = new BigInteger(1, derKeyData);
		}
		else
		{
			throw new ConfigException(280, "Unknown ASN.1 format for DSA key.");
		}

		byte[] rgbQ = keyNode.readContent();

		this.subprimeQ = new BigInteger(1, rgbQ);
		byte[] rgbG = keyNode.readContent();

		this.generator = new BigInteger(1, rgbG);
		byte[] rgbY = asn.readContent();

		rawKeyType = asn.getTag();

		// A bit-string tag wraps y. The first content byte is dropped, and the rest is parsed as
		// an inner element whose tag is then checked.
		if (((rawKeyType & 3) == 3)) //bitstring
		{
			byte unused = rgbY[0];	
			DerWriter3 bitString = new DerWriter3(StringUtil.subArray(rgbY, 1, rgbY.length - 1));
			rgbY = bitString.readContent();
			rawKeyType = bitString.getTag();
		}

		if (((rawKeyType & 2) == 2))
		{
			this.publicValue = new BigInteger(1, rgbY);
		}
		else
		{
			throw new ConfigException(280, "Unknown ASN.1 format for DSA key.");
		}
		}
		catch(Exception e)
		{
			throw new ConfigException(280,"Error decoding key: password was incorrect.");
		}

		buildKeys(password);
	}
}
