package GardeZa;

/**
 * The Poly1305 authenticator under the names its callers use: init sets the key, doFinal
 * finishes the tag, getMac and getDigest return it.
 */
public class GhashEngine extends Poly1305 {

	public void init(byte[] key) {
		setKey(key);
	}

	public void update(byte[] data, int len) {
		update(data, 0, len);
	}

	public void doFinal() {
		finish();
	}

	public byte[] getMac() {
		return getTag();
	}

	public byte[] getDigest() {
		return getTag();
	}

	public void clear() {
		clearState();
	}

	/** Hashes the last len bytes of data from off, then finishes the tag. */
	public void doFinal(byte[] data, int off, int len) {
		update(data, off, len);
		finish();
	}

	/** The length of the finished tag in bits: 128 for the 16-byte tag. */
	public int getTagBits() {
		return getTag().length * 8;
	}
}
