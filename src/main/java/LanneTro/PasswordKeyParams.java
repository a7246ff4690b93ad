/*
 * Builds DSA-style key values from two buffers: prime, subprime, generator and public value are
 * read in that order from the first, the private value from the second, each as an unsigned big
 * integer, then buildKeys runs with the password.
 */
package LanneTro;

import java.math.BigInteger;

class PasswordKeyParams extends DsaKeyBase {

	public PasswordKeyParams(PacketBuffer3 g0, PacketBuffer3 g1, String password) {
		try {
			prime = new BigInteger(1, g0.readLengthPrefixedBytes());
			subprimeQ = new BigInteger(1, g0.readLengthPrefixedBytes());
			generator = new BigInteger(1, g0.readLengthPrefixedBytes());
			publicValue = new BigInteger(1, g0.readLengthPrefixedBytes());

			privateValue = new BigInteger(1, g1.readLengthPrefixedBytes());
		} catch ( Exception ex ) {
			// Any read failure is reported as a wrong password.
			throw new ConfigException(280, "Error decoding key: password was incorrect.");
		}

		buildKeys(password);
	}

}
