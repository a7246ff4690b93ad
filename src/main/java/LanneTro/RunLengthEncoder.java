/*
 * Compresses the inherited symbols array using the DEFLATE code-length repeat codes, filling three
 * parallel arrays: outputBytes holds each emitted code, distances its extra-bit value and codes
 * its extra-bit count. Call encode first, then countFrequencies to feed a tree's frequency table,
 * then writeTo to emit the codes through that tree.
 */
package LanneTro;

class RunLengthEncoder extends HuffmanTree {
    byte[] outputBytes;
    int[] distances;
    int[] codes;
    int outputCount = 0;

    public RunLengthEncoder(int size, int alphabet) {
        super(size, alphabet);
        this.outputCount = 0;
    }

    private int countRun(int value, int start, int max) {
        int count;
        for(count = 0; start < this.symbols.length && count < max && this.symbols[start++] == value; ++count) {
        }

        return count;
    }

    // Run-length encodes the symbols with the repeat codes 16 (previous value), 17 and 18 (zeros).
    public void encode() {
        int index = 0;
        // Each output entry consumes at least one symbol, so arrays with symbols.length entries
        // cannot overflow.
        this.outputBytes = new byte[this.symbols.length];
        this.distances = new int[this.symbols.length];
        this.codes = new int[this.symbols.length];

        while(index < this.symbols.length) {
            int run;
            int current;
            if (this.symbols[index] == 0) {
                current = index;
                run = 1 + this.countRun(0, index + 1, 137);
                index += run;
                // Zeros that run to the end are dropped; a single 0 is emitted only when nothing
                // else was.
                if (current + run == this.symbols.length) {
                    if (this.outputCount == 0) {
                        this.outputBytes[this.outputCount++] = 0;
                    }

                    return;
                }

                // Example: 20 zeros give code 18 with 9 in 7 bits, and 5 zeros give code 17 with 2
                // in 3 bits.
                if (run >= 11) {
                    this.codes[this.outputCount] = 7;
                    this.distances[this.outputCount] = run - 11;
                    this.outputBytes[this.outputCount++] = 18;
                } else if (run >= 3) {
                    this.codes[this.outputCount] = 3;
                    this.distances[this.outputCount] = run - 3;
                    this.outputBytes[this.outputCount++] = 17;
                } else {
                    // One or two zeros are written as literal 0s, one per pass of the loop.
                    this.outputBytes[this.outputCount++] = 0;
                    index = current + 1;
                }
            } else {
                current = index;
                // Example: the value 5 seven times gives a run of 7, emitted as 5 and then 16 with
                // 3 in 2 bits, which covers all seven.
                run = 1 + this.countRun(this.symbols[index], index + 1, 6);
                this.outputBytes[this.outputCount++] = this.symbols[index];
                index = current + 1;
                if (run >= 4) {
                    this.distances[this.outputCount] = (byte)(run - 4);
                    this.codes[this.outputCount] = 2;
                    this.outputBytes[this.outputCount++] = 16;
                    index += run - 1;
                }
            }
        }

    }

    public void writeTo(BitBuffer2 buf, HuffmanTree tree) {
        tree.setWriter(buf);

        for(int z = 0; z < this.outputCount; ++z) {
            tree.writeSymbol((int)this.outputBytes[z]);
            // Only codes 16 to 18 carry extra bits.
            if (this.outputBytes[z] > 15) {
                buf.writeBits(this.distances[z], this.codes[z]);
            }
        }

    }

    public void countFrequencies(HuffmanTree tree) {
        for(int z = 0; z < this.outputCount; ++z) {
            tree.frequencies[this.outputBytes[z]]++;
        }

    }
}
