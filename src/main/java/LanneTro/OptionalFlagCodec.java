package LanneTro;

/**
 * <p>Inflater for deflate-compressed data.</p>
 */
public class OptionalFlagCodec 
{
  /**
   * Base lengths for length codes 257-285.
   */
  protected static int[] LENGTH_BASE = new int[29];

  /**
   * Extra bits for length codes 257-285.
   */
  protected static int[] LENGTH_EXTRA_BITS = new int[29];

  /**
   * Base offsets for distance codes 0-29.
   */
  protected static int[] DIST_BASE = new int[32];

  /**
   * Extra bits for distance codes 0-29.
   */
  protected static int[] DIST_EXTRA_BITS = new int[32];

  /**
   * Inflater state
   */
  protected int   state;

  /**
   * Decoding phase within a compressed block.
   */
  int phase;

  /**
   * Decoding values shared between phases.
   */
  int extraBits      = 0;
  int copyLength     = 0;
  int copyDistance    = 0;
  int blockLength = 0;

  // Bit I/O
  protected BitReader input;

  // Whether the current block is the last one.
  private boolean lastBlock  = false;

  // Output window.
  protected WindowBuffer window;

  // Input and output byte counters
  protected int totalIn;
  protected int totalOut;

  // decoding
  private DynamicHuffmanReader  dynamicReader;
  private HuffmanTree4   literalTree;
  private HuffmanTree4   distanceTree;

