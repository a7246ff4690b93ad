package GardeZa;

/**
 * Reads the header of a deflate block with dynamic Huffman codes. The reading resumes where the
 * input ran out: readCodes returns false until the whole header was read.
 */
class DynamicCodeReader
{
    /**
     * Order in which the lengths of the code-length code appear in the stream.
     */
    private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private int literalCount;
    private int distanceCount;
    private int codeLengthCount;
    private byte[] literalLengths;
    private byte[] distanceLengths;
    private byte[] codeLengths;
    private byte[] codeLengthLengths;
    private HuffmanTable codeLengthTable;
    private int state = 0;
    private int index;
    private int symbol;
    private boolean symbolPending = false;

    /**
     * Reads code lengths until the array is full; symbols 16, 17 and 18 repeat the previous length
     * or zero. Returns false when the input runs out.
     */
    private boolean readLengths(BitReader input, byte[] lengths)
    {
        while (index < lengths.length)
        {
            if (!symbolPending)
            {
                symbol = codeLengthTable.decodeSymbol(input);
                if (symbol == -1)
                    return false;
                symbolPending = true;
            }

            int repeat;
            byte value = 0;
            switch (symbol)
            {
            case 16:
                int bits = input.tryReadBits(2);
                if (bits == -1)
                    return false;
                repeat = 3 + bits;
                value = lengths[index - 1];
                break;
            case 17:
                bits = input.tryReadBits(3);
                if (bits == -1)
                    return false;
                repeat = 3 + bits;
                break;
            case 18:
                bits = input.tryReadBits(7);
                if (bits == -1)
                    return false;
                repeat = 11 + bits;
                break;
            default:
                repeat = 1;
                value = (byte) symbol;
                break;
            }
            // A repeat running past the end throws, which readCodes reports as a header error.
            for (int i = 0; i < repeat; i++)
                lengths[index++] = value;
            symbolPending = false;
        }
        return true;
    }

    public boolean readCodes(BitReader input) throws CodedException2
    {
        try
        {
            // Each case falls through into the next, so one call reads as far as the input allows.
            switch (state)
            {
            case 0:
                int n = input.readBits(5);
                if (n == -1)
                    return false;
                literalCount = n + 257;
                state = 1;
            case 1:
                n = input.readBits(5);
                if (n == -1)
                    return false;
                distanceCount = n + 1;
                // Literal and distance lengths are one sequence, since repeats may cross the boundary.
                codeLengths = new byte[literalCount + distanceCount];
                state = 2;
            case 2:
                n = input.readBits(4);
                if (n == -1)
                    return false;
                codeLengthCount = n + 4;
                codeLengthLengths = new byte[19];
                index = 0;
                state = 3;
            case 3:
                while (index < codeLengthCount)
                {
                    n = input.tryReadBits(3);
                    if (n == -1)
                        return false;
                    codeLengthLengths[CODE_LENGTH_ORDER[index]] = (byte) n;
                    index++;
                }
                codeLengthTable = new HuffmanTable(codeLengthLengths);
                index = 0;
                state = 4;
            case 4:
                if (!readLengths(input, codeLengths))
                    return false;
                literalLengths = new byte[literalCount];
                distanceLengths = new byte[distanceCount];
                System.arraycopy(codeLengths, 0, literalLengths, 0, literalCount);
                System.arraycopy(codeLengths, literalCount, distanceLengths, 0, distanceCount);
                state = 5;
            default:
                return true;
            }
        }
        catch (CodedException2 e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CodedException2(101, "Error in file header");
        }
    }

    /**
     * Valid once readCodes has returned true.
     */
    public HuffmanTable buildLiteralTable() throws CodedException2
    {
        return new HuffmanTable(literalLengths);
    }

    public HuffmanTable buildDistanceTable() throws CodedException2
    {
        return new HuffmanTable(distanceLengths);
    }
}
