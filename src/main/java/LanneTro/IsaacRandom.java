/*
 * Generates 32-bit pseudo-random integers in batches of 256 from a 256-word state. The constructor
 * fills mem by mixing the golden-ratio constant and runs one generate(), so every new instance
 * yields the same output until setSeed folds caller words into mem. generate() rewrites mem and
 * refills results. nextInt hands results out from the highest index down and calls generate()
 * again once the batch is used up.
 */
package LanneTro;

public class IsaacRandom
{
    public IsaacRandom()
    {
        results = new int[N];
        initState(false);
    }

    /**
     * index is tested before it is decremented. After construction index is 256, so the first call
     * returns results[255] and later calls go down to results[0]; the next call sees 0,
     * regenerates and returns results[255] of the new batch.
     */
    public int nextInt()
    {
        if (index-- == 0)
        {
            generate();
            index = N - 1;
        }
        return results[index];
    }

    /**
     * Each key word is XORed into mem at i & 255, so words past 256 wrap: key 300 lands on
     * mem[44]. initState does not remix mem; one generate() call spreads the change, and an empty
     * array just yields a fresh batch. index is then 255, so the next nextInt returns
     * results[254].
     */
    public void setSeed(int[] keys)
    {
        for (int i = 0; i < keys.length; i++)
            mem[i & (N - 1)] ^= keys[i];

        generate();
        index = N - 1;
    }

    private void initState(boolean withKey)
    {
        // Initiate the internal state with golden ratio.
        int a, b, c, d, e, f, g, h;
        a = b = c = d = e = f = g = h = 0x9e3779b9;

        // Four warm-up rounds of the eight-word mix run before any value is stored in mem.
        for (int i = 0; i < 4; i++)
        {
            // Each round alternates left and right shifts of 11, 2, 8, 16, 10, 4, 8 and 9, with
            // wrapping int addition; the same sequence is reused below.
            a ^= b << 11;
            d += a;
            b += c;
            b ^= c >>> 2;
            e += b;
            c += d;
            c ^= d << 8;
            f += c;
            d += e;
            d ^= e >>> 16;
            g += d;
            e += f;
            e ^= f << 10;
            h += e;
            f += g;
            f ^= g >>> 4;
            a += f;
            g += h;
            g ^= h << 8;
            b += g;
            h += a;
            h ^= a >>> 9;
            c += h;
            a += b;
        }

        if (withKey)
        {
            // Mix the seed held in results into mem.
            for (int i = 0; i < N; i += 8)
            {
                a += results[i + 0];
                b += results[i + 1];
                c += results[i + 2];
                d += results[i + 3];
                e += results[i + 4];
                f += results[i + 5];
                g += results[i + 6];
                h += results[i + 7];
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                mem[i + 0] = a;
                mem[i + 1] = b;
                mem[i + 2] = c;
                mem[i + 3] = d;
                mem[i + 4] = e;
                mem[i + 5] = f;
                mem[i + 6] = g;
                mem[i + 7] = h;
            }

            // Do a second pass to make all the seed affect all of mem.
            for (int i = 0; i < 256; i += 8)
            {
                a += mem[i + 0];
                b += mem[i + 1];
                c += mem[i + 2];
                d += mem[i + 3];
                e += mem[i + 4];
                f += mem[i + 5];
                g += mem[i + 6];
                h += mem[i + 7];
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                mem[i + 0] = a;
                mem[i + 1] = b;
                mem[i + 2] = c;
                mem[i + 3] = d;
                mem[i + 4] = e;
                mem[i + 5] = f;
                mem[i + 6] = g;
                mem[i + 7] = h;
            }
        }
        else
        {
            // Fill in mem with the golden ratio.
            for (int i = 0; i < N; i += 8)
            {
                a ^= b << 11;
                d += a;
                b += c;
                b ^= c >>> 2;
                e += b;
                c += d;
                c ^= d << 8;
                f += c;
                d += e;
                d ^= e >>> 16;
                g += d;
                e += f;
                e ^= f << 10;
                h += e;
                f += g;
                f ^= g >>> 4;
                a += f;
                g += h;
                g ^= h << 8;
                b += g;
                h += a;
                h ^= a >>> 9;
                c += h;
                a += b;
                // Each pass stores eight words, so 32 passes fill all 256 entries, each pass
                // building on the values of the one before.
                mem[i + 0] = a;
                mem[i + 1] = b;
                mem[i + 2] = c;
                mem[i + 3] = d;
                mem[i + 4] = e;
                mem[i + 5] = f;
                mem[i + 6] = g;
                mem[i + 7] = h;
            }
        }
        // One batch is run so results holds output; setting index to N makes nextInt use all 256
        // values before it regenerates.
        generate();
        index = N;
    }

