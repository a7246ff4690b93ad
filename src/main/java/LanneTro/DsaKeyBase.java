/*
 * Holds DSA parameters and key values and turns them into JCA key objects. Subclasses fill in the
 * fields and then call buildKeys. buildKeys needs p, q and g, plus at least one of the public or
 * private values.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

abstract class DsaKeyBase extends AsymmetricKey
{
	protected BigInteger privateValue = null;
	protected BigInteger prime = null;
	protected BigInteger subprimeQ = null;
	protected BigInteger generator = null;
	protected BigInteger publicValue = null;

	protected DsaKeyBase()
	{
		keyType = 2;
	}

	protected void buildKeys(String provider)
	{
		if ((prime == null) || (subprimeQ == null) || (generator == null))
		{
			throw new EncodingException2(280, "DSA key data is missing one or more parameters.");
		}
		if ((publicValue == null) && (privateValue == null))
		{
			throw new EncodingException2(280, "DSA key data contained no public or private values.");
		}

		// A missing public value is derived from the private one as g^x mod p; for example, g=2,
		// x=3 and p=11 give 8.
		if (publicValue == null) publicValue = generator.modPow(privateValue, prime); //Public = base ^ private mod p

		try
		{
			KeyFactory keyFactory = getKeyFactory("DSA", provider);
			if (publicValue != null) publicKey = keyFactory.generatePublic(new DSAPublicKeySpec(publicValue, prime, subprimeQ, generator));
			if (privateValue != null) privateKey = keyFactory.generatePrivate(new DSAPrivateKeySpec(privateValue, prime, subprimeQ, generator));
		}
		catch (Exception ignore)
		{
			throw new EncodingException2(280, "Could not validate DSA key data.");
		}
	}

	@Override
	public int getKeySize()
	{
		// The key size is the bit length of p, or 0 while p is unset.
		return prime != null ? prime.bitLength(): 0;
	}
}
