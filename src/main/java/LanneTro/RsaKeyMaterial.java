/*
 * Holds RSA key components and turns them into JCA public and private keys through a KeyFactory
 * for the named provider. Subclasses fill the BigInteger fields and then call loadKey, which needs
 * a modulus plus at least one exponent. The private key is built in CRT form when the public
 * exponent and both primes are known, and otherwise from the modulus and private exponent alone.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

abstract class RsaKeyMaterial extends AsymmetricKey
{
	protected BigInteger modulus = null;
	protected BigInteger publicExponent = null;
	protected BigInteger privateExponent = null;
	protected BigInteger prime1 = null;
	protected BigInteger prime2 = null;
	protected BigInteger exponent1 = null;
	protected BigInteger exponent2 = null;
	protected BigInteger coefficient = null;

	protected RsaKeyMaterial()
	{
		// keyType 1 marks RSA; getKeySize reports the modulus bit length.
		keyType = 1;
	}

	protected void loadKey(String s) throws SshException
	{
		if (modulus == null)
			throw new SshException(280,
					"RSA key data contained no modulus.");

		if (publicExponent == null && privateExponent == null)
			throw new SshException(280,
					"RSA key data contained no public or private values.");

		try
		{
			KeyFactory fa = getKeyFactory("RSA", s);
			if (publicExponent != null)
			{
				PublicKey pub = fa.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
				publicKey = pub;
			}
			if (privateExponent != null)
			{
				if (publicExponent == null || prime1 == null || prime2 == null)
				{
					PrivateKey priv = fa.generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
					privateKey = priv;
				}
				else
				{
					// Missing CRT values are derived as dP = d mod (p-1), dQ = d mod (q-1) and
					// qInv = q^-1 mod p; e.g. p=61, q=53, d=2753 give dP=53, dQ=49, qInv=38.
					if (exponent1 == null)
						exponent1 = privateExponent.mod(prime1.subtract(BigInteger.ONE));
					if (exponent2 == null)
						exponent2 = privateExponent.mod(prime2.subtract(BigInteger.ONE));
					if (coefficient == null)
						coefficient = prime2.modInverse(prime1);

					PrivateKey priv = fa.generatePrivate(new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
							prime1, prime2, exponent1, exponent2, coefficient));
					privateKey = priv;
				}
			}
		}
		catch (Exception ex)
		{
			// Any factory or spec failure becomes the same generic error, so the underlying cause
			// is not passed on.
			throw new SshException(280, "Could not validate RSA key data.");
		}
	}

	@Override
	public int getKeySize()
	{
		return modulus != null ? modulus.bitLength() : 0;
	}
}
