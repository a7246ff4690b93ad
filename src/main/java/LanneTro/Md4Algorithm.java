package LanneTro;

/**
 * MD4 as a Digest of the crypto provider, handing on to Md4Digest (the JDK has no MD4).
 */
public class Md4Algorithm extends Digest {
	private final Md4Digest md4 = new Md4Digest();

	public Md4Algorithm() {
		hashSize = 128;
	}

	@Override
	public void reset() {
		md4.reset();
	}

	@Override
	protected void updateDigest(byte[] input, int offset, int length) {
		md4.update(input, offset, length);
	}

	@Override
	protected byte[] finishDigest() {
		return md4.finish();
	}
}
