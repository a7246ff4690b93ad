/*
 * Builds length-limited prefix codes from per-symbol frequencies and writes symbols as those codes
 * into a BitBuffer3. Callers fill frequencies, call createCodes, then call setOutput before any
 * writeSymbol. createCodes merges a min-heap into a tree and takes each symbol's depth as its
 * length. It caps lengths at maxCodeLength by moving codes between length counts, then hands out
 * codes by length and symbol index, stored bit-reversed.
 */
package LanneTro;

class HuffmanTable3 {
    public byte maxCodeLength;
    public short[] frequencies;
    public short[] codes;
    public byte[] lengths;
    private BitBuffer3 output;
    /**
     * Maps each 4-bit value to its bit-reversed form, for example 1 (0001) to 8 (1000) and 3
     * (0011) to 12 (1100).
     */
    private static byte[] NIBBLE_REVERSE;

    static {
        NIBBLE_REVERSE = null;
        NIBBLE_REVERSE = new byte[16];
        NIBBLE_REVERSE[0] = 0;
        NIBBLE_REVERSE[1] = 8;
        NIBBLE_REVERSE[2] = 4;
        NIBBLE_REVERSE[3] = 12;
        for (int i = 0; i < 4; i++) {
            NIBBLE_REVERSE[4 + i] = (byte) ((NIBBLE_REVERSE[i] + 2) & 15);
            NIBBLE_REVERSE[8 + i] = (byte) ((NIBBLE_REVERSE[i] + 1) & 15);
            NIBBLE_REVERSE[12 + i] = (byte) ((NIBBLE_REVERSE[i] + 3) & 15);
        }
    }

    public static short reverse16(int i) throws RuntimeException {
        // Reverses all 16 bits by reversing each nibble and swapping nibble positions, so 1
        // becomes 0x8000 and 0xC000 becomes 3.
        return (short) ((NIBBLE_REVERSE[i & 15] << 12) | (NIBBLE_REVERSE[(i >> 4) & 15] << 8) | (NIBBLE_REVERSE[(i >> 8) & 15] << 4) | (NIBBLE_REVERSE[i >> 12] & 15));
    }

    public HuffmanTable3(int symbolCount, int maxLength) {
        this.output = null;
        this.maxCodeLength = (byte) 15;
        this.maxCodeLength = (byte) maxLength;
        this.frequencies = new short[symbolCount];
        this.codes = new short[symbolCount];
        this.lengths = new byte[symbolCount];
        for (int i = 0; i < symbolCount; i++) {
            this.frequencies[i] = (short) 0;
            this.codes[i] = (short) 0;
            this.lengths[i] = (byte) 0;
        }
    }

    public void createCodes() throws Asn1Exception {
        try {
            buildTree(this.frequencies).assignDepths(this.lengths, 0);
            assignCodes(this.lengths, countCodeLengths(this.lengths));
        } catch (SshException e) {
            // Only code 132 is handled, by giving a single symbol a one-bit length; any other code
            // is rethrown.
            if (e.getCode() != 132) {
                throw e;
            }
            fixSingleCode();
        }
    }

    public void setOutput(BitBuffer3 bitBuffer) {
        this.output = bitBuffer;
    }

    public void writeSymbol(int i) {
        this.output.writeBits(this.codes[i], this.lengths[i]);
    }

    public int findLength() {
        int length = this.lengths.length - 1;
        // Scans back to the last symbol with a nonzero length and returns its index plus one;
        // lengths {3,0,2,0,0} give 3, and all zeros give 1.
        while (this.lengths[length] == (byte) 0 && length > 0) {
            length--;
        }
        return length + 1;
    }

    private HeapNode buildTree(short[] weights) throws Asn1Exception {
        MinHeap2 heap = new MinHeap2(weights, weights.length);
        // Repeatedly replaces the two lightest nodes with one parent until a single root is left.
        while (heap.size > 1) {
            HeapNode first = heap.extractMin();
            heap.insert(new HeapNode(first, heap.extractMin()));
        }
        return heap.extractMin();
    }

