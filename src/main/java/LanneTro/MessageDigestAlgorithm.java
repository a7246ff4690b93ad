package LanneTro;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A hash computed by the JDK's java.security.MessageDigest of the given standard name ("MD2",
 * "MD5", "SHA3-256"...), for the digests this package has no engine of its own for.
 */
class MessageDigestAlgorithm extends DigestBase {
	private MessageDigest engine;

	public MessageDigestAlgorithm(String jdkName) throws CryptoException3 {
		try {
			engine = MessageDigest.getInstance(jdkName);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException3("Hash algorithm " + jdkName + " is not supported.");
		}
		digestLength = engine.getDigestLength() * 8;
	}

	@Override
	public void reset() {
		engine.reset();
	}

	@Override
	protected void update(byte[] input, int offset, int length) {
		engine.update(input, offset, length);
	}

	/** Ends the hash; the engine starts over for the next data. */
	@Override
	protected byte[] finish() {
		digestValue = engine.digest();
		return digestValue;
	}
}
