package GardeZa;

/** Encodes a SET OF attribute values. */
class AttributeSetEncoder extends ListNode
{
    public AttributeSetEncoder()
    {
        super();
        tagValue = 49;
    }

    @Override
    public void encodeTo(DerBuffer sb) throws AsnEncodingException
    {
        DerBuffer mySeq = new DerBuffer();

        for (int i = 0; i < children.size(); i++)
            if (children.get(i) instanceof AsnDecoder)
                ((AsnDecoder) children.get(i)).encodeTo(mySeq);
            else
                throw new AsnEncodingException(222, "Type validation error in SetOfAttributeValues.");

        mySeq.setEncodeTag(tagValue);
        sb.appendChild(mySeq.buildEncoding());
    }

    @Override
    protected AsnDecoder createChild()
    {
        return new AsnDecoder();
    }
}
