/*
 * Compresses the input range of buffer, from offset to limit, into deflate blocks and hands the
 * encoded bytes out through deflate. fillWindow copies input into the queue, where readOut marks
 * the next byte to compress and writeIn the end of the buffered bytes. hashHead and hashPrev chain
 * earlier positions by their three-byte hash, so findLongestMatch can reach back up to 32768
 * bytes. deflateFast and deflateSlow feed literals and matches to blockWriter, and deflate flushes
 * its blocks into source.
 */
package GardeZa;

// In-memory deflater using LZ77 compression (sliding-window, 32KB look-back).
class LzDeflater2 extends BlockCodec
{
    /**
     * Chain-length limits for levels 1 to 6, set in the constructor to 6, 20, 45, 80, 200 and
     * 1000; setLevel clamps the level into 1..6 and copies one of them into maxChain.
     */
    private int[] thresholds = new int[6];

    DeflateBlockWriter blockWriter;
    int maxChain = 80; // max chain length when searching for a match
    /**
     * Match length at which findLongestMatch stops searching: 258 in deflateFast, and in
     * deflateSlow the bytes left in the queue, at most 258.
     */
    int niceLength;
    // hash table
    public static int      hashSize = 16384; // 1 << 14
    short[]           hashHead; // head of the hash-chain
    short[]           hashPrev; // previous pos in the same hash-chain
    int           matchStart; // start of best match
    int           matchLength;          // length of best match

    public void setLevel(int argLevel)
    {
        int level = argLevel;
        if(level < 1)
            level = 1;

        if(level > 6)
            level = 6;

        maxChain = thresholds[level - 1];
    }

    /**
     * Shifts the three values by 6, 3 and 0 bits, XORs them and keeps the low 14 bits, giving an
     * index from 0 to 16383 into hashHead.
     */
    private int hashOf(final int value1, final int value2, final int value3)
    {
        return ((value1 << 6) ^ (value2 << 3) ^ value3) & 0x3fff;
    }

    /**
     * Links pos in front of its chain; hashPrev[pos] keeps the old head, so following hashPrev
     * from hashHead visits older positions.
     */
    private void insertHash(final int valu1, final int valu2, final int valu3, final int pos)
    {
        final int hash = hashOf(valu1, valu2, valu3);

        hashPrev[pos] = hashHead[hash]; // setting to -1 if missing
        hashHead[hash] = (short)pos;
    }

    /**
     * Rebases both hash tables after the queue moved down by offset bytes: head entries that
     * pointed below offset become -1, and the rest lose offset.
     */
    private void slideHash(final int offset)
    {
        int i;
        for(i = 0; i < hashSize; i++)
        {
            int v = hashHead[i] & 0xffff;
            if(v != 65535)
            {
                if(v < offset)
                {
                    hashHead[i] = (short) -1;
                }
                else
                {
                    // Works on the 16-bit value: a head of 40000, stored as a negative short,
                    // minus 10000 leaves 30000.
                    hashHead[i] -= (short) offset;
                }
            }
        }

        for(i = offset; i < readOut; i++)
        {
            final int v = hashPrev[i] & 0xffff;
            if(v != 65535 && v >= offset)
            {
                hashPrev[i - offset] = (short)(v - offset);
            }
            else
            {
                hashPrev[i - offset] = (short) -1;
            }
        }
    }

    /**
     * Positions live in shorts read back with & 0xffff, so -1 reads as 65535; with a 65535-byte
     * queue every real position stays at 65534 or below.
     */
    public LzDeflater2()
    {
        thresholds[0] = 6;
        thresholds[1] = 20;
        thresholds[2] = 45;
        thresholds[3] = 80;
        thresholds[4] = 200;
        thresholds[5] = 1000;
        
        blockWriter = new DeflateBlockWriter();
        source = new BitBuffer3();
        state = 0;
        totalBytes = 0;
        queue = new byte[65535];
        readOut = 0;
        writeIn = 0;
        hashHead = new short[hashSize];
        
        for(int i = 0; i < hashSize; i++)
            hashHead[i] = -1;

        hashPrev = new short[65535];

        for(int i = 0; i < 65535; i++)
            hashPrev[i] = -1;

        reset();
    }

