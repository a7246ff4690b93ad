/*
 * Computes a 16-byte authentication tag by evaluating the message as a polynomial modulo 2^130 - 5
 * in a clamped 128-bit key r, then adding a 128-bit pad s. update(byte[]) loads a 32-byte key: the
 * first 16 bytes become r and the last 16 become s. update(byte[], int, int) accepts message bytes
 * in chunks of any size and collects them into 16-byte blocks. finish pads any partial block,
 * reduces the accumulator fully, adds s and stores the tag that getMac returns. The expected order
 * of calls is construct or reset, load the key, feed the message, then finish. Loading a key does
 * not clear buffered bytes or the accumulator.
 */
package LanneTro;

public class Poly13054
{
    private int[]   pad         = new int[4];
    /**
     * Holds r as four little-endian words after clamp; the pad array above holds s in the same
     * layout.
     */
    private int[]   key         = new int[4];
    /**
     * Holds the running value h as five little-endian 32-bit limbs; limb 4 holds bit 128 and above
     * and is kept small by the reduction in absorbBlocks.
     */
    private int[]   accumulator = new int[5];
    /**
     * Counts the message bytes waiting in buffer, which stays between 0 and 15 between calls.
     */
    private int     bufferLength = 0;
    private byte[]  buffer      = new byte[16];

    private byte[]  mac = new byte[0];

    public  Poly13054()
    {
        reset();
    }


    /**
     * Reset the MAC.  Can be called after finish()
     */
    public void reset()
    {
        int i;

        bufferLength = 0;
        for (i=0; i<16; i++)
        {
            buffer[i] = 0;
        }

        for (i=0; i<4; i++)
        {
            key[i] = pad[i] = 0;
        }

        for (i=0; i<5; i++)
        {
            accumulator[i] = 0;
        }

        mac = new byte[0];
    }

    /**
     * Same as reset().
     */
    public void reset2()
    {
        reset();
    }

 
    /**
     * input_key needs at least 32 bytes, because loadWords reads bytes 0 to 31 with no bounds
     * check; the return value is always 0.
     */
    public int update(byte[] input_key)
    {
        // Set our key, clamp it, and set our pad
        loadWords(input_key,  0, 16,  key);
        loadWords(input_key, 16, 16,  pad);
        clamp();
        return 0;
    }

    /**
     * Only a null array is checked for; offset and length are trusted, and a length of 0 returns
     * at once.
     */
    public void update(byte[] input, int offset, int length)
    {
        // Set our message input.
        processBlocks(input, offset, length, this);
    }


    public void finish()
    {
        // Finish processing, even if the last block wasn't a full
        // set of 16 bytes
        mac = finishMac(this);
    }

    public byte[] getMac()
    {
        return mac;
    }

    private byte[] finishMac(Poly13054 mac) 
    {
        int [] t = new int[5];

        if (mac.bufferLength > 0) {
            // pad the last partial block with a 1 byte followed by zeros
            mac.buffer[mac.bufferLength++] = 1;
            for (int i=mac.bufferLength; i<16; i++) mac.buffer[i] = 0;
            absorbBlocks(mac.buffer, 16, 0, 0, mac);
        }

        // conditional final reduction
        long carry;
        // Computes t = h + 5. If this reaches 2^130 then h >= 2^130 - 5, and h minus that modulus
        // equals t without its bit 130, so limbs 0-3 of t are the reduced low 128 bits.
        t[0] = (int) (carry = (mac.accumulator[0] & 0xffffffffL) + 5);
        t[1] = (int) (carry = (mac.accumulator[1] & 0xffffffffL) + (carry >> 32));
        t[2] = (int) (carry = (mac.accumulator[2] & 0xffffffffL) + (carry >> 32));
        t[3] = (int) (carry = (mac.accumulator[3] & 0xffffffffL) + (carry >> 32));
        t[4] = mac.accumulator[4] + (int) (carry >> 32);

        // All ones if h + 5 reached 2^130, otherwise zero
        int mask = 0 - (t[4] >> 2);

        t[0] &= mask;
        t[1] &= mask;
        t[2] &= mask;
        t[3] &= mask;
        mask = ~mask;
        mac.accumulator[0] = (mac.accumulator[0] & mask) | t[0];
        mac.accumulator[1] = (mac.accumulator[1] & mask) | t[1];
        mac.accumulator[2] = (mac.accumulator[2] & mask) | t[2];
        mac.accumulator[3] = (mac.accumulator[3] & mask) | t[3];

        // Adding s is done modulo 2^128: the carry out of word 3 is dropped, and limb 4 is never
        // used again.
        mac.accumulator[0] = (int) (carry = (mac.accumulator[0] & 0xffffffffL) + (mac.pad[0] & 0xffffffffL));
        mac.accumulator[1] = (int) (carry = (mac.accumulator[1] & 0xffffffffL) + (carry>>32) + (mac.pad[1] & 0xffffffffL));
        mac.accumulator[2] = (int) (carry = (mac.accumulator[2] & 0xffffffffL) + (carry>>32) + (mac.pad[2] & 0xffffffffL));
        mac.accumulator[3] = (int) (carry = (mac.accumulator[3] & 0xffffffffL) + (carry>>32) + (mac.pad[3] & 0xffffffffL));

        mac.mac = toBytes(mac.accumulator);

        return mac.mac;
    }

