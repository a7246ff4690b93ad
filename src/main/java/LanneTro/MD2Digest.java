package LanneTro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD2 (RFC 1319), 128 bits, handing on to the JDK's MD2.
 */
public class MD2Digest extends Digest3 {
	private MessageDigest md2;

	public MD2Digest() {
		super();
		this.hashSize = 128;
		try {
			md2 = MessageDigest.getInstance("MD2");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD2 is not available.", e);
		}
	}

	@Override
	public void reset() {
		if (md2 != null)
			md2.reset();
	}

	@Override
	protected void update(byte[] input, int offset, int length) {
		md2.update(input, offset, length);
	}

	@Override
	protected byte[] computeHash() {
		return md2.digest();
	}
}