    @Override
    public void reset()
    {
        super.reset();
        blockWriter.reset();

        for(int i = 0; i < hashSize; i++)
            hashHead[i] = -1;

        for(int i = 0; i < 65535; i++)
            hashPrev[i] = -1;
    }

    /**
     * Searches the chain for the string at readOut + delta, with delta 1 serving the lazy check. A
     * candidate replaces matchStart and matchLength only if it is longer, so both stay unchanged
     * when nothing better is found.
     */
    private void findLongestMatch(int argHash, final int delta)
    {
        int hash = argHash;
        int chainLength = maxChain;
        int match = hashHead[hash] & 0xffff;
        // The loop stops at the empty marker 65535, at a candidate more than 32768 bytes before
        // matchPos, or when the maxChain budget is spent.
        int matchPos = readOut + delta;

        // Look for the longest match, first using the hash table
        while(match != 65535 && match >= matchPos - 32768)
        {
            final int m = match;

            if(chainLength-- <= 0)
                break;

            // Quick reject: compare the byte just past the current best length first.
            if(queue[m + matchLength] == queue[matchPos + matchLength])
            {
                int len = 0;
                while(len < niceLength && queue[m + len] == queue[matchPos + len])
                    len++;

                if(len > matchLength)
                {
                    matchStart = m;

                    if((matchLength = len) == niceLength)
                        return;
                }
            }

            if(--chainLength == 0)
            {
                // Chain budget used up: cut the chain here.
                hashPrev[m] = (short) -1;
                return;
            }

            match = hashPrev[m] & 0xffff;
        }
    }

    /**
     * Runs while more than 259 bytes lie past readOut, so a 258-byte match, even from the lazy
     * position one byte ahead, never reads past writeIn. Returns true once a blockWriter add call
     * returns true. When the loop runs out it returns false if flush is set; otherwise it finishes
     * the tail through deflateSlow and returns true.
     */
    private boolean deflateFast(final boolean flush)
    {
        int oldpos;
        int hash;
        int match;
        boolean finish;
        oldpos = writeIn - 257 - 2;
        niceLength = 258;

        while(readOut < oldpos)
        {
            hash = hashOf(queue[readOut], queue[readOut + 1], queue[readOut + 2]);
            matchLength = 0;

            if(hashHead[hash] != -1)
            {
                findLongestMatch(hash, 0);
            }

            if(matchLength > 2)
            {
                int prevMatch = matchLength;
                hash = hashOf(queue[readOut + 1], queue[readOut + 2], queue[readOut + 3]);

                if(hashHead[hash] != -1)
                {
                    // Lazy match: if the next position matches longer, emit a literal first.
                    findLongestMatch(hash, 1);

                    // The next position matches longer, so readOut goes out as a literal and the
                    // match found at readOut + 1 follows.
                    if(prevMatch < matchLength)
                    {
                        insertHash(queue[readOut], queue[readOut + 1], queue[readOut + 2], readOut);
                        if(blockWriter.addLiteral(queue[readOut++] & 0xff))
                            return true;
                    }
                }

                //We have a long enough match.
                insertHash(queue[readOut], queue[readOut + 1], queue[readOut + 2], readOut);
                // The distance is how far back the match starts: readOut 1000 and matchStart 900
                // give 100.
                finish = blockWriter.addMatch(matchLength, readOut - matchStart);
                int end = readOut + matchLength;
                readOut++;

                // If the block filled, readOut jumps to end and the matched positions after the
                // first go unhashed.
                if(finish)
                {
                    readOut = end;
                    return true;
                }

                while(readOut < end)
                {
                    hash = (((queue[readOut] << 6) ^ (queue[readOut + 1] << 3) ^ queue[readOut + 2]) & 0x3fff);
                    match = hashHead[hash];

                    hashHead[hash] = (short) readOut;
                    hashPrev[readOut] = (short) match;
                    readOut++;
                }
            }
            else
            {
                // No match found.
                hash = (((queue[readOut] << 6) ^ (queue[readOut + 1] << 3) ^ queue[readOut + 2]) & 0x3fff);
                match = hashHead[hash];
                hashHead[hash] = (short) readOut;
                hashPrev[readOut] = (short) match;
                finish = blockWriter.addLiteral(queue[readOut++] & 0xff);
            }

            if(finish)
                return true;
        }

        if(flush)
            return false;

        deflateSlow();
        return true;
    }

