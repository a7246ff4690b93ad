/*
 * Buffers up to 16384 symbols, each a literal byte or a length/distance match. Each symbol adds to
 * the frequency counts of the literal/length and distance trees. writeBlock then emits one
 * dynamic-Huffman deflate block: the header, the code-length code lengths, both trees, every
 * buffered symbol with its extra bits, and end-of-block 256. addLiteral and addMatch return true
 * when the buffer fills; the caller must then write a block and call reset before adding more.
 */
package LanneTro;

/**
 * deflates a byte array
 */
public class DeflateEncoder4 {

  RunLengthEncoder literalTree = new RunLengthEncoder(286, 15);

  RunLengthEncoder distanceTree = new RunLengthEncoder(30, 15);

  CodeLengthTree codeLengthTree = new CodeLengthTree(19, 7);

  /**
   * Holds a literal byte, or the match length minus 3; the parallel distances entry is 0 for a
   * literal, so match distances must be at least 1.
   */
  byte[] literalBytes = new byte[16384];

  short[] distances = new short[16384];

  int count = 0;

  /**
   * The fixed order in which deflate transmits the code-length code lengths.
   */
  byte[] codeLengthOrder = new byte[19];

  public DeflateEncoder4() {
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
  }

  /**
   * resets the state
   */
  public void reset() {

    literalTree = new RunLengthEncoder(286, 15);
    distanceTree = new RunLengthEncoder(30, 15);
    codeLengthTree = new CodeLengthTree(19, 7);

    for (int index = 0; index < 16384; index++) {
      literalBytes[index] = 0;
      distances[index] = 0;
    }

    count = 0;
  }

  /**
   * Takes length minus 3. Each halving while the value is at least 8 adds 4 to the code; for
   * example, 10 (length 13) becomes 261 then 5, giving 266. 255 (length 258) is special-cased to
   * 285.
   */
  private int lengthCode(int length) {

    if (length == 255) {
      return 285;
    }

    int code = 257;

    while (length >= 8) {
      code += 4;
      length = length >> 1;
    }

    return code + length;
  }

  /**
   * For example, distance 1000 becomes 999, which is over 511 (code 16, value 3), so it returns
   * 19. Distance 5 becomes 4, then code 2 with value 2, so it returns 4.
   */
  private int distanceCode(int distance) {

    distance--;

    int code = 0;

    if (distance > 511) {
      code += 16;
      distance = distance >> 8;
    }

    if (distance > 31) {
      code += 8;
      distance = distance >> 4;
    }

    if (distance > 7) {
      code += 4;
      distance = distance >> 2;
    }

    if (distance > 3) {
      code += 2;
      distance = distance >> 1;
    }

    return code + distance;
  }

  /**
   * adds a literal item
   *
   * @param value to add
   * @return returns true if full
   */
  public boolean addLiteral(int value) {

    literalBytes[count] = (byte) value;
    distances[count] = (short) 0;
    count++;

    literalTree.freqs[value]++;

    // At 16384 the arrays are full, and a further add would index past them.
    return (count == 16384);
  }

  /**
   * adds a match
   *
   * @param length   length
   * @param distance distance
   * @return returns true if count is full
   */
  public boolean addMatch(int length, int distance) {

    literalBytes[count] = (byte) (length - 3);
    distances[count] = (short) distance;
    count++;

    literalTree.freqs[lengthCode(length - 3)]++;
    distanceTree.freqs[distanceCode(distance)]++;

    return (count == 16384);
  }

  /**
   * writes the contents
   *
   * @param writer output
   * @param last   flag
   * @throws ConfigException on error
   */
  public void writeBlock(BitBuffer2 writer, boolean last) throws ConfigException {

    // Counts end-of-block once so it receives a code before the trees are built.
    literalTree.freqs[256]++;
    literalTree.buildTree();
    distanceTree.buildTree();

    literalTree.encode();
    distanceTree.encode();

    literalTree.countFrequencies(codeLengthTree);
    distanceTree.countFrequencies(codeLengthTree);
    codeLengthTree.build();

    // Trims trailing zero lengths in transmission order but keeps at least 4; the loop stops once
    // nc drops to just above the first nonzero entry found.
    int nc = 4;

    for (int i = 18; i >= nc; i--) {

      if (codeLengthTree.codeLengths[codeLengthOrder[i]] != 0) {
        nc = i + 1;
      }
    }

    // BFINAL bit, then BTYPE 2 for dynamic Huffman codes, then HLIT, HDIST and HCLEN.
    writer.writeBits((last ? 1 : 0), 1);
    writer.writeBits(2, 2);
    writer.writeBits(literalTree.getNumCodes() - 257, 5);
    writer.writeBits(distanceTree.getNumCodes() - 1, 5);
    writer.writeBits(nc - 4, 4);

    for (int i = 0; i < nc; i++) {
      writer.writeBits(codeLengthTree.codeLengths[codeLengthOrder[i]], 3);
    }

    literalTree.writeTo(writer, codeLengthTree);
    distanceTree.writeTo(writer, codeLengthTree);

    // The trees need the writer before writeSymbol can emit through it.
    literalTree.setWriter(writer);
    distanceTree.setWriter(writer);

    for (int i = 0; i < count; i++) {

      if (distances[i] == 0) {
        literalTree.writeSymbol(literalBytes[i] & 0xff);

      } else {
        int value = literalBytes[i] & 0xff;
        int distance = distances[i] & 0xffff;
        int lengthCode = lengthCode(value);
        int distanceCode = distanceCode(distance);

        literalTree.writeSymbol(lengthCode);

        // Only codes 261 to 284 have extra bits; for example, 266 gets (266-261)/4 = 1 bit, and
        // value 10 writes 0.
        if (lengthCode >= 261 && lengthCode <= 284) {
          int bitcount = (lengthCode - 261) / 4;
          writer.writeBits(value & ((1 << bitcount) - 1), bitcount);
        }

        distanceTree.writeSymbol(distanceCode);

        // For example, code 19 gets 8 extra bits, and distance 1000 writes 999 & 255 = 231.
        if (distanceCode >= 4) {
          int bitcount = (distanceCode - 2) / 2;
          writer.writeBits((distance - 1) & ((1 << bitcount) - 1), bitcount);
        }
      }
    }

    literalTree.writeSymbol(256);
  }
}
