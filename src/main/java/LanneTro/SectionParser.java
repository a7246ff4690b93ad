package LanneTro;

import java.util.LinkedList;
import java.util.Stack;

/**
 * Splits incoming data into sections and feeds them to the queued section
 * handlers.
 */
class SectionParser implements Listener
{

    /**
     * Save all sections not taken.
     */
    private LinkedList<KeyContainer> sections;

    /**
     * Save the input source.
     */
    private Reader2 source;

    /**
     * The bytes not processed yet.
     */
    private byte[] pending;

    /**
     * Saves the element counts of the open blocks.
     */
    private Stack<Integer> depthStack;

    /**
     * The sync lock object.
     */
    private static Object lock = new Object();

    /**
     * A line starting with '+' or '-'.
     */
    private static final int TYPE_PLUS = 1;

    /**
     * A line starting with ':'.
     */
    private static final int TYPE_COLON = 2;

    /**
     * A counted section starting with '$'.
     */
    private static final int TYPE_DOLLAR = 3;

    /**
     * A block starting with '*' followed by an element count.
     */
    private static final int TYPE_STAR = 4;

    /**
     * When not the above types, this is returned.
     */
    private static final int TYPE_TEXT = 0;

    /**
     * Creates a SectionParser.
     * @param source the input source.
     */
    public SectionParser(Reader2 source)
    {
        this.source = source;
        sections = new LinkedList<KeyContainer>();
        depthStack = new Stack<Integer>();
    }

    /**
     * Adds a new section which then takes the parsed data.
     * @param section A section to be parsed into.
     */
    public void addSection(KeyContainer section)
    {
        synchronized (lock)
        {
            // Add a new section to take the data.
            sections.addLast(section);
        }
    }

    /**
     * Parses the received bytes.
     * @param inputBuffer The received bytes.
     */
    @Override
    public boolean onData(byte[] inputBuffer) throws Exception
    {
        // The index of the byte being processed.
        int pos = 0;
        byte[] buffer = inputBuffer;

        // Process the pending text.
        if (pending != null)
        {
            // Joins the carried-over bytes with the new ones, so a part split across calls is
            // parsed whole.
            buffer = new byte[pending.length + inputBuffer.length];
            System.arraycopy(pending, 0, buffer, 0, pending.length);
            System.arraycopy(inputBuffer, 0, buffer, pending.length,
                inputBuffer.length);
            pending = null;
        }

        // Parse the sections one by one.
        while (pos < buffer.length)
        {
            // Bytes of any other type are not consumed here, so one at top level would stop pos
            // from advancing.
            int code = classifyByte(buffer[pos]);
            switch (code)
            {
                case TYPE_PLUS:
                case TYPE_COLON:
                    // Inside an open block, each finished line counts as one element.
                    pos = parseDataLine(buffer, pos, depthStack.size() > 0);
                    // -1 means the input was saved in pending and waits for more bytes.
                    if (pos < 0) return true;
                    break;
                case TYPE_DOLLAR:
                    pos = parseCountedSection(buffer, pos, depthStack.size() > 0);
                    if (pos < 0) return true;
                    break;
                case TYPE_STAR:
                    pos = parseHeaderBlock(buffer, pos);
                    if (pos < 0) return true;
                    break;
                default :
                    break;
            }
        }

        return true;
    }

    /**
     * Save a block of data.
     * @param buffer The buffer containing the bytes.
     * @param start The start index from which the bytes to be saved.
     */
    private void savePending(byte[] buffer, int start)
    {
        int count = buffer.length - start;
        if (count > 0)
        {
            // Save the pending block.
            pending = new byte[count];
            System.arraycopy(buffer, start, pending, 0, count);
        }
    }

    /**
     * Parses data line that ends with CRLF.
     * @param buffer The buffer to parse.
     * @param pos The start of the data.
     * @return pos The position after parsing the line, or -1 if more data is
     *         needed.
     */
    private int parseDataLine(byte[] buffer, int pos,
                              boolean decrementDepth)
                throws Exception
    {
        // Save the start of the line.
        int start = pos;
        boolean isClosed = false;

        // For each text line, try to find the CRLF.
        while (pos < buffer.length)
        {
            // Is CR?
            if (buffer[pos] == '\r')
            {
                // Skip CRLF.
                pos += 2;

                // Both CR and LF must be in this buffer, or the line is saved whole.
                if (pos <= buffer.length)
                {
                    isClosed = true;

                    // Feed bytes to the section.
                    feedSection(buffer, start, pos - start);

                    // The line counts the section depth.
                    if (decrementDepth) decrementDepth();
                }

                // The line ends at the CR byte or EOF.
                break;
            }
            else
            {pos++;}
        }

        if (!isClosed)
        {
            // The line still continues to the next buffer.
            savePending(buffer, start);
            return -1;
        }

        return pos;
    }

    /**
     * Parse a section started with '$' and a byte count.
     * @param buffer The buffer to parse.
     * @param pos The start index.
     * @return pos The position after the section, or -1 if more data is
     *         needed.
     */
    private int parseCountedSection(byte[] buffer, int pos,
                                    boolean decrementDepth)
            throws FunctionException
    {
        // Save the start of the line.
        long delta = 0;
        int start = pos;
        long count = 0;
        boolean isClosed = false;

        // Skip the type byte.
        pos++;
        boolean isDash = false;

        // For each text line, try to find the CRLF.
        while (pos < buffer.length)
        {
            // Is CR?
            byte ch = buffer[pos];
            if (ch == '\r')
            {
                // For "$5\r\nhello\r\n" from start: the CR is at 2, plus 5 bytes and 4 for two
                // CRLFs, gives 11.
                delta = pos - start;

                // The section is ended with counted number of bytes.
                if (isDash) delta += 2;
                else delta += count + 4;

                if (start + delta <= buffer.length)
                {
                    isClosed = true;
                    pos = (int)(start + delta);

                    // Feed bytes to the section.
                    feedSection(buffer, start, pos - start);

                    // The line counts the section depth.
                    if (decrementDepth) decrementDepth();
                }

                break;
            }
            else if (ch == '-')
            {isDash = true;}
            else if (ch >= '0' && ch <= '9' && count <= Integer.MAX_VALUE)
            {count = count * 10 + (ch - '0');}

            // Continue to read next byte.
            pos++;
        }

        if (!isClosed)
        {
            // The line still continues to the next buffer.
            savePending(buffer, start);
            return -1;
        }

        return pos;
    }