    /**
     * Handles the tail. It hashes while three bytes remain and caps niceLength at the bytes left,
     * so 10 bytes left gives 10. The last one or two bytes go out as literals. It stops as soon as
     * blockWriter returns true.
     */
    private void deflateSlow()
    {
        int hash;
        int match;
        boolean finish;

        while(readOut < writeIn - 2)
        {
            // Hash of the next three bytes
            hash = hashOf(queue[readOut], queue[readOut + 1], queue[readOut + 2]);
            matchLength = 0;

            if(hashHead[hash] != -1)
            {
                niceLength = writeIn - readOut < 258 ? writeIn - readOut : 258;
                findLongestMatch(hash, 0);
            }

            // Update the hash
            insertHash(queue[readOut], queue[readOut + 1], queue[readOut + 2], readOut);

            if(matchLength >= 3)
            {
                //We have a long enough match.
                finish = blockWriter.addMatch(matchLength, readOut - matchStart);
                match = readOut + matchLength;
                ++readOut;

                while(readOut < match)
                {
                    if(readOut < writeIn - 2)
                        insertHash(queue[readOut], queue[readOut + 1], queue[readOut + 2], readOut);

                    ++readOut;
                }
            }
            else
            {
                // No match found.
                finish = blockWriter.addLiteral(queue[readOut++] & 0xff);
            }

            if(finish)
            {
                return;
            }
        }

        while(readOut < writeIn)
        {
            if(blockWriter.addLiteral(queue[readOut++] & 0xff))
                return;

        }
    }

    private void fillWindow()
    {
        // If the pending input would overflow the window, slide it down
        // keeping 32K of history behind the read position.
        if(writeIn + limit - offset >= 65535 && readOut > 32768)
        {
            // more is how far everything moves so that 32768 bytes of history stay behind readOut.
            // The slide only runs once readOut is past 32768, so it is always positive.
            final int more = readOut - 32768;

            // Discard everything older than 32K behind the read position.
            System.arraycopy(queue, more, queue, 0, (writeIn - more));

            // Slide HEAD table.
            slideHash(more);

            // Example: readOut 40000 and writeIn 60000 give more 7232, leaving readOut 32768 and
            // writeIn 52768.
            readOut -= more;
            writeIn -= more;
        }

        // Read more input
        final int amount = Math.min(65535 - writeIn, limit - offset);
        // With writeIn 52768 and 20000 bytes pending, 12767 bytes are copied and offset advances
        // by that much.
        System.arraycopy(buffer, offset, queue, writeIn, amount);
        writeIn += amount;
        offset += amount;
    }

    /**
     * Here offset is the position in the output array; the input position is this.offset. Each
     * call flushes at most one block into source.
     */
    @Override
    public int deflate(byte[] array, int offset, int length) throws ProtocolException
    {
        // Encoded bytes still in source go out first, and no new input is compressed until source
        // is empty.
        if(!source.isEmpty())
        {
            return readBytes(array, offset, length);
        }

        if(this.offset < limit)
        {
            fillWindow();
        }

        if(readOut + 257 <= writeIn && deflateFast(true))
        {
            blockWriter.flushBlock(source, false);
            blockWriter.reset();

            return readBytes(array, offset, length);
        }

        // States 1 and 3 ask for the remaining input to be flushed; 1 also ends the stream.
        if(state != 1 && state != 3)
        {
            // State 2 follows the end of the stream and only returns leftover output; other states
            // without a pending finish return 0.
            if(state == 2)
            {
                return readBytes(array, offset, length);
            }
            return 0;
        }

        deflateFast(false);

        // Input still remains, so this block is flushed as non-final and a later call continues.
        if(readOut != writeIn || this.offset < limit)
        {
            blockWriter.flushBlock(source, false);
            blockWriter.reset();
            return readBytes(array, offset, length);
        }

        blockWriter.flushBlock(source, state == 1);
        blockWriter.reset();
        if(state == 1)
            source.flushBits();

        // A finished stream moves from state 1 to 2; state 3 returns to 0.
        state = (state == 1) ? 2 : 0;
        return readBytes(array, offset, length);
    }
}
