/*
 * Holds DSA domain parameters and key values as BigIntegers and turns them into Java security key
 * objects through a KeyFactory. buildKeys requires prime, subprime and generator plus at least one
 * of the private and public values, derives the public value when only the private one is set, and
 * stores the generated keys in the inherited fields. getKeySize reports the bit length of prime,
 * or 0 while prime is unset.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

abstract class DsaKey extends AsymmetricKey
	{    
	/**
	 * These fields hide the same-named fields of AsymmetricKey, which is why buildKeys writes the
	 * generated key objects through super.
	 */
	protected BigInteger privateKey = null;
	protected BigInteger prime = null;
	protected BigInteger subprime = null;
	protected BigInteger generator = null;
	protected BigInteger publicKey = null;	

	protected DsaKey()
		{
		super();
		
		this.keyType = 2;
		}

	protected void buildKeys(final String prov) 
		{
		if (this.prime == null || this.subprime == null || this.generator == null) 
			throw new ServiceException(280, "DSA key data is missing one or more parameters.");

		if (this.publicKey == null && this.privateKey == null)
			throw new ServiceException (280, "DSA key data contained no public or private values.");

		if (this.publicKey == null)
			this.publicKey = this.generator.modPow(this.privateKey, this.prime);

		try 
			{
			final KeyFactory kf = getKeyFactory("DSA", prov);
			
			if (this.publicKey != null)
				{
				final DSAPublicKeySpec pub = new DSAPublicKeySpec(this.publicKey, this.prime, this.subprime, this.generator);		
				super.publicKey = kf.generatePublic(pub);
				}
			
			if (this.privateKey != null)
				{
				final DSAPrivateKeySpec priv = new DSAPrivateKeySpec(this.privateKey, this.prime, this.subprime, this.generator);
				super.privateKey = kf.generatePrivate(priv);
				}
			}
		catch (Exception ex) 
			{
			throw new ServiceException (280, "Could not validate DSA key data.");
			}
		}

	@Override
	public int getKeySize() 
		{
		return (this.prime != null ? this.prime.bitLength() : 0);
		}  
	
	}
