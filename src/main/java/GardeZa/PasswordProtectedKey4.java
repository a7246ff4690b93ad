/*
 * Reads an RSA public exponent and then a modulus from the packet; any read failure is reported as
 * a wrong password, before buildKeys runs.
 */
package GardeZa;

import java.math.BigInteger;

/**
 * Key type processor.
 *
 */
class PasswordProtectedKey4 extends RsaKeyData
{
	public PasswordProtectedKey4(AbstractByteBuffer pkt, String strPassword)
	{
		try
		{
			publicExponent = new BigInteger(1, pkt.readBytes());
			modulus = new BigInteger(1, pkt.readBytes());
		}
		catch (Exception e)
		{
			throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
		}
		buildKeys(strPassword);
	}
}
