package LanneTro;

/**
 * Pure Java Poly1305 
 */

public class Poly13052 {
	
	/**
	 * Key words are little-endian: key holds the clamped r half and pad the half added at the end.
	 * accumulator holds h as five 32-bit limbs, and limb 4 carries the bits from 128 up.
	 */
	private int[] pad = new int[4];
	private int[] key = new int[4];
	private int[] accumulator = new int[5];
	/**
	 * Count of bytes waiting in buffer; between calls it is always 0 to 15.
	 */
	private int bufferPos = 0;
	private byte[] buffer = new byte[16];
	private byte[] mac = new byte[0];
	
	public Poly13052()
	{
		clear();
	}
	
	public void clear()
	{
		bufferPos = 0;
		for (int i = 0; i < 16; i++)
			buffer[i] = 0;
			
		for (int i = 0; i < 4; i++)
		{
			pad[i] = 0;
			key[i] = 0;
		}
		
		for (int i = 0; i < 5; i++)
			accumulator[i] = 0;
			
		mac = new byte[0];
	}

	/**
	 * Also wipes the key, so setKey must be called again before the next message.
	 */
	public void reset()
	{
		clear();
	}
	
	/**
	 * Needs at least 32 bytes: the first 16 are r and the next 16 are the pad. Always returns 0.
	 */
	public int setKey(byte[] key)
	{
		loadWords(key, 0, 16, this.key);

		loadWords(key, 16, 16, pad);
		clampKey();

		return 0;
	}
	
	public void update(byte[] buf, int off, int len)
	{
		absorb(buf, off, len, this);
	}
	
	/**
	 * Pads and folds any buffered tail. Until this runs, getMac returns an empty array.
	 */
	public void finish()
	{
		 mac = finalizeBlock(this);
	}
	
	public byte[] getMac()
	{
		return mac;
	}
	
	private void absorb(byte[] data, int offset, int length, Poly13052 poly1305)
	{
	    if (data == null)
	        throw new NullParameterException("data");
	    
	    if (length == 0)
	        return;
	        
	    // Tops up a partly filled buffer first; if the input cannot complete it, the bytes are
	    // only stored.
	    if (poly1305.bufferPos > 0) 
	    {
	        int n = 16 - poly1305.bufferPos;

	        if (length < n)
	        {
	            System.arraycopy(data, offset, poly1305.buffer, poly1305.bufferPos, length);
	            poly1305.bufferPos += length;
	            return;
	        }

	        System.arraycopy(data, offset, poly1305.buffer, poly1305.bufferPos, n);
	        processBlocks(poly1305.buffer, 16, 0, 1, poly1305);

	        length -= n;
	        offset += n;
	    }

	    // Whole blocks go straight from the input and the last length % 16 bytes are kept. With 10
	    // buffered and 20 new, 6 complete the block and 14 stay.
	    int m = length % 16;
	    int n = length - m;

	    if (n >= 16)
	    {
	    	processBlocks(data, n, offset, 1, poly1305);
	        offset += n;
	    }

	    if (m > 0) 
	    {
	        System.arraycopy(data, offset, poly1305.buffer, 0, m);
	    }

	    poly1305.bufferPos = m;
	}
	
