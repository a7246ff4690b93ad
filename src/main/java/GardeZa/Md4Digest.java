package GardeZa;

public class Md4Digest extends HashAlgorithm {
	/**
	 * Four 32-bit words, set by reset and added to by every block.
	 */
	private int[] state;      // chaining state
	private byte[] buffer;    // 64-byte block buffer
	private int[] words;      // the 16 32-bit words of the current block
	private int bufferOffset; // current offset in buffer
	/**
	 * Kept in bytes and turned into bits only at finish.
	 */
	private long byteCount;   // byte count

   /**
    * Creates a new instance of the <code>MD4</code> message digest.
    */
   public Md4Digest()
   {
		this.state = new int[4];     // chaining state
		this.buffer = new byte[64];  // 64-byte block buffer
		this.words = new int[16];    // the 16 32-bit words of the current block
		this.bufferOffset = 0;       // current offset in buffer
		this.byteCount = 0L;         // byte count

      this.digestLength = 128; // digest length in bits
      this.reset();
   }


	/**
	 * Reset digest to initial state.
	 */
	@Override
	public void reset()
	{
		this.bufferOffset = 0;
		this.byteCount = 0;
		this.state[0] = 0x67452301;
		this.state[1] = 0xEFCDAB89;
		this.state[2] = 0x98BADCFE;
		this.state[3] = 0x10325476;
	}


	/**
	 * Update digest with given input value.
	 * @param input input value
	 * @param offset offset in input value
	 * @param length length of data
	 */
	@Override
	protected void update(byte[] input, int offset, int length)
	{
		while (length > 0)
		{
			int size = Math.min(length, 64 - this.bufferOffset);
         // Copies no more than fits in the block; a null input or bad range fails in the copy.
         System.arraycopy(input, offset, this.buffer, this.bufferOffset, size);

			length -= size;
			offset += size;
			this.byteCount += size;
			this.bufferOffset += size;

			// A full block is hashed at once, and processBlock sets the offset back to zero.
			if (this.bufferOffset == 64) processBlock();
		}
	}
	

	/**
	 * Finish current digest creation.
	 * 
	 * @return Array of bytes representing current digest.
	 */
	@Override
	protected byte[] finish()
	{
		// Add padding
		this.buffer[this.bufferOffset++] = (byte) 0x80;
		// The 0x80 marker is already in, so over 56 bytes used leaves no room for the 8-byte
		// length and an extra block is needed.
		if (this.bufferOffset > 56)
		{
			while (this.bufferOffset < 64)
			{
				this.buffer[this.bufferOffset++] = 0;
			}
			processBlock();
		}
		while (this.bufferOffset < 56)
		{
			this.buffer[this.bufferOffset++] = 0;
		}

		// The total byte count thus make up our number of bits
		this.byteCount *= 8;

		// Append the bit count, least significant byte first
		while (this.bufferOffset < 64)
		{
			// Each pass writes 4 bytes of the bit count, least significant first; the loop runs
			// twice to fill bytes 56 to 63.
			this.buffer[this.bufferOffset++] = (byte) (byteCount & 0xFF);
			this.buffer[this.bufferOffset++] = (byte) (byteCount >>> 8);
			this.buffer[this.bufferOffset++] = (byte) (byteCount >>> 16);
			this.buffer[this.bufferOffset++] = (byte) (byteCount >>> 24);
			byteCount >>>= 32;
		}
	
		// And process the final block.
		processBlock();
	
		// Now process the state vector by making a byte-string of it, and return that
		this.digest = new byte[16];

		// The digest is little-endian per word, e.g. 0x67452301 becomes bytes 01 23 45 67.
		int index = 0;
		for (int i = 0; i < 4; i++) {
			digest[index++] = (byte) (state[i] & 0xFF);
			digest[index++] = (byte) (state[i] >>> 8);
			digest[index++] = (byte) (state[i] >>> 16);
			digest[index++] = (byte) (state[i] >>> 24);
			// The state is wiped after output, so reset must be called before the digest is used
			// again.
			state[i] = 0;
		}

		return this.digest;
	}
	

