package LanneTro;

/**
 * A running checksum: feed data with update, then read the result as a number or as its bytes.
 */
public interface ChecksumCalculator {

	void update(byte[] data, int off, int len);

	long getValue();

	byte[] getBytes();
}
