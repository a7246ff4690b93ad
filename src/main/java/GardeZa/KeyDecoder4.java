package GardeZa;

import java.math.BigInteger;

class KeyDecoder4 extends DsaKeyBase
{
	/**
	 * Reads four values from keys and one from passwordKey, each as a positive length-prefixed
	 * integer. Any read failure is reported as a wrong password.
	 */
	public KeyDecoder4(PacketBuffer keys, PacketBuffer passwordKey, String key)
	{
		try
		{
			q1 = new BigInteger(1, keys.readLengthPrefixed());
			q2 = new BigInteger(1, keys.readLengthPrefixed());
			q3 = new BigInteger(1, keys.readLengthPrefixed());
			q4 = new BigInteger(1, keys.readLengthPrefixed());
			p = new BigInteger(1, passwordKey.readLengthPrefixed());
		}
		catch (Exception ex)
		{
			throw new ApiException(280, "Error decoding key: password was incorrect.");
		}

		setComment(key);
	}
}
