/*
 * Decompresses raw deflate data: setInput hands compressed bytes to a BitReader, and inflate
 * drains the 32768-byte output window while calling decodeBlock for more. decodeBlock is a
 * resumable state machine over block headers, stored blocks, dynamic code definitions and
 * compressed data. decodeSymbols decodes literals and length/distance pairs with the current
 * litCodes and distCodes. state, subState and the pending match fields survive between calls, so
 * decoding picks up where it stopped when input ran out.
 */
package GardeZa;

/**
 * Decodes raw deflate-compressed data. Compressed bytes are fed in with
 * setInput() and decompressed bytes are read back with inflate().
 */
public class StreamInflater 
{                                           
    // Base lengths and extra bits for length codes 257..285
    protected static int lengthBase [] = new int[29];
    /**
     * Indexed by length code minus 257: code 265 gives base 11 with 1 extra bit, so lengths 11 and
     * 12.
     */
    protected static int lengthExtra[] = new int[29];
    
    // Base distances and extra bits for distance codes
    protected static int distBase [] = new int[32];
    /**
     * Indexed by distance code: code 4 gives base 5 with 1 extra bit, so distances 5 and 6;
     * initTables fills entries 0 to 29.
     */
    protected static int distExtra[] = new int[32];

    //The current state we are in for the inflating process:
    //0 block header, 1-3 stored block, 6 dynamic code definitions, 7 end of stream, 8 compressed data.
    protected int state;

    //Position inside compressed data: 10 literal/length code, 11 length extra bits, 12 distance code, 13 distance extra bits.
    int subState;

    /**
     * Pending match, kept across calls so decodeSymbols can resume mid-match; storedLength holds
     * the bytes still to copy from a stored block.
     */
    int copyLength = 0;
    int copyDist = 0;
    int distance = 0;
    int storedLength = 0;
    
    //Compressed input bits.
    protected BitReader input;     

    //Set once the header of the final block has been read.
    private boolean lastBlock = false; 

    //The output area for decompressed bytes.
    protected SlidingWindow3 output;
    
    //The number of bytes read by this class so far in compressed form
    protected int totalIn;
    
    //The number of bytes written out/decompressed by this class
    protected int totalOut;
    
    //Reader for the code definitions of a dynamic Huffman block.
    private DynamicCodeReader dynamicCodes;

    /**
     * Set from the fixed tables for block type 1 or from dynamicCodes for type 2, and read by
     * decodeSymbols.
     */
    private HuffmanTable litCodes;
    private HuffmanTable distCodes;

