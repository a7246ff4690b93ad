/*
 * Decodes a BER-encoded DSA key into the inherited p2, q, g and y fields and then builds the key
 * with the given password. It accepts either a flat run of integers or a form whose first element
 * is a sequence holding an algorithm OID and the p, q, g parameters.
 */
package GardeZa;

import java.math.BigInteger;

class DsaPrivateKey2 extends DsaKeyBase2
{

	DsaPrivateKey2(byte[] encoded, String password)
	{
		try
		{
			BerBuffer b = new BerBuffer(encoded);
			byte[] value = null;
			BerBuffer inner = b;

			try
			{
				// Failure to even open the outer value is reported as a wrong password with code
				// 280.
				b.trimToValue();
				value = b.readContentBytes();
			}
			catch (Exception ex)
			{
				throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
			}

			if ((b.getTagByte() & 0x10) == 0x10)
			{
				// structured form: skip the algorithm identifier and read the parameter sequence
				BerBuffer structured = new BerBuffer(value);
				structured.readOidString();
				inner = new BerBuffer(structured.readContentBytes());

				value = inner.readContentBytes();
			}

			// The tag checks test single bits rather than whole tags, so any tag with the 0x02 bit
			// set is read as an integer.
			if ((inner.getTagByte() & 0x02) != 0x02)
			{
				throw new ErrorUtil(280, "Unknown ASN.1 format for DSA key.");
			}

			// Values are read unsigned (signum 1), so a set high bit does not make them negative.
			p2 = new BigInteger(1, value);

			q = new BigInteger(1, inner.readContentBytes());
			g = new BigInteger(1, inner.readContentBytes());

			value = b.readContentBytes();

			if ((b.getTagByte() & 3) == 3)
			{
				// bit string: skip the leading unused-bits byte
				byte pad = value[0];
				b = new BerBuffer(ByteUtil.copyRange(value, 1, value.length - 1));
				value = b.readContentBytes();
			}

			if ((b.getTagByte() & 2) != 2)
			{
				throw new ErrorUtil(280, "Unknown ASN.1 format for DSA key.");
			}

			this.y = new BigInteger(1, value);
		}
		catch (Exception ex)
		{
			// Any Exception raised while reading the parts ends in the same code-280 error.
			throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
		}

		// buildKey runs only after every part has decoded.
		buildKey(password);
	}}
