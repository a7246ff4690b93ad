/*
 * Decodes and encodes an ASN.1 structure made of an object identifier followed by a tagged content
 * value. The identifier decides which value decoder reads the content, and only two identifiers
 * are accepted.
 */
package GardeZa;

class ContentTypeAttribute extends AsnDecoder {
    ObjectIdentifier3 oidParser = new ObjectIdentifier3();
    TaggedCodec contentParser = new TaggedCodec(160);

    public ContentTypeAttribute() {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerBuffer derBuffer) throws ProtocolException {
        DerBuffer derBuffer2 = new DerBuffer();
        this.oidParser.encodeTo(derBuffer2);
        this.contentParser.encodeTo(derBuffer2);
        derBuffer2.setEncodeTag(this.expectedTag);
        derBuffer.appendData(derBuffer2.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] bArr, int i) {
        int offset = this.oidParser.decode(bArr, i);
        if (!this.oidParser.complete) {
            return offset;
        }
        if (this.oidParser.oid.equals("1.3.6.1.4.1.311.20.2.3")) {
            offset = this.contentParser.decodeWith(bArr, offset, new TwelveValue());
            if (!this.contentParser.complete) {
                return offset;
            }
        } else if (this.oidParser.oid.equals("1.3.6.1.4.1.311.25.1")) {
            offset = this.contentParser.decodeWith(bArr, offset, new TaggedBytes());
            if (!this.contentParser.complete) {
                return offset;
            }
        } else {
            throw new ProtocolException(224, new StringBuffer().append("Unrecognized Content-Type object identifier ").append(this.oidParser.oid).toString());
        }
        return skipEndOfContents(bArr, offset);
    }
}