  /**
   * Fills the length and distance base and extra bit tables.
   */
  protected void initTables()
  {
    // The tables are static but refilled by every constructor with the same values. Lengths are
    // indexed by code - 257: code 266 has base 13 and 1 extra bit, giving 13 or 14. Distance code
    // 6 has base 9 and 2 extra bits, giving 9 to 12. Entries 30 and 31 of the distance arrays stay
    // 0.
    int offset = 0, extraOffset = 0, distOffset = 0, distExtraOffset = 0;

    LENGTH_BASE[offset++] = 3; // 257
    LENGTH_BASE[offset++] = 4; // 258
    LENGTH_BASE[offset++] = 5; // 259
    LENGTH_BASE[offset++] = 6; // 260
    LENGTH_BASE[offset++] = 7; // 261
    LENGTH_BASE[offset++] = 8; // 262
    LENGTH_BASE[offset++] = 9; // 263
    LENGTH_BASE[offset++] = 10; // 264
    LENGTH_BASE[offset++] = 11; // 265
    LENGTH_BASE[offset++] = 13; // 266
    LENGTH_BASE[offset++] = 15; // 267
    LENGTH_BASE[offset++] = 17; // 268
    LENGTH_BASE[offset++] = 19; // 269
    LENGTH_BASE[offset++] = 23; // 270
    LENGTH_BASE[offset++] = 27; // 271
    LENGTH_BASE[offset++] = 31; // 272
    LENGTH_BASE[offset++] = 35; // 273
    LENGTH_BASE[offset++] = 43; // 274
    LENGTH_BASE[offset++] = 51; // 275
    LENGTH_BASE[offset++] = 59; // 276
    LENGTH_BASE[offset++] = 67; // 277
    LENGTH_BASE[offset++] = 83; // 278
    LENGTH_BASE[offset++] = 99; // 279
    LENGTH_BASE[offset++] = 115; // 280
    LENGTH_BASE[offset++] = 131; // 281
    LENGTH_BASE[offset++] = 163; // 282
    LENGTH_BASE[offset++] = 195; // 283
    LENGTH_BASE[offset++] = 227; // 284
    LENGTH_BASE[offset++] = 258; // 285

    LENGTH_EXTRA_BITS[extraOffset++] = 0; // 257
    LENGTH_EXTRA_BITS[extraOffset++] = 0; // 258
    LENGTH_EXTRA_BITS[extraOffset++] = 0; // 259
    LENGTH_EXTRA_BITS[extraOffset++] = 0; // 260
    LENGTH_EXTRA_BITS[extraOffset++] = 0; // 261
    LENGTH_EXTRA_BITS[extraOffset++] = 0; // 262
    LENGTH_EXTRA_BITS[extraOffset++] = 0; // 263
    LENGTH_EXTRA_BITS[extraOffset++] = 0; // 264
    LENGTH_EXTRA_BITS[extraOffset++] = 1; // 265
    LENGTH_EXTRA_BITS[extraOffset++] = 1; // 266
    LENGTH_EXTRA_BITS[extraOffset++] = 1; // 267
    LENGTH_EXTRA_BITS[extraOffset++] = 1; // 268
    LENGTH_EXTRA_BITS[extraOffset++] = 2; // 269
    LENGTH_EXTRA_BITS[extraOffset++] = 2; // 270
    LENGTH_EXTRA_BITS[extraOffset++] = 2; // 271
    LENGTH_EXTRA_BITS[extraOffset++] = 2; // 272
    LENGTH_EXTRA_BITS[extraOffset++] = 3; // 273
    LENGTH_EXTRA_BITS[extraOffset++] = 3; // 274
    LENGTH_EXTRA_BITS[extraOffset++] = 3; // 275
    LENGTH_EXTRA_BITS[extraOffset++] = 3; // 276
    LENGTH_EXTRA_BITS[extraOffset++] = 4; // 277
    LENGTH_EXTRA_BITS[extraOffset++] = 4; // 278
    LENGTH_EXTRA_BITS[extraOffset++] = 4; // 279
    LENGTH_EXTRA_BITS[extraOffset++] = 4; // 280
    LENGTH_EXTRA_BITS[extraOffset++] = 5; // 281
    LENGTH_EXTRA_BITS[extraOffset++] = 5; // 282
    LENGTH_EXTRA_BITS[extraOffset++] = 5; // 283
    LENGTH_EXTRA_BITS[extraOffset++] = 5; // 284
    LENGTH_EXTRA_BITS[extraOffset++] = 0; // 285

    DIST_BASE[distOffset++] = 1; // 0
    DIST_BASE[distOffset++] = 2; // 1
    DIST_BASE[distOffset++] = 3; // 2
    DIST_BASE[distOffset++] = 4; // 3
    DIST_BASE[distOffset++] = 5; // 4
    DIST_BASE[distOffset++] = 7; // 5
    DIST_BASE[distOffset++] = 9; // 6
    DIST_BASE[distOffset++] = 13; // 7
    DIST_BASE[distOffset++] = 17; // 8
    DIST_BASE[distOffset++] = 25; // 9
    DIST_BASE[distOffset++] = 33; // 10
    DIST_BASE[distOffset++] = 49; // 11
    DIST_BASE[distOffset++] = 65; // 12
    DIST_BASE[distOffset++] = 97; // 13
    DIST_BASE[distOffset++] = 129; // 14
    DIST_BASE[distOffset++] = 193; // 15
    DIST_BASE[distOffset++] = 257; // 16
    DIST_BASE[distOffset++] = 385; // 17
    DIST_BASE[distOffset++] = 513; // 18
    DIST_BASE[distOffset++] = 769; // 19
    DIST_BASE[distOffset++] = 1025; // 20
    DIST_BASE[distOffset++] = 1537; // 21
    DIST_BASE[distOffset++] = 2049; // 22
    DIST_BASE[distOffset++] = 3073; // 23
    DIST_BASE[distOffset++] = 4097; // 24
    DIST_BASE[distOffset++] = 6145; // 25
    DIST_BASE[distOffset++] = 8193; // 26
    DIST_BASE[distOffset++] = 12289; // 27
    DIST_BASE[distOffset++] = 16385; // 28
    DIST_BASE[distOffset++] = 24577; // 29

    DIST_EXTRA_BITS[distExtraOffset++] = 0; // 0
    DIST_EXTRA_BITS[distExtraOffset++] = 0; // 1
    DIST_EXTRA_BITS[distExtraOffset++] = 0; // 2
    DIST_EXTRA_BITS[distExtraOffset++] = 0; // 3
    DIST_EXTRA_BITS[distExtraOffset++] = 1; // 4
    DIST_EXTRA_BITS[distExtraOffset++] = 1; // 5
    DIST_EXTRA_BITS[distExtraOffset++] = 2; // 6
    DIST_EXTRA_BITS[distExtraOffset++] = 2; // 7
    DIST_EXTRA_BITS[distExtraOffset++] = 3; // 8
    DIST_EXTRA_BITS[distExtraOffset++] = 3; // 9
    DIST_EXTRA_BITS[distExtraOffset++] = 4; // 10
    DIST_EXTRA_BITS[distExtraOffset++] = 4; // 11
    DIST_EXTRA_BITS[distExtraOffset++] = 5; // 12
    DIST_EXTRA_BITS[distExtraOffset++] = 5; // 13
    DIST_EXTRA_BITS[distExtraOffset++] = 6; // 14
    DIST_EXTRA_BITS[distExtraOffset++] = 6; // 15
    DIST_EXTRA_BITS[distExtraOffset++] = 7; // 16
    DIST_EXTRA_BITS[distExtraOffset++] = 7; // 17
    DIST_EXTRA_BITS[distExtraOffset++] = 8; // 18
    DIST_EXTRA_BITS[distExtraOffset++] = 8; // 19
    DIST_EXTRA_BITS[distExtraOffset++] = 9; // 20
    DIST_EXTRA_BITS[distExtraOffset++] = 9; // 21
    DIST_EXTRA_BITS[distExtraOffset++] = 10; // 22
    DIST_EXTRA_BITS[distExtraOffset++] = 10; // 23
    DIST_EXTRA_BITS[distExtraOffset++] = 11; // 24
    DIST_EXTRA_BITS[distExtraOffset++] = 11; // 25
    DIST_EXTRA_BITS[distExtraOffset++] = 12; // 26
    DIST_EXTRA_BITS[distExtraOffset++] = 12; // 27
    DIST_EXTRA_BITS[distExtraOffset++] = 13; // 28
    DIST_EXTRA_BITS[distExtraOffset++] = 13; // 29
  }


