package LanneTro;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * RIPEMD-160, a 20-byte hash, which the JDK lacks, handing on to Bouncy Castle's RIPEMD160Digest.
 */
class Ripemd160DigestAlgorithm extends DigestBase {
	private final RIPEMD160Digest engine = new RIPEMD160Digest();

	public Ripemd160DigestAlgorithm() {
		digestLength = 160;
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
		digestValue = new byte[engine.getDigestSize()];
		engine.doFinal(digestValue, 0);
		return digestValue;
	}
}
