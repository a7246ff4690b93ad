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
class CertificateChoice extends CipherSuites
{
    Asn1Certificate sequenceChoice = null;
    ExtendedCertificate tagChoice = null;
    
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
    public void encode(DerWriter3 asn1Out) throws ConfigException
    {
        // Exactly one choice must be set before encoding; with both set, the certificate choice
        // wins.
        if (sequenceChoice == null && tagChoice == null)
        {
            throw new ConfigException(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");
        }
        else if (sequenceChoice != null)
        {
            sequenceChoice.encode(asn1Out);
        }
        else if (tagChoice != null)
        {
            tagChoice.encode(asn1Out);
        }
    }

    @Override
    public int decode(byte[] rawBytes, int startIdx)
    {
    	// A second decode call on an already decoded object consumes nothing and returns the index
    	// unchanged.
    	if (decoded)
    		return startIdx;

        // Both choices are cleared each call, so if choiceSelected is already true and decoded is
        // false, neither branch below runs and nothing is decoded.
        sequenceChoice = null;
        tagChoice = null;

        // Peek at the type code to select which choice is present.
        if (!choiceSelected)
        {
            // Running out of input is not an error here; the index is returned so the caller sees
            // no bytes consumed.
            if (startIdx < rawBytes.length)
            {
                // 0xA0 is the context-specific constructed tag [0]; 0x30 is a universal SEQUENCE.
                if (peekTag(rawBytes, startIdx) == 0xA0)
                {
                    // Tag [0]
                    tagChoice = new ExtendedCertificate();
                    choiceSelected = true;
                }
                else if (peekTag(rawBytes, startIdx) == 0x30)
                {
                    // SEQUENCE
                    sequenceChoice = new Asn1Certificate();
                    choiceSelected = true;
                }
                else
                {
                    throw new ConfigException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
                }
            }
            else
            {
                return startIdx;
            }
        }

        if (tagChoice != null)
        {
            startIdx = tagChoice.decode(rawBytes, startIdx);
            // Tag, length and decoded state are copied from the chosen inner object so callers can
            // treat this wrapper like that object.
            tagValue = tagChoice.tagValue;
            contentLength = tagChoice.contentLength;
            decoded = tagChoice.decoded;
        }
        else if (sequenceChoice != null)
        {
            startIdx = sequenceChoice.decode(rawBytes, startIdx);
            tagValue = sequenceChoice.tagValue;
            contentLength = sequenceChoice.contentLength;
            decoded = sequenceChoice.decoded;
        }

        return startIdx;
    }
}
