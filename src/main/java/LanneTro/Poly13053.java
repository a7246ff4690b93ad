/*
 * Computes a Poly1305 one-time authenticator with 32-bit limbs. setKey splits a 32-byte key into
 * the clamped multiplier r and the final addend s. processBytes, reached through update or feed,
 * buffers partial 16-byte blocks and hands whole ones to processBlocks, which adds each block plus
 * a high bit to the accumulator h and multiplies by r modulo 2^130-5. feed then calls computeTag,
 * which pads the last partial block, fully reduces h, adds s and stores a 16-byte little-endian
 * tag. setKey must come before any data; update never touches the tag, and computeTag clears h so
 * the next message starts fresh.
 */
package LanneTro;

/**
 * Poly1305 message authenticator working on 32 bit limbs.
 */
public class Poly13053 {
    private static final int	BLOCK_SIZE		= 16;
    private static final int	FIELD_MASK		= 0x1f;
    private static final int	MAC_BITS		= 128;		

    /**
     * The second key half as four little-endian words, added to the reduced accumulator at the
     * very end.
     */
    private int[]				s				= new int[4];
    /**
     * The clamped first key half as four little-endian words, the multiplier applied once per
     * block.
     */
    private int[]				r				= new int[4];
    /**
     * The accumulator as five limbs. h[4] holds bits 128 and up and is kept to a few bits between
     * blocks.
     */
    private int[]				h				= new int[5];
    private int					bufferLength	= 0;
    private byte[]				buffer			= new byte[BLOCK_SIZE];
    /**
     * Empty until the first feed call produces a tag.
     */
    private byte[]				tag				= new byte[0];

    public Poly13053() {
    }

    public int getMacBits() {
        return MAC_BITS;
    }

    public byte[] getTag() {
        return tag;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
            // Copies key, accumulator and buffered bytes, but not tag, so the copy's getTag
            // returns an empty array until it computes its own.
            Poly13053 ret = new Poly13053();
            System.arraycopy(s, 0, ret.s, 0, s.length);
            System.arraycopy(r, 0, ret.r, 0, r.length);
            System.arraycopy(h, 0, ret.h, 0, h.length);
            System.arraycopy(buffer, 0, ret.buffer, 0, buffer.length);
            ret.bufferLength = bufferLength;
            return ret;
    }

    /**
     * Loads r and s from the key bytes and clamps r.
     * 
     * @param key
     * @throws QueryException
     */
    public void setKey(byte[] key) throws QueryException {
        // key must hold at least 32 bytes. Bytes 0-15 become r and bytes 16-31 become s.
        loadWords(key, 0, BLOCK_SIZE, r);
        loadWords(key, BLOCK_SIZE, BLOCK_SIZE, s);
        clamp();
    }

    /**
     * Reset to perform new computation.
     * 
     * @throws QueryException
     */
    public void reset() throws QueryException {
        // Discards the running accumulator and any buffered bytes, but keeps r, s and the last
        // tag.
        bufferLength = 0;
        for (int i = 0; i < h.length; i++) {
            h[i] = 0;
        }
    }
    
    public int update(final byte[] data, int offset, int length) throws ServiceException {
        processBytes(data, offset, length);
        // Always returns length, since every byte is either processed or buffered.
        return length;
    }

    /**
     * Processes the message bytes and computes the tag.
     * 
     * @param data
     * @param offset
     * @param length
     * @throws QueryException
     */
    public void feed(byte[] data, int offset, int length) throws QueryException {
        // The tag is computed straight after this data. A message split across calls therefore
        // goes through update for all but its final piece.
        processBytes(data, offset, length);
        tag = computeTag();
    }

    private void processBytes(byte[] data, int offset, int length) {
        if (data == null) {
            // Thrown before h or the buffer is touched, so the state is unchanged.
            throw new NullParameterException2("data");
        }
        int idx = 0;
        int left = 0;
        // Tops up an earlier partial block first. With bufferLength 10 and length 20, left is 6:
        // the buffer is filled and processed, and 14 bytes remain.
        if (bufferLength > 0) {
            left = BLOCK_SIZE - bufferLength;
            // Still short of a full block, so the bytes are only appended and nothing is
            // processed.
            if (length < left) {
                System.arraycopy(data, offset, buffer, bufferLength, length);
                bufferLength += length;
                return;
            }
            else {
                System.arraycopy(data, offset, buffer, bufferLength, left);
                // hibit 1 adds the 2^128 term that Poly1305 places above every complete 16-byte
                // block.
                processBlocks(buffer, BLOCK_SIZE, 0, 1);
                idx += left;
                length -= left;
            }
        }
        // Splits off the tail that does not fill a block. With 40 bytes and an empty buffer, left
        // is 8: 32 bytes go through processBlocks as two blocks and 8 are buffered.
        left = length % BLOCK_SIZE;
        length -= left;
        if (length >= BLOCK_SIZE) {
            processBlocks(data, length, offset + idx, 1);
            idx += length;
        }
        if (left > 0) { 
            System.arraycopy(data, offset + idx, buffer, 0, left);
        }
        // The buffer now holds only the new tail. If it was topped up above, its old contents were
        // already consumed.
        bufferLength = left;
    }

