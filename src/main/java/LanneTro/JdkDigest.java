package LanneTro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A Digest of the crypto provider that hands on to the JDK's hash of the given name.
 */
abstract class JdkDigest extends Digest {
	private MessageDigest md;

	protected JdkDigest(String jdkName, int bits) {
		hashSize = bits;
		try {
			md = MessageDigest.getInstance(jdkName);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void reset() {
		md.reset();
	}

	@Override
	protected void updateDigest(byte[] input, int offset, int length) {
		md.update(input, offset, length);
	}

	@Override
	protected byte[] finishDigest() {
		return md.digest();
	}
}
