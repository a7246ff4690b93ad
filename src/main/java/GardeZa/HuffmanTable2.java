/*
 * Builds a canonical Huffman decoding table from one code length per symbol, and decodes one
 * symbol at a time from three kinds of bit buffer. The two static factories supply fixed length
 * sets: 288 literal/length lengths (8, 9, 7 and 8 over 0-143, 144-255, 256-279 and 280-287) and 32
 * distance lengths of 5. Both return null if the lengths are rejected with code 101. buildTable
 * lays out the first level and its sub-tables in one short array, and every decodeSymbol returns
 * -1 when too few bits are buffered.
 */
package GardeZa;

class HuffmanTable2
{
  // Decoding uses a first-level lookup table of 512 entries indexed by
  // the next 9 bits, followed by sub-tables for longer codes that start
  // at offset 512 of the same array.
  // The bits in an entry are:
  //
  //   entry =   (code length)                          (bits 0..3)
  //           | (literal/length/distance code)         (bits 4 and up)
  //
  // A negative first-level entry instead holds -(offset of its sub-table)
  // in bits 4 and up, and the longest code length of that sub-table in
  // bits 0..3.
  
  public static final int MAX_BITS =     15;
  
  private short[] table;
  
  static HuffmanTable2 fixedLiteralTable()
  {
    try {
      byte[] codeLengths = new byte[288];
      int      i;
      
      for (i = 0; i < 144; i++)
        codeLengths[i] = 8;
        
      for (; i < 256; i++)
        codeLengths[i] = 9;
        
      for (; i < 280; i++)
        codeLengths[i] = 7;
        
      for (; i < 288; i++)
        codeLengths[i] = 8;
        
      return new HuffmanTable2(codeLengths);
      }
    catch (ErrorUtil ze)
      {
      if (ze.getCode() == 4 * 25 + 1)
        return null;
        
      throw ze;
      }
    }
  
  static HuffmanTable2 fixedDistanceTable()
  {
    try
      {
      byte[] codeLengths = new byte[32];
      int   i;
      
      for (i = 0; i < 32; i++)
          codeLengths[i] = 5;
        
        return new HuffmanTable2(codeLengths);
      } catch (ErrorUtil ze)
        {
        if (ze.getCode() == 4 * 25 + 1)
          return null;
          
      throw ze;
    }
  }
  
  HuffmanTable2(byte[] codeLengths) throws ErrorUtil
  {
    buildTable(codeLengths);
  }
  
  private void buildTable(byte[] codeLengths) throws ErrorUtil
  {
    int[] blCount = new int[MAX_BITS+1];
    int    i;
    
    for (i = 0; i < MAX_BITS+1; i++)
      blCount[i] = 0;
      
    int[] nextCode = new int[MAX_BITS+1];
    
    for (i = 0; i < MAX_BITS + 1; i++)
      nextCode[i] = 0;
      
    for (i = 0; i < codeLengths.length; i++)
      if (codeLengths[i] > 0)
        blCount[codeLengths[i]] ++;
    // Codes are kept left-aligned in 16 bits, with each length adding blCount[bits] << (16 -
    // bits); two codes of length 1 give 2 << 15 = 65536.
    int code =      0;
    int treeSize =    512;
    
    for (int bits = 1; bits <= MAX_BITS; bits++)
      {
      nextCode[bits] = code;
      code +=     blCount[bits] << (16 - bits);
      
      // Each 9-bit prefix of a code of 10 or more bits (mask 0x1ff80 keeps bits 7 and up) needs 1
      // << (bits - 9) sub-table entries, so one prefix of 10-bit codes adds 2.
      if (bits >= 10)
        {
        int start = (nextCode[bits] & 0x1ff80);
        int end = code & 0x1ff80;
        treeSize += (end - start) >> (16 - bits);
      }
    }
    // Lengths 2, 2 and 2 total 3 << 14 = 0xC000, whose low bits 0x4000 are nonzero, so they are
    // rejected with code 101.
    if ((code & 0x7fff) != 0)
      throw new ErrorUtil (4 * 25 + 1,
            "Code lengths don't add up " );

    table = new short[treeSize];
    int treePtr = 512;

    // Walks the lengths from 15 down to 10, undoing the sums to recover each length's code range.
    // end is floored to a prefix and excluded, so a prefix shared by two lengths takes its
    // pointer, and its sub-table size, from the longer one.
    for (int bits = MAX_BITS; bits >= 10; bits--)
      {
      int end =   code & 0x1ff80;
      code -=     blCount[bits] << (16 - bits);
      int start =   code & 0x1ff80;
        
      for (i = start; i < end; i+=(1<<7))
        {
        short value = (short) (-treePtr << 4 | (bits));
        table[BaseExtension.reverseBits(i)] = value;
        treePtr +=     1 << (bits-9);
        }
      }
      
    for (int i3 = 0; i3 < codeLengths.length; i3++)
      {
      int bits = codeLengths[i3];
      
      if (bits == 0)
        continue;
        
      code = nextCode[bits];
      int revcode = BaseExtension.reverseBits(code);      
      
      if (bits <= 9)
        {
        // A code of up to 9 bits is repeated every 1 << bits entries through 512, so whatever bits
        // follow it still land on it; a 7-bit code fills 4 entries.
        do
          {
          table[revcode] = (short) ((i3 <<4) | bits);
          revcode += 1 << bits;
          }
        while (revcode < 512);
        }
      
      else
        {
        // The prefix entry gives the sub-table's offset and longest length, and a shorter code in
        // that sub-table is repeated every 1 << bits up to 1 << that length.
        int subTree = table[revcode & 511];
        int treeLen = 1 << (subTree & 15);
        subTree = -(subTree >> 4);
        
        do
          {
          table[subTree | (revcode >> 9)] = (short) ((i3 <<4) | bits);
          revcode += 1 << bits;
          }
        while (revcode < treeLen);
      }
      
      // Steps to the next code of this length in left-aligned form, so symbols of equal length get
      // their codes in symbol order.
      nextCode[bits] = code + (1 << (16 - bits));
    }
  }
  
