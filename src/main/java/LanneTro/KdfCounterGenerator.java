/*
 * Derives a requested number of bytes by hashing the seed followed by a four-byte big-endian
 * counter starting at 0, appending each digest and cutting the last one short. The digest is
 * looked up by name, SHA1 unless setDigestName sets another.
 */
package LanneTro;

public class KdfCounterGenerator extends AbstractBase
{
	private String digestName;

	public KdfCounterGenerator() {
		digestName = "SHA1";
	}

	public void setDigestName(String value) throws Exception {
		if(value == null)
			throw new NullParameterException("value");
		else
			digestName = value;
	}

	public byte[] generateBytes(byte seed[], int i) throws CryptoException2 {
		if(seed == null)
			throw new NullParameterException("rgbSeed");
		if(i < 0)
			throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
		byte output[] = new byte[i];
		Digest digapi = CryptoUtils3.createDigest(digestName);
		int j = 0;
		byte counter[] = new byte[4];
		byte block[];
		// l is the digest length in bytes; with 20-byte digests and i = 50 the loop copies 20, 20
		// and then 10 bytes.
		int l = CryptoUtils3.getHashSize(digapi) / 8;
		int k = 0;
		while(k < i) {
			counter[0] = (byte)(j >> 24);
			counter[1] = (byte)(j >> 16);
			counter[2] = (byte)(j >> 8);
			counter[3] = (byte)j;
			block = new byte[seed.length];
			digapi.transformBlock(seed, 0, seed.length, block, 0);
			digapi.transformFinalBlock(counter, 0, 4);
			byte hash[] = CryptoUtils3.getHash(digapi);
			if(l <= i - k)
				System.arraycopy(hash, 0, output, k, l);
			else
				System.arraycopy(hash, 0, output, k, i - k);
			// Resets the digest so the next round hashes only the seed and the new counter.
			digapi.initialize();
			k += l;
			j++;
		}
		return output;
	}
}
