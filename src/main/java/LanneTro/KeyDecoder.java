/*
 * Reads a key blob as a leading int followed by six unsigned big integers stored as modulus,
 * exponents, coefficient and primes, then calls buildKeys with the salt.
 */
package LanneTro;

import java.math.BigInteger;

class KeyDecoder
	extends RsaKeyData2
{
	public KeyDecoder(byte[] bytes, String salt)
	{
		try
		{
			final PacketBuffer3 buffer3 = new PacketBuffer3(bytes);
			buffer3.readInt();
			
			this.modulus = new BigInteger(1, buffer3.readBitmap());
			publicExponent = new BigInteger(1, buffer3.readBitmap());
			privateExponent = new BigInteger(1, buffer3.readBitmap());
			coefficient = new BigInteger(1, buffer3.readBitmap());
			prime1 = new BigInteger(1, buffer3.readBitmap());
			prime2 = new BigInteger(1, buffer3.readBitmap());
		}
		catch(Exception e)
		{
			// Any read failure becomes ConfigException 280.
			throw new ConfigException(280, "Error decoding key: password was incorrect.");
		}
	
		buildKeys(salt);
	}
	
}
