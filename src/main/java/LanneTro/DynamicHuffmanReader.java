package LanneTro;

/**
 * Reads dynamic Huffman code tables from a bit stream.
 */
public  class DynamicHuffmanReader
{
  /**
   * Decoder for a deflate dynamic block header; it can be resumed across calls when input runs
   * short.
   */
  private int         literalCount, distanceCount;
  private byte[]      literalLengths, distanceLengths;
  private byte[]      combinedLengths, codeLengthLengths;
  private HuffmanTree4 codeLengthTree;
  // Current state
  int                state, position, symbol;
  int                symbolState;
  int                codeLengthCount;
  byte               pendingValue = 0;

  // Order of data in dynamic header
  private static int[] codeLengthOrder = new int[19];

  /**
   * This is the deflate order in which code-length code lengths are sent.
   */
  public int[] createCodeLengthOrder() {
    int[] result = new int[19];
    result[0] = 16;
    result[1] = 17;
    result[2] = 18;
    result[3] = 0;
    result[4] = 8;
    result[5] = 7;
    result[6] = 9;
    result[7] = 6;
    result[8] = 10;
    result[9] = 5;
    result[10] = 11;
    result[11] = 4;
    result[12] = 12;
    result[13] = 3;
    result[14] = 13;
    result[15] = 2;
    result[16] = 14;
    result[17] = 1;
    result[18] = 15;
    return result;
  }
  /**
   * Creates an instance of the DynamicHuffmanReader
   */
  public DynamicHuffmanReader()
  {
    codeLengthOrder = this.createCodeLengthOrder();
    state = 0;
  }
  /**
   * Returns false when input runs out, so it can resume. symbolState 7 means a symbol was decoded
   * but its extra bits are not yet read.
   */
  boolean decodeCodeLengths(BitReader source, byte[] dest, HuffmanTree4 tree) throws ArrayIndexOutOfBoundsException {
    while (position < dest.length) {

      if (symbolState == 6) {
        symbol = tree.decodeSymbol(source);
        if (symbol == -1)
          return false;
        symbolState = 7;
      }

      switch (symbol) {
        case 16:
          // Repeat the previous value 3-6 times
          byte value = dest[position - 1];
          int repeat = 3 + source.readBits(2);
          // 3 + readBits == 2 only when readBits returned -1, which means out of input. The symbol
          // is kept for the retry.
          if (repeat == 2)
            return false;

          symbolState = 6;
          // Repeats that run past dest.length throw ArrayIndexOutOfBounds. readHeader reports this
          // as a header error.
          for (int i = 0; i < repeat; i++)
            dest[position++] = value;
          break;

        case 17:
          // Repeat zero 3-10 times
          repeat = 3 + source.readBits(3);
          if (repeat == 2)
            return false;

          symbolState = 6;
          for (int i = 0; i < repeat; i++)
            dest[position++] = 0;
          break;

        case 18:
          // Repeat zero 11-138 times
          repeat = 11 + source.readBits(7);
          if (repeat == 10)
            return false;

          symbolState = 6;
          for (int i = 0; i < repeat; i++)
            dest[position++] = 0;
          break;

        default:
          dest[position++] = (byte) symbol;
          symbolState = 6;
          break;
      }

    }

    return true;
  }
  /**
   * Reads the header which specifies the Huffman tables in use
   *
   * @param source The buffer to read data from
   * @return True if the operation succeeded. False if there was not enough input available, in which
   * case the same method should be called once more input is available. The state of the reader is maintained
   * internally.
   * @throws PgpException 
   */
  public boolean readHeader(BitReader source) throws PgpException {
    try {

      // The cases deliberately fall through, so a resumed call continues from the saved state.
      switch (state) {

        case 0:
          // Get the number of literal/length codes
          int result = source.readHeaderBits(5);
          if (result == -1)
            return false;
          // HLIT + 257 gives 257 to 288 literal/length codes.
          literalCount = result + 257;
          state = 1;

        case 1:
          // Now do the number of distance codes
          result = source.readHeaderBits(5);
          if (result == -1)
            return false;
          distanceCount = result + 1;
          state = 2;
          // Allocated once here, so a resumed call in case 4 keeps the lengths already decoded.
          combinedLengths = new byte[literalCount+ distanceCount];

        case 2:
          // Finally do the number of code length codes
          result = source.readHeaderBits(4);
          if (result == -1)
            return false;
          // HCLEN + 4 gives 4 to 19 entries; unsent entries stay 0.
          codeLengthCount = result + 4;
          codeLengthLengths = new byte[19];
          position = 0;
          state = 3;

        case 3:
          // Now parse the Huffman tree for code lengths
          while (position < codeLengthCount) {
            int len = source.readBits(3);
            if (len == -1)
              return false;
            codeLengthLengths[codeLengthOrder[position]] = (byte) len;
            position++;
          }
          codeLengthTree = new HuffmanTree4(codeLengthLengths);
          position = 0;
          state = 4;
          symbolState = 6;

        case 4:
          // Parse the Huffman tree for the actual codes
          if (decodeCodeLengths(source, combinedLengths, codeLengthTree)) {
            literalLengths = new byte[literalCount];
            distanceLengths = new byte[distanceCount];
            // Literal and distance lengths are decoded as one run, because a repeat can cross
            // between them. They are split afterward.
            System.arraycopy(combinedLengths, 0, literalLengths, 0, literalLengths.length);
            System.arraycopy(combinedLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length);
          } else
            return false;
      }

      return true;

    } catch (Exception e) {
      // PgpException passes through unchanged; any other failure, such as an out-of-range index,
      // becomes code 101.
      if (e instanceof PgpException)
        throw (PgpException) e;
      else
        throw new PgpException(101, "Error in file header");
    }
  }
  /**
   *  Returns the literal/length code tree
   *
   * @return A HuffmanTree4 as constructed from the read code lengths
   * @throws PgpException
   */
  public HuffmanTree4 getLiteralTree() throws PgpException {
    // Valid only after readHeader has returned true.
    return new HuffmanTree4(literalLengths);
  }

  /**
   * Returns the distance code tree
   * @return A HuffmanTree4 as constructed from the read code lengths
   * @throws PgpException
   */
  public HuffmanTree4 getDistanceTree() throws PgpException {
    return new HuffmanTree4(distanceLengths);
  }
}
