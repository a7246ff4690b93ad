package LanneTro;

class HuffmanTree4
{
  private short[] lookup;

  /**
   * Fixed literal/length code lengths: 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and 280-287
   * use 8. Error 101 (lengths that do not add up) gives null instead of throwing.
   */
  static HuffmanTree4 fixedLiteralTable()
  {
    try
    {
      byte[] literalTreeLengths = new byte[288];
      for (int i = 0; i < 144; i++)
        literalTreeLengths[i] = 8;
      for (int i = 144; i < 256; i++)
        literalTreeLengths[i] = 9;
      for (int i = 256; i < 280; i++)
        literalTreeLengths[i] = 7;
      for (int i = 280; i < 288; i++)
        literalTreeLengths[i] = 8;
      return new HuffmanTree4(literalTreeLengths);
    }
    catch (DriverException ex)
    {
      if (ex.getErrorCode() == 101)
        return null;
      throw ex;
    }
  }

  static HuffmanTree4 fixedDistanceTable()
  {
    try
    {
      byte[] distTreeLengths = new byte[32];
      for (int i = 0; i < 32; i++)
        distTreeLengths[i] = 5;
      return new HuffmanTree4(distTreeLengths);
    }
    catch (DriverException ex)
    {
      if (ex.getErrorCode() == 101)
        return null;
      throw ex;
    }
  }

  HuffmanTree4(byte[] codeLengths)
    throws DriverException
  {
    buildTable(codeLengths);
  }

  /**
   * Builds a 512-entry first-level table indexed by 9 bit-reversed bits. Codes longer than 9 bits
   * point to sub tables appended after index 512. An entry packs symbol << 4 | length; a negative
   * entry packs -offset << 4 | the longest length in that sub table.
   */
  private void buildTable(byte[] codeLengths)
    throws DriverException
  {
    int[] blCount = new int[16];
    for (int bits = 0; bits <= 15; bits++)
      blCount[bits] = 0;
    int[] nextCode = new int[16];
    for (int bits = 0; bits <= 15; bits++)
      nextCode[bits] = 0;
    for (int i = 0; i < codeLengths.length; i++)
    {
      if (codeLengths[i] > 0)
        blCount[codeLengths[i]]++;
    }

    int code = 0;
    int treeSize = 512;
    for (int bits = 1; bits <= 15; bits++)
    {
      nextCode[bits] = code;
      // Codes are left-aligned in 16 bits. A complete code set ends with code at exactly 1 << 16,
      // so the low 15 bits must be zero.
      code += blCount[bits] << (16 - bits);
      if (bits >= 10)
      {
        // codes longer than 9 bits need room in a sub table
        treeSize += ((code & 0x1ff80) - (nextCode[bits] & 0x1ff80))
          >> (16 - bits);
      }
    }
    if ((code & 0x7fff) != 0)
      throw new DriverException(101, "Code lengths don't add up ");

    /* Now create and fill the extra tables from longest to shortest
    * bit len.  This way the sub tables are automatically sorted in
    * the lookup table.
    */
    lookup = new short[treeSize];
    int treeoff = 512;
    for (int bits = 15; bits >= 10; bits--)
    {
      int old_code = code & 0x1ff80;
      code -= blCount[bits] << (16 - bits);
      for (int LREFToken = code & 0x1ff80; LREFToken < old_code; LREFToken += 1 << 7)
      {
        // The first-level slot for each 9-bit prefix stores the sub-table offset negated, plus the
        // longest code length sharing that prefix. A 15-bit prefix needs 1 << 6 sub-table entries.
        lookup[HuffmanEncoder.reverse16(LREFToken)] = (short) ((-treeoff << 4) | bits);
        treeoff += 1 << (bits - 9);
      }
    }

    for (int i = 0; i < codeLengths.length; i++)
    {
      int bits = codeLengths[i];
      if (bits == 0)
        continue;

      /* Fill entry for code.  If the code length is greater than
      * 9 we also need to fill the sub table.
      */
      code = nextCode[bits];
      int litLenToken = HuffmanEncoder.reverse16(code);
      // Short codes are repeated in every slot whose low bits match, e.g. a 7-bit code fills 512 /
      // 128 = 4 slots.
      if (bits <= 9)
      {
        do
        {
          lookup[litLenToken] = (short) ((i << 4) | bits);
          litLenToken += 1 << bits;
        } while (litLenToken < 512);
      }
      else
      {
        short prevCodeToken = lookup[litLenToken & 511];
        int token_bit_len = prevCodeToken & 15;
        int halfOffset = -(prevCodeToken >> 4);

        do
        {
          lookup[halfOffset | (litLenToken >> 9)] = (short) ((i << 4) | bits);
          litLenToken += 1 << bits;
        } while (litLenToken < (1 << token_bit_len));
      }
      // Advances to the next canonical code of this length in left-aligned form.
      nextCode[bits] += 1 << (16 - bits);
    }
  }

  /**
   * Returns the decoded symbol and consumes its bits, or -1 when too few input bits remain for a
   * whole code.
   */
  public int decodeSymbol(BitReader input)
  {

    int lecode = input.peekBits(9);
    if (lecode >= 0)
    {
      int symb = lookup[lecode];
      if (symb >= 0)
      {
        /* single node code */
        input.skipBits(symb & 15);
        return symb >> 4;
      }
      else
      {
        /* The entry points to a sub table: */
        int subtree = -(symb >> 4);

        lecode = input.peekBits(symb & 15);
        if (lecode >= 0)
        {
          /* 2nd level code is complete */
          symb = lookup[subtree | (lecode >> 9)];
          input.skipBits(symb & 15);
          return symb >> 4;
        }
        else
        {
          /* 2nd level code is incomplete, i.e. it
           * was at the border of the input buffer.
           */
          int want_bits = input.availableBits();
          lecode = input.peekBits(want_bits);
          symb = lookup[subtree | (lecode >> 9)];
          if ((symb & 15) > want_bits)
            return -1; /* Can't fill enough bits */
          input.skipBits(symb & 15);
          return symb >> 4;
        }
      }
    }
    else
    {
      /* Incomplete code in first level */
      int want_bits = input.availableBits();
      lecode = input.peekBits(want_bits);
      int symb = lookup[lecode];
      if (symb >= 0 && (symb & 15) <= want_bits)
      {
        input.skipBits(symb & 15);
        return symb >> 4;
      }
      else
        /* lecode is too short for a full code. */
        return -1;
    }

  }

}