  /**
   * The same lookup over a BitInputStream: the symbol with its bits consumed, or -1 while too few
   * bits are buffered to finish a code.
   */
  public int decodeSymbol(BitInputStream buf)
  {
    return decodeSymbol(buf::peekBits, buf::skipBits, buf::getBitCount);
  }

  public int decodeSymbol(BitInputStream2 buf)
  {
    return decodeSymbol(buf::peekBits, buf::skipBits, buf::getBitCount);
  }

  private int decodeSymbol(java.util.function.IntUnaryOperator peek, java.util.function.IntConsumer skip,
      java.util.function.IntSupplier bitCount)
  {
    int lookahead = peek.applyAsInt(9);
    short execution;
    // With fewer than 9 bits buffered the peek is negative, so all buffered bits index the first
    // level directly.
    if (lookahead >= 0)
      {
      execution = table[lookahead];
      if (execution < 0)
        {
        int treeStart = -(execution >> 4);
        lookahead = peek.applyAsInt(execution & 15);
        if (lookahead < 0)
          lookahead = peek.applyAsInt(bitCount.getAsInt());
        execution = table[treeStart | (lookahead >> 9)];
        }
      }
    else
      execution = table[peek.applyAsInt(bitCount.getAsInt())];
    // A pointer entry, or a code longer than the buffered bits, means the symbol is not complete
    // yet.
    if (execution < 0 || (execution & 15) > bitCount.getAsInt())
      return -1;
    skip.accept(execution & 15);
    return execution >> 4;
  }

  public int decodeSymbol(BitBuffer2 buf)
  {
    // codes of up to 9 bits are resolved by the first-level table
    int              lookahead;
    lookahead = buf.peekBits(9);
    
    if (lookahead >= 0)
      {
      short execution = table[lookahead];
      
      if (execution >= 0)
        {
        buf.skipBits(execution & 15);
        return execution >> 4;
        }
        
      int treeStart = -(execution >> 4);
      
      int bits = execution & 15;
      
      lookahead = buf.peekBits(bits);
      
      if (lookahead >= 0)
        {
        execution = table[treeStart | (lookahead >>9)];
        buf.skipBits(execution & 15);
        return execution >> 4;
        }
        
      else
        {
        int avail =       buf.getBitCount();
        lookahead = buf.peekBits(avail);
        execution = table[treeStart | (lookahead >> 9)];
        
        if ((execution & 15) <= avail)
          {
          buf.skipBits(execution & 15);
          return execution >> 4;
        } 
        
        else
          return -1;
      }
    } 
    
    else
      {
      int avail = buf.getBitCount();
      lookahead = buf.peekBits(avail);
      
      short execution = table[lookahead];
      
      if (execution >= 0 && (execution & 15) <= avail)
        {
        buf.skipBits(execution & 15);
        return execution >> 4;
        }
         
      else 
        return -1;
      }
  }
}
