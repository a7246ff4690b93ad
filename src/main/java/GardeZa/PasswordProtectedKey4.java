package GardeZa;

import java.math.BigInteger;

/**
 * Key type processor.
 *
 */
class PasswordProtectedKey4 extends PasswordKeyBase
{
	public PasswordProtectedKey4(PacketBuffer3 pkt, String strPassword)
	{
		try
		{
			secondaryValue = new BigInteger(1, pkt.readBytes());
			primaryValue = new BigInteger(1, pkt.readBytes());
		}
		catch (Exception e)
		{
			throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
		}
		applyPassword(strPassword);
	}
}
