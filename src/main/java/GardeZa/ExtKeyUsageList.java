/*
 * Encodes and decodes an extended key usage list as a tag-48 value (ASN.1 SEQUENCE, 0x30) of
 * object identifiers. encodeTo writes every child into a scratch DerBuffer, applies the tag and
 * appends the built encoding. createChild supplies ObjectIdentifier3 for decoding.
 */
package GardeZa;

/**
 * ExtKeyUsage ::= SEQUENCE SIZE (1..MAX) OF KeyPurposeId
 */
class ExtKeyUsageList extends ChildSequenceParser
{
    public ExtKeyUsageList()
    {
        expectedTag = 48;
    }
    
    @Override
    public void encodeTo(DerBuffer encodeBuffer) throws ProtocolException
    {
        DerBuffer fread = new DerBuffer();
        for (int i = 0; i < children.size(); i++)
        {
            if(children.get(i) instanceof ObjectIdentifier3)
            {
                ((ObjectIdentifier3)children.get(i)).encodeTo(fread);
            }
            else
                throw new ProtocolException(222, "Type validation error in ExtKeyUsage.");
        }
        fread.setEncodeTag(expectedTag);
        encodeBuffer.appendData(fread.buildEncoding());
    }

    @Override
    protected AsnDecoder createChild()
    {
        return new ObjectIdentifier3();
    }
}
