/*
 * Computes one digest over the input by passing every update to two inner digests, an Md5Digest3
 * and the one Digest.create("SHA1") returns, then joining their final values into a single array
 * of hashSize / 8 bytes. reset builds both inner digests, and the constructor calls it, so
 * updateDigest and finishDigest need that call to have succeeded.
 */
package LanneTro;

public class CombinedDigest
extends Digest {
	private Digest md5Digest;
	private Digest sha1Digest;

	public CombinedDigest() {
		// hashSize is in bits, so finishDigest allocates 288 / 8 = 36 bytes for the combined
		// value.
		this.hashSize = 288;
		try {
			// A failure here is swallowed, leaving both inner digests null until reset is
			// called again.
			reset();
		} catch (Exception ex) {
		}
	}

	@Override
	protected void updateDigest(byte[] b, int offset, int len)
			throws CryptoException2 {
		if (b == null) {
			throw new NullParameterException("data");
		}
		// Both digests get the same slice, so each one sees identical input; the output arguments
		// point back at the input array.
		this.md5Digest.transformBlock(b, offset, len, b, offset);
		this.sha1Digest.transformBlock(b, offset, len, b, offset);
	}

	@Override
	protected byte[] finishDigest()
			throws CryptoException2 {
		byte[] tempBytes = new byte[0];
		// An empty final block closes both digests without adding any data.
		this.md5Digest.transformFinalBlock(tempBytes, 0, tempBytes.length);
		this.sha1Digest.transformFinalBlock(tempBytes, 0, tempBytes.length);

		byte[] md5Value = CryptoUtils3.getDigestValue(this.md5Digest);
		byte[] sha1Value = CryptoUtils3.getDigestValue(this.sha1Digest);

		// The array is zero-filled when it is created, so any bytes the two values do not cover
		// stay zero.
		this.hashValue = new byte[this.hashSize / 8];

		// result is the first digest followed by the second
		System.arraycopy(md5Value, 0, this.hashValue, 0, md5Value.length);
		System.arraycopy(sha1Value, 0, this.hashValue, md5Value.length, sha1Value.length);
		return this.hashValue;
	}

	@Override
	public void reset()
			throws CryptoException2 {
		// Fresh instances replace the old ones, so any data fed before reset is dropped.
		this.md5Digest = new Md5Digest3();
		this.sha1Digest = Digest.create("SHA1");
	}
}