    /**
     * The tables are static yet refilled by every constructor; the values written are the same
     * each time.
     */
    protected void initTables()
    {
        //Initialize the static non final fields.
        int index = 0;
        lengthBase[index++] = 3;
        lengthBase[index++] = 4;
        lengthBase[index++] = 5;
        lengthBase[index++] = 6;
        lengthBase[index++] = 7;
        lengthBase[index++] = 8;
        lengthBase[index++] = 9;
        lengthBase[index++] = 10;
        lengthBase[index++] = 11;
        lengthBase[index++] = 13;
        lengthBase[index++] = 15;
        lengthBase[index++] = 17;
        lengthBase[index++] = 19;
        lengthBase[index++] = 23;
        lengthBase[index++] = 27;
        lengthBase[index++] = 31;
        lengthBase[index++] = 35;
        lengthBase[index++] = 43;
        lengthBase[index++] = 51;
        lengthBase[index++] = 59;
        lengthBase[index++] = 67;
        lengthBase[index++] = 83;
        lengthBase[index++] = 99;
        lengthBase[index++] = 115;
        lengthBase[index++] = 131;
        lengthBase[index++] = 163;
        lengthBase[index++] = 195;
        lengthBase[index++] = 227;
        lengthBase[index++] = 258;
        
        index = 0;
        lengthExtra[index++] = 0;
        lengthExtra[index++] = 0;
        lengthExtra[index++] = 0;
        lengthExtra[index++] = 0;
        lengthExtra[index++] = 0;
        lengthExtra[index++] = 0;
        lengthExtra[index++] = 0;
        lengthExtra[index++] = 0;
        lengthExtra[index++] = 1;
        lengthExtra[index++] = 1;
        lengthExtra[index++] = 1;
        lengthExtra[index++] = 1;
        lengthExtra[index++] = 2;
        lengthExtra[index++] = 2;
        lengthExtra[index++] = 2;
        lengthExtra[index++] = 2;
        lengthExtra[index++] = 3;
        lengthExtra[index++] = 3;
        lengthExtra[index++] = 3;
        lengthExtra[index++] = 3;
        lengthExtra[index++] = 4;
        lengthExtra[index++] = 4;
        lengthExtra[index++] = 4;
        lengthExtra[index++] = 4;
        lengthExtra[index++] = 5;
        lengthExtra[index++] = 5;
        lengthExtra[index++] = 5;
        lengthExtra[index++] = 5;
        // Code 285 means length 258 with no extra bits.
        lengthExtra[index]   = 0;

        index = 0;
        distBase[index++]   = 1;
        distBase[index++]   = 2;
        distBase[index++]   = 3;
        distBase[index++]   = 4;
        distBase[index++]   = 5;
        distBase[index++]   = 7;
        distBase[index++]   = 9;
        distBase[index++]   = 13;
        distBase[index++]   = 17;
        distBase[index++]   = 25;
        distBase[index++]   = 33;
        distBase[index++]   = 49;
        distBase[index++]   = 65;
        distBase[index++]   = 97;
        distBase[index++]   = 129;
        distBase[index++]   = 193;
        distBase[index++]   = 257;
        distBase[index++]   = 385;
        distBase[index++]   = 513;
        distBase[index++]   = 769;
        distBase[index++]   = 1025;
        distBase[index++]   = 1537;
        distBase[index++]   = 2049;
        distBase[index++]   = 3073;
        distBase[index++]   = 4097;
        distBase[index++]   = 6145;
        distBase[index++]   = 8193;
        distBase[index++]   = 12289;
        distBase[index++]   = 16385;
        distBase[index++]   = 24577;
        
        index = 0;
        distExtra[index++] = 0;
        distExtra[index++] = 0;
        distExtra[index++] = 0;
        distExtra[index++] = 0;
        distExtra[index++] = 1;
        distExtra[index++] = 1;
        distExtra[index++] = 2;
        distExtra[index++] = 2;
        distExtra[index++] = 3;
        distExtra[index++] = 3;
        distExtra[index++] = 4;
        distExtra[index++] = 4;
        distExtra[index++] = 5;
        distExtra[index++] = 5;
        distExtra[index++] = 6;
        distExtra[index++] = 6;
        distExtra[index++] = 7;
        distExtra[index++] = 7;
        distExtra[index++] = 8;
        distExtra[index++] = 8;
        distExtra[index++] = 9;
        distExtra[index++] = 9;
        distExtra[index++] = 10;
        distExtra[index++] = 10;
        distExtra[index++] = 11;
        distExtra[index++] = 11;
        distExtra[index++] = 12;
        distExtra[index++] = 12;
        distExtra[index++] = 13;
        distExtra[index++] = 13;
    }
    
    public StreamInflater()
    {
        initTables();
        totalIn = 0;
        totalOut = 0;
        input = new BitReader();
        output = new SlidingWindow3(32768);
        state = 0;
    }
    
    /**
     * Returns true once the final block has been decoded and all
     * decompressed output has been read.
    */
    public boolean isFinished()
    {
        return (state == 7) && output.getAvailable() == 0;
    }

    /** Returns true when the bit reader has run out of input. */
    public boolean needsInput() 
    {
        return input.isAtEnd();
    }

