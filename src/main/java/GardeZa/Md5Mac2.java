/*
 * Computes an HMAC with MD5. The constructor obtains the digest, turning a missing algorithm into
 * ProtocolException, and prepares the key once with normalizeKey; computeMac then reuses both for
 * each message.
 */
package GardeZa;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5Mac2
extends HmacUtil
{
	Md5Mac2(byte[] keyBytes)
	throws ProtocolException
	{
		try
		{
			this.digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ProtocolException(e);
		}
		this.key = normalizeKey(this.digest, keyBytes);
	}
	
	public byte[] computeMac(byte[] data)
	{
		return hmac(this.digest, this.key, data);
	}
	
	byte[] key;
	MessageDigest digest;
}