  /**
   * <p>Constructs the instance.</p>
   */
  public OptionalFlagCodec()
  {
    initTables();

    totalIn = 0;
    totalOut = 0;
    input = new BitReader();
    // 32768 bytes, the farthest distance deflate can refer back.
    window = new WindowBuffer(1 << 15);
    // The state values are not contiguous and are only compared by name, so keep them distinct.
    this.state = this.INFLATE_START_STATE;
  }


  /**
   * Is finished
   *
   * @return The result value
   */
  public boolean isFinished()
  {
    // Decoding can reach the finished state while output is still in the window. Only an empty
    // window counts as finished.
    return (this.state == this.INFLATE_FINISHED_STATE && window.available() == 0);
  }


  /**
   * Input exhausted
   *
   * @return The result value
   */
  public boolean inputExhausted()
  {
    return input.needsInput();
  }


  /**
   * Decodes literals and length/distance pairs of a compressed block into the window.
   *
   * @return The result value
   */
  private boolean decodeBlock()
  {
    // Free space in the output window
    int len = window.freeSpace();
    // Returns false when input runs short, and true when the window is too full or the block has
    // ended. phase is a field, so a call that ran out of bits resumes at the same step.
    int symbol = -1;

    // Keep decoding while a maximum-length match still fits into the window
    while (len >= 258)
    {
      // 258 is the longest match, so any copy started here fits. The cases fall through in decode
      // order.
      switch (phase)
      {
        case PHASE_NEW_LITERAL :
          // Copy literals until a length code or the end of the block
          while (((symbol = literalTree.decodeSymbol(this.input)) & ~0xFF) == 0)
          {
            // Symbols 0-255 are literal bytes. Anything higher stops this loop.
            window.write(symbol);
            len--;
            if (len < 258)
              return true;
          }

          // -1 means too few bits are buffered. phase is unchanged, so the symbol is decoded again
          // after more input.
          if (symbol == -1)
            return false;
          // 256 ends the block, and the next decodeStep reads a new block header.
          if (symbol == END_OF_BLOCK_CODE)
          {
            state = INFLATE_START_STATE;
            return true;
          }

          copyLength = LENGTH_BASE[symbol - 257];
          extraBits = LENGTH_EXTRA_BITS[symbol - 257];

          phase = PHASE_COPY_LENGTH;

        case PHASE_COPY_LENGTH :
          // get extra code bits, if any
          if(extraBits > 0)
          {
            // skipBits runs only after peekBits returns every bit, so a retry reads the same bits.
            int i = input.peekBits(extraBits);
            if (i < 0)
              return false;

            copyLength += i;
            input.skipBits(extraBits);
          }
          phase = PHASE_DISTANCE;

        case PHASE_DISTANCE :
          symbol = distanceTree.decodeSymbol(this.input);
          if (symbol ==  -1)
            return false;

          copyDistance = DIST_BASE[symbol];
          extraBits = DIST_EXTRA_BITS[symbol];

          phase = PHASE_COPY_DISTANCE;

        case PHASE_COPY_DISTANCE :
          // Waits, before reading distance bits, until the window has room for the whole match.
          // phase stays PHASE_COPY_DISTANCE.
          if(copyLength > len)
            return true;

          if(extraBits > 0)
          {
            int i = input.peekBits(extraBits);
            if (i < 0)
              return false;

            copyDistance += i;
            input.skipBits(extraBits);
          }

          // do the buffer copy
          window.copyMatch(copyLength, copyDistance);
          // get new free window size
          len -= copyLength;

          phase = PHASE_NEW_LITERAL;
      }
    }

    return true;
  }