    private byte[] computeTag() {
        int[] pad = new int[5];

        if (bufferLength > 0) {
            // The final partial block gets a 1 byte and then zeros, and is processed with hibit 0
            // because that 1 already marks its end. With 5 bytes left, byte 5 becomes 1 and bytes
            // 6-15 become 0.
            buffer[bufferLength++] = (byte) 1;
            for (int j = bufferLength; j < BLOCK_SIZE; j++) {
                buffer[j] = 0;
            }
            processBlocks(buffer, BLOCK_SIZE, 0, 0);
        }

        // Final reduction
        long product1 = (h[0] & 0xffffffffL);
        product1 += 5;
        pad[0] = (int) (product1);
        long product2 = (h[1] & 0xffffffffL);
        product2 += product1 >> 32;
        pad[1] = (int) (product2);
        long product3 = (h[2] & 0xffffffffL);
        product3 += product2 >> 32;
        pad[2] = (int) (product3);
        long product4 = (h[3] & 0xffffffffL);
        product4 += product3 >> 32;
        pad[3] = (int) (product4);
        pad[4] = h[4] + (int) (product4 >> 32);
        // If we've wrapped around, then h > p, so we take (h + 5) and throw
        // away the 2^130 bit
        // otherwise we take h
        int mask = 0 - (pad[4] >> 2);
        pad[0] &= mask;
        pad[1] &= mask;
        pad[2] &= mask;
        pad[3] &= mask;
        h[0] = (h[0] & ~mask) | pad[0];
        h[1] = (h[1] & ~mask) | pad[1];
        h[2] = (h[2] & ~mask) | pad[2];
        h[3] = (h[3] & ~mask) | pad[3];

        // Final addition
        product1 = (h[0] & 0xffffffffL) + (s[0] & 0xffffffffL);
        h[0] = (int) (product1);
        product2 = (h[1] & 0xffffffffL) + (product1 >> 32) + (s[1] & 0xffffffffL);
        h[1] = (int) (product2);
        product3 = (h[2] & 0xffffffffL) + (product2 >> 32) + (s[2] & 0xffffffffL);
        h[2] = (int) (product3);
        h[3] = h[3] + (int) (product3 >> 32) + (s[3]);

        // h[0] supplies the first four tag bytes, lowest byte first.
        byte[] mac = toBytes(h);

        // Clears the accumulator and buffer count so the next feed starts a new message under the
        // same key.
        h[0] = h[1] = h[2] = h[3] = h[4] = 0;
        bufferLength = 0;

        return mac;
    }

    private byte[] toBytes(int[] array) {
        byte[] res = new byte[BLOCK_SIZE];
        int i = 0;
        for (int k = 0; k < BLOCK_SIZE;) {
            res[k++] = (byte) array[i];
            res[k++] = (byte) (array[i] >> 8);
            res[k++] = (byte) (array[i] >> 16);
            res[k++] = (byte) (array[i] >> 24);
            i++;
        }
        return res;       
    }

    private void loadWords(byte[] buf, int off, int size, int[] out) {
        int i = 0;
        for (int k = off; k < size + off;) {
            // Reads four little-endian bytes per word, with masks removing sign extension. Bytes
            // 01 02 03 04 give 0x04030201.
            out[i] = (buf[k++] & 0xff) | ((buf[k++] << 8) & 0xff00) | ((buf[k++] << 16) & 0xff0000) | ((buf[k++] << 24) & 0xff000000);
            i++;
        }
    }

    private void clamp() {
        // Clears the top four bits of each word and the low two bits of words 1-3, the clamping
        // Poly1305 requires. This keeps products within range and makes r[1..3] divisible by 4,
        // which processBlocks relies on.
        r[0] &= 0x0fffffff;
        r[1] &= 0x0ffffffc;
        r[2] &= 0x0ffffffc;
        r[3] &= 0x0ffffffc;
    }

