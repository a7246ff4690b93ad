/*
 * Encodes and decodes a constructed element with tag 48, the DER SEQUENCE tag, that holds two
 * NsRecordWriter children, left then right.
 */
package LanneTro;

class CompositeCodec extends BerDecoder {
    NsRecordWriter leftCodec;
    NsRecordWriter rightCodec;

    public CompositeCodec() {
        super();

        leftCodec = new NsRecordWriter();
        rightCodec = new NsRecordWriter();
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(DerWriter3 writer) throws EncodingException2 {
        DerWriter3 bd1 = new DerWriter3();

        leftCodec.encodeTo(bd1);
        rightCodec.encodeTo(bd1);

        bd1.setTagNumber(expectedTag);
        writer.writeSubtree(bd1.finish());
    }

    @Override
    protected int readContent(byte[] data, int start) {
        // Decoding returns the current index as soon as a child is incomplete, so a later call can
        // resume. The end-of-contents is skipped only after both children are complete.
        int startIndex = leftCodec.decode(data, start);

        if (!leftCodec.complete) return startIndex;

        startIndex = rightCodec.decode(data, startIndex);
        if (!rightCodec.complete) return startIndex;

        return skipEndOfContents(data, startIndex);
    }
}
