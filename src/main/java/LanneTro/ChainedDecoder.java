/*
 * Encodes and decodes a tag-48 constructed value made of two components. encode writes the first
 * component and then the second into one buffer, tags it and appends the result. decodeContent
 * reads them in the same order and returns the offset reached as soon as a component reports it
 * was not decoded. Otherwise it hands the remaining bytes to decodeRemaining.
 */
package LanneTro;

class ChainedDecoder extends Asn1Type {
    StreamEncoder2 first = new StreamEncoder2();
    SequenceComponent second = new SequenceComponent();

    public ChainedDecoder() {
        this.tag = 48;
    }

    @Override
    public void encode(BerCodec buffer) throws DriverException {
        OutputBuffer content = new OutputBuffer();
        this.first.writeTo(content);
        this.second.writeTo(content);
        content.setTag(this.tag);
        buffer.appendData(content.encode());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int offset2 = this.first.decode(data, offset);
        if (!this.first.decoded) {
            return offset2;
        }
        int offset3 = this.second.decode(data, offset2);
        if (!this.second.decoded) {
            return offset3;
        }
        return decodeRemaining(data, offset3);
    }
}
