/*
 * Encodes a DER sequence whose children must all be SubjectAltNameExtension: encodeTo writes each
 * child into a fresh buffer, wraps it with tag 48 and appends the result, and createChild supplies
 * that child type when decoding.
 */
package GardeZa;

class ExtensionsNode extends ChildSequenceParser
{	
	public ExtensionsNode()
	{
		expectedTag = 48;
	}
    
    @Override
    public void encodeTo(DerBuffer pBuf) throws ProtocolException
    {
        DerBuffer contentBuffer = new DerBuffer();

        for (int i = 0; i < children.size(); i++)
        {
            if (!(children.get(i) instanceof SubjectAltNameExtension))
            {
                throw new ProtocolException(222, "Type validation error in Extensions.");
            }
            ((SubjectAltNameExtension)children.get(i)).encodeTo(contentBuffer);
        }

        contentBuffer.setEncodeTag(this.expectedTag);
        pBuf.appendData(contentBuffer.buildEncoding());
    }
    
    @Override
    protected AsnDecoder createChild() { return  new SubjectAltNameExtension(); }
}
