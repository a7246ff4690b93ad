package LanneTro;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Huffman code of one deflate alphabet (RFC 1951): the symbol frequencies of a block go in, the
 * code length of each symbol (at most maxLength bits) and its canonical code come out, and
 * symbols are written to a BitBuffer2 with those codes. The block writers use it for the code
 * lengths of the literal and distance trees (19 symbols, at most 7 bits).
 */
class CodeLengthTree
{
    /** Frequencies of the symbols. */
    int[] freqs;
    /** The frequencies under the name the run-length encoder uses; the same array. */
    int[] frequencies;
    /** Code length of each symbol, 0 for a symbol that gets no code. */
    byte[] lengths;
    /** The code lengths under the names the block writer and the run-length encoder use; the same array. */
    byte[] codeLengths;
    byte[] symbols;
    /** Code of each symbol, bit-reversed for least-significant-bit-first output. */
    short[] codes;

    int maxLength;
    int numCodes = 0;
    BitBuffer2 output;

    public CodeLengthTree(int elems, int maxLength)
    {
        this.maxLength = maxLength;
        freqs = new int[elems];
        frequencies = freqs;
        lengths = new byte[elems];
        codeLengths = lengths;
        symbols = lengths;
        codes = new short[elems];
    }

    /**
     * Reverses the 16 bits of value; a code set left-aligned in 16 bits comes out with its bits
     * in least-significant-bit-first order.
     */
    public static int reverseBits(int value)
    {
        return Integer.reverse(value << 16) & 0xffff;
    }

    /**
     * The number of code lengths to send: up to the last symbol with a code.
     */
    public int getNumCodes()
    {
        return numCodes;
    }

    public void setWriter(BitBuffer2 output)
    {
        this.output = output;
    }

    public void writeSymbol(int symbol)
    {
        output.writeBits(codes[symbol] & 0xffff, lengths[symbol]);
    }

    /**
     * Works out the code lengths from the frequencies, then the codes. At least two symbols get a
     * code, so that a block with one or no symbol of the alphabet still has a complete code.
     */
    public void buildTree()
    {
        int n = freqs.length;
        int[] weight = new int[n];
        int used = 0;
        for (int i = 0; i < n; i++)
        {
            weight[i] = freqs[i];
            if (weight[i] != 0)
                used++;
        }
        // unused symbols with the lowest numbers stand in for the missing ones, with weight 1
        for (int i = 0; used < 2 && i < n; i++)
        {
            if (weight[i] == 0)
            {
                weight[i] = 1;
                used++;
            }
        }

        for (int i = 0; i < n; i++)
            lengths[i] = 0;

        huffmanLengths(weight, used);
        limitLengths(weight);

        numCodes = 0;
        for (int i = 0; i < n; i++)
            if (lengths[i] != 0)
                numCodes = i + 1;

        buildCodes();
    }

    public void build() { buildTree(); }

    /**
     * Canonical codes from the code lengths: shorter codes first, and within one length in symbol
     * order.
     */
    public void buildCodes()
    {
        int[] count = new int[16];
        for (int i = 0; i < lengths.length; i++)
            count[lengths[i]]++;
        count[0] = 0;

        // the first code of each length, left-aligned in 16 bits
        int[] next = new int[16];
        int code = 0;
        for (int bits = 1; bits <= 15; bits++)
        {
            next[bits] = code;
            code += count[bits] << (16 - bits);
        }

        for (int i = 0; i < lengths.length; i++)
        {
            int bits = lengths[i];
            if (bits > 0)
            {
                codes[i] = (short) reverseBits(next[bits]);
                next[bits] += 1 << (16 - bits);
            }
        }
    }

    /**
     * Huffman code lengths of the symbols with a weight: the two lightest nodes are joined until
     * one is left, and the depth of each leaf is its length.
     */
    private void huffmanLengths(int[] weight, int used)
    {
        int n = weight.length;
        // nodes 0..n-1 are the symbols, n.. the joined nodes
        long[] nodeWeight = new long[2 * n];
        int[] parent = new int[2 * n];
        PriorityQueue<long[]> queue = new PriorityQueue<long[]>(Math.max(used, 1),
            new Comparator<long[]>()
            {
                public int compare(long[] a, long[] b)
                {
                    if (a[0] != b[0])
                        return a[0] < b[0] ? -1 : 1;
                    return a[1] < b[1] ? -1 : (a[1] == b[1] ? 0 : 1);
                }
            });
        for (int i = 0; i < n; i++)
        {
            if (weight[i] != 0)
            {
                nodeWeight[i] = weight[i];
                queue.add(new long[] { weight[i], i });
            }
        }

        int next = n;
        while (queue.size() > 1)
        {
            long[] a = queue.poll();
            long[] b = queue.poll();
            nodeWeight[next] = a[0] + b[0];
            parent[(int) a[1]] = next;
            parent[(int) b[1]] = next;
            queue.add(new long[] { nodeWeight[next], next });
            next++;
        }
        int root = next - 1;

        // depth of each joined node, from the root down (parents are numbered above children)
        int[] depth = new int[2 * n];
        for (int node = root - 1; node >= n; node--)
            depth[node] = depth[parent[node]] + 1;
        for (int i = 0; i < n; i++)
        {
            if (weight[i] != 0)
            {
                int d = depth[parent[i]] + 1;
                // any depth over 15 is over every limit; limitLengths cuts it back
                lengths[i] = (byte) Math.min(d, 16);
            }
        }
    }

    /**
     * Brings every length to maxLength or below and keeps the code complete: the lengths over the
     * limit are cut to it, then the lightest symbols get longer codes until the code fits, then
     * the longest codes are shortened until it is complete again.
     */
    private void limitLengths(int[] weight)
    {
        int n = lengths.length;
        boolean over = false;
        for (int i = 0; i < n; i++)
        {
            if (lengths[i] > maxLength)
            {
                lengths[i] = (byte) maxLength;
                over = true;
            }
        }
        if (!over)
            return;

        // code space used, in units of the longest code: complete when it equals 1 << maxLength
        long full = 1L << maxLength;
        long space = 0;
        for (int i = 0; i < n; i++)
            if (lengths[i] != 0)
                space += 1L << (maxLength - lengths[i]);

        while (space > full)
        {
            // the lightest symbol that can still get a longer code
            int pick = -1;
            for (int i = 0; i < n; i++)
            {
                if (lengths[i] != 0 && lengths[i] < maxLength
                    && (pick < 0 || weight[i] < weight[pick]
                        || (weight[i] == weight[pick] && lengths[i] > lengths[pick])))
                    pick = i;
            }
            space -= 1L << (maxLength - lengths[pick] - 1);
            lengths[pick]++;
        }

        while (space < full)
        {
            // the heaviest symbol among those with the longest code
            int pick = -1;
            for (int i = 0; i < n; i++)
            {
                if (lengths[i] > 1
                    && (pick < 0 || lengths[i] > lengths[pick]
                        || (lengths[i] == lengths[pick] && weight[i] > weight[pick])))
                    pick = i;
            }
            space += 1L << (maxLength - lengths[pick]);
            lengths[pick]--;
        }
    }
}
