/*
 * Reads RSA key components from two length-prefixed sources and then builds the keys with the
 * password.
 */
package GardeZa;

import java.math.BigInteger;

class PasswordProtectedKey5 extends RsaKeyHolder {

	/**
	 * Constructor
	 *
	 */
	public PasswordProtectedKey5(Context3 privateRefParms, Context3 privateRefValues, String password) {

		try {
			// Order matters: the exponent and modulus come from the first source, then the private
			// exponent, both primes and the coefficient from the second. Signum 1 keeps each value
			// non-negative.
			this.publicExponent = new BigInteger(1, privateRefParms.readLengthPrefixed());

			this.modulus = new BigInteger(1, privateRefParms.readLengthPrefixed());

			this.privateExponent = new BigInteger(1, privateRefValues.readLengthPrefixed());
			this.primeP = new BigInteger(1, privateRefValues.readLengthPrefixed());
			this.primeQ = new BigInteger(1, privateRefValues.readLengthPrefixed());
			this.crtCoefficient = new BigInteger(1, privateRefValues.readLengthPrefixed());
		} catch (Exception ex) {
			throw new ApiException(280, "Error decoding key: password was incorrect.");
		}

		this.buildKeys(password);
	}
}
