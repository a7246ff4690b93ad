package LanneTro;

import java.math.BigInteger;

/**
 * Reads p, q, g and y in that order from data and x from salt; any read failure is reported as
 * error 280.
 */
class PasswordProtectedKey extends BaseKey
{
	public PasswordProtectedKey(PacketBuffer data, PacketBuffer salt, String password)
	{
		try
		{
			p = new BigInteger(1, data.readBytes());
			q = new BigInteger(1, data.readBytes());
			g = new BigInteger(1, data.readBytes());
			y = new BigInteger(1, data.readBytes());
			x = new BigInteger(1, salt.readBytes());
		}
		catch (Exception ex)
		{
			throw new PacketException(280, "Error decoding key: password was incorrect.");
		}
		setPassword(password);
	}
}
