/*
 * Computes SHA-256 incrementally: update copies bytes into a 64-byte buffer and compresses each
 * full block into the eight-word hashState, while the 64-bit message length in bits is kept as two
 * ints. computeHash pads once, compresses the final block or blocks, and writes the state out
 * big-endian as 32 bytes; later calls reuse the finished state until reset restores the initial
 * words. clone copies the whole state so that a partial digest can be forked.
 */
package LanneTro;

public class Sha256Digest3 extends Digest3 
{
    /**
     * The 64 SHA-256 round constants, used one per round in processBlock.
     */
    public static final int[] roundConstants = 
        { 0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5,
          0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5, 
          0xD807AA98, 0x12835B01, 0x243185BE, 0x550C7DC3,        
          0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7, 0xC19BF174,    

          0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC,             
          0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA,             
          0x983E5152, 0xA831C66D, 0xB00327C8, 0xBF597FC7,    
          0xC6E00BF3, 0xD5A79147, 0x06CA6351, 0x14292967,    

          0x27B70A85, 0x2E1B2138, 0x4D2C6DFC, 0x53380D13,             
          0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85,             
          0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3,    
          0xD192E819, 0xD6990624, 0xF40E3585, 0x106AA070,    

          0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5,             
          0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3,             
          0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208,    
          0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7, 0xC67178F2 
        };


    protected int[] hashState = new int[8];
    /**
     * Next free index in buffer; processBlock sets it back to 0.
     */
    private int bufferPos = 0;
    private static final int blockSize = 64;
    private byte[] buffer = new byte[blockSize];
    /**
     * High and low halves of the message length in bits; the low half carries into the high one
     * when it wraps.
     */
    private int bitCountHigh = 0;
    private int bitCountLow = 0;
    private boolean finalized = false;
    /**
     * Set when the high half wraps as well; update then ignores further input.
     */
    private boolean overflowed = false;		


    /**
     * A hashSize of 256 gives 32 output bytes; the checked exception from reset is swallowed, and
     * here reset only assigns fields.
     */
    public Sha256Digest3() 
    {
        hashSize = 256;
        try { reset(); } catch (Exception ex) { }
    }

    /**
     * Copies element by element into dest's existing arrays, so the copy shares no array with this
     * digest.
     */
    protected void copyTo(Sha256Digest3 dest) 
    {
        for (int i = 0; i < hashState.length; i++) 
            dest.hashState[i] = hashState[i];			
        dest.bufferPos = bufferPos;
        for (int i = 0; i < buffer.length; i++) 
            dest.buffer[i] = buffer[i];
        dest.bitCountHigh = bitCountHigh;
        dest.bitCountLow = bitCountLow;
        dest.finalized = finalized;
        dest.overflowed = overflowed;
    }

    @Override
    public Object clone() throws CloneNotSupportedException 
    {
        Sha256Digest3 copy = new Sha256Digest3();		
        copyTo(copy);
        return copy;
    }

    @Override
    public void reset() throws QueryException 
    {
        bitCountLow = bitCountHigh = bufferPos = 0;
        hashState[0] = 0x6A09E667; hashState[1] = 0xBB67AE85; 
        hashState[2] = 0x3C6EF372; hashState[3] = 0xA54FF53A;
        hashState[4] = 0x510E527F; hashState[5] = 0x9B05688C;
        hashState[6] = 0x1F83D9AB; hashState[7] = 0x5BE0CD19;
        finalized = false;
        overflowed = false;
    }

    /**
     * Rotates a 32-bit int; >>> keeps the sign bit from being copied in. It is called with 2 to 25
     * bits.
     */
    private int rotateRight(int num, int bits) 
    {
        return ((num >>> bits)) | (num << (32 - bits));
    }

    @Override
    protected byte[] computeHash() 
    {	
        // Padding runs only once; the buffer and counts are cleared afterwards, so a second call
        // returns the same bytes from hashState without hashing again.
        if ( ! finalized) 
        {
            padAndFinish();
            for (int i = 0; i < buffer.length; i++) buffer[i] = 0;
            bitCountLow = bitCountHigh = 0;
            finalized = true;
        }

        hashValue = new byte[hashSize/8];
        // Byte i is byte (3 - i%4) of word i/4, big-endian: i=5 reads hashState[1] shifted right
        // by 16.
        for (int i = 0; i < hashValue.length; i++) 
            hashValue[i] = (byte) (hashState[i>>>2] >>> ((3 - (i & 3)) << 3));
        return hashValue;
    }


