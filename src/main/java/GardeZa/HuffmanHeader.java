/*
 * Reads the header of a deflate dynamic Huffman block from a BitInputStream and builds the literal
 * and distance decoders from it. readHeader can be resumed: stage records the next field and the
 * cases fall through, and when bits run short it returns false so that a later call with more
 * input carries on where it stopped. pos and phase keep progress through the code-length lists
 * between calls in the same way. literalDecoder and distanceDecoder are usable only after
 * readHeader has returned true.
 */
package GardeZa;

public class HuffmanHeader {

    /**
     * Shared by all instances and reassigned, with the same contents, by every constructor.
     */
    private static int[] CODE_LENGTH_ORDER = new int[19];

    private int literalCount;
    private int distanceCount;
    private byte[] literalLengths;
    private byte[] distanceLengths;
    private byte[] allLengths;
    private byte[] codeLengthLengths;
    private HuffmanTable2 codeLengthDecoder;

    int pos;
    int symbol;
    byte lastLength = 0;
    int stage;
    /**
     * 6 means the next code-length symbol must be decoded; 7 means a symbol is held whose extra
     * repeat bits are still unread.
     */
    int phase;
    int codeLengthCount;

    public int[] codeLengthOrder()
    {
      int[] result = new int[19];
      result[0] = 16; result[1] = 17; result[2] = 18;
      result[3] = 0;  result[4] = 8;  result[5] = 7;
      result[6] = 9;  result[7] = 6;  result[8] = 10;
      result[9] = 5;  result[10] = 11; result[11] = 4;
      result[12] = 12; result[13] = 3; result[14] = 13;
      result[15] = 2; result[16] = 14; result[17] = 1;
      result[18] = 15;
      return result;
    }

    public HuffmanHeader()
    {
      CODE_LENGTH_ORDER = codeLengthOrder();
      stage = 0;
    }

    boolean readCodeLengths(BitInputStream bs, byte[] codeLengths, HuffmanTable2 decoder) throws java.lang.ArrayIndexOutOfBoundsException {
        // Symbols 0 to 15 are lengths. 16 repeats the previous length 3 to 6 times, 17 writes 3 to
        // 10 zeros and 18 writes 11 to 138 zeros; e.g. symbol 18 with extra bits 127 gives 138
        // zeros.
        while (pos < codeLengths.length) {
            if (phase == 6) {
              symbol = decoder.decodeSymbol(bs);
              if (symbol == -1) { return false; }
              phase = 7;
            }

            switch (symbol) {
                case 16: {
                    // At pos 0 there is no previous length, and a run past the array's end also
                    // overflows; readHeader reports both index errors as ProtocolException 101.
                    byte prevLen = codeLengths[pos - 1];
                    int repeat = 3 + bs.tryReadBits(2);
                    // tryReadBits gave -1 because bits ran short; phase stays 7, so the retry
                    // reads these extra bits again without decoding the symbol a second time.
                    if (repeat == 2) return false;
                    phase = 6;
                    for (int j = 0; j < repeat; j++) {
                        codeLengths[pos++] = prevLen;
                    }
                    break;
                }
                case 17: {
                    int repeat = 3 + bs.tryReadBits(3);
                    if (repeat == 2) return false;
                    phase = 6;
                    for (int j = 0; j < repeat; j++) {
                        codeLengths[pos++] = 0;
                    }
                    break;
                }
                case 18: {
                    int repeat = 11 + bs.tryReadBits(7);
                    if (repeat == 10) return false;
                    phase = 6;
                    for (int j = 0; j < repeat; j++) {
                        codeLengths[pos++] = 0;
                    }
                    break;
                }
                default: {
                    codeLengths[pos++] = (byte) symbol;
                    phase = 6;
                    break;
                }
            }
        }
        return true;
    }

    public boolean readHeader(BitInputStream bs) throws ProtocolException {
        try
        {
          switch (stage)
          {
            case 0: {
              int a = bs.readBits(5);
              if (a == -1) { return false; }
              // Example: 29 read here gives 286 literal/length codes.
              literalCount = a + 257;
              stage = 1;
            }
            case 1: {
              int a=  bs.readBits(5);
              if (a == -1) { return false; }
              distanceCount = a + 1;
              stage = 2;
              // Literal and distance lengths share one array, so a repeat run can carry on from
              // one list into the other.
              allLengths = new byte[literalCount + distanceCount];
            }
            case 2: {
              int a = bs.readBits(4);
              if (a == -1) { return false; }
              codeLengthCount = a + 4;
              // Slots the loop below does not reach stay 0; with a count of 4, only the entries
              // for 16, 17, 18 and 0 are set.
              codeLengthLengths = new byte[19];
              pos = 0;
              stage = 3;
            }
            case 3: {
              while (pos < codeLengthCount)
              {
                  int a = bs.tryReadBits(3);
                  if (a == -1) { return false; }
                  // Lengths arrive in CODE_LENGTH_ORDER, not in symbol order.
                  codeLengthLengths[CODE_LENGTH_ORDER[pos]] = (byte) a;
                  pos++;
              }
              codeLengthDecoder = new HuffmanTable2(codeLengthLengths);
              pos = 0;
              stage = 4;
              phase = 6;
            }
            case 4: {
              if (!readCodeLengths(bs, allLengths, codeLengthDecoder)) return false;
              literalLengths = new byte[literalCount];
              distanceLengths = new byte[distanceCount];
              System.arraycopy(allLengths, 0, literalLengths, 0, literalLengths.length);
              System.arraycopy(allLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length);
            }
            default:
              return true;
          }
        }
        catch (Exception ex) {
          // Other exceptions, such as index errors from bad repeat counts, are reported as a
          // header error.
          if (ex instanceof ProtocolException) { throw (ProtocolException) ex; }
          throw new ProtocolException(101, "Error in file header");
        }
    }

    public HuffmanTable2 literalDecoder() throws ProtocolException {
        return new HuffmanTable2(literalLengths);
    }

    public HuffmanTable2 distanceDecoder() throws ProtocolException {
      return new HuffmanTable2(distanceLengths);
    }
}