    private void processBlocks(byte[] data, int length, int offset, int hibit) {
        // r1, r2 and r3 are r[i]·5/4, exact because the low two bits are clear. r[1] = 8 gives r1
        // = 10.
        int r1 = r[1] + (r[1] >> 2);
        int r2 = r[2] + (r[2] >> 2);
        int r3 = r[3] + (r[3] >> 2);

        // Iterate over blocks
        int i = 0;
        // Handles length/16 whole blocks from offset. Any remainder below 16 bytes is ignored
        // here, so callers pass whole blocks only.
        for (int k = offset; i < length / BLOCK_SIZE; i++) {

            // Load the next operand a0,a1,a2,a3,hibit
            int a0 = (data[k++] & 0xff) | ((data[k++] << 8) & 0xff00) | ((data[k++] << 16) & 0xff0000) | ((data[k++] << 24) & 0xff000000);
            // Adds the block to h as one 128-bit number, carrying between words. The hibit term is
            // added to h[4] below.
            long product1 = (h[0] & 0xffffffffL) + (a0 & 0xffffffffL);
            h[0] = (int) product1;
            int a1 = (data[k++] & 0xff) | ((data[k++] << 8) & 0xff00) | ((data[k++] << 16) & 0xff0000) | ((data[k++] << 24) & 0xff000000);
            long product2 = (h[1] & 0xffffffffL) + (product1 >> 32) + (a1 & 0xffffffffL);
            h[1] = (int) product2;
            int a2 = (data[k++] & 0xff) | ((data[k++] << 8) & 0xff00) | ((data[k++] << 16) & 0xff0000) | ((data[k++] << 24) & 0xff000000);
            long product3 = (h[2] & 0xffffffffL) + (product2 >> 32) + (a2 & 0xffffffffL);
            h[2] = (int) product3;
            int a3 = (data[k++] & 0xff) | ((data[k++] << 8) & 0xff00) | ((data[k++] << 16) & 0xff0000) | ((data[k++] << 24) & 0xff000000);
            long product4 = (h[3] & 0xffffffffL) + (product3 >> 32) + (a3 & 0xffffffffL);
            h[3] = (int) product4;
            h[4] = h[4] + (int) (product4 >> 32) + hibit;

            // Multiply by r
            long x0_lo = (h[0] & 0xffffffffL) * r[0]
                            + (h[1] & 0xffffffffL) * r3
                            + (h[2] & 0xffffffffL) * r2
                            + (h[3] & 0xffffffffL) * r1;
            long x1_lo = (h[0] & 0xffffffffL) * r[1]
                            + (h[1] & 0xffffffffL) * r[0]
                            + (h[2] & 0xffffffffL) * r3
                            + (h[3] & 0xffffffffL) * r2
                            + h[4] * (long) r1;
            long x2_lo = (h[0] & 0xffffffffL) * r[2]
                            + (h[1] & 0xffffffffL) * r[1]
                            + (h[2] & 0xffffffffL) * r[0]
                            + (h[3] & 0xffffffffL) * r3
                            + h[4] * (long) r2;
            long x3_lo = (h[0] & 0xffffffffL) * r[3]
                            + (h[1] & 0xffffffffL) * r[2]
                            + (h[2] & 0xffffffffL) * r[1]
                            + (h[3] & 0xffffffffL) * r[0]
                            + h[4] * (long) r3;
            // Only h[4]·r[0] stays at 2^128. The other h[4] products reach 2^160 or more and were
            // folded into x1-x3.
            long x4_lo = h[4] * (long) r[0];

            // Reduction modulo p: 2^130 = 5 mod p
            h[0] = (int) x0_lo;
            long xc = x1_lo + (x0_lo >> 32);
            h[1] = (int) xc;
            xc = x2_lo + (xc >> 32);
            h[2] = (int) xc;
            xc = x3_lo + (xc >> 32);
            h[3] = (int) xc;
            h[4] = (int) x4_lo + (int) (xc >> 32);
            // (h[4] >> 2) * 5
            int carry = (h[4] >> 2) + (h[4] & ~3);
            // Keeps only bits 128-129, whose higher part was turned into carry above.
            h[4] &= 0x03;

            // propagate the carry through h
            h[0] += carry;
            // Yields 1 exactly when the new h[0] is unsigned-less than the added carry, meaning
            // the 32-bit addition wrapped. The same test repeats for each word without branching.
            carry = (h[0] ^ (h[0] ^ carry | h[0] - carry ^ carry)) >>> 31;
            h[1] += carry;
            carry = (h[1] ^ (h[1] ^ carry | h[1] - carry ^ carry)) >>> 31;
            h[2] += carry;
            carry = (h[2] ^ (h[2] ^ carry | h[2] - carry ^ carry)) >>> 31;
            h[3] += carry;
            carry = (h[3] ^ (h[3] ^ carry | h[3] - carry ^ carry)) >>> 31;
            h[4] += carry;
        }
    }
}
