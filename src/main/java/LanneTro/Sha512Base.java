package LanneTro;

/**
 * The SHA-512 engine (FIPS 180-4): 64-bit words, 128-byte blocks and 80 rounds. As it is, it
 * gives SHA-512; SHA-384 and the truncated SHA-512 forms set their own initial state in
 * initialize and their output size in hashBits.
 */
public class Sha512Base extends HashAlgorithm
{
    /** The round constants: the first 64 bits of the fractional parts of the cube roots of the first 80 primes. */
    private static final long[] ROUND_CONSTANTS =
    {
        0x428a2f98d728ae22L, 0x7137449123ef65cdL, 0xb5c0fbcfec4d3b2fL, 0xe9b5dba58189dbbcL,
        0x3956c25bf348b538L, 0x59f111f1b605d019L, 0x923f82a4af194f9bL, 0xab1c5ed5da6d8118L,
        0xd807aa98a3030242L, 0x12835b0145706fbeL, 0x243185be4ee4b28cL, 0x550c7dc3d5ffb4e2L,
        0x72be5d74f27b896fL, 0x80deb1fe3b1696b1L, 0x9bdc06a725c71235L, 0xc19bf174cf692694L,
        0xe49b69c19ef14ad2L, 0xefbe4786384f25e3L, 0x0fc19dc68b8cd5b5L, 0x240ca1cc77ac9c65L,
        0x2de92c6f592b0275L, 0x4a7484aa6ea6e483L, 0x5cb0a9dcbd41fbd4L, 0x76f988da831153b5L,
        0x983e5152ee66dfabL, 0xa831c66d2db43210L, 0xb00327c898fb213fL, 0xbf597fc7beef0ee4L,
        0xc6e00bf33da88fc2L, 0xd5a79147930aa725L, 0x06ca6351e003826fL, 0x142929670a0e6e70L,
        0x27b70a8546d22ffcL, 0x2e1b21385c26c926L, 0x4d2c6dfc5ac42aedL, 0x53380d139d95b3dfL,
        0x650a73548baf63deL, 0x766a0abb3c77b2a8L, 0x81c2c92e47edaee6L, 0x92722c851482353bL,
        0xa2bfe8a14cf10364L, 0xa81a664bbc423001L, 0xc24b8b70d0f89791L, 0xc76c51a30654be30L,
        0xd192e819d6ef5218L, 0xd69906245565a910L, 0xf40e35855771202aL, 0x106aa07032bbd1b8L,
        0x19a4c116b8d2d0c8L, 0x1e376c085141ab53L, 0x2748774cdf8eeb99L, 0x34b0bcb5e19b48a8L,
        0x391c0cb3c5c95a63L, 0x4ed8aa4ae3418acbL, 0x5b9cca4f7763e373L, 0x682e6ff3d6b2b8a3L,
        0x748f82ee5defb2fcL, 0x78a5636f43172f60L, 0x84c87814a1f0ab72L, 0x8cc702081a6439ecL,
        0x90befffa23631e28L, 0xa4506cebde82bde9L, 0xbef9a3f7b2c67915L, 0xc67178f2e372532bL,
        0xca273eceea26619cL, 0xd186b8c721c0c207L, 0xeada7dd6cde0eb1eL, 0xf57d4f7fee6ed178L,
        0x06f067aa72176fbaL, 0x0a637dc5a2c898a6L, 0x113f9804bef90daeL, 0x1b710b35131c471bL,
        0x28db77f523047d84L, 0x32caab7b40c72493L, 0x3c9ebe0a15c9bebcL, 0x431d67c49c100d4cL,
        0x4cc5d4becb3e42b6L, 0x597f299cfc657e2aL, 0x5fcb6fab3ad6faecL, 0x6c44198c4a475817L
    };

    protected long[] state = new long[8];

    /** The size of the output in bits; the output is the first hashBits / 8 bytes of the state. */
    protected int hashBits = 512;

    /** The output size in bits, which the other digests report as their position. */
    @Override
    public int getPosition()
    {
        return hashBits;
    }

    private byte[] buffer = new byte[128];
    private int bufferOffset = 0;
    private long byteCount = 0;
    private long[] schedule = new long[80];

