/*
 * Builds a mask of the requested length by hashing the seed followed by a 4-byte big-endian
 * counter, and concatenating the digests until the length is filled.
 */
package LanneTro;

public class Mgf1Generator extends EncryptCipher
{
	/**
	 * Read on each generateMask call, so changing it affects only later masks.
	 */
	private String digestName = "SHA1";

	public void setDigestName(String value)
			throws Exception
	{
		if (value == null)
			throw new NullParameterException("value");
		this.digestName = value;
	}

	public byte[] generateMask(byte[] rgbSeed, int cbReturn)
			throws CryptoException3
	{
		if (rgbSeed == null)
			throw new NullParameterException("rgbSeed");
		if (cbReturn < 0) {
			throw new IndexOutOfBoundsException(
					"Argument cannot be neagtive (cbReturn).");
		}
		// A cbReturn of 0 skips the loop and returns an empty array.
		byte[] returnArray = new byte[cbReturn];
		DigestBase digester = ArrayUtils.createDigest(digestName);

		byte[] c = new byte[4];
		int count = 0;
		// The digest length is in bits: SHA1 gives 160/8 = 20 bytes per block.
		int hashByteSize = ArrayUtils.getDigestLength(digester) / 8;

		// For cbReturn 50 with a 20-byte digest, i takes the values 0, 20 and 40 with counters 0,
		// 1 and 2, and the last block copies only 10 bytes.
		for (int i = 0; i < cbReturn; i += hashByteSize) {
			c[0] = (byte) (count >> 24);
			c[1] = (byte) (count >> 16);
			c[2] = (byte) (count >> 8);
			c[3] = (byte) count;
			byte[] intermediate = new byte[rgbSeed.length];
			digester.transformInto(rgbSeed, 0, rgbSeed.length, intermediate,
					0);
			digester.transform(c, 0, c.length);
			byte[] temp = ArrayUtils.getDigest(digester);
			if (hashByteSize <= cbReturn - i) {
				System.arraycopy(temp, 0, returnArray, i, hashByteSize);
			}
			else {
				System.arraycopy(temp, 0, returnArray, i, cbReturn - i);
			}
			// The reset lets each block hash the seed and its counter from a fresh state.
			digester.reset();
			count++;
		}
		return returnArray;
	}
}