  /**
   * Decodes the step
   *
   * @return The result value
   * @throws PgpException If an error occurs
   */
  @SuppressWarnings("fallthrough")
	protected boolean decodeStep() throws PgpException
  {
    try
    {
      switch(this.state)
      {
        case INFLATE_START_STATE :
          // Once the last block has ended, the next call moves to finished.
          if(lastBlock)
          {
            this.state = INFLATE_FINISHED_STATE;
            return false;
          }

          // 3-bit header: bit 0 marks the last block, and the other two give the type (0 stored, 1
          // fixed, 2 dynamic, 3 invalid).
          int side = input.readBits(3);
          if(side == -1)
            return false;

          lastBlock = (side & 1) == 1;
          int sort2 = side >> 1;

          switch (sort2)
          {
            case 0:
              // first align to octet boundary
              input.alignToByte();
              this.state = INFLATE_UNCOMPRESSED_STATE;
              // go around again
              return true;

            case 1:
              literalTree = HuffmanTree4.fixedLiteralTable();
              distanceTree = HuffmanTree4.fixedDistanceTable();
              this.phase = PHASE_NEW_LITERAL;
              this.state = DECODE_BLOCK_STATE;
              return true;

            case 2:
              this.state = INFLATE_DYNAMIC_STATE;
              dynamicReader = new DynamicHuffmanReader();
              // go around again
              return true;

            default:
              // Illegal block.
              throw new PgpException(101, "Unknown block type.");
          }

        case INFLATE_UNCOMPRESSED_STATE :
          // Read the length of the stored block.
          blockLength = input.readBits(16);
          // LEN and NLEN are read in separate states, so a short read resumes between them.
          if(blockLength == -1)
            return false;

          this.state = INFLATE_LINE_STATE;
          // fall through!

        case INFLATE_LINE_STATE :
          // wait for 16-bits of info
          int side2 = input.readBits(16);
          if(side2 == -1)
            return false;

          // NLEN must be the complement of LEN: LEN 5 requires 0xFFFA.
          if (side2 != (blockLength ^ 0xFFFF))
          {
            throw new PgpException(101, "Bad length.");
          }
          this.state = INFLATE_BYTES_STATE;
          // fall through!

        case INFLATE_BYTES_STATE :
          // copy stored bytes until the block is done or input/output is blocked
          int amount = window.fillFrom(input, blockLength);
          // fillFrom may copy less than blockLength when input or window space runs out. The rest
          // is copied on later calls.
          blockLength -= amount;

          if(blockLength == 0)
          {
            this.state = INFLATE_START_STATE;
            return true;
          }
          // Reports progress only while unread input remains.
          return !input.needsInput();

        // dynamicReader is a field, so readHeader can be called again after more input arrives.
        case INFLATE_DYNAMIC_STATE :
          // read the dynamic huffman tables of this block
          if(!dynamicReader.readHeader(input))
            return false;

          literalTree = dynamicReader.getLiteralTree();
          distanceTree = dynamicReader.getDistanceTree();
          this.state = DECODE_BLOCK_STATE;
          this.phase = PHASE_NEW_LITERAL;
          // fall through

        case DECODE_BLOCK_STATE :
          return decodeBlock();

        case INFLATE_FINISHED_STATE :
          return false;

        default :
          throw new PgpException(199, "End of case statement!");
      }
    }
    catch (Exception e)
    {
      // Every failure, including the block type and length errors above, surfaces as code 101 with
      // this message.
      throw new PgpException(101, "Error decoding compressed data.");
    }
  }


