/*
 * Base for RSA keys that turns stored big-integer components into JCA keys. Subclasses fill the
 * protected fields and then call initKeys, which builds a public key when e is present and a
 * private key when d is present. The private key takes the CRT form when e, p and q are all known.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

abstract class RsaKeyBase extends AsymmetricKey {
	protected RsaKeyBase()
	{
		keyType = 1;
	}

	protected BigInteger modulus = null;
	protected BigInteger publicExponent = null;
	protected BigInteger privateExponent = null;
	protected BigInteger prime1 = null;
	protected BigInteger prime2 = null;
	protected BigInteger exponent1 = null;
	protected BigInteger exponent2 = null;
	protected BigInteger crtCoefficient = null;

	protected void initKeys( String name ) throws PgpException
	{
		if (modulus == null)
			throw new PgpException( 280, "RSA key data contained no modulus." );
		if (publicExponent == null && privateExponent == null)
			throw new PgpException( 280, "RSA key data contained no public or private values." );
		try 
		{
			KeyFactory factory = getKeyFactory( "RSA", name );
			if (publicExponent != null)
				publicKey = factory.generatePublic( new RSAPublicKeySpec( modulus, publicExponent ) );
			if (privateExponent != null) {
				// Missing CRT values are derived as dP = d mod (p-1), dQ = d mod (q-1) and qInv =
				// q^-1 mod p; for p = 11, q = 13, d = 103 this gives 3, 7 and 6.
				if (publicExponent != null && prime1 != null && prime2 != null) {
					if (exponent1 == null)
						exponent1 = privateExponent.mod( prime1.subtract( BigInteger.ONE ) );
					if (exponent2 == null)
						exponent2 = privateExponent.mod( prime2.subtract( BigInteger.ONE ) );
					if (crtCoefficient == null)
						crtCoefficient = prime2.modInverse( prime1 );
					privateKey = factory.generatePrivate( new RSAPrivateCrtKeySpec( modulus, publicExponent,
							privateExponent, prime1, prime2, exponent1, exponent2, crtCoefficient ) );
				} else {
					privateKey = factory.generatePrivate( new RSAPrivateKeySpec( modulus, privateExponent ) );
				}
			}
		} catch (Exception e) {
			throw new PgpException( 280, "Could not validate RSA key data." );
		}
	}
	
	@Override
	public int getKeySize()
	{
		return modulus != null ? modulus.bitLength() : 0;
	}
	
}
