/*
 * Reads p, q, g and y from data and x from salt as length-prefixed unsigned integers, then sets
 * the password; any failure while reading becomes error 280.
 */
package LanneTro;

import java.math.BigInteger;

class PasswordProtectedKey extends DsaKeyPair
{
	public PasswordProtectedKey(PacketBuffer data, PacketBuffer salt, String password)
	{
		try
		{
			p = new BigInteger(1, data.readLengthPrefixedBytes());
			q = new BigInteger(1, data.readLengthPrefixedBytes());
			g = new BigInteger(1, data.readLengthPrefixedBytes());
			y = new BigInteger(1, data.readLengthPrefixedBytes());
			x = new BigInteger(1, salt.readLengthPrefixedBytes());
		}
		catch (Exception ex)
		{
			throw new PacketException(280, "Error decoding key: password was incorrect.");
		}
		setPassword(password);
	}
}
