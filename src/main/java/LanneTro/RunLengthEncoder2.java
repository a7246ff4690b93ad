/*
 * Turns the inherited code-length array lengths into a shorter symbol sequence, using the DEFLATE
 * code-length repeat symbols 16, 17 and 18 with extra bits. fixSingleCode fills codes3, extras and
 * extraBits and must run first; countFrequencies then tallies those symbols into a tree, and
 * writeTo emits them through one.
 */
package LanneTro;

class RunLengthEncoder2 extends HuffmanTable3 {
    byte[] codes3;
    int[] extras;
    int[] extraBits;
    /**
     * Number of symbols emitted so far; locals named count shadow it inside fixSingleCode, where
     * the field is written as this.count.
     */
    int count = 0;

    public RunLengthEncoder2(int arrayLen, int bufSize) {
        super(arrayLen, bufSize);
        count = 0;
    }

    /**
     * Counts consecutive entries equal to val starting at ofs, stopping at max, at a mismatch or
     * at the end of the array.
     */
    private int countRun(int val, int ofs, int max) {
        int count = 0;
        while ((ofs < lengths.length) && (count < max)) {
            if (lengths[ofs++] == val)
                count++;
            else
                return count;
        }
        return count;
    }

    public void fixSingleCode() {
        int ofs = 0;
        codes3 = new byte[lengths.length];
        extras = new int[lengths.length];
        extraBits = new int[lengths.length];

        while (ofs < lengths.length) {
            if (lengths[ofs] == 0) {
                int count = 1 + countRun(0, ofs + 1, 137);

                // For lengths 5,0,0 the zeros reach the end and are not emitted, giving just 5.
                if (ofs + count == lengths.length) {
                    // trailing zeros are dropped; emit one zero only if nothing was emitted yet
                    if (this.count == 0)
                        codes3[this.count++] = 0;
                    return;
                }

                // Runs of 11 to 138 zeros use 18 with 7 extra bits and runs of 3 to 10 use 17 with
                // 3 bits; a run of 20 gives 18 with extra 9.
                if (count >= 11) {
                    extraBits[this.count] = 7;
                    extras[this.count] = count - 11;
                    codes3[this.count++] = 18;
                    ofs += count;
                } else if (count >= 3) {
                    extraBits[this.count] = 3;
                    extras[this.count] = count - 3;
                    codes3[this.count++] = 17;
                    ofs += count;
                } else {
                    // single zero
                    codes3[this.count++] = 0;
                    ofs++;
                }
            } else {
                int octet = lengths[ofs];
                // A nonzero length is emitted once, then up to six following repeats become 16
                // when there are at least three of them; a run of 7 gives the length plus 16 with
                // extra 3.
                int count = 1 + countRun(octet, ofs + 1, 6);
                codes3[this.count++] = lengths[ofs];
                ofs++;
                if (count >= 4) {
                    extras[this.count] = (byte) (count - 4);
                    extraBits[this.count] = 2;
                    codes3[this.count++] = 16;
                    ofs += count - 1;
                }
            }
        }
    }

    public void writeTo(BitBuffer3 output, HuffmanTable3 lengthTree) {
        lengthTree.setOutput(output);
        for (int i = 0; i < count; ++i) {
            lengthTree.writeSymbol(codes3[i]);
            // Only 16, 17 and 18 carry extra bits.
            if (codes3[i] > 0xf)
                output.writeBits(extras[i], extraBits[i]);
        }
    }

    public void countFrequencies(HuffmanTable3 tree) {
        for (int i = 0; i < count; ++i)
            tree.frequencies[codes3[i]]++;
    }
}
