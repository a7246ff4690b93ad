package LanneTro;

/**
 * Base of the keyed hashes (MACs): a hash whose size, asked for through getBlockSize, is the size
 * of its value in bits.
 */
abstract class Engine2 extends Digest {

	/** The size of the MAC value in bits. */
	public int getBlockSize() {
		return getDigestSize();
	}
}
