package GardeZa;

public class DeflateEncoder
{
  byte[] bitLengthOrder;

  RunLengthEncoder literalTree;

  RunLengthEncoder distanceTree;

  HuffmanEncoder codeLengthTree;

  byte[] literals;

  short[] distances;

  int symbolCount;

  public DeflateEncoder()
  {
    bitLengthOrder = new byte[19];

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

    literalTree = new RunLengthEncoder(286, 15);
    distanceTree = new RunLengthEncoder(30, 15);
    codeLengthTree = new HuffmanEncoder(19, 7);
    literals = new byte[16384];
    distances = new short[16384];

    symbolCount = 0;
  }

  public void reset()
  {
    literalTree = new RunLengthEncoder(286, 15);
    distanceTree = new RunLengthEncoder(30, 15);
    codeLengthTree = new HuffmanEncoder(19, 7);
    for (int i = 0; i < 16384; ++i)
    {
      literals[i] = 0;
      distances[i] = 0;
    }

    symbolCount = 0;
  }

  private int lengthCode(int length)
  {
    if (length == 255)
    {
      return 285;
    }

    int code = 257;
    while (length >= 8)
    {
      code += 4;
      length >>= 1;
    }
    return code + length;
  }

  private int distanceCode(int distance)
  {
    distance--;
    int code = 0;
    if (distance > 511)
    {
      code += 16;
      distance >>= 8;
    }

    if (distance > 31)
    {
      code += 8;
      distance >>= 4;
    }

    if (distance > 7)
    {
      code += 4;
      distance >>= 2;
    }

    if (distance > 3)
    {
      code += 2;
      distance >>= 1;
    }

    return code + distance;
  }

  public boolean addLiteral(int c)
  {
    literals[symbolCount] = (byte) c;
    distances[symbolCount] = 0;
    ++symbolCount;
    ++literalTree.frequencies[c];

    return symbolCount == 16384;
  }

  public boolean addMatch(int length, int distance)
  {
    literals[symbolCount] = (byte) (length - 3);
    distances[symbolCount] = (short) distance;
    ++symbolCount;
    ++literalTree.frequencies[lengthCode(length - 3)];
    ++distanceTree.frequencies[distanceCode(distance)];

    return symbolCount == 16384;
  }

  public void writeBlock(BitOutputBuffer2 os, boolean last) throws CodedException2
  {
    literalTree.frequencies[256]++;
    literalTree.reset();
    distanceTree.reset();

    literalTree.handleSingleSymbol();
    distanceTree.handleSingleSymbol();
    literalTree.countSymbols(codeLengthTree);
    distanceTree.countSymbols(codeLengthTree);
    codeLengthTree.buildCodes();

    int bitLengthCount = 4;
    for (int i = 18; i >= bitLengthCount; --i)
    {
      if (codeLengthTree.lengths[bitLengthOrder[i]] != 0)
      {
        bitLengthCount = i + 1;
      }
    }

    os.writeBits(last ? 1 : 0, 1);
    os.writeBits(2, 2);

    os.writeBits(literalTree.getCodeCount() - 257, 5);
    os.writeBits(distanceTree.getCodeCount() - 1, 5);
    os.writeBits(bitLengthCount - 4, 4);

    for (int i = 0; i < bitLengthCount; ++i)
    {
      os.writeBits(codeLengthTree.lengths[bitLengthOrder[i]], 3);
    }

    literalTree.writeTo(os, codeLengthTree);
    distanceTree.writeTo(os, codeLengthTree);
    literalTree.writeTo(os);
    distanceTree.writeTo(os);

    for (int i = 0; i < symbolCount; ++i)
    {
      if (distances[i] == 0)
      {
        literalTree.writeSymbol(literals[i] & 0xff);
      }
      else
      {
        int length = literals[i] & 0xff;
        int distance = distances[i] & 0xffff;
        int symbol = lengthCode(length);
        int distCode = distanceCode(distance);
        literalTree.writeSymbol(symbol);

        if (symbol >= 261 && symbol <= 284)
        {
          int extraLengthBits = (symbol - 261) / 4;
          os.writeBits(length & ((1 << extraLengthBits) - 1), extraLengthBits);
        }

        distanceTree.writeSymbol(distCode);
        if (distCode >= 4)
        {
          int extraDistanceBits = (distCode - 2) / 2;
          os.writeBits((distance - 1) & ((1 << extraDistanceBits) - 1), extraDistanceBits);
        }
      }
    }

    literalTree.writeSymbol(256);
  }
}
