package LanneTro;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * RIPEMD-160, a 20-byte hash, which the JDK lacks, handing on to Bouncy Castle's RIPEMD160Digest.
 */
class Ripemd160Algorithm extends Digest {
	private final RIPEMD160Digest engine = new RIPEMD160Digest();

	public Ripemd160Algorithm() {
		hashSize = 160;
	}

	@Override
	public void reset() {
		engine.reset();
	}

	@Override
	protected void updateDigest(byte[] input, int offset, int length) {
		engine.update(input, offset, length);
	}

	/** Ends the hash; the engine starts over for the next data. */
	@Override
	protected byte[] finishDigest() {
		byte[] out = new byte[engine.getDigestSize()];
		engine.doFinal(out, 0);
		return out;
	}
}
