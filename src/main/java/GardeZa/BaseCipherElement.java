package GardeZa;

/**
 * SET OF the values of one attribute (the second part of CompositeValueCodec). The values may be
 * of any type: each member takes the tag it is read with, and keeps its content as read.
 */
class BaseCipherElement extends ArrayNode
{
    public BaseCipherElement()
    {
        tag = 49;
    }

    @Override
    public ByteFilter2 get(int index)
    {
        return (ByteFilter2) getItem(index);
    }

    @Override
    public void encode(ByteWriter3 encodeBuffer) throws CodedException2
    {
        ByteWriter3 values = new ByteWriter3();
        for (int i = 0; i < elements.size(); i++)
        {
            ((ByteFilter2) elements.get(i)).encode(values);
        }
        values.setTagOverride(tag);
        encodeBuffer.writeRaw(values.buildEncoding());
    }

    @Override
    protected ByteFilter2 createItem()
    {
        return new ByteFilter2()
        {
            @Override
            protected int readHeader(byte[] buffer, int offset) throws CodedException2
            {
                int next = super.readHeader(buffer, offset);
                if (next > offset)
                    tag = parsedTag;
                return next;
            }
        };
    }
}
