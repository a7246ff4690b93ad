/*
 * Collects literals and back-reference matches for one deflate block and counts symbol frequencies
 * as they arrive; flushBlock then writes a dynamic-Huffman block header and the code tables.
 * addLiteral and addMatch share two parallel buffers, where a zero distance marks a literal. Both
 * return true once the 16384-entry buffer is full, and at that point the caller must flush before
 * adding more. reset rebuilds the three trees and clears the buffers for the next block.
 */
package GardeZa;

public class DeflateBlockWriter {
  final static int BUFFER_SIZE = 16384;

  /**
   * Order in which deflate sends the 19 code-length-code lengths; flushBlock uses it to find how
   * many to send and to write them.
   */
  byte[] bitLengthOrder = new byte[19];
  {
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
  }

  RunLengthEncoder2 literalTree, distanceTree;
  HuffmanCoder bitLengthTree;

  byte[] literalBuffer;
  short[] distanceBuffer;
  int bufferCount;

  public DeflateBlockWriter() {
    // Trees sized for deflate: 286 literal/length symbols, 30 distance symbols and 19 code-length
    // symbols, with maximum code lengths 15, 15 and 7.
    literalTree = new RunLengthEncoder2(286, 15);
    distanceTree = new RunLengthEncoder2(30, 15);
    bitLengthTree = new HuffmanCoder(19, 7);

    literalBuffer = new byte[BUFFER_SIZE];
    distanceBuffer = new short[BUFFER_SIZE];
    bufferCount = 0;
  }

  public void reset() {
    literalTree = new RunLengthEncoder2(286, 15);
    distanceTree = new RunLengthEncoder2(30, 15);
    bitLengthTree = new HuffmanCoder(19, 7);

    for (int i = 0; i < BUFFER_SIZE; ++i) {
      literalBuffer[i] = 0;
      distanceBuffer[i] = 0;
    }
    bufferCount = 0;
  }

  /**
   * Takes the match length already reduced by 3 (0..255) and returns its literal/length symbol.
   * Each halving adds 4 codes: 8 (length 11) gives 257+4 and then 8>>1=4, so 265, while 3 gives
   * 260. The value 255 (length 258) is special-cased to 285.
   */
  private int lengthCode(int length) {
    // Special case for length=255: return 285
    if (length == 255)
      return 285;

    int code = 257;
    while (length >= 8) {
      code += 4;
      length >>= 1;
    }
    return code + length;
  }

  /**
   * Maps a distance of 1 or more to its symbol by shifting distance-1 down into 0..3 and adding 2
   * per halving. For example, 5 becomes 4, one shift gives 2 with skip 2, so symbol 4; distances
   * 1..4 map to 0..3.
   */
  private int distanceCode(int distance) {
    distance -= 1;
    int skip = 0;
    if (distance > 511) {
      skip += 16;
      distance >>= 8;
    }
    if (distance > 31) {
      skip += 8;
      distance >>= 4;
    }
    if (distance > 7) {
      skip += 4;
      distance >>= 2;
    }
    if (distance > 3) {
      skip += 2;
      distance >>= 1;
    }
    return skip + distance;
  }

  public boolean addLiteral(int value) {
    // Only the low 8 bits are stored, so value must be 0..255 for the flush to read it back with &
    // 0xff.
    this.literalBuffer[bufferCount] = (byte) value;
    this.distanceBuffer[bufferCount] = 0;
    ++bufferCount;
    ++literalTree.frequencies[value];
    return bufferCount == BUFFER_SIZE;
  }

  public boolean addMatch(int length, int distance) {
    // The length is stored reduced by 3 to fit a byte, so it must be 3..258. The distance must be
    // nonzero, because zero marks a literal.
    this.literalBuffer[bufferCount] = (byte) (length - 3);
    this.distanceBuffer[bufferCount] = (short) distance;
    ++bufferCount;

    ++literalTree.frequencies[lengthCode(length - 3)];
    ++distanceTree.frequencies[distanceCode(distance)];

    return bufferCount == BUFFER_SIZE;
  }

  public void flushBlock(BitBuffer3 out, boolean eof) throws CompressionException {
    // Counts end-of-block symbol 256 so that the literal tree gives it a code.
    literalTree.frequencies[256]++;

    literalTree.reset();
    distanceTree.reset();

    literalTree.fixSingleSymbol();
    distanceTree.fixSingleSymbol();

    literalTree.countSymbols(bitLengthTree);
    distanceTree.countSymbols(bitLengthTree);
    bitLengthTree.encodeAll();

    // At least 4 code-length lengths are sent. The loop walks the order from the end and stops at
    // the last nonzero entry, leaving used one past it.
    int used = 4;


    for (int i = 18; i >= used; --i) {
      int index = bitLengthOrder[i];
      if (bitLengthTree.codeLengths[index] != 0) {
        used = i + 1;
      }
    }

    // Block header: the final-block bit, block type 2 (dynamic Huffman), then HLIT, HDIST and
    // HCLEN as counts minus 257, 1 and 4.
    out.writeBits(eof ? 1 : 0, 1);
    out.writeBits(2, 2);
    out.writeBits(literalTree.getUsedLength() - 257, 5);
    out.writeBits(distanceTree.getUsedLength() - 1, 5);
    out.writeBits(used - 4, 4);

    // Each code-length length takes 3 bits, so it must fit 0..7, which matches the limit of 7
    // given to bitLengthTree.
    for (int i = 0; i < used; ++i) {
      out.writeBits(bitLengthTree.codeLengths[bitLengthOrder[i]], 3);
    }

    literalTree.writeTo(out, bitLengthTree);
    distanceTree.writeTo(out, bitLengthTree);

    literalTree.writeExtras(out);
    distanceTree.writeExtras(out);

    for (int i = 0; i < bufferCount; ++i) {
      if (distanceBuffer[i] == 0) {
        // Literal
        literalTree.countSymbol(literalBuffer[i] & 0xff);
      } else {
        // Match
        int length = literalBuffer[i] & 0xff;
        int distance = distanceBuffer[i] & 0xffff;
        int code = lengthCode(length);
        int distCode = distanceCode(distance);

        literalTree.countSymbol(code);
        // Length symbols 261..284 carry (code-261)/4 extra bits, taken from the low bits of the
        // reduced length; for example, 265 carries 1 bit. Symbols 257..260 and 285 carry none.
        if (code >= 261 && code <= 284) {
          int extraBits = (code - 261) / 4;
          out.writeBits(length & ((1 << extraBits) - 1), extraBits);
        }
        distanceTree.countSymbol(distCode);
        // Distance symbols from 4 upward carry (distCode-2)/2 extra bits, taken from distance-1;
        // for example, symbol 4 carries 1 bit.
        if (distCode >= 4) {
          int extraBits = (distCode - 2) / 2;
          out.writeBits((distance - 1) & ((1 << extraBits) - 1), extraBits);
        }
      }
    }

    // End of block
    literalTree.countSymbol(256);
  }

}
