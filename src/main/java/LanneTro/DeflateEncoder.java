/*
 * Buffers the literals and back-reference matches of one DEFLATE block while counting symbol
 * frequencies, then writes that block with dynamic Huffman codes. addLiteral and addMatch store
 * each entry in two parallel arrays, where distance 0 marks a literal. Each returns true once
 * BUFFER_SIZE entries are held; writeBlock must run then, because another add would index past the
 * arrays. writeBlock builds trees from the counts, emits the header and code tables, and replays
 * the buffer as codes plus extra bits. reset provides fresh trees and an empty buffer for the next
 * block.
 */
package LanneTro;

public class DeflateEncoder {
    public static final int BUFFER_SIZE = 16384;
    /**
     * DEFLATE's fixed transmission order for the 19 code-length code lengths; the header writes
     * lengths in this order so trailing zeros can be cut.
     */
    byte[] codeLengthOrder = new byte[19];
    HuffmanTree literalTree;
    HuffmanTree distanceTree;
    HuffmanTable2 codeLengthTree;
    byte[] literalBuffer;
    short[] distanceBuffer;
    int bufferCount;

    public DeflateEncoder() {
        this.codeLengthOrder[0] = 16;
        this.codeLengthOrder[1] = 17;
        this.codeLengthOrder[2] = 18;
        this.codeLengthOrder[3] = 0;
        this.codeLengthOrder[4] = 8;
        this.codeLengthOrder[5] = 7;
        this.codeLengthOrder[6] = 9;
        this.codeLengthOrder[7] = 6;
        this.codeLengthOrder[8] = 10;
        this.codeLengthOrder[9] = 5;
        this.codeLengthOrder[10] = 11;
        this.codeLengthOrder[11] = 4;
        this.codeLengthOrder[12] = 12;
        this.codeLengthOrder[13] = 3;
        this.codeLengthOrder[14] = 13;
        this.codeLengthOrder[15] = 2;
        this.codeLengthOrder[16] = 14;
        this.codeLengthOrder[17] = 1;
        this.codeLengthOrder[18] = 15;
        // The trees are sized for 286 literal/length symbols and 30 distance symbols with codes of
        // at most 15 bits; the code-length alphabet has 19 symbols of at most 7 bits.
        this.literalTree = new HuffmanTree(286, 15);
        this.distanceTree = new HuffmanTree(30, 15);
        this.codeLengthTree = new HuffmanTable2(19, 7);
        this.literalBuffer = new byte[BUFFER_SIZE];
        this.distanceBuffer = new short[BUFFER_SIZE];
        this.bufferCount = 0;
    }

    public void reset() {
        this.literalTree = new HuffmanTree(286, 15);
        this.distanceTree = new HuffmanTree(30, 15);
        this.codeLengthTree = new HuffmanTable2(19, 7);
        for (int index = 0; index < BUFFER_SIZE; index++) {
            this.literalBuffer[index] = 0;
            this.distanceBuffer[index] = 0;
        }
        this.bufferCount = 0;
    }

    /**
     * Takes a match length already reduced by 3 (0 to 255). Each halving while the value is at
     * least 8 moves up one group of four codes. For example, 10 halves to 5 with the code raised
     * to 261, giving 266; 0 gives 257, and 255 is the special case 285.
     */
    private int lengthCode(int length) {
        if (length == 255) {
            return 285;
        }
        int code = 257;
        while (length >= 8) {
            length >>= 1;
            code += 4;
        }
        return code + length;
    }

    /**
     * Works on distance minus 1 and halves it by 8, 4, 2 and 1 bits, adding 16, 8, 4 and 2 to the
     * code for each range it exceeds. For distance 100: 99 exceeds 31 (code 8, value 6), then 6
     * exceeds 3 (code 10, value 3), giving 13.
     */
    private int distanceCode(int distance) {
        int distance2 = distance - 1;
        int code = 0;
        if (distance2 > 511) {
            code = 0 + 16;
            distance2 >>= 8;
        }
        if (distance2 > 31) {
            code += 8;
            distance2 >>= 4;
        }
        if (distance2 > 7) {
            code += 4;
            distance2 >>= 2;
        }
        if (distance2 > 3) {
            code += 2;
            distance2 >>= 1;
        }
        return code + distance2;
    }

