/*
 * Reads prime, subprime, generator and public value from the stream as unsigned big integers,
 * turns any read failure into ServiceException 280, then calls buildKeys with the password.
 */
package LanneTro;

import java.math.BigInteger;

class EncryptedDhKeyPair extends DsaKey 
{
	public EncryptedDhKeyPair(WireStream substream, String password)
	{
		try 
		{
			prime = new BigInteger(1, substream.readBytes());
			subprime = new BigInteger(1, substream.readBytes());
			generator = new BigInteger(1, substream.readBytes());
			publicKey = new BigInteger(1, substream.readBytes());
		}
		catch (Exception exception) 
		{
			throw new ServiceException(280, "Error decoding key: password was incorrect.");
		}
		
		buildKeys(password);
	}
}
