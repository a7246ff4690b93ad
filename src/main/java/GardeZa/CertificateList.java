/*
 * Encodes a list of ExtendedCertificateChoice children as a BER element tagged 0x31, and creates
 * that child type when entries are parsed.
 */
package GardeZa;

class CertificateList extends CompositeParser
{
    /**
     * Creates an empty list tagged as a SET.
     */
    public CertificateList()
    {
        super();
        expectedTag = 0x31;
    }

    /**
     * Encodes self in BER encoded buffer.
     */
    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil
    {
        BerBuffer bb;
        int count;
        bb = new BerBuffer();
        count = children.size();
        // Each child is encoded into a scratch buffer so the whole content can be wrapped under
        // one tag before it is appended to out.
        for (int i = 0; i < count; i++)
        {
            if (!(children.get(i) instanceof AbstractSequence2))
            {
                // Error 222 is raised at the first child that is not an AbstractSequence2, and out
                // is left untouched because nothing has been appended yet.
                throw new ErrorUtil(222, "Type validation error in ExtendedCertificatesAndCertificates.");
            }

            ((ExtendedCertificateChoice) children.get(i)).encodeTo(bb);
        }

        bb.setTag(expectedTag);
        out.appendBytes(bb.buildEncoded());
    }

    @Override
    protected AbstractSequence2 createChild()
    {
        return new ExtendedCertificateChoice();
    }

}
