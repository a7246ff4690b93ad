/*
 * Encodes and decodes a BER SEQUENCE (tag 48) made of a header, then either body when the header
 * value is 0 or footer when it is 2, then checksum and padding. encode writes the parts into a
 * temporary BerCodec, wraps them with the tag and appends the result. decodeContent parses the
 * parts in the same order and stops at the first part not fully decoded.
 */
package LanneTro;

class PrimaryCodec extends CodecBase
{
    VersionCodec header;
    ChainedDecoder body;
    Adler32 footer;
    AlgorithmParser checksum;
    Adler32 padding;

    public PrimaryCodec()
    {
        header = new VersionCodec();
        body = new ChainedDecoder();
        footer = new Adler32();
        checksum = new AlgorithmParser();
        padding = new Adler32();
        // footer carries its own context tag, while the second Adler32 field, padding, keeps its
        // default.
        footer.setTag(0x80);
        tag = 48;
    }

    @Override
    public void encode(BerCodec berstream)
        throws DriverException
    {
        BerCodec tempEncoder = new BerCodec();
        header.encode(tempEncoder);
        // Any header value other than 0 or 2 writes neither body nor footer.
        if(header.value == 0)
            body.encode(tempEncoder);
        else
        if(header.value == 2)
            footer.encode(tempEncoder);
        checksum.encode(tempEncoder);
        padding.encode(tempEncoder);
        tempEncoder.setTag(tag);
        berstream.appendData(tempEncoder.encode());
    }

    @Override
    protected int decodeContent(byte data[], int offset)
    {
        int pos = offset;
        pos = header.parse(data, pos);
        // An early return hands back the position reached without calling finishDecode.
        if(!header.decoded)
            return pos;
        // the header value selects which optional part follows
        if(header.value == 0)
        {
            pos = body.parse(data, pos);
            if(!body.decoded)
                return pos;
        } else
        if(header.value == 2)
        {
            pos = footer.parse(data, pos);
            if(!footer.decoded)
                return pos;
        }
        pos = checksum.parse(data, pos);
        if(!checksum.decoded)
            return pos;
        pos = padding.parse(data, pos);
        if(!padding.decoded)
            return pos;
        else
            return finishDecode(data, pos);
    }
}
