/*
 * Collects literals and back-references for one DEFLATE block and writes it as a dynamic-Huffman
 * block. addLiteral and addMatch buffer symbols and count their frequencies in the literal/length
 * and distance trees. writeBlock then builds those trees and derives the code-length tree from
 * their run-length encoded lengths. It emits the block header and tables and replays the buffered
 * symbols with their extra bits. writeBlock leaves the buffers, counts and symbolCount in place;
 * reset clears them and rebuilds the trees.
 */
package GardeZa;

public class DeflateEncoder2
{
    /**
     * Order in which the 19 code-length code lengths are written in the block header, as DEFLATE
     * defines it.
     */
    byte CODE_LENGTH_ORDER[] = new byte[19];

    public DeflateEncoder2()
    {
        CODE_LENGTH_ORDER[0] = 16;
        CODE_LENGTH_ORDER[1] = 17;
        CODE_LENGTH_ORDER[2] = 18;
        CODE_LENGTH_ORDER[3] = 0;
        CODE_LENGTH_ORDER[4] = 8;
        CODE_LENGTH_ORDER[5] = 7;
        CODE_LENGTH_ORDER[6] = 9;
        CODE_LENGTH_ORDER[7] = 6;
        CODE_LENGTH_ORDER[8] = 10;
        CODE_LENGTH_ORDER[9] = 5;
        CODE_LENGTH_ORDER[10] = 11;
        CODE_LENGTH_ORDER[11] = 4;
        CODE_LENGTH_ORDER[12] = 12;
        CODE_LENGTH_ORDER[13] = 3;
        CODE_LENGTH_ORDER[14] = 13;
        CODE_LENGTH_ORDER[15] = 2;
        CODE_LENGTH_ORDER[16] = 14;
        CODE_LENGTH_ORDER[17] = 1;
        CODE_LENGTH_ORDER[18] = 15;
        literalTree = new CodeLengthEncoder(286, 15);
        distanceTree = new CodeLengthEncoder(30, 15);
        codeLengthTree = new BaseExtension(19, 7);
        literalBuf = new byte[16384];
        distanceBuf = new short[16384];
        symbolCount = 0;
    }

    public void reset()
    {
        literalTree = new CodeLengthEncoder(286, 15);
        distanceTree = new CodeLengthEncoder(30, 15);
        codeLengthTree = new BaseExtension(19, 7);
        for(int i = 0; i < 16384; i++)
        {
            literalBuf[i] = 0;
            distanceBuf[i] = 0;
        }

        symbolCount = 0;
    }

    /**
     * Maps a match length minus 3 (0..255) to a literal/length symbol: values below 8 map to
     * 257..264, and each halving adds 4 to the symbol. For example, length 20 gives 17, halved
     * twice to 4, so 257 + 8 + 4 = 269; the value 255 alone takes 285.
     */
    private int lengthCode(int i)
    {
        if(i == 255)
            return 285;
        int j = 257;
        for(; i >= 8; j += 4)
            i >>= 1;

        return j + i;
    }

    /**
     * Maps a distance of 1 or more to its distance symbol by halving distance - 1 in steps while
     * adding each step's symbol offset; distance 5 gives 4, which is above 3, so 2 + 2 = symbol 4.
     */
    private int distanceCode(int i)
    {
        i--;
        int j = 0;
        if(i > 511)
        {
            j += 16;
            i >>= 8;
        }
        if(i > 31)
        {
            j += 8;
            i >>= 4;
        }
        if(i > 7)
        {
            j += 4;
            i >>= 2;
        }
        if(i > 3)
        {
            j += 2;
            i >>= 1;
        }
        return j + i;
    }

    public boolean addLiteral(int i)
    {
        literalBuf[symbolCount] = (byte)i;
        distanceBuf[symbolCount] = 0;
        symbolCount++;
        literalTree.freqs[i]++;
        // True once the buffer holds 16384 symbols; the caller must write the block before adding
        // more.
        return symbolCount == 16384;
    }

    public boolean addMatch(int i, int j)
    {
        // Stores the length minus 3 so it fits in a byte; a nonzero distance is what marks the
        // entry as a match when the block is written.
        literalBuf[symbolCount] = (byte)(i - 3);
        distanceBuf[symbolCount] = (short)j;
        symbolCount++;
        literalTree.freqs[lengthCode(i - 3)]++;
        distanceTree.freqs[distanceCode(j)]++;
        return symbolCount == 16384;
    }

    public void writeBlock(BitOutputBuffer bitoutputbuffer, boolean flag)
        throws ErrorUtil
    {
        // Counts one end-of-block symbol so that it gets a code before the trees are built.
        literalTree.freqs[256]++;
        literalTree.buildTree();
        distanceTree.buildTree();
        literalTree.encodeRuns();
        distanceTree.encodeRuns();
        literalTree.countCodes(codeLengthTree);
        distanceTree.countCodes(codeLengthTree);
        codeLengthTree.buildTree();
        // At least four code-length lengths are always sent; scanning back from the end of the
        // permuted order keeps everything up to the last nonzero one.
        int i = 4;
        for(int j = 18; j > i; j--)
            if(codeLengthTree.lengths[CODE_LENGTH_ORDER[j]] != 0)
                i = j + 1;

        // Block header: final flag, block type 2 (dynamic Huffman), then the literal, distance and
        // code-length counts minus their minimums.
        bitoutputbuffer.writeBits(flag ? 1 : 0, 1);
        bitoutputbuffer.writeBits(2, 2);
        bitoutputbuffer.writeBits(literalTree.getNumCodes() - 257, 5);
        bitoutputbuffer.writeBits(distanceTree.getNumCodes() - 1, 5);
        bitoutputbuffer.writeBits(i - 4, 4);
        for(int k = 0; k < i; k++)
            bitoutputbuffer.writeBits(codeLengthTree.lengths[CODE_LENGTH_ORDER[k]], 3);

        literalTree.writeCodes(bitoutputbuffer, codeLengthTree);
        distanceTree.writeCodes(bitoutputbuffer, codeLengthTree);
        literalTree.setOutput(bitoutputbuffer);
        distanceTree.setOutput(bitoutputbuffer);
        for(int l = 0; l < symbolCount; l++)
        {
            if(distanceBuf[l] == 0)
            {
                literalTree.writeSymbol(literalBuf[l] & 0xff);
                continue;
            }
            int i1 = literalBuf[l] & 0xff;
            int j1 = distanceBuf[l] & 0xffff;
            int k1 = lengthCode(i1);
            int l1 = distanceCode(j1);
            literalTree.writeSymbol(k1);
            // Length symbols 261..284 carry (symbol - 261) / 4 extra bits, taken from the low bits
            // of the stored length; symbol 265 carries 1 bit.
            if(k1 >= 261 && k1 <= 284)
            {
                int i2 = (k1 - 261) / 4;
                bitoutputbuffer.writeBits(i1 & (1 << i2) - 1, i2);
            }
            distanceTree.writeSymbol(l1);
            // Distance symbols from 4 upward carry (symbol - 2) / 2 extra bits, taken from
            // distance - 1; symbol 4 carries 1 bit.
            if(l1 >= 4)
            {
                int j2 = (l1 - 2) / 2;
                bitoutputbuffer.writeBits(j1 - 1 & (1 << j2) - 1, j2);
            }
        }

        literalTree.writeSymbol(256);
    }

    public static final int WINDOW_SIZE = 16384;
    CodeLengthEncoder literalTree;
    CodeLengthEncoder distanceTree;
    BaseExtension codeLengthTree;
    byte literalBuf[];
    short distanceBuf[];
    int symbolCount;
}