	private byte[] finalizeBlock(Poly13052 poly1305)
	{
		int[] ts = new int[5];
        long f;

        if (poly1305.bufferPos > 0)
        {
            // A short final block gets a 0x01 byte after the data and zero padding, so it is
            // processed with hibit 0 instead of the 2^128 bit.
            poly1305.buffer[poly1305.bufferPos++] = 1;

            for (int i = poly1305.bufferPos; i < 16; i++)
                poly1305.buffer[i] = 0;

            processBlocks(poly1305.buffer, 16, 0, 0, poly1305);
        }

        // Computes h + 5; bit 130 of the result is set when h >= 2^130 - 5.
        ts[0] = (int) (f = (poly1305.accumulator[0] & 0xffffffffL) + 5L);
        ts[1] = (int) (f = (poly1305.accumulator[1] & 0xffffffffL) + (f >> 32));
        ts[2] = (int) (f = (poly1305.accumulator[2] & 0xffffffffL) + (f >> 32));
        ts[3] = (int) (f = (poly1305.accumulator[3] & 0xffffffffL) + (f >> 32));
        ts[4] = poly1305.accumulator[4] + (int) (f >> 32);

        // high is all ones when that bit is set and zero otherwise, which selects h - p or h
        // without a branch.
        int high = 0 - (ts[4] >> 2);
        ts[0] &= high;
        ts[1] &= high;
        ts[2] &= high;
        ts[3] &= high;

        int low = ~high;

        poly1305.accumulator[0] = (poly1305.accumulator[0] & low) | ts[0];
        poly1305.accumulator[1] = (poly1305.accumulator[1] & low) | ts[1];
        poly1305.accumulator[2] = (poly1305.accumulator[2] & low) | ts[2];
        poly1305.accumulator[3] = (poly1305.accumulator[3] & low) | ts[3];

        // Adds the pad with carries. The carry out of limb 3 is dropped, so the tag is (h + pad)
        // mod 2^128.
        poly1305.accumulator[0] = (int) (f = (poly1305.accumulator[0] & 0xffffffffL) + (poly1305.pad[0] & 0xffffffffL));
        poly1305.accumulator[1] = (int) (f = (poly1305.accumulator[1] & 0xffffffffL) + (f >> 32) + (poly1305.pad[1] & 0xffffffffL));
        poly1305.accumulator[2] = (int) (f = (poly1305.accumulator[2] & 0xffffffffL) + (f >> 32) + (poly1305.pad[2] & 0xffffffffL));
        poly1305.accumulator[3] = (int) (f = (poly1305.accumulator[3] & 0xffffffffL) + (f >> 32) + (poly1305.pad[3] & 0xffffffffL));

        poly1305.mac = toBytes(poly1305.accumulator);
        return poly1305.mac;
    }
	
	private byte[] toBytes(int[] ns)
	{
		byte[] bs = new byte[16];
		
		int j = 0;
		for (int i = 0; i < 16;)
		{
		    bs[i++] = (byte)(ns[j] & 0xFF);
		    bs[i++] = (byte)((ns[j] >> 8) & 0xFF);
		    bs[i++] = (byte)((ns[j] >> 16) & 0xFF);
		    bs[i++] = (byte)((ns[j] >> 24) & 0xFF);
		    j++;
		}
		return bs;
	}
	
	/**
	 * count must be a multiple of 4; each 4 bytes form one little-endian word.
	 */
	private void loadWords(byte[] key, int offset, int count, int[] ws)
	{
		int to = offset + count;
		int i = 0;

		for (int n = offset; n < to; i++)
		{
		    ws[i] = (key[n++] & 0xFF);
		    ws[i] |= (key[n++] << 8) & 0xFF00;
		    ws[i] |= (key[n++] << 16) & 0xFF0000;
		    ws[i] |= (key[n++] << 24) & 0xFF000000;
		}
	}
	
	private void clampKey()
	{
		// Clears the top 4 bits of each word and the low 2 bits of words 1 to 3. This keeps the
		// sums of products within a long and makes r >> 2 exact.
		key[0] &= 0x0fffffff;
		key[1] &= 0x0ffffffc;
		key[2] &= 0x0ffffffc;
		key[3] &= 0x0ffffffc;
	}
	
