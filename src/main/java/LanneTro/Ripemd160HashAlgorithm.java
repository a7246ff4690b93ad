package LanneTro;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * RIPEMD-160, a 20-byte hash, which the JDK lacks, handing on to Bouncy Castle's RIPEMD160Digest.
 */
class Ripemd160HashAlgorithm extends HashAlgorithm {
	private final RIPEMD160Digest engine = new RIPEMD160Digest();

	public Ripemd160HashAlgorithm() {
		// position holds the size of the hash in bits.
		position = 160;
	}

	@Override
	public void reset() {
		engine.reset();
	}

	@Override
	protected void update(byte[] message, int offset, int length) {
		engine.update(message, offset, length);
	}

	/** Ends the hash; the engine starts over for the next data. */
	@Override
	protected byte[] computeDigest() {
		digest = new byte[engine.getDigestSize()];
		engine.doFinal(digest, 0);
		return digest;
	}
}
