/*
 * Decodes and encodes a set whose children are each created as DefaultMedium, and encodes them
 * into one buffer tagged 49, the DER SET tag.
 */
package GardeZa;

// Set of digest algorithm identifiers.
class DigestAlgorithmSet extends ChildSequenceParser
{

    @Override
    protected AsnDecoder createChild()
    {
        return new DefaultMedium();
    }

    public DigestAlgorithmSet()
    {
        this.expectedTag = 49;
    }

    // Encodes the children.
    @Override
    public void encodeTo(DerBuffer dest) throws ProtocolException
    {
        DerBuffer seq = new DerBuffer();

        for(int i = 0;i<children.size();i++)
        {
            // Any other child type raises code 222 and nothing is appended to dest.
            if((children.get(i) instanceof DefaultMedium))
                ((DefaultMedium)children.get(i)).encodeTo(seq);
            else throw new ProtocolException(222, "Type validation error in DigestAlgorithmIdentifiers.");
        }

        seq.setEncodeTag(expectedTag);
        dest.appendData(seq.buildEncoding());
    }

}
