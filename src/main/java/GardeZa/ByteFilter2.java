package GardeZa;

/**
 * An element of a BER encoding: tag, length and content. decode reads the header, checks the tag
 * and hands the content to decodeContent, which subclasses override to read their own parts; encode
 * writes the element, and subclasses that hold parts of their own override it. On data that is not
 * complete yet decode returns where it stopped, and decoded stays false until the element has been
 * read to its end.
 *
 * The other names callers use for decode and encode hand on to them and are final, so that a
 * subclass overrides decode's content hook and encode under their own names only.
 */
class ByteFilter2
{
    // The tag the element is expected to have, and is encoded with.
    public int tag = 5;

    // The content bytes; value and data refer to the same array once decoded.
    public byte[] content = new byte[0];
    public byte[] value = content;
    public byte[] data = content;

    // The whole encoding of the element and its content, once decoded.
    public byte[] rawEncoding;
    public byte[] rawContent;

    // Set together once the element has been read to its end.
    public boolean decoded = false;
    public boolean valid = false;
    public boolean complete = false;
    public boolean parsed = false;
    public boolean done = false;

    public int headerLength = 0;
    public int contentLength = 0;
    public boolean indefiniteLength = false;

    // Where the element starts in the data decoded, and where it ends.
    public int startIndex = -1;
    public int endIndex = -1;

    // The tag read from the data.
    protected int parsedTag = 0;
    protected boolean headerRead = false;
    protected boolean present = true;
    private boolean required = true;
    private boolean constructed = false;

    public void setTag(int tag)
    {
        this.tag = tag;
    }

    public void setExpectedTag(int tag) { setTag(tag); }

    public boolean isPresent()
    {
        return present;
    }

    public void setPresent(boolean present)
    {
        this.present = present;
    }

    public boolean isEnabled() { return isPresent(); }

    public void setEnabled(boolean enabled) { setPresent(enabled); }

    /**
     * An element that is not required is taken as absent when the data holds another tag.
     */
    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public boolean isConstructed()
    {
        return constructed;
    }

    public void setConstructed(boolean constructed)
    {
        this.constructed = constructed;
    }

    /**
     * Writes the element: its content under its tag.
     */
    public void encode(ByteWriter3 codec) throws CodedException2
    {
        codec.writeTagged(content, tag);
    }

    public final void encodeTo(ByteWriter3 codec) throws CodedException2 { encode(codec); }

    public final void writeTo(ByteWriter3 codec) throws CodedException2 { encode(codec); }

    public final void write(ByteWriter3 codec) throws CodedException2 { encode(codec); }

    public final void encodeContents(ByteWriter3 codec) throws CodedException2 { encode(codec); }

    /**
     * The whole encoding of the element.
     */
    public byte[] getEncoded() throws CodedException2
    {
        ByteWriter3 codec = new ByteWriter3();
        encode(codec);
        return codec.getEncoded();
    }

    public final byte[] toByteArray() throws CodedException2 { return getEncoded(); }

    /**
     * Reads the element from buffer at offset and returns the offset after what was read.
     */
    public int decode(byte[] buffer, int offset) throws CodedException2
    {
        if (decoded)
            return offset;

        if (!headerRead)
        {
            int begin = offset;
            offset = readHeader(buffer, offset);
            if (!headerRead)
                return offset;

            // Tag comparison ignores the constructed bit, so both forms of a type match.
            if ((parsedTag & ~0x20) != (tag & ~0x20))
            {
                if (!required)
                {
                    // An optional element that is not there consumes nothing.
                    headerRead = false;
                    present = false;
                    decoded = true;
                    return begin;
                }
                throw new CodedException2(222, "ASN type mismatch. Expected: " + tag + " Found: " + parsedTag);
            }
            startIndex = begin;

            // A definite zero length completes the element straight away.
            if (!indefiniteLength && contentLength == 0)
                return finishDecode(buffer, offset);
        }

        offset = decodeContent(buffer, offset);
        return offset;
    }

    public final int decodeFrom(byte[] buffer, int offset) throws CodedException2 { return decode(buffer, offset); }

    public final int decodeAt(byte[] buffer, int offset) throws CodedException2 { return decode(buffer, offset); }

    public final int parse(byte[] buffer, int offset) throws CodedException2 { return decode(buffer, offset); }

    public final int readFrom(byte[] buffer, int offset) throws CodedException2 { return decode(buffer, offset); }

    public final int parseHeader(byte[] buffer, int offset) throws CodedException2 { return decode(buffer, offset); }

    public final int parseContent(byte[] buffer, int offset) throws CodedException2 { return decode(buffer, offset); }

    public final int parsePayload(byte[] buffer, int offset) throws CodedException2 { return decode(buffer, offset); }

    public final int decodeOptional(byte[] buffer, int offset) throws CodedException2 { return decode(buffer, offset); }

