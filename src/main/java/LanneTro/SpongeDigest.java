/*
 * Computes a sponge digest with a 136-byte rate and a default output of 512 bits: the buffered
 * input is padded to whole blocks and absorbed, then output bytes are taken little-endian from the
 * first rate/8 state lanes, absorbing a block of zeros before each further squeeze.
 */
package LanneTro;

class SpongeDigest extends BaseExtendedSettings {

	protected int defaultBits = 256;

	public SpongeDigest() {
		outputBits = (defaultBits * 2);
		rate = 136;
	}

	/**
	 * Bits should be a multiple of 8, since the digest holds outputBits / 8 bytes.
	 */
	public void setHashLength(int bits) throws CryptoException3 {
		outputBits = bits;
	}

	@Override
	protected byte[] computeDigest() {
		int size = 0;
		byte[] src = pad(buffer, bufferLength);
		hash = new byte[outputBits / 8];

		// For 512 bits, 64 bytes are needed and one pass yields up to 17 lanes of 8 bytes, so the
		// loop runs once.
		while ( size < (outputBits / 8) ) {
			// absorb the block, then read the output out of the state words
			absorb(src, rate);
			for ( int x = 0; x < 5; x++ ) {
				for ( int y = 0; y < 5; y++ ) {
					if ( (y + (5 * x)) < (rate / 8) ) {
						long word = state[y][x];
						for ( int j = 0; (j < 8) && (size < (outputBits / 8)); j++ ) {
							hash[size++] = (byte) word;
							word = word >> 8;
						}
					}
				}
			}
			src = new byte[rate];
		}

		return hash;
	}

	private byte[] pad(byte[] src, int len) {
		// Rounds up to the next multiple of rate, adding a full block when len already is one, so
		// a length of 0 gives 136 and a length of 136 gives 272.
		byte[] dst = new byte[len + rate - (len % rate)];
		System.arraycopy(src, 0, dst, 0, len);
		// domain suffix and final padding bit
		dst[len] = (byte) 0x1F;
		dst[rate - 1] = (byte) (0x80 ^ dst[rate - 1]);
		return dst;
	}
}