    @Override
    protected void update(byte[] data, int offset, int length) 
    {
        if (data == null) 
        {
            throw new NullArgumentException3("data");
        }

        // Each byte adds 8 bits; when bitCountLow goes from 0xFFFFFFF8 to 0, the carry increments
        // bitCountHigh.
        while (length > 0 && !overflowed) 
        {
            --length;
                       
            buffer[bufferPos++] = data[offset++];
            
            bitCountLow += 8;
            
            if (bitCountLow == 0) 
            {				
                bitCountHigh++;
                if (bitCountHigh == 0) 
                {
                    overflowed = true;
                }
            }

            // A full 64-byte buffer is compressed at once, so bufferPos never stays at 64.
            if (bufferPos == blockSize) 
                processBlock();
        }
    }

    private void processBlock() 
    {
        int[] w = new int[64];

        // Bytes are signed, so each shift is masked: the byte 0xFF is -1, -1 << 16 is 0xFFFF0000,
        // and the mask keeps only 0x00FF0000.
        for (int i = 0; i < 16; i++) 
        {
            w[i] = (buffer[i * 4] << 24) & 0xff000000;
            w[i] |= (buffer[i * 4 + 1] << 16) & 0x00ff0000;
            w[i] |= (buffer[i * 4 + 2] << 8) & 0x0000ff00;
            w[i] |= buffer[i * 4 + 3] & 0x000000ff;
        }

        // Expands the 16 input words to 64 schedule words, each built from four earlier ones.
        for (int i = 16; i < 64; i++) 
        {
            int s0 = rotateRight(w[i - 15], 7) ^ rotateRight(w[i - 15], 18) ^ (w[i - 15] >>> 3);
            int s1 = rotateRight(w[i - 2], 17)  ^ rotateRight(w[i - 2], 19) ^ (w[i - 2] >>> 10);
            w[i] = w[i - 16] + s0 + w[i - 7] + s1;
        }

        int a = hashState[0];
        int b = hashState[1];
        int c = hashState[2];
        int d = hashState[3];
        int e = hashState[4];
        int f = hashState[5];
        int g = hashState[6];
        int h = hashState[7];
        
        // Sixty-four rounds shift the working variables, mixing in one round constant and one
        // schedule word each time.
        for (int i = 0; i < 64; i++) 
        {
            int t1 = h + (rotateRight(e, 6) ^ rotateRight(e, 11) ^ rotateRight(e, 25)) + ((e & f) ^ (~e & g)) + roundConstants[i] + w[i];
            int t2 = (rotateRight(a, 2) ^ rotateRight(a, 13) ^ rotateRight(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }

        // Adds the block result into the running state; int overflow wraps modulo 2^32, which the
        // algorithm relies on.
        hashState[0] += a;
        hashState[1] += b;
        hashState[2] += c;
        hashState[3] += d;
        hashState[4] += e;
        hashState[5] += f;
        hashState[6] += g;
        hashState[7] += h;

        bufferPos = 0;
    }

    private void padAndFinish() 
    {
        // The 0x80 marker needs 1 byte and the length needs 8; past 55 they don't fit, so
        // bufferPos 60 gets 0x80 and zeros, that block is compressed, and a second block takes 56
        // zeros.
        if (bufferPos > 55) 
        {
            buffer[bufferPos++] = (byte) 0x80;
            while (bufferPos < blockSize) buffer[bufferPos++] = 0x00;
            processBlock();
            while (bufferPos < 56) buffer[bufferPos++] = 0x00;
        }
        else 
        {
            buffer[bufferPos++] = (byte) 0x80;
            while (bufferPos < 56) buffer[bufferPos++] = 0x00;
        }

        // The bit length goes big-endian into the last eight bytes, high word first.
        buffer[56] = (byte) (bitCountHigh >>> 24);
        buffer[57] = (byte) (bitCountHigh >>> 16);
        buffer[58] = (byte) (bitCountHigh >>> 8);
        buffer[59] = (byte) bitCountHigh;

        buffer[60] = (byte) (bitCountLow >>> 24);
        buffer[61] = (byte) (bitCountLow >>> 16);
        buffer[62] = (byte) (bitCountLow >>> 8);
        buffer[63] = (byte) bitCountLow;

        processBlock();
    }
}