    /**
     * Decodes while at least 258 bytes of window are free, so a literal or a longest match always
     * fits. Returns false when input runs out mid-symbol, with subState recording where to resume.
     * Returns true when the window is nearly full or the block ended.
     */
    private boolean decodeSymbols()
    {
        int free = output.getFreeSpace();

        while(free >= 258)
        {
            int symbol;

            switch(subState)
            {
                case 10:
                    // Symbols 0 to 255 have no bits above the low byte and are written straight
                    // out as literals.
                    while(((symbol = litCodes.decodeSymbol(input)) & ~0xff) == 0)
                    {
                        output.writeByte(symbol);

                        if(--free < 258)
                            return true;
                    }

                    // -1 is treated as running out of input: returning false leaves subState at 10
                    // for a retry.
                    if(symbol == -1)
                        return false;

                    if(symbol == 256)
                    {
                        // End of block.
                        state = 0;

                        return true;
                    }

                    // Here copyDist takes the base match length and copyLength the count of its
                    // extra bits, which case 11 adds to copyDist; for symbol 266, base 13 and 1
                    // extra bit give 13 or 14.
                    copyDist = lengthBase[symbol - 257];
                    copyLength = lengthExtra[symbol - 257];
                    subState = 11;

                // Cases fall through so one pass reads the length, its extra bits and the
                // distance; a stall leaves subState on the step to retry.
                case 11:

                    if(copyLength > 0)
                    {
                        // Extra bits of the length.
                        int bits = input.peekBits(copyLength);

                        if(bits < 0)
                            return false;

                        copyDist += bits;
                        input.skipBits(copyLength);
                    }

                    subState = 12;
                case 12:
                    // Distance code.
                    symbol = distCodes.decodeSymbol(input);

                    if(symbol == -1)
                        return false;

                    // From here copyLength holds the count of distance extra bits; distance code 6
                    // gives base 9 and 2 extra bits, so distances 9 to 12.
                    distance = distBase[symbol];
                    copyLength = distExtra[symbol];
                    subState = 13;
                    break;
                // Resumes after the distance code, before its extra bits.
                case 13:
                    break;
                default:
                    continue;
            }

            // A match longer than the free space waits in subState 13 until inflate has drained
            // the window.
            if(copyDist > free)
                return true;

            if(copyLength > 0)
            {
                final int offsetExtra = input.peekBits(copyLength);

                if(offsetExtra < 0)
                    return false;

                distance += offsetExtra;
                input.skipBits(copyLength);
            }

            // Copies a match of copyDist bytes from distance bytes back and charges it against
            // free.
            output.copyMatch(copyDist, distance);
            free -= copyDist;
            subState = 10;
        }

        return true;
    }
    