    /**
     * Reads the element from data, which must hold all of it.
     */
    public final void decode(byte[] buffer) throws CodedException2
    {
        decode(buffer, 0);
        if (!decoded)
            throw new CodedException2(447, "No more data.");
    }

    public final void load(byte[] buffer) throws CodedException2 { decode(buffer); }

    public final void parse(byte[] buffer) throws CodedException2 { decode(buffer); }

    /**
     * Reads the content; subclasses that hold parts of their own override this. The base keeps the
     * content bytes once all of them are there.
     */
    protected int decodeContent(byte[] buffer, int offset) throws CodedException2
    {
        if (indefiniteLength)
            throw new CodedException2(702, "Not implemented.");

        // wait until the whole content is available
        if (offset + contentLength > buffer.length)
            return offset;

        content = new byte[contentLength];
        System.arraycopy(buffer, offset, content, 0, contentLength);
        value = content;
        data = content;
        offset += contentLength;
        return finishDecode(buffer, offset);
    }

    /**
     * Reads the end-of-contents octets of an indefinite length, and marks the element decoded.
     */
    protected int finishDecode(byte[] buffer, int offset) throws CodedException2
    {
        if (indefiniteLength)
        {
            if (offset + 1 >= buffer.length)
                return offset;
            if (unsignedByteAt(buffer, offset) != 0 || unsignedByteAt(buffer, offset + 1) != 0)
                throw new CodedException2(446, "Error decoding.");
            offset += 2;
        }
        decoded = true;
        valid = true;
        complete = true;
        parsed = true;
        done = true;
        rawContent = content;
        endIndex = offset;
        if (startIndex >= 0 && offset <= buffer.length)
        {
            rawEncoding = new byte[offset - startIndex];
            System.arraycopy(buffer, startIndex, rawEncoding, 0, offset - startIndex);
        }
        postDecode();
        return offset;
    }

    protected final int skipEndOfContents(byte[] buffer, int offset) throws CodedException2 { return finishDecode(buffer, offset); }

    protected final int skipEoc(byte[] buffer, int offset) throws CodedException2 { return finishDecode(buffer, offset); }

    protected final int endContent(byte[] buffer, int offset) throws CodedException2 { return finishDecode(buffer, offset); }

    protected final int endDecode(byte[] buffer, int offset) throws CodedException2 { return finishDecode(buffer, offset); }

    protected final int parseEnd(byte[] buffer, int offset) throws CodedException2 { return finishDecode(buffer, offset); }

    protected final int parseRemaining(byte[] buffer, int offset) throws CodedException2 { return finishDecode(buffer, offset); }

    /**
     * Called once the element is decoded; subclasses read their values out of the content here.
     */
    public void postDecode() throws CodedException2
    {
    }

    public final void finish() throws CodedException2 { postDecode(); }

    protected int readHeader(byte[] buffer, int offset) throws CodedException2
    {
        if ((buffer.length - offset) < 2)
            return offset;

        parsedTag = unsignedByteAt(buffer, offset++);
        int headerBytes = 1;

        // high tag numbers are not supported
        if ((parsedTag & 0x1f) == 0x1f)
            throw new CodedException2(305, "Unsupported version.");

        int lengthByte = unsignedByteAt(buffer, offset++);
        ++headerBytes;

        if ((lengthByte & 0x80) > 0)
        {
            int lengthOctets = lengthByte & 0x7f;
            indefiniteLength = lengthOctets == 0;
            if (!indefiniteLength)
            {
                // only lengths of up to 4 octets are supported
                if (lengthOctets > 4)
                    throw new CodedException2(446, "Error decoding.");

                // too few length octets: read the header again once more data is there
                if (offset + lengthOctets > buffer.length)
                    return offset - 2;

                contentLength = 0;
                for (int i = 0; i < lengthOctets; ++i)
                {
                    contentLength = contentLength << 8 | unsignedByteAt(buffer, offset++);
                    ++headerBytes;
                }
                if (contentLength < 0)
                    throw new CodedException2(446, "Error decoding.");
            }
        }
        else
        {
            contentLength = lengthByte;
        }

        headerRead = true;
        headerLength = headerBytes;
        return offset;
    }

    protected int unsignedByteAt(byte[] buffer, int offset)
    {
        return buffer[offset] & 0xff;
    }

    protected final int byteAt(byte[] buffer, int offset) { return unsignedByteAt(buffer, offset); }

    protected final int readTag(byte[] buffer, int offset) { return unsignedByteAt(buffer, offset); }

    protected final int peekTag(byte[] buffer, int offset) { return unsignedByteAt(buffer, offset); }

    /**
     * The whole encoding of the element with the offset where an open indefinite-length part
     * begins its content: the bytes before it are the header, those from it the trailer.
     */
    public ByteBuffer2 encodeSplit() throws CodedException2
    {
        ByteWriter3 codec = new ByteWriter3();
        encode(codec);
        return codec.buildEncoding();
    }
}
