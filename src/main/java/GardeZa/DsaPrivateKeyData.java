package GardeZa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * Base for DSA key holders: a subclass reads p, q, g and the public value y and/or the private
 * value x, then builds the key pair from them.
 */
abstract class DsaPrivateKeyData extends AsymmetricKeyHolder
{
	protected BigInteger p = null;
	protected BigInteger q = null;
	protected BigInteger g = null;
	protected BigInteger y = null;
	protected BigInteger x = null;
	protected BigInteger version = null;

	protected DsaPrivateKeyData()
	{
		// Key type 2 marks a DSA key.
		keySize = 2;
	}

	/**
	 * Builds the key pair with the key factory of the named provider (default when empty).
	 * p, q and g are required, plus at least one of y or x.
	 */
	protected void setPassphrase(String provider) throws ProtocolException
	{
		if (p == null || q == null || g == null) {
			throw new ProtocolException(280, "DSA key data is missing one or more parameters.");
		}
		if (y == null && x == null) {
			throw new ProtocolException(280, "DSA key data contained no public or private values.");
		}
		// When only the private x is known, the public value is derived as y = g^x mod p.
		if (y == null) {
			y = g.modPow(x, p);
		}
		try {
			KeyFactory factory = createKeyFactory("DSA", provider);
			publicKey = factory.generatePublic(new DSAPublicKeySpec(y, p, q, g));
			if (x != null) {
				privateKey = factory.generatePrivate(new DSAPrivateKeySpec(x, p, q, g));
			}
		} catch (Exception e) {
			throw new ProtocolException(280, "Could not validate DSA key data.");
		}
	}

	protected void setPass(String provider) throws ProtocolException { setPassphrase(provider); }

	protected void init(String provider) throws ProtocolException { setPassphrase(provider); }

	protected void initKey(String provider) throws ProtocolException { setPassphrase(provider); }

	/** The bit length of p, or 0 before p is set. */
	@Override
	public int getVariant()
	{
		return (p == null) ? 0 : p.bitLength();
	}
}
