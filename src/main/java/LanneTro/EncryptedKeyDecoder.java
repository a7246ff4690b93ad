package LanneTro;

import java.math.BigInteger;

class EncryptedKeyDecoder extends EcKeyBase2
{
	public EncryptedKeyDecoder(byte [] encoded, String securityProvider)
	{
		String oid = null;
		PacketBuffer3 buffer = null;
		try
		{
			// Pass once to read the data from the string into the fields.
			buffer = new PacketBuffer3(encoded);
			// Two leading size integers are read and discarded before the curve name.
			buffer.readInt();
			buffer.readInt(); // Size values.
			oid = curveNameToOid(buffer.readString());
		}
		catch (Exception ignore) // error check.
		{
			// Every parse failure reports the same message.
			throw new EncodingException2(280, "Error decoding key: password was incorrect.");
		}

		curveParams = lookupCurve(oid);

		try
		{
			// Signum 1 reads the bytes as unsigned, so a leading high bit cannot make the scalar
			// negative.
			privateValue = new BigInteger(1, buffer.readBitmap());
		}
		catch (Exception ignore) // error check.
		{
			throw new EncodingException2(280, "Error decoding key: password was incorrect.");
		}

		initKey(securityProvider);
	}
}