    /**
     * Parse a block started with '*' and an element count, followed by its
     * elements.
     * @param buffer The buffer to parse.
     * @param pos Start of the block.
     * @return The position after parsing, or -1 if more data is needed.
     */
    private int parseHeaderBlock(byte[] buffer, int pos) throws Exception
    {
        // Save the start of the block.
        int start = pos;
        int count = 0;
        boolean inData = false;

        // Skip the type byte.
        pos++;

        while (pos < buffer.length)
        {
            byte ch = buffer[pos];
            if (!inData)
            {
                // Read the element count up to the CR.
                if (ch != '\r')
                {
                    // Digits are read without a check; any other byte before CR throws the count
                    // off.
                    count = count * 10 + (ch - '0');
                    pos++;
                    continue;
                }

                // The block has no elements.
                if (count <= 0)
                {
                    // Skip the CR LF pair.
                    pos += 2;

                    if (pos > buffer.length)
                    {
                        savePending(buffer, start);
                        return -1;
                    }

                    // Feed bytes to the section.
                    feedSection(buffer, start, pos - start);
                    decrementDepth();
                    start = pos;
                    return pos;
                }
                else
                {
                    pos += 2;

                    // At least one byte of the first element must be present before the count is
                    // pushed, so a pending replay does not push it twice.
                    if (pos >= buffer.length)
                    {
                        savePending(buffer, start);
                        return -1;
                    }

                    inData = true;

                    // Add the element count to the stack.
                    depthStack.push(count);

                    // Feed header to the section.
                    feedSection(buffer, start, pos - start);
                    start = pos;
                }
            }

            // Runs right after the header, so the first element is parsed in the same pass.
            if (pos >= buffer.length) break;

            // The inner element could be data line or section.
            int code = classifyByte(buffer[pos]);

            switch (code)
            {
                case TYPE_PLUS:
                case TYPE_COLON:
                    pos = parseDataLine(buffer, pos, true);
                    start = pos;
                    if (pos < 0) return -1;
                    break;
                case TYPE_DOLLAR:
                    pos = parseCountedSection(buffer, pos, true);
                    start = pos;
                    if (pos < 0) return -1;
                    break;
                case TYPE_STAR:
                    pos = parseHeaderBlock(buffer, pos);
                    start = pos;
                    if (pos < 0) return -1;
                    break;
                default :
                    break;
            }
        }

        // Reached only when the buffer ends without a -1 return.
        if (start < pos)
        {
            // Save the unprocessed text for future use.
            savePending(buffer, start);
        }

        return pos;
    }

    /**
     * Counts down the elements of the innermost open block, completing the
     * section when all blocks are done.
     */
    private void decrementDepth() throws FunctionException
    {
        // Nothing to do outside a block.
        if (depthStack.size() == 0) return;

        // Decrement the depth indicator.
        int depth = depthStack.peek().intValue() - 1;

        if (depth == 0)
        {
            // Remove current section depth.
            depthStack.pop();

            // Count the finished block as one element of the parent.
            if (depthStack.size() > 0)
            {
                decrementDepth();
                return;
            }

            if (depthStack.size() == 0)
            {
                // The whole element is read.
                KeyContainer section = sections.getFirst();
                // A top-level element is done only when its outermost block closes.
                section.completeElement();

                if (section.isComplete())
                {
                    // Mark the section as final section.
                    section.finish();
                    removeFirstSection();
                }
            }
        }
        else
        {
            // The section continues, update the counter.
            depthStack.setElementAt(depth, depthStack.size() - 1);
        }

    }

    /**
     * Classify the first byte of a line.
     * @param ch The first byte.
     * @return The type.
     */
    private static int classifyByte(byte ch)
    {
        // +  -
        if (ch == '+' || ch == '-') return TYPE_PLUS;
        // :
        else if (ch == ':') return TYPE_COLON;
        // $
        else if (ch == '$') return TYPE_DOLLAR;
        // *
        else if (ch == '*') return TYPE_STAR;
        else return TYPE_TEXT;
    }

    /**
     * Feed bytes to the first section.
     * @param buffer The buffer containing bytes.
     * @param start The start of bytes to feed.
     * @param count The number of bytes to feed.
     */
    private void feedSection(byte[] buffer, int start, int count)
            throws FunctionException
    {
        // Assumes a queued section; an empty queue makes getFirst throw.
        KeyContainer section = sections.getFirst();
        section.append(buffer, start, count);

        // Inside a block, decrementDepth marks the element done instead.
        if (depthStack.size() == 0) section.completeElement();
        if (section.isComplete())
        {
            // Mark the section final.
            section.finish();
            removeFirstSection();
            // A section that ended drops its open-block state, so the next section starts at top
            // level.
            depthStack.clear();
        }
    }

    /**
     * Removes the first section from queue.
     */
    private void removeFirstSection()
    {
        synchronized (lock)
        { sections.removeFirst(); }
    }

}
