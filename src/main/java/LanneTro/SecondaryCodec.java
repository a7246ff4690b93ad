/*
 * Encodes and decodes a BER SEQUENCE (tag 48) of four parts that are always present: version,
 * body, footer and checksum. Encoding writes them into a temporary BerCodec before wrapping and
 * appending. Decoding parses them in order and returns early at the first part not fully decoded.
 */
package LanneTro;

class SecondaryCodec extends CodecBase
{
    VersionCodec version;
    StreamEncoder2 body;
    RsaKeyLoader footer;
    AttributeBase checksum;

    public SecondaryCodec()
    {
        version = new VersionCodec();
        body = new StreamEncoder2();
        footer = new RsaKeyLoader();
        checksum = new AttributeBase();
        tag = 48;
        // checksum is written under context tag 160 instead of its own default tag.
        checksum.tag = 160;
    }

    @Override
    public void encode(BerCodec berstream)
        throws DriverException
    {
        BerCodec tempEncoder = new BerCodec();
        version.encode(tempEncoder);
        body.encode(tempEncoder);
        footer.encode(tempEncoder);
        checksum.encode(tempEncoder);
        tempEncoder.setTag(tag);
        berstream.appendData(tempEncoder.encode());
    }

    @Override
    protected int decodeContent(byte data[], int offset)
    {
        int pos = offset;
        pos = version.parse(data, pos);
        if(!version.decoded)
            return pos;
        pos = body.parse(data, pos);
        if(!body.decoded)
            return pos;
        pos = footer.parse(data, pos);
        if(!footer.decoded)
            return pos;
        pos = checksum.parse(data, pos);
        if(!checksum.decoded)
            return pos;
        else
            return finishDecode(data, pos);
    }
}