    /**
     * counter grows by one per batch and is added into accB before the loops. The first loop pairs
     * mem[o] with mem[o+128]; each iteration handles four words, shifting accA by 13 left, 6
     * right, 2 left and 16 right.
     */
    private void generate()
    {
        int x, y, o;
        counter++;
        accB += counter;

        for (o = 0; o < (N >>> 1);)
        {
            // Line 1
            x = mem[o];
            accA ^= accA << 13;
            accA += mem[o + (N >>> 1)];
            // (x & 1020) >>> 2 keeps bits 2 to 9 of x as an index from 0 to 255; for x = 2748 that
            // is 700 >>> 2 = 175.
            y = accA + accB + mem[(x & (MASK << 2)) >>> 2];
            mem[o] = y;
            // Shift binds tighter than &, so this index takes bits 10 to 17 of y, a different
            // slice from the one used for x.
            accB = mem[(y >>> TABLE_BITS & (MASK << 2)) >>> 2] + x;
            // results gets accB while mem[o] keeps y, so the output word differs from the state
            // word that feeds later lookups.
            results[o++] = accB;

            // Line 2
            x = mem[o];
            accA ^= accA >>> 6;
            accA += mem[o + (N >>> 1)];
            y = accA + accB + mem[(x & (MASK << 2)) >>> 2];
            mem[o] = y;
            accB = mem[(y >>> TABLE_BITS & (MASK << 2)) >>> 2] + x;
            results[o++] = accB;

            // Line 3
            x = mem[o];
            accA ^= accA << 2;
            accA += mem[o + (N >>> 1)];
            y = accA + accB + mem[(x & (MASK << 2)) >>> 2];
            mem[o] = y;
            accB = mem[(y >>> TABLE_BITS & (MASK << 2)) >>> 2] + x;
            results[o++] = accB;

            // Line 4
            x = mem[o];
            accA ^= accA >>> 16;
            accA += mem[o + (N >>> 1)];
            y = accA + accB + mem[(x & (MASK << 2)) >>> 2];
            mem[o] = y;
            accB = mem[(y >>> TABLE_BITS & (MASK << 2)) >>> 2] + x;
            results[o++] = accB;
        }

        // o is 128 here; the partner index now goes back by 128 so it stays inside mem.
        for (; o < N;)
        {
            // Line 1
            x = mem[o];
            accA ^= accA << 13;
            accA += mem[o - (N >>> 1)];
            y = accA + accB + mem[(x & (MASK << 2)) >>> 2];
            mem[o] = y;
            accB = mem[(y >>> TABLE_BITS & (MASK << 2)) >>> 2] + x;
            results[o++] = accB;

            // Line 2
            x = mem[o];
            accA ^= accA >>> 6;
            accA += mem[o - (N >>> 1)];
            y = accA + accB + mem[(x & (MASK << 2)) >>> 2];
            mem[o] = y;
            accB = mem[(y >>> TABLE_BITS & (MASK << 2)) >>> 2] + x;
            results[o++] = accB;

            // Line 3
            x = mem[o];
            accA ^= accA << 2;
            accA += mem[o - (N >>> 1)];
            y = accA + accB + mem[(x & (MASK << 2)) >>> 2];
            mem[o] = y;
            accB = mem[(y >>> TABLE_BITS & (MASK << 2)) >>> 2] + x;
            results[o++] = accB;

            // Line 4
            x = mem[o];
            accA ^= accA >>> 16;
            accA += mem[o - (N >>> 1)];
            y = accA + accB + mem[(x & (MASK << 2)) >>> 2];
            mem[o] = y;
            accB = mem[(y >>> TABLE_BITS & (MASK << 2)) >>> 2] + x;
            results[o++] = accB;
        }
    }

    /**
     * N must equal 1 << TABLE_BITS = 256, since the index masks and the i & (N - 1) wrap assume
     * this power of two.
     */
    private static final int TABLE_BITS = 8;
    private static final int MASK = ((1 << TABLE_BITS) - 1);
    private static final int N = 256;
    /**
     * results is allocated in the constructor; mem, accA, accB and counter carry over from batch
     * to batch.
     */
    private int[] results;
    private int[] mem = new int[N];
    private int accA;
    private int accB;
    private int counter;
    // Counts down through results.
    private int index;
}
