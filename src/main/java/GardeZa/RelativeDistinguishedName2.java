package GardeZa;

/**
 * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue, one part of a distinguished name;
 * each child is a ChainedDecoder (type and value).
 */
class RelativeDistinguishedName2 extends ChildSequenceParser
{
    public RelativeDistinguishedName2()
    {
        this.expectedTag = 49;
    }

    // Encodes the children in their order under this set's tag.
    @Override
    public void encodeTo(DerBuffer dest) throws ProtocolException
    {
        DerBuffer set = new DerBuffer();
        for (int i = 0; i < children.size(); i++)
            ((AsnDecoder) children.get(i)).encodeTo(set);
        set.setEncodeTag(expectedTag);
        dest.appendData(set.buildEncoding());
    }

    @Override
    protected AsnDecoder createChild()
    {
        return new ChainedDecoder();
    }
}
