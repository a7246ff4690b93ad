/*
 * Computes an Adler-32 style running checksum: update folds each byte into sumA and sumB modulo
 * 65521, getValue packs them as (sumB << 16) + sumA, and getBytes returns that value as four
 * big-endian bytes.
 */
package LanneTro;

public class AdlerChecksum implements ChecksumCalculator {

	int modulus = 65521;
	int sumA = 1;
	int sumB = 0;
	
	@Override
	public void update(byte[] data, int off, int len) {
		for (int i = off; i < (off + len); i++) {
			sumA = (sumA + (data[i] & 0xff)) % modulus;
			sumB = (sumB + sumA) % modulus;
		}
	}
	
	@Override
	public long getValue() {
		return ( ((long)sumB) << 16) + sumA;
	}
	
	@Override
	public byte[] getBytes() {
		final long value = getValue();
		final byte[] result = new byte[4];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) ( (value >> (24 - 8 * i) ) & 0xFF);
		}
		return result;
	}
	
}
