package GardeZa;

/**
 * Sequence (tag 48) with an optional 160 header, six required blocks, then optional 161, 162 and
 * 163 blocks.
 */
class TaggedBlockParser extends AsnDecoder
{
    TaggedCodec headerBlock = new TaggedCodec( 160 );
    ByteStreamBase nameBlock = new ByteStreamBase();
    AlgorithmIdentifier sizeBlock = new AlgorithmIdentifier();
    BodyStage dateBlock = new BodyStage();
    Asn1Sequence flagBlock = new Asn1Sequence();
    BodyStage extraBlock = new BodyStage();
    SubjectPublicKeyInfo payloadBlock = new SubjectPublicKeyInfo();
    private boolean tag161Checked = false;
    private boolean tag162Checked = false;
    private boolean tag163Checked = false;

    AnyTagCodec taggedBlockOne = new AnyTagCodec();
    AnyTagCodec taggedBlockTwo = new AnyTagCodec();
    AnyTagCodec taggedBlockThree = new AnyTagCodec();

    public TaggedBlockParser()
    {
        expectedTag = 48;
        taggedBlockOne.setTag( 161 );
        taggedBlockTwo.setTag( 162 );
        taggedBlockThree.setTag( 163 );
        // The optional blocks start off and are turned on only when their tag is seen while
        // decoding.
        taggedBlockOne.setStrict(false);
        taggedBlockTwo.setStrict(false);
        taggedBlockThree.setStrict(false);
        headerBlock.delegate = new BooleanField();
    }

    @Override
    public void encodeTo(DerBuffer out) throws ProtocolException
    {
        DerBuffer header = new DerBuffer();
        // The header block is written only when present.
        if( headerBlock.strict )
            headerBlock.encodeTo( header );
        nameBlock.encodeTo(header);
        sizeBlock.encodeTo(header);
        dateBlock.encodeTo(header);
        flagBlock.encodeTo(header);
        extraBlock.encodeTo(header);
        payloadBlock.encodeTo(header);
        header.setEncodeTag( expectedTag );
        if( taggedBlockOne.isStrict())
        {
            // Tags are set again before encoding so a changed tag cannot leak out.
            taggedBlockOne.setTag( 161 );
            taggedBlockOne.encodeTo(header);
        }
        if( taggedBlockTwo.isStrict())
        {
            taggedBlockTwo.setTag( 162 );
            taggedBlockTwo.encodeTo(header);
        }
        if( taggedBlockThree.isStrict())
        {
            taggedBlockThree.setTag( 163 );
            taggedBlockThree.encodeTo(header);
        }
        out.appendData(  header.buildEncoding() );
    }

    // return index of next choice
    @Override
    protected int decodeContent(byte[] buffer, int pos)
    {
        // Returns at the first block that is not complete, so a later call can resume at that
        // position.
        if( (pos >= buffer.length) )
            return pos;
        // Byte 160 at the start marks the optional header; without it the header is marked absent.
        if( readByte(buffer, pos) == 160 )
            pos = headerBlock.decodeFrom(buffer, pos);
        else
            headerBlock.setStrict(false);
        int tmp = nameBlock.decodeFrom(buffer, pos ) ;
        if( !nameBlock.complete )
            return tmp;
        tmp = sizeBlock.decodeFrom( buffer, tmp ) ;
        if( !sizeBlock.complete )
            return tmp;
        tmp = dateBlock.decodeFrom( buffer, tmp ) ;
        if( !dateBlock.complete )
            return tmp;
        tmp = flagBlock.decodeFrom( buffer, tmp ) ;
        if( !flagBlock.complete )
            return tmp;
        tmp = extraBlock.decodeFrom( buffer, tmp ) ;
        if( !extraBlock.complete )
            return tmp;
        tmp = payloadBlock.decodeFrom( buffer, tmp ) ;
        if( !payloadBlock.complete )
            return tmp;
        pos = tmp;
        // Each optional tag is probed once; the checked flag keeps later calls from probing again.
        if(!tag161Checked)
        {
            // With the buffer ended, decoding stops before the check so the optional tag can be
            // seen in a later call.
            if( pos >= buffer.length )
                return pos;
            checkTag161(buffer, pos);
        }
        if( taggedBlockOne.isStrict() )
            pos = taggedBlockOne.decodeFrom( buffer, pos);
        if(!tag162Checked)
        {
            if( pos >= buffer.length )
                return pos;
            checkTag162(buffer, pos);
        }
        if( taggedBlockTwo.isStrict() )
            pos = taggedBlockTwo.decodeFrom( buffer, pos);
        if(!tag163Checked)
        {
            if( pos >= buffer.length )
                return pos;
            checkTag163(buffer, pos);
        }
        if( taggedBlockThree.isStrict() )
            pos = taggedBlockThree.decodeFrom( buffer, pos);
        // Skips any end-of-contents marker after the last block.
        pos = skipEndOfContents(buffer, pos);
        return pos;
    }

    private void checkTag161(byte[] buffer, int pos)
    {
        if( readByte(buffer, pos) == 161 )
            taggedBlockOne.setStrict(true);
        tag161Checked = true;
    }

    private void checkTag162(byte[] buffer, int pos)
    {
        if( readByte(buffer, pos) == 162 )
            taggedBlockTwo.setStrict(true);
        tag162Checked = true;
    }

    private void checkTag163(byte[] buffer, int pos)
    {
        if( readByte(buffer, pos) == 163 )
            taggedBlockThree.setStrict(true);
        tag163Checked = true;
    }
}
