package GardeZa;

/**
 * <pre>
 * This class responds to the ContentInfo defined in RFC 2315.
 * ContentInfo ::= SEQUENCE {
 * contentType ContentType
 * content ANY DEFINED BY contentType OPTIONAL }
 * 
 * ContentType ::= OBJECT IDENTIFIER
 * </pre>
 */

class ContentInfo extends GeneralNameValue
{

    /**
     * <pre>
     * A content type is contained within the ContentInfo sequence. ContentType has to be an Object identifier
     * </pre>
     */
    ObjectIdentifier2 contentType = new ObjectIdentifier2();

    /**
     * <pre>
     * Content is contained within the ContentInfo sequence after the ContentType.
     * </pre>
     */
    TaggedField content2 = new TaggedField(0xa0);

    /**
     * <pre>
     * This is a simple constructor, which sets the expected tag.
     * </pre>
     */
    public ContentInfo()
    {
        expectedTag = 0x30;
    }

    /**
     * <pre>
     * Encodes the ContentInfo information into a new BerCodec and appends its packet to the input codec.
     * </pre>
     * 
     * @param berCoder the BerCodec to which will will be appended.
     */
    @Override
    public void encodeTo(BerCodec berCoder) throws ApiException
    {
        BerCodec sub = new BerCodec();
        contentType.encodeTo(sub);
        content2.encodeTo(sub);
        // The sequence tag 0x30 is set on the inner codec after both fields are encoded, then the
        // finished packet is appended to the caller's codec.
        sub.setIdentifier(expectedTag);
        berCoder.appendPacket(sub.buildPacket());
    }

    /**
     * <pre>
     * Decodes a byte array buffer to obtain the ContentType and the Content info fields.
     * The ContentType is an ObjectIdentifier, and the Content info is a TransportBuffer.
     * @param buffer the byte array buffer to be decoded.
     * @param offset the offset in the buffer where this content info is located.
     * @return the offset past the end of the content info.
     * </pre>
     */
    @Override
    protected int decodeContent(byte buffer[], int offset)
    {
        offset = contentType.decode(buffer, offset);
        // An invalid content type stops decoding at the current offset.
        if (!this.contentType.done)
            return offset;
        TransportBuffer filteredOut = null;
        // Only this one object identifier is decoded into the content field.
        if (contentType.oid.equals("1.2.840.113549.1.9.22.1"))
        {
            offset = this.content2.decodeWith(buffer, offset, new TransportBuffer());
            if (!this.content2.done)
                return offset;
        }
        else
        {
            throw new ApiException(224, "Unrecognized Content-Type object identifier "
                    + contentType.oid);
        }
        return decodeEnd(buffer, offset);
    }
}
