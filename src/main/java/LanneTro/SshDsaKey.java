package LanneTro;

import java.math.BigInteger;

/**
 * DSA public key of an SSH public key blob: p, q, g and y, read in that order after the
 * "ssh-dss" name.
 */
class SshDsaKey extends DsaKeyPair
{
	public SshDsaKey(PacketBuffer reader, String password)
	{
		try
		{
			p = new BigInteger(1, reader.readLengthPrefixedBytes());
			q = new BigInteger(1, reader.readLengthPrefixedBytes());
			g = new BigInteger(1, reader.readLengthPrefixedBytes());
			y = new BigInteger(1, reader.readLengthPrefixedBytes());
		}
		catch (Exception ex)
		{
			// Any read failure is reported as a wrong password.
			throw new PacketException(280, "Error decoding key: password was incorrect.");
		}
		loadKeys(password);
	}
}