  /**
   * Sets the input
   *
   * @param buffer    The buffer
   * @param off The off
   * @param len The len
   * @throws PgpException If an error occurs
   */
  public void setInput(byte[] buffer, int off, int len) throws PgpException
  {
    input.appendInput(buffer, off, len);

    // Counts bytes supplied, not bytes decoded.
    totalIn += len;
  }


  /**
   * Inflates
   *
   * @param obuffer The buffer
   * @param ooff     The offset
   * @param len      The length
   * @return The result value
   * @throws PgpException If an error occurs
   */
  public int inflate(byte[] obuffer, int ooff, int len) throws PgpException
  {
    if (len <= 0)
    {
      throw new PgpException(199, "Can't inflate <= 0 bytes of input!");
    }

    int count = 0;
    // Read input
    do
    {
      // Buffered window output goes to the caller first, so decoding runs only when more is
      // needed.
      int more = window.read(obuffer, ooff, len);

      ooff += more;
      count += more;
      totalOut += more;

      len -= more;
      // When the caller's buffer is full and the window is empty, one more step lets the state
      // reach finished without another call.
      if(len == 0)
      {
        // Decode further once the window is empty.
        if(window.available() <= 0)
          decodeStep();

        return count;
      }
    }
    while (decodeStep() || window.available() > 0);

    // Reached when no step made progress and the window is empty: more input is needed or the
    // stream has ended. count may be 0.
    return count;
  }


  /**
   * Gets the number of bytes left in the input buffer.
   *
   * @return The result value
   */
  public int getAvailableBytes()
  {
    return input.bytesAvailable();
  }


  /**
   * Drains all bytes left in the input buffer.
   *
   * @return The result value
   */
  public byte[] drainAll()
  {
    // Returns the bytes after the compressed data, read from the next byte boundary.
    byte[] result = new byte[input.bytesAvailable()];

    input.alignToByte();
    input.copyAligned(result, 0, result.length);

    return result;
  }

  /**
   * Drains up to the given number of bytes from the input buffer.
   *
   * @param bytes The bytes
   * @return The result value
   */
  public byte[] drain(int bytes)
  {
    // Clamped, so asking for more than is buffered returns only what is there.
    if(bytes > getAvailableBytes())
    {
      bytes = getAvailableBytes();
    }

    byte[] result = new byte[bytes];

    input.alignToByte();
    input.copyAligned(result, 0, result.length);

    return result;
  }

  /**
   * Reports that the deflated stream ended early.
   */
  public void verifyEnd()
  {
    // Always throws, with code 150.
    throw new PgpException(150, "Deflated stream ends early.");
  }

  // Inflater states
  private static final int INFLATE_START_STATE = 0;
  private static final int INFLATE_UNCOMPRESSED_STATE = 1;
  private static final int INFLATE_LINE_STATE = 2;
  private static final int INFLATE_BYTES_STATE = 3;
  private static final int INFLATE_DYNAMIC_STATE = 6;
  private static final int DECODE_BLOCK_STATE = 8;
  private static final int INFLATE_FINISHED_STATE = 7;

  // Decoder reads phase
  private static final int PHASE_NEW_LITERAL = 10;
  private static final int PHASE_COPY_LENGTH = 11;
  private static final int PHASE_DISTANCE = 12;
  private static final int PHASE_COPY_DISTANCE = 13;
  private static final int END_OF_BLOCK_CODE = 256;
}
