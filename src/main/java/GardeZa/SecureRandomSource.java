package GardeZa;

import java.security.SecureRandom;

/**
 * Encoding and decoding both just fill the array with fresh random bytes; input contents are
 * discarded.
 */
public class SecureRandomSource extends ByteTransformer {

	private SecureRandom random = null;

	public SecureRandomSource() {
		random = new SecureRandom();
	}

	/*
	 * Fills the given byte array with random bytes.
	 */
	@Override
	public void decodeBlock(byte[] bs) {
		random.nextBytes(bs);
	}

	/*
	 * Fills the given byte array with random bytes.
	 */
	@Override
	public void encodeBlock(byte[] bytes) {
		decodeBlock(bytes);
	}
}
