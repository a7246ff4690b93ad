/*
 * Encodes each child into a scratch buffer, then wraps the whole buffer under the expected tag and
 * appends it to the caller's buffer. Children are created as AsnDecoder instances; a child of any
 * other type aborts encoding with error 222.
 */
package GardeZa;

/** Encodes a SET OF attribute values. */
class AttributeSetEncoder extends ChildSequenceParser
{
    public AttributeSetEncoder()
    {
        super();
        // 49 is 0x31, the DER tag for a constructed SET.
        expectedTag = 49;
    }

    @Override
    public void encodeTo(DerBuffer sb) throws ProtocolException
    {
        DerBuffer mySeq = new DerBuffer();

        for (int i = 0; i < children.size(); i++)
            if (children.get(i) instanceof AsnDecoder)
                ((AsnDecoder) children.get(i)).encodeTo(mySeq);
            else
                throw new ProtocolException(222, "Type validation error in SetOfAttributeValues.");

        mySeq.setEncodeTag(expectedTag);
        sb.appendEncoded(mySeq.buildEncoding());
    }

    @Override
    protected AsnDecoder createChild()
    {
        return new AsnDecoder();
    }
}
