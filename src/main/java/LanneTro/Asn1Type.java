package LanneTro;

/**
 * An element of a BER encoding: tag, length and content. decode reads the header, checks the tag
 * and hands the content to decodeContent, which subclasses override to read their own parts. On
 * data that is not complete yet decode returns where it stopped, and decoded stays false until the
 * element has been read to its end.
 */
class Asn1Type
{
    // The tag the element is expected to have, and is encoded with.
    public int tag = 5;

    // The content bytes; value refers to the same array.
    public byte[] content = new byte[0];
    public byte[] value = content;

    // The whole encoding of the element and its content, once decoded.
    public byte[] rawEncoding;
    public byte[] rawContent;

    public boolean decoded = false;
    public boolean valid = false;

    public int headerLength = 0;
    public int contentLength = 0;
    public boolean indefiniteLength = false;

    // The tag read from the data.
    protected int parsedTag = 0;
    protected boolean headerRead = false;
    private int start = -1;
    protected boolean present = true;
    private boolean required = true;
    private boolean constructed = false;

    public void setTag(int tag)
    {
        this.tag = tag;
    }

    public void setExpectedTag(int tag) { setTag(tag); }

    public void setContextTag(int tag) { setTag(tag); }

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
     * Writes the element: its content under its tag. Subclasses that hold parts of their own
     * override this.
     */
    public void encode(BerCodec codec) throws DriverException
    {
        try
        {
            codec.writeTagged(content, tag);
        }
        catch (PacketException ex)
        {
            throw new DriverException(ex, ex.getMessage());
        }
    }

    public void encodeTo(BerCodec codec) throws DriverException { encode(codec); }

    public void writeValue(BerCodec codec) throws DriverException { encode(codec); }

    public void writeTo(BerCodec codec) throws DriverException { encode(codec); }

    public void write(BerCodec codec) throws DriverException { encode(codec); }

    /**
     * Writes the element into a writer of another kind: encoded through a BerCodec, whose bytes
     * are then written as they are.
     */
    public void encode(FieldWriter out) throws DriverException
    {
        BerCodec codec = new BerCodec();
        encode(codec);
        out.writeRaw(codec.toBytes());
    }

    public void encode(AsnCodec out) throws DriverException
    {
        BerCodec codec = new BerCodec();
        encode(codec);
        out.writeRaw(codec.toBytes());
    }

    /**
     * The element's BER encoding as bytes.
     */
    public byte[] getEncoded() throws DriverException
    {
        BerCodec codec = new BerCodec();
        encode(codec);
        return codec.toBytes();
    }

    public void encodeTo(FieldWriter out) throws DriverException { encode(out); }

    public void writeTo(FieldWriter out) throws DriverException { encode(out); }

    public int parse(byte[] buffer, int offset) throws DriverException { return decode(buffer, offset); }

    public int read(byte[] buffer, int offset) throws DriverException { return decode(buffer, offset); }

    public int readNext(byte[] buffer, int offset) throws DriverException { return decode(buffer, offset); }

    public int readFrom(byte[] buffer, int offset) throws DriverException { return decode(buffer, offset); }

    public void setTagNumber(int tag) { setTag(tag); }

    public void setExplicit(boolean present) { setPresent(present); }

    /**
     * Reads the element from buffer at offset and returns the offset after what was read.
     */
    public int decode(byte[] buffer, int offset) throws DriverException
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
                throw new DriverException(222, "ASN type mismatch. Expected: " + tag + " Found: " + parsedTag);
            }
            start = begin;

            // A definite zero length completes the element straight away.
            if (!indefiniteLength && contentLength == 0)
                return finishDecode(buffer, offset);
        }

        offset = decodeContent(buffer, offset);
        return offset;
    }

    public int decodeFrom(byte[] buffer, int offset) throws DriverException { return decode(buffer, offset); }

    public int parseSegment(byte[] buffer, int offset) throws DriverException { return decode(buffer, offset); }

    public int decodeNext(byte[] buffer, int offset) throws DriverException { return decode(buffer, offset); }

    /**
     * Reads the content; subclasses that hold parts of their own override this. The base keeps the
     * content bytes once all of them are there.
     */
    protected int decodeContent(byte[] buffer, int offset) throws DriverException
    {
        if (indefiniteLength)
            throw new DriverException(702, "Not implemented.");

        // wait until the whole content is available
        if (offset + contentLength > buffer.length)
            return offset;

        content = new byte[contentLength];
        System.arraycopy(buffer, offset, content, 0, contentLength);
        value = content;
        offset += contentLength;
        return finishDecode(buffer, offset);
    }

    /**
     * Reads the end-of-contents octets of an indefinite length, and marks the element decoded.
     */
    protected int finishDecode(byte[] buffer, int offset) throws DriverException
    {
        if (indefiniteLength)
        {
            if (offset + 1 >= buffer.length)
                return offset;
            if (unsignedByteAt(buffer, offset) != 0 || unsignedByteAt(buffer, offset + 1) != 0)
                throw new DriverException(446, "Error decoding.");
            offset += 2;
        }
        decoded = true;
        valid = true;
        rawContent = content;
        if (start >= 0 && offset <= buffer.length)
        {
            rawEncoding = new byte[offset - start];
            System.arraycopy(buffer, start, rawEncoding, 0, offset - start);
        }
        postDecode();
        return offset;
    }

    protected int finish(byte[] buffer, int offset) throws DriverException { return finishDecode(buffer, offset); }

    protected int readEnd(byte[] buffer, int offset) throws DriverException { return finishDecode(buffer, offset); }

    protected int decodeTail(byte[] buffer, int offset) throws DriverException { return finishDecode(buffer, offset); }

    protected int finishParse(byte[] buffer, int offset) throws DriverException { return finishDecode(buffer, offset); }

    protected int finishContent(byte[] buffer, int offset) throws DriverException { return finishDecode(buffer, offset); }

    protected int skipEndOfContents(byte[] buffer, int offset) throws DriverException { return finishDecode(buffer, offset); }

    protected int advance(byte[] buffer, int offset) throws DriverException { return finishDecode(buffer, offset); }

    protected int decodeRemaining(byte[] buffer, int offset) throws DriverException { return finishDecode(buffer, offset); }

    /**
     * Called once the element is decoded; subclasses read their values out of the content here.
     */
    public void postDecode() throws DriverException
    {
    }

    protected int readHeader(byte[] buffer, int offset) throws DriverException
    {
        if ((buffer.length - offset) < 2)
            return offset;

        parsedTag = unsignedByteAt(buffer, offset++);
        int headerBytes = 1;

        // high tag numbers are not supported
        if ((parsedTag & 0x1f) == 0x1f)
            throw new DriverException(305, "Unsupported version.");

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
                    throw new DriverException(446, "Error decoding.");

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
                    throw new DriverException(446, "Error decoding.");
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

    protected int byteAt(byte[] buffer, int offset) { return unsignedByteAt(buffer, offset); }

    protected int readTag(byte[] buffer, int offset) { return unsignedByteAt(buffer, offset); }

    protected int peekTag(byte[] buffer, int offset) { return unsignedByteAt(buffer, offset); }

    protected int tagAt(byte[] buffer, int offset) { return unsignedByteAt(buffer, offset); }
}
