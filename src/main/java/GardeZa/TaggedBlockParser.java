/*
 * Decodes and encodes a fixed order of child codecs. decodeContent steps through the fields, and
 * each decodeFrom returns where the next field starts. encodeTo writes the present fields into a
 * fresh DerBuffer, applies tag 48 and appends the built bytes to out. Each optional part's strict
 * flag records whether it is present: decoding sets it from a peeked tag byte, and encoding writes
 * only the parts that have it set.
 */
package GardeZa;

/**
 * The X.509 TBSCertificate. Sequence (tag 48) with an optional 160 header, six required blocks, then optional 161, 162 and
 * 163 blocks.
 */
class TaggedBlockParser extends AsnDecoder
{
    /**
     * This is the optional 160-tagged part with an IntegerField delegate. Decoding clears its
     * strict flag when the first byte is not 160, and encodeTo then skips it.
     */
    TaggedCodec version = new TaggedCodec( 160 );
    ByteStreamBase serialNumber = new ByteStreamBase();
    AlgorithmIdentifier signature = new AlgorithmIdentifier();
    RdnSequenceCodec issuer = new RdnSequenceCodec();
    Asn1Sequence validity = new Asn1Sequence();
    RdnSequenceCodec subject = new RdnSequenceCodec();
    SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo();
    /**
     * Once a flag is set, later decodeContent calls on this object skip the peek and keep the
     * strict flag chosen earlier.
     */
    private boolean tag161Checked = false;
    private boolean tag162Checked = false;
    private boolean tag163Checked = false;

    AnyTagCodec issuerUniqueID = new AnyTagCodec();
    AnyTagCodec subjectUniqueID = new AnyTagCodec();
    AnyTagCodec extensions = new AnyTagCodec();

    public TaggedBlockParser()
    {
        expectedTag = 48;
        issuerUniqueID.setTag( 161 );
        subjectUniqueID.setTag( 162 );
        extensions.setTag( 163 );
        // The three optional blocks start absent, and decodeContent turns each one on only when
        // its tag byte is seen.
        issuerUniqueID.setStrict(false);
        subjectUniqueID.setStrict(false);
        extensions.setStrict(false);
        version.delegate = new IntegerField();
    }

    @Override
    public void encodeTo(DerBuffer out) throws ProtocolException
    {
        DerBuffer header = new DerBuffer();
        if( version.strict )
            version.encodeTo( header );
        serialNumber.encodeTo(header);
        signature.encodeTo(header);
        issuer.encodeTo(header);
        validity.encodeTo(header);
        subject.encodeTo(header);
        subjectPublicKeyInfo.encodeTo(header);
        header.setEncodeTag( expectedTag );
        if( issuerUniqueID.isStrict())
        {
            issuerUniqueID.setTag( 161 );
            issuerUniqueID.encodeTo(header);
        }
        if( subjectUniqueID.isStrict())
        {
            subjectUniqueID.setTag( 162 );
            subjectUniqueID.encodeTo(header);
        }
        if( extensions.isStrict())
        {
            extensions.setTag( 163 );
            extensions.encodeTo(header);
        }
        out.appendData(  header.buildEncoding() );
    }

    // return index of next choice
    @Override
    protected int decodeContent(byte[] buffer, int pos)
    {
        // With nothing left to read, pos is returned unchanged.
        if( (pos >= buffer.length) )
            return pos;
        if( readByte(buffer, pos) == 160 )
            pos = version.decodeFrom(buffer, pos);
        else
            version.setStrict(false);
        // Required fields decode in order, each starting where the previous one ended. If one
        // reports incomplete, its returned position goes back at once and later fields are not
        // attempted.
        int tmp = serialNumber.decodeFrom(buffer, pos ) ;
        if( !serialNumber.complete )
            return tmp;
        tmp = signature.decodeFrom( buffer, tmp ) ;
        if( !signature.complete )
            return tmp;
        tmp = issuer.decodeFrom( buffer, tmp ) ;
        if( !issuer.complete )
            return tmp;
        tmp = validity.decodeFrom( buffer, tmp ) ;
        if( !validity.complete )
            return tmp;
        tmp = subject.decodeFrom( buffer, tmp ) ;
        if( !subject.complete )
            return tmp;
        tmp = subjectPublicKeyInfo.decodeFrom( buffer, tmp ) ;
        if( !subjectPublicKeyInfo.complete )
            return tmp;
        pos = tmp;
        // At the end of the buffer, the check stays pending and pos is returned. Otherwise the
        // peek decides whether the following decodeFrom runs; the same pattern repeats for 162 and
        // 163.
        if(!tag161Checked)
        {
            if( pos >= buffer.length )
                return pos;
            checkTag161(buffer, pos);
        }
        if( issuerUniqueID.isStrict() )
            pos = issuerUniqueID.decodeFrom( buffer, pos);
        if(!tag162Checked)
        {
            if( pos >= buffer.length )
                return pos;
            checkTag162(buffer, pos);
        }
        if( subjectUniqueID.isStrict() )
            pos = subjectUniqueID.decodeFrom( buffer, pos);
        if(!tag163Checked)
        {
            if( pos >= buffer.length )
                return pos;
            checkTag163(buffer, pos);
        }
        if( extensions.isStrict() )
            pos = extensions.decodeFrom( buffer, pos);
        pos = skipEndOfContents(buffer, pos);
        return pos;
    }

    private void checkTag161(byte[] buffer, int pos)
    {
        // Only an exact 161 byte turns the block on; either way the test is recorded as done.
        if( readByte(buffer, pos) == 161 )
            issuerUniqueID.setStrict(true);
        tag161Checked = true;
    }

    private void checkTag162(byte[] buffer, int pos)
    {
        if( readByte(buffer, pos) == 162 )
            subjectUniqueID.setStrict(true);
        tag162Checked = true;
    }

    private void checkTag163(byte[] buffer, int pos)
    {
        if( readByte(buffer, pos) == 163 )
            extensions.setStrict(true);
        tag163Checked = true;
    }
}