    public boolean addLiteral(int value) {
        this.literalBuffer[this.bufferCount] = (byte) value;
        this.distanceBuffer[this.bufferCount] = 0;
        this.bufferCount++;
        this.literalTree.frequencies[value]++;
        return this.bufferCount == BUFFER_SIZE;
    }

    public boolean addMatch(int length, int distance) {
        // The length is stored minus 3, so it fits in one byte; a non-zero distance is what tells
        // writeBlock this slot is a match.
        this.literalBuffer[this.bufferCount] = (byte) (length - 3);
        this.distanceBuffer[this.bufferCount] = (short) distance;
        this.bufferCount++;
        this.literalTree.frequencies[lengthCode(length - 3)]++;
        this.distanceTree.frequencies[distanceCode(distance)]++;
        return this.bufferCount == BUFFER_SIZE;
    }

    public void writeBlock(BitOutputBuffer output, boolean lastBlock) throws ServiceException {
        // end-of-block symbol
        this.literalTree.frequencies[256]++;
        this.literalTree.buildTree();
        this.distanceTree.buildTree();
        this.literalTree.buildCodes();
        this.distanceTree.buildCodes();
        this.literalTree.countCodeLengths(this.codeLengthTree);
        this.distanceTree.countCodeLengths(this.codeLengthTree);
        this.codeLengthTree.computeLengths();
        // The loop bound is treePrefix itself, so the first non-zero length found from the top
        // raises treePrefix and ends the loop. If the highest non-zero entry is index 17, the
        // count becomes 18; it never falls below the 4 entries the format requires.
        int treePrefix = 4;
        for (int index = 18; index >= treePrefix; index--) {
            if (this.codeLengthTree.lengths[this.codeLengthOrder[index]] != 0) {
                treePrefix = index + 1;
            }
        }
        // Block header: the final-block flag, block type 2 for dynamic codes, then the literal
        // count minus 257, the distance count minus 1 and the code-length count minus 4.
        output.writeBits(lastBlock ? 1 : 0, 1);
        output.writeBits(2, 2);
        output.writeBits(this.literalTree.getCodeCount() - 257, 5);
        output.writeBits(this.distanceTree.getCodeCount() - 1, 5);
        output.writeBits(treePrefix - 4, 4);
        for (int index2 = 0; index2 < treePrefix; index2++) {
            output.writeBits(this.codeLengthTree.lengths[this.codeLengthOrder[index2]], 3);
        }
        this.literalTree.writeTree(output, this.codeLengthTree);
        this.distanceTree.writeTree(output, this.codeLengthTree);
        this.literalTree.setOutput(output);
        this.distanceTree.setOutput(output);
        for (int pos = 0; pos < this.bufferCount; pos++) {
            if (this.distanceBuffer[pos] == 0) {
                this.literalTree.writeSymbol(this.literalBuffer[pos] & 255);
            } else {
                int length = this.literalBuffer[pos] & 255;
                int distance = this.distanceBuffer[pos] & 65535;
                int lengthSymbol = lengthCode(length);
                int distanceSymbol = distanceCode(distance);
                this.literalTree.writeSymbol(lengthSymbol);
                // Length symbols 261 to 284 carry (symbol - 261) / 4 extra bits taken from the low
                // bits of the stored length; symbol 266 carries 1 bit, while 257 to 260 and 285
                // carry none.
                if (lengthSymbol >= 261 && lengthSymbol <= 284) {
                    int extraBits = (lengthSymbol - 261) / 4;
                    output.writeBits(length & ((1 << extraBits) - 1), extraBits);
                }
                this.distanceTree.writeSymbol(distanceSymbol);
                // Distance symbols from 4 up carry (symbol - 2) / 2 extra bits from distance minus
                // 1; symbol 13 for distance 100 writes 5 bits with the value 99 & 31 = 3.
                if (distanceSymbol >= 4) {
                    int extraBits2 = (distanceSymbol - 2) / 2;
                    output.writeBits((distance - 1) & ((1 << extraBits2) - 1), extraBits2);
                }
            }
        }
        // This end-of-block code is why frequency 256 was counted before the trees were built.
        this.literalTree.writeSymbol(256);
    }
}
