package LanneTro;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA key: the modulus and public exponent and, for a private key, the private exponent and the
 * CRT values. keyType 1 marks it; the subclass reads the values and then builds the keys.
 */
abstract class RsaKeyData extends CryptoKey
{
	protected BigInteger modulus = null;
	protected BigInteger publicExponent = null;
	protected BigInteger privateExponent = null;
	protected BigInteger primeP = null;
	protected BigInteger primeQ = null;
	protected BigInteger crtCoefficient = null;

	protected RsaKeyData()
	{
		keyType = 1;
	}

	/**
	 * Builds the keys from the values read, through the named provider when one is given. The
	 * modulus and at least one exponent are required; a CRT private key is built only when e, p and
	 * q are all known, its exponents derived as d mod (p-1) and d mod (q-1), and a missing
	 * coefficient as q^-1 mod p.
	 */
	protected void loadKeys(String provider) throws DriverException
	{
		if (modulus == null)
			throw new DriverException(280, "RSA key data contained no modulus.");
		if (publicExponent == null && privateExponent == null)
			throw new DriverException(280, "RSA key data contained no public or private values.");

		try
		{
			KeyFactory factory = getKeyFactory("RSA", provider);
			if (publicExponent != null)
				publicKey = factory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
			if (privateExponent != null)
			{
				if (publicExponent != null && primeP != null && primeQ != null)
				{
					BigInteger exponentP = privateExponent.mod(primeP.subtract(BigInteger.ONE));
					BigInteger exponentQ = privateExponent.mod(primeQ.subtract(BigInteger.ONE));
					if (crtCoefficient == null)
						crtCoefficient = primeQ.modInverse(primeP);
					privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(modulus, publicExponent,
							privateExponent, primeP, primeQ, exponentP, exponentQ, crtCoefficient));
				}
				else
					privateKey = factory.generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
			}
		}
		catch (Exception e)
		{
			throw new DriverException(280, "Could not validate RSA key data.");
		}
		keySize = modulus.bitLength();
	}
}
