package GardeZa;

/**
 * An explicitly tagged element (tag 160 is [0]) around one inner element, which decodes the
 * content. The inner element is set before decoding, or passed to the first decode that gives
 * one; the wrapper is optional, and setActive(false) marks it as not there.
 */
class ContentHandlerRegistry extends ByteFilter2
{
    // The element inside the tag.
    ByteFilter2 inner = null;

    public ContentHandlerRegistry(int tag)
    {
        this.tag = tag;
    }

    public boolean isActive() { return isPresent(); }

    public void setActive(boolean active) { setPresent(active); }

    /**
     * Writes the inner element wrapped in this element's tag.
     */
    @Override
    public void encode(ByteWriter3 codec) throws CodedException2
    {
        ByteWriter3 temp = new ByteWriter3();
        inner.encode(temp);
        temp.setTagOverride(tag);
        codec.writeEncoded(temp.buildEncoding());
    }

    /**
     * Decodes the tag with handler as the inner element. The handler of the first call is kept, so
     * a decode that resumes with more data goes on with the same inner element.
     */
    public int decodeWith(byte[] buffer, int offset, ByteFilter2 handler) throws CodedException2
    {
        if (inner == null)
            inner = handler;
        return decode(buffer, offset);
    }

    public int decode(byte[] buffer, int offset, ByteFilter2 handler) throws CodedException2 { return decodeWith(buffer, offset, handler); }

    public int decodeAt(byte[] buffer, int offset, ByteFilter2 handler) throws CodedException2 { return decodeWith(buffer, offset, handler); }

    public int parseWith(byte[] buffer, int offset, ByteFilter2 handler) throws CodedException2 { return decodeWith(buffer, offset, handler); }

    public int decodeContent(byte[] buffer, int offset, ByteFilter2 handler) throws CodedException2 { return decodeWith(buffer, offset, handler); }

    @Override
    protected int decodeContent(byte[] buffer, int offset) throws CodedException2
    {
        // Without an inner element the content is read as one plain element.
        if (inner == null)
            inner = new ByteFilter2();

        offset = inner.decode(buffer, offset);
        if (!inner.decoded)
            return offset;

        return finishDecode(buffer, offset);
    }
}
