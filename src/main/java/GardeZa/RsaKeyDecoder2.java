/*
 * Builds an RSA key in PasswordKeyBase from RsaKeyParams. Each non-null, non-empty byte array is
 * read as an unsigned big-endian integer, and absent fields are left unset. It then calls
 * applyPassword.
 */
package GardeZa;

import java.math.BigInteger;

class RsaKeyDecoder2 extends PasswordKeyBase {
	
	public RsaKeyDecoder2(RsaKeyParams params, String password) {
		try {
			// BigInteger(1, bytes) reads the array as a positive magnitude, so a set top bit does
			// not make the value negative.
			if (params.modulus!=null && params.modulus.length>0)
				modulus = new BigInteger(1,params.modulus);
			if (params.exponent!=null && params.exponent.length>0)
				publicExponent = new BigInteger(1,params.exponent);
			if (params.privateExponent!=null && params.privateExponent.length>0)
				privateExponent = new BigInteger(1,params.privateExponent);
			if (params.primeP!=null && params.primeP.length>0)
				primeP = new BigInteger(1,params.primeP);
			if (params.primeQ!=null && params.primeQ.length>0)
				primeQ = new BigInteger(1,params.primeQ);
			if (params.inverseQ!=null && params.inverseQ.length>0)
				inverseQ = new BigInteger(1,params.inverseQ);
		} catch (Exception ex) {
			// Must have incorrect password.
			throw new ErrorUtil(280,"Error decoding key: password was incorrect.");
		}
		this.applyPassword(password);
	}
}
