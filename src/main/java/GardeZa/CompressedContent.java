package GardeZa;

/**
 * The CMS CompressedData content (1.2.840.113549.1.9.16.1.9): a constructed element with tag 48
 * made of the version, the compression algorithm and the encapsulated content info, always in that
 * order. The content info hands its data to the sink it is built with.
 */
class CompressedContent extends ByteFilter2 {
    ValueDecoder version = new ValueDecoder();
    TextFileReader compressionAlgorithm = new TextFileReader();
    ValueParser encapsulatedContent;

    public CompressedContent() {
        tag = 48;
        encapsulatedContent = new ValueParser();
    }

    public CompressedContent(ByteSink3 sink) {
        tag = 48;
        encapsulatedContent = new ValueParser(sink);
    }

    @Override
    public void encode(ByteWriter3 out) throws CodedException2 {
        ByteWriter3 inner = new ByteWriter3();
        version.encode(inner);
        compressionAlgorithm.encode(inner);
        encapsulatedContent.encode(inner);
        inner.setTagOverride(tag);
        out.writeElement(inner.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        // A part that is not done means the input ran short, so the position reached is returned
        // and the later parts are read on a later call.
        int pos = version.decodeAt(data, offset);
        if (!version.done) {
            return pos;
        }
        pos = compressionAlgorithm.decodeAt(data, pos);
        if (!compressionAlgorithm.done) {
            return pos;
        }
        pos = encapsulatedContent.decodeAt(data, pos);
        if (!encapsulatedContent.done) {
            return pos;
        }
        return finishDecode(data, pos);
    }
}
