package LanneTro;

/**
 * Collects LZ77 literals and matches for one block, counting symbol frequencies, then writes them
 * as a deflate block with dynamic Huffman codes.
 */
public class DeflateEncoder3
{
    /**
     * Order of code lengths
     */
    byte[] bitLengthOrder;

    /**
     * Huffman Tree for literals and lengths
     */
    HuffmanTree literalTree;

    /**
     * Huffman Tree for distances
     */
    HuffmanTree distanceTree;

    /**
     * Huffman Tree for the code lengths
     */
    CodeLengthTree codeLengthTree;

    // Pending data buffers, 16K entries each.

    /**
     * LZ77 buffer with values of length or literal char.
     */
    byte[] literalBuffer;

    /**
     * Distance values for LZ77 buffer. (zero if we have a literal value)
     */
    short[] distanceBuffer;

    /**
     * Entries used in both buffers, which share this index; the block is full at 16384.
     */
    int bufferLength;

    /**
     * Creates an encoder with empty trees and buffers.
     */
    public DeflateEncoder3()
    {
        // Order in which the code length codes are written.
        bitLengthOrder = new byte[19];
        // The order fixed by the deflate format; entries near the end are rarely used, so
        // writeBlock can trim trailing zero lengths.
        bitLengthOrder[0] = 16;
        bitLengthOrder[1] = 17;
        bitLengthOrder[2] = 18;
        bitLengthOrder[3] = 0;
        bitLengthOrder[4] = 8;
        bitLengthOrder[5] = 7;
        bitLengthOrder[6] = 9;
        bitLengthOrder[7] = 6;
        bitLengthOrder[8] = 10;
        bitLengthOrder[9] = 5;
        bitLengthOrder[10] = 11;
        bitLengthOrder[11] = 4;
        bitLengthOrder[12] = 12;
        bitLengthOrder[13] = 3;
        bitLengthOrder[14] = 13;
        bitLengthOrder[15] = 2;
        bitLengthOrder[16] = 14;
        bitLengthOrder[17] = 1;
        bitLengthOrder[18] = 15;

        // Set up our Huffman Trees
        literalTree = new HuffmanTree(286, 15);
        distanceTree = new HuffmanTree(30, 15);
        codeLengthTree = new CodeLengthTree(19, 7);

        // One entry per literal or match; a zero distance marks a literal.
        literalBuffer = new byte[16384];
        distanceBuffer = new short[16384];
        bufferLength = 0;
    }

    /**
     * Replaces the trees so frequencies restart at zero, and empties the buffers; writeBlock does
     * neither, so call this between blocks.
     */
    public void reset()
    {
        // New Huffman Trees based on the max length values.
        literalTree = new HuffmanTree(286, 15);
        distanceTree = new HuffmanTree(30, 15);
        codeLengthTree = new CodeLengthTree(19, 7);
        for (int i = 0; i < 16384; i++) {
            literalBuffer[i] = 0;
            distanceBuffer[i] = 0;
        }
        // Set the index back to zero.
        bufferLength = 0;
    }

    /**
     * Takes a match length already reduced by 3 (0..255). For 10 (a length of 13): one halving
     * gives 261 + 5 = 266. 255 (length 258) is its own code, 285.
     */
    private int getLengthCode(int length)
    {
        if (length == 255)
            return 285;
        else {
            int code = 257;
            while (length >= 8) {
                code += 4;
                length >>= 1;
            }
            return code + length;
        }
    }

    /**
     * Maps distance 1..32768 to codes 0..29. For 5: 4 after the decrement, one halving gives 2 + 2
     * = 4.
     */
    private int getDistanceCode(int distance)
    {
        distance--;
        int code = 0;
        if (distance > 511) {
            code += 16;
            distance >>= 8;
        }
        if (distance > 31) {
            code += 8;
            distance >>= 4;
        }
        if (distance > 7) {
            code += 4;
            distance >>= 2;
        }
        if (distance > 3) {
            code += 2;
            distance >>= 1;
        }
        return code + distance;
    }