    /**
     * Writes the first four words in little-endian order, which yields 16 bytes; any fifth element
     * is ignored.
     */
    private byte[] toBytes(int[] input) 
    {
        byte[] output = new byte[16];
        int     j;

        int     i = 0;
        for(j=0; j<16;)
        {   output[j++] = (byte)((input[i]) & 0xff);
            output[j++] = (byte)((input[i]>>8) & 0xff);
            output[j++] = (byte)((input[i]>>16) & 0xff);
            output[j++] = (byte)((input[i]>>24) & 0xff);
            i++;
        }

        return output;
    }

    private void processBlocks(byte[] input, int offset, int length, Poly13054 mac) 
    {
        if (input == null) { throw new NullParameterException3("data"); }

        int needed;

        // fast exit for zero length input
        if (length == 0) return;

        // Fills a pending partial block first. With bufferLength 10 and length 20, the first 6
        // bytes complete a block, which is absorbed, leaving 14 bytes; since 14 % 16 = 14, none of
        // them form a full block and all 14 are buffered.
        if (mac.bufferLength > 0) {
            needed = 16 - mac.bufferLength;
            if (length < needed) {
                // not enough input to fill the current block.  Copy it
                // into the buffer
                System.arraycopy(input, offset, mac.buffer, mac.bufferLength, length);
                mac.bufferLength += length;
                return;
            } else {
                // add bytes to the buffer
                System.arraycopy(input, offset, mac.buffer, mac.bufferLength, needed);
                absorbBlocks(mac.buffer, 16, 0, 1, mac);
                offset += needed;
                length -= needed;
            }
        }

        // handle full blocks directly
        needed = length % 16;
        int limit = length-needed;
        if (limit >= 16) {
            absorbBlocks(input, limit, offset, 1, mac);
            offset += limit;
        }

        // copy in the last bytes if there are any
        if (needed > 0) {
            // The buffer is empty at this point, either because it held nothing or because it was
            // just absorbed, so copying starts at index 0.
            System.arraycopy(input, offset, mac.buffer, 0, needed);
        }

        // update the buffer length for next time
        mac.bufferLength = needed;
    }

    
    /**
     * Reads length / 4 little-endian 32-bit words from bytes starting at index i into the array
     * passed as input; length must be a multiple of 4.
     */
    private void loadWords(byte[] bytes, int i, int length, int[] input)
    {
        int j;
        int k = i + length;

        for(i=i, j=0; i<k;)
        {   input[j]  = bytes[i++] & 0xff;
            input[j] |= (bytes[i++]<<8) & 0xff00;
            input[j] |= (bytes[i++]<<16) & 0xff0000;
            input[j] |= (bytes[i++]<<24) & 0xffffffffff000000L;
            j++;
        }
    }

    private void clamp()
    {
        // Each word of r ends up below 2^28, and words 1-3 become multiples of 4. This keeps the
        // sums of products in absorbBlocks within 64 bits and makes key + (key >> 2) exactly 5 *
        // key / 4.
        key[0] &= 0x0fffffff;
        key[1] &= 0x0ffffffc;
        key[2] &= 0x0ffffffc;
        key[3] &= 0x0ffffffc;
    }

