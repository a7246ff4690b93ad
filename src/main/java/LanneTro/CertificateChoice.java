/*
 * Decodes and encodes an ASN.1 CHOICE between an extended certificate and a plain certificate.
 * readNext looks at the first byte to pick one alternative and creates it once. It then passes the
 * decoding to that alternative and copies its tag, length and completion state. Later calls
 * continue with the same alternative until it reports complete. encodeTo writes whichever
 * alternative is set, and it checks the sequence alternative first.
 */
package LanneTro;

/**
 * The certificate Choice class.
 * <p/>
 * <pre>
 * CertificateChoice ::= [CHOICE]
 *  ExtendedCertificateOrCertificate  ::= [c]
 *          extendedCertificate         [0] ExtendedCertificate
 *          certificate                 Certificate
 * </pre>
 * <p/>
 */
class CertificateChoice extends BerDecoder
{
    CertificateStructure sequenceChoice = null;
    ExtendedCertificate tagChoice = null;
    
    /**
     * Set once the first byte has chosen an alternative, so later readNext calls over partial
     * input keep feeding the same object instead of choosing again.
     */
    private boolean choiceSelected = false;

    /**
     * Default Constructor.
     */
    public CertificateChoice()
    {
    }

    /*
    Performs the encoding of the object
    */
    @Override
    public void encodeTo(DerWriter3 asn1Out) throws ConfigException
    {
        // Encoding needs at least one alternative; if both are set, only sequenceChoice is
        // written.
        if (sequenceChoice == null && tagChoice == null)
        {
            throw new ConfigException(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");
        }
        else if (sequenceChoice != null)
        {
            sequenceChoice.encodeTo(asn1Out);
        }
        else if (tagChoice != null)
        {
            tagChoice.encodeTo(asn1Out);
        }
    }

    @Override
    public int readNext(byte[] rawBytes, int startIdx)
    {
    	// After completion, no further bytes are consumed.
    	if (complete)
    		return startIdx;

        // Peek at the type code to select which choice is present.
        if (!choiceSelected)
        {
            // Clears any alternative left from an earlier call before choosing again.
            sequenceChoice = null;
            tagChoice = null;

            if (startIdx < rawBytes.length)
            {
                // 0xA0 is the context-specific constructed tag [0]; 0x30 is the universal
                // constructed SEQUENCE tag.
                if (unsignedByte(rawBytes, startIdx) == 0xA0)
                {
                    // Tag [0]
                    tagChoice = new ExtendedCertificate();
                    choiceSelected = true;
                }
                else if (unsignedByte(rawBytes, startIdx) == 0x30)
                {
                    // SEQUENCE
                    sequenceChoice = new CertificateStructure();
                    choiceSelected = true;
                }
                else
                {
                    throw new ConfigException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
                }
            }
            else
            {
                // With no byte to look at, nothing is consumed and the choice stays open for the
                // next call.
                return startIdx;
            }
        }

        if (tagChoice != null)
        {
            startIdx = tagChoice.decode(rawBytes, startIdx);
            // Copies the inner element's state so callers see this choice as that element.
            tag = tagChoice.tag;
            length = tagChoice.length;
            complete = tagChoice.complete;
        }
        else if (sequenceChoice != null)
        {
            startIdx = sequenceChoice.decode(rawBytes, startIdx);
            tag = sequenceChoice.tag;
            length = sequenceChoice.length;
            complete = sequenceChoice.complete;
        }

        return startIdx;
    }
}