    /*
     * Advances the decoder by one step of its block state machine.
     * 
     * @return false when more input is needed or the stream has ended.
     */
    protected boolean decodeBlock()throws CodedException2
    {
        try 
        {
            switch(state)
            {
            case 0:
                // Once the final block has ended, the next header step marks the stream finished
                // with state 7 instead of reading another header.
                if(lastBlock)
                {
                    state = 7;
                    return false;
                }
                else
                {
                    // The 3-bit header holds the final-block flag in bit 0 and the block type in
                    // bits 1-2: b = 5 means a final dynamic block, b = 2 a non-final fixed one.
                    int b = input.readBits(3);

                    if(b == -1)
                    {
                        return false;
                    }
                    else
                    {
                        lastBlock = (b & 1) == 1;
                        
                        switch(b >> 1)
                        {
                            case 0:
                            	//No compression on this block.
                            	//just bytes...
	                            input.alignToByte();
	                            // Stored data starts on a byte boundary, so the remaining bits of
	                            // the current byte were dropped just above.
	                            state = 1;
	                            return true;
                            case 1:
                            	//Fixed huffman codes.
                                litCodes =  HuffmanTable.fixedLiteralTable();
                                distCodes = HuffmanTable.fixedDistanceTable();
	                            subState = 10;
	                            state = 8;
	                            return true;
                            case 2:
                            	//Custom huffman codes.
	                            state = 6;
	                            dynamicCodes = new DynamicCodeReader();
	                            return true;
                            default:
                                throw new CodedException2(101, "Unknown block type.");
                       }
                    }
                }
            case 1:
                // Stored blocks carry a 16-bit length and its ones' complement; states 1 and 2
                // keep each of these reads resumable.
                if( (storedLength = input.readBits(16)) == -1)
                {
                    return false;
                }
                
                state = 2;
                //Fall...
            case 2:
                // For a length of 5, the check value must be 5 ^ 0xffff = 65530, or the block is
                // rejected.
                int i = input.readBits(16);
                
                if(i == -1)
                {
                    return false;
                }
                else if(i != (storedLength ^ 0xffff))
                {
                    throw new CodedException2(101, "Bad length.");
                }
                
                state = 3;
                //fall
            case 3:
                // Copies as many stored bytes as input and window allow; while bytes are still
                // owed, it continues only if input is left.
                int more = output.fillFrom(input, storedLength);
                storedLength -= more;
                
                if(storedLength == 0)
                {
                    state = 0;
                    return true;
                }
                else
                {
                    return !input.isAtEnd();
                }
            case 7:
                return false;
                
            case 6:
                // When readCodes returns false, state stays 6, so the definitions resume when more
                // input arrives.
                if(!dynamicCodes.readCodes(input))
                {
                    return false;
                }

                litCodes = dynamicCodes.buildLiteralTable();
                distCodes = dynamicCodes.buildDistanceTable();

                state = 8;
                subState = 10;
            // Falls through from 6, so a freshly defined block starts decoding in the same call.
            case 8:
                return decodeSymbols();
            default:
                throw new CodedException2(199, "End of case statement!");
            }
        } 
        catch(Exception ex) 
        {
		}
        // Every exception inside the switch, including the block-type and length errors thrown
        // there, ends here, so callers receive this code-101 exception.
        throw new CodedException2(101, "Error decoding compressed data.");
    }
    
    
    /**
     * totalIn counts every byte handed in, whether or not it has been decoded.
     */
    public void setInput(byte[] b, int off, int len)throws CodedException2
    {
        input.setInput(b,off,len);
        totalIn+=len;
    }
    
    
    /**
     * Fills buf from the output window and calls decodeBlock between reads. It stops when len
     * bytes are copied, or when decodeBlock returns false and the window is empty. Returns the
     * count copied, which can be 0 when more input is needed.
     */
    public int inflate(byte[] buf, int off, int len) throws CodedException2
    {
        if(len <= 0)
        {
            throw new CodedException2(199, "Can't inflate <= 0 bytes of input!");
        }

        int count = 0;
        int more = 0;

        do
        {
            more = output.readInto(buf, off, len);
            off += more;
            count += more;
            totalOut += more;
            len -= more;

            if(len == 0)
                break;
        }
        while(decodeBlock() || (output.getAvailable() > 0));

        // With buf full and the window drained, one more decodeBlock step runs; after the final
        // block this can move state from 0 to 7 so isFinished reports true.
        if(len <= 0)
        {
            if(output.getAvailable() <= 0)
            {
                decodeBlock();
            }
        }

        return count;
    }

    /**
     * @return The number of input bytes not yet consumed.
     */
    public int getAvailableOut()
    {
        return input.bytesAvailable();
    }

    /**
     * Returns all input bytes not yet consumed, starting at the next byte boundary.
     */
    public byte[] inflateAll()
    {
        byte[] payload = new byte[input.bytesAvailable()];
        input.alignToByte();
        input.readBytes(payload, 0, payload.length);
        return payload;
    }

    /**
     * Like inflateAll but capped: argLimit 100 with 40 bytes available returns 40.
     */
    public byte[] inflateTo(int argLimit)
    {
        int goal = argLimit;

        if(goal > getAvailableOut())
            goal = getAvailableOut();
        
        byte[] payload = new byte[goal];
        input.alignToByte();
        input.readBytes(payload, 0, payload.length);
        return payload;
    }

    /**
     * Declared without a throws clause, which the compiler only accepts if CodedException2 is
     * unchecked.
     */
    public void throwEarlyEnd()
    {
        throw new CodedException2(150, "Deflated stream ends early.");
    }
}
