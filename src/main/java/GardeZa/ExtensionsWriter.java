package GardeZa;

/**
 * Implements the Extensions SEQUENCE component.
 */

class ExtensionsWriter
    extends CompositeParser
{
    public ExtensionsWriter()
    { expectedTag = 0x30; }

    @Override
    public void encodeTo(BerBuffer dst)
        throws ErrorUtil 
    {
        BerBuffer buffer = new BerBuffer();
        for (int i=0; i < children.size(); i++)
        {
            // Every child must be a GeneralName; a mixed list fails with code 222 before anything
            // is written to dst.
            if (!(children.get(i) instanceof GeneralName))
                throw new ErrorUtil(222, "Type validation error in Extensions.");
            ((GeneralName)children.get(i)).encodeTo(buffer);
        }
        // Children are encoded into a separate buffer first, so the SEQUENCE tag 0x30 wraps their
        // total length.
        buffer.setTag(expectedTag);
        dst.appendChunk(buffer.buildEncoded());
    }

    @Override
    protected AbstractSequence2 createChild()
    { return new GeneralName(); }	
}
