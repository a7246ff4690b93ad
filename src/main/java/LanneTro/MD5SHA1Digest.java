package LanneTro;

/**
 * MD5 followed by SHA-1 over the same input: 288 bits, 16 bytes of MD5 then 20 bytes of SHA-1.
 */
public class MD5SHA1Digest extends Digest3 {
	private Md5Digest6 md5Digest;
	private Sha1Digest sha1Digest;

	public MD5SHA1Digest() {
		super();
		this.hashSize = 288;
		reset();
	}

	@Override
	public void reset() {
		md5Digest = new Md5Digest6();
		sha1Digest = new Sha1Digest();
	}

	@Override
	protected void update(byte[] input, int offset, int length) {
		md5Digest.update(input, offset, length);
		sha1Digest.update(input, offset, length);
	}

	@Override
	protected byte[] computeHash() {
		byte[] md5 = md5Digest.computeHash();
		byte[] sha1 = sha1Digest.computeHash();
		byte[] result = new byte[md5.length + sha1.length];
		System.arraycopy(md5, 0, result, 0, md5.length);
		System.arraycopy(sha1, 0, result, md5.length, sha1.length);
		return result;
	}
}
