package LanneTro;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * A DSA key: the domain parameters p, q and g, the public value y and, for a private key, the
 * private value x. keyType 2 marks it; the subclass reads the values and then builds the keys.
 */
abstract class DsaKeyPair extends CryptoKey
{
	protected BigInteger p = null;
	protected BigInteger q = null;
	protected BigInteger g = null;
	protected BigInteger y = null;
	protected BigInteger x = null;

	protected DsaKeyPair()
	{
		keyType = 2;
	}

	/**
	 * Builds the keys from the values read, through the named provider when one is given. p, q and
	 * g are all required; at least one of y or x must be present, and y is derived as g^x mod p
	 * when only x is known.
	 */
	protected void loadKeys(String provider) throws DriverException
	{
		if (p == null || q == null || g == null)
			throw new DriverException(280, "DSA key data is missing one or more parameters.");
		if (y == null && x == null)
			throw new DriverException(280, "DSA key data contained no public or private values.");
		if (y == null)
			y = g.modPow(x, p);

		try
		{
			KeyFactory factory = getKeyFactory("DSA", provider);
			publicKey = factory.generatePublic(new DSAPublicKeySpec(y, p, q, g));
			if (x != null)
				privateKey = factory.generatePrivate(new DSAPrivateKeySpec(x, p, q, g));
		}
		catch (Exception e)
		{
			throw new DriverException(280, "Could not validate DSA key data.");
		}
		keySize = p.bitLength();
	}

	protected void applyPassword(String provider) throws DriverException { loadKeys(provider); }

	protected void setPassword(String provider) throws DriverException { loadKeys(provider); }
}
