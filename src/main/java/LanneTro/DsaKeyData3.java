/*
 * Holds DSA key numbers for a subclass to fill: prime, subprime, generator and a public and/or
 * private value. initKeys turns them into JCA key objects. The constructor sets keyType to 2.
 * getKeySize reports the bit length of the prime.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

abstract class DsaKeyData3 extends AsymmetricKey{
	
	protected BigInteger privateValue = null;
	       protected BigInteger prime = null;
	protected BigInteger subprime = null;
	protected BigInteger generator = null;
	protected BigInteger publicValue = null;

	protected DsaKeyData3()
	    {
	    super();

	    this.keyType = 2;
	    }

	/**
	 * Needs all three domain parameters and at least one of the two values. Each missing or
	 * failing case is reported as PgpException 280, including any exception from the key factory.
	 */
	protected void initKeys(String provider)
	         {
	         if ((this.prime != null) && (this.subprime != null) && (this.generator != null))
	               {
	               if ((this.publicValue == null) && (this.privateValue == null))
	                    {
	                    throw new PgpException(280, "DSA key data contained no public or private values.");
	                    }

	               if ((this.publicValue == null) && (this.privateValue != null))
	                    {
	                    // Derives the public value as generator^private mod prime, e.g. generator
	                    // 2, private 3 and prime 11 give 8.
	                    this.publicValue = this.generator.modPow(this.privateValue, this.prime);
	                    }

	               try
	                    {
	                    KeyFactory f = getKeyFactory("DSA", provider);

	                    // Only the halves that are present get built, so a key holding just a
	                    // public value ends up with no privateKey.
	                    if (this.publicValue != null)
	                         {
	                         this.publicKey = f.generatePublic(new DSAPublicKeySpec(this.publicValue,
	                            this.prime, this.subprime, this.generator));
	                         }

	                    if (this.privateValue != null)
	                         {
	                         this.privateKey = f.generatePrivate(new DSAPrivateKeySpec(this.privateValue,
	                            this.prime, this.subprime, this.generator));
	                         }
	                    }
	               catch (java.lang.Exception e)
	                    {
	                    throw new PgpException(280, "Could not validate DSA key data.");
	                    }
	               }
	         else
	               {
	               throw new PgpException(280, "DSA key data is missing one or more parameters.");
	               }
	         }

	@Override
	public int getKeySize()
	    {
	    // Gives 0 before the prime is set; a 1024-bit prime gives 1024.
	    return (this.prime != null) ? this.prime.bitLength() : 0;
	    }

}