	private void processBlocks(byte[] data, int n, int i, int hibit, Poly13052 poly1305)
	{
	    int t0, t1, t2, t3, t6, t7;
	    long f0, f1, f2, f3;

	    int r0, r1, r2, r3;
	    int s1, s2, s3;

	    r0 = poly1305.key[0];
	    r1 = poly1305.key[1];
	    r2 = poly1305.key[2];
	    r3 = poly1305.key[3];

	    // 2^128 is 2^130 / 4, which is 5/4 modulo 2^130 - 5, so terms that wrap past the top limb
	    // use s = r + r/4.
	    s1 = r1 + (r1 >> 2);
	    s2 = r2 + (r2 >> 2);
	    s3 = r3 + (r3 >> 2);

	    // n counts bytes from offset i; bytes after the last full block are not processed here.
	    while (n >= 16)
	    {
            t0 = (data[i++] & 0xFF);
            t0 |= (data[i++] << 8) & 0xFF00;
            t0 |= (data[i++] << 16) & 0xFF0000;
            t0 |= (data[i++] << 24) & 0xFF000000;
            poly1305.accumulator[0] = (int) (f0 = (poly1305.accumulator[0] & 0xffffffffL) + (t0 & 0xffffffffL));

            t1 = (data[i++] & 0xFF);
            t1 |= (data[i++] << 8) & 0xFF00;
            t1 |= (data[i++] << 16) & 0xFF0000;
            t1 |= (data[i++] << 24) & 0xFF000000;
            poly1305.accumulator[1] = (int) (f1 = (poly1305.accumulator[1] & 0xffffffffL) + (f0 >> 32) + (t1 & 0xffffffffL));

            t2 = (data[i++] & 0xFF);
            t2 |= (data[i++] << 8) & 0xFF00;
            t2 |= (data[i++] << 16) & 0xFF0000;
            t2 |= (data[i++] << 24) & 0xFF000000;
            poly1305.accumulator[2] = (int) (f2 = (poly1305.accumulator[2] & 0xffffffffL) + (f1 >> 32) + (t2 & 0xffffffffL));

            t3 = (data[i++] & 0xFF);
            t3 |= (data[i++] << 8) & 0xFF00;
            t3 |= (data[i++] << 16) & 0xFF0000;
            t3 |= (data[i++] << 24) & 0xFF000000;
            poly1305.accumulator[3] = (int) (f3 = (poly1305.accumulator[3] & 0xffffffffL) + (f2 >> 32) + (t3 & 0xffffffffL));

            // hibit 1 adds 2^128, the marker bit for a full 16-byte block.
            poly1305.accumulator[4] += (int) (f3 >> 32) + hibit;

            f0 = (poly1305.accumulator[0] & 0xffffffffL) * r0 +
                 (poly1305.accumulator[1] & 0xffffffffL) * s3 +
                 (poly1305.accumulator[2] & 0xffffffffL) * s2 +
                 (poly1305.accumulator[3] & 0xffffffffL) * s1;

            f1 = (poly1305.accumulator[0] & 0xffffffffL) * r1 +
                 (poly1305.accumulator[1] & 0xffffffffL) * r0 +
                 (poly1305.accumulator[2] & 0xffffffffL) * s3 +
                 (poly1305.accumulator[3] & 0xffffffffL) * s2 +
                 (long)poly1305.accumulator[4] * s1;

            f2 = (poly1305.accumulator[0] & 0xffffffffL) * r2 +
                 (poly1305.accumulator[1] & 0xffffffffL) * r1 +
                 (poly1305.accumulator[2] & 0xffffffffL) * r0 +
                 (poly1305.accumulator[3] & 0xffffffffL) * s3 +
                 (long)poly1305.accumulator[4] * s2;

            f3 = (poly1305.accumulator[0] & 0xffffffffL) * r3 +
                 (poly1305.accumulator[1] & 0xffffffffL) * r2 +
                 (poly1305.accumulator[2] & 0xffffffffL) * r1 +
                 (poly1305.accumulator[3] & 0xffffffffL) * r0 +
                 (long)poly1305.accumulator[4] * s3;

            poly1305.accumulator[4] *= r0;

            poly1305.accumulator[0] = (int) f0;
            poly1305.accumulator[1] = (int) (f1 += (f0 >> 32));
            poly1305.accumulator[2] = (int) (f2 += (f1 >> 32));
            poly1305.accumulator[3] = (int) (f3 += (f2 >> 32));
            poly1305.accumulator[4] += (int) (f3 >> 32);

            // Bits from 130 up are folded back times 5: (a4 >> 2) + (a4 & ~3) = 5 * (a4 >> 2).
            int h = (poly1305.accumulator[4] >> 2) + (poly1305.accumulator[4] & ~3);

            poly1305.accumulator[4] &= 3;
            n -= 16;

            poly1305.accumulator[0] += h;
            // Each step yields 1 exactly when the limb, read as unsigned, ended up below what was
            // added to it, meaning the add wrapped. This carries into the next limb without
            // branches.
            poly1305.accumulator[1] += t6 = (poly1305.accumulator[0] ^ ((poly1305.accumulator[0] ^ h) | ((poly1305.accumulator[0] - h) ^ h))) >>> 31;
            poly1305.accumulator[2] += t7 = (poly1305.accumulator[1] ^ ((poly1305.accumulator[1] ^ t6) | ((poly1305.accumulator[1] - t6) ^ t6))) >>> 31;
            poly1305.accumulator[3] += t6 = (poly1305.accumulator[2] ^ ((poly1305.accumulator[2] ^ t7) | ((poly1305.accumulator[2] - t7) ^ t7))) >>> 31;
            poly1305.accumulator[4] += t7 = (poly1305.accumulator[3] ^ ((poly1305.accumulator[3] ^ t6) | ((poly1305.accumulator[3] - t6) ^ t6))) >>> 31;
	    }
	}
}