    private void absorbBlocks(byte[] input, int length, int i, int msg_hibit, Poly13054 mac)
    {
        // Because 2^130 is congruent to 5 modulo the field prime, a product term of weight 2^128
        // or more folds down by a factor of 5/4. The clamp makes these s values exact.
        int s1 = mac.key[1] + (mac.key[1] >> 2);
        int s2 = mac.key[2] + (mac.key[2] >> 2);
        int s3 = mac.key[3] + (mac.key[3] >> 2);

        // A hibit of 1 adds 2^128 to each full message block; finishMac passes 0 for its padded
        // block.
        int hibit = msg_hibit;

        while (length >= 16) {
            long carry;
            int word;

            // Assembles bytes i to i+3 into one little-endian word; the masks remove the sign
            // extension that Java applies to bytes.
            word = (input[i++] & 0xff) | ((input[i++]<<8) & 0xff00) | ((input[i++]<<16) & 0xff0000) | ((input[i++]<<24) & 0xff000000);
            mac.accumulator[0] = (int) (carry = (mac.accumulator[0] & 0xffffffffL) + (word & 0xffffffffL));

            word = (input[i++] & 0xff) | ((input[i++]<<8) & 0xff00) | ((input[i++]<<16) & 0xff0000) | ((input[i++]<<24) & 0xff000000);
            mac.accumulator[1] = (int) (carry = (mac.accumulator[1] & 0xffffffffL) + (carry >> 32) + (word & 0xffffffffL));

            word = (input[i++] & 0xff) | ((input[i++]<<8) & 0xff00) | ((input[i++]<<16) & 0xff0000) | ((input[i++]<<24) & 0xff000000);
            mac.accumulator[2] = (int) (carry = (mac.accumulator[2] & 0xffffffffL) + (carry >> 32) + (word & 0xffffffffL));

            word = (input[i++] & 0xff) | ((input[i++]<<8) & 0xff00) | ((input[i++]<<16) & 0xff0000) | ((input[i++]<<24) & 0xff000000);
            mac.accumulator[3] = (int) (carry = (mac.accumulator[3] & 0xffffffffL) + (carry >> 32) + (word & 0xffffffffL));

            mac.accumulator[4] += (int) (carry >> 32) + hibit;

            //
            // h = h * r
            //
            long h0 = 
                ((mac.accumulator[0] & 0xffffffffL) * mac.key[0]) +
                ((mac.accumulator[1] & 0xffffffffL) * s3) +
                ((mac.accumulator[2] & 0xffffffffL) * s2) +
                ((mac.accumulator[3] & 0xffffffffL) * s1);

            long h1 = 
                ((mac.accumulator[0] & 0xffffffffL) * mac.key[1]) +
                ((mac.accumulator[1] & 0xffffffffL) * mac.key[0]) +
                ((mac.accumulator[2] & 0xffffffffL) * s3) +
                ((mac.accumulator[3] & 0xffffffffL) * s2) +
                ((long) mac.accumulator[4] * s1);

            long h2 = 
                ((mac.accumulator[0] & 0xffffffffL) * mac.key[2]) +
                ((mac.accumulator[1] & 0xffffffffL) * mac.key[1]) +
                ((mac.accumulator[2] & 0xffffffffL) * mac.key[0]) +
                ((mac.accumulator[3] & 0xffffffffL) * s3) +
                ((long) mac.accumulator[4] * s2);

            long h3 = 
                ((mac.accumulator[0] & 0xffffffffL) * mac.key[3]) +
                ((mac.accumulator[1] & 0xffffffffL) * mac.key[2]) +
                ((mac.accumulator[2] & 0xffffffffL) * mac.key[1]) +
                ((mac.accumulator[3] & 0xffffffffL) * mac.key[0]) +
                ((long) mac.accumulator[4] * s3);

            // Limb 4 has weight 2^128, so only its product with key[0] stays at that weight; its
            // products with the other words were folded in above through s1 to s3.
            mac.accumulator[4] *= mac.key[0];

            mac.accumulator[0] = (int) h0;
            mac.accumulator[1] = (int) (h1 += h0 >> 32);
            mac.accumulator[2] = (int) (h2 += h1 >> 32);
            mac.accumulator[3] = (int) (h3 += h2 >> 32);
            mac.accumulator[4] += (int) (h3 >> 32);

            //
            // reduce no more than once
            //
            int c = (mac.accumulator[4] >> 2) + (mac.accumulator[4] & ~3);

            mac.accumulator[4] &= 3;
            mac.accumulator[0] += c;
            // Evaluates to 1 exactly when the new limb is unsigned-less than c, which means the
            // addition wrapped; the carry then moves into the next limb without a branch.
            c = (mac.accumulator[0] ^ ((mac.accumulator[0] ^ c) | ((mac.accumulator[0]-c) ^ c))) >>> 31;
            mac.accumulator[1] += c;
            c = (mac.accumulator[1] ^ ((mac.accumulator[1] ^ c) | ((mac.accumulator[1]-c) ^ c))) >>> 31;
            mac.accumulator[2] += c;
            c = (mac.accumulator[2] ^ ((mac.accumulator[2] ^ c) | ((mac.accumulator[2]-c) ^ c))) >>> 31;
            mac.accumulator[3] += c;
            c = (mac.accumulator[3] ^ ((mac.accumulator[3] ^ c) | ((mac.accumulator[3]-c) ^ c))) >>> 31;
            mac.accumulator[4] += c;

            // and loop
            length -= 16;
        }
    }

}