	/**
	 * Processes the full 64-byte block held in the buffer.
	 */
	private void processBlock()
	{
		int ta = this.state[0];
		int tb = this.state[1];
		int tc = this.state[2];
		int td = this.state[3];

		int buffPos = 0;
		// Read 16 little-endian words
		for (int i = 0; i < 16; i++)
		{
			// Byte 0 is least significant; each mask removes the sign extension of its byte.
			words[i] = ((buffer[buffPos++] << 0)  & 0xFF) |
			           ((buffer[buffPos++] << 8)  & 0xFF00) |
			           ((buffer[buffPos++] << 16) & 0xFF0000) |
			           ((buffer[buffPos++] << 24) & 0xFF000000);
		}
	
		// First round
		int s = 3;
		// Each step adds a word and the selection function, then rotates left; the order of words
		// and the shift counts set the result.
		ta = ta + (words[0] + (tb & tc | ~tb & td)); ta = ta << s | ta >>> (32 - s);
		td = td + (words[1] + (ta & tb | ~ta & tc)); td = td << 7 | td >>> (32 - 7);
		tc = tc + (words[2] + (td & ta | ~td & tb)); tc = tc << 11 | tc >>> (32 - 11);
		tb = tb + (words[3] + (tc & td | ~tc & ta)); tb = tb << 19 | tb >>> (32 - 19);
		
		ta = ta + (words[4] + (tb & tc | ~tb & td)); ta = ta << s | ta >>> (32 - s);
		td = td + (words[5] + (ta & tb | ~ta & tc)); td = td << 7 | td >>> (32 - 7);
		tc = tc + (words[6] + (td & ta | ~td & tb)); tc = tc << 11 | tc >>> (32 - 11);
		tb = tb + (words[7] + (tc & td | ~tc & ta)); tb = tb << 19 | tb >>> (32 - 19);
	
		ta = ta + (words[8] + (tb & tc | ~tb & td)); ta = ta << s | ta >>> (32 - s);
		td = td + (words[9] + (ta & tb | ~ta & tc)); td = td << 7 | td >>> (32 - 7);
		tc = tc + (words[10] + (td & ta | ~td & tb)); tc = tc << 11 | tc >>> (32 - 11);
		tb = tb + (words[11] + (tc & td | ~tc & ta)); tb = tb << 19 | tb >>> (32 - 19);
		
		ta = ta + (words[12] + (tb & tc | ~tb & td)); ta = ta << s | ta >>> (32 - s);
		td = td + (words[13] + (ta & tb | ~ta & tc)); td = td << 7 | td >>> (32 - 7);
		tc = tc + (words[14] + (td & ta | ~td & tb)); tc = tc << 11 | tc >>> (32 - 11);
		tb = tb + (words[15] + (tc & td | ~tc & ta)); tb = tb << 19 | tb >>> (32 - 19);
	
		// Second round: majority function plus round constant
		int t = 3;
		// The added constant is 0x5A827999 written in decimal.
		ta = ta + (words[0] + ((tb & tc | tb & td | tc & td) + 1518500249)); ta = ta << t | ta >>> (32 - t);
		td = td + (words[4] + ((ta & tb | ta & tc | tb & tc) + 1518500249)); td = td << 5 | td >>> (32 - 5);
		tc = tc + (words[8] + ((td & ta | td & tb | ta & tb) + 1518500249)); tc = tc << 9 | tc >>> (32 - 9);
		tb = tb + (words[12] + ((tc & td | tc & ta | td & ta) + 1518500249));tb = tb << 13 | tb >>> (32 - 13);

		ta = ta + (words[1] + ((tb & tc | tb & td | tc & td) + 1518500249)); ta = ta << t | ta >>> (32 - t);
		td = td + (words[5] + ((ta & tb | ta & tc | tb & tc) + 1518500249)); td = td << 5 | td >>> (32 - 5);
		tc = tc + (words[9] + ((td & ta | td & tb | ta & tb) + 1518500249)); tc = tc << 9 | tc >>> (32 - 9);
		tb = tb + (words[13] + ((tc & td | tc & ta | td & ta) + 1518500249)); tb = tb << 13 | tb >>> (32 - 13);

		ta = ta + (words[2] + ((tb & tc | tb & td | tc & td) + 1518500249)); ta = ta << t | ta >>> (32 - t);
		td = td + (words[6] + ((ta & tb | ta & tc | tb & tc) + 1518500249)); td = td << 5 | td >>> (32 - 5);
		tc = tc + (words[10] + ((td & ta | td & tb | ta & tb) + 1518500249)); tc = tc << 9 | tc >>> (32 - 9);
		tb = tb + (words[14] + ((tc & td | tc & ta | td & ta) + 1518500249)); tb = tb << 13 | tb >>> (32 - 13);

		ta = ta + (words[3] + ((tb & tc | tb & td | tc & td) + 1518500249)); ta = ta << t | ta >>> (32 - t);
		td = td + (words[7] + ((ta & tb | ta & tc | tb & tc) + 1518500249)); td = td << 5 | td >>> (32 - 5);
		tc = tc + (words[11] + ((td & ta | td & tb | ta & tb) + 1518500249)); tc = tc << 9 | tc >>> (32 - 9);
		tb = tb + (words[15] + ((tc & td | tc & ta | td & ta) + 1518500249)); tb = tb << 13 | tb >>> (32 - 13);
	
		// Third round: parity function plus round constant
		int u = 3;
		// The added constant is 0x6ED9EBA1 written in decimal; words are taken in a bit-reversed
		// order.
		ta = ta + (words[0] + ((tb ^ tc ^ td) + 1859775393)); ta = ta << u | ta >>> (32 - u);
		td = td + (words[8] + ((ta ^ tb ^ tc) + 1859775393)); td = td << 9 | td >>> (32 - 9);
		tc = tc + (words[4] + ((td ^ ta ^ tb) + 1859775393)); tc = tc << 11 | tc >>> (32 - 11);
		tb = tb + (words[12] + ((tc ^ td ^ ta) + 1859775393)); tb = tb << 15 | tb >>> (32 - 15);
	
		ta = ta + (words[2] + ((tb ^ tc ^ td) + 1859775393)); ta = ta << u | ta >>> (32 - u);
		td = td + (words[10] + ((ta ^ tb ^ tc) + 1859775393)); td = td << 9 | td >>> (32 - 9);
		tc = tc + (words[6] + ((td ^ ta ^ tb) + 1859775393)); tc = tc << 11 | tc >>> (32 - 11);
		tb = tb + (words[14] + ((tc ^ td ^ ta) + 1859775393)); tb = tb << 15 | tb >>> (32 - 15);
	
		ta = ta + (words[1] + ((tb ^ tc ^ td) + 1859775393)); ta = ta << u | ta >>> (32 - u);
		td = td + (words[9] + ((ta ^ tb ^ tc) + 1859775393)); td = td << 9 | td >>> (32 - 9);
		tc = tc + (words[5] + ((td ^ ta ^ tb) + 1859775393)); tc = tc << 11 | tc >>> (32 - 11);
		tb = tb + (words[13] + ((tc ^ td ^ ta) + 1859775393)); tb = tb << 15 | tb >>> (32 - 15);
	
		ta = ta + (words[3] + ((tb ^ tc ^ td) + 1859775393)); ta = ta << u | ta >>> (32 - u);
		td = td + (words[11] + ((ta ^ tb ^ tc) + 1859775393)); td = td << 9 | td >>> (32 - 9);
		tc = tc + (words[7] + ((td ^ ta ^ tb) + 1859775393)); tc = tc << 11 | tc >>> (32 - 11);
		tb = tb + (words[15] + ((tc ^ td ^ ta) + 1859775393)); tb = tb << 15 | tb >>> (32 - 15);

		// And add the added state, to our state.
		this.state[0] += ta;
		this.state[1] += tb;
		this.state[2] += tc;
		this.state[3] += td;

		// Buffer is fully processed
		this.bufferOffset = 0;
	}

}
