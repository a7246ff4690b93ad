/*
 * WideDigest512 set up under the name "SHA512", optionally given initial bytes.
 */
package GardeZa;

public class Sha512Hash
		extends WideDigest512
	{
	public Sha512Hash()
			throws ConfigException
		{ this(null); }

	public Sha512Hash(byte[] text)
			throws ConfigException
		{ super("SHA512", text); }
	}