    private void limitLengths(byte[] codeLengths, short[] lengthCounts, int overflow) throws Asn1Exception {
        int bits = this.maxCodeLength;
        while (true) {
            bits--;
            if (lengthCounts[bits] == (short) 0) {
                continue;
            }
            // Shift codes to longer lengths until the overflow is used up
            do {
                // Each move of a code from length bits to bits+1 takes 1 << (maxCodeLength - bits)
                // off overflow; with maxCodeLength 15, overflow 2 and codes at length 14, one code
                // moves to 15 and overflow reaches 0.
                lengthCounts[bits] = (short) (lengthCounts[bits] - 1);
                int next = bits + 1;
                lengthCounts[next] = (short) (lengthCounts[next] + 1);
                overflow -= 1 << (this.maxCodeLength - bits);
                bits = next;
            } while (overflow > 0 && bits < this.maxCodeLength);
            if (overflow <= 0) {
                if (overflow < 0) {
                    // A negative overflow is given back by moving -overflow / 2 codes from the
                    // longest length to the one below it; overflow -2 moves one code.
                    lengthCounts[this.maxCodeLength] += (short) (overflow / 2);
                    lengthCounts[this.maxCodeLength - 1] -= (short) (overflow / 2);
                }
                try {
                    // Symbols leave the heap in rising frequency order and take the longest
                    // lengths first, so rarer symbols get longer codes.
                    MinHeap2 heap = new MinHeap2(this.frequencies, this.frequencies.length);
                    for (int length = this.maxCodeLength; length >= 1; length--) {
                        for (int n = 0; n < lengthCounts[length]; n++) {
                            codeLengths[heap.extractMin().symbol] = (byte) length;
                        }
                    }
                    return;
                } catch (Asn1Exception e) {
                    if (e.getCode() == 132) {
                        throw new Asn1Exception(199, "Unexpected trivial heap.");
                    }
                    throw e;
                }
            }
        }
    }

    private int sumLengths(byte[] overflowCounts) throws Asn1Exception {
        int total = 0;
        int carry = 0;
        // Walks from the longest overflow length down to maxCodeLength + 1, halving the carry at
        // each level; with maxCodeLength 15 and two codes at 17, the total is 2 plus 1, so 3.
        for (int bits = this.maxCodeLength + 100 - 1; bits >= this.maxCodeLength + 1; bits--) {
            if (carry % 2 != 0) {
                throw new Asn1Exception(199, "Uneven overflow.");
            }
            int half = carry / 2;
            total += overflowCounts[bits] + half;
            carry = half + overflowCounts[bits];
        }
        return total;
    }

    private short[] countCodeLengths(byte[] codeLengths) throws Asn1Exception {
        byte[] overflowCounts = new byte[(this.maxCodeLength + 100)];
        for (int i = 0; i < this.maxCodeLength + 100; i++) {
            overflowCounts[i] = (byte) 0;
        }
        boolean overflowed = false;
        short[] lengthCounts = new short[(this.maxCodeLength + 1)];
        for (int i = 0; i <= this.maxCodeLength; i++) {
            lengthCounts[i] = (short) 0;
        }
        for (int i = 0; i < codeLengths.length; i++) {
            if (codeLengths[i] > this.maxCodeLength) {
                overflowCounts[codeLengths[i]] = (byte) (overflowCounts[codeLengths[i]] + 1);
                overflowed = true;
                // A length over the limit is tallied at its original length, then clamped to
                // maxCodeLength before being counted.
                codeLengths[i] = this.maxCodeLength;
            }
            lengthCounts[codeLengths[i]] = ((short) (lengthCounts[codeLengths[i]] + 1));
        }
        if (overflowed) {
            limitLengths(codeLengths, lengthCounts, sumLengths(overflowCounts));
        }
        return lengthCounts;
    }

    private void assignCodes(byte[] codeLengths, short[] lengthCounts) throws Asn1Exception {
        lengthCounts[0] = 0;
        int[] nextCode = new int[(this.maxCodeLength + 1)];
        int code = 0;
        for (int bits = 1; bits <= this.maxCodeLength; bits++) {
            nextCode[bits] = code;
            // nextCode[bits] is the first code of that length, left-aligned in 16 bits; a complete
            // set fills exactly 65536, as lengths {1,2,2} give 32768 + 2 * 16384.
            code += lengthCounts[bits] << (16 - bits);
        }
        if (code != 65536) {
            throw new Asn1Exception(199, "Codes do not add up");
        }
        for (int i = 0; i < codeLengths.length; i++) {
            if (codeLengths[i] != 0) {
                // Codes of one length go to symbols in index order; for lengths {1,2,2} the
                // symbols get reverse16 of 0, 0x8000 and 0xC000, that is 0, 1 and 3.
                this.codes[i] = reverse16(nextCode[codeLengths[i]]);
                nextCode[codeLengths[i]] = nextCode[codeLengths[i]] + (1 << (16 - codeLengths[i]));
            }
        }
    }

    private void fixSingleCode() {
        int i = 0;
        // The first symbol with nonzero frequency, or symbol 0 if there is none, gets length 1 and
        // keeps code 0.
        while (i < this.frequencies.length && this.frequencies[i] == (short) 0) {
            i++;
        }
        if (i != this.frequencies.length) {
            this.lengths[i] = (byte) 1;
        } else {
            this.lengths[0] = (byte) 1;
        }
    }
}
