/*
 * Reads the header of a dynamic-Huffman deflate block from a BitInputStream, step by step. The
 * field state records how far reading has got. When a read returns -1, readHeader returns false,
 * and a later call continues from the same step. The code reads the two code counts, then the
 * code-length code lengths in a fixed permuted order, and builds a tree from them. It then
 * run-length decodes the lengths of both alphabets into one array and splits that array for
 * getLiteralTree and getDistanceTree.
 */
package LanneTro;

public class DeflateDynamicHeader {

    /** contains the order of the bit length code lengths */
    private static int[] CODE_LENGTH_ORDER = new int[19];

    /**
     * These hold the header's 5-bit fields plus 257 and plus 1, respectively.
     */
    private int literalCount;
    private int distanceCount;

    private byte[] literalLengths;
    private byte[] distanceLengths;
    
    /**
     * Both alphabets' lengths sit back to back in codeLengths, so a repeat run can cross from
     * literal lengths into distance lengths.
     */
    private  byte[] codeLengths;
    private  byte[] codeLengthLengths;
    private HuffmanTree codeLengthTree;
    
    /**
     * These fields keep their values between calls so decoding can continue. Mode 6 means a new
     * symbol must be decoded. Mode 7 means a symbol is decoded but its extra bits are still
     * unread.
     */
    int index;
    int symbol;
    byte pendingByte = 0;
    int state;
    int mode;
    int codeLengthCount;    
    
    /**
     * Entry i names the symbol that receives the i-th 3-bit length in the header. For example, the
     * first value read belongs to symbol 16.
     */
    public int[] getCodeLengthOrder() {
        int[] codeLengthOrder = new int[19];
        codeLengthOrder[0] = 16;
        codeLengthOrder[1] = 17;
        codeLengthOrder[2] = 18;
        codeLengthOrder[3] = 0;
        codeLengthOrder[4] = 8;
        codeLengthOrder[5] = 7;
        codeLengthOrder[6] = 9;
        codeLengthOrder[7] = 6;
        codeLengthOrder[8] = 10;
        codeLengthOrder[9] = 5;
        codeLengthOrder[10] = 11;
        codeLengthOrder[11] = 4;
        codeLengthOrder[12] = 12;
        codeLengthOrder[13] = 3;
        codeLengthOrder[14] = 13;
        codeLengthOrder[15] = 2;
        codeLengthOrder[16] = 14;
        codeLengthOrder[17] = 1;
        codeLengthOrder[18] = 15;
        return codeLengthOrder;
    }
    
    public DeflateDynamicHeader() {
	CODE_LENGTH_ORDER = getCodeLengthOrder();
        state = 0;
    }

    boolean readCodeLengths(BitInputStream n, byte[] codeLengths,
            HuffmanTree codeLengthTree)
            throws ArrayIndexOutOfBoundsException {
        
        // Returns false when input runs short, leaving index, symbol and mode set so the next call
        // continues. Symbol 16 repeats the previous length 3 to 6 times. Symbol 17 writes 3 to 10
        // zeros, and symbol 18 writes 11 to 138 zeros.
        while (index < codeLengths.length) {
            if (mode == 6) {
                // A result of -1 keeps mode at 6, so the same decode is tried again on the next
                // call.
                symbol = codeLengthTree.decodeSymbol(n);
                if (symbol == -1) {
                    return false;
                }
                mode = 7;
            }

            switch (symbol) {
            case 16:

                // If 16 is the first symbol, index - 1 is -1. The resulting exception is turned
                // into error 101 by readHeader, as is a run that passes the end of the array.
                byte copyFrom = codeLengths[index - 1];
                int repeat = 3 + n.readLengthBits(2);
                // A result of 2 means readLengthBits returned -1. Mode is still 7, so the next
                // call rereads only the extra bits. For example, 2 bits with value 3 give 6
                // copies.
                if (repeat == 2) {
                    return false;
                }
                mode = 6;

                for (int j = 0; j < repeat; j++) {
                    codeLengths[index++] = copyFrom;
                }
                break;

            case 17:
                repeat = 3 + n.readLengthBits(3);
                if (repeat == 2) {
                    return false;
                }
                mode = 6;

                for (int j = 0; j < repeat; j++) {
                    codeLengths[index++] = 0;
                }
                break;

            case 18:
                repeat = 11 + n.readLengthBits(7);
                // The 7 extra bits give 11 to 138 zeros. A result of 10 means the bits were
                // unavailable.
                if (repeat == 10) {
                    return false;
                }
                mode = 6;

                for (int j = 0; j < repeat; j++) {
                    codeLengths[index++] = 0;
                }
                break;

            default:
                codeLengths[index++] = (byte) symbol;
                mode = 6;
                break;
            }
        }
        return true;
    }

    /**
     * Reads in the header if possible.
     *
     */
    public boolean readHeader(BitInputStream n)
        throws SshException {
        
        try {
            switch (state) {
            case 0:

                int value = n.readBits(5);
                if (value == -1) {
                    return false;
                }

                // The 5-bit value 0 to 31 gives 257 to 288 literal/length codes.
                literalCount = value + 257;
                state = 1;

                // this fall through is required so that not quite as many
                // bits are needed to be inputted to the bit stream if
                // they've already been inputted.

            case 1:
                value = n.readBits(5);

                if (value == -1) {
                    return false;
                }

                distanceCount = value + 1;
                state = 2;

                // The array is allocated once both counts are known.
                codeLengths = new byte[literalCount + distanceCount];

            case 2:
                value = n.readBits(4);

                if (value == -1) {
                    return false;
                }

                // The 4-bit value gives 4 to 19 entries. Symbols not listed keep length 0 in the
                // fresh 19-entry array.
                this.codeLengthCount = value + 4;
                codeLengthLengths = new byte[19];
                index = 0;
                state = 3;

            case 3:
                // index is not reset on a false return, so the loop resumes at the first unread
                // entry.
                for (; index < codeLengthCount; index++) {
                    value = n.readLengthBits(3);
                    if (value == -1) {
                        return false;
                    }

                    codeLengthLengths[CODE_LENGTH_ORDER[index]] = (byte) value;
                }

                codeLengthTree = new HuffmanTree(codeLengthLengths);

                index = 0;
                mode = 6;
                state = 4;

            case 4:
                // State 4 goes straight to resuming readCodeLengths. A state outside 0 to 4
                // returns true without reading.
                break;
            default:
                return true;
            }

            if (readCodeLengths(n, codeLengths, codeLengthTree)) {
                literalLengths = new byte[literalCount];
                distanceLengths = new byte[distanceCount];

                // The first literalCount entries are the literal/length lengths, and the remaining
                // entries are the distance lengths.
                System.arraycopy(codeLengths, 0, literalLengths, 0,
                    literalLengths.length);
                System.arraycopy(codeLengths, literalLengths.length,
                    distanceLengths, 0, distanceLengths.length);

                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            // SshException passes through unchanged. Any other exception, such as an index out of
            // bounds, becomes error 101.
            if (ex instanceof SshException) {
            	throw (SshException) ex;
            } else {
            	throw new SshException(101, "Error in file header");
            }
        }
    }

    /**
     * Gets the literal huffman code length tree.
     */
    public HuffmanTree getLiteralTree()
        throws SshException {

        // literalLengths and distanceLengths are assigned only when readHeader returns true.
        return new HuffmanTree(this.literalLengths);
    }

    /**
     * Gets the distance huffman tree.
     */
    public HuffmanTree getDistanceTree()
        throws SshException {

        return new HuffmanTree(this.distanceLengths);
    }
}
