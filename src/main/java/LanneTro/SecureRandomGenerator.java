/*
 * Fills the array passed in with SecureRandom bytes; encode and decode both do this, in place.
 */
package LanneTro;

import java.security.SecureRandom;

public class SecureRandomGenerator extends ByteTransform {

	private SecureRandom random = null;

	public SecureRandomGenerator() {
		random = new SecureRandom();
	}

	@Override
	public void decode(byte[] data) {
		random.nextBytes(data);
	}

	@Override
	public void encode(byte[] data) {
		decode(data);
	}
}