    /**
     * Returns true once the buffers are full; the block must then be written before anything more
     * is added.
     */
    public boolean addLiteral(int literal)
    {
        literalBuffer[bufferLength] = (byte) literal;
        distanceBuffer[bufferLength] = 0;
        bufferLength++;
        // Count the literal's frequency
        literalTree.freqs[literal]++;
        return (bufferLength == 16384);
    }

    /**
     * Length is stored minus 3 so 3..258 fits a byte. Distance must be nonzero, or the entry would
     * read back as a literal.
     */
    public boolean addMatch(int length, int distance)
    {
        literalBuffer[bufferLength] = (byte) (length - 3);
        distanceBuffer[bufferLength] = (short) distance;
        bufferLength++;
        literalTree.freqs[getLengthCode(length - 3)]++;
        distanceTree.freqs[getDistanceCode(distance)]++;

        return (bufferLength == 16384);
    }

    public void writeBlock(BitOutputBuffer2 out, boolean lastBlock) throws PgpException
    {
        // End of block symbol 256 is written once per block, so it must get a code.
        literalTree.freqs[256]++;

        literalTree.buildTree();
        distanceTree.buildTree();
        literalTree.buildCodes();
        distanceTree.buildCodes();
        literalTree.countCodeLengths(codeLengthTree);
        distanceTree.countCodeLengths(codeLengthTree);
        codeLengthTree.buildTree();
        // At least 4 code length codes are always sent; trailing zero lengths in bitLengthOrder
        // are dropped.
        int numCodeLengths = 4;
        for (int i = 18; i >= numCodeLengths; i--) {
            if (codeLengthTree.lengths[bitLengthOrder[i]] != 0)
                numCodeLengths = i + 1;
        }

        // Block header: the final-block bit, then block type 2.
        out.writeBits(lastBlock ? 1 : 0, 1);
        out.writeBits(2, 2); /* dynamic tree */
        // HLIT, HDIST and HCLEN counts, each stored minus its minimum.
        out.writeBits(literalTree.getNumCodes() - 257, 5);
        out.writeBits(distanceTree.getNumCodes() - 1, 5);
        out.writeBits(numCodeLengths - 4, 4);

        for (int i = 0; i < numCodeLengths; i++) {
            out.writeBits(codeLengthTree.lengths[bitLengthOrder[i]], 3);
        }

        literalTree.writeTree(out, codeLengthTree);
        distanceTree.writeTree(out, codeLengthTree);
        // The trees need the output set before writeSymbol is called.
        literalTree.setOutput(out);
        distanceTree.setOutput(out);

        for (int i = 0; i < bufferLength; i++) {
            //Need to check whether we have a literal or a match
            if (distanceBuffer[i] == 0) {
                //literal, so just add it
                literalTree.writeSymbol(literalBuffer[i] & 0xFF);
            } else {
                // need to calculate code from match, and write extra bits
                int length = (literalBuffer[i] & 0xFF);
                // Masking undoes the sign of the short: 32768 is stored as -32768.
                int distance = (distanceBuffer[i] & 0xFFFF);
                int lc = getLengthCode(length);
                int dc = getDistanceCode(distance);
                literalTree.writeSymbol(lc);
                // Only codes 261..284 carry extra length bits. For 266: (266 - 261) / 4 = 1 bit.
                if (lc >= 261 && lc <= 284) {
                    int bits = (lc - 261) / 4;
                    int val = length & ((1 << bits) - 1);
                    out.writeBits(val, bits);
                }
                distanceTree.writeSymbol(dc);
                if (dc >= 4) {
                    // Code 4 has 1 extra bit and code 29 has 13.
                    int bits = (dc - 2) / 2;
                    int val = (distance - 1) & ((1 << bits) - 1);
                    out.writeBits(val, bits);
                }
            }
        }
        // End of block code
        literalTree.writeSymbol(256);
    }
}