    public Sha512Base()
    {
        try
        {
            initialize();
        }
        catch (Exception e)
        {
            // initialize declares ProcessingException, which a constructor does not pass on.
        }
    }

    /** Sets the SHA-512 initial state and clears the pending block and the byte count. */
    public void initialize() throws ProcessingException
    {
        state[0] = 0x6a09e667f3bcc908L;
        state[1] = 0xbb67ae8584caa73bL;
        state[2] = 0x3c6ef372fe94f82bL;
        state[3] = 0xa54ff53a5f1d36f1L;
        state[4] = 0x510e527fade682d1L;
        state[5] = 0x9b05688c2b3e6c1fL;
        state[6] = 0x1f83d9abfb41bd6bL;
        state[7] = 0x5be0cd19137e2179L;
        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
        bufferOffset = 0;
        byteCount = 0;
    }

    @Override
    public void reset() throws ProcessingException
    {
        initialize();
    }

    /** Copies the running hash into another digest of this family, so both can go on separately. */
    protected void copyStateTo(Sha512Base other)
    {
        System.arraycopy(state, 0, other.state, 0, state.length);
        System.arraycopy(buffer, 0, other.buffer, 0, buffer.length);
        other.bufferOffset = bufferOffset;
        other.byteCount = byteCount;
        other.hashBits = hashBits;
    }

    protected void copyTo(Sha512Base other) { copyStateTo(other); }

    @Override
    protected void update(byte[] input, int offset, int length)
    {
        while (length > 0)
        {
            int n = Math.min(length, buffer.length - bufferOffset);
            System.arraycopy(input, offset, buffer, bufferOffset, n);
            bufferOffset += n;
            offset += n;
            length -= n;
            byteCount += n;
            if (bufferOffset == buffer.length)
            {
                processBlock();
                bufferOffset = 0;
            }
        }
    }

    /** Pads the last block with 0x80, zeros and the 128-bit message length in bits, and gives the first hashBits / 8 bytes of the state. */
    @Override
    protected byte[] computeDigest()
    {
        long bitsHigh = byteCount >>> 61;
        long bitsLow = byteCount << 3;

        buffer[bufferOffset++] = (byte) 0x80;
        if (bufferOffset > 112)
        {
            while (bufferOffset < buffer.length)
            {
                buffer[bufferOffset++] = 0;
            }
            processBlock();
            bufferOffset = 0;
        }
        while (bufferOffset < 112)
        {
            buffer[bufferOffset++] = 0;
        }
        for (int i = 0; i < 8; i++)
        {
            buffer[112 + i] = (byte) (bitsHigh >>> (56 - 8 * i));
            buffer[120 + i] = (byte) (bitsLow >>> (56 - 8 * i));
        }
        processBlock();
        bufferOffset = 0;

        byte[] result = new byte[hashBits / 8];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (byte) (state[i >>> 3] >>> (56 - 8 * (i & 7)));
        }
        digest = result;
        return result;
    }

    private void processBlock()
    {
        for (int t = 0; t < 16; t++)
        {
            long word = 0;
            for (int i = 0; i < 8; i++)
            {
                word = (word << 8) | (buffer[t * 8 + i] & 0xff);
            }
            schedule[t] = word;
        }
        for (int t = 16; t < 80; t++)
        {
            long w15 = schedule[t - 15];
            long w2 = schedule[t - 2];
            long s0 = Long.rotateRight(w15, 1) ^ Long.rotateRight(w15, 8) ^ (w15 >>> 7);
            long s1 = Long.rotateRight(w2, 19) ^ Long.rotateRight(w2, 61) ^ (w2 >>> 6);
            schedule[t] = s1 + schedule[t - 7] + s0 + schedule[t - 16];
        }

        long a = state[0], b = state[1], c = state[2], d = state[3];
        long e = state[4], f = state[5], g = state[6], h = state[7];
        for (int t = 0; t < 80; t++)
        {
            long sum1 = Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41);
            long choice = (e & f) ^ (~e & g);
            long t1 = h + sum1 + choice + ROUND_CONSTANTS[t] + schedule[t];
            long sum0 = Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39);
            long majority = (a & b) ^ (a & c) ^ (b & c);
            long t2 = sum0 + majority;
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        state[4] += e;
        state[5] += f;
        state[6] += g;
        state[7] += h;
    }
}
